package cn.jaldavel.android.util;

import android.util.Log;

import cn.jaldavel.android.BuildConfig;

/**
 * 调试日志：只在 BuildConfig.DEBUG 时输出
 */
public class LogUtil {
	private static final String TAG = "JaldaVel";

	public static void i(String msg) {
		if (BuildConfig.DEBUG) {
			// Log.i refuses a null message, so null is logged as the text "null".
			Log.i(TAG, String.valueOf(msg));
		}
	}
}
