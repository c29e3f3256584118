/*
 * Every method has an empty body or returns false, so MaioIsReadyRewardVideoAd always reports not
 * ready, and the ad calls do nothing.
 */
package gamecenter.jni;

import android.app.Activity;
import android.os.Handler;

public class MaioJNI
{
	private static Activity activity;
	private static Handler handler;

	static public void Init(Activity mainActivity, Handler mainHandler)
	{

	}

	public static void MaioInitialize(final String adUnitId)
	{

	}

	public static boolean MaioIsReadyRewardVideoAd()
	{
		return false;
	}

	public static void MaioShowRewardVideoAd()
	{

	}

	public native static void reward(String zoneId, float playbackTime);
}
