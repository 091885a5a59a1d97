/*
 * Drives the project creation screen under Robolectric. A signed-in user opens it from the project
 * list, trips each form check in turn by saving and waiting for its toast, then saves a valid
 * form. The test reads the stored project straight from the server's project table to check the
 * saved fields and the hand-off intent to TeamGroupDataActivity. Finally it checks that the list
 * picks up the new project. The pick helper works through the date dialog, so it can only run once
 * the form screen has started.
 */
package cn.jaldavel.android.activity.friend.project;

import static cn.jaldavel.android.activity.friend.project.ProjectListActivityTest.projectNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.friend.TeamGroupDataActivity;

public class ProjectAddActivityTest extends AppTestBase {

	/** Taps a date row and picks that day (days from today) in the dialog. */
	private static void pick(ProjectAddActivity screen, int row, int days) {
		// The row click opens the date dialog, which getLatestAlertDialog then returns. The
		// calendar fields are passed through unchanged, since Calendar.MONTH and DatePicker both
		// count months from zero.
		click(screen, row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the positive button posted, so the chosen date is on
		// the form before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each check is seen only through its toast, so this blocks until that exact text appears.
	 */
	private static void save(ProjectAddActivity screen, String toast) {
		click(screen, R.id.tv_project_createnew_ok);
		waitForToast(toast);
	}

	@Test
	public void createsAProjectAfterTheFormsChecksAndListsIt() throws Exception {
		String alice = newPhone();
		Map<String, Object> a = signUp(alice, "Alice", "secret1", "Project Add Co");
		signIn(alice, "secret1");
		ProjectListActivity list = start(ProjectListActivity.class);
		// The no-data text being set shows the list's first load has finished before the add
		// screen is opened.
		waitUntil(() -> !((TextView) list.findViewById(R.id.tv_project_list_nodata)).getText().toString().isEmpty());

		click(list, R.id.iv_project_list_add);
		ProjectAddActivity screen = start(ProjectAddActivity.class, shadowOf(list).getNextStartedActivity());
		save(screen, "项目名称不能为空");
		// Sixteen characters, one over the 15-character name limit.
		type(screen, R.id.et_project_createnew_projectname, "一二三四五六七八九十一二三四五六");
		save(screen, "项目名称长度不能超过15个字。");
		type(screen, R.id.et_project_createnew_projectname, "登月计划");
		// Forty-one characters, one over the 40-character description limit.
		type(screen, R.id.et_project_createnew_projecttarget, "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一");
		save(screen, "项目描述长度不能超过40个字。");
		type(screen, R.id.et_project_createnew_projecttarget, "把人送上月球");
		// One day back fails because the start date stays at today, as the stored start checked
		// below shows.
		pick(screen, R.id.tv_project_createnew_end, -1);
		save(screen, "项目结束日期不能小于开始日期");
		pick(screen, R.id.tv_project_createnew_end, 30);
		// A reminder before now is refused; two days ahead passes and falls inside the 30-day
		// span.
		pick(screen, R.id.tv_project_createnew_notify, -1);
		save(screen, "提醒时间不能小于当前时间");
		pick(screen, R.id.tv_project_createnew_notify, 2);
		click(screen, R.id.rb_project_createnew_private);
		// None of the refused saves reached the server, so the project table is still empty.
		assertTrue(server.store.table("project").isEmpty());

		save(screen, "保存成功");
		Intent next = waitForStart(screen);
		assertEquals(TeamGroupDataActivity.class.getName(), next.getComponent().getClassName());
		Map<String, Object> p = server.store.table("project").values().iterator().next();
		assertEquals(UUID.fromString((String) p.get("id")), next.getSerializableExtra("teamgroupid"));
		assertEquals("登月计划", next.getStringExtra("teamgroupname"));
		assertEquals("把人送上月球", p.get("des"));
		// Clicking the private radio stores ispublic as 1.
		assertEquals(1, p.get("ispublic"));
		SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
		Calendar c = Calendar.getInstance();
		assertEquals(day.format(c.getTime()) + " 00:00:00", p.get("start"));
		c.add(Calendar.DAY_OF_MONTH, 30);
		assertEquals(day.format(c.getTime()) + " 23:59:59", p.get("end"));
		// Moving 30 days forward and then 28 back leaves today plus 2, which is the reminder day
		// picked above; only the date prefix is compared.
		c.add(Calendar.DAY_OF_MONTH, -28);
		assertTrue(((Map<?, ?>) p.get("reminds")).get(a.get("id")).toString().startsWith(day.format(c.getTime())));
		assertTrue(screen.isFinishing());

		ListView rows = (ListView) list.findViewById(R.id.rlv_project_list);
		// The list reloads after the form closes, and the no-data text is then hidden.
		waitUntil(() -> rows.getAdapter() != null && projectNames(rows).contains("登月计划"));
		assertEquals(View.GONE, list.findViewById(R.id.tv_project_list_nodata).getVisibility());
	}
}
