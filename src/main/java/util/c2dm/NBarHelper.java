/*
 * Builds the status-bar notifications for push messages and, from Android O on, the channel and
 * group they are posted under. CreateChannel must have run before Create's notifications are
 * posted on those versions, since both use the same channel id and the system does not show
 * notifications for a channel that does not exist.
 */
package util.c2dm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import net.galrinia.iloveburger.R;

public class NBarHelper {

    private static final String GROUP_ID = "group_notice";
    private static final String CHANNEL_ID = "channel_notice";

	public static void CreateChannel(Context ctx) {
		// Channels and groups only exist from API 26, so older devices need nothing here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

		NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		// The group's id doubles as its visible name.
		NotificationChannelGroup channelGp = new NotificationChannelGroup(GROUP_ID, GROUP_ID);
		nm.createNotificationChannelGroup(channelGp);
		NotificationChannel channel = new NotificationChannel(
				CHANNEL_ID,
				ctx.getString(R.string.notification_channel_name),
				NotificationManager.IMPORTANCE_DEFAULT);
		channel.setDescription(ctx.getString(R.string.notification_channel_description));
		channel.setGroup(GROUP_ID);
		channel.setLightColor(Color.RED);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		// Re-creating an existing channel id keeps the user's importance settings; only name and
		// description are updated.
		nm.createNotificationChannel(channel);
	}

	public static Notification Create(Context ctx, String msgTitle, String msgData)
	{
		String packagename = ctx.getPackageName();
		// Tapping the notification opens the app's launcher activity.
		Intent notIntent =  ctx.getPackageManager().getLaunchIntentForPackage(packagename);
		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent, updated by the latest call. From API 31 its mutability must be given.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID);
		return builder
				.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon))
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(msgTitle)
				.setContentText(msgData)
				.setWhen( System.currentTimeMillis() )
				.setSound(Uri.parse("android.resource://" + packagename +"/" + R.raw.nsound))
				.setVibrate(new long[] { 200, 100, 200, 100 })
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
	}
	
}
