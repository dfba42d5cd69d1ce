/* Stand-in for the Google Play services sign-in client (not served by any registry here): only the members the app calls. */
package com.google.android.gms.games.achievement;

public final class Achievement {
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;

	private final String id;
	private final int state;
	private final int type;
	public final int steps;

	public Achievement(String id, int state, int type, int steps) {
		this.id = id;
		this.state = state;
		this.type = type;
		this.steps = steps;
	}

	public String getAchievementId() {
		return id;
	}

	public int getState() {
		return state;
	}

	public int getType() {
		return type;
	}
}
