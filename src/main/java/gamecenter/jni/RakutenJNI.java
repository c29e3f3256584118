/*
 * Forwards host activity lifecycle events to the reward SDK and exposes action logging and opening
 * the reward portal. Init must run first, because it stores the activity every other lifecycle
 * call passes on and also makes the SDK's onCreate call.
 */
package gamecenter.jni;

import android.app.Activity;
import android.os.Handler;

import jp.co.rakuten.reward.rewardsdk.api.RakutenReward;
import jp.co.rakuten.reward.rewardsdk.api.activity.RakutenRewardLifecycle;

public class RakutenJNI 
{
	private static Handler mainHandler;
    private static Activity mainActivity;

	public static void Init(Activity a, Handler h)
	{
		mainHandler = h;
		mainActivity = a;
		RakutenRewardLifecycle.onCreate(mainActivity);
	}

	public static void onStart()
	{
		RakutenRewardLifecycle.onStart(mainActivity);
	}

	public static void onResume()
	{
		RakutenRewardLifecycle.onResume(mainActivity);
	}

	public static void onPause()
	{
		RakutenRewardLifecycle.onPause(mainActivity);
	}

	public static void onDestroy()
	{
		RakutenRewardLifecycle.onDestroy();
	}

	public static void action(final String actionName)
	{
		RakutenReward.getInstance().logAction(actionName);
	}

	public static void showPortal()
	{
		RakutenReward.getInstance().openPortal();
	}
}
