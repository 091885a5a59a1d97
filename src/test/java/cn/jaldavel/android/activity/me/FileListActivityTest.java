/*
 * Exercises the file list in the three modes its intents select: a picker (filelisttype 1) that
 * returns a chosen local file to the apply form, the downloaded list (no extras) and the
 * downloading list (isdownloaded false). Files are laid out under PathUtil's user and temp
 * directories. A paused download is recreated by writing a partial file plus a DownloadInfo record
 * through Dao, which the list reads when resuming. Each file is followed through the fake server's
 * file and apply tables byte for byte, along with the size labels, selection and deletion flow,
 * and keyword search.
 */
package cn.jaldavel.android.activity.me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.application.attendance.ApplyAddActivity;
import cn.jaldavel.android.activity.application.attendance.ApplyDetailActivtiy;
import cn.jaldavel.android.model.Dao;
import cn.jaldavel.android.model.DownloadInfo;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.CommonSource;
import cn.jaldavel.android.util.PathUtil;

public class FileListActivityTest extends AppTestBase {

	/**
	 * Gives varied content, each byte being i*7+3 cut to 8 bits, so a copy that shifts or drops
	 * bytes fails assertArrayEquals.
	 */
	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (i * 7 + 3);
		}
		return b;
	}

	/**
	 * Reads the file-name label of every adapter row in adapter order, building each view apart
	 * from the list.
	 */
	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_item_file_list_filename)).getText().toString());
		}
		return out;
	}

	@Test
	public void aFilePickedForAnApplicationIsDownloadedByTheApproverAndOpened() throws Exception {
		// Robolectric's default BitmapFactory decodes any file as an image; on a device a PDF is not one.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		String phone = newPhone(), bossPhone = newPhone();
		signUp(phone, "张三", "secret1", "附件企业");
		Map<String, Object> boss = signUp(bossPhone, "李四", "secret1", "附件企业");
		signIn(phone, "secret1");
		// 4,000,000 bytes, large enough that the download label below is given in MB.
		byte[] quote = bytes(4000000);
		Files.write(new File(PathUtil.getSDUserFilePath(), "报价单.pdf").toPath(), quote);

		ApplyAddActivity add = start(ApplyAddActivity.class);
		click(add, R.id.tv_add_apply_attachment);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.rl_pw_menu_download).performClick();
		// The attachment menu starts the file list for a result with filelisttype 1, which puts it
		// in picker mode with a 确定 button.
		Intent pickIntent = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(1, pickIntent.getIntExtra("filelisttype", 0));
		FileListActivity pick = start(FileListActivity.class, pickIntent);
		assertEquals("确定", text(pick, R.id.tv_file_list_ok));
		click(pick, R.id.tv_file_list_ok);
		// Confirming with nothing chosen only shows a toast and returns no result.
		assertEquals("还未选择要上传的文件。", ShadowToast.getTextOfLatestToast());
		ListView files = pick.findViewById(R.id.lv_file_list_files);
		assertEquals(List.of("报价单.pdf"), names(files));
		files.performItemClick(null, 0, 0);
		click(pick, R.id.tv_file_list_ok);
		// Picking and confirming sets result code 1, which the test hands back to the form itself
		// because the two activities are started separately.
		assertEquals(1, shadowOf(pick).getResultCode());
		shadowOf(add).receiveResult(pickIntent, 1, shadowOf(pick).getResultIntent());
		waitUntil(() -> add.findViewById(R.id.ll_add_apply_attachment_info).getVisibility() == View.VISIBLE);
		assertEquals("报价单.pdf", text(add, R.id.tv_add_apply_attachment_name));

		click(add, R.id.tv_add_apply_approver);
		Intent chooser = shadowOf(add).getNextStartedActivityForResult().intent;
		// The approver chooser is not run; its result is built directly as a friends list holding
		// one User with the boss's id.
		User approver = new User();
		approver.setId(UUID.fromString((String) boss.get("id")));
		approver.setName("李四");
		Intent chosen = new Intent();
		chosen.putExtra("friends", new ArrayList<>(List.of(approver)));
		shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, chosen);
		click(add, R.id.tv_add_apply_type);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.rb_apply_type_travel).performClick();
		type(add, R.id.et_add_apply_des, "去客户处送报价单");
		click(add, R.id.tv_add_apply_release);
		waitUntil(add::isFinishing);
		Map<String, Object> apply = server.store.table("apply").values().iterator().next();
		// The uploaded attachment must match the picked file exactly, and the apply row must
		// record its name and size.
		assertArrayEquals(quote, (byte[]) server.store.table("file").get(apply.get("fileid")).get("bytes"));
		assertEquals("报价单.pdf", server.store.table("file").get(apply.get("fileid")).get("name"));
		assertEquals(4000000, apply.get("filesize"));

		signIn(bossPhone, "secret1");
		Intent open = new Intent();
		open.putExtra("applyid", UUID.fromString((String) apply.get("id")));
		ApplyDetailActivtiy detail = start(ApplyDetailActivtiy.class, open);
		// 4000000 / 1048576 is about 3.815, shown to two places, so the label reads 下载(3.81MB).
		waitUntil(() -> text(detail, R.id.tv_apply_info_attachment_file_download).equals("下载(3.81MB)"));
		assertEquals("报价单.pdf", text(detail, R.id.tv_apply_info_attachment_file_name));
		click(detail, R.id.tv_apply_info_attachment_file_download);
		// Downloading asks for confirmation first; the positive button starts it.
		AppTestBase.waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Downloads land in a folder named after the file id inside the user file directory.
		File downloaded = new File(PathUtil.getSDUserFilePath() + apply.get("fileid") + "/报价单.pdf");
		waitUntil(downloaded::exists);
		assertArrayEquals(quote, Files.readAllBytes(downloaded.toPath()));

		// The downloaded list, as Me's "downloaded files" row opens it, shows and opens the file.
		FileListActivity list = start(FileListActivity.class);
		// Without extras the list opens in downloaded mode.
		assertEquals("已下载", text(list, R.id.tv_file_list_title));
		ListView rows = list.findViewById(R.id.lv_file_list_files);
		assertEquals(List.of("报价单.pdf"), names(rows));
		rows.performItemClick(null, 0, 0);
		Intent view = shadowOf(list).getNextStartedActivity();
		// Tapping a downloaded file starts a view intent typed application/pdf for the .pdf file
		// and pointing at the downloaded copy.
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(downloaded.getPath(), view.getData().getPath());
	}

	/**
	 * Leaves a download paused after its first 4000 bytes: the partial file of the given length
	 * under the temp tree, and its record as the downloader stores it.
	 */
	private static File pausedDownload(UUID fid, String name, String urlName, byte[] data, int length) throws Exception {
		// The partial file sits under the temp tree in a folder named by file id. It is pre-sized
		// to length with only data[0..4000) written, so the rest reads as zeros.
		File partial = new File(PathUtil.getSDUserTempFilePath() + fid + "/" + name);
		partial.getParentFile().mkdirs();
		try (RandomAccessFile raf = new RandomAccessFile(partial, "rw")) {
			raf.setLength(length);
			raf.write(data, 0, 4000);
		}
		// The URL is built from the file id and the caller's already encoded name, in the format
		// the downloader records.
		String url = String.format(CommonSource.File_TeamDiscuss_base, fid, urlName);
		// The record holds start 0, end length-1 and 4000 bytes complete for the signed-in user,
		// e.g. 0, 9999, 4000 for a 10000-byte file.
		new Dao(RuntimeEnvironment.getApplication()).saveInfo(
				new DownloadInfo(0, length - 1, 4000, url, User.getInstance().getId(), name, fid));
		return partial;
	}

	@Test
	public void aPausedDownloadResumesFromWhereItStoppedWithARangeRequest() throws Exception {
		Map<String, Object> colleague = signUp(newPhone(), "王五", "secret1", "续传企业");
		String phone = newPhone();
		signUp(phone, "赵六", "secret1", "续传企业");
		byte[] data = bytes(10000);
		String fileid = upload(colleague, "数据.bin", data);
		signIn(phone, "secret1");

		// 4000 of 10000 bytes arrived before the download was paused.
		UUID fid = UUID.fromString(fileid);
		File partial = pausedDownload(fid, "数据.bin", "%E6%95%B0%E6%8D%AE", data, data.length);

		Intent downloading = new Intent();
		downloading.putExtra("isdownloaded", false);
		FileListActivity list = start(FileListActivity.class, downloading);
		// With isdownloaded false the list is in downloading mode: its button pauses everything
		// and keyword search is hidden.
		assertEquals("正在下载", text(list, R.id.tv_file_list_title));
		assertEquals("全部暂停", text(list, R.id.tv_file_list_ok));
		assertEquals(View.GONE, list.findViewById(R.id.iv_file_list_keyword).getVisibility());
		ListView rows = list.findViewById(R.id.lv_file_list_files);
		View row = rows.getAdapter().getView(0, null, rows);
		// 4000/1024 = 3.91KB done of 10000/1024 = 9.77KB, followed by the paused hint.
		assertEquals("3.91KB/9.77KB(已暂停，点击继续下载)", ((TextView) row.findViewById(R.id.tv_item_file_list_filesize)).getText().toString());

		rows.performItemClick(null, 0, 0);
		android.app.AlertDialog mobile = AppTestBase.waitForDialog();
		assertEquals("继续下载", mobile.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Tapping a paused row asks before continuing; the positive button reads 继续下载.
		mobile.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File done = new File(PathUtil.getSDUserFilePath() + fid + "/数据.bin");
		waitUntil(() -> text(list, R.id.tv_file_list_title).equals("已下载"));
		assertEquals(View.VISIBLE, list.findViewById(R.id.iv_file_list_keyword).getVisibility());
		assertTrue(done.exists());
		// The partial file held only the first 4000 bytes and zeros after them, so an exact match
		// shows the other 6000 were fetched and written from offset 4000 on.
		assertArrayEquals(data, Files.readAllBytes(done.toPath()));
		// On completion the temp file and the Dao record are both removed, and the list switches
		// itself to downloaded mode.
		assertFalse(partial.exists());
		assertEquals(null, new Dao(RuntimeEnvironment.getApplication()).getInfo(User.getInstance().getId(), fid));
		assertEquals(List.of("数据.bin"), names(rows));
	}

	@Test
	public void deletesOnlySelectedDownloadsThenClearsTheRest() throws Exception {
		String phone = newPhone();
		signUp(phone, "孙八", "secret1", "清理企业");
		signIn(phone, "secret1");
		File first = new File(PathUtil.getSDUserFilePath(), "甲.txt"), second = new File(PathUtil.getSDUserFilePath(), "乙.txt");
		Files.write(first.toPath(), bytes(10));
		Files.write(second.toPath(), bytes(20));
		// 甲 gets an old modification time so the newest-first list shows 乙 above it.
		first.setLastModified(1000000L);

		FileListActivity list = start(FileListActivity.class);
		ListView rows = list.findViewById(R.id.lv_file_list_files);
		assertEquals(List.of("乙.txt", "甲.txt"), names(rows));
		// A long press enters selection mode with row 0 selected, as the search test below
		// confirms; clicking row 0 again deselects it, so delete finds nothing chosen.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		assertEquals(View.VISIBLE, list.findViewById(R.id.ll_file_list_more).getVisibility());
		rows.performItemClick(null, 0, 0);
		click(list, R.id.tv_file_list_delete);
		assertEquals("还未选择文件", ShadowToast.getTextOfLatestToast());

		// Selecting 甲 and confirming deletes only that file; the list then leaves selection mode
		// and shows the download-type bar again.
		rows.performItemClick(null, 1, 0);
		click(list, R.id.tv_file_list_delete);
		AppTestBase.waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !first.exists());
		assertTrue(second.exists());
		assertEquals(View.VISIBLE, list.findViewById(R.id.ll_file_list_downloadtype).getVisibility());

		// Outside selection mode the OK button, once confirmed, clears the remaining download and
		// leaves the empty-list message.
		click(list, R.id.tv_file_list_ok);
		AppTestBase.waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !second.exists());
		assertEquals("您还没有下载过文件。", text(list, R.id.tv_file_list_nodata));
	}

	@Test
	public void deletingAFileFoundBySearchLeavesTheOtherMatchListed() throws Exception {
		String phone = newPhone();
		signUp(phone, "周九", "secret1", "搜索企业");
		signIn(phone, "secret1");
		File notes = new File(PathUtil.getSDUserFilePath(), "会议纪要.txt");
		File first = new File(PathUtil.getSDUserFilePath(), "周报一.txt"), second = new File(PathUtil.getSDUserFilePath(), "周报二.txt");
		Files.write(notes.toPath(), bytes(10));
		Files.write(first.toPath(), bytes(20));
		Files.write(second.toPath(), bytes(30));
		// The two 周报 files get fixed old times, 周报一 newer than 周报二, which fixes their order; 会议纪要
		// never matches the keyword.
		first.setLastModified(2000000L);
		second.setLastModified(1000000L);

		FileListActivity list = start(FileListActivity.class);
		click(list, R.id.iv_file_list_keyword);
		// The keyword filters the list as it is typed, with no confirm step before the names are
		// read.
		type(list, R.id.et_documents_keywords, "周报");
		ListView rows = list.findViewById(R.id.lv_file_list_files);
		assertEquals(List.of("周报一.txt", "周报二.txt"), names(rows));
		// The long press alone selects row 0, 周报一, which the delete then removes.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		click(list, R.id.tv_file_list_delete);
		AppTestBase.waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !first.exists());
		// The search stays applied after the delete: 周报二 remains and 会议纪要 is not brought back.
		assertEquals(List.of("周报二.txt"), names(rows));
	}

	@Test
	public void aResumedDownloadThatEndsShortReadsPaused() throws Exception {
		Map<String, Object> colleague = signUp(newPhone(), "钱七", "secret1", "断流企业");
		String phone = newPhone();
		signUp(phone, "孙九", "secret1", "断流企业");
		byte[] data = bytes(6000);
		String fileid = upload(colleague, "报表.bin", data);
		signIn(phone, "secret1");

		// The record expects 10000 bytes, 4000 of them already here; the server now has only 6000.
		UUID fid = UUID.fromString(fileid);
		// The record and partial file claim 10000 bytes, but the server file has 6000, so the
		// resumed transfer ends after 2000 more bytes.
		pausedDownload(fid, "报表.bin", "%E6%8A%A5%E8%A1%A8", data, 10000);

		Intent downloading = new Intent();
		downloading.putExtra("isdownloaded", false);
		FileListActivity list = start(FileListActivity.class, downloading);
		ListView rows = list.findViewById(R.id.lv_file_list_files);
		rows.performItemClick(null, 0, 0);
		AppTestBase.waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Progress stops at 6000, where the server's bytes run out, short of the recorded end.
		waitUntil(() -> new Dao(RuntimeEnvironment.getApplication()).getInfo(User.getInstance().getId(), fid).getCompeleteSize() == 6000);
		// Background work must finish before the row is read so its label reflects the stopped
		// state.
		finishBackgroundWork();
		// 6000/1024 = 5.86KB of the expected 9.77KB; a transfer that ends short is shown as
		// paused, ready to resume, rather than as done.
		assertEquals("5.86KB/9.77KB(已暂停，点击继续下载)", text(rows.getAdapter().getView(0, null, rows), R.id.tv_item_file_list_filesize));
	}
}
