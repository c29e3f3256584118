/*
 * Robolectric shadows replace the static native entry points of the sign-in, purchase,
 * image-picker, app-check and push bridges. Java code that would call into the game library
 * instead appends a record to one shared list. Each record is an Object array whose first element
 * is a method name and whose remaining elements are the arguments. Tests clear the list in their
 * setup and query it by name through of.
 */
package org.cocos2dx.cpp;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import gamecenter.jni.GooglePlusJNI;
import gamecenter.jni.IapJNI;
import gamecenter.jni.ImagePickerJNI;
import jni.MacroAppCheckJNI;
import util.c2dm.PushJNI;

/**
 * Records what Java hands the native game: each call as its method name followed by its
 * arguments.
 */
public class NativeCalls {

	/**
	 * Static and never cleared here, so it outlives each test; callers must clear it, as the tests
	 * do in setup, or records from earlier tests show up in of.
	 */
	public static final List<Object[]> calls = new ArrayList<>();

	/** The arguments of every call of that method, oldest first. */
	public static List<Object[]> of(String method) {
		// Matches the first element by exact equality, so an unknown name gives an empty list,
		// never null.
		List<Object[]> found = new ArrayList<>();
		for (Object[] call : calls) {
			if (call[0].equals(method)) found.add(call);
		}
		return found;
	}

	/**
	 * The varargs array itself is stored, so record("nativeOnFail") yields a one-element array and
	 * arguments always start at index 1.
	 */
	private static void record(Object... call) {
		calls.add(call);
	}

	@Implements(GooglePlusJNI.class)
	public static class GooglePlus {
		@Implementation
		protected static void nativeComplete(String str) {
			record("nativeComplete", str);
		}
	}

	@Implements(IapJNI.class)
	public static class Iap {
		@Implementation
		protected static void nativeConsumeFail(String purchase, String errorMessage) {
			record("nativeConsumeFail", purchase, errorMessage);
		}

		@Implementation
		protected static void nativeConsumeSuccess(String purchase) {
			record("nativeConsumeSuccess", purchase);
		}

		@Implementation
		protected static void nativePurchaseFail(String purchase, String errorMessage) {
			record("nativePurchaseFail", purchase, errorMessage);
		}

		@Implementation
		protected static void nativePurchasePended(String purchase) {
			record("nativePurchasePended", purchase);
		}

		@Implementation
		protected static void nativePurchaseSuccess(String purchase) {
			record("nativePurchaseSuccess", purchase);
		}
	}

	@Implements(ImagePickerJNI.class)
	public static class ImagePicker {
		@Implementation
		protected static void nativeOnComplete(byte[] data, int size) {
			// Keeps the array by reference next to the length it was told, so a test can compare
			// data.length with size.
			record("nativeOnComplete", data, size);
		}

		@Implementation
		protected static void nativeOnFail() {
			record("nativeOnFail");
		}
	}

	@Implements(MacroAppCheckJNI.class)
	public static class MacroAppCheck {
		@Implementation
		protected static void nativeComplete(String text) {
			// Prefixed with the class name because GooglePlus records its own nativeComplete under
			// the bare name, and of would otherwise mix the two.
			record("MacroAppCheck.nativeComplete", text);
		}
	}

	@Implements(PushJNI.class)
	public static class Push {
		@Implementation
		protected static void nativePushJson(String strJson) {
			record("nativePushJson", strJson);
		}
	}
}
