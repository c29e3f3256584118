/*
 * Runs a one-shot photo request for native code. A broadcast carrying user data, an upload URL and
 * a mode starts either a gallery pick or a camera capture, and the image is copied or written into
 * a temp file that a crop activity turns into a small bitmap. The bitmap is PNG- and
 * Base64-encoded, added to the user-data JSON under "photo" and posted with HttpJob; the handler's
 * reply then leads to either success, which hands the bytes to ImagePickerJNI, or fail. Request
 * state lives in static fields mirrored into the "photo" SharedPreferences, and each getter
 * reloads from there when its field is null. Both success and fail call cleanUp before finishing.
 */
package gamecenter.jni;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import net.galrinia.iloveburger.R;

import org.json.JSONException;
import org.json.JSONObject;

import util.http.HttpJob;
import util.http.KBase64;

/**
 * Also acts as the MediaScanner listener, so a finished scan of a camera photo comes back to
 * onScanCompleted on this same activity.
 */
public class ImagePickerActivity extends Activity implements
		MediaScannerConnection.OnScanCompletedListener {
	/**
	 * Set in onCreate and cleared in onDestroy; public and static so other code can check whether
	 * a picker is alive.
	 */
	public static boolean IsActive = false;
	/**
	 * The three request codes below tell onActivityResult which step just returned: gallery pick,
	 * camera capture, or crop.
	 */
	public static final int PICK_FROM_ALBUM = 11;
	public static final int PICK_FROM_CAMERA = 12;
	public static final int CROP_IMAGE = 13;

	public static int count = 0;

	/**
	 * Created while the activity is constructed on the main thread, so HttpJob's result messages
	 * are handled there; MyHandler holds the activity only weakly.
	 */
	private final Handler handler = new MyHandler(this);

	/**
	 * Holds the last PNG bytes from a crop; successWithImg falls back to the stored
	 * "gc_photo_data" copy when this is null.
	 */
	private static byte[] img = null;

	/**
	 * Cached Uri of the temp file; genTempFileName and cleanUp reset it to null so getTempFileUri
	 * rebuilds it from the current name.
	 */
	private static Uri tempFileUri = null;
	private static String tempFileName = null;

	/**
	 * userdata and url are written through setUserData and setUrl, which also store them in
	 * preferences so the getters can restore them when the static is null.
	 */
	private static String userdata = null;
	private static String url = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("DS", "create");
		IsActive = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		IsActive = false;
		Log.d("DS", "destory");
	}

	/**
	 * Registers the request receiver each time the activity resumes; onStop unregisters it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("DS", "resume");
		Log.d("DS", "register receiver");
		IntentFilter iFilter = new IntentFilter("kr.co.sonew.getphoto");
		// From API 33 the receiver is registered as not exported; on older versions only senders
		// holding the app's GETPHOTO permission can reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, iFilter, getPackageName()
					+ ".permission.GETPHOTO", null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("DS", "pause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("DS", "stop");
		Log.d("DS", "unregister receiver");
		unregisterReceiver(receiver);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("DS", "config changed");
	}

	/**
	 * Each broadcast starts a new request: it stores the user data and URL, makes a fresh temp
	 * file name, and then opens the gallery (mode 0) or the camera (mode 1).
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("DS", "receive");
			setUserData(intent.getStringExtra("data"));
			setUrl(intent.getStringExtra("url"));
			// Must run before getTempFileUri below, because that Uri is built from the new temp
			// name.
			genTempFileName();
			// A missing "mode" extra reads as -1 and, like any value other than 0 or 1, only logs
			// without starting anything.
			int mode = intent.getIntExtra("mode", -1);

			Log.d("DS", "user data = " + userdata);
			Log.d("DS", "url = " + url);
			Log.d("DS", "mode = " + mode);

			if (mode == 0) {
				Intent albumIntent = new Intent();
				albumIntent.setType("image/*");
				albumIntent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(
						Intent.createChooser(albumIntent, getResources()
								.getString(R.string.photo)), PICK_FROM_ALBUM);
				Log.d("DS", "start pick from album");
			} else if (mode == 1) {
				Intent cameraIntent = new Intent();
				cameraIntent.setAction("android.media.action.IMAGE_CAPTURE");
				// The camera writes its full picture to the temp file through this Uri, which the
				// later crop step reads back.
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getTempFileUri());
				startActivityForResult(
						Intent.createChooser(cameraIntent, getResources()
								.getString(R.string.photo)), PICK_FROM_CAMERA);
				Log.d("DS", "start pick from cam");
			} else {
				Log.d("DS", "not mode -1");
			}
		}
	};

	/**
	 * Drives the rest of the request: album and camera results both lead to a crop request on the
	 * temp file, and the crop result is encoded and uploaded; any cancel or missing data calls
	 * fail.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == PICK_FROM_ALBUM) {
			Log.d("DS", "AR - PICK FROM ALBUM");

			// select fail
			if (resultCode != Activity.RESULT_OK || null == data) {
				Log.d("DS", "DS - PICK FROM ALBUM NULL + "
						+ resultCode);
				fail();
				return;
			}

			// success fetching image from album...
			try {

				Uri dataUri = data.getData();

				if (null == dataUri) {
					Log.d("DS", "DS - PICK FROM ALBUM URL");
					fail();
					return;
				}

				Log.d("DS", "1");

				Log.d("DS", "11 " + getTempFileName());
				// Copies the picked content into the temp file in 1 KB chunks, so the crop step
				// works on a local file that the FileProvider can share; try-with-resources closes
				// both streams even when the copy throws.
				try (InputStream is = getContentResolver().openInputStream(dataUri);
						FileOutputStream fos = new FileOutputStream(new File(
								getTempFileName()))) {
					Log.d("DS", "2");

					byte[] buf = new byte[1024];
					int len;
					while ((len = is.read(buf)) != -1) {
						fos.write(buf, 0, len);
					}
				}

				Log.d("DS", "3");

				// Asks for a square 1:1 crop scaled to 130 by 130 pixels; "return-data" makes the
				// crop app put the bitmap into the "data" extra that the CROP_IMAGE branch reads.
				Intent intent = new Intent();
				intent.setDataAndType(getTempFileUri(), "image/*");
				intent.putExtra("outputX", 130);
				intent.putExtra("outputY", 130);
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("scale", true);
				intent.putExtra("return-data", true);
				intent.putExtra("crop", "true");
				intent.setAction("com.android.camera.action.CROP");
				// Lets the crop app read the temp file's content Uri, which it could not open
				// otherwise.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				Log.d("DS", "4");
				startActivityForResult(Intent.createChooser(intent,
						getResources().getString(R.string.photo)), CROP_IMAGE);
				Log.d("DS", "start crop");

			} catch (FileNotFoundException fe) {
				Log.d("DS", "DS - PICK FROM ALBUM FF "
						+ fe.toString());
				fail();
			} catch (IOException ie) {
				Log.d("DS", "DS - PICK FROM ALBUM IO "
						+ ie.toString());
				fail();
			} catch (Exception e) {
				Log.d("DS", "DS - PICK FROM ALBUM E " + e.toString());
				fail();
			}

		} else if (requestCode == PICK_FROM_CAMERA) {
			if (resultCode != Activity.RESULT_OK) {
				Log.d("DS", "DS - PICK FROM CAMEAR FAIL");
				fail();
				return;
			}

			// With no result intent, the picture is taken to be in the temp file: it is scanned as
			// image/jpeg and onScanCompleted starts the crop.
			if (null == data) {
				String[] paths = new String[] { getTempFileName() };
				String[] mimetypes = new String[] { "image/jpeg" };
				MediaScannerConnection.scanFile(getApplicationContext(),
						paths, mimetypes, this);
			} else {
				Intent intent = new Intent();
				intent.setDataAndType(getTempFileUri(), "image/*");
				intent.putExtra("outputX", 130);
				intent.putExtra("outputY", 130);
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("scale", true);
				intent.putExtra("return-data", true);
				intent.putExtra("crop", "true");
				intent.setAction("com.android.camera.action.CROP");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				startActivityForResult(
						Intent.createChooser(intent, getResources().getString(
								R.string.photo)), CROP_IMAGE);
			}

		} else if (requestCode == CROP_IMAGE) {
			Log.d("DS", "AR - Crop Image");

			if (resultCode != Activity.RESULT_OK || null == data) {
				Log.d("DS", "DS - CROP IMAGE FAIL + " + resultCode);
				fail();
				return;
			}

			// The bitmap comes from the "data" extra that "return-data" asked for; without it the
			// request fails.
			Bitmap bitmap = data.getParcelableExtra("data");

			if (null == bitmap) {
				Log.d("DS", "DS - CROP IMAGE FAIL NO DATAS");
				fail();
				return;
			}

			// success...
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)) {
				img = baos.toByteArray();

				Log.d("DS", "DS SEND");
				try {
					// Base64.DEFAULT wraps lines, so the text saved here and sent in the JSON
					// contains newlines every 76 characters.
					String image = Base64.encodeToString(img, Base64.DEFAULT);
					SharedPreferences pref = getSharedPreferences(
							"photo", MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					// Saves the encoded image so successWithImg can rebuild the bytes if img is
					// null by the time the upload reply arrives.
					editor.putString("gc_photo_data", image);
					editor.commit();

					// The user data must be JSON object text; an empty or malformed string throws
					// JSONException and the request fails.
					JSONObject json = new JSONObject(getUserData());
					json.put("photo", image);
					// The activity stays open while the upload runs; MyHandler later calls
					// successWithImg or fail according to the reply.
					new HttpJob(getUrl(), "", KBase64.encode(json.toString()),
							"post", handler).start();

				} catch (JSONException e) {
					Log.d("DS", "JSON EX");
					fail();
				}
			} else {
				Log.d("DS", "DS COMPRESS");
				fail();
			}

			// Closing a ByteArrayOutputStream has no effect, so this only ends the crop branch
			// tidily.
			try {
				baos.close();
			} catch (IOException e) {
				Log.d("DS", "DS CLOSE " + e.toString());
			}

		}

	}

	/**
	 * Always deletes the temp file and clears the stored request before finishing.
	 */
	public void fail() {
		cleanUp();
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Called on a successful upload; it restores img from the stored Base64 text when the static
	 * is empty and then hands it to success.
	 */
	public void successWithImg() {
		if (null == img) {
			SharedPreferences pref = getSharedPreferences("photo",
					MODE_PRIVATE);
			String temp = pref.getString("gc_photo_data", "");
			img = Base64.decode(temp, Base64.DEFAULT);
			Log.d("DS", "success but img null so get from pref + " + temp);
		}
		success(img);
	}

	/**
	 * Passes the bytes and their length to native code, then deletes the temp file, clears the
	 * stored request and finishes; an exception from the native call is only logged, so cleanup
	 * still happens.
	 */
	private void success(byte[] imgData) {
		if (null == imgData) {
			Log.d("DS", "null again.....");
			SharedPreferences pref = getSharedPreferences("photo",
					MODE_PRIVATE);
			String temp = pref.getString("gc_photo_data", "");
			imgData = Base64.decode(temp, Base64.DEFAULT);
		}

		try {
			ImagePickerJNI.handleOnComplete(imgData, imgData.length);
		} catch (Exception e) {
			Log.d("DS", "comp error " + e.toString());
		}

		cleanUp();
		finish();
	}

	/**
	 * Deletes the temp file if it exists, then blanks all four preference keys with commit so the
	 * values are written before returning.
	 */
	private void cleanUp() {
		try {
			File temp = new File(getTempFileName());

			if (temp.exists()) {
				if (temp.delete()) {
					Log.d("DS", "DS - CLEANUP");
				}
			}

		} catch (Exception e) {
			Log.d("DS", "cleanup - " + e.toString());
		}
		SharedPreferences pref = getSharedPreferences("photo",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("gc_photo_tempname", "");
		editor.putString("gc_photo_user_data", "");
		editor.putString("gc_photo_url", "");
		editor.putString("gc_photo_data", "");
		editor.commit();

		// Resets the cached name and Uri so the getters reload from the just-blanked preferences.
		tempFileName = null;
		tempFileUri = null;
	}

	/**
	 * The name is "tmp_" plus the current milliseconds in the app's external files directory, for
	 * example ".../tmp_1234567890123". Each request therefore gets its own file.
	 */
	private void genTempFileName() {
		tempFileName = getExternalFilesDir(null) + "/tmp_"
				+ System.currentTimeMillis();

		SharedPreferences pref = getSharedPreferences("photo",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("gc_photo_tempname", tempFileName);
		editor.commit();

		// getTempFileUri makes the new file's Uri.
		tempFileUri = null;
		Log.d("DS", "dest " + tempFileName);
	}

	/**
	 * Returns the cached name, or the one saved by genTempFileName when the static is null.
	 */
	private String getTempFileName() {
		if (null == tempFileName) {
			SharedPreferences pref = getSharedPreferences("photo",
					MODE_PRIVATE);
			tempFileName = pref.getString("gc_photo_tempname", "");
		}
		return tempFileName;
	}

	/**
	 * Builds the Uri lazily and caches it until the next genTempFileName or cleanUp.
	 */
	private Uri getTempFileUri() {
		if (null == tempFileUri) {
			File f = new File(getTempFileName());
			// From API 24 a file Uri may not leave the app, so the file goes out through the
			// FileProvider.
			tempFileUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
					? FileProvider.getUriForFile(this, "net.galrinia.iloveburger.fileprovider", f) : Uri.fromFile(f);
		}
		return tempFileUri;
	}

	/**
	 * Each setter updates both the static and the "photo" preferences, and each getter prefers the
	 * static, so the two stay in step within a request.
	 */
	private void setUserData(String data) {
		userdata = data;
		SharedPreferences pref = getSharedPreferences("photo",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("gc_photo_user_data", userdata);
		editor.commit();
	}

	private String getUserData() {
		if (null == userdata) {
			SharedPreferences pref = getSharedPreferences("photo",
					MODE_PRIVATE);
			userdata = pref.getString("gc_photo_user_data", "");
		}

		return userdata;
	}

	private void setUrl(String data) {
		url = data;
		SharedPreferences pref = getSharedPreferences("photo",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("gc_photo_url", url);
		editor.commit();
	}

	private String getUrl() {
		if (null == url) {
			SharedPreferences pref = getSharedPreferences("photo",
					MODE_PRIVATE);
			url = pref.getString("gc_photo_url", "");
		}
		return url;
	}

	/**
	 * Called by MediaScannerConnection after the camera picture is scanned; both branches start
	 * the same crop on the temp file Uri, and the scanned Uri is only used for logging its path.
	 */
	@Override
	public void onScanCompleted(String path, Uri uri) {
		if (null != uri) {
			Log.d("DS", "scan complete - " + getRealPathFromURI(this, uri));

			Intent intent = new Intent();
			intent.setDataAndType(getTempFileUri(), "image/*");
			intent.putExtra("outputX", 130);
			intent.putExtra("outputY", 130);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);
			intent.putExtra("crop", "true");
			intent.setAction("com.android.camera.action.CROP");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			startActivityForResult(
					Intent.createChooser(intent, getResources().getString(
							R.string.photo)), CROP_IMAGE);
			Log.d("DS", "start crop");

		} else {
			Log.d("DS", "scan failed");

			Intent intent = new Intent();
			intent.setDataAndType(getTempFileUri(), "image/*");
			intent.putExtra("outputX", 130);
			intent.putExtra("outputY", 130);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);
			intent.putExtra("crop", "true");
			intent.setAction("com.android.camera.action.CROP");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			startActivityForResult(
					Intent.createChooser(intent, getResources().getString(
							R.string.photo)), CROP_IMAGE);
			Log.d("DS", "start crop");
		}
	}

	/**
	 * Reads the newest mini thumbnail's image id and the newest media row's path, then returns the
	 * content Uri of that image, for example id 42 gives the media content Uri ending in /42.
	 */
	private Uri getLastPicture() {
		final String[] projection = { MediaStore.Images.Thumbnails._ID, // The
																		// columns
																		// we
																		// want
				MediaStore.Images.Thumbnails.IMAGE_ID,
				MediaStore.Images.Thumbnails.KIND,
				MediaStore.Images.Thumbnails.DATA };
		// Builds the selection "kind=<MINI_KIND>" so only mini thumbnails are listed, newest first
		// by id.
		final String selection = MediaStore.Images.Thumbnails.KIND + "=" + // Select
																			// only
																			// mini's
				MediaStore.Images.Thumbnails.MINI_KIND;

		final String orderBy = MediaStore.Images.Thumbnails._ID + " DESC";

		Cursor cursor = managedQuery(
				MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection,
				selection, null, orderBy);

		String thumbData = "";
		long imageId = 0l;
		long thumbnailImageId = 0l;
		String imgData = "";

		try {
			cursor.moveToFirst();
			imageId = cursor.getLong(cursor
					.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID));
			thumbnailImageId = cursor.getLong(cursor
					.getColumnIndexOrThrow(MediaStore.Images.Thumbnails._ID));
			thumbData = cursor
					.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
		} finally {
			cursor.close();
		}

		final String[] projection2 = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA };

		final String orderBy2 = MediaStore.Images.Media._ID + " DESC";

		cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection2, null, null, orderBy2);

		try {
			cursor.moveToFirst();
			imgData = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		} finally {
			cursor.close();
		}

		Uri uriImage = Uri.withAppendedPath(
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				String.valueOf(imageId));
		Uri uriThumbnail = Uri
				.withAppendedPath(
						android.provider.MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
						String.valueOf(thumbnailImageId));

		return uriImage;
	}

	/**
	 * Looks up the DATA column for the given content Uri and returns the first row's value; the
	 * finally block closes the cursor on both return and exception.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null, null,
					null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Holds the activity weakly so a pending upload reply does not keep a finished activity alive;
	 * replies arriving after the activity is collected are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<ImagePickerActivity> activity;

		public MyHandler(ImagePickerActivity activity) {
			this.activity = new WeakReference<ImagePickerActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ImagePickerActivity act = this.activity.get();

			if (null != act) {
				// Only HTTP_SUCCESS leads to success; every other message code fails the request.
				if (msg.what == HttpJob.HTTP_SUCCESS) {
					Log.d("DS", "Send SUCCESS");
					act.successWithImg();

				} else {
					Log.d("DS", "Send FAIL");
					act.fail();
				}
			}
		}
	}
}
