/*
 * Robolectric tests of email sign-up. The screen checks the agreement and the address, and the
 * test server records an unactivated user along with an activation entry. A dialog then tells the
 * user to follow the emailed link. userByEmail scans the store's "user" table and returns null
 * when no row has the address.
 */
package cn.jaldavel.android.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.util.Map;

import org.junit.Test;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;

public class SignupActivityTest extends AppTestBase {

	private static Map<String, Object> userByEmail(String email) {
		for (Map<String, Object> u : server.store.table("user").values()) {
			if (email.equals(u.get("email"))) {
				return u;
			}
		}
		return null;
	}

	@Test
	public void signsUpByEmailAndTheServerMailsTheActivationLink() {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.tv_login_signup);
		// The signup screen starts from the intent the login link produced, so it gets whatever
		// extras that link sets.
		SignupActivity signup = start(SignupActivity.class, shadowOf(login).getNextStartedActivity());
		// This radio choice is what the server records as emailtype 1.
		click(signup, R.id.rb_signup_p);
		type(signup, R.id.et_signup_eamil, "zhou@mail.example");
		click(signup, R.id.btn_signup);
		AlertDialog dialog = waitForDialog();
		assertEquals("请在24小时内点击邮件中的链接继续完成注册，邮件已发送至您的邮箱：zhou@mail.example", shadowOf(dialog).getMessage());
		Map<String, Object> user = userByEmail("zhou@mail.example");
		assertEquals(false, user.get("activated"));
		assertEquals(1, user.get("emailtype"));
		assertTrue(server.store.table("activation").values().stream().anyMatch(a -> user.get("id").equals(a.get("userid"))));
		// Confirming the dialog and then draining the main looper lets the screen finish.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(signup.isFinishing());
	}

	@Test
	public void checksTheAgreementAndTheAddress() throws Exception {
		// The address is registered and activated by direct server calls, using the activation
		// row's id as the code, so the screen's last check meets an existing account.
		call("v2/signupbyemail", "email", "used@corp.example", "emailtype", "0");
		String code = server.store.table("activation").values().stream()
				.filter(a -> "used@corp.example".equals(a.get("email"))).findFirst().get().get("id").toString();
		call("appapi/activate.ashx", "code", code, "name", "王芳", "password", "secret1");
		SignupActivity signup = start(SignupActivity.class);
		type(signup, R.id.et_signup_eamil, "new@corp.example");
		// The agreement starts accepted; this click unticks it, and the later click ticks it again
		// before the address is checked.
		click(signup, R.id.rl_signup_protecol);
		click(signup, R.id.btn_signup);
		waitForToast("请您阅读并同意 注册协议。");
		click(signup, R.id.rl_signup_protecol);
		type(signup, R.id.et_signup_eamil, "");
		click(signup, R.id.btn_signup);
		waitForToast("邮箱不能为空。");
		type(signup, R.id.et_signup_eamil, "new-at-corp.example");
		click(signup, R.id.btn_signup);
		waitForToast("邮箱格式不正确。");
		type(signup, R.id.et_signup_eamil, "used@corp.example");
		click(signup, R.id.btn_signup);
		waitForToast("该邮箱已注册。");
	}

	@Test
	public void linksToPhoneSignUpAndTheAgreement() {
		SignupActivity signup = start(SignupActivity.class);
		click(signup, R.id.tv_signup_protecol);
		Intent agreement = shadowOf(signup).getNextStartedActivity();
		// The agreement screen starts from the intent the link produced, and its text must begin
		// with the agreement title.
		SignupProtecolActivity protecol = start(SignupProtecolActivity.class, agreement);
		assertTrue(((android.widget.TextView) protecol.findViewById(R.id.tv_singupprotecol_content)).getText().toString()
				.startsWith("注册协议"));
		click(signup, R.id.tv_singup_phone);
		assertEquals(PhoneCodeActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
		// Following the phone sign-up link must also finish this screen.
		assertTrue(signup.isFinishing());
	}
}
