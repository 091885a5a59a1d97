/*
 * Shows one discussion thread, a share, task or event picked by the "datatype" extra (0, 1 or 4)
 * and identified by "teamdiscussid", together with its replies, and lets the user post new
 * replies. The item is read from the local database on a worker thread and, when it is absent
 * there, fetched from the web; either path builds the TeamDiscuss header and then calls loadReply,
 * which fills the shared replies list behind the list adapter from the database or the web.
 * Sending appends the reply at once with status 1. On the server's answer the code either merges
 * the returned replies, updates local tables and notifies other screens by broadcast, or marks the
 * reply status 2 and keeps it in the failed-reply store. Attachments go through the camera, the
 * gallery, a file dialog or a file list, an optional image-processing screen and an upload, which
 * ends in an automatic reply; mentions are inserted as "@[name:contact] " tokens from a friend
 * chooser or from a project's members.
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
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.FaceListAdapter;
import cn.jaldavel.android.activity.adapter.FaceListAdapter.ICallbackListener;
import cn.jaldavel.android.activity.adapter.ReplyListAdapter;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.friend.FriendChooseActivity;
import cn.jaldavel.android.activity.friend.TeamGroupDataActivity;
import cn.jaldavel.android.activity.me.FileListActivity;
import cn.jaldavel.android.model.EntityBase.RequestCallbackListener;
import cn.jaldavel.android.model.Event;
import cn.jaldavel.android.model.Project;
import cn.jaldavel.android.model.Reply;
import cn.jaldavel.android.model.Share;
import cn.jaldavel.android.model.Task;
import cn.jaldavel.android.model.TeamDiscuss;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.model.XFFile;
import cn.jaldavel.android.util.FaceUtil;
import cn.jaldavel.android.util.FileUtil;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.util.OpenFileDialog;
import cn.jaldavel.android.widget.RefreshListView;
import cn.jaldavel.android.widget.RefreshListView.OnRefreshListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

/**
 * Besides the view clicks routed to onClick, the activity itself handles plain and long clicks on
 * reply rows, so list taps and the per-reply menu share the `reply` field set there.
 */
