/* Stand-in for the Google Play services sign-in client (not served by any registry here): only the members the app calls. */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

/** Counts each event id's increments in memory. */
public class Events {
	public final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();

	public synchronized void increment(GoogleApiClient client, String eventId, int incrementAmount) {
		if (client.isConnected()) counts.put(eventId, (counts.containsKey(eventId) ? counts.get(eventId) : 0) + incrementAmount);
	}
}
