/*
 * Checks changing the password. The helper fill types the old, new and confirm fields and taps
 * save. A valid change toasts success, finishes the screen, stores the lowercase MD5 of the new
 * password on the server's user and lets that password sign in. Each bad field gives its own toast
 * with save still enabled, and a wrong old password is refused by the server with the stored hash
 * unchanged.
 */
package cn.jaldavel.android.activity.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.util.GlobalUtil;

/** F6: changing my password from account and security, and the checks on the three fields. */
public class UpdatePasswordActivityTest extends AppTestBase {

	private static void fill(UpdatePasswordActivity screen, String old, String password, String confirm) {
		type(screen, R.id.et_more_updatepassword_old, old);
		type(screen, R.id.et_more_updatepassword_new, password);
		type(screen, R.id.et_more_updatepassword_confirm, confirm);
		click(screen, R.id.tv_more_updatepassword_save);
	}

	@Test
	public void theNewPasswordSignsIn() throws Exception {
		String phone = newPhone();
		Map<String, Object> user = signUp(phone, "周九", "secret1", "我的企业");
		signIn(phone, "secret1");
		// The password screen is reached through the account screen's row, and its started intent
		// is replayed.
		AccountActivity account = start(AccountActivity.class);
		click(account, R.id.rl_account_password);
		UpdatePasswordActivity screen = start(UpdatePasswordActivity.class, shadowOf(account).getNextStartedActivity());
		fill(screen, "secret1", "newpass22", "newpass22");
		waitForToast("修改成功。");
		assertTrue(screen.isFinishing());
		// The server keeps the lowercase hex MD5 of the password, so the new hash is compared in
		// that form.
		assertEquals(GlobalUtil.getMD5("newpass22").toLowerCase(), user.get("password"));
		signIn(phone, "newpass22");
	}

	@Test
	public void fieldChecksAndAWrongOldPasswordAreRefused() throws Exception {
		String phone = newPhone();
		Map<String, Object> user = signUp(phone, "周九", "secret1", "我的企业");
		signIn(phone, "secret1");
		Object before = user.get("password");
		UpdatePasswordActivity screen = start(UpdatePasswordActivity.class);
		// Each row holds the old, new and confirm fields and then the toast expected. Lengths 5
		// and 17 fall just outside the 6-16 range in the message, and both are refused.
		String[][] cases = { { "", "newpass22", "newpass22", "旧密码不能为空。" },
				{ "secret1", "", "newpass22", "新密码不能为空。" },
				{ "secret1", "newpass22", "", "确认密码不能为空。" },
				{ "secret1", "newpass22", "newpass23", "确认密码与新密码不一致。" },
				{ "secret1", "abcde", "abcde", "新密码长度应在6-16位。" },
				{ "secret1", "abcdefghijklmnopq", "abcdefghijklmnopq", "新密码长度应在6-16位。" } };
		for (String[] c : cases) {
			fill(screen, c[0], c[1], c[2]);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
			// The save button is enabled again after each refusal, so the next fill can tap it.
			assertTrue(screen.findViewById(R.id.tv_more_updatepassword_save).isEnabled());
		}
		// These fields pass every local check, so only the server's compare of the old password
		// can refuse them.
		fill(screen, "secret9", "newpass22", "newpass22");
		waitForToast("旧密码不正确。");
		assertFalse(screen.isFinishing());
		assertEquals(before, user.get("password"));
	}
}
