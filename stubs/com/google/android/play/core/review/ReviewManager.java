/*
 * Stand-in for Play's in-app review manager (the review flow needs the Play Store): both steps
 * succeed at once, and each is logged.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {

	static final String TAG = "ReviewManager";

	public Task<ReviewInfo> requestReviewFlow() {
		Log.i(TAG, "requestReviewFlow");
		return new Task<>(new ReviewInfo());
	}

	public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
		Log.i(TAG, "launchReviewFlow " + activity.getClass().getName());
		return new Task<>(null);
	}
}
