/*
 * Handles Firebase messages and token refreshes. For a data message it schedules a MyWorker job
 * and, if "rcv_id" matches the stored "user_id" or is "0", passes the "msg_type" value as "type"
 * to native code through PushJNI. A notification payload's title and body are shown as a toast on
 * the main thread. A new token is stored under "pushid" in "Cocos2dxPrefsFile" and given to
 * AppsFlyer.
 */
package util.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Set;

import net.galrinia.iloveburger.R;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;

import util.c2dm.PushJNI;
import util.toast.ToastManager;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private static final String CHANNEL_ID = "channel_notice";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Data payloads arrive as string key/value pairs; an empty map skips this block.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // One worker job is enqueued for every data message, before the recipient check.
            scheduleJob();

            JSONObject jobj;

            Map<String, String> msgdata = remoteMessage.getData();

            Set<String> keys = msgdata.keySet();

            for (String key : keys)
            {
                try{
                    // The loop acts only on the "rcv_id" key, so at most one push is sent per
                    // message.
                    if( key.compareTo("rcv_id") == 0 )
                    {
                        String		rcvid = msgdata.get(key);
                        String		mRcvid = getStringForKey(this, "user_id", "" );

                        // Same matching rule as the broadcast receiver: exact user id, or "0" for
                        // everyone.
                        if( mRcvid.compareTo( rcvid ) == 0 || rcvid.compareTo("0") == 0 )
                        {
                            jobj = new JSONObject();
                            // The value goes in as a string, taken from "msg_type" rather than
                            // "rcv_id".
                            jobj.put("type", msgdata.get("msg_type"));
                            PushJNI.pushData(jobj);
                        }
                    }

                }catch( Exception ex )
                {
                    ex.printStackTrace();
                }
            }
        }

        // Title and body come from the notification part, separate from the data map.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            String msgTitle = remoteMessage.getNotification().getTitle();
            String msgBody = remoteMessage.getNotification().getBody();

            // Messages arrive off the main thread, so the toast is posted to the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastManager.showToast(MyFirebaseMessagingService.this, msgTitle, msgBody);
                }
            });
        }

    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);

        // Stored in the preference file the other code here reads, under "pushid".
        setStringForKey(this, "pushid", token);

        // Pass the token to AppsFlyer for uninstall measurement
        AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token);
    }

    private void scheduleJob() {

        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyWorker.class).build();
        // Uses the no-argument getInstance, which relies on WorkManager being initialised already.
        WorkManager.getInstance().beginWith(work).enqueue();
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendRegistrationToServer(String token) {

    }

    private void sendNotification(String msgTitle, String msgBody) {

        Intent intent = new Intent(this, AppActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent;

        if( Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(msgTitle)
                .setContentText(msgBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setVibrate(new long[] { 200, 100, 200, 100 })
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Same file name as GcmBroadcastReceiver, so both see the same "user_id".
     */
    private String getStringForKey(Context ctx, String key, String defaultValue) {
        SharedPreferences settings = ctx.getSharedPreferences(
                "Cocos2dxPrefsFile",
                Context.MODE_PRIVATE);
        return settings.getString(key, defaultValue);
    }

    private void setStringForKey(Context ctx, String key, String val) {
        SharedPreferences prefs = ctx.getSharedPreferences(
                "Cocos2dxPrefsFile",
                Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, val);
        // commit blocks until the write is stored.
        editor.commit();
    }
}
