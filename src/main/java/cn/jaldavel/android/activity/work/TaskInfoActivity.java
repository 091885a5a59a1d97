/*
 * Shows one task's details and lets its creator or executing admin edit them; each edit goes to
 * the server first and is then mirrored in local storage. fillDatas loads the task from the local
 * database, or from the server when it is not there. initTask then works out the current user's
 * role, fills the text, member grid and attachment views, and disables editing rows for users with
 * neither role. Every edit stores an operation code in the shared type field before calling
 * update, which validates some codes and sends the change through Task.update. On success the
 * callback applies a reminder change directly, or hands the returned replies to saveUpdate, which
 * changes the in-memory task, redraws, rewrites local Task, Reply and TeamDiscuss rows and
 * broadcasts to other screens.
 */
package cn.jaldavel.android.activity.work;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.TeamDiscussJoinerListAdapter;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.friend.FriendChooseActivity;
import cn.jaldavel.android.activity.friend.TeamGroupDataActivity;
import cn.jaldavel.android.activity.me.FileListActivity;
import cn.jaldavel.android.activity.view.AsyncImageView;
import cn.jaldavel.android.activity.view.GridViewInScrollView;
import cn.jaldavel.android.activity.view.RepeatDeletePopWindow;
import cn.jaldavel.android.activity.view.RepeatModifyPopWindow;
import cn.jaldavel.android.activity.view.UploadFilePopWindow;
import cn.jaldavel.android.model.Dao;
import cn.jaldavel.android.model.DownloadInfo;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.RemindInfo;
import cn.jaldavel.android.model.RepeatDeleteType;
import cn.jaldavel.android.model.RepeatType;
import cn.jaldavel.android.model.Reply;
import cn.jaldavel.android.model.Task;
import cn.jaldavel.android.model.TeamDiscuss;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.model.XFFile;
import cn.jaldavel.android.util.FileUtil;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.util.OpenFileDialog;
import cn.jaldavel.android.util.oauth.OAuthCommonUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Activity that is its own listener for grid item clicks and long clicks, attachment long clicks,
 * date-picker dialog buttons and the repeat pop windows. The pop windows are built with this
 * activity as their click listener, so the overridden onClick(View) also receives their radio
 * buttons and OK and cancel views, next to the screen's own rows.
 */
