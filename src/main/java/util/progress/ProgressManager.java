/*
 * Keeps at most one spinner dialog and one bar dialog, each in a static field that is null while
 * hidden. A show call builds and shows a dialog only when none is held. A hide call dismisses the
 * dialog and clears the field, so the next show builds a fresh one. Percentage updates are ignored
 * while the bar is hidden.
 */
package util.progress;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import net.galrinia.iloveburger.R;

public class ProgressManager {

	public static Dialog mWheel;
	public static Dialog mBar;

	public static void showProgressWheel(Context pContext){
		if(mWheel == null){
			mWheel = makeProgressWheel(pContext);
			mWheel.show();
		}
	}

	public static void hideProgressWheel(){
		if(mWheel != null){
			mWheel.dismiss();
			mWheel = null;
		}
	}

	public static void showProgressBar(Context pContext){
		if(mBar == null){
			mBar = makeProgressBar(pContext);
			mBar.show();
		}
	}

	public static void hideProgressBar(){
		if(mBar != null){
			mBar.dismiss();
			mBar = null;
		}
	}

	public static void setProgressBarPercentage(int percentage){
		if(mBar != null){
			ProgressBar progressBar = mBar.findViewById(R.id.progressBar2);
			progressBar.setProgress(percentage);
		}
	}

	private static Dialog makeProgressWheel(Context pContext){
		Dialog dialog = new Dialog(pContext, R.style.TransDialog);
		// The dialog is not cancelable, so the back key and outside touches cannot dismiss it;
		// only the hide calls can.
		dialog.setCancelable(false);
		ProgressBar pb = new ProgressBar(pContext);
		dialog.addContentView(pb, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return dialog;
	}

	private static Dialog makeProgressBar(Context pContext){
		Dialog dialog = new Dialog(pContext, R.style.TransDialog);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.progressbar);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		return dialog;
	}

}
