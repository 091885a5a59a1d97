/*
 * Walks the detail editor the way a user reaches it, from the me tab through the profile, fills
 * every field and checks the values in the server's user row, the app's User singleton and the me
 * tab. A table-driven test feeds one bad value per field, checks the toast and that saving stays
 * possible, then restores the field. The last test ends the session on the server before saving,
 * then clears the User singleton to check that the signed-in user comes back from local storage.
 */
package cn.jaldavel.android.activity.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.model.User;

/** F2: editing my details, and the model's length checks. */
public class DetailSetActivityTest extends AppTestBase {

	private static String repeat(int n) {
		// Builds n copies of 字 by replacing the NUL chars of a zero-filled array, e.g. repeat(3)
		// is 字字字; the limits below count chars.
		return new String(new char[n]).replace('\0', '字');
	}

	@Test
	public void savedDetailsReachTheServerAndTheMeTab() throws Exception {
		String phone = newPhone();
		Map<String, Object> user = signUp(phone, "赵六", "secret1", "我的企业");
		signIn(phone, "secret1");
		Activity me = openTab(R.id.rb_main_me, "me");
		click(me, R.id.ll_settings_userinfo);
		UserActivity profile = start(UserActivity.class, shadowOf(me).getNextStartedActivity());
		click(profile, R.id.rl_me_user_detail);
		DetailSetActivity screen = start(DetailSetActivity.class, shadowOf(profile).getNextStartedActivity());
		assertEquals("赵六", ((TextView) screen.findViewById(R.id.et_detailset_name)).getText().toString());

		type(screen, R.id.et_detailset_name, "赵六一");
		type(screen, R.id.et_detailset_department, "研发部");
		type(screen, R.id.et_detailset_position, "工程师");
		click(screen, R.id.rb_detailset_sex_w);
		// The sex buttons are exclusive, so choosing female unchecks male.
		assertFalse(((RadioButton) screen.findViewById(R.id.rb_detailset_sex_m)).isChecked());
		click(screen, R.id.tv_detailset_birthday);
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(1990, 2, 5);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> true);
		assertEquals("1990-03-05", ((TextView) screen.findViewById(R.id.tv_detailset_birthday)).getText().toString());
		type(screen, R.id.et_detailset_phonenum, "010-62345678");
		type(screen, R.id.et_detailset_address, "北京市海淀区");
		type(screen, R.id.et_detailset_qq, "10001");
		type(screen, R.id.et_detailset_aboutme, "喜欢爬山");
		click(screen, R.id.tv_detailset_save);
		waitUntil(screen::isFinishing);

		assertEquals("赵六一", user.get("name"));
		assertEquals("研发部", user.get("department"));
		assertEquals("工程师", user.get("position"));
		// Choosing the female button is stored on the server as sex true.
		assertEquals(true, user.get("sex"));
		assertEquals("1990-03-05", user.get("birthday"));
		assertEquals("010-62345678", user.get("phone"));
		assertEquals("北京市海淀区", user.get("addr"));
		assertEquals("10001", user.get("qq"));
		assertEquals("喜欢爬山", user.get("des"));
		assertEquals("赵六一", User.getInstance().getName());
		// The me tab opened earlier already shows the new name without being reopened.
		assertEquals("赵六一", ((TextView) me.findViewById(R.id.tv_settings_name)).getText().toString());

		// opened again, the form shows what was saved
		DetailSetActivity again = start(DetailSetActivity.class);
		assertTrue(((RadioButton) again.findViewById(R.id.rb_detailset_sex_w)).isChecked());
		assertEquals("1990-03-05", ((TextView) again.findViewById(R.id.tv_detailset_birthday)).getText().toString());
	}

	@Test
	public void lengthChecksStopTheSave() throws Exception {
		String phone = newPhone();
		Map<String, Object> user = signUp(phone, "赵六", "secret1", "我的企业");
		signIn(phone, "secret1");
		DetailSetActivity screen = start(DetailSetActivity.class);
		// Field ids are stored as strings so each case fits one String[] row, then parsed back
		// below. The expected messages show names are trimmed before checking: three spaces count
		// as empty and " 赵 " as length 1.
		String[][] cases = {
				{ "" + R.id.et_detailset_name, "   ", "姓名不能为空。" },
				{ "" + R.id.et_detailset_name, " 赵 ", "姓名长度不能小于2。" },
				{ "" + R.id.et_detailset_name, repeat(51), "姓名长度不能超过50。" },
				{ "" + R.id.et_detailset_department, repeat(51), "部门长度不能超过50。" },
				{ "" + R.id.et_detailset_position, repeat(201), "职务长度不能超过200。" },
				{ "" + R.id.et_detailset_phonenum, repeat(51), "座机长度不能超过50。" },
				{ "" + R.id.et_detailset_address, repeat(501), "地址长度不能超过500。" },
				{ "" + R.id.et_detailset_qq, repeat(21), "QQ长度不能超过20。" },
				{ "" + R.id.et_detailset_aboutme, repeat(21), "关于我长度不能超过20。" } };
		for (String[] c : cases) {
			int field = Integer.parseInt(c[0]);
			// The current text is kept so the field can be restored and each case fails only on
			// its own field.
			String before = ((TextView) screen.findViewById(field)).getText().toString();
			type(screen, field, c[1]);
			click(screen, R.id.tv_detailset_save);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			// A failed check must leave the save button enabled so the user can retry.
			assertTrue(screen.findViewById(R.id.tv_detailset_save).isEnabled());
			type(screen, field, before);
		}
		// No failing case reached the server.
		assertEquals("赵六", user.get("name"));

		// at the limits the save goes through
		type(screen, R.id.et_detailset_name, repeat(50));
		type(screen, R.id.et_detailset_qq, "12345678901234567890");
		type(screen, R.id.et_detailset_aboutme, repeat(20));
		click(screen, R.id.tv_detailset_save);
		waitUntil(screen::isFinishing);
		assertEquals(repeat(50), user.get("name"));
		assertEquals(repeat(20), user.get("des"));
	}

	@Test
	public void savingAfterTheSessionEndedKeepsMeForTheNextStart() throws Exception {
		String phone = newPhone();
		signUp(phone, "钱七", "secret1", "我的企业");
		signIn(phone, "secret1");
		DetailSetActivity screen = start(DetailSetActivity.class);
		// Clearing the token table invalidates the session on the server, so the save gets the
		// authentication-failure toast.
		server.store.table("token").clear();
		type(screen, R.id.et_detailset_department, "市场部");
		click(screen, R.id.tv_detailset_save);
		waitForToast("登录认证失效，请重新登录。");
		// Lets the background work started by the failed save finish before the restart is
		// simulated.
		finishBackgroundWork();

		// the app starts again: the signed-in user is read back from the phone
		ReflectionHelpers.setStaticField(User.class, "user", null);
		// With the static user field nulled, getInstance rebuilds the user from what was saved on
		// the device, and the name survives the failed save.
		assertEquals("钱七", User.getInstance().getName());
	}
}
