/*
 * Exercises GooglePlusJNI through a set-up AppActivity. Every answer to native code arrives as
 * JSON in a nativeComplete call, read once the main looper is idle. Whether a "com.google" account
 * exists in the shadow AccountManager decides whether sign-in finishes at once or first starts a
 * resolution screen under REQUEST_CODE_RESOLVE_ERR. The result of that screen comes back through
 * AppActivity.onActivityResult.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import gamecenter.jni.GooglePlusJNI;

/** Google sign-in, sign-out, login check, revoke, leaderboard and achievements. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayGamesTest {

	/**
	 * Answer type 1 is a finished sign-in, with the account name as id.
	 */
	private static final String SIGNED_IN = "{\"status\":1,\"data\":{\"type\":1,\"id\":\"chef@example.com\"}}";

	private AppActivity activity;
	private ShadowActivity screen;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		screen = shadowOf(activity);
		NativeCalls.calls.clear();
	}

	/**
	 * Once this account exists, sign-in finishes without a resolution screen.
	 */
	private void addAccount() {
		shadowOf(AccountManager.get(activity)).addAccount(new Account("chef@example.com", "com.google"));
	}

	/** What native code was told last, once the main thread has done its work. */
	private String lastAnswer() {
		ShadowLooper.idleMainLooper();
		List<Object[]> answers = NativeCalls.of("nativeComplete");
		// The second argument of the latest nativeComplete call, or null when none has been made.
		return answers.isEmpty() ? null : (String) answers.get(answers.size() - 1)[1];
	}

	private boolean isLoggedIn() {
		// The login check answers type 4 and carries an isLogin flag.
		GooglePlusJNI.checkGoogleLogin();
		String answer = lastAnswer();
		assertTrue(answer, answer.startsWith("{\"status\":1,\"data\":{\"type\":4,"));
		return answer.contains("\"isLogin\":true");
	}

	@Test
	public void signInWithAnAccountAnswersItsId() {
		addAccount();
		GooglePlusJNI.signInWithGplus();
		assertEquals(SIGNED_IN, lastAnswer());
		assertTrue(isLoggedIn());
	}

	@Test
	public void withoutAnAccountTheResolutionAnswersByItsResult() {
		// Without an account, sign-in starts an intent sender and says nothing to native code
		// until its result arrives.
		GooglePlusJNI.signInWithGplus();
		ShadowLooper.idleMainLooper();
		assertEquals(GooglePlusJNI.REQUEST_CODE_RESOLVE_ERR, screen.getLastIntentSenderRequest().requestCode);
		assertNull(lastAnswer());

		// A cancelled result answers type 3, any other non-OK result answers status 0, and OK with
		// an account present completes sign-in.
		screen.callOnActivityResult(GooglePlusJNI.REQUEST_CODE_RESOLVE_ERR, Activity.RESULT_CANCELED, null);
		assertEquals("{\"status\":1,\"data\":{\"type\":3}}", lastAnswer());

		screen.callOnActivityResult(GooglePlusJNI.REQUEST_CODE_RESOLVE_ERR, Activity.RESULT_FIRST_USER, null);
		assertEquals("{\"status\":0}", lastAnswer());

		addAccount();
		screen.callOnActivityResult(GooglePlusJNI.REQUEST_CODE_RESOLVE_ERR, Activity.RESULT_OK, null);
		assertEquals(SIGNED_IN, lastAnswer());
	}

	@Test
	public void signOutAndRevokeLeaveThePlayerSignedOut() {
		assertEquals(false, isLoggedIn());
		addAccount();
		GooglePlusJNI.signInWithGplus();
		ShadowLooper.idleMainLooper();

		// Sign-out answers type 2. Revoke is checked only through the login check.
		GooglePlusJNI.signOutFromGplus();
		assertEquals("{\"status\":1,\"data\":{\"type\":2}}", lastAnswer());
		assertEquals(false, isLoggedIn());

		GooglePlusJNI.signInWithGplus();
		ShadowLooper.idleMainLooper();
		assertTrue(isLoggedIn());
		GooglePlusJNI.revokeGplusAccess();
		assertEquals(false, isLoggedIn());
	}

	@Test
	public void scoresAndAchievementsShowOnTheirScreens() {
		// Not signed in: the screens start sign-in instead.
		GooglePlusJNI.leaderboardsActivity();
		ShadowLooper.idleMainLooper();
		// Before sign-in, the leaderboard request starts the resolution screen instead.
		assertEquals(GooglePlusJNI.REQUEST_CODE_RESOLVE_ERR, screen.getNextStartedActivityForResult().requestCode);

		addAccount();
		GooglePlusJNI.signInWithGplus();
		// The leaderboard intent carries leaderboard id "leaderboard_level" and the submitted
		// score 1200.
		GooglePlusJNI.submitScore(1200);
		GooglePlusJNI.leaderboardsActivity();
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult board = screen.getNextStartedActivityForResult();
		assertEquals(GooglePlusJNI.REQUEST_CODE_LEADERBOARDS, board.requestCode);
		assertEquals("leaderboard_level", board.intent.getStringExtra(Games.EXTRA_LEADERBOARD_ID));
		assertEquals(1200L, board.intent.getLongExtra(Games.EXTRA_SCORE, 0));

		// unAchievements(10) leads to the one achievement id listed in the achievements intent.
		GooglePlusJNI.unAchievements(10);
		GooglePlusJNI.achievementsActivity();
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult achievements = screen.getNextStartedActivityForResult();
		assertEquals(GooglePlusJNI.REQUEST_CODE_ACHIEVEMENT, achievements.requestCode);
		assertEquals(List.of("achievement_purify_100_achievement"),
				achievements.intent.getStringArrayListExtra(Games.EXTRA_ACHIEVEMENT_IDS));

		// A reconnect-required result from either games screen signs the player out.
		for (int requestCode : new int[] {GooglePlusJNI.REQUEST_CODE_ACHIEVEMENT, GooglePlusJNI.REQUEST_CODE_LEADERBOARDS}) {
			GooglePlusJNI.signInWithGplus();
			ShadowLooper.idleMainLooper();
			assertTrue(isLoggedIn());
			screen.callOnActivityResult(requestCode, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
			assertEquals(false, isLoggedIn());
		}
	}
}
