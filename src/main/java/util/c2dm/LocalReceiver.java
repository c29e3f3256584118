/*
 * Receives broadcasts with action jni.localpush.RECEIVE, decodes a Base64 JSON payload from the
 * "sonew" extra and decides whether to show it. HandleLocalPush applies its filters in order: user
 * id match, quiet-hours window, then a per-type enable flag and a 10-second gap since a stored
 * last push time. Only a payload that passes all of them reaches localShowNotify. All settings
 * come from the private preferences file "Cocos2dxPrefsFile" through the get helpers.
 * localShowNotify posts a bar notification only when the process is not in the foreground, and
 * always passes the payload on to ToastManager.
 */
package util.c2dm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Base64;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONObject;

import util.toast.ToastManager;

// 로컬푸시유형: 재료 생산완료
// 로컬푸시유형: 음식 조리완료
public class LocalReceiver extends WakefulBroadcastReceiver {
	/**
	 * Values of the payload's "pushtype"; any other value skips the per-type checks and goes
	 * straight to display.
	 */
	private static final int LOCALPUSHTYPE_GROW_COMPLETE = 0;
	private static final int LOCALPUSHTYPE_COOK_COMPLETE = 1;

	/**
	 * Overwritten on each HandleLocalPush call and used to hand the context to localShowNotify.
	 */
	protected Context mPContext;


	@Override
	public void onReceive(Context context, Intent intent) {
		// Any exception, such as a null action, missing extras, bad Base64 or bad JSON, is logged
		// and swallowed, so the broadcast ends without a notification.
		try {
			Log.d("LOCALPUSH", "On Receive");
			
			if(intent.getAction().equals("jni.localpush.RECEIVE"))
				HandleLocalPush(context, intent);
		}		
		catch(Exception e) {			
			Log.d("LOCALPUSH" , "Error : " + e.toString());
		}
	}

	public void HandleLocalPush(Context pContext, Intent intent) throws Exception {
		mPContext = pContext;

		// With no "sonew" extra the method returns without doing anything.
		String mData = intent.getExtras().getString("sonew");
		JSONObject mJsonObject = null;
		if ( mData != null )
		{
			// Decoded bytes become a String in the platform default charset.
			String mJson_GcmCode = new String( Base64.decode(mData, Base64.DEFAULT) );
			mJsonObject = new JSONObject(mJson_GcmCode);
		}
		if ( mJsonObject != null )
		{
			// A payload without "user" reaches any user; one with "user" is dropped unless it
			// equals the stored id, which reads as "" when none is stored.
			String user_id = getStringForKey(pContext, "user_id", "");
			// 사용자 설정
			if( mJsonObject.has("user") ) {				
				if( !mJsonObject.getString("user").equals(user_id) ) {					
					return;
				}
			}

			// 야간 푸시 설정
			Boolean isNightMode = getBooleanForKey(pContext, "gm_conf_nightmode", true);
			if( isNightMode ) {
				Calendar now = Calendar.getInstance();
				int nowHour = now.get(Calendar.HOUR_OF_DAY);
				int startHour = getIntForKey(pContext, "gm_conf_nightmode_shour", 0);
				int endHour = getIntForKey(pContext, "gm_conf_nightmode_ehour", 7);
				// The quiet window is [startHour, endHour). The defaults 0 and 7 suppress
				// 00:00–06:59. If startHour > endHour the window runs across midnight, so 22 and 7
				// suppress 22:00–06:59; if they are equal, nothing is suppressed.
				if (startHour<=endHour ? (startHour<=nowHour && nowHour<endHour) : (startHour<=nowHour || nowHour<endHour)) {
					return;
				}				
			}

			// A missing or non-integer "pushtype" throws JSONException, which is caught in
			// onReceive.
			int localPushType = mJsonObject.getInt("pushtype");
			if(localPushType == LOCALPUSHTYPE_GROW_COMPLETE) {
				// 재료 생산 완료 로컬푸시 설정
				Boolean pushComplete = getBooleanForKey(pContext, "gm_conf_push_material_complete", true);
				long oldPushTime = getLongForKey(pContext, "gm_last_pushtime_material", 0);
				Calendar now = Calendar.getInstance();
				long nowTimeInMillis = now.getTimeInMillis();
				// The setting defaults to enabled and the last time defaults to 0, so the gap is
				// huge and the push passes. If the stored time is 4000 ms ago, 4000 < 10000 and
				// the push is dropped.
				if( !pushComplete || nowTimeInMillis - oldPushTime < 10000 )
					return;
			}
			else if (localPushType == LOCALPUSHTYPE_COOK_COMPLETE) {
				// 음식 조리 완료 로컬푸시 설정
				Boolean pushComplete = getBooleanForKey(pContext, "gm_conf_push_food_complete", true);
				long oldPushTime = getLongForKey(pContext, "gm_last_pushtime_food", 0);
				Calendar now = Calendar.getInstance();
				long nowTimeInMillis = now.getTimeInMillis();
				if( !pushComplete || nowTimeInMillis - oldPushTime < 10000 )
					return;
			}
			localShowNotify(mPContext, mJsonObject);
		}
	}

	protected void setStringForKey(Context pContext, String key, String value){
		// Every helper opens the same private file; commit writes synchronously before returning.
		SharedPreferences settings = pContext.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
	    SharedPreferences.Editor edit = settings.edit();
	    edit.putString(key, value);
	    edit.commit();
	}
	protected String getStringForKey(Context pContext, String key, String defaultValue){
		SharedPreferences settings = pContext.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		return settings.getString(key, defaultValue);
	}
	protected int getIntForKey(Context pContext, String key, int defaultValue){
		SharedPreferences settings = pContext.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		return settings.getInt(key, defaultValue);
	}
	protected long getLongForKey(Context pContext, String key, long defaultValue){
		SharedPreferences settings = pContext.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		return settings.getLong(key, defaultValue);
	}
	protected Boolean getBooleanForKey(Context pContext, String key, Boolean defaultValue){
		SharedPreferences settings = pContext.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		return settings.getBoolean(key, defaultValue);
	}

	// 로컬푸시 표시
	public void localShowNotify(Context pContext, JSONObject jsonObject) throws Exception {
		// This process's importance tells whether the app is in front. The bar notification
		// appears only when it is not.
		ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
		// Fills myProcess with this process's current state, including its importance.
		ActivityManager.getMyMemoryState(myProcess);

		boolean isActivityFound = myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

		if ( ! isActivityFound )
		{
			String msgTitle = jsonObject.getString("title");
			String msgBody = jsonObject.getString("alert");

			NotificationManager nm = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = NBarHelper.Create(pContext, msgTitle, msgBody);
			// The fixed id 999 makes each new notification replace the one shown before.
			nm.notify(999, notification);		
		}

		// Called whether or not a notification was posted, with the foreground flag passed along.
		ToastManager.localShowToast(pContext, jsonObject, isActivityFound);
	}
	
}
