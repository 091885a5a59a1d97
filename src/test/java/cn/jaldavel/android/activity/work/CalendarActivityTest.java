/*
 * Checks the repeat calendar opened from a task or an event detail. A repeating item is added
 * through the server, its detail is opened by id, and the repeat row's intent starts
 * CalendarActivity. The test then steps through months with the arrows and counts the occurrence
 * list each day cell keeps as a tag keyed by R.id.iv_calendar_next_month. Helpers find a day's
 * cell from the weekday of the 1st, count its tag, page forward to a month and find a row's id by
 * title.
 */
package cn.jaldavel.android.activity.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.view.CalendarView;

public class CalendarActivityTest extends TaskEventTestBase {

	/**
	 * The flipper's current child is the month grid on screen.
	 */
	private static GridView grid(CalendarActivity calendar) {
		return (GridView) ((ViewFlipper) calendar.findViewById(R.id.vf_calendar)).getCurrentView();
	}

	/** The grid cell of that day of the month shown (month 1-12). */
	private static View cell(CalendarActivity calendar, int year, int month, int day) {
		// DAY_OF_WEEK is 1 for Sunday, so subtracting 1 gives a 0-based column. Seven leading
		// children are skipped: if the 1st is a Wednesday (4, giving 3), day 6 is child 7 + 3 + 5
		// = 15.
		int firstWeekday = new GregorianCalendar(year, month - 1, 1).get(Calendar.DAY_OF_WEEK) - 1;
		return grid(calendar).getChildAt(7 + firstWeekday + day - 1);
	}

	/** The occurrences the cell holds (0 when none). */
	private static int count(CalendarActivity calendar, int year, int month, int day) {
		// The tag key reuses the next-month arrow's id; a null tag counts as 0.
		List<?> list = (List<?>) cell(calendar, year, month, day).getTag(R.id.iv_calendar_next_month);
		return list == null ? 0 : list.size();
	}

	/** Presses the next-month arrow until that month shows. */
	private static void goTo(CalendarActivity calendar, int year, int month) {
		// The loop only presses forward and stops after 60 presses, so a month that never shows
		// fails the assert below instead of looping forever.
		for (int i = 0; i < 60 && !text(calendar, R.id.tv_calendar_month).equals(year + "年" + month + "月"); i++) {
			click(calendar, R.id.iv_calendar_next_month);
		}
		assertEquals(year + "年" + month + "月", text(calendar, R.id.tv_calendar_month));
	}

	/**
	 * Returns the id of the row with that title and the earliest "start", or null if none matches.
	 * "start" must be stored as a Long.
	 */
	private static String idOf(String table, String title) {
		String id = null;
		long first = Long.MAX_VALUE;
		for (Map<String, Object> x : server.store.table(table).values()) {
			if (title.equals(x.get("title")) && (Long) x.get("start") < first) {
				first = (Long) x.get("start");
				id = (String) x.get("id");
			}
		}
		return id;
	}

