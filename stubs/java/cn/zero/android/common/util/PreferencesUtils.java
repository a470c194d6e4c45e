/*
 * Keeps every value in the private wcg_preferences file; missing strings read null, missing
 * booleans false.
 */
package cn.zero.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Stand-in for the outside library cn.zero.android.common: values kept in one preferences file. */
public class PreferencesUtils {
	public static final String PREFERENCE_NAME = "wcg_preferences";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	public static boolean getBoolean(Context context, String key) {
		return prefs(context).getBoolean(key, false);
	}

	public static boolean putString(Context context, String key, String value) {
		return prefs(context).edit().putString(key, value).commit();
	}

	public static boolean putBoolean(Context context, String key, boolean value) {
		return prefs(context).edit().putBoolean(key, value).commit();
	}
}
