package org.cocos2dx.cpp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jni.MyDeviceJNI;

/**
 * The start: Android (Robolectric) launches AppActivity, then this asks the bridges what the
 * native game asks at boot, and prints it. Run with `mvn test -Dtest=StartGame`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

	@Test
	public void start() {
		Robolectric.buildActivity(AppActivity.class).setup();
		System.out.println("App name: " + new String(MyDeviceJNI.getAppName()));
		System.out.println("Version: " + new String(MyDeviceJNI.getAppVersionName()) + " (" + MyDeviceJNI.getAppVersionCode() + ")");
		System.out.println("Device: " + MyDeviceJNI.getDeviceName());
		System.out.println("Network state: " + MyDeviceJNI.getNetworkState());
	}
}
