/*
 * Reads and writes app settings in the default SharedPreferences, using one static instance taken
 * from the first context passed in. Typed getters and setters cover named keys such as theme,
 * favorites, launch count and last channel. The getSimplePref and setSimplePref overloads let
 * other classes use any key through the application context from GatewayApp. Every write goes
 * through an editor committed with SharedPreferencesCompat.apply. Some reads also write:
 * getSessionRateLimitNag clears its flag, and showRateIt advances the launch count.
 */
package com.handmark.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.handmark.mmlib.R;
import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.data.SharedPreferencesCompat;

public class Preferences {

	/**
	 * Set once by getDefaultSharedPreferences and reused on every later call, whatever context
	 * that call passes.
	 */
	private static SharedPreferences mSharedPrefs = null;

	public static SharedPreferences getDefaultSharedPreferences(Context ctx) {
		if (mSharedPrefs == null)
			mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return mSharedPrefs;
	}

	 public static boolean getReadabilityDefault(Context context) {
		 return getDefaultSharedPreferences(context).getBoolean("readability-default", false);
	 }

  public static void setReadabilityDefault(Context context, boolean bDefault) {
    SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
    editor.putBoolean("readability-default", bDefault);
    SharedPreferencesCompat.apply(editor);
  }

  /**
   * Returns true on the first call, since the key defaults to true, and then stores false. Later
   * calls return false until clearSessionRateLimitNag removes the key.
   */
  public static boolean getSessionRateLimitNag() {
		Context context = GatewayApp.getAppContext();
		boolean bNag = getDefaultSharedPreferences(context).getBoolean("RateLimitNag", true);
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putBoolean("RateLimitNag", false);
    SharedPreferencesCompat.apply(editor);

		return bNag;
	}

	public static void clearSessionRateLimitNag() {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(GatewayApp.getAppContext()).edit();
		editor.remove("RateLimitNag");
    SharedPreferencesCompat.apply(editor);
	}

	/**
	 * A missing key yields "default"; only a stored empty string yields null.
	 */
	public static String getLastChannel(Context context) {
		String id = getDefaultSharedPreferences(context).getString("LastChannel", "default");
		if (id.length() <= 0)
			return null;
		return id;
	}

