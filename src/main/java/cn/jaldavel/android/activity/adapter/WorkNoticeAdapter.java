/*
 * Binds WorkNotice entries to list rows that show a logo loaded by uid, the name from getUn, an
 * HTML-formatted description and a formatted time. Rows reuse their views through a ViewHolder
 * stored in the view tag. Tapping a row looks the notice up again by position and passes its item
 * id and type to goDetail, which maps the type to a GlobalUtil start method.
 */
package cn.jaldavel.android.activity.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.activity.view.AsyncImageView;
import cn.jaldavel.android.model.WorkNotice;
import cn.jaldavel.android.util.GlobalUtil;

import java.util.List;
import java.util.UUID;

public class WorkNoticeAdapter extends XFBaseAdapter<WorkNotice> {

	private Context context;

	public WorkNoticeAdapter(Context context, List<WorkNotice> list) {
		this.context = context;
		appendToList(list);
	}

	@Override
	protected View getExView(final int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder viewHolder;

		// 复用 convertView 的 ViewHolder 写法
		if (convertView != null) {
			// 有缓存，直接利用
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		} else {
			// 无缓存，新建
			view = View.inflate(context, R.layout.item_worknotice, null);
			viewHolder = new ViewHolder();

			viewHolder.ll_worknotice_item = (LinearLayout) view.findViewById(R.id.ll_worknotice_item);
			viewHolder.aiv_logo = (AsyncImageView) view.findViewById(R.id.aiv_worknotice_item_logo);
			viewHolder.tv_des = (TextView) view.findViewById(R.id.tv_worknotice_item_des);
			viewHolder.tv_name = (TextView) view.findViewById(R.id.tv_worknotice_item_name);
			viewHolder.tv_time = (TextView) view.findViewById(R.id.tv_worknotice_item_time);

			view.setTag(viewHolder);
		}

		final WorkNotice itemData = getList().get(position);

		viewHolder.aiv_logo.asyncLoadBitmapFromUrl(itemData.getUid(), true);
		String name = itemData.getUn();
		viewHolder.tv_name.setText(name);
		// Html.fromHtml renders markup in the description as styled text instead of showing the
		// raw tags.
		Spanned text = Html.fromHtml(itemData.getDes());
		viewHolder.tv_des.setText(text);

		// The raw time is formatted by GlobalUtil using the YYYYMMDDHHMMSS style.
		String time = GlobalUtil.getTimeShow(GlobalUtil.EnumDateTimeStyle.YYYYMMDDHHMMSS, itemData.getTime());
		viewHolder.tv_time.setText(time);

		// A new listener is set on every bind, so a recycled row always opens the notice at its
		// current position.
		viewHolder.ll_worknotice_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The notice is read from the list when the row is tapped, not from the itemData
				// captured during binding.
				WorkNotice local = getList().get(position);
				goDetail(local.getItemid(), local.getType());
			}
		});
		return view;
	}

	// 按通知类型打开对应页面
	private void goDetail(UUID itemid, int type) {
		// Types 1 and 4 open the team group screen with 1 and 0; types 2 and 3 open the discussion
		// chat with 4 and 1. Any other type does nothing.
		switch (type) {
		case 1:
			GlobalUtil.startTeamGroupActivity(context, itemid,1);
			break;
		case 2:
			GlobalUtil.startTeamDiscussChatActivity(context, itemid, 4,false);
			break;
		case 3:
			GlobalUtil.startTeamDiscussChatActivity(context, itemid, 1,false);
			break;
		case 4:
			GlobalUtil.startTeamGroupActivity(context, itemid,0);
			break;
		}
	}

	class ViewHolder {
		LinearLayout ll_worknotice_item;
		AsyncImageView aiv_logo;
		TextView tv_des;
		TextView tv_name;
		TextView tv_time;
	}

}
