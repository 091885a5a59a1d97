/*
 * Shows a single attendance application, loaded by id, and lets the current user edit, approve,
 * cancel, finish or delete it, depending on its status and on whether they are the applicant or
 * the current approver. getDetail puts the loaded Apply into the shared `apply` field. initApply
 * then redraws every section from it, with initRight setting the permission flags that the later
 * sections and the click handlers read. A field edit first sets the shared `type` code and then
 * calls update, which sends the change. On success, updateApply copies the change into `apply` and
 * broadcasts it to the list screen. Attachments come from the camera, the gallery, a file dialog
 * or the downloaded-files list; images also pass through an image-processing screen before
 * uploadTempFile uploads them and records them with update type 9.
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
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.ApplyApproverListAdapter;
import cn.jaldavel.android.activity.adapter.ApplyCCUserListAdapter;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.friend.FriendChooseActivity;
import cn.jaldavel.android.activity.me.FileListActivity;
import cn.jaldavel.android.activity.view.AsyncImageView;
import cn.jaldavel.android.activity.view.UploadFilePopWindow;
import cn.jaldavel.android.activity.work.TeamDiscussUpdateTextActivity;
import cn.jaldavel.android.activity.work.UploadImageActivity;
import cn.jaldavel.android.model.Apply;
import cn.jaldavel.android.model.Dao;
import cn.jaldavel.android.model.DownloadInfo;
import cn.jaldavel.android.model.EntityBase;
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
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 申请单详情
 * 
 */
public class ApplyDetailActivtiy extends BaseBackActivity implements DatePicker.OnDateChangedListener, DialogInterface.OnClickListener {
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. The friend chooser
	 * uses the literal codes 13 (replace approver), 14 (add cc users) and 15 (add approver), so a
	 * new constant must avoid those three values as well as 33 to 38.
	 */
	private final static int REQUEST_CODE_UPDATEDES = 33;
	private final static int REQUEST_CODE_UPLOADFILE = 34;
	private final static int REQUEST_CODE_CAMERA = 35;
	private final static int REQUEST_CODE_PICTURE = 36;
	private final static int REQUEST_CODE_PROCESSIMAGE = 37;
	/**
	 * Returned by ApproveActvity; only result code 1 counts, and its extras are applied locally
	 * without reloading the application.
	 */
	private static final int REQUEST_CODE_APPROVE = 38;

	private ImageButton ib_apply_info_back;
	private ImageView iv_apply_info_loading;
	private ImageButton ib_apply_info_refresh;
	private ImageView iv_apply_info_more;
	private ScrollView sv_apply_info;
	/**
	 * Applicant avatar. It is loaded from a server thumbnail keyed by the applicant id when the
	 * application carries a logo, and otherwise set to the default drawable.
	 */
	private AsyncImageView aiv_apply_item_logo;// 申请者图标
	private TextView tv_apply_info_name;// 申请者名字
	/**
	 * Enabled only while initRight grants field edits; clicking opens the text editor with type 2.
	 */
	private LinearLayout ll_apply_info_des;// 点击后显示编辑界面
	private TextView tv_apply_info_des;
	private RelativeLayout rl_apply_info_type;// 点击后显示编辑界面
	private TextView tv_apply_info_type;
	private LinearLayout ll_apply_info_leavetype;// 点击后显示编辑界面
	private TextView tv_apply_info_leavetype;
	/**
	 * Text is set from the status code in initApplyInfo (0 pending through 4 finished, anything
	 * else "other").
	 */
	private TextView tv_apply_info_status;
	/**
	 * Row hidden while the result is negative, that is, while no approval decision exists yet.
	 */
	private LinearLayout ll_apply_info_result;
	private TextView tv_apply_info_result;
	/**
	 * The start and end rows are disabled while the date dialog is open and whenever initRight
	 * withholds field edits.
	 */
	private RelativeLayout rl_apply_info_starttime;// 点击后显示编辑界面
	private TextView tv_apply_info_starttime;
	private RelativeLayout rl_apply_info_endtime;
	private TextView tv_apply_info_endtime;
	/**
	 * Approver grid. The last real cell is the current approver, and an empty-id "add" cell may
	 * follow it (see initApplyMember).
	 */
	private GridView gv_apply_info_approver;
	/**
	 * Cc grid. After the real users it may hold action cells whose operatetype is 0 (add) or 1
	 * (enter delete mode).
	 */
	private GridView gv_apply_info_ccuser;
	/**附件区域*/
	private RelativeLayout rl_apply_info_attachment_area;
	/**附件呈现(点击附件区域即可显示编辑框)*/
	private RelativeLayout rl_apply_info_attachment;
	/**文件附件*/
	private LinearLayout ll_apply_info_attachment_file;
	/**
	 * Icon chosen by GlobalUtil.getFileIcon from the lower-cased extension.
	 */
	private ImageView iv_apply_info_attachment_file_icon;
	private TextView tv_apply_info_attachment_file_name;
	/**
	 * Label doubles as the action: open, view downloads, or download with the file size, decided
	 * the same way as the click handler decides.
	 */
	private TextView tv_apply_info_attachment_file_download;
	/**图片附件*/
	private LinearLayout ll_apply_info_attachment_image;
	private AsyncImageView aiv_apply_info_attachment_image;
	private TextView tv_apply_info_attachment_image_name;
	/**
	 * Hidden on every attachment redraw; only a long click by the applicant shows it, and a plain
	 * click on the attachment hides it again.
	 */
	private ImageView iv_apply_info_attachment_delete;
	/**无附件*/
	private RelativeLayout rl_apply_info_attachment_no;
	/**
	 * Tapping this opens the upload source popup (camera, gallery, file, downloaded files).
	 */
	private ImageView iv_apply_info_attachment_no;
	/**
	 * Shown as delete for the applicant of a pending application, and relabelled as approve for
	 * the current approver; onClick tells the two apart by isDelete.
	 */
	private Button btn_apply_info_delete;
	private Button btn_apply_info_finish;
	private Button btn_apply_info_cancel;
	/**
	 * Filled at the end of initApplyOperate with the creation time in yyyy/MM/dd HH:mm:ss.
	 */
	private TextView tv_apply_info_createtime;
	/**
	 * One animation instance shared by the loading image and the refresh button; the linear
	 * interpolator keeps its rate constant.
	 */
	Animation animation;
	LinearInterpolator linearInterpolator;

	/**
	 * Id taken from the launching intent; getDetail does nothing while it reports as empty through
	 * GlobalUtil.isUUIDNull.
	 */
	UUID applyid;
	/**
	 * The loaded application, null until the first successful getDetail unless restored from saved
	 * state. While it is null, onClick ignores every view except the back button.
	 */
	Apply apply;
	/**
	 * Both adapters are rebuilt from scratch by initApplyMember on every redraw of the member
	 * grids.
	 */
	ApplyApproverListAdapter approverListAdapter;
	ApplyCCUserListAdapter ccUserListAdapter;
	/**
	 * Shared state read twice: once by update when it sends the request, and again by updateApply
	 * when the answer arrives. It must therefore not change between a call to update and its
	 * callback. For the approver and cc choosers it is set before the chooser opens and read when
	 * its result returns.
	 */
	private int type = 0;// 0：type；1：leavetype；2：description-des；3：starttype;4:endtype;5:approver;6:addccuser;7:removeccuser;8:deletefile;9:attachment
	/**
	 * Starts as portrait (1) and is compared against Configuration.ORIENTATION_LANDSCAPE (2). A
	 * landscape value here marks a processed image that is still waiting to be uploaded.
	 */
	private int orientation = 1;//屏幕方向
	/**
	 * Approver being replaced. updateApply case 5 and the addApprover callback remove this id from
	 * approveuserids once the server accepts the change.
	 */
	private UUID preApproveUserid;//修改前审批人
	
	/**
	 * Passed to UploadImageActivity as the "ispicture" extra.
	 */
	private boolean isPicture = false;//是否是图片
	/**
	 * Set from the image-processing result and passed to uploadTempFile together with degree.
	 */
	private boolean isSource = false;//是否是原图
	private int degree = 0;//需要旋转的角度

	/**
	 * Working choice in the type popup, committed only by its sure button. Seeded with the current
	 * type when the popup opens, so sure with no radio tap resends the current value.
	 */
	int tempType = 0;
	/**
	 * Working choice in the leave-type popup, committed only by its sure button; values 1 to 8
	 * follow the radio order.
	 */
	int tempLeaveType = 0;
	/**
	 * Set by initRight for the applicant only. It is 0 while the application is in approval
	 * (status 1), where picking replaces the current approver, and 1 once it is approved (status
	 * 2), where an extra approver is added. Passed to Apply.updateApprover.
	 */
	int approveType = 0;

	/**
	 * Permission flags. initRight resets all seven and sets them again on every initApply, so they
	 * always reflect the latest status and the current user.
	 */
	boolean isUpdateSelf = false;
	boolean isDelete = false;
	boolean isCancel = false;
	boolean isFinish = false;
	boolean isUpdateApprover = false;
	boolean isAddCCUser = false;
	boolean isApprove = false;

	/**
	 * Top-right menu popup, built on first use by initDiscussPopWindow and reused afterwards.
	 */
	private PopupWindow pwMenu;
	private LinearLayout ll_apply_detail_menu_detail;

