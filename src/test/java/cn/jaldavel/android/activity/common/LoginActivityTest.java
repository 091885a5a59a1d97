/*
 * Robolectric tests of the sign-in screen. Most start LoginActivity through the AppTestBase
 * helpers, drive its fields and links, then check the toast shown or the intent started. Accounts
 * come from signUp on a fresh number from newPhone, so no two tests share a user.
 */
package cn.jaldavel.android.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;

public class LoginActivityTest extends AppTestBase {

	@Test
	public void opensWithTheSignInFormAndTheSavedUserName() {
		// commit writes synchronously, so the saved user name is already in the "JaldaVel_Android"
		// preferences when start creates the activity, and the activity must fill the user-name
		// field from it.
		RuntimeEnvironment.getApplication().getSharedPreferences("JaldaVel_Android", Context.MODE_PRIVATE)
				.edit().putString("username", "13900000099").commit();
		LoginActivity login = start(LoginActivity.class);
		assertEquals("13900000099", ((EditText) login.findViewById(R.id.et_login_username)).getText().toString());
		assertNotNull(login.findViewById(R.id.et_login_password));
		assertNotNull(login.findViewById(R.id.btn_login));
	}

	@Test
	public void emptyUserNameShowsTheModelsMessage() {
		LoginActivity login = start(LoginActivity.class);
		// An empty name next to a valid password leaves the user-name rule as the only one that
		// fails.
		type(login, R.id.et_login_username, "");
		type(login, R.id.et_login_password, "secret1");
		click(login, R.id.btn_login);
		waitForToast("用户名不能为空。");
	}

	@Test
	public void emptyOrWrongPasswordIsRefused() throws Exception {
		String phone = newPhone();
		signUp(phone, "李四", "secret1", "测试企业");
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.et_login_username, phone);
		// The first click has no password at all, so only the empty-password message can appear;
		// the second attempt then uses a password other than the signed-up "secret1".
		click(login, R.id.btn_login);
		waitForToast("密码不能为空。");
		type(login, R.id.et_login_password, "secret2");
		click(login, R.id.btn_login);
		waitForToast("用户名或密码错误。");
		// A refused sign-in must start no screen and must leave the button enabled for another
		// try.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(true, login.findViewById(R.id.btn_login).isEnabled());
	}

	@Test
	public void linksOpenPasswordRecoveryAndBothSignUps() {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.tv_login_forgetpassword);
		assertEquals(ForgetPasswordActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		click(login, R.id.tv_login_signup);
		assertEquals(SignupActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		click(login, R.id.tv_login_phonesignup);
		Intent phone = shadowOf(login).getNextStartedActivity();
		assertEquals(PhoneCodeActivity.class.getName(), phone.getComponent().getClassName());
		// Phone sign-up passes type 0, the same extra PhoneCodeActivityTest opens that screen
		// with.
		assertEquals(0, phone.getIntExtra("type", -1));
	}

	@Test
	public void signsInToTheMainScreen() throws Exception {
		String phone = newPhone();
		signUp(phone, "张三", "secret1", "测试企业");
		signIn(phone, "secret1");
	}
}
