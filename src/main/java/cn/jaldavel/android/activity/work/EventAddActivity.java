/*
 * Drives a screen for composing a new activity entry (an Event): it collects title, time range,
 * place, description, participants, one attachment, a reminder, repeat rules and a privacy or
 * project/team scope, then sends the Event to the server. The event field is the shared state:
 * every click handler, picker and activity result writes into it, and saveEvent submits it. Launch
 * extras may fix the scope to one project or team, which changes defaults and labels. Date
 * pickers, attachment uploads and participant choosers each leave and return through callbacks, so
 * row enabling, the type field and the orientation field tie one step to the next. After a
 * successful save the returned Event is stored locally, a matching TeamDiscuss entry is stored,
 * broadcasts are sent and the screen closes.
 */
package cn.jaldavel.android.activity.work;

import android.app.Activity;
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
import cn.jaldavel.android.model.Event;
import cn.jaldavel.android.model.Project;
import cn.jaldavel.android.model.RemindInfo;
import cn.jaldavel.android.model.RepeatType;
import cn.jaldavel.android.model.Team;
import cn.jaldavel.android.model.TeamDiscuss;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.model.XFFile;
import cn.jaldavel.android.util.FileOperateAction;
import cn.jaldavel.android.util.FileType;
import cn.jaldavel.android.util.FileUtil;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.OpenFileDialog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * 发起活动
 */
public class EventAddActivity extends BaseBackActivity implements DialogInterface.OnClickListener, DatePicker.OnDateChangedListener {

	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them, alongside the
	 * literal 8 used for the participant chooser.
	 */
	private static final int ADDEVENT_UPLOADFILE = 34;// 普通文件
	private static final int ADDEVENT_CAMERA = 35;// 摄像头上传文件
	private static final int ADDEVENT_PICTURE = 36;// 本地文件
	private static final int ADDEVENT_PROCESSIMAGE = 37;// 处理本地和摄像头文件
	/**
	 * MediaStore row created just before the camera is launched; the camera writes into it, its
	 * path is read back in onActivityResult, and it is kept across recreation through
	 * onSaveInstanceState.
	 */
	Uri imageUri;
	/**
	 * Filled once in getIntentInfo from the local store; loadPublicSetting turns each entry into a
	 * radio button.
	 */
	private ArrayList<Project> projects = new ArrayList<Project>();
	private ArrayList<Team> teams = new ArrayList<Team>();
	private ImageButton ib_add_event_back;
	private TextView tv_add_event_title;
	private TextView tv_add_event_release;
	private EditText et_add_event_eventname;
	private LinearLayout ll_add_event_start;
	private TextView tv_add_event_start;
	private LinearLayout ll_add_event_end;
	private TextView tv_add_event_end;
	private TextView tv_add_event_joiner;
	private TextView tv_add_event_addjoiner;
	private TextView et_add_event_address;
	private TextView tv_add_event_descount;
	private EditText et_add_event_des;
	private LinearLayout ll_add_event_attachment;
	private TextView tv_add_event_attachment_name;
	private ImageButton ib_add_event_delete_attachment;
	private LinearLayout ll_add_event_attachment_info;
	private LinearLayout ll_add_event_notify;
	private TextView tv_add_event_notify;
	private ImageView iv_add_event_delete_notify;
	private LinearLayout ll_add_event_public_setting;
	private TextView tv_add_event_public_setting;
	private TextView tv_add_event_teamgroup_name;
	private LinearLayout ll_add_event_ispublic;
	private RadioButton rb_add_event_public;
	private RadioButton rb_add_event_private;
	private LinearLayout ll_add_event_project;
	private RadioGroup rg_add_event_project;
	private LinearLayout ll_add_event_team;
	private RadioGroup rg_add_event_team;
	private RelativeLayout rl_add_event_teamgroup_member;
	private ImageView iv_add_event_teamgroup_member;
	private TextView tv_add_event_teamgroup_member;
	private RelativeLayout rl_add_event_cleartext;
	private RelativeLayout rl_add_event_isrepeat;
	private ImageView iv_add_event_isrepeat;
	private LinearLayout ll_add_event_repeatsetting;
	private LinearLayout ll_add_event_repeattype;
	private TextView tv_add_event_repeattype;
	private LinearLayout ll_add_event_repeattime;
	private TextView tv_add_event_repeattime;
	/**
	 * Scope passed in the launch intent; when either is non-null the event is bound to that
	 * project or team and the privacy choices are narrowed.
	 */
	private Project project;
	private Team team;
	/**
	 * The event being built. On recreation it is read back from the saved state, otherwise
	 * fillDatas creates it; the other methods assume it is non-null.
	 */
	private Event event;
	private int type = 0;// 1：设置活动开始时间 2：设置活动结束时间 3:活动提醒 4:重复活动截止时间

	/**
	 * One formatter shared by all parsing; each user calls applyPattern with yyyy-MM-dd HH:mm:ss
	 * first because applyPattern changes this shared instance. Labels hold minutes without
	 * seconds, so every parse appends ":00".
	 */
	private SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
	private TextView tvTimePickerTitle;
	private TextView tv_datepicker_title;
	/**
	 * Picker views of the dialog last built by showDatePick; onClick(DialogInterface, int) reads
	 * the chosen values from these fields.
	 */
	private DatePicker datePicker;
	private TimePicker timePicker;
	AlertDialog.Builder builder;
	private UploadFilePopWindow uploadFilePopWindow;
	RepeatTypePopWindow repeatTypePopWindow;
	View pickView;

	protected PopupWindow dropDownContainer;

	/**
	 * Set on the first opening of the privacy panel so its radio buttons are added only once.
	 */
	private boolean isLoadTeamGroup = false;
	private boolean isCheckTeamGroupMember = false;// 判断是否已选中所有同事

	/**
	 * Orientation recorded after image processing; ORIENTATION_LANDSCAPE here means an upload is
	 * pending for onResume. Saved and restored with the instance state.
	 */
	private int orientation = Configuration.ORIENTATION_PORTRAIT;
	/**
	 * Start and end labels as first filled by setDefaultStartEndTime; exit compares the current
	 * labels with these to decide whether the times changed.
	 */
	private Object initEnd;
	private Object initStart;

	/**
	 * Whether the repeat settings row is open; toggled by the repeat checkbox row in onClick.
	 */
	private boolean isRepeat = false;

	/**
	 * Passed to UploadImageActivity as the ispicture extra.
	 */
	private boolean isPicture = false;

	/**
	 * Values returned by UploadImageActivity and forwarded to uploadTempFile; onActivityResult
	 * resets both before handling any result, so they only carry the values of the latest image
	 * step.
	 */
	private boolean isSource = false;

