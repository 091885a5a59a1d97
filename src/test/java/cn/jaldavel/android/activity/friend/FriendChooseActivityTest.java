/*
 * Tests FriendChooseActivity, the colleague picker, by reaching it from the screens that open it.
 * Each test signs users up into one enterprise on the test server, signs one in, and starts the
 * picker with the intent recorded from the opening screen. The checks cover the list order, the
 * letter headers, the side letter bar with its overlay, the single choice of a superior, and the
 * cases with no colleague list or no other colleague. The helpers read the adapter behind
 * lv_friend_choose_list by position.
 */
package cn.jaldavel.android.activity.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.view.SideLetterBar;
import cn.jaldavel.android.activity.work.RelationActivity;
import cn.jaldavel.android.activity.work.ShareAddActivity;
import cn.jaldavel.android.model.User;

public class FriendChooseActivityTest extends AppTestBase {

	/**
	 * Returns the names in adapter order; any item that is not a User makes the cast fail.
	 */
	private static List<String> names(FriendChooseActivity chooser) {
		ListView list = (ListView) chooser.findViewById(R.id.lv_friend_choose_list);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((User) list.getAdapter().getItem(i)).getName());
		}
		return out;
	}

	/**
	 * Builds the row at this position with no recycled view and returns its header letter, or ""
	 * when the header is not VISIBLE because the row shares its letter with the row above.
	 */
	private static String section(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		TextView letter = (TextView) row.findViewById(R.id.tv_friend_choose_letter_section);
		return letter.getVisibility() == View.VISIBLE ? letter.getText().toString() : "";
	}

	@Test
	public void listsColleaguesByLetterWithoutThoseWhoLeftAndJumpsFromTheSideBar() throws Exception {
		String phone = newPhone();
		signUp(phone, "Dave", "secret1", "字母企业");
		signUp(newPhone(), "bob", "secret1", "字母企业");
		signUp(newPhone(), "Alice", "secret1", "字母企业");
		signUp(newPhone(), "Carl", "secret1", "字母企业");
		signUp(newPhone(), "陈晨", "secret1", "字母企业");
		// signUp returns the stored user row; Evan gets status 5 here and is missing from the
		// expected list below.
		signUp(newPhone(), "Evan", "secret1", "字母企业").put("status", 5);
		signIn(phone, "secret1");
		ShareAddActivity add = start(ShareAddActivity.class);
		click(add, R.id.ll_add_share_at);
		// Tapping the @ row of the share form starts the picker, and that recorded intent builds
		// it.
		FriendChooseActivity chooser = start(FriendChooseActivity.class, shadowOf(add).getNextStartedActivity());

		assertEquals("选择同事", ((TextView) chooser.findViewById(R.id.tv_friend_choose_title)).getText().toString());
		// 陈晨 (Chen Chen) stands under C, by the first letter of its pinyin
		assertEquals(Arrays.asList("Alice", "bob", "Carl", "陈晨", "Dave"), names(chooser));
		ListView list = (ListView) chooser.findViewById(R.id.lv_friend_choose_list);
		assertEquals("A", section(list, 0));
		assertEquals("B", section(list, 1));
		assertEquals("C", section(list, 2));
		// 陈晨 shares C with Carl, so its row shows no header.
		assertEquals("", section(list, 3));
		assertEquals("D", section(list, 4));

		SideLetterBar bar = (SideLetterBar) chooser.findViewById(R.id.slb_friend_choose_list);
		// Touches the middle of the fourth of 27 equal bands of the bar, which the test expects to
		// pick C.
		float y = bar.getHeight() * (3.5f / 27);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		TextView overlay = (TextView) chooser.findViewById(R.id.tv_friend_choose_letter);
		assertEquals("C", overlay.getText().toString());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// Runs the work posted to the main looper so the list has moved before its position is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// Uses the selected position, or the first visible row when there is no selection (-1);
		// either way it must be 2, Carl's row, the first under C.
		assertEquals(2, list.getSelectedItemPosition() < 0 ? list.getFirstVisiblePosition() : list.getSelectedItemPosition());
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, y, 0));
		// Lifting the finger hides the overlay again with INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, overlay.getVisibility());
	}

	@Test
	public void theSuperiorPickerKeepsOneChoiceAndLeavesOutMe() throws Exception {
		String phone = newPhone();
		signUp(phone, "张三", "secret1", "单选企业");
		Map<String, Object> li = signUp(newPhone(), "李四", "secret1", "单选企业");
		signUp(newPhone(), "王五", "secret1", "单选企业");
		signIn(phone, "secret1");
		RelationActivity relations = start(RelationActivity.class);
		// Waits for the relations screen to finish loading before the superior row is tapped.
		waitUntil(() -> relations.findViewById(R.id.tv_relation_subordinates_nodata).getVisibility() == View.VISIBLE);
		click(relations, R.id.aiv_relation_superior);
		FriendChooseActivity chooser = start(FriendChooseActivity.class, shadowOf(relations).getNextStartedActivity());
		assertEquals("选择上级", ((TextView) chooser.findViewById(R.id.tv_friend_choose_title)).getText().toString());
		List<String> names = names(chooser);
		// Only two names appear, because the signed-in user 张三 is left out.
		assertEquals(2, names.size());
		assertTrue(names.contains("李四") && names.contains("王五"));

		ListView list = (ListView) chooser.findViewById(R.id.lv_friend_choose_list);
		list.performItemClick(null, 0, 0);
		// The second click replaces the first, since the superior picker keeps a single choice.
		list.performItemClick(null, 1, 1);
		click(chooser, R.id.tv_friend_choose_ok);
		assertEquals(FriendChooseActivity.SUCCESS, shadowOf(chooser).getResultCode());
		@SuppressWarnings("unchecked")
		ArrayList<User> chosen = (ArrayList<User>) shadowOf(chooser).getResultIntent().getSerializableExtra("friends");
		assertEquals(1, chosen.size());
		// The one chosen is names.get(1), the row clicked last.
		assertEquals(names.get(1), chosen.get(0).getName());
	}

	@Test
	public void withoutALocalColleagueListThePickerAsksForARefresh() throws Exception {
		String phone = newPhone();
		signUp(phone, "张三", "secret1", "刷新企业");
		signIn(phone, "secret1");
		// Clears the locally saved colleague data so the picker has no list to show.
		new User(org.robolectric.RuntimeEnvironment.getApplication()).clear();
		FriendChooseActivity chooser = start(FriendChooseActivity.class,
				new Intent().putExtra("choosetype", 2).putExtra("operatetype", 5));
		waitForToast("未查找到同事列表，请刷新同事列表后重新操作。");
		assertEquals(View.GONE, chooser.findViewById(R.id.slb_friend_choose_list).getVisibility());
	}

	@Test
	public void aloneInTheEnterpriseTheSuperiorPickerHidesTheLetterBar() throws Exception {
		String phone = newPhone();
		signUp(phone, "孤一", "secret1", "独自企业");
		signIn(phone, "secret1");
		RelationActivity relations = start(RelationActivity.class);
		waitUntil(() -> relations.findViewById(R.id.tv_relation_subordinates_nodata).getVisibility() == View.VISIBLE);
		click(relations, R.id.aiv_relation_superior);
		FriendChooseActivity chooser = start(FriendChooseActivity.class, shadowOf(relations).getNextStartedActivity());
		// The only member is the signed-in user, who is left out, so the list is empty.
		assertTrue(names(chooser).isEmpty());
		assertEquals(View.GONE, chooser.findViewById(R.id.slb_friend_choose_list).getVisibility());
	}
}
