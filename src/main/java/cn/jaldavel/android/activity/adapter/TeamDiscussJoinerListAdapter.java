package cn.jaldavel.android.activity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.activity.view.AsyncImageView;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;

import java.util.ArrayList;

public class TeamDiscussJoinerListAdapter extends XFBaseAdapter<User> {

	class ViewHolder {
		private AsyncImageView aiv_task_info_joiner_logo;
		private TextView tv_task_info_joiner_name;
		private ImageView iv_task_info_joiner_delete;
	}

	IDeleteTeamDiscussJoinerListener listener;

	private int datatype = 1;
	private boolean isShowDelete = false;
	private Context context;

	public interface IDeleteTeamDiscussJoinerListener {
		void deleteJoiner(User user);
	}

	public void setIsShowDelete(boolean _isShowDelete) {
		this.isShowDelete = _isShowDelete;
	}

	public boolean getIsShowDelete() {
		return isShowDelete;
	}

	public TeamDiscussJoinerListAdapter(Context myActivity,
			ArrayList<User> viewClassInfos, int datatype,
			IDeleteTeamDiscussJoinerListener listener) {
		this.context = myActivity;
		this.listener = listener;
		this.datatype = datatype;
		this.appendToList(viewClassInfos);
	}

	@Override
	protected View getExView(final int position, View view,
			ViewGroup viewGroup) {
		View localView = null;
		ViewHolder localViewHolder = null;
		if (view != null) {
			localView = view;
			localViewHolder = (ViewHolder) localView.getTag();
		} else {
			localView = View.inflate(context, R.layout.item_task_joiner_list,
					null);
			localViewHolder = new ViewHolder();
			localViewHolder.aiv_task_info_joiner_logo = (AsyncImageView) localView
					.findViewById(R.id.aiv_task_info_joiner_logo);
			localViewHolder.tv_task_info_joiner_name = (TextView) localView
					.findViewById(R.id.tv_task_info_joiner_name);
			localViewHolder.iv_task_info_joiner_delete = (ImageView) localView
					.findViewById(R.id.iv_task_info_joiner_delete);
			localView.setTag(localViewHolder);
		}
		User user = this.getList().get(position);

		localView.setVisibility(View.VISIBLE);
		if (GlobalUtil.isUUIDNull(user.getId())) {
			if (user.getOperatetype() == 0) {
				// 添加成员操作
				if (this.isShowDelete) {
					localView.setVisibility(View.GONE);
				} else {
					localViewHolder.aiv_task_info_joiner_logo
							.setImageResource(R.drawable.selector_joiner_add);
					if (this.datatype == 6) {
						// 邀请加入
						localViewHolder.tv_task_info_joiner_name
								.setText("邀请加入");
					} else {
						localViewHolder.tv_task_info_joiner_name
								.setText("添加成员");
					}

				}
			} else if (user.getOperatetype() == 1) {
				if (this.isShowDelete) {
					localView.setVisibility(View.GONE);
				} else {
					localViewHolder.aiv_task_info_joiner_logo
							.setImageResource(R.drawable.selector_joiner_delete);
					localViewHolder.tv_task_info_joiner_name.setText("踢除成员");
				}
			} else {
				LogUtil.i("异常情况。");
			}

			localViewHolder.iv_task_info_joiner_delete.setVisibility(View.GONE);
		} else {
			if (this.isShowDelete) {
				if (position == 0) {
					localViewHolder.iv_task_info_joiner_delete
							.setVisibility(View.GONE);
				} else {
					localViewHolder.iv_task_info_joiner_delete
							.setVisibility(View.VISIBLE);
				}
			} else {
				localViewHolder.iv_task_info_joiner_delete
						.setVisibility(View.GONE);
			}

			if (TextUtils.isEmpty(user.getLogo())) {
				localViewHolder.aiv_task_info_joiner_logo
						.setImageResource(R.drawable.moren_logo);
			} else {
				localViewHolder.aiv_task_info_joiner_logo
						.asyncLoadBitmapFromUrl(user.getId(), true);
			}
			localViewHolder.tv_task_info_joiner_name
					.setText(user.getName());
		}

		// 删除按钮点击监听
		localViewHolder.iv_task_info_joiner_delete
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (datatype == 4
								&& getCount() == 4) {
							Toast.makeText(context, "活动成员不能为空。",
									Toast.LENGTH_LONG).show();
						} else {
							User user = getList().get(position);
							listener.deleteJoiner(user);
						}
					}
				});
		return localView;
	}
}
