/*
 * Covers the forgotten-password screen for both ways of proving ownership. An SMS code leads to
 * the reset screen, and an email address makes the server record a reset signature. The third test
 * walks the input checks in order: empty phone, unregistered phone, malformed address and
 * unregistered address.
 */
package cn.jaldavel.android.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;

public class ForgetPasswordActivityTest extends AppTestBase {

	@Test
	public void anSmsCodeLeadsToTheResetScreen() throws Exception {
		String phone = newPhone();
		signUp(phone, "韩一", "secret1", null);
		ForgetPasswordActivity screen = start(ForgetPasswordActivity.class);
		type(screen, R.id.et_forgetpassword_phonenum, phone);
		click(screen, R.id.tv_forgetpassword_code);
		waitForToast("验证码发送成功，请稍候查询短信。");
		// The code request is stored under the phone number with type 1, and the raw stored code
		// is then typed in.
		assertEquals(1, server.store.table("smscode").get(phone).get("type"));
		type(screen, R.id.et_forgetpassword_code, (String) server.store.table("smscode").get(phone).get("code"));
		click(screen, R.id.btn_forgetpassword_submit);
		Intent next = waitForStart(screen);
		assertEquals(ResetPasswordActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(phone, next.getStringExtra("phonenum"));
		// The signature handed to the reset screen must exist in the server's signature table.
		assertNotNull(server.store.table("signature").get(next.getStringExtra("signature")));
	}

	@Test
	public void byEmailTheServerMailsAResetLink() throws Exception {
		// Signing up the address first makes it registered, so the email path can succeed.
		call("v2/signupbyemail", "email", "yang@corp.example", "emailtype", "0");
		ForgetPasswordActivity screen = start(ForgetPasswordActivity.class);
		// Choosing email shows the email block and hides the phone block.
		click(screen, R.id.rb_forgetpassword_email);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_forgetpassword_email).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.ll_forgetpassword_phone).getVisibility());
		type(screen, R.id.et_forgetpassword_email, "yang@corp.example");
		click(screen, R.id.btn_forgetpassword_submit);
		waitForToast("操作成功");
		// On success the screen finishes itself and a signature row for the address is stored.
		assertTrue(screen.isFinishing());
		assertTrue(server.store.table("signature").values().stream().anyMatch(s -> "yang@corp.example".equals(s.get("email"))));
	}

	@Test
	public void checksThePhoneAndTheAddress() {
		ForgetPasswordActivity screen = start(ForgetPasswordActivity.class);
		click(screen, R.id.tv_forgetpassword_code);
		waitForToast("手机号为空");
		type(screen, R.id.et_forgetpassword_phonenum, newPhone());
		click(screen, R.id.tv_forgetpassword_code);
		waitForToast("该手机号未注册。");
		click(screen, R.id.rb_forgetpassword_email);
		// An address without an @ is rejected as badly formatted.
		type(screen, R.id.et_forgetpassword_email, "yang.corp.example");
		click(screen, R.id.btn_forgetpassword_submit);
		waitForToast("邮箱格式不正确。");
		type(screen, R.id.et_forgetpassword_email, "nobody@corp.example");
		click(screen, R.id.btn_forgetpassword_submit);
		waitForToast("该邮箱未注册。");
	}
}
