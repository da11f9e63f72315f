package com.handmark.mpp.data;

import android.content.SharedPreferences;
import android.os.Build;

/**
 *  SharedPreferencesCompat - Abstraction wrapper choosing apply() or commit() by platform version.
 */
public class SharedPreferencesCompat {
    /**
     * Compatibility wrapper - detects whether to use SharedPreferencesFroyo or SharedPreferencesGingerbread versions at runtime.
     */
    public static void apply(SharedPreferences.Editor editor) {
        // apply() exists from API 9 (Gingerbread). Older platforms fall back to commit().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            SharedPreferencesGingerbread.apply(editor);
        } else {
            SharedPreferencesFroyo.apply(editor);
        }
    }
}
