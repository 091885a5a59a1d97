/*
 * Robolectric tests of the name and password step of phone sign-up. checkedPhone runs the server
 * side of the SMS step directly and builds the extras that step would pass. fill types the three
 * fields and submits them. Each test then checks either the new user row, the current User and the
 * saved user name, or the message shown for a rejected form.
 */
package cn.jaldavel.android.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.GlobalUtil;

public class PhoneSignUpActivityTest extends AppTestBase {

	/** The extras PhoneCodeActivity passes once the server has checked the SMS code. */
	private static Intent checkedPhone(String phone) throws Exception {
		// Requests the code with type 0, the same type PhoneCodeActivity is opened with.
		call("phonecode.ashx", "phonenum", phone, "type", "0");
		String code = (String) server.store.table("smscode").get(phone).get("code");
		// The code is sent as its MD5 hash, and the answer carries the signature in its data
		// field.
		String answer = call("validatephonecode.ashx", "phonenum", phone, "phonecode", GlobalUtil.getMD5(code));
		// Takes the text between "data":" (8 characters, hence + 8) and the last quote, so
		// {"data":"abc"} yields abc. This relies on data being the last string value in the
		// answer.
		String signature = answer.substring(answer.indexOf("\"data\":\"") + 8, answer.lastIndexOf('"'));
		return new Intent().putExtra("signature", signature).putExtra("phonenum", phone);
	}

	private static void fill(PhoneSignUpActivity screen, String name, String password, String confirm) {
		type(screen, R.id.et_phonesignup_name, name);
		type(screen, R.id.et_phonesignup_pw, password);
		type(screen, R.id.et_phonesignup_confirm, confirm);
		click(screen, R.id.btn_phonesignup_next);
	}

	@Test
	public void createsTheAccountThenAsksForAnEnterprise() throws Exception {
		String phone = newPhone();
		PhoneSignUpActivity screen = start(PhoneSignUpActivity.class, checkedPhone(phone));
		fill(screen, "孙七", "secret1", "secret1");
		Intent next = waitForStart(screen);
		assertEquals(PhoneSignUpJoinActivity.class.getName(), next.getComponent().getClassName());
		Map<String, Object> user = server.store.table("user").values().stream()
				.filter(u -> phone.equals(u.get("phonenum"))).findFirst().get();
		assertEquals("孙七", user.get("name"));
		assertEquals(GlobalUtil.getMD5("secret1"), user.get("password"));
		// Sign-up must also set the shared User instance to the new row's id and save the phone
		// number as the remembered user name.
		assertEquals(user.get("id"), User.getInstance().getId().toString());
		assertEquals(phone, RuntimeEnvironment.getApplication().getSharedPreferences("JaldaVel_Android", Context.MODE_PRIVATE)
				.getString("username", ""));
	}

	@Test
	public void checksNameAndPasswordsAndTheSignature() throws Exception {
		Intent checked = checkedPhone(newPhone());
		PhoneSignUpActivity screen = start(PhoneSignUpActivity.class, checked);
		// A one-character name, a five-character password and mismatched passwords each break a
		// separate rule, checked in turn.
		fill(screen, "孙", "secret1", "secret1");
		waitForToast("姓名不能少于2个字。");
		fill(screen, "孙七", "12345", "12345");
		waitForToast("密码长度不能小于6位或大于16位。");
		fill(screen, "孙七", "secret1", "secret2");
		waitForToast("确认密码和密码不一致。");
		PhoneSignUpActivity other = start(PhoneSignUpActivity.class,
				new Intent(checked).putExtra("signature", "0123456789abcdef0123456789abcdef"));
		fill(other, "孙七", "secret1", "secret1");
		waitForToast("验证信息无效，请重新获取验证码。");
		assertNull(shadowOf(other).getNextStartedActivity());
	}
}
