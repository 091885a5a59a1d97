/*
 * Exercises the event detail screen: opening it from the feed's discussion icon, editing a
 * repeating event's address, title and participants under each scope choice, deleting single and
 * repeating events, and redisplaying after recreation. team() signs up three colleagues in a fresh
 * enterprise and signs in as the first, filling the fields every test reads. occurrences(title)
 * gathers the server's events of one title sorted by start, so index 0 is the earliest occurrence.
 */
package cn.jaldavel.android.activity.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.jaldavel.android.R;
import cn.jaldavel.android.model.User;

public class EventInfoActivityTest extends TaskEventTestBase {

	/**
	 * Filled by team(), which each test must call before using them.
	 */
	private Map<String, Object> me, zhao, sun;

	private void team() throws Exception {
		String phone = newPhone(), enterprise = "活动详情" + phone;
		me = signUp(phone, "王五", "secret1", enterprise);
		zhao = signUp(newPhone(), "赵六", "secret1", enterprise);
		sun = signUp(newPhone(), "孙七", "secret1", enterprise);
		signIn(phone, "secret1");
	}

	/** The occurrences of the event of that title, earliest first. */
	private static List<Map<String, Object>> occurrences(String title) {
		List<Map<String, Object>> all = new ArrayList<>();
		for (Map<String, Object> e : server.store.table("event").values()) {
			if (title.equals(e.get("title"))) {
				all.add(e);
			}
		}
		all.sort(Comparator.comparing(e -> (Long) e.get("start")));
		return all;
	}

	private static EventInfoActivity open(String id) {
		EventInfoActivity info = start(EventInfoActivity.class, new Intent().putExtra("pid", UUID.fromString(id)));
		// The details load asynchronously, so open waits until the name is filled in.
		waitUntil(() -> text(info, R.id.tv_event_info_name).length() > 0);
		return info;
	}

	@Test
	public void opensFromTheDiscussionIconAndEditsAddressTitleAndParticipants() throws Exception {
		team();
		// Repeating monthly (4) from the 15th of month 1 until month 3 gives the three occurrences
		// that are counted after the rename.
		callAs(me, "event/add.ashx", "name", "季度例会", "address", "一号会议室", "start", Y + "-01-15 14:00:00",
				"end", Y + "-01-15 16:00:00", "atuids", "," + zhao.get("id") + "," + sun.get("id"),
				"repeattype", "4", "repeattime", Y + "-03-15 00:00:00");
		Intent detail = infoFromChat(feedRow("季度例会"));
		assertEquals(EventInfoActivity.class.getName(), detail.getComponent().getClassName());
		EventInfoActivity info = start(EventInfoActivity.class, detail);
		waitUntil(() -> text(info, R.id.tv_event_info_name).equals("季度例会"));
		assertEquals("一号会议室", text(info, R.id.tv_event_info_addr));
		assertEquals("每月重复", text(info, R.id.tv_event_info_repeat));
		GridView grid = info.findViewById(R.id.gv_event_info_joiner);
		assertEquals("王五", ((User) grid.getAdapter().getItem(0)).getName());
		assertEquals(5, grid.getAdapter().getCount());

		click(info, R.id.rl_event_info_addr);
		editText(info, "二号会议室");
		// Confirming without choosing a scope changes only the opened occurrence: the earliest
		// gets the new address while the next keeps the old one.
		popup(R.id.tv_repeat_modify_ok);
		toast("操作成功。");
		assertEquals("二号会议室", text(info, R.id.tv_event_info_addr));
		List<Map<String, Object>> all = occurrences("季度例会");
		assertEquals("二号会议室", all.get(0).get("addr"));
		assertEquals("一号会议室", all.get(1).get("addr"));

		click(info, R.id.rl_event_info_name);
		editText(info, "季度总结会");
		// The this-and-later scope on the earliest occurrence renames all three.
		popup(R.id.rb_repeat_modify_laterall);
		popup(R.id.tv_repeat_modify_ok);
		toast("操作成功。");
		assertEquals("季度总结会", text(info, R.id.tv_event_info_name));
		assertEquals(3, occurrences("季度总结会").size());

		// The joiners' order in the grid is not fixed, so the position of the joiner to remove is
		// found first.
		int zhaoAt = "赵六".equals(((User) grid.getAdapter().getItem(1)).getName()) ? 1 : 2;
		grid.getAdapter().getView(zhaoAt, null, grid).findViewById(R.id.iv_task_info_joiner_delete).performClick();
		idle();
		popup(R.id.rb_repeat_modify_onlythis);
		popup(R.id.tv_repeat_modify_ok);
		toast("操作成功。");
		// With the only-this scope, the opened occurrence keeps just the other joiner, with its
		// leading comma, while the next occurrence still lists the removed one.
		assertEquals("," + sun.get("id"), all.get(0).get("atuids"));
		assertTrue(((String) all.get(1).get("atuids")).contains((String) zhao.get("id")));
		assertEquals(3, grid.getAdapter().getCount());
	}

	@Test
	public void deletesASingleEventAndAllOccurrencesOfARepeatingOne() throws Exception {
		team();
		callAs(me, "event/add.ashx", "name", "欢送会", "start", Y + "-02-01 18:00:00", "end", Y + "-02-01 20:00:00",
				"atuids", "," + zhao.get("id"));
		callAs(me, "event/add.ashx", "name", "周例会", "start", Y + "-02-02 09:00:00", "end", Y + "-02-02 10:00:00",
				"atuids", "," + zhao.get("id"), "repeattype", "2", "repeattime", Y + "-02-23 00:00:00");

		EventInfoActivity single = open((String) occurrences("欢送会").get(0).get("id"));
		click(single, R.id.btn_event_info_delete);
		assertEquals("确定要删除吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm();
		toast("删除成功");
		assertTrue(occurrences("欢送会").isEmpty());
		assertTrue(single.isFinishing());

		// Weekly (2) from the 2nd until the 23rd gives four occurrences; deleting from the third
		// with delete-all removes every one, earlier ones included.
		assertEquals(4, occurrences("周例会").size());
		EventInfoActivity weekly = open((String) occurrences("周例会").get(2).get("id"));
		click(weekly, R.id.btn_event_info_delete);
		popup(R.id.rb_repeat_delete_all);
		popup(R.id.tv_repeat_delete_ok);
		toast("删除成功");
		assertTrue(occurrences("周例会").isEmpty());
	}

	@Test
	public void turningTheScreenShowsTheEventAgain() throws Exception {
		team();
		callAs(me, "event/add.ashx", "name", "年会", "start", Y + "-03-01 18:00:00", "end", Y + "-03-01 21:00:00",
				"atuids", "," + zhao.get("id"));
		// Built through an ActivityController so recreate() can stand in for a screen turn; the
		// name must be shown again afterwards.
		ActivityController<EventInfoActivity> screen = Robolectric.buildActivity(EventInfoActivity.class,
				new Intent().putExtra("pid", UUID.fromString((String) occurrences("年会").get(0).get("id")))).setup();
		waitUntil(() -> text(screen.get(), R.id.tv_event_info_name).length() > 0);
		screen.recreate();
		idle();
		assertEquals("年会", text(screen.get(), R.id.tv_event_info_name));
	}
}
