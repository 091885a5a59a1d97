/*
 * Shows one event, loads it, and lets the user edit or delete it. The event comes from a saved
 * state, the local database or the server. fillDatas and getEventDetailFromWeb both end in
 * initEvent, which works out creator rights and then redraws the fields, members and attachment.
 * Every edit first stores an operation code in type, then calls update(value). update checks the
 * value for that code and sends it to the server with isrepeat. On success, saveUpdate copies the
 * change into event, redraws the screen and rewrites the local row. For repeating events, value is
 * held until the repeat-modify popup's OK button is pressed. The three broadcast receivers are
 * registered in getIntentInfo and unregistered in onDestroy.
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
import android.graphics.Color;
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
import cn.jaldavel.android.model.Event;
import cn.jaldavel.android.model.RemindInfo;
import cn.jaldavel.android.model.RepeatDeleteType;
import cn.jaldavel.android.model.RepeatType;
import cn.jaldavel.android.model.Reply;
import cn.jaldavel.android.model.TeamDiscuss;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.model.XFFile;
import cn.jaldavel.android.util.FileUtil;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.util.OpenFileDialog;
import cn.jaldavel.android.util.oauth.OAuthCommonUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class EventInfoActivity extends BaseBackActivity implements View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener, DatePicker.OnDateChangedListener{
	/**
	 * Request codes for the three text editors. onActivityResult acts on them only when resultCode
	 * is 1, and reads the new text from the "text" extra.
	 */
	private static final int	REQUEST_CODE_UPDATE_EVENTNAME						= 0;	// onclick——修改活动标题
	private static final int	REQUEST_CODE_UPDATE_EVENTDES						= 1;	// onclick——修改活动描述
	private static final int	REQUEST_CODE_UPDATE_EVENTADDR						= 2;	// onclick——修改活动地址
	
	/**
	 * Gallery pick. The chosen image's path goes through preProcess to UploadImageActivity.
	 */
	private static final int    REQUEST_CODE_PICTURE		= 36;
	/**
	 * Result of UploadImageActivity, carrying "path", "issource" and "degree" extras for
	 * uploadTempFile.
	 */
	private static final int	REQUEST_CODE_PROCESSIMAGE			= 37;		
	/** <b>广播</b>——通知界面finish。 */
	public static final String Action_FinishReceiver = "EventInfoActivity_FinishReceiver";
	/** <b>广播</b>——通知刷新。 */
	public static final String Action_RefreshReceiver = "EventInfoActivity_RefreshReceiver";
	/** 广播——通知刷新附件下载状态。 */
	public static final String		Action_FileDownloadStatusReceiver					= "EventInfoActivity_FileDownloadStatusReceiver";
	
	/**
	 * Camera capture. imageUri is inserted into MediaStore before launch, and the inserted row is
	 * deleted again if the capture is cancelled.
	 */
	private static final int	REQUEST_CODE_CAMERA					= 35;
	/** 选择已下载的个人文件 */
	private static final int	REQUEST_CODE_UPLOADFILE								= 34;

	/**
	 * The result carries the chosen users as an ArrayList in the "friends" extra.
	 */
	private static final int	REQUEST_CODE_ADD_JOINER = 101;		// onclick，添加活动成员

	/** 标题栏——返回按钮 */
	private ImageButton ib_event_info_back;
	/** 标题栏——刷新按钮动画 */
	private ImageView iv_event_info_loading;
	/** 标题栏——刷新按钮 */
	private ImageButton ib_event_info_refresh;
	/** 滚动条，用于刷新时滚动到顶部 */
	private ScrollView sv_event_info;
	/** 活动主题， onclick */
	private RelativeLayout rl_event_info_name;
	/** 活动主题 */
	private TextView tv_event_info_name;
	/** 活动描述 */
	private LinearLayout ll_event_info_des;
	/** 活动描述 */
	private TextView tv_event_info_des;
	/** 活动地址，onclick */
	private RelativeLayout rl_event_info_addr;
	/** 活动地址 */
	private TextView tv_event_info_addr;
	/** 活动来自，onclick */
	private LinearLayout ll_event_info_from;
	/** 活动来自，描述 */
	private TextView tv_event_info_from_des;
	/** 活动来自 */
	private TextView tv_event_info_from;
	/** 活动状态 */
	private TextView tv_event_info_status;
	/** 活动开始时间，onclick */
	private RelativeLayout rl_event_info_start;
	/** 活动开始时间 */
	private TextView tv_event_info_start;
	/** 活动结束时间，onclick */
	private RelativeLayout rl_event_info_end;
	/** 活动结束时间 */
	private TextView tv_event_info_end;
	/** 活动提醒，onclick */
	private LinearLayout ll_event_info_remind;
	/** 活动提醒 */
	private TextView tv_event_info_remind;
	/** 活动重复 */
	private TextView tv_event_info_repeat;
	/** 活动提醒——删除图标，onclick */
	private ImageView iv_event_info_remind_delete;
	/** 活动重复，onclick */
	private RelativeLayout rl_event_info_repeat;
	/** 活动成员 */
	private GridViewInScrollView gv_event_info_joiner;
	/** 活动附件 */
	private RelativeLayout rl_event_info_attachment;
	/** 活动附件——无附件 */
	private RelativeLayout rl_event_info_attachment_no;
	/** 活动附件——图片附件 */
	private LinearLayout ll_event_info_attachment_image;
	/** 活动附件——图片附件 */
	private AsyncImageView aiv_event_info_attachment_image;
	/** 活动附件——图片附件 */
	private TextView tv_event_info_attachment_image_name;
	/** 活动附件——普通文件附件 */
	private LinearLayout ll_event_info_attachment_file;
	/** 活动附件——普通文件附件图标 */
	private ImageView iv_event_info_attachment_file_icon;
	/** 活动附件——普通文件附件名字 */
	private TextView tv_event_info_attachment_file_name;
	/** 活动附件——普通文件附件打开或下载 */
	private TextView tv_event_info_attachment_file_download;
	/** 活动附件——长按时删除按钮，onclick */
	private ImageView iv_event_info_attachment_delete;
	/** 删除按钮，onclick */
	private Button btn_event_info_delete;

	/**
	 * The picker views are replaced each time showDatePick inflates a dialog.
	 * onClick(DialogInterface, int) reads whichever pair was created last.
	 */
	private TimePicker timePicker;
	private DatePicker datePicker;
	private TextView tv_datepicker_title;
	private TextView tvTimePickerTitle;
	/**
	 * Rebuilt with a fresh list on every showMemberData call. The touch listener and
	 * onItemLongClick toggle its delete mode.
	 */
	private TeamDiscussJoinerListAdapter joinerListAdapter;
	/**
	 * Read from the "pid" extra. Used as the key for the local Event, TeamDiscuss and Reply rows
	 * and for server fetches.
	 */
	private UUID eventid;
	/**
	 * Null until loaded. While it is null, onClick ignores every view except the back button. It
	 * is saved in onSaveInstanceState.
	 */
	private Event event;
	/**
	 * Set to true by every successful saveUpdate.
	 */
	private boolean hasUpdate = false;
	/**
	 * Operation code shared by the click handlers, update and saveUpdate: 0 title, 1 description,
	 * 2 address, 3 remove member, 5 reminder, 7 remove attachment, 8 attach file, 9 start, 10 end,
	 * 11 add members. It must be set before update runs. While a repeat popup is open, it keeps
	 * its value until OK is pressed.
	 */
	private int type = 0;	//记住当前的操作
	/**
	 * Sent to event.update with every change. Only the repeat-modify radio buttons assign it, so a
	 * choice carries over to later edits in the same screen.
	 */
	private int isrepeat = 0;	//0:仅本次，1：此次及以后
	/**
	 * Saved with the instance state. A landscape value marks an upload that onResume still has to
	 * start.
	 */
	private int orientation = Configuration.ORIENTATION_PORTRAIT;
	/**
	 * Passed to UploadImageActivity as the "ispicture" extra.
	 */
	private boolean isPicture = false;
	/**
	 * Set from the UploadImageActivity result and passed to uploadTempFile together with degree.
	 */
	private boolean isSource = false;
	private int	degree	= 0;
	/**
	 * Recomputed by initRight on every redraw. Editing, member tiles, attachment upload and delete
	 * depend on it.
	 */
	private boolean isCreater = false;
	/**
	 * Pending argument for update while the repeat-modify popup is open. tv_repeat_modify_ok
	 * passes it on.
	 */
	String value = ""; //用于传递给修改提示框
	/**
	 * Only the first server fetch shows the loading spinner. Manual refreshes animate the refresh
	 * button instead.
	 */
	boolean isfirstloading = true;
	/**
	 * Pending attachment id, base name and extension, set when a file is chosen. The
	 * uploadTempFile success callback copies them into event and then resets them to null and "".
	 */
	UUID filed = null;
	String filename = "";
	String filetype = "";
	/**
	 * Output URI for the camera. It is saved in the instance state so it survives recreation of
	 * the activity while the camera is open.
	 */
	Uri imageUri;
	/** 选择的时间 */
	Date tempDate;
	/**
	 * Created anew each time a repeat choice is needed. This activity is passed as the click
	 * listener for their buttons.
	 */
	private RepeatModifyPopWindow repeatModifyPopWindow;
	private RepeatDeletePopWindow repeatDeletePopWindow;
	private FinishReceiver finishReceiver;
	private RefreshReceiver refreshReceiver;
	private FileDownloadStatusReceiver fileDownloadStatusReceiver;
	private UploadFilePopWindow uploadFilePopWindow;
	/**
	 * Loaded in initView and shared by the loading spinner and the refresh button.
	 */
	Animation animation;
	LinearInterpolator linearInterpolator;
	/**
	 * Handles the rows of the upload popup. The popup is dismissed before any action starts.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			uploadFilePopWindow.dismiss();
			switch (v.getId()) {
			case R.id.rl_pw_menu_camera:
				try {
					// A MediaStore row is inserted first so the camera has a URI to write into.
					// Any exception here, such as a failed insert, only shows a toast.
					String fileName = "new-photo-name.jpg";
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, fileName);
					values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
					imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					Intent captrueIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					captrueIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(captrueIntent, REQUEST_CODE_CAMERA);
				} catch (Exception e) {
					Toast.makeText(EventInfoActivity.this, "拍照功能不可用，请检查是否有SD卡", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.rl_pw_menu_picture:
				// Opens any app that can return an image. The result is handled under
				// REQUEST_CODE_PICTURE.
				Intent intent = new Intent();
				/* 开启Pictures画面Type设定为image */
				intent.setType("image/*");
				/* 使用Intent.ACTION_GET_CONTENT这个Action */
				intent.setAction(Intent.ACTION_GET_CONTENT);
				/* 取得相片后返回本画面 */
				startActivityForResult(intent, REQUEST_CODE_PICTURE);
				break;
			case R.id.rl_pw_menu_files:
				// Dialog id 0 is built by onCreateDialog as a file browser. Its callback uploads
				// the chosen path.
				showDialog(0);
				break;
			case R.id.rl_pw_menu_download:
				// Opens the downloaded-files list in picking mode (filelisttype 1). The result is
				// handled under REQUEST_CODE_UPLOADFILE.
				Intent downintent = new Intent(EventInfoActivity.this, FileListActivity.class);
				downintent.putExtra("filelisttype", 1);
				startActivityForResult(downintent, REQUEST_CODE_UPLOADFILE);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 转圈动画停止
	 * 
	 * @param status
	 *            0停止，1启动
	 */
	private void updateAnimation(int status) {
		// A status of 0 hides the spinner and stops it. Any other value shows it and starts the
		// shared animation.
		if (status == 0) {
			iv_event_info_loading.setVisibility(View.GONE);
			iv_event_info_loading.clearAnimation();
		} else {
			iv_event_info_loading.setVisibility(View.VISIBLE);
			iv_event_info_loading.startAnimation(animation);
		}
	}
	/**
	 * 上面刷新的转圈动画
	 * 
	 * @param status
	 *            0停止，1启动
	 */
	private void updateRefreshAnimation(int status) {
		// The refresh button stays visible either way. Only its animation is started or cleared.
		if (status == 0) {
			ib_event_info_refresh.clearAnimation();
		} else {
			ib_event_info_refresh.startAnimation(animation);
		}

	}
	@Override
	protected int getContentViewID() {
		return R.layout.activity_event_info;
	}
	@Override
	protected void initView() {
		// Binds every view of activity_event_info. It must run before setListener and the show
		// methods use these fields.
		ib_event_info_back = (ImageButton) findViewById(R.id.ib_event_info_back);
		iv_event_info_loading = (ImageView) findViewById(R.id.iv_event_info_loading);
		ib_event_info_refresh = (ImageButton) findViewById(R.id.ib_event_info_refresh);
		sv_event_info = (ScrollView) findViewById(R.id.sv_event_info);
		rl_event_info_name = (RelativeLayout) findViewById(R.id.rl_event_info_name);
		tv_event_info_name = (TextView) findViewById(R.id.tv_event_info_name);
		ll_event_info_des = (LinearLayout) findViewById(R.id.ll_event_info_des);
		tv_event_info_des = (TextView) findViewById(R.id.tv_event_info_des);
		tv_event_info_addr = (TextView) findViewById(R.id.tv_event_info_addr);
		rl_event_info_addr = (RelativeLayout) findViewById(R.id.rl_event_info_addr);
		ll_event_info_from = (LinearLayout) findViewById(R.id.ll_event_info_from);
		tv_event_info_from_des = (TextView) findViewById(R.id.tv_event_info_from_des);
		tv_event_info_from = (TextView) findViewById(R.id.tv_event_info_from);
		tv_event_info_status = (TextView) findViewById(R.id.tv_event_info_status);
		rl_event_info_start = (RelativeLayout) findViewById(R.id.rl_event_info_start);
		tv_event_info_start = (TextView) findViewById(R.id.tv_event_info_start);
		rl_event_info_end = (RelativeLayout) findViewById(R.id.rl_event_info_end);
		tv_event_info_end = (TextView) findViewById(R.id.tv_event_info_end);
		ll_event_info_remind = (LinearLayout) findViewById(R.id.ll_event_info_remind);
		tv_event_info_remind = (TextView) findViewById(R.id.tv_event_info_remind);
		tv_event_info_repeat = (TextView) findViewById(R.id.tv_event_info_repeat);
		iv_event_info_remind_delete = (ImageView) findViewById(R.id.iv_event_info_remind_delete);
		rl_event_info_repeat = (RelativeLayout) findViewById(R.id.rl_event_info_repeat);
		gv_event_info_joiner = (GridViewInScrollView) findViewById(R.id.gv_event_info_joiner);
		rl_event_info_attachment = (RelativeLayout) findViewById(R.id.rl_event_info_attachment);
		rl_event_info_attachment_no = (RelativeLayout) findViewById(R.id.rl_event_info_attachment_no);
		ll_event_info_attachment_file = (LinearLayout) findViewById(R.id.ll_event_info_attachment_file);
		iv_event_info_attachment_file_icon = (ImageView) findViewById(R.id.iv_event_info_attachment_file_icon);
		tv_event_info_attachment_file_name = (TextView) findViewById(R.id.tv_event_info_attachment_file_name);
		tv_event_info_attachment_file_download = (TextView) findViewById(R.id.tv_event_info_attachment_file_download);
		ll_event_info_attachment_image = (LinearLayout) findViewById(R.id.ll_event_info_attachment_image);
		aiv_event_info_attachment_image = (AsyncImageView) findViewById(R.id.aiv_event_info_attachment_image);
		iv_event_info_attachment_delete = (ImageView) findViewById(R.id.iv_event_info_attachment_delete);
		tv_event_info_attachment_image_name = (TextView) findViewById(R.id.tv_event_info_attachment_image_name);
		btn_event_info_delete = (Button) findViewById(R.id.btn_event_info_delete);
		// A transparent selector removes the pressed highlight from member tiles.
		gv_event_info_joiner.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// The linear interpolator keeps the animation at a constant rate instead of easing in and
		// out.
		animation = AnimationUtils.loadAnimation(this, R.anim.tip);
		linearInterpolator = new LinearInterpolator();
		animation.setInterpolator(linearInterpolator);
	}
	@Override
	protected void getIntentInfo() {
		// When a saved state exists, event is restored from it, so fillDatas shows it without
		// querying the database or the server. The orientation defaults to 0 when missing.
		eventid = (UUID) getIntent().getSerializableExtra("pid");
		if(savedInstanceState!=null){
			imageUri = (Uri) savedInstanceState.getParcelable("imageUri");
			event = (Event) savedInstanceState.getSerializable("event");
			orientation = savedInstanceState.getInt("orientation", 0);
		}
		// The three receivers are registered with priority 1000 through GlobalUtil, and onDestroy
		// unregisters each of them.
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

	@Override
	protected void setListener() {
		// Every plain click goes to onClick(View), which switches on the view id.
		ib_event_info_back.setOnClickListener(this);
		ib_event_info_refresh.setOnClickListener(this);
		rl_event_info_name.setOnClickListener(this);
		ll_event_info_des.setOnClickListener(this);
		rl_event_info_addr.setOnClickListener(this);
		ll_event_info_from.setOnClickListener(this);
		rl_event_info_start.setOnClickListener(this);
		rl_event_info_end.setOnClickListener(this);
		rl_event_info_repeat.setOnClickListener(this);
		ll_event_info_remind.setOnClickListener(this);
		iv_event_info_remind_delete.setOnClickListener(this);
		tv_event_info_attachment_file_download.setOnClickListener(this);
		aiv_event_info_attachment_image.setOnClickListener(this);
		rl_event_info_attachment_no.setOnClickListener(this);
		aiv_event_info_attachment_image.setOnClickListener(this);
		rl_event_info_attachment.setOnLongClickListener(this);
		rl_event_info_attachment.setOnClickListener(this);
		btn_event_info_delete.setOnClickListener(this);
		iv_event_info_attachment_delete.setOnClickListener(this);
		gv_event_info_joiner.setOnItemClickListener(this);
		gv_event_info_joiner.setOnItemLongClickListener(this);
		// A press on the grid while delete icons are shown hides them again. It returns false, so
		// the grid still handles the touch as usual.
		gv_event_info_joiner.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// 已经弹出了删除图标时，移除删除图标
					if (joinerListAdapter != null && joinerListAdapter.getIsShowDelete()) {
						joinerListAdapter.setIsShowDelete(false);
						joinerListAdapter.notifyDataSetChanged();
						return false;
					}
					break;
				}
				return false;
			}
		});

	}

	@Override
	protected void fillDatas() {
		// Loads only when no event is held: the local database is tried first, then the server.
		// RefreshReceiver clears event to force this path. A restored event is only shown.
		if (event == null) {
			// Local database first. The server is only asked when no row exists for eventid.
			event = new Event(this).findOne(eventid);
			if (event == null) {
				getEventDetailFromWeb();
			}else{
				// A local hit clears the spinner, because no server request is made.
				isfirstloading = false;
				updateAnimation(0);
				initEvent();
			}
		} else {
			initEvent();
		}
	}
	/**
	 * 从服务器端获取数据
	 */
	private void getEventDetailFromWeb() {
		// 显示转圈圈
		if (isfirstloading){
			// The spinner only runs on the first load. A refresh started from the button animates
			// the button instead.
			updateAnimation(1);
		}
		Event tempEvent = new Event(this);
		tempEvent.setId(eventid);
		// The callback stops both animations and re-enables the refresh button whatever the
		// outcome. On an error, event keeps its earlier value. A success with no data sets event
		// to null, and initEvent then draws nothing.
		tempEvent.getEventDetail(new EntityBase.RequestCallbackListener() {
					@Override
					public void callBack(Object obj) {
						isfirstloading = false;
						updateAnimation(0); // 停止转圈圈
						updateRefreshAnimation(0);
						ib_event_info_refresh.setEnabled(true);
						Bundle bundle = (Bundle) obj;
						if (bundle == null) {
							Toast.makeText(EventInfoActivity.this, "回调失败", Toast.LENGTH_LONG).show();
						} else {
							if (bundle.getBoolean("issuccess")) {
								event = (Event) bundle.getSerializable("data");
								if (event == null) {
									Toast.makeText(EventInfoActivity.this, "活动详情为空", Toast.LENGTH_LONG).show();
								}
							} else {
								checkErrorCode(bundle, EventInfoActivity.this);
							}
						}
						// Redraws after any outcome, and scrolls back to the top so a refreshed
						// event is seen from its title.
						initEvent();
						sv_event_info.scrollTo(0, 0);
					}
				});
	}

	/**
	 * 显示活动的全部内容
	 */
	private void initEvent() {
		if (event != null) {
			// initRight must come first, because the four later steps read isCreater.
			initRight();
			initViewEnabled();
			showEventData();
			showMemberData();
			showAttachment();
		}
	}
	/**
	 * 判断当前用户是否活动发起者
	 */
	private void initRight() {
		// Reset on every redraw, so a refreshed event with another owner clears the rights.
		// event.getUid() must be non-null, since equals is called on it.
		isCreater = false;
		// 是否本人
		if (event.getUid().equals(User.getInstance().getId())) {
			isCreater = true;
		}
	}
	/**
	 * 显示活动成员
	 */
	private void showMemberData() {
		// The creator comes first, taken from the local database or, failing that, built from the
		// uid alone.
		User adminUser = new User(this).findOne(event.getUid());
		if (adminUser == null) {
			adminUser = new User(event.getUid());
		}
		ArrayList<User> tempUsers = new ArrayList<User>();
		tempUsers.add(adminUser);
		if (!TextUtils.isEmpty(event.getAtuids())) {
			// atuids is a comma-separated list of user ids. Empty pieces, such as the one before a
			// leading comma, are skipped. The creator's id is skipped without regard to case so it
			// is not shown twice, and ids with no local user are dropped.
			String[] uidStrings = event.getAtuids().split(",");
			User tempUser = null;
			for (String str : uidStrings) {
				if (!TextUtils.isEmpty(str)) {
					if (str.equalsIgnoreCase(adminUser.getId().toString())) {
						continue;
					}
					tempUser = new User(this).findOne(UUID.fromString(str));
					if (tempUser != null) {
						tempUsers.add(tempUser);
					}
				}
			}
		}
		// 发起者可以添加或删除成员
		if (isCreater) {
			// The creator gets an add tile (operatetype 0). A delete tile (operatetype 1) is added
			// when the list then holds more than 3 items. Example: creator plus two members is 3,
			// the add tile makes 4, and 4 > 3 adds the delete tile. A creator alone gives 2 items
			// and no delete tile.
			if (tempUsers.size() > 0) {
				User tempUser = new User();
				tempUser.setOperatetype(0);
				tempUsers.add(tempUser);
				// 成员较多时加入删除入口
				if (tempUsers.size() > 3) {
					User tempUser1 = new User();
					tempUser1.setOperatetype(1);
					tempUsers.add(tempUser1);
				}
			} else {
				User tempUser = new User();
				tempUser.setOperatetype(0);
				tempUsers.add(tempUser);
			}
		}
		// The delete callback marks the operation as member removal (type 3). Non-repeating events
		// submit the user id at once. Repeating events keep it in value and ask how to apply it.
		joinerListAdapter = new TeamDiscussJoinerListAdapter(this, tempUsers, 4, new TeamDiscussJoinerListAdapter.IDeleteTeamDiscussJoinerListener() {
					@Override
					public void deleteJoiner(User user) {
						// 删除单个成员
						type = 3;
						if (event.getRepeattype() == RepeatType.No) {
							update(user.getId().toString());
						} else {
							value = user.getId().toString();
							repeatModifyPopWindow = new RepeatModifyPopWindow(EventInfoActivity.this, 4, EventInfoActivity.this);
							repeatModifyPopWindow.showAtLocation((View) findViewById(R.id.ll_event_info), Gravity.BOTTOM
									| Gravity.CENTER_HORIZONTAL, 0, 0);
						}
					}
				});
		gv_event_info_joiner.setAdapter(joinerListAdapter);
	}
	/**
	 * 显示附件
	 */
	private void showAttachment() {
		// With no attachment id, only the creator sees the upload row, and the attachment row is
		// hidden for everyone.
		if (GlobalUtil.isUUIDNull(event.getFid())) {
			// 无文件
			if (!isCreater) {
				// 不显示附件
				rl_event_info_attachment_no.setVisibility(View.GONE);
			} else {
				// 显示‘上传图片’
				rl_event_info_attachment_no.setVisibility(View.VISIBLE);
			}
			rl_event_info_attachment.setVisibility(View.GONE);
		} else {
			// 有文件
			rl_event_info_attachment.setVisibility(View.VISIBLE);
			iv_event_info_attachment_delete.setVisibility(View.GONE);
			rl_event_info_attachment_no.setVisibility(View.GONE);
			String ft;
			// 是否有文件类型
			if (TextUtils.isEmpty(event.getFt())) {
				ft = "";
			} else {
				ft = event.getFt().toLowerCase(Locale.getDefault());
			}
			if (ft.equalsIgnoreCase("jpeg") || ft.equalsIgnoreCase("jpg") || ft.equalsIgnoreCase("gif") || ft.equalsIgnoreCase("bmp")
					|| ft.equalsIgnoreCase("png")) {
				// 图片
				ll_event_info_attachment_image.setVisibility(View.VISIBLE);
				ll_event_info_attachment_file.setVisibility(View.GONE);
				// Loads a server thumbnail addressed by the file id and the URL-encoded name, with
				// the file id as the cache key.
				aiv_event_info_attachment_image.asyncLoadBitmapFromUrl(
						String.format("https://res.files.example/AjaxDo.aspx?act=ShowTeamFile&t=TeamDiscussFile&i=%s&fn=%s&f=SThumbnail",
								event.getFid(), OAuthCommonUtil.encoded(event.getFn())), event.getFid().toString(), false);
				LogUtil.i(event.getFn());
				// The extension is appended only when present. Example: name "plan" with extension
				// "png" shows "plan.png".
				tv_event_info_attachment_image_name.setText(event.getFn() + (TextUtils.isEmpty(ft) ? "" : "." + ft));

			} else {
				// 显示文件，文件icons
				ll_event_info_attachment_file.setVisibility(View.VISIBLE);
				ll_event_info_attachment_image.setVisibility(View.GONE);
				iv_event_info_attachment_file_icon.setImageResource(GlobalUtil.getFileIcon(ft));
				tv_event_info_attachment_file_name.setText(event.getFn() + (TextUtils.isEmpty(ft) ? "" : "." + ft));
				// The download label has four outcomes. A downloaded file shows "打开". A
				// downloading file with a Dao record shows "查看下载". A downloading file with no
				// record is deleted and offered again with its size. No local file at all offers
				// the download with its size.
				String filePath = FileUtil.getDownloadedFilePath(event.getFid());
				if (TextUtils.isEmpty(filePath)) {
					filePath = FileUtil.getDownloadingFilePath(event.getFid());
					if (TextUtils.isEmpty(filePath)) {
						tv_event_info_attachment_file_download.setText("下载(" + event.getFs() + ")");
					}else{
						DownloadInfo info = new Dao(this).getInfo(User.getInstance().getId(), event.getFid());
						if (info == null) {
							File file = new File(filePath);
							file.delete();
							tv_event_info_attachment_file_download.setText("下载(" + event.getFs() + ")");
						}else{
							tv_event_info_attachment_file_download.setText("查看下载");
						}
					}
				}else{
					tv_event_info_attachment_file_download.setText("打开");
				}
			}
		}
	}
	/**
	 * 显示活动主要内容
	 */
	private void showEventData() {
		// 主题
		if (event.getIspublic()) {
			// 公开项目
			SpannableString ss = new SpannableString(event.getTitle() + "  ");
			// The lock icon is drawn at 8 by 10 dp.
			Drawable drawable = getResources().getDrawable(R.drawable.new_lock);
			drawable.setBounds(0, 0, GlobalUtil.dip2px(this, 8), GlobalUtil.dip2px(this, 10));
			ImageSpan is = new ImageSpan(drawable);
			// The title gets two trailing spaces, and the icon replaces the second one. Example:
			// title "ABC" (length 3) becomes "ABC  ", the span covers index 4 to 5, and one space
			// is left as a gap.
			ss.setSpan(is, event.getTitle().length() + 1, event.getTitle().length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv_event_info_name.setText(ss);
		} else {
			tv_event_info_name.setText(event.getTitle());
		}
		if (!TextUtils.isEmpty(event.getText())) {
			tv_event_info_des.setVisibility(View.VISIBLE);
			tv_event_info_des.setText(event.getText());
		} else {
			tv_event_info_des.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(event.getAddr())) {
			tv_event_info_addr.setVisibility(View.VISIBLE);
			tv_event_info_addr.setText(event.getAddr());
		} else {
			tv_event_info_addr.setVisibility(View.GONE);
		}
		// The source row needs both a group id and a name. A gt of 0 labels it as a project, and
		// any other value labels it as a group.
		if (!GlobalUtil.isUUIDNull(event.getGid()) && !TextUtils.isEmpty(event.getGn())) {
			ll_event_info_from.setVisibility(View.VISIBLE);
			if (event.getGt() == 0) {
				tv_event_info_from_des.setText("来自项目");
				tv_event_info_from.setText(event.getGn());
			}else{
				tv_event_info_from_des.setText("来自小组");
				tv_event_info_from.setText(event.getGn());
			}
		}else{
			ll_event_info_from.setVisibility(View.GONE);
		}
		// 状态 进行中 已结束
		if (event.getEnd() != null && event.getEnd().before(new Date())) {
			// An end time before now marks the event as ended. A missing end counts as ongoing.
			tv_event_info_status.setText("已结束");
		} else {
			tv_event_info_status.setText("进行中");
		}
		// 开始时间
		if(event.getStart() == null){
			tv_event_info_start.setText("未设置开始时间");
		}else{
			// The shared DateFormat instance is cast to SimpleDateFormat so its pattern can be
			// replaced.
			SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
			sdf.applyPattern("yyyy/MM/dd HH:mm");
			tv_event_info_start.setText(sdf.format(event.getStart()));
		}
		// 结束时间
		if(event.getEnd() == null){
			tv_event_info_end.setText("未设置结束时间");
		}else{
			SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
			sdf.applyPattern("yyyy/MM/dd HH:mm");
			tv_event_info_end.setText(sdf.format(event.getEnd()));
		}
		if(event.getStart() != null && event.getEnd() != null){
			// Colors change only when both times are set, red once the end has passed. Otherwise
			// the rows keep whatever color they had before.
			if(event.getEnd().before(new Date())){
				tv_event_info_start.setTextColor(getResources().getColor(R.color.red));
				tv_event_info_end.setTextColor(getResources().getColor(R.color.red));
			}else{
				tv_event_info_start.setTextColor(getResources().getColor(R.color.grey_replycolor));
				tv_event_info_end.setTextColor(getResources().getColor(R.color.grey_replycolor));
			}
		}
		if (event.getRemind() != null && event.getRemind().getTime() != null) {
			// The right margin is 35 dp while the delete icon is visible and 10 dp without it.
			// This keeps the text clear of the icon.
			iv_event_info_remind_delete.setVisibility(View.VISIBLE);
			SimpleDateFormat tempSDF = (SimpleDateFormat) SimpleDateFormat.getInstance();
			tempSDF.applyPattern("yyyy/MM/dd HH:mm");
			tv_event_info_remind.setText(tempSDF.format(event.getRemind().getTime()));
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv_event_info_remind.getLayoutParams();
			params.rightMargin = GlobalUtil.dip2px(this, 35);
			tv_event_info_remind.setLayoutParams(params);
		} else {
			tv_event_info_remind.setText("未设置");
			iv_event_info_remind_delete.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv_event_info_remind.getLayoutParams();
			params.rightMargin = GlobalUtil.dip2px(this, 10);
			tv_event_info_remind.setLayoutParams(params);
		}
		if (event.getRepeattype() == RepeatType.No) {
			// Repeat types other than the four listed keep the row visible with its previous text.
			rl_event_info_repeat.setVisibility(View.GONE);
		} else {
			// 是否重复
			rl_event_info_repeat.setVisibility(View.VISIBLE);
			if (event.getRepeattype() == RepeatType.Day) {
				tv_event_info_repeat.setText("每天重复");
			} else if (event.getRepeattype() == RepeatType.Week) {
				tv_event_info_repeat.setText("每周重复");
			} else if (event.getRepeattype() == RepeatType.TwoWeeks) {
				tv_event_info_repeat.setText("每两周重复");
			}else if (event.getRepeattype() == RepeatType.Month) {
				tv_event_info_repeat.setText("每月重复");
			}
		}
		
		// 是否发起者
		if (isCreater) {
			// Only the creator sees the delete button.
			btn_event_info_delete.setVisibility(View.VISIBLE);
		} else {
			btn_event_info_delete.setVisibility(View.GONE);
		}
		
	}
	/**
	 * 非发起者禁用编辑项
	 */
	private void initViewEnabled() {
		// 是否本人
		if (!isCreater) {
			// Only disables, never enables. It is called again after the time pickers re-enable
			// their rows, so non-creators lose start and end once more.
			rl_event_info_name.setEnabled(false);
			ll_event_info_des.setEnabled(false);
			rl_event_info_addr.setEnabled(false);
			tv_event_info_status.setEnabled(false);
			rl_event_info_start.setEnabled(false);
			rl_event_info_end.setEnabled(false);
			gv_event_info_joiner.setEnabled(false);
		}
	}
	@Override
	public void onClick(View v) {
		// With no event loaded, only the back button responds.
		if(event!=null || v.getId() == R.id.ib_event_info_back){
			SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
			sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
			switch (v.getId()) {
			case R.id.ib_event_info_back:
				Intent intent = new Intent();
				intent.putExtra("hasupdate", hasUpdate);
				finish();
				break;
			case R.id.ib_event_info_refresh:
				// 重新从服务器获取数据
				if (animation != null) {
					ib_event_info_refresh.startAnimation(animation); // 开始动画
				}
				ib_event_info_refresh.setEnabled(false);
				getEventDetailFromWeb();
				break;
			case R.id.rl_event_info_name:
				// type is set before the editor opens, so the result can be routed to update as
				// this field. The editor gets the current text and a field code of 2, 3 or 4.
				type = 0;
				Intent intent0 = new Intent(this, TeamDiscussUpdateTextActivity.class);
				intent0.putExtra("text", event.getTitle());
				intent0.putExtra("type", 2);
				startActivityForResult(intent0, REQUEST_CODE_UPDATE_EVENTNAME);
				break;
			case R.id.ll_event_info_des:
				type = 1;
				Intent intent1 = new Intent(this, TeamDiscussUpdateTextActivity.class);
				intent1.putExtra("text", event.getText());
				intent1.putExtra("type", 3);
				startActivityForResult(intent1, REQUEST_CODE_UPDATE_EVENTDES);
				break;
			case R.id.rl_event_info_addr:
				type = 2;
				Intent intent2 = new Intent(this, TeamDiscussUpdateTextActivity.class);
				intent2.putExtra("text", event.getAddr());
				intent2.putExtra("type", 4);
				startActivityForResult(intent2, REQUEST_CODE_UPDATE_EVENTADDR);
				break;
			case R.id.ll_event_info_from:
				// Opens the project or group the event came from, using its id, type and name.
				Intent intentTeamGroup = new Intent(this, TeamGroupDataActivity.class);
				intentTeamGroup.putExtra("teamgroupid", event.getGid());
				intentTeamGroup.putExtra("teamgrouptype", event.getGt());
				intentTeamGroup.putExtra("teamgroupname", event.getGn());
				startActivity(intentTeamGroup);
				break;
			case R.id.rl_event_info_start:
				// type must be set before showDatePick, which chooses the title and the preset
				// time from it.
				type = 9;
				showDatePick();
				// Start, end and reminder stay disabled until a picker button is pressed or the
				// picker is cancelled, which re-enables them.
				rl_event_info_start.setEnabled(false);
				rl_event_info_end.setEnabled(false);
				ll_event_info_remind.setEnabled(false);
				break;
			case R.id.rl_event_info_end:
				rl_event_info_start.setEnabled(false);
				// All three time rows are disabled, so only one picker dialog is open at a time.
				rl_event_info_end.setEnabled(false);
				ll_event_info_remind.setEnabled(false);
				type = 10;
				showDatePick();
				break;
			case R.id.ll_event_info_remind:
				type = 5;
				showDatePick();
				rl_event_info_start.setEnabled(false);
				rl_event_info_end.setEnabled(false);
				ll_event_info_remind.setEnabled(false);
				break;
			case R.id.iv_event_info_remind_delete:
				// An empty value with type 5 skips the reminder time check in update, and
				// saveUpdate then clears the reminder.
				type = 5;
				update("");
				break;
			case R.id.rl_event_info_repeat:
				// 跳转到日历界面
				Intent cintent = new Intent(this, CalendarActivity.class);
				// Repeat settings are edited in CalendarActivity, which gets the event id as
				// "pid".
				cintent.putExtra("pid", event.getId());
				startActivity(cintent);
				break;
			case R.id.rl_event_info_attachment:
				// A short press on the attachment hides the delete icon that a long press showed.
				iv_event_info_attachment_delete.setVisibility(View.GONE);
				break;
			case R.id.tv_event_info_attachment_file_download:
				// Uses the same local-file states as showAttachment. It opens the file, shows the
				// download list, or starts a download, deleting a partial file that has no Dao
				// record first.
				String filePath = FileUtil.getDownloadedFilePath(event.getFid());
				if (TextUtils.isEmpty(filePath)) {
					filePath = FileUtil.getDownloadingFilePath(event.getFid());
					if (TextUtils.isEmpty(filePath)){
						GlobalUtil.checkDownload(this, event.getFid(), event.getFn(), event.getFt(), 0);
					}else{
						DownloadInfo info = new Dao(this).getInfo(User.getInstance().getId(), event.getFid());
						if (info == null) {
							File file = new File(filePath);
							file.delete();
							GlobalUtil.checkDownload(this, event.getFid(), event.getFn(), event.getFt(), 0);
						} else {
							Intent tempintent = new Intent(this, FileListActivity.class);
							tempintent.putExtra("isdownloaded", false);
							startActivity(tempintent);
						}
					}
				}else{
					LogUtil.i("打开文件");
					startActivity(GlobalUtil.openFile(filePath, this));
				}
				break;
			case R.id.aiv_event_info_attachment_image:
				// Tapping the image hands the file to the download service, with true as the final
				// flag.
				GlobalUtil.startDownloadFileService(this, event.getFid(), event.getFn(), event.getFt(), 0, true);
				break;
			case R.id.iv_event_info_attachment_delete:
				// Removing the attachment sends its file id. On success, saveUpdate clears every
				// file field.
				type = 7;
				update(event.getFid().toString());
				break;
			case R.id.rl_event_info_attachment_no:
				// Shown only when no attachment exists. Its rows are handled by itemsOnClick.
				uploadFilePopWindow = new UploadFilePopWindow(EventInfoActivity.this, itemsOnClick);
				// 显示窗口
				uploadFilePopWindow.showAtLocation((View) EventInfoActivity.this.findViewById(R.id.ll_event_info), Gravity.BOTTOM
						| Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
				break;
			case R.id.btn_event_info_delete:
				// A non-repeating event asks for a plain confirmation. A repeating one opens a
				// popup whose radio buttons set the RepeatDeleteType and whose OK button calls
				// delete.
				if (event.getRepeattype() == RepeatType.No) {
					new AlertDialog.Builder(this).setTitle("提示").setMessage("确定要删除吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							delete();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				} else {
					repeatDeletePopWindow = new RepeatDeletePopWindow(this, 4, this);
					repeatDeletePopWindow.showAtLocation((View) findViewById(R.id.ll_event_info), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				break;
				
			case R.id.rb_repeat_delete_onlythis:
				// These ids belong to the repeat popups, which report clicks to this activity.
				event.setRepeatDeleteType(RepeatDeleteType.OnlyThis);
				break;
			case R.id.rb_repeat_delete_laterall:
				event.setRepeatDeleteType(RepeatDeleteType.LaterAll);
				break;
			case R.id.rb_repeat_delete_all:
				event.setRepeatDeleteType(RepeatDeleteType.All);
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
				
			case R.id.rb_repeat_modify_onlythis:
				// Radio choices only set isrepeat, which the next update call sends.
				isrepeat = 0;
				break;
			case R.id.rb_repeat_modify_laterall:
				isrepeat = 1;
				break;
			case R.id.tv_repeat_modify_ok:
				// Applies the pending value with the type set when the popup was opened.
				if (repeatModifyPopWindow != null){
					repeatModifyPopWindow.dismiss();
				}
				update(value);
				break;
			case R.id.tv_repeat_modify_cancel:
				if (repeatModifyPopWindow != null){
					repeatModifyPopWindow.dismiss();
				}
				break;
			}
		}
	}
	/**
	 * 添加活动成员
	 */
	private void addMemebers() {
		// 进入选择联系人页面
		Intent intent = new Intent(this, FriendChooseActivity.class);
		// Multi-choice picker in event-member mode.
		intent.putExtra("choosetype", FriendChooseActivity.CHOOSE_MULTI);
		intent.putExtra("operatetype", FriendChooseActivity.EVENT_JOINER);
		// 已经存在的成员集合
		ArrayList<User> users = new ArrayList<User>();
		// Current members are passed as "friends" so the chooser knows who is already in. Ids with
		// no local user are left out.
		if (!TextUtils.isEmpty(event.getAtuids())) {
			String[] uidStrings = event.getAtuids().split(",");
			User tempUser = null;
			for (String str : uidStrings) {
				if (!TextUtils.isEmpty(str)) {
					tempUser = new User(this).findOne(UUID.fromString(str));
					if (tempUser != null) {
						users.add(tempUser);
					}
				}
			}
		}
		intent.putExtra("friends", users);
		startActivityForResult(intent, REQUEST_CODE_ADD_JOINER);
	}
	/**
	 * 删除操作
	 */
	protected void delete() {
		// The progress dialog is indeterminate and can be cancelled by the user. The request still
		// runs if it is cancelled.
		progressDialog = ProgressDialog.show(this, "", "正在删除，请稍候...", true, true);
		event.delete(new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(EventInfoActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				} else {
					if (bundle.getBoolean("issuccess")) {
						Toast.makeText(EventInfoActivity.this, "删除成功", Toast.LENGTH_LONG).show();
						new TeamDiscuss(EventInfoActivity.this).delete(eventid);
						new Event(EventInfoActivity.this).delete(eventid);
						new Reply(EventInfoActivity.this).deleteByThemeID(eventid);
						Intent tempIntent = new Intent();
						tempIntent.putExtra("updatetype", 3);
						tempIntent.putExtra("teamdiscussid", eventid);
						tempIntent.setAction(TeamDiscussListActivity.Action_UpdateTeamdiscussReceiver);
						sendBroadcast(tempIntent);
						
						Intent tempIntent1 = new Intent();
						tempIntent1.putExtra("updatetype", 3);
						tempIntent1.putExtra("teamdiscussid", eventid);
						tempIntent1.setAction(TeamDiscussOtherActivity.Action_UpdateTeamdiscussReceiver);
						sendBroadcast(tempIntent1);
						
						Intent tempIntent2 = new Intent();
						tempIntent2.putExtra("updatetype", 3);
						tempIntent2.putExtra("teamdiscussid", eventid);
						tempIntent2.setAction(TeamGroupDataActivity.Action_UpdateTeamdiscussReceiver);
						sendBroadcast(tempIntent2);
						
						Intent tempIntent3 = new Intent();
						tempIntent3.setAction("ChatActivity_FinishReceiver");
						sendBroadcast(tempIntent3);
						Intent todoIntent = new Intent();
						todoIntent.setAction("TodoListActivity_NotifyBroadcast");
						sendBroadcast(todoIntent);
						finish();
					} else {
						checkErrorCode(bundle, EventInfoActivity.this);
					}
				}
			}
		});
	}
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The "friends" extra is read before the result code check. Only REQUEST_CODE_ADD_JOINER
		// uses it.
		ArrayList<User> tempUsers = null; 
		if(data!=null && data.hasExtra("friends")){
			tempUsers = (ArrayList<User>) data.getSerializableExtra("friends");
		}
		// A cancelled result ends handling here for every request. A cancelled camera
		// first deletes the media entry inserted before launch.
		if(resultCode == RESULT_CANCELED){
			// Removes the empty MediaStore row left by a cancelled capture.
			if(requestCode == REQUEST_CODE_CAMERA && imageUri != null){
				getContentResolver().delete(imageUri, null, null);
			}
			return;
		}
		switch (requestCode) {
		case REQUEST_CODE_UPDATE_EVENTNAME:
			// Result code 1 means the text was submitted. Repeating events keep it in value until
			// the popup OK.
			if(resultCode == 1){
				String title = data.getStringExtra("text");
				if (event.getRepeattype() == RepeatType.No) {
					update(title);
				} else {
					value = title;
					repeatModifyPopWindow = new RepeatModifyPopWindow(EventInfoActivity.this, 4, EventInfoActivity.this);
					repeatModifyPopWindow.showAtLocation((View) findViewById(R.id.ll_event_info), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					
				}
			}
			break;
		case REQUEST_CODE_UPDATE_EVENTDES:
			if(resultCode == 1){
				String des = data.getStringExtra("text");
				if (event.getRepeattype() == RepeatType.No) {
					update(des);
				} else {
					value = des;
					repeatModifyPopWindow = new RepeatModifyPopWindow(EventInfoActivity.this, 4, EventInfoActivity.this);
					repeatModifyPopWindow.showAtLocation((View) findViewById(R.id.ll_event_info), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
			}
			break;
		case REQUEST_CODE_UPDATE_EVENTADDR:
			if(resultCode == 1){
				String addr = data.getStringExtra("text");
				if (event.getRepeattype() == RepeatType.No) {
					update(addr);
				} else {
					value = addr;
					repeatModifyPopWindow = new RepeatModifyPopWindow(EventInfoActivity.this, 4, EventInfoActivity.this);
					repeatModifyPopWindow.showAtLocation((View) findViewById(R.id.ll_event_info), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
			}
			break;
		case REQUEST_CODE_UPLOADFILE: // 选择个人文件
			// data is used without a null check here.
			XFFile xfFile = (XFFile) data.getSerializableExtra("xffile");
			if (xfFile != null) {
				String path = xfFile.getFile().getPath();
				// Each chosen file gets a new random id. Its name is split into base name and
				// extension for the pending fields.
				filed = UUID.randomUUID();
				File file = new File(path);
				filename = FileUtil.getFileNameWithoutExtention(file.getName());
				//扩展名
				filetype = FileUtil.getFileExtention(file.getName());
				event.setFid(filed);
				event.setFp(path);
				event.setFn(filename);
				event.setFt(filetype);
				uploadTempFile();
			}
			break;
		case REQUEST_CODE_CAMERA:
			try {
				String[] proj = { MediaStore.Images.Media.DATA };
				// The path is read from the DATA column of the row the camera wrote to. The image
				// then goes through UploadImageActivity. Any failure is shown as a toast.
				Cursor cursor = managedQuery(imageUri, proj, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow("_data");
				cursor.moveToFirst();
				String path = cursor.getString(column_index);
				LogUtil.i("path=" + path);
				preProcess(path);

			} catch (Exception e) {
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			}
			break;
		case REQUEST_CODE_PICTURE:
			if (data != null) {
				/* 取得相片后返回本画面 */
				Uri originalUri = data.getData();
				try {
					String[] proj = { MediaStore.Images.Media.DATA };
					// Same path lookup for a gallery result, using the URI returned by the picker.
					Cursor cursor = managedQuery(originalUri, proj, null, null, null);
					int column_index = cursor.getColumnIndexOrThrow("_data");
					cursor.moveToFirst();
					String path = cursor.getString(column_index);
					preProcess(path);

				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
				}
			}
			break;

		case REQUEST_CODE_PROCESSIMAGE:
			if (data != null) {
				// UploadImageActivity returns the processed file path, whether the original is
				// kept, and a rotation in degrees.
				String path = data.getStringExtra("path");
				 isSource = data.getBooleanExtra("issource", false);
				 degree = data.getIntExtra("degree", 0);
				 filed = UUID.randomUUID();
				File file = new File(path);
				filename = FileUtil.getFileNameWithoutExtention(file.getName());
				//扩展名
				filetype = FileUtil.getFileExtention(file.getName());
					event.setFid(filed);
					event.setFp(path);
					event.setFn(filename);
					event.setFt(filetype);
				// 横屏时先不上传，在下一次onResume中上传
				orientation = getResources().getConfiguration().orientation;
				// In portrait the upload starts at once. In landscape it is left for onResume.
				if(orientation!=Configuration.ORIENTATION_LANDSCAPE){
					uploadTempFile();
				}
			}
			break;
		case REQUEST_CODE_ADD_JOINER:
			if (tempUsers != null && tempUsers.size() > 0) {
				// The ids are joined with a leading comma before each one. Example: users A and B
				// give ",A,B", which saveUpdate type 11 uppercases and puts in front of atuids.
				StringBuffer sBuffer = new StringBuffer();
				for (User user : tempUsers) {
					sBuffer.append(",").append(user.getId());
				}
				if (event.getRepeattype() == RepeatType.No) {
					update(sBuffer.toString());
				} else {
					value = sBuffer.toString();
					repeatModifyPopWindow = new RepeatModifyPopWindow(EventInfoActivity.this, 4, EventInfoActivity.this);
					repeatModifyPopWindow.showAtLocation((View) findViewById(R.id.ll_event_info), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
			}
			break;
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// The file browser callback sets the same pending fields as the other sources and uploads
		// right away. event must already be loaded.
		Dialog dialog = OpenFileDialog.createDialog(id, this, "打开文件", new OpenFileDialog.CallbackBundle() {
			@Override
			public void callback(Bundle bundle) {
				String path = bundle.getString("path");
				filed = UUID.randomUUID();
				File file = new File(path);
				filename = FileUtil.getFileNameWithoutExtention(file.getName());
				//扩展名
				filetype = FileUtil.getFileExtention(file.getName());
				event.setFid(filed);
				event.setFp(path);
				event.setFn(filename);
				event.setFt(filetype);
				uploadTempFile();
			}
		}, null);
		return dialog;
	}
	
	/**
	 * 进入图片处理界面
	 * 
	 * @param path
	 *            图片路径
	 */
	private void preProcess(String path) {
		// ispicture and path are the inputs. The result comes back under
		// REQUEST_CODE_PROCESSIMAGE.
		Intent intent = new Intent(EventInfoActivity.this, UploadImageActivity.class);
		intent.putExtra("path", path);
		intent.putExtra("ispicture", isPicture);
		startActivityForResult(intent, REQUEST_CODE_PROCESSIMAGE);
	}
	/**
	 * 上传用的临时文件
	 */
	private void uploadTempFile() {
		TeamDiscuss teamDiscuss = new TeamDiscuss();
		// Uploads the local file event.getFp() under event.getFid(). On success, the returned
		// "data" becomes the file size, and a type 8 update commits the file. Its value looks like
		// "filename=<encoded name.ext>&filesize=<size>&fileid=<id>".
		teamDiscuss.uploadTempFile(EventInfoActivity.this, event.getFid(), event.getFp(), isSource, degree, new EntityBase.RequestCallbackListener() {

			@Override
			public void callBack(Object obj) {
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(EventInfoActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				} else {
					if (bundle.getBoolean("issuccess")) {
						event.setFid(filed);
						event.setFn(filename);
						event.setFt(filetype);
						event.setFs(bundle.getString("data"));
						String value = "filename=" + OAuthCommonUtil.encoded(filename + (TextUtils.isEmpty(filetype) ? "" : "." + filetype)) + "&filesize=" + event.getFs() + "&fileid=" + filed;
						// The pending fields are reset before update runs, so the next selection
						// starts from empty ones.
						filed = null;
						filename = "";
						filetype = "";
						LogUtil.i("上传正式文件" + value);
						type = 8;
						update(value);
					} else {
						checkErrorCode(bundle, EventInfoActivity.this);
					}
				}

			}
		});

	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only placeholder tiles, which have no user id, react to a tap: operatetype 0 adds
		// members, and 1 shows the delete icons.
		Adapter listAdapter = parent.getAdapter();
		User tempUser = (User) listAdapter.getItem(position);
		if (GlobalUtil.isUUIDNull(tempUser.getId())) {
			if (tempUser.getOperatetype() == 0) {
				// 添加新人
				type = 11;
				addMemebers();
			} else if (tempUser.getOperatetype() == 1) {
				// 显示删除标示
				joinerListAdapter.setIsShowDelete(true);
				joinerListAdapter.notifyDataSetChanged();
			} else {
				LogUtil.i("onItemClick——异常情况。");
			}
		}
	}
	/**
	 * 提交修改
	 * 
	 * @param value
	 *            根据不同的类型，有不同含义
	 */
	private void update(String value) {
		switch (type) {
		case 1:
			// A GlobalUtil.getTextCount result above 600 is rejected with a toast, and nothing is
			// sent.
			if (GlobalUtil.getTextCount(value) > 600) {
				Toast.makeText(EventInfoActivity.this, "描述不能超过300个字", Toast.LENGTH_LONG).show();
				return;
			}
			break;
		case 5:
			// Only a non-empty reminder is checked. tempDate comes from the picker and must not be
			// earlier than now.
			if (!TextUtils.isEmpty(value)) {
				// 不能小于当前时间
				if (tempDate != null && tempDate.before(new Date())) {
					Toast.makeText(EventInfoActivity.this, "提醒时间不能小于当前时间。", Toast.LENGTH_LONG).show();
					return;
				}
			}
			break;
		case 9: //开始时间不能大于结束时间
			// The start is parsed from value and rejected if the saved end is earlier. A parse
			// failure is only logged, and the update still goes ahead.
			try {
				SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
				sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
				if (event.getEnd() != null && event.getEnd().before(sdf.parse(value))) {
					Toast.makeText(EventInfoActivity.this, "开始时间不能大于结束时间", Toast.LENGTH_LONG).show();
					return;
				}
			} catch (Exception e) {
				LogUtil.i(e.toString());
			}
			break;
		case 10: //结束时间不能小于开始时间
			try {
				SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
				sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
				// The end is rejected if the saved start comes after it. A parse failure is logged
				// and the update proceeds.
				if (event.getStart() != null && event.getStart().after(sdf.parse(value))) {
					Toast.makeText(EventInfoActivity.this, "结束时间不能小于开始时间", Toast.LENGTH_LONG).show();
					return;
				}
			} catch (Exception e) {
				LogUtil.i(e.toString());
			}
			break;
		}
		// Any type not checked above goes straight to the server with the current type, value and
		// isrepeat.
		progressDialog = ProgressDialog.show(this, "", "正在更新，请稍候...", true, true);
		event.update(type, value, isrepeat, new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(EventInfoActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				} else {
					if (bundle.getBoolean("issuccess")) {
						Toast.makeText(EventInfoActivity.this, "操作成功。", Toast.LENGTH_LONG).show();
						// The same value is passed on, so the local change matches what the server
						// accepted.
						saveUpdate(value);
					} else {
						checkErrorCode(bundle, EventInfoActivity.this);
					}
				}
			}
		});
	}
	/**
	 * 修改成功后更新本地数据并通知相关界面
	 * 
	 * @param value
	 *            根据不同的类型，有不同含义
	 */
	private void saveUpdate(String value) {
		// The switch runs on the type that started the update.
		hasUpdate = true;
		switch (type) {
		case 0:
			event.setTitle(value);
			//通知对话界面更新
			Intent tempIntent0 = new Intent();
			tempIntent0.setAction("ChatActivity_UpdateChatReceiverAction");
			tempIntent0.putExtra("updatetype", 0);
			tempIntent0.putExtra("text", value);
			sendBroadcast(tempIntent0);
			//通知讨论列表界面更新
			Intent tempIntent = new Intent();
			tempIntent.putExtra("updatetype", 5);
			tempIntent.putExtra("event", event);
			tempIntent.setAction(TeamDiscussListActivity.Action_UpdateTeamdiscussReceiver);
			sendBroadcast(tempIntent);
			
			Intent tempIntent1 = new Intent();
			tempIntent1.putExtra("updatetype", 5);
			tempIntent1.putExtra("event", event);
			tempIntent1.setAction(TeamDiscussOtherActivity.Action_UpdateTeamdiscussReceiver);
			sendBroadcast(tempIntent1);
			
			Intent tempIntent2 = new Intent();
			tempIntent2.setAction("ChatActivity_UpdateChatReceiverAction");
			tempIntent2.putExtra("updatetype", 0);
			tempIntent2.putExtra("text", value);
			sendBroadcast(tempIntent2);
			
			if (!GlobalUtil.isUUIDNull(event.getGid())) {
				Intent tempIntent3 = new Intent();
				tempIntent3.putExtra("updatetype", 5);
				tempIntent3.putExtra("event", event);
				tempIntent3.setAction(TeamGroupDataActivity.Action_UpdateTeamdiscussReceiver);
				sendBroadcast(tempIntent3);
			}
			Intent todoIntent = new Intent();
			todoIntent.setAction("TodoListActivity_NotifyBroadcast");
			sendBroadcast(todoIntent);
			new TeamDiscuss(this).updateByField(eventid, "title", event.getTitle());
			break;
		case 1:
			event.setText(value);
			break;
		case 2:
			event.setAddr(value);
			break;

		case 3:
			// Removes ",ID" with the id uppercased. Example: atuids ",AB12,CD34" and value "cd34"
			// give ",AB12". This matches only ids stored in upper case with a leading comma.
			event.setAtuids(event.getAtuids().replace("," + value.toUpperCase(Locale.getDefault()), ""));
			break;
		case 5:
			// Times are taken from tempDate, not parsed from value. The last picker confirmation
			// is what gets saved.
			if (TextUtils.isEmpty(value)) {
				event.setRemind(null);
			} else {
				RemindInfo remindInfo = new RemindInfo();
				remindInfo.setTime(tempDate);
				event.setRemind(remindInfo);
			}
			break;
		case 7:
			// Every attachment field is cleared, so showAttachment treats the event as having no
			// file.
			event.setFid(null);
			event.setFn("");
			event.setFt("");
			event.setFs("");
			event.setFp("");
			break;
		case 9:
			event.setStart(tempDate);
			break;
		case 10:
			event.setEnd(tempDate);
			break;
		case 11:
			// Prepends the uppercased ",A,B" style list to the existing atuids.
			event.setAtuids(value.toUpperCase(Locale.getDefault()) + event.getAtuids());
			break;

		}
		// Redraws and scrolls to the top. The local row is then replaced by deleting it and adding
		// the updated event.
		initEvent();
		sv_event_info.scrollTo(0, 0);
		new Event(this).delete(eventid);
		new Event(this).add(event);
	}
	/**
	 * 选择提醒、开始或结束时间
	 */
	public void showDatePick() {
		// Builds a fresh date and time dialog. The hour starts at the current hour in 24-hour
		// mode.
		AlertDialog.Builder builder = new AlertDialog.Builder(EventInfoActivity.this);
		View pickView = View.inflate(EventInfoActivity.this, R.layout.datepicker, null);
		tv_datepicker_title = (TextView) pickView.findViewById(R.id.tv_datepicker_title);
		tvTimePickerTitle = (TextView) pickView.findViewById(R.id.tv_timepicker_title);
		datePicker = (DatePicker) pickView.findViewById(R.id.date_picker);
		timePicker = (TimePicker) pickView.findViewById(R.id.time_picker);
		tvTimePickerTitle.setVisibility(View.GONE);
		tv_datepicker_title.setVisibility(View.GONE);
		timePicker.setIs24HourView(true);
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		timePicker.setCurrentHour(hour);
		builder.setView(pickView);
		if (type == 5) {
			builder.setTitle("设置提醒时间");
			if(event.getRemind() != null && event.getRemind().getTime() != null){
				//有的话，默认显示
				Date tempDate = event.getRemind().getTime();
				// Date.getYear counts from 1900, hence the +1900. getMonth is zero-based like the
				// DatePicker month. The existing reminder, start or end time is preselected when
				// present.
				datePicker.init(tempDate.getYear()+1900, tempDate.getMonth(), tempDate.getDate(), this);
				timePicker.setCurrentHour(tempDate.getHours());
				timePicker.setCurrentMinute(tempDate.getMinutes());
			}
		} else if(type==9) {
			builder.setTitle("选取活动开始时间");
			if(event.getStart() != null){
				//有的话，默认显示
				Date tempDate = event.getStart();
				datePicker.init(tempDate.getYear()+1900, tempDate.getMonth(), tempDate.getDate(), this);
				timePicker.setCurrentHour(tempDate.getHours());
				timePicker.setCurrentMinute(tempDate.getMinutes());
			}
		} else if(type==10) {
			builder.setTitle("选取活动结束时间");
			if(event.getEnd() != null){
				//有的话，默认显示
				Date tempDate = event.getEnd();
				datePicker.init(tempDate.getYear()+1900, tempDate.getMonth(), tempDate.getDate(), this);
				timePicker.setCurrentHour(tempDate.getHours());
				timePicker.setCurrentMinute(tempDate.getMinutes());
			}
		} else{
			// Type values other than 5, 9 and 10 return without showing a dialog.
			return;
		}
		builder.setPositiveButton("确  定", this);
		builder.setNegativeButton("取消", this);
		// Back or an outside tap is sent to the negative branch, so the time rows are re-enabled.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	/**
	 * The pickers are read when the dialog is confirmed, so date changes need no handling here.
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Each button press re-enables the three time rows. initViewEnabled then disables start
		// and end again for non-creators.
		rl_event_info_start.setEnabled(true);
		rl_event_info_end.setEnabled(true);
		ll_event_info_remind.setEnabled(true);
		initViewEnabled();
		StringBuffer sbDateTime = new StringBuffer();
		SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
		switch (which) {
		case Dialog.BUTTON_POSITIVE:
			try {
			    // The month is shifted to 1-based, and ":00" seconds are added. Example: month
			    // index 2, day 5, hour 9, minute 7 give ".../03/05 9:07:00". The pattern's HH
			    // accepts the single-digit hour.
			    Object[] dates = { datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(),timePicker.getCurrentHour(), timePicker.getCurrentMinute()};
			    sbDateTime.append(String.format("%d/%02d/%02d %d:%02d", dates));
			    sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
			    tempDate = sdf.parse(sbDateTime + ":00");
			    // Reminders and non-repeating events submit at once. Repeating start or end
			    // changes keep the string in value and ask whether to change only this occurrence
			    // or this and later ones.
			    if(type==5 || event.getRepeattype()==RepeatType.No){
			    	update(sdf.format(tempDate));
			    }else{
				    value = sbDateTime + ":00";
				    // 选择重复活动的修改方式
				    repeatModifyPopWindow = new RepeatModifyPopWindow(EventInfoActivity.this, 4, EventInfoActivity.this);
				    repeatModifyPopWindow.showAtLocation((View) findViewById(R.id.ll_event_info), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			    }
			} catch (ParseException e) {
			    LogUtil.i(e.toString());
			}
			break;
		case Dialog.BUTTON_NEGATIVE:
			dialog.cancel();
			break;
		}
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Placeholder tiles are consumed without action. For a member, the delete icons are shown
		// and false is returned.
		boolean isConsumed = false;
		User tempUser = (User) parent.getAdapter().getItem(position);
		// 添加、删除操作项不处理
		if (GlobalUtil.isUUIDNull(tempUser.getId())) {
			isConsumed = true;
			return isConsumed;
		}
		// 显示删除图标
		if (!joinerListAdapter.getIsShowDelete()) {
			joinerListAdapter.setIsShowDelete(true);
			joinerListAdapter.notifyDataSetChanged();
		}
		return isConsumed;
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// 保存拍照
		outState.putParcelable("imageUri", imageUri);
		// 方向
		outState.putInt("orientation", orientation);
		// 活动
		outState.putSerializable("event", event);
		// imageUri, orientation and event are stored under the keys that getIntentInfo reads back.
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onResume() {
		// Completes an upload postponed in REQUEST_CODE_PROCESSIMAGE: saved orientation landscape.
		// The mark is cleared first so later resumes do not upload again.
		if(orientation== Configuration.ORIENTATION_LANDSCAPE){
			// The pending-upload mark is cleared before the upload starts.
			orientation = Configuration.ORIENTATION_PORTRAIT;
			uploadTempFile();
		}
		super.onResume();
	}
	/**
	 * <b>关闭</b>——通知finish的广播类
	 */
	class FinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Closes this screen whenever the finish action is broadcast.
			finish();
		}
	}
	/**
	 * <b>刷新</b>——通知刷新的广播类
	 */
	class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Clearing event makes fillDatas reload from the database, and from the server when no
			// row exists.
			event = null;
			fillDatas();
		}
	}
	/**
	 * <b>下载状态</b>——刷新附件显示的广播类
	 */
	class FileDownloadStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Redraws only the attachment area, picking up the new download state label.
			showAttachment();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen. false is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("hasupdate", hasUpdate);
			finish();
		}
		return false;
	}
	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		// Only the creator gets the delete icon on a long press. The short-click handler hides it
		// again.
		case R.id.rl_event_info_attachment:
			// 判断是否是发起人，发起人显示删除按钮
			if (isCreater) {
				iv_event_info_attachment_delete.setVisibility(View.VISIBLE);
			}
			break;
		}
		// Returning true consumes the long press, so no click follows it.
		return true;
	}
	@Override
	protected void onDestroy() {
		// Unregisters the three receivers registered in getIntentInfo.
		unregisterReceiver(finishReceiver);
		unregisterReceiver(fileDownloadStatusReceiver);
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}

}
