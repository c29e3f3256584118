/*
 * Stand-in for the analytics SDK's notification builder (not served): a notification with the
 * title, message and intent set on it, the colours it can parse, and the icons and picture
 * loaded from their URLs when set.
 */
package com.pridalio.android.analytics.common.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.io.InputStream;
import java.net.URL;

public class NotificationUtil {

	private static final String CHANNEL_ID = "push";
	private static NotificationUtil instance;

	public String mTitle, mMessage, mTitleColor, mMessageColor, mBackgoundColor;
	public String mLargeIcon_url, mSmall_icon_label, mSmall_icon_url, mBig_picture_url;

	private final Context context;
	private Intent notificationIntent;

	private NotificationUtil(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized NotificationUtil getInstance(Context context) {
		if (instance == null) instance = new NotificationUtil(context);
		return instance;
	}

	public void inputContentClear() {
		mTitle = mMessage = mTitleColor = mMessageColor = mBackgoundColor = null;
		mLargeIcon_url = mSmall_icon_label = mSmall_icon_url = mBig_picture_url = null;
		notificationIntent = null;
	}

	public void setNotificationIntent(Intent intent) {
		notificationIntent = intent;
	}

	public Notification build() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(colored(mTitle, mTitleColor))
				.setContentText(colored(mMessage, mMessageColor))
				.setSubText(mSmall_icon_label)
				.setAutoCancel(true);
		if (notificationIntent != null) {
			builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		Integer background = parseColor(mBackgoundColor);
		if (background != null) builder.setColor(background).setColorized(true);
		Bitmap largeIcon = load(mLargeIcon_url);
		if (largeIcon != null) builder.setLargeIcon(largeIcon);
		Bitmap smallIcon = load(mSmall_icon_url);
		if (smallIcon != null) builder.setSmallIcon(IconCompat.createWithBitmap(smallIcon));
		Bitmap picture = load(mBig_picture_url);
		if (picture != null) builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture));
		return builder.build();
	}

	private static CharSequence colored(String text, String color) {
		Integer c = parseColor(color);
		if (text == null || c == null) return text;
		SpannableString s = new SpannableString(text);
		s.setSpan(new ForegroundColorSpan(c), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	private static Integer parseColor(String color) {
		try {
			return color == null ? null : Color.parseColor(color);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Null when there is no URL or it gives no image. */
	private static Bitmap load(String url) {
		if (url == null) return null;
		try (InputStream in = new URL(url).openStream()) {
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			Tracer.error("NotificationUtil", e.toString());
			return null;
		}
	}
}
