/*
 * Composes and publishes a share: text with emoji, @-mentions, topic tags, one attachment and a
 * visibility target. The starting content comes from an ACTION_SEND intent, a draft read back from
 * storage, saved instance state, or a project or team passed by the caller, and all of it is
 * folded into the single share object. Every attachment source ends the same way: path, a random
 * file id, name and extension are set on share, and uploadTempFile sends the file and shows the
 * attachment row. Release saves share remotely, mirrors it into the local share and discussion
 * stores, broadcasts refreshes and finishes; otherwise onDestroy writes the unsent draft back to
 * storage.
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
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.FaceListAdapter;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.common.LoginActivity;
import cn.jaldavel.android.activity.common.MainActivity;
import cn.jaldavel.android.activity.friend.FriendChooseActivity;
import cn.jaldavel.android.activity.friend.TeamGroupDataActivity;
import cn.jaldavel.android.activity.me.FileListActivity;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.Project;
import cn.jaldavel.android.model.Share;
import cn.jaldavel.android.model.Team;
import cn.jaldavel.android.model.TeamDiscuss;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.model.XFFile;
import cn.jaldavel.android.util.FaceUtil;
import cn.jaldavel.android.util.FileOperateAction;
import cn.jaldavel.android.util.FileType;
import cn.jaldavel.android.util.FileUtil;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.util.OpenFileDialog;
import cn.jaldavel.android.util.PathUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Screen state lives in the fields below. Clicks, text edits, dialog callbacks and activity
 * results all update the one share object, which addShare sends.
 */
public class ShareAddActivity extends BaseBackActivity{
	private ImageButton ib_add_share_back,ib_add_share_attachment_delete;
	private TextView tv_add_share_release,tv_add_share_face_smile,tv_add_share_face_flower,tv_add_share_face_bell,
	tv_add_share_face_vehicle,tv_add_share_face_number,tv_add_share_teamgroup_name,tv_add_share_textcount,
	tv_add_share_setting,tv_add_share_attachment_name;
	private ListView lv_add_share_atproject;
	private LinearLayout ll_add_share_attachment,ll_add_share_at,ll_add_share_topic,ll_add_share_face,ll_add_share_team,
	ll_add_share_project,ll_add_share_atporject,ll_add_share_atproject_data,ll_add_share_upload;
	private RelativeLayout rl_add_share_face,rl_publict_setting,rl_add_share_attachment,rl_add_share_cleartext,rl_add_share_camera,rl_add_share_picture,rl_add_share_files,rl_add_share_download;
	private EditText et_add_share_content,et_add_share_atproject_keywords;
	private GridView gv_add_share_face;
	private ArrayList<Project> projects=new ArrayList<Project>();
	/**
	 * Results of the latest keyword search. It is replaced on each successful query, and the
	 * search list's click handler reads it by position.
	 */
	private ArrayList<Project> list=new ArrayList<Project>();
	private ScrollView sl_add_share_public_setting;
	/**
	 * The draft being built. Every path that picks a file, group or visibility writes into this
	 * one object, and it is saved both to instance state and to storage.
	 */
	private Share share;
	private RadioButton rb_add_share_public,rb_add_share_private;
	private RadioGroup rg_add_share_project,rg_add_share_team;
	private ArrayList<Team> teams=new ArrayList<Team>();
	/**
	 * Project passed by the caller. When set, the share is locked to it and the visibility row is
	 * hidden.
	 */
	private Project project;
	ArrayAdapter<String> adapter;
	private ImageView ib_add_share_atproject_search;
	/**
	 * Request codes for the pages started from here; onActivityResult dispatches on them. Both
	 * camera and gallery images come back a second time under the image-processing code.
	 */
	private static final int ADDSHARE_AT=11;
	private static final int ADDSHARE_CAMERA=13;
	private static final int ADDSHARE_PICTURE=14;
	private static final int ADDSHARE_UPLOADFILE=12;
	private static final int ADDSHARE_PROCESSIMAGE=15;
	private FaceListAdapter faceListAdapter;
	/**
	 * MediaStore row created before a capture. It is saved in instance state, so it survives
	 * recreation while the camera is open, and it is deleted if the capture is cancelled.
	 */
	private Uri imageUri;
	private String text="";
	private Team team;
	/**
	 * Set the first time the visibility panel opens, so project and team radio buttons are added
	 * only once.
	 */
	private boolean isLoadTeamGroupRadioButton=false;
	/**
	 * Holds LANDSCAPE only as a pending-upload mark set in onActivityResult. onResume resets it to
	 * portrait when it runs the upload.
	 */
	private int orientation=Configuration.ORIENTATION_PORTRAIT;
	/**
	 * True while the friend chooser was opened by typing @. addAt then removes that typed
	 * character before appending mentions.
	 */
	boolean isAtFromInput=false;
	/**
	 * Set once publishing succeeds; onDestroy then clears the stored draft instead of writing one.
	 */
	private boolean isSuccess=false;
	/**
	 * Tells the image-processing page whether the image came from the gallery (true) or the camera
	 * (false).
	 */
	private boolean isPicture=false;
	/**
	 * Options returned by the image-processing page and forwarded to uploadTempFile.
	 * onActivityResult resets both at the start of every result, so only a processed-image result
	 * leaves them set.
	 */
	private boolean isSource=false;
	private int degree=0;
	
	@Override
	protected int getContentViewID() {
		return R.layout.activity_add_share;
	}

