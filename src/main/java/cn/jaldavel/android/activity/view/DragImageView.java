package cn.jaldavel.android.activity.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * Image view for a full-screen picture: fitted to the screen, dragged with one finger, zoomed
 * with two (1x to 4x of the fitted size). A tap without drag or zoom counts as a single click.
 */
public class DragImageView extends ImageView {

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final float MAX_ZOOM = 4f;

	/**
	 * Host activity; its display size bounds the image until setScreen_W/H are called.
	 */
	private Activity mActivity;
	private int screen_W;
	private int screen_H;

	private boolean isSingleClick = true;

	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private int mode = NONE;
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;
	/**
	 * Scale at which the image fits the bounds.
	 */
	private float fitScale = 1f;
	private int touchSlop;

	public DragImageView(Context context) {
		super(context);
		init(context);
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setScaleType(ScaleType.MATRIX);
	}

	public void setmActivity(Activity activity) {
		this.mActivity = activity;
		fitImage();
	}

	public void setScreen_W(int screen_W) {
		this.screen_W = screen_W;
		fitImage();
	}

	public void setScreen_H(int screen_H) {
		this.screen_H = screen_H;
		fitImage();
	}

	/**
	 * True when the last touch was a tap, not a drag or a zoom.
	 */
	public boolean getIsSingleClick() {
		return isSingleClick;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	private int boundWidth() {
		if (screen_W > 0) {
			return screen_W;
		}
		if (mActivity != null) {
			return mActivity.getResources().getDisplayMetrics().widthPixels;
		}
		return getWidth();
	}

	private int boundHeight() {
		if (screen_H > 0) {
			return screen_H;
		}
		if (mActivity != null) {
			return mActivity.getResources().getDisplayMetrics().heightPixels;
		}
		return getHeight();
	}

	/**
	 * Scales the image to fit the bounds and centres it.
	 */
	private void fitImage() {
		Drawable d = getDrawable();
		int bw = boundWidth();
		int bh = boundHeight();
		if (d == null || bw <= 0 || bh <= 0 || d.getIntrinsicWidth() <= 0
				|| d.getIntrinsicHeight() <= 0) {
			return;
		}
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		fitScale = Math.min((float) bw / dw, (float) bh / dh);
		matrix.reset();
		matrix.postScale(fitScale, fitScale);
		matrix.postTranslate((bw - dw * fitScale) / 2f, (bh - dh * fitScale) / 2f);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			isSingleClick = true;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			isSingleClick = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				float dx = event.getX() - start.x;
				float dy = event.getY() - start.y;
				if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
					isSingleClick = false;
				}
				if (!isSingleClick) {
					matrix.set(savedMatrix);
					matrix.postTranslate(dx, dy);
					keepInBounds();
				}
			} else if (mode == ZOOM && event.getPointerCount() > 1) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					float scale = newDist / oldDist;
					float current = currentScale(savedMatrix);
					// keep the result between the fitted size and MAX_ZOOM times it
					scale = Math.max(fitScale / current,
							Math.min(scale, fitScale * MAX_ZOOM / current));
					matrix.postScale(scale, scale, mid.x, mid.y);
					keepInBounds();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			mode = NONE;
			break;
		default:
			break;
		}
		setImageMatrix(matrix);
		// the click itself is handled by ImageView; the listener checks getIsSingleClick()
		super.onTouchEvent(event);
		return true;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private float currentScale(Matrix m) {
		float[] values = new float[9];
		m.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * A side smaller than the bounds is centred; a larger one may not leave a gap at its edges.
	 */
	private void keepInBounds() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(rect);
		int bw = boundWidth();
		int bh = boundHeight();
		float dx = 0;
		float dy = 0;
		if (rect.width() <= bw) {
			dx = (bw - rect.width()) / 2f - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < bw) {
			dx = bw - rect.right;
		}
		if (rect.height() <= bh) {
			dy = (bh - rect.height()) / 2f - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < bh) {
			dy = bh - rect.bottom;
		}
		matrix.postTranslate(dx, dy);
	}
}
