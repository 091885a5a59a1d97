/*
 * Robolectric tests of the tabbed main screen. Each test signs up users of one enterprise on the
 * test server, posts shares through callAs where the test needs them, signs in and starts
 * MainActivity. The tab screens are reached through its LocalActivityManager by the ids "work",
 * "friends", "applications" and "me". waitUntil polls until the feed and colleague lists have
 * loaded, and broadcasts to the screen's receivers are checked through the views they change.
 */
package cn.jaldavel.android.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.application.ApplicationActivity;
import cn.jaldavel.android.activity.application.SearchResultActivity;
import cn.jaldavel.android.activity.friend.FriendActivtiy;
import cn.jaldavel.android.activity.me.MeActivity;
import cn.jaldavel.android.activity.work.ChatActivity;
import cn.jaldavel.android.activity.work.EventAddActivity;
import cn.jaldavel.android.activity.work.ShareAddActivity;
import cn.jaldavel.android.activity.work.TaskAddActivity;
import cn.jaldavel.android.activity.work.TeamDiscussListActivity;
import cn.jaldavel.android.model.TeamDiscuss;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.service.PullDataService;
import cn.jaldavel.android.widget.RefreshListView;

public class MainActivityTest extends AppTestBase {

	/**
	 * Returns the class name of the next activity the screen started, and assumes one was started,
	 * since a null intent fails on getComponent.
	 */
	private static String started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void opensOnTheWorkFeedAndItsItemsOpenTheirDiscussion() throws Exception {
		String alice = newPhone(), bob = newPhone();
		Map<String, Object> a = signUp(alice, "Alice", "secret1", "协作测试公司");
		Map<String, Object> b = signUp(bob, "Bob", "secret1", "协作测试公司");
		call("v2/signin", "username", bob, "password", "secret1");
		callAs(b, "share/add.ashx", "text", "周会纪要", "ispublic", "0");
		signIn(alice, "secret1");
		callAs(a, "share/add.ashx", "text", "新版本已发布", "ispublic", "0");
		MainActivity main = start(MainActivity.class);
		// Starting the main screen must also start PullDataService.
		assertEquals(PullDataService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
		assertEquals("工作", text(main, R.id.tv_main_title));
		Activity work = main.getLocalActivityManager().getActivity("work");
		ListView list = (ListView) work.findViewById(R.id.rlv_teamdiscuss_list_data);
		// The counts imply four rows ahead of the shares and one after them: 4 + 2 shares + 1 = 7,
		// so the two shares sit at positions 4 and 5, newest first.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
		List<String> texts = new ArrayList<>();
		for (int i = 4; i <= 5; i++) {
			// Passing null as the convert view makes the adapter build a new row for each position
			// read.
			View row = list.getAdapter().getView(i, null, list);
			texts.add(((TextView) row.findViewById(R.id.tv_teamdiscuss_item_replycontent)).getText().toString());
		}
		assertEquals(List.of("Alice：新版本已发布", "Bob：周会纪要"), texts);
		assertEquals(View.GONE, main.findViewById(R.id.iv_main_loading).getVisibility());
		// Position 5 is Bob's earlier share; it must open the chat for that item's pid with
		// datatype 0, and the intent is read from the work tab, which is the screen that starts
		// it.
		list.performItemClick(null, 5, 0);
		Intent chat = shadowOf(work).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(((TeamDiscuss) list.getAdapter().getItem(5)).getPid(), chat.getSerializableExtra("teamdiscussid"));
		assertEquals(0, chat.getIntExtra("datatype", -1));
	}

	@Test
	public void theFeedLoadsMoreTwentyAtATime() throws Exception {
		String phone = newPhone();
		Map<String, Object> user = signUp(phone, "Alice", "secret1", "分页测试公司");
		signIn(phone, "secret1");
		for (int i = 1; i <= 21; i++) {
			callAs(user, "share/add.ashx", "text", "分享" + i, "ispublic", "0");
			// The short sleep keeps successive shares from getting the same timestamp, so their
			// newest-first order is fixed.
			Thread.sleep(2);
		}
		Activity work = start(MainActivity.class).getLocalActivityManager().getActivity("work");
		RefreshListView list = (RefreshListView) work.findViewById(R.id.rlv_teamdiscuss_list_data);
		// With four rows before the shares and one after, a first page of 20 shares gives 4 + 20 +
		// 1 = 25. The next page adds the one remaining share, giving 26, and index 24 then holds
		// the oldest share, "分享1".
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 25);
		loadMore(list);
		waitUntil(() -> list.getAdapter().getCount() == 26);
		assertEquals("分享1", ((TeamDiscuss) list.getAdapter().getItem(24)).getContent());
		loadMore(list);
		// A further page finds nothing left, so the list says so by toast and keeps its 26 rows.
		waitForToast("没有更多数据了");
		assertEquals(26, list.getAdapter().getCount());
	}

