/*
 * Bridges Google Play Billing to native game code. init stores the activity and handler, and
 * startConnect builds a BillingClient. Once setup succeeds, startConnect loads product details
 * from a JSON list of ids, marks billing ready and reconciles owned purchases. purchase and
 * consume post work to the stored handler, look up cached ProductDetails or Purchase entries, and
 * report results back through the native callbacks as JSON made by purchase2Json. mPurchases is
 * the shared purchase cache that the update listener, checkPurchaseList, consume and the list
 * queries all read or replace. init must run before startConnect, and startConnect before the
 * other calls.
 */
package gamecenter.jni;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapJNI
{
	private static Handler mainHandler;
	private static Activity mainActivity;
	/**
	 * Set only by a product details response whose code is OK and whose list is non-null; it stays
	 * null until then, and purchase returns without doing anything while it is null.
	 */
	private static List<ProductDetails> mProductDetailsList;
	/**
	 * Cache of known purchases, matched by order id in the listeners and in consume; getOwnList
	 * and getPendingList replace it with the queried list, and a successful consume removes one
	 * entry.
	 */
	private static List<Purchase> mPurchases = new LinkedList<>();

	private static BillingClient billingClient;

	static final String TAG = "IapJNI";
	/**
	 * Together with bBillingReady, which is set only after setup returns OK, this flag gates
	 * checkPurchaseList; onPause sets it and onResume clears it.
	 */
	private static boolean bPause = false;
	private static boolean bBillingReady = false;

	static final int RC_REQUEST = 10001;
	/**
	 * Shared by getOwnList and getPendingList; each call swaps in fresh objects, and the query
	 * listener fills arr and stores it in root under the key value.
	 */
	private static JSONObject root = new JSONObject();
	private static JSONArray arr = new JSONArray();

	/**
	 * Receives the outcome of launched billing flows. For each purchase it searches mPurchases for
	 * the same order id: an unknown id is appended and reported, while a known one is replaced and
	 * reported only when the new object is not equal to the cached one. So two updates carrying
	 * the same order id and equal purchases produce a single nativePurchaseSuccess.
	 */
	private static final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null){
				for (int i = 0; i < purchases.size(); i++){
					Purchase purchase = purchases.get(i);
					boolean push = true;

					for(int j = 0; j < mPurchases.size(); j++){
						Purchase tmpPurchases = mPurchases.get(j);
						if(purchase.getOrderId().equals(tmpPurchases.getOrderId())){
							push = false;
							if(!purchase.equals(tmpPurchases)){
								mPurchases.set(j, purchase);
								Log.d(TAG, "BillingSuccess : " + purchase.getOrderId());
								switch(purchase.getPurchaseState()) {
									case Purchase.PurchaseState.PURCHASED:
										nativePurchaseSuccess(purchase2Json(purchase).toString());
										break;
									case Purchase.PurchaseState.PENDING:
									case 4: // also reported as pending
										nativePurchasePended(purchase2Json(purchase).toString());
										break;
									case Purchase.PurchaseState.UNSPECIFIED_STATE:
										nativePurchaseFail(purchase2Json(purchase).toString(),"");
										break;
								}
							}
							break;
						}
					}

					if(push){
						mPurchases.add(purchase);
						Log.d(TAG, "BillingSuccess : " + purchase.getOrderId());
						switch(purchase.getPurchaseState()) {
							case Purchase.PurchaseState.PURCHASED:
								nativePurchaseSuccess(purchase2Json(purchase).toString());
								break;
							case Purchase.PurchaseState.PENDING:
							case 4: // also reported as pending
								nativePurchasePended(purchase2Json(purchase).toString());
								break;
							case Purchase.PurchaseState.UNSPECIFIED_STATE:
								nativePurchaseFail(purchase2Json(purchase).toString(),"");
								break;
						}
					}

				}
			} else{
				// A non-OK code or a null list reports one failure, with the placeholder JSON from
				// purchase2Json(null) and the BillingResult text as the message.
				complain("Error purchasing: " + billingResult.getResponseCode());
				nativePurchaseFail(purchase2Json(null).toString(), billingResult.toString());
			}

		}
	};

	/**
	 * Must run first: startConnect builds the client from mainActivity, and purchase and consume
	 * post their work to mainHandler.
	 */
	public static void init(final Activity main, final Handler handler){
		mainHandler = handler;
		mainActivity = main;
	}

	/**
	 * skuList is a JSON object whose skus key holds an array of product ids; for example
	 * {"skus":["a","b"]} queries two INAPP products. Each call builds a new BillingClient and
	 * replaces the previous one.
	 */
	public static void startConnect(final String skuList){

		billingClient = BillingClient.newBuilder(mainActivity).setListener(purchasesUpdatedListener).enablePendingPurchases().build();

		billingClient.startConnection(new BillingClientStateListener() {

			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
					List<String> skus = json2ListWithKey(skuList,"skus");
					getSkuDetailList(skus);
					// The product query has only been started at this point, so checkPurchaseList
					// runs here before mProductDetailsList is filled.
					bBillingReady = true;
					checkPurchaseList();
				}	else{
					complain("Error Start Connect. ErrorCode: " + billingResult.getResponseCode());
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// Only logs; bBillingReady keeps its value.
				complain("BillingSeviceDisconnected");
			}
		});
	}

	/**
	 * Launches a flow for one product. A non-OK launch code is only logged, while the result of a
	 * flow that did launch arrives in purchasesUpdatedListener.
	 */
	private static void doBillingFlow(ProductDetails skuDetails){

		List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

		productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
				.setProductDetails(skuDetails)
				.build()
		);

		BillingFlowParams flowParams = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(productDetailsParamsList)
				.build();

		BillingResult ret = billingClient.launchBillingFlow(mainActivity, flowParams);

		int responseCode = ret.getResponseCode();

		if(responseCode != BillingClient.BillingResponseCode.OK){
			complain("Error Billing Flow. ErrorCode: " + responseCode);
		}
	}


	/**
	 * Consumes the purchase by its token. The callback removes from mPurchases the first entry
	 * whose product list equals this purchase's, then reports success or failure to native code
	 * with this purchase as JSON.
	 */
	private static void handlePurchase(Purchase purchase){

		final Purchase purch = purchase;
		ConsumeParams consumeParams = ConsumeParams.newBuilder()
				.setPurchaseToken(purchase.getPurchaseToken())
				.build();

		ConsumeResponseListener listener = new ConsumeResponseListener(){

			@Override
			public void onConsumeResponse(BillingResult billingResult, String s) {

				Log.d(TAG, "code" + billingResult.getResponseCode());
				if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){

					for(int i = 0; i < mPurchases.size(); i++){
						Purchase tmpPurch = mPurchases.get(i);
						if(tmpPurch.getProducts().equals(purch.getProducts())){
							// The break right after removal stops the index loop from going on
							// over the shifted list.
							mPurchases.remove(tmpPurch);
							break;
						}

					}

					Log.d(TAG, "ConsumeSuccess");
					Log.d(TAG, "purchase detail :" + purch.getProducts());

					nativeConsumeSuccess(purchase2Json(purch).toString());
				} else{
					complain("Error while consuming: " + billingResult.getResponseCode());
					nativeConsumeFail(purchase2Json(purch).toString(), "Error consuming gas. OrderId " + purch.getOrderId() + " is fail");
				}


			}


		};

		billingClient.consumeAsync(consumeParams, listener);
	}

	/**
	 * Turns each id into an INAPP product query. The response replaces mProductDetailsList only
	 * when the code is OK and the list is non-null; otherwise the previous cache is kept.
	 */
	private static void getSkuDetailList(final List<String> skuList){

		List<QueryProductDetailsParams.Product> list = new ArrayList<>();

		for(String item : skuList) {
			list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(item).setProductType(BillingClient.ProductType.INAPP).build());
		}

		QueryProductDetailsParams queryProductDetailsParams =
				QueryProductDetailsParams.newBuilder()
						.setProductList(list)
						.build();
		billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {

				if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
					complain("Error Product error. ErrorCode: " + billingResult.getResponseCode());
					return;
				}

				if(productDetailsList == null){
					complain("InApp Product data Not found");
					return;
				}

				Log.d(TAG, "InApp Product data : " + productDetailsList.size());
				for(int i = 0 ; i < productDetailsList.size(); i++) {
					ProductDetails skuDetail = productDetailsList.get(i);

					Log.d(TAG, skuDetail.getProductId() + ": " + skuDetail.getTitle() + ", " + skuDetail.getOneTimePurchaseOfferDetails().getFormattedPrice());
				}

				mProductDetailsList = productDetailsList;
			}
		});

	}

	/**
	 * Runs on the handler's thread and picks the first cached ProductDetails whose id equals pid.
	 * Exceptions from doBillingFlow are caught and logged, so native code gets no callback for a
	 * launch that throws.
	 */
	public static void purchase(final String pid){
		mainHandler.post(new Runnable(){
			@Override
			public void run(){
				if(mProductDetailsList == null) return;

				Log.d(TAG, "purchase start");
				ProductDetails pd = null;
				for (int i =0; i < mProductDetailsList.size(); i++){
					ProductDetails item = mProductDetailsList.get(i);

					if(item.getProductId().equals(pid)){
						pd = item;
						break;
					}

				}


				try {
					doBillingFlow(pd);
				} catch (Exception e) {
					complain("Error launching purchase flow. Another async operation in progress.");
					return;
				}



			}
		});
	}

	/**
	 * Runs on the handler's thread and looks up the cached purchase by order id. With no match,
	 * native code gets nativeConsumeFail with the placeholder JSON; otherwise handlePurchase
	 * starts the async consume.
	 */
	public static void consume(final String orderId){
		mainHandler.post(new Runnable() {
			@Override
			public void run() {

				Purchase pd = null;
				for (int i = 0; i < mPurchases.size(); i++) {
					Purchase item = mPurchases.get(i);
					if (item.getOrderId().equals(orderId)) {
						pd = item;
						break;
					}
				}

				if(pd == null){
					complain("Error consuming gas. OrderId " + orderId + " is not exist.");
					nativeConsumeFail(purchase2Json(pd).toString(), "Error consuming gas. OrderId " + orderId + " is not exist.");
					return;
				}

				try {
					handlePurchase(pd);
				} catch (Exception e) {
					complain("Error consuming gas. Another async operation in progress.");
					return;
				}



			}
		});
	}

	/**
	 * Queries owned INAPP purchases. The listener replaces mPurchases with the result and adds
	 * every purchase whose state is not PENDING to arr, which it stores under value in root.
	 */
	public static String getOwnList(){

		root = new JSONObject();
		arr = new JSONArray();

		PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult,
												 List<Purchase> purchases) {

				try {

					mPurchases = purchases;
					for (int i = 0; i < mPurchases.size(); i++) {
						Purchase purchase = purchases.get(i);
						if (purchase.getPurchaseState() != Purchase.PurchaseState.PENDING) {
							JSONObject purchItem = purchase2Json(purchase);
							arr.put(purchItem);
						}

					}
					root.put("value",arr);


					Log.d(TAG, "checkPurchaseList" + mPurchases);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Error parsing data " + e.toString());
				}
			}
		};

		billingClient.queryPurchasesAsync(
				QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
				purchasesResponseListener);
		return root.toString();
	}

	/**
	 * Runs the same query as getOwnList, but only PENDING purchases go into value.
	 */
	public static String getPendingList(){

		root = new JSONObject();
		arr = new JSONArray();

		PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult,
												 List<Purchase> purchases) {

				try {
					mPurchases = purchases;
					for (int i = 0; i < mPurchases.size(); i++) {
						Purchase purchase = purchases.get(i);
						if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
							JSONObject purchItem = purchase2Json(purchase);
							arr.put(purchItem);
						}

					}
					root.put("value",arr);

					Log.d(TAG, "checkPurchaseList" + mPurchases);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Error parsing data " + e.toString());
				}
			}
		};

		billingClient.queryPurchasesAsync(
				QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
				purchasesResponseListener);
		return root.toString();
	}

	/**
	 * Reconciles owned purchases with mPurchases by order id, in the same way as
	 * purchasesUpdatedListener, except that PENDING entries are cached without a callback. It
	 * returns early while paused or before setup has succeeded, so it runs again through onResume.
	 */
	private static void checkPurchaseList()
	{
		Log.d(TAG, "checkPurchaseList CHECK START");
		if(bPause == true || bBillingReady == false)
		{
			Log.d(TAG, "checkPurchaseList FAIL");
			return;
		}

		PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult,
												 List<Purchase> purchases) {

				try {
					Log.d(TAG, "Purchases size = " + purchases.size());

					for (int i = 0; i < purchases.size(); i++) {
						Purchase purchase = purchases.get(i);
						boolean push = true;

						for(int j = 0; j < mPurchases.size(); j++){
							Purchase tmpPurchases = mPurchases.get(j);
							if(purchase.getOrderId().equals(tmpPurchases.getOrderId())){
								push = false;
								if(!purchase.equals(tmpPurchases)){
									mPurchases.set(j, purchase);
									switch(purchase.getPurchaseState()) {
										case Purchase.PurchaseState.PURCHASED:
											Log.d(TAG, "OnResume PURCHASED");
											nativePurchaseSuccess(purchase2Json(purchase).toString());
											break;
										case Purchase.PurchaseState.PENDING:

											break;
										case Purchase.PurchaseState.UNSPECIFIED_STATE:
											Log.d(TAG, "OnResume UNSPECIFIED_STATE");
											nativePurchaseFail(purchase2Json(purchase).toString(),"");
											break;
									}
								}
								break;
							}
						}

						if(push){
							mPurchases.add(purchase);
							switch(purchase.getPurchaseState()) {
								case Purchase.PurchaseState.PURCHASED:
									Log.d(TAG, "OnResume PURCHASED");
									nativePurchaseSuccess(purchase2Json(purchase).toString());
									break;
								case Purchase.PurchaseState.PENDING:

									break;
								case Purchase.PurchaseState.UNSPECIFIED_STATE:
									Log.d(TAG, "OnResume UNSPECIFIED_STATE");
									nativePurchaseFail(purchase2Json(purchase).toString(),"");
									break;
							}
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Error parsing data " + e.toString());
				}
			}
		};

		billingClient.queryPurchasesAsync(
				QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
				purchasesResponseListener);
	}

	/**
	 * For a purchase, pid holds the product id list and orderId falls back to the empty string
	 * when absent; data carries the signature and sign carries the original JSON. A null purchase
	 * sets all four fields to the string 0.
	 */
	private static JSONObject purchase2Json(Purchase purch){
		JSONObject entry = new JSONObject();
		try{

			if(purch != null) {
				entry.put("pid",purch.getProducts());
				String orderId = "";
				if(purch.getOrderId() != null){
					orderId = purch.getOrderId();
				}
				entry.put("orderId", orderId);
				entry.put("data",purch.getSignature());
				entry.put("sign",purch.getOriginalJson());

			} else {
				entry.put("pid","0");
				entry.put("orderId","0");
				entry.put("data","0");
				entry.put("sign","0");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return entry;
	}

	/**
	 * Reads the value under key as a string and parses that string as a JSON array. On a
	 * JSONException it returns whatever was added so far, which is an empty list if parsing failed
	 * before the loop.
	 */
	private static List<String> json2ListWithKey(String jsonList, String key){


		List<String> list = new ArrayList<>();
		try{
			JSONObject jsonObject = new JSONObject(jsonList);
			JSONArray jsonArray = new JSONArray(jsonObject.getString(key));

			for (int i = 0; i < jsonArray.length(); i++){
				list.add(jsonArray.getString(i));
			}

		}catch(JSONException e){
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * The flag is cleared first so that checkPurchaseList gets past its gate.
	 */
	public static void onResume(){
		bPause = false;
		checkPurchaseList();
	}

	public static void onPause(){
		bPause = true;
	}

	private static void complain(String message){
		Log.e(TAG, "Error: " + message);
	}

	/**
	 * Implemented in native code. The purchase argument is always the JSON string built by
	 * purchase2Json.
	 */
	public static native void nativeConsumeFail(String purchase, String errorMessage);

	public static native void nativeConsumeSuccess(String purchase);

	public static native void nativePurchaseFail(String purchase, String errorMessage);

	public static native void nativePurchasePended(String purchase);


	public static native void nativePurchaseSuccess(String purchase);

	public static native void nativePurchaseCanceled(String purchase);

}
