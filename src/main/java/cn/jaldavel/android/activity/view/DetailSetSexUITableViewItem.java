/*
 * Form row with a male/female radio pair. initView looks up the group and both buttons. setSex
 * checks one button and clears the other, and getSex reports whether the female button is the
 * checked one.
 */
package cn.jaldavel.android.activity.view;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.jaldavel.android.R;

public class DetailSetSexUITableViewItem extends BaseUITableViewItem {

	private RadioGroup rg;
	private RadioButton femaleRadio;
	private RadioButton maleRadio;

	public DetailSetSexUITableViewItem(Context context) {
		super(context, R.layout.item_detailsetsexuitableviewitem);
	}

	public boolean getSex() {
		// Returns false both when the male button is checked and when neither button is checked.
		return rg.getCheckedRadioButtonId() == R.id.rb_detailset_sex_female;
	}

	@Override
	protected void initView(View view) {
		rg = (RadioGroup) view.findViewById(R.id.rg_detailset_sex);
		maleRadio = (RadioButton) view.findViewById(R.id.rb_detailset_sex_male);
		femaleRadio = (RadioButton) view
				.findViewById(R.id.rb_detailset_sex_female);
	}

	public DetailSetSexUITableViewItem setSex(boolean female) {
		femaleRadio.setChecked(female);
		maleRadio.setChecked(!female);
		return this;
	}
}
