/*
 * A ListView that adds pull-down-to-refresh and pull-up-to-load-more, using a header and a footer
 * that stay hidden behind negative padding. onScroll records whether the first or the last row is
 * on screen. onTouchEvent measures the vertical drag from startY and moves one shared state field
 * through idle (-1), pulling and ready-to-release values, widening the header or footer padding as
 * the drag grows. Releasing in the ready state switches to refreshing and calls the
 * OnRefreshListener with ACTION_REFRESH or ACTION_LOADMORE. The caller then calls
 * onRefreshComplete, which stamps the time and hides the view again; actionTag decides which of
 * the two views each step touches.
 */
package cn.jaldavel.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jaldavel.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RefreshListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * Passed to OnRefreshListener.onRefresh and kept in actionTag, so a pull-down refresh (1) can
	 * be told apart from a pull-up load (2).
	 */
	public final static int ACTION_REFRESH = 1;
	public final static int ACTION_LOADMORE = 2;

	// states
	private final static int PULL_DOWN_RELEASE = 0;
	/**
	 * Pull-down states lie in 0..4 and pull-up states in 100..104, so the two sets never collide
	 * in the single state field; -1 means idle with the view hidden.
	 */
	private final static int PULL_DOWN_REFRESHING = 2;
	private final static int PULL_DOWN_DONE = 3;
	private final static int PULL_DOWN_LOADING = 4;
	private final static int PULL_DOWN = 1;
	private final static int PULL_UP_RELEASE = 100;
	private final static int PULL_UP_REFRESHING = 102;
	private final static int PULL_UP_DONE = 103;
	private final static int PULL_UP_LOADING = 104;
	private final static int PULL_UP = 101;

	// 系数
	private final static int RATIO = 1;
	private final static int FOOT_RATIO = 1;

	private LayoutInflater inflater;
	private LinearLayout headView, footView;

	private TextView tv_head_refresh, tv_foot_refresh;
	private TextView tv_head_last_update, tv_foot_last_update;

	private ImageView iv_head_action, iv_foot_action;

	private Animation tipAnimation;
	private RotateAnimation head_animation, foot_animation;
	private RotateAnimation head_ReverseAnimation, foot_ReverseAnimation;

	/**
	 * Measured once in init. The header and footer are hidden by padding of minus this height, and
	 * a drag of this length (after dividing by RATIO) makes a pull ready to release.
	 */
	private int headContentHeight, footContentHeight;

	/**
	 * Updated by onScroll. lastItemIndex is compared with getCount() - 1, and that count includes
	 * the header and footer rows.
	 */
	private int firstItemIndex;
	private int lastItemIndex;

	/**
	 * isRecored marks that a baseline has been taken for the current gesture; isBottomRecored lets
	 * startY be reset once when the list end is reached. ACTION_UP clears both.
	 */
	private boolean isRecored;
	private boolean isBottomRecored;
	private boolean isBottom;
	/**
	 * Starts as true, so a pull made before the first onScroll callback counts as being at the
	 * top.
	 */
	private boolean isTop = true;

	/**
	 * isNotPull turns off all pull handling; isLoadMore gates only the pull-up path.
	 */
	private boolean isNotPull = false;
	private boolean isLoadMore = true;

	private int state = -1;
	private int actionTag = 0;
	/**
	 * Set when a pull reaches the release state, so the arrow plays its reverse animation if the
	 * user drags back below the threshold.
	 */
	private boolean isBack;
	/**
	 * Raw screen Y where the drag started. onInterceptTouchEvent sets it on each ACTION_DOWN, and
	 * it is set again when a pull-up reaches the list end.
	 */
	private int startY;

	public RefreshListView(Context context) {
		super(context);
		init(context);
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Inflates, measures and hides the header and the footer, then prepares the arrow animations:
	 * 500 ms to turn by -180 degrees and 200 ms to turn back, both held at their end by
	 * setFillAfter.
	 */
	private void init(Context context) {
		inflater = LayoutInflater.from(context);
		headView = (LinearLayout) inflater.inflate(R.layout.refresh_listview_header, null);

		iv_head_action = (ImageView) headView.findViewById(R.id.iv_refresh_listview_header_action);
		tv_head_refresh = (TextView) headView.findViewById(R.id.tv_refresh_listview_header_text);
		tv_head_last_update = (TextView) headView.findViewById(R.id.tv_refresh_listview_header_last_update);
		// The header has no parent yet, so measureView measures it by hand to learn its height
		// before any layout pass.
		measureView(headView);
		headContentHeight = headView.getMeasuredHeight();
		// A negative top padding equal to the full height pushes the content out of sight; a
		// height of 60 gives a padding of -60.
		headView.setPadding(0, -1 * headContentHeight, 0, 0);
		headView.invalidate();
		// Passing false makes the header row unselectable.
		addHeaderView(headView, null, false);
		setOnScrollListener(this);
		head_animation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		head_animation.setInterpolator(new LinearInterpolator());
		head_animation.setDuration(500);
		head_animation.setFillAfter(true);

		head_ReverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		head_ReverseAnimation.setInterpolator(new LinearInterpolator());
		head_ReverseAnimation.setDuration(200);
		head_ReverseAnimation.setFillAfter(true);

		// 底部----Footer

		footView = (LinearLayout) inflater.inflate(R.layout.refresh_listview_footer, null);

		iv_foot_action = (ImageView) footView.findViewById(R.id.iv_refresh_listview_footer_action);
		tv_foot_refresh = (TextView) footView.findViewById(R.id.tv_refresh_listview_footer_text);
		tv_foot_last_update = (TextView) footView.findViewById(R.id.tv_refresh_listview_footer_last_update);
		measureView(footView);
		footContentHeight = footView.getMeasuredHeight();
		// The footer is hidden the same way, by a negative bottom padding.
		footView.setPadding(0, 0, 0, -1 * footContentHeight);
		footView.invalidate();
		addFooterView(footView, null, false);
		setOnScrollListener(this);

		foot_animation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		foot_animation.setInterpolator(new LinearInterpolator());
		foot_animation.setDuration(500);
		foot_animation.setFillAfter(true);

		foot_ReverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		foot_ReverseAnimation.setInterpolator(new LinearInterpolator());
		foot_ReverseAnimation.setDuration(200);
		foot_ReverseAnimation.setFillAfter(true);

		// 正在刷新的动画
		tipAnimation = AnimationUtils.loadAnimation(context, R.anim.tip);
		// The tip animation gets a linear interpolator so it runs at constant speed.
		LinearInterpolator lin = new LinearInterpolator();
		tipAnimation.setInterpolator(lin);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisiableItem, int visibleItemCount, int totalItemCount) {
		firstItemIndex = firstVisiableItem;
		lastItemIndex = firstVisiableItem + visibleItemCount - 1;

		// True when the last row, the footer, is on screen; first 5 with 6 visible and 11 in total
		// gives 5 + 6 == 11.
		if (visibleItemCount + firstVisiableItem == totalItemCount) {
			isBottom = true;
		} else {
			isBottom = false;
		}

		if (firstVisiableItem == 0) {
			isTop = true;
		} else {
			isTop = false;
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With pulls turned off, every event goes straight to ListView.
		if (isNotPull) {
			return super.onTouchEvent(event);
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!isRecored) {
					isRecored = true;
					// Raw screen coordinates keep the baseline steady while the padding changes
					// shift the list's content.
					startY = (int) event.getRawY();
				}
				break;
			case MotionEvent.ACTION_UP:

				// On release, a pull short of the threshold (PULL_DOWN) snaps back to idle, while
				// one past it (PULL_DOWN_RELEASE) enters refreshing and notifies the listener. The
				// first branch sets state to -1, so the second branch cannot also fire.
				if (actionTag == ACTION_REFRESH) {

					if (state != PULL_DOWN_REFRESHING && state != PULL_DOWN_LOADING) {
						if (state == PULL_DOWN) {
							state = -1;
							changeHeaderViewByState();
						}
						if (state == PULL_DOWN_RELEASE) {
							state = PULL_DOWN_REFRESHING;
							changeHeaderViewByState();
							onRefresh(ACTION_REFRESH);
						}
					}
				} else if (actionTag == ACTION_LOADMORE) {
					if (state != PULL_UP_REFRESHING && state != PULL_UP_LOADING) {
						if (state == PULL_UP) {
							state = -1;
							changeFooterViewByState();
						}
						if (state == PULL_UP_RELEASE) {
							state = PULL_UP_REFRESHING;
							changeFooterViewByState();
							onRefresh(ACTION_LOADMORE);
						}
					}
				}
				// Clearing these lets the next gesture take a fresh baseline.
				isRecored = false;
				isBottomRecored = false;
				isBack = false;

				break;
			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getRawY();
				// A finger at or below startY counts as a pull-down. A finger above it counts as a
				// pull-up, but only when load-more is on and the footer is visible.
				if (tempY >= startY) {
					// PULL DOWN
					if (isTop) {
						// A pull-down does not take over actionTag while a load is running, so
						// onRefreshComplete still finishes the footer.
						if (state != PULL_UP_REFRESHING) actionTag = ACTION_REFRESH;
						if (!isRecored && firstItemIndex == 0) {
							isRecored = true;
							state = -1;
						}
						// Order matters. The release and PULL_DOWN checks run before the -1 check,
						// so in a single move the state can go from -1 to PULL_DOWN and still get
						// its padding set by the later check.
						if (isRecored && state != PULL_DOWN_REFRESHING && state != PULL_DOWN_LOADING) {
							if (state == PULL_DOWN_RELEASE) {
								setSelection(0);
								if (((tempY - startY) / RATIO < headContentHeight) && (tempY - startY) > 0) {
									state = PULL_DOWN;
									changeHeaderViewByState();
								} else if (tempY - startY <= 0) {
									state = -1;
									changeHeaderViewByState();
								}
							}
							if (state == PULL_DOWN) {
								setSelection(0);
								if ((tempY - startY) / RATIO >= headContentHeight) {
									state = PULL_DOWN_RELEASE;
									isBack = true;
									changeHeaderViewByState();
								} else if (tempY - startY <= 0) {
									state = -1;
									changeHeaderViewByState();
								}
							}
							if (state == -1) {
								if (tempY - startY > 0) {
									state = PULL_DOWN;
									changeHeaderViewByState();
								}
							}
							if (state == PULL_DOWN) {
								// With a height of 60 and the finger 20 px below startY, the top
								// padding is -40, which reveals 20 px of the header.
								int top = -1 * headContentHeight + ((tempY - startY) / RATIO);
								headView.setPadding(0, top, 0, 0);
							}
							if (state == PULL_DOWN_RELEASE) {
								// Past the threshold, the padding is measured from the threshold
								// and capped at one header height. With a height of 60, a 90 px
								// drag gives 30, and a 200 px drag gives 140, capped to 60.
								int top = (((tempY - startY) / RATIO) - headContentHeight);
								top = top > headContentHeight ? headContentHeight : top;
								headView.setPadding(0, top, 0, 0);
							}
						}
					}
				}
				// PULL UP
				else if (isLoadMore && isBottom) {
					if (state != PULL_DOWN_REFRESHING) actionTag = ACTION_LOADMORE;
					// Reaching the last row takes tempY as the new baseline, so the footer
					// distance counts only from the list end, not from the touch-down point.
					if (!isRecored && lastItemIndex == (getCount() - 1)) {
						isRecored = true;
						startY = tempY;
						state = -1;
					}
					if (!isBottomRecored && lastItemIndex == (getCount() - 1)) {
						isBottomRecored = true;
						startY = tempY;
					}
					if (isRecored && state != PULL_UP_REFRESHING && state != PULL_UP_LOADING) {
						if (state == PULL_UP_RELEASE) {
							setSelection(getCount());
							if (((startY - tempY) / RATIO < footContentHeight)) {
								state = PULL_UP;
								changeFooterViewByState();
							} else if (startY - tempY <= 0) {
								state = -1;
								changeFooterViewByState();
							}
						}
						if (state == PULL_UP) {
							setSelection(getCount());
							if (((startY - tempY) / RATIO) >= footContentHeight) {
								state = PULL_UP_RELEASE;
								isBack = true;
								changeFooterViewByState();
							} else if (startY - tempY <= 0) {
								state = -1;
								changeFooterViewByState();
							}
						}
						if (state == -1) {
							if (startY - tempY > 0) {
								state = PULL_UP;
								changeFooterViewByState();
							}
						}
						if (state == PULL_UP) {
							// With a footer of 50 and the finger 30 px above the baseline, the
							// bottom padding is -20.
							int bottom = -1 * footContentHeight + ((startY - tempY) / RATIO);
							if (bottom > footContentHeight) {
								bottom = footContentHeight;
							}
							footView.setPadding(0, 0, 0, bottom);
						}
						if (state == PULL_UP_RELEASE) {
							// Beyond the threshold the padding grows from zero and is capped at
							// one footer height, the same as the header.
							int bottom = ((startY - tempY) / RATIO) - footContentHeight;
							if (bottom > footContentHeight) {
								bottom = footContentHeight;
							}
							footView.setPadding(0, 0, 0, bottom);
						}
					}
				}

				break;

			}
			// ListView still handles every event, so the list keeps scrolling while the padding
			// changes.
			return super.onTouchEvent(event);
		}
	}

	// 事件拦截
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Interception sees ACTION_DOWN even when a child row takes the touch, so the baseline
			// is taken here for each new touch.
			startY = (int) ev.getRawY();
			break;
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Applies the current state to the footer by setting its padding, arrow image or animation,
	 * and status text; a state with no case leaves the footer unchanged.
	 */
	private void changeFooterViewByState() {
		switch (state) {
		case PULL_UP_REFRESHING:
			// Zero padding shows the whole footer while loading.
			footView.setPadding(0, 0, 0, 0);

			iv_foot_action.clearAnimation();
			iv_foot_action.setImageResource(R.drawable.refresh_loading);
			iv_foot_action.startAnimation(tipAnimation);
			tv_foot_refresh.setText("正在加载...");
			break;
		case PULL_UP_RELEASE:
			iv_foot_action.clearAnimation();
			iv_foot_action.startAnimation(foot_animation);
			tv_foot_refresh.setText("松开加载");

			break;
		case PULL_UP_DONE:
			footView.setPadding(0, 0, 0, -1 * footContentHeight);

			iv_foot_action.clearAnimation();
			iv_foot_action.setImageResource(R.drawable.refresh_pull_up);
			tv_foot_refresh.setText("上拉加载");
			break;

		case PULL_UP:
			iv_foot_action.clearAnimation();
			// The reverse turn plays only after the arrow has been flipped by reaching the release
			// state.
			if (isBack) {
				isBack = false;
				iv_foot_action.clearAnimation();
				iv_foot_action.startAnimation(foot_ReverseAnimation);
			}
			tv_foot_refresh.setText("上拉加载");
			break;
		case -1:
			footView.setPadding(0, 0, 0, -1 * footContentHeight);

			iv_foot_action.clearAnimation();
			iv_foot_action.setImageResource(R.drawable.refresh_pull_up);
			tv_foot_refresh.setText("上拉加载");
			break;
		}
	}

	// 根据当前的状态改变箭头显示
	private void changeHeaderViewByState() {
		// Does for the header what changeFooterViewByState does for the footer, keyed on the
		// pull-down states.
		switch (state) {
		case PULL_DOWN_RELEASE:
			iv_head_action.clearAnimation();
			iv_head_action.startAnimation(head_animation);
			tv_head_refresh.setText("松开刷新");
			break;
		case PULL_DOWN:
			iv_head_action.clearAnimation();
			if (isBack) {
				isBack = false;
				iv_head_action.clearAnimation();
				iv_head_action.startAnimation(head_ReverseAnimation);
			}
			tv_head_refresh.setText("下拉刷新");
			break;
		case PULL_DOWN_DONE:
			// 隐藏头部区域
			headView.setPadding(0, -1 * headContentHeight, 0, 0);

			iv_head_action.clearAnimation();
			iv_head_action.setImageResource(R.drawable.refresh_pull_down);
			tv_head_refresh.setText("下拉刷新");
			break;

		case PULL_DOWN_REFRESHING:
			headView.setPadding(0, 0, 0, 0);

			iv_head_action.clearAnimation();
			iv_head_action.setImageResource(R.drawable.refresh_loading);
			iv_head_action.startAnimation(tipAnimation);
			tv_head_refresh.setText("正在刷新...");
			break;
		case -1:
			headView.setPadding(0, -1 * headContentHeight, 0, 0);

			iv_head_action.clearAnimation();
			iv_head_action.setImageResource(R.drawable.refresh_pull_down);
			tv_head_refresh.setText("下拉刷新");
			break;
		default:
			break;
		}
	}

	private OnRefreshListener refreshListener;

	// 开发者自己实现
	public void setOnRefreshListener(OnRefreshListener refreshListener, int pageSize) {
		this.refreshListener = refreshListener;
	}

	// 开发者自己实现
	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * Called on the UI thread from onTouchEvent when a pull is released past the threshold; the
	 * argument is ACTION_REFRESH or ACTION_LOADMORE.
	 */
	public interface OnRefreshListener {
		public void onRefresh(int actionTag);
	}

	/**
	 * Must be called once the listener's work ends. Until then the refreshing state blocks new
	 * pulls of the same kind. It first sleeps 100 ms on the calling thread.
	 */
	public void onRefreshComplete() {
		// 刷新完成之后隐藏，显示最后更新
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {

		}
		// Setting -1 before the view update makes the change method hide the header or footer and
		// restore its arrow.
		state = -1;
		if (actionTag == ACTION_REFRESH) {
			// 下拉刷新 隐藏头部区域
			SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm:ss");
			String date = format.format(new Date());
			tv_head_last_update.setText("最近更新：" + date);
			changeHeaderViewByState();
		} else if (actionTag == ACTION_LOADMORE) {
			// 上拉加载 隐藏底部区域
			SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm:ss");
			String date = format.format(new Date());
			tv_foot_last_update.setText("上次加载：" + date);
			changeFooterViewByState();
		}
	}

	private void onRefresh(int actionTag) {
		if (refreshListener != null) {
			refreshListener.onRefresh(actionTag);
		}
	}

	/**
	 * The width spec comes from getChildMeasureSpec with zero size and padding. The height is
	 * exact when the layout gives a positive height; otherwise it is unspecified, so the view
	 * reports its natural height.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			// A view inflated with a null root has no layout params, so default params are used.
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	public void setAdapter(BaseAdapter adapter) {
		super.setAdapter(adapter);
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
	}

	/**
	 * 客户需要完成的公开方法
	 */
	// 根据标志位判断客户允许不允许下拉刷新等
	public void setIsNotPull(boolean isNotPull) {
		// Takes effect from the next touch event.
		this.isNotPull = isNotPull;
	}

	public void setIsLoadMore(boolean isLoadMore) {
		this.isLoadMore = isLoadMore;
	}

}
