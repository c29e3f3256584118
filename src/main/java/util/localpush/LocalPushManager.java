/*
 * Schedules, cancels and checks one-time local push alarms through AlarmManager, each keyed by a
 * caller-chosen pushId used as the PendingIntent request code. Setting an alarm packs the message,
 * type and stored user id into JSON and Base64-encodes it into the "sonew" extra of a broadcast to
 * AlarmBroadcastReceiver. The alarm is armed that many seconds ahead. Cancel and lookup rebuild
 * the same intent without extras; it still matches, because PendingIntent matching ignores extras.
 */
package util.localpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.bytedance.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalPushManager {
    private  static final String TAG = "LocalPushManager";

    // アラーム設定処理
    public static void setNormalClientPushEvent(Context pContext, int pushId, int pushType, long delayTime, String message, String message_title) {
        Log.d(TAG, "set = " + pushId +" msg = "+ message + " delaySeconds = "  + delayTime + " msgTitle = "+ message_title);
        AlarmManager alarmMgr = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);

        PendingIntent alarmIntent;

        JSONObject pJson = new JSONObject();
        try {
            pJson.put("alert", message);
            pJson.put("pushtype", pushType);
            // The title is always the app name; message_title travels separately as "msg_title".
            pJson.put("title", pContext.getResources().getString(R.string.app_name));
            pJson.put("msg_title", message_title);
            pJson.put("notify_id", 999);
            pJson.put("type", 1);
            // AlarmMessagingService compares this field with the stored user id when the alarm
            // fires.
            pJson.put("user", getStringForKey(pContext, "user_id",""));
        } catch (JSONException e) {
            // If building the JSON fails, no alarm is set and the caller is not told.
            return;
        }
        String send = pJson.toString();
        // With DEFAULT, the encoder may insert line breaks, which the DEFAULT decoder in
        // AlarmMessagingService accepts.
        String sonew = Base64.encodeToString(send.getBytes(), Base64.DEFAULT);

        Intent intent = new Intent(pContext, AlarmBroadcastReceiver.class);
        intent.putExtra("sonew", sonew);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmIntent = PendingIntent.getBroadcast(
                    pContext,
                    pushId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            alarmIntent = PendingIntent.getBroadcast(
                    pContext,
                    pushId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The fire time is wall-clock now plus delayTime seconds, e.g. 3600 gives now + 3,600,000
        // ms. delayTime is a long, so the product does not overflow an int.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmMgr.canScheduleExactAlarms()) {
            // Exact alarms need a grant that Android 14 denies by default; without it the alarm
            // is inexact, as an exact one would throw.
            alarmMgr.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + (delayTime * 1000),
                    alarmIntent);
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Wakes up the device in Doze Mode
            alarmMgr.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + (delayTime * 1000),
                    alarmIntent);
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Wakes up the device in Idle Mode
            alarmMgr.setExact(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + (delayTime * 1000),
                    alarmIntent);
        } else {
            // Before API 19, set itself delivers at the exact time.
            alarmMgr.set(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + (delayTime * 1000),
                    alarmIntent);
        }

    }

    // アラーム登録取消
    public static void cancelClientPushEvent(Context pContext, int pushId) {
        Log.d(TAG, "unset = " + pushId);
        AlarmManager alarmMgr = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(pContext, AlarmBroadcastReceiver.class);
        PendingIntent alarmIntent;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmIntent = PendingIntent.getBroadcast(
                    pContext,
                    pushId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            alarmIntent = PendingIntent.getBroadcast(
                    pContext,
                    pushId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // This cancels the alarm and then the PendingIntent itself. Without the second step the
        // PendingIntent would still exist, and isClientPushEvent would keep returning true.
        alarmMgr.cancel(alarmIntent);
        alarmIntent.cancel();
    }

    // アラーム設定確認
    public static boolean isClientPushEvent(Context pContext, int pushId){

        AlarmManager alarmMgr = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(pContext, AlarmBroadcastReceiver.class);
        PendingIntent alarmIntent;
        // FLAG_NO_CREATE: look up an existing alarm only, without creating or overwriting it
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmIntent = PendingIntent.getBroadcast(
                    pContext,
                    pushId,
                    intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            alarmIntent = PendingIntent.getBroadcast(
                    pContext,
                    pushId,
                    intent,
                    PendingIntent.FLAG_NO_CREATE);
        }
        // Non-null means a PendingIntent for this pushId exists, that is, it was set and has not
        // been cancelled through cancelClientPushEvent.
        return alarmIntent != null;
    }

    // Cocos2d-xのデータの取得
    private static String getStringForKey(Context pContext, String pKey, String pDefault){
        SharedPreferences prefs = pContext.getSharedPreferences("Cocos2dxPrefsFile",Context.MODE_PRIVATE);
        return  prefs.getString(pKey, pDefault);
    }
}