	/**
	 * Recreated each time the no-attachment icon is tapped; itemsOnClick dismisses it before
	 * acting.
	 */
	private UploadFilePopWindow uploadFilePopWindow;
	/**
	 * MediaStore entry created just before the camera starts; the camera writes into it. It is
	 * saved in the instance state so the camera result can still find it if the activity is
	 * recreated meanwhile.
	 */
	Uri imageUri;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_apply_info;
	}

	@Override
	protected void initView() {
		// Binds every view of the detail layout; the popup views are bound separately when their
		// popups are first built.
		ib_apply_info_back = (ImageButton) findViewById(R.id.ib_apply_info_back);
		iv_apply_info_loading = (ImageView) findViewById(R.id.iv_apply_info_loading);
		ib_apply_info_refresh = (ImageButton) findViewById(R.id.ib_apply_info_refresh);
		iv_apply_info_more = (ImageView) findViewById(R.id.iv_apply_info_more);

		sv_apply_info = (ScrollView) findViewById(R.id.sv_apply_info);
		aiv_apply_item_logo = (AsyncImageView) findViewById(R.id.aiv_apply_item_logo);
		tv_apply_info_name = (TextView) findViewById(R.id.tv_apply_info_name);
		ll_apply_info_des = (LinearLayout) findViewById(R.id.ll_apply_info_des);
		tv_apply_info_des = (TextView) findViewById(R.id.tv_apply_info_des);
		rl_apply_info_type = (RelativeLayout) findViewById(R.id.rl_apply_info_type);
		tv_apply_info_type = (TextView) findViewById(R.id.tv_apply_info_type);
		ll_apply_info_leavetype = (LinearLayout) findViewById(R.id.ll_apply_info_leavetype);
		tv_apply_info_leavetype = (TextView) findViewById(R.id.tv_apply_info_leavetype);
		tv_apply_info_status = (TextView) findViewById(R.id.tv_apply_info_status);
		ll_apply_info_result = (LinearLayout) findViewById(R.id.ll_apply_info_result);
		tv_apply_info_result = (TextView) findViewById(R.id.tv_apply_info_result);
		rl_apply_info_starttime = (RelativeLayout) findViewById(R.id.rl_apply_info_starttime);
		tv_apply_info_starttime = (TextView) findViewById(R.id.tv_apply_info_starttime);
		rl_apply_info_endtime = (RelativeLayout) findViewById(R.id.rl_apply_info_endtime);
		tv_apply_info_endtime = (TextView) findViewById(R.id.tv_apply_info_endtime);
		gv_apply_info_approver = (GridView) findViewById(R.id.gv_apply_info_approver);
		gv_apply_info_ccuser = (GridView) findViewById(R.id.gv_apply_info_ccuser);
		rl_apply_info_attachment_area = (RelativeLayout) findViewById(R.id.rl_apply_info_attachment_area);
		rl_apply_info_attachment = (RelativeLayout) findViewById(R.id.rl_apply_info_attachment);
		ll_apply_info_attachment_file= (LinearLayout) findViewById(R.id.ll_apply_info_attachment_file);
		iv_apply_info_attachment_file_icon= (ImageView) findViewById(R.id.iv_apply_info_attachment_file_icon);
		tv_apply_info_attachment_file_name= (TextView) findViewById(R.id.tv_apply_info_attachment_file_name);
		tv_apply_info_attachment_file_download= (TextView) findViewById(R.id.tv_apply_info_attachment_file_download);
		ll_apply_info_attachment_image= (LinearLayout) findViewById(R.id.ll_apply_info_attachment_image);
		aiv_apply_info_attachment_image= (AsyncImageView) findViewById(R.id.aiv_apply_info_attachment_image);
		tv_apply_info_attachment_image_name= (TextView) findViewById(R.id.tv_apply_info_attachment_image_name);
		iv_apply_info_attachment_delete= (ImageView) findViewById(R.id.iv_apply_info_attachment_delete);
		rl_apply_info_attachment_no= (RelativeLayout) findViewById(R.id.rl_apply_info_attachment_no);
		iv_apply_info_attachment_no= (ImageView) findViewById(R.id.iv_apply_info_attachment_no);
		btn_apply_info_delete = (Button) findViewById(R.id.btn_apply_info_delete);
		btn_apply_info_finish = (Button) findViewById(R.id.btn_apply_info_finish);
		btn_apply_info_cancel = (Button) findViewById(R.id.btn_apply_info_cancel);
		tv_apply_info_createtime = (TextView) findViewById(R.id.tv_apply_info_createtime);

		// A transparent selector removes the grid's default highlight on item press.
		gv_apply_info_approver.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gv_apply_info_ccuser.setSelector(new ColorDrawable(Color.TRANSPARENT));

		animation = AnimationUtils.loadAnimation(ApplyDetailActivtiy.this, R.anim.tip);
		linearInterpolator = new LinearInterpolator();
		animation.setInterpolator(linearInterpolator);
	}
	
	@Override
	protected void getIntentInfo() {
		// The id always comes from the intent. The saved state, when present, also restores the
		// pending camera Uri, the last loaded application and the pending-upload orientation.
		applyid = (UUID) getIntent().getSerializableExtra("applyid");
		if (savedInstanceState != null) {
			imageUri = (Uri) savedInstanceState.getParcelable("imageUri");
			apply = (Apply) savedInstanceState.getSerializable("apply");
			// A missing key yields 0, which is not landscape, so onResume starts no upload.
			orientation = savedInstanceState.getInt("orientation", 0);//默认值为0
		}
	}

	@Override
	protected void setListener() {
		// All views in the layout, and later the popup views, share the one onClick(View) switch
		// of this activity.
		ib_apply_info_back.setOnClickListener(this);
		ib_apply_info_refresh.setOnClickListener(this);
		iv_apply_info_more.setOnClickListener(this);
		ll_apply_info_des.setOnClickListener(this);
		rl_apply_info_type.setOnClickListener(this);
		ll_apply_info_leavetype.setOnClickListener(this);
		rl_apply_info_starttime.setOnClickListener(this);
		rl_apply_info_endtime.setOnClickListener(this);
		tv_apply_info_attachment_file_download.setOnClickListener(this);
		aiv_apply_info_attachment_image.setOnClickListener(this);
		iv_apply_info_attachment_delete.setOnClickListener(this);
		iv_apply_info_attachment_no.setOnClickListener(this);
		rl_apply_info_attachment.setOnClickListener(this);
		btn_apply_info_delete.setOnClickListener(this);
		btn_apply_info_finish.setOnClickListener(this);
		btn_apply_info_cancel.setOnClickListener(this);

		// Approver cell click. A cell whose id reports as empty is the "add" cell and opens a
		// single-choice chooser with request 15, which leads to addApprover. A click on the
		// current approver opens a chooser too: request 13 with type 5 when the applicant may edit
		// the whole application, otherwise request 15 when they may only change approvers. Any
		// other cell only logs.
		gv_apply_info_approver.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				User tempUser = (User) parent.getAdapter().getItem(position);
				if (GlobalUtil.isUUIDNull(tempUser.getId())) {
					Intent intent = new Intent(ApplyDetailActivtiy.this, FriendChooseActivity.class);
					intent.putExtra("choosetype", FriendChooseActivity.CHOOSE_SINGLE);
					intent.putExtra("operatetype", FriendChooseActivity.APPLY_ADD_APPROVER);
					startActivityForResult(intent, 15);
				} else if (tempUser.getId().equals(apply.getApprovaluserid())) {
					if (isUpdateSelf) {
						type = 5;
						// Remember the outgoing approver now, because updateApply case 5 needs it
						// after the chooser returns and the server answers.
						preApproveUserid = apply.getApprovaluserid();
						Intent intent = new Intent(ApplyDetailActivtiy.this, FriendChooseActivity.class);
						intent.putExtra("choosetype", FriendChooseActivity.CHOOSE_SINGLE);
						intent.putExtra("operatetype", FriendChooseActivity.APPLY_APPROVER);
						startActivityForResult(intent, 13);
					} else if (isUpdateApprover) {
						Intent intent = new Intent(ApplyDetailActivtiy.this, FriendChooseActivity.class);
						intent.putExtra("choosetype", FriendChooseActivity.CHOOSE_SINGLE);
						intent.putExtra("operatetype", FriendChooseActivity.APPLY_ADD_APPROVER);
						startActivityForResult(intent, 15);
					} else {
						LogUtil.i("点击审批人，无操作");
					}
				} else {
					LogUtil.i("点击其它审批人，无操作");
				}
			}
		});
		gv_apply_info_ccuser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cc grid uses the same convention: an empty id marks an action cell, and its
				// operatetype picks the action.
				User tempUser = (User) parent.getAdapter().getItem(position);
				if (GlobalUtil.isUUIDNull(tempUser.getId())) {
					if (tempUser.getOperatetype() == 0) {
						// Type 6 must be set before the chooser starts, because request 14 in
						// onActivityResult calls update without setting it. The current cc users
						// are passed in, presumably so the chooser can show them as already
						// chosen.
						type = 6;
						Intent intent = new Intent(ApplyDetailActivtiy.this, FriendChooseActivity.class);
						intent.putExtra("choosetype", FriendChooseActivity.CHOOSE_MULTI);
						intent.putExtra("operatetype", FriendChooseActivity.APPLY_ADD_CCUSER);//相同的类型可以在onActivityResult中进行区分
						intent.putExtra("friends", apply.getCCUsers(ApplyDetailActivtiy.this));
						startActivityForResult(intent, 14);//在onActivityResult中进行区分
					} else {//1
						// Delete mode: the adapter shows delete marks, and its delete callback
						// (set in initApplyMember) submits the removal with type 7.
						type = 7;
						ccUserListAdapter.setIsShowDelete(true);
						ccUserListAdapter.notifyDataSetChanged();
					}
				} else {
					LogUtil.i("点击抄送者头像不响应");
				}
			}
		});
		//长按可删除附件
		rl_apply_info_attachment.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Only the applicant gets the delete icon. Returning true consumes the long press,
				// so the plain click that would hide the icon does not follow it.
				if (apply.getUserid().equals(User.getInstance().getId())) {
					iv_apply_info_attachment_delete.setVisibility(View.VISIBLE);//显示删除按钮
				}
				return true;
			}
		});
		//抄送者列表点击空白处可取消抄送者列表编辑状态（删除）
		gv_apply_info_ccuser.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (ccUserListAdapter.getIsShowDelete()) {
						ccUserListAdapter.setIsShowDelete(false);
						ccUserListAdapter.notifyDataSetChanged();
					}
					break;

				default:
					break;
				}
				return false;
			}
		});
	}

	/**
	 * The initial load goes through the same path as the refresh button.
	 */
	@Override
	protected void fillDatas() {
		getDetail();
	}

	@Override
	public void onClick(View view) {
		// Every case below reads apply, so only the back button works before the first load
		// succeeds.
		if (apply == null && view.getId() != R.id.ib_apply_info_back) {
			return;
		}
		switch (view.getId()) {
		case R.id.ib_apply_info_back:
			exit();
			break;
		case R.id.ib_apply_info_refresh:
			// The refresh button stays disabled until getDetail's callback re-enables it, which
			// prevents overlapping reloads.
			updateRefreshAnimation(1);
			ib_apply_info_refresh.setEnabled(false);
			getDetail();
			break;
		case R.id.iv_apply_info_more:
			getDiscussPopWindow(iv_apply_info_more);
			break;
		case R.id.ll_apply_info_des:
			// The text editor returns result code 1 with a "text" extra, which
			// REQUEST_CODE_UPDATEDES submits under this type.
			type=2;
			Intent intent = new Intent(this, TeamDiscussUpdateTextActivity.class);
			intent.putExtra("text", apply.getDescription());
			intent.putExtra("type", 5);
			startActivityForResult(intent, REQUEST_CODE_UPDATEDES);
			break;
		case R.id.rl_apply_info_type:
			// The popup is built once and then reused; showTypePopwindow checks the radio that
			// matches the stored type on each opening.
			tempType = apply.getType();
			if (typePopupWindow == null) {
				initTypePopwindow();
			}
			showTypePopwindow();
			break;
		case R.id.ll_apply_info_leavetype:
			// tempLeaveType starts from the radio the popup checks: the stored value, or 1 (事假)
			// when the stored value has no radio of its own.
			tempLeaveType = (apply.getLeavetype() >= 1 && apply.getLeavetype() <= 8) ? apply.getLeavetype() : 1;
			if (leavetypetPopupWindow == null) {
				initLeaveTypePopwindow();
			}
			showLeaveTypePopwindow();
			break;
		case R.id.rl_apply_info_starttime:
			// Both rows stay disabled while the picker is open and are re-enabled when the dialog
			// is answered or cancelled.
			rl_apply_info_endtime.setEnabled(false);
			rl_apply_info_starttime.setEnabled(false);
			type=3;
			showDatePick();
			break;
		case R.id.rl_apply_info_endtime:
			rl_apply_info_endtime.setEnabled(false);
			rl_apply_info_starttime.setEnabled(false);
			type=4;
			showDatePick();
			break;
		case R.id.rl_apply_info_attachment:
			// A plain tap on the attachment clears the delete icon shown by a long press.
			iv_apply_info_attachment_delete.setVisibility(View.GONE);
			break;
		case R.id.tv_apply_info_attachment_file_download:
			// Four outcomes. A finished download opens the file. An in-progress .tmp file with a
			// database record jumps to the downloading list. A .tmp file with no record is deleted
			// and the download restarts. No file at all starts a new download.
			String filePath = FileUtil.getDownloadedFilePath(apply.getFileid());
			if (TextUtils.isEmpty(filePath)) {// 无文件则下载
				filePath = FileUtil.getDownloadingFilePath(apply.getFileid());// 判断是否正在下载中
				if (TextUtils.isEmpty(filePath)) {// 非正在下载中
					GlobalUtil.checkDownload(this, apply.getFileid(), apply.getFilename(), apply.getFiletype(), 10);
				} else {// 正在下载中
					DownloadInfo info = new Dao(this).getInfo(User.getInstance().getId(), apply.getFileid());
					if (info == null) {// 数据库里没有，仅删除硬盘里的正在下载中的.tmp文件
						File file = new File(filePath);
						file.delete();
						GlobalUtil.checkDownload(this, apply.getFileid(), apply.getFilename(), apply.getFiletype(), 10);
					} else {// 跳转至下载中列表
						Intent tempintent = new Intent(this, FileListActivity.class);
						tempintent.putExtra("isdownloaded", false);
						startActivity(tempintent);
					}
				}
			} else {// 打开文件
				startActivity(GlobalUtil.openFile(filePath, this));
			}
			break;
		case R.id.aiv_apply_info_attachment_image:
			// Image attachments go through the download service instead of the
			// downloaded/downloading checks used for other files.
			GlobalUtil.startDownloadFileService(ApplyDetailActivtiy.this, apply.getFileid(), apply.getFilename(), apply.getFiletype(), 10, true);
			break;
		case R.id.iv_apply_info_attachment_delete:
			new AlertDialog.Builder(this).setTitle("提示").setMessage("文件删除后不可恢复，确定要删除吗？").setPositiveButton("确定", 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Type 8 is set only after confirmation. updateApply then clears every
						// file field of apply and redraws the attachment area.
						type = 8;
						update(apply.getFileid().toString());
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			break;
		case R.id.iv_apply_info_attachment_no:
			// A new popup is built on each tap; itemsOnClick receives the chosen source.
			uploadFilePopWindow = new UploadFilePopWindow(this, itemsOnClick);
			uploadFilePopWindow.showAtLocation(
					(View) this.findViewById(R.id.ll_apply_info), 
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.btn_apply_info_delete:
			// isDelete holds only for the applicant of a pending application (status 0). Otherwise
			// the button is visible only to the current approver, labelled approve, and opens
			// ApproveActvity.
			if (isDelete) {
				new AlertDialog.Builder(ApplyDetailActivtiy.this).setTitle("提示").setMessage("确定要删除吗？")
				.setPositiveButton("删除", new DialogInterface.OnClickListener() {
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
				Intent intent1 = new Intent(this, ApproveActvity.class);
				intent1.putExtra("apply", apply);
				startActivityForResult(intent1, REQUEST_CODE_APPROVE);
			}
			break;
		case R.id.btn_apply_info_finish:
			// Finishing sends status 4 and cancelling sends status 3. updateStatus applies the new
			// status locally on success, and initApplyOperate hides every button for both
			// statuses.
			new AlertDialog.Builder(ApplyDetailActivtiy.this).setTitle("提示").setMessage("确定要办结该申请单吗？")
			.setPositiveButton("办结", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					updateStatus(4);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
			break;
		case R.id.btn_apply_info_cancel:
			new AlertDialog.Builder(ApplyDetailActivtiy.this).setTitle("提示").setMessage("确定要取消该申请单吗？")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					updateStatus(3);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
			break;
		// Opens the discussion screen with the whole application, then closes the menu.
		case R.id.ll_apply_detail_menu_detail:
			Intent intent1 = new Intent(this, ApplyDiscussesActivity.class);
			intent1.putExtra("apply", apply);
			startActivity(intent1);
			pwMenu.dismiss();
			break;
		case R.id.tv_apply_leavetype_cancel:
			leavetypetPopupWindow.dismiss();
			break;
		case R.id.tv_apply_leavetype_sure:
			// Commits the chosen leave type as type 1; the radio cases below only record the
			// choice and send nothing.
			type=1;
			update(String.valueOf(tempLeaveType));
			leavetypetPopupWindow.dismiss();
			break;
		// Radio ids map to leave codes 1 to 8 in the order used by initApplyInfo's labels.
		case R.id.rb_apply_leavetype_shijia:
			tempLeaveType = 1;
			break;
		case R.id.rb_apply_leavetype_tiaoxiu:
			tempLeaveType = 2;
			break;
		case R.id.rb_apply_leavetype_yunjianjia:
			tempLeaveType = 3;
			break;
		case R.id.rb_apply_leavetype_chanjiapei:
			tempLeaveType = 4;
			break;
		case R.id.rb_apply_leavetype_bingjia:
			tempLeaveType = 5;
			break;
		case R.id.rb_apply_leavetype_nianjia:
			tempLeaveType = 6;
			break;
		case R.id.rb_apply_leavetype_hunjia:
			tempLeaveType = 7;
			break;
		case R.id.rb_apply_leavetype_shangjia:
			tempLeaveType = 8;
			break;
		case R.id.tv_apply_type_cancel:
			typePopupWindow.dismiss();
			break;
		case R.id.tv_apply_type_sure:
			// Commits the chosen application type as type 0: 0 leave, 1 overtime, 2 business trip.
			type=0;
			update(String.valueOf(tempType));
			typePopupWindow.dismiss();
			break;
		case R.id.rb_apply_type_leave:
			tempType = 0;
			break;
		case R.id.rb_apply_type_overtime:
			tempType = 1;
			break;
		case R.id.rb_apply_type_travel:
			tempType = 2;
			break;
		default:
			break;
		}
	}

	/**
	 * Fetches the application and replaces apply as a whole. The callback stops both animations
	 * and re-enables refresh on every outcome, whether failure, missing record or success. Only
	 * success with data redraws the screen and scrolls back to the top.
	 */
	private void getDetail() {
		if (GlobalUtil.isUUIDNull(applyid)) {
			return;
		}
		new Apply(applyid).getDetail(new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				updateAnimation(0);
				updateRefreshAnimation(0);
				ib_apply_info_refresh.setEnabled(true);
				Bundle bundle = (Bundle) obj;
				// A null bundle means the request produced no answer at all; server errors arrive
				// as a bundle with issuccess false and go to checkErrorCode.
				if (bundle == null) {
					Toast.makeText(ApplyDetailActivtiy.this, "回调失败", Toast.LENGTH_LONG).show();
				} else if (bundle.getBoolean("issuccess")) {
					apply = (Apply) bundle.getSerializable("data");
					if (apply == null) {
						Toast.makeText(ApplyDetailActivtiy.this, "申请单不存在，请刷新列表", Toast.LENGTH_LONG).show();
					} else {
						initApply();
						sv_apply_info.scrollTo(0, 0);
					}
				} else {// 错误
					checkErrorCode(bundle, ApplyDetailActivtiy.this);
				}
			}
		});
	}

	/**
	 * initRight must run first: initApplyMember reads isUpdateSelf, isUpdateApprover, isAddCCUser
	 * and approveType, and the click handlers check them later.
	 */
	private void initApply() {
		initRight();
		initApplyInfo();
		initApplyMember();
		initApplyTime();
		initApplyAttachment();
		initApplyOperate();
	}
	
	/**
	 * Starts from no rights and all editable rows disabled, then grants rights by status. Pending
	 * applications and unknown codes (default) give the applicant full edits and delete, and give
	 * the current approver approval. In approval (1), the applicant may change approvers and
	 * cancel, and the approver may approve. Approved (2) lets the applicant add an approver,
	 * cancel and finish, and also edit fields when the result is 0. Cancelled and finished grant
	 * nothing. Every status except 3 and 4 allows adding cc users.
	 */
	private void initRight() {
		isUpdateSelf = false;
		isDelete = false;
		isCancel = false;
		isFinish = false;
		isUpdateApprover = false;
		isAddCCUser = false;
		isApprove = false;
		ll_apply_info_des.setEnabled(false);
		rl_apply_info_type.setEnabled(false);
		ll_apply_info_leavetype.setEnabled(false);
		rl_apply_info_starttime.setEnabled(false);
		rl_apply_info_endtime.setEnabled(false);
		rl_apply_info_attachment.setEnabled(false);
		switch (apply.getStatus()) {
		case 1:// 审批中
			isAddCCUser = true;
			if (apply.getUserid().equals(User.getInstance().getId())) {
				approveType = 0;
				isUpdateApprover = true;
				isCancel = true;
			} else {
				if (apply.getApprovaluserid().equals(User.getInstance().getId())) {
					isApprove = true;
				}
			}
			break;
		case 2:// 已审批
			isAddCCUser = true;
			if (apply.getUserid().equals(User.getInstance().getId())) {
				approveType = 1;
				isUpdateApprover = true;
				isCancel = true;
				isFinish = true;
				// A result of 0 (shown as "disagree") reopens field editing for the applicant of
				// an approved application.
				if (apply.getResult() == 0) {
					isUpdateSelf = true;
					ll_apply_info_des.setEnabled(true);
					rl_apply_info_type.setEnabled(true);
					ll_apply_info_leavetype.setEnabled(true);
					rl_apply_info_starttime.setEnabled(true);
					rl_apply_info_endtime.setEnabled(true);
					rl_apply_info_attachment.setEnabled(true);
				}
			}
			break;
		case 3:// 已取消
		case 4:// 已办结
			break;
		default:
			isAddCCUser = true;
			if (apply.getUserid().equals(User.getInstance().getId())) {
				isUpdateSelf = true;
				isDelete = true;
				ll_apply_info_des.setEnabled(true);
				rl_apply_info_type.setEnabled(true);
				ll_apply_info_leavetype.setEnabled(true);
				rl_apply_info_starttime.setEnabled(true);
				rl_apply_info_endtime.setEnabled(true);
				rl_apply_info_attachment.setEnabled(true);
			} else {
				if (apply.getApprovaluserid().equals(User.getInstance().getId())) {
					isApprove = true;
				}
			}
			break;
		}
	}

	private void initApplyInfo() {
		// The thumbnail request is keyed by the applicant id, not by the logo value; the logo only
		// decides whether a request is made at all.
		if (TextUtils.isEmpty(apply.getUserlogo())) {
			aiv_apply_item_logo.setImageResource(R.drawable.moren_logo);
		} else {
			aiv_apply_item_logo.asyncLoadBitmapFromUrl(
				"https://res.worksite.example/thumbnail.aspx?t=ulogo&id=" + apply.getUserid(), 
				apply.getUserid().toString(), true);
		}
		tv_apply_info_name.setText(apply.getUsername());
		tv_apply_info_des.setText(apply.getDescription());
		//申请单类型
		switch (apply.getType()) {
		case 0:
			tv_apply_info_type.setText("请假申请");
			break;
		case 1:
			tv_apply_info_type.setText("加班申请");
			break;
		case 2:
			tv_apply_info_type.setText("公出申请");
			break;
		default:
			tv_apply_info_type.setText("其它申请");
			break;
		}
		//请假类型
		if (apply.getType() == 0) {
			ll_apply_info_leavetype.setVisibility(View.VISIBLE);
			String leavetype = "";
			switch (apply.getLeavetype()) {
			case 0:
				leavetype = "无";	
				break;
			case 1:
				leavetype = "事假";	
				break;
			case 2:
				leavetype = "调休";	
				break;
			case 3:
				leavetype = "孕检假";	
				break;
			case 4:
				leavetype = "产假(陪)";	
				break;
			case 5:
				leavetype = "病假";	
				break;
			case 6:
				leavetype = "年假";	
				break;
			case 7:
				leavetype = "婚假";	
				break;
			case 8:
				leavetype = "丧假";	
				break;
			default:
				leavetype = "其它";	
				break;
			}
			tv_apply_info_leavetype.setText(leavetype);
		} else {
			ll_apply_info_leavetype.setVisibility(View.GONE);
		}
		String statusString = "";
		switch (apply.getStatus()) {
		case 0:
			statusString = "待审批";
			break;
		case 1:
			statusString = "审批中";
			break;
		case 2:
			statusString = "已审批";
			break;
		case 3:
			statusString = "已取消";
			break;
		case 4:
			statusString = "已办结";
			break;
		default:
			statusString = "其它";
			break;
		}
		tv_apply_info_status.setText(statusString);
		// Results below 0 hide the row; addApprover and updateApply case 5 set -1 to return to
		// this state. A result of 0 shows disagree, and any positive value shows agree.
		if (apply.getResult() < 0) {
			ll_apply_info_result.setVisibility(View.GONE);
		} else {
			ll_apply_info_result.setVisibility(View.VISIBLE);
			if (apply.getResult() == 0) {
				tv_apply_info_result.setText("不同意");
			} else {
				tv_apply_info_result.setText("同意");
			}
		}
	}

	private void initApplyTime() {
		// Display pattern only. The values exchanged with the server in update and updateApply use
		// yyyy/MM/dd HH:mm:ss instead.
		SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
		sdf.applyPattern("yyyy-MM-dd HH:mm");
		// A null time leaves whatever text the view already shows.
		if (apply.getStarttime() != null) {
			tv_apply_info_starttime.setText(sdf.format(apply.getStarttime()));
		}
		if (apply.getEndtime() != null) {
			tv_apply_info_endtime.setText(sdf.format(apply.getEndtime()));
		}
	}

	/**
	 * Builds the approver list with the current approver moved to the end. For example, approver
	 * ids [A, B, C] with current approver B become [A, C, B]. The current approver is looked up
	 * through User.findOne and is left out when that returns null. The applicant of an approved
	 * application (approveType 1) also gets an empty "add" cell at the end.
	 */
	private void initApplyMember() {
		ArrayList<User> approvers = new ArrayList<User>();
		approvers.addAll(apply.getApproveUsers(this));
		for (int i = approvers.size() - 1; i >= 0; i--) {
			if (approvers.get(i).getId().equals(apply.getApprovaluserid())) {
				approvers.remove(i);
			}
		}
		User localApprover = new User(this).findOne(apply.getApprovaluserid());
		if (localApprover != null) {
			approvers.add(localApprover);
		}
		if (isUpdateApprover && approveType == 1) {
			approvers.add(new User());
		}
		// The last argument tells the adapter whether the approver cells may be edited.
		approverListAdapter = new ApplyApproverListAdapter(this, approvers, isUpdateSelf || isUpdateApprover);
		gv_apply_info_approver.setAdapter(approverListAdapter);
		
		ArrayList<User> ccUsers = new ArrayList<User>();
		ccUsers.addAll(apply.getCCUsers(this));
		// Cc action cells: the add cell (operatetype 0) for anyone with isAddCCUser. The remove
		// cell (operatetype 1) appears only for the full editor, and only when at least one cc
		// user exists. For example, two cc users with isUpdateSelf give four cells.
		if (isUpdateSelf) {
			User user = new User();
			user.setOperatetype(0);
			ccUsers.add(user);
			if (apply.getCCUsers(this).size() > 0) {
				User user1 = new User();
				user1.setOperatetype(1);
				ccUsers.add(user1);
			}
		} else if (isAddCCUser) {
			User user = new User();
			user.setOperatetype(0);
			ccUsers.add(user);
		}
		ccUserListAdapter = new ApplyCCUserListAdapter(this, ccUsers, new ApplyCCUserListAdapter.IDeleteCCUserListener() {
			@Override
			public void deleteCCUser(User user) {
				// Type 7 sends one id; updateApply removes the matching entry from ccuserids.
				type=7;
				update(user.getId().toString());
			}
		});
		gv_apply_info_ccuser.setAdapter(ccUserListAdapter);
	}
	
	/**
	 * With no attachment, the area (showing only the upload icon) appears for the applicant of a
	 * pending application and is hidden otherwise. With an attachment, jpeg, jpg, gif, bmp and png
	 * files show a thumbnail; other types show an icon and the same action label that the download
	 * click handler uses.
	 */
	private void initApplyAttachment() {
		if (GlobalUtil.isUUIDNull(apply.getFileid())) {//没有上传附件
			if (apply.getUserid().equals(User.getInstance().getId())) {//我发起的
				if (apply.getStatus() == 0) {
					rl_apply_info_attachment_area.setVisibility(View.VISIBLE);
					rl_apply_info_attachment_no.setVisibility(View.VISIBLE);
					rl_apply_info_attachment.setVisibility(View.GONE);
				} else {
					rl_apply_info_attachment_area.setVisibility(View.GONE);
				}
			} else {//我不是发起者
				rl_apply_info_attachment_area.setVisibility(View.GONE);
			}
		} else {
			LogUtil.i("initApplyAttachment:fileid："+ apply.getFileid());
			rl_apply_info_attachment_area.setVisibility(View.VISIBLE);
			rl_apply_info_attachment.setVisibility(View.VISIBLE);
			iv_apply_info_attachment_delete.setVisibility(View.GONE);
			rl_apply_info_attachment_no.setVisibility(View.GONE);
			
			String ft = "";
			if (TextUtils.isEmpty(apply.getFiletype())) {
				ft = "";
			} else {
				// Lower-cased with the default locale. For example, name "report" with type "PDF"
				// displays as "report.pdf"; an empty type adds no dot.
				ft = apply.getFiletype().toLowerCase(Locale.getDefault());
			}
			if (ft.equalsIgnoreCase("jpeg") || ft.equalsIgnoreCase("jpg")
					|| ft.equalsIgnoreCase("gif") || ft.equalsIgnoreCase("bmp") || ft.equalsIgnoreCase("png")) {
				ll_apply_info_attachment_image.setVisibility(View.VISIBLE);
				ll_apply_info_attachment_file.setVisibility(View.GONE);
				aiv_apply_info_attachment_image.asyncLoadBitmapFromUrl(
						String.format("https://res.worksite.example/AjaxDo.aspx?act=ShowApplyFile&t=TeamDiscussFile&i=%s&fn=%s&f=SThumbnail", 
								apply.getFileid(), OAuthCommonUtil.encoded(apply.getFilename())), apply.getFileid().toString(), false);
				tv_apply_info_attachment_image_name.setText(apply.getFilename() + (TextUtils.isEmpty(ft) ? "" : "." + ft));
			} else {
				ll_apply_info_attachment_image.setVisibility(View.GONE);
				ll_apply_info_attachment_file.setVisibility(View.VISIBLE);
				iv_apply_info_attachment_file_icon.setImageResource(GlobalUtil.getFileIcon(ft));
				tv_apply_info_attachment_file_name.setText(apply.getFilename() + (TextUtils.isEmpty(ft) ? "" : "." + ft));
				
				String filePath = FileUtil.getDownloadedFilePath(apply.getFileid());
				if (TextUtils.isEmpty(filePath)) {
					filePath = FileUtil.getDownloadingFilePath(apply.getFileid());
					if (TextUtils.isEmpty(filePath)) {
						tv_apply_info_attachment_file_download.setText("下载(" + FileUtil.FormetFileSize(apply.getFilesize()) + ")");
					} else {
						DownloadInfo info = new Dao(this).getInfo(User.getInstance().getId(), apply.getFileid());
						if (info == null) {
							// A .tmp file with no download record is stale and is deleted, so the
							// label offers a fresh download.
							File file = new File(filePath);
							file.delete();
							tv_apply_info_attachment_file_download.setText("下载(" + FileUtil.FormetFileSize(apply.getFilesize()) + ")");
						} else {
							tv_apply_info_attachment_file_download.setText("查看下载");
						}
					}
				} else {
					tv_apply_info_attachment_file_download.setText("打开");
				}
			}
		}
	}

	/**
	 * Button matrix by status and role. Pending: the applicant gets delete, and the current
	 * approver gets the same button labelled approve. In approval: the applicant gets cancel, and
	 * the approver gets approve. Approved: the applicant gets finish and cancel. Cancelled,
	 * finished or unknown: no buttons. Everyone else sees none in each case.
	 */
	private void initApplyOperate() {
		switch (apply.getStatus()) {
		case 0:// 待审批
			if (apply.getUserid().equals(User.getInstance().getId())) {// 我是申请者
				btn_apply_info_delete.setVisibility(View.VISIBLE);
				btn_apply_info_delete.setText("删除");
				btn_apply_info_finish.setVisibility(View.GONE);
				btn_apply_info_cancel.setVisibility(View.GONE);
			} else if (apply.getApprovaluserid().equals(User.getInstance().getId())) { // 我是审批人
				btn_apply_info_delete.setVisibility(View.VISIBLE);
				btn_apply_info_delete.setText("审批");
				btn_apply_info_finish.setVisibility(View.GONE);
				btn_apply_info_cancel.setVisibility(View.GONE);
			} else {
				btn_apply_info_delete.setVisibility(View.GONE);
				btn_apply_info_finish.setVisibility(View.GONE);
				btn_apply_info_cancel.setVisibility(View.GONE);
			}
			break;
		case 1:// 审批中
			if (apply.getUserid().equals(User.getInstance().getId())) {// 申请者
				btn_apply_info_delete.setVisibility(View.GONE);
				btn_apply_info_finish.setVisibility(View.GONE);
				btn_apply_info_cancel.setVisibility(View.VISIBLE);
			} else if (apply.getApprovaluserid().equals(User.getInstance().getId())) { // 我是审批人
				btn_apply_info_delete.setVisibility(View.VISIBLE);
				btn_apply_info_delete.setText("审批");
				btn_apply_info_finish.setVisibility(View.GONE);
				btn_apply_info_cancel.setVisibility(View.GONE);
			} else {
				btn_apply_info_delete.setVisibility(View.GONE);
				btn_apply_info_finish.setVisibility(View.GONE);
				btn_apply_info_cancel.setVisibility(View.GONE);
			}
			break;
		case 2:// 已审批
			if (apply.getUserid().equals(User.getInstance().getId())) {// 申请者
				btn_apply_info_delete.setVisibility(View.GONE);
				btn_apply_info_finish.setVisibility(View.VISIBLE);
				btn_apply_info_cancel.setVisibility(View.VISIBLE);
			} else {
				btn_apply_info_delete.setVisibility(View.GONE);
				btn_apply_info_finish.setVisibility(View.GONE);
				btn_apply_info_cancel.setVisibility(View.GONE);
			}
			break;
		case 3:// 已取消
		case 4:// 已办结
			btn_apply_info_delete.setVisibility(View.GONE);
			btn_apply_info_finish.setVisibility(View.GONE);
			btn_apply_info_cancel.setVisibility(View.GONE);
			break;
		default:
			btn_apply_info_delete.setVisibility(View.GONE);
			btn_apply_info_finish.setVisibility(View.GONE);
			btn_apply_info_cancel.setVisibility(View.GONE);
			break;
		}
		SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
		sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
		tv_apply_info_createtime.setText("创建时间："+sdf.format(apply.getCreatetime()));
	}

	/**
	 * Status 0 hides the loading image and stops it; any other value shows it and starts the
	 * shared animation.
	 */
	private void updateAnimation(int status) {
		if (status == 0) {
			iv_apply_info_loading.setVisibility(View.GONE);
			iv_apply_info_loading.clearAnimation();
		} else {
			iv_apply_info_loading.setVisibility(View.VISIBLE);
			iv_apply_info_loading.startAnimation(animation);
		}
	}

	/**
	 * Status 0 stops the refresh button's animation; any other value starts it. The button's
	 * enabled state is handled by the callers.
	 */
	private void updateRefreshAnimation(int status) {
		if (status == 0) {
			ib_apply_info_refresh.clearAnimation();
		} else {
			ib_apply_info_refresh.startAnimation(animation);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The chooser's picks are read before the cancel check, and only requests 13, 14 and 15
		// use them.
		ArrayList<User> tempUsers = null;
		if (data != null && data.hasExtra("friends")) {
			tempUsers = (ArrayList<User>) data.getSerializableExtra("friends");
		}
		// Cancelled choosers and editors do nothing; a cancelled camera only deletes its media
		// entry. The friends list is read before this check.
		if (resultCode == RESULT_CANCELED && requestCode == REQUEST_CODE_CAMERA && imageUri != null)
			getContentResolver().delete(imageUri, null, null);
		if (resultCode == RESULT_CANCELED)
			return;
		switch (requestCode) {
		case 13:// 修改审批人
			// Type 5 was set when the current approver's cell was clicked; the first pick becomes
			// the new approver, and an empty id is ignored.
			if (data != null && tempUsers != null && tempUsers.size() > 0 && !GlobalUtil.isUUIDNull(tempUsers.get(0).getId())) {
				update(tempUsers.get(0).getId().toString());
			}
			break;
		case 14:// 添加多个抄送者
			if (tempUsers != null && tempUsers.size() > 0) {
				// Builds ",idA,idB" with a leading comma for each id. updateApply splits on commas
				// and skips the empty first piece, so two picks add exactly two ids. Type 6 was
				// set before the chooser opened.
				StringBuffer sBuffer = new StringBuffer();
				for (User user : tempUsers) {
					sBuffer.append(",").append(user.getId());
				}
				update(sBuffer.toString());
			}
			break;
		case 15:// 添加审批人
			if (tempUsers != null && tempUsers.size() > 0 && !GlobalUtil.isUUIDNull(tempUsers.get(0).getId())) {
				// Only the first pick is used; addApprover decides between replacing and adding
				// from approveType.
				addApprover(tempUsers.get(0).getId());
			}
			break;
		case REQUEST_CODE_UPDATEDES:
			// Only result code 1 submits the edited text; other non-cancel codes are ignored.
			if (resultCode == 1) {
				String des = data.getStringExtra("text");
				update(des);
			}
			break;
		case REQUEST_CODE_UPLOADFILE:
			// Files from the downloaded list are uploaded directly, without the image-processing
			// step.
			XFFile xfFile = (XFFile) data.getSerializableExtra("xffile");
			if (xfFile != null) {
				String path = xfFile.getFile().getPath();
				File file = new File(path);
				apply.setFilepath(path);
				apply.setFilename(FileUtil.getFileNameWithoutExtention(file.getName()));
				apply.setFiletype(FileUtil.getFileExtention(file.getName()));
				uploadTempFile();
			}
			break;
		case REQUEST_CODE_CAMERA:// 相机
			try {
				String[] proj = { MediaColumns.DATA };
				// Reads the file path of the MediaStore entry the camera wrote into. The name and
				// extension are recorded before processing, so the processing screen receives the
				// path only.
				Cursor cursor = managedQuery(imageUri, proj, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
				cursor.moveToFirst();
				String path = cursor.getString(column_index);
				LogUtil.i("path="+path);
				File file = new File(path);
				apply.setFilename(FileUtil.getFileNameWithoutExtention(file.getName()));
				apply.setFiletype(FileUtil.getFileExtention(file.getName()));
				preProcess(path);
			} catch (Exception e) {
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			}
			break;
		case REQUEST_CODE_PICTURE:// 图库
			if (data != null) {
				// Gallery picks resolve the returned content Uri to a file path through the same
				// DATA column query as the camera.
				Uri originalUri = data.getData();
				try {
					String[] proj = { MediaColumns.DATA };
					Cursor cursor = managedQuery(originalUri, proj, null, null, null);
					int column_index = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
					cursor.moveToFirst();
					String path = cursor.getString(column_index);
					File file = new File(path);
					apply.setFilename(FileUtil.getFileNameWithoutExtention(file.getName()));
					apply.setFiletype(FileUtil.getFileExtention(file.getName()));
					preProcess(path);//预处理
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
				}
			}
			break;
		case REQUEST_CODE_PROCESSIMAGE://图片处理
			if (data != null) {
				// The processed file replaces the original: its path, name and extension overwrite
				// those set by the camera or gallery step. issource and degree travel on to
				// uploadTempFile.
				String path = data.getStringExtra("path");
				LogUtil.i("REQUEST_CODE_PROCESSIMAGE："+"path："+path);
				isSource = data.getBooleanExtra("issource", false);
				degree = data.getIntExtra("degree", 0);
				
				File file = new File(path);
				apply.setFilepath(path);
				apply.setFilename(FileUtil.getFileNameWithoutExtention(file.getName()));
				apply.setFiletype(FileUtil.getFileExtention(file.getName()));
				// In landscape the upload waits. The orientation is kept and saved with the state,
				// and the following onResume uploads.
				orientation = getResources().getConfiguration().orientation;
				if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
					uploadTempFile();
				}
			}
			break;
		case REQUEST_CODE_APPROVE:// 审批
			// Applied locally without a reload: the result, status 2, the next approver if one was
			// named, and the new cc users are added. The list screen is then notified with
			// updatetype 3. A result with no data reloads the whole application instead.
			if (resultCode == 1) {
				if (data != null) {
					User nextApprover = (User) data.getSerializableExtra("nextapprover");
					ArrayList<User> ccusers = (ArrayList<User>) data.getSerializableExtra("ccusers");
					int result = data.getIntExtra("result", 0);
					apply.setResult(result);
					apply.setStatus(2);
					if (nextApprover != null) {
						apply.setApprovaluserid(nextApprover.getId());
					}
					if (ccusers != null && ccusers.size() > 0) {
						for (User user : ccusers) {
							apply.getCcuserids().add(user.getId());
						}
					}
					initApply();
					Intent intent = new Intent();
					intent.setAction("AttendanceAppActivity_UpdateListReceiver");
					intent.putExtra("updatetype", 3);
					intent.putExtra("apply", apply);
					sendBroadcast(intent);
				} else {
					getDetail();
				}
			}
			break;
		}
	}

	private void delete() {
		// The progress dialog is cancelable. On success the list screen receives updatetype 4 with
		// the deleted application, and this screen closes.
		progressDialog = ProgressDialog.show(ApplyDetailActivtiy.this, "", "正在删除，请稍候...", true, true);
		apply.delete(new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(ApplyDetailActivtiy.this, "回调失败", Toast.LENGTH_LONG).show();
				} else if (bundle.getBoolean("issuccess")) {
					Toast.makeText(ApplyDetailActivtiy.this, "删除成功", Toast.LENGTH_LONG).show();
					Intent intent = new Intent();
					intent.setAction("AttendanceAppActivity_UpdateListReceiver");
					intent.putExtra("updatetype", 4);
					intent.putExtra("apply", apply);
					sendBroadcast(intent);
					finish();
				} else {// 错误
					checkErrorCode(bundle, ApplyDetailActivtiy.this);
				}
			}
		});
	}
	
	/**
	 * Callers pass 3 (cancel) or 4 (finish). The local status changes only after the server
	 * accepts, and then initApply redraws rights and buttons.
	 */
	private void updateStatus(final int status) {
		progressDialog = ProgressDialog.show(ApplyDetailActivtiy.this, "", "正在提交请求，请稍候...", true, true);
		apply.updateStatus(status, new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(ApplyDetailActivtiy.this, "回调失败", Toast.LENGTH_LONG).show();
				} else if (bundle.getBoolean("issuccess")) {
					Toast.makeText(ApplyDetailActivtiy.this, "操作成功", Toast.LENGTH_LONG).show();
					apply.setStatus(status);
					initApply();
				} else {// 错误
					checkErrorCode(bundle, ApplyDetailActivtiy.this);
				}
			}
		});
	}

	// 选择文件对话框
	@Override
	protected Dialog onCreateDialog(int id) {
		// Backs showDialog(0) from the upload popup; the selected path is uploaded directly,
		// without image processing.
		Dialog dialog = OpenFileDialog.createDialog(id, this, "打开文件", new OpenFileDialog.CallbackBundle() {
			@Override
			public void callback(Bundle bundle) {
				String path = bundle.getString("path");
				File file = new File(path);
				apply.setFilepath(path);
				apply.setFilename(FileUtil.getFileNameWithoutExtention(file.getName()));
				apply.setFiletype(FileUtil.getFileExtention(file.getName()));
				uploadTempFile();
			}
		}, null);
		return dialog;
	}
	
	//预处理
	private void preProcess(String path) {
		// Hands the path to UploadImageActivity; its result returns through
		// REQUEST_CODE_PROCESSIMAGE with the final path, issource and degree.
		Intent intent = new Intent(this, UploadImageActivity.class);
		intent.putExtra("path", path);//文件路径
		intent.putExtra("ispicture", isPicture);
		startActivityForResult(intent, REQUEST_CODE_PROCESSIMAGE);
	}

	/**
	 * Uploads the file at apply's path, then stores the server's file id, size, name and type in
	 * apply. It attaches the file through update type 9 with a form-style value. For example, name
	 * "a", type "png" and size 1024 give "filename=" plus the encoded "a.png", then
	 * "&filesize=1024&fileid=" plus the returned id.
	 */
	private void uploadTempFile() {
		LogUtil.i("uploadTempFile:"+ apply.getFilename());
		apply.uploadTempFile(this, apply.getFilepath(), isSource, degree, new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {// 回调失败
					Toast.makeText(ApplyDetailActivtiy.this, "回调失败", Toast.LENGTH_LONG).show();
				} else if (bundle.getBoolean("issuccess")) {
					apply.setFileid((UUID) bundle.getSerializable("fileid"));
					apply.setFilesize(bundle.getInt("filesize"));
					apply.setFilename(bundle.getString("filename"));
					apply.setFiletype(bundle.getString("filetype"));
					String value = "filename=" + OAuthCommonUtil.encoded(apply.getFilename() + (TextUtils.isEmpty(apply.getFiletype()) ? "" : "." + apply.getFiletype()))
							+ "&filesize=" + apply.getFilesize()
							+ "&fileid=" + apply.getFileid();
					type = 9;
					LogUtil.i("type = 9");
					LogUtil.i(value);
					update(value);
				} else {// 错误
					checkErrorCode(bundle, ApplyDetailActivtiy.this);
				}
			}
		});
	}

	/**
	 * 按当前type提交修改
	 * 
	 * @param value
	 */
	private void update(final String value) {
		switch (type) {
		case 3:// start
			try {
				SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
				sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
				if (apply.getEndtime() != null && apply.getEndtime().before(sdf.parse(value))) {
					Toast.makeText(this, "开始时间不能大于结束时间", Toast.LENGTH_LONG)
					.show();
					return;
				}
			} catch (Exception e) {
				LogUtil.i(e.toString());
			}
			break;
		case 4:// end
			try {
				SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
				sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
				if (apply.getStarttime() != null && apply.getStarttime().after(sdf.parse(value))) {
					Toast.makeText(this, "结束时间不能小于开始时间", Toast.LENGTH_LONG)
					.show();
					return;
				}
			} catch (Exception e) {
				LogUtil.i(e.toString());
			}
			break;
		default:
			break;
		}
		progressDialog = ProgressDialog.show(ApplyDetailActivtiy.this, "", "正在更新，请稍候...", true, true);
		// The current type is read here to choose the server operation and again in updateApply
		// when the answer comes back.
		apply.update(type, value, new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(ApplyDetailActivtiy.this, "回调失败", Toast.LENGTH_LONG).show();
				} else if (bundle.getBoolean("issuccess")) {
					Toast.makeText(ApplyDetailActivtiy.this, "操作成功。", Toast.LENGTH_LONG).show();
					updateApply(value);
				} else {// 错误
					checkErrorCode(bundle, ApplyDetailActivtiy.this);
				}
			}
		});
	}
	
	/**
	 * Copies an accepted change into apply and redraws only the affected section. Every type,
	 * including unknown ones, then broadcasts updatetype 2 with the whole application, so the list
	 * screen can update its row.
	 */
	private void updateApply(String value) {
		SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
		sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
		switch (type) {
		case 0:// type
			apply.setType(Integer.valueOf(value));
			initApplyInfo();
			break;
		case 1:// leavetype
			apply.setLeavetype(Integer.valueOf(value));
			initApplyInfo();
			break;
		case 2:// des
			tv_apply_info_des.setText(value);
			apply.setDescription(value);
			break;
		case 3:// start
			try {
				apply.setStarttime(sdf.parse(value));
			} catch (ParseException e) {
				LogUtil.i(e.toString());
			}
			initApplyTime();
			break;
		case 4:// end
			try {
				apply.setEndtime(sdf.parse(value));
			} catch (ParseException e) {
				LogUtil.i(e.toString());
			}
			initApplyTime();
			break;
		case 5://change approver
			// A replaced approver resets the result to -1, which hides the result row, and drops
			// the old approver's id, searching from the end and removing only the first match.
			apply.setApprovaluserid(UUID.fromString(value));
			if (preApproveUserid != null) {
				for (int i = apply.getApproveuserids().size() - 1; i >= 0; i--) {
					if (apply.getApproveuserids().get(i).equals(preApproveUserid)) {
						apply.getApproveuserids().remove(i);
						break;
					}
				}
			}
			apply.setResult(-1);
			initApplyMember();
			break;
		case 6://add ccusers
			// ",A,B" splits into "", "A" and "B"; the empty piece is skipped.
			String[] idStrings = value.split(",");
			for (int i = 0; i < idStrings.length; i++) {
				if (!TextUtils.isEmpty(idStrings[i])) {
					apply.getCcuserids().add(UUID.fromString(idStrings[i]));
				}
			}
			initApplyMember();
			break;
		case 7://remove ccuser
			for (int i = apply.getCcuserids().size() - 1; i >= 0; i--) {
				// Removes the last matching id only, so a duplicated id would leave one copy
				// behind.
				if (apply.getCcuserids().get(i).equals(UUID.fromString(value))) {
					apply.getCcuserids().remove(i);
					break;
				}
			}
			initApplyMember();
			break;
		case 8://delete file
			// Clearing every file field makes initApplyAttachment take the no-attachment branch.
			apply.setFileid(null);
			apply.setFilename("");
			apply.setFilesize(0);
			apply.setFilepath("");
			apply.setFiletype("");
			initApplyAttachment();
		case 9:// attachement
			// For type 9, uploadTempFile already filled apply's file fields before calling update,
			// so only a redraw is needed here.
			initApplyAttachment();
			break;
		}
		Intent intent = new Intent();
		intent.setAction("AttendanceAppActivity_UpdateListReceiver");
		intent.putExtra("updatetype", 2);
		intent.putExtra("apply", apply);
		sendBroadcast(intent);
	}
	
	/**
	 * Rebuilt by every showDatePick call; onClick(DialogInterface) reads the latest instances when
	 * the dialog is confirmed.
	 */
	private TextView tv_datepicker_title;
	private TextView tvTimePickerTitle;
	private DatePicker datePicker ;
	private TimePicker timePicker;
	/**
	 * 显示日期
	 */
	public void showDatePick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View pickView = View.inflate(this, R.layout.datepicker, null);
		tv_datepicker_title = (TextView)pickView.findViewById(R.id.tv_datepicker_title);
		tvTimePickerTitle = (TextView)pickView.findViewById(R.id.tv_timepicker_title);
		datePicker = (DatePicker) pickView.findViewById(R.id.date_picker);
		timePicker = (TimePicker) pickView.findViewById(R.id.time_picker);
		tvTimePickerTitle.setVisibility(View.GONE);
		tv_datepicker_title.setVisibility(View.GONE);
		timePicker.setIs24HourView(true);
		builder.setView(pickView);
		if (type == 3) {
			builder.setTitle("选取开始时间");
			if (apply.getStarttime() != null) {
				Date tempDate = apply.getStarttime();
				// Date.getYear counts from 1900 and getMonth is zero-based, which matches what
				// DatePicker.init expects.
				datePicker.init(tempDate.getYear() + 1900, tempDate.getMonth(), tempDate.getDate(), this);
				timePicker.setCurrentHour(tempDate.getHours());
				timePicker.setCurrentMinute(tempDate.getMinutes());
			}
		} else if (type == 4) {
			builder.setTitle("选取结束时间");
			if (apply.getEndtime() != null) {
				Date tempDate = apply.getEndtime();
				datePicker.init(tempDate.getYear() + 1900, tempDate.getMonth(), tempDate.getDate(), this);
				timePicker.setCurrentHour(tempDate.getHours());
				timePicker.setCurrentMinute(tempDate.getMinutes());
			}
		} else {
			return;
		}
		
		builder.setPositiveButton("确  定", this);
		builder.setNegativeButton("取消", this);
		// Back or an outside tap is routed to the negative branch so the start and end rows are
		// re-enabled.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
			}
		});
		builder.create().show();
	}

	/**
	 * Required by the picker's init call; the chosen values are read only when the dialog is
	 * confirmed.
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		
	}

	// 日期对话框确定/取消
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Re-enables the rows that onClick(View) disabled before opening the picker, whichever
		// button closed the dialog.
		rl_apply_info_starttime.setEnabled(true);
		rl_apply_info_endtime.setEnabled(true);
		
		StringBuffer sbDateTime = new StringBuffer();
		SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
		try {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				Object[] dates = new Object[]{datePicker.getYear(), 
						datePicker.getMonth()+1, 
						datePicker.getDayOfMonth(),
						timePicker.getCurrentHour(),
						timePicker.getCurrentMinute()};
				// Month is one-based here, and the hour is not padded. The reparse pads it: for
				// example, hour 9 and minute 5 give "9:05", which becomes "09:05:00" after ":00"
				// is appended and the value passes through parse and format. The result is the
				// canonical value that update validates and sends.
				sbDateTime.append(String.format("%d/%02d/%02d %d:%02d", dates));
				sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
				update(sdf.format(sdf.parse(sbDateTime+":00")));
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.cancel();
				break;
			}
		} catch (ParseException e) {
			LogUtil.i(e.toString());
		}
	}

	//旋转屏幕后重新保存
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved so a recreated activity still has the camera target, the pending-upload marker and
		// the last loaded application.
		outState.putParcelable("imageUri", imageUri);
		outState.putInt("orientation", orientation);
		outState.putSerializable("apply", apply);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		// Pairs with the wait in REQUEST_CODE_PROCESSIMAGE. A saved landscape orientation means a
		// processed image is waiting to be uploaded.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Reset before uploading, so the pending upload runs once even if onResume is called
			// again.
			orientation = Configuration.ORIENTATION_PORTRAIT;
			uploadTempFile();
		}
		super.onResume();
	}
	//申请单类型
	private TextView tv_apply_type_sure;//确定
	private TextView tv_apply_type_cancel;//取消
	private RadioButton rb_apply_type_leave;//请假申请
	private RadioButton rb_apply_type_overtime;//加班申请
	private RadioButton rb_apply_type_travel;//公出申请
	PopupWindow typePopupWindow;
	/**
	 * Built once per activity. The radio and button clicks go to onClick(View), and only the sure
	 * button sends anything.
	 */
	private void initTypePopwindow() {
		View view = View.inflate(this, R.layout.layout_apply_type, null);
		tv_apply_type_cancel = (TextView) view.findViewById(R.id.tv_apply_type_cancel);
		tv_apply_type_sure = (TextView) view.findViewById(R.id.tv_apply_type_sure);
		rb_apply_type_leave = (RadioButton) view.findViewById(R.id.rb_apply_type_leave);
		rb_apply_type_overtime = (RadioButton) view.findViewById(R.id.rb_apply_type_overtime);
		rb_apply_type_travel = (RadioButton) view.findViewById(R.id.rb_apply_type_travel);
		tv_apply_type_cancel.setVisibility(View.VISIBLE);
		tv_apply_type_cancel.setOnClickListener(this);
		tv_apply_type_sure.setOnClickListener(this);
		rb_apply_type_leave.setOnClickListener(this);
		rb_apply_type_overtime.setOnClickListener(this);
		rb_apply_type_travel.setOnClickListener(this);

		// Full-screen popup with an empty background drawable so the layout's own backdrop shows
		// through.
		typePopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		typePopupWindow.setBackgroundDrawable(new ColorDrawable(0));// 设置无背景
		typePopupWindow.setOutsideTouchable(true);
	}
	private void showTypePopwindow() {
		// Types other than 1 and 2 check the leave radio.
		switch (apply.getType()) {
		case 1:// 加班

			rb_apply_type_leave.setChecked(false);
			rb_apply_type_overtime.setChecked(true);
			rb_apply_type_travel.setChecked(false);
			break;
		case 2:// 公出

			rb_apply_type_leave.setChecked(false);
			rb_apply_type_overtime.setChecked(false);
			rb_apply_type_travel.setChecked(true);
			break;
		default:// 请假

			rb_apply_type_leave.setChecked(true);
			rb_apply_type_overtime.setChecked(false);
			rb_apply_type_travel.setChecked(false);
			break;
		}
		typePopupWindow.showAtLocation((View) findViewById(R.id.ll_apply_info),
				Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0); // 需要指定Gravity，默认情况是center.
	}
	//申请单类型结束
	//请假类型 start
	private TextView tv_apply_leavetype_sure;//确定
	private TextView tv_apply_leavetype_cancel;//取消
	private RadioButton rb_apply_leavetype_shijia;//事假
	private RadioButton rb_apply_leavetype_tiaoxiu;//调休
	private RadioButton rb_apply_leavetype_yunjianjia;//孕检假
	private RadioButton rb_apply_leavetype_chanjiapei;//产假陪
	private RadioButton rb_apply_leavetype_bingjia;//病假
	private RadioButton rb_apply_leavetype_nianjia;//年假
	private RadioButton rb_apply_leavetype_hunjia;//婚假
	private RadioButton rb_apply_leavetype_shangjia;//丧假
	PopupWindow leavetypetPopupWindow;
	private void initLeaveTypePopwindow() {
		// Same pattern as the type popup: radios record tempLeaveType, and sure submits it as type
		// 1.
		View view = View.inflate(this, R.layout.layout_apply_leavetype, null);
		tv_apply_leavetype_cancel = (TextView) view.findViewById(R.id.tv_apply_leavetype_cancel);
		tv_apply_leavetype_sure = (TextView) view.findViewById(R.id.tv_apply_leavetype_sure);
		rb_apply_leavetype_shijia = (RadioButton) view.findViewById(R.id.rb_apply_leavetype_shijia);
		rb_apply_leavetype_tiaoxiu = (RadioButton) view.findViewById(R.id.rb_apply_leavetype_tiaoxiu);
		rb_apply_leavetype_yunjianjia = (RadioButton) view.findViewById(R.id.rb_apply_leavetype_yunjianjia);
		rb_apply_leavetype_chanjiapei = (RadioButton) view.findViewById(R.id.rb_apply_leavetype_chanjiapei);
		rb_apply_leavetype_bingjia = (RadioButton) view.findViewById(R.id.rb_apply_leavetype_bingjia);
		rb_apply_leavetype_nianjia = (RadioButton) view.findViewById(R.id.rb_apply_leavetype_nianjia);
		rb_apply_leavetype_hunjia = (RadioButton) view.findViewById(R.id.rb_apply_leavetype_hunjia);
		rb_apply_leavetype_shangjia = (RadioButton) view.findViewById(R.id.rb_apply_leavetype_shangjia);
		tv_apply_leavetype_cancel.setVisibility(View.VISIBLE);
		tv_apply_leavetype_cancel.setOnClickListener(this);
		tv_apply_leavetype_sure.setOnClickListener(this);
		rb_apply_leavetype_shijia.setOnClickListener(this);
		rb_apply_leavetype_tiaoxiu.setOnClickListener(this);
		rb_apply_leavetype_yunjianjia.setOnClickListener(this);
		rb_apply_leavetype_chanjiapei.setOnClickListener(this);
		rb_apply_leavetype_bingjia.setOnClickListener(this);
		rb_apply_leavetype_nianjia.setOnClickListener(this);
		rb_apply_leavetype_hunjia.setOnClickListener(this);
		rb_apply_leavetype_shangjia.setOnClickListener(this);
		
		leavetypetPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		leavetypetPopupWindow.setBackgroundDrawable(new ColorDrawable(0));// 设置无背景
		leavetypetPopupWindow.setOutsideTouchable(true);
	}
	private void showLeaveTypePopwindow() {
		// Stored values outside 2 to 8, including 0, check the first radio (code 1), matching how
		// tempLeaveType is seeded in onClick(View).
		switch (apply.getLeavetype()) {
		case 2:// 调休
			rb_apply_leavetype_shijia.setChecked(false);
			rb_apply_leavetype_tiaoxiu.setChecked(true);
			rb_apply_leavetype_yunjianjia.setChecked(false);
			rb_apply_leavetype_chanjiapei.setChecked(false);
			rb_apply_leavetype_bingjia.setChecked(false);
			rb_apply_leavetype_nianjia.setChecked(false);
			rb_apply_leavetype_hunjia.setChecked(false);
			rb_apply_leavetype_shangjia.setChecked(false);
			break;
		case 3:// 孕检假
			rb_apply_leavetype_shijia.setChecked(false);
			rb_apply_leavetype_tiaoxiu.setChecked(false);
			rb_apply_leavetype_yunjianjia.setChecked(true);
			rb_apply_leavetype_chanjiapei.setChecked(false);
			rb_apply_leavetype_bingjia.setChecked(false);
			rb_apply_leavetype_nianjia.setChecked(false);
			rb_apply_leavetype_hunjia.setChecked(false);
			rb_apply_leavetype_shangjia.setChecked(false);
			break;
		case 4:// 产假（陪）
			rb_apply_leavetype_shijia.setChecked(false);
			rb_apply_leavetype_tiaoxiu.setChecked(false);
			rb_apply_leavetype_yunjianjia.setChecked(false);
			rb_apply_leavetype_chanjiapei.setChecked(true);
			rb_apply_leavetype_bingjia.setChecked(false);
			rb_apply_leavetype_nianjia.setChecked(false);
			rb_apply_leavetype_hunjia.setChecked(false);
			rb_apply_leavetype_shangjia.setChecked(false);
			break;
		case 5:// 病假
			rb_apply_leavetype_shijia.setChecked(false);
			rb_apply_leavetype_tiaoxiu.setChecked(false);
			rb_apply_leavetype_yunjianjia.setChecked(false);
			rb_apply_leavetype_chanjiapei.setChecked(false);
			rb_apply_leavetype_bingjia.setChecked(true);
			rb_apply_leavetype_nianjia.setChecked(false);
			rb_apply_leavetype_hunjia.setChecked(false);
			rb_apply_leavetype_shangjia.setChecked(false);
			break;
		case 6:// 年假
			rb_apply_leavetype_shijia.setChecked(false);
			rb_apply_leavetype_tiaoxiu.setChecked(false);
			rb_apply_leavetype_yunjianjia.setChecked(false);
			rb_apply_leavetype_chanjiapei.setChecked(false);
			rb_apply_leavetype_bingjia.setChecked(false);
			rb_apply_leavetype_nianjia.setChecked(true);
			rb_apply_leavetype_hunjia.setChecked(false);
			rb_apply_leavetype_shangjia.setChecked(false);
			break;
		case 7:// 婚假
			rb_apply_leavetype_shijia.setChecked(false);
			rb_apply_leavetype_tiaoxiu.setChecked(false);
			rb_apply_leavetype_yunjianjia.setChecked(false);
			rb_apply_leavetype_chanjiapei.setChecked(false);
			rb_apply_leavetype_bingjia.setChecked(false);
			rb_apply_leavetype_nianjia.setChecked(false);
			rb_apply_leavetype_hunjia.setChecked(true);
			rb_apply_leavetype_shangjia.setChecked(false);
			break;
		case 8:// 丧假
			rb_apply_leavetype_shijia.setChecked(false);
			rb_apply_leavetype_tiaoxiu.setChecked(false);
			rb_apply_leavetype_yunjianjia.setChecked(false);
			rb_apply_leavetype_chanjiapei.setChecked(false);
			rb_apply_leavetype_bingjia.setChecked(false);
			rb_apply_leavetype_nianjia.setChecked(false);
			rb_apply_leavetype_hunjia.setChecked(false);
			rb_apply_leavetype_shangjia.setChecked(true);
			break;
		default:// 事假
			rb_apply_leavetype_shijia.setChecked(true);
			rb_apply_leavetype_tiaoxiu.setChecked(false);
			rb_apply_leavetype_yunjianjia.setChecked(false);
			rb_apply_leavetype_chanjiapei.setChecked(false);
			rb_apply_leavetype_bingjia.setChecked(false);
			rb_apply_leavetype_nianjia.setChecked(false);
			rb_apply_leavetype_hunjia.setChecked(false);
			rb_apply_leavetype_shangjia.setChecked(false);
			break;
		}
		leavetypetPopupWindow.showAtLocation((View) findViewById(R.id.ll_apply_info),
				Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0); // 需要指定Gravity，默认情况是center.
	}
	//请假类型end
	
	/**
	 * 添加审批人
	 * 
	 * @param approverid
	 */
	private void addApprover(UUID approverid) {
		if (approveType == 0) {
			preApproveUserid = apply.getApprovaluserid();
		}
		progressDialog = ProgressDialog.show(ApplyDetailActivtiy.this, "", "正在提交请求，请稍候...", true, true);
		apply.updateApprover(approveType, approverid, new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(ApplyDetailActivtiy.this, "回调失败", Toast.LENGTH_LONG).show();
				} else if (bundle.getBoolean("issuccess")) {
					Toast.makeText(ApplyDetailActivtiy.this, "操作成功", Toast.LENGTH_LONG).show();
					for (int i = apply.getApproveuserids().size() - 1; i >= 0; i--) {
						if (apply.getApproveuserids().get(i).equals(preApproveUserid)) {
							apply.getApproveuserids().remove(i);
							break;
						}
					}
					
					apply.setStatus(1);
					apply.setResult(-1);// 待审批
					apply.setApprovaluserid(approverid);
					initApply();
				} else {// 错误
					checkErrorCode(bundle, ApplyDetailActivtiy.this);
				}
			}
		});
	}
	
	//返回键事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes an open selection popup first; the screen closes only when none is
		// showing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		}
		return false;
	}

	private void exit() {
		if (typePopupWindow != null && typePopupWindow.isShowing()) {
			typePopupWindow.dismiss();
		} else if (leavetypetPopupWindow != null && leavetypetPopupWindow.isShowing()) {
			leavetypetPopupWindow.dismiss();
		} else {
			// Hides the soft keyboard before finishing.
			GlobalUtil.hideInput(this);
			finish();
		}
	}
	
	/**
	 * 显示右上方菜单
	 * 
	 * @param view
	 */
	private void getDiscussPopWindow(View view) {
		// The menu is built on first use and shown below the anchor at zero offset.
		if (pwMenu == null) {
			initDiscussPopWindow();
		}
		pwMenu.showAsDropDown(view, 0, 0);
	}

	private void initDiscussPopWindow() {
		// Its single item opens the discussion screen through the shared onClick(View).
		View view = View.inflate(this, R.layout.layout_apply_detail_menu, null);
		ll_apply_detail_menu_detail = (LinearLayout) view.findViewById(R.id.ll_apply_detail_menu_detail);
		ll_apply_detail_menu_detail.setOnClickListener(this);
		pwMenu = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pwMenu.setBackgroundDrawable(new ColorDrawable(0));// 设置无背景
		pwMenu.setOutsideTouchable(true);
	}
	
	/**
	 * Upload source handler; it dismisses the popup before acting on the choice.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			uploadFilePopWindow.dismiss();
			switch (v.getId()) {
			case R.id.rl_pw_menu_camera:
				try {
					String fileName = "new-photo-name.jpg";
					// Inserts an empty MediaStore image entry to get a Uri the camera can write
					// into through EXTRA_OUTPUT. If the insert or launch throws, a toast asks the
					// user to check storage.
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, fileName);
					values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
					imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					Intent captrueIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					captrueIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(captrueIntent, REQUEST_CODE_CAMERA);
				} catch (Exception e) {
					Toast.makeText(ApplyDetailActivtiy.this, "拍照功能不可用，请检查是否有SD卡", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.rl_pw_menu_picture:
				Intent intent = new Intent();
				// The gallery result comes back through REQUEST_CODE_PICTURE as a content Uri in
				// data.
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, REQUEST_CODE_PICTURE);
				break;
			case R.id.rl_pw_menu_files:
				// Opens the file dialog created in onCreateDialog.
				showDialog(0);// 文件
				break;
			case R.id.rl_pw_menu_download:
				Intent intent2 = new Intent(ApplyDetailActivtiy.this, FileListActivity.class);
				// The files list returns an "xffile" extra through REQUEST_CODE_UPLOADFILE.
				intent2.putExtra("filelisttype", 1);
				startActivityForResult(intent2, REQUEST_CODE_UPLOADFILE);
			default:
				break;
			}
		}
	};
}
