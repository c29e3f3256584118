/*
 * Stand-in for Google Play Games (leaderboards, achievements, sign-out), which needs Google Play.
 * Scores and achievements are kept by the GoogleApiClient stand-in; the two screens are intents
 * that carry them.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

public final class Games {

	public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
	public static final String EXTRA_LEADERBOARD_ID = "leaderboard_id";
	public static final String EXTRA_SCORE = "score";
	public static final String EXTRA_ACHIEVEMENT_IDS = "achievement_ids";

	public static final LeaderboardApi Leaderboards = new LeaderboardApi();
	public static final AchievementApi Achievements = new AchievementApi();

	public static void signOut(GoogleApiClient client) {
		client.disconnect();
	}

	public static final class LeaderboardApi {
		/** Keeps the best score per leaderboard. */
		public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			// Keeps the larger score even on a leaderboard where lower is better, unlike Play
			// Games, where the leaderboard's own score order decides which score is best.
			client.bestScores.merge(leaderboardId, score, Math::max);
		}

		public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			Intent intent = new Intent(ACTION_SHOW_LEADERBOARD);
			intent.putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
			Long best = client.bestScores.get(leaderboardId);
			if (best != null) intent.putExtra(EXTRA_SCORE, best.longValue());
			return intent;
		}
	}

	public static final class AchievementApi {
		public void unlock(GoogleApiClient client, String achievementId) {
			client.unlockedAchievements.add(achievementId);
		}

		public Intent getAchievementsIntent(GoogleApiClient client) {
			Intent intent = new Intent(ACTION_SHOW_ACHIEVEMENTS);
			intent.putStringArrayListExtra(EXTRA_ACHIEVEMENT_IDS, new ArrayList<>(client.unlockedAchievements));
			return intent;
		}
	}
}
