/*
 * Builds one Apply request from a form and submits it with apply.save. The form holds a type code
 * from 0 to 2, a leave code, start and end times, one approver, copy recipients, a description and
 * one attachment. Each control writes into apply as it changes, and after recreation initApply
 * redraws the controls from apply. Camera and gallery images go through UploadImageActivity before
 * upload, while files picked from a list or dialog are uploaded at once by uploadTempFile. The
 * type field tells the shared date dialog handler which row it edits, and imageUri, orientation
 * and apply are kept across recreation in the saved-instance bundle.
 */
package cn.jaldavel.android.activity.application.attendance;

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
import android.view.ViewGroup.LayoutParams;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.JoinerListAdapter;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.friend.FriendChooseActivity;
import cn.jaldavel.android.activity.me.FileListActivity;
import cn.jaldavel.android.activity.view.UploadFilePopWindow;
import cn.jaldavel.android.activity.work.UploadImageActivity;
import cn.jaldavel.android.model.Apply;
import cn.jaldavel.android.model.EntityBase;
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
 * Serves both as the click listener for its own views and as the button listener of the date-time
 * dialog. The two onClick overloads are told apart only by their parameter types.
 */
public class ApplyAddActivity extends BaseBackActivity implements DialogInterface.OnClickListener, DatePicker.OnDateChangedListener {

	//back
	private ImageButton ib_add_apply_back;
	private TextView tv_add_apply_release;
	//type
	private TextView tv_add_apply_type;
	private TextView tv_add_apply_leavetype;
	//开始时间、结束时间
	private LinearLayout ll_add_apply_starttime;
	private TextView tv_add_apply_starttime;
	private LinearLayout ll_add_apply_endtime;
	private TextView tv_add_apply_endtime;
	//审批人
	private TextView tv_add_apply_approver;
	private TextView tv_add_apply_addapprover;
	//抄送人
	private TextView tv_add_apply_ccuser;
	private TextView tv_add_apply_addccuser;
	//des
	private EditText et_add_apply_des;
	private RelativeLayout rl_add_apply_cleartext;
	private TextView tv_add_apply_descount;
	//attachment
	private TextView tv_add_apply_attachment;
	private LinearLayout ll_add_apply_attachment_info;
	private TextView tv_add_apply_attachment_name;
	private ImageButton ib_add_apply_delete_attachment;
	//请假类型pw
	private RadioButton rb_apply_leavetype_shijia;
	private RadioButton rb_apply_leavetype_tiaoxiu;
	private RadioButton rb_apply_leavetype_yunjianjia;
	private RadioButton rb_apply_leavetype_chanjiapei;
	private RadioButton rb_apply_leavetype_bingjia;
	private RadioButton rb_apply_leavetype_nianjia;
	private RadioButton rb_apply_leavetype_hunjia;
	private RadioButton rb_apply_leavetype_shangjia;
	private TextView tv_apply_leavetype_sure;
	//apply type pw
	private RadioButton rb_apply_type_leave;
	private RadioButton rb_apply_type_overtime;
	private RadioButton rb_apply_type_travel;
	private TextView tv_apply_type_sure;
	
	/**
	 * The request being built. fillDatas either creates it new or takes it from the saved bundle,
	 * and every picker, popup and upload callback writes into this one object.
	 */
	Apply apply;
	
	//抄送人ListView
	private ListView lv_ccusers;
	
    //文件管理器
    private UploadFilePopWindow uploadFilePopWindow;
    
    /**
     * builder, pickView and both pickers are replaced on each showDatePick call. The dialog button
     * handler reads the date and time from the pickers made most recently.
     */
    AlertDialog.Builder builder;
    private TextView tv_timepicker_title;
    private TextView tv_datepicker_title;
	View pickView;
	private DatePicker datePicker;
	private TimePicker timePicker;
	/**
	 * Request codes for the attachment sources. The approver and copy-recipient choosers use the
	 * literal codes 13 and 14 in onClick and onActivityResult, so a new code must not reuse either
	 * value.
	 */
	private static final int ADDAPPLY_UPLOADFILE = 34;
	private static final int ADDAPPLY_CAMERA = 35;
	private static final int ADDAPPLY_PICTURE = 36;
	private static final int ADDAPPLY_PROCESSIMAGE = 37;
	
	//from camera and gallery
	Uri imageUri;
	//横竖屏切换
	private int orientation = Configuration.ORIENTATION_PORTRAIT;
	
	//相机照片和网络照片
	private boolean isPicture = false;
	/**
	 * Set only from the UploadImageActivity result, and passed with degree to
	 * apply.uploadTempFile.
	 */
	private boolean isSource = false;
	private int degree = 0;
	
