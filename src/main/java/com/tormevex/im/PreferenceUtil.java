/*
 * Gives static access to one private SharedPreferences file named "settings". init must run before
 * any other method; otherwise they throw NullPointerException on the unset field.
 */
package com.tormevex.im;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings (language, device type), kept in SharedPreferences.
 */
public class PreferenceUtil {
	private static SharedPreferences preferences;

	public static void init(Context context) {
		preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public static void commitString(String key, String value) {
		// commit writes synchronously; its success result is not used.
		preferences.edit().putString(key, value).commit();
	}

	public static String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public static void commitInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	public static int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}
}
