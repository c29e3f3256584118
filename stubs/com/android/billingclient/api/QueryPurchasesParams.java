/*
 * Stand-in for Google Play Billing (the parameters of a purchase query): the served client cannot work without the Play Store.
 */
package com.android.billingclient.api;

public final class QueryPurchasesParams {

	private QueryPurchasesParams() {
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		/** Only in-app products are sold here. */
		public Builder setProductType(String productType) {
			return this;
		}

		public QueryPurchasesParams build() {
			return new QueryPurchasesParams();
		}
	}
}
