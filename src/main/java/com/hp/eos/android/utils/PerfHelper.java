package com.hp.eos.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.hp.eos.android.context.RuntimeContext;

/**
 * Strings kept across launches in the application's private preferences. RuntimeContext must have
 * its context before these are used.
 */
public class PerfHelper {

	private static final String PREFERENCES_NAME = "eos_perf";

	private static SharedPreferences preferences() {
		return RuntimeContext.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns null for a key that was never set.
	 */
	public static String getStringData(String key) {
		return preferences().getString(key, null);
	}

	public static void setInfo(String key, String value) {
		preferences().edit().putString(key, value).commit();
	}
}
