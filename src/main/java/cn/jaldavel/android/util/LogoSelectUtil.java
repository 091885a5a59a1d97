package cn.jaldavel.android.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Avatar picking for an activity: camera (request code 0), gallery (1) and square crop (2). The
 * activity handles the results in onActivityResult; the crop returns its Bitmap in the "data"
 * extra.
 */
public class LogoSelectUtil {

	private static final int REQUEST_CAMERA = 0;
	private static final int REQUEST_FILE = 1;
	private static final int REQUEST_CROP = 2;

	/**
	 * Side, in pixels, of the cropped avatar.
	 */
	private static final int CROP_SIZE = 200;

	private Activity activity;

	public LogoSelectUtil(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Opens the camera, which writes the photo to a new file in dir. Returns that file's Uri,
	 * which the activity keeps for doCrop.
	 */
	public Uri pickFromCamera(String dir) {
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		Uri uri = Uri.fromFile(new File(folder, "camera_"
				+ System.currentTimeMillis() + ".jpg"));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		activity.startActivityForResult(intent, REQUEST_CAMERA);
		return uri;
	}

	/**
	 * Opens the gallery; the chosen image's Uri comes back in the result Intent.
	 */
	public void pickFromFile() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, REQUEST_FILE);
	}

	/**
	 * Opens the square crop for the image at uri.
	 */
	public void doCrop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", CROP_SIZE);
		intent.putExtra("outputY", CROP_SIZE);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, REQUEST_CROP);
	}
}
