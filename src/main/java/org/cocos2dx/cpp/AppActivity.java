package org.cocos2dx.cpp;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import org.cocos2dx.lib.Cocos2dxActivity;

import gamecenter.jni.GooglePlusJNI;
import gamecenter.jni.IapJNI;
import gamecenter.jni.ImagePickerJNI;
import gamecenter.jni.RakutenJNI;
import gamecenter.jni.ReviewJNI;
import gamecenter.jni.ShareJNI;
import jni.MacroAppCheckJNI;
import jni.MyDeviceJNI;
import util.c2dm.NBarHelper;
import util.dialog.DialogJNI;
import util.progress.ProgressJNI;
import util.toast.ToastJNI;

/**
 * The game's activity: the engine's GL view, and the bridges that native code calls, all bound
 * to this activity and a main-thread handler. FLAG is true while the activity is resumed.
 */
public class AppActivity extends Cocos2dxActivity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	static final String TAG = "AppActivity";

	public static boolean FLAG = false;

	private Handler mainHandler;
	private GoogleApiClient mGoogleApiClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainHandler = new Handler(Looper.getMainLooper());
		NBarHelper.CreateChannel(this);
		mGoogleApiClient = new GoogleApiClient.Builder(this, this, this).build();

		// After super.onCreate, so that the GL view exists for the keyboard listener.
		MyDeviceJNI.Init(this, mainHandler);
		GooglePlusJNI.Init(this, mainHandler, mGoogleApiClient);
		IapJNI.init(this, mainHandler);
		// No scanner listener: a camera photo goes to the crop at once.
		ImagePickerJNI.Init(this, mainHandler, null);
		ShareJNI.Init(this, mainHandler);
		MacroAppCheckJNI.Init(this, mainHandler);
		DialogJNI.Init(this, mainHandler);
		ProgressJNI.Init(this, mainHandler);
		ToastJNI.Init(this, mainHandler);
		ReviewJNI.Init(this, mainHandler);
		RakutenJNI.Init(this, mainHandler);
	}

	@Override
	protected void onStart() {
		super.onStart();
		RakutenJNI.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		FLAG = true;
		RakutenJNI.onResume();
		IapJNI.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		FLAG = false;
		RakutenJNI.onPause();
		IapJNI.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		RakutenJNI.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GooglePlusJNI.onActivityResult(requestCode, resultCode, data);
		ImagePickerJNI.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		ImagePickerJNI.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		GooglePlusJNI.getProfileInformation();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		mGoogleApiClient.connect();
	}

	/**
	 * A failure that the player can resolve (choosing an account) starts its screen; the answer
	 * comes back to GooglePlusJNI.onActivityResult under REQUEST_CODE_RESOLVE_ERR.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(this, GooglePlusJNI.REQUEST_CODE_RESOLVE_ERR);
			} catch (IntentSender.SendIntentException e) {
				Log.e(TAG, "Resolution failed: " + e);
			}
		}
	}
}
