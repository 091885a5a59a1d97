/*
 * Binds a User list into selectable contact rows, each with an optional letter header, a checkbox,
 * a logo and a name. choosetype 1 gives the checkbox the single-choice selector drawable, and any
 * other value gives it the multi-choice one. The checked state is copied from each user's
 * getIsChecked flag on every bind, and no click handling is attached here.
 */
package cn.jaldavel.android.activity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.activity.view.AsyncImageView;
import cn.jaldavel.android.model.User;

import java.util.List;

public class FriendChooseAdapter extends XFBaseAdapter<User> {
	private Context context;
	private int choosetype = 0;

	public FriendChooseAdapter(Context context, List<User> users, int choosetype) {
		this.context = context;
		this.choosetype = choosetype;
		appendToList(users);
	}

	@Override
	protected View getExView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		if (convertView != null) {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		} else {
			// inflate the layout
			view = View.inflate(context, R.layout.item_friend_choose, null);
			holder = new ViewHolder();
			holder.tv_friend_choose_letter_section = (TextView) view.findViewById(R.id.tv_friend_choose_letter_section);
			holder.ctv_friend_choose = (CheckedTextView) view.findViewById(R.id.ctv_friend_choose);
			holder.aiv_friend_choose_logo = (AsyncImageView) view.findViewById(R.id.aiv_friend_choose_logo);
			holder.tv_friend_choose_name = (TextView) view.findViewById(R.id.tv_friend_choose_name);

			view.setTag(holder);
		}
		User user = getList().get(position);
		if (choosetype == 1) {
			holder.ctv_friend_choose.setBackgroundResource(R.drawable.selector_checkbox_single);
		} else {
			holder.ctv_friend_choose.setBackgroundResource(R.drawable.selector_checkbox_multi);
		}
		// The first row always opens a letter group. Later rows show the header only when the
		// first character of their initials differs from the row above, so with Chen then Cao,
		// both under C, Cao's header is hidden. Initials must be non-empty for substring(0, 1).
		if (position == 0) {
			holder.tv_friend_choose_letter_section.setVisibility(View.VISIBLE);
			holder.tv_friend_choose_letter_section.setText(user.getInitials().substring(0, 1));
		} else if (user.getInitials().substring(0, 1).equals(getList().get((position - 1)).getInitials().substring(0, 1))) {
			// 和上一项首字母相同，隐藏字母一项
			holder.tv_friend_choose_letter_section.setVisibility(View.GONE);
		} else {
			// 和上一项首字母不同，显示字母一项
			holder.tv_friend_choose_letter_section.setVisibility(View.VISIBLE);
			holder.tv_friend_choose_letter_section.setText(user.getInitials().substring(0, 1));
		}
		// Set on each bind so a recycled row never shows the previous user's check.
		holder.ctv_friend_choose.setChecked(user.getIsChecked());

		// A null or empty logo falls back to the default image; otherwise the logo is fetched
		// asynchronously by user id.
		if (TextUtils.isEmpty(user.getLogo())) {
			holder.aiv_friend_choose_logo.setImageResource(R.drawable.moren_logo);
		} else {
			holder.aiv_friend_choose_logo
					.asyncLoadBitmapFromUrl("https://res.workgroup.example/thumbnail.aspx?t=ulogo&id=" + user.getId(), (user.getId()).toString(), true);
		}
		holder.tv_friend_choose_name.setText(user.getName());

		return view;
	}

	class ViewHolder {
		TextView tv_friend_choose_letter_section;
		CheckedTextView ctv_friend_choose;
		AsyncImageView aiv_friend_choose_logo;
		TextView tv_friend_choose_name;
	}
}