	@Test
	public void showsEachDaysOccurrencesOfARepeatingTask() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "王五", "secret1", "日历" + phone);
		signIn(phone, "secret1");
		callAs(me, "task/add.ashx", "title", "值班", "start", Y + "-04-06 09:00:00", "end", Y + "-04-07 18:00:00",
				"repeattype", "1", "repeattime", Y + "-04-08 00:00:00");
		TaskInfoActivity info = start(TaskInfoActivity.class,
				new Intent().putExtra("pid", UUID.fromString(idOf("task", "值班"))));
		waitUntil(() -> text(info, R.id.tv_task_info_name).length() > 0);
		click(info, R.id.rl_task_info_repeat);
		Intent opened = shadowOf(info).getNextStartedActivity();
		assertEquals(idOf("task", "值班"), opened.getSerializableExtra("pid").toString());

		CalendarActivity calendar = start(CalendarActivity.class, opened);
		toast("本月无数据。");
		Calendar today = Calendar.getInstance();
		assertEquals(today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月",
				text(calendar, R.id.tv_calendar_month));
		goTo(calendar, Y, 4);
		waitUntil(() -> count(calendar, Y, 4, 6) > 0);
		assertEquals(0, count(calendar, Y, 4, 5));
		// The counts 0, 1, 2, 2, 1, 0 from the 5th to the 10th fit copies starting on the 6th, 7th
		// and 8th, each two days long. The 6th holds one copy, the 7th and 8th two each, and the
		// 9th only the last.
		assertEquals(1, count(calendar, Y, 4, 6));
		assertEquals(2, count(calendar, Y, 4, 7));
		assertEquals(2, count(calendar, Y, 4, 8));
		assertEquals(1, count(calendar, Y, 4, 9));
		assertEquals(0, count(calendar, Y, 4, 10));
		assertEquals(View.VISIBLE, cell(calendar, Y, 4, 7).findViewById(R.id.iv_calendar_point_blue).getVisibility());

		View day = cell(calendar, Y, 4, 8);
		int position = grid(calendar).indexOfChild(day);
		// Clicking the 8th lists both copies that cover it in a popup. The first row is the copy
		// from the 7th at 09:00 to the 8th at 18:00.
		grid(calendar).performItemClick(day, position, position);
		idle();
		ListView rows = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lv_pw_repeatlist);
		assertEquals(2, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("值班", ((android.widget.TextView) row.findViewById(R.id.tv_repeat_title)).getText().toString());
		assertEquals("进行中", ((android.widget.TextView) row.findViewById(R.id.tv_repeat_status)).getText().toString());
		assertEquals(Y + "/04/07 09:00:00-" + Y + "/04/08 18:00:00",
				((android.widget.TextView) row.findViewById(R.id.tv_repeat_start_end)).getText().toString());
	}

	@Test
	public void marksEventOccurrencesAndTurnsMonthsAcrossTheYear() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "王五", "secret1", "日历" + phone);
		signIn(phone, "secret1");
		callAs(me, "event/add.ashx", "name", "月度聚会", "start", Y + "-01-20 18:00:00", "end", Y + "-01-20 21:00:00",
				"atuids", (String) me.get("id"), "repeattype", "4", "repeattime", Y + "-03-20 00:00:00");
		EventInfoActivity info = start(EventInfoActivity.class,
				new Intent().putExtra("pid", UUID.fromString(idOf("event", "月度聚会"))));
		waitUntil(() -> text(info, R.id.tv_event_info_name).length() > 0);
		click(info, R.id.rl_event_info_repeat);
		CalendarActivity calendar = start(CalendarActivity.class, shadowOf(info).getNextStartedActivity());

		goTo(calendar, Y, 1);
		// The event shows once, on the 20th of January.
		waitUntil(() -> count(calendar, Y, 1, 20) == 1);
		assertEquals(0, count(calendar, Y, 1, 21));
		// Toasts are reset so the next toast check sees only what the December page shows.
		ShadowToast.reset();
		// Going back from January crosses into December of the year before, which holds no data
		// and so leaves its cells without a tag.
		click(calendar, R.id.iv_calendar_pre_month);
		assertEquals((Y - 1) + "年12月", text(calendar, R.id.tv_calendar_month));
		toast("本月无数据。");
		assertNull(cell(calendar, Y - 1, 12, 20).getTag(R.id.iv_calendar_next_month));
		// Two presses go December to January to February, where the 20th again holds one
		// occurrence.
		click(calendar, R.id.iv_calendar_next_month);
		click(calendar, R.id.iv_calendar_next_month);
		assertEquals(Y + "年2月", text(calendar, R.id.tv_calendar_month));
		waitUntil(() -> count(calendar, Y, 2, 20) == 1);
		CalendarView month = (CalendarView) grid(calendar).getAdapter();
		// In GregorianCalendar, month index 1 is February, so the end position must map to its
		// last day (28 or 29) and the start position to "1".
		assertEquals(String.valueOf(new GregorianCalendar(Y, 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH)),
				month.getDateByClickItem(month.getEndPosition()));
		assertEquals("1", month.getDateByClickItem(month.getStartPositon()));
	}
}
