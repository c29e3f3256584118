/*
 * Each entry point, from Init through tracePurchase, has an empty body, so calls from native code
 * are accepted and have no effect.
 */
package gamecenter.jni;

import android.app.Activity;
import android.os.Handler;

public class NhnToastJNI 
{
	static public void Init(Activity activity, Handler handler, String appVersionName)
	{

	}

	public static void onPause()
	{

	}

	public static void onResume()
	{

	}

	public static void setUserId(final String userId)
	{

	}

	public static void tracePurchase(final String name, final float unitPrice, final float usePrice, final String currency, final int userLevel)
	{

	}
}
