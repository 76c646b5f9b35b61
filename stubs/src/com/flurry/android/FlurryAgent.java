// Stand-in for the Flurry analytics SDK, which no registry serves: it only logs the events the
// app reports.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	public static void onEvent(String eventId, Map<String, String> parameters) {
		Log.i("FlurryAgent", eventId + " " + parameters);
	}
}
