/*
 * Binds a User list into a contact screen where each row's role depends on its position. Row 0 is
 * an invite-colleague entry, row 1 a superior entry, and the last row a colleague count. Every row
 * between them shows a user with a letter header, logo and name. Headers come from the first
 * character of each user's initials compared with the row above, so grouping only looks right when
 * the list is sorted by initials.
 */
package cn.jaldavel.android.activity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.activity.view.AsyncImageView;
import cn.jaldavel.android.model.User;

import java.util.List;

public class FriendAdapter extends XFBaseAdapter<User> {
	int count = 0;
	private Context context;

	public FriendAdapter(Context context, List<User> users) {
		this.context = context;
		appendToList(users);
	}

	@Override
	protected View getExView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		// A recycled row reuses the ViewHolder stored as its tag. Each branch below resets all
		// four of the divider, other-entry, user and count visibilities, because a recycled view
		// may have been any of the four row kinds.
		if (convertView != null) {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		} else {
			// inflate the layout
			view = View.inflate(context, R.layout.item_friend, null);
			holder = new ViewHolder();
			holder.v_friend_divider = view.findViewById(R.id.v_friend_divider);
			holder.rl_friend_other = (RelativeLayout) view.findViewById(R.id.rl_friend_other);
			holder.rl_friend_other = (RelativeLayout) view.findViewById(R.id.rl_friend_other);
			holder.iv_friend_other = (ImageView) view.findViewById(R.id.iv_friend_other);
			holder.tv_friend_other = (TextView) view.findViewById(R.id.tv_friend_other);

			holder.ll_friend_user = (LinearLayout) view.findViewById(R.id.ll_friend_user);
			holder.tv_friend_letter_section = (TextView) view.findViewById(R.id.tv_friend_letter_section);
			holder.aiv_friend_logo = (AsyncImageView) view.findViewById(R.id.aiv_friend_logo);
			holder.iv_friend_unread = (ImageView) view.findViewById(R.id.iv_friend_unread);
			holder.tv_friend_name = (TextView) view.findViewById(R.id.tv_friend_name);
			holder.tv_friend_count = (TextView) view.findViewById(R.id.tv_friend_count);
			// set tag
			view.setTag(holder);
		}

		// Fetched for every position, including the fixed rows, so the list must hold an element
		// at each position even where no user data is shown.
		User user = getList().get(position);
		if (position == 0) {
			// 第一项邀请同事
			holder.rl_friend_other.setVisibility(View.VISIBLE);
			holder.ll_friend_user.setVisibility(View.GONE);
			holder.tv_friend_count.setVisibility(View.GONE);
			holder.v_friend_divider.setVisibility(View.GONE);

			holder.iv_friend_other.setBackgroundResource(R.drawable.invite);
			holder.tv_friend_other.setText(context.getResources().getString(R.string.invitecolleague));
		} else if (position == 1) {
			// 第二项上级
			holder.v_friend_divider.setVisibility(View.VISIBLE);
			holder.rl_friend_other.setVisibility(View.VISIBLE);
			holder.ll_friend_user.setVisibility(View.GONE);
			holder.tv_friend_count.setVisibility(View.GONE);

			holder.iv_friend_other.setBackgroundResource(R.drawable.superior);
			holder.tv_friend_other.setText(context.getResources().getString(R.string.superior));
		} else if (position == getCount() - 1) {
			// 最后一项显示同事数量
			holder.tv_friend_count.setVisibility(View.VISIBLE);
			holder.v_friend_divider.setVisibility(View.GONE);
			holder.rl_friend_other.setVisibility(View.GONE);
			holder.ll_friend_user.setVisibility(View.GONE);

			// The count text is getCount() minus 4; with 14 items it reads 10 followed by the
			// colleague suffix.
			holder.tv_friend_count.setText((getCount() - 4) + "位同事");
		} else {
			// 正常显示同事
			holder.tv_friend_count.setVisibility(View.GONE);
			holder.ll_friend_user.setVisibility(View.VISIBLE);
			holder.rl_friend_other.setVisibility(View.GONE);
			// 不是第一项，第二项，不是最后一项的显示正常数据
			if (position == 2) {
				holder.v_friend_divider.setVisibility(View.GONE);
				// 是第一项正常数据，显示字母一项，隐藏下划线
				holder.tv_friend_letter_section.setVisibility(View.VISIBLE);
				// substring(0, 1) needs non-empty initials; an empty string throws
				// StringIndexOutOfBoundsException.
				holder.tv_friend_letter_section.setText(user.getInitials().substring(0, 1));
			} else if (user.getInitials().substring(0, 1).equals(getList().get((position - 1)).getInitials().substring(0, 1))) {
				// 不是第一项正常数据，和上一项首字母相同，隐藏字母一项，和上一项显示下划线
				holder.v_friend_divider.setVisibility(View.VISIBLE);
				holder.tv_friend_letter_section.setVisibility(View.GONE);
			} else {
				// 不是第一项正常数据，和上一项首字母不同，显示字母一项，隐藏下划线
				holder.v_friend_divider.setVisibility(View.GONE);
				holder.tv_friend_letter_section.setVisibility(View.VISIBLE);
				holder.tv_friend_letter_section.setText(user.getInitials().substring(0, 1));
			}
			// Users without a logo get the default drawable. Otherwise the image is loaded
			// asynchronously by user id, with the id string passed as the second argument.
			if (TextUtils.isEmpty(user.getLogo())) {
				holder.aiv_friend_logo.setImageResource(R.drawable.moren_logo);
			} else {
				holder.aiv_friend_logo.asyncLoadBitmapFromUrl("https://res.workgroup.example/thumbnail.aspx?t=ulogo&id=" + user.getId(), (user.getId()).toString(), true);
			}
			holder.tv_friend_name.setText(user.getName());
		}
		return view;
	}

	class ViewHolder {
		View v_friend_divider;
		RelativeLayout rl_friend_other;
		ImageView iv_friend_other;
		TextView tv_friend_other;

		TextView tv_friend_count;
		LinearLayout ll_friend_user;
		TextView tv_friend_letter_section;
		ImageView iv_friend_unread;
		TextView tv_friend_name;
		AsyncImageView aiv_friend_logo;
	}

}
