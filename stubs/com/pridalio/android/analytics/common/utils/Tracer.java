/*
 * Stand-in for the analytics SDK's logger (not served): Android's log.
 */
package com.pridalio.android.analytics.common.utils;

import android.util.Log;

public class Tracer {
	public static void notice(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
