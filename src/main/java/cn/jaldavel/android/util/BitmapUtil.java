package cn.jaldavel.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap loading for full-screen display.
 */
public class BitmapUtil {

	/**
	 * Decodes the image at path, downsampled by a power of two so that it is not much larger than
	 * width x height. Null when the file cannot be decoded.
	 */
	public static Bitmap ReadBitmapByPath(Context context, String path,
			int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int scale = 1;
		if (width > 0 && height > 0) {
			while (options.outWidth / (scale * 2) >= width
					|| options.outHeight / (scale * 2) >= height) {
				scale *= 2;
			}
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(path, options);
	}
}
