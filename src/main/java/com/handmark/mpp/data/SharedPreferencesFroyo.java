package com.handmark.mpp.data;

import android.content.SharedPreferences;

/**
 *  SharedPreferencesFroyo - SharedPreferencesCompat wrapper for platforms before API 9.
 */
public class SharedPreferencesFroyo {
    /**
     * EDITOR.APPLY() wrapper.
     * @param editor  An open sharedPreferences editor.
     */
    public static void apply(SharedPreferences.Editor editor) {
       // Writes synchronously; the success result is discarded.
       editor.commit();
    }
}
