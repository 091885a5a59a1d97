package cn.jaldavel.android.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.activity.friend.TeamGroupDataActivity;
import cn.jaldavel.android.activity.view.AsyncImageView;
import cn.jaldavel.android.model.RepeatType;
import cn.jaldavel.android.model.ToDo;
import cn.jaldavel.android.util.ClickableUtil;
import cn.jaldavel.android.util.GlobalUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TodoListAdapter extends XFBaseAdapter<ToDo> {

	/**
	 * Used to inflate rows, resolve colors and drawables, and start activities from the click
	 * handlers.
	 */
	private Context context;// 全局上下文
	/**
	 * Chooses both the section-header rules and the detail layout for non-repeating rows: 0 uses
	 * the open-item rules and 1 the completed-item rules. Any other value sets no section views
	 * and falls into the open-item detail branch.
	 */
	private int status = 0;// 0任务 1完成
	/**
	 * Shared formatter whose pattern the constructor sets to yyyy/MM/dd. The expression
	 * parse(format(d)) gives midnight of d's calendar day, so two Dates on the same day compare
	 * equal after the round trip.
	 */
	private SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
	
	/**
	 * Grouping key. With status 0, the value 0 groups by start day and any other value by creation
	 * day with year. With status 1, the values 0 or 3 group by end or completion day with an
	 * ordering check, 4 groups by day difference alone, and any other value by creation day
	 * without year.
	 */
	int ordertype = 0;

	/**
	 * Items go in through the base class's appendToList, and the date pattern is applied to the
	 * shared formatter afterwards.
	 */
	public TodoListAdapter(Context context, ArrayList<ToDo> todos, int status, int ordertype) {
		this.context = context;
		this.status = status;
		this.ordertype = ordertype;
		appendToList(todos);
		sdf.applyPattern("yyyy/MM/dd");
	}

	@Override
	protected View getExView(final int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder = null;
		// A row is inflated and its child lookups are cached only when no recycled view is
		// offered. Otherwise the holder stored as the tag is reused.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_todo_list, null);
			holder = new ViewHolder();

			holder.v_item_todo_list_date_top = convertView.findViewById(R.id.v_item_todo_list_date_top);
			holder.v_item_todo_list_divider = convertView.findViewById(R.id.v_item_todo_list_divider);
			holder.ll_item_todo_list_section = (LinearLayout) convertView.findViewById(R.id.ll_item_todo_list_section);
			holder.tv_item_todo_list_section = (TextView) convertView.findViewById(R.id.tv_item_todo_list_section);
			holder.tv_item_todo_list_name = (TextView) convertView.findViewById(R.id.tv_item_todo_list_name);
			holder.aiv_item_todo_list_logo = (AsyncImageView) convertView
					.findViewById(R.id.aiv_item_todo_list_logo);
			holder.iv_item_todo_list_admin_logo_lock = (ImageView) convertView
					.findViewById(R.id.iv_item_todo_list_admin_logo_lock);
			holder.tv_item_todo_list_admin_name = (TextView) convertView
					.findViewById(R.id.tv_item_todo_list_admin_name);
			holder.iv_item_todo_list_clock = (ImageView) convertView.findViewById(R.id.iv_item_todo_list_clock);
			holder.tv_item_todo_list_start_end = (TextView) convertView.findViewById(R.id.tv_item_todo_list_start_end);
			// Captures the layout's own colors at inflation. Repeating rows recolor this text grey
			// further down, and non-repeating rows restore it from this field.
			holder.cs_item_todo_list_start_end = holder.tv_item_todo_list_start_end.getTextColors();
			holder.tv_item_todo_list_dateshow = (TextView) convertView.findViewById(R.id.tv_item_todo_list_dateshow);
			holder.ll_item_todo_list_event = (LinearLayout) convertView.findViewById(R.id.ll_item_todo_list_event);
			holder.ll_item_todo_list_task = (LinearLayout) convertView.findViewById(R.id.ll_item_todo_list_task);
			holder.ll_item_todo_list_datetime = (LinearLayout) convertView
					.findViewById(R.id.ll_item_todo_list_datetime);
			holder.tv_item_todo_list_datetimeshow = (TextView) convertView
					.findViewById(R.id.tv_item_todo_list_datetimeshow);
			holder.sb_item_todo_list_time = (SeekBar) convertView.findViewById(R.id.sb_item_todo_list_time);
			holder.tv_item_todo_list_timevalue = (TextView) convertView.findViewById(R.id.tv_item_todo_list_timevalue);
			holder.sb_item_todo_list_progress = (SeekBar) convertView.findViewById(R.id.sb_item_todo_list_progress);
			holder.tv_item_todo_list_progressvalue = (TextView) convertView
					.findViewById(R.id.tv_item_todo_list_progressvalue);
			holder.tv_item_todo_list_fromgroup = (TextView) convertView.findViewById(R.id.tv_item_todo_list_fromgroup);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ToDo todo = getList().get(position);
		// Listeners are detached before binding so that the setProgress calls below do not reach
		// the previous bind's clamping listener. That listener could hold a tempprogress larger
		// than the new value and force the bar back up.
		holder.sb_item_todo_list_progress.setOnSeekBarChangeListener(null);
		holder.sb_item_todo_list_time.setOnSeekBarChangeListener(null);

		// 标题
		if (todo.getRepeattype() == RepeatType.No) {
			try {
				if (status == 0) {// 任务

					if (ordertype == 0) {// 时间维度
						// The first row always shows a header and never the divider or top gap. A
						// null start, or a start on today or an earlier day, is labelled 今天. Only
						// a later day is shown as month and day, where getMonth() counts from 0,
						// hence the +1.
						if (position == 0) {
							holder.v_item_todo_list_divider.setVisibility(View.GONE);
							holder.v_item_todo_list_date_top.setVisibility(View.GONE);
							holder.ll_item_todo_list_section.setVisibility(View.VISIBLE);
							if (todo.getStarttime() != null) {
								// Both conditions must hold for a "later day" label. For a start
								// earlier today, the midnight of that day is before new Date(), so
								// the first test fails and the row reads 今天. The equals test only
								// matters at exactly midnight.
								if (!sdf.parse(sdf.format(todo.getStarttime())).before(new Date())
										&& !sdf.parse(sdf.format(todo.getStarttime())).equals(
												sdf.parse(sdf.format(new Date())))) {
									holder.tv_item_todo_list_section.setText(new StringBuilder()
											.append(todo.getStarttime().getMonth() + 1).append("月")
											.append(todo.getStarttime().getDate()).append("日").toString());
								} else {
									holder.tv_item_todo_list_section.setText("今天");
								}
							} else {
								holder.tv_item_todo_list_section.setText("今天");
							}
						} else {
							final ToDo tempToDo = getList().get(position - 1);
							// The first non-repeating row after the block of repeating rows opens
							// the 今天 section and shows the top gap view above it.
							if (tempToDo.getRepeattype() != RepeatType.No && todo.getRepeattype() == RepeatType.No) {
								holder.v_item_todo_list_divider.setVisibility(View.GONE);
								holder.ll_item_todo_list_section.setVisibility(View.VISIBLE);
								holder.v_item_todo_list_date_top.setVisibility(View.VISIBLE);
								holder.tv_item_todo_list_section.setText("今天");
							} else {
								if (todo.getStarttime() != null) {
									// The previous row had no start time. This row gets its own
									// dated header only when its start is on a later day than
									// today; otherwise it joins the current section behind a
									// divider.
									if (tempToDo.getStarttime() == null) {
										if (!sdf.parse(sdf.format(todo.getStarttime())).before(new Date())
												&& !sdf.parse(sdf.format(todo.getStarttime())).equals(
														sdf.parse(sdf.format(new Date())))) {
											holder.v_item_todo_list_divider.setVisibility(View.GONE);
											holder.ll_item_todo_list_section.setVisibility(View.VISIBLE);
											holder.v_item_todo_list_date_top.setVisibility(View.VISIBLE);
											holder.tv_item_todo_list_section.setText(new StringBuilder()
													.append(todo.getStarttime().getMonth() + 1).append("月")
													.append(todo.getStarttime().getDate()).append("日").toString());
										} else {
											holder.v_item_todo_list_divider.setVisibility(View.VISIBLE);
											holder.ll_item_todo_list_section.setVisibility(View.GONE);
										}
									} else {
										// A new dated header needs all four conditions. This
										// start's day must differ from the previous start's day
										// and must not be before the previous start instant, and
										// it must be a later day than today. Example: previous at
										// 10:00 on day D, this one on D+1 and D+1 after today, so
										// midnight of D+1 is not before 10:00 on D and a header
										// appears.
										if (!sdf.parse(sdf.format(todo.getStarttime())).equals(
												sdf.parse(sdf.format(tempToDo.getStarttime())))
												&& !sdf.parse(sdf.format(todo.getStarttime())).before(
														tempToDo.getStarttime())
												&& !sdf.parse(sdf.format(todo.getStarttime())).before(new Date())
												&& !sdf.parse(sdf.format(todo.getStarttime())).equals(
														sdf.parse(sdf.format(new Date())))) {
											holder.v_item_todo_list_divider.setVisibility(View.GONE);
											holder.ll_item_todo_list_section.setVisibility(View.VISIBLE);
											holder.v_item_todo_list_date_top.setVisibility(View.VISIBLE);
											holder.tv_item_todo_list_section.setText(new StringBuilder()
													.append(todo.getStarttime().getMonth() + 1).append("月")
													.append(todo.getStarttime().getDate()).append("日").toString());
										} else {
											holder.v_item_todo_list_divider.setVisibility(View.VISIBLE);
											holder.ll_item_todo_list_section.setVisibility(View.GONE);
										}
									}
								} else {
									// A row without a start time that follows one with a start
									// time stays in the current section.
									holder.v_item_todo_list_divider.setVisibility(View.VISIBLE);
									holder.ll_item_todo_list_section.setVisibility(View.GONE);
								}
							}
						}
					} else {// 创建维度
						if (position == 0) {
							holder.v_item_todo_list_divider.setVisibility(View.GONE);
							holder.v_item_todo_list_date_top.setVisibility(View.GONE);
							holder.ll_item_todo_list_section.setVisibility(View.VISIBLE);
							holder.tv_item_todo_list_section
									.setText(new StringBuilder().append(todo.getCreatetime().getYear() + 1900)
											.append("年").append(todo.getCreatetime().getMonth() + 1).append("月")
											.append(todo.getCreatetime().getDate()).append("日").toString());
						} else {
							final ToDo tempToDo = getList().get(position - 1);
							// As in the start-day branch, the first non-repeating row after the
							// repeating block always opens a section.
							if (tempToDo.getRepeattype() != RepeatType.No && todo.getRepeattype() == RepeatType.No) {
								holder.v_item_todo_list_date_top.setVisibility(View.VISIBLE);
								holder.v_item_todo_list_divider.setVisibility(View.GONE);
								holder.ll_item_todo_list_section.setVisibility(View.VISIBLE);
								holder.tv_item_todo_list_section
										.setText(new StringBuilder().append(todo.getCreatetime().getYear() + 1900)
												.append("年").append(todo.getCreatetime().getMonth() + 1).append("月")
												.append(todo.getCreatetime().getDate()).append("日").toString());
							} else {
								// Rows whose creation days, cut to midnight, are equal share a
								// section. Any other day opens a new header.
								if (sdf.parse(sdf.format(todo.getCreatetime())).equals(
										sdf.parse(sdf.format(tempToDo.getCreatetime())))) {
									holder.v_item_todo_list_divider.setVisibility(View.VISIBLE);
									holder.ll_item_todo_list_section.setVisibility(View.GONE);
								} else {
									holder.v_item_todo_list_divider.setVisibility(View.GONE);
									holder.ll_item_todo_list_section.setVisibility(View.VISIBLE);
									holder.tv_item_todo_list_section
											.setText(new StringBuilder().append(todo.getCreatetime().getYear() + 1900)
													.append("年").append(todo.getCreatetime().getMonth() + 1)
													.append("月").append(todo.getCreatetime().getDate()).append("日")
													.toString());
								}
							}
						}
					}

				} else if (status == 1) {// 完成

					// The key date for completed rows is the end time when datatype is 4 and the
					// completion time otherwise. The previous row's key is chosen by that row's
					// own datatype, so events and other items can share one section.
					if (ordertype == 0||ordertype==3) {// 时间维度
						if (position == 0) {
							holder.v_item_todo_list_divider.setVisibility(View.GONE);
							holder.v_item_todo_list_date_top.setVisibility(View.GONE);
							holder.ll_item_todo_list_section.setVisibility(View.VISIBLE);
							if (todo.getDatatype() == 4) {
								holder.tv_item_todo_list_section.setText(new StringBuilder()
										.append(todo.getEndtime().getMonth() + 1).append("月")
										.append(todo.getEndtime().getDate()).append("日").toString());
							} else {
								holder.tv_item_todo_list_section.setText(new StringBuilder()
										.append(todo.getCompletetime().getMonth() + 1).append("月")
										.append(todo.getCompletetime().getDate()).append("日").toString());
							}

						} else {
							final ToDo tempToDo = getList().get(position - 1);
							if (todo.getDatatype() == 4) {
								// A header appears when the key day differs from the previous key
								// day and is not after the previous key instant, which matches a
								// list ordered newest first. Example: previous key at 15:00 on day
								// D, this key on D-1: midnight of D-1 differs from D's and is not
								// after 15:00 on D, so a header appears.
								if (!sdf.parse(sdf.format(todo.getEndtime())).equals(
										sdf.parse(sdf.format(tempToDo.getDatatype() == 4 ? tempToDo.getEndtime()
												: tempToDo.getCompletetime())))
										&& !sdf.parse(sdf.format(todo.getEndtime())).after(
												tempToDo.getDatatype() == 4 ? tempToDo.getEndtime() : tempToDo
														.getCompletetime())) {
									holder.v_item_todo_list_divider.setVisibility(View.GONE);
									holder.ll_item_todo_list_section.setVisibility(View.VISIBLE);
									holder.tv_item_todo_list_section.setText(new StringBuilder()
											.append(todo.getEndtime().getMonth() + 1).append("月")
											.append(todo.getEndtime().getDate()).append("日").toString());
								} else {
									holder.v_item_todo_list_divider.setVisibility(View.VISIBLE);
									holder.ll_item_todo_list_section.setVisibility(View.GONE);
								}
							} else {
								if (!sdf.parse(sdf.format(todo.getCompletetime())).equals(
										sdf.parse(sdf.format(tempToDo.getDatatype() == 4 ? tempToDo.getEndtime()
												: tempToDo.getCompletetime())))
										&& !sdf.parse(sdf.format(todo.getCompletetime())).after(
												tempToDo.getDatatype() == 4 ? tempToDo.getEndtime() : tempToDo
														.getCompletetime())) {
									holder.v_item_todo_list_divider.setVisibility(View.GONE);
									holder.ll_item_todo_list_section.setVisibility(View.VISIBLE);
									holder.tv_item_todo_list_section.setText(new StringBuilder()
											.append(todo.getCompletetime().getMonth() + 1).append("月")
											.append(todo.getCompletetime().getDate()).append("日").toString());

								} else {
									holder.v_item_todo_list_divider.setVisibility(View.VISIBLE);
									holder.ll_item_todo_list_section.setVisibility(View.GONE);
								}
							}
						}
					} else if (ordertype == 4) {
						if (position == 0) {
							holder.v_item_todo_list_divider.setVisibility(View.GONE);
							holder.v_item_todo_list_date_top.setVisibility(View.GONE);
							holder.ll_item_todo_list_section.setVisibility(View.VISIBLE);
							if (todo.getDatatype() == 4) {
								holder.tv_item_todo_list_section.setText(new StringBuilder()
										.append(todo.getEndtime().getMonth() + 1).append("月")
										.append(todo.getEndtime().getDate()).append("日").toString());
							} else {
								holder.tv_item_todo_list_section.setText(new StringBuilder()
										.append(todo.getCompletetime().getMonth() + 1).append("月")
										.append(todo.getCompletetime().getDate()).append("日").toString());
							}

						} else {
							final ToDo tempToDo = getList().get(position - 1);
							if (todo.getDatatype() == 4) {
								if (!sdf.parse(sdf.format(todo.getEndtime())).equals(
										sdf.parse(sdf.format(tempToDo.getDatatype() == 4 ? tempToDo.getEndtime()
												: tempToDo.getCompletetime())))
										&& !sdf.parse(sdf.format(todo.getEndtime())).equals(
												tempToDo.getDatatype() == 4 ? tempToDo.getEndtime() : tempToDo
														.getCompletetime())) {
									holder.v_item_todo_list_divider.setVisibility(View.GONE);
									holder.ll_item_todo_list_section.setVisibility(View.VISIBLE);
									holder.tv_item_todo_list_section.setText(new StringBuilder()
											.append(todo.getEndtime().getMonth() + 1).append("月")
											.append(todo.getEndtime().getDate()).append("日").toString());
								} else {
									holder.v_item_todo_list_divider.setVisibility(View.VISIBLE);
									holder.ll_item_todo_list_section.setVisibility(View.GONE);
								}
							} else {
								if (!sdf.parse(sdf.format(todo.getCompletetime())).equals(
										sdf.parse(sdf.format(tempToDo.getDatatype() == 4 ? tempToDo.getEndtime()
												: tempToDo.getCompletetime())))
										&& !sdf.parse(sdf.format(todo.getCompletetime())).equals(
												tempToDo.getDatatype() == 4 ? tempToDo.getEndtime() : tempToDo
														.getCompletetime())) {
									holder.v_item_todo_list_divider.setVisibility(View.GONE);
									holder.ll_item_todo_list_section.setVisibility(View.VISIBLE);
									holder.tv_item_todo_list_section.setText(new StringBuilder()
											.append(todo.getCompletetime().getMonth() + 1).append("月")
											.append(todo.getCompletetime().getDate()).append("日").toString());

								} else {
									holder.v_item_todo_list_divider.setVisibility(View.VISIBLE);
									holder.ll_item_todo_list_section.setVisibility(View.GONE);
								}
							}
						}
					} else {// 创建维度
						if (position == 0) {
							holder.v_item_todo_list_divider.setVisibility(View.GONE);
							holder.v_item_todo_list_date_top.setVisibility(View.GONE);
							holder.ll_item_todo_list_section.setVisibility(View.VISIBLE);
							holder.tv_item_todo_list_section.setText(new StringBuilder()
									.append(todo.getCreatetime().getMonth() + 1).append("月")
									.append(todo.getCreatetime().getDate()).append("日").toString());
						} else {
							final ToDo tempToDo = getList().get(position - 1);
							// The same-day test works as in the open-item creation branch: an
							// equal midnight means a divider, a different one means a header.
							if (sdf.parse(sdf.format(todo.getCreatetime())).equals(
									sdf.parse(sdf.format(tempToDo.getCreatetime())))) {
								holder.v_item_todo_list_divider.setVisibility(View.VISIBLE);
								holder.ll_item_todo_list_section.setVisibility(View.GONE);
							} else {
								holder.v_item_todo_list_divider.setVisibility(View.GONE);
								holder.ll_item_todo_list_section.setVisibility(View.VISIBLE);
								holder.tv_item_todo_list_section.setText(new StringBuilder()
										.append(todo.getCreatetime().getMonth() + 1).append("月")
										.append(todo.getCreatetime().getDate()).append("日").toString());
							}

						}
					}
				}
			} catch (ParseException e) {
			}
		} else {
			// Only position 0 gets the 周期性任务与活动 header. Later repeating rows show a divider, so
			// the header is correct only when repeating items lead the list.
			if (position == 0) {
				holder.v_item_todo_list_date_top.setVisibility(View.GONE);
				holder.v_item_todo_list_divider.setVisibility(View.GONE);
				holder.ll_item_todo_list_section.setVisibility(View.VISIBLE);
				holder.tv_item_todo_list_section.setText("周期性任务与活动");
			} else {
				holder.v_item_todo_list_divider.setVisibility(View.VISIBLE);
				holder.ll_item_todo_list_section.setVisibility(View.GONE);
			}
			// Repeating rows always use the event block and hide the task block, whatever their
			// datatype.
			holder.ll_item_todo_list_event.setVisibility(View.VISIBLE);
			holder.ll_item_todo_list_task.setVisibility(View.GONE);

		}

		// The whole task name is greyed through a span. The type suffix appended next keeps the
		// view's default color because the span ends at the name's length.
		SpannableString ssTitle = new SpannableString(todo.getTaskname());
		ssTitle.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.grey_textcolor)), 0, todo
				.getTaskname().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		holder.tv_item_todo_list_name.setText(ssTitle);

		// 类型
		if (todo.getDatatype() == 0) {
			holder.tv_item_todo_list_name.append("(项目)");
		} else if (todo.getDatatype() == 1) {
			holder.tv_item_todo_list_name.append("(任务)");
		} else {
			holder.tv_item_todo_list_name.append("(活动)");
		}

		// 信息

		if (!GlobalUtil.isUUIDNull(todo.getReceiveid())) {// 有责任人
			holder.aiv_item_todo_list_logo.asyncLoadBitmapFromUrl(todo.getReceiveid(), true);

			SpannableString ss = new SpannableString(todo.getReceiveusername());
			ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.blue_text)), 0, todo
					.getReceiveusername().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.tv_item_todo_list_admin_name.setText(ss);

			holder.tv_item_todo_list_admin_name.append("(负责人)");
		} else {// 没有责任人
			if (TextUtils.isEmpty(todo.getLogo())) {
				holder.aiv_item_todo_list_logo.setImageResource(R.drawable.moren_logo);
			} else {
				holder.aiv_item_todo_list_logo.asyncLoadBitmapFromUrl(todo.getUserid(), true);
			}

			SpannableString ss = new SpannableString(todo.getUsername());
			ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.blue_text)), 0, todo
					.getUsername().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.tv_item_todo_list_admin_name.setText(ss);

			holder.tv_item_todo_list_admin_name.append("(负责人)");
		}
		// At click time the item is read again at the captured position and the same
		// receiver-or-creator choice picks whose profile opens.
		holder.aiv_item_todo_list_logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ToDo tempToDo = getList().get(position);

				GlobalUtil.startUserInforActivity(context,
						GlobalUtil.isUUIDNull(tempToDo.getReceiveid()) ? tempToDo.getUserid() : tempToDo
								.getReceiveid());
			}
		});
		// The lock icon is visible exactly when isIspublic() returns true.
		if (todo.isIspublic()) {// 是否公开
			holder.iv_item_todo_list_admin_logo_lock.setVisibility(View.VISIBLE);
		} else {
			holder.iv_item_todo_list_admin_logo_lock.setVisibility(View.GONE);
		}

		if (todo.getRepeattype() == RepeatType.No) {
			// Restores the color captured at inflation, undoing the grey that a repeating item may
			// have set on this recycled view.
			holder.tv_item_todo_list_start_end.setTextColor(holder.cs_item_todo_list_start_end);
			// For completed rows the start-end range is always shown and the relative date label
			// is hidden. Non-event items show only the progress bar, with the time bar row hidden.
			if (status == 1) {// 完成
				holder.ll_item_todo_list_event.setVisibility(View.VISIBLE);
				if (todo.getStarttime() != null && todo.getEndtime() != null) {
					holder.tv_item_todo_list_start_end.setText(new StringBuilder().append(sdf.format(todo
							.getStarttime())).append("-").append(sdf.format(todo.getEndtime())));
				} else {
					holder.tv_item_todo_list_start_end.setText("未设置起止时间");
				}

				holder.tv_item_todo_list_dateshow.setVisibility(View.GONE);

				if (todo.getDatatype() == 4) {
					holder.ll_item_todo_list_task.setVisibility(View.GONE);
				} else {
					holder.ll_item_todo_list_task.setVisibility(View.VISIBLE);
					holder.ll_item_todo_list_datetime.setVisibility(View.GONE);
					// A progress value above 100 paints the bar and its percentage red. Otherwise
					// both are reset to the normal drawable and grey, since the recycled view may
					// still be red.
					if (todo.getProgress() > 100) {
						holder.sb_item_todo_list_progress.setProgressDrawable(context.getResources().getDrawable(
								R.drawable.bg_seekbar_red));
						holder.tv_item_todo_list_progressvalue.setTextColor(context.getResources().getColor(R.color.red));
					} else {
						holder.sb_item_todo_list_progress.setProgressDrawable(context.getResources().getDrawable(
								R.drawable.bg_seekbar));
						holder.tv_item_todo_list_progressvalue.setTextColor(context.getResources().getColor(
								R.color.grey_replycolor));
					}
					holder.sb_item_todo_list_progress.setProgress(todo.getProgress());
					holder.tv_item_todo_list_progressvalue.setText(new StringBuilder().append(todo.getProgress())
							.append("%"));
				}
			} else {// 任务
				// Open events show the date range and a relative label from GlobalUtil.getTimeShow
				// computed from start, end and datatype. The task block with its bars is hidden.
				if (todo.getDatatype() == 4) {// 活动
					holder.ll_item_todo_list_event.setVisibility(View.VISIBLE);
					holder.ll_item_todo_list_task.setVisibility(View.GONE);
					if (todo.getStarttime() != null && todo.getEndtime() != null) {
						holder.tv_item_todo_list_start_end.setText(new StringBuilder().append(sdf.format(todo
								.getStarttime())).append("-").append(sdf.format(todo.getEndtime())));
					} else {
						holder.tv_item_todo_list_start_end.setText("未设置起止时间");
					}

					holder.tv_item_todo_list_dateshow.setText(GlobalUtil.getTimeShow(todo.getStarttime(),
							todo.getEndtime(), todo.getDatatype()));
					holder.tv_item_todo_list_dateshow.setVisibility(View.VISIBLE);
				} else {
					holder.ll_item_todo_list_event.setVisibility(View.GONE);
					holder.ll_item_todo_list_task.setVisibility(View.VISIBLE);
					// Open non-event items with both dates get a time bar showing how much of the
					// planned span has elapsed. Without both dates the bar and its value are
					// hidden and a 未设置起止时间 note shown.
					if (todo.getStarttime() != null && todo.getEndtime() != null) {
						holder.tv_item_todo_list_datetimeshow.setText("时间：");
						holder.sb_item_todo_list_time.setVisibility(View.VISIBLE);
						holder.tv_item_todo_list_timevalue.setVisibility(View.VISIBLE);

						// Elapsed share as a percent in long arithmetic. A zero span is replaced
						// by 1000 ms so the division cannot fail. Example: a 10-day span with 4
						// days elapsed gives 100*4/10 = 40, shown as 40%. With start equal to end
						// and 1 hour elapsed, 100*3600000/1000 = 360000, which is overdue.
						long zongday = todo.getEndtime().getTime() - todo.getStarttime().getTime();
						long todayday = new Date().getTime() - todo.getStarttime().getTime();
						if (zongday == 0) {
							zongday = 1000;
						}
						int timeprogress = (int) (100L * todayday / zongday);
						if (timeprogress > 100) {
							holder.sb_item_todo_list_time.setProgressDrawable(context.getResources().getDrawable(
									R.drawable.bg_seekbar_red));
							holder.tv_item_todo_list_timevalue.setTextColor(context.getResources().getColor(R.color.red));
							holder.tv_item_todo_list_timevalue.setText("已超期");
						} else {
							holder.sb_item_todo_list_time.setProgressDrawable(context.getResources().getDrawable(
									R.drawable.bg_seekbar));
							holder.tv_item_todo_list_timevalue.setTextColor(context.getResources().getColor(
									R.color.grey_replycolor));
							// Before the start the elapsed time is negative, so timeprogress is
							// negative and never above 100. The text reads 未开始, and the seek bar
							// clamps the negative value to its minimum.
							if (todo.getStarttime().after(new Date())) {
								holder.tv_item_todo_list_timevalue.setText("未开始");
							} else {
								holder.tv_item_todo_list_timevalue.setText(new StringBuilder().append(timeprogress)
										.append("%"));
							}
						}
						holder.sb_item_todo_list_time.setProgress(timeprogress);
					} else {
						holder.tv_item_todo_list_datetimeshow.setText("未设置起止时间");
						holder.sb_item_todo_list_time.setVisibility(View.GONE);
						holder.tv_item_todo_list_timevalue.setVisibility(View.GONE);
					}

					// Same red-or-normal rule for the work progress bar as for completed rows.
					if (todo.getProgress() > 100) {
						holder.sb_item_todo_list_progress.setProgressDrawable(context.getResources().getDrawable(
								R.drawable.bg_seekbar_red));
						holder.tv_item_todo_list_progressvalue.setTextColor(context.getResources().getColor(R.color.red));
					} else {
						holder.sb_item_todo_list_progress.setProgressDrawable(context.getResources().getDrawable(
								R.drawable.bg_seekbar));
						holder.tv_item_todo_list_progressvalue.setTextColor(context.getResources().getColor(
								R.color.grey_replycolor));
					}
					holder.sb_item_todo_list_progress.setProgress(todo.getProgress());
					holder.tv_item_todo_list_progressvalue.setText(new StringBuilder().append(todo.getProgress())
							.append("%"));
				}
			}
		} else {// 周期性任务与活动
			// Repeating rows show the repeat type's toString, 重复, the repeat deadline, and 截止 in
			// grey. A local yyyy-MM-dd formatter is used so the shared formatter's pattern stays
			// untouched.
			holder.tv_item_todo_list_dateshow.setVisibility(View.GONE);

			holder.tv_item_todo_list_start_end.setTextColor(context.getResources().getColor(R.color.grey_other));
			SimpleDateFormat sdfRepeat = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
			sdfRepeat.applyPattern("yyyy-MM-dd");
			holder.tv_item_todo_list_start_end.setText(new StringBuilder().append(todo.getRepeattype().toString())
					.append(" 重复 ").append(sdfRepeat.format(todo.getRepeattime())).append(" 截止"));
		}

		// 小组
		if (todo.getDatatype() != 0 && !TextUtils.isEmpty(todo.getTeamgroupname())) {
			holder.tv_item_todo_list_fromgroup.setVisibility(View.VISIBLE);
			if (todo.getTeamgrouptype() == 0) {
				holder.tv_item_todo_list_fromgroup.setText("来自项目：");
			} else if (todo.getTeamgrouptype() == 1) {
				holder.tv_item_todo_list_fromgroup.setText("来自小组：");
			} else {
				holder.tv_item_todo_list_fromgroup.setText("");
			}

			// The group name becomes a clickable blue span that opens TeamGroupDataActivity with
			// the group's id, type and name. These are read from the item at click time.
			SpannableString ss = new SpannableString(todo.getTeamgroupname());
			ss.setSpan(
					new ClickableUtil(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							final ToDo tempTodo = getList().get(position);

							Intent intent = new Intent(context, TeamGroupDataActivity.class);
							intent.putExtra("teamgroupid", tempTodo.getTeamgroupid());
							intent.putExtra("teamgrouptype", tempTodo.getTeamgrouptype());
							intent.putExtra("teamgroupname", tempTodo.getTeamgroupname());
							context.startActivity(intent);
						}

					}, context.getResources().getColor(R.color.blue_text), true), 0, todo.getTeamgroupname().length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.tv_item_todo_list_fromgroup.append(ss);
			// Without LinkMovementMethod the TextView would not deliver touches to the clickable
			// span.
			holder.tv_item_todo_list_fromgroup.setMovementMethod(LinkMovementMethod.getInstance());

		} else {
			holder.tv_item_todo_list_fromgroup.setVisibility(View.GONE);
		}

		// The drag handler is rebuilt on each bind, so tempprogress starts at 0. On touch start it
		// saves the current value. While dragging, the bar cannot fall below that value, and on
		// release it snaps back, so user drags never leave a change.
		holder.sb_item_todo_list_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int tempprogress = 0;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				seekBar.setProgress(tempprogress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				tempprogress = seekBar.getProgress();
				seekBar.setProgress(tempprogress);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				seekBar.setProgress(tempprogress > progress ? tempprogress : progress);
			}
		});

		// Same display-only behaviour for the time bar as for the progress bar above.
		holder.sb_item_todo_list_time.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int tempprogress = 0;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				seekBar.setProgress(tempprogress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				tempprogress = seekBar.getProgress();
				seekBar.setProgress(tempprogress);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				seekBar.setProgress(tempprogress > progress ? tempprogress : progress);
			}
		});

		return convertView;
	}

	/**
	 * One holder per inflated row caches its child views so that binding skips repeated
	 * findViewById lookups.
	 */
	class ViewHolder {
		TextView tv_item_todo_list_progressvalue;
		LinearLayout ll_item_todo_list_task;
		SeekBar sb_item_todo_list_progress;
		TextView tv_item_todo_list_timevalue;
		SeekBar sb_item_todo_list_time;
		ImageView iv_item_todo_list_clock;
		TextView tv_item_todo_list_dateshow;// 活动日期
		LinearLayout ll_item_todo_list_event;// 活动类型
		TextView tv_item_todo_list_datetimeshow;
		LinearLayout ll_item_todo_list_datetime;

		TextView tv_item_todo_list_fromgroup;// 来自小组

		TextView tv_item_todo_list_start_end;
		/**
		 * Text colors of the start-end view as inflated, used to undo the grey applied to
		 * repeating rows.
		 */
		ColorStateList cs_item_todo_list_start_end;
		TextView tv_item_todo_list_admin_name;
		ImageView iv_item_todo_list_admin_logo_lock;

		/**
		 * The divider separates rows within one section. The top view adds a gap above some
		 * section headers and is hidden on the first row.
		 */
		View v_item_todo_list_divider, v_item_todo_list_date_top;// 分割线
		LinearLayout ll_item_todo_list_section;
		TextView tv_item_todo_list_section;// 时间
		TextView tv_item_todo_list_name;// 标题
		AsyncImageView aiv_item_todo_list_logo;// 头像
	}

}
