/*
 * Stand-in for the analytics SDK's string helper (not served).
 */
package com.pridalio.android.analytics.common.utils;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
