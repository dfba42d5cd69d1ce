/* Stand-in for the Google Play services sign-in client (not served by any registry here): only the members the app calls. */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
	private final String message;

	public ConnectionResult(String message) {
		this.message = message;
	}

	public String getErrorMessage() {
		return message;
	}

	/** The local sign-in has no screen that could resolve a failure. */
	public boolean hasResolution() {
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		// Always throws here; the real class starts the resolution activity.
		throw new IntentSender.SendIntentException(message);
	}
}
