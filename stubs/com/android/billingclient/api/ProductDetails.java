/*
 * Stand-in for Google Play Billing (a product of the catalog): the served client cannot work without the Play Store.
 */
package com.android.billingclient.api;

public final class ProductDetails {

	private final String productId;
	private final String title;
	private final OneTimePurchaseOfferDetails offer;

	ProductDetails(String productId, String title, String formattedPrice) {
		this.productId = productId;
		this.title = title;
		this.offer = new OneTimePurchaseOfferDetails(formattedPrice);
	}

	public String getProductId() {
		return productId;
	}

	public String getTitle() {
		return title;
	}

	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
		return offer;
	}

	public static final class OneTimePurchaseOfferDetails {
		private final String formattedPrice;

		OneTimePurchaseOfferDetails(String formattedPrice) {
			this.formattedPrice = formattedPrice;
		}

		public String getFormattedPrice() {
			return formattedPrice;
		}
	}
}
