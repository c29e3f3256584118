/*
 * Scans the installed applications on the handler's thread for a package that matches a
 * caller-supplied list, and reports the first hit to native code as JSON. check parses two JSON
 * inputs and tests each installed package first by exact name, then by substring. On a hit it
 * posts success, which calls nativeComplete with the app's label. With no hit, only a log line is
 * written and native code is not called. Init must run before check, since both the activity and
 * the handler are read.
 */
package jni;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MacroAppCheckJNI {
	// 定数、変数
	public static final String TAG = "MacroAppCheckJNI";

	// メイン画面
    private static Activity mainActivity;
    private static Handler mainHandler;
	public static void Init(Activity activity, Handler handler) {
		mainActivity = activity;
    	mainHandler = handler;
	}
	// ネイティブへ結果を通知
	public static native void nativeComplete(String text);

	/**
	 * pkgList must be a JSON object with a "names" array, and filterList one with a "words" array.
	 */
	public static void check(final String pkgList, final String filterList) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Macro App Check Start.");

				List<String> iconPathList = new ArrayList<String>();
				List<String> nameList = new ArrayList<String>();

				List<String> pkgFilterList = MacroAppCheckJNI.json2ListWithKey(pkgList, "names");
        		List<String> wordFilterList = MacroAppCheckJNI.json2ListWithKey(filterList, "words");

        		// If either list is empty or could not be parsed, the check stops silently:
        		// neither success nor notFound runs, so native code gets no callback.
        		if (pkgFilterList.size() == 0) return;
        		if (wordFilterList.size() == 0) return;

				PackageManager pm = mainActivity.getPackageManager();
				List<ApplicationInfo> list = pm.getInstalledApplications(0);

				for (int i = 0; i < list.size(); i++) {
					String pkgSource = list.get(i).packageName;

					boolean isHit = false;

					// パッケージ名でフィルタ
					if(pkgFilterList.contains(pkgSource)) {
						isHit = true;
					}
					// パッケージ名にフィルタ
					if(isHit == false)
					{
						// パッケージ名に単語が入っている場合
						for (int j = 0; j < wordFilterList.size(); j++) {
							if (pkgSource.contains(wordFilterList.get(j))) {
								isHit = true;
								break;
							}
						}
					}
					if(isHit)
					{
						// loadLabel gives the user-visible app name, falling back to the package
						// name. Returning here means only the first hit is reported.
						String name = String.valueOf(list.get(i).loadLabel(pm));
						MacroAppCheckJNI.success(name);
						return; //1つ見つかれば終了する
					}
				}

				//有効なものが見つからなかった場合
				MacroAppCheckJNI.notFound();
			}
		});
	}

	// JSON2List
	private static List<String> json2ListWithKey(String text, String key) {
		List<String> resultList = new ArrayList<String>();
        try {
    		//JSONオブジェクトのデータを取得
        	JSONObject jsonObject = new JSONObject(text);
        	// getString returns the array's JSON text, which is parsed again as a JSONArray. On a
        	// parse error, the error is logged and the items added so far are returned, so a
        	// failure up front yields an empty list.
        	JSONArray jsonArray = new JSONArray(jsonObject.getString(key));
        	for (int i = 0; i < jsonArray.length(); i++) {
        		resultList.add(jsonArray.getString(i));
        	}
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
        return resultList;
	}

	// マクロアプリ検出
	private static void success(final String appName) {
		// Posts another runnable, so nativeComplete runs on the handler's thread after the
		// scanning runnable has returned.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				JSONObject resultData = new JSONObject();
				try {
					Log.d(TAG, "Find Macro App.");

					// 詳細情報を設定
					resultData.put("appName", appName);

					MacroAppCheckJNI.nativeComplete(resultData.toString());
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	// 有効アプリなし
	private static void notFound() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "No Macro App.");
			}
		});
	}
}
