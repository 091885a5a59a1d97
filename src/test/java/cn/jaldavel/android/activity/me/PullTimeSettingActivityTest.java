/*
 * Checks the do-not-disturb list, whose last row is always "添加时间段". Tapping that row opens a
 * dialog with start and end TimePickers and adds a period. Tapping an existing period edits it in
 * place, and equal start and end are refused with a toast. A row's delete icon removes it, and
 * saving stores the periods comma-joined under getPullTimeKey.
 */
package cn.jaldavel.android.activity.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.util.SettingUtils;

/** F7: the do-not-disturb periods. */
public class PullTimeSettingActivityTest extends AppTestBase {

	/** Taps a row and answers the time dialog; start or end null keeps the dialog's value. */
	private static void pick(ListView list, int row, Integer startHour, Integer endHour, int endMinute) {
		// Clicking a row of either kind opens the same AlertDialog with the two pickers.
		shadowOf(list).performItemClick(row);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (startHour != null)
			((TimePicker) dialog.findViewById(R.id.tp_pulltime_start)).setCurrentHour(startHour);
		TimePicker end = (TimePicker) dialog.findViewById(R.id.tp_pulltime_end);
		if (endHour != null)
			end.setCurrentHour(endHour);
		// Only the end minute is set, so the start minute keeps the dialog's value, which is 00 in
		// every row checked here.
		end.setCurrentMinute(endMinute);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> true);
	}

	private static String rows(ListView list) {
		StringBuilder text = new StringBuilder();
		for (int k = 0; k < list.getAdapter().getCount(); k++)
			text.append(k == 0 ? "" : "|").append(list.getAdapter().getItem(k));
		return text.toString();
	}

	@Test
	public void periodsAreAddedEditedDeletedAndSaved() throws Exception {
		String phone = newPhone();
		signUp(phone, "冯二", "secret1", "我的企业");
		signIn(phone, "secret1");
		PullTimeSettingActivity screen = start(PullTimeSettingActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.lv_more_pullset_times);
		assertEquals("添加时间段", rows(list));

		// Picking the add row with nulls keeps the dialog's defaults, which produce the period
		// 18:00-08:00.
		pick(list, 0, null, null, 0); // the new period's defaults
		// Row 1 is now the add row; the new 12:00-13:30 is listed ahead of 18:00-08:00, ordered by
		// start time.
		pick(list, 1, 12, 13, 30);
		assertEquals("12:00-13:30|18:00-08:00|添加时间段", rows(list));
		pick(list, 1, 22, 7, 5); // edit in place
		assertEquals("12:00-13:30|22:00-07:05|添加时间段", rows(list));
		// Row 2 is the add row again; 09:00-09:00 is refused with a toast and the list stays as it
		// was.
		pick(list, 2, 9, 9, 0); // start equal to end
		assertEquals("起止时间相同，如您不需要推送新消息，请在设置中关闭即可。", ShadowToast.getTextOfLatestToast());
		assertEquals("12:00-13:30|22:00-07:05|添加时间段", rows(list));

		click(screen, R.id.tv_more_pulltimeset_save);
		// The saved text leaves out the add row and joins the periods with commas.
		assertEquals("12:00-13:30,22:00-07:05", SettingUtils.get(screen, PullTimeSettingActivity.getPullTimeKey(), ""));

		PullTimeSettingActivity again = start(PullTimeSettingActivity.class);
		ListView shown = (ListView) again.findViewById(R.id.lv_more_pullset_times);
		assertEquals("12:00-13:30|22:00-07:05|添加时间段", rows(shown));
		// getView builds row 0 fresh, and clicking its delete icon removes 12:00-13:30 from the
		// list shown.
		shown.getAdapter().getView(0, null, shown).findViewById(R.id.iv_pulltype_delete).performClick();
		assertEquals("22:00-07:05|添加时间段", rows((ListView) again.findViewById(R.id.lv_more_pullset_times)));
		click(again, R.id.tv_more_pulltimeset_save);
		assertEquals("22:00-07:05", SettingUtils.get(again, PullTimeSettingActivity.getPullTimeKey(), ""));
	}
}
