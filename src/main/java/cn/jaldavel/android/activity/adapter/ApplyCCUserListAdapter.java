/*
 * Shows the CC recipients of a request as avatar cells, plus action cells (entries with a null id)
 * for adding or removing recipients, told apart by their operate type. setIsShowDelete switches a
 * delete mode that hides the action cells and shows a delete icon on each real user. Tapping that
 * icon passes the user to the IDeleteCCUserListener given at construction. The mode is read during
 * binding, so it only shows on rows bound after the call.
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
import cn.jaldavel.android.util.LogUtil;

import java.util.ArrayList;

public class ApplyCCUserListAdapter extends XFBaseAdapter<User> {

	public ApplyCCUserListAdapter(Context context, ArrayList<User> list, IDeleteCCUserListener listener) {
		this.context = context;
		this.listener = listener;

		appendToList(list);
	}

	@Override
	protected View getExView(int position, View convertView, ViewGroup arg2) {
		View view;
		ViewHolder holder;
		if (convertView == null) {
			view = View.inflate(context, R.layout.item_apply_ccuser_list, null);
			holder = new ViewHolder();
			holder.aiv_apply_ccuser_logo = (AsyncImageView) view.findViewById(R.id.aiv_apply_ccuser_logo);
			holder.tv_apply_ccuser_name = (TextView) view.findViewById(R.id.tv_apply_ccuser_name);
			holder.iv_apply_ccuser_delete = (ImageView) view.findViewById(R.id.iv_apply_ccuser_delete);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		User temp = getList().get(position);

		// This resets visibility first, because a recycled row may have been hidden as an action
		// cell in delete mode.
		view.setVisibility(View.VISIBLE);
		if (GlobalUtil.isUUIDNull(temp.getId()))//id为空时为“添加/删除抄送”操作项
		{
			// Operate type 0 is add and 1 is delete. Any other code only logs, leaving the
			// recycled row's previous icon and text in place.
			if (temp.getOperatetype() == 0)//0-添加抄送
			{
				if (isShowDelete)//如果是删除模式,则隐藏“添加抄送”
				{
					view.setVisibility(View.GONE);
				} else {
					holder.aiv_apply_ccuser_logo.setImageResource(R.drawable.selector_joiner_add);
					holder.tv_apply_ccuser_name.setText("添加抄送");
				}
			} else if (temp.getOperatetype() == 1)//1-删除抄送
			{
				if (isShowDelete)//如果是删除模式,则隐藏“删除抄送”
				{
					view.setVisibility(View.GONE);
				} else {
					holder.aiv_apply_ccuser_logo.setImageResource(R.drawable.selector_joiner_delete);
					holder.tv_apply_ccuser_name.setText("删除抄送");
				}
			} else {
				LogUtil.i("异常情况。");
			}
			// Action cells never show the delete icon, whatever the mode.
			holder.iv_apply_ccuser_delete.setVisibility(View.GONE);
		} else {
			if (isShowDelete) {
				holder.iv_apply_ccuser_delete.setVisibility(View.VISIBLE);
			} else {
				holder.iv_apply_ccuser_delete.setVisibility(View.GONE);
			}

			// The drawable is cleared before the default background is set, so an image left from
			// a recycled row does not cover it.
			if (TextUtils.isEmpty(temp.getLogo())) {
				holder.aiv_apply_ccuser_logo.setImageDrawable(null);
				holder.aiv_apply_ccuser_logo.setBackgroundResource(R.drawable.moren_logo);
			} else {
				holder.aiv_apply_ccuser_logo.asyncLoadBitmapFromUrl(
						"https://res.sample.example/thumbnail.aspx?t=ulogo&id=" + temp.getId(), temp.getId().toString(),
						true);
			}
			holder.tv_apply_ccuser_name.setText(temp.getName());
		}

		// A fresh listener is attached on every bind. The user is fetched from the list by the
		// bound position only when the icon is clicked, so it reflects the list at click time.
		holder.iv_apply_ccuser_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				User tempUser = getList().get(position);
				listener.deleteCCUser(tempUser);
			}
		});

		return view;
	}

	public interface IDeleteCCUserListener {
		public void deleteCCUser(User user);
	}

	IDeleteCCUserListener listener;

	/**
	 * Off by default, so new adapters start in normal mode with the add and delete action cells
	 * visible.
	 */
	private boolean isShowDelete = false;

	public void setIsShowDelete(boolean isDelete) {
		this.isShowDelete = isDelete;
	}

	public boolean getIsShowDelete() {
		return this.isShowDelete;
	}

	private Context context;

	class ViewHolder {
		private AsyncImageView aiv_apply_ccuser_logo;
		private TextView tv_apply_ccuser_name;
		private ImageView iv_apply_ccuser_delete;
	}
}
