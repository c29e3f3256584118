/*
 * Stand-in for Google Play Billing (its listener): the served client cannot work without the Play Store.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
