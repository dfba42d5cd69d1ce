/* Stand-in for the Google Play services sign-in client (not served by any registry here): only the members the app calls. */
package com.google.android.gms.common.api;

public final class Scope {
	public final String uri;

	public Scope(String uri) {
		this.uri = uri;
	}
}
