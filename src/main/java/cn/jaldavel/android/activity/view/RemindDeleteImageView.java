/*
 * Drags an image sideways inside a RelativeLayout as a slide-to-confirm control. Each move sets
 * its left margin from the finger's travel, clamped between a 4dp inset and the screen's right
 * edge. Once the image's centre passes mid-screen it switches to the done drawable, and on release
 * a ScrollTask glides it to the nearer end. onLayout must have run with a change before any touch
 * or reset, because it fills layoutParams, xMax and imageWidth. Only a slide that ends on the
 * right calls the IOnSlideDone listener, on the main thread.
 */
package cn.jaldavel.android.activity.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.jaldavel.android.R;
import cn.jaldavel.android.util.GlobalUtil;

/**
 * @Description 移除提醒滑动删除定制
 */
public class RemindDeleteImageView extends ImageView {

	private Context context;
	
	/**
	 * Serves both as the smallest allowed left margin and as the dead zone for drags: 4dp
	 * converted to pixels.
	 */
	int leftMargin;
	int screenWidth;
	int screenHeigth;
	
	IOnSlideDone onSlideDone;
	
	private RelativeLayout.LayoutParams layoutParams;
	
	/**
	 * Right limit for the image's right edge: the screen width less the same 4dp inset.
	 */
	int xMax;
	
	int imageWidth;
	float xUp;
	float xDown;
	float xMove;
	
	/**
	 * Set on release; only when true does onPostExecute call the listener.
	 */
	boolean isDone = false;
	
	public RemindDeleteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		leftMargin = GlobalUtil.dip2px(context, 4);
	}
	
	public RemindDeleteImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		leftMargin = GlobalUtil.dip2px(context, 4);
	}
	
	public RemindDeleteImageView(Context context) {
		super(context);
		this.context = context;
		leftMargin = GlobalUtil.dip2px(context, 4);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		if (changed) {
			WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);    
			screenHeigth = manager.getDefaultDisplay().getHeight();
			screenWidth = manager.getDefaultDisplay().getWidth();
			
			//拖动的图片
			layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
			xMax = screenWidth - GlobalUtil.dip2px(context, 4);
			// Every clamp and midpoint test uses the drawable's intrinsic width, not the view's
			// measured width.
			imageWidth = getDrawable().getIntrinsicWidth();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDown = event.getRawX();
			break;
		case MotionEvent.ACTION_MOVE:
			xMove = event.getRawX();
			// The margin follows total travel since ACTION_DOWN, not the margin the drag started
			// from; e.g. down at x=100 and move to x=300 gives a margin of 200 before clamping.
			int distanceX = (int) (xMove - xDown);
			if (Math.abs(distanceX) < leftMargin) {

			} else {
				layoutParams.leftMargin = distanceX;
			}

			// Clamps to the range leftMargin..xMax-imageWidth; with a 1080 px screen, a 12 px
			// inset and a 200 px image that is 12..868.
			if (layoutParams.leftMargin < leftMargin) {
				layoutParams.leftMargin = leftMargin;
			}

			if (layoutParams.leftMargin > xMax - imageWidth) {
				layoutParams.leftMargin = xMax - imageWidth;
			}
			setLayoutParams(layoutParams);
			invalidate();
			// Margin 450 plus half of 200 gives 550, past the 540 midpoint, so the done drawable
			// shows.
			if (layoutParams.leftMargin + imageWidth / 2 > screenWidth / 2) {
				setImageResource(R.drawable.selector_remind_delete_done);
			} else {
				setImageResource(R.drawable.selector_remind_delete);
			}
			break;
		case MotionEvent.ACTION_UP:
			xUp = event.getRawX();
			// The strict test sends an exact tie, centre at 540, to the right and marks the slide
			// done.
			if (layoutParams.leftMargin + imageWidth / 2 < screenWidth / 2) {
				isDone = false;
				scrollToLeft();
			} else {
				isDone = true;
				scrollToRight();
			}
			break;
		}

		return super.onTouchEvent(event);
	}
	
	//滚向最右边
	private void scrollToRight(){
		new ScrollTask().execute(30);
	}
	
	//滚向最左边
	private void scrollToLeft(){
		new ScrollTask().execute(-30);
	}
	
	/**
	 * Puts the image back at the left inset with the default drawable and clears the drag values;
	 * it relies on layoutParams from onLayout.
	 */
	public void reset(){
		xDown = 0;
		xMove = 0;
		xUp = 0;
		isDone = false;
		setImageResource(R.drawable.selector_remind_delete);
		layoutParams.leftMargin = leftMargin;
		setLayoutParams(layoutParams);
		postInvalidate();
	}
	
	//线程暂停方法
	private void sleep(long time){
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	//异步任务控制滑动图片
	class ScrollTask extends AsyncTask<Integer, Integer, Integer>{

		@Override
		protected Integer doInBackground(Integer... params) {
			
			// Moves 30 px every 10 ms until a limit; e.g. leftward from 100 with a 12 px inset
			// gives 70, 40, then 10 clamps to 12. A start at or below leftMargin ends at once on
			// leftMargin.
			int left = layoutParams.leftMargin;
			//控制终点
			while(true){
				//每次移动params[0]个像素
				if (left > leftMargin) {
					left += params[0];
					if (left < leftMargin) {
						left = leftMargin;
						break;
					}
					//控制边缘
					int rightLog = xMax - imageWidth;
					if (left > rightLog) {
						left = rightLog;
						break;
					}
					// Only in-range steps are published; the clamped end value reaches the view
					// through onPostExecute.
					publishProgress(left);
					//每十毫秒运行一次
					sleep(10);
				}else{
					left = leftMargin;
					break;
				}
			}
			
			return left;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			layoutParams.leftMargin = values[0];
			setLayoutParams(layoutParams);
			postInvalidate();
		}

		@Override
		protected void onPostExecute(Integer result) {
			layoutParams.leftMargin = result;
			setLayoutParams(layoutParams);
			postInvalidate();
			if (isDone && onSlideDone != null ) {
				onSlideDone.onSlideDone();
			}
		}
		
	}
	
	public void setOnSlideDone(IOnSlideDone onSlideDone){
		this.onSlideDone = onSlideDone;
	}
	
	/**
	 * Callback for a finished rightward slide, run from onPostExecute on the main thread.
	 */
	public interface IOnSlideDone{
		public void onSlideDone();
	}

}
