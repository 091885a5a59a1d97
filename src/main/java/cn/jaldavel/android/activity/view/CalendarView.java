/*
 * Builds a 49-cell month calendar for an AbsListView adapter and marks each day with coloured dots
 * for the TeamDiscuss records that fall on it. The constructor turns a base month plus an offset
 * into a target year and month. It fills dayNumber with weekday labels, then the tail of the
 * previous month, the month's own days and the start of the next month, and records the dates of
 * the first and last day cells. getData requests the records for that span, and the callback
 * stores them sorted by start time and redraws. getView and getMarkRepeats work out each cell's
 * real month by counting day-1 boundaries in firstDayCount, so cells must be drawn in ascending
 * order from position 0.
 */
package cn.jaldavel.android.activity.view;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.TeamDiscuss;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.SpecialCalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

public class CalendarView extends BaseAdapter {
	private boolean isLeapyear = false;
	private int daysOfMonth = 0;
	private int dayOfWeek = 0;
	private int lastDaysOfMonth = 0;
	private Context context;
	/**
	 * Cells 0–6 hold weekday labels and cells 7–48 hold day numbers, which gives six full weeks
	 * below the header row.
	 */
	private String[] dayNumber = new String[49]; // 一个gridview中的日期存入此数组中
	private static String week[] = {"周日", "周一", "周二","周三", "周四", "周五", "周六"};
	private SpecialCalendar sc = null;
	private Calendar firstDay;
	private Calendar lastDay;
	private String currentYear = "";
	private String currentMonth = "";
	/**
	 * Shared formatter. The pattern has no zero padding, so sys_month and sys_day compare equal to
	 * String.valueOf(month) in getweek. getRepeatListOfLocalDay later switches the pattern, so
	 * "yyyy-M-d" only holds while the constructor runs.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
	/**
	 * Stays -1 unless the device's current date lies in the shown month; otherwise it holds that
	 * day's cell index.
	 */
	private int currentFlag = -1; // 用于标记当天
	private String showYear = ""; // 用于在头部显示的年份
	private String showMonth = ""; // 用于在头部显示的月份
	private String sysDate = ""; // 用于获取系统的时间
	// 系统当前时间
	private String sys_year = "";
	private String sys_month = "";
	private String sys_day = "";
	private ArrayList<TeamDiscuss> repeats = new ArrayList<TeamDiscuss>();
	private UUID teamdiscussid;
	ProgressDialog progressDialog;
	/**
	 * Count of day-1 cells met so far while walking the grid: 0 means previous month, 1 the shown
	 * month, 2 the next month.
	 */
	int firstDayCount = 0;
	/**
	 * Only ever raised and never reset here, so it keeps the largest daily record count seen
	 * across all calls to getMaxCountOfDay.
	 */
	int maxRepeatListSizeOfDay = 0;
	Calendar currentCalendar = Calendar.getInstance();

	public CalendarView() {
		Date date = new Date();
		sysDate = sdf.format(date); // 当期日期
		sys_year = sysDate.split("-")[0];
		sys_month = sysDate.split("-")[1];
		sys_day = sysDate.split("-")[2];
	}

	public CalendarView(Context context, int jumpMonth, int year_c,
			int month_c, int day_c, UUID teamdiscussid) {
		this();
		this.context = context;
		this.teamdiscussid = teamdiscussid;
		sc = new SpecialCalendar();
		int stepYear;
		// Wraps the shifted month into 1–12. For 12 with offset +1 the sum is 13, giving year+1
		// and month 1. For 11 with +1 the sum is 12, which hits the %12==0 branch and keeps the
		// year with month 12. For 1 with -1 the sum is 0, which takes the else branch and gives
		// year-1 and month 0%12+12 = 12. For 1 with -13 the sum is -12, which gives year-2 and
		// month 12.
		int stepMonth = month_c + jumpMonth;
		if (stepMonth > 0) {
			// 往下一个月滑动
			if (stepMonth % 12 == 0) {
				stepYear = year_c + (stepMonth / 12) - 1;
				stepMonth = 12;
			} else {
				stepYear = year_c + (stepMonth / 12);
				stepMonth = stepMonth % 12;
			}
		} else {
			// 往上一个月滑动
			stepYear = year_c - 1 + stepMonth / 12;
			stepMonth = stepMonth % 12 + 12;
		}
		currentYear = String.valueOf(stepYear);
		currentMonth = String.valueOf(stepMonth);
		getCalendar(Integer.parseInt(currentYear), Integer
				.parseInt(currentMonth));
		// Must follow getCalendar, because it reads dayNumber, showYear and showMonth, which
		// getweek fills.
		getFirstDayAndLastDay();
	}

