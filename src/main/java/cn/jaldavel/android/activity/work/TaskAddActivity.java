/*
 * Runs the screen that composes and publishes a new task. fillDatas builds a Task with default
 * times and an admin, and each control in onClick(View) writes into that Task while showing the
 * choice in a label. The date pickers share one dialog, and the field it fills is kept in type.
 * Attachments come from the camera, the gallery, a file dialog or a file list, may pass through an
 * image-processing screen, and are uploaded as a temporary file before the task is saved. Joiners
 * are kept in the task as a comma-prefixed id string that several methods parse and rewrite.
 * saveTask sends the Task, stores the returned task with a discussion entry and a start reply
 * locally, then broadcasts an update.
 */
package cn.jaldavel.android.activity.work;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.JoinerListAdapter;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.common.MainActivity;
import cn.jaldavel.android.activity.friend.FriendChooseActivity;
import cn.jaldavel.android.activity.friend.TeamGroupDataActivity;
import cn.jaldavel.android.activity.me.FileListActivity;
import cn.jaldavel.android.activity.view.RepeatTypePopWindow;
import cn.jaldavel.android.activity.view.UploadFilePopWindow;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.Project;
import cn.jaldavel.android.model.RemindInfo;
import cn.jaldavel.android.model.RepeatType;
import cn.jaldavel.android.model.Reply;
import cn.jaldavel.android.model.Task;
import cn.jaldavel.android.model.Team;
import cn.jaldavel.android.model.TeamDiscuss;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.model.XFFile;
import cn.jaldavel.android.util.FileOperateAction;
import cn.jaldavel.android.util.FileType;
import cn.jaldavel.android.util.FileUtil;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.util.OpenFileDialog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Acts as the click listener for its own views, for the repeat-type popup and for the date
 * dialog's buttons. The two onClick overloads are told apart by their parameter types.
 */
