/*
 * Tests the email invite form, whose fields take the part of an address before the enterprise's
 * email domain. Invalid, too long, already registered and empty entries each draw a toast and
 * store no row in the server's "invite" table, while valid entries each store one. The domain
 * popup's "other" choice lets a full address from another domain be typed.
 */
package cn.jaldavel.android.activity.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;

public class InviteEmailActivityTest extends AppTestBase {

	/**
	 * Collects the "email" of every stored invite row.
	 */
	private static List<String> invitedEmails() {
		List<String> out = new ArrayList<String>();
		for (Map<String, Object> i : server.store.table("invite").values()) {
			out.add((String) i.get("email"));
		}
		return out;
	}

	@Test
	public void invitesAddressesOfTheEnterpriseDomainAndChecksThem() throws Exception {
		String alice = newPhone();
		Map<String, Object> a = signUp(alice, "Alice", "secret1", "Email Invite Co");
		Map<String, Object> b = signUp(newPhone(), "Bob", "secret1", "Email Invite Co");
		// Giving the enterprise an email domain makes the screen show "@corp.example" after each
		// field.
		server.store.table("enterprise").get(a.get("eid")).put("emaildomain", "corp.example");
		b.put("email", "bob@corp.example");
		// Bob gets an address in use under the domain, so inviting "bob" is refused as already
		// registered.
		b.put("emailisuse", 1);
		signIn(alice, "secret1");
		InviteEmailActivity screen = start(InviteEmailActivity.class);
		assertEquals("@corp.example", ((TextView) screen.findViewById(R.id.tv_invite_email_item1)).getText().toString());

		type(screen, R.id.et_invite_email_item1, "zhang wei");
		click(screen, R.id.tv_invite_email_invite);
		waitForToast("邮箱格式不正确。");
		// The 37 characters typed plus "@corp.example" (13) make 50; 37 alone would be under 50,
		// so the refusal shows the check measures the joined address.
		type(screen, R.id.et_invite_email_item1, "a123456789012345678901234567890123456");
		click(screen, R.id.tv_invite_email_invite);
		waitForToast("邮箱长度必须小于50");
		type(screen, R.id.et_invite_email_item1, "bob");
		click(screen, R.id.tv_invite_email_invite);
		waitForToast("以下邮箱已注册：\r\nbob@corp.example");
		type(screen, R.id.et_invite_email_item1, "");
		click(screen, R.id.tv_invite_email_invite);
		waitForToast("邮箱格式不正确。");
		// None of the four refused tries stored an invite.
		assertTrue(invitedEmails().isEmpty());

		type(screen, R.id.et_invite_email_item1, "zhang");
		type(screen, R.id.et_invite_email_item3, "li.na");
		click(screen, R.id.tv_invite_email_invite);
		waitForToast("邀请成功");
		// After a successful invite the fields are emptied.
		assertEquals("", ((EditText) screen.findViewById(R.id.et_invite_email_item3)).getText().toString());
		assertEquals(2, invitedEmails().size());
		assertTrue(invitedEmails().contains("zhang@corp.example") && invitedEmails().contains("li.na@corp.example"));

		// another domain: the popup's last choice drops the suffix
		click(screen, R.id.tv_invite_email_emaildomain);
		ListView domains = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.lv_invite_email);
		assertEquals("其它邮箱", domains.getAdapter().getItem(1));
		// Choosing position 1, the "other" entry, empties item2's suffix, so the field must hold a
		// whole address.
		domains.performItemClick(null, 1, 1);
		assertEquals("", ((TextView) screen.findViewById(R.id.tv_invite_email_item2)).getText().toString());
		type(screen, R.id.et_invite_email_item2, "wang@other.example");
		click(screen, R.id.tv_invite_email_invite);
		waitUntil(() -> invitedEmails().contains("wang@other.example"));
	}
}
