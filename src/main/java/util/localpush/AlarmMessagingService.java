/*
 * Handles one scheduled local push each time it is started: it decodes a Base64 JSON payload from
 * the "sonew" extra, then drops it unless the stored user matches, the hour is outside the
 * night-mode window and the setting for that push type is on. A push that passes is shown as a
 * system notification when the app is not in the foreground, or is handed to ToastManager as an
 * in-app toast when it is. Settings are read from the preferences file the Cocos2d-x side writes.
 * Each start also enqueues a MyWorker job.
 */
package util.localpush;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Calendar;
import java.util.List;

import net.galrinia.iloveburger.R;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

import util.fcm.MyWorker;
import util.toast.ToastManager;

/**
 * onStartCommand does all its work synchronously and returns START_NOT_STICKY on every path, so
 * the system does not restart the service after killing it.
 */
public class AlarmMessagingService extends Service {
    private static final String TAG = "AlarmMessagingService";
    /**
     * The same id is given to the builder and to the channel created on Oreo and later; on those
     * versions the two must match for the notification to appear.
     */
    private static final String CHANNEL_ID = "channel_notice";
    /**
     * These are values of the payload's "pushtype". Any other value, including the -1 left when
     * parsing fails, skips the per-type setting check.
     */
    private static final int LOCALPUSHTYPE_GROW_COMPLETE = 0;                // 農作物完成通知
    private static final int LOCALPUSHTYPE_COOK_COMPLETE = 1;                // 調理完成通知

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);

        // This is enqueued before any filtering, so the worker runs on every start even when no
        // notification is shown.
        scheduleJob();

        Bundle bundle = intent.getExtras();
        String sonew = bundle.getString("sonew");
        boolean isTop = false;

        // The extra holds JSON that LocalPushManager Base64-encoded; the decoded bytes become text
        // in the platform default charset.
        byte[] data = Base64.decode(sonew, Base64.DEFAULT);
        String jsonNew = new String(data);

        String title = "";
        String alert = "";
        // These defaults stay in effect if a key is missing or the JSON is malformed, because the
        // exception is only logged.
        int pushtype = -1;
        String meUid = "";
        JSONObject pJson = null;

        try {
            pJson = new JSONObject(jsonNew);
            meUid = pJson.getString("user");
            // 条件判定
            pushtype = pJson.getInt("pushtype");
            title = pJson.getString("title");
            alert = pJson.getString("alert");

        } catch (JSONException e) {
            Log.e(TAG, "Error : " + e.toString());
        }

        // Everything below runs before this method returns, so the service can already be stopped.
        stopSelf(startId);

        // 受信ユーザと同じユーザか
        String uId = getStringForKey(this, "user_id", "");
        // The "user" field is stamped when the alarm is set, so an alarm scheduled for another
        // account is dropped here.
        if ( meUid.equals(uId) == false ) {
            return START_NOT_STICKY;
        }

        // 夜間にOFFにするかどうか
        if ( getBoolForKey(this, "gm_conf_nightmode", true) == true ) {
            Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            // The window is [shour, ehour) on the 24-hour clock. With the defaults 0 and 7, a push
            // at 03:00 passes 0<=3 && 3<7 and is dropped, while one at 07:00 is shown. With 22 and
            // 7, hour 23 is dropped and hour 12 is shown. Equal hours make the window empty.
            int shour = getIntegerForKey(this, "gm_conf_nightmode_shour", 0);
            int ehour = getIntegerForKey(this, "gm_conf_nightmode_ehour", 7);
            // 就寝時間内に受信した場合はOFFにする
            // A start hour after the end hour is a window across midnight, e.g. 22 to 7.
            if ( shour <= ehour ? ( shour <= hour && hour < ehour ) : ( shour <= hour || hour < ehour ) ) {
                return START_NOT_STICKY;
            }
        }

        // Each known type has its own opt-out setting, which defaults to enabled.
        switch ( pushtype ) {
            case LOCALPUSHTYPE_GROW_COMPLETE:                   // 農作物完成通知
                if ( getBoolForKey(this, "gm_conf_push_material_complete", true) == false ) return START_NOT_STICKY;
                break;
            case LOCALPUSHTYPE_COOK_COMPLETE:                   // 調理完成通知
                if ( getBoolForKey(this, "gm_conf_push_food_complete", true) == false ) return START_NOT_STICKY;
                break;
        }


        // プロセスの実行確認
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Only a process named exactly after the package counts as this app in the foreground
        // check below.
        String myPackageName = getPackageName();
        // From API 21, getRunningTasks sees only this app's own tasks, so foreground is detected by
        // process importance. Below that, it is detected from the package of the top task.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            // This can be null, which leaves isTop false.
            List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
            if (processList != null) {
                for (ActivityManager.RunningAppProcessInfo process : processList) {
                    if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            && process.processName.equals(myPackageName)) {
                        isTop = true;
                        break;
                    }
                }
            }
        } else {
            ComponentName componentInfo = activityManager.getRunningTasks(1).get(0).topActivity;
            String packageName = componentInfo.getPackageName();
            if (packageName.equals(myPackageName)) {
                isTop = true;
            }
        }

        // プッシュ通知ON/OFF
        if ( isTop == false ) {
            // Exceptions from ToastManager are only logged, so the service still returns normally.
            sendNotification(title, alert);
        } else {
            try {
                ToastManager.localShowToast(AlarmMessagingService.this, pJson, isTop);
            } catch (Exception e) {
                Log.e(TAG, "Error : " + e.toString());
            }
        }

        return START_NOT_STICKY;
    }

    private void scheduleJob() {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyWorker.class).build();
        WorkManager.getInstance().beginWith(work).enqueue();
    }


    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Create and show a simple notification with the given title and body.
     *
     * @param messageBody notification body text.
     */
    private void sendNotification(String title, String messageBody) {
        // Tapping the notification opens AppActivity. CLEAR_TOP finishes the activities above an
        // existing instance instead of stacking a new one.
        Intent intent = new Intent(AlarmMessagingService.this, AppActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent;
        // From Android 12 every PendingIntent must declare its mutability.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(AlarmMessagingService.this, 0, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(AlarmMessagingService.this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(AlarmMessagingService.this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setVibrate(new long[] { 200, 100, 200, 100 })
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so doing this
            // for every notification keeps a single channel.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Every notification uses id 0, so a new one replaces any that is still shown.
        notificationManager.notify(0, notificationBuilder.build());
    }

    // Cocos2d-xのデータの取得
    private String getStringForKey(Context pContext, String pKey, String pDefault){
        // This is the preferences file Cocos2d-x uses for its stored values, so these reads see
        // what the game saved. An absent key returns the default.
        SharedPreferences prefs = pContext.getSharedPreferences("Cocos2dxPrefsFile",Context.MODE_PRIVATE);
        return  prefs.getString(pKey, pDefault);
    }

    // Cocos2d-xのデータの取得
    private int getIntegerForKey(Context pContext, String pKey, int nDefault){
        SharedPreferences prefs = pContext.getSharedPreferences("Cocos2dxPrefsFile",Context.MODE_PRIVATE);
        return  prefs.getInt(pKey, nDefault);
    }

    // Cocos2d-xのデータの取得
    private Boolean getBoolForKey(Context pContext, String pKey, Boolean bDefault){
        SharedPreferences prefs = pContext.getSharedPreferences("Cocos2dxPrefsFile",Context.MODE_PRIVATE);
        return  prefs.getBoolean(pKey, bDefault);
    }
}
