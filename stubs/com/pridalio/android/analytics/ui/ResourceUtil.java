/*
 * Stand-in for the analytics SDK's resource holder (not served): the context it works in.
 */
package com.pridalio.android.analytics.ui;

import android.content.Context;

public class ResourceUtil {

	private static Context context;

	public static Context getContext() {
		return context;
	}

	public static void initialize(Context c) {
		context = c.getApplicationContext();
	}
}
