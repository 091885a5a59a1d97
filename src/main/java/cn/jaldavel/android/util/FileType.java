package cn.jaldavel.android.util;

/**
 * Kinds of stored files. The constant name is sent as the "type" parameter of delete.ashx
 * (TeamDiscuss.deleteFile).
 */
public enum FileType {
	TeamDiscussFile
}
