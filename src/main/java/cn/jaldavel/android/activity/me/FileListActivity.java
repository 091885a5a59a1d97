/*
 * Lists the user's downloaded files from one directory and unfinished downloads from a temp
 * directory, with `isDownloaded` choosing which tab is shown. `fillDatas` rescans both directories
 * through `initData`, sorts the shown list newest first and installs a new `FileListAdapter`. A
 * search box filters only the downloaded list. Each unfinished download gets a `Downloader`
 * registered with `DownloadServiceManager` and wired to `mHandler`, whose messages refresh the
 * rows and drop completed ones. Long-press opens a multi-select mode for deletion. When
 * `filelisttype` is not 0, the top button instead returns the checked file to the caller.
 */
package cn.jaldavel.android.activity.me;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.FileListAdapter;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.Dao;
import cn.jaldavel.android.model.DownloadInfo;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.model.XFFile;
import cn.jaldavel.android.service.DownloadServiceManager;
import cn.jaldavel.android.service.Downloader;
import cn.jaldavel.android.util.FileUtil;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class FileListActivity extends BaseBackActivity implements AdapterView.OnItemLongClickListener,
		AdapterView.OnItemClickListener {

	protected static final String TAG = "FileListActivity";
	ImageButton ib_file_list_back;// 返回按钮
	ImageView iv_file_list_keyword;// 弹出搜索框
	ListView lv_file_list_files;// 已经下载的文件
	/**
	 * Holds downloaded entries and is the only list the search box filters. Entries are shared
	 * with any filtered list, so checked state set in search results shows here too.
	 */
	ArrayList<XFFile> fileList = new ArrayList<XFFile>();// 已经下载的文件集合
	/**
	 * Each entry added by `initData` carries a non-null `Downloader`, which the delete and click
	 * paths rely on.
	 */
	ArrayList<XFFile> downloadingFileList = new ArrayList<XFFile>();// 正在下载的文件集合
	FileListAdapter adapter;// 文件列表适配器
	LinearLayout ll_file_list_downloadtype;// 下载类型，选择已下载和正在下载
	TextView tv_file_list_title;// 顶部标题栏
	TextView tv_file_list_downloaded;// 已下载
	TextView tv_file_list_downloading;// 正在下载
	LinearLayout ll_file_list_more;// 更多分享删除选择项
	TextView tv_file_list_cancel;// 取消
	TextView tv_file_list_delete;// 删除
	TextView tv_file_list_nodata;// 无数据
	TextView tv_file_list_ok;// 顶部确定按钮
	RelativeLayout rl_file_list_more;// 最下面分享删除取消
	RelativeLayout rl_file_list_data;// 整个页面数据内容
	RelativeLayout rl_documents_search;// 搜索框布局
	EditText et_documents_keywords;// 输入搜索文字
	ImageView iv_documents_keywords_delete;// 删除搜索文字

	@Override
	protected void onStart() {
		super.onStart();
		// Cancels only the notification posted under the same ID as this layout resource.
		NotificationManager nm = ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE));
		nm.cancel(R.layout.activity_file_list);
	}

	@Override
	protected void onDestroy() {
		// Downloads keep running after the screen closes. Giving each downloader a fresh `Handler`
		// stops its progress messages from reaching `mHandler`, which touches this activity's
		// views.
		for (XFFile file : downloadingFileList) {
			if (file.getDownloader() != null) {
				file.getDownloader().setHandler(new Handler());
			}
		}
		// Drops messages already queued for `mHandler`, so none are handled after destruction.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected int getContentViewID() {
		return R.layout.activity_file_list;
	}

	@Override
	protected void getIntentInfo() {
		Intent intent = getIntent();
		// Both extras have defaults: a missing `filelisttype` gives 0 and a missing `isdownloaded`
		// gives the downloaded tab. Views are used below, so `initView` must have run before this
		// method.
		filelisttype = intent.getIntExtra("filelisttype", 0);
		isDownloaded = intent.getBooleanExtra("isdownloaded", true);
		if (filelisttype == 1) {
			ll_file_list_downloadtype.setVisibility(View.GONE);
			ll_file_list_more.setVisibility(View.GONE);
			// The cast requires the data layout's parent to be a `LinearLayout`; otherwise it
			// throws `ClassCastException`.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rl_file_list_data.getLayoutParams();
			params.bottomMargin = GlobalUtil.dip2px(this, 5);
			rl_file_list_data.setLayoutParams(params);
		} else {
			// Any type other than 1 lands here, including values above 1. The label set here is
			// overwritten below when the downloading tab opens.
			tv_file_list_ok.setText("清空");
			ll_file_list_downloadtype.setVisibility(View.VISIBLE);
			ll_file_list_more.setVisibility(View.GONE);
		}
		if (isDownloaded) {// 已下载
			iv_file_list_keyword.setVisibility(View.VISIBLE);
			tv_file_list_downloaded.setBackgroundColor(getResources().getColor(R.color.green_title_bg));
			tv_file_list_downloading.setBackgroundColor(getResources().getColor(R.color.grey_bg));
			tv_file_list_downloaded.setTextColor(getResources().getColor(R.color.title_while));
			tv_file_list_downloading.setTextColor(getResources().getColor(R.color.grey_replycolor));
			tv_file_list_title.setText(getResources().getString(R.string.filelist_downloaded));
		} else {// 正在下载
			// 获取通知管理器
			iv_file_list_keyword.setVisibility(View.GONE);
			// Opening on the downloading tab dismisses the download service's notification.
			NotificationManager nm = ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE));
			// 清除指定ID的通知信息
			nm.cancel(DownloadServiceManager.NOTIFICATION_ID);
			tv_file_list_downloaded.setBackgroundColor(getResources().getColor(R.color.grey_bg));
			tv_file_list_downloaded.setTextColor(getResources().getColor(R.color.grey_replycolor));
			tv_file_list_downloading.setTextColor(getResources().getColor(R.color.title_while));
			tv_file_list_downloading.setBackgroundColor(getResources().getColor(R.color.green_title_bg));
			tv_file_list_title.setText(getResources().getString(R.string.filelist_downloading));
			tv_file_list_ok.setText("全部暂停");
		}
	}

	@Override
	protected void initView() {
		ib_file_list_back = (ImageButton) findViewById(R.id.ib_file_list_back);
		iv_file_list_keyword = (ImageView) findViewById(R.id.iv_file_list_keyword);
		lv_file_list_files = (ListView) findViewById(R.id.lv_file_list_files);
		ll_file_list_downloadtype = (LinearLayout) findViewById(R.id.ll_file_list_downloadtype);
		tv_file_list_title = (TextView) findViewById(R.id.tv_file_list_title);
		tv_file_list_downloaded = (TextView) findViewById(R.id.tv_file_list_downloaded);
		tv_file_list_downloading = (TextView) findViewById(R.id.tv_file_list_downloading);
		ll_file_list_more = (LinearLayout) findViewById(R.id.ll_file_list_more);
		tv_file_list_cancel = (TextView) findViewById(R.id.tv_file_list_cancel);
		tv_file_list_delete = (TextView) findViewById(R.id.tv_file_list_delete);
		tv_file_list_ok = (TextView) findViewById(R.id.tv_file_list_ok);
		tv_file_list_nodata = (TextView) findViewById(R.id.tv_file_list_nodata);
		rl_file_list_more = (RelativeLayout) findViewById(R.id.rl_file_list_more);
		rl_file_list_data = (RelativeLayout) findViewById(R.id.rl_file_list_data);
		rl_documents_search = (RelativeLayout) findViewById(R.id.rl_documents_search);
		et_documents_keywords = (EditText) findViewById(R.id.et_documents_keywords);
		iv_documents_keywords_delete = (ImageView) findViewById(R.id.iv_documents_keywords_delete);
	}

	@Override
	protected void setListener() {
		ib_file_list_back.setOnClickListener(this);
		iv_file_list_keyword.setOnClickListener(this);
		tv_file_list_downloaded.setOnClickListener(this);
		tv_file_list_downloading.setOnClickListener(this);
		tv_file_list_cancel.setOnClickListener(this);
		tv_file_list_delete.setOnClickListener(this);
		lv_file_list_files.setOnItemLongClickListener(this);
		lv_file_list_files.setOnItemClickListener(this);
		tv_file_list_ok.setOnClickListener(this);
		iv_documents_keywords_delete.setOnClickListener(this);
		// The watcher rebuilds the list on every edit. Non-empty text shows a filtered adapter,
		// and empty text calls `fillDatas`, which rescans the disk.
		et_documents_keywords.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					// This replaces `adapter` with one over a new filtered list. Later code that
					// calls `adapter.getList()` then works on the filtered list, not on
					// `fileList`.
					adapter = new FileListAdapter(FileListActivity.this, getSearchList(s.toString()),
							filelisttype);
					lv_file_list_files.setAdapter(adapter);
				} else {
					fillDatas();
				}
			}
		});
	}

	/**
	 * The match is a case-sensitive substring test on the bare file name. For example, "pdf"
	 * matches "a.pdf" but not "A.PDF". An empty result yields an empty list, never null.
	 */
	private ArrayList<XFFile> getSearchList(String keyword) {
		ArrayList<XFFile> tempList = new ArrayList<XFFile>();
		for (XFFile xf : fileList) {
			if (xf.getFile().getName().contains(keyword)) {
				tempList.add(xf);
			}
		}
		return tempList;
	}

	@Override
	protected void fillDatas() {
		// `initData` only appends, so both lists must be emptied first or every refresh would
		// duplicate entries.
		fileList.clear();
		downloadingFileList.clear();
		initData();
		// When the new list is empty, no new adapter is set. The cleared old adapter stays
		// attached to the now hidden list view.
		if (adapter != null) {
			adapter.clear();
			adapter.notifyDataSetChanged();
			rl_file_list_data.postInvalidate();
		}
		if (isDownloaded) {
			if (fileList.size() == 0) {
				lv_file_list_files.setVisibility(View.GONE);
				tv_file_list_nodata.setVisibility(View.VISIBLE);
				tv_file_list_nodata.setText("您还没有下载过文件。");
			} else {
				lv_file_list_files.setVisibility(View.VISIBLE);
				tv_file_list_nodata.setVisibility(View.GONE);
				// The list is sorted in place, so `fileList` itself, which search and delete use,
				// is reordered too.
				sortList(fileList);
				adapter = new FileListAdapter(FileListActivity.this, fileList, filelisttype);
				lv_file_list_files.setAdapter(adapter);
			}
		} else {
			if (downloadingFileList.size() == 0) {
				lv_file_list_files.setVisibility(View.GONE);
				tv_file_list_nodata.setVisibility(View.VISIBLE);
				tv_file_list_nodata.setText("您没有正在下载的文件。");
			} else {
				lv_file_list_files.setVisibility(View.VISIBLE);
				tv_file_list_nodata.setVisibility(View.GONE);
				sortList(downloadingFileList);
				adapter = new FileListAdapter(FileListActivity.this, downloadingFileList, filelisttype);
				lv_file_list_files.setAdapter(adapter);
			}
		}
	}

	private void initData() {
		// Plain files become entries directly. A subdirectory contributes only the first child
		// that `listFiles` returns, and that child may itself be a directory.
		File fileDir = new File(PathUtil.getSDUserFilePath());
		if (fileDir.exists()) {
			File[] files = fileDir.listFiles();
			if (files != null && files.length > 0) {
				for (File f : files) {
					if (f.isFile()) {
						XFFile tempXFFile = new XFFile(false, f);
						fileList.add(tempXFFile);
					} else {
						File[] nextfiles = f.listFiles();
						if (nextfiles != null && nextfiles.length > 0) {
							XFFile tempXFFile = new XFFile(false, nextfiles[0]);
							fileList.add(tempXFFile);
						}
					}
				}
			}
		}
		// This only logs each collected name.
		for (XFFile file : fileList) {
			LogUtil.i(file.getFile().getName());
		}
		// Each child of the temp directory is expected to be a directory named by a download UUID.
		// A plain file child returns null from `listFiles` and is skipped.
		File downloadingDir = new File(PathUtil.getSDUserTempFilePath());
		if (downloadingDir.exists()) {
			File[] files = downloadingDir.listFiles();
			if (files != null && files.length > 0) {
				for (File file : files) {
					File[] nextfiles = file.listFiles();
					if (nextfiles != null && nextfiles.length > 0) {
						File tempFile = nextfiles[0];
						XFFile tempXFFile = new XFFile(false, tempFile);
						// `UUID.fromString` throws `IllegalArgumentException` if a directory name
						// is not a UUID. Entries with no stored record for the current user are
						// skipped entirely.
						DownloadInfo info = new Dao(this).getInfo(User.getInstance().getId(),
								UUID.fromString(tempFile.getParentFile().getName()));
						if (info != null) {
							// An active downloader from the manager is reused. Otherwise one is
							// rebuilt from the stored record and set to status 3, which
							// `onItemClick` treats as resumable.
							Downloader downloader = DownloadServiceManager.getInstance(this)
									.getDownloader(info.getFileid());
							if (downloader == null) {
								String filename = FileUtil.getFileNameWithoutExtention(info.getFilename());
								downloader = new Downloader(info.getUrl(), filename,
										FileUtil.getFileExtention(info.getFilename()), this, info.getFileid(), false);
								// 暂停状态
								downloader.setStatus(3);
							}
							// Registers the downloader only when the manager lacks that file id,
							// so a rebuilt one becomes the manager's instance.
							if (!DownloadServiceManager.getInstance(this).contains(info.getFileid())) {
								DownloadServiceManager.getInstance(this).addDownload(info.getFileid(), downloader);
							}
							// The handler is attached whether the downloader is new or reused, so
							// a reused one now reports to this screen.
							downloader.setHandler(mHandler);
							tempXFFile.setDownloader(downloader);
							downloadingFileList.add(tempXFFile);
						}
					}
				}
			}
		}
		for (XFFile file : downloadingFileList) {
			LogUtil.i(file.getFile().getName());
		}
	}

	/**
	 * 处理下载消息
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// `msg.obj` must be a `UUID`, or the cast throws `ClassCastException`. The match
			// relies on the temp path containing the id as a directory, e.g.
			// ".../<uuid>/name.ext".
			UUID fileid = (UUID) msg.obj;
			for (XFFile tempFile : downloadingFileList) {
				if (tempFile.getFile().getPath().contains("/" + fileid + "/")) {
					// 下载完成
					if (tempFile.getDownloader() != null && tempFile.getDownloader().getStatus() == 4) {
						// Status 4 marks completion. The entry leaves both the adapter's list and
						// `downloadingFileList`. Removing during the for-each is followed straight
						// away by `break`, which prevents a `ConcurrentModificationException`.
						adapter.getList().remove(tempFile);
						downloadingFileList.remove(tempFile);
					}
					lv_file_list_files.post(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
					break;
				}
			}
			// Runs after every message. Once no downloads remain, the screen switches itself to
			// the downloaded tab and rescans.
			if (downloadingFileList.size() == 0) {
				// 没有正在下载的文件，切换到已下载
				iv_file_list_keyword.setVisibility(View.VISIBLE);
				tv_file_list_downloaded.setBackgroundColor(getResources().getColor(R.color.green_title_bg));
				tv_file_list_downloading.setBackgroundColor(getResources().getColor(R.color.grey_bg));
				tv_file_list_downloading.setTextColor(getResources().getColor(R.color.grey_replycolor));
				tv_file_list_downloaded.setTextColor(getResources().getColor(R.color.title_while));
				isDownloaded = true;
				tv_file_list_ok.setText("清空");
				tv_file_list_title.setText(getResources().getString(R.string.filelist_downloaded));
				fillDatas();
			}
		}

	};

	boolean isDownloaded = true;// 是否是已下载
	/**
	 * Tracks the single checked file in picker mode (type 1), so checking another item can uncheck
	 * it.
	 */
	XFFile lastFile = null;// 最后选中的文件
	private int filelisttype = 0;

	/**
	 * 顶部按钮：选择模式下返回选中文件，已下载时清空所有文件，正在下载时全部暂停
	 */
	private void doActionRelease() {
		if (isDownloaded) {
			// Picker mode. The first checked entry in `fileList` is returned under the "xffile"
			// extra with result code 1, and the activity finishes. With none checked, it shows a
			// toast and stays.
			if (filelisttype != 0) {
				XFFile tempXFile = null;
				for (XFFile file : fileList) {
					if (file.isChecked()) {
						tempXFile = file;
						break;
					}
				}
				if (tempXFile == null) {
					Toast.makeText(this, "还未选择要上传的文件。", Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = getIntent();
				intent.putExtra("xffile", tempXFile);
				setResult(1, intent);
				finish();
				return;
			}
			// With an empty list the button does nothing, and no dialog is shown.
			if (fileList.size() != 0) {
				new AlertDialog.Builder(this).setTitle("提醒").setMessage("确定要清空下载的所有文件吗？")
						.setPositiveButton("清空", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Deletes only each entry's own file. For a subdirectory entry,
								// that is the one child collected by `initData`.
								for (XFFile file : fileList) {
									if (file.getFile() != null && file.getFile().exists()) {
										file.getFile().delete();
									}
								}
								if (adapter != null) {
									adapter.clear();
									notifyDataSetChanged();
								}
								// Leaves selection mode and unchecks every entry so a later
								// selection starts empty.
								adapter.setShowCTV(false);
								for (XFFile file : fileList) {
									file.setChecked(false);
								}
								for (XFFile file : downloadingFileList) {
									file.setChecked(false);
								}
								notifyDataSetChanged();
								ll_file_list_downloadtype.setVisibility(View.VISIBLE);
								ll_file_list_more.setVisibility(View.GONE);
								lv_file_list_files.setVisibility(View.GONE);
								tv_file_list_nodata.setVisibility(View.VISIBLE);
								tv_file_list_nodata.setText("您还没有下载过文件。");
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			}
		} else {
			// On the downloading tab the same button pauses every download held by the manager.
			DownloadServiceManager.getInstance(this).pauseAll();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.ib_file_list_back :// 返回
				finish();
				break;
			case R.id.tv_file_list_ok :// 清空、确定或全部暂停
				doActionRelease();
				break;
			case R.id.iv_file_list_keyword :// 显示文件搜索框
				if (fileList.size() > 0) {
					// Clearing the text fires the watcher, which calls `fillDatas`, so the full
					// list reloads whenever the box opens. The box only opens when there are
					// downloaded files.
					et_documents_keywords.setText("");
					rl_documents_search.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.iv_documents_keywords_delete :
				// Closing search reloads the full list. The `setText("")` that follows triggers
				// the watcher, which reloads it again.
				fillDatas();
				et_documents_keywords.setText("");
				rl_documents_search.setVisibility(View.GONE);
				break;
			case R.id.tv_file_list_cancel :// 取消
				// Leaves selection mode: checkboxes are hidden, all entries unchecked, and the tab
				// bar takes back the bottom menu's place.
				adapter.setShowCTV(false);
				for (XFFile file : fileList) {
					file.setChecked(false);
				}
				for (XFFile file : downloadingFileList) {
					file.setChecked(false);
				}
				notifyDataSetChanged();
				ll_file_list_more.setVisibility(View.GONE);
				ll_file_list_downloadtype.setVisibility(View.VISIBLE);
				break;
			case R.id.tv_file_list_delete : {// 删除

				boolean hasCheckFile = false;
				String msg;
				if (isDownloaded) {
					// A first pass only checks whether anything is checked. With nothing checked,
					// a toast appears and no dialog opens.
					for (int i = fileList.size() - 1; i >= 0; i--) {
						if (fileList.get(i).isChecked()) {
							hasCheckFile = true;
							break;
						}
					}
					msg = "确定要删除的选中文件吗？";
				} else {
					for (int i = downloadingFileList.size() - 1; i >= 0; i--) {
						if (downloadingFileList.get(i).isChecked()) {
							hasCheckFile = true;
							break;
						}
					}
					msg = "确定要停止下载并删除选中的文件吗？";
				}

				if (!hasCheckFile) {
					Toast.makeText(this, "还未选择文件", Toast.LENGTH_LONG).show();
					break;
				}
				new AlertDialog.Builder(this).setTitle("提示").setMessage(msg)
						.setPositiveButton("删除", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (isDownloaded) {
									// The loop walks backwards so `remove(i)` never shifts
									// unvisited indices. For example, with indices 1 and 3 checked
									// in four entries, 3 is removed, then 1. Checked entries whose
									// file no longer exists are left in place.
									for (int i = fileList.size() - 1; i >= 0; i--) {
										if (fileList.get(i).isChecked() && fileList.get(i).getFile().exists()) {
											fileList.get(i).getFile().delete();
											XFFile removedFile = fileList.remove(i);
											// Removal from the adapter is by object, because
											// during search the adapter's list is a filtered copy
											// with different indices.
											adapter.getList().remove(removedFile);
											// One broadcast is sent per deleted file.
											Intent intent = new Intent();
											intent.setAction("MeActivity_UpdateFileSizeBroadcast");
											sendBroadcast(intent);
										}
									}
									if (fileList.size() == 0) {
										lv_file_list_files.setVisibility(View.GONE);
										tv_file_list_nodata.setVisibility(View.VISIBLE);
										rl_file_list_more.setVisibility(View.GONE);
										tv_file_list_nodata.setText("您还没有下载过文件。");
									} else {
										notifyDataSetChanged();
									}
								} else {
									for (int i = downloadingFileList.size() - 1; i >= 0; i--) {
										if (downloadingFileList.get(i).isChecked()
												&& downloadingFileList.get(i).getFile().exists()) {
											// The download is stopped before its record and temp
											// file are removed. The manager forgets it by the file
											// id stored in the downloader's info.
											downloadingFileList.get(i).getDownloader().pause();
											downloadingFileList.get(i).getDownloader().delete();
											DownloadServiceManager.getInstance(FileListActivity.this).removeDownload(downloadingFileList.get(i).getDownloader().getDownloadInfo().getFileid());
											downloadingFileList.get(i).getFile().delete();
											downloadingFileList.remove(i);
											// This removes by index `i`, so it assumes the
											// adapter's list has the same order as
											// `downloadingFileList`.
											adapter.getList().remove(i);
										}
									}
									// If nothing is left downloading, the screen switches to the
									// downloaded tab and rescans, as `mHandler` does.
									if (downloadingFileList.size() == 0) {
										isDownloaded = true;
										tv_file_list_downloaded
												.setBackgroundColor(getResources().getColor(R.color.green_title_bg));
										tv_file_list_downloaded
												.setTextColor(getResources().getColor(R.color.title_while));
										tv_file_list_downloading
												.setTextColor(getResources().getColor(R.color.grey_replycolor));
										tv_file_list_downloading
												.setBackgroundColor(getResources().getColor(R.color.grey_bg));
										tv_file_list_title
												.setText(getResources().getString(R.string.filelist_downloaded));
										tv_file_list_ok.setText("清空");
										fillDatas();
									} else {
										notifyDataSetChanged();
									}
								}
								// Runs after either branch, closing selection mode whatever was
								// deleted.
								adapter.setShowCTV(false);
								for (XFFile file : fileList) {
									file.setChecked(false);
								}
								for (XFFile file : downloadingFileList) {
									file.setChecked(false);
								}
								notifyDataSetChanged();
								ll_file_list_downloadtype.setVisibility(View.VISIBLE);
								ll_file_list_more.setVisibility(View.GONE);

							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
				break;
			}
			case R.id.tv_file_list_downloaded :// 已下载
				// Tab switches only restyle the header and set `isDownloaded`. `fillDatas` then
				// rebuilds the list for the chosen tab.
				isDownloaded = true;
				iv_file_list_keyword.setVisibility(View.VISIBLE);
				tv_file_list_downloaded.setBackgroundColor(getResources().getColor(R.color.green_title_bg));
				tv_file_list_downloaded.setTextColor(getResources().getColor(R.color.title_while));
				tv_file_list_downloading.setTextColor(getResources().getColor(R.color.grey_replycolor));
				tv_file_list_downloading.setBackgroundColor(getResources().getColor(R.color.grey_bg));
				tv_file_list_title.setText(getResources().getString(R.string.filelist_downloaded));
				tv_file_list_ok.setText("清空");
				fillDatas();
				break;
			case R.id.tv_file_list_downloading :// 正在下载
				isDownloaded = false;
				// Search applies only to downloaded files, so its icon and box are hidden on this
				// tab.
				iv_file_list_keyword.setVisibility(View.GONE);
				rl_documents_search.setVisibility(View.GONE);
				tv_file_list_downloaded.setBackgroundColor(getResources().getColor(R.color.grey_bg));
				tv_file_list_downloading.setBackgroundColor(getResources().getColor(R.color.green_title_bg));
				tv_file_list_downloading.setTextColor(getResources().getColor(R.color.title_while));
				tv_file_list_downloaded.setTextColor(getResources().getColor(R.color.grey_replycolor));
				tv_file_list_title.setText(getResources().getString(R.string.filelist_downloading));
				tv_file_list_ok.setText("全部暂停");
				fillDatas();
				break;
			default :
				break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Multi-select exists only in type 0. Returning false in picker mode leaves the long press
		// unconsumed.
		if (filelisttype != 0) {
			return false;
		}
		// The item comes from whatever adapter is attached to the list, which may be the filtered
		// search adapter.
		XFFile xfFile = ((XFFile) ((Adapter) parent.getAdapter()).getItem(position));
		if (xfFile != null) {
			xfFile.setChecked(!xfFile.isChecked());
			adapter.setShowCTV(true);
			notifyDataSetChanged(); 
			ll_file_list_downloadtype.setVisibility(View.GONE);
			ll_file_list_more.setVisibility(View.VISIBLE);
			// Returning true consumes the long press, so `onItemClick` does not also fire for the
			// same touch.
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks are checked in this order: a selection-mode click toggles the check, a type 1
		// click single-selects, and any other click opens the file.
		XFFile xfFile = ((XFFile) ((Adapter) parent.getAdapter()).getItem(position));
		if (xfFile != null) {
			if (isDownloaded) {// 已下载
				if (adapter.isShowCTV()) {
					xfFile.setChecked(!xfFile.isChecked());
					notifyDataSetChanged();
				} else {
					if (filelisttype == 1) {
						xfFile.setChecked(true);
						if (lastFile != null && lastFile != xfFile) {
							lastFile.setChecked(false);
						}
						lastFile = xfFile;
						notifyDataSetChanged();
					} else {
						// Any type other than 1 outside selection mode opens the file with the
						// intent built by `GlobalUtil.openFile`.
						Intent intent = GlobalUtil.openFile(xfFile.getFile().getPath(), this);
						startActivity(intent);
					}
				}
			} else {// 正在下载
				// `downloader` is final so the dialog's listener below can capture it.
				final Downloader downloader = xfFile.getDownloader();
				if (downloader != null) {
					switch (downloader.getStatus()) {
						// Statuses 1 and 2 pause, status 3 resumes, and any other status is
						// ignored.
						case 1 :
						case 2 :
							downloader.pause();
							break;
						case 3 :
							// Wi-Fi resumes at once, mobile data asks for confirmation first, and
							// -1 (no connection) shows a toast. Any other type does nothing.
							int netType = GlobalUtil.getConnectedType(this);
							switch (netType) {
								case ConnectivityManager.TYPE_WIFI :
									downloader.download();
									break;
								case ConnectivityManager.TYPE_MOBILE :
									new AlertDialog.Builder(this).setTitle("提示")
											.setMessage("非Wifi网络下载会耗费手机流量，确定要下载吗？")
											.setPositiveButton("继续下载", new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													downloader.download();
												}
											}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											}).show();
									break;
								case -1 :
									Toast.makeText(this, "无网络连接，请检查手机网络设置", Toast.LENGTH_LONG).show();
									break;

								default :
									break;
							}
							break;
						default :
							break;
					}
				}
			}
		}
	}

	private void notifyDataSetChanged() {
		// The refresh is posted to the list view's queue, so it runs on the UI thread after the
		// current work. It uses whichever adapter `adapter` refers to when it runs.
		lv_file_list_files.post(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 排序（按修改时间，最新的在前）
	 * 
	 * @param list
	 */
	private void sortList(ArrayList<XFFile> list) {
		// This is an in-place exchange sort with O(n²) comparisons, newest modification time
		// first. For times 10, 30, 20: i=0 swaps 10 and 30 giving 30, 10, 20; i=1 swaps 10 and 20
		// giving 30, 20, 10. Equal times are never swapped.
		for (int i = 0; i < list.size(); i++) {
			for (int j = i + 1; j < list.size(); j++) {
				if (list.get(i).getFile().lastModified() < list.get(j).getFile().lastModified()) {
					XFFile temp = list.get(i);
					list.set(i, list.get(j));
					list.set(j, temp);
				}
			}
		}
	}

}
/**
 * 
 * "您还没有下载过文件。" 已下载的时候提示语
 * 
 * "您没有正在下载的文件。" 正在下载的时候提示语
 * 
 * "确定要删除的选中文件吗？" 删除下载后文件提示语
 * 
 * "确定要停止下载并删除选中的文件吗？" 暂停并删除下载文件提示语
 * 
 * "还未选择文件" 未选择任何文件
 * 
 * "确定要清空下载的所有文件吗？" 清空所有文件
 */
