/*
 * Binds each SystemNotice to a reused row showing its name, its description rendered from HTML,
 * and a formatted time. Child views are looked up once per inflated row and kept in a ViewHolder
 * through the view tag.
 */
package cn.jaldavel.android.activity.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.model.SystemNotice;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.URLImageParser;

import java.util.List;

public class SystemNoticeAdapter extends XFBaseAdapter<SystemNotice> {

	private Context context;

	public SystemNoticeAdapter(Context context, List<SystemNotice> list) {
		this.context = context;
		appendToList(list);
	}

	/**
	 * Holds the three text views so reused rows skip findViewById.
	 */
	class ViewHolder {
		TextView tv_title;
		TextView tv_des;
		TextView tv_time;
	}

	@Override
	protected View getExView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_systemnotice,
					null);
			holder = new ViewHolder();
			holder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_systemnotice_item_title);
			holder.tv_des = (TextView) convertView
					.findViewById(R.id.tv_systemnotice_item_des);
			holder.tv_time = (TextView) convertView
					.findViewById(R.id.tv_systemnotice_item_time);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		SystemNotice notice = getList().get(position);
		holder.tv_title.setText(notice.getName());
		// Each bind creates a new URLImageParser tied to this row's description view to supply
		// inline images for the HTML; no tag handler is passed.
		holder.tv_des.setText(Html.fromHtml(notice.getDes(),
				new URLImageParser(holder.tv_des, context), null));
		// Formats the notice time with the same getTimeShow call, with true, that the file adapter
		// uses for upload dates.
		String timeShow = GlobalUtil.getTimeShow(notice.getTime(), true);
		holder.tv_time.setText(timeShow);
		return convertView;
	}

}
