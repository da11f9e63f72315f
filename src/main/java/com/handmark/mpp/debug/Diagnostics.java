package com.handmark.mpp.debug;

import android.util.Log;

/**
 * Logging gate over android.util.Log. The static calls always log; isEnabled tells callers whether
 * the extra logging they guard (at any level) is switched on, which the app does from R.string.log.
 */
public class Diagnostics {
    private static final Diagnostics _SingleInstance = new Diagnostics();
    private boolean mEnabled = false;

    public static Diagnostics getInstance() {
        return _SingleInstance;
    }

    public boolean isEnabled(int level) {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public static void d(String tag, String msg) { Log.d(tag, String.valueOf(msg)); }
    public static void i(String tag, String msg) { Log.i(tag, String.valueOf(msg)); }
    public static void v(String tag, String msg) { Log.v(tag, String.valueOf(msg)); }
    public static void w(String tag, String msg) { Log.w(tag, String.valueOf(msg)); }
    public static void w(String tag, Throwable t) { Log.w(tag, t); }
    public static void e(String tag, String msg) { Log.e(tag, String.valueOf(msg)); }
    public static void e(String tag, Throwable t) { Log.e(tag, String.valueOf(t), t); }
}
