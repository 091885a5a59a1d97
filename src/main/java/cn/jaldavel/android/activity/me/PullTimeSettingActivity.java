/*
 * Lets the user keep a list of push time ranges in the "HH:mm-HH:mm" form, stored per user as one
 * comma-joined setting string. fillDatas splits the stored string into list and then appends the
 * add label as the final row, so every real range sits before it. Tapping a row opens a dialog
 * with two 24-hour pickers; confirming either inserts a new range at the front or replaces the
 * tapped one, and the delete callback removes one. The list, the adapter and pos are shared by
 * these paths, and nothing is written back until saveSetting runs from the save button.
 */
package cn.jaldavel.android.activity.me;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.PullTimeAdapter;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.SettingUtils;

import java.util.ArrayList;

/**
 * 更多 - 推送时间段设置
 */

public class PullTimeSettingActivity extends BaseBackActivity implements
		AdapterView.OnItemClickListener {

	private ImageView iv_more_pulltimeset_back;
	private TextView tv_more_pulltimeset_save;
	private ListView lv_more_pullset_times;
	private PullTimeAdapter adapter;
	/**
	 * Holds the saved ranges followed by the add row; the add row must stay last because
	 * saveSetting and showTimePicker treat index size-1 as that row.
	 */
	ArrayList<String> list = new ArrayList<String>();
	private TimePicker tp_pulltime_start;
	private TimePicker tp_pulltime_end;
	/**
	 * Set while a picker dialog is open so further row taps are ignored; the confirm button, the
	 * cancel button and cancelling the dialog each reset it.
	 */
	private boolean isShowTime = false;
	/**
	 * Row index of the last tap, read by showTimePicker and its confirm handler to decide between
	 * adding and editing.
	 */
	private int pos = 0;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_more_pulltimeset;
	}

	@Override
	protected void initView() {
		iv_more_pulltimeset_back = (ImageView) findViewById(R.id.iv_more_pulltimeset_back);
		tv_more_pulltimeset_save = (TextView) findViewById(R.id.tv_more_pulltimeset_save);
		lv_more_pullset_times = (ListView) findViewById(R.id.lv_more_pullset_times);
	}

	@Override
	protected void setListener() {
		iv_more_pulltimeset_back.setOnClickListener(this);
		tv_more_pulltimeset_save.setOnClickListener(this);
		lv_more_pullset_times.setOnItemClickListener(this);
	}

	@Override
	protected void fillDatas() {
		String timeString = SettingUtils.get(this,
				PullTimeSettingActivity.getPullTimeKey(), "");
		// An empty or missing value leaves the list with only the add row.
		if (!TextUtils.isEmpty(timeString)) {
			// 时间字符串不为空
			String[] times = timeString.split(",");
			for (String str : times) {
				list.add(str);
			}
		}
		// 最后一个时间段为添加项
		list.add(getString(R.string.pulltime_add));
		adapter = new PullTimeAdapter(PullTimeSettingActivity.this, list,
				listener);
		lv_more_pullset_times.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_more_pulltimeset_back:
			finish();
			break;

		case R.id.tv_more_pulltimeset_save:
			saveSetting();
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 保存设置
	 */
	private void saveSetting() {
		StringBuffer sBuffer = new StringBuffer();
		// size > 1 means at least one real range besides the add row; otherwise an empty string is
		// stored. The loop stops before the last index so the add label is never saved, and
		// deleteCharAt drops the trailing comma, e.g. ["18:00-08:00", "09:30-12:00", add] becomes
		// "18:00-08:00,09:30-12:00".
		if (list != null && list.size() > 1) {
			// 存储
			for (int i = 0; i < list.size() - 1; i++) {
				sBuffer.append(list.get(i));
				sBuffer.append(",");
			}
			sBuffer = sBuffer.deleteCharAt(sBuffer.length() - 1);
		}
		SettingUtils.set(this, PullTimeSettingActivity.getPullTimeKey(),
				sBuffer.toString());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 显示时间选择器
		pos = position;
		if (!isShowTime) {
			showTimePicker();
		}
	}

	/**
	 * 显示时间选项
	 */
	private void showTimePicker() {
		isShowTime = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View pickView = View.inflate(this, R.layout.layout_pulltime_startend,
				null);
		tp_pulltime_start = (TimePicker) pickView
				.findViewById(R.id.tp_pulltime_start);
		tp_pulltime_end = (TimePicker) pickView
				.findViewById(R.id.tp_pulltime_end);
		tp_pulltime_start.setIs24HourView(true);
		tp_pulltime_end.setIs24HourView(true);
		builder.setView(pickView);
		// 初始值处理
		String time = "";
		// The add row has no stored text, so it falls into the defaults of 18:00 to 08:00; an
		// existing entry such as "09:30-12:00" is split on '-' then ':' into hours 9 and 12 and
		// minutes 30 and 0.
		if (pos == list.size() - 1) {
			time = "";
		} else {
			time = list.get(pos);
		}
		if (TextUtils.isEmpty(time)) {
			// 当前选中的时间段为新增时间段
			tp_pulltime_start.setCurrentHour(18);
			tp_pulltime_start.setCurrentMinute(0);
			tp_pulltime_end.setCurrentHour(8);
			tp_pulltime_end.setCurrentMinute(0);
		} else {
			String[] start_end = time.split("-");
			String[] starts = start_end[0].split(":");
			String[] ends = start_end[1].split(":");
			tp_pulltime_start.setCurrentHour(Integer.valueOf(starts[0]));
			tp_pulltime_start.setCurrentMinute(Integer.valueOf(starts[1]));
			tp_pulltime_end.setCurrentHour(Integer.valueOf(ends[0]));
			tp_pulltime_end.setCurrentMinute(Integer.valueOf(ends[1]));
		}

		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						isShowTime = false;
						int start_hour = tp_pulltime_start.getCurrentHour();
						int start_minute = tp_pulltime_start
								.getCurrentMinute();
						int end_hour = tp_pulltime_end.getCurrentHour();
						int end_minute = tp_pulltime_end.getCurrentMinute();
						// Identical start and end is refused with a hint and the list is left as
						// it was.
						if (start_hour == end_hour
								&& start_minute == end_minute) {
							Toast.makeText(
									PullTimeSettingActivity.this,
									"起止时间相同，如您不需要推送新消息，请在设置中关闭即可。",
									Toast.LENGTH_LONG).show();
						} else {
							// 时间段不同
							StringBuffer sBuffer = new StringBuffer();
							// Each part is zero-padded to two digits, so 9:05 to 18:00 becomes
							// "09:05-18:00", the same format the parser above splits apart.
							sBuffer.append((start_hour < 10 ? "0" : "")
									+ start_hour);
							sBuffer.append(":");
							sBuffer.append((start_minute < 10 ? "0" : "")
									+ start_minute);
							sBuffer.append("-");
							sBuffer.append((end_hour < 10 ? "0" : "")
									+ end_hour);
							sBuffer.append(":");
							sBuffer.append((end_minute < 10 ? "0" : "")
									+ end_minute);
							// 判断是新增还是修改
							if (pos == list.size() - 1) {
								// 是新添加
								list.add(0, sBuffer.toString());
							} else {
								// Editing replaces the tapped entry at the same index; a new range
								// is inserted at index 0 instead, so in both cases the add row
								// remains last.
								list.remove(pos);
								list.add(pos, sBuffer.toString());
							}
							// A fresh adapter is built over the same list and set on the list view
							// so the rows are redrawn.
							adapter = new PullTimeAdapter(
									PullTimeSettingActivity.this, list, listener);
							lv_more_pullset_times.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						isShowTime = false;
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				isShowTime = false;
			}
		});
		builder.create().show();
	}

	/**
	 * Given to every adapter built here; delete removes the range at the given position and
	 * rebuilds the adapter the same way as after an edit.
	 */
	PullTimeAdapter.IDeleteListener listener = new PullTimeAdapter.IDeleteListener() {

		@Override
		public void delete(int position) {
			// 删除回调
			list.remove(position);
			adapter = new PullTimeAdapter(PullTimeSettingActivity.this, list,
					listener);
			lv_more_pullset_times.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Prefixing the current username keeps each account's ranges under its own setting key.
	 */
	public static String getPullTimeKey() {
		return User.getInstance().getUsername() + "PULLTIME";
	}

}
