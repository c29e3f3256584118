/*
 * Asks Play Core's ReviewManager for an in-app review flow and, if that request succeeds, launches
 * the flow on the activity stored by Init, which must be called first.
 */
package gamecenter.jni;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

public class ReviewJNI
{
    static final String TAG = "ReviewJNI";
    private static Handler mainHandler;
    private static Activity mainActivity;

    public static void Init(Activity mainActivity, Handler mainHandler)
    {
        ReviewJNI.mainHandler = mainHandler;
        ReviewJNI.mainActivity = mainActivity;
    }

    /**
     * Both steps are asynchronous, so this returns before any dialog appears. A failed request is
     * only logged. The launch result is ignored, because the flow does not report whether the user
     * actually left a review.
     */
    static public void showReview() {
        ReviewManager manager = ReviewManagerFactory.create(mainActivity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if(task.isSuccessful()){
                ReviewInfo reviewInfo = task.getResult();
                Log.d(TAG, "Review On");
                Task<Void> flow = manager.launchReviewFlow(mainActivity, reviewInfo);
                flow.addOnCompleteListener(task2 -> {});
            }else{
                Log.d(TAG, "Error Review");
            }
        });
    }
}
