/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which no
 * registry here serves. Analytics only: every call does nothing and accepts nulls.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
	}

	public static void endTimedEvent(String eventId) {
	}
}
