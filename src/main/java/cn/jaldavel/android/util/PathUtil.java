package cn.jaldavel.android.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import cn.jaldavel.android.JaldaVelApplication;
import cn.jaldavel.android.model.User;

import java.io.File;

/**
 * The app's folders: a private one for the session files, the others on external storage. Every
 * getter returns a path ending with "/" and creates the folder when it is missing.
 *
 * Layout: JaldaVel/system/ (user and draft files), JaldaVel/image/ (image cache),
 * JaldaVel/app/ (downloaded APK), JaldaVel/&lt;userid&gt;/file/ (finished downloads) and
 * JaldaVel/&lt;userid&gt;/temp/ (downloads in progress; Downloader turns "/temp/" into "/file/").
 */
public class PathUtil {

	private static final String ROOT_FOLDER = "JaldaVel";

	private static String getRootPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
				+ ROOT_FOLDER + "/";
	}

	private static String folder(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}

	/**
	 * Needs no Context: CommonSource reads it in its static initialisers.
	 */
	public static String getSDSystemFilePath() {
		return folder(getRootPath() + "system/");
	}

	/**
	 * The app's private folder, which other apps can't read: the session files (token, secret,
	 * cookie) are kept here.
	 */
	public static String getPrivateFilePath() {
		return folder(JaldaVelApplication.getContext().getFilesDir().getAbsolutePath() + "/");
	}

	public static String getSDImagePath() {
		return folder(getRootPath() + "image/");
	}

	public static String getAppPath() {
		return folder(getRootPath() + "app/");
	}

	private static String getSDUserPath() {
		return getRootPath() + User.getInstance().getId() + "/";
	}

	public static String getSDUserFilePath() {
		return folder(getSDUserPath() + "file/");
	}

	public static String getSDUserTempFilePath() {
		return folder(getSDUserPath() + "temp/");
	}

	/**
	 * Bytes held in the image cache.
	 */
	public static long memcachedUsed() {
		return size(new File(getSDImagePath()));
	}

	/**
	 * Bytes held by the current user's finished downloads.
	 */
	public static long downloadUsed() {
		return size(new File(getSDUserFilePath()));
	}

	/**
	 * Empties the image cache.
	 */
	public static void clear() {
		File[] files = new File(getSDImagePath()).listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
	}

	/**
	 * File path behind a content:// Uri (MediaStore DATA column); a file:// Uri gives its own
	 * path. Null when the Uri cannot be resolved.
	 */
	public static String getRealPathFromURI(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA }, null, null,
					null);
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} catch (Exception e) {
			LogUtil.i("PathUtil_getRealPathFromURI：" + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

	static long size(File file) {
		if (!file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long total = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				total += size(f);
			}
		}
		return total;
	}

	private static void delete(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					delete(f);
				}
			}
		}
		file.delete();
	}
}
