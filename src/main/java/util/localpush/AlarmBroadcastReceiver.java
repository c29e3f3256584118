package util.localpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the alarm that LocalPushManager sets: hands its extras to AlarmMessagingService.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, AlarmMessagingService.class);
		service.putExtras(intent);
		context.startService(service);
	}
}
