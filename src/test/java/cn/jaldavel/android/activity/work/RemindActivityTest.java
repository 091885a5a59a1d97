/*
 * Tests the due-reminder screen, whose reminders come from one task and one event that are made
 * due in the server store. They are fetched through the same message poll the app uses and passed
 * to RemindActivity as its intent extra. The screen shows one reminder at a time: delaying moves
 * the shown reminder later and advances to the other, and sliding the delete handle removes the
 * last one and closes the screen. remindOf finds a reminder record by title and returns null while
 * none exists.
 */
package cn.jaldavel.android.activity.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.jaldavel.android.R;
import cn.jaldavel.android.model.User;

public class RemindActivityTest extends TaskEventTestBase {

	private static Map<String, Object> remindOf(String title) {
		for (Map<String, Object> r : server.store.table("remind").values()) {
			if (title.equals(r.get("title"))) {
				return r;
			}
		}
		return null;
	}

	/** Drags the slide-to-delete handle from the left edge to the right one. */
	private static void slide(View handle) {
		// The drag spans the display width, from x 5 to width minus 5, as three touch events 50 ms
		// apart.
		int width = handle.getResources().getDisplayMetrics().widthPixels;
		long t = SystemClock.uptimeMillis();
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, width - 5, 5, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, width - 5, 5, 0));
	}

	@Test
	public void delaysOneDueReminderAndSlidesTheOtherAway() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "王五", "secret1", "提醒" + phone);
		signIn(phone, "secret1");
		callAs(me, "task/add.ashx", "title", "交报表", "start", Y + "-05-06 09:00:00", "end", Y + "-05-08 18:00:00",
				"time", Y + "-05-06 08:00:00");
		callAs(me, "event/add.ashx", "name", "例会", "start", Y + "-05-06 10:00:00", "end", Y + "-05-06 11:00:00",
				"atuids", (String) me.get("id"), "time", Y + "-05-06 09:30:00");
		// Both reminders fall due: the message poll (as PullDataService runs it) hands them out.
		remindOf("交报表").put("time", System.currentTimeMillis() - 60000);
		remindOf("例会").put("time", System.currentTimeMillis() - 60000);
		List<Bundle> polled = new ArrayList<>();
		// The poll's callback result is a Bundle whose data entry holds the reminder list passed
		// to the screen.
		new User(RuntimeEnvironment.getApplication()).getMessage(result -> polled.add((Bundle) result));
		waitUntil(() -> !polled.isEmpty());
		Intent due = new Intent(RuntimeEnvironment.getApplication(), RemindActivity.class)
				.putExtra("remindinfos", polled.get(0).getSerializable("data"));

		ActivityController<RemindActivity> controller = Robolectric.buildActivity(RemindActivity.class, due).setup();
		RemindActivity remind = controller.get();
		idle();
		// The order in which the two reminders are shown is not fixed, so the first one is taken
		// from the screen and the second inferred from it.
		String first = text(remind, R.id.tv_remind_title), second = first.equals("例会") ? "交报表" : "例会";
		assertTrue(first.equals("例会") || first.equals("交报表"));
		// Back is not handled as a close: onKeyDown returns false and the screen does not finish.
		assertFalse(remind.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(remind.isFinishing());

		click(remind, R.id.rl_remind_delaytime);
		ListView delays = shadowOfApp().getLatestPopupWindow().getContentView().findViewById(R.id.lv_pw_delaytime);
		// The delay popup offers 10 choices, and position 4 is labelled one hour.
		assertEquals(10, delays.getAdapter().getCount());
		delays.performItemClick(null, 4, 4);
		assertEquals("1小时", text(remind, R.id.tv_remind_delaytime));
		long asked = System.currentTimeMillis();
		click(remind, R.id.btn_remind_delay);
		assertEquals(second, text(remind, R.id.tv_remind_title));
		// the server replaces the record, so for a moment there is none
		waitUntil(() -> remindOf(first) != null && (Long) remindOf(first).get("time") > asked);
		long moved = (Long) remindOf(first).get("time") - asked;
		// The new due time, measured from just before the delay click, must land between 58 and 61
		// minutes later, the chosen hour with slack on both sides.
		assertTrue(moved > 58 * 60000 && moved <= 61 * 60000);

		slide(remind.findViewById(R.id.iv_remind_delete));
		waitUntil(remind::isFinishing);
		assertNull(remindOf(second));
		// Drives the controller through pause, stop and destroy after the screen has finished.
		controller.pause().stop().destroy();
	}

	private static org.robolectric.shadows.ShadowApplication shadowOfApp() {
		return org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
	}
}