	@Override
	protected void getIntentInfo() {
		Intent intent=getIntent();
		Bundle bundle=null;
		// Shares from other apps arrive as ACTION_SEND. Without a login, the extras are handed to
		// the login screen under data with share_add as the redirect, and this screen closes.
		if(intent!=null && intent.getAction()!=null && intent.getAction().equals(Intent.ACTION_SEND)){
			bundle=intent.getExtras();
			if(!GlobalUtil.isLogin(this)){
				Intent i=new Intent(this,LoginActivity.class);
				i.putExtra("redirect", "share_add");
				i.putExtra("data", bundle);
				startActivity(i);
				finish();
				return;
			}
		}
		// Otherwise the extras may come in through a data bundle, the same key the login redirect
		// above uses.
		if(bundle==null){
			bundle=intent.getBundleExtra("data");
		}
		// Incoming content is handled only on a fresh start; after recreation the saved share is
		// used instead. Branch order matters: a stream tagged from-myfiles is checked first, then
		// sms_body before EXTRA_TEXT, and a plain stream last.
		if(bundle!=null && savedInstanceState==null){
			if(bundle.keySet().contains(Intent.EXTRA_STREAM) && bundle.keySet().contains("from-myfiles")){
				Uri uri = (Uri)bundle.getParcelable(Intent.EXTRA_STREAM);
				// A content uri is resolved to a file path and a file uri gives its path directly;
				// any other scheme only shows a toast.
				if(uri.getScheme().equals("content")){
            		String path = PathUtil.getRealPathFromURI(this, uri);
            		sendToShare(path);
				}else if(uri.getScheme().equals("file")){
            		sendToShare(uri.getPath());
            	}else
            		Toast.makeText(this, "未知的共享文件来源。", Toast.LENGTH_LONG).show();
			}else if(bundle.keySet().contains("sms_body")){
				// A text share starts a new share holding the text and refreshes the counter
				// before filling the editor.
				share=new Share();
				share.setText(bundle.getString("sms_body"));
				setTextCount(share.getText().toString());
				et_add_share_content.setText(share.getText());
			}else if(bundle.keySet().contains(Intent.EXTRA_TEXT)){
				share=new Share();
				share.setText(bundle.getString(Intent.EXTRA_TEXT));
				setTextCount(share.getText().toString());
				et_add_share_content.setText(share.getText());
			}else if(bundle.keySet().contains(Intent.EXTRA_STREAM)){
				Uri uri = (Uri)bundle.getParcelable(Intent.EXTRA_STREAM);  
            	if(uri.getScheme().equals("content")){
            		String path = PathUtil.getRealPathFromURI(this, uri);
            		sendToShare(path);
            	}else if(uri.getScheme().equals("file"))
            		sendToShare(uri.getPath());
            	else
            		Toast.makeText(this, "未知的共享图片来源。", Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(this, "未知的共享文件类型。", Toast.LENGTH_LONG).show();
			}
		}else{
			// Normal opening: the caller may pin a project or team and add starting text, and any
			// draft left in storage is restored first.
			project=(Project)intent.getSerializableExtra("project");
			team=(Team)intent.getSerializableExtra("team");
			isSuccess=false;
			// readFromSD may return null, in which case no draft UI is restored here.
			share=new Share().readFromSD();
			if(share!=null){
				et_add_share_content.setText(share.getText());
				setTextCount(share.getText());
				// An empty group name means no group, and the label shows the public or private
				// wording, with a true ispublic paired with the private label. With a group, gt 0
				// shows the project label and any other value shows the team label.
				if(TextUtils.isEmpty(share.getGn())){
					tv_add_share_teamgroup_name.setText("");
					tv_add_share_teamgroup_name.setVisibility(View.GONE);
					if(share.getIspublic()){
						tv_add_share_setting.setText("隐私设置-私密");
					}else{
						tv_add_share_setting.setText("隐私设置-公开");
					}
				}else{
					tv_add_share_teamgroup_name.setText(share.getGn());
					tv_add_share_teamgroup_name.setVisibility(View.VISIBLE);
					if(share.getGt()==0){
						tv_add_share_setting.setText("隐私设置-项目");
					}else{
						tv_add_share_setting.setText("隐私设置-小组");
					}
				}
				// A null file id hides the attachment row; otherwise the stored file name is
				// shown.
				if(GlobalUtil.isUUIDNull(share.getFid())){
					rl_add_share_attachment.setVisibility(View.GONE);
					tv_add_share_attachment_name.setText("");
				}else{
					rl_add_share_attachment.setVisibility(View.VISIBLE);
					tv_add_share_attachment_name.setText(share.getFn());
				}
			}
			// Without saved state, a missing draft becomes an empty share with ispublic false.
			// With saved state, the saved share replaces the draft and its group labels are
			// redrawn the same way.
			if(savedInstanceState==null){
				if(share==null){
					share=new Share();
					share.setIspublic(false);
				}
			}else{
				imageUri=savedInstanceState.getParcelable("imageUri");
				share=(Share)savedInstanceState.getSerializable("share");
				// A missing key gives ORIENTATION_UNDEFINED, so onResume then runs no pending
				// upload.
				orientation=savedInstanceState.getInt("orientation", Configuration.ORIENTATION_UNDEFINED);
				if(share==null){
					share=new Share();
					share.setIspublic(false);
				}else{
					if(TextUtils.isEmpty(share.getGn())){
						tv_add_share_teamgroup_name.setText("");
						tv_add_share_teamgroup_name.setVisibility(View.GONE);
						if(share.getIspublic()){
							tv_add_share_setting.setText("隐私设置-私密");
						}else{
							tv_add_share_setting.setText("隐私设置-公开");
						}
					}else{
						tv_add_share_teamgroup_name.setText(share.getGn());
						tv_add_share_teamgroup_name.setVisibility(View.VISIBLE);
						if(share.getGt()==0){
							tv_add_share_setting.setText("隐私设置-项目");
						}else{
							tv_add_share_setting.setText("隐私设置-小组");
						}
					}
				}
			}
			// A pinned project overrides whatever the draft held. ispublic is true only when the
			// project's ispublic is 1, gid and name come from the project and gt is 0, and the
			// visibility row is hidden so the choice can't be changed.
			if(project!=null){
				rl_publict_setting.setVisibility(View.GONE);
				share.setIspublic(project.getIspublic()==1);
				share.setGid(project.getId());
				share.setGt(0);
				share.setGn(project.getName());
				tv_add_share_setting.setText("隐私设置-项目");
				tv_add_share_teamgroup_name.setText(share.getGn());
				tv_add_share_teamgroup_name.setVisibility(View.VISIBLE);
			}
			// A pinned team sets gt 1 and ispublic true and is shown with the private label. This
			// runs after the project block, so when both a team and a project are passed, the team
			// sets the group fields.
			if(team!=null){
				share.setIspublic(true);
				share.setGid(team.getId());
				share.setGt(1);
				share.setGn(team.getName());
				tv_add_share_setting.setText("隐私设置-私密");
				tv_add_share_teamgroup_name.setText(share.getGn());
				tv_add_share_teamgroup_name.setVisibility(View.VISIBLE);
			}
			// Text passed by the caller is appended after any restored draft rather than replacing
			// it.
			text=intent.getStringExtra("text");
			if(!TextUtils.isEmpty(text)){
				et_add_share_content.append(text);
			}
		}
		// Projects and teams are read from the local stores on every entry path. A null or empty
		// result leaves the list empty, which hides that section in the visibility panel.
		ArrayList<Project> tempProjects=new Project(this).findAll();
		if(tempProjects!=null && tempProjects.size()>0){
			projects.addAll(tempProjects);
		}
		ArrayList<Team> tempTeams=new Team(this).findAll(false);
		if(tempTeams!=null && tempTeams.size()>0){
			LogUtil.i("加载到小组数据："+tempTeams.size());
			teams.addAll(tempTeams);
		}else{
			LogUtil.i("没有加载到小组");
		}
		// Refreshes the counter for text set by any branch above.
		if(!TextUtils.isEmpty(et_add_share_content.getText().toString())){
			setTextCount(et_add_share_content.getText().toString());
		}
	}
	
	/**
	 * Turns a shared file path into the share's attachment and starts its upload. A fresh share is
	 * made first, so earlier draft fields are dropped. A null path, or a path under the app's own
	 * data directory, only shows a toast and leaves that empty share in place.
	 */
	private void sendToShare(String path){
		share=new Share();
		if(path==null){
			Toast.makeText(this, "未知的共享文件来源。", Toast.LENGTH_LONG).show();
			return;
		}
		// The path is used as given. File uris are already decoded by the caller through getPath.
		File file=new File(path);
		if(isInAppDataDir(file)){
			Toast.makeText(this, "未知的共享文件来源。", Toast.LENGTH_LONG).show();
			return;
		}
		share.setFp(file.getPath());
		share.setFid(UUID.randomUUID());
		share.setFn(file.getName());
		share.setFt(FileUtil.getFileExtention(file.getName()));
		uploadTempFile();
	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links can't hide where a file really
	 * is. The added separator keeps siblings out: with data dir /data/data/x, /data/data/x/files/a
	 * matches but /data/data/xy/a does not. Any IOException counts as inside, so the file is
	 * rejected.
	 */
	private boolean isInAppDataDir(File file){
		try{
			String dataDir=new File(getApplicationInfo().dataDir).getCanonicalPath();
			String target=file.getCanonicalPath();
			return target.equals(dataDir) || target.startsWith(dataDir+File.separator);
		}catch(IOException e){
			return true;
		}
	}

	@Override
	protected void initView() {
		ib_add_share_back=(ImageButton)findViewById(R.id.ib_add_share_back);
		tv_add_share_release=(TextView)findViewById(R.id.tv_add_share_release);
		et_add_share_content=(EditText)findViewById(R.id.et_add_share_content);
		rl_publict_setting=(RelativeLayout)findViewById(R.id.rl_publict_setting);
		tv_add_share_teamgroup_name=(TextView)findViewById(R.id.tv_add_share_teamgroup_name);
		tv_add_share_textcount=(TextView)findViewById(R.id.tv_add_share_textcount);
		tv_add_share_setting=(TextView)findViewById(R.id.tv_add_share_setting);
		ll_add_share_attachment=(LinearLayout)findViewById(R.id.ll_add_share_attachment);
		ll_add_share_at=(LinearLayout)findViewById(R.id.ll_add_share_at);
		ll_add_share_topic=(LinearLayout)findViewById(R.id.ll_add_share_topic);
		ll_add_share_face=(LinearLayout)findViewById(R.id.ll_add_share_face);
		ll_add_share_atporject=(LinearLayout)findViewById(R.id.ll_add_share_atporject);
		ll_add_share_atproject_data=(LinearLayout)findViewById(R.id.ll_add_share_atproject_data);
		lv_add_share_atproject=(ListView)findViewById(R.id.lv_add_share_atproject);
		rl_add_share_face=(RelativeLayout)findViewById(R.id.rl_add_share_face);
		gv_add_share_face=(GridView)findViewById(R.id.gv_add_share_face);
		sl_add_share_public_setting=(ScrollView)findViewById(R.id.sl_add_share_public_setting);
		rb_add_share_public=(RadioButton)findViewById(R.id.rb_add_share_public);
		rb_add_share_private=(RadioButton)findViewById(R.id.rb_add_share_private);
		ll_add_share_project=(LinearLayout)findViewById(R.id.ll_add_share_project);
		rg_add_share_project=(RadioGroup)findViewById(R.id.rg_add_share_project);
		ll_add_share_team=(LinearLayout)findViewById(R.id.ll_add_share_team);
		rg_add_share_team=(RadioGroup)findViewById(R.id.rg_add_share_team);
		tv_add_share_face_smile=(TextView)findViewById(R.id.tv_add_share_face_smile);
		tv_add_share_face_flower=(TextView)findViewById(R.id.tv_add_share_face_flower);
		tv_add_share_face_bell=(TextView)findViewById(R.id.tv_add_share_face_bell);
		tv_add_share_face_vehicle=(TextView)findViewById(R.id.tv_add_share_face_vehicle);
		tv_add_share_face_number=(TextView)findViewById(R.id.tv_add_share_face_number);
		rl_add_share_attachment=(RelativeLayout)findViewById(R.id.rl_add_share_attachment);
		rl_add_share_cleartext=(RelativeLayout)findViewById(R.id.rl_add_share_cleartext);
		tv_add_share_attachment_name=(TextView)findViewById(R.id.tv_add_share_attachment_name);
		ib_add_share_attachment_delete=(ImageButton)findViewById(R.id.ib_add_share_attachment_delete);
		// The two fixed visibility buttons get the same drawable and left padding of 48 as the
		// project and team buttons built later.
		rb_add_share_private.setButtonDrawable(R.drawable.selector_radiobutton);
		rb_add_share_public.setButtonDrawable(R.drawable.selector_radiobutton);
		rb_add_share_private.setPadding(48, 10, 0, 10);
		rb_add_share_public.setPadding(48, 10, 0, 10);
		ll_add_share_upload=(LinearLayout)findViewById(R.id.ll_add_share_upload);
		rl_add_share_camera=(RelativeLayout)findViewById(R.id.rl_add_share_camera);
		rl_add_share_picture=(RelativeLayout)findViewById(R.id.rl_add_share_picture);
		rl_add_share_files=(RelativeLayout)findViewById(R.id.rl_add_share_files);
		rl_add_share_download=(RelativeLayout)findViewById(R.id.rl_add_share_download);
		et_add_share_atproject_keywords=(EditText)findViewById(R.id.et_add_share_atproject_keywords);
		ib_add_share_atproject_search=(ImageView)findViewById(R.id.ib_add_share_atproject_search);
	}

	@Override
	protected void setListener() {
		// Every registered click goes to onClick, which dispatches on the view id.
		ib_add_share_back.setOnClickListener(this);
		tv_add_share_release.setOnClickListener(this);
		rl_publict_setting.setOnClickListener(this);
		et_add_share_content.setOnClickListener(this);
		ll_add_share_attachment.setOnClickListener(this);
		ll_add_share_at.setOnClickListener(this);
		ll_add_share_face.setOnClickListener(this);
		ll_add_share_topic.setOnClickListener(this);
		ll_add_share_atporject.setOnClickListener(this);
		tv_add_share_face_smile.setOnClickListener(this);
		tv_add_share_face_flower.setOnClickListener(this);
		tv_add_share_face_bell.setOnClickListener(this);
		tv_add_share_face_vehicle.setOnClickListener(this);
		tv_add_share_face_number.setOnClickListener(this);
		ib_add_share_attachment_delete.setOnClickListener(this);
		rb_add_share_private.setOnClickListener(this);
		rb_add_share_public.setOnClickListener(this);
		rl_add_share_cleartext.setOnClickListener(this);
		rl_add_share_camera.setOnClickListener(this);
		rl_add_share_picture.setOnClickListener(this);
		rl_add_share_files.setOnClickListener(this);
		rl_add_share_download.setOnClickListener(this);
		ib_add_share_atproject_search.setOnClickListener(this);
		// Refreshes the counter and detects a freshly typed @, which opens the friend chooser.
		et_add_share_content.addTextChangedListener(new TextWatcher() {  
			int beforCount=0,afterCount=0;
            @Override  
            public void onTextChanged(CharSequence s, int start, int before, int count) {}  
              
            @Override  
            public void beforeTextChanged(CharSequence s, int start, int count,  
                    int after) {
            	// Length before the edit, so afterTextChanged can tell insertions from deletions.
            	beforCount=s.length();
            }  
              
            @Override  
            public void afterTextChanged(Editable s) { 
            	afterCount=s.length();
            	// The counter is refreshed on every edit, deletions included.
            	setTextCount(s.toString());
            	// Only growth where the last character of the whole text is @ opens the chooser,
            	// so an @ typed in the middle of existing text does not. The flag tells addAt to
            	// strip that @.
            	if(afterCount>beforCount){
            		String str=s.toString();
            		if(str.substring(str.length()-1).equals("@")){
            			isAtFromInput=true;
            			at();
            		}
            	}
            }            
        });  
		et_add_share_content.setOnClickListener(this);
	}
	
	/**
	 * Shows the weighted count from getShareCount, halved and rounded up, against a limit of 300,
	 * and turns red above 600 units. Example: 5 gives 3/300, 600 gives 300/300 in black, and 601
	 * gives ceil(300.5) = 301/300 in red.
	 */
	private void setTextCount(String text){
		int count=GlobalUtil.getShareCount(text);
		tv_add_share_textcount.setText(new StringBuilder().append((int)Math.ceil((float)count/2)).append("/300").toString());
		if(count>600){
			tv_add_share_textcount.setTextColor(getResources().getColor(R.color.red));
		}else{
			tv_add_share_textcount.setTextColor(getResources().getColor(R.color.taskName_black));
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ib_add_share_back:
			exit();
			break;
		case R.id.tv_add_share_release:
			addShare();
			break;
		case R.id.et_add_share_content:
			hideFace();
			hideUpload();
			hideProjectMemebers();
			break;
		case R.id.ll_add_share_attachment:
			GlobalUtil.hideInput(this, et_add_share_content);
			hideFace();
			hideProjectMemebers();
			showUpload();
			break;
		case R.id.ll_add_share_at:
			GlobalUtil.hideInput(this, et_add_share_content);
			hideFace();
			hideUpload();
			hideProjectMemebers();
			at();
			break;
		case R.id.ll_add_share_topic:
			hideProjectMemebers();
			hideUpload();
			hideFace();
			GlobalUtil.showInput(this, et_add_share_content);
			// Inserts the placeholder at the cursor and selects from start+1 to start+length-1,
			// which is the text between the two # marks. Typing then replaces the placeholder and
			// keeps the marks.
			String topicString="#在这里输入你想要说的话题#"; 
			int start=et_add_share_content.getSelectionStart();
			Editable editable=et_add_share_content.getEditableText();
			editable.insert(start, topicString);
			Selection.setSelection(et_add_share_content.getEditableText(), start+1, topicString.length()+start-1);  
			break;
		case R.id.ll_add_share_face:
			GlobalUtil.hideInput(this, et_add_share_content);
			showFace();
			hideProjectMemebers();
			hideUpload();
			break;
		// The public button stores false in ispublic and the private button stores true, matching
		// the labels getIntentInfo shows. Both clear the project and team groups. The group fields
		// are wiped only when the caller pinned no project or team; otherwise the pinned name
		// stays visible.
		case R.id.rb_add_share_public:
			rb_add_share_public.setChecked(true);
			rb_add_share_private.setChecked(false);
			rg_add_share_project.clearCheck();
			rg_add_share_team.clearCheck();
			tv_add_share_setting.setText("隐私设置-公开");
			share.setIspublic(false);
			if(project==null && team==null){
				share.setGid(null);
				share.setGt(0);
				share.setGn("");
				tv_add_share_teamgroup_name.setVisibility(View.GONE);
			}else{
				tv_add_share_teamgroup_name.setVisibility(View.VISIBLE);
			}
			sl_add_share_public_setting.setVisibility(View.GONE);
			break;
		case R.id.rb_add_share_private:
			rb_add_share_private.setChecked(true);
			rb_add_share_public.setChecked(false);
			rg_add_share_project.clearCheck();
			rg_add_share_team.clearCheck();
			tv_add_share_setting.setText("隐私设置-私密");
			share.setIspublic(true);
			if(project==null && team==null){
				share.setGid(null);
				share.setGt(0);
				share.setGn("");
				tv_add_share_teamgroup_name.setVisibility(View.GONE);
			}else{
				tv_add_share_teamgroup_name.setVisibility(View.VISIBLE);
			}
			sl_add_share_public_setting.setVisibility(View.GONE);
			break;
		case R.id.ib_add_share_attachment_delete:
			deleteTempFile();
			break;
		case R.id.rl_publict_setting:
			GlobalUtil.hideInput(this, et_add_share_content);
			// A bare label becomes the public wording before the panel opens. This matches
			// loadPublicSetting, which checks the public button on its first load when nothing is
			// pinned.
			if(tv_add_share_setting.getText().toString().equals("隐私设置")){
				tv_add_share_setting.setText("隐私设置-公开");
			}
			loadPublicSetting();
			break;
		case R.id.rl_add_share_cleartext:
			// Asks before clearing, and only when there is text. The attachment and visibility are
			// not touched.
			if(!TextUtils.isEmpty(et_add_share_content.getText())){
				new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("确认清空已输入内容么？")
				.setPositiveButton("清空", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						et_add_share_content.setText("");
						dialog.dismiss();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
			break;
		case R.id.ll_add_share_atporject:
			GlobalUtil.hideInput(this, et_add_share_content);
			hideFace();
			hideUpload();
			loadAtProjects();
			break;
		case R.id.rl_add_share_camera:
			// An empty MediaStore entry is created first and passed as EXTRA_OUTPUT so the camera
			// writes into it; onActivityResult then reads its file path. Any exception, such as no
			// external storage, ends in a toast.
			try{
				String fileName="new-photo-name.jpg";
				ContentValues values = new ContentValues();  
				values.put(MediaStore.Images.Media.TITLE, fileName);  
				values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");  
				imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);  
				Intent captrueIntent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
				captrueIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);  
				startActivityForResult(captrueIntent, ADDSHARE_CAMERA);
			}catch(Exception e){
				Toast.makeText(this, "拍照功能不可用，请检查是否有SD卡", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.rl_add_share_picture:
			// Any image picker may answer; onActivityResult resolves the returned uri to a file
			// path.
			Intent intent = new Intent();  
			intent.setType("image/*");   
			intent.setAction(Intent.ACTION_GET_CONTENT);   
			startActivityForResult(intent, ADDSHARE_PICTURE);  
			break;
		case R.id.rl_add_share_files:
			// Dialog id 0 is the file picker built in onCreateDialog.
			showDialog(0);
			break;
		case R.id.rl_add_share_download:
			// filelisttype 1 opens the file list for picking, and the chosen file comes back under
			// xffile.
			Intent intent1=new Intent(this,FileListActivity.class);
			intent1.putExtra("filelisttype", 1);
			startActivityForResult(intent1, ADDSHARE_UPLOADFILE);
			break;
		case R.id.tv_add_share_face_smile:
			// Each emoji tab loads one asset folder, named by a string resource.
			loadFace(getResources().getString(R.string.emoji_face));
			break;
		case R.id.tv_add_share_face_flower:
			loadFace(getResources().getString(R.string.emoji_gesture));
			break;
		case R.id.tv_add_share_face_bell:
			loadFace(getResources().getString(R.string.emoji_heart));
			break;
		case R.id.tv_add_share_face_vehicle:
			loadFace(getResources().getString(R.string.emoji_people));
			break;
		case R.id.tv_add_share_face_number:
			loadFace(getResources().getString(R.string.emoji_other));
			break;
		case R.id.ib_add_share_atproject_search:
			queryProjects();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Leaves at once only when nothing was entered: empty text, no file name, ispublic false and a
	 * null group id. Otherwise it asks for confirmation. Either way it reports RESULT_CANCELED,
	 * and onDestroy still writes the draft to storage.
	 */
	private void exit(){
		if(TextUtils.isEmpty(et_add_share_content.getText()) && TextUtils.isEmpty(share.getFn()) && !share.getIspublic() && GlobalUtil.isUUIDNull(share.getGid())){
			GlobalUtil.hideInput(this, et_add_share_content);
			setResult(Activity.RESULT_CANCELED);
    		finish();
		}else{
			new AlertDialog.Builder(this)
			.setTitle("提示")
			.setMessage("数据未保存，确定要退出编辑吗？")
			.setPositiveButton("退出", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					GlobalUtil.hideInput(ShareAddActivity.this, et_add_share_content);
					setResult(Activity.RESULT_CANCELED);
		    		finish();
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
	}
	
	//查询项目
	private void queryProjects(){
		// Needs a keyword. The callback expects a Bundle whose issuccess flag decides whether data
		// holds the result list or an error message.
		if(TextUtils.isEmpty(et_add_share_atproject_keywords.getText())){
			Toast.makeText(this, "关键词为空", Toast.LENGTH_LONG).show();
		}else{
			progressDialog = ProgressDialog.show(this, "", "正在查询项目...", true,true);
			new Project().getAtProjectList(et_add_share_atproject_keywords.getText().toString(), new EntityBase.RequestCallbackListener() {
				@Override
				public void callBack(Object obj){
					if(progressDialog!=null) progressDialog.dismiss();
					Bundle bundle=(Bundle)obj;
					if(bundle==null){
						Toast.makeText(ShareAddActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					}else{
						if(bundle.getBoolean("issuccess")){
							list=(ArrayList<Project>)bundle.getSerializable("data");
							// An empty result clears the current adapter so rows from an earlier
							// list don't stay on screen.
							if(list==null || list.size()==0){
								Toast.makeText(ShareAddActivity.this, "没有查询到项目。", Toast.LENGTH_LONG).show();
								if(adapter!=null){
									adapter.clear();
									adapter.notifyDataSetChanged();
								}
							}else{
								ArrayList<String> projectNames=new ArrayList<String>();
								for (Project p : list) {
									projectNames.add(p.getName());
								}
								// A new adapter is built for each result. The click handler reads
								// list by position, so it always uses the latest result set.
								adapter = new ArrayAdapter<String>(ShareAddActivity.this,R.layout.item_atproject, projectNames);
								lv_add_share_atproject.setAdapter(adapter);
								lv_add_share_atproject.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
										Project p=list.get(position);
										// Choosing a project inserts mentions for all of its
										// members and closes the panel.
										loadProjectMembers(p.getId());
										hideProjectMemebers();
										et_add_share_atproject_keywords.setText("");
									}
								});
								// More than six names cap the list at 245dp so the panel scrolls;
								// six or fewer let it wrap its content.
								if(projectNames.size()>6){
									LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)lv_add_share_atproject.getLayoutParams();
									int maxH= GlobalUtil.dip2px(ShareAddActivity.this, 245);
									params.height=maxH;
									lv_add_share_atproject.setLayoutParams(params);
								}else{
									LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)lv_add_share_atproject.getLayoutParams();
									params.height=LinearLayout.LayoutParams.WRAP_CONTENT;
									lv_add_share_atproject.setLayoutParams(params);
								}
							}
						}else{
							Toast.makeText(ShareAddActivity.this, bundle.getString("data"), Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		}
	}
	
	//使用项目
	private void loadAtProjects(){
		// Toggles the @project panel. Opening it lists the locally stored projects rather than
		// search results, and the keyword box is cleared in both directions.
		et_add_share_atproject_keywords.setText("");
		if(ll_add_share_atproject_data.getVisibility()==View.VISIBLE){
			ll_add_share_atproject_data.setVisibility(View.GONE);
		}else{
			ll_add_share_atproject_data.setVisibility(View.VISIBLE);
			if(projects.size()>0){
				ArrayList<String> projectNames=new ArrayList<String>();
				for (Project p : projects) {
					projectNames.add(p.getName());
				}
				adapter = new ArrayAdapter<String>(this,R.layout.item_atproject, projectNames);
				lv_add_share_atproject.setAdapter(adapter);
				lv_add_share_atproject.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Reads the local project list by position, which matches the adapter
						// built from it just above.
						Project p=projects.get(position);
						loadProjectMembers(p.getId());
						hideProjectMemebers();
						et_add_share_atproject_keywords.setText("");
					}
				});
				if(projectNames.size()>6){
					LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)lv_add_share_atproject.getLayoutParams();
					int maxH= GlobalUtil.dip2px(ShareAddActivity.this, 245);
					params.height=maxH;
					lv_add_share_atproject.setLayoutParams(params);
				}else{
					LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)lv_add_share_atproject.getLayoutParams();
					params.height=LinearLayout.LayoutParams.WRAP_CONTENT;
					lv_add_share_atproject.setLayoutParams(params);
				}
			}else{
				Toast.makeText(this, "暂无项目", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private void hideProjectMemebers(){
		if(ll_add_share_atproject_data.getVisibility()==View.VISIBLE){
			ll_add_share_atproject_data.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fetches the members of one project and inserts a mention for each at the cursor, in addAt's
	 * @[name:contact] form. Afterwards the cursor moves to the end of the inserted block; with
	 * start 4 and a 20-character block it lands at 24.
	 */
	private void loadProjectMembers(UUID projectid){
		progressDialog = ProgressDialog.show(this, "", "正在加载项目成员...", true,true);
		new User().getProjectMembers(projectid, new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj){
				if(progressDialog!=null) progressDialog.dismiss();
				Bundle bundle=(Bundle)obj;
				if(bundle==null){
					Toast.makeText(ShareAddActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				}else{
					if(bundle.getBoolean("issuccess")){
						ArrayList<User> users=(ArrayList<User>)bundle.getSerializable("data");
						if(users==null || users.size()==0){
							Toast.makeText(ShareAddActivity.this, "该项目没有成员。", Toast.LENGTH_LONG).show();
						}else{
							StringBuffer members=new StringBuffer();
							for (User user : users) {
								// Uses the phone number when the email is empty or its use flag is
								// 0, and the email otherwise.
								if(TextUtils.isEmpty(user.getEmail()) || user.getEmailisuse()==0){
									members.append("@["+user.getName()+":"+user.getPhonenum()+"] ");
								}else{
									members.append("@["+user.getName()+":"+user.getEmail()+"] ");
								}
							}
							int start=et_add_share_content.getSelectionStart();
							Editable editable=et_add_share_content.getEditableText();
							editable.insert(start, members.toString());
							Selection.setSelection(et_add_share_content.getEditableText(), members.length()+start, members.length()+start);  
						}
					}else{
						Toast.makeText(ShareAddActivity.this, bundle.getString("data"), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}
	
	/**
	 * Called before other panels open so the upload choices don't stay stacked under them.
	 */
	private void hideUpload(){
		ll_add_share_upload.setVisibility(View.GONE);
	}
	
	/**
	 * Toggles the upload choices (camera, gallery, file picker, file list).
	 */
	private void showUpload(){
		if(ll_add_share_upload.getVisibility()==View.VISIBLE){
			ll_add_share_upload.setVisibility(View.GONE);
		}else{
			ll_add_share_upload.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Resets all five emoji tabs to the unselected colour before loadFace highlights one.
	 */
	private void initFaceType(){
		tv_add_share_face_smile.setBackgroundColor(getResources().getColor(R.color.grey_other));
		tv_add_share_face_flower.setBackgroundColor(getResources().getColor(R.color.grey_other));
		tv_add_share_face_bell.setBackgroundColor(getResources().getColor(R.color.grey_other));
		tv_add_share_face_vehicle.setBackgroundColor(getResources().getColor(R.color.grey_other));
		tv_add_share_face_number.setBackgroundColor(getResources().getColor(R.color.grey_other));
	}
	
	/**
	 * Asks the server to drop the uploaded temporary file by its id. On success the attachment row
	 * is hidden and fid is cleared. fp, fn and ft keep their values.
	 */
	private void deleteTempFile(){
		new TeamDiscuss().deleteFile(share.getFid(), FileOperateAction.deletetempteamfile, FileType.TeamDiscussFile, User.getInstance().getEid(),new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj){
				Bundle bundle=(Bundle)obj;
				if(bundle==null){
					Toast.makeText(ShareAddActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				}else{
					if(bundle.getBoolean("issuccess")){
						// Clears the text only when it is exactly the placeholder uploadTempFile
						// inserts, so text the user wrote survives.
						if(!TextUtils.isEmpty(et_add_share_content.getEditableText().toString()) && et_add_share_content.getEditableText().toString().equals("分享了一个文件")){
							et_add_share_content.setText("");
						}
						rl_add_share_attachment.setVisibility(View.GONE);
						tv_add_share_attachment_name.setText("");
						Toast.makeText(ShareAddActivity.this, "删除成功", Toast.LENGTH_LONG).show();
						share.setFid(null);
					}else{
						checkErrorCode(bundle, ShareAddActivity.this);
					}
				}
			}
		});
	}

	//上传临时文件
	private void uploadTempFile() {
		new TeamDiscuss().uploadTempFile(this, share.getFid(), share.getFp(), isSource, degree, new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					clearFile();
					Toast.makeText(ShareAddActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				} else {
					if (bundle.getBoolean("issuccess")) {
						// An editor that is empty or only whitespace gets the placeholder text, so
						// the share still carries text.
						if(TextUtils.isEmpty(et_add_share_content.getEditableText().toString().trim())){
							et_add_share_content.getEditableText().insert(0, "分享了一个文件");
						}
						rl_add_share_attachment.setVisibility(View.VISIBLE);
						tv_add_share_attachment_name.setText(share.getFn());
						// The returned data string is kept as fs on share and also shown as the
						// toast.
						share.setFs(bundle.getString("data"));
						Toast.makeText(ShareAddActivity.this, bundle.getString("data"), Toast.LENGTH_LONG).show();
					} else {
						clearFile();
						checkErrorCode(bundle, ShareAddActivity.this);
					}
				}
			}

		});		
	}
	
	/**
	 * Resets the four file fields together; a null share is skipped.
	 */
	private void clearFile(){
		if(share!=null){
			share.setFp(null);
			share.setFid(null);
			share.setFn(null);
			share.setFt(null);
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id){
        // Builds the file picker requested by showDialog(0). A picked path fills the attachment
        // fields the same way as the other sources and uploads the file.
        Dialog dialog = OpenFileDialog.createDialog(id, this, "打开文件", new OpenFileDialog.CallbackBundle(){
			    @Override
				public void callback(Bundle bundle){
					String filepath = bundle.getString("path");
					File file=new File(filepath);
					share.setFp(filepath);
					share.setFid(UUID.randomUUID());
					share.setFn(file.getName());
					share.setFt(FileUtil.getFileExtention(file.getName()));
					uploadTempFile();
			    }
			},null
		);
        return dialog;
    }
	
	/**
	 * Lists the asset folder emoji/<type>, turns the names into faces with FaceUtil and highlights
	 * the matching tab. Tapping a face inserts its text at the cursor. A null type does nothing,
	 * and a read error leaves the grid as it was.
	 */
	private void loadFace(String type){
		if(type!=null){
			try {
				initFaceType();
				String[] moodFiles=getResources().getAssets().list("emoji/"+type);
				ArrayList<String> faceNames=FaceUtil.getFaceFiles(moodFiles, this, type);
				if(type.equalsIgnoreCase(getResources().getString(R.string.emoji_face))){
					tv_add_share_face_smile.setBackgroundColor(getResources().getColor(R.color.title_while));
				}else if(type.equalsIgnoreCase(getResources().getString(R.string.emoji_gesture))){
					tv_add_share_face_flower.setBackgroundColor(getResources().getColor(R.color.title_while));
				}else if(type.equalsIgnoreCase(getResources().getString(R.string.emoji_heart))){
					tv_add_share_face_bell.setBackgroundColor(getResources().getColor(R.color.title_while));
				}else if(type.equalsIgnoreCase(getResources().getString(R.string.emoji_people))){
					tv_add_share_face_vehicle.setBackgroundColor(getResources().getColor(R.color.title_while));
				}else if(type.equalsIgnoreCase(getResources().getString(R.string.emoji_other))){
					tv_add_share_face_number.setBackgroundColor(getResources().getColor(R.color.title_while));
				}
				faceListAdapter=new FaceListAdapter(this, faceNames,type, new FaceListAdapter.ICallbackListener() {
					@Override
					public void callback(String param) {
						int start=et_add_share_content.getSelectionStart();
						Editable editable=et_add_share_content.getEditableText();
						editable.insert(start, param);
					}
				});
				gv_add_share_face.setAdapter(faceListAdapter);
				faceListAdapter.notifyDataSetChanged();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void hideFace(){
		rl_add_share_face.setVisibility(View.GONE);
	}
	
	/**
	 * Toggles the emoji panel; opening it always starts on the face tab.
	 */
	private void showFace(){
		if(rl_add_share_face.getVisibility()==View.VISIBLE){
			rl_add_share_face.setVisibility(View.GONE);
		}else{
			rl_add_share_face.setVisibility(View.VISIBLE);
			loadFace(getResources().getString(R.string.emoji_face));
		}
	}
	
	/**
	 * Toggles the visibility panel and fills it on first open only. With nothing pinned, the
	 * public button is checked and project and team buttons are added for whatever the local lists
	 * hold; the first visible section gets the reply background and a team section under projects
	 * gets the other one, so the two alternate. A pinned project locks share to it, and a pinned
	 * team checks the private button and gives both buttons the team wording.
	 */
	private void loadPublicSetting(){
		if(sl_add_share_public_setting.getVisibility()==View.VISIBLE){
			sl_add_share_public_setting.setVisibility(View.GONE);
		}else{
			sl_add_share_public_setting.setVisibility(View.VISIBLE);
			if(!isLoadTeamGroupRadioButton){
				isLoadTeamGroupRadioButton=true;
				if(project==null && team==null){
					rb_add_share_public.setChecked(true);
					rb_add_share_private.setChecked(false);
					if(projects.size()>0){
						ll_add_share_project.setVisibility(View.VISIBLE);
						ll_add_share_project.setBackgroundColor(getResources().getColor(R.color.grey_replycolor));
						addProjectRadioButton();
						if(teams.size()>0){
							ll_add_share_team.setVisibility(View.VISIBLE);
							ll_add_share_team.setBackgroundColor(getResources().getColor(R.color.grey_textcolor));
							addTeamRadioButton();
						}else{
							ll_add_share_team.setVisibility(View.GONE);
						}
					}else{
						ll_add_share_project.setVisibility(View.GONE);
						if(teams.size()>0){
							ll_add_share_team.setVisibility(View.VISIBLE);
							ll_add_share_team.setBackgroundColor(getResources().getColor(R.color.grey_replycolor));
							addTeamRadioButton();
						}else{
							ll_add_share_team.setVisibility(View.GONE);
						}
					}
				}else{
					if(project!=null){
						rl_publict_setting.setVisibility(View.GONE);
						share.setIspublic(project.getIspublic()==1);
						share.setGid(project.getId());
						share.setGt(0);
					}
					if(team!=null){
						rb_add_share_public.setChecked(false);
						rb_add_share_private.setChecked(true);
						rb_add_share_public.setText(R.string.public_team);
						rb_add_share_private.setText(R.string.private_team);
						share.setIspublic(true);
						share.setGid(team.getId());
						share.setGt(1);
					}
				}
			}
		}
	}
	
	/**
	 * Adds one button per local project, tagged with its Project. The public and private buttons
	 * sit outside the groups, so the handler clears both groups and those two buttons itself, then
	 * checks the tapped button. It copies the project into share: ispublic when the project's
	 * ispublic is 1, gt 0, gid and name.
	 */
	private void addProjectRadioButton(){
		for (Project project : projects) {
			RadioButton radioButton=new RadioButton(this);
			radioButton.setText(project.getName());
			radioButton.setButtonDrawable(R.drawable.selector_radiobutton);
			radioButton.setPadding(48, MainActivity.MarginSize, 0, MainActivity.MarginSize);
			radioButton.setTag(project);
	        radioButton.setGravity(Gravity.CENTER_VERTICAL);
	        radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rg_add_share_project.clearCheck();
					rg_add_share_team.clearCheck();
					rb_add_share_public.setChecked(false);
					rb_add_share_private.setChecked(false);
					RadioButton tempRadioButton=(RadioButton)v;
					Project tempProject=(Project)tempRadioButton.getTag();
					share.setIspublic(tempProject.getIspublic()==1);
					share.setGid(tempProject.getId());
					share.setGt(0);
					share.setGn(tempProject.getName());
					tempRadioButton.setChecked(true);
					tv_add_share_teamgroup_name.setVisibility(View.VISIBLE);
					tv_add_share_setting.setText("隐私设置-项目");
					tv_add_share_teamgroup_name.setText(tempProject.getName());
					sl_add_share_public_setting.setVisibility(View.GONE);
				}
			});
	        rg_add_share_project.addView(radioButton);
		}
	}
	
	/**
	 * Works like the project buttons, except that a team sets ispublic true and gt 1 and shows the
	 * team label.
	 */
	private void addTeamRadioButton(){
		for (Team team : teams) {
			RadioButton radioButton=new RadioButton(this);
			radioButton.setText(team.getName());
			radioButton.setButtonDrawable(R.drawable.selector_radiobutton);
			radioButton.setPadding(48, MainActivity.MarginSize, 0, MainActivity.MarginSize);
			radioButton.setTag(team);
			radioButton.setGravity(Gravity.CENTER_VERTICAL);
			radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rg_add_share_project.clearCheck();
					rg_add_share_team.clearCheck();
					rb_add_share_public.setChecked(false);
					rb_add_share_private.setChecked(false);
					RadioButton tempRadioButton=(RadioButton)v;
					Team tempTeam=(Team)tempRadioButton.getTag();
					share.setIspublic(true);
					share.setGid(tempTeam.getId());
					share.setGt(1);
					share.setGn(tempTeam.getName());
					tempRadioButton.setChecked(true);
					tv_add_share_teamgroup_name.setVisibility(View.VISIBLE);
					tv_add_share_setting.setText("隐私设置-小组");
					tv_add_share_teamgroup_name.setText(tempTeam.getName());
					sl_add_share_public_setting.setVisibility(View.GONE);
				}
			});
			rg_add_share_team.addView(radioButton);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared on every result, so image options from an earlier processed image don't carry
		// over into a later upload.
		isSource=false;
		degree=0;
		switch(requestCode){
		case ADDSHARE_AT:      //@好友
			// A null result means the chooser was left without a choice. The @ flag is reset here
			// because the early return skips the reset at the end.
			if(data!=null){
				@SuppressWarnings("unchecked")
				ArrayList<User> tempUsers=(ArrayList<User>)data.getSerializableExtra("friends");
				addAt(tempUsers);
			}else{
				isAtFromInput=false;
				return;
			}
			break;
		case ADDSHARE_UPLOADFILE: //选择文件
			if(data!=null){
				// A file picked from the file list fills the attachment fields and uploads.
				// Without data, the method returns before isAtFromInput is reset.
				XFFile xfFile=(XFFile)data.getSerializableExtra("xffile");
				if(xfFile!=null){
					share.setFp(xfFile.getFile().getPath());
					share.setFid(UUID.randomUUID());
					share.setFn(xfFile.getFile().getName());
					share.setFt(FileUtil.getFileExtention(xfFile.getFile().getName()));
					uploadTempFile();
				}
			}else{
				return;
			}
			break;	
		case ADDSHARE_CAMERA:  //相机
			// A cancelled capture deletes the MediaStore row made before launch, so no empty entry
			// is left behind.
			if (resultCode == Activity.RESULT_CANCELED) {  
				if(imageUri!=null){
					getContentResolver().delete(imageUri, null, null);
				}
				return;  
			}  else {   
				try {  
					String[] proj= {MediaStore.Images.ImageColumns.DATA};  
					// Reads the file path from the DATA column of the row the camera wrote. The
					// image then goes through UploadImageActivity before any upload, with
					// isPicture false for the camera.
					Cursor cursor = managedQuery(imageUri, proj, null, null, null);  
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);  
					cursor.moveToFirst();  
					String path = cursor.getString(column_index);  
					isPicture=false;
					preProcess(path);
				} catch (Exception e) {  
					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();  
				}   
			}
			break;
		case ADDSHARE_PICTURE: //照片
			 if(data != null){  
			 // Resolves the picked uri through the same DATA column query, with isPicture true so
			 // the processing page knows the image came from the gallery.
			 Uri originalUri = data.getData(); 
		     try {  
		           String[] proj= {MediaStore.Images.ImageColumns.DATA};  
		           Cursor cursor = managedQuery(originalUri, proj, null, null, null);  
		          int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);            
		          cursor.moveToFirst();  
		          String path = cursor.getString(column_index); 
		          isPicture=true;
		          preProcess(path);
		     } catch (Exception e) {  
		           e.printStackTrace();  
		           Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		     }   
		  }else{ 
			  //返回图片不存在   
			  return;
		  }   
		 break;
		case ADDSHARE_PROCESSIMAGE:
			if(data!=null){
				// The processed image returns its path and options, and each result gets a fresh
				// file id.
				String path=data.getStringExtra("path");
				isSource=data.getBooleanExtra("issource", false);
				degree=data.getIntExtra("degree", 0);
				UUID fid=UUID.randomUUID();
				File file=new File(path);
				String filename=file.getName();
				String extName=FileUtil.getFileExtention(filename);
				share.setFid(fid);
				share.setFp(path);
				share.setFn(filename);
				share.setFt(extName);
				// The orientation at the moment the processed image returns decides when to
				// upload. In landscape, share is filled here and uploadTempFile runs from the
				// following onResume.
				orientation=getResources().getConfiguration().orientation;
				if(orientation!=Configuration.ORIENTATION_LANDSCAPE){
					uploadTempFile();
				}
			}
			break;
		default:
			break;
		}  
		// Reached by every branch that doesn't return early, so a later @ typed by hand starts
		// from false.
		isAtFromInput=false;
	}
	
	/**
	 * Sends the image to UploadImageActivity. Its result comes back as ADDSHARE_PROCESSIMAGE with
	 * path, issource and degree.
	 */
	private void preProcess(String path){
		Intent intent=new Intent(this,UploadImageActivity.class);
		intent.putExtra("path", path);
		intent.putExtra("ispicture", isPicture);
		startActivityForResult(intent, ADDSHARE_PROCESSIMAGE);
	}
	
	/**
	 * Opens the multi-choice friend chooser for share mentions; the picked users return under
	 * friends.
	 */
	private void at(){
  		Intent intent=new Intent(this,FriendChooseActivity.class);
  		intent.putExtra("choosetype", FriendChooseActivity.CHOOSE_MULTI);
  		intent.putExtra("operatetype", FriendChooseActivity.SHARE_AT);
  		startActivityForResult(intent, ADDSHARE_AT);
  	}
	
	//加入@
	private void addAt(ArrayList<User> atUsers){
		if(atUsers!=null && atUsers.size()!=0){
			StringBuffer sBuffer=new StringBuffer();
			for (User user : atUsers) {
				if(TextUtils.isEmpty(user.getEmail()) || user.getEmailisuse()==0){
					sBuffer.append("@[").append(user.getName()).append(":").append(user.getPhonenum()).append("] ");
				}else{
					sBuffer.append("@[").append(user.getName()).append(":").append(user.getEmail()).append("] ");
				}
			}
			// When the chooser was opened by typing @, the last character of the text is removed
			// first; the block is then appended at the end and the cursor moved after it.
			if(isAtFromInput){
				String str=et_add_share_content.getText().toString();
				if(str.length()>0){
					str=str.substring(0, str.length()-1);
					et_add_share_content.setText(str);
				}
			}
			et_add_share_content.append(sBuffer.toString());
			et_add_share_content.setSelection(et_add_share_content.getText().length());
		}
	}
	
	private void addShare() {
		// Release stays disabled until the callback, so one tap sends one save. The text is
		// trimmed and its emoji converted by FaceUtil before saving.
		tv_add_share_release.setEnabled(false);
		progressDialog=ProgressDialog.show(this, "", "正在发分享，请稍候...");
		share.setText(et_add_share_content.getEditableText().toString().trim());
		share.setText(FaceUtil.parseFaceImage(share.getText(), this));
		share.save(new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				tv_add_share_release.setEnabled(true);
				progressDialog.dismiss();
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(ShareAddActivity.this, "回调失败",Toast.LENGTH_LONG).show();
				} else {
					if (bundle.getBoolean("issuccess")) {
						Toast.makeText(ShareAddActivity.this, "发布成功",Toast.LENGTH_SHORT).show();
						GlobalUtil.hideInput(ShareAddActivity.this);
						// With this set, onDestroy clears the stored draft instead of rewriting
						// it.
						isSuccess=true;
						// The saved share returned by the server is stored locally and mirrored as
						// a discussion entry of datatype 0 with no reply or repeat data.
						TeamDiscuss tempTeamDiscuss=new TeamDiscuss();
						Share tempShare=(Share)bundle.getSerializable("data");
						new Share(ShareAddActivity.this).add(tempShare);
						tempTeamDiscuss.setPid(tempShare.getId());
						tempTeamDiscuss.setContent(tempShare.getText());
						tempTeamDiscuss.setTitle("");
						tempTeamDiscuss.setDatatype(0);
						tempTeamDiscuss.setCreatetime(tempShare.getTime());
						tempTeamDiscuss.setIspublic(tempShare.getIspublic());
						tempTeamDiscuss.setUserid(tempShare.getUid());
						tempTeamDiscuss.setReceiveid(null);
						tempTeamDiscuss.setAtuserid(tempShare.getAtuids());
						tempTeamDiscuss.setReplycontent("");
						tempTeamDiscuss.setReplyatuserid("");
						tempTeamDiscuss.setReplyid(null);
						tempTeamDiscuss.setReplyuserid(null);
						tempTeamDiscuss.setRepeatid(null);
						tempTeamDiscuss.setLasttime(tempShare.getLasttime());
						tempTeamDiscuss.setLastbrowsetime(tempShare.getLastbrowsetime());
						tempTeamDiscuss.setListtype(0);
						// The @ user ids in the content are resolved against a map of all locally
						// stored users, built here by id.
						ArrayList<User> userList=new User(ShareAddActivity.this).findAll();
						HashMap<UUID, User> userMap=new HashMap<UUID, User>();
						for (User user : userList) {
							userMap.put(user.getId(), user);
						}
						tempTeamDiscuss.setContent(GlobalUtil.getTeamDiscussContent(ShareAddActivity.this, tempTeamDiscuss.getContent(),tempTeamDiscuss.getAtuserid(), userMap));
						new TeamDiscuss(ShareAddActivity.this).add(tempTeamDiscuss);
						// One broadcast asks the discussion list to refresh with updatetype 0; the
						// other carries the new entry to the team group page.
						Intent tempIntent=new Intent();
						tempIntent.putExtra("updatetype", 0);
						tempIntent.setAction(TeamDiscussListActivity.Action_UpdateTeamdiscussReceiver);
						sendBroadcast(tempIntent);
						Intent tempIntent1=new Intent();
						tempIntent1.setAction(TeamGroupDataActivity.Action_UpdateTeamdiscussReceiver);
						tempIntent1.putExtra("teamdiscuss", tempTeamDiscuss);
						sendBroadcast(tempIntent1);
						finish();
					} else {
						checkErrorCode(bundle, ShareAddActivity.this);
					}
				}
			}
		});
	}
	
	@Override   
    protected void onSaveInstanceState(Bundle outState) {  
        // share, imageUri and orientation are read back in getIntentInfo when savedInstanceState
        // is present.
        outState.putParcelable("imageUri", imageUri);  
        outState.putInt("orientation", orientation);
        outState.putSerializable("share", share);
        super.onSaveInstanceState(outState);  
    }
	
	@Override
	protected void onResume() {
		// Finishes an upload put off by the image-processing result: it runs when that result
		// came back in landscape (saved in orientation, which survives recreation), and the
		// pending mark is then cleared.
		if(orientation==Configuration.ORIENTATION_LANDSCAPE){
			orientation=Configuration.ORIENTATION_PORTRAIT;
			uploadTempFile();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Unsent work is kept as a draft: the trimmed editor text goes into share, which is
		// written to storage for the next opening to restore. After a successful publish the
		// stored draft is cleared instead.
		if(share!=null){
			if(isSuccess){
				share.clearShare();
			}else{
				share.setText(et_add_share_content.getEditableText().toString().trim());
				share.writeToSD();
			}
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through exit, so unsaved input asks for confirmation. The method returns false
		// for every key and doesn't call super.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			exit();
		}
		return false;
	}
	
}
