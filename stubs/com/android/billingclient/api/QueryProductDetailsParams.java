/*
 * Stand-in for Google Play Billing (the parameters of a product query): the served client cannot work without the Play Store.
 */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {

	final List<Product> productList;

	private QueryProductDetailsParams(List<Product> productList) {
		this.productList = productList;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private List<Product> productList;

		public Builder setProductList(List<Product> productList) {
			this.productList = productList;
			return this;
		}

		public QueryProductDetailsParams build() {
			return new QueryProductDetailsParams(productList);
		}
	}

	public static final class Product {
		final String productId;

		private Product(String productId) {
			this.productId = productId;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			private String productId;

			public Builder setProductId(String productId) {
				this.productId = productId;
				return this;
			}

			/** Only in-app products are sold here. */
			public Builder setProductType(String productType) {
				return this;
			}

			public Product build() {
				return new Product(productId);
			}
		}
	}
}
