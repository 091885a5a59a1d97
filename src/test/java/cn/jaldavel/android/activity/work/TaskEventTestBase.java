package cn.jaldavel.android.activity.work;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.friend.FriendChooseActivity;
import cn.jaldavel.android.model.TeamDiscuss;
import cn.jaldavel.android.model.User;

/**
 * Steps shared by the task and event screen tests: the date dialog, the bottom pop-up menus, the
 * colleague chooser, the text editor, a picture from the phone's gallery, and opening an item from
 * the work feed through its discussion screen.
 */
public abstract class TaskEventTestBase extends AppTestBase {

	/** Plays the phone's gallery: answers MediaStore's DATA column with the picture's path. */
	public static class Gallery extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "_data" });
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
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

	/** A year safely ahead of today, for dates the screens must accept as future. */
	protected static final int Y = Calendar.getInstance().get(Calendar.YEAR) + 2;

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets the open date dialog to that day (month 1-12) and time and presses its OK button. */
	protected static void pickDate(int year, int month, int day, int hour, int minute) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(year, month - 1, day);
		TimePicker time = dialog.findViewById(R.id.time_picker);
		time.setHour(hour);
		time.setMinute(minute);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Presses the positive button of the latest alert dialog. */
	protected static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Clicks the view of that id in the pop-up window shown last. */
	protected static void popup(int id) {
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("no pop-up", window);
		window.getContentView().findViewById(id).performClick();
		idle();
	}

	/** Runs the colleague chooser the activity has just opened: ticks those names, presses OK. */
	protected static void choose(Activity from, String... names) {
		Intent pick = shadowOf(from).getNextStartedActivityForResult().intent;
		FriendChooseActivity chooser = start(FriendChooseActivity.class, pick);
		ListView list = chooser.findViewById(R.id.lv_friend_choose_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			for (String name : names) {
				if (name.equals(((User) list.getAdapter().getItem(i)).getName())) {
					list.performItemClick(null, i, 0);
				}
			}
		}
		click(chooser, R.id.tv_friend_choose_ok);
		shadowOf(from).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		idle();
	}

	/** Runs the text editor the activity has just opened: replaces its text and presses OK. */
	protected static TeamDiscussUpdateTextActivity editText(Activity from, String text) {
		Intent edit = shadowOf(from).getNextStartedActivityForResult().intent;
		TeamDiscussUpdateTextActivity editor = start(TeamDiscussUpdateTextActivity.class, edit);
		type(editor, R.id.et_teamdiscuss_update_content, text);
		click(editor, R.id.tv_teamdiscuss_update_sure);
		if (editor.isFinishing()) {
			shadowOf(from).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
			idle();
		}
		return editor;
	}

	/**
	 * With the attachment menu open, picks "手机相册", answers as the gallery with a new picture of
	 * that name, and saves it in UploadImageActivity; the activity then uploads it.
	 */
	protected static void attachPicture(Activity from, String name) throws Exception {
		File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Gallery.path = picture.getPath();
		Robolectric.setupContentProvider(Gallery.class, "gallery.test");
		popup(R.id.rl_pw_menu_picture);
		Intent gallery = shadowOf(from).getNextStartedActivityForResult().intent;
		shadowOf(from).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://gallery.test/images/1")));
		Intent process = shadowOf(from).getNextStartedActivityForResult().intent;
		UploadImageActivity image = start(UploadImageActivity.class, process);
		click(image, R.id.tv_upload_image_save);
		shadowOf(from).receiveResult(process, shadowOf(image).getResultCode(), shadowOf(image).getResultIntent());
		idle();
	}

	/** Waits for the toast with that text, then clears the toasts. */
	protected static void toast(String text) {
		waitForToast(text);
		ShadowToast.reset();
	}

	/** The work feed tab's row with that title opens ChatActivity; returns its start intent. */
	protected static Intent feedRow(String title) {
		TeamDiscussListActivity work = (TeamDiscussListActivity) openTab(R.id.rb_main_work, "work");
		ListView list = work.findViewById(R.id.rlv_teamdiscuss_list_data);
		int[] row = { -1 };
		waitUntil(() -> {
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (item instanceof TeamDiscuss && title.equals(((TeamDiscuss) item).getTitle())) {
					row[0] = i;
					return true;
				}
			}
			return false;
		});
		list.performItemClick(null, row[0], 0);
		return shadowOf(work).getNextStartedActivity();
	}

	/** Opens the discussion screen and presses its top-right icon; returns the detail screen's intent. */
	protected static Intent infoFromChat(Intent chat) {
		ChatActivity discussion = start(ChatActivity.class, chat);
		waitUntil(() -> text(discussion, R.id.tv_chat_title).length() > 0);
		click(discussion, R.id.iv_chat_setting);
		return shadowOf(discussion).getNextStartedActivity();
	}

	/** The discussion screen's intent as the to-do list gives it for one occurrence (TodoListAdapter). */
	protected static Intent chatOf(String id, int datatype) {
		return new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra("teamdiscussid", UUID.fromString(id)).putExtra("datatype", datatype).putExtra("isrefresh", 1);
	}
}
