/*
 * Displays one image named by the fid, ft, fn and url intent extras, downloading it when the
 * full-size file is not cached on the SD card. onCreate wires the views and starts the spinning
 * loading icon. getIntentInfo then builds the cache path, and fillDatas shows a scaled preview
 * from a file named by fid alone, followed by the full file if it is present. Otherwise
 * DownloadImageFile fetches and writes the file on a background thread and reports 200 or 500 to
 * handler. handler then shows the image (GIFs in a WebView, others in DragImageView) or a failure
 * toast, and the save button copies the cached file into the user file directory.
 */
package cn.jaldavel.android.activity.work;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.view.DragImageView;
import cn.jaldavel.android.util.BitmapUtil;
import cn.jaldavel.android.util.FileUtil;
import cn.jaldavel.android.util.PathUtil;
import cn.jaldavel.android.util.http.HttpConnection;

import java.io.File;
import java.util.UUID;

/**
 * 显示图片页面，支持网络图片
 * 
 */
public class ShowImageActivity extends Activity implements View.OnClickListener {
	private ImageView iv_small_iamge;
	private ImageView loading_image;
	private ImageView iv_image_back;
	private ImageView iv_image_save;
	private DragImageView dragImageView; // 自定义控件

	private Bitmap bitmap;
	private UUID fid;
	private String fn;
	private String ft;
	private String url;
	private String fileFullName;
	private String fileSaveName;
	private String filePath;

	/**
	 * Screen size set in getIntentInfo; passed to the bitmap loader and, minus the status bar, to
	 * DragImageView.
	 */
	private int window_width, window_height;// 屏幕宽高
	/**
	 * Stays 0 until the first global layout measures it; that check makes the measuring run once.
	 */
	private int state_height;// 状态栏的高度
	private ViewTreeObserver viewTreeObserver;

