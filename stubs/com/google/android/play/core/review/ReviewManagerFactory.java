/*
 * Stand-in for Play's in-app review factory (the review flow needs the Play Store).
 */
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
	public static ReviewManager create(Context context) {
		return new ReviewManager();
	}
}
