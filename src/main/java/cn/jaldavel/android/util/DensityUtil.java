/*
 * Status bar height read from a platform dimension looked up by name at run time.
 */
package cn.jaldavel.android.util;

import android.content.Context;

/**
 * 屏幕尺寸相关
 */
public class DensityUtil {

	/**
	 * 状态栏高度(px)，取系统资源 status_bar_height，取不到时为 0
	 */
	public static int getStatusBarHeight(Context context) {
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when no such resource exists.
		if (resourceId > 0) {
			return context.getResources().getDimensionPixelSize(resourceId);
		}
		return 0;
	}
}
