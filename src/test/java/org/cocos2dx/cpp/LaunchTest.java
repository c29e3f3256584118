/*
 * Launches AppActivity through Robolectric and checks several things. The engine's GL view must be
 * the activity's first content child and be bound to it. The device bridge must report the app's
 * name and version. The notice notification channel must exist, and pausing must clear
 * AppActivity.FLAG.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.view.ViewGroup;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import jni.MyDeviceJNI;

/** Android starts AppActivity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchShowsTheEngineViewAndBindsTheBridges() {
		// setup() runs create, start, resume and visible, so the view, the bridges and the channel
		// are ready before any assertion below.
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
		AppActivity activity = controller.get();

		// The view comes from a static accessor, not from the activity; the next two checks tie
		// that instance to this activity's context and content frame.
		Cocos2dxGLSurfaceView view = Cocos2dxGLSurfaceView.getInstance();
		assertNotNull(view);
		assertSame(activity, view.getContext());
		assertSame(view, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// FLAG is expected to be true while the activity is resumed.
		assertTrue(AppActivity.FLAG);

		// The name and version name come back as byte arrays, decoded here with the platform's
		// default charset.
		assertEquals("Game", new String(MyDeviceJNI.getAppName()));
		assertEquals("1.3.7", new String(MyDeviceJNI.getAppVersionName()));
		assertEquals(51, MyDeviceJNI.getAppVersionCode());

		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(nm.getNotificationChannel("channel_notice"));

		// The main looper is idled after pause so that any work the pause posted has run before
		// FLAG is read.
		controller.pause();
		ShadowLooper.idleMainLooper();
		assertFalse(AppActivity.FLAG);
	}
}
