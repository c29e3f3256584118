/*
 * Receives push broadcasts, looks for a Base64-encoded JSON payload under the "sonew" extra, and
 * shows a status-bar notification and a toast when the payload is meant for this user or for
 * everyone. Every broadcast, whether or not it matched, is then handed to GcmIntentService under a
 * wake lock. The user id to match against is read from the "Cocos2dxPrefsFile" preferences, the
 * same file the FCM service reads.
 */
package util.c2dm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.Set;

import org.json.JSONObject;

import util.toast.ToastManager;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver  {
	protected Context mPContext;
	/**
	 * Id of the last posted notification, set to the payload's "type" plus 900, so type 3 gives
	 * 903.
	 */
	int	notifyID;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.i("GcmBroadcastReceiver.java | onReceive", "|=================|");
		Bundle bundle = intent.getExtras();
	    // Every extra is scanned, but only the "sonew" key is acted on.
	    Set<String> keys = bundle.keySet();
	    
	    for (String key : keys) 
	    {
	    	Object	value =  bundle.get(key);
	    	try{
	    		// Failures are caught per key, so a bad payload still lets the intent reach the
	    		// service below.
	    		if( key.compareTo("sonew") == 0 ) HandleMessage(context, value.toString());
	        }catch( Exception ex )
	        {
	        	ex.printStackTrace();
	        }
	    }   
	    
	    Log.i("GcmBroadcastReceiver.java | onReceive", "|=================|");
	    
        // Explicitly specify that GcmIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, intent.setComponent(comp));
        // Set only after the service start has been requested.
        setResultCode(Activity.RESULT_OK);
	}
	
    /**
     * Expects the Base64 text of a JSON object with at least "rcv_id"; decoding or parsing errors
     * propagate to onReceive, which logs them.
     */
    private void	HandleMessage( Context context, String payload ) throws Exception {
    	
    	mPContext = context;

    	if( payload != null )
    	{	
        	byte[] data = Base64.decode( payload, Base64.DEFAULT);
    		String strJson = new String(data); //JSON형태로 넘어온다.
    		JSONObject	jobj = new JSONObject( strJson );
    		
    		// With no stored "user_id" the default is "", so only "0" or an empty rcv_id will
    		// match.
    		String		mRcvid = getStringForKey(mPContext, "user_id", "" );
    		String		rcvid = jobj.getString( "rcv_id" );

    		// An rcv_id of "0" addresses all users; otherwise it must equal the stored id exactly.
    		if( mRcvid.compareTo( rcvid ) == 0 || rcvid.compareTo("0") == 0 )
    		{
    			gcmShowNotify(mPContext, jobj);
    		}
    	}
    }

	/**
	 * commit writes synchronously, so the value is on disk when this returns.
	 */
	protected void setStringForKey( Context context, String key, String val) {
	       SharedPreferences prefs = context.getSharedPreferences(
	               "Cocos2dxPrefsFile",
	               Context.MODE_PRIVATE );
	       SharedPreferences.Editor editor = prefs.edit();
	       editor.putString(key, val);
	       editor.commit();
	}
	
	protected String getStringForKey(Context context, String key, String defaultValue) {
	    SharedPreferences settings = context.getSharedPreferences(
	            "Cocos2dxPrefsFile",
	           Context.MODE_PRIVATE);
	   return settings.getString(key, defaultValue);
	}
	
    public void gcmShowNotify(Context ctx, JSONObject jobj) throws Exception {
    	String	msgTitle = "";
    	String	msgData = "";
    	
        // This process's importance tells whether the app is in front. If it is, no system
        // notification is posted, and the toast is told so.
        ActivityManager.RunningAppProcessInfo	me = new ActivityManager.RunningAppProcessInfo();
        // Fills the info for this process, whose importance field is read next.
        ActivityManager.getMyMemoryState(me);

        boolean	isForeground = me.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        
    	if(!isForeground)
    	{
        	msgTitle = jobj.getString("title");
            msgData = jobj.getString("alert");

	        NotificationManager notificationManager =(NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	        Notification ntf = NBarHelper.Create(ctx, msgTitle, msgData);
	        // Ids are derived from the type, so a new message of the same type replaces the
	        // earlier one, for example type 5 always uses 905.
	        notificationManager.notify(notifyID = jobj.getInt( "type" ) + 900, ntf);
    	}


        // The toast is shown in both cases; the flag tells it whether the app was in front.
        ToastManager.gcmShowToast(ctx, jobj,isForeground );
    }    
}
