/*
 * Tests the event creation form, opened from the main screen's add menu or started directly,
 * checking its validation toasts and the event and reminder records the server stores. The
 * inherited helpers pickDate, choose, popup, toast and atLocalTime, together with the year Y,
 * drive the form's dialogs. events(creator) collects a user's stored events sorted by start time,
 * so a repeating event's occurrences can be indexed in order.
 */
package cn.jaldavel.android.activity.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.common.MainActivity;

public class EventAddActivityTest extends TaskEventTestBase {

	/** The server's events created by that user, earliest first. */
	private static List<Map<String, Object>> events(Map<String, Object> creator) {
		List<Map<String, Object>> all = new ArrayList<>();
		for (Map<String, Object> e : server.store.table("event").values()) {
			if (creator.get("id").equals(e.get("uid"))) {
				all.add(e);
			}
		}
		// Sorting casts start to Long, the epoch milliseconds that the GregorianCalendar
		// comparisons below expect.
		all.sort(Comparator.comparing(e -> (Long) e.get("start")));
		return all;
	}

	@Test
	public void publishesAMonthlyEventFromTheMainMenu() throws Exception {
		String phone = newPhone(), enterprise = "活动" + phone;
		Map<String, Object> me = signUp(phone, "王五", "secret1", enterprise);
		Map<String, Object> zhao = signUp(newPhone(), "赵六", "secret1", enterprise);
		Map<String, Object> sun = signUp(newPhone(), "孙七", "secret1", enterprise);
		signIn(phone, "secret1");
		MainActivity main = start(MainActivity.class);
		click(main, R.id.iv_main_add);
		((ListView) main.findViewById(R.id.lv_popwindow_add)).performItemClick(null, 1, 0);
		EventAddActivity add = start(EventAddActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals("发活动", text(add, R.id.tv_add_event_title));

		type(add, R.id.et_add_event_eventname, "部门聚餐");
		click(add, R.id.tv_add_event_release);
		// A name alone fails on the missing participants, and nothing is stored.
		toast("活动不能没有参与者。");
		assertTrue(events(me).isEmpty());

		type(add, R.id.et_add_event_address, "三楼餐厅");
		type(add, R.id.et_add_event_des, "大家都来");
		click(add, R.id.ll_add_event_start);
		// pickDate takes a 1-based month here, since month 6 appears as GregorianCalendar month 5
		// in the checks below.
		pickDate(Y, 6, 1, 18, 0);
		click(add, R.id.ll_add_event_end);
		pickDate(Y, 6, 1, 20, 0);
		click(add, R.id.tv_add_event_addjoiner);
		choose(add, "赵六", "孙七");
		assertEquals("已选择2位参与者（点击查看）", text(add, R.id.tv_add_event_joiner));
		click(add, R.id.ll_add_event_notify);
		pickDate(Y, 6, 1, 17, 30);
		click(add, R.id.rl_add_event_isrepeat);
		click(add, R.id.ll_add_event_repeattype);
		popup(R.id.tv_repeattype_month);
		click(add, R.id.ll_add_event_repeattime);
		// Repeating monthly until the 1st of month 8 gives three occurrences, on the 1st of months
		// 6, 7 and 8, each from 18:00 to 20:00.
		pickDate(Y, 8, 1, 0, 0);
		click(add, R.id.tv_add_event_release);
		toast("发布成功");
		assertTrue(add.isFinishing());

		List<Map<String, Object>> events = events(me);
		assertEquals(3, events.size());
		for (int month = 0; month < 3; month++) {
			Map<String, Object> e = events.get(month);
			assertEquals("部门聚餐", e.get("title"));
			assertEquals("三楼餐厅", e.get("addr"));
			assertEquals("大家都来", e.get("text"));
			// The monthly choice is stored as repeattype 4.
			assertEquals(4, e.get("repeattype"));
			assertEquals(new GregorianCalendar(Y, 5 + month, 1, 18, 0).getTimeInMillis(), e.get("start"));
			assertEquals(new GregorianCalendar(Y, 5 + month, 1, 20, 0).getTimeInMillis(), e.get("end"));
			String joiners = (String) e.get("atuids");
			assertTrue(joiners.contains("," + zhao.get("id")) && joiners.contains("," + sun.get("id")));
		}
		// One reminder of type 1 per occurrence is expected for the creator, from the notify time
		// set above.
		int reminders = 0;
		for (Map<String, Object> r : server.store.table("remind").values()) {
			if (me.get("id").equals(r.get("uid")) && r.get("type").equals(1)) {
				reminders++;
			}
		}
		assertEquals(3, reminders);
	}

	@Test
	public void checksNameAndAddressAndInvitesAllColleagues() throws Exception {
		String phone = newPhone(), enterprise = "活动" + phone;
		Map<String, Object> me = signUp(phone, "王五", "secret1", enterprise);
		Map<String, Object> zhao = signUp(newPhone(), "赵六", "secret1", enterprise);
		Map<String, Object> sun = signUp(newPhone(), "孙七", "secret1", enterprise);
		signIn(phone, "secret1");
		EventAddActivity add = start(EventAddActivity.class);
		assertEquals("所有同事", text(add, R.id.tv_add_event_teamgroup_member));
		click(add, R.id.tv_add_event_release);
		toast("活动名称不能为空。");
		type(add, R.id.et_add_event_eventname, "年会");
		// 51 copies of one character, one over the 50-character address limit.
		type(add, R.id.et_add_event_address, new String(new char[51]).replace('\0', '楼'));
		click(add, R.id.tv_add_event_release);
		toast("活动地点不能超过50字。");

		type(add, R.id.et_add_event_address, "大礼堂");
		// Tapping the group row while it reads all colleagues selects the two other members, not
		// the creator.
		click(add, R.id.rl_add_event_teamgroup_member);
		assertEquals("已选择2位参与者（点击查看）", text(add, R.id.tv_add_event_joiner));
		click(add, R.id.tv_add_event_release);
		toast("发布成功");
		Map<String, Object> event = events(me).get(0);
		String joiners = (String) event.get("atuids");
		// atuids starts with a comma, so splitting yields one empty piece before the ids and the
		// count is pieces minus 1.
		assertEquals(2, joiners.split(",").length - 1);
		assertTrue(joiners.contains("," + zhao.get("id")) && joiners.contains("," + sun.get("id")));
		assertEquals("大礼堂", event.get("addr"));
	}

	@Test
	public void atHalfPastElevenTheStartDefaultsToMidnightOfTheNextDay() throws Exception {
		String phone = newPhone();
		signUp(phone, "王五", "secret1", "活动" + phone);
		signIn(phone, "secret1");
		EventAddActivity[] add = new EventAddActivity[1];
		// atLocalTime runs the start at 23:30 and returns the next day's date label; the default
		// start rolls over to 0:00 of that day, with the end at 18:00.
		String tomorrow = atLocalTime(23, 30, () -> add[0] = start(EventAddActivity.class));
		assertEquals(tomorrow + " 0:00", text(add[0], R.id.tv_add_event_start));
		assertEquals(tomorrow + " 18:00", text(add[0], R.id.tv_add_event_end));
	}
}
