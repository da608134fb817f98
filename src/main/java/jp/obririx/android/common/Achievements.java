/*
 * Wraps Google Play Games achievement calls so that each one acts only while GameHelperManager
 * reports a signed-in client, and otherwise does nothing or returns -1. unlock and increment send
 * their request and return at once. displayAcquiredAchievement opens the achievements screen.
 * getCurrentPoint loads the achievement list synchronously and reads the step count of one
 * incremental achievement.
 */
package jp.obririx.android.common;

import android.app.Activity;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import jp.obririx.GameHelperManager;

public final class Achievements {
	public static void unlock(String achievementId) {
		if (GameHelperManager.isSignedIn()) {
			Games.Achievements.unlock(GameHelperManager.getApiClient(), achievementId);
		}
	}
	public static void increment(String achievementId, int point) {
		if (GameHelperManager.isSignedIn()) {
			Games.Achievements.increment(GameHelperManager.getApiClient(), achievementId, point);
		}
	}
	public static void displayAcquiredAchievement(Activity activity) {
		if (GameHelperManager.isSignedIn()) {
			// The result for this code comes back to the activity's onActivityResult, so it must
			// not clash with other request codes that activity uses.
			final int requestCode = 4000;
			activity.startActivityForResult(Games.Achievements.getAchievementsIntent(GameHelperManager.getApiClient()), requestCode);
		}
	}
	/**
	 * Returns -1 when not signed in, when the load fails, or when no incremental achievement has
	 * this id; otherwise it returns the current step count.
	 */
	public static int getCurrentPoint(String achievementId) {
		int point = -1;
		if (!GameHelperManager.isSignedIn()) {
			return point;
		}

		// With false, the games service may answer from cached data instead of forcing a network
		// reload.
		final boolean forceReload = false;
		PendingResult<com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult> pending = Games.Achievements.load(GameHelperManager.getApiClient(), forceReload);
		// await blocks the calling thread until the load finishes, so this method should be called
		// off the UI thread.
		com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult result = pending.await();
		if (result.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK) {
			// The result is released on the failure path too, so its data is freed either way.
			result.release();
			return point;
		}

		AchievementBuffer buffer = result.getAchievements();
		for (Achievement a : buffer) {
			// A standard achievement with a matching id is skipped, so the method keeps returning
			// -1 for it.
			if (achievementId.equals(a.getAchievementId()) && a.getType() == Achievement.TYPE_INCREMENTAL) {
				//id一致＆増分型実績
				point = a.getCurrentSteps();
				break;
			}
		}

		// The buffer is closed before the result is released, once the loop is done with the
		// buffer.
		buffer.close();
		result.release();

		return point;
	}
}
