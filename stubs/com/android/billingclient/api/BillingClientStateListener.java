/*
 * Stand-in for Google Play Billing (its listener): the served client cannot work without the Play Store.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult billingResult);

	void onBillingServiceDisconnected();
}
