/*
 * Stand-in for the Rakuten Reward SDK (not served): each call is logged with its values.
 */
package jp.co.rakuten.reward.rewardsdk.api;

import android.util.Log;

public class RakutenReward {

	public static final String TAG = "RakutenReward";
	private static final RakutenReward instance = new RakutenReward();

	public static RakutenReward getInstance() {
		return instance;
	}

	public void logAction(String actionName) {
		Log.i(TAG, "logAction " + actionName);
	}

	public void openPortal() {
		Log.i(TAG, "openPortal");
	}
}
