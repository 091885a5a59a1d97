/*
 * Editable form row with a fixed label and a text field. The base class inflates the row layout
 * and calls initView to look up the two views, which the constructor then fills with the title
 * resource, the initial text and the hint. getContent returns the typed text trimmed.
 * initInputType and setEnabled return this so calls can be chained.
 */
package cn.jaldavel.android.activity.view;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.jaldavel.android.R;

public class DetailSetBaseUITableViewItem extends BaseUITableViewItem {

	// -------------------------------
	// Views
	// --------------------------------
	private TextView text;
	/**
	 * Neither field has an initializer, so the values assigned during the base constructor are not
	 * cleared when this class's own initialization runs.
	 */
	private EditText edit;

	public DetailSetBaseUITableViewItem(Context context, int title,
			String content) {
		this(context, title, content, "");
	}

	public DetailSetBaseUITableViewItem(Context context, int title,
			String content, String promit) {
		super(context, R.layout.item_detailsetbaseuitableviewitem);
		this.setEnabled(true);
		text.setText(title);
		edit.setText(content);
		edit.setHint(promit);
	}

	public String getContent() {
		return edit.getText().toString().trim();
	}

	public DetailSetBaseUITableViewItem initInputType(int type) {
		edit.setInputType(type);
		return this;
	}

	@Override
	protected void initView(View view) {
		text = (TextView) view.findViewById(R.id.tv_detailset_base);
		edit = (EditText) view.findViewById(R.id.et_detailset_base);
	}

	/**
	 * Enabling also makes the field focusable and the whole row clickable. Disabling removes both,
	 * so the text can be shown but not edited.
	 */
	public DetailSetBaseUITableViewItem setEnabled(boolean enabled) {
		this.setClickable(enabled);
		edit.setEnabled(enabled);
		edit.setFocusable(enabled);
		return this;
	}
}
