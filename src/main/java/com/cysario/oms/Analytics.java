/*
 * Starts an analytics session for an activity only when a non-empty analytics key is stored in the
 * OMS preferences, ends it under the same check, and reports OMS events with the event's id and
 * message id as parameters.
 */
package com.cysario.oms;

import android.app.Activity;
import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

/**
 * OMS events for the analytics SDK, under the Flurry key the app stored.
 */
public class Analytics {
	public static void onStart(Activity activity) {
		String key = Prefs.getPref(activity, "pref_flurry_key", null);
		if (key != null && key.length() > 0)
			FlurryAgent.onStartSession(activity, key);
	}

	public static void onStop(Activity activity) {
		String key = Prefs.getPref(activity, "pref_flurry_key", null);
		if (key != null && key.length() > 0)
			FlurryAgent.onEndSession(activity);
	}

	public static void logEvent(Context context, String event, String id, String messageId) {
		HashMap<String, String> params = new HashMap<String, String>();
		// The parameters go in as given, so a null id or message id is carried as a null value.
		params.put("id", id);
		params.put("messageId", messageId);
		FlurryAgent.onEvent(event, params);
	}
}