	@Test
	public void anEmptyFeedSaysWhatWillShowThere() throws Exception {
		String phone = newPhone();
		signUp(phone, "新人", "secret1", "空空如也公司");
		signIn(phone, "secret1");
		Activity work = start(MainActivity.class).getLocalActivityManager().getActivity("work");
		// An enterprise with no activity shows the no-data text instead of rows; the wait ends
		// once the load has made that text visible.
		waitUntil(() -> work.findViewById(R.id.tv_teamdiscuss_list_nodata).getVisibility() == View.VISIBLE);
		assertEquals("你的工作动态都会显示在这里，现在就试试为自己手头的工作创建一个任务，或为小组工作建立一个项目吧！",
				text(work, R.id.tv_teamdiscuss_list_nodata));
	}

	@Test
	public void theOtherTabsShowColleaguesApplicationsAndMe() throws Exception {
		String alice = newPhone();
		signUp(alice, "Alice", "secret1", "四个标签公司");
		signUp(newPhone(), "Bob", "secret1", "四个标签公司");
		signIn(alice, "secret1");
		MainActivity main = start(MainActivity.class);
		click(main, R.id.rb_main_friends);
		assertEquals("同事", text(main, R.id.tv_main_title));
		FriendActivtiy friends = (FriendActivtiy) main.getLocalActivityManager().getActivity("friends");
		ListView colleagues = (ListView) friends.findViewById(R.id.lv_friend_data);
		// The colleague list may hold items that are not User, so each item is type-checked before
		// its name is compared. The wait ends once Bob, the second member signed up, appears.
		waitUntil(() -> {
			ListAdapter shown = colleagues.getAdapter();
			for (int i = 0; shown != null && i < shown.getCount(); i++) {
				if (shown.getItem(i) instanceof User && "Bob".equals(((User) shown.getItem(i)).getName())) {
					return true;
				}
			}
			return false;
		});
		click(main, R.id.rb_main_applications);
		assertEquals("应用", text(main, R.id.tv_main_title));
		assertTrue(main.getLocalActivityManager().getActivity("applications") instanceof ApplicationActivity);
		click(main, R.id.rb_main_me);
		assertEquals("我", text(main, R.id.tv_main_title));
		MeActivity me = (MeActivity) main.getLocalActivityManager().getActivity("me");
		assertEquals("Alice", text(me, R.id.tv_settings_name));
		// Going back to the work tab must check its radio button and uncheck the others, as shown
		// here for the me tab.
		click(main, R.id.rb_main_work);
		assertTrue(main.getLocalActivityManager().getActivity("work") instanceof TeamDiscussListActivity);
		assertTrue(((android.widget.RadioButton) main.findViewById(R.id.rb_main_work)).isChecked());
		assertFalse(((android.widget.RadioButton) main.findViewById(R.id.rb_main_me)).isChecked());
	}

