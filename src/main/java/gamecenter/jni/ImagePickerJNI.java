/*
 * Lets native code get a square JPEG from the gallery or camera, then returns its bytes through
 * nativeOnComplete or reports nativeOnFail. Init must run first, because most methods use the
 * activity, handler and optional scan listener it stores. An album pick checks runtime permission,
 * then opens a chooser. The album, camera and crop results all come back through onActivityResult,
 * and the host activity must forward both that call and onRequestPermissionsResult here. Each
 * outcome is posted to the handler, which calls the native callback and then cleanUp.
 */
package gamecenter.jni;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jni.MyDeviceJNI;

import net.galrinia.iloveburger.R;

public class ImagePickerJNI 
{
	static final String TAG= "ImagePickerJNI";

	/**
	 * genTempFileName sets these two together before each album or camera pick, and the crop and
	 * result steps read them. cleanUp deletes the file and nulls only the Uri.
	 */
	private static Uri tempFileUri;
	private static String tempFileName;

	/**
	 * Init sets these; calling a picker method before Init throws NullPointerException.
	 * scannerListener may be null, which makes the camera path crop directly.
	 */
	private static Activity mainActivity;
	private static Handler mainHandler;
	private static MediaScannerConnection.OnScanCompletedListener scannerListener;

	/**
	 * Request codes that onActivityResult matches; results with any other code are ignored.
	 */
	static public final int PICK_FROM_ALBUM = 1;
	static public final int PICK_FROM_CAMERA = 2;
	static public final int CROP_IMAGE = 3;
	static public final int DIRECT_SEND_IMG = 4;

	/**
	 * onRequestPermissionsResult matches this code to resume the album pick.
	 */
	static public final int MY_PERMISSION_REQUEST_STORAGE = 100;

	public static void Init(Activity a, Handler h, MediaScannerConnection.OnScanCompletedListener scanner)
	{
		mainHandler = h;
		mainActivity = a;
		scannerListener = scanner;
	}

