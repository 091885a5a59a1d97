/*
 * Lets the current user edit their profile details and send them to the server. initView fills the
 * form from User.getInstance(), and the birthday field opens a date dialog that writes the picked
 * date back as text. Saving copies the form into a new User with the same id and calls
 * updateDetail. On success it broadcasts the new name and calls refreshUser, which reloads the
 * user detail and closes the screen once that also succeeds. Both requests share the
 * progressDialog field, and save's callback dismisses its dialog before refreshUser shows the next
 * one.
 */
package cn.jaldavel.android.activity.me;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * @Description: 设置界面
 */
public class DetailSetActivity extends BaseBackActivity implements DialogInterface.OnClickListener, DatePicker.OnDateChangedListener {
	private ImageView iv_detailset_back;
	private TextView tv_detailset_save;
	/**
	 * Both pickers are replaced each time showDatePick builds a dialog, and the positive button
	 * reads the date from the picker built last.
	 */
	private DatePicker datePicker;
	private TimePicker timePicker;
	private TextView tv_datepicker_title;
	private RadioButton rb_detailset_sex_m, rb_detailset_sex_w;
	/**
	 * Holds the birthday as yyyy-MM-dd text, which showDatePick splits on '-' and save sends
	 * unchanged.
	 */
	private TextView tv_detailset_birthday;
	/**
	 * These stay null when initView found no current user, because they are only looked up in its
	 * non-null branch.
	 */
	private EditText et_detailset_name, et_detailset_department, et_detailset_position, et_detailset_phonenum, et_detailset_address,
			et_detailset_qq, et_detailset_aboutme;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_more_detailset;
	}

	@Override
	protected void setListener() {
		iv_detailset_back.setOnClickListener(this);
		tv_detailset_save.setOnClickListener(this);
		// The birthday view is null when initView found no current user, so its listener is only
		// attached when the view exists.
		if (tv_detailset_birthday != null) {
			tv_detailset_birthday.setOnClickListener(this);
		}
	}

	/**
	 * Handles taps on views that were given this as listener; dialog button taps go to the other
	 * onClick overload.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_detailset_back:
				finish();
				break;
			case R.id.tv_detailset_save:
				save();
				break;
			case R.id.rb_detailset_sex_m:
				rb_detailset_sex_m.setChecked(true);
				break;
			case R.id.rb_detailset_sex_w:
				rb_detailset_sex_m.setChecked(false);
				break;
			case R.id.tv_detailset_birthday:
				showDatePick();
				break;
			default:
				break;
		}
	}

	private void save() {
		// The edits go into a new User built from the current user's id, not into the object
		// returned by User.getInstance().
		User updateUser = new User(User.getInstance().getId());
		updateUser.setName(et_detailset_name.getText().toString());
		updateUser.setDepartment(et_detailset_department.getText().toString());
		updateUser.setPosition(et_detailset_position.getText().toString());
		// Sex is a boolean that is true when the "w" button is checked, and initView applies the
		// same mapping in reverse.
		updateUser.setSex(rb_detailset_sex_w.isChecked());
		updateUser.setBirthday(tv_detailset_birthday.getText().toString());
		updateUser.setPhone(et_detailset_phonenum.getText().toString());
		updateUser.setAddr(et_detailset_address.getText().toString());
		updateUser.setQq(et_detailset_qq.getText().toString());
		updateUser.setDes(et_detailset_aboutme.getText().toString());

		// Save stays disabled until the callback runs, so a second tap cannot start another update
		// in the meantime.
		tv_detailset_save.setEnabled(false);
		progressDialog = ProgressDialog.show(DetailSetActivity.this, "", getString(R.string.holdon), true, true);
		updateUser.updateDetail(new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object result) {
				tv_detailset_save.setEnabled(true);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// A null Bundle means no result came back; otherwise the "issuccess" flag chooses
				// between success and the error handling in checkErrorCode.
				Bundle data = (Bundle) result;
				if (data == null) {
					Toast.makeText(DetailSetActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				} else {
					boolean isSuccess = data.getBoolean("issuccess");
					if (isSuccess) {
						Intent intent = new Intent();
						// Receivers of this action get the new name at once, before the user
						// detail is reloaded.
						intent.setAction("MeActivity_UpdateNameBroadcast");
						intent.putExtra("name", et_detailset_name.getText().toString());
						sendBroadcast(intent);
						refreshUser();// 先刷新了我的信息
					} else {
						checkErrorCode(data, DetailSetActivity.this);
					}
				}
			}
		});
	}

	/**
	 * refreshUser  刷新用户信息，成功后关闭界面
	 */
	private void refreshUser() {
		// The isFinishing check keeps a dialog from being shown on an activity that is already
		// closing.
		if (!isFinishing()) progressDialog = ProgressDialog.show(DetailSetActivity.this, "", "正在刷新用户信息，请稍候...", true, true);
		User user = new User(User.getInstance().getId());
		user.getUserDetail(new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object result) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Bundle data = (Bundle) result;
				if (data == null) {
					Toast.makeText(DetailSetActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				} else {
					boolean isSuccess = data.getBoolean("issuccess");
					// The screen closes only after the reload succeeds; on failure it stays open
					// with the form as edited.
					if (isSuccess) {
						// refresh success
						finish();

					} else {
						// refresh failed.
						checkErrorCode(data, DetailSetActivity.this);
					}
				}
			}
		});
	}

	@Override
	protected void initView() {
		iv_detailset_back = (ImageView) findViewById(R.id.iv_detailset_back);
		tv_detailset_save = (TextView) findViewById(R.id.tv_detailset_save);

		// With no current user, only the back and save views are looked up and save is disabled.
		User user = User.getInstance();
		if (user == null) {
			Toast.makeText(this, getString(R.string.loaderror), Toast.LENGTH_LONG).show();
			tv_detailset_save.setEnabled(false);
		} else {
			et_detailset_name = (EditText) findViewById(R.id.et_detailset_name);
			et_detailset_department = (EditText) findViewById(R.id.et_detailset_department);
			et_detailset_position = (EditText) findViewById(R.id.et_detailset_position);
			rb_detailset_sex_m = (RadioButton) findViewById(R.id.rb_detailset_sex_m);
			rb_detailset_sex_w = (RadioButton) findViewById(R.id.rb_detailset_sex_w);
			tv_detailset_birthday = (TextView) findViewById(R.id.tv_detailset_birthday);
			et_detailset_phonenum = (EditText) findViewById(R.id.et_detailset_phonenum);
			et_detailset_address = (EditText) findViewById(R.id.et_detailset_address);
			et_detailset_qq = (EditText) findViewById(R.id.et_detailset_qq);
			et_detailset_aboutme = (EditText) findViewById(R.id.et_detailset_aboutme);

			et_detailset_name.setText(user.getName());
			// 把光标定位到 文本末尾
			try {
				// Any error from moving the cursor is ignored, so the rest of the form still
				// loads.
				Selection.setSelection(et_detailset_name.getText(), et_detailset_name.getText().length());
			} catch (Exception e) {

			}
			et_detailset_department.setText(TextUtils.isEmpty(user.getDepartment()) ? "" : user.getDepartment());
			et_detailset_position.setText(TextUtils.isEmpty(user.getPosition()) ? "" : user.getPosition());
			// A true value from getSex checks the "w" button, and false checks the "m" one.
			if (user.getSex()) {
				rb_detailset_sex_w.setChecked(true);
			} else {
				rb_detailset_sex_m.setChecked(true);
			}
			if (!TextUtils.isEmpty(user.getBirthday())) {
				// Parsing and then formatting turns the stored birthday into yyyy-MM-dd, so
				// "1990-5-7" becomes "1990-05-07"; an unparsable value leaves the field empty.
				SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getInstance();
				dateFormat.applyPattern("yyyy-MM-dd");
				try {
					tv_detailset_birthday.setText(dateFormat.format(dateFormat.parse(user.getBirthday())));
				} catch (ParseException e) {
					tv_detailset_birthday.setText("");
				}
			}
			et_detailset_phonenum.setText(TextUtils.isEmpty(user.getPhone()) ? "" : user.getPhone());
			et_detailset_address.setText(TextUtils.isEmpty(user.getAddr()) ? "" : user.getAddr());
			et_detailset_qq.setText(TextUtils.isEmpty(user.getQq()) ? "" : user.getQq());
			et_detailset_aboutme.setText(TextUtils.isEmpty(user.getDes()) ? "" : user.getDes());
		}
	}

	/**
	 * Opens a dialog with only the date picker visible, starting from the current birthday text,
	 * or from today when that text is empty.
	 */
	public void showDatePick() {
		AlertDialog.Builder builderDate = new AlertDialog.Builder(this);
		View dialogView = View.inflate(DetailSetActivity.this, R.layout.datepicker, null);

		tv_datepicker_title = (TextView) dialogView.findViewById(R.id.tv_timepicker_title);
		datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);
		timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		builderDate.setView(dialogView);

		// This first init uses today with no listener, and one of the branches below always
		// initialises the picker again.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);

		builderDate.setTitle("选择出生日期");

		if (TextUtils.isEmpty(tv_detailset_birthday.getText().toString())) {
			Calendar ca = Calendar.getInstance();
			datePicker.init(ca.get(Calendar.YEAR), ca.get(Calendar.MONTH), ca.get(Calendar.DAY_OF_MONTH), this);
		} else {
			String dataString = tv_detailset_birthday.getText().toString();
			// The stored month is 1-based and DatePicker months are 0-based, so "1990-05-07"
			// becomes init(1990, 4, 7).
			datePicker.init(Integer.valueOf(dataString.split("-")[0]), Integer.valueOf(dataString.split("-")[1]) - 1,
					Integer.valueOf(dataString.split("-")[2]), this);
		}

		tv_datepicker_title.setVisibility(View.GONE);
		timePicker.setVisibility(View.GONE);

		// Both buttons report to onClick(DialogInterface, int) on this activity.
		builderDate.setPositiveButton("确  定", this);
		builderDate.setNegativeButton("取消", this);

		builderDate.create().show();
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

	}

	/**
	 * On confirm, it writes the picked date back after adding 1 to the 0-based month and padding
	 * to two digits, so year 1990, month 4, day 7 becomes "1990-05-07", the shape showDatePick
	 * parses.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		StringBuffer sbDateTime = new StringBuffer();
		if (which == DialogInterface.BUTTON_POSITIVE) {
			sbDateTime.append(String.format("%d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1,
					datePicker.getDayOfMonth()));
			tv_detailset_birthday.setText(sbDateTime);
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			dialog.cancel();
		}
	}
}
