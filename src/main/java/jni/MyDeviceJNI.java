/*
 * Bridges native code to device, app and screen information, and to a few system actions on
 * Android. Init stores the context and handler that most methods read. If the GL view exists, Init
 * also registers a layout listener that keeps the keyboard height current. Opening URLs, dialing
 * and setting the keep-screen-on flag are posted to the handler, while queries run on the caller's
 * thread. A device UUID is created once and kept in the same shared preferences file that
 * getUserID reads.
 */
package jni;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.bytedance.R;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import util.localpush.LocalPushManager;

public class MyDeviceJNI {
	// 定数、変数
	private static final String TAG = MyDeviceJNI.class.getName();
	private static final String PROPERTY_DEVICE_UUID = "device_uuid";

	// メイン画面
    private static Context mainActivity;
    private static Handler mainHandler;
	public static void Init(Context context, Handler handler) {
		mainHandler = handler;
		mainActivity = context;

		// キーボード表示判定
		if(Cocos2dxGLSurfaceView.getInstance() != null) {
			// The listener runs on every global layout and measures the keyboard as root view
			// height minus visible frame height. For example, a root of 1920 with a visible frame
			// from top 0 to bottom 1200 gives 720. It is attached only if the view exists when
			// Init runs.
			Cocos2dxGLSurfaceView.getInstance().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Rect actualFrameR = new Rect();
					Cocos2dxGLSurfaceView.getInstance().getWindowVisibleDisplayFrame(actualFrameR);
			        int frameH = Cocos2dxGLSurfaceView.getInstance().getRootView().getHeight();
			        int actualFrameH = actualFrameR.bottom - actualFrameR.top;

			        int size = frameH - actualFrameH;
					Log.d("CC2DX", "Size: " + size);
					setKeyboardHeight(size);
				}
			});
		}
	}

    /*
     * ネットワーク取得
     */
    public static int getNetworkState() {
        ConnectivityManager conMgr = (ConnectivityManager)mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Mobile
        boolean isMobile = false;
        NetworkInfo nInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (nInfo != null) isMobile = nInfo.isConnectedOrConnecting();

        // Wifi
        boolean isWifi = false;
        nInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (nInfo != null) isWifi = nInfo.isConnectedOrConnecting();

        // Returns 2 for mobile, 1 for Wi-Fi and 0 for neither; mobile wins when both are connected
        // or connecting.
        if (isMobile) return 2;
        if (isWifi) return 1;

        return 0; // nothing
    }

    /*
     * 外部リンクを開く
     */
    public static void openUrl(final String url) {
		// Posted so that the activity start runs on the handler's thread, whichever thread native
		// code calls from.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				mainActivity.startActivity(intent);
			}
		});
    }

    /*
     * 電話を発信する
     */
    public static void call(String phoneNum) {
        final String tel = "tel:" + phoneNum;
    	mainHandler.post(new Runnable() {
			@Override
			public void run() {
        		// ACTION_CALL dials at once, without the dialer's confirmation screen, and
        		// requires the CALL_PHONE permission.
        		Intent intent = new Intent(Intent.ACTION_CALL);
        		intent.setData(Uri.parse(tel));
        		mainActivity.startActivity(intent);
			}
		});
    }

    /*
     * スリープ中の表示判定
     */
    public static boolean isKeepScreenOn() {
    	if(Cocos2dxGLSurfaceView.getInstance() != null) {
    		// Reads the flag straight from the view on the calling thread; returns false while the
    		// view does not exist.
    		return Cocos2dxGLSurfaceView.getInstance().getKeepScreenOn();
    	}
    	return false;
    }
    /*
     * スリープ中の表示設定
     */
    public static void setKeepScreenOn(final boolean flag) {
    	mainHandler.post(new Runnable() {
			@Override
			public void run() {
		    	if(Cocos2dxGLSurfaceView.getInstance() != null) {
		    		Cocos2dxGLSurfaceView.getInstance().setKeepScreenOn(flag);
		    	}
			}
		});
    }

    /*
     *  キーボード高さ
     */
    private static int keyboardH;
	// キーボードの高さを取得する
	public static int keyboardHeight() {
		return keyboardH;
	}
	/**
	 * Zero is dropped because, with the keyboard closed, the frame and root heights match.
	 * keyboardHeight therefore returns the last nonzero height seen, or 0 before the keyboard has
	 * appeared once.
	 */
	public static void setKeyboardHeight(int val) {
		// 0の場合更新しない
		if(val != 0) {
			keyboardH = val;
		}
		
	}

	/*
	 * 利用可能なメモリ
	 */
    public static long getAvailableMemory() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long availableBlock = stat.getAvailableBlocks();
        // Free space on the data partition in MiB, truncated. For example, 4096-byte blocks times
        // 262144 free blocks is 1073741824 bytes, and dividing twice by 1024 gives 1024.
        return blockSize * availableBlock / 1024 / 1024;
    }

    /*
     * ローカルプッシュ
     */
    public static void setLocalPush(int id, int kind, long time, String msg, String title) {
        // time is an absolute epoch time in seconds and is converted to seconds from now, so now
        // plus 3600 gives 3600. A past time gives a negative delay, which is passed on unchanged.
        long pushTime = time - System.currentTimeMillis() / 1000;
        LocalPushManager.setNormalClientPushEvent(mainActivity, id, kind, pushTime, msg, title);
    }
    public static void unsetLocalPush(int pushId) {
    	LocalPushManager.cancelClientPushEvent(mainActivity, pushId);
    }

    public static String getUserID() {
        SharedPreferences settings = mainActivity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        // Reads the same preferences file that setStringForKey and getStringForKey use, and
        // returns an empty string when no user id is stored.
        return settings.getString("user_id", "");
    }
    
    public static byte[] getModel()
    {
    	return Build.MODEL.getBytes();
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker: manufacturer "maker" with model "maker x1" gives "Maker x1",
        // and with model "X1" gives "Maker X1".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    private static String capitalize(String s) {
        // Only the first character is changed; null or empty input gives an empty string.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    // 一意のデバイス識別子を生成する （UUID）
    public static byte[] getUUID() {
        String id = "";
        // A stored UUID is reused, keeping the value stable across launches; only when none is
        // stored is one derived and saved.
        id = getStringForKey(mainActivity, PROPERTY_DEVICE_UUID, id);

        UUID uuid;
        if( id != "") {
            uuid = UUID.fromString(id);
            Log.d(TAG, "Load - id:" + id + ", uuid:" + uuid);
        } else {
            final String androidId = Settings.Secure.getString(mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                // One fixed ANDROID_ID value is sent to the fallback branch. Any other ID gives a
                // name-based UUID, which is the same every time for the same ID.
                if (!"9774d56d682e549c".equals(androidId)) {
                	// デバイスごとの独自IDで一意性が得られる場合
                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                    Log.d(TAG, "Random - uuid:" + uuid);
                } else {
                	// 端末IDで一意性を得る (取得できない場合はランダム)
                    String deviceId = ((TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                    // The fallback hashes the telephony device ID, or uses a random UUID when that
                    // ID is null. A random UUID stays stable only because it is saved below.
                    uuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                    Log.d(TAG, "Device - deviceId:" + deviceId + ", uuid:" + uuid);
                }
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            // 保存
            setStringForKey(mainActivity, PROPERTY_DEVICE_UUID, uuid.toString());
        }
        return uuid.toString().getBytes();
    }

    public static byte[] getDeviceId() {
        return Settings.Secure.getString(mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes();
    }

    public static byte[] getAppName() {
        return mainActivity.getResources().getString(R.string.app_name).getBytes();
    }

	public static byte[] getAppVersionName() {
		String versionName = null;
		try{
			versionName = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns null rather than bytes when the app's own package cannot be looked up.
			return null;
		}
		return versionName.getBytes();
	}

	public static int getAppVersionCode() {
		int versionCode = 0;
		try{
			// Stays 0 when the package lookup fails.
			versionCode = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

    public static void showToast(String text) {
        // toastを画面上部中央に表示
        Toast toast = Toast.makeText(mainActivity, text, Toast.LENGTH_SHORT);
        // Places the toast at the top centre with no offset, instead of the default bottom
        // position.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    public static int getDataVersion(){
    	// Several methods return fixed values: data version 0, an empty purchase list, market id 0
    	// and a consume state that is always finished. purchase and requestCompletePurchase have
    	// empty bodies.
    	return 0;
    }

    public static byte[] getUncompletePurchaseList() {
    	String purchiaseList = "";
    	return purchiaseList.getBytes();
    }

    public static int getMarketId() {
    	return 0;
    }

    public static void purchase(int shopID,int itemNo) {
    }

    public static boolean isConsumeAsyncEnd() {
    	return true;
    }

    public static void requestCompletePurchase(String purchaseData){
    }

    private static void setStringForKey(Context pContext, String key, String value) {
        SharedPreferences settings = pContext.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit writes synchronously before returning, and its success result is ignored.
        editor.commit();
    }

    private static String getStringForKey(Context pContext, String key, String defaultValue) {
        SharedPreferences settings =  pContext.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        return settings.getString(key, defaultValue);
    }

}
