// Stand-in for the ad SDK's interstitials (com.cysario.adlib), which cannot be had here: it shows none.
package com.cysario.adlib;

import android.app.Activity;
import android.util.Log;

public class AdInterstitial {
    public static void onLaunch(Activity activity, String placementId) {
        Log.d("AdInterstitial", "onLaunch " + activity);
    }

    public static void onScreenChange(Activity activity, String placementId) {
        Log.d("AdInterstitial", "onScreenChange " + activity);
    }
}
