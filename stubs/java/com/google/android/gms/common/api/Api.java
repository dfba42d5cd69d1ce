/* Stand-in for the Google Play services sign-in client (not served by any registry here): only the members the app calls. */
package com.google.android.gms.common.api;

public final class Api {
	public final String name;

	public Api(String name) {
		this.name = name;
	}
}
