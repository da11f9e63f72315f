/*
 * Decides whether in-app billing applies to this build's distribution and whether the pro upgrade
 * counts as bought, and stores billing flags in the default shared preferences. isPurchased checks
 * configuration first. It then reads either a preference keyed by the catalog SKU, which
 * setAmazonPurchasedState writes, or the PurchaseDatabase entry for that same catalog id.
 */
package com.handmark.gateway.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.SharedPreferencesCompat;

public class BillingUtils {
	/**
	 * Cached on first use, so every later call returns it whatever context is passed.
	 */
	private static SharedPreferences mSharedPrefs = null;
	
	static SharedPreferences getSharedPreferences(Context ctx) {
		if (mSharedPrefs == null) 
			mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return mSharedPrefs;
	}

    public static boolean inAppBillingSupported() {
    	return (isGoogleBillingSupported() || isAmazonBillingSupported());
    }
    public static boolean isGoogleBillingSupported() {
    	// The distribution is lowercased first, so this match ignores case.
    	String dist = Configuration.getDistribution().toLowerCase();
    	return (dist.equals("google") || dist.equals("googlemarket"));
    }
    public static boolean isAmazonBillingSupported() {
    	return (Configuration.getDistribution().toLowerCase().equals("amazon"));
    }
    
    public static boolean isPurchased(Context ctx) {
    	boolean purchased = false;
    	
    	// Unlike the billing checks, the distribution here is compared without lowercasing, so
    	// only the exact string matches.
    	if (Configuration.getProperty("is_pro_version").equals("1") || 
    			Configuration.getDistribution().equals("amazonpro")) {
    		purchased = true;
    	} else {
    		String catalogid = Configuration.getProperty("go_pro_catalog_id");
    		if (isAmazonBillingSupported()) {
    	    	// Reads the flag under the same key that setAmazonPurchasedState writes when given
    	    	// getAmazonSKU(); a missing key means false.
    	    	purchased = getSharedPreferences(ctx).getBoolean(getAmazonSKU(), false); 
    		} else {
    			try {
	    	        PurchaseDatabase mPurchaseDatabase = new PurchaseDatabase(ctx);
	    	        purchased = mPurchaseDatabase.isPurchased(catalogid);
	    	        mPurchaseDatabase.close();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	
    	return purchased;
    }
    
    public static void setAmazonPurchasedState(Context ctx, String sku, boolean isPurchased) {
    	SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
    	editor.putBoolean(sku, isPurchased);
    	SharedPreferencesCompat.apply(editor);
    }
    
    public static void setInitialized(Context ctx) {
    	SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
    	editor.putBoolean("db_initialized", true);
    	SharedPreferencesCompat.apply(editor);
    }

    public static boolean getInitialized(Context ctx) {
    	return getSharedPreferences(ctx).getBoolean("db_initialized", false);
    }
    
    public static String getAmazonSKU() {
    	return Configuration.getProperty("go_pro_catalog_id");
    }
}
