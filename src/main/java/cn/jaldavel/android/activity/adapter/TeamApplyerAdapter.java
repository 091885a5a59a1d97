package cn.jaldavel.android.activity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.activity.view.AsyncImageView;
import cn.jaldavel.android.model.User;

import java.util.List;
import java.util.UUID;

public class TeamApplyerAdapter extends XFBaseAdapter<User> {

	private Context context;
	IApplyOperateListener listener;

	public interface IApplyOperateListener {
		void applyOperateListioner(UUID userId, int operateType);// 0为同意，1拒绝
	}

	public TeamApplyerAdapter(Context context, List<User> applicants,
			IApplyOperateListener listener) {
		this.context = context;
		this.appendToList(applicants);
		this.listener = listener;
	}

	@Override
	protected View getExView(final int position, View paramView,
			ViewGroup paramViewGroup) {
		View view = null;
		ViewHolder index = null;
		if (paramView != null) {
			view = paramView;
			index = (ViewHolder) view.getTag();
		} else {
			view = View.inflate(context, R.layout.item_team_apply, null);
			index = new ViewHolder();
			index.aiv_team_apply_logo = (AsyncImageView) view
					.findViewById(R.id.aiv_team_apply_logo);
			index.tv_team_apply_name = (TextView) view
					.findViewById(R.id.tv_team_apply_name);
			index.tv_team_apply_agree = (TextView) view
					.findViewById(R.id.tv_team_apply_agree);
			index.tv_team_apply_refuse = (TextView) view
					.findViewById(R.id.tv_team_apply_refuse);
			view.setTag(index);
		}
		User user = this.getList().get(position);

		// 用户图标
		if (TextUtils.isEmpty(user.getLogo())) {
			index.aiv_team_apply_logo.setImageResource(R.drawable.moren_logo);
		} else {
			index.aiv_team_apply_logo
					.asyncLoadBitmapFromUrl(
							"https://res.sample.example/thumbnail.aspx?t=ulogo&id="
									+ user.getId(), user.getId().toString(),
							true);
		}
		index.tv_team_apply_name.setText(user.getName());
		index.tv_team_apply_agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {// 点击同意
				User tempUser = TeamApplyerAdapter.this.getList().get(position);
				TeamApplyerAdapter.this.listener.applyOperateListioner(
						tempUser.getId(), 0);
			}
		});
		index.tv_team_apply_refuse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {// 点击拒绝
				User tempUser = TeamApplyerAdapter.this.getList().get(position);
				TeamApplyerAdapter.this.listener.applyOperateListioner(
						tempUser.getId(), 1);
			}
		});
		return view;
	}

	static class ViewHolder {
		AsyncImageView aiv_team_apply_logo;
		TextView tv_team_apply_name;
		TextView tv_team_apply_agree;
		TextView tv_team_apply_refuse;
	}
}
