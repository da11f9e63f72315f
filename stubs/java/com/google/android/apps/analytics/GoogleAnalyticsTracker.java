// Stand-in for the Google Analytics SDK, which cannot be had here: it logs what it is given.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";
    private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() { return sInstance; }
    public void startNewSession(String accountId, Context context) { Log.d(TAG, "start session " + accountId); }
    public void setReferrer(String referrer) { Log.d(TAG, "referrer " + referrer); }
    public void trackPageView(String page) { Log.d(TAG, "page view " + page); }
    public void dispatch() { Log.d(TAG, "dispatch"); }
    public void stopSession() { Log.d(TAG, "stop session"); }
}
