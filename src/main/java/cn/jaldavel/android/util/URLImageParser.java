/*
 * Supplies images to Html.fromHtml. getDrawable returns an empty URLDrawable placeholder at once
 * and starts a thread that downloads and decodes the image. The main-thread handler then sizes the
 * bitmap, places it inside the placeholder and sets the text again so the TextView lays it out. A
 * failed download or decode leaves the placeholder drawing nothing.
 */
package cn.jaldavel.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.TextView;

import cn.jaldavel.android.util.http.HttpConnection;

/**
 * Html.fromHtml 的图片获取器：先返回空白占位图，后台下载 &lt;img&gt; 的图片，完成后替换占位图并刷新
 * TextView。
 */
public class URLImageParser implements Html.ImageGetter {
	private TextView textView;
	private Context context;
	/**
	 * Uses the main looper so the TextView is changed on the UI thread, not the download thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public URLImageParser(TextView textView, Context context) {
		this.textView = textView;
		this.context = context;
	}

	@Override
	public Drawable getDrawable(final String source) {
		final URLDrawable urlDrawable = new URLDrawable();
		// An empty source starts no download, and the placeholder stays blank.
		if (source == null || source.length() == 0) {
			return urlDrawable;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					byte[] data = new HttpConnection().get(source, null);
					if (data != null && data.length > 0) {
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
				} catch (Exception e) {
					LogUtil.i("URLImageParser：" + e.toString());
				}
				if (bitmap == null) {
					return;
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						Drawable drawable = new BitmapDrawable(context.getResources(), result);
						// The image is shown at its size in dp, narrowed to the TextView's width.
						float density = context.getResources().getDisplayMetrics().density;
						int width = (int) (result.getWidth() * density);
						int height = (int) (result.getHeight() * density);
						int maxWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
						// A 300 px bitmap at density 2 is 600 wide; in a 400 px content area it
						// becomes 400 wide with its height scaled by 400/600. Before layout
						// maxWidth is 0, so the image keeps its full size.
						if (maxWidth > 0 && width > maxWidth) {
							height = height * maxWidth / width;
							width = maxWidth;
						}
						drawable.setBounds(0, 0, width, height);
						// The placeholder's bounds are what the text layout reserves space by, so
						// they must match the image's bounds.
						urlDrawable.setBounds(0, 0, width, height);
						urlDrawable.drawable = drawable;
						// Setting the same text again lays it out with the new image size.
						textView.setText(textView.getText());
					}
				});
			}
		}).start();
		return urlDrawable;
	}

	/**
	 * 占位图：图片到达前不绘制任何内容
	 */
	private static class URLDrawable extends BitmapDrawable {
		private Drawable drawable;

		@Override
		public void draw(Canvas canvas) {
			if (drawable != null) {
				drawable.draw(canvas);
			}
		}
	}
}
