package cn.jaldavel.android.util;

/**
 * 全局共享的状态
 */
public class PublicVariables {
	/**
	 * true while the new-version prompt is on screen, so a second one is not stacked on it.
	 */
	public static boolean ISSHOWVERSION = false;
}
