/*
 * Launches Android share sheets for text, mail and images. Each kind comes in two forms: one
 * narrowed to a fixed set of app packages, and one open to every app that accepts the content.
 * Init must run first, because every method reads the stored activity, and the targeted variants
 * also use the stored handler to post a failure toast. The targeted methods ask a private helper,
 * once per package, for an ACTION_SEND intent pinned to that package. They collect the non-null
 * results and give the first to a chooser, with the rest as extra entries. The AllApp methods
 * build one unpinned ACTION_SEND intent and let the system chooser list every matching app.
 */
package gamecenter.jni;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareJNI {
	// 定数、変数
	public static final String TAG = "ShareJNI";

	// メイン画面
    private static Activity mainActivity;
    private static Handler mainHandler;
	/**
	 * Stores the activity used to query packages and start choosers, and the handler used to post
	 * toasts. Every share method dereferences these fields, so they must be set before any share
	 * call.
	 */
	public static void Init(Activity activity, Handler handler) {
		mainActivity = activity;
    	mainHandler = handler;
	}

	public static void shareText(final String subject, final String text) {
		Log.d(TAG, "shareText: " + subject + ", " + text);

        // The order of adding sets the chooser layout: the first intent found becomes the
        // chooser's target, and the others become initial entries.
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        // Twitter
        Intent intentTwitter = getShareTextIntent("com.twitter.android", subject, text);
        // The helper returns null when no installed activity in that package accepts text/plain
        // ACTION_SEND, so only apps actually present are added.
        if (intentTwitter != null) targetedShareIntents.add(intentTwitter);
        // Line
        Intent intentLine = getShareTextIntent("jp.naver.line.android", subject, text);
        if (intentLine != null) targetedShareIntents.add(intentLine);
        // Facebook
        Intent intentFacebook = getShareTextIntent("com.facebook.katana", subject, text);
        if (intentFacebook != null) targetedShareIntents.add(intentFacebook);
        // Instagram
        Intent intentInstagram = getShareTextIntent("com.instagram.android", subject, text);
        if (intentInstagram != null) targetedShareIntents.add(intentInstagram);

        try {
            // remove(0) pulls out the first intent found as the chooser target. If none of the
            // four packages was found, the list is empty, remove(0) throws
            // IndexOutOfBoundsException, and the catch shows a toast instead of a chooser.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share text");
            // The remaining intents are passed as EXTRA_INITIAL_INTENTS, which the chooser shows
            // next to the target; with one match, this array is empty.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
            mainActivity.startActivity(chooserIntent);
        } catch (Exception e) {
            // The toast is posted with zero delay so that it runs on the handler's thread rather
            // than on the caller's.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mainActivity, "投稿できるSNSアプリがインストールされていません。", Toast.LENGTH_SHORT).show();
                }
            }, 0);
        }
	}
    
	public static void shareMail(final String address, final String subject, final String text) {
		Log.d(TAG, "shareMail: " + address + ", " + subject + ", " + text);

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        // Email 標準
        Intent intentEmail = new Intent(Intent.ACTION_SEND);
        intentEmail.setType("message/rfc822");
        intentEmail.setPackage("com.android.email");
        List<ResolveInfo> resInfo = mainActivity.getPackageManager().queryIntentActivities(intentEmail, 0);
        if (resInfo != null && !resInfo.isEmpty()) {
            // Extras are attached only once the candidate is known to resolve; EXTRA_EMAIL must be
            // a String array, so the single address is wrapped.
            intentEmail.putExtra(Intent.EXTRA_EMAIL, new String[] {address}); // 宛先
            intentEmail.putExtra(Intent.EXTRA_SUBJECT, subject); // 件名
            intentEmail.putExtra(Intent.EXTRA_TEXT, text); // 本文
            targetedShareIntents.add(intentEmail);
        }
        // Gmail
        Intent intentGmail = getShareMailIntent("com.google.android.gm", address, subject, text);
        if (intentGmail != null) targetedShareIntents.add(intentGmail);

        try {
            // Same split as in shareText: when both candidates exist, the pinned mail package is
            // the target and the helper's intent is an extra entry. When neither exists, remove(0)
            // throws and the toast appears.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share mail");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
            mainActivity.startActivity(chooserIntent);
        } catch (Exception e) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mainActivity, "投稿できるSNSアプリがインストールされていません。", Toast.LENGTH_SHORT).show();
                }
            }, 0);
        }
	}

    public static void shareImage(final String filePath, final String subject, final String text) {
		Log.d(TAG, "sendImage: " + filePath + ", " + subject + ", " + text);

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        // Twitter
        Intent intentTwitter = getShareImageIntent("com.twitter.android", filePath, subject, text);
        if (intentTwitter != null) targetedShareIntents.add(intentTwitter);
        // Line
        Intent intentLine = getShareImageIntent("jp.naver.line.android", filePath, subject, text);
        if (intentLine != null) targetedShareIntents.add(intentLine);
        // Facebook
        Intent intentFacebook = getShareImageIntent("com.facebook.katana", filePath, subject, text);
        if (intentFacebook != null) targetedShareIntents.add(intentFacebook);
        // Instagram
        Intent intentInstagram = getShareImageIntent("com.instagram.android", filePath, subject, text);
        if (intentInstagram != null) targetedShareIntents.add(intentInstagram);

        try {
            // A null from any of the four image helpers simply leaves that app out. If all four
            // are null, the empty list makes remove(0) throw into the toast branch.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share image");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
            mainActivity.startActivity(chooserIntent);
        } catch (Exception e) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mainActivity, "投稿できるSNSアプリがインストールされていません。", Toast.LENGTH_SHORT).show();
                }
            }, 0);
        }
	}
	
	public static void shareTextAllApp(final String subject, final String text) {
		Log.d(TAG, "shareTextAllApp: " + subject + ", " + text);
		
        // Unlike the targeted methods, only ActivityNotFoundException is caught here, and the
        // toast is shown directly on the calling thread, not through the handler.
        try {
        	Intent intent = new Intent();
        	intent.setAction(Intent.ACTION_SEND);
        	intent.setType("text/plain");
        	intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        	intent.putExtra(Intent.EXTRA_TEXT, text);
        	mainActivity.startActivity(Intent.createChooser(intent, "Share text"));
        } catch (ActivityNotFoundException e) {
        	// 端末で起動可能なアプリがない場合にToastを表示
        	Toast.makeText(mainActivity, "There are no share clients installed.", Toast.LENGTH_SHORT).show();
        }
    }
	
	public static void shareMailAllApp(final String address, final String subject, final String text) {
		Log.d(TAG, "shareMailAllApp: " + address + ", " + subject + ", " + text);
		
        try {
        	Intent intent = new Intent();
        	intent.setAction(Intent.ACTION_SEND);
        	// message/rfc822 limits the chooser to apps that declare mail handling; the address is
        	// wrapped in an array because EXTRA_EMAIL expects String[].
        	intent.setType("message/rfc822");
        	intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
        	intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        	intent.putExtra(Intent.EXTRA_TEXT, text);
        	mainActivity.startActivity(Intent.createChooser(intent, "Send mail"));
        } catch (ActivityNotFoundException e) {
        	// 端末で起動可能なアプリがない場合にToastを表示
        	Toast.makeText(mainActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
	}

    public static void shareImageAllApp(final String filePath, final String subject, final String text) {
		Log.d(TAG, "sendImageAllApp: " + filePath + ", " + subject + ", " + text);
		
	    File file = new File(filePath);

	    String packageName = mainActivity.getPackageName();
	    // The authority is the app's package name plus ".fileprovider". It must equal the
	    // authority of a FileProvider declared in the manifest, and the file must lie in one of
	    // that provider's configured paths, or getUriForFile throws IllegalArgumentException.
	    String providerName = packageName + ".fileprovider";
	    Uri uri = FileProvider.getUriForFile(mainActivity, providerName, file);

        try {
        	Intent intent = new Intent();
        	intent.setAction(Intent.ACTION_SEND);
        	// The read grant lets whichever app is chosen open the content URI, which it could not
        	// read through the app's private file path.
        	intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        	intent.setType("image/*");
        	intent.putExtra(Intent.EXTRA_STREAM, uri);
        	intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        	intent.putExtra(Intent.EXTRA_TEXT, text);
        	mainActivity.startActivity(Intent.createChooser(intent, "Share image"));
        } catch (ActivityNotFoundException e) {
        	// 端末で起動可能なアプリがない場合にToastを表示
        	Toast.makeText(mainActivity, "There are no share clients installed.", Toast.LENGTH_SHORT).show();
        }
    }
	
    // 指定パッケージのアプリが送信先にあればそのアプリ向けのIntentを返す
    private static Intent getShareTextIntent(String packageName, String subject, String text) {
    	// Queries every activity accepting text/plain ACTION_SEND, then scans for the first whose
    	// package name, lowercased, equals packageName. The argument must therefore be given in
    	// lowercase to match.
    	Intent intent = new Intent(Intent.ACTION_SEND);
    	intent.setType("text/plain");
    	PackageManager pm = mainActivity.getPackageManager();
    	List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
    	if (activityList == null) return null;

    	boolean found =false;
    	for (ResolveInfo app: activityList) {
    		if (app.activityInfo.packageName.toLowerCase().equals(packageName)) {
    			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    			intent.putExtra(Intent.EXTRA_TEXT, text);
    			// setPackage pins the intent so that the chooser entry opens that app directly.
    			// Extras are attached only on a match; with no match, or a null query result, the
    			// method returns null.
    			intent.setPackage(app.activityInfo.packageName);
    			found = true;
    			break;
    		}
    	}
    	if(found == false) return null;
    	return intent;
    }
    private static Intent getShareMailIntent(String packageName, String address, String subject, String text) {
    	// Same scan as getShareTextIntent, but over message/rfc822 handlers, and the match also
    	// gets the recipient array.
    	Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
    	PackageManager pm = mainActivity.getPackageManager();
    	List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
    	if (activityList == null) return null;

    	boolean found =false;
    	for (ResolveInfo app: activityList) {
    		if (app.activityInfo.packageName.toLowerCase().equals(packageName)) {
    			intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
    			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    			intent.putExtra(Intent.EXTRA_TEXT, text);
    			intent.setPackage(app.activityInfo.packageName);
    			found = true;
    			break;
    		}
    	}
    	if(found == false) return null;
    	return intent;
    }
    private static Intent getShareImageIntent(String packageName, String filePath, String subject, String text) {
    	Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
    	PackageManager pm = mainActivity.getPackageManager();
    	List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
    	if (activityList == null) return null;

	    File file = new File(filePath);

	    String myPackageName = mainActivity.getPackageName();
	    String providerName = myPackageName + ".fileprovider";
	    // The content URI is built before the package scan, so the file and provider are resolved
	    // on every call, even when the package turns out to be absent.
	    Uri uri = FileProvider.getUriForFile(mainActivity, providerName, file);

    	boolean found =false;
    	for (ResolveInfo app: activityList) {
    		if (app.activityInfo.packageName.toLowerCase().equals(packageName)) {
            	// The read grant, stream URI and text extras are set only on a match, so the null
            	// return leaves no partly filled intent behind.
            	intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            	intent.putExtra(Intent.EXTRA_STREAM, uri);
    			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    			intent.putExtra(Intent.EXTRA_TEXT, text);
    			intent.setPackage(app.activityInfo.packageName);
    			found = true;
    			break;
    		}
    	}
    	if(found == false) return null;
    	return intent;
    }
}
