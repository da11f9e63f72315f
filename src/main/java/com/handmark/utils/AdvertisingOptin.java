/*
 * Wraps the PinsightPrivacyManager opt-in SDK and keeps its answer in preferences. refreshStatus
 * posts refreshRunnable, which asks the SDK for the MobileActivity permission, while optinIn and
 * optOut ask it to set that permission. Every answer reaches the shared mListener callback. A
 * success status stores the result as "1" or "0" under ads-optin-enabled, which isOptinEnabled
 * reads, and a get response broadcasts OPTIN_STATUS_CHANGED when the value changes. onIneligible
 * stores a flag that makes isOptinSupported, and so showOptin, return false, while showOptin keeps
 * its own timing state in the OptinLastShown and OptinPlus1Month preferences.
 */
package com.handmark.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.handmark.gateway.ChannelCaster;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.debug.Diagnostics;
import com.pinsightmediaplus.privacy.IprivacyCallback;
import com.pinsightmediaplus.privacy.PermissionType;
import com.pinsightmediaplus.privacy.PinsightPrivacyManager;

public class AdvertisingOptin {

	/**
	 * Intent action broadcast from getPermissionResponse; its boolean extra "status" carries the
	 * new opt-in value.
	 */
	public static final String OPTIN_STATUS_CHANGED = "com.handmark.utils.AdvertisingOptin.statuschanged";
    private static final String TAG = "AdvertisingOptin";

    public static String getCarrierPrivacyUrl(Context ctx) {
        return PinsightPrivacyManager.getCarrierPrivacyUrl(ctx);
    }

    public static String getCarrierDesc(Context ctx) {
        return PinsightPrivacyManager.getCarrierDesc(ctx);
    }

    /**
     * Both checks must pass: the SDK must report support, and no earlier onIneligible callback may
     * have stored the ineligible flag.
     */
    public static boolean isOptinSupported(Context ctx) {
        boolean bSupported = PinsightPrivacyManager.isOptinSupported(ctx);
        if (isIneligible())
            bSupported = false;
        return bSupported;
    }

    private static boolean isIneligible() {
        return Preferences.getSimplePref("ads-optin-ineligible", false);
    }

    /**
     * Returns true only while opt-in is supported and not yet enabled, and then only on the first
     * call or on the first call after the stored month marker has passed.
     */
    public static boolean showOptin(Context ctx) {
        boolean bShow = true;
        if (isOptinSupported(ctx) && !isOptinEnabled()) {
            long last_shown = Preferences.getSimplePref("OptinLastShown", (long)0);
            long new_time = System.currentTimeMillis();
            if (last_shown == 0) {
                // First time displaying
                long onemonth = new_time + (1000L*60*60*24*31);
                Preferences.setSimplePref("OptinPlus1Month", onemonth);
                Preferences.setSimplePref("OptinLastShown", new_time);
            }
            else {
                // Check if 1 Month has passed - Restart optin页面
                long optinplus1month = Preferences.getSimplePref(ctx, "OptinPlus1Month", (long)0);
                // Once the marker has been reset to 0 here, the zero check fails on every later
                // call, so this branch can return true only once.
                if ((new_time > optinplus1month) && (optinplus1month != 0)) {
                    // 重新设置Opt - In
                    Preferences.setSimplePref("OptinPlus1Month", (long)0);
                    Preferences.setSimplePref("OptinLastShown", new_time);
                }
                else {
                    bShow = false;
                }
            }
        }
        else {
            bShow = false;
        }
        return bShow;
    }

    /**
     * True when the stored marker is set and the current time lies past it; it stays true until
     * showOptin resets the marker to 0.
     */
    private static boolean isOptinPlus1Month(Context ctx) {
        long new_time = System.currentTimeMillis();
        long optinplus1month = Preferences.getSimplePref(ctx, "OptinPlus1Month", (long)0);
        return (new_time > optinplus1month) && (optinplus1month != 0);
    }

    public static boolean isOptinEnabled() {
        boolean bOptedIn = false;
        String optIn = Preferences.getSimplePref("ads-optin-enabled", "0");
        if (optIn.equals("1")) {
            bOptedIn = true;
        }
        return bOptedIn;
    }

