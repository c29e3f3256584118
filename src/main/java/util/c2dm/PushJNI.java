/*
 * Logs a JSON object and passes its string form to the native method nativePushJson.
 */
package util.c2dm;

import android.util.Log;

import org.json.JSONObject;

public class PushJNI {

	public static void pushData(JSONObject jobj) {
		Log.d("GCM", "JsonData = " + jobj);
		nativePushJson(jobj.toString());
	}
	
	public static native void nativePushJson( String strJson );
	
}
