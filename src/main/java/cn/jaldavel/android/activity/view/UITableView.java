/*
 * Shows a vertical list of rows styled as a grouped table. The caller queues BaseUITableViewItem
 * objects with addViewItem, then calls commit, which inflates one row per item into the inner
 * container and gives each row a corner or middle background by its position. Taps on clickable
 * rows are reported to UITableViewClickListener by row index. The item list and the inner
 * container are shared state: clear empties both, but commit only appends, so calling commit twice
 * without clear adds the rows a second time.
 */
package cn.jaldavel.android.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.jaldavel.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * iOS Type of Listview
 */
public class UITableView extends LinearLayout {

	private LayoutInflater mInflater;
	private LinearLayout mMainContainer;
	private LinearLayout mListContainer;
	private List<BaseUITableViewItem> mItemList;
	private UITableViewClickListener mClickListener;
	/**
	 * Holds the running row index that becomes each row's click tag. It is reset to 0 at the start
	 * of every commit, so it always matches the loop index.
	 */
	private int mIndexController = 0;

	public UITableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mItemList = new ArrayList<BaseUITableViewItem>();
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inner layout is inflated without a parent and added at match-parent width and
		// wrap-content height, so the table fills its own width and grows with its rows.
		mMainContainer = (LinearLayout) mInflater.inflate(
				R.layout.view_uitableview, null);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(mMainContainer, layoutParams);
		// Committed rows are added to this inner container, not directly to this LinearLayout.
		mListContainer = (LinearLayout) mMainContainer
				.findViewById(R.id.ll_uitableview_btncontainer);
	}

	/**
	 * These background getters are protected hooks. A subclass can override them to restyle rows
	 * without changing commit.
	 */
	protected int getTopItemViewBg() {
		return R.drawable.bg_border_all_top_corner;
	}

	protected int getCenterItemViewBg() {
		return R.drawable.bg_border_notop_style;
	}

	protected int getBottomItemViewBg() {
		return R.drawable.bg_border_notop_corner;
	}

	protected int getTitleTopItemViewBg() {
		return R.drawable.corners_top_grey;
	}

	protected int getSingleItemViewBg() {
		return R.drawable.bg_border_all;
	}

	/**
	 * Puts the item's own view into the row's ll_uitableview slot. For clickable items, the
	 * position is stored as the tag, so the click handler can read back which row was tapped. An
	 * item with a null view leaves the slot as inflated and gets no click handling.
	 */
	private void setupViewItem(View view, final BaseUITableViewItem item,
			final int position) {

		if (item.getView() != null) {
			LinearLayout linearLayout = (LinearLayout) view
					.findViewById(R.id.ll_uitableview);
			linearLayout.removeAllViews();
			linearLayout.addView(item.getView());

			if (item.isClickable()) {
				linearLayout.setTag(position);
				linearLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// The listener is read at click time, not at commit time, so calling
						// setUITableViewClickListener or removeClickListener after commit still
						// takes effect.
						if (mClickListener != null) {
							mClickListener.onClick((Integer) view.getTag());
						}
					}
				});
			}
		}
	}

	public void addViewItem(BaseUITableViewItem item) {
		mItemList.add(item);
	}

	/**
	 * Throws IndexOutOfBoundsException for a position outside 0 to getCount() - 1.
	 */
	public BaseUITableViewItem getViewItem(int position) {
		return mItemList.get(position);
	}

	/**
	 * Removes both the queued items and the rows already inflated. Call it before committing a new
	 * set to avoid duplicate rows.
	 */
	public void clear() {
		mItemList.clear();
		mListContainer.removeAllViews();
	}

	public void commit() {
		mIndexController = 0;
		for (int i = 0; i < mItemList.size(); i++) {
			BaseUITableViewItem item = mItemList.get(i);

			View view = mInflater.inflate(R.layout.item_uitableview, null);
			// A lone item gets the all-border background. With more items, index 0 gets the top
			// style (the grey title top when isTitleable), the last index gets the bottom style,
			// and the rest get the centre style. Example with three items: row 0 is top, row 1 is
			// centre and row 2 is bottom.
			if (mItemList.size() == 1) {
				view.setBackgroundResource(getSingleItemViewBg());
			} else if (i == 0) {
				if (item.isTitleable()) {
					view.setBackgroundResource(getTitleTopItemViewBg());
				} else {
					view.setBackgroundResource(getTopItemViewBg());
				}
			} else if (i == mItemList.size() - 1) {
				view.setBackgroundResource(getBottomItemViewBg());
			} else {
				view.setBackgroundResource(getCenterItemViewBg());
			}

			// This sets clickability on the outer row view only. The click handler itself is
			// attached to the inner ll_uitableview layout in setupViewItem.
			view.setClickable(item.isClickable());

			setupViewItem(view, item, mIndexController++);

			mListContainer.addView(view);

		}
	}

	public int getCount() {
		return mItemList.size();
	}

	public void setUITableViewClickListener(UITableViewClickListener listener) {
		mClickListener = listener;

	}

	public void removeClickListener() {
		mClickListener = null;
	}

	public interface UITableViewClickListener {
		void onClick(int index);
	}

}
