/*
 * Form row that shows a date in a text view and lets the user pick a new one. The constructor
 * parses the given content as yyyy-MM-dd and writes it back in that same pattern. If parsing
 * fails, the text stays empty and the hint shows instead. Tapping the date opens a
 * DatePickerDialog, and the chosen date replaces the text, which getContent returns trimmed.
 */
package cn.jaldavel.android.activity.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import cn.jaldavel.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DetailSetDateUITableViewItem extends BaseUITableViewItem {

	private TextView text;
	private TextView date;
	private Context context;

	public DetailSetDateUITableViewItem(Context context, int title,
			String content, String promit) {
		super(context, R.layout.item_detailsetdateuitableviewitem);
		// Assigned after the base constructor has run initView, but the click listener reads it
		// only when tapped, so it is set by then.
		this.context = context;
		text.setText(title);
		date.setHint(promit);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// Reformatting pads the fields: content with a one-digit month or day comes back with
			// two digits.
			date.setText(sdf.format(sdf.parse(content)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public String getContent() {
		return date.getText().toString().trim();
	}

	@Override
	protected void initView(View view) {
		text = (TextView) view.findViewById(R.id.tv_detailset_date);
		date = (TextView) view.findViewById(R.id.tv_detailset_date_edit);
		date.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker always opens on the device's current date, not on the date already
				// shown.
				Calendar localCalendar = Calendar.getInstance();
				int year = localCalendar.get(Calendar.YEAR);
				int month = localCalendar.get(Calendar.MONTH);
				int day = localCalendar.get(Calendar.DATE);
				new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// Picker months are zero-based, hence +1. The result has no zero padding,
						// so after a pick the text no longer matches the constructor's yyyy-MM-dd
						// form.
						date.setText(year + "-" + (monthOfYear + 1) + "-"
								+ dayOfMonth);
					}
				}, year, month, day).show();
			}
		});
	}
}
