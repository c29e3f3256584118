/*
 * Shows a modal exit confirmation over the given activity. Finishing happens only in the positive
 * button's listener; the negative button has no listener, so it only dismisses the dialog.
 */
package util.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class DialogManager {

	/**
	 * OK finishes the activity; cancel only closes the dialog.
	 */
	public static void showExitDialog(final Activity activity, String title, String msg) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
