/*
 * Robolectric tests of the SMS code step of phone sign-up, opened with type 0. Each test types a
 * number and requests a code. The first reads the code the test server stored in its "smscode"
 * table, and checks that the next step opens only once the typed code matches. The second checks
 * the agreement, the number's format and whether it is already registered, then refuses an empty
 * or wrong code.
 */
package cn.jaldavel.android.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;

public class PhoneCodeActivityTest extends AppTestBase {

	/**
	 * Opens the screen with type 0, the extra LoginActivity's phone sign-up link passes.
	 */
	private static PhoneCodeActivity open() {
		return start(PhoneCodeActivity.class, new Intent().putExtra("type", 0));
	}

	@Test
	public void sendsTheSmsCodeAndChecksItBeforeTheNextStep() {
		String phone = newPhone();
		PhoneCodeActivity screen = open();
		type(screen, R.id.et_phonecode_num, phone);
		click(screen, R.id.tv_phonecode_code);
		waitForToast("验证码发送成功，请稍候查询短信。");
		// After a successful send the code button shows a resend countdown and is disabled.
		waitUntil(() -> ((TextView) screen.findViewById(R.id.tv_phonecode_code)).getText().toString().startsWith("重新发送("));
		assertFalse(screen.findViewById(R.id.tv_phonecode_code).isEnabled());
		Map<String, Object> code = server.store.table("smscode").get(phone);
		assertEquals(0, code.get("type"));
		type(screen, R.id.et_phonecode_code, (String) code.get("code"));
		click(screen, R.id.btn_phonecode_next);
		Intent next = waitForStart(screen);
		assertEquals(PhoneSignUpActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(phone, next.getStringExtra("phonenum"));
		// The next screen receives the number and a signature that the server recorded in its
		// "signature" table.
		assertNotNull(server.store.table("signature").get(next.getStringExtra("signature")));
	}

	@Test
	public void checksAgreementPhoneAndCode() throws Exception {
		String used = newPhone();
		signUp(used, "赵云", "secret1", null);
		PhoneCodeActivity screen = open();
		// The agreement row starts agreed, so this first click clears it and the second click
		// restores it.
		click(screen, R.id.rl_phonecode_protecol);
		click(screen, R.id.tv_phonecode_code);
		waitForToast("您还未同意注册协议。");
		click(screen, R.id.rl_phonecode_protecol);
		click(screen, R.id.tv_phonecode_code);
		waitForToast("手机号不能为空。");
		// A seven-digit number fails the format check.
		type(screen, R.id.et_phonecode_num, "1390000");
		click(screen, R.id.tv_phonecode_code);
		waitForToast("手机号格式不正确。");
		type(screen, R.id.et_phonecode_num, used);
		click(screen, R.id.tv_phonecode_code);
		waitForToast("该手机号已注册。");
		String phone = newPhone();
		// The code is requested by a direct server call, so the screen's own send button is never
		// used for this number.
		call("phonecode.ashx", "phonenum", phone, "type", "0");
		type(screen, R.id.et_phonecode_num, phone);
		click(screen, R.id.btn_phonecode_next);
		waitForToast("验证码不能为空。");
		// Picks a code sure to differ from the stored one: "111111" if the stored code is
		// "000000", otherwise "000000".
		type(screen, R.id.et_phonecode_code, "000000".equals(server.store.table("smscode").get(phone).get("code")) ? "111111" : "000000");
		click(screen, R.id.btn_phonecode_next);
		waitForToast("验证码不正确。");
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}
}
