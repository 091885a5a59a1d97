/*
 * Binds phone-book entries into rows with a letter header, name, number and checkbox. The header
 * shows on the first row and wherever the first character of an entry's initial changes from the
 * row above. A checkbox tap flips both the widget and the entry's checked flag in place.
 */
package cn.jaldavel.android.activity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.model.PhoneBookUser;

import java.util.List;

public class PhoneBookListAdapter extends XFBaseAdapter<PhoneBookUser> {
	private Context context;

	public PhoneBookListAdapter(Context context, List<PhoneBookUser> phoneBookUsers) {
		this.context = context;

		appendToList(phoneBookUsers);
	}

	@Override
	protected View getExView(final int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		// A recycled row reads its ViewHolder from the tag. That tag is set near the end of this
		// method, so a new row has it only after it has been bound once.
		if (convertView != null) {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		} else {
			// inflate the layout
			view = View.inflate(context, R.layout.item_phonebook_list, null);
			holder = new ViewHolder();
			holder.ll_phonebook_list_section = (LinearLayout) view.findViewById(R.id.ll_phonebook_list_section);
			holder.tv_phonebook_list_letter_section = (TextView) view.findViewById(R.id.tv_phonebook_list_letter_section);
			holder.tv_phonebook_list_name = (TextView) view.findViewById(R.id.tv_phonebook_list_name);
			holder.tv_phonebook_list_phonenum = (TextView) view.findViewById(R.id.tv_phonebook_list_phonenum);
			holder.ctv_phonebook_list_checked = (CheckedTextView) view.findViewById(R.id.ctv_phonebook_list_checked);
		}
		PhoneBookUser phoneBookUser = getList().get(position);
		if (position == 0) {
			holder.ll_phonebook_list_section.setVisibility(View.VISIBLE);
			// getInitial() must be non-empty for substring(0, 1). With initials Wang, Wu and Xu,
			// the header reads W on Wang, is hidden on Wu and reads X on Xu.
			holder.tv_phonebook_list_letter_section.setText(phoneBookUser.getInitial().substring(0, 1));
		} else if (phoneBookUser.getInitial().substring(0, 1).equals(getList().get((position - 1)).getInitial().substring(0, 1))) {
			// 和上一项首字母相同，隐藏字母一项
			holder.ll_phonebook_list_section.setVisibility(View.GONE);
		} else {
			// 和上一项首字母不同，显示字母一项
			holder.ll_phonebook_list_section.setVisibility(View.VISIBLE);
			holder.tv_phonebook_list_letter_section.setText(phoneBookUser.getInitial().substring(0, 1));
		}
		// Copied from the model on every bind so a recycled row does not keep an earlier entry's
		// check.
		holder.ctv_phonebook_list_checked.setChecked(phoneBookUser.isChecked());
		holder.tv_phonebook_list_name.setText(phoneBookUser.getName());
		holder.tv_phonebook_list_phonenum.setText(phoneBookUser.getPhoneNum());

		holder.ctv_phonebook_list_checked.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click updates the view and the model together and does not call
				// notifyDataSetChanged, since only this row's state changes. The entry is looked
				// up with the position captured at bind time.
				CheckedTextView ctv = (CheckedTextView) v;
				PhoneBookUser tempPhoneBookUser = getList().get(position);
				if (ctv.isChecked()) {
					// 已经选中
					ctv.setChecked(false);
					tempPhoneBookUser.setChecked(false);
				} else {
					// 未选中
					ctv.setChecked(true);
					tempPhoneBookUser.setChecked(true);
				}
			}
		});

		view.setTag(holder);

		return view;
	}

	class ViewHolder {
		LinearLayout ll_phonebook_list_section;
		TextView tv_phonebook_list_letter_section;
		CheckedTextView ctv_phonebook_list_checked;
		TextView tv_phonebook_list_name;
		TextView tv_phonebook_list_phonenum;
	}
}