    public static void refreshStatus() {

		// Calls the SDK check directly rather than isOptinSupported, so the stored ineligible flag
		// does not stop a refresh.
		if (PinsightPrivacyManager.isOptinSupported(ChannelCaster.getContext())) {
            if (Diagnostics.getInstance().isEnabled(Log.INFO)) {
                PinsightPrivacyManager.setLogLevel(2);
            }
            else {
                PinsightPrivacyManager.setLogLevel(0);
            }

            // The permission query runs later through refreshRunnable, with a delay argument of
            // 100, rather than during this call.
            ChannelCaster.postRunnable(refreshRunnable, 100);
		}
	}

	private static Runnable refreshRunnable = new Runnable() {
		 public void run() {
             PinsightPrivacyManager.getPermission(ChannelCaster.getContext(), "EXPRESSNEWS", PermissionType.MobileActivity, mListener);
		}
	};

	// Callback object for the privacy manager's responses
	private static IprivacyCallback mListener = new IprivacyCallback(){

		@Override
		public void error(String method, String error) {
            Diagnostics.e(TAG, "IprivacyCallback.error(), method=" + method + " error=" + error);
		}

        @Override
        public void getPermissionResponse(int status, boolean value) {
            Diagnostics.d(TAG, "IprivacyCallback.getPermissionResponse(), status=" + status + " value=" + value);

            boolean bChanged = false;
            // Only status 0 is acted on; any other status leaves the stored value unchanged and
            // sends no broadcast.
            if (status == 0) {

                // Read with an empty default so that a value never stored counts as a change,
                // unlike isOptinEnabled, which defaults to "0".
                String optIn = Preferences.getSimplePref("ads-optin-enabled", "");
                if (optIn.length() == 0)
                    bChanged = true;
                else if (isOptinEnabled() && !value)
                    bChanged = true;
                else if (!isOptinEnabled() && value)
                    bChanged = true;

                // Must come after the comparison above, because it overwrites the stored value
                // that the comparison reads.
                setOptinStatus(value);

                // The month check can force a broadcast even when the opt-in value did not change.
                if(bChanged || isOptinPlus1Month(ChannelCaster.getContext())) {
                    Intent changed = new Intent(OPTIN_STATUS_CHANGED);
                    changed.putExtra("status", value);
                    ChannelCaster.getContext().sendBroadcast(changed);
                }
            }
        }

        @Override
        public void setPermissionResponse(int status, boolean value) {
            Diagnostics.d(TAG, "IprivacyCallback.setPermissionResponse(), status=" + status + " value=" + value);
            if (status == 0) {
                setOptinStatus(value);
            }
        }

		@Override
		public void getTosResponse(int status, String url) {
		}

		@Override
		public void onIneligible() {
            Diagnostics.w(TAG, "IprivacyCallback.onIneligible()");
			// The flag persists, and nothing in this class clears it.
			Preferences.setSimplePref("ads-optin-ineligible", true);
		}

		@Override
		public void onNotSupported() {
            Diagnostics.w(TAG, "IprivacyCallback.onNotSupported()");
		}
	};

	/**
	 * The event is tracked before the request is sent; the result arrives in
	 * mListener.setPermissionResponse, which stores it only on status 0.
	 */
	public static void optinIn() {
		EventLog.trackEvent("Opt-In");
        PinsightPrivacyManager.setPermission(ChannelCaster.getContext(), "EXPRESSNEWS", true, PermissionType.MobileActivity, mListener);
	}

	public static void optOut() {
		EventLog.trackEvent("Opt-Out");
        PinsightPrivacyManager.setPermission(ChannelCaster.getContext(), "EXPRESSNEWS", false, PermissionType.MobileActivity, mListener);
	}

	private static void setOptinStatus(boolean bOptedIn) {
        if (bOptedIn) {
            Preferences.setSimplePref("ads-optin-enabled", "1");
        }
        else {
            Preferences.setSimplePref("ads-optin-enabled", "0");
        }
		Preferences.getSimplePref("ads-optin-ineligible", false);
	}
}
