// Stand-in for the carrier privacy SDK, whose carrier service cannot be had here. It keeps each app
// id's permission on the device and answers through the callback (status 0 = success), and reports
// opt-in as supported so the app's opt-in screens run.
package com.pinsightmediaplus.privacy;

import android.content.Context;
import android.content.SharedPreferences;

public class PinsightPrivacyManager {
    private static final String PREFS = "privacy_stand_in";

    public static String getCarrierPrivacyUrl(Context context) { return "http://127.0.0.1/privacy.html"; }
    public static String getCarrierDesc(Context context) { return "Carrier"; }
    public static boolean isOptinSupported(Context context) { return true; }
    public static void setLogLevel(int level) {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void getPermission(Context context, String appId, PermissionType type, IprivacyCallback callback) {
        callback.getPermissionResponse(0, prefs(context).getBoolean(appId + "-" + type, false));
    }

    public static void setPermission(Context context, String appId, boolean value, PermissionType type, IprivacyCallback callback) {
        prefs(context).edit().putBoolean(appId + "-" + type, value).commit();
        callback.setPermissionResponse(0, value);
    }
}
