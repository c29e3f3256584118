package util.c2dm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * Takes the push intent that GcmBroadcastReceiver hands on, then releases the wake lock that the
 * receiver took.
 */
public class GcmIntentService extends IntentService {

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i("GcmIntentService", "Received: " + intent.getExtras());
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
