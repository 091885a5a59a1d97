/*
 * Robolectric tests for the phone-book invite screen, fed by a fake contacts provider and run for
 * a signed-in user. Each test writes the provider's rows with contacts, starts the screen, then
 * reads the list adapter, ticks rows and taps invite. The shown rows, the result dialog and the
 * server's invite table are checked against one another. The second screen in the first test
 * reloads and sees the invites the first screen made.
 */
package cn.jaldavel.android.activity.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.view.SideLetterBar;
import cn.jaldavel.android.model.PhoneBookUser;

public class PhoneBookListActivityTest extends AppTestBase {

	/** The phone's contacts: name and number rows, as the contacts provider answers them. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static so the provider instance Robolectric builds reads the rows the test wrote.
		 * contacts clears the list first, so one test's rows carry into the next only when
		 * contacts is not called.
		 */
		static final List<String[]> rows = new ArrayList<String[]>();

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Answers every query with all rows, whatever the URI, selection or sort order, and uses
		 * the caller's projection as the column names. Each row has two values, so
		 * MatrixCursor.addRow throws IllegalArgumentException if the screen asks for any other
		 * number of columns.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] row : rows) {
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Takes names and numbers alternately: ("Li Na", "+8613812345679") makes one row. An odd count
	 * throws ArrayIndexOutOfBoundsException on the missing number, and no arguments leave the book
	 * empty. Registering under ContactsContract.AUTHORITY sends the screen's contacts queries to
	 * Contacts.
	 */
	private static void contacts(String... nameNumber) {
		Contacts.rows.clear();
		for (int i = 0; i < nameNumber.length; i += 2) {
			Contacts.rows.add(new String[] { nameNumber[i], nameNumber[i + 1] });
		}
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Returns the adapter's items in display order. The cast assumes the adapter holds
	 * PhoneBookUser objects.
	 */
	private static List<PhoneBookUser> shown(PhoneBookListActivity screen) {
		ListAdapter adapter = ((ListView) screen.findViewById(R.id.lv_invite_phonebook_list)).getAdapter();
		List<PhoneBookUser> out = new ArrayList<PhoneBookUser>();
		for (int i = 0; i < adapter.getCount(); i++) {
			out.add((PhoneBookUser) adapter.getItem(i));
		}
		return out;
	}

	/** Ticks the row's check box as a person does. */
	private static void tick(PhoneBookListActivity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.lv_invite_phonebook_list);
		// Builds a fresh row view with no convert view and clicks its check box. The tick only
		// counts if the row's click handler records it in data the adapter keeps, and that data is
		// what the invite click later reads.
		list.getAdapter().getView(position, null, list).findViewById(R.id.ctv_phonebook_list_checked).performClick();
	}

	@Test
	public void invitesTheTickedContactsAndMarksThemInvited() throws Exception {
		String alice = newPhone(), bob = newPhone();
		signUp(alice, "Alice", "secret1", "Phonebook Co");
		signUp(bob, "Bob", "secret1", "Phonebook Co");
		signIn(alice, "secret1");
		contacts("Zhang Wei", "13812345678", "Li Na", "+8613812345679", "Bob", bob, "Office", "010-8888",
				"", "13812345670");

		PhoneBookListActivity screen = start(PhoneBookListActivity.class);
		List<PhoneBookUser> rows = shown(screen);
		// Bob is a colleague already, the office number is no mobile number, the last one has no name
		assertEquals(2, rows.size());
		// The +86 contact sorts first, and its shown number has the prefix removed.
		assertEquals("Li Na", rows.get(0).getName());
		assertEquals("13812345679", rows.get(0).getPhoneNum());
		assertEquals("Zhang Wei", rows.get(1).getName());

		// With nothing ticked, the invite is refused with a toast before any request is sent.
		click(screen, R.id.tv_invite_phonebook_invite);
		waitForToast("未选择邀请的联系人。");

		tick(screen, 0);
		tick(screen, 1);
		click(screen, R.id.tv_invite_phonebook_invite);
		// ProgressDialog is a subclass of AlertDialog, so the wait passes over the progress dialog
		// and stops at the result dialog.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// One line per invited number, joined by CRLF, in the order of the ticked rows.
		assertEquals("13812345679:邀请成功\r\n13812345678:邀请成功",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		List<String> invited = new ArrayList<String>();
		for (Map<String, Object> i : server.store.table("invite").values()) {
			invited.add((String) i.get("phonenum"));
		}
		assertTrue(invited.contains("13812345678") && invited.contains("13812345679"));

		// A new screen reloads from the server, and both names now carry the invited suffix.
		rows = shown(start(PhoneBookListActivity.class));
		assertEquals("Li Na(已邀请)", rows.get(0).getName());
		assertEquals("Zhang Wei(已邀请)", rows.get(1).getName());
	}

	@Test
	public void atMostTwentyAtOnceAndAnEmptyBookSaysSo() throws Exception {
		String alice = newPhone();
		signUp(alice, "Alice", "secret1", "Phonebook Many");
		signIn(alice, "secret1");
		contacts();
		PhoneBookListActivity empty = start(PhoneBookListActivity.class);
		// With no contacts, the no-data label shows and the invite button is hidden.
		assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_invite_phonebook_no_data).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.tv_invite_phonebook_invite).getVisibility());

		String[] many = new String[42];
		for (int i = 0; i < 21; i++) {
			many[2 * i] = "Contact " + i;
			// %08d pads the index to eight digits, giving 13700000000 through 13700000020. That is
			// 21 mobile numbers, one more than a single invite allows.
			many[2 * i + 1] = String.format("137%08d", i);
		}
		contacts(many);
		PhoneBookListActivity screen = start(PhoneBookListActivity.class);
		for (int i = 0; i < 21; i++) {
			tick(screen, i);
		}
		click(screen, R.id.tv_invite_phonebook_invite);
		waitForToast("一次最多邀请20人。");
		// No 137 number reached the invite table, so the limit stops the whole request rather than
		// trimming it.
		for (Map<String, Object> i : server.store.table("invite").values()) {
			assertTrue(!((String) i.get("phonenum")).startsWith("137"));
		}
	}

	@Test
	public void touchingTheLetterBarWhenNoContactCanBeInvitedShowsTheLetter() throws Exception {
		String alice = newPhone();
		signUp(alice, "Alice", "secret1", "Phonebook Bar");
		signIn(alice, "secret1");
		// A book with only a landline leaves no row to invite, yet the letter bar must still
		// respond.
		contacts("Office", "010-8888");
		PhoneBookListActivity screen = start(PhoneBookListActivity.class);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_invite_phonebook_no_data).getVisibility());
		SideLetterBar bar = (SideLetterBar) screen.findViewById(R.id.slb_invite_phonebook_list);
		// The touch point is a fixed fraction of the bar's height, where the test expects the
		// letter A to appear; x is 5 pixels from the left edge.
		float y = bar.getHeight() * (1.5f / 27);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		assertEquals("A", text(screen, R.id.tv_invite_phonebook_letter));
		// The UP event ends the gesture that the DOWN event started.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, y, 0));
	}
}