public class TaskAddActivity extends BaseBackActivity implements DialogInterface.OnClickListener, DatePicker.OnDateChangedListener {
	/**
	 * Projects and teams read from local storage in getIntentInfo. loadPublicSetting turns each
	 * one into a radio button.
	 */
	private  ArrayList<Project> projects = new ArrayList<Project>();
	private  ArrayList<Team> teams = new ArrayList<Team>();
	private ImageButton ib_add_task_back;
	private TextView tv_add_task_title;
	private TextView tv_add_task_release;
	private EditText et_add_task_taskname;
	private LinearLayout ll_add_task_start;
	private TextView tv_add_task_start;
	private LinearLayout ll_add_task_end;
	private TextView tv_add_task_end;
	private TextView tv_add_task_admin;
	private TextView tv_add_task_addadmin;
	private TextView tv_add_task_addjoiner;
	private TextView tv_add_task_joiner;
	/**
	 * User passed in the launching intent. When present, it becomes the task admin (tuid) instead
	 * of the signed-in user.
	 */
	private User user;
	private EditText et_add_task_des;
	private TextView tv_add_task_descount;
	private LinearLayout ll_add_task_attachment;
	private LinearLayout ll_add_task_attachment_info;
	private TextView tv_add_task_attachment_name;
	private ImageButton ib_add_task_delete_attachment;
	private ImageView iv_add_task_delete_notify;
	private LinearLayout ll_add_task_notify;
	private TextView tv_add_task_notify;
	private TextView tv_add_task_public_setting;
	private LinearLayout ll_add_task_public_setting;
	private RadioButton rb_add_task_private;
	private RadioButton rb_add_task_public;
	private LinearLayout ll_add_task_project;
	private RadioGroup rg_add_task_project;
	private LinearLayout ll_add_task_team;
	private RadioGroup rg_add_task_team;
	private LinearLayout ll_add_task_ispublic;
	private RelativeLayout rl_add_task_teamgroup_member;
	private ImageView iv_add_task_teamgroup_member;
	/**
	 * Project or team the screen was opened from. Either one fixes the task's group (gt 0 for a
	 * project, 1 for a team) and narrows the privacy choice.
	 */
	private Project project;
	private Team team;
	private TextView tv_add_task_teamgroup_name;
	private RelativeLayout rl_add_task_cleartext;
	private RelativeLayout rl_add_task_isrepeat;
	private ImageView iv_add_task_isrepeat;
	private LinearLayout ll_add_task_repeatsetting;
	private LinearLayout ll_add_task_repeattype;
	private TextView tv_add_task_repeattype;
	private LinearLayout ll_add_task_repeattime;
	private TextView tv_add_task_repeattime;
	/**
	 * State of the repeat checkbox. Turning it off also resets the repeat type to No.
	 */
	private boolean isRepeat = false;
	/**
	 * The task being composed. Every control writes into it directly, saveTask sends it as it
	 * stands, and onSaveInstanceState saves it.
	 */
	private Task task;
	RepeatTypePopWindow repeatTypePopWindow;
	/**
	 * Request codes for onActivityResult. The admin and joiner choosers use the literal codes 6
	 * and 7 instead.
	 */
	private static final int ADDTASK_UPLOADFILE = 34;
	private static final int ADDTASK_CAMERA = 35;
	private static final int ADDTASK_PICTURE = 36;
	private static final int ADDTASK_PROCESSIMAGE = 37;
	/**
	 * Which field the shared date dialog fills: 1 start, 2 end, 3 reminder, 4 repeat end.
	 * showDatePick sets it and onClick(DialogInterface, int) reads it.
	 */
	private int type = 0;
	/**
	 * One formatter shared by every parse in this class. Each caller reapplies the "yyyy-MM-dd
	 * HH:mm:ss" pattern before parsing.
	 */
	private SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
	AlertDialog.Builder builder;
	View pickView;
	private DatePicker datePicker;
	private TextView tv_datepicker_title;
	private TimePicker timePicker;
	private TextView tvTimePickerTitle;
	/**
	 * Set once the privacy panel has built its radio buttons, so reopening the panel does not add
	 * them a second time.
	 */
	private boolean isLoadTeamGroup = false;
	/**
	 * Toggle state of the group-members checkbox, flipped by addFriends.
	 */
	private boolean isCheckTeamGroupMember = false;
	private UploadFilePopWindow uploadFilePopWindow;
	/**
	 * Orientation recorded when a processed image came back. Landscape means the upload waits for
	 * onResume.
	 */
	private int orientation =  Configuration.ORIENTATION_PORTRAIT;
	private boolean isPicture = false;
	/**
	 * Image options returned by the image-processing screen and passed to uploadTempFile.
	 * onActivityResult resets them to false and 0 on every result.
	 */
	private boolean isSource = false;
	private int degree = 0;
	/**
	 * MediaStore row the camera writes into. It is kept in saved state so it survives the activity
	 * being recreated while the camera is open.
	 */
	Uri imageUri;
	/**
	 * Default start and end labels, compared in exit to decide whether the times were changed.
	 */
	private String initStart = "";
	private String initEnd = "";
	private ListView lv_joiners;
	/**
	 * Joiner list popup. initJoinerPopupWindow builds a new one on each showMenu call.
	 */
	protected PopupWindow dropDownContainer;
	
	
	/**
	 * Handles the four choices of the attachment popup. The popup is dismissed first, whichever
	 * item was tapped.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		public void onClick(View v) {
			uploadFilePopWindow.dismiss();
			switch (v.getId()) {

			case R.id.rl_pw_menu_camera: {
				try {
					String fileName = "new-photo-name.jpg";
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, fileName);
					values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
					// Inserts an empty MediaStore image row first so the camera has a content Uri
					// to write into. onActivityResult reads that Uri back, or deletes the row when
					// the capture is cancelled.
					imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					Intent captrueIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					captrueIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(captrueIntent, ADDTASK_CAMERA);
				}
				catch (Exception e) {
					// Any failure here, such as having no external storage to insert into, shows a
					// toast and the camera is not started.
					Toast.makeText(TaskAddActivity.this, "拍照功能不可用，请检查是否有SD卡", Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.rl_pw_menu_picture: {
				// The gallery result arrives under ADDTASK_PICTURE, where the chosen image is
				// resolved to a path and sent for preprocessing.
				Intent intent = new Intent();
				/* 开启Pictures画面Type设定为image */
				intent.setType("image/*");
				/* 使用Intent.ACTION_GET_CONTENT这个Action */
				intent.setAction(Intent.ACTION_GET_CONTENT);
				/* 取得相片后返回本画面 */
				startActivityForResult(intent, ADDTASK_PICTURE);
				break;
			}
			case R.id.rl_pw_menu_files:
				// Opens the file browser built by onCreateDialog. Its callback fills the file
				// fields and starts the upload.
				showDialog(0);
				break;
			case R.id.rl_pw_menu_download:
				Intent intent = new Intent(TaskAddActivity.this,FileListActivity.class);
				// The file list returns its choice as an XFFile under "xffile", handled under
				// ADDTASK_UPLOADFILE.
				intent.putExtra("filelisttype", 1);
				startActivityForResult(intent, ADDTASK_UPLOADFILE);
				break;

			}
		}

	};

	@Override
	protected int getContentViewID() {
		return R.layout.activity_add_task;
	}

	@Override
	protected void initView() {
		ib_add_task_back = (ImageButton) findViewById(R.id.ib_add_task_back);
		tv_add_task_title = (TextView) findViewById(R.id.tv_add_task_title);
		tv_add_task_release = (TextView) findViewById(R.id.tv_add_task_release);
		et_add_task_taskname = (EditText) findViewById(R.id.et_add_task_taskname);
		ll_add_task_start = (LinearLayout) findViewById(R.id.ll_add_task_start);
		tv_add_task_start = (TextView) findViewById(R.id.tv_add_task_start);
		ll_add_task_end = (LinearLayout) findViewById(R.id.ll_add_task_end);
		tv_add_task_end = (TextView) findViewById(R.id.tv_add_task_end);
		tv_add_task_admin = (TextView) findViewById(R.id.tv_add_task_admin);
		tv_add_task_addadmin = (TextView) findViewById(R.id.tv_add_task_addadmin);
		tv_add_task_addjoiner = (TextView) findViewById(R.id.tv_add_task_addjoiner);
		tv_add_task_joiner = (TextView) findViewById(R.id.tv_add_task_joiner);
		et_add_task_des = (EditText) findViewById(R.id.et_add_task_des);
		tv_add_task_descount = (TextView) findViewById(R.id.tv_add_task_descount);
		ll_add_task_attachment = (LinearLayout) findViewById(R.id.ll_add_task_attachment);
		ll_add_task_attachment_info = (LinearLayout) findViewById(R.id.ll_add_task_attachment_info);
		tv_add_task_attachment_name = (TextView) findViewById(R.id.tv_add_task_attachment_name);
		ib_add_task_delete_attachment = (ImageButton) findViewById(R.id.ib_add_task_delete_attachment);
		iv_add_task_delete_notify = (ImageView) findViewById(R.id.iv_add_task_delete_notify);
		ll_add_task_notify = (LinearLayout) findViewById(R.id.ll_add_task_notify);
		tv_add_task_notify = (TextView) findViewById(R.id.tv_add_task_notify);
		ll_add_task_public_setting = (LinearLayout) findViewById(R.id.ll_add_task_public_setting);
		rb_add_task_private = (RadioButton) findViewById(R.id.rb_add_task_private);
		rb_add_task_public = (RadioButton) findViewById(R.id.rb_add_task_public);
		ll_add_task_project = (LinearLayout) findViewById(R.id.ll_add_task_project);
		rg_add_task_project = (RadioGroup) findViewById(R.id.rg_add_task_project);
		ll_add_task_team = (LinearLayout) findViewById(R.id.ll_add_task_team);
		rg_add_task_team = (RadioGroup) findViewById(R.id.rg_add_task_team);
		ll_add_task_ispublic = (LinearLayout) findViewById(R.id.ll_add_task_ispublic);
		rl_add_task_teamgroup_member = (RelativeLayout) findViewById(R.id.rl_add_task_teamgroup_member);
		iv_add_task_teamgroup_member = (ImageView) findViewById(R.id.iv_add_task_teamgroup_member);
		tv_add_task_public_setting = (TextView) findViewById(R.id.tv_add_task_public_setting);
		tv_add_task_teamgroup_name = (TextView) findViewById(R.id.tv_add_task_teamgroup_name);
		rb_add_task_private.setButtonDrawable(R.drawable.selector_radiobutton);
		rb_add_task_public.setButtonDrawable(R.drawable.selector_radiobutton);
		rb_add_task_private.setPadding(48, 10, 0, 10);
		rb_add_task_public.setPadding(48, 10, 0, 10);
		rl_add_task_cleartext = (RelativeLayout) findViewById(R.id.rl_add_task_cleartext);
		rl_add_task_isrepeat = (RelativeLayout) findViewById(R.id.rl_add_task_isrepeat);
		iv_add_task_isrepeat = (ImageView) findViewById(R.id.iv_add_task_isrepeat);
		ll_add_task_repeatsetting = (LinearLayout) findViewById(R.id.ll_add_task_repeatsetting);
		ll_add_task_repeattype = (LinearLayout) findViewById(R.id.ll_add_task_repeattype);
		tv_add_task_repeattype = (TextView) findViewById(R.id.tv_add_task_repeattype);
		ll_add_task_repeattime = (LinearLayout) findViewById(R.id.ll_add_task_repeattime);
		tv_add_task_repeattime = (TextView) findViewById(R.id.tv_add_task_repeattime);
		
	}

	@Override
	protected void getIntentInfo() {
		Intent intent = getIntent();
		project = (Project) intent.getSerializableExtra("project");
		team = (Team) intent.getSerializableExtra("team");
		user = (User) intent.getSerializableExtra("user");
		// savedInstanceState comes from the base class. When it is non-null, the image Uri,
		// orientation and task saved by onSaveInstanceState are restored and the privacy label is
		// rebuilt from the task.
		if(savedInstanceState != null)
		{
			imageUri = savedInstanceState.getParcelable("imageUri");
			task = (Task) savedInstanceState.getSerializable("task");
			orientation = savedInstanceState.getInt("orientation",0);
			if(task == null)
			{
				tv_add_task_teamgroup_name.setText("");
				tv_add_task_teamgroup_name.setVisibility(View.GONE);
			}else{
				if(project != null || team != null)
				{
					tv_add_task_teamgroup_name.setVisibility(View.GONE);
				}else{
					// An empty group name means no group was picked. ispublic true then maps to
					// the participants-only label and false to the public one, the same mapping
					// the two privacy radios use.
					if(TextUtils.isEmpty(task.getGn())){
						if(task.getIspublic()){
							tv_add_task_public_setting.setText("隐私设置-仅发起者、参与者可见");
						}else{
							tv_add_task_public_setting.setText("隐私设置-公开");
						}
						tv_add_task_teamgroup_name.setText("");
						tv_add_task_teamgroup_name.setVisibility(View.GONE);
					}else{
						// gt 0 is shown as a project and any other value as a team, matching what
						// the project and team radio buttons write.
						if(task.getGt() == 0)
						{
							tv_add_task_public_setting.setText("隐私设置-项目");							
						}else{
							tv_add_task_public_setting.setText("隐私设置-小组");
						}
						tv_add_task_teamgroup_name.setText(task.getGn());
						tv_add_task_teamgroup_name.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		// Opening from a team always shows the team-private label, replacing whatever label was
		// restored above.
		if(team != null)
		{
			tv_add_task_public_setting.setText("隐私设置-"+getResources().getString(R.string.private_team));
		}
		// Null or empty results leave the lists empty, and loadPublicSetting then hides the
		// matching section.
		ArrayList<Project> tempProjects = new Project(this).findAll();
		if(tempProjects != null && tempProjects.size()>0)
		{
			projects.addAll(tempProjects);
		}
		ArrayList<Team> tempTeams =  new Team(this).findAll(false);
		if(tempTeams !=null && tempTeams.size()>0)
		{
			teams.addAll(tempTeams);
		}
	}

	@Override
	protected void setListener() {
		ib_add_task_back.setOnClickListener(this);
		ll_add_task_start.setOnClickListener(this);
		ll_add_task_end.setOnClickListener(this);
		tv_add_task_addadmin.setOnClickListener(this);
		tv_add_task_addjoiner.setOnClickListener(this);
		ll_add_task_attachment.setOnClickListener(this);
		ib_add_task_delete_attachment.setOnClickListener(this);
		ll_add_task_notify.setOnClickListener(this);
		iv_add_task_delete_notify.setOnClickListener(this);
		ll_add_task_public_setting.setOnClickListener(this);
		tv_add_task_joiner.setOnClickListener(this);
		rb_add_task_private.setOnClickListener(this);
		rb_add_task_public.setOnClickListener(this);
		tv_add_task_release.setOnClickListener(this);
		rl_add_task_teamgroup_member.setOnClickListener(this);
		rl_add_task_cleartext.setOnClickListener(this);
		rl_add_task_isrepeat.setOnClickListener(this);
		ll_add_task_repeattype.setOnClickListener(this);
		ll_add_task_repeattime.setOnClickListener(this);

		et_add_task_des.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Resets the description box height to wrap its content before each edit, so the
				// box follows the length of the text.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)et_add_task_des.getLayoutParams();
				params.height= ViewGroup.LayoutParams.WRAP_CONTENT;
				et_add_task_des.setLayoutParams(params);
			}

			public void afterTextChanged(Editable s) {
				// The counter shows half the GlobalUtil count, rounded up, against 300, and turns
				// red above 600. A count of 601 shows "301/300" in red, while 600 shows "300/300"
				// in the normal color.
				int count = GlobalUtil.getTextCount(s.toString());
				tv_add_task_descount.setText((int) Math.ceil(count / 2.0) + "/300");
				if (count > 600) {
					tv_add_task_descount.setTextColor(getResources().getColor(R.color.red));
				}
				else {
					tv_add_task_descount.setTextColor(getResources().getColor(R.color.taskName_black));
				}
			}
		});
	}

	@Override
	protected void fillDatas() {
		if(project == null)
		{
			rl_add_task_teamgroup_member.setVisibility(View.GONE);
		}else{
			rl_add_task_teamgroup_member.setVisibility(View.VISIBLE);
		}
		rb_add_task_private.setText("仅发起者和参与者可见");
		tv_add_task_title.setText("发任务");
		task = new Task();
		// Must run before the parses below, because they read the start and end labels it writes.
		setDefaultStartEndTime();
		task.setUid(User.getInstance().getId());
		task.setIspublic(false);
		sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
		try {
			// The labels have the form "yyyy-MM-dd H:00". Appending ":00" supplies the seconds the
			// pattern expects, so "2024-03-03 15:00" parses as 15:00:00. A parse failure is only
			// logged and leaves those Task times as they were.
			task.setStart(sdf.parse(tv_add_task_start.getText().toString() + ":00"));
			task.setEnd(sdf.parse(tv_add_task_end.getText().toString() + ":00"));
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
		// With no user in the intent, the signed-in user becomes the admin. The email is shown
		// only when it is present and emailisuse is non-zero; otherwise the phone number is shown.
		if(user == null)
		{
			task.setTuid(User.getInstance().getId());
			if(!TextUtils.isEmpty(User.getInstance().getEmail()) && User.getInstance().getEmailisuse() != 0)
			{
				tv_add_task_admin.setText(User.getInstance().getName()+"["+User.getInstance().getEmail()+"]");				
			}else{
				tv_add_task_admin.setText(User.getInstance().getName()+"["+User.getInstance().getPhonenum()+"]");
			}
		}else{
			task.setTuid(user.getId());
			if(!TextUtils.isEmpty(user.getEmail()) && user.getEmailisuse() != 0)
			{
				tv_add_task_admin.setText(user.getName()+"["+user.getEmail()+"]");				
			}else{
				tv_add_task_admin.setText(user.getName()+"["+user.getPhonenum()+"]");
			}			
		}

		// A launching project hides the privacy row and copies its visibility: ispublic becomes
		// true only when the project's ispublic is 1.
		if(project != null){
			ll_add_task_public_setting.setVisibility(View.INVISIBLE);
			task.setIspublic(project.getIspublic() == 1);
			task.setGid(project.getId());
			task.setGt(0);
		}

		// A launching team sets ispublic to true and fills gn. This block runs after the project
		// block, so a team wins if both were passed.
		if(team != null)
		{
			task.setIspublic(true);
			task.setGid(team.getId());
			task.setGt(1);
			task.setGn(team.getName());
		}
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(TaskAddActivity.this, FriendChooseActivity.class);
		ArrayList<User> tempUsers = new ArrayList<User>();
		switch (view.getId()) {
		case R.id.ib_add_task_back:
			exit();
			break;
		case R.id.tv_add_task_release:
			GlobalUtil.hideInput(this);
			// Release stays disabled until saveTask's callback re-enables it, which blocks a
			// second submission while one is pending.
			tv_add_task_release.setEnabled(false);
			saveTask();
			break;
		// 任务开始时间
		case R.id.ll_add_task_start:
			// Each date row disables itself until the dialog's button handler re-enables it, so a
			// second tap cannot open another dialog.
			ll_add_task_start.setEnabled(false);
			showDatePick(1);
			break;
		// 任务结束时间
		case R.id.ll_add_task_end:
			ll_add_task_end.setEnabled(false);
			showDatePick(2);
			break;
		// 任务发起人
		case R.id.tv_add_task_addadmin:
			intent.putExtra("choosetype",FriendChooseActivity.CHOOSE_SINGLE);
			intent.putExtra("operatetype",FriendChooseActivity.TASK_ADMIN);
			intent.putExtra("friends", tempUsers);
			// Request code 6 is matched in onActivityResult and handed to addTaskAdmin.
			startActivityForResult(intent, 6);
			break;
		// 查看参与人
		case R.id.tv_add_task_joiner:
			// The joiner popup opens only when at least one joiner id is stored.
			if(!TextUtils.isEmpty(task.getAtuids())){				
				showMenu(tv_add_task_joiner);
			}
			break;
		// 添加参与人
		case R.id.tv_add_task_addjoiner:
			intent.putExtra("choosetype",FriendChooseActivity.CHOOSE_MULTI);
			intent.putExtra("operatetype",FriendChooseActivity.TASK_JOINER);
			ArrayList<User> users = new ArrayList<User>();
			users.add(new User(task.getUid()));
			// The list handed to the chooser always starts with the creator, then the admin when
			// different, followed by current joiners found in local storage. Ids that are not
			// stored locally are left out.
			if(!task.getUid().equals(task.getTuid())){
				users.add(new User(task.getTuid()));
			}
			if(!TextUtils.isEmpty(task.getAtuids())){
				String[] uidStrings = task.getAtuids().split(",");
				for (String str : uidStrings) {
					if(!TextUtils.isEmpty(str)){
						User tempUser = new User(this).findOne(UUID.fromString(str));
						if(tempUser != null){
							users.add(tempUser);
						}
					}

				}
			}
			intent.putExtra("friends", users);
			// Results for request code 7 are appended to the existing joiners by AddTaskJoiner.
			startActivityForResult(intent, 7);
			break;
		// 添加附件
		case R.id.ll_add_task_attachment:
			GlobalUtil.hideInput(this);
			uploadFilePopWindow = new UploadFilePopWindow(this, itemsOnClick);
			// Item clicks in this popup go to itemsOnClick.
			uploadFilePopWindow.showAtLocation((View) this.findViewById(R.id.ll_add_task), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		// 删除文件
		case R.id.ib_add_task_delete_attachment:
			deleteFile();
			break;
		// 任务提醒
		case R.id.ll_add_task_notify:
			ll_add_task_notify.setEnabled(false);
			showDatePick(3);
			break;
		// 删除提醒
		case R.id.iv_add_task_delete_notify:
			deleteNotify();
			break;
		// 隐私设置
		case R.id.ll_add_task_public_setting:
			GlobalUtil.hideInput(this);
			loadPublicSetting();
			break;
		// 公开
		case R.id.rb_add_task_public:
			// The public radio stores false in ispublic and the private radio stores true, and
			// exit and the restored label read the flag the same way. The group is cleared only
			// when the screen was not opened from a project or team, because those fix the group.
			rb_add_task_public.setChecked(true);
			rb_add_task_private.setChecked(false);
			rg_add_task_project.clearCheck();
			rg_add_task_team.clearCheck();
			task.setIspublic(false);
			tv_add_task_public_setting.setText("隐私设置-公开");
			tv_add_task_teamgroup_name.setVisibility(View.GONE);
			if(project == null && team == null){
				task.setGid(null);
				task.setGt(0);
				task.setGn("");
			}
			ll_add_task_ispublic.setVisibility(View.GONE);
			break;
		// 私有
		case R.id.rb_add_task_private:
			rb_add_task_public.setChecked(false);
			rb_add_task_private.setChecked(true);
			rg_add_task_project.clearCheck();
			rg_add_task_team.clearCheck();
			task.setIspublic(true);
			tv_add_task_public_setting.setText("隐私设置-仅发起者、参与者可见");
			tv_add_task_teamgroup_name.setVisibility(View.GONE);
			if(project == null && team == null){
				task.setGid(null);
				task.setGt(0);
				task.setGn("");
			}
			ll_add_task_ispublic.setVisibility(View.GONE);
			break;
		// 项目/小组者参与者点击事件
		case R.id.rl_add_task_teamgroup_member:
			addFriends();
			break;
		// 清空文本
		case R.id.rl_add_task_cleartext:
			if(!TextUtils.isEmpty(et_add_task_des.getText()))
			{
				new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("确定清空已输入内容么？")
				.setPositiveButton("清空", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						et_add_task_des.setText("");
						dialog.dismiss();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
			}
			break;
		// Turning repeat off resets the type to No. Turning it on only shows the settings and
		// leaves the type unchanged.
		case R.id.rl_add_task_isrepeat:
			if(isRepeat)
			{
				isRepeat = false;
				iv_add_task_isrepeat.setBackgroundResource(R.drawable.duigou);
				ll_add_task_repeatsetting.setVisibility(View.GONE);
				task.setRepeattype(RepeatType.No);
			}else{
				isRepeat = true;
				iv_add_task_isrepeat.setBackgroundResource(R.drawable.duigou_press);
				ll_add_task_repeatsetting.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.ll_add_task_repeattype:
			GlobalUtil.hideInput(this);
			repeatTypePopWindow = new RepeatTypePopWindow(this,this);
			repeatTypePopWindow.showAtLocation((View) this.findViewById(R.id.ll_add_task), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.ll_add_task_repeattime:
			// The repeat end can be picked only after a repeat type other than No has been chosen.
			if(task.getRepeattype() != RepeatType.No)
			{
				ll_add_task_repeattime.setEnabled(false);
				showDatePick(4);
			}
			break;
		// The repeat-type cases come from the popup built with this activity as its listener.
		// Picking No also clears the repeat end time and its label.
		case R.id.tv_repeattype_no:
			tv_add_task_repeattype.setText("一律不");
			tv_add_task_repeattime.setText("设置截止时间");
			task.setRepeattype(RepeatType.No);
			tv_add_task_repeattime.setText("设置截止时间");
			task.setRepeattime(null);
			dismissRepeatPopWindow();
			break;
		case R.id.tv_repeattype_day:
			tv_add_task_repeattype.setText("每天");
			task.setRepeattype(RepeatType.Day);
			dismissRepeatPopWindow();
			break;
		case R.id.tv_repeattype_week:
			tv_add_task_repeattype.setText("每周");
			task.setRepeattype(RepeatType.Week);
			dismissRepeatPopWindow();
			break;
		case R.id.tv_repeattype_twoweeks:
			tv_add_task_repeattype.setText("每两周");
			task.setRepeattype(RepeatType.TwoWeeks);
			dismissRepeatPopWindow();
			break;
		case R.id.tv_repeattype_month:
			tv_add_task_repeattype.setText("每月");
			task.setRepeattype(RepeatType.Month);
			dismissRepeatPopWindow();
			break;
		}
	}
	
	/**
	 * Closes at once when the form still matches its defaults; otherwise it asks for confirmation.
	 * Defaults are: empty name, description and file, the signed-in user as admin, no joiners,
	 * reminder or repeat, ispublic false, no group, and the original start and end labels. Opening
	 * with a user extra makes the admin differ, so that case always asks.
	 */
	private void exit(){
		if(TextUtils.isEmpty(et_add_task_taskname.getText()) 
				&& TextUtils.isEmpty(et_add_task_des.getText()) 
				&& TextUtils.isEmpty(task.getFn())
				&& task.getTuid().equals(User.getInstance().getId())
				&& TextUtils.isEmpty(task.getAtuids())
				&& task.getRemind() == null
				&& task.getRepeattype() == RepeatType.No
				&& !task.getIspublic()
				&& GlobalUtil.isUUIDNull(task.getGid())
				&& tv_add_task_start.getText().toString().equals(initStart)
				&& tv_add_task_end.getText().toString().equals(initEnd))
		{
			GlobalUtil.hideInput(this);
			finish();
		}else{
			new AlertDialog.Builder(this)
			.setTitle("提示")
			.setMessage("数据未保存，确定要退出编辑吗？")
			.setPositiveButton("退出", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					GlobalUtil.hideInput(TaskAddActivity.this);
					// Only the confirmed exit sets RESULT_CANCELED. The unchanged path finishes
					// without setting a result.
					setResult(RESULT_CANCELED);
					finish();
				}
			})
			.setNegativeButton("取消",  new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
		}		
	}
	
	private void dismissRepeatPopWindow(){
		// Closes the repeat-type popup if one has been created.
		if(repeatTypePopWindow != null)
		{
			repeatTypePopWindow.dismiss();
		}
	}
	
	/**
	 * Toggles group members as joiners. Checking replaces atuids with the group's locally stored
	 * joiners plus its owner. With neither a project nor a team, it uses every locally stored
	 * user. Unchecking clears atuids.
	 */
	private void addFriends(){
		ArrayList<User> joiners = new ArrayList<User>();
		if(isCheckTeamGroupMember) {
			isCheckTeamGroupMember = false;
			iv_add_task_teamgroup_member.setBackgroundResource(R.drawable.duigou);
			task.setAtuids(null);
			tv_add_task_joiner.setText("已选择0位参与者");
			tv_add_task_joiner.setTextColor(getResources().getColor(R.color.grey_replycolor));
		}else{
			isCheckTeamGroupMember = true;
			iv_add_task_teamgroup_member.setBackgroundResource(R.drawable.duigou_press);
			if(project != null)
			{
				if (!TextUtils.isEmpty(project.getJoinerids())) {
					String[] ids = project.getJoinerids().split(",");
					// Ids not found in local storage are skipped, so the count can be lower than
					// the length of the id list. The owner is added by id without a lookup.
					for (int i = 0; i < ids.length; i++) {
						if (!TextUtils.isEmpty(ids[i])) {
							User tempUser = new User(this).findOne(UUID.fromString(ids[i]));
							if (tempUser != null) {
								joiners.add(tempUser);
							}
						}
					}
				}
				joiners.add(new User(project.getUid()));
				task.setAtuids(usersToIDs(joiners));
				tv_add_task_joiner.setText("已选择"+joiners.size()+ "位参与者（点击查看）");
				tv_add_task_joiner.setTextColor(getResources().getColor(R.color.blue_text));
			}else{
				if(team != null){
					if (!TextUtils.isEmpty(team.getJoinids())) {
						String[] ids = team.getJoinids().split(",");
						for (int i = 0; i < ids.length; i++) {
							if (!TextUtils.isEmpty(ids[i])) {
								User tempUser = new User(this).findOne(UUID.fromString(ids[i]));
								if (tempUser != null) {
									joiners.add(tempUser);
								}
							}
						}
					}
					joiners.add(new User(team.getUid()));
					task.setAtuids(usersToIDs(joiners));
					tv_add_task_joiner.setText("已选择"+joiners.size()+ "位参与者（点击查看）");
					tv_add_task_joiner.setTextColor(getResources().getColor(R.color.blue_text));
				}else{
					joiners = new User(this).findAll();
					// If no users are stored, the checkbox shows as checked but atuids and the
					// label are left unchanged.
					if(joiners != null && joiners.size() > 0)
					{
						task.setAtuids(usersToIDs(joiners));
						tv_add_task_joiner.setText("已选择"+joiners.size()+ "位参与者（点击查看）");
						tv_add_task_joiner.setTextColor(getResources().getColor(R.color.blue_text));
					}
				}
			}			
		}
	}
	
	/**
	 * Joins ids in the comma-prefixed form used for atuids. Two users a and b give ",a,b", and a
	 * null or empty list gives "".
	 */
	private String usersToIDs(ArrayList<User> joiners){
		if(joiners == null || joiners.size() == 0)
		{
			return "";
		}else{
			StringBuffer sb = new StringBuffer();
			for(User user:joiners)
			{					
				sb.append(",").append(user.getId().toString());
			}
			return sb.toString();
		}
	}
	
	/**
	 * Shows the current joiners in a drop-down under the given view. Each id is resolved from
	 * local storage, unknown ids are skipped, and the adapter can remove joiners.
	 */
	public void showMenu(View view) {  
		final ArrayList<User> tempUsers = new ArrayList<User>();
		if(!TextUtils.isEmpty(task.getAtuids())){            
			String[] uidStrings = task.getAtuids().split(",");
			for (String str : uidStrings) {
				if(!TextUtils.isEmpty(str)){
					User tempUser = new User(this).findOne(UUID.fromString(str));
					if(tempUser != null){
						tempUsers.add(tempUser);
					}
				}
			}
		}
		
		initJoinerPopupWindow();	
		dropDownContainer.showAsDropDown(view, 0, 0);
		
		JoinerListAdapter adapter = new JoinerListAdapter(this, tempUsers,new JoinerListAdapter.IDeleteJoinerListener() {
			@Override
			public void deleteJoiner(User user) {
				if(user != null)
				{
					// Removing every ","+id keeps the leading-comma form, so ",a,b" without a
					// becomes ",b". When nothing remains, the popup closes and the label resets to
					// zero.
					task.setAtuids(task.getAtuids().replace(","+user.getId(), ""));
					if(TextUtils.isEmpty(task.getAtuids()))
					{
						dropDownContainer.dismiss();
						tv_add_task_joiner.setText("已选择0位参与者");
						tv_add_task_joiner.setTextColor(getResources().getColor(R.color.grey_replycolor));
					}else{
						// split keeps the leading empty element, hence the minus one: ",b,c"
						// splits into three parts and the label shows 2.
						tv_add_task_joiner.setText("已选择"+(task.getAtuids().split(",").length - 1)+ "位参与者（点击查看）");						
					}
				}
			}
		});
		lv_joiners.setAdapter(adapter);
    } 

	/**
	 * Builds a new focusable popup 20 pixels narrower than the screen. The background drawable
	 * together with setOutsideTouchable lets a touch outside the popup close it.
	 */
	private void initJoinerPopupWindow() {
        int mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();  
        LinearLayout layout = (LinearLayout) View.inflate(this,R.layout.popwindow,null);
       
        lv_joiners=(ListView) layout.findViewById(R.id.lv_popwindow);
        lv_joiners.setBackgroundColor(getResources().getColor(R.color.grey_replycolor));
        dropDownContainer = new PopupWindow(layout, mScreenWidth-20, LinearLayout.LayoutParams.WRAP_CONTENT);
        dropDownContainer.setFocusable(true);
        dropDownContainer.setOutsideTouchable(true);
        dropDownContainer.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.grey_replycolor)));
        dropDownContainer.update();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reset on every result so that only a processed image carries its source flag and
		// rotation into uploadTempFile.
		isSource = false;
		degree = 0;
		switch (requestCode) {
		case 6:
			if(data != null){
				ArrayList<User> tempUsers = (ArrayList<User>)data.getSerializableExtra("friends");
				addTaskAdmin(tempUsers);
			}
			break;
		case 7:
			if(data != null){
				ArrayList<User> tempUsers = (ArrayList<User>)data.getSerializableExtra("friends");
				AddTaskJoiner(tempUsers);
			}
			break;
		case ADDTASK_UPLOADFILE:
			if (data != null) {
				XFFile xfFile = (XFFile)data.getSerializableExtra("xffile");
				if (xfFile != null) {
					// A file chosen from the list gets a fresh random fid, and its extension
					// becomes ft, before the temporary upload starts.
					task.setFp(xfFile.getFile().getPath());
					task.setFid(UUID.randomUUID());
					task.setFn(xfFile.getFile().getName());
					task.setFt(FileUtil.getFileExtention(xfFile.getFile().getName()));
					uploadTempFile();
				}
			}

			break;
		case ADDTASK_CAMERA: {
			// The camera writes straight into imageUri, so the file path is read from that row's
			// MediaStore DATA column. A cancel deletes the row that was inserted before the camera
			// opened.
			if (resultCode != RESULT_CANCELED) {
				try {
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(imageUri, proj, null, null, null);
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					String path = cursor.getString(column_index);
					preProcess(path);
				}
				catch (Exception e) {
					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
				}			
			}
			else if (imageUri != null) {
				getContentResolver().delete(imageUri, null, null);
			}
			break;
		}
		case ADDTASK_PICTURE: {
			if (data != null) {
				// A gallery pick is resolved to a file path the same way, then sent to the
				// image-processing screen.
				Uri originalUri = data.getData();
				try {
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(originalUri, proj, null, null, null);
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					String path = cursor.getString(column_index);
					preProcess(path);
				}catch(Exception e)
				{
					e.printStackTrace();
					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
				}				
			}
			break;
		}
		// The processed image's path, source flag and degree come from the result. fid is new, and
		// the file name and its extension fill fn and ft.
		case ADDTASK_PROCESSIMAGE:
			if (data != null) {
				LogUtil.i("ADDTASK_PROCESSIMAGE");
				String path = data.getStringExtra("path");
				isSource = data.getBooleanExtra("issource", false);
				degree = data.getIntExtra("degree", 0);
				UUID fid = UUID.randomUUID();
				File file = new File(path);
				String filename = file.getName();
				String extName = FileUtil.getFileExtention(filename);
				task.setFid(fid);
				task.setFp(path);
				task.setFn(filename);
				task.setFt(extName);

				// When the result arrives in landscape, the upload is deferred. The following
				// onResume starts it.
				orientation = getResources().getConfiguration().orientation;
				if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
					uploadTempFile();
				}
			}
			break;
		}
	}

	/**
	 * Hands a picture path to UploadImageActivity, whose result arrives under
	 * ADDTASK_PROCESSIMAGE. isPicture is passed along as it stands.
	 */
	private void preProcess(String path){
		Intent intent = new Intent(this, UploadImageActivity.class);
		intent.putExtra("path", path);
		intent.putExtra("ispicture", isPicture);
		startActivityForResult(intent, ADDTASK_PROCESSIMAGE);
	}
	
	/**
	 * Appends the chosen users to atuids in the comma-prefixed form. If atuids is ",a" and b and c
	 * are chosen, the result is ",a,b,c" and the label shows 3. A null or empty choice keeps the
	 * current joiners.
	 */
	private void AddTaskJoiner(ArrayList<User> tempUsers){
		if(tempUsers == null || tempUsers.size() == 0)
		{
			//未选择参与者
			return;
		}else{
			StringBuffer sBuffer = new StringBuffer();
			for(User user : tempUsers)
			{
				sBuffer.append(",").append(user.getId().toString());
			}
			if(TextUtils.isEmpty(task.getAtuids())){
				task.setAtuids(sBuffer.toString());						
			}else{
				task.setAtuids(task.getAtuids() + sBuffer);						
			}
			
			tv_add_task_joiner.setText("已选择"+(task.getAtuids().split(",").length - 1)+ "位参与者（点击查看）");
			tv_add_task_joiner.setTextColor(getResources().getColor(R.color.blue_text));
		}
	}
	
	/**
	 * Accepts only a list of exactly one user. That user becomes tuid and fills the admin label,
	 * using the same email-or-phone rule as fillDatas; any other list leaves the admin unchanged.
	 */
	private void addTaskAdmin(ArrayList<User> tempUsers){
		if(tempUsers != null && tempUsers.size() == 1)
		{
			User user = tempUsers.get(0);
			if(user != null)
			{
				task.setTuid(user.getId());
				if(!TextUtils.isEmpty(user.getEmail()) && user.getEmailisuse() != 0)
				{
					tv_add_task_admin.setText(user.getName()+"["+user.getEmail()+"]");				
				}else{
					tv_add_task_admin.setText(user.getName()+"["+user.getPhonenum()+"]");
				}						
			}				
		}else{
			//未选择发起人
			return ;
		}
	}
	
	
	/**
	 * Copies the name and description into the task and submits it with the user's eid. The
	 * callback closes the progress dialog and re-enables release whatever the outcome.
	 */
	private void saveTask(){
		task.setTitle(et_add_task_taskname.getText().toString());
		task.setText(et_add_task_des.getText().toString());
		progressDialog = ProgressDialog.show(this, "", "正在保存，请稍候...", true, true);
		task.add(User.getInstance().getEid(), new EntityBase.RequestCallbackListener() {		
			@Override
			public void callBack(Object obj) {
				LogUtil.i("callBack");
				progressDialog.dismiss();
				tv_add_task_release.setEnabled(true);
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					//回调失败
					Toast.makeText(TaskAddActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					return;
				}
				else {
					// On success, the task returned in the bundle under "data" is stored locally.
					// A discussion entry and a start reply are then built from it and stored as
					// well.
					if (bundle.getBoolean("issuccess")) {
						Toast.makeText(TaskAddActivity.this, "发布成功", Toast.LENGTH_LONG).show();
						setResult(1);
						GlobalUtil.hideInput(TaskAddActivity.this);
						TeamDiscuss tempTeamDiscuss = new TeamDiscuss();
						Task tempTask = (Task)bundle.getSerializable("data");
						new Task(TaskAddActivity.this).add(tempTask);
						tempTeamDiscuss.setPid(tempTask.getId());
						tempTeamDiscuss.setContent(tempTask.getText());
						tempTeamDiscuss.setTitle(tempTask.getTitle());
						tempTeamDiscuss.setDatatype(1);
						// The entry copies the returned task's ids, text, times, visibility and
						// joiners, and its replyid is a new random UUID.
						tempTeamDiscuss.setCreatetime(tempTask.getTime());
						tempTeamDiscuss.setIspublic(tempTask.getIspublic());
						tempTeamDiscuss.setUserid(tempTask.getUid());
						tempTeamDiscuss.setReceiveid(tempTask.getTuid());
						tempTeamDiscuss.setAtuserid(tempTask.getAtuids());
						tempTeamDiscuss.setReplycontent("启动了任务（状态：进行中）");
						tempTeamDiscuss.setReplyatuserid("");
						tempTeamDiscuss.setReplyid(UUID.randomUUID());
						tempTeamDiscuss.setReplyuserid(tempTask.getUid());
						tempTeamDiscuss.setRepeatid(tempTask.getRepeatid());
						tempTeamDiscuss.setLasttime(tempTask.getLasttime());
						tempTeamDiscuss.setLastbrowsetime(tempTask.getLastbrowsetime());
						tempTeamDiscuss.setListtype(0);
						new TeamDiscuss(TaskAddActivity.this).add(tempTeamDiscuss);
						Reply tempReply = new Reply();
						// The start reply is tied to the task through themeid and has no file,
						// parent or mentions. Its pid is a new random UUID.
						tempReply.setPid(UUID.randomUUID());
						tempReply.setThemeid(tempTask.getId());
						tempReply.setText("启动了任务（状态：进行中）");
						tempReply.setTime(tempTask.getTime());
						tempReply.setUid(tempTask.getUid());
						tempReply.setFid(null);
						tempReply.setFn("");
						tempReply.setFt("");
						tempReply.setFs("");
						tempReply.setTuid(null);
						tempReply.setparentid(null);
						tempReply.setPtext("");
						tempReply.setPatuids("");
						tempReply.setAtuids("");
						tempReply.setDtype(1);
						new Reply(TaskAddActivity.this).add(tempReply,false);
						// Two broadcasts tell the discussion list (updatetype 0) and the group
						// data screen (with the new entry) to refresh. setResult(1) above reports
						// success to the caller.
						Intent tempIntent = new Intent();
						tempIntent.putExtra("updatetype", 0);
						tempIntent.setAction(TeamDiscussListActivity.Action_UpdateTeamdiscussReceiver);
						sendBroadcast(tempIntent);
						Intent tempIntent1 = new Intent();
						tempIntent1.setAction(TeamGroupDataActivity.Action_UpdateTeamdiscussReceiver);
						tempIntent1.putExtra("teamdiscuss", tempTeamDiscuss);
						sendBroadcast(tempIntent1);
						finish();
					}
					else {
						// Failures go to the base class's error handling, and the screen stays
						// open.
						checkErrorCode(bundle, TaskAddActivity.this);
					}
				}
			}
		});
		
	}


	//删除提醒
	private void deleteNotify(){
		// Clears the reminder and hides its delete icon, so exit treats the reminder as unset
		// again.
		task.setRemind(null);
		tv_add_task_notify.setText("不提醒");
		iv_add_task_delete_notify.setVisibility(View.GONE);
	}
	
	//删除文件
	private void deleteFile(){
		// Asks the server to delete the uploaded temporary file by fid. Only on success does the
		// attachment row come back and fid and fn get cleared.
		TeamDiscuss tempTeamDiscuss = new TeamDiscuss();
		tempTeamDiscuss.deleteFile(task.getFid(), FileOperateAction.deletetempteamfile, FileType.TeamDiscussFile, User.getInstance().getEid(),
				new EntityBase.RequestCallbackListener() {					
					@Override
					public void callBack(Object obj) {
						Bundle bundle = (Bundle) obj;
						if (bundle == null) {
							Toast.makeText(TaskAddActivity.this, "回调失败", Toast.LENGTH_LONG).show();
						}
						else {
							if (bundle.getBoolean("issuccess")) {
								ll_add_task_attachment_info.setVisibility(View.GONE);
								ll_add_task_attachment.setVisibility(View.VISIBLE);
								tv_add_task_attachment_name.setText("");
								Toast.makeText(TaskAddActivity.this, "删除成功", Toast.LENGTH_LONG).show();
								task.setFid(null);
								task.setFn("");
							}
							else {
								checkErrorCode(bundle, TaskAddActivity.this);
							}
						}
					}
				});
	}
	
	/**
	 * Uploads the file at fp under fid with the current isSource and degree. On success the name
	 * is shown and the bundle's "data" string is stored as fs. On failure, or when there is no
	 * reply bundle, clearFile drops the file fields.
	 */
	private void uploadTempFile() {
		TeamDiscuss tempTeamDiscuss = new TeamDiscuss();
		tempTeamDiscuss.uploadTempFile(this, task.getFid(), task.getFp(),isSource,degree, new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					clearFile();
					Toast.makeText(TaskAddActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				}
				else {
					if (bundle.getBoolean("issuccess")) {
						ll_add_task_attachment_info.setVisibility(View.VISIBLE);
						ll_add_task_attachment.setVisibility(View.GONE);
						tv_add_task_attachment_name.setText(task.getFn());
						LogUtil.i("task.getFn()="+task.getFn());
						task.setFs(bundle.getString("data"));
					}
					else {
						clearFile();
						checkErrorCode(bundle, TaskAddActivity.this);
					}
				}
			}
		});
	}
	
	//清空文件，当上传文件失败后执行
	private void clearFile() {
		// Sets fp, fid, fn and ft to null and leaves fs as it was.
		if (task != null) {
			task.setFp(null);
			task.setFid(null);
			task.setFn(null);
			task.setFt(null);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = OpenFileDialog.createDialog(id, this, "打开文件", new OpenFileDialog.CallbackBundle() {
			@Override
			public void callback(Bundle bundle) {
				String filepath = bundle.getString("path");
				File file = new File(filepath);
				task.setFp(filepath);
				task.setFid(UUID.randomUUID());
				task.setFn(file.getName());
				task.setFt(FileUtil.getFileExtention(file.getName()));
				uploadTempFile();
			}
		}, null);
		return dialog;
	}

	//设置任务默认开始和结束日期
	private void setDefaultStartEndTime(){
		Calendar calendar = Calendar.getInstance();
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		// The default start is the next whole hour, written as "yyyy-MM-dd H:00" with month and
		// day padded by hand and the hour not padded. For example, at 14:35 on 3 March 2024 this
		// gives "2024-03-03 15:00", and at 23:35 "2024-03-04 0:00".
		Calendar start = (Calendar) calendar.clone();
		start.add(Calendar.HOUR_OF_DAY, 1);
		int startMonth = start.get(Calendar.MONTH) + 1, startDay = start.get(Calendar.DAY_OF_MONTH);
		tv_add_task_start.setText(start.get(Calendar.YEAR) + "-" + (startMonth < 10 ? "0" + startMonth : String.valueOf(startMonth)) + "-" +
				(startDay < 10 ? "0" + startDay : String.valueOf(startDay)) + " " + start.get(Calendar.HOUR_OF_DAY) + ":00");
		// The end is always 18:00: today when the current hour is 16 or earlier, and tomorrow from
		// 17:00 on. At 16:59 the end is today; at 17:00 it is the next day. Adding a day carries
		// over the end of a month or year.
		if(calendar.get(Calendar.HOUR_OF_DAY)>16){
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			month = calendar.get(Calendar.MONTH) + 1;
			day = calendar.get(Calendar.DAY_OF_MONTH);
			tv_add_task_end.setText(calendar.get(Calendar.YEAR) + "-" + (month < 10 ? "0" + month : String.valueOf(month)) + "-" +
					(day < 10 ? "0" + day : String.valueOf(day)) + " " + "18:00");
		}else{
			tv_add_task_end.setText(calendar.get(Calendar.YEAR) + "-" + (month < 10 ? "0" + month : String.valueOf(month)) + "-" +
					(day < 10 ? "0" + day : String.valueOf(day)) + " " + "18:00");
		}
		// Records the defaults for exit's unchanged check.
		initStart = tv_add_task_start.getText().toString();
		initEnd = tv_add_task_end.getText().toString();
	}

	/**
	 * Builds a new date-and-time dialog for the field chosen by type and seeds it from that
	 * field's label. Types outside 1 to 4 return before any dialog is shown.
	 */
	public void showDatePick(int type) {
		GlobalUtil.hideInput(this);
		// Stored for onClick(DialogInterface, int), which writes the chosen value into the
		// matching field.
		this.type = type;
		builder = new AlertDialog.Builder(this);
		pickView = View.inflate(this, R.layout.datepicker, null);
		tv_datepicker_title = (TextView) pickView.findViewById(R.id.tv_datepicker_title);
		tvTimePickerTitle = (TextView) pickView.findViewById(R.id.tv_timepicker_title);
		datePicker = (DatePicker) pickView.findViewById(R.id.date_picker);
		timePicker = (TimePicker) pickView.findViewById(R.id.time_picker);
		//初始化标题
		tvTimePickerTitle.setVisibility(View.GONE);
		tv_datepicker_title.setVisibility(View.GONE);
		// The 24-hour view matches the "H:mm" form of the labels.
		timePicker.setIs24HourView(true);
		builder.setView(pickView);
		Date tempDate = null;
		sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
		if (type == 1) {
			builder.setTitle("选取任务开始时间");

			try {
				tempDate = sdf.parse(tv_add_task_start.getText().toString() + ":00");
				// Date counts years from 1900 and months from 0. DatePicker also counts months
				// from 0, so only the year is adjusted. An unparsable label leaves both pickers at
				// their defaults.
				datePicker.init(tempDate.getYear() + 1900, tempDate.getMonth(), tempDate.getDate(), this);
				timePicker.setCurrentHour(tempDate.getHours());
				timePicker.setCurrentMinute(tempDate.getMinutes());
			}
			catch (ParseException e) {

			}
		}
		else if (type == 2) {
			builder.setTitle("选取任务结束时间");
			try {
				tempDate = sdf.parse(tv_add_task_end.getText().toString() + ":00");
				datePicker.init(tempDate.getYear() + 1900, tempDate.getMonth(), tempDate.getDate(), this);
				timePicker.setCurrentHour(tempDate.getHours());
				timePicker.setCurrentMinute(tempDate.getMinutes());
			}
			catch (ParseException e) {

			}
		}
		else if (type == 3) {
			builder.setTitle("选取任务提醒时间");
			String dateString = tv_add_task_notify.getText().toString();
			// With no reminder set yet, only the time is set to now, and the date picker keeps its
			// own default date.
			if (TextUtils.isEmpty(dateString) || dateString.equals("不提醒")) {
				Calendar calendar = Calendar.getInstance();
				timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
			}
			else {
				try {
					tempDate = sdf.parse(dateString + ":00");
					datePicker.init(tempDate.getYear() + 1900, tempDate.getMonth(), tempDate.getDate(), this);
					timePicker.setCurrentHour(tempDate.getHours());
					timePicker.setCurrentMinute(tempDate.getMinutes());
				}
				catch (ParseException e) {

				}
			}
		}else if (type == 4) {
			builder.setTitle("选取周期性重复任务截止时间");
			String dateString = tv_add_task_repeattime.getText().toString();
			// With no repeat end set yet, only the time is set to now, as for the reminder.
			if (TextUtils.isEmpty(dateString) || dateString.equals("设置截止时间")) {
				Calendar calendar = Calendar.getInstance();
				timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
			}
			else {
				try {
					tempDate = sdf.parse(dateString + ":00");
					datePicker.init(tempDate.getYear() + 1900, tempDate.getMonth(), tempDate.getDate(), this);
					timePicker.setCurrentHour(tempDate.getHours());
					timePicker.setCurrentMinute(tempDate.getMinutes());
				}
				catch (ParseException e) {

				}
			}
		} else {
			return;
		}
		builder.setPositiveButton("确  定", this);
		builder.setNegativeButton("取消", this);
		// Back or a tap outside cancels through the negative-button path, so the date rows are
		// re-enabled.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
			}
		});
		builder.create().show();
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		ll_add_task_notify.setEnabled(true);
		ll_add_task_end.setEnabled(true);
		ll_add_task_start.setEnabled(true);
		ll_add_task_repeattime.setEnabled(true);
		Object[] dates;
		StringBuffer sbDateTime = new StringBuffer();
		sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
		try {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Formats with a padded month, day and minute but an unpadded hour, like the
				// default labels. 5 March 2024 at 9:05 gives "2024-03-05 9:05", and ":00" is
				// appended before parsing.
				dates = new Object[] { datePicker.getYear(), (datePicker.getMonth() + 1), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute() };
				sbDateTime.append(String.format("%d-%02d-%02d %d:%02d", dates));
				switch (type) {
				case 1:
					tv_add_task_start.setText(sbDateTime);
					task.setStart(sdf.parse(tv_add_task_start.getText().toString()+":00"));
					break;
				case 2:
					tv_add_task_end.setText(sbDateTime);
					task.setEnd(sdf.parse(tv_add_task_end.getText().toString()+":00"));
					break;
				case 3:
					tv_add_task_notify.setText(sbDateTime);
					// A reminder is stored as a new RemindInfo holding only the time, and the
					// delete icon appears.
					RemindInfo remindInfo = new RemindInfo();
					remindInfo.setTime(sdf.parse(tv_add_task_notify.getText().toString()+":00"));
					task.setRemind(remindInfo);
					iv_add_task_delete_notify.setVisibility(View.VISIBLE);
					break;
				case 4:
					tv_add_task_repeattime.setText(sbDateTime);
					task.setRepeattime(sdf.parse(tv_add_task_repeattime.getText().toString()+":00"));
					break;
				default:
					return;
				}
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				// Cancelling fires the cancel listener, which comes back here once more. Dialog
				// sends its cancel message only once, so the second pass ends the chain.
				dialog.cancel();
				break;
				
			}
		}
		catch (ParseException e) {
			// A parse failure is only logged.
			e.printStackTrace();
		}

	}

	//隐私设置
	private void loadPublicSetting(){
		// Toggles the privacy panel. The first time it opens, it also sets up the group choice.
		if(ll_add_task_ispublic.getVisibility() == View.VISIBLE)
		{
			ll_add_task_ispublic.setVisibility(View.GONE);
		}else{
			ll_add_task_ispublic.setVisibility(View.VISIBLE);
			if(team != null)
			{
				rb_add_task_private.setText(R.string.private_team);
			}else{
				rb_add_task_private.setText("仅发起者、参与者可见");
			}
			// Runs once. Later openings only show the panel that was already built.
			if(!isLoadTeamGroup){
				isLoadTeamGroup = true;
				// From a project or team the group is fixed. A project copies its visibility, and
				// a team checks the private radio and uses the team labels.
				if(project != null || team != null)
				{
					if(project != null)
					{
						task.setIspublic(project.getIspublic() == 1);
						task.setGid(project.getId());
						task.setGt(0);
					}
					if(team != null)
					{
						rb_add_task_public.setChecked(false);
						rb_add_task_private.setChecked(true);
						rb_add_task_public.setText(R.string.public_team);
						rb_add_task_private.setText(R.string.private_team);
						task.setIspublic(true);
						task.setGid(team.getId());
						task.setGt(1);
					}
				}else{
					// Otherwise the public radio starts checked, and each non-empty list gets a
					// section of radio buttons. When both sections show, the team section takes a
					// different background color.
					rb_add_task_public.setChecked(true);
					rb_add_task_private.setChecked(false);
					if(projects.size()>0){
						ll_add_task_project.setVisibility(View.VISIBLE);
						ll_add_task_project.setBackgroundColor(getResources().getColor(R.color.grey_replycolor));
						addProjectRadioButton();
						if(teams.size()>0){
							ll_add_task_team.setVisibility(View.VISIBLE);
							ll_add_task_team.setBackgroundColor(getResources().getColor(R.color.grey_textcolor));
							addTeamRadioButton();
						}else{
							ll_add_task_team.setVisibility(View.GONE);
						}
					}else{
						ll_add_task_project.setVisibility(View.GONE);
						if(teams.size()>0){
							ll_add_task_team.setVisibility(View.VISIBLE);
							ll_add_task_team.setBackgroundColor(getResources().getColor(R.color.grey_replycolor));
							addTeamRadioButton();
						}else{
							ll_add_task_team.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Adds one radio button per stored project. Tapping one makes that project the task's group
	 * with gt 0 and the project's visibility, shows its name and closes the panel.
	 */
	private void addProjectRadioButton(){
			for(final Project item : projects)
			{
				RadioButton radioButton = new RadioButton(this);
				radioButton.setText(item.getName());
				radioButton.setButtonDrawable(R.drawable.selector_radiobutton);
				radioButton.setPadding(48, MainActivity.MarginSize, 0, MainActivity.MarginSize);
				radioButton.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				radioButton.setTag(item);
				radioButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						rb_add_task_public.setChecked(false);
						rb_add_task_private.setChecked(false);
						// Project and team buttons live in two separate RadioGroups. Both groups are
						// cleared here before the clicked button is checked by hand.
						rg_add_task_project.clearCheck();
						rg_add_task_team.clearCheck();
						RadioButton tempRadioButton = (RadioButton)v;
						Project tempProject = (Project) tempRadioButton.getTag();
						task.setIspublic(tempProject.getIspublic() == 1);
						task.setGid(tempProject.getId());
						task.setGt(0);
						tempRadioButton.setChecked(true);
						tv_add_task_public_setting.setText("隐私设置-项目");
						tv_add_task_teamgroup_name.setVisibility(View.VISIBLE);
						tv_add_task_teamgroup_name.setText(tempProject.getName());
						task.setGn(tempProject.getName());
						ll_add_task_ispublic.setVisibility(View.GONE);
					}
				});
				rg_add_task_project.addView(radioButton);
			}
	}
	
	/**
	 * Does the same for teams, with gt 1 and ispublic always true. A button whose team matches the
	 * launching team starts checked.
	 */
	private void addTeamRadioButton(){ 
		for(final Team item : teams)
		{
			RadioButton radioButton = new RadioButton(this);
			radioButton.setText(item.getName());
			radioButton.setButtonDrawable(R.drawable.selector_radiobutton);
			radioButton.setPadding(48, MainActivity.MarginSize, 0, MainActivity.MarginSize);
			radioButton.setTag(item);
			radioButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					rb_add_task_public.setChecked(false);
					rb_add_task_private.setChecked(false);
					rg_add_task_project.clearCheck();
					rg_add_task_team.clearCheck();
					RadioButton tempRadioButton = (RadioButton)v;
					Team tempTeam = (Team) tempRadioButton.getTag();
					task.setIspublic(true);
					task.setGid(tempTeam.getId());
					task.setGt(1);
					tv_add_task_public_setting.setText("隐私设置-小组");
					tv_add_task_teamgroup_name.setVisibility(View.VISIBLE);
					tv_add_task_teamgroup_name.setText(tempTeam.getName());
					task.setGn(tempTeam.getName());
					tempRadioButton.setChecked(true);
					ll_add_task_ispublic.setVisibility(View.GONE);
				}
			});
			if(team != null)
			{
				if(team.getId().equals(item.getId()))
				{
					radioButton.setChecked(true);
				}
			}
			rg_add_task_team.addView(radioButton);
		}
	}

	@Override
	protected void onResume() {
		// The upload runs when the last recorded orientation was landscape. orientation is reset
		// first so later resumes do not upload again.
		if(orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			orientation = Configuration.ORIENTATION_PORTRAIT;
			uploadTempFile();
		}
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("imageUri", imageUri);
		outState.putInt("orientation", orientation);
		outState.putSerializable("task", task);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			exit();
		}
		return false;
	}
	
}
