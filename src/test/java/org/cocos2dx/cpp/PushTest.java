/*
 * Feeds each push path the way Android delivers it and checks what comes out: notifications,
 * in-app toasts, WorkManager jobs and NativeCalls records. The paths are an alarm's PendingIntent,
 * a broadcast for jni.localpush.RECEIVE, an ordered GCM broadcast that starts GcmIntentService,
 * direct calls on the Firebase messaging service, and a text message handed to a push receiver.
 * setUp fixes the shared state every filter reads: user_id 7 in the engine's preferences file,
 * night mode off, and the app's process in the background. Payloads are JSON in Base64 under the
 * sonew extra. A push for user 8, night hours holding the present hour, or a disabled push type
 * suppresses it.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Base64;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;
import com.pridalio.android.analytics.receiver.TencentBroadcastReceiver;
import com.tencent.android.tpush.XGPushTextMessage;

import java.util.Calendar;
import java.util.List;

import net.galrinia.iloveburger.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import jni.MyDeviceJNI;
import util.c2dm.GcmIntentService;
import util.fcm.MyFirebaseMessagingService;
import util.fcm.MyWorker;
import util.localpush.AlarmMessagingService;
import util.localpush.LocalPushManager;

/** Local push, LocalReceiver, GCM, FCM and XG push, each delivered where Android delivers it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Application app;
	private SharedPreferences prefs;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		// The test WorkManager is initialised before the activity is built, so anything that asks
		// for an instance gets the test one.
		app = RuntimeEnvironment.getApplication();
		WorkManagerTestInitHelper.initializeTestWorkManager(app);
		// Launching AppActivity creates the channel_notice channel that the posted notices use.
		Robolectric.buildActivity(AppActivity.class).setup();
		// Cocos2dxPrefsFile is where the tests steer the user and the push settings.
		prefs = app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		// commit writes synchronously, so the values are stored before any receiver or service
		// reads them.
		prefs.edit().putString("user_id", "7").putBoolean("gm_conf_nightmode", false).commit();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Starting in the background means pushes are posted as notifications unless a test brings
		// the app to the front.
		inFront(false);
		// Cleared after launch so start-up calls do not count.
		NativeCalls.calls.clear();
	}

	/**
	 * Puts this app's process in front, or another app's. As from Android 5, the task list holds only
	 * this app's own task, in front or not.
	 */
	private void inFront(boolean ours) {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app.getPackageName(), "Main");
		// The single task's top activity is always in this package, so only the process importance
		// below tells front from background.
		shadowOf(am).setTasks(List.of(task));
		// FOREGROUND marks the process as in front; CACHED marks it as in the background.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
		process.importance = ours ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(am).setProcesses(List.of(process));
	}

	private static String sonew(String json) {
		// DEFAULT flags wrap the Base64 lines every 76 characters.
		return Base64.encodeToString(json.getBytes(), Base64.DEFAULT);
	}

	/**
	 * Type 1 is switched off by gm_conf_push_food_complete, type 2 is not, and type 0 is dropped
	 * when gm_last_pushtime_material is recent.
	 */
	private static String local(String user, int pushtype) {
		return sonew("{\"user\":\"" + user + "\",\"pushtype\":" + pushtype
				+ ",\"title\":\"Game\",\"alert\":\"Soup is ready\",\"msg_title\":\"Kitchen\"}");
	}

	/** Night mode on, its hours a window across midnight that holds the present hour. */
	private void nightAcrossMidnight() {
		// For an hour h above 0, the window runs from h to 0, that is through midnight; at hour 0
		// it runs from 23 to 1, which also holds 0.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		prefs.edit().putBoolean("gm_conf_nightmode", true).putInt("gm_conf_nightmode_shour", hour == 0 ? 23 : hour)
				.putInt("gm_conf_nightmode_ehour", hour == 0 ? 1 : 0).commit();
	}

	private String toastTitle() {
		// In-app pushes use a custom toast view, and its Toast_Title field tells which title was
		// shown.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.Toast_Title)).getText().toString();
	}

	/** Starts AlarmMessagingService with the payload, as the alarm's receiver does. */
	private void alarmService(String payload) {
		// Builds and starts the service directly, bypassing the alarm.
		Intent intent = new Intent(app, AlarmMessagingService.class).putExtra("sonew", payload);
		// startCommand(0, 1) passes no flags and start id 1.
		Robolectric.buildService(AlarmMessagingService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void localPushAlarmFiresANotification() throws Exception {
		// setLocalPush takes seconds since the epoch while the alarm holds milliseconds, hence the
		// factor 1000 and the 2 s tolerance; 5 is the id later checked and unset.
		long now = System.currentTimeMillis() / 1000;
		MyDeviceJNI.setLocalPush(5, 1, now + 3600, "Soup is ready", "Kitchen");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals((now + 3600) * 1000, alarm.triggerAtTime, 2000);
		assertTrue(LocalPushManager.isClientPushEvent(app, 5));

		// Firing the PendingIntent and idling runs the alarm's receiver. Robolectric records the
		// service that receiver starts but does not run it, so it is built below from that intent.
		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AlarmMessagingService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(AlarmMessagingService.class, started).create().startCommand(0, 1);
		Notification n = shadowOf(notifications).getNotification(0);
		assertEquals("Game", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Soup is ready", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("channel_notice", n.getChannelId());
		// The push also enqueues a MyWorker job tagged with the class name, which the test
		// WorkManager runs at once.
		List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag(MyWorker.class.getName()).get();
		assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());

		// Unsetting cancels the scheduled alarm and clears the client event flag for id 5.
		MyDeviceJNI.unsetLocalPush(5);
		assertNull(alarms.peekNextScheduledAlarm());
		assertFalse(LocalPushManager.isClientPushEvent(app, 5));
	}

	@Test
	public void localPushFiltersUserNightHoursAndType() {
		// In front, a push for the stored user becomes a toast titled by msg_title, with no
		// notification.
		inFront(true);
		alarmService(local("7", 1));
		assertEquals("Kitchen", toastTitle());
		assertEquals(0, shadowOf(notifications).size());

		inFront(false);
		// Each of the next four pushes is dropped: user 8, night hours from now to the next hour,
		// night hours across midnight, and type 1 with its setting off.
		alarmService(local("8", 1));
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		prefs.edit().putBoolean("gm_conf_nightmode", true).putInt("gm_conf_nightmode_shour", hour)
				.putInt("gm_conf_nightmode_ehour", hour + 1).commit();
		alarmService(local("7", 1));
		nightAcrossMidnight();
		alarmService(local("7", 1));
		prefs.edit().putBoolean("gm_conf_nightmode", false).putBoolean("gm_conf_push_food_complete", false).commit();
		alarmService(local("7", 1));
		// Type 2 is not governed by gm_conf_push_food_complete, so it posts while night mode is
		// off.
		assertEquals(0, shadowOf(notifications).size());
		alarmService(local("7", 2));
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void localReceiverShowsTheBroadcastPush() {
		// The broadcast reaches the receiver the manifest registers for this action; idling
		// delivers it.
		app.sendBroadcast(new Intent("jni.localpush.RECEIVE").putExtra("sonew", local("7", 1)));
		ShadowLooper.idleMainLooper();
		// Broadcast pushes use notification id 999 and an immutable content intent; in the
		// background the toast is titled by title, not msg_title.
		Notification n = shadowOf(notifications).getNotification(999);
		assertEquals("Soup is ready", n.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(shadowOf(n.contentIntent).isImmutable());
		assertEquals("Game", toastTitle());

		notifications.cancelAll();
		ShadowToast.reset();
		// A material push 5 s ago makes the type 0 push too soon; the user 8 push is dropped for
		// its user, and the last one for night hours.
		prefs.edit().putLong("gm_last_pushtime_material", System.currentTimeMillis() - 5000).commit();
		app.sendBroadcast(new Intent("jni.localpush.RECEIVE").putExtra("sonew", local("7", 0)));
		app.sendBroadcast(new Intent("jni.localpush.RECEIVE").putExtra("sonew", local("8", 1)));
		ShadowLooper.idleMainLooper();
		nightAcrossMidnight();
		app.sendBroadcast(new Intent("jni.localpush.RECEIVE").putExtra("sonew", local("7", 1)));
		ShadowLooper.idleMainLooper();
		// ShadowToast.reset cleared the earlier toast, so a null latest toast means none of the
		// three showed one.
		assertEquals(0, shadowOf(notifications).size());
		assertNull(ShadowToast.getLatestToast());
	}

	/** Sends a GCM push as an ordered broadcast, then runs the service that the receiver starts. */
	private void gcm(String rcvId) throws Exception {
		// Only rcv_id varies: "0" is delivered, and "8", with user 7 stored, is not.
		String payload = "{\"rcv_id\":\"" + rcvId + "\",\"title\":\"Game\",\"alert\":\"Burgers are 2 for 1\",\"msg_title\":\"Sale\",\"type\":3}";
		// setPackage keeps the broadcast within this app's receivers; GCM delivers as an ordered
		// broadcast.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("sonew", sonew(payload));
		app.sendOrderedBroadcast(push, null);
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// The receiver holds a wake lock while the service runs; the service releases it, possibly
		// from another thread, hence the poll of up to 5 s below.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
		for (int i = 0; i < 100 && lock.isHeld(); i++) Thread.sleep(50);
		assertFalse(lock.isHeld());
	}

	@Test
	public void gcmPushNotifiesItsUserAndReleasesTheWakeLock() throws Exception {
		gcm("0");
		// GCM notices use id 903, and the toast shows title rather than msg_title.
		assertEquals("Burgers are 2 for 1", shadowOf(notifications).getNotification(903).extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Game", toastTitle());

		notifications.cancelAll();
		gcm("8");
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void firebaseMessagesReachNativeCodeTheToastAndAppsFlyer() throws Exception {
		// The service is created and its callbacks are called directly; no Firebase connection is
		// made.
		MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
		Bundle data = new Bundle();
		data.putString("rcv_id", "0");
		data.putString("msg_type", "2");
		// A data message for rcv_id 0 reaches native code as {"type":"2"}, with msg_type renamed
		// to type.
		service.onMessageReceived(new RemoteMessage(data));
		assertEquals("{\"type\":\"2\"}", NativeCalls.of("nativePushJson").get(0)[1]);
		List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag(MyWorker.class.getName()).get();
		assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());

		data.putString("rcv_id", "8");
		// The same data addressed to rcv_id 8 is dropped, so the count stays at 1.
		service.onMessageReceived(new RemoteMessage(data));
		assertEquals(1, NativeCalls.of("nativePushJson").size());

		Bundle notification = new Bundle();
		// gcm.n.e set to 1 makes RemoteMessage treat the bundle as a notification message with
		// this title and body.
		notification.putString("gcm.n.e", "1");
		notification.putString("gcm.n.title", "Chef");
		notification.putString("gcm.n.body", "Order up");
		service.onMessageReceived(new RemoteMessage(notification));
		// The toast appears only after the main looper runs.
		ShadowLooper.idleMainLooper();
		assertEquals("Chef", toastTitle());

		// A new token is stored under pushid in the engine's preferences.
		service.onNewToken("tok-1");
		assertEquals("tok-1", prefs.getString("pushid", null));
	}

	private Notification xg(String customContent) throws Exception {
		// The message goes straight to the receiver's callback with a title, content and custom
		// JSON.
		new TencentBroadcastReceiver().onTextMessage(app, new XGPushTextMessage("Sale", "Burgers half price", customContent));
		// The receiver posts from its own thread, so this polls up to 100 times at 50 ms;
		// cancelling afterwards leaves the next call starting empty.
		for (int i = 0; i < 100 && shadowOf(notifications).size() == 0; i++) Thread.sleep(50);
		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		notifications.cancelAll();
		return n;
	}

	@Test
	public void xgPushPostsANotificationFromItsOwnThread() throws Exception {
		// The custom JSON's cid ends up on the open intent along with the message text.
		Notification n = xg("{\"cid\":\"c1\",\"ta_title_color\":\"#FF0000\"}");
		assertEquals("Sale", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Burgers half price", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("c1", open.getStringExtra("cid"));
		assertEquals("Burgers half price", open.getStringExtra("content"));

		// Custom content that is not JSON must still yield a notification with a title.
		assertNotNull(xg("not json").extras.getCharSequence(Notification.EXTRA_TITLE));
	}
}
