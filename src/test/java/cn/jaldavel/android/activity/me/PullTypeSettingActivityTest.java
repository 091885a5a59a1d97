/*
 * Checks the screen for which message kinds the poll counts. A stored '#'-joined list of codes
 * ticks the matching boxes on open. Saving writes the codes of the ticked boxes back in ascending
 * order, or an empty string when none is ticked, and finishes the screen.
 */
package cn.jaldavel.android.activity.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.util.SettingUtils;

/** F7: which kinds of message the poll counts. */
public class PullTypeSettingActivityTest extends AppTestBase {

	@Test
	public void chosenKindsAreSavedAsTheirCodes() throws Exception {
		String phone = newPhone();
		signUp(phone, "郑一", "secret1", "我的企业");
		signIn(phone, "secret1");
		// the first poll stores every kind
		SettingUtils.set(RuntimeEnvironment.getApplication(), PullTypeSettingActivity.getPullTypeKey(), "0#1#2#3#4#5#6#7#8#9#10#11");
		PullTypeSettingActivity screen = start(PullTypeSettingActivity.class);
		// Ten boxes stand against the twelve codes stored above; every one of them must show
		// ticked.
		int[] boxes = { R.id.cb_more_pullset_at, R.id.cb_more_pullset_reply, R.id.cb_more_pullset_work,
				R.id.cb_more_pullset_team, R.id.cb_more_pullset_event, R.id.cb_more_pullset_system,
				R.id.cb_more_pullset_fans, R.id.cb_more_pullset_apply, R.id.cb_more_pullset_ccapply,
				R.id.cb_more_pullset_applyresult };
		for (int id : boxes)
			assertTrue(((CheckBox) screen.findViewById(id)).isChecked());

		// After these five are unticked, five boxes remain ticked, and they save as the five codes
		// 0, 6, 7, 9 and 11.
		for (int id : new int[] { R.id.cb_more_pullset_reply, R.id.cb_more_pullset_work, R.id.cb_more_pullset_team,
				R.id.cb_more_pullset_fans, R.id.cb_more_pullset_ccapply })
			((CheckBox) screen.findViewById(id)).setChecked(false);
		click(screen, R.id.tv_more_pullset_save);
		assertTrue(screen.isFinishing());
		assertEquals("0#6#7#9#11", SettingUtils.get(screen, PullTypeSettingActivity.getPullTypeKey(), ""));

		PullTypeSettingActivity again = start(PullTypeSettingActivity.class);
		assertTrue(((CheckBox) again.findViewById(R.id.cb_more_pullset_event)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.cb_more_pullset_reply)).isChecked());
		for (int id : boxes)
			((CheckBox) again.findViewById(id)).setChecked(false);
		click(again, R.id.tv_more_pullset_save);
		// The "?" default tells a stored empty string apart from a missing key.
		assertEquals("", SettingUtils.get(again, PullTypeSettingActivity.getPullTypeKey(), "?"));
	}
}
