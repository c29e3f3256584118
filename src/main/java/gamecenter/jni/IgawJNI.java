/*
 * Provides the static entry points that native code calls for tracking, ads, offer walls and push.
 * Every body is empty, so each call returns at once without effect.
 */
package gamecenter.jni;

import android.app.Activity;
import android.os.Handler;

// No-op stubs.
public class IgawJNI {
    /**
     * All arguments, including the activity, handler and version code, are ignored.
     */
    public static void Init(final Activity activity, final Handler handler, String server, int versioncode) {}
    public static void onResume() {}
    public static void onPause() {}
    public static void onDestroy() {}
    public static void protectSessionTracking() {}
    public static void showOfferWall() {}

    public static void purchase(final String OrderId, final String ItemId, final String ItemName, final double ItemPrice, final double ItemDiscount, final int ItemCount, final String Currency, final String Category) {}
    public static void enablePushService(final boolean enable) {}
    public static void showPopup() {}
    public static void setUserId(final String userID) {}

    public static void firstTimeExperience(final String InAppId) {}
    public static void retention(final String name) {}


    public static void showEndingAd() {}
}
