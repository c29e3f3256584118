/*
 * Stand-in for Google Play Billing (the client, and the Play Store behind it): the served client cannot work without the Play Store.
 */
package com.android.billingclient.api;
// The store answers unpaid: its catalog is empty, nothing is owned and every purchase flow ends
// USER_CANCELED, unless a test's own call adds a product or sets how the next flow ends.

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingClient {

	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int ITEM_NOT_OWNED = 8;
	}

	public static final class ProductType {
		public static final String INAPP = "inapp";
	}

	private static final Map<String, ProductDetails> catalog = new LinkedHashMap<>();
	private static final List<Purchase> owned = new ArrayList<>();
	private static int nextFlowState = Purchase.PurchaseState.UNSPECIFIED_STATE;
	private static int orderCount = 0;

	/** Puts a product on sale. */
	public static void addProduct(String productId, String title, String formattedPrice) {
		catalog.put(productId, new ProductDetails(productId, title, formattedPrice));
	}

	/** How the next purchase flow ends: PURCHASED or PENDING; anything else cancels it. */
	public static void setNextFlowResult(int purchaseState) {
		nextFlowState = purchaseState;
	}

	/** A pending payment goes through: the owned purchase becomes PURCHASED. */
	public static void completePendingPurchase(String orderId) throws Exception {
		for (int i = 0; i < owned.size(); i++) {
			Purchase p = owned.get(i);
			if (p.getOrderId().equals(orderId)) {
				JSONObject json = new JSONObject(p.getOriginalJson()).put("purchaseState", Purchase.PurchaseState.PURCHASED);
				owned.set(i, sign(json));
			}
		}
	}

	private final Context context;
	private final PurchasesUpdatedListener listener;

	private BillingClient(Context context, PurchasesUpdatedListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	public static final class Builder {
		private final Context context;
		private PurchasesUpdatedListener listener;

		private Builder(Context context) {
			this.context = context;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(context, listener);
		}
	}

	public void startConnection(BillingClientStateListener stateListener) {
		stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
		List<ProductDetails> found = new ArrayList<>();
		for (QueryProductDetailsParams.Product product : params.productList) {
			if (catalog.containsKey(product.productId)) found.add(catalog.get(product.productId));
		}
		responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), found);
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
		responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>(owned));
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
		int state = nextFlowState;
		nextFlowState = Purchase.PurchaseState.UNSPECIFIED_STATE;
		if (state != Purchase.PurchaseState.PURCHASED && state != Purchase.PurchaseState.PENDING) {
			listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
			return result(BillingResponseCode.OK);
		}
		try {
			JSONObject json = new JSONObject()
					.put("orderId", "GPA.0000-" + (++orderCount))
					.put("packageName", context.getPackageName())
					.put("productIds", new JSONArray().put(product.getProductId()))
					.put("purchaseTime", System.currentTimeMillis())
					.put("purchaseState", state)
					.put("purchaseToken", UUID.randomUUID().toString())
					.put("quantity", 1);
			Purchase purchase = sign(json);
			owned.add(purchase);
			listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return result(BillingResponseCode.OK);
	}

	/** An owned purchase is used up and forgotten; any other token is not owned. */
	public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
		for (Purchase p : owned) {
			if (p.getPurchaseToken().equals(params.purchaseToken)) {
				owned.remove(p);
				responseListener.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken);
				return;
			}
		}
		responseListener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
	}

	private static BillingResult result(int code) {
		return new BillingResult(code, "");
	}

	/** The store's signature is a digest of the purchase's JSON. */
	private static Purchase sign(JSONObject json) throws Exception {
		String text = json.toString();
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		return new Purchase(text, Base64.encodeToString(digest, Base64.NO_WRAP));
	}
}
