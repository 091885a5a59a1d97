package cn.jaldavel.android.util;

/**
 * Operations on uploaded temp files. The constant name is sent as the "action" parameter of
 * delete.ashx (TeamDiscuss.deleteFile).
 */
public enum FileOperateAction {
	deletetempapplyfile, deletetempteamfile
}
