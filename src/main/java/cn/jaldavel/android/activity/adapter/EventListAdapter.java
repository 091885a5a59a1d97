/*
 * Binds events to list rows grouped under date section headers, where each header decision
 * compares the row only with the row before it, so the grouping follows the list's order.
 * Non-repeating events are grouped by start time when status is 0 and by end time otherwise.
 * Repeating events get a single header on the first row only. Every row also shows the title, an
 * owner avatar and name, the time range or repeat rule, and an optional address. Minute-precision
 * comparisons rely on the shared sdf pattern set in the constructor.
 */
package cn.jaldavel.android.activity.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.activity.view.AsyncImageView;
import cn.jaldavel.android.model.Event;
import cn.jaldavel.android.model.RepeatType;
import cn.jaldavel.android.util.GlobalUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EventListAdapter extends XFBaseAdapter<Event> {
	private Event event;
	/**
	 * 0 selects start-time grouping, and any other value selects end-time grouping.
	 */
	private int status = 0;
	/**
	 * Its pattern is set once in the constructor to minute precision and is used both to truncate
	 * times for comparison and to show the start-end range.
	 */
	private SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();  //设置时间显示格式
	/**
	 * Day-only format, used to tell whether two starts fall on the same calendar day.
	 */
	private SimpleDateFormat sdfDay = new SimpleDateFormat("yyyy/MM/dd");
	private Context context;

	/**
	 * The constructor sets sdf's pattern, which getExView depends on for both parsing and display.
	 */
	public EventListAdapter(Context context, ArrayList<Event> cLists, int status) {
		this.context = context;

		appendToList(cLists);
		this.status = status;
		sdf.applyPattern("yyyy/MM/dd HH:mm");
	}

	@Override
	protected View getExView(final int position, View convertView, ViewGroup parent) {
		// Overwritten on every bind; the avatar click instead re-reads by position.
		event = getList().get(position);
		ViewHolder viewHolder = null;

		// A new view caches its child views plus the clock's original background and the range
		// text's original colors, so the repeating-event branch's overrides can be undone when the
		// view is recycled.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_event_list, null);

			viewHolder = new ViewHolder();

			viewHolder.v_item_event_list_date_top = convertView.findViewById(R.id.v_item_event_list_date_top);
			viewHolder.v_item_event_list_divider = convertView.findViewById(R.id.v_item_event_list_divider);
			viewHolder.ll_item_event_list_date_section = (LinearLayout) convertView.findViewById(R.id.ll_item_event_list_date_section);
			viewHolder.tv_item_event_list_date_section = (TextView) convertView.findViewById(R.id.tv_item_event_list_date_section);
			viewHolder.tv_item_event_list_name = (TextView) convertView.findViewById(R.id.tv_item_event_list_name);
			viewHolder.iv_item_event_list_admin_logo_lock = (ImageView) convertView.findViewById(R.id.iv_item_event_list_admin_logo_lock);
			viewHolder.aiv_item_event_list_admin_logo = (AsyncImageView) convertView.findViewById(R.id.aiv_item_event_list_admin_logo);
			viewHolder.tv_item_event_list_admin_name = (TextView) convertView.findViewById(R.id.tv_item_event_list_admin_name);
			viewHolder.iv_item_event_list_clock = (ImageView) convertView.findViewById(R.id.iv_item_event_list_clock);
			viewHolder.tv_item_event_list_start_end = (TextView) convertView.findViewById(R.id.tv_item_event_list_start_end);
			viewHolder.tv_item_event_list_timeshow = (TextView) convertView.findViewById(R.id.tv_item_event_list_timeshow);
			viewHolder.tv_item_event_list_addr = (TextView) convertView.findViewById(R.id.tv_item_event_list_addr);
			viewHolder.clockBackground = viewHolder.iv_item_event_list_clock.getBackground();
			viewHolder.startEndColors = viewHolder.tv_item_event_list_start_end.getTextColors();
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Formatting and then parsing drops seconds and milliseconds. For example, 10:05:42
		// becomes 10:05:00, so the comparisons below are made at minute precision, except the
		// same-day check, which compares sdfDay dates.
		if (event.getRepeattype() == RepeatType.No) {
			// A start that formats to the current minute, or is earlier, counts as today; only a
			// later start gets its own month and day header.
			if (status == 0) {
				try {
					// The first row always shows a header with no divider or top spacer.
					if (position == 0) {
						viewHolder.v_item_event_list_divider.setVisibility(View.GONE);
						viewHolder.ll_item_event_list_date_section.setVisibility(View.VISIBLE);
						viewHolder.v_item_event_list_date_top.setVisibility(View.GONE);
						if (event.getStart() == null) {
							viewHolder.tv_item_event_list_date_section.setText("今天");
						} else if (!sdf.parse(sdf.format(event.getStart())).equals(sdf.parse(sdf.format(new Date()))) && !sdf.parse(sdf.format(event.getStart())).before(new Date())) {
							// Date.getMonth() is zero-based, so +1 is needed: getMonth 0 and
							// getDate 5 give "1月5日".
							viewHolder.tv_item_event_list_date_section.setText((event.getStart().getMonth() + 1) + "月" + event.getStart().getDate() + "日");
						} else {
							viewHolder.tv_item_event_list_date_section.setText("今天");
						}
					} else {
						Event tempEvent = getList().get(position - 1);
						viewHolder.v_item_event_list_date_top.setVisibility(View.GONE);
						// The first non-repeating row after a repeating one opens a "today"
						// section and shows the top spacer to separate it from the repeating
						// group.
						if (tempEvent.getRepeattype() != RepeatType.No && event.getRepeattype() == RepeatType.No) {
							viewHolder.v_item_event_list_divider.setVisibility(View.GONE);
							viewHolder.v_item_event_list_date_top.setVisibility(View.VISIBLE);
							viewHolder.ll_item_event_list_date_section.setVisibility(View.VISIBLE);
							viewHolder.tv_item_event_list_date_section.setText("今天");
						} else if (event.getStart() != null) {
							// When the previous row has no start, only a future start opens a new
							// dated header.
							if (tempEvent.getStart() == null) {
								if (!sdf.parse(sdf.format(event.getStart())).equals(sdf.parse(sdf.format(new Date()))) && !sdf.parse(sdf.format(event.getStart())).before(new Date())) {
									viewHolder.v_item_event_list_divider.setVisibility(View.GONE);
									viewHolder.ll_item_event_list_date_section.setVisibility(View.VISIBLE);
									viewHolder.tv_item_event_list_date_section.setText((event.getStart().getMonth() + 1) + "月" + event.getStart().getDate() + "日");
								} else {
									viewHolder.v_item_event_list_divider.setVisibility(View.VISIBLE);
									viewHolder.ll_item_event_list_date_section.setVisibility(View.GONE);
								}
							} else {
								// Open a new date header only when this start's day differs from the
								// previous row's, is not earlier than it, and is later than now.
								// Otherwise the row continues the current section with a divider.
								if (!sdfDay.format(event.getStart()).equals(sdfDay.format(tempEvent.getStart()))
										&& !sdf.parse(sdf.format(event.getStart())).before(tempEvent.getStart())
										&& !sdf.parse(sdf.format(event.getStart())).equals(sdf.parse(sdf.format(new Date())))
										&& !sdf.parse(sdf.format(event.getStart())).before(new Date())) {
									viewHolder.v_item_event_list_divider.setVisibility(View.GONE);
									viewHolder.ll_item_event_list_date_section.setVisibility(View.VISIBLE);
									viewHolder.tv_item_event_list_date_section.setText((event.getStart().getMonth() + 1) + "月" + event.getStart().getDate() + "日");
								} else {
									viewHolder.v_item_event_list_divider.setVisibility(View.VISIBLE);
									viewHolder.ll_item_event_list_date_section.setVisibility(View.GONE);
								}
							}
						} else {
							// A row with no start never opens a header and continues the current
							// section with a divider.
							viewHolder.v_item_event_list_divider.setVisibility(View.VISIBLE);
							viewHolder.ll_item_event_list_date_section.setVisibility(View.GONE);
						}
					}
				} catch (ParseException e) {

				}
			} else {
				// Groups by end time; getEnd() must be non-null for every row in this mode.
				try {
					if (position == 0) {
						viewHolder.v_item_event_list_divider.setVisibility(View.GONE);
						viewHolder.ll_item_event_list_date_section.setVisibility(View.VISIBLE);
						viewHolder.v_item_event_list_date_top.setVisibility(View.GONE);
						viewHolder.tv_item_event_list_date_section.setText((event.getEnd().getMonth() + 1) + "月" + event.getEnd().getDate() + "日");
					} else {
						Event tempEvent = getList().get(position - 1);
						// An end in the same minute as the previous row's end, or later than it,
						// continues the section. For example, 10:05:10 after 10:05:42 both
						// truncate to 10:05 and share the section, while only an earlier end opens
						// a new dated header.
						if (sdf.parse(sdf.format(event.getEnd())).equals(sdf.parse(sdf.format(tempEvent.getEnd())))
								|| sdf.parse(sdf.format(event.getEnd())).after(tempEvent.getEnd())) {
							viewHolder.v_item_event_list_divider.setVisibility(View.VISIBLE);
							viewHolder.ll_item_event_list_date_section.setVisibility(View.GONE);
						} else {
							viewHolder.v_item_event_list_divider.setVisibility(View.GONE);
							viewHolder.ll_item_event_list_date_section.setVisibility(View.VISIBLE);
							viewHolder.tv_item_event_list_date_section.setText((event.getEnd().getMonth() + 1) + "月" + event.getEnd().getDate() + "日");
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Repeating events skip date comparison: only the first row shows the periodic header,
			// and every other repeating row shows a divider.
			if (position == 0) {
				viewHolder.v_item_event_list_date_top.setVisibility(View.GONE);
				viewHolder.v_item_event_list_divider.setVisibility(View.GONE);
				viewHolder.ll_item_event_list_date_section.setVisibility(View.VISIBLE);
				viewHolder.tv_item_event_list_date_section.setText("周期性活动");
			} else {
				viewHolder.v_item_event_list_divider.setVisibility(View.VISIBLE);
				viewHolder.ll_item_event_list_date_section.setVisibility(View.GONE);
			}
		}

		viewHolder.tv_item_event_list_name.setText(event.getTitle());

		// The lock icon's visibility follows getIspublic() directly.
		if (event.getIspublic()) {
			viewHolder.iv_item_event_list_admin_logo_lock.setVisibility(View.VISIBLE);
		} else {
			viewHolder.iv_item_event_list_admin_logo_lock.setVisibility(View.GONE);
		}

		// The avatar is loaded by user id, and tapping it opens that user's profile.
		viewHolder.aiv_item_event_list_admin_logo.asyncLoadBitmapFromUrl(event.getUid(), true);

		viewHolder.aiv_item_event_list_admin_logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Event tempEvent = getList().get(position);
				GlobalUtil.startUserInforActivity(context, tempEvent.getUid());
			}
		});

		// The span colors exactly the name's length, so the role suffix appended next is outside
		// it and keeps the default color; getUn() must be non-null.
		SpannableString ssUser = new SpannableString(event.getUn());
		ssUser.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.blue_text)), 0, event.getUn().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		viewHolder.tv_item_event_list_admin_name.setText(ssUser);
		viewHolder.tv_item_event_list_admin_name.append("(负责人)");

		// Restores the clock background and text colors saved at inflation, since a recycled view
		// may carry the grey overrides set for repeating events.
		if (event.getRepeattype() == RepeatType.No) {
			viewHolder.iv_item_event_list_clock.setBackgroundDrawable(viewHolder.clockBackground);
			viewHolder.tv_item_event_list_start_end.setTextColor(viewHolder.startEndColors);
			if (event.getStart() == null) {
				viewHolder.tv_item_event_list_start_end.setText("未设置起止时间");
				viewHolder.tv_item_event_list_timeshow.setVisibility(View.GONE);
			} else {
				// A non-null start is taken to come with a non-null end, both shown in the
				// "yyyy/MM/dd HH:mm" pattern.
				viewHolder.tv_item_event_list_start_end.setText(sdf.format(event.getStart()) + "-" + sdf.format(event.getEnd()) + "  ");
				viewHolder.tv_item_event_list_timeshow.setVisibility(View.VISIBLE);
				viewHolder.tv_item_event_list_timeshow.setText(GlobalUtil.getTimeShow(event.getStart(), event.getEnd(), 4));
			}
		} else {
			viewHolder.tv_item_event_list_timeshow.setVisibility(View.GONE);
			viewHolder.iv_item_event_list_clock.setBackgroundResource(R.drawable.new_clock_small_grey);
			viewHolder.tv_item_event_list_start_end.setTextColor(context.getResources().getColor(R.color.grey_other));
			// A separate day-only formatter shows the repeat end date after the repeat type's
			// string form.
			SimpleDateFormat sdfRepeat = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
			sdfRepeat.applyPattern("yyyy-MM-dd");
			viewHolder.tv_item_event_list_start_end.setText(event.getRepeattype().toString() + " 重复 " + sdfRepeat.format(event.getRepeattime()) + " 截止");
		}

		// The address row appears only for a non-null, non-empty address.
		if (event.getAddr() != null && event.getAddr().length() > 0) {
			viewHolder.tv_item_event_list_addr.setVisibility(View.VISIBLE);
			viewHolder.tv_item_event_list_addr.setText("地点：" + event.getAddr());
		} else {
			viewHolder.tv_item_event_list_addr.setVisibility(View.GONE);
		}

		// Setting the tag here covers both new and recycled views, so a freshly inflated view
		// holds its ViewHolder before it is returned.
		convertView.setTag(viewHolder);

		return convertView;
	}

	/**
	 * Besides the child views, it keeps the original clock drawable and text colors captured at
	 * inflation for restoring recycled rows.
	 */
	class ViewHolder {
		View v_item_event_list_date_top;
		View v_item_event_list_divider;
		LinearLayout ll_item_event_list_date_section;
		TextView tv_item_event_list_date_section;
		TextView tv_item_event_list_name;
		ImageView iv_item_event_list_admin_logo_lock;
		AsyncImageView aiv_item_event_list_admin_logo;
		TextView tv_item_event_list_admin_name;
		ImageView iv_item_event_list_clock;
		TextView tv_item_event_list_start_end;
		TextView tv_item_event_list_timeshow;
		TextView tv_item_event_list_addr;
		Drawable clockBackground;
		ColorStateList startEndColors;
	}

}
