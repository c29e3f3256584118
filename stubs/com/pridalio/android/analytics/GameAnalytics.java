/*
 * Stand-in for the analytics SDK's entry point (not served): nothing here sets a push intent, so
 * notifications open the app's launch intent.
 */
package com.pridalio.android.analytics;

import android.content.Intent;

public class GameAnalytics {
	public static Intent getPushIntent() {
		return null;
	}
}
