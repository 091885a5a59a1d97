/*
 * Holds one row view, either inflated from a layout id with no parent or supplied directly, with
 * flags for whether it is clickable (default true) and whether it is a title (default false).
 */
package cn.jaldavel.android.activity.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class BaseUITableViewItem {
	protected View mView;
	protected boolean mClickable = true;
	protected boolean mTitleable = false;
	
	
	public BaseUITableViewItem(Context context, int layoutId) {
		mView = LayoutInflater.from(context).inflate(layoutId, null);	
		initView(mView);
	}
	
	
	public BaseUITableViewItem(View view){
		mView = view;
		initView(mView);
	}
	
	
	public View getView() {
		return mView;
	}

	
	/**
	 * A hook for subclasses, called at the end of both constructors; it runs before a subclass's
	 * own field initializers.
	 */
	protected void initView(View view){
		
	}

	
	public boolean isClickable() {
		return mClickable;
	}

	
	public void setClickable(boolean clickable) {
		this.mClickable = clickable;
	}

	
	public boolean isTitleable() {
		return mTitleable;
	}

	
	public void setTitleable(boolean mTitleable) {
		this.mTitleable = mTitleable;
	}
	
	
	
}
