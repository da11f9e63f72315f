// Stand-in for the crash-reporting SDK, which cannot be had here: it logs the registration.
package com.dynamixsoftware;

import android.content.Context;
import android.util.Log;

public class ErrorAgent {
    public static void register(Context context, long appId) {
        Log.d("ErrorAgent", "register " + appId);
    }
}
