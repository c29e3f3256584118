/*
 * Stand-in for Google Play Billing (a response code with its message): the served client cannot work without the Play Store.
 */
package com.android.billingclient.api;

public final class BillingResult {

	private final int responseCode;
	private final String debugMessage;

	BillingResult(int responseCode, String debugMessage) {
		this.responseCode = responseCode;
		this.debugMessage = debugMessage;
	}

	public int getResponseCode() {
		return responseCode;
	}

	@Override
	public String toString() {
		return "Response Code: " + responseCode + ", Debug Message: " + debugMessage;
	}
}
