package cn.jaldavel.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

/**
 * Prepares picked images for preview and upload: downsampling, rotation and recompression.
 */
public class PictureUtil {

	/**
	 * Longest side, in pixels, that a downsampled image may keep.
	 */
	private static final int MAX_SIDE = 1280;

	/**
	 * inSampleSize (a power of two) that brings the image at path within MAX_SIDE on both sides.
	 */
	public static int getImageScale(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int scale = 1;
		while (options.outWidth / scale > MAX_SIDE
				|| options.outHeight / scale > MAX_SIDE) {
			scale *= 2;
		}
		return scale;
	}

	/**
	 * Path of the file to upload for path. Files that are not still images (gif included), and
	 * originals (isSource) that need no rotation, are returned as they are. Otherwise the image is
	 * downsampled (unless isSource), rotated by degree and written to the image folder as
	 * "upload_&lt;fileid&gt;" (PNG stays PNG, everything else becomes JPEG). If that fails, path is
	 * returned.
	 */
	public static String getSmallBitmapPath(String path, UUID fileid,
			int degree, boolean isSource) {
		String ext = FileUtil.getFileExtention(path).toLowerCase(
				Locale.getDefault());
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || ext.equals("gif")) {
			return path;
		}
		if (isSource && degree % 360 == 0) {
			return path;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = isSource ? 1 : getImageScale(path);
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return path;
		}
		if (degree % 360 != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		}

		boolean isPng = ext.equals("png");
		File smallFile = new File(PathUtil.getSDImagePath(), "upload_" + fileid
				+ (isPng ? ".png" : ".jpg"));
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(smallFile);
			bitmap.compress(isPng ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG, isSource ? 100 : 80, out);
			return smallFile.getAbsolutePath();
		} catch (IOException e) {
			LogUtil.i("PictureUtil_getSmallBitmapPath：" + e.toString());
			return path;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
