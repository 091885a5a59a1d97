/*
 * Tests the colleague profile screen. Opened from the colleagues tab, it loads the colleague from
 * the test server and shows department, position, phone, and "未设置" for an unset QQ. Its buttons
 * start the task form with the user, the share form with an @-mention, and the dialer. An unknown
 * id shows the server's not-found message, and then the task button starts nothing.
 */
package cn.jaldavel.android.activity.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Map;
import java.util.UUID;

import org.junit.Test;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.work.ShareAddActivity;
import cn.jaldavel.android.activity.work.TaskAddActivity;
import cn.jaldavel.android.model.User;

public class UserInfoActivityTest extends AppTestBase {

	@Test
	public void opensAColleagueFromTheColleaguesTabAndActsOnHim() throws Exception {
		String alice = newPhone(), bob = newPhone(), carol = newPhone();
		signUp(alice, "Alice", "secret1", "UserInfo Co");
		Map<String, Object> b = signUp(bob, "Bob", "secret1", "UserInfo Co");
		signUp(carol, "Carol", "secret1", "UserInfo Co");
		b.put("department", "研发部");
		b.put("position", "工程师");
		signIn(alice, "secret1");

		Activity friends = openTab(R.id.rb_main_friends, "friends");
		ListView list = (ListView) friends.findViewById(R.id.lv_friend_data);
		// Waits for more than five rows, enough for the three colleagues and the list's other
		// rows.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 5);
		ListAdapter rows = list.getAdapter();
		int position = -1;
		// Scans from row 3 onward, skipping null items; a later match overwrites an earlier one,
		// and position stays -1 if Bob is absent.
		for (int i = 3; i < rows.getCount(); i++) {
			if (rows.getItem(i) != null && "Bob".equals(((User) rows.getItem(i)).getName())) {
				position = i;
			}
		}
		// the "3位同事" row, the one before the list's own footer, opens nothing
		list.performItemClick(null, rows.getCount() - 2, 0);
		assertNull(shadowOf(friends).getNextStartedActivity());
		list.performItemClick(null, position, 0);
		Intent next = shadowOf(friends).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
		// The intent carries Bob's stored id as a UUID under "userid".
		assertEquals(UUID.fromString((String) b.get("id")), next.getSerializableExtra("userid"));

		UserInfoActivity info = start(UserInfoActivity.class, next);
		waitUntil(() -> text(info, R.id.tv_user_info_name).equals("Bob"));
		assertEquals("研发部", text(info, R.id.tv_user_info_department));
		assertEquals("工程师", text(info, R.id.tv_user_info_position));
		assertEquals(bob, text(info, R.id.tv_user_info_cellphone));
		assertEquals("未设置", text(info, R.id.tv_user_info_qq));

		click(info, R.id.tv_user_info_settask);
		next = shadowOf(info).getNextStartedActivity();
		assertEquals(TaskAddActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Bob", ((User) next.getSerializableExtra("user")).getName());
		click(info, R.id.tv_user_info_leavemsg);
		next = shadowOf(info).getNextStartedActivity();
		assertEquals(ShareAddActivity.class.getName(), next.getComponent().getClassName());
		// The mention is "@[name:phone] " with a trailing space, so the user can keep typing after
		// it.
		assertEquals("@[Bob:" + bob + "] ", next.getStringExtra("text"));
		click(info, R.id.ll_user_info_cellphone);
		next = shadowOf(info).getNextStartedActivity();
		// The phone row opens the dialer with the number filled in through a tel: URI, rather than
		// placing the call.
		assertEquals(Intent.ACTION_DIAL, next.getAction());
		assertEquals("tel:" + bob, next.getDataString());
	}

	@Test
	public void anUnknownColleagueShowsTheServersMessageAndNoActions() throws Exception {
		String alice = newPhone();
		signUp(alice, "Alice", "secret1", "UserInfo Gone");
		signIn(alice, "secret1");
		UserInfoActivity info = start(UserInfoActivity.class,
				new Intent().putExtra("userid", UUID.randomUUID()));
		waitForToast("用户不存在。");
		// Once loading has failed, the task button starts no activity.
		click(info, R.id.tv_user_info_settask);
		assertNull(shadowOf(info).getNextStartedActivity());
	}
}
