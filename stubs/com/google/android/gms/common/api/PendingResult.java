/*
 * Stand-in for Google Play services' PendingResult (it ships with play-services-base, which is
 * not used here): a result that is already known, handed to its callback at once.
 */
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(ResultCallback<? super R> callback) {
		callback.onResult(result);
	}
}
