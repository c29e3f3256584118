/*
 * Posts progress-dialog requests to a Handler, so callers on any thread can show, hide or update
 * the dialogs. ProgressManager then carries them out in posting order on that handler's thread,
 * using the stored Activity. Init must be called before any other method.
 */
package util.progress;

import android.app.Activity;
import android.os.Handler;

public class ProgressJNI  {

	private static Handler mainHandler;
	private static Activity mainActivity;
	
    /**
     * 初期処理.
     */
    public static void Init(Activity pActivity, Handler pHandler) {
        mainHandler = pHandler;
        mainActivity = pActivity;
    }

    public static void showProgressWheel(){
    	mainHandler.post(new Runnable(){
    		@Override
    		public void run(){
    			ProgressManager.showProgressWheel(mainActivity);
    		}
    	});
    }

    public static void hideProgressWheel(){
    	mainHandler.post(new Runnable(){
    		@Override
    		public void run(){
    			ProgressManager.hideProgressWheel();
    		}
    	});
    }

    public static void showProgressBar(){
    	mainHandler.post(new Runnable(){
    		@Override
    		public void run(){
    			ProgressManager.showProgressBar(mainActivity);
    		}
    	});
    }

    public static void hideProgressBar(){
    	mainHandler.post(new Runnable(){
    		@Override
    		public void run(){
    			ProgressManager.hideProgressBar();
    		}
    	});
    }

    /**
     * Being final lets the Runnable capture the value passed at call time.
     */
    public static void setProgressBarPercentage(final int percentage){
    	mainHandler.post(new Runnable(){
    		@Override
    		public void run(){
    			ProgressManager.setProgressBarPercentage(percentage);
    		}
    	});
    }
    
}