	/**
	 * From API 23 storage access is a runtime permission, so it is checked first; older versions
	 * grant it at install.
	 */
	public static void pickFromAlbum()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			internalCheckPermission();
		} else{
			internalPickFromAlbum();
		}
	}

	static private void internalCheckPermission() {
		// 권한 상태 확인
		String[] requiredPermissions;
		// From API 33, reading images needs READ_MEDIA_IMAGES instead of READ_EXTERNAL_STORAGE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			requiredPermissions = new String[]{android.Manifest.permission.READ_MEDIA_IMAGES};
		}else{
			requiredPermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
		}
		List<String> missingPermissions = new ArrayList<>();
		for (String permission : requiredPermissions) {
			if (ContextCompat.checkSelfPermission(mainActivity, permission) != PackageManager.PERMISSION_GRANTED) {
				missingPermissions.add(permission);
			}
		}

		//권한 없음. 요청
		if (missingPermissions.size() > 0) {
			String[] arrayPermission = new String[missingPermissions.size()];
			arrayPermission = missingPermissions.toArray(arrayPermission);

			ActivityCompat.requestPermissions(mainActivity, arrayPermission, MY_PERMISSION_REQUEST_STORAGE);
		} else{
			internalPickFromAlbum();
		}
	}

	static private void internalPickFromAlbum(){
		// A fresh temp path is created per pick, so the crop step and cleanUp act on this pick's
		// file.
		genTempFileName();

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		mainActivity.startActivityForResult(
				Intent.createChooser(
						intent,
						mainActivity.getResources().getString(R.string.photo)
				),
				PICK_FROM_ALBUM
		);
	}

	/**
	 * An empty grantResults counts as allowed, because the loop never runs, so the picker opens.
	 */
	static public void onRequestPermissionsResult(int requestCode, final String permissions[], final int[] grantResults)
	{
		switch(requestCode)
		{
			case MY_PERMISSION_REQUEST_STORAGE:
			{
				boolean allowed = true;
				for (int i = 0; i < grantResults.length; i++) {
					if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
						allowed = false;
						break;
					}
				}

				if(allowed){
					internalPickFromAlbum();
				}else {
					Log.d(TAG, "Permission always deny");
					// The native side learns of the failure at once; the dialog only points the
					// user to the app's settings page.
					handleOnFail();
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(mainActivity)
									.setTitle("Notice")
									.setMessage("Storage permission denied. If you want to use it, you need to allow the permission directly in the settings.")
									.setNeutralButton("Settings", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
											intent.setData(Uri.parse("package:" + mainActivity.getPackageName()));
											mainActivity.startActivity(intent);
										}
									})
									.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

										}
									})
									.setCancelable(false)
									.create()
									.show();
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Album results go to a crop step, camera results are scanned or cropped, and crop results are
	 * decoded, recompressed to JPEG and handed to native code.
	 */
	static public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == PICK_FROM_ALBUM)
		{
			if(resultCode != Activity.RESULT_OK || data == null)
			{
				Log.d(TAG, "PICK FROM ALBUM FAIL");
				handleOnFail();
				return;
			}
			// Some pickers return a bitmap in the "data" extra instead of a content Uri.
			if(data.getData() == null){
				Log.d(TAG, "RESULT_DATA_BITMAP");
				Bitmap bitmap = data.getParcelableExtra("data");
				if( bitmap != null)
				{
					try {

						// Scales to 1024 px wide and keeps the aspect ratio with integer math:
						// 2048x1536 becomes 1024x(1536*1024/2048) = 1024x768.
						Bitmap resultimage = Bitmap.createScaledBitmap(bitmap, 1024, bitmap.getHeight() * 1024 / bitmap.getWidth(), true);
						// The scaled image is written to the temp path, so cropImage can hand
						// tempFileUri to the crop app.
						try (OutputStream out = new FileOutputStream(new File(tempFileName))) {
							resultimage.compress(Bitmap.CompressFormat.JPEG, 100, out);
						}
						cropImage();
					}catch (Exception e) {
						Log.d(TAG, e.toString());
						handleOnFail();
					}
				}
				else
				{
					Log.d(TAG, "PICK FROM ALBUM FAIL + Bitmap is null");
					handleOnFail();
				}
			}else{
				Log.d(TAG, "RESULT_DATA_URI");

				Uri sourceUri = data.getData();
				Uri destinationUri = Uri.fromFile(new File(tempFileName));

				// A Uri result goes to UCrop for a 1:1 crop of at most 1024x1024, written to the
				// temp file. Its result comes back under CROP_IMAGE.
				UCrop.of(sourceUri, destinationUri)
						.withMaxResultSize(1024, 1024)
						.withAspectRatio(1.0f, 1.0f)
						.start(mainActivity, CROP_IMAGE);
			}
		}
		else if (requestCode == PICK_FROM_CAMERA)
		{
			if(resultCode != Activity.RESULT_OK)
			{
				Log.d(TAG, "PICK FROM CAMEAR FAIL");
				handleOnFail();
				return;
			}

			// With a listener, only a media scan of the captured file starts here; cropImage is
			// not called on this branch.
			if(scannerListener != null){
				final String[] filePaths = new String[]{tempFileName};
				final String[] mimeTypes = new String[]{"image/jpeg"};

				MediaScannerConnection.scanFile(mainActivity.getApplicationContext()
						, filePaths
						, mimeTypes
						, scannerListener);
			}else {
				cropImage();
			}
		}
		else if (requestCode == CROP_IMAGE)
		{
			if( resultCode != Activity.RESULT_OK )
			{
				Log.d(TAG, "CROP IMAGE FAIL + "+resultCode);
				handleOnFail();
				return;
			}

			// Three result shapes are accepted: an inline "data" bitmap, an output Uri from UCrop,
			// or else (also with no result intent) the temp file that cropImage told the crop app to
			// write. The file behind the Uri is deleted after decoding.
			Bitmap bitmap = null;
			if (data != null && data.hasExtra("data")) {
				Log.d(TAG, "RESULT_DATA_EXTRA");
				bitmap = data.getParcelableExtra("data");
			}else{
				final Uri uri = data != null && data.hasExtra(UCrop.EXTRA_OUTPUT_URI) ? UCrop.getOutput(data) : tempFileUri;

				if (uri != null) {
					Log.d(TAG, "RESULT_DATA_URI");

					try  {
						InputStream in = mainActivity.getContentResolver().openInputStream(uri);

						bitmap= BitmapFactory.decodeStream(in);
						in.close();
					} catch (IOException e) {
						Log.d(TAG, e.toString());
					}

					File temp = new File(uri.getPath());
					if(temp.exists()) temp.delete();
				}else{
					Log.d(TAG, "RESULT_DATA_?");
				}
			}

			if( bitmap != null )
			{
				final ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Recompresses at quality 100, so native code always gets JPEG bytes, whatever
				// format the crop app wrote.
				if(bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)){
					final byte[] jpegData = stream.toByteArray();
					handleOnComplete(jpegData, jpegData.length);
				}
				else
				{
					Log.d(TAG, "CROP IMAGE FAIL + Bitmap compress fail");
					handleOnFail();
				}

				try {
					stream.close();
				} catch (IOException e) {
					Log.d(TAG, "CLOSE "+e.toString());
				}
			}
			else
			{
				Log.d(TAG, "CROP IMAGE FAIL + Bitmap is null");
				handleOnFail();
			}
		}
		else  if(requestCode == DIRECT_SEND_IMG)
		{
			// The "img" byte array extra is passed to native code unchanged.
			if (resultCode == Activity.RESULT_OK && data != null) {
				byte[] b = data.getByteArrayExtra("img");
				handleOnComplete(b, b.length);
			} else {
				Log.d(TAG, "DIRECT SEND IMAGE FAIL + "+resultCode);
				handleOnFail();
			}
		}
	}

	/**
	 * Starts ImagePickerActivity, then a background thread checks ImagePickerActivity.IsActive
	 * every 500 ms. Once the flag is true, it posts CallGetPhoto so the broadcast is sent on the
	 * handler's thread. Interrupts are swallowed, so the loop keeps waiting.
	 */
	static public void sendImg(final String url, final String data, final int mode)
	{
		Log.d("DS", "START DS");
		ImagePickerActivity.count =0;
		Intent intent = new Intent(mainActivity, ImagePickerActivity.class);
		mainActivity.startActivity(intent);
		new Thread(new Runnable() {
			@Override
			public void run() {
				while(!ImagePickerActivity.IsActive){
					try {
						Thread.sleep(500);
					}
					catch (InterruptedException e) {

					}

				}

				CallGetPhoto cg = new CallGetPhoto(url, data, mode);
				mainHandler.post(cg);

				Log.d("DS", "Send Broadcast");
			}
		}).start();
	}

	static public String getTempFileName()
	{
		return tempFileName;
	}

	static public Uri getTempFileUri()
	{
		return tempFileUri;
	}

    /**
     * EXTRA_OUTPUT makes the camera write the full image to tempFileUri; the result only signals
     * success, and onActivityResult reads the file from there.
     */
    public static void pickFromCamera()
	{
		genTempFileName();

		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
		mainActivity.startActivityForResult(
								Intent.createChooser(
									intent,
									mainActivity.getResources().getString(R.string.photo)
								),
								PICK_FROM_CAMERA
							);
	}

	/**
	 * From API 24, tempFileUri is a FileProvider content Uri, so the crop app needs explicit read
	 * and write grants. Only the first matching crop activity is used, targeted by component. If
	 * none matches, a toast is shown and the pick fails.
	 */
	public static void cropImage()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			mainActivity.grantUriPermission("com.android.camera", tempFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(tempFileUri, "image/*");
			List<ResolveInfo> list = mainActivity.getPackageManager().queryIntentActivities(intent, 0);

			if (list.size() == 0) {
				Toast.makeText(mainActivity, "Canceled.", Toast.LENGTH_SHORT).show();
				handleOnFail();
				return;
			}

			mainActivity.grantUriPermission(list.get(0).activityInfo.packageName, tempFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			// Asks for a 1:1 crop scaled to 160x160.
			intent.putExtra("crop", "true");
			intent.putExtra("outputX", 160);
			intent.putExtra("outputY", 160);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);

			// Devices matched by isReturnData return the bitmap in the "data" extra. Others write
			// a JPEG to tempFileUri, which the CROP_IMAGE branch then decodes.
			if(isReturnData()) {
				intent.putExtra("return-data", true);
			}
			else{
				intent.putExtra("return-data", false);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
				intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			}

			// The copy is pinned to the first resolved activity's component, so no chooser appears
			// and the grants above apply to that package.
			Intent secondIntent = new Intent(intent);
			ResolveInfo res = list.get(0);

			secondIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			secondIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			mainActivity.grantUriPermission(res.activityInfo.packageName, tempFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			secondIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			mainActivity.startActivityForResult(secondIntent, CROP_IMAGE);
		}
		else
		{
			// Before API 24 tempFileUri is a file Uri, so no grants are needed; this path always
			// asks for return-data and lets the user choose a cropper.
			Intent intent = new Intent();
			intent.setDataAndType(tempFileUri, "image/*");
			intent.putExtra("outputX", 160);
			intent.putExtra("outputY", 160);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);
			intent.putExtra("crop", "true");
			intent.setAction("com.android.camera.action.CROP");
			mainActivity.startActivityForResult(
					Intent.createChooser(
							intent,
							mainActivity.getResources().getString(R.string.photo)
					),
					CROP_IMAGE
			);
		}
	}

	/**
	 * Logs and swallows errors. A null tempFileName returns early, leaving tempFileUri unchanged;
	 * otherwise tempFileUri is nulled and tempFileName is kept.
	 */
	public static void cleanUp()
	{
		try {
			if(tempFileName == null) {
				Log.d("DS", "cleanup1 = nofile");
				return;
			}

			File file = new File(tempFileName);
			if (file.exists()) {
				if (file.delete()) {
					Log.d("IMAGEPICKER", "IMAGEPICKER - CLEANUP");
				}
			}
		}
		catch (Exception e)
		{
			Log.d("DS", "cleanup1 = " + e.toString());
		}
		tempFileUri = null;
	}

	private static void genTempFileName()
	{

		tempFileName = mainActivity.getExternalFilesDir(null).getAbsolutePath() + "/tmp_" + System.currentTimeMillis() + ".jpg";

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			tempFileUri = FileProvider.getUriForFile(mainActivity, "net.galrinia.iloveburger.fileprovider", new File(tempFileName));
		} else {
			tempFileUri = Uri.fromFile(new File(tempFileName));
		}

		Log.d(TAG, "TEMPFILENAME "+tempFileName);
	}

    // Devices whose crop activity has to return the bitmap directly
    private static boolean isReturnData()
    {
        // The name is uppercased so the match ignores case; the method returns true if any of the
        // four substrings appears.
        String device = MyDeviceJNI.getDeviceName().toUpperCase();

        return device.contains("HUAWEI") || device.contains("OPPO") || device.contains("SOV34") || device.contains("F-04H");
    }

	static public native void nativeOnComplete(byte[] data, int size);

	/**
	 * The native callback runs before cleanUp on the handler's thread, so native code gets the
	 * bytes before the temp file is deleted.
	 */
	static public void handleOnComplete(final byte[] data, final int size)
	{
		mainHandler.post(new Runnable()
		{
			public void run()
			{
				nativeOnComplete(data, size);
				cleanUp();
			}
		});
	}

	static public native void nativeOnFail();

	/**
	 * Same order as handleOnComplete: nativeOnFail runs first, then the temp file is removed.
	 */
	static public void handleOnFail()
	{
		mainHandler.post(new Runnable()
		{
			public void run()
			{
				nativeOnFail();
				cleanUp();
			}
		});
	}

	/**
	 * Carries sendImg's arguments and, when run, broadcasts them as the "data", "url" and "mode"
	 * extras with a fixed action string.
	 */
	static public class CallGetPhoto implements Runnable {
		private String url;
		private String data;
		private int mode;

		public CallGetPhoto(String url, String data, int mode)
		{
			this.url = url;
			this.data = data;
			this.mode = mode;
		}

		public void run()
		{
			Intent intent = new Intent("kr.co.sonew.getphoto");
			intent.putExtra("data", this.data);
			intent.putExtra("url", this.url);
			intent.putExtra("mode", this.mode);
			mainActivity.sendBroadcast(intent);
		}
	}
}
