/*
 * Stand-in for Google Play Billing (its listener): the served client cannot work without the Play Store.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
