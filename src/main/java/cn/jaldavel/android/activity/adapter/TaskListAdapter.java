/*
 * Binds Task objects to rows of an Android list. For each row it either shows a date section
 * header or a thin divider, chosen by comparing the task with the one above it, and then fills in
 * the title, owner, progress bars and group link. The constructor stores the display mode
 * (taskstatus, ordertype, isShowTeamGroup) and passes the tasks to appendToList. getExView then
 * reads them back through getList() for each position. Rows are recycled through a ViewHolder kept
 * in the view tag, so each bind must set again every visibility and colour it touches.
 * SeekBarChangeListener snaps user drags back, and old listeners are detached while new values are
 * written.
 */
package cn.jaldavel.android.activity.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.activity.view.AsyncImageView;
import cn.jaldavel.android.model.RepeatType;
import cn.jaldavel.android.model.Task;
import cn.jaldavel.android.util.ClickableUtil;
import cn.jaldavel.android.util.GlobalUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class TaskListAdapter extends XFBaseAdapter<Task> {

	/**
	 * Used to inflate rows, read colours and drawables, and open the group screen from the group
	 * link.
	 */
	private Context context;
	private int taskstatus = 0;// 0正在进行，1已完成
	private boolean isShowTeamGroup = true; // 是否显示所在小组
	/**
	 * Holds the task currently being bound and is overwritten on every getExView call, so the
	 * click listener below looks its task up by position instead of reading this field.
	 */
	private Task task;
	/**
	 * Shared day formatter. With the yyyy/MM/dd pattern set in the constructor, parse(format(d))
	 * truncates a Date to midnight of its day, and all the same-day comparisons below rely on
	 * this. For example, 14:30 on some day becomes 00:00 of that day.
	 */
	private SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat
			.getDateInstance();
	/**
	 * The sort mode the list was built with. For ongoing tasks, 0 groups rows by start day and
	 * other values by task time. For finished tasks, 0 and 3 group by completion day, 4 uses its
	 * own completion-day test, and other values group by task time.
	 */
	private int ordertype = 0;
	// start指开始 end指截止

	public TaskListAdapter(Context context, ArrayList<Task> tasklist,
			int status, boolean isShowTeamGroup, int ordertype) {
		this.context = context;
		this.taskstatus = status;
		this.isShowTeamGroup = isShowTeamGroup;
		this.ordertype = ordertype;
		// Tasks go into the base adapter's list, which getExView reads back with getList().
		appendToList(tasklist);
		// Setting the pattern here means sdf formats as yyyy/MM/dd from the first bind on.
		sdf.applyPattern("yyyy/MM/dd");
	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById. There is one holder per
	 * inflated row, stored as that view's tag.
	 */
	class ViewHolder {
		View v_item_task_list_divider, v_item_task_list_date_top;
		RelativeLayout rl_item_task_startend;
		// 标题
		TextView tv_item_task_list_date_section, tv_item_task_list_name;
		ImageView iv_item_task_list_admin_logo_lock,
				iv_item_task_list_clock;
		AsyncImageView aiv_item_task_list_admin_logo;
		TextView tv_item_task_list_admin_name;
		TextView tv_item_task_list_start_end;
		/**
		 * The label's original text colours, captured at inflation so that a row recycled from a
		 * repeating task, whose text was turned grey, can be restored.
		 */
		ColorStateList cs_item_task_list_start_end;

		TextView tv_item_task_list_datetimeshow, tv_item_task_list_timevalue,
				tv_item_task_list_progressvalue;
		LinearLayout ll_item_task_list_datetime, ll_item_task_list_date_section,
				ll_item_task_list_progress_progress,
				ll_item_task_list_progress_time;
		SeekBar sb_item_task_list_time, sb_item_task_list_progress;
		// 所在小组的信息
		TextView tv_item_task_list_grouptype;
	}

	@Override
	protected View getExView(final int position, View convertView,
			ViewGroup parent) {
		ViewHolder holder;
		View view = null;
		// 初始化组件
		if (convertView == null) {
			// New row: inflate it and look up each child once. The holder is attached to the view
			// by setTag at the end of this method.
			holder = new ViewHolder();
			view = View.inflate(context, R.layout.item_task_list, null);
			holder.v_item_task_list_divider = view
					.findViewById(R.id.v_item_task_list_divider);
			holder.v_item_task_list_date_top = view
					.findViewById(R.id.v_item_task_list_date_top);
			holder.ll_item_task_list_date_section = (LinearLayout) view
					.findViewById(R.id.ll_item_task_list_date_section);
			holder.tv_item_task_list_date_section = (TextView) view
					.findViewById(R.id.tv_item_task_list_date_section);
			holder.tv_item_task_list_name = (TextView) view
					.findViewById(R.id.tv_item_task_list_name);
			holder.aiv_item_task_list_admin_logo = (AsyncImageView) view
					.findViewById(R.id.aiv_item_task_list_admin_logo);
			holder.iv_item_task_list_admin_logo_lock = (ImageView) view
					.findViewById(R.id.iv_item_task_list_admin_logo_lock);
			holder.tv_item_task_list_admin_name = (TextView) view
					.findViewById(R.id.tv_item_task_list_admin_name);
			holder.rl_item_task_startend = (RelativeLayout) view
					.findViewById(R.id.rl_item_task_startend);
			holder.iv_item_task_list_clock = (ImageView) view
					.findViewById(R.id.iv_item_task_list_clock);
			holder.tv_item_task_list_start_end = (TextView) view
					.findViewById(R.id.tv_item_task_list_start_end);
			// Read before any bind changes the colour, so this holds the layout's default.
			holder.cs_item_task_list_start_end = holder.tv_item_task_list_start_end
					.getTextColors();
			holder.tv_item_task_list_datetimeshow = (TextView) view
					.findViewById(R.id.tv_item_task_list_datetimeshow);
			holder.ll_item_task_list_progress_progress = (LinearLayout) view
					.findViewById(R.id.ll_item_task_list_progress_progress);
			holder.ll_item_task_list_progress_time = (LinearLayout) view
					.findViewById(R.id.ll_item_task_list_progress_time);
			holder.ll_item_task_list_datetime = (LinearLayout) view
					.findViewById(R.id.ll_item_task_list_datetime);
			holder.sb_item_task_list_time = (SeekBar) view
					.findViewById(R.id.sb_item_task_list_time);
			holder.tv_item_task_list_timevalue = (TextView) view
					.findViewById(R.id.tv_item_task_list_timevalue);
			holder.sb_item_task_list_progress = (SeekBar) view
					.findViewById(R.id.sb_item_task_list_progress);
			holder.tv_item_task_list_progressvalue = (TextView) view
					.findViewById(R.id.tv_item_task_list_progressvalue);
			holder.tv_item_task_list_grouptype = (TextView) view
					.findViewById(R.id.tv_item_task_list_grouptype);

		} else {
			// Recycled row: the holder comes from the tag set on its earlier bind, and every
			// visibility still shows the previous task's state.
			view = convertView;
			// 使用已经inflate过的数据
			holder = (ViewHolder) view.getTag();
		}

		task = getList().get(position);
		// The top spacer is hidden by default; only the first non-repeating task after repeating
		// ones turns it on.
		holder.v_item_task_list_date_top.setVisibility(View.GONE);
		// Detach the previous bind's listeners before the setProgress calls below, so the values
		// written for this task do not pass through an old listener.
		holder.sb_item_task_list_progress.setOnSeekBarChangeListener(null);
		holder.sb_item_task_list_time.setOnSeekBarChangeListener(null);

		// 日期显示
		if (task.getRepeattype() == RepeatType.No) {
			// Non-repeating task: a date header appears only where its day differs from the row
			// above. The key is the start date or task time while ongoing, and mostly the
			// completion time once finished.
			if (taskstatus == 0) {
				try {
					// In order 0 the day comes from the start date when it is set, otherwise from
					// getTime().
					if (ordertype == 0) {
						// 按开始时间显示日期标签
						Date datetime = task.getTime();
						if (task.getStart() != null)
							datetime = task.getStart();

						// Date.getMonth() is zero-based, hence the +1. A March date gives 2 + 1 =
						// 3, shown as 3月 followed by the day of month.
						int datetime_month = datetime.getMonth() + 1;
						// The first row always shows a header and never a divider.
						if (position == 0) {
							holder.v_item_task_list_divider
									.setVisibility(View.GONE);
							holder.v_item_task_list_date_top
									.setVisibility(View.GONE);
							holder.ll_item_task_list_date_section
									.setVisibility(View.VISIBLE);
							// 如果是今天或已过去
							if (sdf.parse(sdf.format(datetime)).before(
									new Date())
									|| sdf.parse(sdf.format(datetime)).equals(
											sdf.parse(sdf.format(new Date())))) {
								// A day's midnight is before the current instant for today and for
								// every past day, so any task that has started or is overdue is
								// labelled 今天 rather than with its date.
								holder.tv_item_task_list_date_section
										.setText("今天");
							} else {
								holder.tv_item_task_list_date_section
										.setText(datetime_month + "月"
												+ datetime.getDate() + "日");
							}
						} else {
							// Headers come only from comparing with the previous item, so grouping
							// is correct only when the list is ordered by the same key this branch
							// uses.
							Task tempTask = getList().get(position - 1);
							// At the boundary from repeating tasks to ordinary ones, the dated
							// part opens with a 今天 header and the top spacer.
							if (tempTask.getRepeattype() != RepeatType.No
									&& task.getRepeattype() == RepeatType.No) {
								holder.v_item_task_list_divider
										.setVisibility(View.GONE);
								holder.v_item_task_list_date_top
										.setVisibility(View.VISIBLE);
								holder.ll_item_task_list_date_section
										.setVisibility(View.VISIBLE);
								holder.tv_item_task_list_date_section
										.setText("今天");
							} else {
								// Only tasks with a start date can get a header here; the else
								// branch hides it for tasks without one.
								if (task.getStart() != null) {
									// When the previous task has no start date, this row gets a
									// header only if its start day lies after today.
									if (tempTask.getStart() == null) {
										// 如果是今天或已过去
										if (sdf.parse(sdf.format(datetime))
												.equals(sdf.parse(sdf
														.format(new Date())))
												|| sdf.parse(sdf.format(datetime))
														.before(new Date())) {
											holder.v_item_task_list_divider
													.setVisibility(View.VISIBLE);
											holder.ll_item_task_list_date_section
													.setVisibility(View.GONE);
										} else {
											holder.v_item_task_list_divider
													.setVisibility(View.GONE);
											holder.ll_item_task_list_date_section
													.setVisibility(View.VISIBLE);
											holder.tv_item_task_list_date_section
													.setText(datetime_month
															+ "月"
															+ datetime
																	.getDate()
															+ "日");
										}
									} else {
										// 如果站出来的日期不等于今天，不等于前一个的开始日期，也大于今天
										if (sdf.parse(sdf.format(datetime))
												.equals(sdf.parse(sdf
														.format(new Date())))
												|| sdf.parse(sdf.format(datetime))
														.before(new Date())
												|| sdf.parse(
														sdf.format(datetime))
														.equals(sdf.parse(sdf
																.format(tempTask
																		.getStart())))
												|| sdf.parse(sdf.format(
														datetime)).before(
														tempTask.getStart())) {
											// The header is hidden when the day is today or past,
											// is the same day as the previous start, or its
											// midnight is before the previous start. Otherwise a
											// later future day opens a section. For example, with
											// today as day 8, a previous start on day 10 and this
											// start on day 12, the row gets a "月12日" header.
											holder.v_item_task_list_divider
													.setVisibility(View.VISIBLE);
											holder.ll_item_task_list_date_section
													.setVisibility(View.GONE);
										} else {
											holder.v_item_task_list_divider
													.setVisibility(View.GONE);
											holder.ll_item_task_list_date_section
													.setVisibility(View.VISIBLE);
											holder.tv_item_task_list_date_section
													.setText(datetime_month
															+ "月"
															+ datetime
																	.getDate()
															+ "日");
										}
									}
								} else {
									// No start date, so this row gets no header.
									holder.ll_item_task_list_date_section
											.setVisibility(View.GONE);
								}

							}
						}
					} else {
						// 按任务时间显示日期标签
						if (position == 0) {
							// Other order types make sections from the day of getTime(), and the
							// first row always shows one.
							holder.v_item_task_list_divider
									.setVisibility(View.GONE);
							holder.v_item_task_list_date_top
									.setVisibility(View.GONE);
							holder.ll_item_task_list_date_section
									.setVisibility(View.VISIBLE);
							holder.tv_item_task_list_date_section
									.setText((task.getTime().getMonth() + 1)
											+ "月" + task.getTime().getDate()
											+ "日");
						} else {
							// A task on the same day as the previous task's time gets a divider; a
							// different day gets a new dated header.
							Task temptask = getList().get(position - 1);

							if (sdf.parse(sdf.format(task.getTime())).equals(
									sdf.parse(sdf.format(temptask.getTime())))) {
								holder.v_item_task_list_divider
										.setVisibility(View.VISIBLE);
								holder.ll_item_task_list_date_section
										.setVisibility(View.GONE);
							} else {
								holder.v_item_task_list_divider
										.setVisibility(View.GONE);
								holder.ll_item_task_list_date_section
										.setVisibility(View.VISIBLE);
								holder.tv_item_task_list_date_section
										.setText((task.getTime().getMonth() + 1)
												+ "月"
												+ task.getTime().getDate() + "日");
							}
						}
					}

				} catch (ParseException e) {
					// On a parse failure, the row keeps the header and divider state it was
					// recycled with.
					e.printStackTrace();
				}
			} else if (taskstatus == 1) {
				try {
					// 已完成的，日期标签显示的是完成时间
					if (ordertype == 0 || ordertype == 3) {
						// Finished tasks in order 0 or 3 are grouped by their completion time,
						// ctime.
						int ctime_month = task.getCtime().getMonth() + 1;

						if (position == 0) {
							holder.v_item_task_list_date_top
									.setVisibility(View.GONE);
							holder.v_item_task_list_divider
									.setVisibility(View.GONE);
							holder.ll_item_task_list_date_section
									.setVisibility(View.VISIBLE);
							holder.tv_item_task_list_date_section
									.setText(ctime_month + "月"
											+ task.getCtime().getDate() + "日");
						} else {
							Task tempTask = getList().get(position - 1);
							// The header is hidden when the day matches the previous ctime day, or
							// when this day's midnight is after the previous ctime. So a header
							// appears only for a day earlier than the row above.
							if (sdf.parse(sdf.format(task.getCtime())).equals(
									sdf.parse(sdf.format(tempTask.getCtime())))
									|| sdf.parse(sdf.format(task.getCtime()))
											.after(tempTask.getCtime())) {
								holder.v_item_task_list_divider
										.setVisibility(View.VISIBLE);
								holder.ll_item_task_list_date_section
										.setVisibility(View.GONE);
							} else {
								holder.v_item_task_list_divider
										.setVisibility(View.GONE);
								holder.ll_item_task_list_date_section
										.setVisibility(View.VISIBLE);
								holder.tv_item_task_list_date_section
										.setText(ctime_month
												+ "月"
												+ task.getCtime().getDate()
												+ "日");
							}
						}
					} else if (ordertype == 4) {
						// Order 4 also groups by ctime but hides the header only for the same day,
						// or when this day's midnight exactly equals the previous ctime. Any other
						// change of day shows a header, in either direction.
						int ctime_month = task.getCtime().getMonth() + 1;
						if (position == 0) {
							holder.v_item_task_list_date_top
									.setVisibility(View.GONE);
							holder.v_item_task_list_divider
									.setVisibility(View.GONE);
							holder.ll_item_task_list_date_section
									.setVisibility(View.VISIBLE);
							holder.tv_item_task_list_date_section
									.setText(ctime_month + "月"
											+ task.getCtime().getDate() + "日");
						} else {
							Task tempTask = getList().get(position - 1);
							if (sdf.parse(sdf.format(task.getCtime())).equals(
									sdf.parse(sdf.format(tempTask.getCtime())))
									|| sdf.parse(sdf.format(task.getCtime()))
											.equals(tempTask.getCtime())) {
								holder.v_item_task_list_divider
										.setVisibility(View.VISIBLE);
								holder.ll_item_task_list_date_section
										.setVisibility(View.GONE);
							} else {
								holder.v_item_task_list_divider
										.setVisibility(View.GONE);
								holder.ll_item_task_list_date_section
										.setVisibility(View.VISIBLE);
								holder.tv_item_task_list_date_section
										.setText(ctime_month
												+ "月"
												+ task.getCtime().getDate()
												+ "日");
							}
						}
					} else {
						// Remaining order types group finished tasks by the getTime() day, as in
						// the ongoing branch.
						if (position == 0) {
							holder.v_item_task_list_divider
									.setVisibility(View.GONE);
							holder.v_item_task_list_date_top
									.setVisibility(View.GONE);
							holder.ll_item_task_list_date_section
									.setVisibility(View.VISIBLE);
							holder.tv_item_task_list_date_section
									.setText((task.getTime().getMonth() + 1)
											+ "月" + task.getTime().getDate()
											+ "日");
						} else {
							Task temptask = getList().get(position - 1);

							if (sdf.parse(sdf.format(task.getTime())).equals(
									sdf.parse(sdf.format(temptask.getTime())))) {
								holder.v_item_task_list_divider
										.setVisibility(View.VISIBLE);
								holder.ll_item_task_list_date_section
										.setVisibility(View.GONE);
							} else {
								holder.v_item_task_list_divider
										.setVisibility(View.GONE);
								holder.ll_item_task_list_date_section
										.setVisibility(View.VISIBLE);
								holder.tv_item_task_list_date_section
										.setText((task.getTime().getMonth() + 1)
												+ "月"
												+ task.getTime().getDate() + "日");
							}
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Repeating tasks: the first row carries the 周期性任务 header and every later repeating
			// row shows only a divider.
			if (position == 0) {
				holder.v_item_task_list_date_top.setVisibility(View.GONE);
				holder.v_item_task_list_divider.setVisibility(View.GONE);
				holder.ll_item_task_list_date_section.setVisibility(View.VISIBLE);
				holder.tv_item_task_list_date_section.setText("周期性任务");
			} else {
				holder.v_item_task_list_divider.setVisibility(View.VISIBLE);
				holder.ll_item_task_list_date_section.setVisibility(View.GONE);
			}
		}

		// 任务名称
		holder.tv_item_task_list_name.setText(task.getTitle());

		// 私有or公开
		if (task.getIspublic()) {
			holder.iv_item_task_list_admin_logo_lock.setVisibility(View.VISIBLE);
		} else {
			holder.iv_item_task_list_admin_logo_lock.setVisibility(View.GONE);
		}

		// 负责人头像
		UUID tuidUuid = null;
		// The avatar uses the tuid unless GlobalUtil.isUUIDNull reports it null, in which case it
		// falls back to getUid(). The name below follows the same choice (tun or un).
		if (GlobalUtil.isUUIDNull(task.getTuid())) {
			tuidUuid = task.getUid();
		} else {
			tuidUuid = task.getTuid();
		}
		holder.aiv_item_task_list_admin_logo.asyncLoadBitmapFromUrl(tuidUuid,
				true);

		// 负责人名字
		String adminString = null;
		if (GlobalUtil.isUUIDNull(task.getTuid())) {
			adminString = task.getUn();
		} else {
			adminString = task.getTun();
		}
		// Only the name is coloured blue. SPAN_EXCLUSIVE_EXCLUSIVE stops the span from extending
		// over the 负责人 suffix appended next.
		SpannableString adminSpannableString = new SpannableString(adminString);
		adminSpannableString.setSpan(new ForegroundColorSpan(context
				.getResources().getColor(R.color.blue_text)), 0, adminString
				.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		holder.tv_item_task_list_admin_name.setText(adminSpannableString);
		holder.tv_item_task_list_admin_name.append("(负责人)");

		// 日期 周期性任务和正常显示
		if (task.getRepeattype() == RepeatType.No) {
			// Non-repeating rows bring back the time-progress block and the default start/end
			// colour, which a repeating task may have changed on this recycled view.
			holder.ll_item_task_list_progress_time.setVisibility(View.VISIBLE);
			holder.tv_item_task_list_start_end
					.setTextColor(holder.cs_item_task_list_start_end);
			if (taskstatus == 1) {
				// Finished tasks show their range as yyyy/MM/dd-yyyy/MM/dd and only the completion
				// bar.
				holder.rl_item_task_startend.setVisibility(View.VISIBLE);
				// 已完成任务 进度条只显示完成这一条即可
				if (task.getStart() != null && task.getEnd() != null) {
					holder.tv_item_task_list_start_end.setText(sdf.format(task
							.getStart())
							+ "-"
							+ sdf.format(task.getEnd())
							+ " ");
				} else {
					holder.tv_item_task_list_start_end.setText("未设置起止时间");
				}
				holder.ll_item_task_list_datetime.setVisibility(View.GONE);
				// 已完成 进度可能会大于100 判断一下，大于的时候需要显示为红色
				if (task.getProgress() > 100) {
					// Progress above 100 uses the red drawable and red value text. At 100 or
					// below, the normal drawable and grey text are set back, which recycled rows
					// need.
					holder.sb_item_task_list_progress
							.setProgressDrawable(context.getResources()
									.getDrawable(R.drawable.bg_seekbar_red));
					holder.tv_item_task_list_progressvalue.setTextColor(context
							.getResources().getColor(R.color.red));
				} else {
					holder.sb_item_task_list_progress
							.setProgressDrawable(context.getResources()
									.getDrawable(R.drawable.bg_seekbar));
					holder.tv_item_task_list_progressvalue
							.setTextColor(context.getResources().getColor(
									R.color.grey_replycolor));
				}
				holder.sb_item_task_list_progress.setProgress(task.getProgress());
				holder.tv_item_task_list_progressvalue.setText(task.getProgress()
						+ "%");
			} else {
				holder.rl_item_task_startend.setVisibility(View.GONE);
				// 正在进行，有要两个进度条，一个是任务时间进度，一个是任务完成进度
				if (task.getStart() != null && task.getEnd() != null) {
					// 显示进度条
					holder.tv_item_task_list_datetimeshow.setText("时间：");
					holder.sb_item_task_list_time.setVisibility(View.VISIBLE);
					holder.tv_item_task_list_timevalue.setVisibility(View.VISIBLE);
					// The time bar is the elapsed share of the start-to-end span. For example, a
					// 10-day span with 4 days elapsed gives 4*100/10 = 40%.
					long sunlength = task.getEnd().getTime()
							- task.getStart().getTime();
					long nowlength = new Date().getTime()
							- task.getStart().getTime();
					// Equal start and end would divide by zero, so a 1000 ms span is used instead.
					// Two seconds after the start this already gives 200, which marks the task
					// overdue.
					if (sunlength == 0)
						sunlength = 1000;
					int progress = (int) (nowlength * 100 / sunlength);
					// Past the end date the value exceeds 100, and the row shows 已超期 in red.
					if (progress > 100) {
						// 如果超过截止时间了，进度条用红色显示
						holder.sb_item_task_list_time
								.setProgressDrawable(context.getResources()
										.getDrawable(R.drawable.bg_seekbar_red));
						holder.tv_item_task_list_timevalue.setTextColor(context
								.getResources().getColor(R.color.red));
						holder.tv_item_task_list_timevalue.setText("已超期");
					} else {
						holder.sb_item_task_list_time
								.setProgressDrawable(context.getResources()
										.getDrawable(R.drawable.bg_seekbar));
						holder.tv_item_task_list_timevalue
								.setTextColor(context.getResources().getColor(
										R.color.grey_replycolor));
						// 如果还没开始，显示未开始
						if (task.getStart().after(new Date())) {
							// Before the start, elapsed time is negative, so progress is negative
							// and the text reads 未开始 instead of a percentage.
							holder.tv_item_task_list_timevalue.setText("未开始");
						} else {
							holder.tv_item_task_list_timevalue.setText(progress
									+ "%");
						}
					}
					holder.sb_item_task_list_time.setProgress(progress);
				} else {
					// Without both dates there is no time bar, only the 未设置起止时间 label.
					holder.tv_item_task_list_datetimeshow.setText("未设置起止时间");
					holder.sb_item_task_list_time.setVisibility(View.GONE);
					holder.tv_item_task_list_timevalue.setVisibility(View.GONE);
				}
				// The completion bar for ongoing tasks follows the same red-above-100 rule as for
				// finished ones.
				if (task.getProgress() > 100) {
					holder.sb_item_task_list_progress
							.setProgressDrawable(context.getResources()
									.getDrawable(R.drawable.bg_seekbar_red));
					holder.tv_item_task_list_progressvalue.setTextColor(context
							.getResources().getColor(R.color.red));
				} else {
					holder.sb_item_task_list_progress
							.setProgressDrawable(context.getResources()
									.getDrawable(R.drawable.bg_seekbar));
					holder.tv_item_task_list_progressvalue
							.setTextColor(context.getResources().getColor(
									R.color.grey_replycolor));
				}
				holder.sb_item_task_list_progress.setProgress(task.getProgress());
				holder.tv_item_task_list_progressvalue.setText(task.getProgress()
						+ "%");
			}
		} else {
			// Repeating rows hide the time-progress block and show, in grey, the repeat type and
			// the repeat end date, using a formatter created on each bind with the yyyy-MM-dd
			// pattern.
			holder.rl_item_task_startend.setVisibility(View.VISIBLE);
			holder.ll_item_task_list_progress_time.setVisibility(View.GONE);
			holder.iv_item_task_list_clock
					.setBackgroundResource(R.drawable.new_clock_small_grey);
			holder.tv_item_task_list_start_end.setTextColor(context
					.getResources().getColor(R.color.grey_other));
			// 显示重复性的类型和截止时间
			SimpleDateFormat sdfRepeat = (SimpleDateFormat) SimpleDateFormat
					.getDateInstance();
			sdfRepeat.applyPattern("yyyy-MM-dd");
			holder.tv_item_task_list_start_end.setText(task.getRepeattype()
					.toString() + " 重复 " + sdfRepeat.format(task.getRepeattime())
					+ " 截止");
		}
		// 显示所在小组的信息
		if (isShowTeamGroup) {
			// The group line appears only when isShowTeamGroup is set and the group name is
			// non-empty; its prefix depends on whether gt is 0 or 1.
			if (!TextUtils.isEmpty(task.getGn())) {
				holder.tv_item_task_list_grouptype.setVisibility(View.VISIBLE);
				if (task.getGt() == 0) {
					// setText replaces the previous bind's text before the group name is appended.
					holder.tv_item_task_list_grouptype.setText("自来项目 ");
				} else if (task.getGt() == 1) {
					holder.tv_item_task_list_grouptype.setText("自来小组 ");
				}
				// The group name becomes a blue clickable span. Tapping it opens the group screen
				// for that task's gid and gt.
				SpannableString ss = new SpannableString(task.getGn());
				ss.setSpan(new ClickableUtil(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Reads the task by the captured position, because by click time the task
						// field points at whichever row was bound last.
						Task tempTask = getList().get(position);
						GlobalUtil.startTeamGroupActivity(context,
								tempTask.getGid(), tempTask.getGt());
					}
				}, context.getResources().getColor(R.color.blue_text), true), 0,
						ss.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.tv_item_task_list_grouptype.append(ss);
				// LinkMovementMethod is what routes taps on this TextView to the clickable span.
				holder.tv_item_task_list_grouptype.setMovementMethod(LinkMovementMethod
						.getInstance());
			} else {
				holder.tv_item_task_list_grouptype.setVisibility(View.GONE);
			}
		} else {
			holder.tv_item_task_list_grouptype.setVisibility(View.GONE);
		}

		// New listeners are attached only after all values are set, so they react to user touches
		// alone. Each one starts with tempprogress at 0.
		holder.sb_item_task_list_progress
				.setOnSeekBarChangeListener(new SeekBarChangeListener());
		holder.sb_item_task_list_time
				.setOnSeekBarChangeListener(new SeekBarChangeListener());

		// The tag is set on every bind; on the first bind this is what makes the holder available
		// when the row is recycled.
		view.setTag(holder);
		return view;
	}

	// 阻止用户拖动进度条改变进度
	class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		/**
		 * The progress captured when a touch starts. While dragging, the bar is held at or above
		 * it, and on release it is reset to it.
		 */
		int tempprogress = 0;

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Release always restores the value from the start of the touch. For example, a bar at
			// 40 dragged to 70 shows 70 until release and then returns to 40.
			seekBar.setProgress(tempprogress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			tempprogress = seekBar.getProgress();
			seekBar.setProgress(tempprogress);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Drags below the starting value are pushed back up: dragging from 40 down to 20 sets
			// 40 again.
			seekBar.setProgress(tempprogress > progress ? tempprogress
					: progress);
		}
	}

}
