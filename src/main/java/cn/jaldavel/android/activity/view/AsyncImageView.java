/*
 * Shows images in an ImageView, looking each one up first in a static memory cache keyed by UUID,
 * then in a file under the SD image directory, and otherwise downloading it over HTTP.
 * asyncLoadBitmapFromUrl shows a hit at once, or else a placeholder, and then runs an
 * AsyncLoadImage task that downloads the image, saves a PNG copy to disk and shows the result on
 * the UI thread. startdownload prefetches a batch on a plain thread into the same cache and files,
 * then calls the listener on the main looper. The set-image overrides cancel any pending task, so
 * a finished download cannot overwrite an image set later.
 */
package cn.jaldavel.android.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.util.FileUtil;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.PathUtil;
import cn.jaldavel.android.util.http.HttpConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AsyncImageView extends ImageView {
	/**
	 * The one pending load task for this view; starting a new load cancels the previous one, and
	 * cancelLoad clears the field.
	 */
	private AsyncLoadImage mAsyncLoad;

	/**
	 * Set by startdownload and called when a batch ends or when an AsyncDownLoadImage task
	 * finishes with a bitmap.
	 */
	private IDownloadImageComplete downloadImageCompleteListener;

	private Context context;

	/* 是否Logo */
	private boolean isLogo = false;

	/**
	 * Static, so every view shares it, and concurrent, as download threads add entries while views
	 * read it on the UI thread. Keys are image UUIDs; entries record their last use so
	 * addImageCache can evict the oldest.
	 */
	private static Map<UUID, ImageCache> imageCacheCollection = new ConcurrentHashMap<UUID, ImageCache>();

	public AsyncImageView(Context context) {
		super(context);
		this.context = context;
	}

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Shows a finished download, or the default logo when the result is null. A non-logo image is
	 * resized to its bitmap size times 1 + screen width/height: on a 1080x1920 screen the factor
	 * is 1.5625, so a 200x100 bitmap gets width 312 and height 156 after truncation. The layout
	 * params must already be set, as they are read and changed in place.
	 */
	private void executeBitmap(Bitmap result) {
		if (result == null) {
			setImageBitmap(BitmapFactory.decodeResource(
					context.getResources(), R.drawable.moren_logo));
			return;
		} else {
			setImageBitmap(result);
			if (!isLogo) {
				ViewGroup.LayoutParams para = this.getLayoutParams();
				int w = context.getResources().getDisplayMetrics().widthPixels;
				int h = context.getResources().getDisplayMetrics().heightPixels;
				float scal = (float) (1.0 + (float) w / h);
				para.height = (int) (result.getHeight() * scal);
				para.width = (int) (result.getWidth() * scal);
				this.setLayoutParams(para);
			}
		}
	}

	/**
	 * 根据图片的URL返回这个图片对应的inputStream
	 */
	private InputStream getBitmapInputStreamFromUrl(String bitmapUrl)
			throws IOException {
		// 构造基于Url地址的输入流
		InputStream input = null;
		// Any exception, or a null or empty body, yields null rather than throwing, despite the
		// declared IOException.
		HttpConnection httpConnection = new HttpConnection();
		try {
			byte[] data = httpConnection.get(bitmapUrl, null);
			if (data != null && data.length != 0) {
				input = new ByteArrayInputStream(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return input;
	}

	/**
	 * 加载本地图片
	 */
	public static Bitmap getLocalBitmap(String url) {
		Bitmap bitmap = null;
		// A null or empty path, or a missing or zero-length file, gives null without calling the
		// decoder.
		if (null == url || url.length() == 0) {
			return bitmap;
		}
		File imageFile = new File(url);
		if (!imageFile.exists() || imageFile.length() == 0) {
			return bitmap;
		}
		try {
			FileInputStream fis = new FileInputStream(url);
			bitmap = BitmapFactory.decodeStream(fis);
			return bitmap;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 从inputStream中获取Bitmap对象
	 */
	public Bitmap InputStream2Bitmap(InputStream is) {
		return BitmapFactory.decodeStream(is);
	}

	/**
	 * 异步加载位图
	 */
	public void asyncLoadBitmapFromUrl(String url, String picName,
			boolean isLogo) {
		// Stored before the empty-url check; a background load reads it later to choose its
		// placeholder, and executeBitmap reads it to decide on resizing.
		this.isLogo = isLogo;
		if (null == url || url.length() == 0) {
			return;
		}
		Bitmap bitmap;
		UUID fid = null;
		// A picName that is not a UUID string leaves fid null, so the image is read from a file of
		// that name under the SD image directory instead of from the cache.
		try {
			fid = UUID.fromString(picName);
		} catch (Exception e) {
			// 文件名不是UUID，按本地文件加载
		}
		if (GlobalUtil.isUUIDNull(fid)) {
			bitmap = getLocalBitmap(PathUtil.getSDImagePath() + picName);
		} else {
			bitmap = getCacheBitmap(fid);
		}
		if (bitmap != null) {
			if (isLogo) {
				this.setImageBitmap(bitmap);
			} else {
				setImageBitmap(bitmap);
				// Same resizing as executeBitmap, applied to a cache or file hit.
				ViewGroup.LayoutParams para = this.getLayoutParams();
				int w = context.getResources().getDisplayMetrics().widthPixels;
				int h = context.getResources().getDisplayMetrics().heightPixels;
				float scal = (float) (1.0 + (float) w / h);
				para.height = (int) (bitmap.getHeight() * scal);
				para.width = (int) (bitmap.getWidth() * scal);
				this.setLayoutParams(para);
			}
			return;
		}

		// The placeholder goes through setImageResource, which does not cancel, so the previous
		// task is cancelled explicitly next.
		if (isLogo) {
			this.setImageResource(R.drawable.moren_logo);
		} else {
			this.setImageResource(R.drawable.pic_liebiao);
		}
		if (mAsyncLoad != null) {
			mAsyncLoad.cancel(true);
		}
		mAsyncLoad = new AsyncLoadImage();
		String imageUrl = url;
		String saveImageDir = getSaveImageName(picName);
		String[] aStrings = { imageUrl, saveImageDir };
		// The task receives the URL first and the save path second, the order
		// AsyncLoadImage.doInBackground reads them in.
		mAsyncLoad.execute(aStrings);
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px
	 */
	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before the int cast rounds positive values to the nearest integer: 11dp at
		// density 1.5 is 16.5, plus 0.5 gives 17.
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public static int px2dip(Context context, float pxValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Same rounding in the other direction: 25px at density 1.5 is about 16.67, plus 0.5 gives
		// 17.
		return (int) (pxValue / scale + 0.5f);
	}

	public void cancelLoad() {
		if (null != mAsyncLoad) {
			// A cancelled task reports through onCancelled instead of onPostExecute, so its bitmap
			// is never shown.
			mAsyncLoad.cancel(true);
			mAsyncLoad = null;
		}
	}

	public Drawable convertBitmap2Drawable(Bitmap bitmap) {
		return new BitmapDrawable(bitmap);
	}

	/**
	 * Writes the stream to the path only when no file exists there yet; an existing file is kept
	 * and returned unchanged. Null input or an IOException gives null, and callers delete the file
	 * if it ends up empty.
	 */
	public static File saveImage(InputStream input, String imageUrl) {
		File file = null;
		if (input == null) {
			return file;
		}
		try {
			file = new File(imageUrl);
			if (!file.exists()) {
				DataOutputStream dataOut = new DataOutputStream(
						new FileOutputStream(imageUrl));
				byte[] b = new byte[4096];
				int temp = 0;
				while ((temp = input.read(b)) > 0) {
					dataOut.write(b, 0, temp);
				}
				dataOut.close();
				input.close();
				file = new File(imageUrl);
			}
		} catch (IOException e) {
			e.printStackTrace();
			file = null;
		}
		return file;
	}

	public Bitmap getBitmapFromURL(String url, String imageUrl)
			throws IOException {
		// Used by AsyncLoadImage. If the response does not decode, a placeholder resource chosen
		// by isLogo is returned instead, so the view shows it sized like a downloaded image.
		// Otherwise the bitmap is re-encoded as PNG, which is lossless, so the quality argument
		// has no effect, and it is written to imageUrl.
		InputStream in = getBitmapInputStreamFromUrl(url);
		Bitmap tempBitmap = null;
		try {
			tempBitmap = BitmapFactory.decodeStream(in);
			if (tempBitmap == null) {
				if (isLogo) {
					tempBitmap = BitmapFactory.decodeResource(
							context.getResources(), R.drawable.moren_logo);
				} else {
					tempBitmap = BitmapFactory.decodeResource(
							context.getResources(), R.drawable.pic_liebiao);
				}
			} else {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				tempBitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
				InputStream isBm = new ByteArrayInputStream(baos.toByteArray());
				File file = saveImage(isBm, imageUrl);
				if (file != null && file.length() == 0) {
					file.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			tempBitmap = null;
		}
		return tempBitmap;
	}

	/**
	 * Null for a null or empty name, otherwise the SD image directory followed by the name.
	 */
	public String getSaveImageName(String picName) {
		if (TextUtils.isEmpty(picName)) {
			return null;
		}
		return PathUtil.getSDImagePath() + picName;
	}

	/**
	 * Reads params[0] as a UUID string, which also names the saved file, and params[1] as the URL,
	 * the reverse of AsyncLoadImage's order. Downloaded bitmaps go into the shared cache.
	 */
	class AsyncDownLoadImage extends AsyncTask<String, Integer, Bitmap> {

		private boolean isCancel;

		private AsyncDownLoadImage() {
			isCancel = false;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bmp = null;
			if (!isCancel) {
				String oldUuid = params[0];
				String imageUrl = getSaveImageName(params[0]);
				String bitmapUrl = params[1];
				try {
					bmp = downloadBitmapFromURL(bitmapUrl, imageUrl,
							UUID.fromString(oldUuid));
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (bmp != null) {
					addImageCache(UUID.fromString(oldUuid), bmp);
				}
			}
			return bmp;
		}

		@Override
		protected void onCancelled() {
			isCancel = true;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (!isCancel) {
				if (result != null) {
					downloadImageCompleteListener.downloadImageComplete();
				}
			}
		}
	}

	/**
	 * Takes the URL in params[0] and the save path in params[1]; the result is shown through
	 * executeBitmap on the UI thread only if the task was not cancelled and the bitmap is
	 * non-null.
	 */
	class AsyncLoadImage extends AsyncTask<String, Integer, Bitmap> {

		private boolean isCancel;

		private AsyncLoadImage() {
			isCancel = false;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bmp = null;
			if (!isCancel) {
				String bitmapUrl = params[0];
				String imageUrl = params[1];
				try {
					bmp = getBitmapFromURL(bitmapUrl, imageUrl);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return bmp;
		}

		@Override
		protected void onCancelled() {
			isCancel = true;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (!isCancel) {
				if (result != null) {
					executeBitmap(result);
				}
			}
		}
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// Every bitmap, including one shown by the task itself, cancels the pending load and
		// forces FIT_XY scaling; when the task shows its own result, cancelling the finished task
		// only clears mAsyncLoad.
		cancelLoad();
		this.setScaleType(ScaleType.FIT_XY);
		super.setImageDrawable(convertBitmap2Drawable(bitmap));
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		cancelLoad();
		super.setImageDrawable(drawable);
	}

	@Override
	public void setImageResource(int resId) {
		// Unlike the other setters this does not cancel, so a pending download can still replace a
		// resource image.
		super.setImageResource(resId);
	}

	@Override
	public void setImageURI(Uri uri) {
		cancelLoad();
		super.setImageURI(uri);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * 同步加载缓存图片
	 */
	public void asyncLoadBitmapFromUrl(UUID fid, boolean isLogo) {
		// A cache-only variant: it never downloads, so a miss leaves a placeholder in place, and
		// unlike the other overload it does not store isLogo.
		if (GlobalUtil.isUUIDNull(fid)) {
			return;
		}
		Bitmap bitmap = getCacheBitmap(fid);
		if (bitmap != null) {
			if (isLogo) {
				this.setImageBitmap(bitmap);
			} else {
				setImageBitmap(bitmap);
				ViewGroup.LayoutParams para = this.getLayoutParams();
				int w = context.getResources().getDisplayMetrics().widthPixels;
				int h = context.getResources().getDisplayMetrics().heightPixels;
				float scal = (float) (1.0 + (float) w / h);
				para.height = (int) (bitmap.getHeight() * scal);
				para.width = (int) (bitmap.getWidth() * scal);
				this.setLayoutParams(para);
			}
			return;
		}

		if (isLogo) {
			this.setImageResource(R.drawable.moren_logo);
		} else {
			this.setImageResource(R.drawable.pic_liebiao);
		}
	}

	/**
	 * 获取缓存的图片
	 */
	public Bitmap getCacheBitmap(UUID fid) {
		// A memory hit refreshes the entry's lastDate, so eviction treats it as recently used. A
		// miss falls back to a file named by the UUID under the SD image directory, and a decoded
		// file is added to memory; a missing or empty file gives null.
		Bitmap tempBitmap = null;
		if (GlobalUtil.isUUIDNull(fid)) {
			return tempBitmap;
		} else {
			if (imageCacheCollection.containsKey(fid)) {
				imageCacheCollection.get(fid).setLastDate(new Date());
				tempBitmap = imageCacheCollection.get(fid).getBitmap();
			} else {
				File imageFile = new File(PathUtil.getSDImagePath()
						+ fid.toString());
				if (imageFile.exists() && imageFile.length() != 0) {
					try {
						FileInputStream fis = new FileInputStream(
								PathUtil.getSDImagePath() + fid.toString());
						tempBitmap = BitmapFactory.decodeStream(fis);
						if (tempBitmap != null) {
							addImageCache(fid, tempBitmap);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					return null;
				}
			}
		}

		return tempBitmap;
	}

	/**
	 * 启动图片异步下载
	 */
	public void startdownload(final HashMap<UUID, String> imageUrls, IDownloadImageComplete iDownloadImageComplete) {
		// A null or empty map returns without storing the listener, so no completion callback
		// fires.
		if (imageUrls == null || imageUrls.size() == 0) {
			return;
		}
		downloadImageCompleteListener = iDownloadImageComplete;
		// Downloads run one after another on this single thread, not in parallel.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// Entries already in memory or on disk are skipped. Any exception stops the
					// remaining entries.
					for (Map.Entry<UUID, String> imageObj : imageUrls.entrySet()) {
						if (!isExist(imageObj.getKey())) {
							Bitmap bmp = null;
							String oldUuid = imageObj.getKey().toString();
							String imageUrl = getSaveImageName(imageObj
									.getKey().toString());
							String bitmapUrl = imageObj.getValue();
							try {
								bmp = downloadBitmapFromURL(bitmapUrl,
										imageUrl, UUID.fromString(oldUuid));
							} catch (IOException e) {
								e.printStackTrace();
							}
							if (bmp != null) {
								addImageCache(UUID.fromString(oldUuid), bmp);
							}
						}
					}
				} catch (Exception e) {
				}
				// The listener is told on the UI thread once the downloads have ended.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						downloadImageCompleteListener.downloadImageComplete();
					}
				});
			}
		});

		try {
			thread.start();
		} catch (Exception e) {

		}
	}

	/**
	 * 判断图片是否在缓存，或者本地缓存文件中（空ID视为已存在）
	 */
	private boolean isExist(UUID fid) {
		// A null UUID counts as present, so startdownload skips it; for files only existence is
		// checked, not length.
		boolean result = false;
		if (GlobalUtil.isUUIDNull(fid)) {
			return true;
		} else {
			if (imageCacheCollection.containsKey(fid)) {
				result = true;
			} else {
				try {
					File imageFile = new File(getSaveImageName(fid.toString()));
					if (imageFile.exists()) {
						result = true;
					}
				} catch (Exception e) {
					return false;
				}
			}
		}
		return result;
	}

	/**
	 * Once the map holds more than 100 entries, the entry with the earliest lastDate is removed
	 * before the new one is put, so the map settles at 101: at 101 entries one is removed to make
	 * 100, and the new entry makes 101. An existing key only has its date refreshed; its bitmap is
	 * not replaced.
	 */
	private synchronized void addImageCache(UUID pid, Bitmap bitmap) {
		if (imageCacheCollection.containsKey(pid)) {
			imageCacheCollection.get(pid).setLastDate(new Date());
		} else {
			Date lastDate = new Date();
			UUID tempPid = null;
			if (imageCacheCollection.size() > 100) {
				for (Map.Entry<UUID, ImageCache> entry : imageCacheCollection
						.entrySet()) {
					if (entry.getValue().getLastDate().before(lastDate)) {
						lastDate = entry.getValue().getLastDate();
						tempPid = entry.getKey();
					}
				}
				if (tempPid != null) {
					imageCacheCollection.remove(tempPid);
				}
			}
			imageCacheCollection.put(pid, new ImageCache(pid, bitmap));
		}
	}

	/**
	 * Removes both the memory entry and the file named by the UUID; a failure while deleting the
	 * file is printed and ignored.
	 */
	public synchronized void delImage(UUID pid) {
		if (imageCacheCollection.containsKey(pid)) {
			imageCacheCollection.remove(pid);
		}
		try {
			File imageFile = new File(getSaveImageName(pid.toString()));
			if (imageFile.exists()) {
				FileUtil.deleteFile(getSaveImageName(pid.toString()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the file and caches it under pid; if pid is already cached only its date is
	 * refreshed. A PNG copy is saved under pid's name only when no file exists there yet, and any
	 * exception is ignored.
	 */
	public synchronized void updateImage(UUID pid, String imagePath) {
		InputStream input = null;
		try {
			File file = new File(imagePath);
			if (file.exists()) {
				Bitmap tempBitmap = BitmapFactory.decodeFile(imagePath);
				addImageCache(pid, tempBitmap);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				tempBitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
				input = new ByteArrayInputStream(baos.toByteArray());
				file = saveImage(input, getSaveImageName(pid.toString()));
				if (file != null && file.length() == 0) {
					file.delete();
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the bitmap as read back from the saved file, not the one decoded from the response;
	 * any exception gives null.
	 */
	private Bitmap downloadBitmapFromURL(String url, String imageUrl, UUID pid)
			throws IOException {
		Bitmap value = null;
		InputStream inputStream = downloadBitmapInputStreamFromUrl(url);
		try {
			Bitmap tempBitmap = BitmapFactory.decodeStream(inputStream);
			// Puts directly into the map, so the eviction in addImageCache does not run here. An
			// undecodable download is not cached, so it is fetched again next time.
			if (tempBitmap != null && !imageCacheCollection.containsKey(pid)) {
				imageCacheCollection.put(pid, new ImageCache(pid, tempBitmap));
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			tempBitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
			InputStream isBm = new ByteArrayInputStream(baos.toByteArray());
			File file = saveImage(isBm, imageUrl);
			if (file != null && file.length() == 0) {
				file.delete();
			}
			value = getLocalBitmap(imageUrl);
		} catch (Exception e) {
			e.printStackTrace();
			value = null;
		}
		return value;
	}

	/**
	 * Same as getBitmapInputStreamFromUrl: failures or an empty body give null.
	 */
	private InputStream downloadBitmapInputStreamFromUrl(String bitmapUrl)
			throws IOException {
		InputStream input = null;
		HttpConnection httpConnection = new HttpConnection();
		try {
			byte[] data = httpConnection.get(bitmapUrl, null);
			if (data != null && data.length != 0) {
				input = new ByteArrayInputStream(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return input;
	}

	/**
	 * Empties only the memory cache; saved files stay on disk and getCacheBitmap reads them back.
	 */
	public static void clear() {
		imageCacheCollection.clear();
	}

	/**
	 * lastDate starts at creation and moves forward on each cache hit; addImageCache evicts by it.
	 */
	class ImageCache {
		private UUID pid;
		private Bitmap bitmap;

		private Date lastDate = new Date();

		public ImageCache(UUID pid, Bitmap bitmap) {
			this.pid = pid;
			this.bitmap = bitmap;
		}

		public UUID getPid() {
			return pid;
		}

		public void setPid(UUID pid) {
			this.pid = pid;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public Date getLastDate() {
			return lastDate;
		}

		public void setLastDate(Date lastDate) {
			this.lastDate = lastDate;
		}

	}

	/**
	 * Called on the UI thread when a startdownload batch ends, or when an AsyncDownLoadImage task
	 * finishes with a non-null bitmap.
	 */
	public interface IDownloadImageComplete {
		/**
		 * 图片下载完成后调用的方法
		 */
		public void downloadImageComplete();
	};
}