	public static void setLastChannel(Context context, String id) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("LastChannel", id);
    SharedPreferencesCompat.apply(editor);
	}

	public static boolean isNewInstall(Context context)
	{
    return getDefaultSharedPreferences(context).getBoolean("newinstall", true);
	}

  public static String getFavoriteChannels(Context context)
  {
    return getDefaultSharedPreferences(context).getString("favorites-list", "");
  }

  /**
   * Rebuilds the comma list from the stored value, dropping empty entries, and appends id if it is
   * absent; for "a,,b" and id "c" it stores "a,b,c". If id is found, the loop stops and nothing is
   * written, so the stored string keeps any empty entries.
   */
  public static void addFavoriteChannel(Context context, String id)
  {
    StringBuilder sb = new StringBuilder();
    String[] parts = getFavoriteChannels(context).split(",");
    boolean bAlreadyExists = false;
    for (String part : parts) {
      if (part.length() > 0) {
        if (part.equals(id)) {
          bAlreadyExists = true;
          break;
        }

        if (sb.length() > 0) {
          sb.append(',');
        }
        sb.append(part);
      }
    }

    if (!bAlreadyExists) {
      if (sb.length() > 0) {
        sb.append(',');
      }
      sb.append(id);

      SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
      editor.putString("favorites-list", sb.toString());
      SharedPreferencesCompat.apply(editor);
    }
  }

  /**
   * Drops every entry equal to id and every empty entry, so "a,b,a" with id "a" becomes "b". It
   * writes only if id was found.
   */
  public static void removeFavoriteChannel(Context context, String id)
  {
    StringBuilder sb = new StringBuilder();
    String[] parts = getFavoriteChannels(context).split(",");
    boolean bExists = false;
    for (String part : parts) {
      if (part.length() > 0) {
        if (!part.equals(id)) {
          if (sb.length() > 0) {
            sb.append(',');
          }
          sb.append(part);
        } else {
          bExists = true;
        }
      }
    }

    if (bExists) {
      String news = sb.toString();

      SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
      editor.putString("favorites-list", news);
      SharedPreferencesCompat.apply(editor);
    }
  }

  public static void setCompactView(Context context, boolean bCompact) {
    SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
    editor.putBoolean("CompactView", bCompact);
    SharedPreferencesCompat.apply(editor);
  }

  public static boolean getCompactView(Context context) {
    return getDefaultSharedPreferences(context).getBoolean("CompactView", false);
  }

  public static boolean getFirstLaunchRelease(Context context)
  {
    return getDefaultSharedPreferences(context).getBoolean("FirstLaunch281", true);
  }

  /**
   * Writing the first-launch flag also marks the install as no longer new, which isNewInstall
   * reads.
   */
  public static void setFirstLaunchRelease(Context context, boolean bFirstLaunch)
  {
    SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
    editor.putBoolean("FirstLaunch281", bFirstLaunch);
    editor.putBoolean("newinstall", false);
    SharedPreferencesCompat.apply(editor);
  }

  public static final int APP_THEME_DARK = 1;
  public static final int APP_THEME_LIGHT = 2;

  public static int getApplicationTheme(Context ctx)
  {
    // Defaults to APP_THEME_LIGHT when no theme has been stored.
    return getDefaultSharedPreferences(ctx).getInt("apptheme", APP_THEME_LIGHT);
  }

  public static void setApplicationTheme(Context context, int nTheme) {
    SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
    editor.putInt("apptheme", nTheme);
    SharedPreferencesCompat.apply(editor);
    return;
  }

  public static int getNewsWidgetTheme(Context ctx)
  {
    return getDefaultSharedPreferences(ctx).getInt("news-widget-theme", APP_THEME_LIGHT);
  }

  public static void setNewsWidgetTheme(Context context, int nTheme) {
    SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
    editor.putInt("news-widget-theme", nTheme);
    SharedPreferencesCompat.apply(editor);
    return;
  }

  public static final int SCORES_THEME_GRID = 1;
  public static final int SCORES_THEME_FULLWIDTH = 2;

  public static void incrementLaunchCount(Context context) {
    SharedPreferences settings = getDefaultSharedPreferences(context);
    // The count starts from 0 when the key is missing, so the first call stores 1.
    int appLaunchCount = settings.getInt("key_started_count", 0) + 1;
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt("key_started_count", appLaunchCount);
    SharedPreferencesCompat.apply(editor);
  }

  public static void resetLaunchCount(Context context) {
    SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
    editor.putInt("key_started_count", 0);
    SharedPreferencesCompat.apply(editor);
  }


  /**
   * Returns true only for the GoogleMarket distribution, and only when the launch count is exactly
   * 8, for example after eight incrementLaunchCount calls. It then stores 9, so it fires once
   * until resetLaunchCount sets the count back to 0.
   */
  public static boolean showRateIt(Context context) {
    boolean bRate = false;

    if (context != null) {
      if (context.getString(R.string.distribution).equals("GoogleMarket")) {
        SharedPreferences settings = getDefaultSharedPreferences(context);
        int appLaunchCount = settings.getInt("key_started_count", 0);
        int ratings_count = 8;
        if (appLaunchCount == ratings_count) {
          bRate = true;
          appLaunchCount += 1;
          SharedPreferences.Editor editor = settings.edit();
          editor.putInt("key_started_count", appLaunchCount);
          SharedPreferencesCompat.apply(editor);
        }
      }
    }

    return bRate;
  }

  public static void setSimplePref(String pref_name, long value)
  {
    Context context = GatewayApp.getAppContext();
    SharedPreferences prefs = getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong(pref_name, value);
    SharedPreferencesCompat.apply(editor);
  }

  public static void setSimplePref(String pref_name, String value)
  {
    Context context = GatewayApp.getAppContext();
    SharedPreferences prefs = getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    // A null value removes the key instead of storing it.
    if (value != null) {
      editor.putString(pref_name, value);
    }
    else {
      editor.remove(pref_name);
    }
    SharedPreferencesCompat.apply(editor);
  }

  public static void setSimplePref(String pref_name, boolean value)
  {
    Context context = GatewayApp.getAppContext();
    SharedPreferences prefs = getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(pref_name, value);
    SharedPreferencesCompat.apply(editor);
  }

  public static void setSimplePref(String pref_name, int value)
  {
    Context context = GatewayApp.getAppContext();
    SharedPreferences prefs = getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(pref_name, value);
    SharedPreferencesCompat.apply(editor);
  }

  public static String getSimplePref(String pref_name, String default_value)
  {
    Context context = GatewayApp.getAppContext();
    SharedPreferences prefs = getDefaultSharedPreferences(context);
    return prefs.getString(pref_name, default_value);
  }

  public static boolean getSimplePref(String pref_name, boolean default_value)
  {
    Context context = GatewayApp.getAppContext();
    SharedPreferences prefs = getDefaultSharedPreferences(context);
    return prefs.getBoolean(pref_name, default_value);
  }

  public static long getSimplePref(String pref_name, long default_value)
  {
    long id = default_value;
    Context context = GatewayApp.getAppContext();
    SharedPreferences prefs = getDefaultSharedPreferences(context);
    // If the read throws, for example a ClassCastException because the key holds another type, the
    // trace is printed and the default is returned.
    try {
      id = prefs.getLong(pref_name, default_value);
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return id;
  }

  public static int getSimplePref(String pref_name, int default_value)
  {
    int id = default_value;
    Context context = GatewayApp.getAppContext();
    SharedPreferences prefs = getDefaultSharedPreferences(context);
    try {
      id = prefs.getInt(pref_name, default_value);
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return id;
  }

  /**
   * The context is used only when the shared instance is not yet cached; otherwise this behaves
   * like the overload without a context.
   */
  public static long getSimplePref(Context context, String pref_name, long default_value)
  {
    long id = default_value;
    SharedPreferences prefs = getDefaultSharedPreferences(context);
    try {
      id = prefs.getLong(pref_name, default_value);
    } catch (Exception ex) {
      ex.printStackTrace();

    }

    return id;
  }

  public static int getSimplePref(Context context, String pref_name, int default_value)
  {
    int id = default_value;
    SharedPreferences prefs = getDefaultSharedPreferences(context);
    try {
      id = prefs.getInt(pref_name, default_value);
    } catch (Exception ex) {
      ex.printStackTrace();

    }

    return id;
  }

  public static final String ACTION_THEME_CHANGED = "com.handmark.gateway.THEME_CHANGED";
  public static final String ACTION_TWITTER_SIGNED_IN = "com.handmark.gateway.TWITTER_SIGNED_IN";
  public static final String ACTION_TWITTER_SIGNED_OUT = "com.handmark.gateway.TWITTER_SIGNED_OUT";
}
