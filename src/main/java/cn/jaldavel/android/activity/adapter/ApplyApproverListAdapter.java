/*
 * Shows the approvers of a request as avatar-and-name cells. An entry whose id
 * GlobalUtil.isUUIDNull reports as null is drawn as an "add approver" cell instead of a person.
 * The constructor stores the context and the edit flag and seeds the base adapter's list.
 * getExView reads that list and reuses child views through a ViewHolder kept in the view tag.
 */
package cn.jaldavel.android.activity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.activity.view.AsyncImageView;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.GlobalUtil;

import java.util.ArrayList;

/**
 * Description:申请需要审批人的列表数据适配器
 */
public class ApplyApproverListAdapter extends XFBaseAdapter<User> {

	/**
	 * This is fixed at construction and only affects the marker icon on the last row.
	 */
	boolean isAllowUpdateApprover = false;

	public ApplyApproverListAdapter(Context context, ArrayList<User> list, boolean isAllowUpdateApprover) {
		this.context = context;
		this.isAllowUpdateApprover = isAllowUpdateApprover;

		appendToList(list);
	}

	@Override
	protected View getExView(int position, View convertView, ViewGroup arg2) {
		View view;
		ViewHolder holder;
		if (convertView == null) {
			view = View.inflate(context, R.layout.item_apply_approver_list, null);
			holder = new ViewHolder();
			holder.aiv_apply_approver_logo = (AsyncImageView) view.findViewById(R.id.aiv_apply_approver_logo);
			holder.tv_apply_approver_name = (TextView) view.findViewById(R.id.tv_apply_approver_name);
			holder.iv_apply_approver_local = (ImageView) view.findViewById(R.id.iv_apply_approver_local);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		User temp = getList().get(position);

		// The placeholder row hides the marker. So when the placeholder is the last item, no row
		// shows the marker at all.
		if (GlobalUtil.isUUIDNull(temp.getId()))//id为空时显示“添加审批”项
		{
			holder.iv_apply_approver_local.setVisibility(View.GONE);
			holder.aiv_apply_approver_logo.setImageResource(R.drawable.selector_joiner_add);
			holder.tv_apply_approver_name.setText("添加审批");
		} else {
			// With three real approvers and editing allowed, only position 2 shows the marker.
			// Every other position hides it explicitly so recycled rows do not keep it.
			if (position == getCount() - 1)//只有最后一项可能显示标签
			{
				if (isAllowUpdateApprover)//是否允许修改审批人
				{
					holder.iv_apply_approver_local.setVisibility(View.VISIBLE);
				} else {
					holder.iv_apply_approver_local.setVisibility(View.GONE);
				}
			} else {
				holder.iv_apply_approver_local.setVisibility(View.GONE);
			}

			// Users without a logo get the default image. Otherwise the thumbnail address is built
			// from the user id, and the id's string form is passed as the second argument.
			if (TextUtils.isEmpty(temp.getLogo())) {
				holder.aiv_apply_approver_logo.setImageResource(R.drawable.moren_logo);
			} else {
				holder.aiv_apply_approver_logo.asyncLoadBitmapFromUrl(
						"https://res.sample.example/thumbnail.aspx?t=ulogo&id=" + temp.getId(), temp.getId().toString(),
						true);
			}
			holder.tv_apply_approver_name.setText(temp.getName());
		}

		return view;
	}

	/**
	 * Set in the constructor and used only to inflate new rows.
	 */
	private Context context;

	class ViewHolder {
		private AsyncImageView aiv_apply_approver_logo;
		private TextView tv_apply_approver_name;
		private ImageView iv_apply_approver_local;
	}
}
