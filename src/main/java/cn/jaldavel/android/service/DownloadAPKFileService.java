/*
 * Downloads one file from the server into the app folder and shows its progress in a notification.
 * onStart reads the URL, name and type from the intent, picks a file name not yet taken, builds
 * the notification and starts a worker thread. onHandleIntent then blocks the service's own worker
 * until that thread ends. The thread runs downloadFile and posts begin, progress, fail or success
 * messages to a Handler, which updates the notification on the main thread and stops the service
 * at the end. All download state lives in instance fields shared by these methods, so only one
 * download runs at a time.
 */
package cn.jaldavel.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.jaldavel.android.R;
import cn.jaldavel.android.util.CommonSource;
import cn.jaldavel.android.util.FileUtil;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.PathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件，并在通知栏显示下载进度
 */
public class DownloadAPKFileService extends IntentService {

	// 文件信息
	private String fileUrl = "";
	private String filename = "";
	private String filetype = "";
	private String fileFullName = ""; // 完整名称
	private String filePath = "";

	File updateFile;
	Thread thread;

	NotificationManager updateNotificationMgr;
	PendingIntent updatePendingIntent;
	Intent updateIntent;
	Notification updateNotification;

	// 下载状态
	private final int DOWNLOAD_BEGIN = 0;
	private final int DOWNLOAD_DOWNLOADING = 1;
	private final int DOWNLOAD_FAIL = 2;
	private final int DOWNLOAD_SUCCESS = 3;

	public DownloadAPKFileService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// onStart creates the thread before super.onStart queues this intent, so the thread is
			// already set here; joining keeps the IntentService alive while the download runs, and
			// an interrupt is re-flagged on the current thread.
			this.thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void getFileInfo(Intent intent) {
		// The extras are "url", "fn" for the name and "ft" for the extension; name and type are
		// cut to their last path element, so "a/b" becomes "b".
		this.fileUrl = intent.getStringExtra("url");
		this.filename = fileNamePart(intent.getStringExtra("fn"));
		this.filetype = fileNamePart(intent.getStringExtra("ft"));

		// Example: fn "report" with ft "pdf" gives "report.pdf"; an empty or null type gives just
		// "report".
		this.fileFullName = this.filename
				+ (TextUtils.isEmpty(this.filetype) ? ""
						: ("." + this.filetype));
		this.filePath = PathUtil.getAppPath() + this.fileFullName;
	}

	private static String fileNamePart(String name) {
		// Null passes through unchanged; any other value keeps only its last path component.
		return name == null ? null : new File(name).getName();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// One download at a time: the fields below belong to the running one until it ends.
		if (this.thread != null && this.thread.isAlive()) {
			// A new intent that arrives during a download is dropped, and super.onStart is not
			// reached, so no onHandleIntent is queued for it.
			return;
		}
		getFileInfo(intent);
		this.updateFile = new File(filePath);
		// 检测文件是否存在，存在则更改文件名
		int count = 1;
		// Example: if "report.pdf" exists, it tries "report(1).pdf", then "report(2).pdf", and so
		// on until a name is free.
		while (this.updateFile.exists()) {
			this.fileFullName = this.filename + "(" + count + ")"
					+ (TextUtils.isEmpty(this.filetype) ? ""
							: ("." + this.filetype));
			this.filePath = PathUtil.getAppPath() + this.fileFullName;
			this.updateFile = new File(filePath);
			count++;
		}

		this.updateIntent = new Intent();
		this.updateNotificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		this.updateNotification = new Notification();
		/* 设置通知栏显示内容 */
		this.updateNotification.icon = R.drawable.notification_icon;
		// 点击跳转
		this.updatePendingIntent = PendingIntent.getActivity(
				DownloadAPKFileService.this, 0, this.updateIntent, 0);
		this.updateNotification.contentView = new RemoteViews(getPackageName(),
				R.layout.layout_download_progressbar);
		this.updateNotification.contentView.setProgressBar(
				R.id.pb_notification_progressbar, 100, 0, false);
		this.updateNotification.contentView.setTextViewText(
				R.id.tv_notification_filename, this.updateFile.getName());
		this.updateNotification.contentIntent = this.updatePendingIntent;
		this.updateNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Posted before the thread starts, so the initial notification is queued ahead of any
		// progress message.
		Message msg = handler.obtainMessage();
		msg.what = DOWNLOAD_BEGIN;
		handler.sendMessage(msg);

		this.thread = new Thread(new updateThread());
		this.thread.start();
		super.onStart(intent, startId);
	}

	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DOWNLOAD_BEGIN:
				// 通知栏初始化
				updateNotification.contentView.setProgressBar(
						R.id.pb_notification_progressbar, 100, 0,
						false);
				updateNotification.contentView.setTextViewText(
						R.id.tv_notification_progressbar_value, "即将开始下载：0%");
				// The id is the target path's hash, so each file has its own notification entry
				// and later updates replace it.
				updateNotificationMgr.notify(filePath.hashCode(),
						updateNotification);
				break;
			case DOWNLOAD_DOWNLOADING:// 下载中
				updateNotification.contentView.setProgressBar(
						R.id.pb_notification_progressbar, 100, msg.arg1,
						false);
				updateNotification.contentView.setTextViewText(
						R.id.tv_notification_progressbar_value, "下载中："
								+ msg.arg1 + "%");
				updateNotificationMgr.notify(filePath.hashCode(),
						updateNotification);
				break;
			case DOWNLOAD_FAIL: // 下载失败
				String error = "";
				if (msg.obj != null) {
					error = msg.obj.toString();
				}

