/*
 * Drives the email digest screen end to end against the test server. A fresh user is signed up and
 * their email activated by replaying the activation rows the server stored. One test ticks boxes,
 * saves them and reads them back from the server's "emailsetting" table, then reopens the screen
 * to see the same ticks. The other test checks that each mismatch between message kinds and days
 * gives its own toast and stores nothing.
 */
package cn.jaldavel.android.activity.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;

/** F3: the email digest settings, reached from my profile once my email is verified. */
public class MailSetActivityTest extends AppTestBase {

	/** Signs a phone user up and verifies an email through the server's routes and the mailed link. */
	private static Map<String, Object> userWithEmail(String phone, String email) throws Exception {
		// signUp returns the server's own user map, so later asserts can read "id" and "eid"
		// straight from it.
		Map<String, Object> user = signUp(phone, "孙七", "secret1", "我的企业");
		callAs(user, "user/activate_email.ashx", "email", email);
		// Every activation row whose userid matches is replayed through activate.ashx, using the
		// row id as the code. If no row matched, the email would stay unverified and the
		// visibility check in the test would fail.
		for (Map<String, Object> a : server.store.table("activation").values())
			if (user.get("id").equals(a.get("userid")))
				call("appapi/activate.ashx", "code", (String) a.get("id"));
		return user;
	}

	/**
	 * setChecked runs each box's change listener just as a tap would, which is how the section's
	 * group box becomes ticked without being touched. An empty id list does nothing.
	 */
	private static void check(Activity screen, int... ids) {
		for (int id : ids)
			((CheckBox) screen.findViewById(id)).setChecked(true);
	}

	private static boolean checked(Activity screen, int id) {
		return ((CheckBox) screen.findViewById(id)).isChecked();
	}

	@Test
	public void savedChoicesAreStoredAndShownAgain() throws Exception {
		String phone = newPhone();
		Map<String, Object> user = userWithEmail(phone, "sun7@example.com");
		signIn(phone, "secret1");
		UserActivity profile = start(UserActivity.class);
		assertEquals(View.VISIBLE, profile.findViewById(R.id.rl_me_user_email).getVisibility());
		click(profile, R.id.rl_me_user_email);
		MailSetActivity screen = start(MailSetActivity.class, shadowOf(profile).getNextStartedActivity());
		// With an always-true condition this only gives waitUntil one pass, letting the screen's
		// initial load settle before any box is read.
		waitUntil(() -> true);
		assertFalse(checked(screen, R.id.cb_mailset_msg));

		check(screen, R.id.cb_mailset_work, R.id.cb_mailset_ats, R.id.cb_mailset_msg_day1, R.id.cb_mailset_msg_day5,
				R.id.cb_mailset_task, R.id.cb_mailset_event, R.id.cb_mailset_todayinfo_day7);
		assertTrue(checked(screen, R.id.cb_mailset_msg));
		click(screen, R.id.tv_mailset_save);
		waitUntil(screen::isFinishing);
		// The row key is the user's id and eid joined by a slash, matching the key used in the
		// refusal test.
		Map<String, Object> stored = server.store.table("emailsetting").get(user.get("id") + "/" + user.get("eid"));
		assertEquals("2,3", stored.get("messagetype"));
		assertEquals("1,5", stored.get("messagedate"));
		assertEquals("1,3", stored.get("todotype"));
		assertEquals("7", stored.get("tododate"));

		// The screen is started without the profile's intent, so every tick it shows has to come
		// from the stored row.
		MailSetActivity again = start(MailSetActivity.class);
		waitUntil(() -> checked(again, R.id.cb_mailset_msg));
		// cb_mailset_todayinfo was never ticked directly; it comes back ticked because boxes in
		// its section are.
		for (int id : new int[] { R.id.cb_mailset_work, R.id.cb_mailset_ats, R.id.cb_mailset_msg_day1,
				R.id.cb_mailset_msg_day5, R.id.cb_mailset_task, R.id.cb_mailset_event, R.id.cb_mailset_todayinfo_day7,
				R.id.cb_mailset_todayinfo })
			assertTrue(checked(again, id));
		for (int id : new int[] { R.id.cb_mailset_group, R.id.cb_mailset_msg_day2, R.id.cb_mailset_project })
			assertFalse(checked(again, id));

		// the group box clears and sets its whole section
		click(again, R.id.cb_mailset_msg);
		// Unticking the group box clears its whole section, sampled here on one kind box and one
		// day box.
		assertFalse(checked(again, R.id.cb_mailset_work));
		assertFalse(checked(again, R.id.cb_mailset_msg_day5));
	}

	@Test
	public void aKindWithoutADayOrADayWithoutAKindIsRefused() throws Exception {
		String phone = newPhone();
		Map<String, Object> user = userWithEmail(phone, "sun8@example.com");
		signIn(phone, "secret1");
		MailSetActivity screen = start(MailSetActivity.class);
		waitUntil(() -> true);
		// A message kind with no day gives mailset_error2. Once it is unticked, a day with no kind
		// (day 3) gives mailset_error1.
		check(screen, R.id.cb_mailset_reply);
		click(screen, R.id.tv_mailset_save);
		assertEquals(screen.getString(R.string.mailset_error2), ShadowToast.getTextOfLatestToast());
		((CheckBox) screen.findViewById(R.id.cb_mailset_reply)).setChecked(false);
		check(screen, R.id.cb_mailset_msg_day3);
		click(screen, R.id.tv_mailset_save);
		assertEquals(screen.getString(R.string.mailset_error1), ShadowToast.getTextOfLatestToast());
		check(screen, R.id.cb_mailset_fans, R.id.cb_mailset_project);
		click(screen, R.id.tv_mailset_save);
		assertEquals(screen.getString(R.string.mailset_error4), ShadowToast.getTextOfLatestToast());
		((CheckBox) screen.findViewById(R.id.cb_mailset_project)).setChecked(false);
		check(screen, R.id.cb_mailset_todayinfo_day2);
		click(screen, R.id.tv_mailset_save);
		assertEquals(screen.getString(R.string.mailset_error3), ShadowToast.getTextOfLatestToast());
		// None of the four refusals finishes the screen or writes a settings row.
		assertFalse(screen.isFinishing());
		assertNull(server.store.table("emailsetting").get(user.get("id") + "/" + user.get("eid")));
	}
}
