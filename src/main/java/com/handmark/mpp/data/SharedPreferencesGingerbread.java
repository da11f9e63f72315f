package com.handmark.mpp.data;

import android.content.SharedPreferences;

/**
 *  SharedPreferencesGingerbread - SharedPreferencesCompat wrapper for API 9 and up.
 */
public class SharedPreferencesGingerbread {
    /**
     * EDITOR.APPLY() wrapper.
     * @param editor  An open sharedPreferences editor.
     */
    public static void apply(SharedPreferences.Editor editor) {
       // Updates memory at once and writes to disk in the background, with no result returned.
       editor.apply();
    }
}
