/*
 * Drives IapJNI through a set-up AppActivity while the test sets up the billing side through
 * BillingClient's static calls: the product catalog, how the next purchase flow ends, and the
 * completion of a pending order. Outcomes reach native code as named NativeCalls entries whose
 * second argument is JSON with pid, orderId, data and sign. IapJNI's own and pending lists show
 * which orders it holds. Pending orders are checked again on resume, so a pause/resume cycle is
 * part of the purchase path.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import gamecenter.jni.IapJNI;

/** The game's shop against the Play Billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

	/**
	 * The JSON that failure answers carry, with every field "0".
	 */
	private static final String PLACEHOLDER = "{\"pid\":\"0\",\"orderId\":\"0\",\"data\":\"0\",\"sign\":\"0\"}";

	private ActivityController<AppActivity> controller;

	@Before
	public void openShop() {
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		// Only gem_10 exists in the catalog, while gem_50 is asked for as well. The calls made
		// while connecting are cleared.
		BillingClient.addProduct("gem_10", "10 Gems", "$0.99");
		IapJNI.startConnect("{\"skus\":[\"gem_10\",\"gem_50\"]}");
		NativeCalls.calls.clear();
	}

	/** Buys gem_10 with the next flow ending as given, and returns what native code was told. */
	private JSONObject buy(int flowEnd, String answer) throws Exception {
		BillingClient.setNextFlowResult(flowEnd);
		IapJNI.purchase("gem_10");
		ShadowLooper.idleMainLooper();
		List<Object[]> answers = NativeCalls.of(answer);
		// Exactly one answer of the given name is expected per purchase.
		assertEquals(1, answers.size());
		return new JSONObject((String) answers.get(0)[1]);
	}

	@Test
	public void purchaseThenConsume() throws Exception {
		JSONObject bought = buy(Purchase.PurchaseState.PURCHASED, "nativePurchaseSuccess");
		String orderId = bought.getString("orderId");
		assertFalse(orderId.isEmpty());
		assertTrue(bought.getString("pid").contains("gem_10"));
		assertFalse(bought.getString("data").isEmpty());
		// The sign field is itself JSON holding the same orderId. A bought order sits in the own
		// list, not the pending list.
		assertEquals(orderId, new JSONObject(bought.getString("sign")).getString("orderId"));
		assertTrue(IapJNI.getOwnList().contains(orderId));
		assertFalse(IapJNI.getPendingList().contains(orderId));

		// Consuming answers nativeConsumeSuccess with the orderId and drops the order from the own
		// list.
		IapJNI.consume(orderId);
		ShadowLooper.idleMainLooper();
		assertEquals(orderId, new JSONObject((String) NativeCalls.of("nativeConsumeSuccess").get(0)[1]).getString("orderId"));
		assertFalse(IapJNI.getOwnList().contains(orderId));
	}

	@Test
	public void pendingPurchaseIsReportedOnceAfterItCompletes() throws Exception {
		String orderId = buy(Purchase.PurchaseState.PENDING, "nativePurchasePended").getString("orderId");
		assertTrue(IapJNI.getPendingList().contains(orderId));
		assertFalse(IapJNI.getOwnList().contains(orderId));

		// A completion that happens while paused is not reported until resume. The second
		// pause/resume cycle adds no success, so the total stays at one.
		controller.pause();
		BillingClient.completePendingPurchase(orderId);
		assertEquals(0, NativeCalls.of("nativePurchaseSuccess").size());
		controller.resume();
		controller.pause().resume();
		List<Object[]> successes = NativeCalls.of("nativePurchaseSuccess");
		assertEquals(1, successes.size());
		assertEquals(orderId, new JSONObject((String) successes.get(0)[1]).getString("orderId"));
	}

	@Test
	public void unpaidFlowsAndUnknownOrdersAnswerFailure() {
		// With no flow result set, the flow ends as a user cancel. The failure carries the all-"0"
		// JSON and a message that includes the response code.
		IapJNI.purchase("gem_10");
		ShadowLooper.idleMainLooper();
		Object[] fail = NativeCalls.of("nativePurchaseFail").get(0);
		assertEquals(PLACEHOLDER, fail[1]);
		assertTrue((String) fail[2], ((String) fail[2]).contains("Response Code: " + BillingClient.BillingResponseCode.USER_CANCELED));

		// A product the catalog lacks starts no flow and tells native code nothing.
		NativeCalls.calls.clear();
		BillingClient.setNextFlowResult(Purchase.PurchaseState.PURCHASED);
		IapJNI.purchase("gem_50");
		ShadowLooper.idleMainLooper();
		assertTrue(NativeCalls.calls.isEmpty());
		BillingClient.setNextFlowResult(Purchase.PurchaseState.UNSPECIFIED_STATE);

		IapJNI.consume("unknown");
		ShadowLooper.idleMainLooper();
		Object[] consumeFail = NativeCalls.of("nativeConsumeFail").get(0);
		assertEquals(PLACEHOLDER, consumeFail[1]);
		// An unknown orderId fails with this exact message and the all-"0" JSON.
		assertEquals("Error consuming gas. OrderId unknown is not exist.", consumeFail[2]);
	}
}
