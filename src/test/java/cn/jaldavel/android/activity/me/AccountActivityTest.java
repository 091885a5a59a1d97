/*
 * Signs up and signs in a fresh account, opens account settings through the profile screen, and
 * checks each row's label and which screen its click starts, read from the shadow's next started
 * intent. The user-name intent is then actually run so the return path to this screen can be
 * checked.
 */
package cn.jaldavel.android.activity.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;

/** F4: account and security, reached from my profile; each row opens what its state allows. */
public class AccountActivityTest extends AppTestBase {

	@Test
	public void rowsShowTheStateAndOpenTheirForms() throws Exception {
		String phone = newPhone();
		signUp(phone, "钱九", "secret1", "我的企业");
		signIn(phone, "secret1");
		UserActivity profile = start(UserActivity.class);
		click(profile, R.id.rl_me_user_account);
		AccountActivity screen = start(AccountActivity.class, shadowOf(profile).getNextStartedActivity());
		// A new account has no user name and no email, so these rows read 未设置 and 未绑定 while the
		// phone row shows the sign-up number.
		assertEquals("未设置", text(screen, R.id.tv_account_username));
		assertEquals(phone, text(screen, R.id.tv_account_phonenum));
		assertEquals("未绑定", text(screen, R.id.tv_account_email));

		click(screen, R.id.rl_account_username);
		Intent username = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivateActivity.class.getName(), username.getComponent().getClassName());
		// One ActivateActivity serves several forms; activatetype 2 selects the user-name form and
		// 1 the email form.
		assertEquals(2, username.getIntExtra("activatetype", -1));
		click(screen, R.id.rl_account_email);
		assertEquals(1, shadowOf(screen).getNextStartedActivity().getIntExtra("activatetype", -1));
		click(screen, R.id.rl_account_password);
		assertEquals(UpdatePasswordActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// a verified phone has nothing to do
		click(screen, R.id.rl_account_phone);
		assertNull(shadowOf(screen).getNextStartedActivity());

		// back from setting the user name, the row shows it
		ActivateActivity form = start(ActivateActivity.class, username);
		type(form, R.id.et_activate_email, "qianjiu9");
		click(form, R.id.btn_activate_activate);
		waitUntil(form::isFinishing);
		// The result is delivered as RESULT_CANCELED with no data, yet the row updates, so the
		// screen refreshes from the stored user on any return rather than reading the result.
		shadowOf(screen).receiveResult(username, Activity.RESULT_CANCELED, null);
		assertEquals("qianjiu9", text(screen, R.id.tv_account_username));
	}
}
