/*
 * Stand-in for Google Play Billing (the parameters of a purchase flow): the served client cannot work without the Play Store.
 */
package com.android.billingclient.api;

import java.util.List;
import java.util.Objects;

public final class BillingFlowParams {

	final List<ProductDetailsParams> productDetailsParamsList;

	private BillingFlowParams(List<ProductDetailsParams> list) {
		this.productDetailsParamsList = list;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private List<ProductDetailsParams> list;

		public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
			this.list = list;
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams(list);
		}
	}

	public static final class ProductDetailsParams {
		final ProductDetails productDetails;

		private ProductDetailsParams(ProductDetails productDetails) {
			this.productDetails = productDetails;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			private ProductDetails productDetails;

			public Builder setProductDetails(ProductDetails productDetails) {
				this.productDetails = productDetails;
				return this;
			}

			/** A flow needs a product: null throws. */
			public ProductDetailsParams build() {
				return new ProductDetailsParams(Objects.requireNonNull(productDetails, "ProductDetails is required"));
			}
		}
	}
}