	@Override
	public int getCount() {
		return dayNumber.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		LinearLayout ll_calendar;
		LinearLayout ll_calendar_point;
		TextView tv_calendar_solar;
		ImageView iv_calendar_point_red;
		ImageView iv_calendar_point_blue;
		ImageView iv_calendar_point_green;
		ImageView iv_calendar_point_grey;
	}

	@SuppressLint("ViewTag")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Restarts the month counter when drawing begins again from the top, since getMarkRepeats
		// advances it cell by cell.
		if (position == 0) {
			firstDayCount = 0;
		}
	    View viewHolder;
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.MATCH_PARENT);
		ViewHolder holder = null;
		// 加载日历控件自定义布局
		if (convertView == null) {
			viewHolder = LayoutInflater.from(context).inflate(R.layout.layout_calendar, null);
			holder = new ViewHolder();
			holder.ll_calendar = (LinearLayout)viewHolder.findViewById(R.id.ll_calendar);
			holder.tv_calendar_solar = (TextView)viewHolder.findViewById(R.id.tv_calendar_solar);
			holder.ll_calendar_point = (LinearLayout)viewHolder.findViewById(R.id.ll_calendar_point);
			holder.iv_calendar_point_red = (ImageView)viewHolder.findViewById(R.id.iv_calendar_point_red);
			holder.iv_calendar_point_blue = (ImageView)viewHolder.findViewById(R.id.iv_calendar_point_blue);
			holder.iv_calendar_point_green = (ImageView)viewHolder.findViewById(R.id.iv_calendar_point_green);
			holder.iv_calendar_point_grey = (ImageView)viewHolder.findViewById(R.id.iv_calendar_point_grey);
			viewHolder.setTag(R.id.iv_calendar_pre_month, holder);
		} else {
			viewHolder = convertView;
			holder = (ViewHolder) convertView.getTag(R.id.iv_calendar_pre_month);
		}
		String d = dayNumber[position];
		holder.tv_calendar_solar.setText(d);
		// Grey is the default for labels and for days outside the shown month. The branches below
		// turn text black only for the header row and the shown month's days.
		holder.tv_calendar_solar.setTextColor(context.getResources().getColor(R.color.grey_other));
		if (position < 7) {
			// 星期
			holder.tv_calendar_solar.setTextColor(Color.BLACK);
			holder.ll_calendar_point.setVisibility(View.GONE);
			holder.ll_calendar.setBackgroundResource(R.drawable.bg_rili_week);
			params.height = GlobalUtil.dip2px(context, 30);
			viewHolder.setLayoutParams(params);
		} else {
			// 设置高度
			params.height = GlobalUtil.dip2px(context, 42);
			viewHolder.setLayoutParams(params);
			// Matches only the shown month's cells. With dayOfWeek 3 and 30 days, those are
			// positions 10 to 39.
			if (position < daysOfMonth + dayOfWeek + 7 && position >= dayOfWeek + 7) {
				// 日期
				holder.tv_calendar_solar.setTextColor(Color.BLACK);
				holder.ll_calendar.setBackgroundResource(R.drawable.bg_rili_day);
			}
			ArrayList<TeamDiscuss> lists = getMarkRepeats(position);
			if (lists != null && lists.size() > 0) {
				holder.ll_calendar_point.setVisibility(View.VISIBLE);		
				// Attaches this day's records to the cell view under a second keyed tag.
				viewHolder.setTag(R.id.iv_calendar_next_month, lists);
				boolean hasFinished = false;
				boolean hasGoing = false;
				boolean hasUnStart = false;
				boolean hasOverdue = false;
				for (TeamDiscuss r : lists) {
					// Records of type 4 never count as overdue: once past their end time they show
					// as finished (grey). Other types are finished only when status is 2; past
					// their end otherwise, they show as overdue (red). For both kinds, a missing
					// start time counts as in progress, and a start with no end counts as in
					// progress once started.
					if (r.getDatatype() == 4) {
						if (r.getStarttime() == null) {
							hasGoing = true;
						} else {
							if (r.getEndtime() == null) {
								if (r.getStarttime().before(new Date())) {
									hasGoing = true;
								} else {
									hasUnStart = true;
								}
							} else {
								if (r.getStarttime().before(new Date())) {
									if (r.getEndtime().after(new Date())) {
										hasGoing = true;
									} else {
										hasFinished = true;
									}
								} else {
									hasUnStart = true;
								}
							}
						}
					} else {
						if (r.getStatus() == 2) {
							hasFinished = true;
						} else {
							if (r.getStarttime() == null) {
								hasGoing = true;
							} else {
								if (r.getEndtime() == null) {
									if (r.getStarttime().before(new Date())) {
										hasGoing = true;
									} else {
										hasUnStart = true;
									}
								} else {
									if (r.getStarttime().before(new Date())) {
										if (r.getEndtime().after(new Date())) {
											hasGoing = true;
										} else {
											hasOverdue = true;
										}
									} else {
										hasUnStart = true;
									}
								}
							}
						}
					}
				}
				// Each colour reflects whether at least one record on the day is in that state:
				// blue not yet started, green in progress, red overdue, grey finished.
				holder.iv_calendar_point_blue.setVisibility(hasUnStart ? View.VISIBLE : View.GONE);
				holder.iv_calendar_point_green.setVisibility(hasGoing ? View.VISIBLE : View.GONE);
				holder.iv_calendar_point_red.setVisibility(hasOverdue ? View.VISIBLE : View.GONE);
				holder.iv_calendar_point_grey.setVisibility(hasFinished ? View.VISIBLE : View.GONE);
			} else {
				holder.ll_calendar.setBackgroundResource(R.drawable.bg_rili_day);
				holder.ll_calendar_point.setVisibility(View.GONE);
			}
			// Checked last, so today's highlight overrides the background set by the branches
			// above.
			if (currentFlag == position) {
				// 设置当天的背景
				holder.ll_calendar.setBackgroundColor(context.getResources().getColor(R.color.grey_border));
				holder.tv_calendar_solar.setTextColor(Color.WHITE);
			}
		}

		return viewHolder;
	}

	public void getCalendar(int year, int month) {
		isLeapyear = sc.isLeapYear(year); // 是否为闰年
		daysOfMonth = sc.getDaysOfMonth(isLeapyear, month); // 某月的总天数
		dayOfWeek = sc.getWeekdayOfMonth(year, month); // 某月第一天为星期几
		// The trailing previous-month days count down from this total, so it must match the month
		// before the shown one.
		lastDaysOfMonth = sc.getDaysOfMonth(isLeapyear, month - 1); // 上一个月的总天数
		getweek(year, month);
	}

	// 将一个月中的每一天的值添加入数组dayNumber中
	private void getweek(int year, int month) {
		int j = 1;
		for (int i = 0; i < dayNumber.length; i++) {
			// 星期
			if (i < 7) {
				dayNumber[i] = week[i];
			} else if (i < dayOfWeek + 7) { // 前一个月
				// Counts up to the last day of the previous month. With 30 days and dayOfWeek 3,
				// cells 7, 8 and 9 get 28, 29 and 30.
				int temp = lastDaysOfMonth - dayOfWeek + 1 - 7;
				dayNumber[i] = String.valueOf(temp + i);
			} else if (i < daysOfMonth + dayOfWeek + 7) { // 本月
				// Offsets the cell index so the first cell after the leading days reads 1. With
				// dayOfWeek 3, cell 10 gives 10-3+1-7 = 1.
				String day = String.valueOf(i - dayOfWeek + 1 - 7);
				dayNumber[i] = String.valueOf(i - dayOfWeek + 1 - 7);
				// 标记当天
				if (sys_year.equals(String.valueOf(year)) && sys_month.equals(String.valueOf(month))
						&& sys_day.equals(day))
					currentFlag = i;
				// Runs on each day of the shown month, so showYear and showMonth stay empty if the
				// month has no days. Integer.valueOf on them would then fail later.
				setShowYear(String.valueOf(year));
				setShowMonth(String.valueOf(month));
			} else {
				// 下一个月
				dayNumber[i] = String.valueOf(j);
				j++;
			}
		}
	}

	/**
	 * 返回该位置日期对应的周期性数据列表
	 *
	 * @return
	 */
	private ArrayList<TeamDiscuss> getMarkRepeats(int position) {
		ArrayList<TeamDiscuss> list = null;
		if (position == 0) {
			firstDayCount = 0;
		}
		// The header row has no records, and returning null there makes getView hide the dot row.
		if (repeats == null || position < 7) {
			return list;
		}
		String d = dayNumber[position];
		// 渲染当天的日期时间
		int localDay = Integer.valueOf(d);
		int localYear = Integer.valueOf(showYear);
		int localMonth = Integer.valueOf(showMonth);
		Calendar calendar = Calendar.getInstance();
		// At cell 7, a day above 1 means a previous-month day, so the counter is 0. A 1 there
		// means the month starts on the first column, so the counter becomes 1 at once.
		if (position == 7) { 
			if (localDay > 1) { //是否是第一个月
				firstDayCount = 0;
			} else {
				firstDayCount++;
			}
		} else {
			if (localDay == 1) { //是否是第一个月
				firstDayCount++;
			}
		}
		// Calendar months are zero-based, hence the extra -1. The default lenient Calendar rolls
		// values out of range: with showMonth 1 and counter 0, set(year, -1, day) lands in
		// December of the previous year. With showMonth 12 and counter 2, set(year, 12, day) lands
		// in January of the next year.
		if (firstDayCount == 0) {
			calendar.set(localYear, localMonth - 1 - 1, localDay);
		} else if (firstDayCount == 1){
			calendar.set(localYear, localMonth - 1, localDay);
		} else{
			calendar.set(localYear, localMonth, localDay);
		}
		currentCalendar = calendar;
		list = getRepeatListOfLocalDay(calendar.getTime());
		return list;
	}

	/**
	 * Applies its own patterns to the shared formatter, so callers must not depend on sdf's
	 * earlier pattern afterwards.
	 */
	private ArrayList<TeamDiscuss> getRepeatListOfLocalDay(Date date) {
		sdf.applyPattern("yyyy/MM/dd");
		String startSring = sdf.format(date) + " 00:00:00";
		String endString = sdf.format(date) + " 23:59:59";
		sdf.applyPattern("yyyy/MM/dd HH:mm:ss");

		if (repeats == null) {
			return null;
		}

		ArrayList<TeamDiscuss> list = null;
		try {
			list = new ArrayList<TeamDiscuss>();
			for (TeamDiscuss r : repeats) {
				// Keeps a record that starts before the day and ends after the day's start, which
				// covers multi-day records. A record that starts before the day with no end time
				// is not kept.
				if (r.getStarttime().before(sdf.parse(startSring)) && r.getEndtime() != null
						&& r.getEndtime().after(sdf.parse(startSring))) {
					list.add(r);
				} else if (!r.getStarttime().before(sdf.parse(startSring))) {
					if (r.getStarttime().before(sdf.parse(endString))
							|| r.getStarttime().equals(sdf.parseObject(endString))) {
						list.add(r);
					}
				}
			}
		} catch (ParseException e) {
		}
		// If parsing fails, the records matched so far are returned.
		return list;
	}
	
	/**
	 * Walks the cells with the same month-resolution rule as getMarkRepeats, so the request range
	 * covers the shown cells.
	 */
	private void getFirstDayAndLastDay() {
		int local_FirstDayCount = 0;
		for (int i = 0; i < dayNumber.length; i++) {
			if (i >= 7) {
				String d = dayNumber[i];
				// 渲染当天的日期时间
				int localDay = Integer.valueOf(d);
				int localYear = Integer.valueOf(showYear);
				int localMonth = Integer.valueOf(showMonth);
				Calendar calendar = Calendar.getInstance();
				if (i == 7) { 
					if (localDay > 1) { //是否是第一个月
						local_FirstDayCount = 0;
					} else {
						local_FirstDayCount++;
					}
				} else {
					if (localDay == 1) { //是否是第一个月
						local_FirstDayCount++;
					}
				}
				if (local_FirstDayCount == 0) {
					calendar.set(localYear, localMonth - 1 - 1, localDay);
				} else if (local_FirstDayCount == 1){
					calendar.set(localYear, localMonth - 1, localDay);
				} else{
					calendar.set(localYear, localMonth, localDay);
				}
				// Cell 7 is the first day cell and cell 48 the last, so firstDay and lastDay bound
				// the whole grid, including the days of the neighbouring months.
				if (i == 7) {
					firstDay = calendar;
				}
				if (i == dayNumber.length-1) {
					lastDay = calendar;
				} 
			}
		}
	}
	
	private int getMaxCountOfDay() {
		int local_FirstDayCount = 0;
		for (int i = 0; i < dayNumber.length; i++) {
			if (i >= 7) {
				String d = dayNumber[i];
				// 渲染当天的日期时间
				int localDay = Integer.valueOf(d);
				int localYear = Integer.valueOf(showYear);
				int localMonth = Integer.valueOf(showMonth);
				Calendar calendar = Calendar.getInstance();
				if (i == 7) { 
					if (localDay > 1) { //是否是第一个月
						local_FirstDayCount = 0;
					} else {
						local_FirstDayCount++;
					}
				} else {
					if (localDay == 1) { //是否是第一个月
						local_FirstDayCount++;
					}
				}
				if (local_FirstDayCount == 0) {
					calendar.set(localYear, localMonth - 1 - 1, localDay);
				} else if (local_FirstDayCount == 1){
					calendar.set(localYear, localMonth - 1, localDay);
				} else{
					calendar.set(localYear, localMonth, localDay);
				}
				ArrayList<TeamDiscuss> tempRepeats = getRepeatListOfLocalDay(calendar.getTime());
				if (tempRepeats == null || tempRepeats.size() == 0) {
					continue;
				}
				if (maxRepeatListSizeOfDay < tempRepeats.size()) {
					maxRepeatListSizeOfDay = tempRepeats.size();
				}
			}
		}
		return maxRepeatListSizeOfDay;
	}

	public void getData() {
		fillDatas();
	}

	protected void fillDatas() {
		// The dialog is indeterminate and can be cancelled by the user. Only the callback
		// dismisses it, so a ParseException here leaves it showing.
		progressDialog = ProgressDialog.show(context, "", "正在加载周期性数据列表，请稍候...", true, true);
		// Rewinds the month counter so the redraw that follows the callback resolves cells from
		// the start.
		firstDayCount = 0;
		SimpleDateFormat tempSDF = (SimpleDateFormat) SimpleDateFormat
				.getInstance();
		tempSDF.applyPattern("yyyy/MM/dd");
		// Needs firstDay and lastDay, which only the six-argument constructor sets. The range runs
		// from the start of the first cell's day to the end of the last cell's day.
		String startString = tempSDF.format(firstDay.getTime()) + " 00:00:00";
		String endString = tempSDF.format(lastDay.getTime()) + " 23:59:59";
		tempSDF.applyPattern("yyyy/MM/dd HH:mm:ss");
		try {
			new TeamDiscuss(context).getRepeatList(teamdiscussid, tempSDF
					.parse(startString), tempSDF.parse(endString),
					new EntityBase.RequestCallbackListener() {
						@Override
						public void callBack(Object obj) {
							Bundle b = (Bundle) obj;
							if (b == null) {
								Toast.makeText(context, "回调失败", Toast.LENGTH_LONG)
										.show();
							} else if (b.getBoolean("issuccess")) {
								@SuppressWarnings("unchecked")
								ArrayList<TeamDiscuss> list = (ArrayList<TeamDiscuss>) b
										.getSerializable("data");
								if (list == null) {
									Toast.makeText(context, "数据异常",
											Toast.LENGTH_LONG).show();
								} else {
									// An empty result keeps the earlier records, so the dots from
									// the last successful load stay visible.
									if (list.size() == 0) {
										Toast.makeText(context, "本月无数据。",
												Toast.LENGTH_SHORT).show();
									} else {
										// Replaces the contents in place rather than swapping the
										// list, which keeps the reference that
										// getRepeatListOfLocalDay iterates.
										repeats.clear();
										repeats.addAll(list);
										sortRepeatList(repeats);
										getMaxCountOfDay();
										notifyDataSetChanged();
									}
								}
							} else {
								Toast.makeText(context, b.getString("data"),
										Toast.LENGTH_LONG).show();
							}
							// Runs after each branch of the callback, whether it succeeded or not.
							progressDialog.dismiss();
						}

					});
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	private void sortRepeatList(ArrayList<TeamDiscuss> list) {
		if (list == null || list.size() == 0) {
			return;
		}
		Collections.sort(list, comparator);
	}

	/**
	 * Orders records by ascending start time and returns 0 when the start times are equal.
	 */
	Comparator<TeamDiscuss> comparator = new Comparator<TeamDiscuss>() {
		@Override
		public int compare(TeamDiscuss object1, TeamDiscuss object2) {
			return object1.getStarttime().before(object2.getStarttime()) ? -1
					: (object1.getStarttime().equals(object2.getStarttime()) ? 0
							: 1);
		}
	};

	public String getDateByClickItem(int position) {
		return dayNumber[position];
	}

	/**
	 * 在点击gridView时，得到这个月中第一天的位置
	 *
	 * @return
	 */
	public int getStartPositon() {
		// Index of the shown month's first day: with dayOfWeek 3 this is 10.
		return dayOfWeek + 7;
	}

	/**
	 * 在点击gridView时，得到这个月中最后一天的位置
	 *
	 * @return
	 */
	public int getEndPosition() {
		// Index of the shown month's last day: with dayOfWeek 3 and 30 days this is 3+30+7-1 = 39.
		return (dayOfWeek + daysOfMonth + 7) - 1;
	}

	public String getShowYear() {
		return showYear;
	}

	public void setShowYear(String showYear) {
		this.showYear = showYear;
	}

	public String getShowMonth() {
		return showMonth;
	}

	public void setShowMonth(String showMonth) {
		this.showMonth = showMonth;
	}
}
