/*
 * Drives the native-facing bridges of a fully set-up AppActivity under Robolectric, checking what
 * each does on the device side: started intents, toasts, dialogs, log lines and calls recorded in
 * NativeCalls. Most bridges post their work to the main-thread handler given in onCreate, so the
 * tests idle the main looper before looking at a result. Packages, network state, storage, build
 * fields and settings are faked through Robolectric shadows before a bridge reads them.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.galrinia.iloveburger.R;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import gamecenter.jni.RakutenJNI;
import gamecenter.jni.ReviewJNI;
import gamecenter.jni.ShareJNI;
import jni.MacroAppCheckJNI;
import jni.MyDeviceJNI;
import util.dialog.DialogJNI;
import util.progress.ProgressJNI;
import util.progress.ProgressManager;
import util.toast.ToastJNI;

/** The bridges that native code calls through AppActivity's Init calls. */
@RunWith(RobolectricTestRunner.class)
public class BridgesTest {

	/**
	 * The exact toast text that the share and mail bridges show when no installed app can take
	 * their intent.
	 */
	private static final String NO_SNS_APP = "投稿できるSNSアプリがインストールされていません。";

	/**
	 * Kept so that a test can drive later lifecycle steps (pause, stop, destroy) on the same
	 * activity.
	 */
	private ActivityController<AppActivity> controller;
	private AppActivity activity;
	private ShadowActivity screen;

	/**
	 * Runs before every test. Shared state is reset before the activity is built, and NativeCalls
	 * is cleared after setup, so only calls made by the test itself are counted.
	 */
	@Before
	public void launch() throws Exception {
		PhotoTest.forgetFileProviderRoots();
		ShadowLog.clear();
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		activity = controller.get();
		screen = shadowOf(activity);
		NativeCalls.calls.clear();
	}

	/**
	 * A NetworkInfo that reports itself connected and available for the given network type; the
	 * shadow connectivity manager hands it back for that type.
	 */
	private static NetworkInfo connected(int type) {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
	}

