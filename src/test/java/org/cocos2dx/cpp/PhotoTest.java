/*
 * Drives ImagePickerJNI and ImagePickerActivity as Android would, feeding in permission answers
 * and activity results by hand through Robolectric's shadows and reading what reaches native code
 * back from NativeCalls. The album path asks for READ_MEDIA_IMAGES, picks a photo and crops it
 * with uCrop's real screen. The camera path writes to a FileProvider temp file and crops with
 * whatever crop app the package manager resolves. sendImg runs a separate picker activity that
 * uploads to a local HTTP server. Each test starts from a fresh AppActivity, emptied FileProvider
 * roots and an empty call log.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.view.UCropView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import gamecenter.jni.ImagePickerActivity;
import gamecenter.jni.ImagePickerJNI;
import util.http.KBase64;

/** A player photo from the album or the camera, cropped, handed to native code or uploaded. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

	private AppActivity activity;
	private ShadowActivity screen;

	/**
	 * FileProvider keeps each authority's roots for the life of the process; Robolectric gives each
	 * test new folders, so a test that shares files starts with none kept.
	 */
	static void forgetFileProviderRoots() throws Exception {
		// Reads FileProvider's private static cache by field name, so this throws
		// NoSuchFieldException if the library renames it; the map is emptied in place.
		java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
	}

	@Before
	public void launch() throws Exception {
		// Runs before the activity is built, so any FileProvider lookup during launch resolves
		// roots against this test's folders.
		forgetFileProviderRoots();
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		screen = shadowOf(activity);
		// Cleared after launch, so nothing recorded while the activity starts counts toward the
		// tests' call counts.
		NativeCalls.calls.clear();
	}

	private File imageFile(String name) throws Exception {
		File f = new File(activity.getFilesDir(), name);
		try (OutputStream out = new FileOutputStream(f)) {
			// A blank 64x48 PNG is enough: the tests check where files go and which format comes
			// out, not pixels.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** The JPEG bytes native code got: checked against the length it was told. */
	private byte[] handedJpeg() {
		// Idled first so a hand-off posted to the main looper has run; only the first
		// nativeOnComplete is read, so callers clear the log between pictures.
		ShadowLooper.idleMainLooper();
		Object[] call = NativeCalls.of("nativeOnComplete").get(0);
		byte[] data = (byte[]) call[1];
		// data.length is boxed and compared with the recorded size argument, so a size that
		// differs from the array's length fails.
		assertEquals(data.length, call[2]);
		// 0xFF 0xD8 opens every JPEG, so this checks the format without decoding the image.
		assertEquals((byte) 0xFF, data[0]);
		assertEquals((byte) 0xD8, data[1]);
		return data;
	}

	private void result(int requestCode, int resultCode, Intent data) {
		screen.callOnActivityResult(requestCode, resultCode, data);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void albumPhotoIsCroppedByUCropAndHandedOn() throws Exception {
		ImagePickerJNI.pickFromAlbum();
		ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
		// The request must carry the storage request code and ask for READ_MEDIA_IMAGES alone.
		assertEquals(ImagePickerJNI.MY_PERMISSION_REQUEST_STORAGE, asked.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.READ_MEDIA_IMAGES}, asked.requestedPermissions);

		// Robolectric shows no permission dialog, so the grant is delivered by calling the
		// callback directly.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
		assertEquals(ImagePickerJNI.PICK_FROM_ALBUM, pick.requestCode);
		// The started intent wraps the actual pick intent under EXTRA_INTENT, and the test unwraps
		// it.
		Intent picker = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, picker.getAction());

		// The picker's answer is a file URI to a PNG in the app's files folder.
		result(ImagePickerJNI.PICK_FROM_ALBUM, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imageFile("album.png"))));
		ShadowActivity.IntentForResult crop = screen.getNextStartedActivityForResult();
		assertEquals(ImagePickerJNI.CROP_IMAGE, crop.requestCode);
		Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
		// uCrop is told to write into the bridge's temp file path.
		assertEquals(ImagePickerJNI.getTempFileName(), output.getPath());
		// uCrop's screen opens from that intent and loads the photo into its crop view.
		UCropActivity cropScreen = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
		UCropView cropView = (UCropView) cropScreen.findViewById(com.yalantis.ucrop.R.id.ucrop);
		// The crop view's drawable arrives asynchronously, so this polls up to 100 times at 20 ms
		// (about 2 s), idling the looper so the drawable can be set.
		for (int i = 0; i < 100 && cropView.getCropImageView().getDrawable() == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(cropView.isShown());
		assertNotNull(cropView.getCropImageView().getDrawable());

		File cropped = imageFile("cropped.png");
		// The crop result points at a PNG, yet handedJpeg expects JPEG bytes, so the bridge
		// re-encodes whatever image the crop produced.
		result(ImagePickerJNI.CROP_IMAGE, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(cropped)));
		handedJpeg();
	}

	@Test
	public void refusedPermissionCancelledPickOrCropFail() {
		ImagePickerJNI.pickFromAlbum();
		// A denial is fed straight into the callback.
		activity.onRequestPermissionsResult(ImagePickerJNI.MY_PERMISSION_REQUEST_STORAGE,
				new String[] {Manifest.permission.READ_MEDIA_IMAGES}, new int[] {PackageManager.PERMISSION_DENIED});
		ShadowLooper.idleMainLooper();
		assertEquals(1, NativeCalls.of("nativeOnFail").size());
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Notice", shadowOf(notice).getTitle().toString());
		assertEquals("Settings", notice.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertEquals("Ok", notice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		// A cancelled pick and a cancelled crop each add one failure, making three with the
		// denial; a null data intent must not throw.
		result(ImagePickerJNI.PICK_FROM_ALBUM, Activity.RESULT_CANCELED, null);
		result(ImagePickerJNI.CROP_IMAGE, Activity.RESULT_CANCELED, null);
		assertEquals(3, NativeCalls.of("nativeOnFail").size());
	}

	@Test
	public void cameraPhotoIsCroppedByTheInstalledCropApp() throws Exception {
		ImagePickerJNI.pickFromCamera();
		ShadowActivity.IntentForResult camera = screen.getNextStartedActivityForResult();
		assertEquals(ImagePickerJNI.PICK_FROM_CAMERA, camera.requestCode);
		Intent capture = camera.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		// The camera writes straight to the temp file. The content scheme shows the file is shared
		// through the FileProvider rather than as a file URI.
		assertEquals(ImagePickerJNI.getTempFileUri(), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		assertEquals("content", ImagePickerJNI.getTempFileUri().getScheme());

		// With no activity yet registered for the crop action, a successful capture ends in a
		// Canceled toast and a failure for native code.
		result(ImagePickerJNI.PICK_FROM_CAMERA, Activity.RESULT_OK, null);
		assertEquals("Canceled.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, NativeCalls.of("nativeOnFail").size());
		// A new capture is started and its started intent drained, so the next
		// getNextStartedActivityForResult returns the crop request.
		ImagePickerJNI.pickFromCamera();
		screen.getNextStartedActivityForResult();

		ComponentName cropApp = new ComponentName("com.example.crop", "com.example.crop.CropActivity");
		// Registers an activity that answers com.android.camera.action.CROP for images, so the
		// bridge now has a crop app to resolve.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(cropApp);
		IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(cropApp, filter);
		result(ImagePickerJNI.PICK_FROM_CAMERA, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = screen.getNextStartedActivityForResult();
		assertEquals(ImagePickerJNI.CROP_IMAGE, crop.requestCode);
		// The crop intent is explicit, naming the registered activity.
		assertEquals(cropApp, crop.intent.getComponent());

		Bitmap square = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
		// The crop app answers with the picture itself in the data extra; the 160x160 bitmap is
		// then handed on as JPEG.
		result(ImagePickerJNI.CROP_IMAGE, Activity.RESULT_OK, new Intent().putExtra("data", square));
		handedJpeg();

		// A crop app that writes the temp file it was given, and hands back no bitmap, or no intent at all.
		for (Intent answer : new Intent[] {new Intent(), null}) {
			// Each round clears the log because handedJpeg reads only the first nativeOnComplete.
			NativeCalls.calls.clear();
			ImagePickerJNI.pickFromCamera();
			screen.getNextStartedActivityForResult();
			result(ImagePickerJNI.PICK_FROM_CAMERA, Activity.RESULT_OK, null);
			// The crop request carries the same temp URI as EXTRA_OUTPUT, so the crop app writes
			// where the bridge later reads.
			assertEquals(ImagePickerJNI.getTempFileUri(), screen.getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
			// The crop app's work is done by hand: a JPEG is written to the temp path before the
			// result is delivered.
			try (OutputStream out = new FileOutputStream(ImagePickerJNI.getTempFileName())) {
				square.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
			// With an empty intent or with null there is no bitmap in the answer, so the bridge
			// must fall back to reading the temp file.
			result(ImagePickerJNI.CROP_IMAGE, Activity.RESULT_OK, answer);
			handedJpeg();
		}

		// A picker that answers with a bitmap: scaled to width 1024, saved, then cropped.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		// The permission was granted beforehand, so pickFromAlbum goes straight to the picker
		// without asking.
		ImagePickerJNI.pickFromAlbum();
		assertEquals(ImagePickerJNI.PICK_FROM_ALBUM, screen.getNextStartedActivityForResult().requestCode);
		result(ImagePickerJNI.PICK_FROM_ALBUM, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(512, 384, Bitmap.Config.ARGB_8888)));
		// The 512x384 bitmap is scaled to width 1024 while keeping its aspect ratio: 384 * 1024 /
		// 512 = 768.
		Bitmap saved = BitmapFactory.decodeFile(ImagePickerJNI.getTempFileName());
		assertEquals(1024, saved.getWidth());
		assertEquals(768, saved.getHeight());
		assertEquals(cropApp, screen.getNextStartedActivityForResult().intent.getComponent());

		NativeCalls.calls.clear();
		byte[] direct = {1, 2, 3};
		// DIRECT_SEND_IMG skips cropping: the img byte extra goes to native code unchanged,
		// compared here element by element.
		result(ImagePickerJNI.DIRECT_SEND_IMG, Activity.RESULT_OK, new Intent().putExtra("img", direct));
		assertArrayEquals(direct, (byte[]) NativeCalls.of("nativeOnComplete").get(0)[1]);
	}

	@Test
	public void sendImgUploadsTheCroppedPhoto() throws Exception {
		// One-element arrays let the server lambda store the posted body and read the current
		// reply, which reassigned captured locals could not do.
		String[] posted = new String[1];
		// The reply's size is the length of its data: 2 for "ok". ret=1 leads to a hand-off to
		// native code; ret=0 later leads to none.
		String[] reply = {"ret=1,size=2,data=ok"};
		// Port 0 asks the system for a free port, read back from getAddress when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/photo", exchange -> {
			posted[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/photo";
			ImagePickerActivity picker = upload(url);
			byte[] png = (byte[]) NativeCalls.of("nativeOnComplete").get(0)[1];
			// This time native code gets the cropped PNG; 0x89 then 'P' begins every PNG file.
			assertEquals((byte) 0x89, png[0]);
			assertEquals('P', png[1]);
			String photo = android.util.Base64.encodeToString(png, android.util.Base64.DEFAULT);
			// The body is form-encoded; everything after &data= is URL-decoded to recover the data
			// field.
			String data = URLDecoder.decode(posted[0].substring(posted[0].indexOf("&data=") + 6), "UTF-8");
			// The data field must be the JSON given to sendImg plus a photo member. That member
			// holds the PNG in Base64 with DEFAULT line wrapping, and the whole JSON is then
			// encoded by KBase64.
			assertEquals(KBase64.encode(new JSONObject("{\"uid\":\"7\"}").put("photo", photo).toString()), data);
			assertTrue(picker.isFinishing());

			NativeCalls.calls.clear();
			// A refusing reply; 6 is the length of "denied".
			reply[0] = "ret=0,size=6,data=denied";
			assertTrue(upload(url).isFinishing());
			// With ret=0 the picker still finishes, but nothing reaches native code.
			assertTrue(NativeCalls.calls.isEmpty());
		} finally {
			// Stopped in finally so a failed assertion does not leave the server's port bound.
			server.stop(0);
		}
	}

	/** sendImg through the album, the 130x130 crop and the upload; returns the picker once its reply is in. */
	private ImagePickerActivity upload(String url) throws Exception {
		ImagePickerJNI.sendImg(url, "{\"uid\":\"7\"}", 0);
		// sendImg starts ImagePickerActivity for a result from AppActivity; that exact intent is
		// used to build the picker for real.
		Intent start = screen.getNextStartedActivityForResult().intent;
		ActivityController<ImagePickerActivity> controller = Robolectric.buildActivity(ImagePickerActivity.class, start).setup();
		ShadowActivity pickerScreen = shadowOf(controller.get());
		ShadowActivity.IntentForResult gallery = null;
		// The picker opens the gallery only after its start-up work runs, so this polls up to 100
		// times at 20 ms for the started activity.
		for (int i = 0; i < 100 && gallery == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
			gallery = pickerScreen.getNextStartedActivityForResult();
		}
		assertEquals(ImagePickerActivity.PICK_FROM_ALBUM, gallery.requestCode);

		// receiveResult matches a result to its request by the started intent, so the exact intent
		// the picker started must be passed.
		pickerScreen.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imageFile("album.png"))));
		ShadowActivity.IntentForResult crop = pickerScreen.getNextStartedActivityForResult();
		assertEquals(ImagePickerActivity.CROP_IMAGE, crop.requestCode);
		Intent cropper = crop.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		// 130 is the crop width this path asks for; the default 0 would mean the extra is absent.
		assertEquals(130, cropper.getIntExtra("outputX", 0));
		// The photo goes to the crop app through the FileProvider, readable by it.
		assertEquals("content", cropper.getData().getScheme());
		// Without this read grant the crop app could not open the content URI.
		assertTrue((crop.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		pickerScreen.receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(130, 130, Bitmap.Config.ARGB_8888)));
		// The upload completes asynchronously, so this polls up to 250 times at 20 ms (about 5 s)
		// until the picker finishes.
		for (int i = 0; i < 250 && !controller.get().isFinishing(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		// One more idle so work posted just before finishing, such as the native hand-off, has
		// run.
		ShadowLooper.idleMainLooper();
		return controller.get();
	}
}
