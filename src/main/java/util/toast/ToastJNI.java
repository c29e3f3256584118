/*
 * Keeps an Activity and Handler that Init stores, then forwards toast requests to ToastManager by
 * posting them to that handler. Init must run before either show method, because both use these
 * fields.
 */
package util.toast;

import android.app.Activity;
import android.os.Handler;

public class ToastJNI {
	private static Handler mainHandler; 
	private static Activity mainActivity;
	public static void Init(Activity activity,Handler handler){
		mainHandler = handler;
		mainActivity = activity;
	}
	
	
	/**
	 * Callers may be on any thread. The Runnable makes the ToastManager call run on the handler's
	 * thread, using the stored activity's application context.
	 */
	public static void showToast(final String title, final String message){
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
		        ToastManager.showToast(mainActivity.getApplicationContext(), title, message);
			}
		});
	}

	public static void showAchievementToast(final String title, final String message, final int achievementLevel){
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
		        ToastManager.showAchievementToast(mainActivity.getApplicationContext(), title, message,achievementLevel);
			}
		});
	}
}
