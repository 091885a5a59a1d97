package cn.jaldavel.android.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.UUID;

/**
 * File helpers: text files (tokens, cookie, user info, share draft), byte files, copies, the
 * download folders and size text.
 */
public class FileUtil {

	/**
	 * Whole content of a UTF-8 text file, or "" when the file is missing or unreadable.
	 */
	public static String read(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return "";
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return new String(out.toByteArray(), CommonSource.EncodeName);
		} catch (IOException e) {
			LogUtil.i("FileUtil_read：" + e.toString());
			return "";
		} finally {
			close(in);
		}
	}

	/**
	 * Writes text as UTF-8, replacing the file or appending to it. Missing folders are created.
	 */
	public static void write(String path, String content, boolean append) {
		OutputStream out = null;
		try {
			File file = new File(path);
			makeParent(file);
			out = new FileOutputStream(file, append);
			out.write((content == null ? "" : content)
					.getBytes(CommonSource.EncodeName));
		} catch (IOException e) {
			LogUtil.i("FileUtil_write：" + e.toString());
		} finally {
			close(out);
		}
	}

	public static void deleteFile(String path) {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Writes the bytes to path. False when there are no bytes or the write fails.
	 */
	public static boolean buildFile(byte[] data, String path) {
		if (data == null) {
			return false;
		}
		OutputStream out = null;
		try {
			File file = new File(path);
			makeParent(file);
			out = new FileOutputStream(file);
			out.write(data);
			return true;
		} catch (IOException e) {
			LogUtil.i("FileUtil_buildFile：" + e.toString());
			return false;
		} finally {
			close(out);
		}
	}

	/**
	 * Copies the file src to dest. False when src is missing or the copy fails.
	 */
	public static boolean copy(String src, String dest) {
		File from = new File(src);
		if (!from.isFile()) {
			return false;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			File to = new File(dest);
			makeParent(to);
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return true;
		} catch (IOException e) {
			LogUtil.i("FileUtil_copy：" + e.toString());
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	/**
	 * Moves a finished download from its temp path to its final path (Downloader).
	 */
	public static void moveRandomAccessFile(String from, String to) {
		File source = new File(from);
		File target = new File(to);
		makeParent(target);
		if (target.exists()) {
			target.delete();
		}
		if (!source.renameTo(target) && copy(from, to)) {
			source.delete();
		}
	}

	/**
	 * Path of the finished download of fileid (the file inside the user's file/&lt;fileid&gt;/
	 * folder), or "" when there is none.
	 */
	public static String getDownloadedFilePath(UUID fileid) {
		return firstFile(PathUtil.getSDUserFilePath() + fileid + "/");
	}

	/**
	 * Path of the partial download of fileid (inside the user's temp/&lt;fileid&gt;/ folder), or ""
	 * when there is none.
	 */
	public static String getDownloadingFilePath(UUID fileid) {
		return firstFile(PathUtil.getSDUserTempFilePath() + fileid + "/");
	}

	private static String firstFile(String folder) {
		File[] files = new File(folder).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					return f.getAbsolutePath();
				}
			}
		}
		return "";
	}

	/**
	 * Extension after the last ".", without the dot; "" when there is none.
	 */
	public static String getFileExtention(String filename) {
		if (filename == null) {
			return "";
		}
		int dot = filename.lastIndexOf('.');
		return dot < 0 ? "" : filename.substring(dot + 1);
	}

	/**
	 * Name before the last "."; the whole name when there is no dot.
	 */
	public static String getFileNameWithoutExtention(String filename) {
		if (filename == null) {
			return "";
		}
		int dot = filename.lastIndexOf('.');
		return dot < 0 ? filename : filename.substring(0, dot);
	}

	/**
	 * Size of a file, or of everything in a folder, as text.
	 */
	public static String getAutoFileOrFilesSize(File file) {
		return FormetFileSize(PathUtil.size(file));
	}

	/**
	 * Byte count as text: "0B", "512B", "1.50KB", "2.00MB", "1.20GB".
	 */
	public static String FormetFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024L * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024L * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		} else {
			return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
		}
	}

	private static void makeParent(File file) {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