	@Test
	public void theAddMenuOpensTheCreateScreensAndSearch() throws Exception {
		String phone = newPhone();
		signUp(phone, "Alice", "secret1", "菜单测试公司");
		signIn(phone, "secret1");
		// The showmenu extra opens the add menu when the screen starts.
		MainActivity main = start(MainActivity.class, new Intent().putExtra("showmenu", true));
		View menu = main.findViewById(R.id.ll_main_menu);
		assertEquals(View.VISIBLE, menu.getVisibility());
		ListView items = (ListView) main.findViewById(R.id.lv_popwindow_add);
		String[] screens = { TaskAddActivity.class.getName(), EventAddActivity.class.getName(),
				ShareAddActivity.class.getName(), SearchResultActivity.class.getName() };
		for (int i = 0; i < screens.length; i++) {
			click(main, R.id.iv_main_add);
			// Trace: the menu starts open, so the first add click closes it (GONE) and a second
			// click reopens it. Every item click closes it again, so each later add click finds it
			// closed and opens it (VISIBLE). Items 0 to 3 open the task, event, share and search
			// screens, in that order.
			assertEquals(i == 0 ? View.GONE : View.VISIBLE, menu.getVisibility());
			if (i == 0) {
				click(main, R.id.iv_main_add);
			}
			items.performItemClick(null, i, 0);
			assertEquals(screens[i], started(main));
			assertEquals(View.GONE, menu.getVisibility());
		}
	}

	@Test
	public void itsReceiversShowUnreadCountsTheLoadingSignToastsAndClose() throws Exception {
		String phone = newPhone();
		signUp(phone, "Alice", "secret1", "未读测试公司");
		signIn(phone, "secret1");
		MainActivity main = start(MainActivity.class);
		// The unread counters are static fields on PullDataService that every test sees, so the
		// finally block sets them back to 0.
		PullDataService.ATS_COUNT = 2;
		PullDataService.REPLIES_COUNT = 1;
		PullDataService.SYSS_COUNT = 120;
		try {
			main.sendBroadcast(new Intent("MainActivity_UpdateUnReadReceiver"));
			click(main, R.id.rb_main_work);
			// The work badge sums ats and replies, 2 + 1 = 3, while the applications badge caps
			// the 120 system messages at "99+".
			assertEquals("3", text(main, R.id.tv_main_work_count));
			assertEquals("99+", text(main, R.id.tv_main_applications_count));
		} finally {
			PullDataService.ATS_COUNT = 0;
			PullDataService.REPLIES_COUNT = 0;
			PullDataService.SYSS_COUNT = 0;
		}
		// With hasunread set and every counter back at 0, both count badges hide and the work tab
		// shows only its unread dot.
		main.sendBroadcast(new Intent("MainActivity_UpdateUnReadReceiver").putExtra("hasunread", true));
		click(main, R.id.rb_main_work);
		assertEquals(View.GONE, main.findViewById(R.id.tv_main_work_count).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_main_work_unread).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.tv_main_applications_count).getVisibility());
		// the colleagues tab's own load hides the sign when it ends, so it ends first
		finishBackgroundWork();
		// Status 1 shows the loading sign. The toast receiver shows the text it is sent, and the
		// finish receiver closes the screen.
		main.sendBroadcast(new Intent("MainActivity_UpdateAnimationReceiver").putExtra("status", 1));
		click(main, R.id.rb_main_work);
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_main_loading).getVisibility());
		main.sendBroadcast(new Intent("MainActivity_ToastReceiver").putExtra("text", "下载失败，请检查网络设置。"));
		click(main, R.id.rb_main_work);
		assertEquals("下载失败，请检查网络设置。", ShadowToast.getTextOfLatestToast());
		main.sendBroadcast(new Intent("MainActivity_FinishReceiver"));
		click(main, R.id.rb_main_work);
		assertTrue(main.isFinishing());
	}
}