	// 进度条动画对象
	private Animation tipAnimation;
	private WebView webViewGif;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_image);
		iv_small_iamge = (ImageView) findViewById(R.id.l_image);
		loading_image = (ImageView) findViewById(R.id.loading_image);
		iv_image_back = (ImageView) findViewById(R.id.iv_image_back);
		iv_image_save = (ImageView) findViewById(R.id.iv_image_save);
		dragImageView = (DragImageView) findViewById(R.id.div_image);
		webViewGif = (WebView) findViewById(R.id.webViewGif);

		dragImageView.setOnClickListener(this);
		iv_image_back.setOnClickListener(this);
		iv_image_save.setOnClickListener(this);

		// An alpha of 50 out of 255 keeps the loading icon faint.
		loading_image.setAlpha(50);
		// 加载旋转动画
		tipAnimation = AnimationUtils.loadAnimation(this, R.anim.tip);
		// 使用ImageView显示动画
		LinearInterpolator linearInterpolator = new LinearInterpolator();
		tipAnimation.setInterpolator(linearInterpolator);
		loading_image.startAnimation(tipAnimation);

		// getIntentInfo must run first, because fillDatas needs fid, ft and filePath.
		getIntentInfo();
		fillDatas();
	}

	protected void getIntentInfo() {
		// 获取屏幕尺寸
		WindowManager manager = this.getWindowManager();
		window_width = manager.getDefaultDisplay().getWidth();
		window_height = manager.getDefaultDisplay().getHeight();
		Intent intent = getIntent();
		fid = (UUID) intent.getSerializableExtra("fid");
		ft = intent.getStringExtra("ft");
		fn = intent.getStringExtra("fn");
		url = intent.getStringExtra("url");
		// The cache name is the id plus extension and the save name is the display name plus
		// extension, e.g. fn "photo" and ft "png" give "photo.png"; an empty ft adds no dot.
		fileFullName = fid + (TextUtils.isEmpty(ft) ? "" : ("." + ft));
		fileSaveName = fn + (TextUtils.isEmpty(ft) ? "" : ("." + ft));
		filePath = PathUtil.getSDImagePath() + fileFullName;

		if (ft.equalsIgnoreCase("gif")) {
			webViewGif.setVisibility(View.GONE);
			dragImageView.setVisibility(View.GONE);
		} else {
			webViewGif.setVisibility(View.GONE);
			dragImageView.setVisibility(View.VISIBLE);
		}
	}

	protected void fillDatas() {

		// The preview file has no extension, unlike filePath, so it is a different file from the
		// full image.
		File smallFile = new File(PathUtil.getSDImagePath() + fid.toString());
		if (smallFile.exists()) {
			// A bitmap that is already decoded is reused instead of read again.
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeFile(PathUtil.getSDImagePath()
						+ fid.toString());
			}

			if (bitmap != null) {
				iv_small_iamge.setImageBitmap(bitmap);

				ViewGroup.LayoutParams para = iv_small_iamge.getLayoutParams();
				int widthPixels = getResources().getDisplayMetrics().widthPixels;
				int heightPixels = getResources().getDisplayMetrics().heightPixels;
				// The preview scale is 1 plus the display's width/height: 1080x1920 gives 1.5625,
				// so a 200x100 bitmap is laid out at 312x156.
				float scal = 1 + (float) widthPixels / heightPixels;
				para.height = (int) (bitmap.getHeight() * scal);
				para.width = (int) (bitmap.getWidth() * scal);
				iv_small_iamge.setLayoutParams(para);
			}

		}

		File file = new File(filePath);
		if (file.exists()) {
			// With the full file cached, the preview is hidden and the image is shown at once
			// without a download.
			iv_small_iamge.setVisibility(View.GONE);
			if (ft.equalsIgnoreCase("gif")) {
				showGifImage();
			} else {
				showImage();
			}
		} else {
			startDownloadService();
		}
	}

	/**
	 * 启动下载线程
	 */
	private void startDownloadService() {
		// 启动下载线程
		Thread thread = new Thread(new DownloadImageFile());
		thread.start();
	}

	private void showGifImage() {
		loading_image.clearAnimation();
		loading_image.setVisibility(View.GONE);
		webViewGif.setVisibility(View.VISIBLE);

		WebSettings webSettings = webViewGif.getSettings();
		webSettings
				.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// The GIF is rendered from the local file through a small HTML page that uses the same
		// file URL as its base URL.
		String gifFilePath = "file://" + filePath;
		webViewGif.setBackgroundColor(Color.TRANSPARENT);
		String data = "<HTML><Div align=\"center\"  margin=\"0px\"><IMG src=\""
				+ gifFilePath + "\" margin=\"0px\"/></Div>";

		webViewGif.loadDataWithBaseURL(gifFilePath, data, "text/html", "utf-8",
				null);
	}

	private void showImage() {
		loading_image.startAnimation(tipAnimation);
		Bitmap bmp = null;
		try {
			// Loaded against the window size; any exception counts as a failed load and gives the
			// same toast as a null result.
			bmp = BitmapUtil.ReadBitmapByPath(this, filePath, window_width,
					window_height);
		} catch (Exception ex) {
			bmp = null;
		}
		if (bmp == null) {
			loading_image.clearAnimation();
			loading_image.setVisibility(View.GONE);
			Toast.makeText(this, "加载图片失败", Toast.LENGTH_LONG).show();
		} else {
			loading_image.clearAnimation();
			loading_image.setVisibility(View.GONE);
			dragImageView.setImageBitmap(bmp);
			dragImageView.setmActivity(ShowImageActivity.this);

			viewTreeObserver = dragImageView.getViewTreeObserver();
			viewTreeObserver
					.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							// Runs on every layout pass but does the work only once. frame.top is
							// the status bar height, so a 1920 window with a 72 status bar gives
							// DragImageView a screen height of 1848.
							if (state_height == 0) {
								// 获取状况栏高度
								Rect frame = new Rect();
								getWindow().getDecorView()
										.getWindowVisibleDisplayFrame(frame);
								state_height = frame.top;
								dragImageView.setScreen_H(window_height
										- state_height);
								dragImageView.setScreen_W(window_width);
							}

						}
					});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity; every key returns false and none is passed to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.div_image:
			// A tap on the image closes the screen only when DragImageView reports a single click.
			if (dragImageView.getIsSingleClick()) {
				finish();
			}
			break;
		case R.id.iv_image_back:
			finish();
			break;
		case R.id.iv_image_save:
			String fileToPath = PathUtil.getSDUserFilePath() + fileSaveName;
			File fileTo = new File(fileToPath);
			int count = 1;
			// 文件已存在时追加序号
			while (fileTo.exists()) {
				fileToPath = PathUtil.getSDUserFilePath() + fn + "(" + count
						+ ")" + (TextUtils.isEmpty(ft) ? "" : ("." + ft));
				fileTo = new File(fileToPath);
				count++;
			}

			// The toast shows the final path only when the copy reports success.
			if (fileTo.exists() || FileUtil.copy(filePath, fileToPath)) {
				Toast.makeText(this, "图片保存到：" + fileToPath, Toast.LENGTH_LONG)
						.show();
			}

			break;
		default:
			break;
		}
	}

	/**
	 * 处理Handler消息的方法
	 */
	private Handler handler = new Handler() {
		// Runs on the UI thread with the result from DownloadImageFile. 200 means the file was
		// written and is now shown, and 500 means the download or the write failed; the spinner
		// stops in both cases.
		@Override
		public void handleMessage(Message msg) {
			loading_image.clearAnimation();
			loading_image.setVisibility(View.GONE);

			switch (msg.what) {
			case 200:
				iv_small_iamge.setVisibility(View.GONE);
				if (ft.equalsIgnoreCase("gif")) {
					showGifImage();
				} else {
					showImage();
				}

				break;
			case 500:
				Toast.makeText(ShowImageActivity.this, "下载图片失败",
						Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
		};
	};

	/**
	 * 下载文件到本地
	 */
	class DownloadImageFile implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			HttpConnection httpConnection = new HttpConnection();
			try {
				// Decodable bytes also fill the bitmap field, but success depends only on
				// FileUtil.buildFile writing the bytes to filePath.
				byte[] responseByte = httpConnection.get(url, null);
				if (responseByte != null && responseByte.length > 0) {
					bitmap = BitmapFactory.decodeByteArray(responseByte, 0,
							responseByte.length);
				}
				if (FileUtil.buildFile(responseByte, filePath)) {
					msg.what = 200;
				} else {
					msg.what = 500;
				}
			} catch (Exception e) {
				// Any exception, including a failed request, is reported as 500 so the handler
				// shows the failure toast.
				msg.what = 500;
			}
			handler.sendMessage(msg);
		}
	}

}