	//弹出窗口
	protected PopupWindow ccuserPopupWindow;
	/**
	 * Both selection popups are created on first use in onClick and reused after that. exit checks
	 * each one for null before asking whether it is showing.
	 */
	PopupWindow leavetypetPopupWindow;
	PopupWindow typePopupWindow;
	//初始化时间
	private String initStart = "";
	/**
	 * Holds the default text of the end row, and initStart holds that of the start row. exit
	 * compares the current rows with these two values to decide whether the times were changed.
	 */
	private String initEnd = "";
	/**
	 * Tells which row the open date dialog edits: 1 for start, 2 for end. showDatePick writes it
	 * and onClick(DialogInterface, int) reads it, so only one dialog may be open at a time. This
	 * is why the time rows are disabled while a dialog is showing.
	 */
	private int type = 0;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_add_apply;
	}

	/**
	 * Looks up only the views of the main layout. The popup controls are looked up in their own
	 * init methods, so those fields stay null until each popup is first opened.
	 */
	@Override
	protected void initView() {
		//back
		ib_add_apply_back = (ImageButton) findViewById(R.id.ib_add_apply_back);
		tv_add_apply_release = (TextView) findViewById(R.id.tv_add_apply_release);
		//type
		tv_add_apply_type = (TextView) findViewById(R.id.tv_add_apply_type);
		tv_add_apply_leavetype = (TextView) findViewById(R.id.tv_add_apply_leavetype);
		//开始时间、结束时间
		ll_add_apply_starttime = (LinearLayout) findViewById(R.id.ll_add_apply_starttime);
		tv_add_apply_starttime = (TextView) findViewById(R.id.tv_add_apply_starttime);
		ll_add_apply_endtime = (LinearLayout) findViewById(R.id.ll_add_apply_endtime);
		tv_add_apply_endtime = (TextView) findViewById(R.id.tv_add_apply_endtime);
		//审批人
		tv_add_apply_approver = (TextView) findViewById(R.id.tv_add_apply_approver);
		tv_add_apply_addapprover = (TextView) findViewById(R.id.tv_add_apply_addapprover);
		//抄送人
		tv_add_apply_ccuser = (TextView) findViewById(R.id.tv_add_apply_ccuser);
		tv_add_apply_addccuser = (TextView) findViewById(R.id.tv_add_apply_addccuser);
		//des
		et_add_apply_des = (EditText) findViewById(R.id.et_add_apply_des);
		rl_add_apply_cleartext = (RelativeLayout) findViewById(R.id.rl_add_apply_cleartext);
		tv_add_apply_descount = (TextView) findViewById(R.id.tv_add_apply_descount);
		//attachment
		tv_add_apply_attachment = (TextView) findViewById(R.id.tv_add_apply_attachment);
		ll_add_apply_attachment_info = (LinearLayout) findViewById(R.id.ll_add_apply_attachment_info);
		tv_add_apply_attachment_name = (TextView) findViewById(R.id.tv_add_apply_attachment_name);
		ib_add_apply_delete_attachment = (ImageButton) findViewById(R.id.ib_add_apply_delete_attachment);
	}
	
	/**
	 * Empty, because this screen reads nothing from the Intent that starts it.
	 */
	@Override
	protected void getIntentInfo() {
		
	}

	/**
	 * Every view listed here reports to onClick(View), which branches on the view id. The
	 * description box also gets a TextWatcher that drives its character counter.
	 */
	@Override
	protected void setListener() {
		//back
		ib_add_apply_back.setOnClickListener(this);
		tv_add_apply_release.setOnClickListener(this);
		//type
		tv_add_apply_type.setOnClickListener(this);
		tv_add_apply_leavetype.setOnClickListener(this);
		//开始时间、结束时间
		ll_add_apply_starttime.setOnClickListener(this);
		ll_add_apply_endtime.setOnClickListener(this);
		//审批人
		tv_add_apply_approver.setOnClickListener(this);
		tv_add_apply_addapprover.setOnClickListener(this);
		//抄送人
		tv_add_apply_ccuser.setOnClickListener(this);
		tv_add_apply_addccuser.setOnClickListener(this);
		//des
		rl_add_apply_cleartext.setOnClickListener(this);
		//attachment
		tv_add_apply_attachment.setOnClickListener(this);
		ib_add_apply_delete_attachment.setOnClickListener(this);
		et_add_apply_des.setOnClickListener(this);
		et_add_apply_des.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				//edittext大小改变引起的重绘问题
				android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) et_add_apply_des.getLayoutParams();
				params.height = LayoutParams.WRAP_CONTENT;
				et_add_apply_des.setLayoutParams(params);
			}
			@Override
			public void afterTextChanged(Editable s) {
				// The counter shows half of getTextCount, rounded up, against a limit of 300, so
				// the real threshold is 600. For example, a count of 5 shows "3/300", 600 shows
				// "300/300" in the normal colour, and 601 shows "301/300" in red. The text itself
				// is never cut; only the colour warns.
				int count = GlobalUtil.getTextCount(s.toString());
				tv_add_apply_descount.setText((int)Math.ceil((float)count/2)+"/300");
				if (count > 600) {
					//超出300字
					tv_add_apply_descount.setTextColor(getResources().getColor(R.color.red));
				} else {
					tv_add_apply_descount.setTextColor(getResources().getColor(R.color.taskName_black));
				}
			}
		});
	}

	/**
	 * When a saved bundle exists, the form is rebuilt from it through initApply; otherwise a fresh
	 * Apply gets default times. This method uses the views found in initView, so it must run after
	 * that. A missing orientation key falls back to ORIENTATION_UNDEFINED, which onResume treats
	 * as not landscape.
	 */
	@Override
	protected void fillDatas() {
		if (savedInstanceState != null) {
			imageUri = (Uri) savedInstanceState.getParcelable("imageUri");
			apply = (Apply) savedInstanceState.getSerializable("apply");
			orientation = savedInstanceState.getInt("orientation", Configuration.ORIENTATION_UNDEFINED);
			
			initApply();
		}else {
	    	apply = new Apply();
	    	setDefaultStartEndTime();
		}
	}
	
	/**
	 * Redraws every control from apply after recreation. The leave-type row is hidden first and
	 * shown again only in the default branch, so it is visible for type 0 and for any value other
	 * than 1 and 2.
	 */
	private void initApply(){
		tv_add_apply_leavetype.setVisibility(View.GONE);
		//type
		switch (apply.getType()) {
		case 2:
			tv_add_apply_type.setText("公出申请");
			break;
		case 1:
			tv_add_apply_type.setText("加班申请");
			break;
		default:
			tv_add_apply_leavetype.setVisibility(View.VISIBLE);
			tv_add_apply_type.setText("请假申请");
			break;
		}
		//leavetype
		switch (apply.getLeavetype()) {
		case 1:
			tv_add_apply_leavetype.setText("事假");
			break;
		case 2:
			tv_add_apply_leavetype.setText("调休");
			break;
		case 3:
			tv_add_apply_leavetype.setText("孕检假");
			break;
		case 4:
			tv_add_apply_leavetype.setText("产假（陪）");
			break;
		case 5:
			tv_add_apply_leavetype.setText("病假");
			break;
		case 6:
			tv_add_apply_leavetype.setText("年假");
			break;
		case 7:
			tv_add_apply_leavetype.setText("婚假");
			break;
		case 8:
			tv_add_apply_leavetype.setText("丧假");
			break;
		default:
			tv_add_apply_leavetype.setText("事假");
			break;
		}
		//时间
	    SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getInstance();
	    sdf.applyPattern("yyyy-MM-dd HH:mm");
	    if (apply.getStarttime() != null) {
	    	tv_add_apply_starttime.setText(sdf.format(apply.getStarttime()));
	    }
	    if (apply.getEndtime() != null) {
	    	tv_add_apply_endtime.setText(sdf.format(apply.getEndtime()));
	    }
	    //审批人
	    if (!GlobalUtil.isUUIDNull(apply.getApprovaluserid())) {
		    User user = new User(this).findOne(apply.getApprovaluserid());
		    if (user != null) {
		    	if (!TextUtils.isEmpty(user.getEmail()) && user.getEmailisuse() != 0) {
		    		tv_add_apply_approver.setText(user.getName()+"["+user.getEmail()+"]");
		    	} else {
		    		tv_add_apply_approver.setText(user.getName()+"["+user.getPhonenum()+"]");
		    	}
			}
	    }
	    //抄送人
	    if (apply.getCcuserids().size() > 0) {
	    	tv_add_apply_ccuser.setText("已选择"+apply.getCcuserids().size()+"位抄送者（点击查看）");
    		tv_add_apply_ccuser.setTextColor(getResources().getColor(R.color.blue_text));
	    } else {
	    	tv_add_apply_ccuser.setText("已选择0位参与者");
    		tv_add_apply_ccuser.setTextColor(getResources().getColor(R.color.grey_replycolor));
	    }
	    
	    //附件
	    if(!GlobalUtil.isUUIDNull(apply.getFileid())) {
	    	ll_add_apply_attachment_info.setVisibility(View.VISIBLE);
			tv_add_apply_attachment.setVisibility(View.GONE);
			tv_add_apply_attachment_name.setText(apply.getFilename() + (TextUtils.isEmpty(apply.getFiletype()) ? "" : ("." + apply.getFiletype())));
	    } else {
	    	ll_add_apply_attachment_info.setVisibility(View.GONE);
			tv_add_apply_attachment.setVisibility(View.VISIBLE);
	    }
	    
	}
	
	
	/**
	 * Handles clicks from the form, from the radio buttons of both popups, and from their confirm
	 * buttons. The FriendChooseActivity Intent and tempUsers list are built on every click, but
	 * only the approver and copy-recipient branches use them.
	 */
	@Override
	public void onClick(View view) {
		Intent intent = new Intent(this, FriendChooseActivity.class);
		ArrayList<User> tempUsers = new ArrayList<User>();
		switch (view.getId()) {
			case R.id.ib_add_apply_back:
				//返回
				exit();
				break;
			case R.id.tv_add_apply_release:
				//发布
				saveApply();
				break;
			case R.id.tv_add_apply_type:
				if (typePopupWindow == null) {
					//类型setPopupWindow
					initTypePopwindowCondition();
		    	}
				showTypePopwindow();
				break;
			case R.id.tv_add_apply_leavetype:
				if (leavetypetPopupWindow == null) {
					//请假类型setPopupWindow
					initLeaveTypePopwindowCondition();
		    	}
				showLeaveTypePopwindow();
    			break;
			// Both time rows are disabled so that a second tap cannot open another picker. The
			// date dialog's button handler or its cancel listener enables them again.
			case R.id.ll_add_apply_starttime:
				//开始时间——弹出选择
				ll_add_apply_starttime.setEnabled(false);
				ll_add_apply_endtime.setEnabled(false);
				showDatePick(1);
				break;
			case R.id.ll_add_apply_endtime:
				ll_add_apply_starttime.setEnabled(false);
				ll_add_apply_endtime.setEnabled(false);
				showDatePick(2);
				break;
			// The approver chooser runs in single mode and receives a list holding only
			// User.getInstance(). Its result returns under request code 13 and goes to
			// setApplyApprove.
			case R.id.tv_add_apply_approver:
			case R.id.tv_add_apply_addapprover:
				//审批人
				intent.putExtra("choosetype", FriendChooseActivity.CHOOSE_SINGLE);
				intent.putExtra("operatetype", FriendChooseActivity.APPLY_APPROVER);
				tempUsers.add(User.getInstance());
				intent.putExtra("friends", tempUsers);
				startActivityForResult(intent,13);
				break;
			// If there are no copy recipients yet, tapping the summary opens the multi chooser,
			// just as the add button does. Otherwise it shows the current recipients in a dropdown
			// anchored at the add button, where they can be removed.
			case R.id.tv_add_apply_ccuser:
				if (apply.getCcuserids().size() == 0) {
					intent.putExtra("choosetype", FriendChooseActivity.CHOOSE_MULTI);
					intent.putExtra("operatetype", FriendChooseActivity.APPLY_ADD_CCUSER);
					intent.putExtra("friends",apply.getCCUsers(this));
					startActivityForResult(intent,14);
				} else {
					showMenu(tv_add_apply_addccuser);
				}
				break;
			case R.id.tv_add_apply_addccuser:
				//抄送人
				intent.putExtra("choosetype", FriendChooseActivity.CHOOSE_MULTI);
				intent.putExtra("operatetype", FriendChooseActivity.APPLY_ADD_CCUSER);
				intent.putExtra("friends",apply.getCCUsers(this));
				startActivityForResult(intent,14);
				break;
			case R.id.et_add_apply_des:
				//获得焦点的时候
				et_add_apply_des.setFocusable(true);
				break;
			case R.id.rl_add_apply_cleartext:
				//清空text
				if (!TextUtils.isEmpty(et_add_apply_des.getText())) {
					new AlertDialog.Builder(this)
				    .setTitle("提示")
				    .setMessage("确定清空已输入内容么？")
				    .setPositiveButton("清空", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//清空
							et_add_apply_des.setText("");
							dialog.dismiss();
						}
			        }).setNegativeButton("取消", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
			        }).show();
				}
				break;
			case R.id.tv_add_apply_attachment:
				//添加附件
				GlobalUtil.hideInput(this);
			    //实例化UploadFilePopWindow
				uploadFilePopWindow = new UploadFilePopWindow(this, itemsOnClick);
			    //显示窗口
				uploadFilePopWindow.showAtLocation((View) findViewById(R.id.ll_add_apply), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
			    break;
			case R.id.ib_add_apply_delete_attachment:
				//删除附件
				deleteFile();
				break;
			//请假类型
			case R.id.tv_apply_leavetype_sure:
				leavetypetPopupWindow.dismiss();
				break;
			case R.id.rb_apply_leavetype_shijia:
				apply.setLeavetype(1);
				tv_add_apply_leavetype.setText("事假");
				break;
			case R.id.rb_apply_leavetype_tiaoxiu:
				apply.setLeavetype(2);
				tv_add_apply_leavetype.setText("调休");
				break;
			case R.id.rb_apply_leavetype_yunjianjia:
				apply.setLeavetype(3);
				tv_add_apply_leavetype.setText("孕检假");
				break;
			case R.id.rb_apply_leavetype_chanjiapei:
				apply.setLeavetype(4);
				tv_add_apply_leavetype.setText("产假（陪）");
				break;
			case R.id.rb_apply_leavetype_bingjia:
				apply.setLeavetype(5);
				tv_add_apply_leavetype.setText("病假");
				break;
			case R.id.rb_apply_leavetype_nianjia:
				apply.setLeavetype(6);
				tv_add_apply_leavetype.setText("年假");
				break;
			case R.id.rb_apply_leavetype_hunjia:
				apply.setLeavetype(7);
				tv_add_apply_leavetype.setText("婚假");
				break;
			case R.id.rb_apply_leavetype_shangjia:
				apply.setLeavetype(8);
				tv_add_apply_leavetype.setText("丧假");
				break;
			//apply type popwindow
			case R.id.tv_apply_type_sure:
				typePopupWindow.dismiss();
				break;
			// The type 1 and type 2 buttons reset the leave code to 0 and hide the leave-type row.
			// The type 0 button only shows the row and keeps the previous leave code.
			case R.id.rb_apply_type_leave:
				apply.setType(0);
				tv_add_apply_type.setText("请假申请");
				tv_add_apply_leavetype.setVisibility(View.VISIBLE);
				break;
			case R.id.rb_apply_type_overtime:
				apply.setType(1);
				apply.setLeavetype(0);
				tv_add_apply_type.setText("加班申请");
				tv_add_apply_leavetype.setVisibility(View.GONE);
				break;
			case R.id.rb_apply_type_travel:
				apply.setType(2);
				apply.setLeavetype(0);
				tv_add_apply_type.setText("公出申请");
				tv_add_apply_leavetype.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}
    
    //默认开始、结束时间
    private void setDefaultStartEndTime(){
    	// Runs only for a new form. It writes the default text into both rows, records that text
    	// as initStart and initEnd, then parses it into apply so the object matches the rows.
    	Calendar calendar = Calendar.getInstance();
    	int month = calendar.get(Calendar.MONTH) + 1;
    	int day = calendar.get(Calendar.DAY_OF_MONTH);
    	// The start defaults to the next whole hour: at 09:35 it becomes "…-…-… 10:00", at 23:35
    	// "0:00" of the next day. Month and day are zero-padded but the hour is not, so 08:10 gives
    	// "9:00". The HH parse below still accepts a single digit.
    	Calendar start = (Calendar) calendar.clone();
    	start.add(Calendar.HOUR_OF_DAY, 1);
    	int startMonth = start.get(Calendar.MONTH) + 1, startDay = start.get(Calendar.DAY_OF_MONTH);
    	tv_add_apply_starttime.setText(start.get(Calendar.YEAR)+"-"+(startMonth < 10? "0"+startMonth : String.valueOf(startMonth))+"-"+(startDay < 10? "0"+startDay : String.valueOf(startDay))+" "+start.get(Calendar.HOUR_OF_DAY)+":00");
    	// After 16:59 the end becomes 18:00 of the next day; otherwise it is 18:00 today. At 17:20
    	// the end is tomorrow at 18:00, and at 16:40 it is today at 18:00. The end is built from
    	// the current time, not from the start, so at 23:35 both the start (0:00) and the end
    	// (18:00) fall on the next day.
    	if (calendar.get(Calendar.HOUR_OF_DAY) > 16) {
    		calendar.add(Calendar.DATE, 1);
    		month = calendar.get(Calendar.MONTH) + 1;
    		day = calendar.get(Calendar.DAY_OF_MONTH);
    		tv_add_apply_endtime.setText(calendar.get(Calendar.YEAR)+"-"+(month < 10? "0"+month : String.valueOf(month))+"-"+(day < 10? "0"+day : String.valueOf(day))+" "+18+":00");
		} else {
			tv_add_apply_endtime.setText(calendar.get(Calendar.YEAR)+"-"+(month < 10? "0"+month : String.valueOf(month))+"-"+(day < 10? "0"+day : String.valueOf(day))+" "+18+":00");
		}
    	initStart = tv_add_apply_starttime.getText().toString();
    	initEnd = tv_add_apply_endtime.getText().toString();
	    // ":00" is appended so the text fits the yyyy-MM-dd HH:mm:ss pattern. On a parse failure
	    // only a log line is written, and any time not yet set in apply stays as it was.
	    SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getInstance();
	    sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
	    try {
			apply.setStarttime(sdf.parse(initStart + ":00"));
			apply.setEndtime(sdf.parse(initEnd + ":00"));
		} catch (ParseException e) {
			LogUtil.i(e.toString());
		}
    }
    
	/**
	 * 弹出选择日期窗口
	 */
	public void showDatePick(int type) {
		// Builds a fresh dialog on each call, with a date picker and a 24-hour time picker preset
		// from the chosen row's text. Type 1 edits the start and type 2 the end; any other value
		// returns before a dialog is shown.
		GlobalUtil.hideInput(this);
		this.type = type;
		builder = new AlertDialog.Builder(this);
		pickView = View.inflate(this, R.layout.datepicker, null);
		//title
		tv_datepicker_title = (TextView) pickView.findViewById(R.id.tv_datepicker_title);
		tv_timepicker_title = (TextView) pickView.findViewById(R.id.tv_timepicker_title);
        datePicker = (DatePicker) pickView.findViewById(R.id.date_picker);
        timePicker = (TimePicker) pickView.findViewById(R.id.time_picker);
        tv_timepicker_title.setVisibility(View.GONE);
		tv_datepicker_title.setVisibility(View.GONE);
        timePicker.setIs24HourView(true);
        builder.setView(pickView);
        SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getInstance();
	    sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
        switch (type) {
		case 1:
			builder.setTitle("选取开始时间");
			try {
				Date tempDate = sdf.parse(tv_add_apply_starttime.getText().toString()+":00");
				// The old Date getters return years since 1900 and a zero-based month, which fits
				// DatePicker.init because it also takes a zero-based month. A row reading "… 9:00"
				// gives hour 9 and minute 0. If the row text fails to parse, the pickers keep
				// their own starting values.
				datePicker.init(tempDate.getYear() + 1900, tempDate.getMonth(), tempDate.getDate(), this);
				timePicker.setCurrentHour(tempDate.getHours());
		        timePicker.setCurrentMinute(tempDate.getMinutes());
			} catch (ParseException e) {
				LogUtil.i(e.toString());
			}
			break;

		case 2:
			builder.setTitle("选取结束时间");
			try {
				Date tempDate = sdf.parse(tv_add_apply_endtime.getText().toString()+":00");
				datePicker.init(tempDate.getYear() + 1900, tempDate.getMonth(), tempDate.getDate(), this);
				timePicker.setCurrentHour(tempDate.getHours());
		        timePicker.setCurrentMinute(tempDate.getMinutes());
			} catch (ParseException e) {
				LogUtil.i(e.toString());
			}
			break;
		default:
			return;
		}
        // Both buttons go to onClick(DialogInterface, int). A cancel is also routed there as
        // BUTTON_NEGATIVE, so every way of closing the dialog enables the time rows again.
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
    
	/**
	 * 日期变化回调
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		
	}

	/**
	 * 选择日期对话框按钮点击
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {   
		// Enables both time rows first, whichever button was pressed. The positive button writes
		// the picked value into the row chosen by type, then parses the row text plus ":00" into
		// apply. Month, day and minute are zero-padded but the hour is not, so a pick of 9:05
		// writes "… 9:05", which the HH pattern still parses. The negative button cancels the
		// dialog.
		ll_add_apply_starttime.setEnabled(true);
		ll_add_apply_endtime.setEnabled(true);
        StringBuffer sbDateTime = new StringBuffer();
        SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getInstance();
	    sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
        try {
			switch (which) {
			    case DialogInterface.BUTTON_POSITIVE:
			            Object fmtArgs[] = new Object[] { datePicker.getYear(), datePicker.getMonth()+1, datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute() };
			            sbDateTime.append(String.format("%d-%02d-%02d %d:%02d", fmtArgs));
			            switch (type) {
						case 1:
							tv_add_apply_starttime.setText(sbDateTime);
							apply.setStarttime(sdf.parse(tv_add_apply_starttime.getText().toString()+":00"));
							break;
						case 2:
							tv_add_apply_endtime.setText(sbDateTime);		
							apply.setEndtime(sdf.parse(tv_add_apply_endtime.getText().toString()+":00"));
							break;
						default:
							break;
						}
			            break;
			     case DialogInterface.BUTTON_NEGATIVE:
			            dialog.cancel();
			            break;
			     default:
			            break;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public void showMenu(View anchorView) {
		// Rebuilds the popup and a new JoinerListAdapter on every call, so the list shows apply's
		// current recipients. The delete callback scans the id list from the end and removes only
		// the first match, which is the last occurrence of that id. If the list becomes empty, the
		// popup closes and the label resets to zero in grey.
		initCCUserPopupWindow();
		ccuserPopupWindow.showAsDropDown(anchorView, 0, 0);
		JoinerListAdapter adapter = new JoinerListAdapter(ApplyAddActivity.this, apply.getCCUsers(this), new JoinerListAdapter.IDeleteJoinerListener(){
			@Override
			public void deleteJoiner(User user) {
				if (user !=null) {
					for (int i = apply.getCcuserids().size()-1; i >= 0; i--) {
						if (apply.getCcuserids().get(i).equals(user.getId())) {
							apply.getCcuserids().remove(i);
							break;
						}
					}
					if (apply.getCcuserids().size() == 0) {
						ccuserPopupWindow.dismiss();
						tv_add_apply_ccuser.setText("已选择0位参与者");
			    		tv_add_apply_ccuser.setTextColor(getResources().getColor(R.color.grey_replycolor));
					} else {
						tv_add_apply_ccuser.setText("已选择"+apply.getCcuserids().size()+"位抄送者（点击查看）");
					}

				}
			}
		});
		lv_ccusers.setAdapter(adapter);
	}
	
	private void initCCUserPopupWindow(){
		//获取屏幕宽度
		int mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();

		LinearLayout popupLayout = (LinearLayout) View.inflate(this, R.layout.popwindow, null);
		lv_ccusers = (ListView) popupLayout.findViewById(R.id.lv_popwindow);
		lv_ccusers.setBackgroundColor(getResources().getColor(R.color.grey_replycolor));
		//创建PopupWindow对象，其中：
		//第一个参数是用于PopupWindow中的View，第二个参数是PopupWindow的宽度，
		//第三个参数是PopupWindow的高度
		ccuserPopupWindow = new PopupWindow(popupLayout, mScreenWidth-20, LayoutParams.WRAP_CONTENT);
		ccuserPopupWindow.setFocusable(true);
		ccuserPopupWindow.setOutsideTouchable(true);
		//设置PopupWindow的背景
		ccuserPopupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.grey_replycolor)));
		
		ccuserPopupWindow.update();

	}

	//为弹出窗口实现监听类popmenu
    private View.OnClickListener  itemsOnClick = new View.OnClickListener(){

		public void onClick(View v) {
			// Handles the four attachment sources. The popup is dismissed first, whatever was
			// tapped.
			uploadFilePopWindow.dismiss();
			switch (v.getId()) {
			case R.id.rl_pw_menu_camera:
				// 拍照
				try {
					// A MediaStore row is inserted first so the camera writes the photo to its
					// content Uri. That Uri stays in imageUri, which is saved across recreation,
					// so the result can read the path back or delete the row on cancel. Any
					// exception, such as no activity handling the capture intent, only shows a
					// toast.
					String fileName = "new-photo-name.jpg";
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, fileName);  
					values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");  
					imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					// 相机Intent启动
					Intent captrueIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					captrueIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(captrueIntent, ADDAPPLY_CAMERA); 
				} catch (Exception e) {
					Toast.makeText(ApplyAddActivity.this, "拍照功能不可用，请检查是否有SD卡", Toast.LENGTH_LONG).show();
				}
				
				break;
			case R.id.rl_pw_menu_picture:
				// 手机相册
				Intent intent = new Intent();
				/* 开启Pictures画面Type设定为image */
				intent.setType("image/*");
				/* 使用Intent.ACTION_GET_CONTENT这个Action */
				intent.setAction(Intent.ACTION_GET_CONTENT); 
				/* 取得相片后返回本画面 */
				startActivityForResult(intent, ADDAPPLY_PICTURE);
				break;
			case R.id.rl_pw_menu_files:
				//文件管理
				showDialog(0);
				break;
			case R.id.rl_pw_menu_download:
				//系统文件
				Intent intentLeft = new Intent(ApplyAddActivity.this,FileListActivity.class);
				intentLeft.putExtra("filelisttype", 1);
				startActivityForResult(intentLeft, ADDAPPLY_UPLOADFILE);
				break;
			default:
				break;
			}

		}

    };
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// isSource and degree are reset on every result. Only ADDAPPLY_PROCESSIMAGE sets them, so
		// uploads started from the file list or the file dialog send false and 0.
		isSource = false;
		degree = 0;
		switch (requestCode) {
		// The camera and gallery branches do not upload. They hand the image path to preProcess,
		// and the upload starts when ADDAPPLY_PROCESSIMAGE returns.
		case ADDAPPLY_CAMERA:
			//相机
			if (resultCode != RESULT_CANCELED) {
				String imageFileName = null;
				File file = null;
				try {
					//从contentprovider中取出图片路径
					String[] proj = {MediaStore.Images.Media.DATA};
					Cursor cursor = managedQuery(imageUri, proj,
							null, null, null);
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					imageFileName = cursor.getString(column_index);
					file = new File(imageFileName);
					
					// Name and extension are set now, but the upload path is set only when
					// ADDAPPLY_PROCESSIMAGE returns.
					apply.setFilename(FileUtil.getFileNameWithoutExtention(file.getName()));
					apply.setFiletype(FileUtil.getFileExtention(file.getName()));
					
					//添加附件，预处理camera和gallery图片
					preProcess(imageFileName);
					
				} catch (Exception e) {
					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
				}
			} else if (imageUri != null) {
				getContentResolver().delete(imageUri, null, null);
			}
			break;
		case ADDAPPLY_PICTURE:
			//相册
			if (data == null) {
				return;
			}
			Uri originalUri = data.getData();        //获得图片的uri 
			String[] proj = {MediaStore.Images.Media.DATA};
			try {
				Cursor cursor = managedQuery(originalUri, proj, null, null, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String imageFileName = cursor.getString(column_index);
				File file = new File(imageFileName);
				apply.setFilename(FileUtil.getFileNameWithoutExtention(file.getName()));
				apply.setFiletype(FileUtil.getFileExtention(file.getName()));
				
				//添加附件，预处理camera和gallery图片
				preProcess(imageFileName);
				
			}
			catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			}
			break;
		case ADDAPPLY_UPLOADFILE:
			//文件
			if (data != null) {
				XFFile xfFile = (XFFile) data.getSerializableExtra("xffile");
				if (xfFile != null) {
					apply.setFilepath(xfFile.getFile().getPath());
					apply.setFilename(FileUtil.getFileNameWithoutExtention(xfFile.getFile().getName()));
					apply.setFiletype(FileUtil.getFileExtention(xfFile.getFile().getName()));
					uploadTempFile();
				}
			}
			break;
		case ADDAPPLY_PROCESSIMAGE:
			//预处理图片
			if (data != null) {
				// The processed image's path, source flag and rotation come back from
				// UploadImageActivity. If the screen is now landscape, the upload waits:
				// orientation stays LANDSCAPE, and onResume, which runs after this result, resets
				// it and uploads.
				String pathString = data.getStringExtra("path");
				isSource = data.getBooleanExtra("issource", false);
				degree = data.getIntExtra("degree", 0);
				File file = new File(pathString);
				apply.setFilepath(pathString);
				apply.setFilename(FileUtil.getFileNameWithoutExtention(file.getName()));
				apply.setFiletype(FileUtil.getFileExtention(file.getName()));
				
				//记录横竖屏切换
				orientation = getResources().getConfiguration().orientation;
				if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
					uploadTempFile();
				}
			}
			break;
		case 13:
			//审批人选择
			if (data != null) {
				// The cast assumes the chooser puts an ArrayList<User> under "friends"; a null
				// list is passed on and ignored by setApplyApprove.
				ArrayList<User> friends = (ArrayList<User>) data.getSerializableExtra("friends");
				setApplyApprove(friends);
			}
			break;
		case 14:
			//抄送人选择
			if (data != null) {
				// Same contract as the approver result; the list goes to AddApplyCCUser, which
				// ignores null or empty lists.
				ArrayList<User> friends = (ArrayList<User>) data.getSerializableExtra("friends");
				AddApplyCCUser(friends);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Opens UploadImageActivity, which returns through ADDAPPLY_PROCESSIMAGE.
	 */
	private void preProcess(String path){
		// apply's file path is not set here. It is set from the processed path this activity
		// returns.
		Intent intentLeft = new Intent(this,UploadImageActivity.class);
		intentLeft.putExtra("path", path);
		intentLeft.putExtra("ispicture", isPicture);
		startActivityForResult(intentLeft, ADDAPPLY_PROCESSIMAGE);
	}
	
    //抄送人
    private void AddApplyCCUser(ArrayList<User> friends){
    	// A null or empty result changes nothing. Returned ids are appended without checking for
    	// ones already present, and the label shows the new total; for example, two existing plus
    	// three returned shows 5.
    	if (friends == null
    			|| friends.size() == 0) {
			return;
		}
    	
    	for (User user : friends) {
    		apply.getCcuserids().add(user.getId());
		}
    	tv_add_apply_ccuser.setText("已选择"+apply.getCcuserids().size()+"位抄送者（点击查看）");
		tv_add_apply_ccuser.setTextColor(getResources().getColor(R.color.blue_text));
    }
    //审批人
	private void setApplyApprove(ArrayList<User> friends){
		// Only a result of exactly one user is accepted; zero or several leave the approver
		// unchanged. The label follows the same email-or-phone rule as initApply.
		if (friends == null
				|| friends.size() != 1) {
			return;
		}
		
		User user = friends.get(0);
		if (user != null) {
			apply.setApprovaluserid(user.getId());
			if (!TextUtils.isEmpty(user.getEmail()) && user.getEmailisuse() != 0) {
	    		tv_add_apply_approver.setText(user.getName()+"["+user.getEmail()+"]");
	    	} else {
	    		tv_add_apply_approver.setText(user.getName()+"["+user.getPhonenum()+"]");
	    	}
	    } 
	}
	//发布
	private void saveApply() {
		// The description is copied into apply only here, because the TextWatcher updates the
		// counter but not apply. The release button stays disabled until the callback runs. The
		// progress dialog is cancelable, but cancelling it does not stop the save.
		apply.setDescription(et_add_apply_des.getText().toString());
		tv_add_apply_release.setEnabled(false);
		progressDialog = ProgressDialog.show(this, "", "正在保存，请稍候...", true, true);
		apply.save(new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				tv_add_apply_release.setEnabled(true);
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					//失败
					Toast.makeText(ApplyAddActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					return;
				}
				// On success a broadcast with action AttendanceAppActivity_UpdateListReceiver
				// carries updatetype 1 and the saved Apply from the "data" entry, and then the
				// screen closes. Any other result goes to checkErrorCode with the bundle.
				if (bundle.getBoolean("issuccess")) {
					//保存成功
					Intent intent = new Intent();
					//刷新列表
					intent.setAction("AttendanceAppActivity_UpdateListReceiver");
					intent.putExtra("updatetype", 1);
					intent.putExtra("apply", (Apply)bundle.getSerializable("data"));
					sendBroadcast(intent);
					Toast.makeText(ApplyAddActivity.this, "发布成功", Toast.LENGTH_LONG).show();
					finish();
				} else {
					//异常
					checkErrorCode(bundle, ApplyAddActivity.this);
				}
			}
		});
	}
	
	//删除apply附件
	private void deleteFile() {
		progressDialog = ProgressDialog.show(this, "", "正在删除文件，请稍候...", true, true);
		// Deletes the file with apply's id through TeamDiscuss.deleteFile. On success the
		// attachment row is hidden and only fileid and filename are cleared; unlike clearFile,
		// filetype and filepath stay in apply.
		new TeamDiscuss().deleteFile(apply.getFileid(), FileOperateAction.deletetempapplyfile, FileType.TeamDiscussFile, User.getInstance().getEid(), new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					//失败
					Toast.makeText(ApplyAddActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					return;
				}
				if (bundle.getBoolean("issuccess")) {
					//删除成功
					ll_add_apply_attachment_info.setVisibility(View.GONE);
					tv_add_apply_attachment.setVisibility(View.VISIBLE);
					tv_add_apply_attachment_name.setText("");
					Toast.makeText(ApplyAddActivity.this, "删除成功", Toast.LENGTH_LONG).show();
					//清除附件信息
					apply.setFileid(null);
					apply.setFilename("");
				} else {
					//异常
					checkErrorCode(bundle, ApplyAddActivity.this);
				}
			}
		});
	}
	
	//上传临时附件
	private void uploadTempFile(){
		// Uploads the file at apply.getFilepath with the isSource and degree values currently
		// held. On success, the name, type, id and size from the bundle replace the local ones, so
		// the label shows the returned name. A null bundle or a failure calls clearFile, so exit
		// and save then see no file.
		apply.uploadTempFile(this, apply.getFilepath(), isSource, degree, new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					//失败
					clearFile();
					Toast.makeText(ApplyAddActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					return;
				}
				if (bundle.getBoolean("issuccess")) {	
					apply.setFilename(bundle.getString("filename"));
					apply.setFiletype(bundle.getString("filetype"));
					apply.setFileid((UUID) bundle.getSerializable("fileid"));
					apply.setFilesize(bundle.getInt("filesize"));
					//保存成功
					ll_add_apply_attachment_info.setVisibility(View.VISIBLE);
					tv_add_apply_attachment.setVisibility(View.GONE);
					tv_add_apply_attachment_name.setText(apply.getFilename() + (TextUtils.isEmpty(apply.getFiletype()) ? "" : ("." + apply.getFiletype())));
				} else {
					//上传失败，清除附件
					clearFile();
					checkErrorCode(bundle, ApplyAddActivity.this);
				}
			}
		});
	}
	private void clearFile(){
		// Clears path, id, name and type together; filesize keeps its last value.
		if (apply != null) {
			apply.setFilepath(null);
			apply.setFileid(null);
			apply.setFilename(null);
			apply.setFiletype(null);
		}
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Every id gets the same file dialog, and the only caller passes 0. The chosen path fills
        // apply just as the file-list branch does, and the upload starts at once.
        dialog = OpenFileDialog.createDialog(id, this, "打开文件", new OpenFileDialog.CallbackBundle() {
            public void callback(Bundle bundle) {
                String filepath = bundle.getString("path");
                
				File file = new File(filepath);
                apply.setFilepath(filepath);
				apply.setFilename(FileUtil.getFileNameWithoutExtention(file.getName()));
				apply.setFiletype(FileUtil.getFileExtention(file.getName()));
				uploadTempFile();
            }   
        }, 
        null);
        return dialog;
    }
    
    
	@Override
	protected void onResume() {
		//横竖屏切换
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			orientation = Configuration.ORIENTATION_PORTRAIT;
			uploadTempFile();
		}
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the three values fillDatas reads back. Apply must stay Serializable, because the
		// file fields, ids and selections travel inside it.
		outState.putParcelable("imageUri", imageUri);
		outState.putInt("orientation", orientation);
		outState.putSerializable("apply", apply);
		super.onSaveInstanceState(outState);
	}
	
	//监听退出事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// The back key goes through exit, which closes an open popup or asks before leaving. The
		// method returns false for every key, including back.
		if(keyCode==KeyEvent.KEYCODE_BACK ){			
				exit();			
		} 
		return false;
	}
	
	private void exit(){
		// Each back press closes at most one open popup, which is checked first. The screen closes
		// without asking only when the description is empty, type and leave code are both -1, no
		// file id is set, and both time rows still hold initStart and initEnd. Any other state
		// raises the confirm dialog.
		if (typePopupWindow != null
				&& typePopupWindow.isShowing()) {
			typePopupWindow.dismiss();
			return;
		}
		if (leavetypetPopupWindow != null
				&& leavetypetPopupWindow.isShowing()) {
			leavetypetPopupWindow.dismiss();
			return;
		}
		if(TextUtils.isEmpty(et_add_apply_des.getText()) 
				&& apply.getType() == -1 
				&& apply.getLeavetype() == -1 
				&& GlobalUtil.isUUIDNull(apply.getFileid())
				&& tv_add_apply_starttime.getText().toString().equals(initStart)
				&& tv_add_apply_endtime.getText().toString().equals(initEnd)){
			GlobalUtil.hideInput(ApplyAddActivity.this);
			finish();
		} else {
			new AlertDialog.Builder(this)
				    .setTitle("提示")
				    .setMessage("数据未提交，确定要退出吗？")
				    .setPositiveButton("退出", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							GlobalUtil.hideInput(ApplyAddActivity.this);
							finish();
						}
			        }).setNegativeButton("取消", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
			        }).show();
		}
	}
	
	private void initTypePopwindowCondition(){
		// Builds the full-screen type popup once; its radio buttons and confirm button report to
		// onClick(View). The ColorDrawable of 0x0000 has zero alpha, so the background is
		// transparent.
		View view = View.inflate(this, R.layout.layout_apply_type, null);
		
		//active
		tv_apply_type_sure = (TextView) view.findViewById(R.id.tv_apply_type_sure);
		rb_apply_type_leave = (RadioButton) view.findViewById(R.id.rb_apply_type_leave);
		rb_apply_type_overtime = (RadioButton) view.findViewById(R.id.rb_apply_type_overtime);
		rb_apply_type_travel = (RadioButton) view.findViewById(R.id.rb_apply_type_travel);
		
		tv_apply_type_sure.setOnClickListener(this);
		rb_apply_type_leave.setOnClickListener(this);
		rb_apply_type_overtime.setOnClickListener(this);
		rb_apply_type_travel.setOnClickListener(this);
		typePopupWindow = new PopupWindow(view,
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		typePopupWindow.setBackgroundDrawable(new ColorDrawable(0x0000));
		typePopupWindow.setOutsideTouchable(true);
	}
	
	private void showTypePopwindow(){
		// Syncs the radio buttons and label with apply's type before showing the popup. Any value
		// outside 0 to 2, such as -1, becomes 0 and is written back, so merely opening the popup
		// changes the request. The type 1 and type 2 branches leave the leave-type row's
		// visibility as it was.
		switch (apply.getType()) {
		case 0:
			rb_apply_type_leave.setChecked(true);
			rb_apply_type_overtime.setChecked(false);
			rb_apply_type_travel.setChecked(false);
			apply.setType(0);
			tv_add_apply_type.setText(getResources().getString(R.string.apply_type_leave));
			tv_add_apply_leavetype.setVisibility(View.VISIBLE);
			break;
		case 1:
			rb_apply_type_leave.setChecked(false);
			rb_apply_type_overtime.setChecked(true);
			rb_apply_type_travel.setChecked(false);
			apply.setType(1);
			tv_add_apply_type.setText(getResources().getString(R.string.apply_type_overtime));
			break;
		case 2:
			rb_apply_type_leave.setChecked(false);
			rb_apply_type_overtime.setChecked(false);
			rb_apply_type_travel.setChecked(true);
			apply.setType(2);
			tv_add_apply_type.setText(getResources().getString(R.string.apply_type_travel));
			break;
		default:
			rb_apply_type_leave.setChecked(true);
			rb_apply_type_overtime.setChecked(false);
			rb_apply_type_travel.setChecked(false);
			apply.setType(0);
			tv_add_apply_type.setText(getResources().getString(R.string.apply_type_leave));
			tv_add_apply_leavetype.setVisibility(View.VISIBLE);
			break;
		}
		
		typePopupWindow.showAtLocation((View) findViewById(R.id.ll_add_apply),
				Gravity.CENTER, 0, 0);
	}
	
	private void initLeaveTypePopwindowCondition(){
		// Uses the same pattern as the type popup, with eight radio buttons for leave codes 1 to
		// 8.
		View view = View.inflate(this, R.layout.layout_apply_leavetype, null);
		
		//active
		tv_apply_leavetype_sure = (TextView) view.findViewById(R.id.tv_apply_leavetype_sure);
		rb_apply_leavetype_shijia = (RadioButton) view.findViewById(R.id.rb_apply_leavetype_shijia);
		rb_apply_leavetype_tiaoxiu = (RadioButton) view.findViewById(R.id.rb_apply_leavetype_tiaoxiu);
		rb_apply_leavetype_yunjianjia = (RadioButton) view.findViewById(R.id.rb_apply_leavetype_yunjianjia);
		rb_apply_leavetype_chanjiapei = (RadioButton) view.findViewById(R.id.rb_apply_leavetype_chanjiapei);
		rb_apply_leavetype_bingjia = (RadioButton) view.findViewById(R.id.rb_apply_leavetype_bingjia);
		rb_apply_leavetype_nianjia = (RadioButton) view.findViewById(R.id.rb_apply_leavetype_nianjia);
		rb_apply_leavetype_hunjia = (RadioButton) view.findViewById(R.id.rb_apply_leavetype_hunjia);
		rb_apply_leavetype_shangjia = (RadioButton) view.findViewById(R.id.rb_apply_leavetype_shangjia);
		
		tv_apply_leavetype_sure.setOnClickListener(this);
		rb_apply_leavetype_shijia.setOnClickListener(this);
		rb_apply_leavetype_tiaoxiu.setOnClickListener(this);
		rb_apply_leavetype_yunjianjia.setOnClickListener(this);
		rb_apply_leavetype_chanjiapei.setOnClickListener(this);
		rb_apply_leavetype_bingjia.setOnClickListener(this);
		rb_apply_leavetype_nianjia.setOnClickListener(this);
		rb_apply_leavetype_hunjia.setOnClickListener(this);
		rb_apply_leavetype_shangjia.setOnClickListener(this);
		leavetypetPopupWindow = new PopupWindow(view,
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		leavetypetPopupWindow.setBackgroundDrawable(new ColorDrawable(0x0000));
		leavetypetPopupWindow.setOutsideTouchable(true);
	}
	
	private void showLeaveTypePopwindow(){
		//请假类型
		switch (apply.getLeavetype()) {
		case 1:
			tv_add_apply_leavetype.setText(getResources().getString(R.string.apply_leavetype_shijia));
			rb_apply_leavetype_shijia.setChecked(true);
			rb_apply_leavetype_tiaoxiu.setChecked(false);
			rb_apply_leavetype_yunjianjia.setChecked(false);
			rb_apply_leavetype_chanjiapei.setChecked(false);
			rb_apply_leavetype_bingjia.setChecked(false);
			rb_apply_leavetype_nianjia.setChecked(false);
			rb_apply_leavetype_hunjia.setChecked(false);
			rb_apply_leavetype_shangjia.setChecked(false);
			apply.setLeavetype(1);
			break;
		case 2:
			tv_add_apply_leavetype.setText(getResources().getString(R.string.apply_leavetype_tiaoxiu));
			rb_apply_leavetype_shijia.setChecked(false);
			rb_apply_leavetype_tiaoxiu.setChecked(true);
			rb_apply_leavetype_yunjianjia.setChecked(false);
			rb_apply_leavetype_chanjiapei.setChecked(false);
			rb_apply_leavetype_bingjia.setChecked(false);
			rb_apply_leavetype_nianjia.setChecked(false);
			rb_apply_leavetype_hunjia.setChecked(false);
			rb_apply_leavetype_shangjia.setChecked(false);
			apply.setLeavetype(2);
			break;
		case 3:
			tv_add_apply_leavetype.setText(getResources().getString(R.string.apply_leavetype_yunjianjia));
			rb_apply_leavetype_shijia.setChecked(false);
			rb_apply_leavetype_tiaoxiu.setChecked(false);
			rb_apply_leavetype_yunjianjia.setChecked(true);
			rb_apply_leavetype_chanjiapei.setChecked(false);
			rb_apply_leavetype_bingjia.setChecked(false);
			rb_apply_leavetype_nianjia.setChecked(false);
			rb_apply_leavetype_hunjia.setChecked(false);
			rb_apply_leavetype_shangjia.setChecked(false);
			apply.setLeavetype(3);
			break;
		case 4:
			tv_add_apply_leavetype.setText(getResources().getString(R.string.apply_leavetype_chanjiapei));
			rb_apply_leavetype_shijia.setChecked(false);
			rb_apply_leavetype_tiaoxiu.setChecked(false);
			rb_apply_leavetype_yunjianjia.setChecked(false);
			rb_apply_leavetype_chanjiapei.setChecked(true);
			rb_apply_leavetype_bingjia.setChecked(false);
			rb_apply_leavetype_nianjia.setChecked(false);
			rb_apply_leavetype_hunjia.setChecked(false);
			rb_apply_leavetype_shangjia.setChecked(false);
			apply.setLeavetype(4);
			break;
		case 5:
			tv_add_apply_leavetype.setText(getResources().getString(R.string.apply_leavetype_bingjia));
			rb_apply_leavetype_shijia.setChecked(false);
			rb_apply_leavetype_tiaoxiu.setChecked(false);
			rb_apply_leavetype_yunjianjia.setChecked(false);
			rb_apply_leavetype_chanjiapei.setChecked(false);
			rb_apply_leavetype_bingjia.setChecked(true);
			rb_apply_leavetype_nianjia.setChecked(false);
			rb_apply_leavetype_hunjia.setChecked(false);
			rb_apply_leavetype_shangjia.setChecked(false);
			apply.setLeavetype(5);
			break;
		case 6:
			tv_add_apply_leavetype.setText(getResources().getString(R.string.apply_leavetype_nianjia));
			rb_apply_leavetype_shijia.setChecked(false);
			rb_apply_leavetype_tiaoxiu.setChecked(false);
			rb_apply_leavetype_yunjianjia.setChecked(false);
			rb_apply_leavetype_chanjiapei.setChecked(false);
			rb_apply_leavetype_bingjia.setChecked(false);
			rb_apply_leavetype_nianjia.setChecked(true);
			rb_apply_leavetype_hunjia.setChecked(false);
			rb_apply_leavetype_shangjia.setChecked(false);
			apply.setLeavetype(6);
			break;
		case 7:
			tv_add_apply_leavetype.setText(getResources().getString(R.string.apply_leavetype_hunjia));
			rb_apply_leavetype_shijia.setChecked(false);
			rb_apply_leavetype_tiaoxiu.setChecked(false);
			rb_apply_leavetype_yunjianjia.setChecked(false);
			rb_apply_leavetype_chanjiapei.setChecked(false);
			rb_apply_leavetype_bingjia.setChecked(false);
			rb_apply_leavetype_nianjia.setChecked(false);
			rb_apply_leavetype_hunjia.setChecked(true);
			rb_apply_leavetype_shangjia.setChecked(false);
			apply.setLeavetype(7);
			break;
		case 8:
			tv_add_apply_leavetype.setText(getResources().getString(R.string.apply_leavetype_shangjia));
			rb_apply_leavetype_shijia.setChecked(false);
			rb_apply_leavetype_tiaoxiu.setChecked(false);
			rb_apply_leavetype_yunjianjia.setChecked(false);
			rb_apply_leavetype_chanjiapei.setChecked(false);
			rb_apply_leavetype_bingjia.setChecked(false);
			rb_apply_leavetype_nianjia.setChecked(false);
			rb_apply_leavetype_hunjia.setChecked(false);
			rb_apply_leavetype_shangjia.setChecked(true);
			apply.setLeavetype(8);
			break;
		default:
			tv_add_apply_leavetype.setText(getResources().getString(R.string.apply_leavetype_shijia));
			rb_apply_leavetype_shijia.setChecked(true);
			rb_apply_leavetype_tiaoxiu.setChecked(false);
			rb_apply_leavetype_yunjianjia.setChecked(false);
			rb_apply_leavetype_chanjiapei.setChecked(false);
			rb_apply_leavetype_bingjia.setChecked(false);
			rb_apply_leavetype_nianjia.setChecked(false);
			rb_apply_leavetype_hunjia.setChecked(false);
			rb_apply_leavetype_shangjia.setChecked(false);
			apply.setLeavetype(1);
			break;
		}
		
		leavetypetPopupWindow.showAtLocation((View) findViewById(R.id.ll_add_apply),
				Gravity.CENTER, 0, 0);
	}

}
