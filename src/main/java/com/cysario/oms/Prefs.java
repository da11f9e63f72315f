/*
 * Gives typed access to one private preferences file that the OMS classes share. Each setter
 * commits at once, so the value is written to disk before the setter returns.
 */
package com.cysario.oms;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed get, set and remove over the OMS client's shared preferences.
 */
public class Prefs {
	private static final String PREFS_NAME = "oms_prefs";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The overload is chosen by the default's type, so a key must be read with the type it was
	 * stored with. A long key such as pref_oms_update_last_check read with an int default throws
	 * ClassCastException.
	 */
	public static long getPref(Context context, String key, long defValue) {
		return prefs(context).getLong(key, defValue);
	}

	public static boolean getPref(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	public static int getPref(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public static String getPref(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static void setPref(Context context, String key, long value) {
		// commit writes synchronously, so calling these setters on the UI thread blocks it for the
		// disk write.
		prefs(context).edit().putLong(key, value).commit();
	}

	public static void setPref(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static void setPref(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static void setPref(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static void removePref(Context context, String key) {
		prefs(context).edit().remove(key).commit();
	}
}
