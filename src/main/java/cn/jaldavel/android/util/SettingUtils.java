/*
 * Reads and writes typed settings in one private SharedPreferences file, looked up again from the
 * given Context on every call.
 */
package cn.jaldavel.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用设置：SharedPreferences（文件名 CommonSource.SHAREDPREFERENCES_NAME）的读写
 */
public class SettingUtils {

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(CommonSource.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static boolean contains(Context context, String key) {
		return getPreferences(context).contains(key);
	}

	public static boolean get(Context context, String key, boolean defValue) {
		return getPreferences(context).getBoolean(key, defValue);
	}

	public static int get(Context context, String key, int defValue) {
		return getPreferences(context).getInt(key, defValue);
	}

	public static String get(Context context, String key, String defValue) {
		return getPreferences(context).getString(key, defValue);
	}

	/**
	 * commit writes to disk synchronously, blocking the caller until it finishes, so a following
	 * get sees the value. Reading a key with a getter of a different type than it was stored with
	 * throws ClassCastException.
	 */
	public static void set(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static void set(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).commit();
	}

	public static void set(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}
}
