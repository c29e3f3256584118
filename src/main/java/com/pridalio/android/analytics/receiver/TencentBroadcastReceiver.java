/*
 * Turns an incoming push text message into a system notification. onTextMessage stores the context
 * and message in instance fields and starts a TencentReceiverHandler thread, whose run reads those
 * fields and calls onNotification away from the callback's thread. onNotification chooses a tap
 * intent, reads optional values from the message's custom content JSON, copies the routing values
 * into the intent's extras, loads text and styling into the NotificationUtil instance and posts
 * the built notification.
 */
package com.pridalio.android.analytics.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.tencent.android.tpush.XGPushTextMessage;
import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.common.utils.NotificationUtil;
import com.pridalio.android.analytics.common.utils.StringUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.ui.ResourceUtil;
import com.pridalio.android.pushsdk.PushSdk;

import org.json.JSONObject;

public class TencentBroadcastReceiver extends PushSdk.XgListener {

    static final String TAG = "TencentBroadcastReceiver";

    private Context context;
    private XGPushTextMessage message;

    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        Tracer.notice(TAG, "onTextMessage()");

        // A null message is ignored, so no fields are set and no thread is started.
        if (message != null) {
            // These fields are the only way the values reach the worker thread, so they must be
            // assigned before start() is called below.
            this.context = context;
            this.message = message;

            Tracer.notice(TAG, "XGPushTextMessage : " + message.toString());

            TencentReceiverHandler tencentReceiverHandler = new TencentReceiverHandler();
            tencentReceiverHandler.start();
        }
    }

    class TencentReceiverHandler extends Thread {

        @Override
        public void run() {
            onNotification(TencentBroadcastReceiver.this.context, TencentBroadcastReceiver.this.message);
        }
    }

    protected void onNotification(Context context, XGPushTextMessage message) {
        Tracer.notice(TAG, "onNotification called");

        // Casting the millisecond clock to int keeps only its low 32 bits. The value is used as
        // the notification id, so messages posted in different milliseconds get separate entries
        // instead of replacing one another.
        int nId = (int) System.currentTimeMillis();
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        // A push intent supplied through GameAnalytics takes precedence over the app's default
        // launch intent.
        if (GameAnalytics.getPushIntent() != null) {
            notificationIntent = GameAnalytics.getPushIntent();
        }

        String title = message.getTitle();
        String content = message.getContent();
        String customContent = message.getCustomContent();

        String campaignId = "";
        String pushServiceQueue = "";
        String pushServiceExe = "";

        // Each styling value stays an empty string when its key is absent, so the matching
        // NotificationUtil field below is left as it was.
        String titleColor = "", contentColor = "", bgColor = "", largeIconUrl = "", smallIconLabel = "", smallIconUrl = "", bigPictureUrl = "";

        // Malformed custom content is logged and swallowed. Keys read before the failure keep
        // their values and the rest stay empty, so the notification is still posted with the plain
        // title and content.
        try {
            if (!StringUtil.isEmpty(customContent)) {
                JSONObject jsonObject = new JSONObject(customContent);

                if (jsonObject.has("cid")) {
                    campaignId = jsonObject.getString("cid");
                }

                if (jsonObject.has("psq")) {
                    pushServiceQueue = jsonObject.getString("psq");
                }

                if (jsonObject.has("pexe")) {
                    pushServiceExe = jsonObject.getString("pexe");
                }

                if (jsonObject.has("ta_title_color")) {
                    titleColor = jsonObject.getString("ta_title_color");
                }

                if (jsonObject.has("ta_body_color")) {
                    contentColor = jsonObject.getString("ta_body_color");
                }

                if (jsonObject.has("ta_bg_color")) {
                    bgColor = jsonObject.getString("ta_bg_color");
                }

                if (jsonObject.has("ta_icon_url")) {
                    largeIconUrl = jsonObject.getString("ta_icon_url");
                }

                if (jsonObject.has("ta_mini_icon_label")) {
                    smallIconLabel = jsonObject.getString("ta_mini_icon_label");
                }

                if (jsonObject.has("ta_mini_icon_url")) {
                    smallIconUrl = jsonObject.getString("ta_mini_icon_url");
                }

                if (jsonObject.has("ta_big_picture_url")) {
                    bigPictureUrl = jsonObject.getString("ta_big_picture_url");
                }
            }
        } catch (Exception ex) {
            Tracer.error(TAG, ex.getMessage());
        }

        // ResourceUtil is initialized with this context only when it has no context yet, so an
        // existing one is kept.
        if (ResourceUtil.getContext() == null) {
            ResourceUtil.initialize(context);
        }

        NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // When neither the package manager nor GameAnalytics provides an intent, no notification
        // is posted.
        if (notificationIntent != null) {

            // These extras travel with the tap intent. cid, pexe and psq are sent as empty strings
            // when they are missing from the custom content.
            notificationIntent.putExtra("cid", campaignId);
            notificationIntent.putExtra("content", content);
            notificationIntent.putExtra("pexe", pushServiceExe);
            notificationIntent.putExtra("psq", pushServiceQueue);

            // The object comes from getInstance, so the same NotificationUtil can serve several
            // messages. inputContentClear is called before any of this message's values are
            // assigned.
            NotificationUtil notificationUtil = NotificationUtil.getInstance(context);

            notificationUtil.inputContentClear();
            notificationUtil.setNotificationIntent(notificationIntent);

            /** 빈 값은 기존 값을 덮어쓰지 않는다 */
            if (!StringUtil.isEmpty(content)) {
                notificationUtil.mMessage = content;
            }

            if (!StringUtil.isEmpty(title)) {
                notificationUtil.mTitle = title;
            }

            /** 푸시메시지 커스터마이징 */
            if (!StringUtil.isEmpty(titleColor)) {
                notificationUtil.mTitleColor = titleColor;
            }

            if (!StringUtil.isEmpty(contentColor)) {
                notificationUtil.mMessageColor = contentColor;
            }

            if (!StringUtil.isEmpty(bgColor)) {
                notificationUtil.mBackgoundColor = bgColor;
            }

            if (!StringUtil.isEmpty(largeIconUrl)) {
                notificationUtil.mLargeIcon_url = largeIconUrl;
            }

            if (!StringUtil.isEmpty(smallIconLabel)) {
                notificationUtil.mSmall_icon_label = smallIconLabel;
            }

            if (!StringUtil.isEmpty(smallIconUrl)) {
                notificationUtil.mSmall_icon_url = smallIconUrl;
            }

            if (!StringUtil.isEmpty(bigPictureUrl)) {
                notificationUtil.mBig_picture_url = bigPictureUrl;
            }

            // Cancelling the id first removes any notification already posted under it before the
            // new one is built and shown.
            mManager.cancel(nId);
            mManager.notify(nId, notificationUtil.build());
        }
    }

}
