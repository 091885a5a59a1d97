/*
 * Renders each Apply record as a list row, turning its numeric type, leave-type and status codes
 * into Chinese labels and choosing the icon, field visibility and row background by the list mode
 * fixed at construction. The constructor sets the date pattern and hands the first batch of
 * records to the base adapter through appendToList. getExView reads records back with getList. It
 * reuses a row's child views through a ViewHolder kept in the view tag. The list mode decides
 * whether the row title is the request type or the applicant's name, and which rows are
 * highlighted.
 */
package cn.jaldavel.android.activity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.model.Apply;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Description: 申请列表的适配器
 */
public class ApplyAdapter extends XFBaseAdapter<Apply> {
	Context context;

	/**
	 * Any value other than 0 takes the layout that shows the applicant's name. Values outside 0 to
	 * 2 also get the plain white background in the final switch.
	 */
	int listtype = 0;// 0-个人申请，1-考勤管理员可以看到所有申请，2-审批人可以看到需要自己审批的申请

	/**
	 * The pattern is replaced in the constructor, so the locale's default pattern from getInstance
	 * is never used for output.
	 */
	SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();

	public ApplyAdapter(Context context, int listtype, ArrayList<Apply> list) {
		this.context = context;
		this.listtype = listtype;
		// Times render as a four-digit year, two-digit month and day, then 24-hour hours and
		// minutes.
		sdf.applyPattern("yyyy/MM/dd HH:mm");
		appendToList(list);
	}

