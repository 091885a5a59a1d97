/*
 * Shows one month at a time in a ViewFlipper. fillDatas builds the current month, and each arrow
 * tap moves jumpMonth by one, then builds a fresh CalendarView adapter and GridView for that month
 * and slides it in. A tap on a day reads that day's repeat list from the cell's tag and opens it
 * in a single PopupWindow. That popup is dismissed before a new one opens and when the activity is
 * destroyed.
 */
package cn.jaldavel.android.activity.work;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.RepeatAdapter;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.view.CalendarView;
import cn.jaldavel.android.model.TeamDiscuss;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

/**
 * 周期性任务/活动的日历：按月显示每天的重复项（CalendarView 加载 /user/repeatlist.ashx），
 * 点击某天弹出当天的重复项列表，可切换上一月、下一月。
 */
public class CalendarActivity extends BaseBackActivity implements AdapterView.OnItemClickListener {

	private ImageView iv_rili_back;
	private ImageView iv_calendar_pre_month, iv_calendar_next_month;
	private TextView tv_calendar_month;
	private ViewFlipper vf_calendar;
	private PopupWindow pwRepeatList;

	/** 任务或活动编号 */
	private UUID pid;
	/** 相对本月的偏移月数 */
	private int jumpMonth = 0;
	/**
	 * Today's date is read once, and every month built later is jumpMonth months away from it, so
	 * the base month does not move while the screen is open.
	 */
	private int year_c, month_c, day_c;
	private CalendarView calV;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_rili;
	}

	@Override
	protected void initView() {
		iv_rili_back = (ImageView) findViewById(R.id.iv_rili_back);
		iv_calendar_pre_month = (ImageView) findViewById(R.id.iv_calendar_pre_month);
		iv_calendar_next_month = (ImageView) findViewById(R.id.iv_calendar_next_month);
		tv_calendar_month = (TextView) findViewById(R.id.tv_calendar_month);
		vf_calendar = (ViewFlipper) findViewById(R.id.vf_calendar);
	}

	@Override
	protected void getIntentInfo() {
		Intent intent = getIntent();
		// The cast fails if the pid extra holds anything other than a UUID; the value is passed
		// unchanged to every CalendarView.
		pid = (UUID) intent.getSerializableExtra("pid");

		Calendar today = Calendar.getInstance();
		year_c = today.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so 1 is added to keep month_c in 1 to 12.
		month_c = today.get(Calendar.MONTH) + 1;
		day_c = today.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	protected void setListener() {
		iv_rili_back.setOnClickListener(this);
		iv_calendar_pre_month.setOnClickListener(this);
		iv_calendar_next_month.setOnClickListener(this);
	}

	@Override
	protected void fillDatas() {
		showMonth(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_rili_back:
			finish();
			break;
		case R.id.iv_calendar_pre_month:// 上一月
			// jumpMonth changes before showMonth reads it; two taps on the previous arrow give -2.
			jumpMonth--;
			showMonth(-1);
			break;
		case R.id.iv_calendar_next_month:// 下一月
			jumpMonth++;
			showMonth(1);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the grid of the month jumpMonth away from today and loads its repeats.
	 * direction -1 slides in from the left, 1 from the right, 0 without animation.
	 */
	private void showMonth(int direction) {
		calV = new CalendarView(this, jumpMonth, year_c, month_c, day_c, pid);
		GridView gridView = new GridView(this);
		gridView.setNumColumns(7);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setGravity(Gravity.CENTER);
		// A fully transparent selector hides the pressed highlight on day cells.
		gridView.setSelector(new ColorDrawable(0x00000000));
		gridView.setOnItemClickListener(this);
		gridView.setAdapter(calV);

		if (direction < 0) {
			vf_calendar.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
			vf_calendar.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
		} else if (direction > 0) {
			vf_calendar.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
			vf_calendar.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
		} else {
			vf_calendar.setInAnimation(null);
			vf_calendar.setOutAnimation(null);
		}
		vf_calendar.addView(gridView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Once the new grid is added, the flipper shows it and drops the old one, so at most one
		// month grid stays attached; on the first call there is nothing to drop.
		if (vf_calendar.getChildCount() > 1) {
			vf_calendar.showNext();
			vf_calendar.removeViewAt(0);
		}

		// The title uses the year and month that CalendarView worked out, not year_c and month_c.
		tv_calendar_month.setText(calV.getShowYear() + "年" + calV.getShowMonth() + "月");
		calV.getData();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 前7格是星期；CalendarView 把当天的重复项列表放在这个标签里
		if (position < 7) {
			return;
		}
		// The tag key is only the id value R.id.iv_calendar_next_month, and it has to match the
		// key the cell's tag was set under.
		ArrayList<TeamDiscuss> repeats = (ArrayList<TeamDiscuss>) view.getTag(R.id.iv_calendar_next_month);
		if (repeats == null || repeats.size() == 0) {
			return;
		}
		showRepeatList(repeats);
	}

	/**
	 * 弹出某天的重复项列表
	 */
	private void showRepeatList(ArrayList<TeamDiscuss> repeats) {
		if (pwRepeatList != null) {
			pwRepeatList.dismiss();
		}
		View localView = View.inflate(CalendarActivity.this, R.layout.pw_repeatlist, null);
		ListView lv_pw_repeatlist = (ListView) localView.findViewById(R.id.lv_pw_repeatlist);
		lv_pw_repeatlist.setAdapter(new RepeatAdapter(CalendarActivity.this, repeats));

		// The width is four fifths of screenWidth, for example 864 pixels on a 1080-pixel screen;
		// the final true makes the popup focusable so that it takes key events.
		pwRepeatList = new PopupWindow(localView, screenWidth * 4 / 5, LayoutParams.WRAP_CONTENT, true);
		// A background is needed for outside touches and back to close the popup.
		pwRepeatList.setBackgroundDrawable(new ColorDrawable(0x00000000));
		pwRepeatList.setOutsideTouchable(true);
		pwRepeatList.showAtLocation(vf_calendar, Gravity.CENTER, 0, 0);
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps an open popup from outliving the activity's window.
		if (pwRepeatList != null) {
			pwRepeatList.dismiss();
		}
		super.onDestroy();
	}
}