public class TaskInfoActivity extends BaseBackActivity implements View.OnLongClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener,
		DatePicker.OnDateChangedListener {
	private ImageButton ib_task_info_back, ib_task_info_refresh;
	private ScrollView sv_task_info;
	private ImageView iv_task_info_loading;
	private LinearLayout ll_task_info_from, ll_task_info_attachment_file,
			ll_task_info_attachment_image, ll_task_info_remind,
			ll_task_info_des, ll_task_info_datetimeshow,
			ll_task_info_progress;
	private RelativeLayout rl_task_info_attachment, rl_task_info_attachment_no,
			rl_task_info_name,
			rl_task_info_status, rl_task_info_start, rl_task_info_end,
			rl_task_info_repeat;

	private AsyncImageView aiv_task_info_attachment_image;

	private TextView tv_task_info_name, tv_task_info_from_des,
			tv_task_info_from, tv_task_info_status, tv_task_info_des,
			tv_task_info_attachment_file_download, tvTimePickerTitle,
			tv_task_info_attachment_file_name, tv_task_info_start,
			tv_task_info_end, tv_task_info_progressvalue, tv_datepicker_title,
			tv_task_info_attachment_image_name, tv_task_info_remind,
			tv_task_info_timevalue, tv_task_info_repeat;
	private ImageView iv_task_info_attachment_file_icon,
			iv_task_info_attachment_delete, iv_task_info_remind_delete;
	private Button btn_task_info_delete;

	private GridViewInScrollView gv_task_info_joiner;
	/**
	 * Both bars only display values: their listeners push every change back to the task's progress
	 * or the elapsed-time percentage, so dragging them cannot change anything.
	 */
	private SeekBar sb_task_info_progress, sb_task_info_time;

	/**
	 * Id of the task to show, read from the "pid" extra; it keys the local lookup, the server
	 * request and the local deletes after removal.
	 */
	private UUID taskid;
	/**
	 * Task currently shown. It is null until loaded and is set back to null by RefreshReceiver to
	 * force a reload, and most click paths do nothing while it is null.
	 */
	private Task task;// 主贴

	/**
	 * Looks up every view of the layout and prepares the one rotating animation shared by the
	 * full-screen loading image and the refresh button.
	 */
	@Override
	protected void initView() {
		ib_task_info_back = (ImageButton) findViewById(R.id.ib_task_info_back);
		iv_task_info_loading = (ImageView) findViewById(R.id.iv_task_info_loading);
		ib_task_info_refresh = (ImageButton) findViewById(R.id.ib_task_info_refresh);
		sv_task_info = (ScrollView) findViewById(R.id.sv_task_info);
		tv_task_info_name = (TextView) findViewById(R.id.tv_task_info_name);
		rl_task_info_name = (RelativeLayout) findViewById(R.id.rl_task_info_name);

		tv_task_info_des = (TextView) findViewById(R.id.tv_task_info_des);
		ll_task_info_des = (LinearLayout) findViewById(R.id.ll_task_info_des);

		ll_task_info_from = (LinearLayout) findViewById(R.id.ll_task_info_from);
		tv_task_info_from_des = (TextView) findViewById(R.id.tv_task_info_from_des);
		tv_task_info_from = (TextView) findViewById(R.id.tv_task_info_from);

		rl_task_info_status = (RelativeLayout) findViewById(R.id.rl_task_info_status);
		tv_task_info_status = (TextView) findViewById(R.id.tv_task_info_status);

		rl_task_info_start = (RelativeLayout) findViewById(R.id.rl_task_info_start);
		tv_task_info_start = (TextView) findViewById(R.id.tv_task_info_start);
		rl_task_info_end = (RelativeLayout) findViewById(R.id.rl_task_info_end);
		tv_task_info_end = (TextView) findViewById(R.id.tv_task_info_end);
		ll_task_info_datetimeshow = (LinearLayout) findViewById(R.id.ll_task_info_datetimeshow);
		sb_task_info_time = (SeekBar) findViewById(R.id.sb_task_info_time);
		tv_task_info_timevalue = (TextView) findViewById(R.id.tv_task_info_timevalue);

		ll_task_info_progress = (LinearLayout) findViewById(R.id.ll_task_info_progress);
		sb_task_info_progress = (SeekBar) findViewById(R.id.sb_task_info_progress);
		tv_task_info_progressvalue = (TextView) findViewById(R.id.tv_task_info_progressvalue);

		ll_task_info_remind = (LinearLayout) findViewById(R.id.ll_task_info_remind);
		tv_task_info_remind = (TextView) findViewById(R.id.tv_task_info_remind);
		iv_task_info_remind_delete = (ImageView) findViewById(R.id.iv_task_info_remind_delete);

		tv_task_info_repeat = (TextView) findViewById(R.id.tv_task_info_repeat);
		rl_task_info_repeat = (RelativeLayout) findViewById(R.id.rl_task_info_repeat);

		gv_task_info_joiner = (GridViewInScrollView) findViewById(R.id.gv_task_info_joiner);

		rl_task_info_attachment = (RelativeLayout) findViewById(R.id.rl_task_info_attachment);
		rl_task_info_attachment_no = (RelativeLayout) findViewById(R.id.rl_task_info_attachment_no);

		ll_task_info_attachment_file = (LinearLayout) findViewById(R.id.ll_task_info_attachment_file);
		iv_task_info_attachment_file_icon = (ImageView) findViewById(R.id.iv_task_info_attachment_file_icon);
		tv_task_info_attachment_file_name = (TextView) findViewById(R.id.tv_task_info_attachment_file_name);
		tv_task_info_attachment_file_download = (TextView) findViewById(R.id.tv_task_info_attachment_file_download);

		ll_task_info_attachment_image = (LinearLayout) findViewById(R.id.ll_task_info_attachment_image);
		aiv_task_info_attachment_image = (AsyncImageView) findViewById(R.id.aiv_task_info_attachment_image);
		iv_task_info_attachment_delete = (ImageView) findViewById(R.id.iv_task_info_attachment_delete);
		tv_task_info_attachment_image_name = (TextView) this
				.findViewById(R.id.tv_task_info_attachment_image_name);

		btn_task_info_delete = (Button) findViewById(R.id.btn_task_info_delete);

		// 取消ListView点击时的背景色
		gv_task_info_joiner.setSelector(new ColorDrawable(0));
		// The animation must exist before updateAnimation or a refresh click uses it, which is why
		// it is built here with the views.
		animation = AnimationUtils.loadAnimation(this, R.anim.tip);
		linearInterpolator = new LinearInterpolator();
		animation.setInterpolator(linearInterpolator);
	}

	/**
	 * Date last confirmed in the picker dialog. update checks a reminder against it and the
	 * success path copies it into start, end or reminder, so it must keep its value until the
	 * server replies.
	 */
	Date tempDate;
	private DatePicker datePicker;
	private TimePicker timePicker;
	/**
	 * Shared between the handler that starts an edit and the update callback, which reads it again
	 * when the server replies; it must still hold the code of the pending edit at that point.
	 */
	private int type = 0;// 0标题1描述2状态3删除成员4进度5提醒6设置管理员7删除附件8添加附件9开始10结束11添加成员
	// 实例
	private TeamDiscussJoinerListAdapter joinerListAdapter;
	// popwindow
	private RepeatDeletePopWindow repeatDeletePopWindow;
	/**
	 * Asks whether a change to a repeating task applies to this occurrence only or to later ones
	 * too; its OK view then sends _value.
	 */
	private RepeatModifyPopWindow repeatModifyPopWindow;
	private UploadFilePopWindow uploadFilePopWindow;
	/**
	 * Request codes for startActivityForResult; the admin picker in onItemClick uses the literal
	 * 6, which onActivityResult matches directly.
	 */
	private static final int REQUEST_CODE_UPDATE_TASKNAME = 0;
	private static final int REQUEST_CODE_UPDATE_TASKDES = 1;
	private static final int REQUEST_CODE_UPLOADFILE = 34;
	private static final int REQUEST_CODE_CAMERA = 35;
	private static final int REQUEST_CODE_PICTURE = 36;
	private static final int REQUEST_CODE_PROCESSIMAGE = 37;
	private static final int REQUEST_CODE_ADD_JOINER = 101;
	private static final int REQUEST_CODE_PROGRESS = 103;
	/**
	 * MediaStore entry created before the camera starts. It is saved in instance state because the
	 * activity can be recreated while the camera runs, and it is deleted again when the capture is
	 * cancelled.
	 */
	Uri imageUri;
	/**
	 * Sent with every update. It is set only by the repeat-modify radio buttons and otherwise
	 * keeps its last value, starting at 0.
	 */
	private int isrepeat = 0;// 0:仅修改该事件1:修改该事件及以后
	/**
	 * Orientation at the moment a processed image came back; a landscape value means the upload is
	 * deferred to the next onResume.
	 */
	private int orientation = Configuration.ORIENTATION_PORTRAIT;
	private boolean isPicture = false;
	/**
	 * isSource and degree come back from UploadImageActivity and are passed unchanged to the
	 * temporary upload.
	 */
	private boolean isSource = false;
	private int degree = 0;

	/**
	 * Broadcast actions this screen listens for: close it, reload the task, or redraw the
	 * attachment row after a download changes state.
	 */
	public static final String Action_FinishReceiver = "TaskInfoActivity_FinishReceiver";
	public static final String Action_RefreshReceiver = "TaskInfoActivity_RefreshReceiver";
	public static final String Action_FileDownloadStatusReceiver = "TaskInfoActivity_FileDownloadStatusReceiver";
	private RefreshReceiver refreshReceiver;
	private FinishReceiver finishReceiver;
	private FileDownloadStatusReceiver fileDownloadStatusReceiver;
	/**
	 * Role flags recomputed by initRight on every redraw. At most one of them is true, because the
	 * creator check wins.
	 */
	private boolean isAdmin = false;
	private boolean isCreater = false;
	/**
	 * Value held while the repeat-modify pop window asks for the scope; its OK view passes it to
	 * update under the type set earlier.
	 */
	String _value = "";

	// 刷新索引动画
	Animation animation;
	// 匀速线性旋转
	LinearInterpolator linearInterpolator;
	// 首次加载
	boolean isfirstloading = true;

	/**
	 * Id, base name and extension of the attachment being uploaded. They are kept in instance
	 * state so an upload finished after recreation can still build its request, and they are
	 * cleared once the upload succeeds.
	 */
	UUID filed = null;
	String filename = "";
	String filetype = "";

	/**
	 * Stores the pending camera uri, the deferred-upload orientation, the loaded task and the
	 * pending attachment, so getIntentInfo can restore them after recreation; a restored task is
	 * then shown without reloading.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("imageUri", imageUri);
		outState.putInt("orientation", orientation);
		outState.putSerializable("task", task);
		outState.putSerializable("filed", filed);
		outState.putString("filename", filename);
		outState.putString("filetype", filetype);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		// An image processed while in landscape is not uploaded at once (see
		// REQUEST_CODE_PROCESSIMAGE). The upload runs on the following resume.
		// orientation is reset before uploading so later resumes do not upload again.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏时延迟的上传只执行一次
			orientation = Configuration.ORIENTATION_PORTRAIT;
			uploadTempFile();
		}
		super.onResume();
	}

	/**
	 * Back finishes the screen directly; every key, back included, is reported as not handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	/**
	 * Handles the upload pop window's choices. Each choice dismisses the window first, then starts
	 * camera capture, a gallery pick, the local file dialog or the cloud file list; the results
	 * return through onActivityResult or onCreateDialog.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			uploadFilePopWindow.dismiss();
			switch (v.getId()) {
			case R.id.rl_pw_menu_camera:
				try {
					// An empty MediaStore image entry is inserted first, so the camera writes into
					// a known uri that the REQUEST_CODE_CAMERA branch can read back.
					String fileName = "new-photo-name.jpg";
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, fileName);
					values.put(MediaStore.Images.Media.DESCRIPTION,
							"Image capture by camera");
					imageUri = getContentResolver().insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							values);
					Intent captrueIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					captrueIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(captrueIntent, REQUEST_CODE_CAMERA);
				} catch (Exception e) {
					Toast.makeText(TaskInfoActivity.this, "拍照功能不可用，请检查是否有SD卡", Toast.LENGTH_LONG)
							.show();
				}
				break;
			case R.id.rl_pw_menu_picture:
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, REQUEST_CODE_PICTURE);
				break;
			case R.id.rl_pw_menu_files:
				// Dialog id 0 makes onCreateDialog build the local file browser; the chosen file
				// is uploaded from its callback.
				showDialog(0);

				break;
			case R.id.rl_pw_menu_download:
				// 我的云附件
				Intent tempintent = new Intent(TaskInfoActivity.this,
						FileListActivity.class);
				// The file chosen from the cloud list comes back as an XFFile under
				// REQUEST_CODE_UPLOADFILE.
				tempintent
						.putExtra("filelisttype", 1);
				startActivityForResult(tempintent, REQUEST_CODE_UPLOADFILE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Layout inflated for this screen.
	 */
	@Override
	protected int getContentViewID() {
		return R.layout.activity_task_info;
	}

	/**
	 * Reads the task id, restores what onSaveInstanceState stored when the activity is recreated,
	 * and registers the three receivers that onDestroy unregisters.
	 */
	@Override
	protected void getIntentInfo() {
		taskid = (UUID) getIntent().getSerializableExtra("pid");
		if (savedInstanceState != null) {
			imageUri = (Uri) savedInstanceState.getParcelable("imageUri");
			task = (Task) savedInstanceState
					.getSerializable("task");
			// The default 0 is not ORIENTATION_LANDSCAPE, so a missing key never triggers a
			// deferred upload.
			orientation = savedInstanceState.getInt("orientation", 0);
			filed = (UUID) savedInstanceState.getSerializable("filed");
			filename = savedInstanceState.getString("filename");
			filetype = savedInstanceState.getString("filetype");
		}

		finishReceiver = new FinishReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Action_FinishReceiver);
		filter.setPriority(1000);
		GlobalUtil.registerAppReceiver(this, finishReceiver, filter);

		refreshReceiver = new RefreshReceiver();
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction(Action_RefreshReceiver);
		filter1.setPriority(1000);
		GlobalUtil.registerAppReceiver(this, refreshReceiver, filter1);

		fileDownloadStatusReceiver = new FileDownloadStatusReceiver();
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(Action_FileDownloadStatusReceiver);
		filter2.setPriority(1000);
		GlobalUtil.registerAppReceiver(this, fileDownloadStatusReceiver, filter2);
	}

	/**
	 * Routes the task rows, the attachment views and the delete button to onClick(View), the
	 * attachment row also to onLongClick, and the member grid to the item listeners.
	 */
	@Override
	protected void setListener() {
		// 按钮
		ib_task_info_back.setOnClickListener(this);
		ib_task_info_refresh.setOnClickListener(this);
		rl_task_info_name.setOnClickListener(this);
		ll_task_info_des.setOnClickListener(this);
		ll_task_info_from.setOnClickListener(this);
		rl_task_info_status.setOnClickListener(this);
		rl_task_info_start.setOnClickListener(this);
		rl_task_info_end.setOnClickListener(this);
		ll_task_info_datetimeshow.setOnClickListener(this);
		ll_task_info_progress.setOnClickListener(this);
		rl_task_info_repeat.setOnClickListener(this);
		ll_task_info_remind.setOnClickListener(this);
		iv_task_info_remind_delete.setOnClickListener(this);

		tv_task_info_attachment_file_download.setOnClickListener(this);
		aiv_task_info_attachment_image.setOnClickListener(this);
		rl_task_info_attachment_no.setOnClickListener(this);
		aiv_task_info_attachment_image.setOnClickListener(this);
		btn_task_info_delete.setOnClickListener(this);
		rl_task_info_attachment.setOnLongClickListener(this);
		rl_task_info_attachment.setOnClickListener(this);
		iv_task_info_attachment_delete.setOnClickListener(this);

		gv_task_info_joiner.setOnItemClickListener(this);
		gv_task_info_joiner.setOnItemLongClickListener(this);
		// Any touch on the grid first leaves the delete mode that a long press or the delete cell
		// turned on. Returning false lets the grid still handle the touch as a click or long
		// press.
		gv_task_info_joiner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (joinerListAdapter != null && joinerListAdapter.getIsShowDelete()) {
						joinerListAdapter.setIsShowDelete(false);
						joinerListAdapter.notifyDataSetChanged();
					}
					break;
				}
				return false;
			}
		});

		// 进度
		sb_task_info_progress
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Each callback resets the bar to task.getProgress(), so progress changes only
					// through TaskUpdateProgressActivity and the REQUEST_CODE_PROGRESS result.
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						sb_task_info_progress.setProgress(task.getProgress());
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						sb_task_info_progress.setProgress(task.getProgress());
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						sb_task_info_progress.setProgress(task.getProgress());
					}
				});
		// 时间
		sb_task_info_time
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Each callback recomputes elapsed time as a percentage of the start-to-end
					// span and forces the bar back to it. For example, an end two hours after the
					// start and a current time thirty minutes after the start give 30 * 100 / 120
					// = 25.
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						if (task != null && task.getEnd() != null
								&& task.getStart() != null) {
							long end_start = task.getEnd().getTime()
									- task.getStart().getTime();
							long now_start = new Date().getTime()
									- task.getStart().getTime();
							// A start equal to the end would divide by zero, so a 1000 ms span is
							// used instead. Five seconds after such a start the percentage is
							// already 500.
							if (end_start == 0) {
								end_start = 1000;
							}
							int time = (int) (now_start * 100 / end_start);
							sb_task_info_time.setProgress(time);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						if (task != null && task.getEnd() != null
								&& task.getStart() != null) {
							long end_start = task.getEnd().getTime()
									- task.getStart().getTime();
							long now_start = new Date().getTime()
									- task.getStart().getTime();
							if (end_start == 0) {
								end_start = 1000;
							}
							int time = (int) (now_start * 100 / end_start);
							sb_task_info_time.setProgress(time);
						}
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// setProgress with the value the bar already shows does not call back
						// again, so resetting the bar from inside this callback ends after one
						// pass.
						if (task != null && task.getEnd() != null
								&& task.getStart() != null) {
							long end_start = task.getEnd().getTime()
									- task.getStart().getTime();
							long now_start = new Date().getTime()
									- task.getStart().getTime();
							if (end_start == 0) {
								end_start = 1000;
							}
							int time = (int) (now_start * 100 / end_start);
							sb_task_info_time.setProgress(time);
						}
					}
				});

	}

	@Override
	protected void fillDatas() {
		// Loads only while task is null. RefreshReceiver clears it to force this path. The local
		// database is tried first and the server only on a miss. A restored task is only shown.
		if (task == null) {
			// 首先查询本地数据库
			task = new Task(this).findOne(taskid);
			if (task == null) {
				// 本地没有就去服务器上读取
				getTaskDetailFromWeb();
			} else {
				// A local hit ends the first load, so a later refresh from the server only spins
				// the refresh button and not the full-screen loader.
				isfirstloading = false;
				updateAnimation(0);
				initTask();
			}
		} else {
			initTask();
		}

	}

	/**
	 * Requests the task from the server with a Task that carries only the id. Whatever the
	 * outcome, the callback stops both animations and re-enables the refresh button before showing
	 * the result.
	 */
	private void getTaskDetailFromWeb() {
		if (isfirstloading) {
			updateAnimation(1);
		}
		Task tempTask = new Task(this);
		tempTask.setId(taskid);
		tempTask.getTaskDetail(new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				ib_task_info_refresh.setEnabled(true);
				isfirstloading = false;
				updateAnimation(0);
				updateRefreshAnimation(0);
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(TaskInfoActivity.this, "回调失败",
							Toast.LENGTH_LONG).show();
				} else {
					if (bundle.getBoolean("issuccess")) {
						task = (Task) bundle.getSerializable("data");
						// At this point task is null, so initTask below draws nothing and clicks
						// other than back are ignored until a reload succeeds.
						if (task == null) {
							Toast.makeText(TaskInfoActivity.this, "任务详情为空",
									Toast.LENGTH_LONG).show();
						}
					} else {
						// On failure task keeps its previous value, and initTask below redraws it
						// unchanged.
						checkErrorCode(bundle, TaskInfoActivity.this);
					}
				}
				initTask();
				sv_task_info.scrollTo(0, 0);
			}
		});
	}

	/**
	 * Redraws everything from task in a fixed order. initRight comes first because the data,
	 * member, attachment and enable steps all read the role flags; nothing happens while task is
	 * null.
	 */
	private void initTask() {
		if (task != null) {
			initRight();
			showTaskData();
			showMemberData();
			showAttachment();
			initViewEnabled();
		}
	}

	// 判断当前用户的身份（管理员或创建者或判断是否显示删除按钮）
	private void initRight() {
		// Reset first, so a redraw after a change of admin does not keep an old role.
		isCreater = false;
		isAdmin = false;
		// Creator is checked before admin, so a creator who is also the admin counts only as
		// creator.
		if (task.getUid().equals(User.getInstance().getId())) {
			isCreater = true;
		} else if (!GlobalUtil.isUUIDNull(task.getTuid())
				&& task.getTuid().equals(User.getInstance().getId())) {
			isAdmin = true;
		}
	}

	// 显示任务的执行管理员/接受者/回复相关人
	private void showMemberData() {
		// The first grid cell is the executing admin: the creator when no admin is set or the
		// admin is the creator, otherwise the admin. onItemClick relies on position 0 being this
		// cell.
		User adminUser = null;
		if (GlobalUtil.isUUIDNull(task.getTuid())
				|| task.getTuid().equals(task.getUid())) {
			adminUser = new User(this).findOne(task.getUid());
		} else {
			adminUser = new User(this).findOne(task.getTuid());
		}
		// A user missing from the local database is shown as a User carrying only the id, so the
		// first cell always exists.
		if (adminUser == null) {
			adminUser = new User(GlobalUtil.isUUIDNull(task.getTuid()) ? task.getUid() : task.getTuid());
		}

		ArrayList<User> tempUsers = new ArrayList<User>();
		tempUsers.add(adminUser);
		// atuids is a comma-joined id list, usually with a leading comma because members are added
		// as ",id". Empty pieces are skipped, the admin is not listed twice, and ids with no local
		// User are left out of the grid.
		if (!TextUtils.isEmpty(task.getAtuids())) {
			String[] uidStrings = task.getAtuids().split(",");
			for (String str : uidStrings) {
				if (TextUtils.isEmpty(str)) {
					continue;
				}
				if (str.equalsIgnoreCase(adminUser.getId().toString())) {
					continue;
				}
				User tempUser = new User(this).findOne(UUID.fromString(str));
				if (tempUser != null) {
					tempUsers.add(tempUser);
				}
			}
		}
		// Creator and admin also get action cells: Users without an id, told apart by operatetype,
		// where 0 adds members and 1 turns on delete marks. With at least one member both cells
		// are added; with only the admin, just the add cell.
		if (isAdmin || isCreater) {
			if (tempUsers.size() > 1) {
				User tempUser = new User();
				tempUser.setOperatetype(0);
				tempUsers.add(tempUser);
				if (tempUsers.size() > 2) {
					tempUser = new User();
					tempUser.setOperatetype(1);
					tempUsers.add(tempUser);
				}
			} else {
				User tempUser = new User();
				tempUser.setOperatetype(0);
				tempUsers.add(tempUser);
			}
		}
		// joiners;
		joinerListAdapter = new TeamDiscussJoinerListAdapter(this, tempUsers,
				1,
				new TeamDiscussJoinerListAdapter.IDeleteTeamDiscussJoinerListener() {
					// Called by the adapter when a member's delete mark is tapped. The member id
					// becomes the value for operation 3; it is sent at once for a single task, or
					// held in _value while the repeat pop window asks for the scope.
					@Override
					public void deleteJoiner(User user) {
						type = 3;
						if (task.getRepeattype() == RepeatType.No) {
							update(user.getId().toString());
						} else {
							_value = user.getId().toString();
							repeatModifyPopWindow = new RepeatModifyPopWindow(
									TaskInfoActivity.this,
									1,
									TaskInfoActivity.this);
							repeatModifyPopWindow.showAtLocation(
									(View) findViewById(R.id.ll_task_info),
									Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
						}
					}
				});
		gv_task_info_joiner.setAdapter(joinerListAdapter);
	}

	// 显示附件
	private void showAttachment() {
		// Without an attachment, only the creator or admin see the row that opens the upload
		// choices.
		if (GlobalUtil.isUUIDNull(task.getFid())) {
			if (isAdmin || isCreater) {
				rl_task_info_attachment_no.setVisibility(View.VISIBLE);
			} else {
				rl_task_info_attachment_no.setVisibility(View.GONE);
			}
			rl_task_info_attachment.setVisibility(View.GONE);
		} else {

			// The delete icon starts hidden on every redraw, and only a long press on the row
			// shows it.
			iv_task_info_attachment_delete.setVisibility(View.GONE);
			rl_task_info_attachment.setVisibility(View.VISIBLE);
			rl_task_info_attachment_no.setVisibility(View.GONE);
			// The extension is compared in lower case. A missing extension stays empty and falls
			// into the plain-file branch.
			String ft = "";
			if (!TextUtils.isEmpty(task.getFt())) {
				ft = task.getFt().toLowerCase(Locale.getDefault());
			}
			// Common image extensions get a thumbnail loaded from the server by file id and
			// encoded name; every other type gets an icon and a download-state label.
			if (ft.equalsIgnoreCase("jpeg") || ft.equalsIgnoreCase("jpg")
					|| ft.equalsIgnoreCase("gif") || ft.equalsIgnoreCase("bmp")
					|| ft.equalsIgnoreCase("png")) {
				ll_task_info_attachment_image.setVisibility(View.VISIBLE);
				ll_task_info_attachment_file.setVisibility(View.GONE);
				String url = String
						.format("https://res.files.example/AjaxDo.aspx?act=ShowTeamFile&t=TeamDiscussFile&i=%s&fn=%s&f=SThumbnail",
								task.getFid(),
								OAuthCommonUtil.encoded(task.getFn()));
				aiv_task_info_attachment_image.asyncLoadBitmapFromUrl(url,
						task.getFid().toString(), false);
				LogUtil.i(task.getFn());
				tv_task_info_attachment_image_name.setText(task.getFn()
						+ (TextUtils.isEmpty(ft) ? "" : "." + ft));
			} else {
				ll_task_info_attachment_image.setVisibility(View.GONE);
				ll_task_info_attachment_file.setVisibility(View.VISIBLE);
				iv_task_info_attachment_file_icon.setImageResource(GlobalUtil
						.getFileIcon(ft));
				tv_task_info_attachment_file_name.setText(task.getFn()
						+ (TextUtils.isEmpty(ft) ? "" : "." + ft));
				// The label reflects the local state. A finished file shows open; a partial file
				// with a download record shows the download list; otherwise it shows download with
				// the size. A partial file without a record is deleted so a new download can start
				// cleanly.
				String filePath = FileUtil.getDownloadedFilePath(task.getFid());
				if (TextUtils.isEmpty(filePath)) {
					filePath = FileUtil.getDownloadingFilePath(task.getFid());
					if (TextUtils.isEmpty(filePath)) {
						tv_task_info_attachment_file_download.setText("下载("
								+ task.getFs() + ")");
					} else {
						DownloadInfo info = new Dao(this).getInfo(
								User.getInstance().getId(), task.getFid());
						if (info == null) {
							File file = new File(filePath);
							file.delete();
							tv_task_info_attachment_file_download.setText("下载("
									+ task.getFs() + ")");
						} else {
							tv_task_info_attachment_file_download.setText("查看下载");
						}
					}
				} else {
					tv_task_info_attachment_file_download.setText("打开");
				}
			}
		}
	}

	// 显示任务详情数据
	private void showTaskData() {
		// 名称
		if (task.getIspublic()) {
			// A public task's title gets a lock icon. Two spaces are appended and the image span
			// covers the second one, so a four-character title puts the icon at index 5, one space
			// after the text.
			SpannableString ss = new SpannableString(task.getTitle().toString()
					+ "  ");
			Drawable drawable = getResources().getDrawable(R.drawable.new_lock);
			drawable.setBounds(0, 0, GlobalUtil.dip2px(this, 8),
					GlobalUtil.dip2px(this, 10));// 设置边界
			ImageSpan is = new ImageSpan(drawable);
			ss.setSpan(is, task.getTitle().length() + 1,
					task.getTitle().length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv_task_info_name.setText(ss);
		} else {
			tv_task_info_name.setText(task.getTitle());
		}
		// 描述
		if (!TextUtils.isEmpty(task.getText())) {
			tv_task_info_des.setVisibility(View.VISIBLE);
			tv_task_info_des.setText(task.getText());
		} else {
			tv_task_info_des.setVisibility(View.GONE);
		}
		// 来源
		if (GlobalUtil.isUUIDNull(task.getGid())
				|| TextUtils.isEmpty(task.getGn())) {
			ll_task_info_from.setVisibility(View.GONE);
		} else {
			ll_task_info_from.setVisibility(View.VISIBLE);
			if (task.getGt() == 0) {
				tv_task_info_from_des.setText("来自项目");
				tv_task_info_from.setText(task.getGn());
			} else {
				tv_task_info_from_des.setText("来自小组");
				tv_task_info_from.setText(task.getGn());
			}
		}
		// 状态
		if (task.getStatus() == 2) {
			tv_task_info_status.setText("已完成");
		} else {
			tv_task_info_status.setText("进行中");
		}

		// 开始/结束时间
		if (task.getStart() == null) {
			tv_task_info_start.setText("未设置开始时间");
		} else {
			// DateFormat.getInstance builds a new formatter on each call, so applying a pattern
			// here affects only this local copy.
			SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getInstance();
			sdf.applyPattern("yyyy/MM/dd HH:mm");
			tv_task_info_start.setText(sdf.format(task.getStart()));
		}
		if (task.getEnd() == null) {
			tv_task_info_end.setText("未设置结束时间");
		} else {
			SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getInstance();
			sdf.applyPattern("yyyy/MM/dd HH:mm");
			tv_task_info_end.setText(sdf.format(task.getEnd()));
		}

		if (task.getStart() == null || task.getEnd() == null) {
			// 设置了开始和结束时间才能显示进度及时间条
		} else {
			SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getInstance();
			sdf.applyPattern("yyyy/MM/dd HH:mm");

			// 设置标题的显示和进度条的显示
			if (task.getProgress() > 100) {
				sb_task_info_progress.setProgressDrawable(getResources()
						.getDrawable(R.drawable.bg_seekbar_red));
				tv_task_info_progressvalue.setTextColor(getResources().getColor(
						R.color.red));
			} else {
				sb_task_info_progress.setProgressDrawable(getResources()
						.getDrawable(R.drawable.bg_seekbar));
				tv_task_info_progressvalue.setTextColor(getResources().getColor(
						R.color.grey_replycolor));
			}
			sb_task_info_progress.setProgress(task.getProgress());
			tv_task_info_progressvalue.setText(task.getProgress() + "%");

			// Uses the same percentage as the time-bar listeners. With an end ten days after the
			// start, five days in gives 50. Past the end the value exceeds 100 and shows overdue;
			// before the start it is negative and shows not started.
			long end_start = task.getEnd().getTime() - task.getStart().getTime();
			long now_start = new Date().getTime() - task.getStart().getTime();
			if (end_start == 0) {
				end_start = 1000;
			}
			int time = (int) (now_start * 100 / end_start);
			if (time > 100) {
				sb_task_info_time.setProgressDrawable(getResources().getDrawable(
						R.drawable.bg_seekbar_red));
				tv_task_info_timevalue.setTextColor(getResources().getColor(
						R.color.red));
				tv_task_info_timevalue.setText("已超期");
			} else {
				sb_task_info_time.setProgressDrawable(getResources().getDrawable(
						R.drawable.bg_seekbar));
				tv_task_info_timevalue.setTextColor(getResources().getColor(
						R.color.grey_replycolor));
				if (task.getStart().after(new Date())) {
					tv_task_info_timevalue.setText("未开始");
				} else {
					tv_task_info_timevalue.setText(time + "%");
				}
			}
			sb_task_info_time.setProgress(time);
			// For unfinished tasks the time row is shown, and start and end turn red once the end
			// has passed; finished tasks hide the row.
			if (task.getStatus() != 2) {
				ll_task_info_datetimeshow.setVisibility(View.VISIBLE);
				if (task.getEnd().before(new Date())) {
					tv_task_info_start.setTextColor(getResources().getColor(
							R.color.red));
					tv_task_info_end.setTextColor(getResources().getColor(
							R.color.red));
				} else {
					tv_task_info_start.setTextColor(getResources().getColor(
							R.color.grey_replycolor));
					tv_task_info_end.setTextColor(getResources().getColor(
							R.color.grey_replycolor));
				}
			} else {
				ll_task_info_datetimeshow.setVisibility(View.GONE);
			}
		}
		// 提醒
		if (task.getRemind() == null || task.getRemind().getTime() == null) {
			tv_task_info_remind.setText("未设置");
			iv_task_info_remind_delete.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv_task_info_remind
					.getLayoutParams();
			params.rightMargin = GlobalUtil.dip2px(this, 10);
			tv_task_info_remind.setLayoutParams(params);
		} else {
			iv_task_info_remind_delete.setVisibility(View.VISIBLE);
			SimpleDateFormat tempSDF = (SimpleDateFormat) DateFormat
					.getInstance();
			tempSDF.applyPattern("yyyy/MM/dd HH:mm");
			tv_task_info_remind.setText(tempSDF.format(task.getRemind()
					.getTime()));

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv_task_info_remind
					.getLayoutParams();
			params.rightMargin = GlobalUtil.dip2px(this, 35);
			tv_task_info_remind.setLayoutParams(params);
		}
		// 循环/重复
		if (task.getRepeattype() == RepeatType.No) {
			rl_task_info_repeat.setVisibility(View.GONE);
		} else {
			rl_task_info_repeat.setVisibility(View.VISIBLE);
			if (task.getRepeattype() == RepeatType.Day) {
				tv_task_info_repeat.setText("每天重复");
			} else if (task.getRepeattype() == RepeatType.Week) {
				tv_task_info_repeat.setText("每周重复");
			} else if (task.getRepeattype() == RepeatType.TwoWeeks) {
				tv_task_info_repeat.setText("每两周重复");
			} else if (task.getRepeattype() == RepeatType.Month) {
				tv_task_info_repeat.setText("每月重复");
			}
		}
		if (isCreater) {
			// 删除按钮
			btn_task_info_delete.setVisibility(View.VISIBLE);
		} else {
			btn_task_info_delete.setVisibility(View.GONE);
		}
	}

	/**
	 * Disables the editing rows and the member grid for users who are neither creator nor admin.
	 * Nothing here enables them again.
	 */
	private void initViewEnabled() {
		if (!isCreater && !isAdmin) {
			rl_task_info_name.setEnabled(false);
			ll_task_info_des.setEnabled(false);
			rl_task_info_status.setEnabled(false);
			rl_task_info_start.setEnabled(false);
			rl_task_info_end.setEnabled(false);
			ll_task_info_datetimeshow.setEnabled(false);
			ll_task_info_progress.setEnabled(false);
			gv_task_info_joiner.setEnabled(false);
		}
	}

	/**
	 * Handles every clickable view of the screen and of the pop windows. Apart from back, nothing
	 * runs until a task is loaded, because every other branch reads task.
	 */
	@Override
	public void onClick(View view) {
		if (task == null && view.getId() != R.id.ib_task_info_back) {
			return;
		}

		SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getInstance();
		sdf.applyPattern("yyyy/MM/dd HH:mm:ss");

		switch (view.getId()) {

		case R.id.ib_task_info_back:
			finish();
			break;

		// The refresh button spins and stays disabled until the server callback in
		// getTaskDetailFromWeb stops it and re-enables it.
		case R.id.ib_task_info_refresh:
			if (animation != null) {
				ib_task_info_refresh.startAnimation(animation);
			}
			ib_task_info_refresh.setEnabled(false);
			getTaskDetailFromWeb();
			break;
		// Each editing row sets type before opening its editor, because onActivityResult and the
		// update callback read it later.
		case R.id.rl_task_info_name:// 名称
			type = 0;
			Intent intent = new Intent(TaskInfoActivity.this,
					TeamDiscussUpdateTextActivity.class);
			intent.putExtra("text", task.getTitle());
			intent.putExtra("type", 0);
			startActivityForResult(intent, REQUEST_CODE_UPDATE_TASKNAME);
			break;
		case R.id.ll_task_info_des:
			type = 1;// 描述
			intent = new Intent(TaskInfoActivity.this,
					TeamDiscussUpdateTextActivity.class);
			intent.putExtra("text", task.getText());
			intent.putExtra("type", 1);
			startActivityForResult(intent, REQUEST_CODE_UPDATE_TASKDES);
			break;
		case R.id.ll_task_info_from:
			intent = new Intent(TaskInfoActivity.this,
					TeamGroupDataActivity.class);
			intent.putExtra("teamgroupid", task.getGid());
			intent.putExtra("teamgrouptype", task.getGt());
			intent.putExtra("teamgroupname", task.getGn());
			startActivity(intent);
			break;
		// The dialog names the status the task will switch to. Operation 2 sends an empty value,
		// and the success path toggles the status itself.
		case R.id.rl_task_info_status:
			String s = "";
			if (task.getStatus() == 2) {
				s = "进行中";
			} else {
				s = "已完成";
			}
			new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("您确定要将任务状态改为“" + s + "”？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							type = 2;// 完成
							update("");
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();

			break;
		case R.id.rl_task_info_start:// 开始
			type = 9;
			showDatePick();
			// Start, end and reminder rows stay disabled while a picker is open, so a second
			// dialog cannot be opened on top. The dialog's onClick or its cancel re-enables them.
			rl_task_info_start.setEnabled(false);
			rl_task_info_end.setEnabled(false);
			ll_task_info_remind.setEnabled(false);
			break;
		case R.id.rl_task_info_end:// 结束
			rl_task_info_start.setEnabled(false);
			rl_task_info_end.setEnabled(false);
			ll_task_info_remind.setEnabled(false);
			type = 10;
			showDatePick();
			break;
		// type 4 is set here for the progress editor, whose result is sent under
		// REQUEST_CODE_PROGRESS.
		case R.id.ll_task_info_progress:
			type = 4;
			intent = new Intent(TaskInfoActivity.this,
					TaskUpdateProgressActivity.class);
			intent.putExtra("task", task);
			startActivityForResult(intent, REQUEST_CODE_PROGRESS);
			break;
		case R.id.ll_task_info_remind:// 提醒
			type = 5;
			showDatePick();
			rl_task_info_start.setEnabled(false);
			rl_task_info_end.setEnabled(false);
			ll_task_info_remind.setEnabled(false);
			break;
		// Deleting a reminder is operation 5 with an empty value; update skips the past-time
		// check, and the callback clears the reminder.
		case R.id.iv_task_info_remind_delete:
			type = 5;
			update("");
			break;
		// Repeat settings are edited in CalendarActivity, which gets only the task id.
		case R.id.rl_task_info_repeat:// 循环
			intent = new Intent(TaskInfoActivity.this, CalendarActivity.class);
			intent.putExtra("pid", task.getId());
			startActivity(intent);
			break;
		case R.id.rl_task_info_attachment:
			iv_task_info_attachment_delete.setVisibility(View.GONE);
			break;
		// Follows the same three states as the label drawn in showAttachment: open a finished
		// file, show the download list for one in progress, or start a download, deleting any
		// partial file that has no record first.
		case R.id.tv_task_info_attachment_file_download:
			String filePath = FileUtil.getDownloadedFilePath(task.getFid());
			if (TextUtils.isEmpty(filePath)) {
				filePath = FileUtil.getDownloadingFilePath(task.getFid());
				if (TextUtils.isEmpty(filePath)) {
					GlobalUtil.checkDownload(this, task.getFid(), task.getFn(),
							task.getFt(), 0);
				} else {
					DownloadInfo info = new Dao(this).getInfo(
							User.getInstance().getId(), task.getFid());
					if (info == null) {
						File file = new File(filePath);
						file.delete();
						GlobalUtil.checkDownload(this, task.getFid(),
								task.getFn(), task.getFt(), 0);
					} else {
						Intent tempintent = new Intent(TaskInfoActivity.this,
								FileListActivity.class);
						tempintent.putExtra("isdownloaded", false);
						startActivity(tempintent);
						break;
					}
				}
			} else {
				LogUtil.i("打开文件");
				startActivity(GlobalUtil.openFile(filePath, this));
			}
			break;
		// Tapping the thumbnail hands the image to the download service instead of opening it
		// here.
		case R.id.aiv_task_info_attachment_image:
			GlobalUtil.startDownloadFileService(this, task.getFid(),
					task.getFn(), task.getFt(), 0, true);
			break;
		// Removing the attachment is operation 7 with the file id, and it runs only after
		// confirmation.
		case R.id.iv_task_info_attachment_delete:
			new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("文件删除后不可恢复，确定要删除吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							type = 7;
							update(task.getFid().toString());
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).show();
			break;
		// A new upload pop window is built on every tap, with itemsOnClick handling its choices.
		case R.id.rl_task_info_attachment_no:
			uploadFilePopWindow = new UploadFilePopWindow(this, itemsOnClick);
			uploadFilePopWindow.showAtLocation((View) findViewById(R.id.ll_task_info),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		// A single task is deleted after a confirm dialog. A repeating task opens the
		// repeat-delete pop window, whose radio buttons set the scope and whose OK view calls
		// delete.
		case R.id.btn_task_info_delete:
			if (task.getRepeattype() == RepeatType.No) {
				// 弹出窗口是否确定删除
				new AlertDialog.Builder(this).setTitle("提示")
						.setMessage("确定要删除吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								delete();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						}).show();
			} else {
				// 显示删除重复任务
				repeatDeletePopWindow = new RepeatDeletePopWindow(this,
						1, this);
				repeatDeletePopWindow.showAtLocation(
						(View) findViewById(R.id.ll_task_info), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
			break;
		// The repeat-delete radio buttons store the chosen scope on the task before OK calls
		// delete.
		case R.id.rb_repeat_delete_onlythis:
			task.setRepeatDeleteType(RepeatDeleteType.OnlyThis);
			break;
		case R.id.rb_repeat_delete_laterall:
			task.setRepeatDeleteType(RepeatDeleteType.LaterAll);
			break;
		case R.id.rb_repeat_delete_all:
			task.setRepeatDeleteType(RepeatDeleteType.All);
			break;
		case R.id.tv_repeat_delete_ok:
			if (repeatDeletePopWindow != null) {
				repeatDeletePopWindow.dismiss();
			}
			delete();
			break;
		case R.id.tv_repeat_delete_cancel:
			if (repeatDeletePopWindow != null) {
				repeatDeletePopWindow.dismiss();
			}
			break;
		case R.id.rb_repeat_modify_onlythis:// 仅修改该事件0:修改该事件及以后1
			isrepeat = 0;
			break;
		case R.id.rb_repeat_modify_laterall:// 仅修改该事件0:修改该事件及以后1
			isrepeat = 1;
			break;
		// OK sends the value held in _value under the type set when the pop window opened, with
		// the isrepeat chosen by the radio buttons.
		case R.id.tv_repeat_modify_ok:
			if (repeatModifyPopWindow != null) {
				repeatModifyPopWindow.dismiss();
			}
			update(_value);
			break;
		case R.id.tv_repeat_modify_cancel:
			if (repeatModifyPopWindow != null) {
				repeatModifyPopWindow.dismiss();
			}
			break;
		default:
			break;
		}
	}

	// 添加成员
	private void addMemebers() {
		// Opens the multi-select friend picker. It passes the creator, the admin when that is a
		// different user, and the locally known current members as friends; the picked users
		// return under REQUEST_CODE_ADD_JOINER.
		Intent intent = new Intent(TaskInfoActivity.this,
				FriendChooseActivity.class);
		intent.putExtra("choosetype", FriendChooseActivity.CHOOSE_MULTI);
		intent.putExtra("operatetype", FriendChooseActivity.TASK_JOINER);
		ArrayList<User> users = new ArrayList<User>();
		users.add(new User(task.getUid()));
		if (!GlobalUtil.isUUIDNull(task.getTuid())
				&& !task.getUid().equals(task.getTuid())) {
			users.add(new User(task.getTuid()));
		}
		if (!TextUtils.isEmpty(task.getAtuids())) {
			String[] uidStrings = task.getAtuids().split(",");
			for (String str : uidStrings) {
				if (TextUtils.isEmpty(str)) {
					continue;
				}
				User tempUser = new User(this).findOne(UUID.fromString(str));
				if (tempUser != null) {
					users.add(tempUser);
				}
			}
		}
		intent.putExtra("friends", users);
		startActivityForResult(intent, REQUEST_CODE_ADD_JOINER);
	}

	// 删除
	protected void delete() {
		progressDialog = ProgressDialog.show(this, "", "正在删除，请稍候...", true,
				true);
		task.delete(new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(TaskInfoActivity.this, "回调失败",
							Toast.LENGTH_LONG).show();
				} else {
					if (bundle.getBoolean("issuccess")) {
						Toast.makeText(TaskInfoActivity.this, "删除成功",
								Toast.LENGTH_LONG).show();
						// Local rows are removed only after the server confirms, so a failed
						// request leaves the local copy in place.
						new TeamDiscuss(TaskInfoActivity.this).delete(taskid);
						new Reply(TaskInfoActivity.this).deleteByThemeID(taskid);
						new Task(TaskInfoActivity.this).delete(taskid);

						Intent tempIntent = new Intent();
						tempIntent.putExtra("updatetype", 3);
						tempIntent.putExtra("teamdiscussid", taskid);
						tempIntent.setAction(TeamDiscussListActivity.Action_UpdateTeamdiscussReceiver);
						sendBroadcast(tempIntent);

						Intent tempIntent2 = new Intent();
						tempIntent2.putExtra("updatetype", 3);
						tempIntent2.putExtra("teamdiscussid", taskid);
						tempIntent2.setAction(TeamDiscussOtherActivity.Action_UpdateTeamdiscussReceiver);
						sendBroadcast(tempIntent2);

						Intent tempIntent3 = new Intent();
						tempIntent3.putExtra("updatetype", 3);
						tempIntent3.putExtra("teamdiscussid", taskid);
						tempIntent3.setAction(TeamGroupDataActivity.Action_UpdateTeamdiscussReceiver);
						sendBroadcast(tempIntent3);
						// 关闭聊天界面
						Intent tempIntent4 = new Intent();
						tempIntent4
								.setAction("ChatActivity_FinishReceiver");
						sendBroadcast(tempIntent4);

						Intent todoIntent = new Intent();
						todoIntent
								.setAction("TodoListActivity_NotifyBroadcast");
						sendBroadcast(todoIntent);
						finish();
					} else {
						checkErrorCode(bundle, TaskInfoActivity.this);
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Friend pickers return their selection under "friends"; it is read once here for the
		// add-member and admin cases.
		ArrayList<User> tempUsers = null;
		if (data != null && data.hasExtra("friends")) {
			tempUsers = (ArrayList<User>) data.getSerializableExtra("friends");
		}
		// Name and description edits further require resultCode 1 from the text editor.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case REQUEST_CODE_UPLOADFILE:
				XFFile xfFile = (XFFile) data.getSerializableExtra("xffile");
				if (xfFile != null) {
					String path = xfFile.getFile().getPath();
					// A fresh random id names the temporary upload, and the name and extension are
					// kept in fields for the upload callback.
					filed = UUID.randomUUID();
					File file = new File(path);
					filename = FileUtil.getFileNameWithoutExtention(file
							.getName());
					filetype = FileUtil.getFileExtention(file.getName());

					task.setFid(filed);
					task.setFp(path);
					task.setFn(filename);
					task.setFt(filetype);
					uploadTempFile();
				}
				break;
			case REQUEST_CODE_CAMERA:
				String path = null;
				// Reads the file path of the captured image from the MediaStore entry created
				// before capture, then sends it to UploadImageActivity.
				try {
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(imageUri, proj, null, null,
							null);
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					path = cursor.getString(column_index);
					LogUtil.i("path=" + path);
					preProcess(path);
				} catch (Exception e) {
					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG)
							.show();
				}
				break;
			case REQUEST_CODE_PICTURE:
				// The gallery returns a content uri, resolved to a file path the same way before
				// processing.
				if (data != null) {
					Uri originalUri = data.getData();
					try {
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cursor = managedQuery(originalUri, proj, null,
								null, null);
						int column_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						path = cursor.getString(column_index);
						preProcess(path);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(this, e.toString(), Toast.LENGTH_LONG)
								.show();
					}
				}
				break;
			case REQUEST_CODE_PROCESSIMAGE:

				if (data != null) {
					// UploadImageActivity returns the final path plus the issource and degree
					// values, all used by the temporary upload.
					path = data.getStringExtra("path");
					isSource = data.getBooleanExtra("issource", false);
					degree = data.getIntExtra("degree", 0);
					filed = UUID.randomUUID();
					File file = new File(path);
					filename = FileUtil.getFileNameWithoutExtention(file
							.getName());
					filetype = FileUtil.getFileExtention(file.getName());

					task.setFid(filed);
					task.setFp(path);
					task.setFn(filename);
					task.setFt(filetype);
					// In landscape the upload waits for onResume, which uploads once and resets
					// orientation.
					orientation = getResources().getConfiguration().orientation;
					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					} else {
						uploadTempFile();
					}
				}
				break;
			case REQUEST_CODE_UPDATE_TASKNAME:// 标题
				// The text editor returns resultCode 1 when the text is to be saved. Repeating
				// tasks first ask for the scope through the pop window.
				if (resultCode == 1) {
					String title = data.getStringExtra("text");
					if (task.getRepeattype() == RepeatType.No) {
						update(title);
					} else {
						_value = title;
						repeatModifyPopWindow = new RepeatModifyPopWindow(this,
								1, this);
						repeatModifyPopWindow.showAtLocation(
								(View) findViewById(R.id.ll_task_info), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
								0, 0);
					}
				}
				break;
			case REQUEST_CODE_UPDATE_TASKDES:// 内容
				if (resultCode == 1) {
					String des = data.getStringExtra("text");
					if (task.getRepeattype() == RepeatType.No) {
						update(des);
					} else {
						_value = des;
						repeatModifyPopWindow = new RepeatModifyPopWindow(this,
								1, this);
						repeatModifyPopWindow.showAtLocation(
								(View) findViewById(R.id.ll_task_info), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
								0, 0);
					}
				}
				break;
			case REQUEST_CODE_PROGRESS:
				// Falls back to the current progress when no data comes back. The in-memory task
				// is changed before the server answers.
				int progress = task.getProgress();
				if (data != null) {
					progress = data.getIntExtra("progress", 0);
				}
				task.setProgress(progress);
				update(String.valueOf(progress));
				break;
			case REQUEST_CODE_ADD_JOINER:
				if (tempUsers != null && tempUsers.size() > 0) {
					// Picked ids are joined as ",id1,id2", the leading-comma form that saveUpdate
					// prepends to atuids for operation 11.
					StringBuffer sBuffer = new StringBuffer();
					for (User user : tempUsers) {
						sBuffer.append(",").append(user.getId());
					}
					if (task.getRepeattype() == RepeatType.No) {
						update(sBuffer.toString());
					} else {
						_value = sBuffer.toString();
						repeatModifyPopWindow = new RepeatModifyPopWindow(this,
								1, this);
						repeatModifyPopWindow.showAtLocation(
								(View) findViewById(R.id.ll_task_info), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
								0, 0);
					}
				}
				break;
			// Request 6 comes from the admin picker in onItemClick, which set type 6. Only a
			// non-null id is sent.
			case 6:// 设置管理员
				if (data != null && tempUsers != null && tempUsers.size() > 0
						&& !GlobalUtil.isUUIDNull(tempUsers.get(0).getId())) {
					update(tempUsers.get(0).getId().toString());
				}
				break;
			default:
				break;
			}
		} else if (requestCode == REQUEST_CODE_CAMERA && imageUri != null) {
			// A cancelled capture leaves an empty MediaStore entry, which is removed here.
			getContentResolver().delete(imageUri, null, null);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the local file browser for showDialog(0). The chosen path is recorded like the
		// other upload sources and sent with uploadTempFile.
		Dialog dialog = OpenFileDialog.createDialog(id, this, "打开文件",
				new OpenFileDialog.CallbackBundle() {
					@Override
					public void callback(Bundle bundle) {
						String path = bundle.getString("path");
						filed = UUID.randomUUID();
						File file = new File(path);
						filename = file.getName();
						filename = FileUtil.getFileNameWithoutExtention(file
								.getName());
						filetype = FileUtil.getFileExtention(file.getName());

						task.setFid(filed);
						task.setFp(path);
						task.setFn(filename);
						task.setFt(filetype);
						uploadTempFile();
					}
				}, null);
		return dialog;
	}

	private void preProcess(String path) {
		// Every camera or gallery image passes through UploadImageActivity before upload, and its
		// result arrives as REQUEST_CODE_PROCESSIMAGE.
		Intent intent = new Intent(this, UploadImageActivity.class);
		intent.putExtra("path", path);
		intent.putExtra("ispicture", isPicture);
		startActivityForResult(intent, REQUEST_CODE_PROCESSIMAGE);
	}

	private void uploadTempFile() {
		// Uploads the file at task.getFp() under task.getFid() as a temporary file. On success it
		// attaches the file with operation 8, sending a query-style value with the encoded name
		// plus extension, the size returned by the server, and the id.
		new TeamDiscuss().uploadTempFile(this, task.getFid(), task.getFp(),
				isSource, degree, new EntityBase.RequestCallbackListener() {
					@Override
					public void callBack(Object obj) {
						Bundle bundle = (Bundle) obj;
						if (bundle == null) {
							Toast.makeText(TaskInfoActivity.this, "回调失败",
									Toast.LENGTH_LONG).show();
						} else {
							if (bundle.getBoolean("issuccess")) {
								task.setFid(filed);
								task.setFn(filename);
								task.setFt(filetype);
								task.setFs(bundle.getString("data"));
								String value = "filename="
										+ OAuthCommonUtil.encoded(filename
												+ (TextUtils.isEmpty(filetype) ? ""
														: "." + filetype))
										+ "&filesize=" + task.getFs()
										+ "&fileid=" + filed;

								// The pending fields are cleared only after success, so a failed
								// upload keeps them.
								filed = null;
								filename = "";
								filetype = "";

								LogUtil.i("上传正式文件" + value);
								// type is set right before update, so the attach does not depend
								// on whatever type was set before the file was picked.
								type = 8;// 添加附件
								update(value);
							} else {
								checkErrorCode(bundle, TaskInfoActivity.this);
							}
						}
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long i) {
		// Position 0 is the admin cell from showMemberData. For the creator or admin it opens a
		// single-choice picker whose result, request 6, sets a new admin. Elsewhere only the
		// id-less action cells react: add opens the member picker, and delete shows the marks.
		if (position == 0 && (isAdmin || isCreater)) {
			type = 6;// 加管理员
			ArrayList<User> tempUsers = new ArrayList<User>();
			Intent intent = new Intent(TaskInfoActivity.this,
					FriendChooseActivity.class);
			intent.putExtra("choosetype", FriendChooseActivity.CHOOSE_SINGLE);
			intent.putExtra("operatetype", FriendChooseActivity.TASK_ADMIN);
			intent.putExtra("friends", tempUsers);
			startActivityForResult(intent, 6);
		} else {
			User tempUser = (User) ((Adapter) parent.getAdapter())
					.getItem(position);
			if (GlobalUtil.isUUIDNull(tempUser.getId())) {
				if (tempUser.getOperatetype() == 0) {// 添加
					type = 11;// 添加成员
					addMemebers();
				} else if (tempUser.getOperatetype() == 1) {// 删除
					joinerListAdapter.setIsShowDelete(true);
					joinerListAdapter.notifyDataSetChanged();
				} else {
					LogUtil.i("onItemClick——异常情况。");
				}
			}
		}
	}

	/**
	 * Validates the pending edit for some operation codes and then sends it with the scope and the
	 * task's lasttime. The callback reads type and tempDate again, so both must stay unchanged
	 * until it returns.
	 */
	private void update(String value) {
		switch (type) {
		case 1:
			// Descriptions whose GlobalUtil.getTextCount exceeds 600 are rejected before any
			// request is made.
			if (GlobalUtil.getTextCount(value) > 600) {
				Toast.makeText(this, "描述不能超过300个字", Toast.LENGTH_LONG)
						.show();
				return;
			}
			break;
		case 5:// 提醒
			// A reminder in the past is rejected. An empty value means clearing the reminder and
			// skips the check.
			if (!TextUtils.isEmpty(value) && tempDate != null && tempDate.before(new Date())) {// 不能小于当前时间
				Toast.makeText(this, "提醒时间不能小于当前时间。", Toast.LENGTH_LONG).show();
				return;
			}
			break;
		case 9:
			// A start later than the current end is rejected. The value is parsed with the seconds
			// pattern used by the picker, and a parse failure is only logged, after which the
			// update still goes ahead.
			try {
				SimpleDateFormat sdf = (SimpleDateFormat) DateFormat
						.getInstance();
				sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
				if (task.getEnd() != null
						&& task.getEnd().before(sdf.parse(value))) {
					Toast.makeText(this, "开始时间不能大于结束时间",
							Toast.LENGTH_LONG).show();
					return;
				}
			} catch (Exception e) {
				LogUtil.i(e.toString());
			}
			break;
		case 10:
			// Mirrors the start check: an end earlier than the current start is rejected.
			try {
				SimpleDateFormat sdf = (SimpleDateFormat) DateFormat
						.getInstance();
				sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
				if (task.getStart() != null
						&& task.getStart().after(sdf.parse(value))) {
					Toast.makeText(this, "结束时间不能小于开始时间",
							Toast.LENGTH_LONG).show();
					return;
				}
			} catch (Exception e) {
				LogUtil.i(e.toString());
			}
			break;
		default:
			break;
		}
		progressDialog = ProgressDialog.show(this, "", "正在更新，请稍候...", true, true);
		task.update(type, value, isrepeat, task.getLasttime(),
				new EntityBase.RequestCallbackListener() {
					@SuppressWarnings("unchecked")
					@Override
					public void callBack(Object obj) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						Bundle bundle = (Bundle) obj;
						if (bundle == null) {
							Toast.makeText(TaskInfoActivity.this, "回调失败",
									Toast.LENGTH_LONG).show();
						} else {
							// Success normally returns the replies the change produced. An empty
							// list is handled only for reminders, which are applied directly; for
							// other operations it is only logged.
							if (bundle.getBoolean("issuccess")) {
								Toast.makeText(TaskInfoActivity.this, "操作成功。",
										Toast.LENGTH_LONG).show();
								ArrayList<Reply> tempReplies = (ArrayList<Reply>) bundle
										.getSerializable("data");
								if (tempReplies == null
										|| tempReplies.size() == 0) {
									if (type == 5) {
										if (TextUtils.isEmpty(value)) {
											task.setRemind(null);
										} else {
											RemindInfo remind = new RemindInfo();
											remind.setTime(tempDate);
											task.setRemind(remind);
										}
										initTask();
										sv_task_info.scrollTo(0, 0);
									} else {
										LogUtil.i("异常情况：没有返回回复列表。");
									}
								} else {
									saveUpdate(value, tempReplies);
								}
							} else {
								checkErrorCode(bundle, TaskInfoActivity.this);
							}
						}
					}
				});
	}

	/**
	 * Applies a confirmed change to the in-memory task according to type and redraws. It then
	 * rewrites local storage and notifies other screens, or, for reminders, only replaces the
	 * local Task row.
	 */
	private void saveUpdate(String value, ArrayList<Reply> tempReplies) {
		// Marks the next server reload as a first load, so it shows the full-screen loader again.
		isfirstloading = true;
		switch (type) {
		case 0:
			task.setTitle(value);
			Intent tempIntent = new Intent();
			tempIntent
					.setAction("ChatActivity_UpdateChatReceiverAction");
			tempIntent.putExtra("updatetype", 0);
			tempIntent.putExtra("text", value);
			sendBroadcast(tempIntent);
			break;
		case 1:
			task.setText(value);
			break;
		case 2:
			// Toggles between finished and in progress; finishing also raises progress to 100 when
			// it was lower.
			if (task.getStatus() == 2) {
				task.setStatus(0);
			} else {
				task.setStatus(2);
				if (task.getProgress() < 100) {
					task.setProgress(100);
				}
			}
			break;
		case 3:
			// Removes ",id" from atuids, matching the leading-comma form, so ",a,b" without b
			// becomes ",a".
			task.setAtuids(task.getAtuids().replace("," + value, ""));
			break;
		case 4:
			// For operation 4 the value is the progress number sent as text, for example "80".
			task.setProgress(Integer.valueOf(value));
			break;
		case 5:
			LogUtil.i("value:" + value);
			if (TextUtils.isEmpty(value)) {
				task.setRemind(null);
			} else {
				RemindInfo remind = new RemindInfo();
				remind.setTime(tempDate);
				task.setRemind(remind);
			}
			break;
		case 6:
			task.setTuid(UUID.fromString(value));
			break;
		case 7:
			task.setFid(null);
			task.setFn("");
			task.setFp("");
			task.setFs("");
			task.setFt("");
			break;
		case 9:
			task.setStart(tempDate);
			break;
		case 10:
			task.setEnd(tempDate);
			break;
		case 11:
			// Prepends the picked ids, so ",c" plus the picked ",a,b" becomes ",a,b,c".
			task.setAtuids(value + task.getAtuids());
			break;
		default:
			break;
		}
		// 显示更新
		initTask();
		sv_task_info.scrollTo(0, 0);
		TeamDiscuss teamDiscuss;
		if (type == 5) {// 提醒只需更新本地任务
			// The local Task row is replaced by delete and add rather than updated field by field.
			new Task(this).delete(taskid); // 删除
			new Task(this).add(task);
		} else {
			// 保存回复列表
			for (Reply r : tempReplies) {
				new Reply(this).add(r, false);
			}
			// The last reply in the list sets the task's lasttime and the list entry's
			// latest-reply fields.
			Reply lastReply = tempReplies.get(tempReplies.size() - 1);
			// 更新Task
			task.setLasttime(lastReply.getTime());
			new Task(this).delete(taskid); // 删除
			new Task(this).add(task);
			// 更新TeamDiscus列表
			teamDiscuss = new TeamDiscuss();
			teamDiscuss.setPid(task.getId());
			teamDiscuss.setContent(task.getText());
			teamDiscuss.setTitle(task.getTitle());
			teamDiscuss.setDatatype(1);
			teamDiscuss.setCreatetime(task.getTime());
			teamDiscuss.setIspublic(task.getIspublic());
			teamDiscuss.setUserid(task.getUid());
			teamDiscuss.setReceiveid(task.getTuid());
			teamDiscuss.setAtuserid(task.getAtuids());
			teamDiscuss.setReplycontent("");
			teamDiscuss.setReplyatuserid("");
			teamDiscuss.setReplyid(UUID.randomUUID());
			teamDiscuss.setReplyuserid(task.getUid());
			teamDiscuss.setRepeatid(task.getRepeatid());
			teamDiscuss.setLasttime(task.getLasttime());
			teamDiscuss.setLastbrowsetime(task.getLastbrowsetime());
			teamDiscuss.setListtype(0);// 更新TeamDiscuss列表

			teamDiscuss.setLasttime(lastReply.getTime());
			teamDiscuss.setReplyid(lastReply.getPid());
			teamDiscuss.setReplyatuserid(lastReply.getAtuids());
			teamDiscuss.setReplycontent(lastReply.getText());
			teamDiscuss.setReplyuserid(lastReply.getUid());
			teamDiscuss.setLastbrowsetime(lastReply.getTime());
			// An existing list entry only gets its last reply updated; otherwise the full summary
			// is inserted.
			if (new TeamDiscuss(this).isExist(taskid)) {
				new TeamDiscuss(this).updateLastReply(teamDiscuss.getPid(),
						lastReply);
			} else {
				new TeamDiscuss(this).add(teamDiscuss);
			}
			// 更新最后回复时间
			new Task(this).updateByField(taskid, "lasttime",
					String.valueOf(lastReply.getTime().getTime() / 1000));
			Intent tempIntent1 = new Intent();
			tempIntent1.putExtra("updatetype", 2);
			tempIntent1.putExtra("teamdiscuss", teamDiscuss);
			tempIntent1
					.setAction(TeamDiscussListActivity.Action_UpdateTeamdiscussReceiver);
			sendBroadcast(tempIntent1);

			Intent tempIntent2 = new Intent();
			tempIntent2.putExtra("updatetype", 2);
			tempIntent2.putExtra("teamdiscuss", teamDiscuss);
			tempIntent2
					.setAction(TeamDiscussOtherActivity.Action_UpdateTeamdiscussReceiver);
			sendBroadcast(tempIntent2);
			// 更新聊天列表
			Intent tempIntent3 = new Intent();
			tempIntent3.setAction("ChatActivity_UpdateChatReceiverAction");
			tempIntent3.putExtra("updatetype", 2);
			sendBroadcast(tempIntent3);

			if (!GlobalUtil.isUUIDNull(task.getGid())) {
				Intent tempIntent4 = new Intent();
				tempIntent4
						.setAction(TeamGroupDataActivity.Action_UpdateTeamdiscussReceiver);
				sendBroadcast(tempIntent4);
			}
			// 更新ToDoList
			Intent todoIntent = new Intent();
			todoIntent.setAction("TodoListActivity_NotifyBroadcast");
			sendBroadcast(todoIntent);
		}
	}

	/**
	 * Builds the date and time dialog for operation 5, 9 or 10, preset to the current reminder,
	 * start or end when one exists. For any other type it returns without showing a dialog.
	 */
	public void showDatePick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View pickView = View.inflate(this, R.layout.datepicker, null);
		tv_datepicker_title = (TextView) pickView
				.findViewById(R.id.tv_datepicker_title);
		tvTimePickerTitle = (TextView) pickView
				.findViewById(R.id.tv_timepicker_title);
		datePicker = (DatePicker) pickView.findViewById(R.id.date_picker);
		timePicker = (TimePicker) pickView.findViewById(R.id.time_picker);
		tvTimePickerTitle.setVisibility(View.GONE);
		tv_datepicker_title.setVisibility(View.GONE);
		// 设置时间条为24小时
		timePicker.setIs24HourView(true);
		// 设置当前时间为进入界面的时间
		Calendar calendar = Calendar.getInstance();
		// Without a stored value the pickers start at today and the current hour.
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		builder.setView(pickView);

		if (type == 5) {
			// 提醒
			builder.setTitle("设置提醒时间");
			if (task.getRemind() != null && task.getRemind().getTime() != null) {
				Date tempDate = task.getRemind().getTime();
				// Date.getYear counts years from 1900, so 1900 is added; both APIs number months
				// from 0.
				datePicker.init(tempDate.getYear() + 1900, tempDate.getMonth(),
						tempDate.getDate(), this);
				timePicker.setCurrentHour(tempDate.getHours());
				timePicker.setCurrentMinute(tempDate.getMinutes());
			}
		} else if (type == 9) {
			// 开始
			builder.setTitle("选取任务开始时间");
			if (task.getStart() != null) {
				Date tempDate = task.getStart();
				datePicker.init(tempDate.getYear() + 1900, tempDate.getMonth(),
						tempDate.getDate(), this);
				timePicker.setCurrentHour(tempDate.getHours());
				timePicker.setCurrentMinute(tempDate.getMinutes());
			}
		} else if (type == 10) {
			// 结束
			builder.setTitle("选取任务结束时间");
			if (task.getEnd() != null) {
				Date tempDate = task.getEnd();
				datePicker.init(tempDate.getYear() + 1900, tempDate.getMonth(),
						tempDate.getDate(), this);
				timePicker.setCurrentHour(tempDate.getHours());
				timePicker.setCurrentMinute(tempDate.getMinutes());
			}
		} else {
			return;
		}
		// Both buttons and cancelling lead to onClick(DialogInterface, int), which re-enables the
		// rows disabled when the dialog opened.
		builder.setPositiveButton("确  定", this);
		builder.setNegativeButton("取消", this);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
			}
		});
		builder.create().show();
	}

	// DatePicker事件
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
	}

	/**
	 * Re-enables the date and reminder rows first; initViewEnabled then disables start and end
	 * again for users without rights.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		rl_task_info_start.setEnabled(true);
		rl_task_info_end.setEnabled(true);
		ll_task_info_remind.setEnabled(true);
		initViewEnabled();
		StringBuffer sbDateTime = new StringBuffer();
		SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getInstance();
		try {
			switch (which) {
			case -1:
				// -1 is the positive button. DatePicker months start at 0, hence the +1; hour 9
				// and minute 5 give "9:05", and ":00" is appended to match the pattern with
				// seconds.
				Object[] dates = { datePicker.getYear(),
						datePicker.getMonth() + 1, datePicker.getDayOfMonth(),
						timePicker.getCurrentHour(), timePicker.getCurrentMinute(), };
				sbDateTime.append(String.format("%d/%02d/%02d %d:%02d", dates));
				sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
				tempDate = sdf.parse(sbDateTime + ":00");
				// Single tasks send the date re-formatted with zero-padded hours. Repeating tasks
				// keep the built string in _value for the scope pop window.
				if (task.getRepeattype() == RepeatType.No) {
					// 没有重复直接更新
					update(sdf.format(tempDate));
				} else {
					_value = sbDateTime + ":00";
					repeatModifyPopWindow = new RepeatModifyPopWindow(this,
							1, this);
					repeatModifyPopWindow.showAtLocation(
							(View) findViewById(R.id.ll_task_info), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
							0);
				}
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				// cancel fires the cancel listener, which calls back here once more with
				// BUTTON_NEGATIVE. Dialog sends its cancel message only once, so the second pass
				// ends without another call.
				dialog.cancel();
			default:
				break;
			}
		} catch (ParseException e) {
			LogUtil.i(e.toString());
		}
	}

	/**
	 * A long press on a member turns on delete marks and returns false, so the press is not
	 * reported as consumed. Action cells without an id return true and ignore the press.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long i) {
		boolean isBreak = true;
		User tempUser = (User) ((Adapter) parent.getAdapter()).getItem(position);
		if (GlobalUtil.isUUIDNull(tempUser.getId())) {
		} else {
			if (!joinerListAdapter.getIsShowDelete()) {
				joinerListAdapter.setIsShowDelete(true);
				joinerListAdapter.notifyDataSetChanged();
			}
			isBreak = false;
		}
		return isBreak;
	}

	/**
	 * Closes this screen when any sender broadcasts Action_FinishReceiver.
	 */
	class FinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			TaskInfoActivity.this.finish();
		}
	}

	/**
	 * Clears task so fillDatas reloads, trying the local database first and the server only on a
	 * miss.
	 */
	class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.i("任务详情收到刷新通知");
			task = null;
			fillDatas();
		}
	}

	/**
	 * Redraws only the attachment row, so the label follows download progress.
	 */
	class FileDownloadStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			showAttachment();
		}
	}

	// status: 0隐藏加载动画, 其他显示
	private void updateAnimation(int status) {
		// Both loaders share one Animation object; status 0 hides and stops the full-screen
		// loader.
		if (status == 0) {
			iv_task_info_loading.setVisibility(View.GONE);
			iv_task_info_loading.clearAnimation();
		} else {
			iv_task_info_loading.setVisibility(View.VISIBLE);
			iv_task_info_loading.startAnimation(animation);
		}
	}

	/**
	 * Same switch for the refresh button: 0 stops its spin, any other value starts it.
	 */
	private void updateRefreshAnimation(int status) {
		if (status == 0) {
			ib_task_info_refresh.clearAnimation();
		} else {
			ib_task_info_refresh.startAnimation(animation);
		}
	}

	/**
	 * A long press on the attachment row shows the delete icon to the creator or admin. Returning
	 * true consumes the press, so no click follows.
	 */
	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.rl_task_info_attachment:
			if (isAdmin || isCreater) {
				iv_task_info_attachment_delete.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Unregisters the three receivers registered in getIntentInfo before the base class tears
		// down.
		unregisterReceiver(finishReceiver);
		unregisterReceiver(fileDownloadStatusReceiver);
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}
}
