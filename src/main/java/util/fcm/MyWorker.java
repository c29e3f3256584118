package util.fcm;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * The job that a push schedules: it logs and succeeds.
 */
public class MyWorker extends Worker {

	private static final String TAG = "MyWorker";

	public MyWorker(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@Override
	public Result doWork() {
		Log.d(TAG, "Performing long running task in scheduled job");
		return Result.success();
	}
}
