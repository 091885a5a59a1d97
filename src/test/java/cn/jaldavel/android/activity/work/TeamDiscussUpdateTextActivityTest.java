/*
 * Tests TeamDiscussUpdateTextActivity, the text editor shared by task and event fields: its "type"
 * extra picks the field's title and length rule, the "text" extra fills the box, and OK returns
 * the text with result code 1. The first test runs it from a task's detail screen and checks the
 * new title reaches the server; the second starts it directly for types 2, 1 and 4.
 */
package cn.jaldavel.android.activity.work;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;

public class TeamDiscussUpdateTextActivityTest extends AppTestBase {

	private static String repeat(char c, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(c);
		}
		return sb.toString();
	}

	@Test
	public void renamesATaskFromItsDetailsAndRefusesAnEmptyName() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "张三", "secret1", "改名企业");
		String json = callAs(me, "task/add.ashx", "title", "写方案", "receiveid", (String) me.get("id"));
		// Takes the 36-character UUID after the first "id":" in the add answer.
		String task = json.substring(json.indexOf("\"id\":\"") + 6, json.indexOf("\"id\":\"") + 42);
		signIn(phone, "secret1");
		TaskInfoActivity info = start(TaskInfoActivity.class, new Intent().putExtra("pid", java.util.UUID.fromString(task)));
		waitUntil(() -> "写方案".equals(((TextView) info.findViewById(R.id.tv_task_info_name)).getText().toString()));
		click(info, R.id.rl_task_info_name);
		ShadowActivity.IntentForResult edit = shadowOf(info).getNextStartedActivityForResult();
		TeamDiscussUpdateTextActivity update = start(TeamDiscussUpdateTextActivity.class, edit.intent);
		assertEquals("任务名称", ((TextView) update.findViewById(R.id.tv_teamdiscuss_update_title)).getText().toString());
		assertEquals("写方案", ((EditText) update.findViewById(R.id.et_teamdiscuss_update_content)).getText().toString());

		// An empty task name is refused with a toast, and the editor stays usable for the next
		// attempt.
		type(update, R.id.et_teamdiscuss_update_content, "");
		click(update, R.id.tv_teamdiscuss_update_sure);
		waitForToast("任务名称不能为空。");
		type(update, R.id.et_teamdiscuss_update_content, "写方案（第二版）");
		click(update, R.id.tv_teamdiscuss_update_sure);
		// The result is handed back to the detail screen by hand; the store gets the new title
		// only after that screen's request, hence the wait.
		assertEquals(1, shadowOf(update).getResultCode());
		shadowOf(info).receiveResult(edit.intent, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
		waitUntil(() -> "写方案（第二版）".equals(server.store.table("task").get(task).get("title")));
	}

	@Test
	public void eachFieldHasItsOwnLengthRule() {
		TeamDiscussUpdateTextActivity name = start(TeamDiscussUpdateTextActivity.class,
				new Intent().putExtra("type", 2).putExtra("text", "周会"));
		assertEquals("活动名称", ((TextView) name.findViewById(R.id.tv_teamdiscuss_update_title)).getText().toString());
		// For type 2, 51 characters are refused and exactly 50 are accepted and returned in the
		// "text" extra.
		type(name, R.id.et_teamdiscuss_update_content, repeat('会', 51));
		click(name, R.id.tv_teamdiscuss_update_sure);
		waitForToast("活动名称长度不能大于50。");
		type(name, R.id.et_teamdiscuss_update_content, repeat('会', 50));
		click(name, R.id.tv_teamdiscuss_update_sure);
		assertEquals(repeat('会', 50), shadowOf(name).getResultIntent().getStringExtra("text"));

		TeamDiscussUpdateTextActivity description = start(TeamDiscussUpdateTextActivity.class,
				new Intent().putExtra("type", 1).putExtra("text", ""));
		assertEquals("请输入描述", ((EditText) description.findViewById(R.id.et_teamdiscuss_update_content)).getHint().toString());
		type(description, R.id.et_teamdiscuss_update_content, repeat('述', 301));
		click(description, R.id.tv_teamdiscuss_update_sure);
		waitForToast("任务描述长度不能大于300。");
		// 600 ASCII letters pass where 301 of one Chinese character fail, so the description rule
		// does not count each character as one.
		type(description, R.id.et_teamdiscuss_update_content, repeat('a', 600));
		click(description, R.id.tv_teamdiscuss_update_sure);
		assertEquals(1, shadowOf(description).getResultCode());

		TeamDiscussUpdateTextActivity place = start(TeamDiscussUpdateTextActivity.class,
				new Intent().putExtra("type", 4).putExtra("text", "三楼"));
		type(place, R.id.et_teamdiscuss_update_content, repeat('楼', 51));
		click(place, R.id.tv_teamdiscuss_update_sure);
		waitForToast("活动地点长度不能大于50。");
		// For type 4, an empty place is accepted and returned as an empty string.
		type(place, R.id.et_teamdiscuss_update_content, "");
		click(place, R.id.tv_teamdiscuss_update_sure);
		assertEquals("", shadowOf(place).getResultIntent().getStringExtra("text"));
	}
}
