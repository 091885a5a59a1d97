/*
 * Draws 27 labels in equal vertical slots and maps the Y position of each touch to a slot. The
 * chosen index in choose is shared by touch handling and onDraw: a touch updates it and calls
 * invalidate, and the redraw highlights that slot. The listener and the overlay are both optional,
 * and they hear only about changes of slot.
 */
package cn.jaldavel.android.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Vertical "#", A-Z index bar. Touching or dragging over it reports the letter under the finger
 * and shows it in the overlay TextView until the finger is lifted.
 */
public class SideLetterBar extends View {

	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
			"Y", "Z" };

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	private TextView overlay;
	/**
	 * Index of the letter under the finger, -1 when not touched.
	 */
	private int choose = -1;
	private Paint paint = new Paint();

	public SideLetterBar(Context context) {
		super(context);
		init();
	}

	public SideLetterBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SideLetterBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics()));
	}

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	/**
	 * Overlay that shows the touched letter while touching.
	 */
	public void setTextView(TextView overlay) {
		this.overlay = overlay;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		// Each label gets height/27 pixels, so a 540-pixel bar gives 20 pixels per letter.
		float singleHeight = (float) height / LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? Color.parseColor("#45c01a") : Color.GRAY);
			paint.setFakeBoldText(i == choose);
			// ascent is negative, so subtracting (ascent + descent) / 2 moves the baseline down
			// and centres the glyphs in their slot. With ascent -11 and descent 3, slot 1 is
			// centred at 30 and gets baseline 34.
			float y = singleHeight * i + singleHeight / 2 - (paint.ascent() + paint.descent()) / 2;
			canvas.drawText(LETTERS[i], width / 2f, y, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Y is scaled to a slot. On a 540-pixel bar, Y 35 gives 35 / 540 * 27 = 1.75, which
		// truncates to 1, so A is chosen. The cast truncates toward zero, so a Y just above the
		// top also gives 0.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			choose = -1;
			if (overlay != null) {
				overlay.setVisibility(View.INVISIBLE);
			}
			invalidate();
			break;
		default:
			// Only a change to a slot inside the range reaches the listener, so dragging within
			// one letter reports that letter once.
			if (index != choose && index >= 0 && index < LETTERS.length) {
				choose = index;
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
				}
				if (overlay != null) {
					overlay.setText(LETTERS[index]);
					overlay.setVisibility(View.VISIBLE);
				}
				invalidate();
			}
			break;
		}
		// Returning true for every event keeps the whole gesture, including the later moves,
		// coming to this view.
		return true;
	}

	/**
	 * Told the letter under the finger each time it changes.
	 */
	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}
}
