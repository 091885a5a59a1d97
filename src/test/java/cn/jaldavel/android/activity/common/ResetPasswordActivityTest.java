/*
 * Robolectric tests of password reset after the SMS step. checkedPhone builds the extras
 * ForgetPasswordActivity would pass, and fill submits the new and confirm passwords. A successful
 * reset must finish the screen and let the new password sign in. The other test checks that
 * unequal passwords, passwords that are too short and a bad signature are each refused.
 */
package cn.jaldavel.android.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.util.GlobalUtil;

public class ResetPasswordActivityTest extends AppTestBase {

	/** The extras ForgetPasswordActivity passes once the server has checked the SMS code. */
	private static Intent checkedPhone(String phone) throws Exception {
		// Type 1 is used here, unlike the 0 used by phone sign-up.
		call("phonecode.ashx", "phonenum", phone, "type", "1");
		String code = (String) server.store.table("smscode").get(phone).get("code");
		String answer = call("validatephonecode.ashx", "phonenum", phone, "phonecode", GlobalUtil.getMD5(code));
		// Cuts the signature out of the answer: the text after "data":" up to the last quote.
		String signature = answer.substring(answer.indexOf("\"data\":\"") + 8, answer.lastIndexOf('"'));
		return new Intent().putExtra("signature", signature).putExtra("phonenum", phone);
	}

	private static void fill(ResetPasswordActivity screen, String password, String confirm) {
		type(screen, R.id.et_resetpassword_pwd, password);
		type(screen, R.id.et_resetpassword_confirm, confirm);
		click(screen, R.id.btn_resetpassword_submit);
	}

	@Test
	public void setsTheNewPasswordForTheNextSignIn() throws Exception {
		String phone = newPhone();
		signUp(phone, "曹一", "secret1", "曹氏文具公司");
		ResetPasswordActivity screen = start(ResetPasswordActivity.class, checkedPhone(phone));
		fill(screen, "newpass1", "newpass1");
		waitForToast("重置密码成功，请使用新密码登录。");
		assertTrue(screen.isFinishing());
		// signIn with the new password shows that the server stored it.
		signIn(phone, "newpass1");
	}

	@Test
	public void checksBothPasswordsAndTheSignature() throws Exception {
		String phone = newPhone();
		signUp(phone, "曹二", "secret1", null);
		Intent checked = checkedPhone(phone);
		ResetPasswordActivity screen = start(ResetPasswordActivity.class, checked);
		fill(screen, "newpass1", "newpass2");
		waitForToast("确认密码和密码不一致。");
		// Matching passwords of four characters fail the 6 to 16 length rule; the mismatch was
		// checked first with two passwords of valid length.
		fill(screen, "new1", "new1");
		waitForToast("密码长度为6-16位。");
		// A signature of "0000" must be refused and must leave the screen open.
		ResetPasswordActivity stale = start(ResetPasswordActivity.class, new Intent(checked).putExtra("signature", "0000"));
		fill(stale, "newpass1", "newpass1");
		waitForToast("签名无效，请重新获取验证码。");
		assertEquals(false, stale.isFinishing());
	}
}