	/**
	 * Registers the package with a label in the shadow package manager. When handles is non-null,
	 * it also makes the package resolve that intent, with activity name package + ".Share". Null
	 * means installed but a target for no intent, as the macro check needs.
	 */
	private void install(String packageName, String label, Intent handles) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(activity.getPackageManager()).installPackage(info);
		if (handles != null) {
			ResolveInfo resolve = new ResolveInfo();
			resolve.activityInfo = new ActivityInfo();
			resolve.activityInfo.packageName = packageName;
			resolve.activityInfo.name = packageName + ".Share";
			shadowOf(activity.getPackageManager()).addResolveInfoForIntent(handles, resolve);
		}
	}

	/**
	 * An ACTION_SEND intent with the given MIME type, used to say which intents a fake app
	 * answers.
	 */
	private static Intent send(String type) {
		return new Intent(Intent.ACTION_SEND).setType(type);
	}

	/**
	 * Network state: Wi-Fi alone answers 1, a connected mobile network answers 2 even while Wi-Fi
	 * stays connected, and neither connection answers 0.
	 */
	@Test
	public void deviceAnswersWhatTheGameAsks() throws Exception {
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected(ConnectivityManager.TYPE_WIFI));
		assertEquals(1, MyDeviceJNI.getNetworkState());
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, connected(ConnectivityManager.TYPE_MOBILE));
		assertEquals(2, MyDeviceJNI.getNetworkState());
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		assertEquals(0, MyDeviceJNI.getNetworkState());

		// openUrl is posted through the main handler, so the looper is idled before the started
		// intent is read.
		MyDeviceJNI.openUrl("https://example.com/news");
		ShadowLooper.idleMainLooper();
		Intent view = screen.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.com/news"), view.getData());
		// One idle runs both queued posts, the dial intent and keep-screen-on.
		MyDeviceJNI.call("0312345678");
		MyDeviceJNI.setKeepScreenOn(true);
		ShadowLooper.idleMainLooper();
		Intent call = screen.getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:0312345678"), call.getData());
		assertTrue(MyDeviceJNI.isKeepScreenOn());

		// 262144 available blocks of the shadow's 4096 bytes make 1073741824 bytes, which
		// getAvailableMemory reports as 1024.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 524288, 262144, 262144);
		assertEquals(1024, MyDeviceJNI.getAvailableMemory());

		// The user id is read from the engine's preferences file under the key user_id.
		activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit().putString("user_id", "7").commit();
		assertEquals("7", MyDeviceJNI.getUserID());

		// The manufacturer gets a capital and is put before the model ("acme" + "X1" gives "Acme
		// X1"). A model that already starts with the manufacturer is used alone, capitalised
		// ("acme-x2" gives "Acme-x2").
		ShadowBuild.setManufacturer("acme");
		ShadowBuild.setModel("X1");
		assertEquals("Acme X1", MyDeviceJNI.getDeviceName());
		ShadowBuild.setModel("acme-x2");
		assertEquals("Acme-x2", MyDeviceJNI.getDeviceName());

		// The UUID is the name-based UUID of ANDROID_ID's UTF-8 bytes, so it is the same on every
		// call. getDeviceId returns ANDROID_ID unchanged.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		String uuid = new String(MyDeviceJNI.getUUID());
		assertEquals(UUID.nameUUIDFromBytes("a1b2c3d4e5f60718".getBytes(StandardCharsets.UTF_8)).toString(), uuid);
		assertEquals(uuid, new String(MyDeviceJNI.getUUID()));
		assertEquals("a1b2c3d4e5f60718", new String(MyDeviceJNI.getDeviceId()));

		MyDeviceJNI.showToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		// This bridge's plain toast sits at the top centre of the screen.
		assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ShadowToast.getLatestToast().getGravity());
	}

	@Test
	public void keyboardHeightKeepsItsLastNonZeroValue() {
		MyDeviceJNI.setKeyboardHeight(720);
		Cocos2dxGLSurfaceView.getInstance().getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(720, MyDeviceJNI.keyboardHeight());
		MyDeviceJNI.setKeyboardHeight(0);
		assertEquals(720, MyDeviceJNI.keyboardHeight());
	}

	/**
	 * With no app installed, both shareText and shareImage start nothing and each shows the no-app
	 * toast, hence the count of 2.
	 */
	@Test
	public void shareGoesToTheNamedAppsOrSaysThereAreNone() throws Exception {
		ShareJNI.shareText("Burger", "I made a burger");
		ShareJNI.shareImage(new File(activity.getFilesDir(), "shot.png").getPath(), "Burger", "Look");
		ShadowLooper.idleMainLooper();
		assertNull(screen.getNextStartedActivity());
		assertEquals(NO_SNS_APP, ShadowToast.getTextOfLatestToast());
		assertEquals(2, ShadowToast.shownToastCount());

		// With two apps that take text/plain, one becomes the chooser's main intent with the text
		// as EXTRA_TEXT, and the other goes into EXTRA_INITIAL_INTENTS.
		install("com.twitter.android", "Twitter", send("text/plain"));
		install("jp.naver.line.android", "Line", send("text/plain"));
		ShareJNI.shareText("Burger", "I made a burger");
		Intent chooser = screen.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.twitter.android", target.getPackage());
		assertEquals("I made a burger", target.getStringExtra(Intent.EXTRA_TEXT));
		Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals(1, initial.length);
		assertEquals("jp.naver.line.android", ((Intent) initial[0]).getPackage());

		// An image is shared as a content URI from the app's FileProvider authority, with a read
		// grant so that the receiving app can open it.
		File shot = new File(activity.getFilesDir(), "shot.png");
		ShareJNI.shareImage(shot.getPath(), "Burger", "Look");
		Intent image = screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.twitter.android", image.getPackage());
		Uri stream = image.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertEquals("net.galrinia.iloveburger.fileprovider", stream.getAuthority());
		assertTrue((image.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		// The AllApp variants each start a chooser, read back in call order.
		ShareJNI.shareTextAllApp("Burger", "Hi");
		ShareJNI.shareMailAllApp("chef@example.com", "Burger", "Hi");
		ShareJNI.shareImageAllApp(shot.getPath(), "Burger", "Hi");
		for (int i = 0; i < 3; i++) {
			assertEquals(Intent.ACTION_CHOOSER, screen.getNextStartedActivity().getAction());
		}
	}

	/**
	 * Mail uses message/rfc822 apps only. The address travels as the first element of the
	 * EXTRA_EMAIL array.
	 */
	@Test
	public void shareMailGoesToAMailAppOrSaysThereAreNone() {
		ShareJNI.shareMail("chef@example.com", "Burger", "Recipe");
		ShadowLooper.idleMainLooper();
		assertNull(screen.getNextStartedActivity());
		assertEquals(NO_SNS_APP, ShadowToast.getTextOfLatestToast());

		install("com.google.android.gm", "Gmail", send("message/rfc822"));
		ShareJNI.shareMail("chef@example.com", "Burger", "Recipe");
		Intent mail = screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.google.android.gm", mail.getPackage());
		assertEquals("chef@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	/**
	 * The lists arrive as JSON strings. A hit is reported once to MacroAppCheck.nativeComplete as
	 * {"appName": label}, where label is the installed app's label.
	 */
	@Test
	public void macroAppCheckReportsTheFirstInstalledHit() {
		String names = "{\"names\":[\"com.bad.macro\"]}";
		String words = "{\"words\":[\"autoclick\"]}";
		MacroAppCheckJNI.check(names, words);
		ShadowLooper.idleMainLooper();
		install("com.bad.macro", "Bad Macro", null);
		// Even with a listed package installed, an empty word list records no call.
		MacroAppCheckJNI.check(names, "{\"words\":[]}");
		ShadowLooper.idleMainLooper();
		assertTrue(NativeCalls.calls.isEmpty());

		MacroAppCheckJNI.check(names, words);
		ShadowLooper.idleMainLooper();
		assertEquals("{\"appName\":\"Bad Macro\"}", NativeCalls.of("MacroAppCheck.nativeComplete").get(0)[1]);

		NativeCalls.calls.clear();
		// A word matches part of an installed package name ("autoclick" in org.fast.autoclicker),
		// so that app is reported although it is not in the names list. Exactly one call is made.
		MacroAppCheckJNI.check("{\"names\":[\"com.other\"]}", words);
		ShadowLooper.idleMainLooper();
		install("org.fast.autoclicker", "Fast Clicker", null);
		MacroAppCheckJNI.check("{\"names\":[\"com.other\"]}", words);
		ShadowLooper.idleMainLooper();
		assertEquals(1, NativeCalls.calls.size());
		assertEquals("{\"appName\":\"Fast Clicker\"}", NativeCalls.calls.get(0)[1]);
	}

	/**
	 * The custom toast layout puts the title in green above the message.
	 */
	@Test
	public void toastsShowTheirTextsAndStars() {
		ToastJNI.showToast("Chef", "Order up");
		ShadowLooper.idleMainLooper();
		Toast first = ShadowToast.getLatestToast();
		TextView title = first.getView().findViewById(R.id.Toast_Title);
		assertEquals("Chef", title.getText().toString());
		assertEquals(Color.GREEN, title.getCurrentTextColor());
		assertEquals("Order up", ((TextView) first.getView().findViewById(R.id.Toast_Message)).getText().toString());

		// A second showToast reuses the same Toast object and only changes its message.
		ToastJNI.showToast("Chef", "Table 4");
		ShadowLooper.idleMainLooper();
		assertSame(first, ShadowToast.getLatestToast());
		assertEquals("Table 4", ((TextView) first.getView().findViewById(R.id.Toast_Message)).getText().toString());

		// Pairs of level and the star drawable expected for it: level 3 shows star_3 and level 9
		// shows star_1.
		int[][] starOfLevel = {{3, R.drawable.star_3}, {9, R.drawable.star_1}};
		for (int[] level : starOfLevel) {
			ToastJNI.showAchievementToast("Well done", "Level up", level[0]);
			ShadowLooper.idleMainLooper();
			ImageView star = ShadowToast.getLatestToast().getView().findViewById(R.id.Toast_Achievement);
			assertEquals(level[1], shadowOf(star.getDrawable()).getCreatedFromResId());
		}
	}

	/**
	 * Showing the wheel twice still leaves one dialog. Hiding it dismisses that dialog and sets
	 * mWheel back to null.
	 */
	@Test
	public void progressWheelAndBarShowAndHide() {
		ProgressJNI.showProgressWheel();
		ProgressJNI.showProgressWheel();
		ShadowLooper.idleMainLooper();
		assertTrue(ProgressManager.mWheel.isShowing());
		android.app.Dialog wheel = ProgressManager.mWheel;
		ProgressJNI.hideProgressWheel();
		ShadowLooper.idleMainLooper();
		assertFalse(wheel.isShowing());
		assertNull(ProgressManager.mWheel);

		// The percentage is posted after the show, so one idle runs both in order and the bar
		// reads 40.
		ProgressJNI.showProgressBar();
		ProgressJNI.setProgressBarPercentage(40);
		ShadowLooper.idleMainLooper();
		android.app.Dialog bar = ProgressManager.mBar;
		assertEquals(40, ((ProgressBar) bar.findViewById(R.id.progressBar2)).getProgress());
		ProgressJNI.hideProgressBar();
		ShadowLooper.idleMainLooper();
		assertFalse(bar.isShowing());
	}

	/**
	 * The dialog is shown through the main handler. Cancel closes it without finishing the
	 * activity, and OK on a fresh dialog finishes the activity.
	 */
	@Test
	public void exitDialogCancelClosesAndOkFinishes() {
		DialogJNI.showExitDialog("Quit", "Leave the game?");
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quit", shadowOf(dialog).getTitle().toString());
		assertEquals("Leave the game?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		DialogJNI.showExitDialog("Quit", "Leave the game?");
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	/**
	 * These services are checked only through their log lines. setup() logs onCreate, onStart and
	 * onResume with the activity's class name.
	 */
	@Test
	public void reviewAndRakutenReachTheirServices() {
		ReviewJNI.showReview();
		assertTrue(logged("ReviewJNI", "Review On"));
		assertTrue(logged("ReviewManager", "launchReviewFlow org.cocos2dx.cpp.AppActivity"));

		String activityName = AppActivity.class.getName();
		for (String event : new String[] {"onCreate", "onStart", "onResume"}) {
			assertTrue(event, logged("RakutenReward", event + " " + activityName));
		}
		RakutenJNI.action("login");
		RakutenJNI.showPortal();
		// The log lines stay in ShadowLog until the next test clears it, so the action, portal and
		// lifecycle lines can all be checked after destroy.
		controller.pause().stop().destroy();
		assertTrue(logged("RakutenReward", "logAction login"));
		assertTrue(logged("RakutenReward", "openPortal"));
		assertTrue(logged("RakutenReward", "onPause " + activityName));
		assertTrue(logged("RakutenReward", "onDestroy"));
	}

	/**
	 * True when any entry under the tag has exactly this message.
	 */
	private static boolean logged(String tag, String msg) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		for (ShadowLog.LogItem item : logs) {
			if (item.msg.equals(msg)) return true;
		}
		return false;
	}
}
