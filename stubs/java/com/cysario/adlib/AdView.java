// Stand-in for the ad SDK's banner view (com.cysario.adlib), which cannot be had here. It serves no
// ads: it shows a plain placeholder and reports a request and a received "ad" to its listener, so
// the app's ad-slot code runs.
package com.cysario.adlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import java.util.HashMap;

public class AdView extends TextView {
    private static final String TAG = "AdView";

    public interface AdViewListener {
        boolean onAdClicked(AdView adview, String url);

        void onAdRequested(AdView adview);

        void onAdReceived(AdView adview);

        void onAdRequestFailed(AdView adview, int errorCode, String errorText);

        void onSetTargetParams(AdView adview, HashMap<String, String> params);
    }

    private AdViewListener mListener;
    private String mPlacementId;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public static void enableDiagnostics() { Log.d(TAG, "diagnostics on"); }
    public static void disableDiagnostics() { Log.d(TAG, "diagnostics off"); }
    public static void setProductInfo(Context context, String product) { Log.d(TAG, "product " + product); }
    public static void startActivity(Activity activity) { Log.d(TAG, "start " + activity); }
    public static void stopActivity(Activity activity) { Log.d(TAG, "stop " + activity); }

    public void setListener(AdViewListener listener) { mListener = listener; }
    public void setPlacementId(String placementId) { mPlacementId = placementId; }
    public void resume() {}
    public void pause() {}
    public void destroy() { mListener = null; }
    public boolean isFullScreen() { return false; }

    public void requestNewAd() {
        Log.d(TAG, "requestNewAd " + mPlacementId);
        if (mListener == null)
            return;
        mListener.onSetTargetParams(this, new HashMap<String, String>());
        mListener.onAdRequested(this);
        mListener.onAdReceived(this);
    }
}
