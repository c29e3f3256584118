/*
 * Stand-in for the Rakuten Reward SDK's lifecycle hooks (not served): each call is logged with
 * its activity.
 */
package jp.co.rakuten.reward.rewardsdk.api.activity;

import android.app.Activity;
import android.util.Log;

import jp.co.rakuten.reward.rewardsdk.api.RakutenReward;

public class RakutenRewardLifecycle {

	public static void onCreate(Activity activity) {
		log("onCreate", activity);
	}

	public static void onStart(Activity activity) {
		log("onStart", activity);
	}

	public static void onResume(Activity activity) {
		log("onResume", activity);
	}

	public static void onPause(Activity activity) {
		log("onPause", activity);
	}

	public static void onDestroy() {
		Log.i(RakutenReward.TAG, "onDestroy");
	}

	private static void log(String event, Activity activity) {
		Log.i(RakutenReward.TAG, event + " " + activity.getClass().getName());
	}
}
