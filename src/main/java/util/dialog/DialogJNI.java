/*
 * Lets any thread show the exit dialog by posting it to the handler and activity stored by Init.
 */
package util.dialog;

import android.app.Activity;
import android.os.Handler;

public class DialogJNI {
	
	private static Activity mainActivity;
	private static Handler mainHandler;
	
	/**
	 * Must be called before showExitDialog; otherwise the handler field is still null.
	 */
	public static void Init(Activity activity, Handler handler) {
		mainHandler = handler;
		mainActivity = activity;
	}
	
	public static void showExitDialog( final String title, final String msg ) {
		
		mainHandler.post(new Runnable() {
		    @Override
		    public void run() {
		    	DialogManager.showExitDialog(mainActivity, title, msg);
		    }
		});
		
	}
	
}
