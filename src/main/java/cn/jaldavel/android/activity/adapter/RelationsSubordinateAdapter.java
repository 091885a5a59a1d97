/*
 * Binds User rows to the item_relations_subordinate layout, looking each user up again by id
 * instead of displaying the list entry directly. When the lookup succeeds, the row shows the logo
 * or a default image, the name, and the phone sections only if a cellphone is present, and its
 * call and message icons start dial and SMS intents. When the lookup returns null, the row is
 * blanked and both click listeners are cleared, so a recycled view keeps no actions from an
 * earlier user.
 */
package cn.jaldavel.android.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.activity.view.AsyncImageView;
import cn.jaldavel.android.model.User;

import java.util.List;

public class RelationsSubordinateAdapter extends XFBaseAdapter<User> {
	private Context context;
	/**
	 * Shared by both click handlers and replaced on every click; it holds only the most recently
	 * launched intent.
	 */
	private Intent intent = null;
	/**
	 * Overwritten on each bind, so after a layout pass it refers to the user of whichever row was
	 * bound last, not to any particular row.
	 */
	private User friend;

	public RelationsSubordinateAdapter(Context context, List<User> friends) {
		this.context = context;
		appendToList(friends);
	}

	@Override
	protected View getExView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder holder = null;
		if (convertView != null) {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		} else {

			view = View.inflate(context, R.layout.item_relations_subordinate, null);

			holder = new ViewHolder();
			holder.aiv_user_todos_item_logo = (AsyncImageView) view.findViewById(R.id.aiv_user_todos_item_logo);
			holder.tv_user_todos_item_username = (TextView) view.findViewById(R.id.tv_user_todos_item_username);
			holder.ll_user_todos_item_tel = (LinearLayout) view.findViewById(R.id.ll_user_todos_item_tel);
			holder.tv_user_todos_item_mobilephone = (TextView) view.findViewById(R.id.tv_user_todos_item_mobilephone);
			holder.ll_user_todos_item_phone = (LinearLayout) view.findViewById(R.id.ll_user_todos_item_phone);
			holder.iv_user_todos_item_call = (ImageView) view.findViewById(R.id.iv_user_todos_item_call);
			holder.iv_user_todos_item_msg = (ImageView) view.findViewById(R.id.iv_user_todos_item_msg);
			view.setTag(holder);
		}
		User friendf = getList().get(position);

		// Only the id of the list entry is used; the stored User found by that id decides
		// everything else in the row, including which branch runs.
		friend = new User(context).findOne(friendf.getId());

		if (friend != null) {

			if (TextUtils.isEmpty(friend.getLogo())) {
				holder.aiv_user_todos_item_logo.setImageResource(R.drawable.moren_logo);
			} else {
				holder.aiv_user_todos_item_logo.asyncLoadBitmapFromUrl(friend.getId(), true);
			}
			holder.tv_user_todos_item_username.setText(friend.getName());

			// A null or zero-length cellphone hides both phone layouts together; otherwise both
			// are shown and the number is filled in.
			if (friend.getCellphone() != null && friend.getCellphone().length() > 0) {
				holder.ll_user_todos_item_tel.setVisibility(View.VISIBLE);
				holder.tv_user_todos_item_mobilephone.setText(friend.getCellphone());
				holder.ll_user_todos_item_phone.setVisibility(View.VISIBLE);
			} else {
				holder.ll_user_todos_item_tel.setVisibility(View.GONE);
				holder.ll_user_todos_item_phone.setVisibility(View.GONE);
			}

			// The handler repeats the lookup at click time using the captured position, so the
			// number dialled comes from the stored user at that moment rather than from the
			// bind-time friend field. ACTION_DIAL with a tel: URI opens the dialer with the number
			// filled in but does not place the call.
			holder.iv_user_todos_item_call.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					User tempUser = new User(context).findOne(getList().get(position).getId());
					intent = new Intent(
							Intent.ACTION_DIAL,
							Uri.parse("tel:"
									+tempUser.getCellphone()));
					context.startActivity(intent);

				}
			});
			// ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the looked-up
			// cellphone.
			holder.iv_user_todos_item_msg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					User tempUser = new User(context).findOne(getList().get(position).getId());
					intent = new Intent(
							Intent.ACTION_SENDTO,Uri.parse("smsto:"+tempUser.getCellphone()));
					context.startActivity(intent);
					
				}
			});

		} else {
			// Every view the found-user branch touches is reset here, including removing both
			// listeners, so a reused row shows no stale name, number or actions.
			holder.aiv_user_todos_item_logo.setImageResource(R.drawable.moren_logo);
			holder.tv_user_todos_item_username.setText("");
			holder.tv_user_todos_item_mobilephone.setText("");
			holder.ll_user_todos_item_tel.setVisibility(View.GONE);
			holder.ll_user_todos_item_phone.setVisibility(View.GONE);
			holder.iv_user_todos_item_call.setOnClickListener(null);
			holder.iv_user_todos_item_msg.setOnClickListener(null);
		}
		return view;
	}

	class ViewHolder {
		AsyncImageView aiv_user_todos_item_logo;
		TextView tv_user_todos_item_username;
		LinearLayout ll_user_todos_item_tel;
		TextView tv_user_todos_item_mobilephone;
		LinearLayout ll_user_todos_item_phone;
		ImageView iv_user_todos_item_call;
		ImageView iv_user_todos_item_msg;
	}
}
