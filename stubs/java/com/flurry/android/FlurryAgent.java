// Stand-in for the Flurry analytics SDK, which cannot be had here: it logs what it is given.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void setLogEnabled(boolean enabled) {}
    /**
     * Always returns 0 here, where Flurry's SDK returns its agent version number.
     */
    public static int getAgentVersion() { return 0; }
    public static String getReleaseVersion() { return "stand-in"; }
    public static void onStartSession(Context context, String apiKey) { Log.d(TAG, "start session " + apiKey); }
    public static void onEndSession(Context context) { Log.d(TAG, "end session"); }
    public static void setUserId(String userId) { Log.d(TAG, "user " + userId); }
    public static void setCaptureUncaughtExceptions(boolean capture) {}
    public static void onEvent(String event, Map<String, String> params) { Log.d(TAG, "event " + event + " " + params); }
    public static void onPageView() { Log.d(TAG, "page view"); }
    public static void onError(String id, String message, String detail) { Log.d(TAG, "error " + id + " " + message); }
}
