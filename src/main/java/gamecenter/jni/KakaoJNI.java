/*
 * Gives native code its login entry points, but every method has an empty body, so no call has any
 * effect, and the private isLogin always returns false.
 */
package gamecenter.jni;

import android.app.Activity;
import android.os.Handler;

import org.json.JSONObject;

public class KakaoJNI
{
	static public void Init(Activity a, Handler h){}
	
	private static Boolean isLogin()
	{
		return false;
	}

	private static void fail()
	{

	}

	private static void success(final JSONObject data)
	{

	}
	
	public static void checkKakaoLogin() 
	{

	}

	public static void loginKakao()
	{

	}
	
	public static void completeLoginKakao()
	{
		
	}
	
	public static void logOutKakao()
	{

	}

	public static void showMessageBlockDialogKakao()
	{

	}
}
