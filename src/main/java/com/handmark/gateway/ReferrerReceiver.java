/*
 * Handles the store's install-referrer broadcast. It saves the raw referrer and its five utm
 * values in the app's shared preferences in one commit, then runs InstallReferrerAppia on a new
 * thread. The static getters read those saved values back.
 */
package com.handmark.gateway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.server.InstallReferrerAppia;

/**
 * Keeps the install referrer the store broadcasts: its utm_* values, read by EventLog, and the raw
 * string that AppSettings.getReferrer reads; then hands the referrer to InstallReferrerAppia.
 */
public class ReferrerReceiver extends BroadcastReceiver {
    private static final String[] UTM = { "utm_campaign", "utm_content", "utm_medium", "utm_source", "utm_term" };

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        // Other broadcasts, and a broadcast with no referrer, change nothing.
        if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) || referrer == null)
            return;
        // The "?" prefix makes the referrer parse as a query string. For example,
        // utm_source=a&utm_term=b gives utm_source "a", utm_term "b" and empty values for the
        // other three.
        Uri parsed = Uri.parse("?" + referrer);
        SharedPreferences.Editor editor = AppSettings.getSharedPreferences(context).edit();
        editor.putString("referrer", referrer);
        for (String key : UTM) {
            String value = parsed.getQueryParameter(key);
            // Absent keys are written as empty, so values from an earlier referrer do not linger.
            editor.putString(key, value == null ? "" : value);
        }
        editor.commit();
        // Started only after the commit, and off the receiver's thread.
        new Thread(new InstallReferrerAppia(referrer)).start();
    }

    private static String get(Context context, String key) {
        // Each getter returns an empty string until a referrer has been received.
        return AppSettings.getSharedPreferences(context).getString(key, "");
    }

    public static String getCampaign(Context context) { return get(context, "utm_campaign"); }
    public static String getContent(Context context) { return get(context, "utm_content"); }
    public static String getMedium(Context context) { return get(context, "utm_medium"); }
    public static String getSource(Context context) { return get(context, "utm_source"); }
    public static String getTerm(Context context) { return get(context, "utm_term"); }
}
