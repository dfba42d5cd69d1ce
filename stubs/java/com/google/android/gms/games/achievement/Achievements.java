/* Stand-in for the Google Play services sign-in client (not served by any registry here): only the members the app calls. */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps each id's increments and unlocks in memory, so load() answers with their states. */
public class Achievements {
	public static final String ACTION_VIEW = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

	public final Map<String, Integer> steps = new LinkedHashMap<String, Integer>();
	public final Map<String, Boolean> unlocked = new LinkedHashMap<String, Boolean>();

	public static class LoadAchievementsResult {
		private final Status status;
		private final AchievementBuffer achievements;

		LoadAchievementsResult(Status status, AchievementBuffer achievements) {
			this.status = status;
			this.achievements = achievements;
		}

		public Status getStatus() {
			return status;
		}

		public AchievementBuffer getAchievements() {
			return achievements;
		}

		public void release() {
		}
	}

	/**
	 * forceReload is ignored and only ids passed to increment or unlock are listed; the real
	 * service lists all the game's achievements.
	 */
	public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
		if (!client.isConnected()) {
			return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(new Status(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED), null));
		}
		List<Achievement> list = new ArrayList<Achievement>();
		for (String id : unlocked.keySet()) {
			list.add(new Achievement(id, unlocked.get(id) ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED, steps.containsKey(id) ? Achievement.TYPE_INCREMENTAL : Achievement.TYPE_STANDARD, steps.containsKey(id) ? steps.get(id) : 0));
		}
		return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(new Status(GamesStatusCodes.STATUS_OK), new AchievementBuffer(list)));
	}

	public synchronized void increment(GoogleApiClient client, String id, int numSteps) {
		if (!client.isConnected()) return;
		// Steps never unlock the id here, unlike the real service once the total is reached.
		steps.put(id, (steps.containsKey(id) ? steps.get(id) : 0) + numSteps);
		if (!unlocked.containsKey(id)) unlocked.put(id, false);
	}

	public synchronized void unlock(GoogleApiClient client, String id) {
		if (client.isConnected()) unlocked.put(id, true);
	}

	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent(ACTION_VIEW);
	}
}
