/*
 * Checks the system screen without signing in. Its version row must show "2.6.0", and its rate row
 * must start an ACTION_VIEW market link for the app's package. The about row starts
 * AboutUsActivity, which shows the same version and whose back icon finishes it.
 */
package cn.jaldavel.android.activity.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;

/** F8: the system screen's rows (the update check itself is in BaseActivityTest). */
public class SystemActivityTest extends AppTestBase {

	@Test
	public void showsTheVersionOpensTheMarketAndAboutUs() {
		SystemActivity screen = start(SystemActivity.class);
		assertEquals("检查新版本(当前版本2.6.0)",
				((TextView) screen.findViewById(R.id.tv_settings_version)).getText().toString());

		click(screen, R.id.rl_settings_mark);
		Intent market = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=cn.jaldavel.android", market.getDataString());

		click(screen, R.id.rl_settings_aboutus);
		Intent about = shadowOf(screen).getNextStartedActivity();
		assertEquals(AboutUsActivity.class.getName(), about.getComponent().getClassName());
		// The about page is started with the captured intent, as the system screen sent it.
		AboutUsActivity page = start(AboutUsActivity.class, about);
		assertEquals("企业协作 当前版本2.6.0",
				((TextView) page.findViewById(R.id.tv_aboutus_version)).getText().toString());
		click(page, R.id.iv_aboutus_back);
		assertEquals(true, page.isFinishing());
	}
}
