/*
 * Vibrates the device once for the given time; does nothing when there is no vibrator service.
 */
package cn.jaldavel.android.util;

import android.content.Context;
import android.os.Vibrator;

/**
 * 提醒方式：震动
 */
public class TipUtil {

	/**
	 * 震动 milliseconds 毫秒（需要 VIBRATE 权限）
	 */
	public static void vibrate(Context context, long milliseconds) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(milliseconds);
		}
	}
}
