/*
 * Lists joined users, each labelled with a name plus an email or phone number, with a delete
 * button on every row. A delete tap passes the user to IDeleteJoinerListener, removes it from the
 * adapter's list and refreshes the view.
 */
package cn.jaldavel.android.activity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.model.User;

import java.util.List;

public class JoinerListAdapter extends XFBaseAdapter<User> {
	private Context context;
	IDeleteJoinerListener listener;

	public interface IDeleteJoinerListener {
		public void deleteJoiner(User joiner);
	}

	public JoinerListAdapter(Context context, List<User> users, IDeleteJoinerListener listener) {
		this.context = context;
		this.listener = listener;
		appendToList(users);
	}

	@Override
	protected View getExView(final int position, View convertView, ViewGroup parent) {
		final User user = getList().get(position);
		View view;
		ViewHolder holder;
		if (convertView == null) {
			view = View.inflate(context, R.layout.item_joiner_list, null);
			holder = new ViewHolder();
			holder.tv_joiner_name_email = (TextView) view.findViewById(R.id.tv_joiner_name_email);
			holder.ib_delete_joiner = (ImageButton) view.findViewById(R.id.ib_delete_joiner);
			// set tag
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		// Falls back to the phone number when the email is empty or getEmailisuse() is 0.
		// Otherwise the row shows the name with the email in brackets.
		if (TextUtils.isEmpty(user.getEmail()) || user.getEmailisuse() == 0) {
			holder.tv_joiner_name_email.setText(user.getName() + "[" + user.getPhonenum() + "]");
		} else {
			holder.tv_joiner_name_email.setText(user.getName() + "[" + user.getEmail() + "]");
		}
		holder.ib_delete_joiner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener receives the user before it is removed, and the removal uses the
				// position captured at bind time. notifyDataSetChanged then rebinds the rows so
				// their listeners capture the shifted positions.
				User tempUser = getList().get(position);
				listener.deleteJoiner(tempUser);
				getList().remove(position);

				notifyDataSetChanged();
			}
		});

		return view;
	}

	class ViewHolder {
		private TextView tv_joiner_name_email;
		private ImageButton ib_delete_joiner;
	}

}
