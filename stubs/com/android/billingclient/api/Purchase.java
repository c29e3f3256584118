/*
 * Stand-in for Google Play Billing (a purchase, read from its own JSON): the served client cannot work without the Play Store.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {

	public static final class PurchaseState {
		public static final int UNSPECIFIED_STATE = 0;
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}

	private final String originalJson;
	private final String signature;
	private final JSONObject parsedJson;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		this.parsedJson = new JSONObject(jsonPurchaseInfo);
	}

	public String getOrderId() {
		return parsedJson.optString("orderId", null);
	}

	public String getPurchaseToken() {
		return parsedJson.optString("purchaseToken");
	}

	public int getPurchaseState() {
		return parsedJson.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
	}

	public List<String> getProducts() {
		List<String> products = new ArrayList<>();
		JSONArray ids = parsedJson.optJSONArray("productIds");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			products.add(ids.optString(i));
		}
		return products;
	}

	public String getSignature() {
		return signature;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	/** Two purchases are the same while their JSON is: a state change makes them differ. */
	@Override
	public boolean equals(Object o) {
		return o instanceof Purchase && originalJson.equals(((Purchase) o).originalJson);
	}

	@Override
	public int hashCode() {
		return originalJson.hashCode();
	}
}
