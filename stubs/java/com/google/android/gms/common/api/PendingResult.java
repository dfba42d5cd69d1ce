/* Stand-in for the Google Play services sign-in client (not served by any registry here): only the members the app calls. */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/** The local service answers at once, so a result is ready when it is handed out. */
public class PendingResult<R> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	/**
	 * Ignores the timeout and returns at once.
	 */
	public R await(long time, TimeUnit unit) {
		return result;
	}
}
