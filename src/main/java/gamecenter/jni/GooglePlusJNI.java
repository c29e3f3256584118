/*
 * Static bridge between native game code and Google Play Games sign-in, achievements and
 * leaderboards. Init stores the activity, handler and API client in static fields that the other
 * methods read, so it must run first. Most calls post a Runnable to that handler, so the client
 * work runs on the handler's thread rather than the caller's. Results go back through success or
 * fail, which wrap a payload in a JSON string and pass it to the native nativeComplete method. The
 * activity must forward onActivityResult for the resolution and reconnect request codes to take
 * effect.
 */
package gamecenter.jni;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import net.galrinia.iloveburger.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlusJNI {

	private static GoogleApiClient mGoogleApiClient;

	private static Handler mainHandler;
	private static Activity mainActivity;

	/**
	 * These request codes are passed to startActivityForResult. onActivityResult tells the screens
	 * apart by these values, so they must stay distinct.
	 */
	public static final int	REQUEST_CODE_LEADERBOARDS	= 20201;
	public static final int REQUEST_CODE_ACHIEVEMENT	= 20202;
	public static final int REQUEST_CODE_RESOLVE_ERR 	= 9000;
	/**
	 * Indexed by the nType argument of unAchievements, so the entry order matters: 0 to 9 are
	 * level, 10 to 19 purify, 20 to 29 fame, 30 to 33 shop extend and 34 to 37 farm extend. For
	 * example, nType 10 unlocks the purify 100 achievement.
	 */
	public static final int[] AchievmentType				= { 	R.string.achievement_level_5_achievement, 
																R.string.achievement_level_10_achievement, 
																R.string.achievement_level_15_achievement, 
																R.string.achievement_level_20_achievement, 
																R.string.achievement_level_25_achievement, 
																R.string.achievement_level_30_achievement, 
																R.string.achievement_level_35_achievement, 
																R.string.achievement_level_40_achievement, 
																R.string.achievement_level_45_achievement, 
																R.string.achievement_level_50_achievement, 
																R.string.achievement_purify_100_achievement,
																R.string.achievement_purify_200_achievement,
																R.string.achievement_purify_300_achievement,
																R.string.achievement_purify_400_achievement,
																R.string.achievement_purify_500_achievement,
																R.string.achievement_purify_600_achievement,
																R.string.achievement_purify_700_achievement,
																R.string.achievement_purify_800_achievement,
																R.string.achievement_purify_900_achievement,
																R.string.achievement_purify_1000_achievement,
																R.string.achievement_fame_100_achievement, 
																R.string.achievement_fame_200_achievement, 
																R.string.achievement_fame_300_achievement, 
																R.string.achievement_fame_400_achievement, 
																R.string.achievement_fame_500_achievement, 
																R.string.achievement_fame_600_achievement, 
																R.string.achievement_fame_700_achievement, 
																R.string.achievement_fame_800_achievement, 
																R.string.achievement_fame_900_achievement, 
																R.string.achievement_fame_1000_achievement,
																R.string.achievement_shop_extend_2_achievement,
																R.string.achievement_shop_extend_3_achievement,
																R.string.achievement_shop_extend_4_achievement,
																R.string.achievement_shop_extend_5_achievement,
																R.string.achievement_farm_extend_2_achievement,
																R.string.achievement_farm_extend_3_achievement,
																R.string.achievement_farm_extend_4_achievement,
																R.string.achievement_farm_extend_5_achievement	};	

	public static final int[] leaderBoardType = {	R.string.leaderboard_level,
													R.string.leaderboard_fame,
													R.string.leaderboard_purify };


	/**
	 * Must be called before any other method. Nothing here checks that the stored references are
	 * non-null.
	 */
	public static void Init(Activity activity, Handler handler, GoogleApiClient googleApiClient)
	{
		mainHandler = handler;
		mainActivity = activity;
		mGoogleApiClient = googleApiClient;
	}

	public static void getProfileInformation() {
		try {
			// Any exception from the profile lookup is caught and printed. When there is no
			// current person, nothing is sent to native code at all.
			if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
				Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
				String personID = currentPerson.getId();

				JSONObject data = new JSONObject();
				try {
					// The result reaches native code as {"status":1,"data":{"type":1,"id":...}}.
					data.put("type", GoogleType.GoogleLoginType);
					data.put("id", personID);
					success(data);
				} catch ( JSONException e ) {
					e.printStackTrace();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void signInWithGplus() {
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// When the client is not yet connected, this only starts the connection and sends
				// no result. When it is already connected, the profile is reported right away.
				if (!mGoogleApiClient.isConnected()) {
					mGoogleApiClient.connect();
				} else {
					getProfileInformation();
				}
			}
		});
	}

	public static void signOutFromGplus() {
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (mGoogleApiClient.isConnected()) {
					Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
					Games.signOut(mGoogleApiClient);
					mGoogleApiClient.disconnect();
				} 

				// The logout result is sent whether or not the client was connected, so native
				// code always gets a reply.
				JSONObject data = new JSONObject();
				try{
					data.put("type", GoogleType.GoogleLogOutType);
					success(data);	
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
	}


	public static void submitScore(final int score) 
	{
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// Scores are dropped silently while the client is disconnected, and every score
				// goes to the level leaderboard resource.
				if (mGoogleApiClient.isConnected()) {
					Games.Leaderboards.submitScore(mGoogleApiClient, mainActivity.getString(R.string.leaderboard_level), score);
				}
			}
		});
	}

	public static void unAchievements(final int nType)
	{
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {

				if ( mGoogleApiClient.isConnected() ) {
					// An nType outside 0 to 37 throws ArrayIndexOutOfBoundsException inside the
					// posted Runnable, on the handler's thread rather than the caller's.
					Games.Achievements.unlock(mGoogleApiClient, mainActivity.getString( AchievmentType[nType] ) );
				}
			}
		});
	}
		
	public static void achievementsActivity() 
	{
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// While the client is disconnected, the screen is not shown. Instead a sign-in is
				// queued, because signInWithGplus posts its own Runnable.
				if (mGoogleApiClient.isConnected()) {
					mainActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), REQUEST_CODE_ACHIEVEMENT);
				} else {
					signInWithGplus();
				}
			}
		});
	}


	public static void leaderboardsActivity() 
	{
		mainHandler.post(new Runnable() {
			
			@Override
			public void run()
			{
				if ( mGoogleApiClient.isConnected() )
				{
					mainActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, mainActivity.getString(R.string.leaderboard_level)), REQUEST_CODE_LEADERBOARDS);
				}
				else
				{
					signInWithGplus();
				}
			}
		});
	}
	
	public static void checkGoogleLogin()
	{
		mainHandler.post(new Runnable() {
			
			@Override
			public void run()
			{
				// Both branches send a check result, so every call produces
				// {"status":1,"data":{"type":4,"isLogin":...}}.
				if ( mGoogleApiClient.isConnected() )
				{
					JSONObject data = new JSONObject();
					try{
						data.put("type", GoogleType.GoogleLoginCheck);
						data.put("isLogin", true);
						success(data);	
					}
					catch( JSONException e ){
						e.printStackTrace();
					}
				}
				else
				{
					JSONObject data = new JSONObject();
					try{
						data.put("type", GoogleType.GoogleLoginCheck);
						data.put("isLogin", false);
						success(data);	
					}
					catch( JSONException e ){
						e.printStackTrace();
					}
				}
			}
		});
	}

	public static void revokeGplusAccess() {

		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// The revoke runs only while connected. Its callback discards the status, so
				// native code gets no result from this method either way.
				if (mGoogleApiClient.isConnected()) {
					Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
					Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient)
					.setResultCallback(new ResultCallback<Status>() {
						@Override
						public void onResult(Status status) {
						}
					});

			    }

			}
		});
	}



	/**
	 * Runs on the caller's thread, not through the handler. RESULT_RECONNECT_REQUIRED from either
	 * the leaderboard or the achievements screen disconnects the client, so later calls see it as
	 * disconnected.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (resultCode ==  GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED && requestCode == REQUEST_CODE_LEADERBOARDS)
		{
			mGoogleApiClient.disconnect();
		}	
		else if ( resultCode ==  GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED && requestCode == REQUEST_CODE_ACHIEVEMENT )
		{
			mGoogleApiClient.disconnect();
		}


		if ( requestCode == REQUEST_CODE_RESOLVE_ERR)
		{
			Log.d( "GOOGLE", "resultCode = " + resultCode );
			
			// RESULT_OK retries sign-in, RESULT_CANCELED reports a cancel with type 3, and any
			// other code sends {"status":0} through fail.
			if(resultCode == Activity.RESULT_OK)
				signInWithGplus();
			else if(resultCode == Activity.RESULT_CANCELED)
			{				
				JSONObject jdata = new JSONObject();
				try{
					jdata.put("type", GoogleType.GoogleLoginCancel);
					success(jdata);		
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
				fail();
		}
	
	}

	/**
	 * Wraps the payload as {"status":1,"data":payload}. If a JSONException occurs, it is printed
	 * and nothing is sent.
	 */
	private static void success( JSONObject data )
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("status", 1);
			json.put("data", data);
			
			nativeComplete(json.toString());
		} catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends only {"status":0}, with no data object, so native code cannot tell why the attempt
	 * failed.
	 */
	private static void fail()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("status", 0);
			
			nativeComplete(json.toString());
		} catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Implemented in native code. It is the single channel through which every result leaves this
	 * class.
	 */
	public static native void nativeComplete(String str);
}
