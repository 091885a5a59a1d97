/*
 * Each test signs in, starts ActivateActivity directly with an activatetype extra through open(),
 * types into its fields and checks both toasts and the fake server's user row. The visibility
 * asserts show type 2 hiding the phone section and type 0 hiding the email section. user.get(...)
 * reads the live server row returned by signUp, while User.getInstance() shows the app's own copy,
 * so both sides are checked.
 */
package cn.jaldavel.android.activity.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.GlobalUtil;

/** F5: setting a user name, verifying an email and verifying a phone. */
public class ActivateActivityTest extends AppTestBase {

	private static ActivateActivity open(int type) {
		return start(ActivateActivity.class, new Intent().putExtra("activatetype", type));
	}

	@Test
	public void aValidUserNameIsSetAndSignsIn() throws Exception {
		String phone = newPhone();
		Map<String, Object> user = signUp(phone, "李雷", "secret1", "我的企业");
		signIn(phone, "secret1");
		ActivateActivity screen = open(2);
		assertEquals(View.GONE, screen.findViewById(R.id.ll_activate_phone).getVisibility());
		// The user-name form reuses the email input; "1lilei" is rejected because it starts with a
		// digit, and the server row keeps its empty user name.
		type(screen, R.id.et_activate_email, "1lilei");
		click(screen, R.id.btn_activate_activate);
		waitForToast("用户名不合法，只能包含字母、数字下划线，且只能以字母开头，字母或数字结尾，长度为6-18位。");
		assertEquals("", user.get("username"));

		type(screen, R.id.et_activate_email, "li_lei2");
		click(screen, R.id.btn_activate_activate);
		waitUntil(screen::isFinishing);
		assertEquals("li_lei2", user.get("username"));
		assertEquals("li_lei2", User.getInstance().getUsername());
		// Signing in with the new name checks that it works as a login, not only as a stored
		// label.
		signIn("li_lei2", "secret1");
	}

	@Test
	public void anEmailIsVerifiedThroughTheMailedLink() throws Exception {
		String phone = newPhone();
		Map<String, Object> user = signUp(phone, "韩梅梅", "secret1", "我的企业");
		signIn(phone, "secret1");
		ActivateActivity screen = open(1);
		type(screen, R.id.et_activate_email, "hanmeimei@");
		click(screen, R.id.btn_activate_activate);
		waitForToast("邮箱格式不正确。");

		type(screen, R.id.et_activate_email, "hanmeimei@example.com");
		click(screen, R.id.btn_activate_activate);
		waitForToast("发送激活邮件成功，请在24小时内激活邮箱。");
		waitUntil(screen::isFinishing);
		assertEquals("hanmeimei@example.com", user.get("email"));
		// The address is stored at once but stays unverified, emailisuse 0, until the mailed code
		// is used.
		assertEquals(0, user.get("emailisuse"));
		// The test follows the mailed link by sending each activation row's id as the code.
		for (Map<String, Object> link : server.store.table("activation").values())
			call("appapi/activate.ashx", "code", (String) link.get("id"));
		assertEquals(1, user.get("emailisuse"));
	}

	@Test
	public void aPhoneIsVerifiedWithTheTextedCode() throws Exception {
		Map<String, Object> colleague = signUp(newPhone(), "同事", "secret1", "我的企业");
		// an account made by email has no phone
		call("v2/signupbyemail", "email", "lucy@example.com", "emailtype", "1");
		// Activating the email signup also sets the name and the MD5 of the password, which lets
		// the later sign-in with secret1 succeed.
		for (Map<String, Object> link : server.store.table("activation").values())
			call("appapi/activate.ashx", "code", (String) link.get("id"), "name", "露西", "password",
					GlobalUtil.getMD5("secret1"));
		Map<String, Object> user = null;
		for (Map<String, Object> u : server.store.table("user").values())
			if ("lucy@example.com".equals(u.get("email")))
				user = u;
		// The email account's row gets the colleague's eid, placing it in that enterprise before
		// signing in.
		user.put("eid", colleague.get("eid"));
		signIn("lucy@example.com", "secret1");
		ActivateActivity screen = open(0);
		assertEquals(View.GONE, screen.findViewById(R.id.ll_activate_email).getVisibility());

		String phone = newPhone();
		type(screen, R.id.et_activate_phonenum, phone);
		click(screen, R.id.tv_activate_code);
		waitForToast("验证码发送成功，请稍候查询短信。");
		// After a send the code button turns into a 重新发送( countdown, which marks that the request
		// finished.
		waitUntil(() -> ((TextView) screen.findViewById(R.id.tv_activate_code)).getText().toString().startsWith("重新发送("));
		// The fake server keeps the texted code in the smscode table keyed by phone number.
		String code = (String) server.store.table("smscode").get(phone).get("code");
		click(screen, R.id.btn_activate_activate);
		waitForToast("验证码不能为空。");
		// Picks a code sure to differ from the real one: 111111 if the real code is 000000,
		// otherwise 000000.
		type(screen, R.id.et_activate_code, code.equals("000000") ? "111111" : "000000");
		click(screen, R.id.btn_activate_activate);
		waitForToast("验证码不正确。");
		assertFalse(screen.isFinishing());
		// A wrong code leaves the form open and the phone unverified on the server.
		assertEquals(0, user.get("phoneisuse"));

		type(screen, R.id.et_activate_code, code);
		click(screen, R.id.btn_activate_activate);
		waitUntil(screen::isFinishing);
		assertEquals(phone, user.get("phonenum"));
		assertEquals(1, user.get("phoneisuse"));
		assertEquals(1, User.getInstance().getPhoneisuse());
	}
}
