/*
 * Lists TeamDiscuss items, each row showing a title, a status label and a start-end range
 * formatted by one SimpleDateFormat per adapter. For datatype 4, the status comes from comparing
 * the start and end times with the current time. For other types, status 2 means finished;
 * otherwise a past end time shows the expired label in red, and anything else shows the
 * in-progress label.
 */
package cn.jaldavel.android.activity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.model.TeamDiscuss;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RepeatAdapter extends XFBaseAdapter<TeamDiscuss> {
	/**
	 * The default DateFormat instance is cast to SimpleDateFormat so that the constructor can set
	 * a fixed pattern with applyPattern before any row is formatted.
	 */
	SimpleDateFormat sdf = (SimpleDateFormat) java.text.DateFormat
			.getInstance();
	Context context;

	public RepeatAdapter(Context context, ArrayList<TeamDiscuss> repeats) {
		this.context = context;

		sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
		appendToList(repeats);
	}

	@Override
	protected View getExView(final int position, View convertView,
			ViewGroup parent) {
		View view = null;
		ViewHolder holder = null;
		if (convertView == null) {
			view = View.inflate(context, R.layout.item_pw_repeat_list, null);
			holder = new ViewHolder();
			holder.tv_repeat_title = (TextView) view
					.findViewById(R.id.tv_repeat_title);
			holder.tv_repeat_status = (TextView) view
					.findViewById(R.id.tv_repeat_status);
			holder.tv_repeat_start_end = (TextView) view
					.findViewById(R.id.tv_repeat_start_end);

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		TeamDiscuss item = getList().get(position);
		holder.tv_repeat_title.setText(item.getTitle());
		// The colour is reset to grey on every bind, because only the expired branch sets red and
		// a recycled row would otherwise keep it.
		holder.tv_repeat_status.setTextColor(context.getResources().getColor(
				R.color.grey_replycolor));

		if (item.getDatatype() == 4)
		{
			// The end time is checked first and a null end time never counts as ended. An item
			// whose end is past reads 已结束 whatever its start time; one whose start is in the
			// future reads 未开始; anything else reads 进行中.
			if (item.getEndtime() != null && item.getEndtime().before(new Date())) {
				holder.tv_repeat_status.setText("已结束");
			} else if (item.getStarttime().after(new Date())) {
				holder.tv_repeat_status.setText("未开始");
			} else {
				holder.tv_repeat_status.setText("进行中");
			}
		}else{
			if(item.getStatus()==2){
				holder.tv_repeat_status.setText("已完成");
			}else{
				if(item.getEndtime()!=null&&item.getEndtime().before(new Date())){
					holder.tv_repeat_status
					.setText("已过期");
					
					holder.tv_repeat_status.setTextColor(context.getResources().getColor(
							R.color.red));
				}else{
					holder.tv_repeat_status
							.setText("进行中");
				}
			}
		}
		// The text is start, a hyphen, then end; with a null end time it ends with the bare
		// hyphen.
		holder.tv_repeat_start_end.setText(new StringBuilder(sdf.format(
				item.getStarttime())).append("-")
				.append(item.getEndtime() != null ? sdf.format(item.getEndtime()) : "").toString());
		return view;
	}

	class ViewHolder {
		TextView tv_repeat_title;
		TextView tv_repeat_status;
		TextView tv_repeat_start_end;
	}
}
