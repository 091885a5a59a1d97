/*
 * Tests the progress editor opened from a task's detail screen: how its result travels back into
 * TaskInfoActivity and on to the server, and how it checks the typed value and keeps the text box
 * and seek bar in step. Each test makes a fresh user with one task through taskScreen and works on
 * that task's screen.
 */
package cn.jaldavel.android.activity.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;

import java.util.Map;
import java.util.UUID;

import org.junit.Test;

import cn.jaldavel.android.R;

public class TaskUpdateProgressActivityTest extends TaskEventTestBase {

	/** Signs a user up and in, adds a task of that title and opens its detail screen. */
	private static TaskInfoActivity taskScreen(String title) throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "王五", "secret1", "进度" + phone);
		signIn(phone, "secret1");
		callAs(me, "task/add.ashx", "title", title, "start", Y + "-03-01 09:00:00", "end", Y + "-03-31 18:00:00");
		String id = null;
		// The new user owns only the task just added, so the row whose "uid" matches is that task.
		for (Map<String, Object> t : server.store.table("task").values()) {
			if (me.get("id").equals(t.get("uid"))) {
				id = (String) t.get("id");
			}
		}
		TaskInfoActivity info = start(TaskInfoActivity.class, new Intent().putExtra("pid", UUID.fromString(id)));
		waitUntil(() -> text(info, R.id.tv_task_info_name).length() > 0);
		return info;
	}

	@Test
	public void setsTheProgressFromTheTaskScreen() throws Exception {
		TaskInfoActivity info = taskScreen("装修进度");
		// A new task starts at 0%, and the editor opens showing "0".
		assertEquals("0%", text(info, R.id.tv_task_info_progressvalue));
		click(info, R.id.ll_task_info_progress);
		Intent asked = shadowOf(info).getNextStartedActivityForResult().intent;
		TaskUpdateProgressActivity progress = start(TaskUpdateProgressActivity.class, asked);
		assertEquals("0", text(progress, R.id.et_task_progress));

		type(progress, R.id.et_task_progress, "80");
		// Typing updates the seek bar; 80 puts the bar at 80.
		assertEquals(80, ((SeekBar) progress.findViewById(R.id.sb_task_progress)).getProgress());
		click(progress, R.id.btn_task_progress_ok);
		assertEquals(1, shadowOf(progress).getResultCode());
		// Result code 1 is what the editor sets on OK; passing it back makes the detail screen
		// save the value, show the success toast and the new percentage.
		shadowOf(info).receiveResult(asked, 1, shadowOf(progress).getResultIntent());
		toast("操作成功。");
		assertEquals("80%", text(info, R.id.tv_task_info_progressvalue));
		for (Map<String, Object> t : server.store.table("task").values()) {
			if ("装修进度".equals(t.get("title"))) {
				assertEquals(80, t.get("progress"));
			}
		}
	}

	@Test
	public void capsTheValueRefusesNonIntegersAndFollowsTheBar() throws Exception {
		TaskInfoActivity info = taskScreen("校验进度");
		click(info, R.id.ll_task_info_progress);
		TaskUpdateProgressActivity progress = start(TaskUpdateProgressActivity.class,
				shadowOf(info).getNextStartedActivityForResult().intent);
		SeekBar bar = progress.findViewById(R.id.sb_task_progress);

		// A value over 10000 is replaced by 10000 with a toast, and the bar sits at 100.
		type(progress, R.id.et_task_progress, "20000");
		toast("不能大于10000");
		assertEquals("10000", text(progress, R.id.et_task_progress));
		assertEquals(100, bar.getProgress());

		type(progress, R.id.et_task_progress, "250");
		// Setting the bar to 100 while the text reads 250 leaves the text unchanged.
		bar.setProgress(100);
		assertEquals("250", text(progress, R.id.et_task_progress));

		// Text that is not an integer draws one toast while typing and another on OK, and the
		// editor stays open.
		type(progress, R.id.et_task_progress, "12a");
		toast("只能输入整数。");
		click(progress, R.id.btn_task_progress_ok);
		toast("进度值不是整数。");
		assertFalse(progress.isFinishing());

		// Moving the bar writes its value into the text box, and OK returns that value in the
		// "progress" extra.
		bar.setProgress(40);
		assertEquals("40", text(progress, R.id.et_task_progress));
		click(progress, R.id.btn_task_progress_ok);
		assertTrue(progress.isFinishing());
		assertEquals(40, shadowOf(progress).getResultIntent().getIntExtra("progress", 0));
	}
}