				updateNotification.contentView.setTextViewText(
						R.id.tv_notification_progressbar_value, "下载失败。"
								+ error);
				updateNotificationMgr.notify(filePath.hashCode(),
						updateNotification);

				stopSelf();
				break;
			case DOWNLOAD_SUCCESS: // 下载成功
				// On success, tapping the notification opens the saved file through the intent
				// built by GlobalUtil.openFile, and this update plays the default sound.
				Intent intent = GlobalUtil.openFile(filePath, DownloadAPKFileService.this);
				updatePendingIntent = PendingIntent.getActivity(DownloadAPKFileService.this, 0, intent, 0);

				// 添加通知效果
				updateNotification.defaults = Notification.DEFAULT_SOUND;
				updateNotification.contentIntent = updatePendingIntent;
				// 提示下载成功
				updateNotification.contentView.setTextViewText(R.id.tv_notification_progressbar_value, "下载成功，点击打开。");
				// 通知栏进度条为下载完成状态
				updateNotification.contentView.setProgressBar(R.id.pb_notification_progressbar, 100, 100, false);
				updateNotificationMgr.notify(filePath.hashCode(), updateNotification);

				stopSelf();
				break;
			default:
				stopSelf();
				break;
			}
		}
	};

	class updateThread implements Runnable {
		/**
		 * Obtained when the Runnable is built; run sends it exactly once, as either success or
		 * failure.
		 */
		Message msg = handler.obtainMessage();

		@Override
		public void run() {
			try {
				if (!updateFile.exists()) {
					updateFile.createNewFile();
				}
				long size = downloadFile();
				// Zero bytes read counts as a failure even when no exception was thrown.
				if (size > 0) {
					msg.what = DOWNLOAD_SUCCESS;
					handler.sendMessage(msg);
				} else {
					msg.what = DOWNLOAD_FAIL;
					handler.sendMessage(msg);
				}
			} catch (IOException e) {
				msg.what = DOWNLOAD_FAIL;
				msg.obj = "无法保存文件，请检查是否有存储卡。";
				handler.sendMessage(msg);
			} catch (Exception e) {
				msg.what = DOWNLOAD_FAIL;
				msg.obj = e.toString();
				handler.sendMessage(msg);
			}
		}
	}

	/**
	* 下载文件
	* @return 已下载的字节数
	* @throws Exception
	 */
	public long downloadFile() throws Exception {
		int downloadCount = 0;
		int currentSize = 0;
		long totalSize = 0;
		int updateTotalSize = 0;
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		FileOutputStream fileOutput = null;

		try {
			// HttpConnectionBase.serverUrl turns the stored fileUrl into the full address to open.
			URL url = new URL(cn.jaldavel.android.util.http.HttpConnectionBase.serverUrl(fileUrl));
			httpConnection = (HttpURLConnection) url.openConnection();

			// 给请求加上COOKIE
			String _cookie = FileUtil.read(CommonSource.COOKIE_FILEPATH);
			httpConnection.setRequestProperty("Cookie", _cookie);

			httpConnection.setRequestProperty("User-Agent",
					"PacificHttpClient");
			if (currentSize > 0) {
				httpConnection.setRequestProperty("RANGE", "bytes="
						+ currentSize + "-");
			}
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			// The reported length is the denominator for the percentage computed in the read loop.
			updateTotalSize = httpConnection.getContentLength();
			// Only 404 is turned into an error here; for other error codes, getInputStream throws
			// an IOException.
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new Exception("conection net 404！");
			}
			is = httpConnection.getInputStream();

			fileOutput = new FileOutputStream(updateFile);

			byte[] buffer = new byte[1024];
			int readsize = 0;
			int curper = 0;
			while ((readsize = is.read(buffer)) != -1) {
				fileOutput.write(buffer, 0, readsize);

				totalSize += readsize;
				// Example: after 512000 of 1024000 bytes, curper is 50.
				curper = (int) (totalSize * 100 / updateTotalSize);
				// 下载进度
				if (downloadCount == 0 || curper - 1 > downloadCount) {
					downloadCount++;
					Message msg = handler.obtainMessage();
					msg.what = DOWNLOAD_DOWNLOADING;
					msg.arg1 = downloadCount;
					handler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			// Rethrown so updateThread can map it to a fail message; the finally block closes the
			// connection and both streams on every path.
			throw e;
		} finally {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if (is != null) {
				is.close();
			}
			if (fileOutput != null) {
				fileOutput.close();
			}
		}

		// The number of bytes written, which is 0 when the body was empty.
		return totalSize;
	}
}