	@Override
	protected View getExView(int position, View convertView, ViewGroup arg2) {
		final Apply apply = getList().get(position);
		View view;
		ViewHolder holder;
		// Only a fresh row inflates the layout and looks up its children. A recycled row takes its
		// holder from the tag, which assumes every convertView was made here.
		if (convertView == null) {
			view = View.inflate(context, R.layout.item_apply_list, null);
			holder = new ViewHolder();
			holder.iv_apply_item_type_icon = (ImageView) view.findViewById(R.id.iv_apply_item_type_icon);
			holder.tv_apply_item_leavetype = (TextView) view.findViewById(R.id.tv_apply_item_leavetype);
			holder.tv_apply_item_name = (TextView) view.findViewById(R.id.tv_apply_item_name);
			holder.tv_apply_item_status = (TextView) view.findViewById(R.id.tv_apply_item_status);
			holder.tv_apply_item_starttime = (TextView) view.findViewById(R.id.tv_apply_item_starttime);
			holder.tv_apply_item_endtime = (TextView) view.findViewById(R.id.tv_apply_item_endtime);
			holder.tv_apply_item_result = (TextView) view.findViewById(R.id.tv_apply_item_result);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		String typeStr = "";
		// Unknown type codes fall back to the leave label and icon, the same as code 0.
		switch (apply.getType()) {
			case 0://请假
				typeStr = "请假";
				holder.iv_apply_item_type_icon.setBackgroundResource(R.drawable.apply_leave);
				break;
			case 1://加班
				typeStr = "加班";
				holder.iv_apply_item_type_icon.setBackgroundResource(R.drawable.apply_overtime);
				break;
			case 2://公出
				typeStr = "公出";
				holder.iv_apply_item_type_icon.setBackgroundResource(R.drawable.apply_travel);
				break;
			default:
				typeStr = "请假";
				holder.iv_apply_item_type_icon.setBackgroundResource(R.drawable.apply_leave);
				break;

		}

		String leavetypeStr = "";
		// Code 0 means no leave type. Any code above 8 or below 0 shows the generic other label.
		switch (apply.getLeavetype()) {
			case 0:
				leavetypeStr = "无";
				break;
			case 1://事假
				leavetypeStr = "事假";
				break;
			case 2://调休
				leavetypeStr = "调休";
				break;
			case 3://孕检假
				leavetypeStr = "孕检假";
				break;
			case 4://产假(陪)
				leavetypeStr = "产假(陪)";
				break;
			case 5://病假
				leavetypeStr = "病假";
				break;
			case 6://年假
				leavetypeStr = "年假";
				break;
			case 7://婚假
				leavetypeStr = "婚假";
				break;
			case 8://丧假
				leavetypeStr = "丧假";
				break;

			default:
				leavetypeStr = "其它";
				break;
		}

		String statusStr = "";
		switch (apply.getStatus()) {
			case 0:
				statusStr = "待审批";
				break;
			case 1:
				statusStr = "审批中";
				break;
			case 2:
				statusStr = "已审批";
				break;
			case 3:
				statusStr = "已取消";
				break;
			case 4:
				statusStr = "已办结";
				break;
			default:
				statusStr = "其它";
				break;
		}

		// In the personal list the leave type is folded into the title. For example, type 0 with
		// leave type 5 shows 请假（病假）, while overtime shows just 加班.
		if (listtype == 0) {
			holder.tv_apply_item_leavetype.setVisibility(View.GONE);

			if (apply.getType() == 0) {
				holder.tv_apply_item_name.setText(typeStr + "（" + leavetypeStr + "）");
			} else {
				holder.tv_apply_item_name.setText(typeStr);
			}
		} else {
			// Visibility is set on both branches because a recycled row may still carry the state
			// of the record it showed before.
			if (apply.getType() == 0) {
				holder.tv_apply_item_leavetype.setVisibility(View.VISIBLE);
				holder.tv_apply_item_leavetype.setText(leavetypeStr);
			} else {
				holder.tv_apply_item_leavetype.setVisibility(View.GONE);
			}
			holder.tv_apply_item_name.setText(apply.getUsername());
		}

		holder.tv_apply_item_status.setText(statusStr);

		// A missing start or end time shows a question mark instead of failing in format.
		if (apply.getStarttime() == null) {
			holder.tv_apply_item_starttime.setText("?");
		} else {
			holder.tv_apply_item_starttime.setText(sdf.format(apply.getStarttime()));
		}
		if (apply.getEndtime() == null) {
			holder.tv_apply_item_endtime.setText("?");
		} else {
			holder.tv_apply_item_endtime.setText(sdf.format(apply.getEndtime()));
		}

		// The result badge appears for every status except 0 and 1, including cancelled and
		// unknown codes. A result of 0 means rejected, and any other value counts as approved.
		if (apply.getStatus() != 0 && apply.getStatus() != 1) {
			holder.tv_apply_item_result.setVisibility(View.VISIBLE);
			if (apply.getResult() == 0) {
				holder.tv_apply_item_result.setText("不同意");
				holder.tv_apply_item_result.setBackgroundResource(R.drawable.bg_border_all_corner_red);
			} else {
				holder.tv_apply_item_result.setText("同意");
				holder.tv_apply_item_result.setBackgroundResource(R.drawable.bg_border_all_corner_green);
			}
		} else {
			holder.tv_apply_item_result.setVisibility(View.GONE);
		}

		// Every branch sets a background, so a recycled row never keeps an earlier highlight. The
		// personal list marks approved requests (status 2) blue. The approver list marks pending
		// ones (status 0) red.
		switch (listtype) {
			case 0:// 0-个人申请,已审批的申请使用蓝色背景
				if (apply.getStatus() == 2)
				{
					view.setBackgroundResource(R.drawable.selector_item_blue_grey);
				} else {
					view.setBackgroundResource(R.drawable.selector_item_white_grey);
				}
				break;
			case 1:// 1-考勤管理员可以看到所有申请
				view.setBackgroundResource(R.drawable.selector_item_white_grey);
				break;
			case 2:// 2-审批人可以看到需要自己审批的申请
				if (apply.getStatus() == 0) {
					view.setBackgroundResource(R.drawable.selector_item_red_grey);
				} else {
					view.setBackgroundResource(R.drawable.selector_item_white_grey);
				}
				break;

			default:
				view.setBackgroundResource(R.drawable.selector_item_white_grey);
				break;
		}
		return view;
	}

	class ViewHolder {
		ImageView iv_apply_item_type_icon;
		TextView tv_apply_item_leavetype;
		TextView tv_apply_item_name;
		TextView tv_apply_item_status;
		TextView tv_apply_item_starttime;
		TextView tv_apply_item_endtime;
		TextView tv_apply_item_result;
	}
}
