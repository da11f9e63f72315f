package com.cysario.oms;

import android.util.Log;

public class Utils {
	public static boolean enableLogging = false;

	/**
	 * True when more than interval ms have passed since the timestamp (0 = never).
	 */
	public static boolean olderThan(long timestamp, long interval) {
		return System.currentTimeMillis() - timestamp > interval;
	}

	public static void writeLog(String message) {
		if (enableLogging)
			Log.d("OMS", message);
	}
}