public class ChatActivity extends BaseBackActivity implements
		OnItemLongClickListener, OnItemClickListener {

	private TextView tv_chat_title, tv_chat_list_nodata,
			tv_chat_more_face_smile, tv_chat_more_face_flower,
			tv_chat_more_face_bell, tv_chat_more_face_vehicle,
			tv_chat_more_face_number, tv_chat_text_count;
	private EditText et_chat_text, et_chat_atproject_keywords;
	private ImageView iv_chat_back, iv_chat_setting, iv_chat_lock,
			iv_chat_face, iv_chat_loading;
	private ImageButton ib_chat_atproject_search;
	private Button btn_chat_more, btn_chat_send;
	private RefreshListView rlv_chat_list;
	private LinearLayout ll_chat_more_content, ll_chat_menu_delete,
			ll_chat_atproject_data;
	private RelativeLayout rl_chat_more_face, rl_chat_more_camera,
			rl_chat_more_picture, rl_chat_more_files, rl_chat_more_download,
			rl_chat_more_at, rl_chat_more_atproject;
	/**
	 * Created lazily by initAddSharePopWindow on the first tap of the settings icon for a share,
	 * then reused for later taps.
	 */
	private PopupWindow pwMenu;

	/**
	 * Loaded from R.anim.tip in initView; updateAnimationStatus starts it on the loading icon
	 * while a database or web request is pending and clears it when the request ends.
	 */
	Animation animation;
	LinearInterpolator linearInterpolator;

	private UpdateReceiver updateReceiver;
	private FinishReceiver finishReceiver;
	private FileDownloadStatusReceiver fileDownloadStatusReceiver;
	/**
	 * Actions for the three receivers registered in getIntentInfo with high priority; each
	 * registration has a matching unregisterReceiver call in onDestroy.
	 */
	public static final String Action_UpdateChatReceiverAction = "ChatActivity_UpdateChatReceiverAction";
	public static final String Action_FinishReceiver = "ChatActivity_FinishReceiver";

	public static final String Action_FileDownloadStatusReceiver = "ChatActivity_FileDownloadStatusReceiver";

	private GridView gv_chat_more_face;
	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult.
	 * ADDREPLY_PROCESSIMAGE is a second step: camera and gallery results first go to the
	 * image-processing screen, and its result starts the upload.
	 */
	private static final int ADDREPLY_AT = 33;
	private static final int ADDREPLY_UPLOADFILE = 34;
	private static final int ADDREPLY_CAMERA = 35;
	private static final int ADDREPLY_PICTURE = 36;
	private static final int ADDREPLY_PROCESSIMAGE = 37;

	/**
	 * lv_reply_menu is looked up again from a freshly inflated layout each time a reply is
	 * long-pressed.
	 */
	private ListView lv_reply_menu, lv_chat_atproject;
	/**
	 * Stays null until the share, task or event detail has loaded; onClick ignores every view
	 * except the back icon while it is null.
	 */
	private TeamDiscuss teamDiscuss;
	private ReplyListAdapter adapter;
	private FaceListAdapter faceListAdapter;
	/**
	 * Backing list for every ReplyListAdapter built by initAdapter. For shares, index 0 holds the
	 * post itself (tempReply) and fetched replies are inserted after it at listIndex.
	 */
	private ArrayList<Reply> replies = new ArrayList<Reply>();
	boolean isShowFace = false;
	/**
	 * Target of the next reply: the thread's pid and owner by default, a chosen reply's pid and
	 * author after "reply" in the long-press menu, and reset to the thread whenever the text box
	 * becomes empty.
	 */
	private UUID parentid, recevieid;
	/**
	 * Row most recently clicked or long-pressed; the reply menu, delete(2) and the quoting rule in
	 * addReply all read it.
	 */
	private Reply reply;
	/**
	 * Reply currently being sent. The add callback reads this field rather than a captured local,
	 * so it always refers to the most recent send.
	 */
	Reply saveReply;
	/**
	 * MediaStore entry created before launching the camera. It is saved in onSaveInstanceState so
	 * the camera result can still be read after recreation, and deleted if the camera is
	 * cancelled.
	 */
	private Uri imageUri;
	/**
	 * Carries attachment data (file id, path, name, size, type) from selection through upload into
	 * the reply. Each attachment action replaces it with a new Reply, and addReply copies its file
	 * fields into every reply it builds.
	 */
	private Reply uploadReply = new Reply();
	/**
	 * Passed as-is to Reply.getReplyList with lastreplytimeDate and listtype. Starts from the
	 * "isrefresh" intent extra; in loadReply a value of 1 loads replies from the web and anything
	 * else from the database.
	 */
	private int isrefresh = 1;
	/**
	 * Time anchor sent with each web request: the thread's last reply time or creation time at
	 * first, then the first loaded reply's time after a pull-to-refresh.
	 */
	private Date lastreplytimeDate = null;
	private int listtype = 0;
	/**
	 * Set from the device configuration when a processed image comes back. If it is landscape, the
	 * upload waits for onResume, which resets it to portrait. Saved and restored with the instance
	 * state.
	 */
	private int orientation = Configuration.ORIENTATION_PORTRAIT;
	/**
	 * isSource and degree come from the image-processing result and are passed to the upload;
	 * onActivityResult resets them first, so only a processed image sets them. isPicture is passed
	 * to the processing screen as "ispicture".
	 */
	private boolean isPicture = false, isSource = false;
	private int degree = 0;

	/**
	 * projectList holds keyword-search results; projects holds every local project loaded in
	 * getIntentInfo. Each picker's click listener indexes the list it was built from, so row
	 * positions line up with that list's order.
	 */
	private ArrayList<Project> projectList = new ArrayList<Project>();
	private ArrayList<Project> projects = new ArrayList<Project>();
	ArrayAdapter<String> adapterString;

	/**
	 * 1 for shares, whose post occupies row 0, and 0 otherwise. Fetched replies are inserted at
	 * this index so the post stays first.
	 */
	private int listIndex = 0;

	/**
	 * True while the friend chooser was opened because '@' was typed. addAt then drops that
	 * trailing '@' before appending the mentions, and onActivityResult clears the flag.
	 */
	boolean isAtFromInput = false;
	UUID teamdiscussid;
	/**
	 * 0 for a share, 1 for a task, 4 for an event. Any other value matches no case in fillDatas,
	 * so nothing is loaded and teamDiscuss stays null.
	 */
	int datatype = 0;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_chat;
	}

	@Override
	protected void initView() {
		iv_chat_back = (ImageView) findViewById(R.id.iv_chat_back);
		iv_chat_loading = (ImageView) findViewById(R.id.iv_chat_loading);
		tv_chat_title = (TextView) findViewById(R.id.tv_chat_title);
		iv_chat_setting = (ImageView) findViewById(R.id.iv_chat_setting);
		iv_chat_lock = (ImageView) findViewById(R.id.iv_chat_lock);

		et_chat_text = (EditText) findViewById(R.id.et_chat_text);
		iv_chat_face = (ImageView) findViewById(R.id.iv_chat_face);
		btn_chat_more = (Button) findViewById(R.id.btn_chat_more);
		btn_chat_send = (Button) findViewById(R.id.btn_chat_send);

		ll_chat_more_content = (LinearLayout) findViewById(R.id.ll_chat_more_content);

		rlv_chat_list = (RefreshListView) findViewById(R.id.rlv_chat_list);
		tv_chat_list_nodata = (TextView) findViewById(R.id.tv_chat_list_nodata);
		tv_chat_text_count = (TextView) findViewById(R.id.tv_chat_text_count);
		rl_chat_more_face = (RelativeLayout) findViewById(R.id.rl_chat_more_face);
		gv_chat_more_face = (GridView) findViewById(R.id.gv_chat_more_face);
		tv_chat_more_face_smile = (TextView) findViewById(R.id.tv_chat_more_face_smile);
		tv_chat_more_face_flower = (TextView) findViewById(R.id.tv_chat_more_face_flower);
		tv_chat_more_face_bell = (TextView) findViewById(R.id.tv_chat_more_face_bell);
		tv_chat_more_face_vehicle = (TextView) findViewById(R.id.tv_chat_more_face_vehicle);
		tv_chat_more_face_number = (TextView) findViewById(R.id.tv_chat_more_face_number);
		rl_chat_more_camera = (RelativeLayout) findViewById(R.id.rl_chat_more_camera);
		rl_chat_more_picture = (RelativeLayout) findViewById(R.id.rl_chat_more_picture);
		rl_chat_more_files = (RelativeLayout) findViewById(R.id.rl_chat_more_files);
		rl_chat_more_download = (RelativeLayout) findViewById(R.id.rl_chat_more_download);
		rl_chat_more_at = (RelativeLayout) findViewById(R.id.rl_chat_more_at);
		rl_chat_more_atproject = (RelativeLayout) findViewById(R.id.rl_chat_more_atproject);

		ll_chat_atproject_data = (LinearLayout) findViewById(R.id.ll_chat_atproject_data);
		et_chat_atproject_keywords = (EditText) findViewById(R.id.et_chat_atproject_keywords);
		ib_chat_atproject_search = (ImageButton) findViewById(R.id.ib_chat_atproject_search);
		lv_chat_atproject = (ListView) findViewById(R.id.lv_chat_atproject);

		rlv_chat_list.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(int actionTag) {
				// Pull-down (ACTION_REFRESH) with nothing loaded asks for a full load (isrefresh
				// 1). Otherwise it sends isrefresh 0 and anchors on the first real reply. Example:
				// replies = [post, r1, r2] for a share gives lastreplytimeDate = r1's time. With
				// only the post present, the anchor is left as it was.
				switch (actionTag) {
				case RefreshListView.ACTION_REFRESH:
					if (replies.size() == 0) {
						isrefresh = 1;
					} else {
						isrefresh = 0;
						listtype = 0;
						if (listIndex == 1) {
							if (replies.size() > 1) {
								lastreplytimeDate = replies.get(1).getTime();
							}
						} else {
							lastreplytimeDate = replies.get(0).getTime();
						}
					}
					break;
				// Load-more restarts from scratch with isrefresh 1. The list is emptied except for
				// a share's post at index 0, so the web result can be inserted after it at
				// listIndex.
				case RefreshListView.ACTION_LOADMORE:
					isrefresh = 1;
					if (listIndex == 1) {
						Reply tempReply = replies.get(0);
						replies.clear();
						replies.add(tempReply);
					} else {
						replies.clear();
					}
					break;
				}
				getReplyFromWeb();
			}
		}, replies.size());

		// The linear interpolator makes the loading animation run at an even rate instead of
		// easing in and out.
		animation = AnimationUtils.loadAnimation(this, R.anim.tip);
		linearInterpolator = new LinearInterpolator();
		animation.setInterpolator(linearInterpolator);

		// Touching the reply list hides the keyboard. Returning false leaves the touch to the
		// list, so scrolling, clicks and pull-to-refresh still work.
		rlv_chat_list.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				GlobalUtil.hideInput(ChatActivity.this, et_chat_text);
				return false;
			}
		});
	}

	@Override
	protected void getIntentInfo() {
		Intent intent = getIntent();
		datatype = intent.getIntExtra("datatype", 0);
		teamdiscussid = (UUID) intent.getSerializableExtra("teamdiscussid");
		// Defaults to 0, so when the caller does not ask for a refresh, loadReply reads replies
		// from the local database first.
		isrefresh = intent.getIntExtra("isrefresh", 0);

		// Restores the camera target and any pending landscape upload after the activity is
		// recreated. A missing orientation key gives ORIENTATION_UNDEFINED, which onResume treats
		// as nothing pending.
		if (savedInstanceState != null) {
			imageUri = savedInstanceState.getParcelable("imageUri");
			orientation = savedInstanceState.getInt("orientation",
					Configuration.ORIENTATION_UNDEFINED);
		}

		updateReceiver = new UpdateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Action_UpdateChatReceiverAction);
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		GlobalUtil.registerAppReceiver(this, updateReceiver, filter);

		finishReceiver = new FinishReceiver();
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction(Action_FinishReceiver);
		filter1.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		GlobalUtil.registerAppReceiver(this, finishReceiver, filter1);

		fileDownloadStatusReceiver = new FileDownloadStatusReceiver();
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(Action_FileDownloadStatusReceiver);
		filter2.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		GlobalUtil.registerAppReceiver(this, fileDownloadStatusReceiver, filter2);

		// Local projects are read once here; the @project picker lists them until a keyword search
		// replaces the list with projectList.
		ArrayList<Project> tempProjects = new Project(ChatActivity.this)
				.findAll();
		if (tempProjects != null && tempProjects.size() > 0) {
			projects.addAll(tempProjects);
		}
	}

	/**
	 * Also clears the keyword box, so the next opening of the picker starts without a stale search
	 * term.
	 */
	private void hideAtProjectList() {
		ll_chat_atproject_data.setVisibility(View.GONE);
		et_chat_atproject_keywords.setText("");
		GlobalUtil.hideInput(ChatActivity.this);
	}

	/**
	 * Resets both the flag and the emoji icon so the next tap on the icon reopens the panel
	 * instead of closing it.
	 */
	private void hideFace() {
		isShowFace = false;
		rl_chat_more_face.setVisibility(View.GONE);
		iv_chat_face.setBackgroundResource(R.drawable.icon_chat_emoji_normal);
		GlobalUtil.hideInput(ChatActivity.this);
	}

	private void hideContentMore() {
		ll_chat_more_content.setVisibility(View.GONE);
	}

	@Override
	protected void setListener() {
		iv_chat_back.setOnClickListener(this);
		iv_chat_setting.setOnClickListener(this);
		iv_chat_face.setOnClickListener(this);
		btn_chat_more.setOnClickListener(this);
		btn_chat_send.setOnClickListener(this);
		rlv_chat_list.setOnItemLongClickListener(this);
		rlv_chat_list.setOnItemClickListener(this);
		tv_chat_more_face_smile.setOnClickListener(this);
		tv_chat_more_face_flower.setOnClickListener(this);
		tv_chat_more_face_bell.setOnClickListener(this);
		tv_chat_more_face_vehicle.setOnClickListener(this);
		tv_chat_more_face_number.setOnClickListener(this);
		rl_chat_more_camera.setOnClickListener(this);
		rl_chat_more_picture.setOnClickListener(this);
		rl_chat_more_files.setOnClickListener(this);
		rl_chat_more_download.setOnClickListener(this);
		rl_chat_more_at.setOnClickListener(this);
		rl_chat_more_atproject.setOnClickListener(this);
		et_chat_text.setOnClickListener(this);
		ib_chat_atproject_search.setOnClickListener(this);
		tv_chat_text_count.setOnClickListener(this);

		// Gaining focus closes the "more" and emoji panels so they do not stay open under the
		// keyboard.
		et_chat_text.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					ll_chat_more_content.setVisibility(View.GONE);
					rl_chat_more_face.setVisibility(View.GONE);
				}
			}
		});

		et_chat_text.addTextChangedListener(new TextWatcher() {
			int beforCount = 0;
			int afterCount = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Length before the edit; afterTextChanged compares it with the new length so only
				// growing edits can open the friend chooser.
				beforCount = s.length();
			}

			@Override
			public void afterTextChanged(Editable s) {
				afterCount = s.length();
				// Remaining allowance is 300 minus half of GlobalUtil.getShareCount, rounded up.
				// Example: a count of 7 gives ceil(3.5) = 4, so 296 is shown; any negative result
				// is drawn in red.
				int count = 300 - (int) Math.ceil((float) GlobalUtil
						.getShareCount(s.toString()) / 2);
				if (count < 0) {
					tv_chat_text_count.setTextColor(getResources().getColor(
							R.color.red));
				} else {
					tv_chat_text_count.setTextColor(getResources().getColor(
							R.color.popwindivider));
				}
				tv_chat_text_count.setText(String.valueOf(count));

				// An empty box shows the "more" button instead of send and points the reply back
				// at the thread. Clearing a reply started from the long-press menu therefore makes
				// the next message a reply to the thread itself.
				if (TextUtils.isEmpty(et_chat_text.getText().toString())) {
					btn_chat_more.setVisibility(View.VISIBLE);
					btn_chat_send.setVisibility(View.GONE);
					if (teamDiscuss != null) {
						parentid = teamDiscuss.getPid();
						recevieid = teamDiscuss.getUserid();
					}
				} else {
					btn_chat_more.setVisibility(View.GONE);
					btn_chat_send.setVisibility(View.VISIBLE);
				}

				// Opens the friend chooser only when the text grew and its last character is '@'.
				// Example: "hi" to "hi@" triggers it, but deleting "hi@x" back to "hi@" does not,
				// because the length shrank.
				if (afterCount > beforCount) {
					String str = s.toString();
					if (str.substring(str.length() - 1).equals("@")) {
						isAtFromInput = true;
						at();
					}
				}
			}
		});
	}

	@Override
	protected void fillDatas() {
		// Each detail loader reads the item on a worker thread and falls back to the web through
		// its handler; all of them end in loadReply.
		switch (datatype) {
		case 0:
			getShareDetailFromDB();
			break;
		case 1:
			getTaskDetailFromDB();
			break;
		case 4:
			getEventDetailFromDB();
			break;
		default:
			break;
		}
	}

	private void loadReply() {
		if (teamDiscuss != null) {
			// Only shares put their post in row 0, so only they insert fetched replies after index
			// 0.
			if (datatype == 0) {
				listIndex = 1;
			} else {
				listIndex = 0;
			}

			// Default reply target is the thread itself; the reply menu can change it later.
			parentid = teamDiscuss.getPid();
			recevieid = teamDiscuss.getUserid();
			// A thread that has never been replied to has no last time, so its creation time
			// becomes the anchor for the first web request.
			if (teamDiscuss.getLasttime() == null) {
				lastreplytimeDate = teamDiscuss.getCreatetime();
			} else {
				lastreplytimeDate = teamDiscuss.getLasttime();
			}

			// Share branch: the settings icon, which opens the delete menu, appears only for the
			// author. The post row goes in first and the adapter is set at once, so the post shows
			// before replies arrive. tempReply was built by the share loaders just before this
			// call.
			if (teamDiscuss.getDatatype() == 0) {
				if (teamDiscuss.getUserid().equals(
						User.getInstance().getId())) {
					iv_chat_setting.setVisibility(View.VISIBLE);
				} else {
					iv_chat_setting.setVisibility(View.GONE);
				}

				tv_chat_title.setText("分享");
				replies.add(0, tempReply);

				initAdapter();
				rlv_chat_list.setAdapter(adapter);
				if (isrefresh == 1) {
					getReplyFromWeb();
				} else {
					getReplyFromDB();
				}
			} else {
				// Tasks and events set no adapter here; it is attached once replies arrive from
				// the database or the web.
				tv_chat_title.setText(teamDiscuss.getTitle());
				if (isrefresh == 1) {
					getReplyFromWeb();
				} else {
					getReplyFromDB();
				}
			}

			// Public threads show the lock icon, so more width is reserved for the title: 120 +
			// 15.5 dp instead of 120 + 3 dp. Example: a screen 1080 px wide at density 3 leaves
			// about 1080 - 406 = 674 px for a public title.
			if (teamDiscuss.getIspublic()) {
				iv_chat_lock.setVisibility(View.VISIBLE);
				int maxW = this.screenWidth
						- GlobalUtil.dip2px(ChatActivity.this, 120 + 15.5f);
				setTitleWidth(maxW);
			} else {
				iv_chat_lock.setVisibility(View.GONE);
				int maxW = this.screenWidth
						- GlobalUtil.dip2px(ChatActivity.this, 120 + 3);
				setTitleWidth(maxW);
			}

			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MINUTE, 5);// 向后推移5分钟
			// Stored in seconds: the millisecond time is divided by 1000 with the remainder
			// dropped, e.g. 1,234,567 ms becomes "1234".
			new TeamDiscuss(ChatActivity.this).updateByField(teamdiscussid,
					"lastbrowsetime",
					String.valueOf(calendar.getTime().getTime() / 1000));

			// After the browse time is stored, the list screen's receiver is notified with
			// updatetype 0.
			Intent tempIntent = new Intent();
			tempIntent.putExtra("updatetype", 0);
			tempIntent
					.setAction(TeamDiscussListActivity.Action_UpdateTeamdiscussReceiver);
			sendBroadcast(tempIntent);

			// The same seconds value is written to the source table of the thread's type, keyed by
			// teamdiscussid.
			switch (datatype) {
			case 0:
				new Share(this).updateByField(
						teamdiscussid,
						"lastbrowsetime",
						String.valueOf(calendar.getTime().getTime() / 1000));
				break;
			case 1:
				new Task(this).updateByField(teamdiscussid, "lastbrowsetime",
						String.valueOf(calendar.getTime().getTime() / 1000));
				break;
			case 4:
				new Event(this).updateByField(teamdiscussid, "lastbrowsetime",
						String.valueOf(calendar.getTime().getTime() / 1000));
				break;
			}
		}
	}

	/**
	 * Measures the title in pixels with the view's own paint and narrows the view only when the
	 * text is wider than maxW; it never widens it again. Any exception, such as a failed cast of
	 * the layout params, is only logged.
	 */
	private void setTitleWidth(int maxW) {
		try {
			String text = tv_chat_title.getText().toString();

			Rect bounds = new Rect();
			tv_chat_title.getPaint().getTextBounds(text, 0, text.length(),
					bounds);
			if (bounds.width() > maxW) {
				RelativeLayout.LayoutParams params = (LayoutParams) tv_chat_title
						.getLayoutParams();
				params.width = maxW;
				tv_chat_title.setLayoutParams(params);
			}
		} catch (Exception e) {
			LogUtil.i(e.toString());
		}
	}

	/**
	 * The share post as a reply row; it stays null for tasks and events, so the "re-add the post"
	 * steps in the handler and UpdateReceiver affect only shares.
	 */
	Reply tempReply;
	/**
	 * Created on the main thread, so the worker thread's result is handled there. what 0 means the
	 * share is not stored locally, so it is fetched from the web; what 1 carries the Share in obj.
	 */
	private Handler shareHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			updateAnimationStatus(View.GONE);

			switch (msg.what) {
			case 0:
				getShareDetailFromWeb();
				break;
			case 1:
				Share tempShare = (Share) msg.obj;
				initTeamDiscussFromShare(tempShare);

				tempReply = getReplyFromShare(tempShare);

				loadReply();
				break;
			}
		}
	};

	/**
	 * pid and themeid are both the share id. pid equal to the thread pid is what addReply treats
	 * as "replying to the thread itself".
	 */
	private Reply getReplyFromShare(Share share) {
		Reply tempReply = new Reply();
		tempReply.setPid(share.getId());
		tempReply.setThemeid(share.getId());
		tempReply.setText(share.getText());
		tempReply.setTime(share.getTime());
		tempReply.setUid(share.getUid());
		tempReply.setFid(share.getFid());
		tempReply.setFn(share.getFn());
		tempReply.setFs(share.getFs());
		tempReply.setFt(share.getFt());
		tempReply.setAtuids(share.getAtuids());
		tempReply.setDatatype(0);
		tempReply.setGid(share.getGid());
		tempReply.setGn(share.getGn());
		tempReply.setGt(share.getGt());
		return tempReply;
	}

	/**
	 * Shares get an empty title because loadReply sets a fixed title for them; the receiver and
	 * reply fields stay null or empty until a reply is sent.
	 */
	private void initTeamDiscussFromShare(Share tempShare) {
		teamDiscuss = new TeamDiscuss();
		teamDiscuss.setPid(tempShare.getId());
		teamDiscuss.setContent(tempShare.getText());
		teamDiscuss.setTitle("");
		teamDiscuss.setDatatype(0);
		teamDiscuss.setCreatetime(tempShare.getTime());
		teamDiscuss.setIspublic(tempShare.getIspublic());
		teamDiscuss.setUserid(tempShare.getUid());
		teamDiscuss.setReceiveid(null);
		teamDiscuss.setAtuserid(tempShare.getAtuids());
		teamDiscuss.setReplycontent("");
		teamDiscuss.setReplyatuserid("");
		teamDiscuss.setReplyid(null);
		teamDiscuss.setReplyuserid(null);
		teamDiscuss.setRepeatid(null);
		teamDiscuss.setLasttime(tempShare.getLasttime());
		teamDiscuss.setLastbrowsetime(tempShare.getLastbrowsetime());
		teamDiscuss.setListtype(0);
	}

	/**
	 * The database lookup runs on a worker thread; the result is handed to shareHandler so only
	 * the main thread touches views.
	 */
	private void getShareDetailFromDB() {
		updateAnimationStatus(View.VISIBLE);

		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				Share tempShare = new Share(ChatActivity.this)
						.findOne(teamdiscussid);
				if (tempShare == null) {
					msg.what = 0;
				} else {
					msg.what = 1;
					msg.obj = tempShare;
				}
				shareHandler.sendMessage(msg);
			}
		}).start();
	}

	private void getShareDetailFromWeb() {
		Share s = new Share(ChatActivity.this);
		s.setId(teamdiscussid);

		updateAnimationStatus(View.VISIBLE);

		// Callback outcomes: a null bundle shows a generic failure toast, issuccess false shows
		// the server's text from "data", and success carries the Share under "data".
		s.getDetail(new RequestCallbackListener() {

			@Override
			public void callBack(Object obj) {
				updateAnimationStatus(View.GONE);
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(ChatActivity.this, "回调失败",
							Toast.LENGTH_LONG).show();
				} else {
					if (bundle.getBoolean("issuccess")) {
						Share tempShare = (Share) bundle
								.getSerializable("data");

						initTeamDiscussFromShare(tempShare);

						tempReply = getReplyFromShare(tempShare);

						loadReply();
					} else {
						Toast.makeText(ChatActivity.this,
								bundle.getString("data"), Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		});
	}

	/**
	 * Unlike a share, a task fills receiveid with its tuid, its repeat id, and a new random
	 * replyid with the creator as replyuserid.
	 */
	private void initTeamDiscussFromTask(Task tempTask) {
		teamDiscuss = new TeamDiscuss();
		teamDiscuss.setPid(tempTask.getId());
		teamDiscuss.setContent(tempTask.getText());
		teamDiscuss.setTitle(tempTask.getTitle());
		teamDiscuss.setDatatype(1);
		teamDiscuss.setCreatetime(tempTask.getTime());
		teamDiscuss.setIspublic(tempTask.getIspublic());
		teamDiscuss.setUserid(tempTask.getUid());
		teamDiscuss.setReceiveid(tempTask.getTuid());
		teamDiscuss.setAtuserid(tempTask.getAtuids());
		teamDiscuss.setReplycontent("");
		teamDiscuss.setReplyatuserid("");
		teamDiscuss.setReplyid(UUID.randomUUID());
		teamDiscuss.setReplyuserid(tempTask.getUid());
		teamDiscuss.setRepeatid(tempTask.getRepeatid());
		teamDiscuss.setLasttime(tempTask.getLasttime());
		teamDiscuss.setLastbrowsetime(tempTask.getLastbrowsetime());
		teamDiscuss.setListtype(0);
	}

	/**
	 * Same contract as shareHandler: 0 falls back to the web, 1 carries the Task in obj; no post
	 * row is built for tasks.
	 */
	private Handler taskHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			updateAnimationStatus(View.GONE);

			switch (msg.what) {
			case 0:
				getTaskDetailFromWeb();
				break;
			case 1:
				Task tempTask = (Task) msg.obj;

				initTeamDiscussFromTask(tempTask);

				loadReply();
				break;
			}
		}
	};

	private void getTaskDetailFromDB() {
		updateAnimationStatus(View.VISIBLE);

		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				Task tempTask = new Task(ChatActivity.this)
						.findOne(teamdiscussid);
				if (tempTask == null) {
					msg.what = 0;
				} else {
					msg.what = 1;
					msg.obj = tempTask;
				}
				taskHandler.sendMessage(msg);
			}
		}).start();
	}

	private void getTaskDetailFromWeb() {
		updateAnimationStatus(View.VISIBLE);

		Task tempTask = new Task(this);
		tempTask.setId(teamdiscussid);
		// On failure the bundle goes to checkErrorCode instead of showing the raw "data" text as
		// the share path does.
		tempTask.getTaskDetail(new RequestCallbackListener() {

			@Override
			public void callBack(Object obj) {
				updateAnimationStatus(View.GONE);

				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(ChatActivity.this, "回调失败",
							Toast.LENGTH_LONG).show();
				} else {
					if (bundle.getBoolean("issuccess")) {
						Task tempTask = (Task) bundle.getSerializable("data");
						initTeamDiscussFromTask(tempTask);

						loadReply();
					} else {
						checkErrorCode(bundle, ChatActivity.this);
					}
				}
			}
		});
	}

	/**
	 * Events use datatype 4 and, like shares, have no receiver or reply ids.
	 */
	private void initTeamDiscussFromEvent(Event tempEvent) {
		teamDiscuss = new TeamDiscuss();
		teamDiscuss.setPid(tempEvent.getId());
		teamDiscuss.setContent(tempEvent.getText());
		teamDiscuss.setTitle(tempEvent.getTitle());
		teamDiscuss.setDatatype(4);
		teamDiscuss.setCreatetime(tempEvent.getTime());
		teamDiscuss.setIspublic(tempEvent.getIspublic());
		teamDiscuss.setUserid(tempEvent.getUid());
		teamDiscuss.setReceiveid(null);
		teamDiscuss.setAtuserid(tempEvent.getAtuids());
		teamDiscuss.setReplycontent("");
		teamDiscuss.setReplyatuserid("");
		teamDiscuss.setReplyid(null);
		teamDiscuss.setReplyuserid(null);
		teamDiscuss.setRepeatid(tempEvent.getRepeatid());
		teamDiscuss.setLasttime(tempEvent.getLasttime());
		teamDiscuss.setLastbrowsetime(tempEvent.getLastbrowsetime());
		teamDiscuss.setListtype(0);
	}

	/**
	 * 0 falls back to getEventDetailFromWeb, 1 carries the Event in obj.
	 */
	private Handler eventHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			updateAnimationStatus(View.GONE);

			switch (msg.what) {
			case 0:
				getEventDetailFromWeb();
				break;
			case 1:
				Event tempEvent = (Event) msg.obj;
				initTeamDiscussFromEvent(tempEvent);

				loadReply();
				break;
			}
		}
	};

	private void getEventDetailFromDB() {
		updateAnimationStatus(View.VISIBLE);

		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				Event tempEvent = new Event(ChatActivity.this)
						.findOne(teamdiscussid);
				if (tempEvent == null) {
					msg.what = 0;
				} else {
					msg.what = 1;
					msg.obj = tempEvent;
				}
				eventHandler.sendMessage(msg);
			}
		}).start();
	}

	private void getEventDetailFromWeb() {
		updateAnimationStatus(View.VISIBLE);

		Event tempEvent = new Event(this);
		tempEvent.setId(teamdiscussid);
		tempEvent.getEventDetail(new RequestCallbackListener() {

			@Override
			public void callBack(Object obj) {
				updateAnimationStatus(View.GONE);

				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(ChatActivity.this, "回调失败",
							Toast.LENGTH_LONG).show();
				} else {
					if (bundle.getBoolean("issuccess")) {
						Event tempEvent = (Event) bundle.getSerializable("data");
						initTeamDiscussFromEvent(tempEvent);

						loadReply();
					} else {
						checkErrorCode(bundle, ChatActivity.this);
					}
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		// Until the thread header is loaded, every tap except back is ignored without feedback.
		if (teamDiscuss != null || view.getId() == R.id.iv_chat_back) {
			switch (view.getId()) {
			case R.id.iv_chat_back:
				finish();
				break;
			case R.id.iv_chat_setting:
				// Shares open the local delete menu; tasks and events open the info screen for
				// their pid and type.
				if (teamDiscuss.getDatatype() == 0) {
					getAddSharePopWindow(iv_chat_setting);
				} else {
					GlobalUtil.startTeamDiscussInfoActivity(ChatActivity.this,
							teamDiscuss.getPid(), teamDiscuss.getDatatype());
				}
				break;
			case R.id.tv_chat_text_count:
				// Tapping the remaining-count label asks before clearing the box; with an empty
				// box it does nothing.
				if (!TextUtils.isEmpty(et_chat_text.getText())) {
					new AlertDialog.Builder(ChatActivity.this)
							.setTitle("提示")
							.setMessage("确认清空已输入内容么？")
							.setPositiveButton("清空",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											et_chat_text.setText("");
											dialog.dismiss();
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
				}
				break;
			case R.id.et_chat_text:
				// Tapping the box closes both panels and resets the emoji toggle so the keyboard
				// has the space.
				iv_chat_face
						.setBackgroundResource(R.drawable.icon_chat_emoji_normal);
				ll_chat_more_content.setVisibility(View.GONE);
				rl_chat_more_face.setVisibility(View.GONE);
				isShowFace = false;
				break;
			case R.id.iv_chat_face:
				// Emoji toggle: opening hides the keyboard and the "more" panel first; closing
				// only hides the panel, leaving the keyboard down.
				if (isShowFace) {
					isShowFace = false;
					iv_chat_face
							.setBackgroundResource(R.drawable.icon_chat_emoji_normal);
					rl_chat_more_face.setVisibility(View.GONE);
				} else {
					GlobalUtil.hideInput(ChatActivity.this);
					isShowFace = true;
					showFace();
					iv_chat_face
							.setBackgroundResource(R.drawable.icon_chat_emoji_checked);
					ll_chat_more_content.setVisibility(View.GONE);
				}
				break;
			case R.id.btn_chat_more:
				// Opening "more" closes the emoji panel, toggles the "more" panel and also hides
				// the @project picker.
				GlobalUtil.hideInput(ChatActivity.this);
				isShowFace = false;
				rl_chat_more_face.setVisibility(View.GONE);
				iv_chat_face
						.setBackgroundResource(R.drawable.icon_chat_emoji_normal);

				if (ll_chat_more_content.getVisibility() == View.VISIBLE) {
					ll_chat_more_content.setVisibility(View.GONE);
				} else {
					ll_chat_more_content.setVisibility(View.VISIBLE);
				}

				hideAtProjectList();
				break;
			case R.id.btn_chat_send:
				GlobalUtil.hideInput(ChatActivity.this);
				addReply();
				break;
			case R.id.ib_chat_atproject_search:
				hideFace();
				hideContentMore();
				queryProjects();
				break;
			case R.id.tv_chat_more_face_smile:
				// Each tab loads the asset folder named by its string resource and highlights that
				// tab.
				loadFace(getResources().getString(R.string.emoji_face));
				break;
			case R.id.tv_chat_more_face_flower:
				loadFace(getResources().getString(R.string.emoji_gesture));
				break;
			case R.id.tv_chat_more_face_bell:
				loadFace(getResources().getString(R.string.emoji_heart));
				break;
			case R.id.tv_chat_more_face_vehicle:
				loadFace(getResources().getString(R.string.emoji_people));
				break;
			case R.id.tv_chat_more_face_number:
				loadFace(getResources().getString(R.string.emoji_other));
				break;
			case R.id.rl_chat_more_camera:
				ll_chat_more_content.setVisibility(View.GONE);
				// A new uploadReply drops any earlier attachment. The MediaStore insert creates
				// the URI the camera writes the full image to; a failed insert or launch is
				// reported with a toast.
				uploadReply = new Reply();
				try {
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
					startActivityForResult(captrueIntent, ADDREPLY_CAMERA);
				} catch (Exception e) {
					Toast.makeText(this, "拍照功能不可用，请检查是否有SD卡", Toast.LENGTH_LONG)
							.show();
				}
				break;
			case R.id.rl_chat_more_picture:
				ll_chat_more_content.setVisibility(View.GONE);
				uploadReply = new Reply();
				Intent intent = new Intent();
				// Any app that can return image content may answer; the result comes back as
				// ADDREPLY_PICTURE.
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, ADDREPLY_PICTURE);
				break;
			case R.id.rl_chat_more_files:
				ll_chat_more_content.setVisibility(View.GONE);
				uploadReply = new Reply();
				// Dialog id 0 is built by onCreateDialog, which wires the chosen path into
				// uploadReply and starts the upload.
				showDialog(0);
				break;
			case R.id.rl_chat_more_download:
				ll_chat_more_content.setVisibility(View.GONE);
				uploadReply = new Reply();

				// filelisttype 1 opens the file list in a picking mode whose result arrives as
				// ADDREPLY_UPLOADFILE with an "xffile" extra.
				Intent intent1 = new Intent(ChatActivity.this,
						FileListActivity.class);
				intent1.putExtra("filelisttype", 1);
				startActivityForResult(intent1, ADDREPLY_UPLOADFILE);
				break;
			case R.id.rl_chat_more_at:
				ll_chat_more_content.setVisibility(View.GONE);
				at();
				break;
			case R.id.rl_chat_more_atproject:
				ll_chat_more_content.setVisibility(View.GONE);
				hideContentMore();
				loadAtProjects();
				break;
			// This menu item exists only in the popup shown for shares, so
			// teamDiscuss.getDatatype() is 0 here and delete removes the whole share.
			case R.id.ll_chat_menu_delete:
				if (pwMenu != null) {
					pwMenu.dismiss();
				}
				new AlertDialog.Builder(ChatActivity.this)
						.setTitle("提示")
						.setMessage("确定要删除分享吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										delete(teamDiscuss.getDatatype());
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
				break;
			}
		}
	}

	private void loadAtProjects() {
		et_chat_atproject_keywords.setText("");
		if (ll_chat_atproject_data.getVisibility() == View.VISIBLE) {
			ll_chat_atproject_data.setVisibility(View.GONE);
		} else {
			ll_chat_atproject_data.setVisibility(View.VISIBLE);

			if (projects.size() > 0) {
				ArrayList<String> projectNames = new ArrayList<String>();
				for (Project p : projects) {
					projectNames.add(p.getName());
				}
				adapterString = new ArrayAdapter<String>(ChatActivity.this,
						R.layout.item_atproject, projectNames);
				lv_chat_atproject.setAdapter(adapterString);
				lv_chat_atproject.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Project p = projects.get(position);
						loadProjectMembers(p.getId());

						hideAtProjectList();
					}
				});

				if (projectNames.size() > 6) {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lv_chat_atproject
							.getLayoutParams();
					int maxH = GlobalUtil.dip2px(ChatActivity.this,
							245);
					params.height = maxH;
					lv_chat_atproject.setLayoutParams(params);
				} else {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lv_chat_atproject
							.getLayoutParams();
					params.height = LayoutParams.WRAP_CONTENT;
					lv_chat_atproject.setLayoutParams(params);
				}
			} else {
				Toast.makeText(ChatActivity.this, "暂无项目", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	private void at() {
		Intent intent = new Intent(ChatActivity.this,
				FriendChooseActivity.class);
		// Multi-select with SHARE_AT; the chosen users come back as ADDREPLY_AT under the
		// "friends" extra.
		intent.putExtra("choosetype", FriendChooseActivity.CHOOSE_MULTI);
		intent.putExtra("operatetype", FriendChooseActivity.SHARE_AT);
		startActivityForResult(intent, ADDREPLY_AT);
	}

	private void queryProjects() {
		// An empty keyword stops the search with a toast. The progress dialog is indeterminate and
		// can be cancelled by the user.
		if (TextUtils.isEmpty(et_chat_atproject_keywords.getText())) {
			Toast.makeText(ChatActivity.this, "关键词为空", Toast.LENGTH_LONG).show();
		} else {
			progressDialog = ProgressDialog.show(ChatActivity.this, "",
					"正在查询项目...", true, true);
			new Project().getAtProjectList(et_chat_atproject_keywords.getText()
					.toString(), new RequestCallbackListener() {

				@Override
				public void callBack(Object obj) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					Bundle bundle = (Bundle) obj;
					if (bundle == null) {
						Toast.makeText(ChatActivity.this, "回调失败",
								Toast.LENGTH_LONG).show();
					} else {
						if (bundle.getBoolean("issuccess")) {
							// The search result replaces projectList. An empty result clears the
							// previous adapter's rows, so stale names from an earlier search are
							// not left selectable.
							projectList = (ArrayList<Project>) bundle
									.getSerializable("data");
							if (projectList == null || projectList.size() == 0) {
								Toast.makeText(ChatActivity.this, "没有查询到项目。",
										Toast.LENGTH_LONG).show();
								if (adapterString != null) {
									adapterString.clear();
									adapterString.notifyDataSetChanged();
								}
							} else {
								ArrayList<String> projectNames = new ArrayList<String>();
								for (Project p : projectList) {
									projectNames.add(p.getName());
								}
								adapterString = new ArrayAdapter<String>(
										ChatActivity.this,
										R.layout.item_atproject, projectNames);
								lv_chat_atproject.setAdapter(adapterString);
								lv_chat_atproject
										.setOnItemClickListener(new OnItemClickListener() {

											@Override
											public void onItemClick(
													AdapterView<?> parent,
													View view, int position,
													long id) {
												Project p = projectList
														.get(position);
												loadProjectMembers(p.getId());

												hideAtProjectList();
											}
										});

								if (projectNames.size() > 6) {
									LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lv_chat_atproject
											.getLayoutParams();
									int maxH = GlobalUtil
											.dip2px(
													ChatActivity.this,
													245);
									params.height = maxH;
									lv_chat_atproject.setLayoutParams(params);
								} else {
									LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lv_chat_atproject
											.getLayoutParams();
									params.height = LayoutParams.WRAP_CONTENT;
									lv_chat_atproject.setLayoutParams(params);
								}
							}
						} else {
							Toast.makeText(ChatActivity.this,
									bundle.getString("data"), Toast.LENGTH_LONG)
									.show();
						}
					}
				}
			});
		}
	}

	/**
	 * Fetches a project's members and inserts one mention token per member at the cursor, then
	 * moves the cursor after the inserted text.
	 */
	private void loadProjectMembers(UUID projectid) {
		progressDialog = ProgressDialog.show(ChatActivity.this, "",
				"正在加载项目成员...", true, true);
		new User().getProjectMembers(projectid, new RequestCallbackListener() {

			@Override
			public void callBack(Object obj) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(ChatActivity.this, "回调失败", Toast.LENGTH_LONG)
							.show();
				} else {
					if (bundle.getBoolean("issuccess")) {
						ArrayList<User> users = (ArrayList<User>) bundle
								.getSerializable("data");
						if (users == null || users.size() == 0) {
							Toast.makeText(ChatActivity.this, "该项目没有成员。",
									Toast.LENGTH_LONG).show();
						} else {
							StringBuffer members = new StringBuffer();

							for (User user : users) {
								// Members without a usable email are identified by phone. Example:
								// name "A", emailisuse 0, phone "123" gives "@[A:123] "; with a
								// used email the email replaces the phone.
								if (TextUtils.isEmpty(user.getEmail())
										|| user.getEmailisuse() == 0) {
									members.append(
											"@[" + user.getName() + ":"
													+ user.getPhonenum()
													+ "] ").toString();
								} else {
									members.append(
											"@["
													+ user.getName()
													+ ":"
													+ user.getEmail()
													+ "] ").toString();
								}
							}

							int start = et_chat_text.getSelectionStart();
							Editable editable = et_chat_text
									.getEditableText();
							editable.insert(start, members.toString());

							// 光标移到插入内容之后
							Selection.setSelection(et_chat_text
									.getEditableText(), start
									+ members.length(), start
									+ members.length());
						}
					} else {
						Toast.makeText(ChatActivity.this,
								bundle.getString("data"), Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		});
	}

	/**
	 * Opening the panel always starts on the default face tab.
	 */
	private void showFace() {
		if (rl_chat_more_face.getVisibility() == View.VISIBLE) {
			rl_chat_more_face.setVisibility(View.GONE);
		} else {
			rl_chat_more_face.setVisibility(View.VISIBLE);
			loadFace(getResources().getString(R.string.emoji_face));
		}
	}

	/**
	 * All five tabs go grey first; loadFace then gives only the selected tab the highlight color.
	 */
	private void initFaceType() {
		tv_chat_more_face_smile
				.setBackgroundColor(getResources().getColor(R.color.grey_other));
		tv_chat_more_face_flower
				.setBackgroundColor(getResources().getColor(R.color.grey_other));
		tv_chat_more_face_bell
				.setBackgroundColor(getResources().getColor(R.color.grey_other));
		tv_chat_more_face_vehicle
				.setBackgroundColor(getResources().getColor(R.color.grey_other));
		tv_chat_more_face_number
				.setBackgroundColor(getResources().getColor(R.color.grey_other));
	}

	private void loadFace(String type) {
		if (type != null) {
			try {
				initFaceType();

				ArrayList<String> faceNames = null;
				// Face files are listed from the assets folder "emoji/<type>". If listing fails,
				// the stack trace is printed and the grid keeps its old faces while the tabs stay
				// grey.
				String[] moodFiles = getResources().getAssets().list(
						"emoji/" + type);

				faceNames = FaceUtil.getFaceFiles(moodFiles,
						ChatActivity.this, type);

				if (type.equalsIgnoreCase(getResources().getString(
						R.string.emoji_face))) {
					tv_chat_more_face_smile.setBackgroundColor(getResources()
							.getColor(R.color.title_while));
				} else if (type.equalsIgnoreCase(getResources().getString(
						R.string.emoji_gesture))) {
					tv_chat_more_face_flower.setBackgroundColor(getResources()
							.getColor(R.color.title_while));
				} else if (type.equalsIgnoreCase(getResources().getString(
						R.string.emoji_heart))) {
					tv_chat_more_face_bell.setBackgroundColor(getResources()
							.getColor(R.color.title_while));
				} else if (type.equalsIgnoreCase(getResources().getString(
						R.string.emoji_people))) {
					tv_chat_more_face_vehicle.setBackgroundColor(getResources()
							.getColor(R.color.title_while));
				} else if (type.equalsIgnoreCase(getResources().getString(
						R.string.emoji_other))) {
					tv_chat_more_face_number.setBackgroundColor(getResources()
							.getColor(R.color.title_while));
				}

				// Tapping a face inserts the text the adapter supplies at the cursor; addReply
				// later passes the text through FaceUtil.parseFaceImage.
				faceListAdapter = new FaceListAdapter(ChatActivity.this,
						faceNames, type, new ICallbackListener() {

							@Override
							public void callback(String param) {
								int start = et_chat_text
										.getSelectionStart();
								Editable editable = et_chat_text
										.getEditableText();
								editable.insert(start, param);
							}
						});
				gv_chat_more_face.setAdapter(faceListAdapter);
				faceListAdapter.notifyDataSetChanged();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Receives results from getReplyFromDB. what 0 means nothing is stored locally: the list is
	 * reset to just the post, if any, and a full web load is started. what 1 inserts the stored
	 * replies after the post and scrolls to the last row.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				isrefresh = 1;
				replies.clear();
				if (tempReply != null) {
					replies.add(tempReply);
				}
				getReplyFromWeb();
				break;
			case 1:
				replies.addAll(listIndex, (ArrayList<Reply>) msg.obj);
				initAdapter();
				rlv_chat_list.setAdapter(adapter);
				rlv_chat_list.setSelection(replies.size() - 1);
				break;
			}
		}
	};

	private void getReplyFromDB() {
		try {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Message message = new Message();
					// Normal replies are read first and failed ones (second argument true) are
					// appended after them, so failed replies show at the end. The try block only
					// covers creating and starting the thread.
					ArrayList<Reply> tempRelies = new Reply(ChatActivity.this)
							.find(teamDiscuss.getPid(), false);
					ArrayList<Reply> tempErrorRelies = new Reply(
							ChatActivity.this).find(teamDiscuss.getPid(), true);
					ArrayList<Reply> replyList = new ArrayList<Reply>();
					if (tempRelies != null && tempRelies.size() > 0) {
						replyList.addAll(tempRelies);
					}
					if (tempErrorRelies != null && tempErrorRelies.size() > 0) {
						replyList.addAll(tempErrorRelies);
					}
					if (replyList.size() > 0) {
						message.obj = replyList;
						message.what = 1;
					} else {
						message.what = 0;
					}
					handler.sendMessage(message);
				}
			});
			thread.start();
		} catch (Exception e) {
			LogUtil.i(e.toString());
		}
	}

	private void getReplyFromWeb() {
		// Does nothing until the header exists. Otherwise it shows the list over the empty label
		// while the request runs.
		if (teamDiscuss != null) {
			rlv_chat_list.setVisibility(View.VISIBLE);
			tv_chat_list_nodata.setVisibility(View.GONE);
			updateAnimationStatus(View.VISIBLE);
			new Reply(ChatActivity.this).getReplyList(teamDiscuss.getPid(),
					isrefresh, lastreplytimeDate, listtype,
					new RequestCallbackListener() {

						@Override
						public void callBack(Object obj) {
							// The pull-to-refresh indicator is completed on every outcome,
							// including failures.
							rlv_chat_list.onRefreshComplete();
							updateAnimationStatus(View.GONE);

							Bundle bundle = (Bundle) obj;
							if (bundle == null) {
								Toast.makeText(ChatActivity.this, "回调失败",
										Toast.LENGTH_LONG).show();
							} else {
								if (bundle.getBoolean("issuccess")) {
									ArrayList<Reply> lists = (ArrayList<Reply>) bundle
											.getSerializable("data");
									if (lists == null) {
										Toast.makeText(ChatActivity.this, "无数据",
												Toast.LENGTH_LONG).show();
									} else {
										// Empty result with no post row: the toast depends on
										// whether the thread was ever replied to, and the empty
										// label replaces the list only if nothing is loaded at
										// all. With a post row, the adapter is rebuilt so the post
										// still shows.
										if (lists.size() == 0) {
											if (listIndex == 0) {
												if (teamDiscuss.getLasttime() == null) {
													Toast.makeText(
															ChatActivity.this,
															"暂无回复",
															Toast.LENGTH_LONG)
															.show();
												} else {
													Toast.makeText(
															ChatActivity.this,
															"无更多数据了",
															Toast.LENGTH_LONG)
															.show();
												}
												if (replies.size() == 0) {
													rlv_chat_list
															.setVisibility(View.GONE);
													tv_chat_list_nodata
															.setVisibility(View.VISIBLE);
												}
											} else {
												initAdapter();
												rlv_chat_list.setAdapter(adapter);
												if (isrefresh == 1) {
													if (replies.size() > 0) {
														rlv_chat_list
																.setSelection(replies
																		.size() - 1);
													}
												}
											}
										} else {
											// New replies go in after the post row. On a full
											// load, locally failed replies are appended after them
											// so unsent messages stay visible at the end.
											replies.addAll(listIndex, lists);

											if (isrefresh == 1) {
												ArrayList<Reply> tempErrorReply = new Reply(
														ChatActivity.this)
														.find(teamdiscussid,
																true);
												if (tempErrorReply != null
														&& tempErrorReply
																.size() > 0) {
													replies.addAll(tempErrorReply);
												}
											}

											initAdapter();
											rlv_chat_list.setAdapter(adapter);
											// Only a full load jumps to the last row.
											if (isrefresh == 1) {
												if (replies.size() > 0) {
													rlv_chat_list
															.setSelection(replies
																	.size() - 1);
												}
											}
										}
									}
								} else {
									checkErrorCode(bundle, ChatActivity.this);
								}
							}
						}
					});
		}
	}

	private void createReplyListPopWindow() {
		View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.layout_menu_reply, null);
		lv_reply_menu = (ListView) view.findViewById(R.id.lv_reply_menu);

		// The popup covers the whole display. A touch anywhere on its content dismisses it and is
		// consumed, and back dismisses it. The content view is made focusable so key events reach
		// the listener.
		final PopupWindow pw = new PopupWindow(view, getWindowManager()
				.getDefaultDisplay().getWidth(), getWindowManager()
				.getDefaultDisplay().getHeight());
		pw.setFocusable(true);
		pw.setOutsideTouchable(false);
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				pw.dismiss();
				return true;
			}
		});

		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				LogUtil.i("onKey");
				if (keyCode == KeyEvent.KEYCODE_BACK && pw != null) {
					pw.dismiss();
				}
				return false;
			}
		});

		createReplyMenuPopWindow(pw);
	}

	/**
	 * Rebuilt on each long press and bound to that press's popup.
	 */
	private OnItemClickListener itemReplyClickListener;

	private void createReplyMenuPopWindow(final PopupWindow pw) {
		String[] menus;
		// Delete is offered only for replies with dtype 0 written by the current user. Menu
		// positions are fixed: 0 reply, 1 copy, 2 delete.
		if (reply.getDtype() == 0
				&& User.getInstance().getId().equals(reply.getUid())) {
			menus = new String[] { "回复", "复制", "删除" };
		} else {
			menus = new String[] { "回复", "复制" };
		}
		itemReplyClickListener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				pw.dismiss();
				switch (position) {
				case 0:
					// Points the next reply at the pressed reply and shows its author's name from
					// the local user table in the hint; the name is skipped if the user is not
					// stored locally.
					parentid = reply.getPid();
					recevieid = reply.getUid();
					User tempUser = new User(ChatActivity.this).findOne(reply
							.getUid());
					if (tempUser != null
							&& !TextUtils.isEmpty(tempUser.getName())) {
						et_chat_text.setHint("回复 " + tempUser.getName());
					}
					break;
				case 1:
					// Uses the older android.text ClipboardManager, which takes plain text through
					// setText.
					ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					manager.setText(reply.getText());
					pw.dismiss();
					Toast.makeText(ChatActivity.this, "内容已复制。", Toast.LENGTH_LONG)
							.show();
					break;
				case 2:
					new AlertDialog.Builder(ChatActivity.this)
							.setTitle("提示")
							.setMessage("确定要删除吗？")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Status other than 0 (this file sets 1 while sending
											// and 2 on failure) is deleted from the failed-reply
											// store and removed from the lists without a server
											// call; status 0 goes through the server with
											// delete(2).
											if (reply.getStatus() != 0) {
												new Reply(ChatActivity.this)
														.delete(reply.getPid(),
																true);
												adapter.getList().remove(reply);
												adapter.notifyDataSetChanged();
												// Removes the last row with the same pid, scanning
												// from the end and stopping at the first match.
												for (int i = replies.size() - 1; i >= 0; i--) {
													if (replies.get(i).getPid()
															.equals(reply
																	.getPid())) {
														replies.remove(i);
														break;
													}
												}
											} else {
												delete(2);
											}
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
					break;
				}
			}
		};

		showReplyListMenu(menus, pw);
	}

	private void showReplyListMenu(String[] menus, PopupWindow pw) {
		ArrayAdapter<String> localArrayAdapter = new ArrayAdapter<String>(
				ChatActivity.this, R.layout.item_menu, menus);
		lv_reply_menu.setAdapter(localArrayAdapter);
		lv_reply_menu.setOnItemClickListener(itemReplyClickListener);
		pw.update();
		// Shown centered over the activity's root layout, rl_chat.
		pw.showAtLocation((View) findViewById(R.id.rl_chat), Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL, 0, 0);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The row is read through the list's own adapter rather than from replies, so the position
		// is resolved by the adapter the list actually holds. Returning true consumes the press so
		// no plain click follows.
		reply = (Reply) ((Adapter) parent.getAdapter()).getItem(position);
		createReplyListPopWindow();
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		reply = (Reply) ((Adapter) parent.getAdapter()).getItem(position);
		String s = "";
		// Only rows whose file type is jpg, jpeg, bmp, png or gif, in any case, start the download
		// service; rows with no type become "" and do nothing.
		if (reply.getFt() != null) {
			s = reply.getFt().toLowerCase(Locale.getDefault());
		}
		if (s.equals("jpg") || s.equals("jpeg") || s.equals("bmp")
				|| s.equals("png") || s.equals("gif")) {
			GlobalUtil.startDownloadFileService(ChatActivity.this,
					reply.getFid(), reply.getFn(), reply.getFt(),
					0, true);
		}
	}

	/**
	 * datatype 0 deletes the whole share by the thread's pid; any other value deletes the selected
	 * reply by its pid. Both go through Share.delete. The parameter hides the field of the same
	 * name.
	 */
	private void delete(final int datatype) {
		progressDialog = ProgressDialog.show(ChatActivity.this, "",
				"正在删除，请稍候...");

		Share tempShare = new Share();
		if (datatype == 0) {
			tempShare.setId(teamDiscuss.getPid());
		} else {
			tempShare.setId(reply.getPid());
		}

		tempShare.delete(new RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(ChatActivity.this, "回调失败", Toast.LENGTH_LONG)
							.show();
				} else {
					if (bundle.getBoolean("issuccess")) {
						// After a share is deleted, its local share, replies and thread rows are
						// removed, three screens get updatetype 3 with the id, and this screen
						// closes.
						if (datatype == 0) {
							new Share(ChatActivity.this).delete(teamDiscuss
									.getPid());
							new Reply(ChatActivity.this).deleteByThemeID(teamDiscuss
									.getPid());
							new TeamDiscuss(ChatActivity.this).delete(teamDiscuss
									.getPid());

							Intent tempIntent = new Intent();
							tempIntent.putExtra("updatetype", 3);
							tempIntent.putExtra("teamdiscussid", teamdiscussid);
							tempIntent
									.setAction(TeamDiscussListActivity.Action_UpdateTeamdiscussReceiver);
							sendBroadcast(tempIntent);

							Intent tempIntent1 = new Intent();
							tempIntent1.putExtra("updatetype", 3);
							tempIntent1.putExtra("teamdiscussid", teamdiscussid);
							tempIntent1
									.setAction(TeamDiscussOtherActivity.Action_UpdateTeamdiscussReceiver);
							sendBroadcast(tempIntent1);

							Intent tempIntent2 = new Intent();
							tempIntent2.putExtra("updatetype", 3);
							tempIntent2.putExtra("teamdiscussid", teamdiscussid);
							tempIntent2
									.setAction(TeamGroupDataActivity.Action_UpdateTeamdiscussReceiver);
							sendBroadcast(tempIntent2);

							finish();
						} else {
							// After a reply is deleted, it is removed from the normal store
							// (false) and from both lists, and the three screens get updatetype 4.
							new Reply(ChatActivity.this).delete(reply.getPid(), false);
							adapter.getList().remove(reply);
							adapter.notifyDataSetChanged();
							for (int i = replies.size() - 1; i >= 0; i--) {
								if (replies.get(i).getPid()
										.equals(reply.getPid())) {
									replies.remove(i);
									break;
								}
							}

							Intent tempIntent = new Intent();
							tempIntent.putExtra("updatetype", 4);
							tempIntent.putExtra("teamdiscussid", teamdiscussid);
							tempIntent
									.setAction(TeamDiscussListActivity.Action_UpdateTeamdiscussReceiver);
							sendBroadcast(tempIntent);

							Intent tempIntent1 = new Intent();
							tempIntent1.putExtra("updatetype", 4);
							tempIntent1.putExtra("teamdiscussid", teamdiscussid);
							tempIntent1
									.setAction(TeamDiscussOtherActivity.Action_UpdateTeamdiscussReceiver);
							sendBroadcast(tempIntent1);

							Intent tempIntent2 = new Intent();
							tempIntent2.putExtra("updatetype", 4);
							tempIntent2.putExtra("teamdiscussid", teamdiscussid);
							tempIntent2
									.setAction(TeamGroupDataActivity.Action_UpdateTeamdiscussReceiver);
							sendBroadcast(tempIntent2);
						}
					} else {
						checkErrorCode(bundle, ChatActivity.this);
					}
				}
			}
		});
	}

	private void addReply() {
		addReply(null);
	}

	/**
	 * A null argument builds, validates and appends a new reply from the text box. A non-null
	 * argument is a resend: the existing row is reused as-is, skipping validation and the append
	 * because it is already in replies.
	 */
	private void addReply(Reply reply) {
		saveReply = reply;
		if (saveReply == null) {
			saveReply = new Reply(this);
			saveReply.setPid(UUID.randomUUID());
			saveReply.setThemeid(teamdiscussid);
			saveReply.setTime(new Date());
			saveReply.setUid(User.getInstance().getId());
			saveReply.setTuid(recevieid);
			saveReply.setDtype(0);

			// Quoting rule: the thread's content is quoted unless a reply was selected, parentid
			// still points at it, and parentid is not the thread. Example: in a task, choosing
			// "reply" on r5 sets parentid to r5's pid, so ptext is r5's text and ptype is 2;
			// events and shares use 3.
			if (this.reply == null || !this.reply.getPid().equals(parentid)
					|| parentid.equals(teamDiscuss.getPid())) {
				saveReply.setPtext(teamDiscuss.getContent());
				saveReply.setPtype(teamDiscuss.getDatatype());
				saveReply.setPatuids(teamDiscuss.getAtuserid());
			} else {
				saveReply.setPtext(this.reply.getText());
				saveReply
						.setPtype(teamDiscuss.getDatatype() == 1 ? 2 : 3);
				saveReply.setPatuids(this.reply.getAtuids());
			}

			saveReply.setStatus(1);
			saveReply.setparentid(parentid);
			saveReply.setText(et_chat_text.getEditableText().toString());
			saveReply.setText(FaceUtil.parseFaceImage(saveReply.getText(),
					ChatActivity.this));

			// A non-empty validation message aborts before any UI change, so the typed text stays
			// in the box.
			String validateResult = saveReply.validateReplyFileds();
			if (!TextUtils.isEmpty(validateResult)) {
				Toast.makeText(this, validateResult, Toast.LENGTH_LONG).show();
				return;
			}

			// Send stays disabled until the add callback runs, which re-enables it on every
			// outcome.
			btn_chat_send.setEnabled(false);
			btn_chat_send.setBackgroundColor(getResources().getColor(
					R.color.grey_border));
			// Clearing the box fires the TextWatcher, which resets parentid and recevieid to the
			// thread. saveReply has already copied the earlier target, so only the next reply is
			// affected.
			et_chat_text.setText("");

			// Copies whatever file fields uploadReply holds; after an upload these are the
			// uploaded file's, and the upload callback clears them right after this call.
			saveReply.setFid(uploadReply.getFid());
			saveReply.setFn(uploadReply.getFn());
			saveReply.setFs(uploadReply.getFs());
			saveReply.setFt(uploadReply.getFt());

			// The new reply is shown at the end with status 1 before the server answers.
			replies.add(saveReply);
		}

		initAdapter();
		rlv_chat_list.setAdapter(adapter);
		rlv_chat_list.setSelection(replies.size());

		tv_chat_list_nodata.setVisibility(View.GONE);
		rlv_chat_list.setVisibility(View.VISIBLE);

		saveReply.add(teamdiscussid, teamDiscuss.getLasttime(),
				new RequestCallbackListener() {

					@Override
					public void callBack(Object obj) {
						// The hint returns to the default text, undoing a "reply to" hint set from
						// the menu.
						et_chat_text.setHint(getResources().getString(
								R.string.hint_reply));
						GlobalUtil.hideInput(ChatActivity.this);
						btn_chat_send.setEnabled(true);
						btn_chat_send
								.setBackgroundResource(R.drawable.chat_send_btn_selector);
						Bundle bundle = (Bundle) obj;
						if (bundle == null) {
							// With no response, the sent reply is marked failed and kept in the
							// failed-reply store.
							saveReply.setStatus(2);
							// The existence check keeps one stored copy even when a resend fails
							// again.
							if (!new Reply(ChatActivity.this).isExist(
									saveReply.getPid(), true)) {
								new Reply(ChatActivity.this).add(saveReply, true);
							}
							initAdapter();
							rlv_chat_list.setAdapter(adapter);
							rlv_chat_list.setSelection(replies.size());
							Toast.makeText(ChatActivity.this, "回调失败",
									Toast.LENGTH_LONG).show();
						} else {
							if (bundle.getBoolean("issuccess")) {
								// "pid" echoes the sent reply's id. Its failed-store copy is
								// deleted because a successful resend is no longer failed.
								UUID tempPid = (UUID) bundle
										.getSerializable("pid");
								new Reply(ChatActivity.this).delete(tempPid,
										true);
								ArrayList<Reply> tempReplies = (ArrayList<Reply>) bundle
										.getSerializable("data");
								// The optimistic row is replaced by the server's list. Example:
								// loaded pids {A, B, S}, server returns [S, C]; S is removed,
								// leaving {A, B}, then S and C are appended. Rows with a null UUID
								// pid are skipped.
								if (tempReplies != null
										&& tempReplies.size() != 0) {
									for (int i = replies.size() - 1; i >= 0; i--) {
										Reply tempR = replies.get(i);
										if (tempR != null
												&& !GlobalUtil
														.isUUIDNull(tempR
																.getPid())
												&& !GlobalUtil
														.isUUIDNull(tempPid)
												&& tempR.getPid().equals(
														tempPid)) {
											replies.remove(i);
											break;
										}
									}

									HashSet<UUID> replyids = new HashSet<UUID>();

									for (Reply tempR : replies) {
										if (!GlobalUtil.isUUIDNull(tempR
												.getPid())
												&& !replyids.contains(tempR
														.getPid())) {
											replyids.add(tempR.getPid());
										}
									}
									for (Reply tempR : tempReplies) {
										if (!GlobalUtil.isUUIDNull(tempR
												.getPid())
												&& !replyids.contains(tempR
														.getPid())) {
											replies.add(tempR);
										}
									}
									// Every returned reply goes to the normal store (false),
									// including ones that were already on screen.
									for (Reply r : tempReplies) {
										new Reply(ChatActivity.this).add(r,
												false);
									}

									initAdapter();
									rlv_chat_list.setAdapter(adapter);
									rlv_chat_list.setSelection(replies.size());

									// The last row becomes the thread's latest-reply summary; the
									// reply text is rendered with a map of all locally stored
									// users by id.
									Reply lastReply = replies
											.get(replies.size() - 1);
									teamDiscuss.setLasttime(lastReply.getTime());
									teamDiscuss.setReplyid(lastReply.getPid());
									teamDiscuss.setReplyatuserid(lastReply
											.getAtuids());
									ArrayList<User> userList = new User(
											ChatActivity.this)
											.findAll();
									HashMap<UUID, User> userMap = new HashMap<UUID, User>();
									for (User user : userList) {
										userMap.put(user.getId(), user);
									}
									teamDiscuss
											.setReplycontent(GlobalUtil
													.getTeamDiscussContent(
															ChatActivity.this,
															lastReply.getText(),
															lastReply.getAtuids(),
															userMap));
									teamDiscuss.setReplyuserid(lastReply
											.getUid());
									teamDiscuss.setLastbrowsetime(lastReply
											.getTime());

									// The thread row is updated if it exists locally and inserted
									// otherwise.
									if (new TeamDiscuss(ChatActivity.this)
											.isExist(teamdiscussid)) {
										new TeamDiscuss(ChatActivity.this)
												.updateLastReply(teamDiscuss
														.getPid(), lastReply);
									} else {
										new TeamDiscuss(ChatActivity.this)
												.add(teamDiscuss);
									}

									// The source table's "lasttime" gets the last reply's time in
									// seconds, using the same division by 1000 as lastbrowsetime.
									switch (datatype) {
									case 0:
										new Share(ChatActivity.this)
												.updateByField(
														teamdiscussid,
														"lasttime",
														String.valueOf(lastReply
																.getTime()
																.getTime() / 1000));
										break;
									case 1:
										new Task(ChatActivity.this)
												.updateByField(
														teamdiscussid,
														"lasttime",
														String.valueOf(lastReply
																.getTime()
																.getTime() / 1000));
										break;
									case 4:
										new Event(ChatActivity.this)
												.updateByField(
														teamdiscussid,
														"lasttime",
														String.valueOf(lastReply
																.getTime()
																.getTime() / 1000));
										break;
									}
								} else {
									// A success with no reply data reloads the thread from the web
									// instead.
									getReplyFromWeb();
								}

								// updatetype 2 goes to three screens; the list and
								// other-discussion screens also get the updated TeamDiscuss, the
								// group screen does not.
								Intent tempIntent = new Intent();
								tempIntent.putExtra("updatetype", 2);
								tempIntent
										.setAction(TeamDiscussListActivity.Action_UpdateTeamdiscussReceiver);
								tempIntent
										.putExtra("teamdiscuss", teamDiscuss);
								sendBroadcast(tempIntent);

								Intent tempIntent1 = new Intent();
								tempIntent1.putExtra("updatetype", 2);
								tempIntent1
										.setAction(TeamGroupDataActivity.Action_UpdateTeamdiscussReceiver);
								sendBroadcast(tempIntent1);

								Intent tempIntent2 = new Intent();
								tempIntent2.putExtra("updatetype", 2);
								tempIntent2.putExtra("teamdiscuss", teamDiscuss);
								tempIntent2
										.setAction(TeamDiscussOtherActivity.Action_UpdateTeamdiscussReceiver);
								sendBroadcast(tempIntent2);
							} else {
								// On failure the reply is stored as failed once, and the matching
								// row is set to status 2 at the same index in replies and in the
								// adapter's list.
								if (!new Reply(ChatActivity.this).isExist(
										saveReply.getPid(), true)) {
									new Reply(ChatActivity.this).add(
											saveReply, true);
								}
								for (int i = replies.size() - 1; i >= 0; i--) {
									if (replies.get(i).getPid()
											.equals(saveReply.getPid())) {
										replies.get(i).setStatus(2);
										adapter.getList().get(i)
												.setStatus(2);
										adapter.notifyDataSetChanged();
										break;
									}
								}
								checkErrorCode(bundle, ChatActivity.this);
							}
						}
					}
				});
	}

	/**
	 * A new adapter over the shared replies list; callers attach it with setAdapter each time
	 * rather than notifying the old one.
	 */
	private void initAdapter() {
		adapter = new ReplyListAdapter(ChatActivity.this, replies,
				addAtListioner, resendListioner);
	}

	private ReplyListAdapter.IAddAtListioner addAtListioner = new ReplyListAdapter.IAddAtListioner() {

		@Override
		public void addAt(String atUser) {
			// Mention text handed up by a row is appended at the end of the box and the cursor is
			// moved after it.
			et_chat_text.append(atUser);
			et_chat_text.setSelection(et_chat_text.getText().length());
		}
	};

	private ReplyListAdapter.IResendListioner resendListioner = new ReplyListAdapter.IResendListioner() {

		@Override
		public void resend(Reply reply) {
			// A resent reply goes back to status 1 (sending) and through addReply with the
			// existing object.
			reply.setStatus(1);
			addReply(reply);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reset on every result so only an image-processing result can set the rotation and source
		// flags for the upload.
		isSource = false;
		degree = 0;
		switch (requestCode) {
		case ADDREPLY_AT:
			// Closing the chooser without a result returns early and clears the '@' flag here.
			if (data != null) {
				ArrayList<User> tempUsers = (ArrayList<User>) data
						.getSerializableExtra("friends");
				addAt(tempUsers);
			} else {
				isAtFromInput = false;
				return;
			}
			break;
		case ADDREPLY_UPLOADFILE:
			if (data != null) {
				// A picked file fills uploadReply with its path, a new file id, its name and its
				// extension, and uploads at once without image processing.
				XFFile xfFile = (XFFile) data.getSerializableExtra("xffile");
				if (xfFile != null) {
					uploadReply.setFp(xfFile.getFile().getPath());
					uploadReply.setFid(UUID.randomUUID());
					uploadReply.setFn(xfFile.getFile().getName());
					uploadReply.setFt(FileUtil.getFileExtention(xfFile
							.getFile().getName()));
					uploadTempFile();
				}
			} else {
				return;
			}
			break;
		case ADDREPLY_CAMERA:
			// Any result other than cancel is treated as a captured photo; the file path is read
			// from the DATA column of imageUri. Cancel deletes the empty MediaStore entry created
			// before launch.
			if (resultCode != RESULT_CANCELED) {
				String path = "";
				try {
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(imageUri, proj, null, null,
							null);
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					path = cursor.getString(column_index);
					preProcess(path);
				} catch (Exception e) {
					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG)
							.show();
				}
			} else {
				if (imageUri != null) {
					getContentResolver().delete(imageUri, null, null);
				}
				return;
			}
			break;
		case ADDREPLY_PICTURE:
			if (data != null) {
				// The gallery URI is resolved to a file path through the same DATA column and sent
				// to the processing screen.
				Uri originalUri = data.getData();
				try {
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(originalUri, proj, null, null,
							null);
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					String path = cursor.getString(column_index);

					preProcess(path);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG)
							.show();
				}
			} else {
				return;
			}
			break;
		case ADDREPLY_PROCESSIMAGE:
			if (data != null) {
				// The processing screen returns the file path plus "issource" and "degree", which
				// are forwarded to the upload.
				String path = data.getStringExtra("path");
				isSource = data.getBooleanExtra("issource", false);
				degree = data.getIntExtra("degree", 0);
				UUID fid = UUID.randomUUID();
				File file = new File(path);
				String filename = file.getName();
				String extName = FileUtil.getFileExtention(filename);
				uploadReply.setFid(fid);
				uploadReply.setFp(path);
				uploadReply.setFn(filename);
				uploadReply.setFt(extName);

				// Read from the live configuration; a landscape value is also kept through
				// onSaveInstanceState.
				orientation = this.getResources().getConfiguration().orientation;
				// In landscape the upload is deferred. The following onResume() starts it.
				if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
					uploadTempFile();
				}
			}
			break;
		}
		// Clears the typed-'@' flag after handled results; early returns skip this line.
		isAtFromInput = false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Android's managed dialogs build each id only once, so this callback stays attached for
		// later showDialog(0) calls; each chosen path refills uploadReply and starts an upload.
		Dialog dialog = OpenFileDialog.createDialog(id, this, "打开文件",
				new OpenFileDialog.CallbackBundle() {
					@Override
					public void callback(Bundle bundle) {
						String filepath = bundle.getString("path");
						File file = new File(filepath);
						uploadReply.setFp(filepath);
						uploadReply.setFid(UUID.randomUUID());
						uploadReply.setFn(file.getName());
						uploadReply.setFt(FileUtil.getFileExtention(file
								.getName()));
						uploadTempFile();
					}
				}, null);
		return dialog;
	}

	private void uploadTempFile() {
		Toast.makeText(this, "开始上传", Toast.LENGTH_LONG).show();
		// Sends the file id, local path, the source flag and rotation from the processing screen.
		new TeamDiscuss().uploadTempFile(ChatActivity.this,
				uploadReply.getFid(), uploadReply.getFp(), isSource, degree,
				new RequestCallbackListener() {

					@Override
					public void callBack(Object obj) {
						Bundle bundle = (Bundle) obj;
						// Without a response every attachment field, path included, is cleared so
						// the next reply carries no attachment.
						if (bundle == null) {
							uploadReply.setFid(null);
							uploadReply.setFn("");
							uploadReply.setFt("");
							uploadReply.setFs("");
							uploadReply.setFp("");
							Toast.makeText(ChatActivity.this, "回调失败",
									Toast.LENGTH_LONG).show();
						} else {
							if (bundle.getBoolean("issuccess")) {
								// A successful upload sends a reply at once with fixed text and
								// the uploaded file. The file id, name, size and type are then
								// cleared so the next text reply carries no attachment.
								et_chat_text.setText("分享了一个文件");
								// "data" on success holds the size string stored as fs for the
								// reply.
								uploadReply.setFs(bundle.getString("data"));

								addReply();
								uploadReply.setFid(null);
								uploadReply.setFn("");
								uploadReply.setFs("");
								uploadReply.setFt("");
							} else {
								uploadReply.setFid(null);
								uploadReply.setFn("");
								uploadReply.setFt("");
								uploadReply.setFs("");
								uploadReply.setFp("");

								checkErrorCode(bundle, ChatActivity.this);
							}
						}
					}

				});
	}

	/**
	 * The processing screen receives the original path and isPicture; its result arrives as
	 * ADDREPLY_PROCESSIMAGE.
	 */
	private void preProcess(String path) {
		Intent intent = new Intent(ChatActivity.this,
				UploadImageActivity.class);
		intent.putExtra("path", path);
		intent.putExtra("ispicture", isPicture);
		startActivityForResult(intent, ADDREPLY_PROCESSIMAGE);
	}

	private void addAt(ArrayList<User> atUsers) {
		if (atUsers != null && atUsers.size() != 0) {
			StringBuffer sBuffer = new StringBuffer();
			for (User user : atUsers) {
				// Same token format as project mentions: phone when there is no usable email,
				// otherwise email.
				if (TextUtils.isEmpty(user.getEmail())
						|| user.getEmailisuse() == 0) {
					sBuffer.append("@[").append(user.getName()).append(":")
							.append(user.getPhonenum()).append("] ");
				} else {
					sBuffer.append("@[").append(user.getName()).append(":")
							.append(user.getEmail()).append("] ");
				}
			}
			// When '@' was typed, the last character is dropped first, on the assumption that it
			// is still that '@'. setText fires the TextWatcher, but the length shrank, so the
			// chooser does not reopen.
			if (isAtFromInput) {
				String str = et_chat_text.getText().toString();
				if (str.length() > 0) {
					str = str.substring(0, str.length() - 1);
					et_chat_text.setText(str);
				}
			}
			et_chat_text.append(sBuffer.toString());
			et_chat_text.setSelection(et_chat_text.getText().length());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keys match the ones read back in getIntentInfo.
		outState.putParcelable("imageUri", imageUri);
		outState.putInt("orientation", orientation);
		super.onSaveInstanceState(outState);
	}

	private void exit() {
		// Text that is only whitespace counts as empty, so the activity closes without asking.
		if (!TextUtils.isEmpty(et_chat_text.getText().toString().trim())) {
			new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("数据未保存，确定要退出编辑吗？")
					.setPositiveButton("退出", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							GlobalUtil.hideInput(ChatActivity.this, et_chat_text);
							finish();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		} else {
			GlobalUtil.hideInput(ChatActivity.this, et_chat_text);
			finish();
		}
	}

	@Override
	protected void onResume() {
		// 横屏下处理完图片，在下一次onResume时上传
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Resetting to portrait first makes the deferred upload run only once.
			orientation = Configuration.ORIENTATION_PORTRAIT;
			uploadTempFile();
		}
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through exit's unsaved-text check; the method returns false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// Unregisters the three receivers registered in getIntentInfo.
		unregisterReceiver(updateReceiver);
		unregisterReceiver(finishReceiver);
		unregisterReceiver(fileDownloadStatusReceiver);
		super.onDestroy();
	}

	private void getAddSharePopWindow(View view) {
		if (pwMenu == null) {
			initAddSharePopWindow();
		}
		// Shown as a drop-down anchored under the settings icon.
		pwMenu.showAsDropDown(view, 0, 0);
	}

	private void initAddSharePopWindow() {
		View view = View.inflate(ChatActivity.this, R.layout.layout_chat_menu,
				null);
		ll_chat_menu_delete = (LinearLayout) view
				.findViewById(R.id.ll_chat_menu_delete);
		// The delete item is routed to onClick, which handles ll_chat_menu_delete.
		ll_chat_menu_delete.setOnClickListener(this);
		pwMenu = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		// A background drawable together with outside-touchable lets taps outside the popup
		// dismiss it.
		pwMenu.setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		pwMenu.setOutsideTouchable(true);
	}

	private void updateAnimationStatus(int status) {
		// GONE hides the icon and stops the animation; any other value shows it and starts the
		// animation.
		if (status == View.GONE) {
			iv_chat_loading.setVisibility(View.GONE);
			iv_chat_loading.clearAnimation();
		} else {
			iv_chat_loading.setVisibility(View.VISIBLE);
			iv_chat_loading.startAnimation(animation);
		}
	}

	class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String text = intent.getStringExtra("text");
				// updatetype 0 retitles and recomputes the title width; 1 reloads from the web
				// keeping the share post; 2 reloads from the database keeping the post. A missing
				// type (-1) or any other value is ignored.
				int updatetype = intent.getIntExtra("updatetype", -1);
				switch (updatetype) {
				case 0:
					tv_chat_title.setText(text);
					if (teamDiscuss.getIspublic()) {
						int maxW = screenWidth
								- GlobalUtil
										.dip2px(ChatActivity.this, 120 + 15.5f);
						setTitleWidth(maxW);
					} else {
						int maxW = screenWidth
								- GlobalUtil
										.dip2px(ChatActivity.this, 120 + 3);
						setTitleWidth(maxW);
					}
					break;
				case 1:
					isrefresh = 1;
					replies.clear();
					if (tempReply != null) {
						replies.add(tempReply);
					}
					getReplyFromWeb();
					break;
				case 2:
					replies.clear();
					if (tempReply != null) {
						replies.add(tempReply);
					}
					getReplyFromDB();
					break;
				}
			}
		}
	}

	class FinishReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast with this action closes the screen, whatever its extras.
			finish();
		}
	}

	class FileDownloadStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Rows are redrawn so the adapter can show new download state; broadcasts that arrive
			// before the first adapter exists are ignored.
			if (adapter != null) {
				LogUtil.i("FileDownloadStatusReceiver");
				adapter.notifyDataSetChanged();
			}
		}
	}
}
