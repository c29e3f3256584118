/*
 * Builds custom toasts from inflated layouts, with a green title and a white message, placed near
 * the top of the screen. Push and local JSON payloads both go through makeToast. It uses the plain
 * layout when checkTopActivity is true and the icon layout otherwise. showToast reuses one shared
 * Toast and swaps its text. Achievement toasts choose a star image from the level.
 */
package util.toast;

import android.content.Context;
import android.graphics.Color;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.galrinia.iloveburger.R;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;

import util.c2dm.PushJNI;

public class ToastManager {
	public static Toast mToast; 

	/**
	 * Reads title, msg_title, alert and type. If any key is missing, the JSONObject getters throw
	 * before anything is shown, and the exception propagates to the caller.
	 */
	public static void gcmShowToast(Context pContext, JSONObject jsonObject, Boolean checkTopActivity) throws Exception{
		String sendTitle = jsonObject.getString("title");
	        String sendMsgTitle = jsonObject.getString("msg_title");
	        String sendMessage = jsonObject.getString("alert");
	        int sendType = jsonObject.getInt("type");
	    	
	        PowerManager pm = (PowerManager)pContext.getSystemService(Context.POWER_SERVICE); 
	        boolean screenOn = pm.isScreenOn(); 
	        // The payload goes to PushJNI only when AppActivity.FLAG is set and the screen is on.
	        // The toast below is built and shown in every case.
	        if(AppActivity.FLAG && screenOn){
	        	PushJNI.pushData(jsonObject);
	        }
	    	
	    	Toast toast;
			// True pairs msg_title with the plain layout, and false pairs title with the icon
			// layout.
			if(checkTopActivity){
				toast = makeToast(pContext, sendMsgTitle, sendMessage,true);
			} else {
				toast = makeToast(pContext, sendTitle, sendMessage,false); 
			}
			// type 9: kill the process a few seconds after the toast is shown
			if(sendType == 9){
				new Thread(new Runnable() {     
					//run()在新的線程中運行     
					public void run() {             
						try {              
							//線程等待     
							Thread.sleep(4000);  
						} catch (InterruptedException e) {              
							e.printStackTrace();        
						} 
						// This runs on the background thread after about four seconds. An
						// interrupt only prints the trace, and execution still reaches this FLAG
						// check.
						if(AppActivity.FLAG){
							android.os.Process.killProcess(android.os.Process.myPid()); 
						} 
					}     
				}).start(); 
			}
			// show is called right after the thread starts, so the toast is queued while the delay
			// is still running.
			toast.show();  
	}
	
	/**
	 * Same field choice and layout choice as gcmShowToast. It does not read type, forward to
	 * PushJNI or start the kill thread.
	 */
	public static void localShowToast(Context pContext, JSONObject jsonObject,Boolean checkTopActivity) throws Exception{
		String sendTitle = jsonObject.getString("title");
	        String sendMsgTitle = jsonObject.getString("msg_title");
	        String sendMessage = jsonObject.getString("alert");
	    	
	    	Toast toast;
			if(checkTopActivity){
				toast = makeToast(pContext, sendMsgTitle, sendMessage,true);
			} else {
				toast = makeToast(pContext, sendTitle, sendMessage,false); 
			}
			toast.show();  
	}
	
	/**
	 * The first call creates mToast with the plain layout. Later calls look up the title and
	 * message views inside its existing view and replace their text. This reuses one Toast and
	 * keeps the context from that first call.
	 */
	public static void showToast(Context pContext, String title , String message){
		if(mToast == null){
			mToast = makeToast(pContext, title, message,true);
			
		} else {
			View view   = mToast.getView();
			TextView ti  = view.findViewById(R.id.Toast_Title);
			TextView mes = view.findViewById(R.id.Toast_Message);
			ti.setText(title);
			mes.setText(message);
		}
		mToast.show();
	
	}
	
	public static void showAchievementToast(Context pContext, String title , String message,int achievementLevel){
		Toast toast = makeAchievementToast(pContext, title, message,achievementLevel);
		toast.show();
	
	}
	
	/**
	 * Both layout variants must contain Toast_Layout, Toast_Title and Toast_Message. Toast_Icon is
	 * looked up only in the icon variant.
	 */
	private static Toast makeToast(Context pContext, String title , String message, Boolean isTopActivity){
		LayoutInflater inflater = (LayoutInflater)pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout;
	    if(isTopActivity){
	        layout  = inflater.inflate(R.layout.toastview, null);
	    } else {
	        layout  = inflater.inflate(R.layout.toastview_icon, null);
	    }
		LinearLayout toastLayout = layout.findViewById(R.id.Toast_Layout);

       if(!isTopActivity){
            ImageView image = layout.findViewById(R.id.Toast_Icon);
            image.setImageResource(R.drawable.icon);
       }

		TextView ti  = layout.findViewById(R.id.Toast_Title);
		ti.setTextColor(Color.GREEN);
		ti.setText(title);
		TextView mes = layout.findViewById(R.id.Toast_Message);
		mes.setTextColor(Color.WHITE);
		mes.setText(message);

		// setView replaces the placeholder text from makeText with the inflated Toast_Layout view.
		// The gravity centres the toast horizontally, offset 24 pixels from the top.
		Toast toast = Toast.makeText(pContext, "Toast", Toast.LENGTH_SHORT);
		toast.setView(toastLayout);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,0,24);
	    return toast; 
	}
	
	
	private static Toast makeAchievementToast(Context pContext,String title , String message,int achievementLevel){
		LayoutInflater inflater = (LayoutInflater)pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout  = inflater.inflate(R.layout.toastview_achievement, null);
		LinearLayout toastLayout = layout.findViewById(R.id.Toast_Layout);
		ImageView achievementIcon = layout.findViewById(R.id.Toast_Achievement);
		
		int imageResId = R.drawable.star_1;
		// Levels 2 to 5 select the matching star image. Any other value, such as 0, 1, -3 or 7,
		// falls through to star_1.
		switch (achievementLevel) {
		case 2:
			imageResId = R.drawable.star_2;
			break;
		case 3:
			imageResId = R.drawable.star_3;
			break;
		case 4:
			imageResId = R.drawable.star_4;
			break;
		case 5:
			imageResId = R.drawable.star_5;
			break;

		default:
			imageResId = R.drawable.star_1;
			break;
		}
		achievementIcon.setImageResource(imageResId);
		
		TextView ti  = layout.findViewById(R.id.Toast_Title);
		ti.setText(title);
		ti.setTextColor(Color.GREEN);
		TextView mes = layout.findViewById(R.id.Toast_Message);
		mes.setText(message);
		mes.setTextColor(Color.WHITE);
		
		Toast toast = Toast.makeText(pContext, "Toast", Toast.LENGTH_SHORT);
		toast.setView(toastLayout);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,0,24);
		return toast; 
	}

}