	private int degree = 0;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_add_event;
	}

	@Override
	protected void initView() {
		ib_add_event_back = (ImageButton) findViewById(R.id.ib_add_event_back);
		tv_add_event_title = (TextView) findViewById(R.id.tv_add_event_title);
		tv_add_event_release = (TextView) findViewById(R.id.tv_add_event_release);
		et_add_event_eventname = (EditText) findViewById(R.id.et_add_event_eventname);
		ll_add_event_start = (LinearLayout) findViewById(R.id.ll_add_event_start);
		tv_add_event_start = (TextView) findViewById(R.id.tv_add_event_start);
		ll_add_event_end = (LinearLayout) findViewById(R.id.ll_add_event_end);
		tv_add_event_end = (TextView) findViewById(R.id.tv_add_event_end);
		tv_add_event_joiner = (TextView) findViewById(R.id.tv_add_event_joiner);
		tv_add_event_addjoiner = (TextView) findViewById(R.id.tv_add_event_addjoiner);
		et_add_event_address = (TextView) findViewById(R.id.et_add_event_address);
		tv_add_event_descount = (TextView) findViewById(R.id.tv_add_event_descount);
		et_add_event_des = (EditText) findViewById(R.id.et_add_event_des);
		ll_add_event_attachment = (LinearLayout) findViewById(R.id.ll_add_event_attachment);
		tv_add_event_attachment_name = (TextView) findViewById(R.id.tv_add_event_attachment_name);
		ib_add_event_delete_attachment = (ImageButton) findViewById(R.id.ib_add_event_delete_attachment);
		ll_add_event_attachment_info = (LinearLayout) findViewById(R.id.ll_add_event_attachment_info);
		ll_add_event_notify = (LinearLayout) findViewById(R.id.ll_add_event_notify);
		tv_add_event_notify = (TextView) findViewById(R.id.tv_add_event_notify);
		iv_add_event_delete_notify = (ImageView) findViewById(R.id.iv_add_event_delete_notify);
		ll_add_event_public_setting = (LinearLayout) findViewById(R.id.ll_add_event_public_setting);
		ll_add_event_ispublic = (LinearLayout) findViewById(R.id.ll_add_event_ispublic);
		rb_add_event_public = (RadioButton) findViewById(R.id.rb_add_event_public);
		rb_add_event_private = (RadioButton) findViewById(R.id.rb_add_event_private);
		ll_add_event_project = (LinearLayout) findViewById(R.id.ll_add_event_project);
		rg_add_event_project = (RadioGroup) findViewById(R.id.rg_add_event_project);
		ll_add_event_team = (LinearLayout) findViewById(R.id.ll_add_event_team);
		rg_add_event_team = (RadioGroup) findViewById(R.id.rg_add_event_team);
		rl_add_event_teamgroup_member = (RelativeLayout) findViewById(R.id.rl_add_event_teamgroup_member);
		iv_add_event_teamgroup_member = (ImageView) findViewById(R.id.iv_add_event_teamgroup_member);
		tv_add_event_teamgroup_member = (TextView) findViewById(R.id.tv_add_event_teamgroup_member);
		tv_add_event_public_setting = (TextView) findViewById(R.id.tv_add_event_public_setting);
		tv_add_event_teamgroup_name = (TextView) findViewById(R.id.tv_add_event_teamgroup_name);
		rb_add_event_private.setButtonDrawable(R.drawable.selector_radiobutton);
		rb_add_event_public.setButtonDrawable(R.drawable.selector_radiobutton);
		rb_add_event_private.setPadding(48, 10, 0, 10);
		rb_add_event_public.setPadding(48, 10, 0, 10);
		rl_add_event_cleartext = (RelativeLayout) findViewById(R.id.rl_add_event_cleartext);
		rl_add_event_isrepeat = (RelativeLayout) findViewById(R.id.rl_add_event_isrepeat);
		iv_add_event_isrepeat = (ImageView) findViewById(R.id.iv_add_event_isrepeat);
		ll_add_event_repeatsetting = (LinearLayout) findViewById(R.id.ll_add_event_repeatsetting);
		ll_add_event_repeattype = (LinearLayout) findViewById(R.id.ll_add_event_repeattype);
		tv_add_event_repeattype = (TextView) findViewById(R.id.tv_add_event_repeattype);
		ll_add_event_repeattime = (LinearLayout) findViewById(R.id.ll_add_event_repeattime);
		tv_add_event_repeattime = (TextView) findViewById(R.id.tv_add_event_repeattime);
	}

	@Override
	protected void getIntentInfo() {
		// Reads the optional project or team scope, restores state after recreation and loads the
		// lists offered in the privacy panel.
		Intent intent = getIntent();
		project = (Project) intent.getSerializableExtra("project");
		team = (Team) intent.getSerializableExtra("team");
		// On recreation the saved event is restored and the privacy label is rebuilt from it. The
		// label follows the same rule as the radio buttons: ispublic true pairs with the
		// participants-only text and false with the public text; a non-empty group name means a
		// project (gt 0) or a team (any other gt) was picked.
		if (savedInstanceState != null) {
			imageUri = (Uri) savedInstanceState.getParcelable("imageUri");
			event = (Event) savedInstanceState.getSerializable("event");
			orientation = savedInstanceState.getInt("orientation", 0);
			if (event == null) {
				tv_add_event_teamgroup_name.setText("");
				tv_add_event_teamgroup_name.setVisibility(View.GONE);
			} else {
				if (project == null && team == null) {
					if (TextUtils.isEmpty(event.getGn())) {
						if (event.getIspublic()) {
							tv_add_event_public_setting.setText("隐私设置-仅发起者、参与者可见");
						} else {
							tv_add_event_public_setting.setText("隐私设置-公开");
						}
						tv_add_event_teamgroup_name.setText("");
						tv_add_event_teamgroup_name.setVisibility(View.GONE);
					} else {
						if (event.getGt() == 0) {
							tv_add_event_public_setting.setText("隐私设置-项目");
						} else {
							tv_add_event_public_setting.setText("隐私设置-小组");
						}
						tv_add_event_teamgroup_name.setText(event.getGn());
						tv_add_event_teamgroup_name.setVisibility(View.VISIBLE);
					}
				} else {
					tv_add_event_teamgroup_name.setVisibility(View.GONE);
				}
			}
		}
		// A team launch always shows the team privacy label, overriding anything restored above.
		if (team != null) {
			tv_add_event_public_setting.setText("隐私设置-"+getResources().getString(R.string.private_team));
		}
		// Null or empty results leave the lists empty, which keeps the project and team groups
		// hidden in loadPublicSetting.
		ArrayList<Project> tempProjects = new Project(EventAddActivity.this).findAll();
		if (tempProjects != null && tempProjects.size() > 0) {
			projects.addAll(tempProjects);
		}
		ArrayList<Team> tempTeams = new Team(EventAddActivity.this).findAll(false);
		if (tempTeams != null && tempTeams.size() > 0) {
			teams.addAll(tempTeams);
		}
	}

	@Override
	protected void setListener() {
		// Every clickable row routes to onClick(View); the description field instead gets a
		// watcher that keeps its counter in step.
		ib_add_event_back.setOnClickListener(this);
		tv_add_event_release.setOnClickListener(this);
		ll_add_event_start.setOnClickListener(this);
		ll_add_event_end.setOnClickListener(this);
		tv_add_event_joiner.setOnClickListener(this);
		tv_add_event_addjoiner.setOnClickListener(this);
		ll_add_event_attachment.setOnClickListener(this);
		ib_add_event_delete_attachment.setOnClickListener(this);
		ll_add_event_notify.setOnClickListener(this);
		iv_add_event_delete_notify.setOnClickListener(this);
		ll_add_event_public_setting.setOnClickListener(this);
		rb_add_event_private.setOnClickListener(this);
		rb_add_event_public.setOnClickListener(this);
		rl_add_event_teamgroup_member.setOnClickListener(this);
		rl_add_event_cleartext.setOnClickListener(this);
		rl_add_event_isrepeat.setOnClickListener(this);
		ll_add_event_repeattype.setOnClickListener(this);
		ll_add_event_repeattime.setOnClickListener(this);
		et_add_event_des.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Before each change the height is reset to WRAP_CONTENT so the field grows and
				// shrinks with its text.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) et_add_event_des.getLayoutParams();
				params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				et_add_event_des.setLayoutParams(params);
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The count from GlobalUtil.getTextCount is halved and rounded up for display
				// against a limit of 300, and turns red above 600. Example: a count of 5 shows
				// 3/300; a count of 601 shows 301/300 in red.
				int count = GlobalUtil.getTextCount(s.toString());
				tv_add_event_descount.setText(String.valueOf((int) Math.ceil((float) count / 2)) + "/300");
				if (count > 600) {
					tv_add_event_descount.setTextColor(getResources().getColor(R.color.red));
				} else {
					tv_add_event_descount.setTextColor(getResources().getColor(R.color.taskName_black));
				}
			}
		});
	}

	@Override
	protected void fillDatas() {
		// The label of the select-all row names the group that addUsers will pick: project
		// members, team members or all colleagues.
		if (project != null) {
			tv_add_event_teamgroup_member.setText("项目全部成员");
		} else if (team != null) {
			tv_add_event_teamgroup_member.setText("小组全部成员");
		} else {
			tv_add_event_teamgroup_member.setText("所有同事");
		}
		tv_add_event_title.setText("发活动");
		// A restored event is kept; otherwise a new one starts with ispublic false, the public
		// choice, and the current user as owner.
		if (event == null) {
			event = new Event();
			event.setIspublic(false);
			event.setUid(User.getInstance().getId());
		}

		// Start and end are reset to the defaults here and then parsed back into the event, so
		// restored times are replaced as well.
		setDefaultStartEndTime();

		try {
			sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
			// A parse failure only prints the trace and leaves the event's times as they were.
			event.setStart(sdf.parse(tv_add_event_start.getText().toString() + ":00"));
			event.setEnd(sdf.parse(tv_add_event_end.getText().toString() + ":00"));

		} catch (ParseException e) {
			e.printStackTrace();
		}

		// A project launch takes visibility from the project flag (1 gives true), binds the
		// project id with gt 0 and hides the privacy row; INVISIBLE keeps its space in the layout.
		if (project != null) {// 项目设置
			ll_add_event_public_setting.setVisibility(View.INVISIBLE);
			event.setIspublic(project.getIspublic() == 1);
			event.setGid(project.getId());
			event.setGt(0);
		}
		// A team launch always sets ispublic true and gt 1.
		if (team != null) {// 小组设置
			event.setIspublic(true);
			event.setGid(team.getId());
			event.setGt(1);
		}
	}

	@Override
	public void onClick(View view) {
		// Built up front for the add-participant case; the other cases ignore it.
		Intent intent = new Intent(EventAddActivity.this, FriendChooseActivity.class);
		switch (view.getId()) {
			case R.id.ib_add_event_back:
				exit();
				break;
			case R.id.tv_add_event_release:
				GlobalUtil.hideInput(this);
				// The release button stays disabled until the callback in saveEvent, which keeps a
				// second submit from starting while the request runs.
				tv_add_event_release.setEnabled(false);
				saveEvent();
				break;
			case R.id.ll_add_event_start:
				// Each picker row is disabled while its dialog is open; onClick(DialogInterface,
				// int) re-enables all of them on any outcome, including cancel.
				ll_add_event_start.setEnabled(false);
				showDatePick(1);
				break;
			case R.id.ll_add_event_end:
				ll_add_event_end.setEnabled(false);
				showDatePick(2);
				break;
			case R.id.tv_add_event_joiner:
				// The participant popup opens only when at least one id is stored.
				if (!TextUtils.isEmpty(event.getAtuids())) {
					showMenu(tv_add_event_joiner);
				}
				break;
			case R.id.tv_add_event_addjoiner:
				intent.putExtra("choosetype", FriendChooseActivity.CHOOSE_MULTI);
				intent.putExtra("operatetype", FriendChooseActivity.EVENT_JOINER);
				// The ids already chosen are resolved to User objects and handed to the chooser;
				// ids with no local user are left out. The result comes back with request code 8.
				ArrayList<User> users = new ArrayList<User>();
				if (!TextUtils.isEmpty(event.getAtuids())) {
					String[] uidStrings = event.getAtuids().split(",");
					for (String str : uidStrings) {
						if (!TextUtils.isEmpty(str)) {
							User tempUser = new User(this).findOne(UUID.fromString(str));
							if (tempUser != null) {
								users.add(tempUser);
							}
						}
					}
				}
				intent.putExtra("friends", users);
				startActivityForResult(intent, 8);
				break;
			case R.id.rl_add_event_teamgroup_member:
				addUsers(); // 全部成员
				break;
			case R.id.ll_add_event_attachment:
				GlobalUtil.hideInput(this);
				// A new popup is built on each click; its item clicks go to itemsOnClick.
				uploadFilePopWindow = new UploadFilePopWindow(EventAddActivity.this, itemsOnClick);
				uploadFilePopWindow.showAtLocation((View) findViewById(R.id.ll_add_event), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

				break;
			case R.id.ib_add_event_delete_attachment:
				deleteTempFile();
				break;
			case R.id.ll_add_event_notify:
				ll_add_event_notify.setEnabled(false);
				showDatePick(3);
				break;
			case R.id.iv_add_event_delete_notify:
				deleteNotify();
				break;
			case R.id.ll_add_event_public_setting:
				GlobalUtil.hideInput(this);
				loadPublicSetting();
				break;
			case R.id.rb_add_event_public:
				// The two privacy radios sit outside the project and team RadioGroups, so each
				// handler unchecks the other radio and clears both groups by hand. The public
				// choice stores ispublic false and the participants-only choice stores true.
				rb_add_event_public.setChecked(true);
				rb_add_event_private.setChecked(false);
				tv_add_event_public_setting.setText("隐私设置-公开");
				tv_add_event_teamgroup_name.setVisibility(View.GONE);
				rg_add_event_project.clearCheck();
				rg_add_event_team.clearCheck();
				event.setIspublic(false);
				// Only a global launch drops the group binding; inside a project or team the gid
				// and gt set in fillDatas stay.
				if (project == null && team == null) {
					event.setGid(null);
					event.setGt(0);
					event.setGn("");
				}
				ll_add_event_ispublic.setVisibility(View.GONE);
				break;
			case R.id.rb_add_event_private:
				rb_add_event_public.setChecked(false);
				rb_add_event_private.setChecked(true);
				rg_add_event_project.clearCheck();
				rg_add_event_team.clearCheck();
				tv_add_event_public_setting.setText("隐私设置-仅发起者、参与者可见");
				tv_add_event_teamgroup_name.setVisibility(View.GONE);
				event.setIspublic(true);
				if (project == null && team == null) {
					event.setGid(null);
					event.setGt(0);
					event.setGn("");
				}
				ll_add_event_ispublic.setVisibility(View.GONE);
				break;
			case R.id.rl_add_event_cleartext:
				// The confirmation is shown only when there is text to clear.
				if (!TextUtils.isEmpty(et_add_event_des.getText())) {
					new AlertDialog.Builder(this).setTitle("提示").setMessage("确认清空已输入内容么？").setPositiveButton("清空", new DialogInterface.OnClickListener() {// 确定按钮的响应事件
								@Override
								public void onClick(DialogInterface dialog, int which) {
									et_add_event_des.setText("");
									dialog.dismiss();
								}

							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {// 取消按钮的响应事件

								@Override
								public void onClick(DialogInterface dialog, int which) {// 响应事件
									dialog.dismiss();// 关闭dialog
								}
							}).show();
				}
				break;
			case R.id.rl_add_event_isrepeat:
				// The checkbox image and the repeat settings row follow isRepeat.
				if (isRepeat) {
					isRepeat = false;
					iv_add_event_isrepeat.setBackgroundResource(R.drawable.duigou);
					ll_add_event_repeatsetting.setVisibility(View.GONE);
					// Turning repeat off resets only the type and its label; an end time already picked is kept.
					event.setRepeattype(RepeatType.No);
					tv_add_event_repeattype.setText("一律不");
				} else {
					isRepeat = true;
					iv_add_event_isrepeat.setBackgroundResource(R.drawable.duigou_press);
					ll_add_event_repeatsetting.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.ll_add_event_repeattype:
				GlobalUtil.hideInput(this);
				// The popup receives this activity; the tv_repeattype cases below set the type
				// from its item ids and close it through dismissRepeatPopWindow.
				repeatTypePopWindow = new RepeatTypePopWindow(this, EventAddActivity.this);
				repeatTypePopWindow.showAtLocation((View) findViewById(R.id.ll_add_event), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				break;
			case R.id.ll_add_event_repeattime:
				// A deadline can be picked only after a repeat type other than No is chosen.
				if (event.getRepeattype() != RepeatType.No) {
					ll_add_event_repeattime.setEnabled(false);
					showDatePick(4);
				}
				break;
			case R.id.tv_repeattype_no:
				// Choosing No also drops any picked deadline and restores the placeholder label,
				// which showDatePick treats as no value.
				tv_add_event_repeattype.setText("一律不");
				tv_add_event_repeattime.setText("设置截止时间");
				event.setRepeattype(RepeatType.No);
				tv_add_event_repeattime.setText("设置截止时间");
				event.setRepeattime(null);
				dismissRepeatPopWindow();
				break;
			case R.id.tv_repeattype_day:
				// The other repeat types keep an existing deadline.
				tv_add_event_repeattype.setText("每天");
				event.setRepeattype(RepeatType.Day);
				dismissRepeatPopWindow();
				break;
			case R.id.tv_repeattype_week:
				tv_add_event_repeattype.setText("每周");
				event.setRepeattype(RepeatType.Week);
				dismissRepeatPopWindow();
				break;
			case R.id.tv_repeattype_twoweeks:
				tv_add_event_repeattype.setText("每两周");
				event.setRepeattype(RepeatType.TwoWeeks);
				dismissRepeatPopWindow();
				break;
			case R.id.tv_repeattype_month:
				tv_add_event_repeattype.setText("每月");
				event.setRepeattype(RepeatType.Month);
				dismissRepeatPopWindow();
				break;
			default:
				break;
		}
	}

	private void exit() {
		// Closes silently only when nothing differs from the starting state: empty texts, no
		// attachment name, no participants, no reminder, repeat No, ispublic false, no group id,
		// and start and end labels equal to initStart and initEnd. Any difference leads to the
		// confirm dialog.
		if (TextUtils.isEmpty(et_add_event_eventname.getText()) && TextUtils.isEmpty(et_add_event_address.getText()) && TextUtils.isEmpty(et_add_event_des.getText())// 文本内容
				&& TextUtils.isEmpty(event.getFn())// 附件
				&& TextUtils.isEmpty(event.getAtuids()) // 参与者未进行设置
				&& event.getRemind() == null// 提醒
				&& event.getRepeattype() == RepeatType.No// 重复活动
				&& event.getIspublic() == false// 公开
				&& GlobalUtil.isUUIDNull(event.getGid())// 团队
				&& tv_add_event_start.getText().toString().equals(initStart)// 开始、结束时间
				&& tv_add_event_end.getText().toString().equals(initEnd)) {
			GlobalUtil.hideInput(this);
			finish();
		} else {
			new AlertDialog.Builder(this).setTitle("提示").setMessage("数据未保存，确定要退出编辑吗？").setPositiveButton("退出", new DialogInterface.OnClickListener() {// 确定按钮的响应事件
						@Override
						public void onClick(DialogInterface dialog, int which) {
							GlobalUtil.hideInput(EventAddActivity.this);
							finish();
						}

					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {// 取消按钮的响应事件

						@Override
						public void onClick(DialogInterface dialog, int which) {// 响应事件
							dialog.dismiss();// 关闭dialog
						}
					}).show();
		}
	}

	/**
	 * Null until the repeat popup is first opened.
	 */
	private void dismissRepeatPopWindow() {
		if (repeatTypePopWindow != null) {
			repeatTypePopWindow.dismiss();
		}
	}

	/**将用户列表转换为以逗号分隔的ID串（每个ID前带逗号）
	 * @param joiners
	 */
	private String usersToIDs(ArrayList<User> joiners) {
		// Null or empty input gives the empty string. Each id gets a leading comma, so users a and
		// b give ",a,b"; the counting code elsewhere relies on that leading empty part.
		if (joiners == null || joiners.size() == 0) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (User user : joiners) {
			sb.append(",").append(user.getId().toString());
		}
		return sb.toString();
	}

	/**
	 * 添加参与者
	 */
	private void addUsers() {
		// Toggles the select-all row. Turning it off clears every participant, also ones picked
		// through the chooser. Turning it on replaces atuids with the members of the current
		// scope.
		ArrayList<User> joiners = new ArrayList<User>();
		if (isCheckTeamGroupMember) {
			isCheckTeamGroupMember = false;
			iv_add_event_teamgroup_member.setBackgroundResource(R.drawable.duigou);
			event.setAtuids(null);
			tv_add_event_joiner.setText("已选择0位参与者");
			tv_add_event_joiner.setTextColor(getResources().getColor(R.color.grey_replycolor));
		} else {
			isCheckTeamGroupMember = true;
			iv_add_event_teamgroup_member.setBackgroundResource(R.drawable.duigou_press);
			if (project != null) {// 项目成员
				if (!TextUtils.isEmpty(project.getJoinerids())) {
					String[] ids = project.getJoinerids().split(",");
					for (int i = 0; i < ids.length; i++) {
						if (!TextUtils.isEmpty(ids[i])) {
							// Ids with no local user are skipped, so the count can be lower than
							// the number of ids.
							User tempUser = new User(this).findOne(UUID.fromString(ids[i]));
							if (tempUser != null) {
								joiners.add(tempUser);
							}
						}
					}
				}
				// The project owner is added as a User built from the id alone, with no lookup.
				joiners.add(new User(project.getUid()));
				event.setAtuids(usersToIDs(joiners));
				tv_add_event_joiner.setText("已选择" + joiners.size() + "位参与者（点击查看）");
				tv_add_event_joiner.setTextColor(getResources().getColor(R.color.blue_text));
			} else if (team != null) {// 小组成员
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
				event.setAtuids(usersToIDs(joiners));
				tv_add_event_joiner.setText("已选择" + joiners.size() + "位参与者（点击查看）");
				tv_add_event_joiner.setTextColor(getResources().getColor(R.color.blue_text));
			} else {// 全部同事
				// Global launch: all users from the local store except the current user. The scan
				// runs from the end and stops at the first match, so one entry at most is removed.
				// If the store returns none, atuids and the label stay unchanged although the
				// checkmark is shown.
				joiners = new User(this).findAll(true);
				if (joiners != null && joiners.size() > 0) {
					for (int i = joiners.size() - 1; i >= 0; i--) {
						if (joiners.get(i).getId().equals(User.getInstance().getId())) {
							joiners.remove(i);
							break;
						}
					}
					event.setAtuids(usersToIDs(joiners));
					tv_add_event_joiner.setText("已选择" + joiners.size() + "位参与者（点击查看）");
					tv_add_event_joiner.setTextColor(getResources().getColor(R.color.blue_text));
				}
			}
		}
	}

	/**
	 * 参与者Popwindow
	 * @param anchor
	 */
	public void showMenu(View anchor) {
		// Resolves the stored ids to users, rebuilds the popup and shows it under the anchor, then
		// attaches the list adapter.
		if (!TextUtils.isEmpty(event.getAtuids())) {
			ArrayList<User> tempUsers = new ArrayList<User>();
			if (!TextUtils.isEmpty(event.getAtuids())) {
				String[] uidStrings = event.getAtuids().split(",");
				for (String str : uidStrings) {
					if (!TextUtils.isEmpty(str)) {
						User tempUser = new User(this).findOne(UUID.fromString(str));
						if (tempUser != null) {
							tempUsers.add(tempUser);
						}
					}
				}
			}
			initJoinerPopupWindow(); // 初始化参与者弹出窗口
			dropDownContainer.showAsDropDown(anchor, 0, 0);
			// Deleting a joiner removes the ",id" substring from atuids and recounts. Example:
			// ",a,b" minus b gives ",a", which splits into two parts, so the label shows 1. When
			// nothing is left the popup closes and the label turns grey.
			JoinerListAdapter adapter = new JoinerListAdapter(this, tempUsers, new JoinerListAdapter.IDeleteJoinerListener() {

				@Override
				public void deleteJoiner(User user) {
					if (user != null) {
						event.setAtuids(event.getAtuids().replace("," + user.getId(), ""));
						if (TextUtils.isEmpty(event.getAtuids())) {
							dropDownContainer.dismiss();
							tv_add_event_joiner.setText("已选择0位参与者");
							tv_add_event_joiner.setTextColor(getResources().getColor(R.color.grey_replycolor));
						} else {
							tv_add_event_joiner.setText("已选择" + (event.getAtuids().split(",").length - 1) + "位参与者（点击查看）");
						}
					}
				}
			});
			lv_joiners.setAdapter(adapter);
		}
	}

	/**
	 * List inside the joiner popup; rebound each time initJoinerPopupWindow runs.
	 */
	private ListView lv_joiners;

	/* 初始化参与者popwindow */
	private void initJoinerPopupWindow() {
		// A new popup is created on every call, 20 px narrower than the screen, and lv_joiners is
		// rebound to its list.
		int mScreenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		LinearLayout localLinearLayout = (LinearLayout) View.inflate(this, R.layout.popwindow, null);
		lv_joiners = (ListView) localLinearLayout.findViewById(R.id.lv_popwindow);
		lv_joiners.setBackgroundColor(getResources().getColor(R.color.grey_replycolor));
		dropDownContainer = new PopupWindow(localLinearLayout, mScreenWidth - 20, ViewGroup.LayoutParams.WRAP_CONTENT);
		// 允许外部操作
		dropDownContainer.setFocusable(true);
		dropDownContainer.setOutsideTouchable(true);
		// 背景必须非空 否则点别的区域无法关闭PopWindow
		dropDownContainer.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.grey_replycolor)));
		dropDownContainer.update();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// isSource and degree are reset first so an earlier image's values are never passed on;
		// only the ADDEVENT_PROCESSIMAGE case sets them again.
		super.onActivityResult(requestCode, resultCode, data);
		isSource = false;
		degree = 0;
		switch (requestCode) {
			// Participants picked in FriendChooseActivity are appended to atuids.
			case 8:// 选择成员
				if (data != null) {
					ArrayList<User> tempUsers = (ArrayList<User>) data.getSerializableExtra("friends");
					AddEventJoiner(tempUsers);
				}
				break;
			case ADDEVENT_UPLOADFILE:// 其他文件
				// A file picked in FileListActivity: the attachment fields are filled from it with
				// a fresh random id, then it is uploaded.
				if (data != null) {
					XFFile xfFile = (XFFile) data.getSerializableExtra("xffile");
					if (xfFile != null) {
						event.setFp(xfFile.getFile().getPath());
						event.setFid(UUID.randomUUID());
						event.setFn(xfFile.getFile().getName());
						event.setFt(FileUtil.getFileExtention(xfFile.getFile().getName()));
						uploadTempFile();
					}
				}
				break;
			case ADDEVENT_CAMERA:// 摄像头
				// The camera wrote into imageUri; its file path is read from the DATA column and
				// the image goes through UploadImageActivity. On cancel the empty MediaStore row
				// made before launch is deleted. Any failure while reading is shown as a toast.
				if (resultCode != Activity.RESULT_CANCELED) {
					try {
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cursor = managedQuery(imageUri, proj, null, null, null); // 查询图片路径所在列
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						String path = cursor.getString(column_index);// 图片在的SD卡中的绝对路径
						preProcess(path);
					} catch (Exception e) {
						Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
					}
				} else if (imageUri != null) {
					getContentResolver().delete(imageUri, null, null);
				}
				break;
			case ADDEVENT_PICTURE:// 选择本地图片
				// A gallery image: its path is looked up the same way and sent to
				// UploadImageActivity.
				if (data != null) {
					try {
						Uri originalUri = data.getData(); // 获得图片的uri
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cursor = managedQuery(originalUri, proj, null, null, null); // 查询图片路径所在列
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						String path = cursor.getString(column_index);// 图片在的SD卡中的绝对路径
						preProcess(path);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
					}
				}
				break;
			case ADDEVENT_PROCESSIMAGE:// 处理本地和摄像头图片
				if (data != null) {
					// UploadImageActivity returns the final path plus the issource flag and
					// rotation degree that uploadTempFile sends along. A new random file id is
					// made for each processed image.
					String path = data.getStringExtra("path");
					isSource = data.getBooleanExtra("issource", false);
					degree = data.getIntExtra("degree", 0);
					UUID fid = UUID.randomUUID();
					File file = new File(path);
					String filename = file.getName();
					String extName = FileUtil.getFileExtention(filename);
					event.setFid(fid);
					event.setFp(path);
					event.setFn(filename);
					event.setFt(extName);
					orientation = getResources().getConfiguration().orientation;
					// When the image is processed in landscape, the upload waits. The following
					// onResume sends it.
					if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
						uploadTempFile();
					}
				}
				break;
			default:
				break;
		}
	}

	// 本地（摄像头）图片先传入UploadImageActivity类处理
	private void preProcess(String path) {
		// Camera and gallery images both pass through UploadImageActivity; its result arrives as
		// ADDEVENT_PROCESSIMAGE.
		Intent intent = new Intent(EventAddActivity.this, UploadImageActivity.class);
		intent.putExtra("path", path);
		intent.putExtra("ispicture", isPicture);
		startActivityForResult(intent, ADDEVENT_PROCESSIMAGE);
	}

	/**
	 * 增加参与者
	 * @param tempUsers
	 */
	private void AddEventJoiner(ArrayList<User> tempUsers) {
		// Null or empty results change nothing. New ids are appended with leading commas to
		// whatever is stored, and the count is the number of split parts minus the leading empty
		// one. Example: ",a" plus users b and c becomes ",a,b,c", shown as 3.
		if (tempUsers == null || tempUsers.size() == 0) {
			return;
		}
		StringBuffer sBuffer = new StringBuffer();
		for (User user : tempUsers) {
			sBuffer.append(",").append(user.getId().toString());
		}
		if (TextUtils.isEmpty(event.getAtuids())) {
			event.setAtuids(sBuffer.toString());
		} else {
			event.setAtuids(event.getAtuids() + sBuffer);
		}
		tv_add_event_joiner.setText("已选择" + (event.getAtuids().split(",").length - 1) + "位参与者（点击查看）");
		tv_add_event_joiner.setTextColor(getResources().getColor(R.color.blue_text));

	}

	/**
	 * 保存活动
	 */
	private void saveEvent() {
		// Form texts are copied into the event only at this point; times, participants, attachment
		// and scope were written as the user changed them.
		event.setTitle(et_add_event_eventname.getText().toString());
		event.setText(et_add_event_des.getText().toString());
		event.setAddr(et_add_event_address.getText().toString());
		// 弹出对话框
		progressDialog = ProgressDialog.show(EventAddActivity.this, "", "正在保存，请稍候...", true, true);
		event.add(User.getInstance().getEid(), new EntityBase.RequestCallbackListener() {

			@Override
			public void callBack(Object obj) {
				// The release button is re-enabled and the progress dialog closed on every
				// outcome.
				tv_add_event_release.setEnabled(true);
				progressDialog.dismiss();
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(EventAddActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				} else if (bundle.getBoolean("issuccess")) {
					Toast.makeText(EventAddActivity.this, "发布成功", Toast.LENGTH_LONG).show();
					GlobalUtil.hideInput(EventAddActivity.this);
					TeamDiscuss tempTeamDiscuss = new TeamDiscuss();
					Event tempEvent = (Event) bundle.getSerializable("data");
					new Event(EventAddActivity.this).add(tempEvent);
					tempTeamDiscuss.setPid(tempEvent.getId());
					tempTeamDiscuss.setContent(tempEvent.getText());
					tempTeamDiscuss.setTitle(tempEvent.getTitle());
					tempTeamDiscuss.setDatatype(4);
					tempTeamDiscuss.setCreatetime(tempEvent.getTime());
					tempTeamDiscuss.setIspublic(tempEvent.getIspublic());
					tempTeamDiscuss.setUserid(tempEvent.getUid());
					tempTeamDiscuss.setReceiveid(null);
					tempTeamDiscuss.setAtuserid(tempEvent.getAtuids());
					tempTeamDiscuss.setReplycontent("");
					tempTeamDiscuss.setReplyatuserid("");
					tempTeamDiscuss.setReplyid(null);
					tempTeamDiscuss.setReplyuserid(null);
					tempTeamDiscuss.setRepeatid(tempEvent.getRepeatid());
					tempTeamDiscuss.setLasttime(tempEvent.getLasttime());
					tempTeamDiscuss.setLastbrowsetime(tempEvent.getLastbrowsetime());
					tempTeamDiscuss.setListtype(0);
					new TeamDiscuss(EventAddActivity.this).add(tempTeamDiscuss);
					// Two broadcasts tell the discussion lists to refresh; the second carries the
					// new TeamDiscuss entry itself.
					Intent tempIntent = new Intent();
					tempIntent.putExtra("updatetype", 0);
					tempIntent.setAction(TeamDiscussListActivity.Action_UpdateTeamdiscussReceiver);
					sendBroadcast(tempIntent);
					Intent tempIntent1 = new Intent();
					tempIntent1.setAction(TeamGroupDataActivity.Action_UpdateTeamdiscussReceiver);
					tempIntent1.putExtra("teamdiscuss", tempTeamDiscuss);
					sendBroadcast(tempIntent1);
					finish();
				} else {
					// Other server results are handled by checkErrorCode and the screen stays
					// open.
					checkErrorCode(bundle, EventAddActivity.this);
				}
			}
		});
	}

	private void deleteNotify() {
		// Clearing the reminder also hides its delete icon and restores the text that showDatePick
		// treats as no reminder.
		event.setRemind(null);
		tv_add_event_notify.setText("不提醒");
		iv_add_event_delete_notify.setVisibility(View.GONE);
	}

	/**
	 * The attachment row is restored and the attachment fields cleared only when the server reports
	 * success. On other outcomes the current attachment stays in place.
	 */
	private void deleteTempFile() {
		// The temporary upload is deleted on the server by its file id.
		new TeamDiscuss().deleteFile(event.getFid(), FileOperateAction.deletetempteamfile, FileType.TeamDiscussFile, User.getInstance().getEid(),
				new EntityBase.RequestCallbackListener() {

					@Override
					public void callBack(Object obj) {
						Bundle bundle = (Bundle) obj;
						if (bundle == null) {
							Toast.makeText(EventAddActivity.this, "回调失败", Toast.LENGTH_LONG).show();
						} else if (bundle.getBoolean("issuccess")) {
							ll_add_event_attachment_info.setVisibility(View.GONE);
							ll_add_event_attachment.setVisibility(View.VISIBLE);
							tv_add_event_attachment_name.setText("");
							Toast.makeText(EventAddActivity.this, "删除成功", Toast.LENGTH_LONG).show();
							// Fs, the value stored from the upload reply, is cleared here as well
							// because clearFile does not touch it.
							clearFile();
							event.setFs(null);
						} else {
							Toast.makeText(EventAddActivity.this, bundle.getString("data"), Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	private void uploadTempFile() {
		// Uploads the file at event.getFp under event.getFid with the isSource and degree values
		// from the last image step. Success shows the attachment name in place of the add row and
		// keeps the server's data string in Fs; any failure clears the attachment fields and shows
		// the server text, or a default error when that text is null or empty.
		new TeamDiscuss().uploadTempFile(EventAddActivity.this, event.getFid(), event.getFp(), isSource, degree, new EntityBase.RequestCallbackListener() {

			@Override
			public void callBack(Object obj) {
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					clearFile();
					Toast.makeText(EventAddActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				} else if (bundle.getBoolean("issuccess")) {
					ll_add_event_attachment_info.setVisibility(View.VISIBLE);
					ll_add_event_attachment.setVisibility(View.GONE);
					tv_add_event_attachment_name.setText(event.getFn());
					event.setFs(bundle.getString("data"));
				} else {
					clearFile();
					if (bundle.getString("data") == null || bundle.getString("data").equals("")) {
						Toast.makeText(EventAddActivity.this, getString(R.string.upload_attachment_error), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(EventAddActivity.this, bundle.getString("data"), Toast.LENGTH_LONG).show();
					}
				}
			}
		});

	}

	/**
	 * Resets path, id, name and type of the attachment; Fs is left alone. Does nothing when event
	 * is null.
	 */
	private void clearFile() {
		if (event != null) {
			event.setFp(null);
			event.setFid(null);
			event.setFn(null);
			event.setFt(null);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Called by showDialog(0) from the local-file menu item; the id is passed on to
		// OpenFileDialog. The chosen path becomes the attachment with a fresh random id and is
		// uploaded right away.
		Dialog dialog = OpenFileDialog.createDialog(id, EventAddActivity.this, "打开文件", new OpenFileDialog.CallbackBundle() {
			@Override
			public void callback(Bundle bundle) {
				String filepath = bundle.getString("path");
				File file = new File(filepath);
				event.setFp(filepath);
				event.setFid(UUID.randomUUID());
				event.setFn(file.getName());
				event.setFt(FileUtil.getFileExtention(file.getName()));
				uploadTempFile();
			}
		}, null);
		return dialog;
	}

	/**
	 * 默认开始、结束时间
	 */
	private void setDefaultStartEndTime() {
		// Start is one hour from now at minute 00; end is 18:00 today, or 18:00 tomorrow once the
		// hour is past 16. Example: at 17:20 start shows 18:00 today and end 18:00 tomorrow; at
		// 23:30 the added hour rolls start to 0:00 of the next day. The start hour is not
		// zero-padded, which parsing with HH still accepts.
		Calendar calendar = Calendar.getInstance();
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		Calendar start = (Calendar) calendar.clone();
		start.add(Calendar.HOUR_OF_DAY, 1);
		int startMonth = start.get(Calendar.MONTH) + 1, startDay = start.get(Calendar.DAY_OF_MONTH);
		tv_add_event_start.setText(start.get(Calendar.YEAR) + "-" + (startMonth < 10 ? "0" + startMonth : String.valueOf(startMonth)) + "-"
				+ (startDay < 10 ? "0" + startDay : String.valueOf(startDay)) + " " + start.get(Calendar.HOUR_OF_DAY) + ":00");
		if (calendar.get(Calendar.HOUR_OF_DAY) > 16) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			month = calendar.get(Calendar.MONTH) + 1;
			day = calendar.get(Calendar.DAY_OF_MONTH);
			tv_add_event_end.setText(calendar.get(Calendar.YEAR) + "-" + (month < 10 ? "0" + month : String.valueOf(month)) + "-"
					+ (day < 10 ? "0" + day : String.valueOf(day)) + " " + "18:00");
		} else {
			tv_add_event_end.setText(calendar.get(Calendar.YEAR) + "-" + (month < 10 ? "0" + month : String.valueOf(month)) + "-"
					+ (day < 10 ? "0" + day : String.valueOf(day)) + " " + "18:00");
		}
		// Kept so exit can tell whether the user changed the times.
		initStart = tv_add_event_start.getText().toString();
		initEnd = tv_add_event_end.getText().toString();
	}

	/**
	 * Builds a fresh date and time dialog for one of four targets and stores the target in the
	 * type field, which the dialog's button handler reads.
	 */
	public void showDatePick(int type) { // 1:开始时间 2：结束时间 3：提醒 4：重复截止时间
		GlobalUtil.hideInput(this);
		this.type = type;
		builder = new AlertDialog.Builder(this);
		// 通过LayoutInflater来加载一个xml的布局文件作为一个View对象
		pickView = View.inflate(this, R.layout.datepicker, null);
		tvTimePickerTitle = (TextView) pickView.findViewById(R.id.tv_timepicker_title);
		tv_datepicker_title = (TextView) pickView.findViewById(R.id.tv_datepicker_title);
		datePicker = (DatePicker) pickView.findViewById(R.id.date_picker);
		timePicker = (TimePicker) pickView.findViewById(R.id.time_picker);
		tvTimePickerTitle.setVisibility(View.GONE);
		tv_datepicker_title.setVisibility(View.GONE);
		timePicker.setIs24HourView(true); // 设置24小时制
		// 设置自定义的布局文件作为弹出框的Content
		builder.setView(pickView);
		sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
		if (type == 1) {// 开始时间
			builder.setTitle("选取活动开始时间");
			try {
				Date tempDate = sdf.parse(tv_add_event_start.getText().toString() + ":00");
				// Date.getYear counts from 1900 and getMonth from 0, the same base DatePicker.init
				// uses for the month, so only the year needs the offset.
				datePicker.init(tempDate.getYear() + 1900, tempDate.getMonth(), tempDate.getDate(), this);
				timePicker.setCurrentHour(tempDate.getHours());
				timePicker.setCurrentMinute(tempDate.getMinutes());
			} catch (ParseException e) {

			}
		} else if (type == 2) { // 结束时间
			builder.setTitle("选取活动结束时间");
			try {
				Date tempDate = sdf.parse(tv_add_event_end.getText().toString() + ":00");
				datePicker.init(tempDate.getYear() + 1900, tempDate.getMonth(), tempDate.getDate(), this);
				timePicker.setCurrentHour(tempDate.getHours());
				timePicker.setCurrentMinute(tempDate.getMinutes());
			} catch (ParseException e) {

			}
		} else if (type == 3) { // 提醒
			builder.setTitle("选取活动提醒时间");
			String dateString = tv_add_event_notify.getText().toString();
			// With no reminder yet only the time is set to now, and the date picker keeps its own
			// default date.
			if (TextUtils.isEmpty(dateString) || dateString.equals("不提醒")) {
				Calendar calendar = Calendar.getInstance();
				timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
			} else {
				try {
					Date tempDate = sdf.parse(dateString + ":00");
					datePicker.init(tempDate.getYear() + 1900, tempDate.getMonth(), tempDate.getDate(), this);
					timePicker.setCurrentHour(tempDate.getHours());
					timePicker.setCurrentMinute(tempDate.getMinutes());
				} catch (ParseException e) {

				}
			}
		} else if (type == 4) { // 重复时间
			builder.setTitle("选取周期性重复活动截止时间");
			String dateString = tv_add_event_repeattime.getText().toString();
			if (TextUtils.isEmpty(dateString) || dateString.equals("设置截止时间")) {
				Calendar calendar = Calendar.getInstance();
				timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
			} else {
				try {
					Date tempDate = sdf.parse(dateString + ":00");
					datePicker.init(tempDate.getYear() + 1900, tempDate.getMonth(), tempDate.getDate(), this);
					timePicker.setCurrentHour(tempDate.getHours());
					timePicker.setCurrentMinute(tempDate.getMinutes());
				} catch (ParseException e) {

				}
			}
		} else {
			// Other values show nothing; the callers pass only 1 to 4.
			return;
		}
		// Back or an outside tap goes through the same handler as Cancel, so the picker rows are
		// re-enabled in that case too.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
			}
		});
		builder.setPositiveButton("确定", this);
		builder.setNegativeButton("取消", this);
		builder.create().show();
	}

	/**
	 * Required by the listener passed to datePicker.init; the chosen date is read only when OK is
	 * pressed.
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// All four picker rows are re-enabled whichever row opened the dialog.
		ll_add_event_notify.setEnabled(true);
		ll_add_event_start.setEnabled(true);
		ll_add_event_end.setEnabled(true);
		ll_add_event_repeattime.setEnabled(true);

		StringBuffer sbDateTime = new StringBuffer();
		sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
		switch (which) {
			case -1: // 确定
				try {
					Object[] dates = { datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
							timePicker.getCurrentMinute() };
					// Example: day 7 of month 3 at 9:05 gives a label ending in -03-07 9:05, hour
					// unpadded and minute padded, matching the labels from setDefaultStartEndTime.
					sbDateTime.append(String.format("%d-%02d-%02d %d:%02d", dates));
					// The label is set first and then parsed back, so the event holds what is
					// shown. A parse failure leaves the label changed and the event field
					// unchanged.
					switch (this.type) {
						case 1:
							tv_add_event_start.setText(sbDateTime);
							event.setStart(sdf.parse(tv_add_event_start.getText().toString() + ":00"));
							break;
						case 2:
							tv_add_event_end.setText(sbDateTime);
							event.setEnd(sdf.parse(tv_add_event_end.getText().toString() + ":00"));
							break;
						case 3:
							tv_add_event_notify.setText(sbDateTime);
							RemindInfo remindInfo = new RemindInfo();
							remindInfo.setTime(sdf.parse(tv_add_event_notify.getText().toString() + ":00"));
							event.setRemind(remindInfo);
							iv_add_event_delete_notify.setVisibility(View.VISIBLE);
							break;
						case 4:// 活动截止时间
							tv_add_event_repeattime.setText(sbDateTime);
							event.setRepeattime(sdf.parse(tv_add_event_repeattime.getText().toString() + ":00"));
							break;
						default:
							break;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;
			// Cancel closes the dialog and keeps every label and event field as before.
			case -2: // 取消
				dialog.cancel();
				break;
			default:
				break;

		}
	}

	/**
	 * 显示隐私设置
	 */
	private void loadPublicSetting() {
		// Each call toggles the panel. The radio buttons and scope defaults are set up only on the
		// first opening, guarded by isLoadTeamGroup, so repeated openings do not add buttons
		// again.
		if (ll_add_event_ispublic.getVisibility() == View.VISIBLE) {
			ll_add_event_ispublic.setVisibility(View.GONE);
		} else {
			ll_add_event_ispublic.setVisibility(View.VISIBLE);
			if (team != null) {
				rb_add_event_private.setText(R.string.private_team);
			} else {
				rb_add_event_private.setText("仅发起者、参与者可见");
			}
			if (!isLoadTeamGroup) {
				isLoadTeamGroup = true;
				// In a global launch the public radio starts checked, and the project and team
				// groups appear only when their lists are non-empty; the team group takes a
				// different background when it follows the project group.
				if (project == null && team == null) {//全局发起
					rb_add_event_public.setChecked(true);
					rb_add_event_private.setChecked(false);
					if (projects.size() > 0) {//有项目
						ll_add_event_project.setVisibility(View.VISIBLE);
						ll_add_event_project.setBackgroundColor(getResources().getColor(R.color.grey_replycolor));
						addProjectRadioButton();
						if (teams.size() > 0) {//既有项目，又有团队
							ll_add_event_team.setVisibility(View.VISIBLE);
							ll_add_event_team.setBackgroundColor(getResources().getColor(R.color.grey_textcolor));
							addTeamRadioButton();
						} else {//有项目，但无团队
							ll_add_event_team.setVisibility(View.GONE);
						}
					} else {//无项目
						ll_add_event_project.setVisibility(View.GONE);
						if (teams.size() > 0) {//无项目，但有团队
							ll_add_event_team.setVisibility(View.VISIBLE);
							ll_add_event_team.setBackgroundColor(getResources().getColor(R.color.grey_replycolor));
							addTeamRadioButton();
						} else {//无项目、无团队
							ll_add_event_team.setVisibility(View.GONE);
						}
					}
				} else {//项目内发起或小组内发起
					// Inside a project or team the event is rebound to it the same way fillDatas
					// does.
					if (project != null) {// 项目内
						event.setIspublic(project.getIspublic() == 1);
						event.setGid(project.getId());
						event.setGt(0);
					}
					if (team != null) {// 小组内
						rb_add_event_public.setChecked(false);
						rb_add_event_private.setChecked(true);
						rb_add_event_public.setText(R.string.public_team);
						rb_add_event_private.setText(R.string.private_team);
						event.setIspublic(true);
						event.setGid(team.getId());
						event.setGt(1);
					}
				}
			}
		}
	}

	/**
	 * 增加RadioButton（project）
	 */
	private void addProjectRadioButton() {
		// Each button carries its Project as tag. A click clears both groups and both privacy
		// radios, then checks only itself, so one choice holds across the two separate
		// RadioGroups. Visibility follows the project flag (1 gives true), gt is 0 and the name
		// goes to gn and the label.
		for (Project item : projects) {
			RadioButton radioButton = new RadioButton(this);
			radioButton.setText(item.getName());
			radioButton.setButtonDrawable(R.drawable.selector_radiobutton);
			radioButton.setPadding(48, MainActivity.MarginSize, 0, MainActivity.MarginSize);
			radioButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			radioButton.setTag(item);
			radioButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					rb_add_event_public.setChecked(false);
					rb_add_event_private.setChecked(false);
					rg_add_event_project.clearCheck();
					rg_add_event_team.clearCheck();
					RadioButton tempRadioButton = (RadioButton) v;
					Project tempProject = (Project) tempRadioButton.getTag();
					event.setIspublic(tempProject.getIspublic() == 1);
					event.setGid(tempProject.getId());
					event.setGt(0);
					tv_add_event_public_setting.setText("隐私设置-项目");
					tv_add_event_teamgroup_name.setVisibility(View.VISIBLE);
					tv_add_event_teamgroup_name.setText(tempProject.getName());
					event.setGn(tempProject.getName());
					tempRadioButton.setChecked(true);
					ll_add_event_ispublic.setVisibility(View.GONE);
				}

			});
			// Prechecks the button of the project from the launch intent, if any.
			if (project != null) {
				if (item.getId().equals(project.getId())) {
					radioButton.setChecked(true);
				}
			}

			rg_add_event_project.addView(radioButton);
		}
	}

	/**
	 * 增加RadioButton（team）
	 */
	private void addTeamRadioButton() {
		// Same as addProjectRadioButton, except that a team always sets ispublic true and gt 1.
		for (Team item : teams) {
			RadioButton radioButton = new RadioButton(this);
			radioButton.setText(item.getName());
			radioButton.setButtonDrawable(R.drawable.selector_radiobutton);
			radioButton.setPadding(48, MainActivity.MarginSize, 0, MainActivity.MarginSize);
			radioButton.setTag(item);
			radioButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					rb_add_event_public.setChecked(false);
					rb_add_event_private.setChecked(false);
					rg_add_event_project.clearCheck();
					rg_add_event_team.clearCheck();
					RadioButton tempRadioButton = (RadioButton) v;
					Team tempTeam = (Team) tempRadioButton.getTag();
					event.setIspublic(true);
					event.setGid(tempTeam.getId());
					event.setGt(1);
					tv_add_event_public_setting.setText("隐私设置-小组");
					tv_add_event_teamgroup_name.setVisibility(View.VISIBLE);
					tv_add_event_teamgroup_name.setText(tempTeam.getName());
					event.setGn(tempTeam.getName());
					tempRadioButton.setChecked(true);
					ll_add_event_ispublic.setVisibility(View.GONE);
				}

			});
			if (team != null) {
				if (team.getId().equals(item.getId())) {
					radioButton.setChecked(true);
				}
			}
			rg_add_event_team.addView(radioButton);
		}
	}

	/**
	 * 为弹出窗口实现监听类
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The menu closes before any choice is handled.
			uploadFilePopWindow.dismiss();
			switch (v.getId()) {
				case R.id.rl_pw_menu_camera: // 摄像头上传文件
					try {
						// An empty MediaStore row is created to get a Uri the camera can write
						// into; any failure here only shows a toast.
						String fileName = "new-photo-name.jpg";
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.TITLE, fileName);
						values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
						imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						Intent captrueIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						captrueIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
						startActivityForResult(captrueIntent, ADDEVENT_CAMERA);
					} catch (Exception e) {
						Toast.makeText(EventAddActivity.this, "拍照功能不可用，请检查是否有SD卡", Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.rl_pw_menu_picture:// 本地图片上传文件
					// A gallery pick returns as ADDEVENT_PICTURE.
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, ADDEVENT_PICTURE);
					break;
				case R.id.rl_pw_menu_files:// 本地文件
					// Opens the dialog built in onCreateDialog.
					showDialog(0);
					break;
				case R.id.rl_pw_menu_download:// 云端文件
					// The chosen cloud file returns as ADDEVENT_UPLOADFILE.
					Intent i = new Intent(EventAddActivity.this, FileListActivity.class);
					i.putExtra("filelisttype", 1);
					startActivityForResult(i, ADDEVENT_UPLOADFILE);
					break;
				default:
					break;
			}
		}

	};

	@Override
	protected void onResume() {
		// 横屏处理图片后，在下一次onResume时上传
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Reset before uploading so a later resume does not send the same file again.
			orientation = Configuration.ORIENTATION_PORTRAIT;
			uploadTempFile();
		}
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These three values are read back in getIntentInfo; the event carries all choices made so
		// far.
		outState.putParcelable("imageUri", imageUri);
		outState.putInt("orientation", orientation);
		outState.putSerializable("event", event);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key follows the same path as the back button, so unsaved input triggers the
		// confirm dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();// 表示按返回键
		}
		return false;

	}

}
