/*
 * Table view for detail-setting screens that passes its constructor arguments to UITableView.
 */
package cn.jaldavel.android.activity.view;

import android.content.Context;
import android.util.AttributeSet;

public class DetailSetUITableView extends UITableView {

	public DetailSetUITableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
