/*
 * Shows one user's profile. The user's id comes from the launching intent, and getUserDetail asks
 * the User model for the details asynchronously while a loading icon spins. On success the
 * returned User is stored in the user field and initData copies it into the views, showing a grey
 * "未设置" for each empty field. Every click action except back waits for that field to be set.
 * getUserDetail relies on the views and the animation that initView creates, so initView has to
 * run first.
 */
package cn.jaldavel.android.activity.friend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.view.AsyncImageView;
import cn.jaldavel.android.activity.work.ShareAddActivity;
import cn.jaldavel.android.activity.work.TaskAddActivity;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.Share;
import cn.jaldavel.android.model.User;

import java.util.UUID;

public class UserInfoActivity extends BaseBackActivity{
	// 个人信息
	private User user;
	/**
	 * Read from the "userid" intent extra and used only to build the User whose details are
	 * requested.
	 */
	private UUID userid;
	
	private ImageButton ib_user_info_back;// 返回
	private ImageView iv_user_info_loading;// 加载图标
	
	private AsyncImageView aiv_user_info_logo;// 头像
	private TextView tv_user_info_name;// 昵称
	private TextView tv_user_info_leavemsg;// 留言
	private TextView tv_user_info_settask;// 分配任务
	private TextView tv_user_info_department;// 部门
	private TextView tv_user_info_position;// 职位
	private TextView tv_user_info_sex;// 性别
	private TextView tv_user_info_birthday;// 生日
	private LinearLayout ll_user_info_cellphone;// 手机
	private TextView tv_user_info_cellphone;// 手机
	private TextView tv_user_info_phone;// 电话
	private TextView tv_user_info_addr;// 地址
	private TextView tv_user_info_qq;// QQ
	private TextView tv_user_info_aboutme;// 自我简介
	
	// 加载动画
	Animation animation;
	/**
	 * The linear interpolator set on the loaded animation keeps its speed even across the whole
	 * run.
	 */
	LinearInterpolator linearInterpolator;
	
	@Override
	protected int getContentViewID() {
		return R.layout.activity_use_info;
	}

	@Override
	protected void initView() {
		ib_user_info_back = (ImageButton) findViewById(R.id.ib_user_info_back);
		
		iv_user_info_loading = (ImageView) findViewById(R.id.iv_user_info_loading);
		
		aiv_user_info_logo = (AsyncImageView) findViewById(R.id.aiv_user_info_logo);
		tv_user_info_name = (TextView) findViewById(R.id.tv_user_info_name);
		tv_user_info_leavemsg = (TextView) findViewById(R.id.tv_user_info_leavemsg);
		tv_user_info_settask = (TextView) findViewById(R.id.tv_user_info_settask);
		tv_user_info_department = (TextView) findViewById(R.id.tv_user_info_department);
		tv_user_info_position = (TextView) findViewById(R.id.tv_user_info_position);
		tv_user_info_sex = (TextView) findViewById(R.id.tv_user_info_sex);
		tv_user_info_birthday = (TextView) findViewById(R.id.tv_user_info_birthday);
		ll_user_info_cellphone = (LinearLayout) findViewById(R.id.ll_user_info_cellphone);
		tv_user_info_cellphone = (TextView) findViewById(R.id.tv_user_info_cellphone);
		tv_user_info_phone = (TextView) findViewById(R.id.tv_user_info_phone);
		tv_user_info_addr = (TextView) findViewById(R.id.tv_user_info_addr);
		tv_user_info_qq = (TextView) findViewById(R.id.tv_user_info_qq);
		tv_user_info_aboutme = (TextView) findViewById(R.id.tv_user_info_aboutme);
		
		// 加载动画
		animation = AnimationUtils.loadAnimation(this, R.anim.tip);
		linearInterpolator = new LinearInterpolator();
		animation.setInterpolator(linearInterpolator);
	}

	@Override
	protected void getIntentInfo() {
		// The extra must hold a UUID, because the Serializable value is cast straight to one.
		userid = (UUID) getIntent().getSerializableExtra("userid");
	}

	@Override
	protected void setListener() {
		ib_user_info_back.setOnClickListener(this);
		tv_user_info_leavemsg.setOnClickListener(this);
		tv_user_info_settask.setOnClickListener(this);
		// The cellphone row is clickable only when initData enables it, which happens when the
		// phone number is marked as usable.
		ll_user_info_cellphone.setOnClickListener(this);
	}

	@Override
	protected void fillDatas() {
		getUserDetail();
	}

	private void initData() {
		// This only runs from the success branch of the callback, so user is normally set here;
		// the null check is a guard.
		if(user!=null){
			if(TextUtils.isEmpty(user.getLogo())){
				aiv_user_info_logo.setBackgroundResource(R.drawable.moren_logo);
			}else{
				// The logo is requested by the user's id, and the id string is passed as the
				// second argument, which serves as a key for this image.
				aiv_user_info_logo.asyncLoadBitmapFromUrl("https://res.images.example/thumbnail.aspx?t=ulogo&id="+user.getId(), user.getId().toString(),true);
			}
			tv_user_info_name.setText(user.getName());
			if(TextUtils.isEmpty(user.getDepartment())){
				tv_user_info_department.setText("未设置");
				tv_user_info_department.setTextColor(getResources().getColor(R.color.grey_other));
			}else{
				tv_user_info_department.setText(user.getDepartment());
			}
			if(TextUtils.isEmpty(user.getPosition())){
				tv_user_info_position.setText("未设置");
				tv_user_info_position.setTextColor(getResources().getColor(R.color.grey_other));
			}else{
				tv_user_info_position.setText(user.getPosition());
			}
			// A true sex flag is shown as female (女) and false as male (男).
			if(user.getSex())
				tv_user_info_sex.setText("女");
			else
				tv_user_info_sex.setText("男");
			if(TextUtils.isEmpty(user.getBirthday())){
				tv_user_info_birthday.setText("未设置");
				tv_user_info_birthday.setTextColor(getResources().getColor(R.color.grey_other));
			}else{
				tv_user_info_birthday.setText(user.getBirthday());
			}
			// A phoneisuse value of 0 hides the number and disables the row, so onClick can never
			// dial an empty or hidden number; any other value shows the number in blue and
			// re-enables the row.
			if(user.getPhoneisuse()==0){
				tv_user_info_cellphone.setText("未设置");
				tv_user_info_cellphone.setTextColor(getResources().getColor(R.color.grey_other));
				ll_user_info_cellphone.setEnabled(false);
			}else{
				tv_user_info_cellphone.setText(user.getPhonenum());
				tv_user_info_cellphone.setTextColor(getResources().getColor(R.color.blue_text));
				ll_user_info_cellphone.setEnabled(true);
			}
			if(TextUtils.isEmpty(user.getPhone())){
				tv_user_info_phone.setText("未设置");
				tv_user_info_phone.setTextColor(getResources().getColor(R.color.grey_other));
			}else{
				tv_user_info_phone.setText(user.getPhone());
			}
			if(TextUtils.isEmpty(user.getAddr())){
				tv_user_info_addr.setText("未设置");
				tv_user_info_addr.setTextColor(getResources().getColor(R.color.grey_other));
			}else{
				tv_user_info_addr.setText(user.getAddr());
			}
			if(TextUtils.isEmpty(user.getQq())){
				tv_user_info_qq.setText("未设置");
				tv_user_info_qq.setTextColor(getResources().getColor(R.color.grey_other));
			}else{
				tv_user_info_qq.setText(user.getQq());
			}
			if(TextUtils.isEmpty(user.getDes())){
				tv_user_info_aboutme.setText("未设置");
				tv_user_info_aboutme.setTextColor(getResources().getColor(R.color.grey_other));
			}else{
				tv_user_info_aboutme.setText(user.getDes());
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Before the details load, user is null and only the back button passes this check, so
		// leave-message, assign-task and dial clicks do nothing.
		if(user!=null||v.getId()==R.id.ib_user_info_back){// 没获取到数据禁止操作
			Intent intent = null;
			Share share = null;
			switch(v.getId()){
			case R.id.ib_user_info_back:
				finish();
				break;
			case R.id.tv_user_info_leavemsg:
				// A non-null result means a share draft is still saved. The user must confirm
				// before it is cleared, because starting a new message replaces it.
				share = new Share().readFromSD();
				if(share!=null){
					new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("检测到还有未发送的分享，确定要清空并留言吗？")
					.setPositiveButton("留言", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The draft is cleared before ShareAddActivity opens, so the new page
							// starts from the mention text alone.
							new Share().clearShare();
							startAddShareActivity();// 分享新建页面
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				}else{
					startAddShareActivity();// 分享新建页面
				}
				break;
			case R.id.tv_user_info_settask:
				intent = new Intent(this, TaskAddActivity.class);
				// The whole User object goes to TaskAddActivity under "user", so that page can
				// assign the task without fetching the user again.
				intent.putExtra("user", user);
				startActivity(intent);
				break;
			case R.id.ll_user_info_cellphone:
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+user.getPhonenum()));
				startActivity(intent);
				break;
			}
		}
	}
	
	private void startAddShareActivity(){
		Intent intent = new Intent(this, ShareAddActivity.class);
		String email;
		// The mention uses the email only when it is present and its use flag is not 0; otherwise
		// it falls back to the phone number. For example, name "A", emailisuse 0 and phonenum
		// "123" give "@[A:123] ".
		if(TextUtils.isEmpty(user.getEmail())||user.getEmailisuse()==0){
			email = user.getPhonenum();
		}else{
			email = user.getEmail();
		}
		// The trailing space lets the user start typing right after the mention.
		String text = "@["+user.getName()+":"+email+"] ";
		intent.putExtra("text", text);
		startActivity(intent);
	}
	
	// 获取用户详情数据
	private void getUserDetail(){
		// The icon is shown and its animation started before the request goes out. The callback
		// hides it again on every outcome, failures included.
		iv_user_info_loading.setVisibility(View.VISIBLE);
		iv_user_info_loading.startAnimation(animation);// 开始动画
		// 获得用户详情数据
		new User(userid).getUserDetail(new EntityBase.RequestCallbackListener() {
			public void callBack(Object obj) {
				iv_user_info_loading.setVisibility(View.GONE);
				iv_user_info_loading.clearAnimation();// 关闭动画
				// A null bundle means the callback brought no result. A short toast is shown and
				// the views keep their layout defaults.
				Bundle bdl = (Bundle) obj;
				if(bdl==null){
					Toast.makeText(UserInfoActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					return;
				}
				// Only a bundle whose "issuccess" flag is true carries a User under "data". Any
				// other outcome is passed to checkErrorCode, and user stays null, so the click
				// actions stay blocked.
				if(bdl.getBoolean("issuccess")){
					user = (User) bdl.getSerializable("data");
					initData();
				}else{
					checkErrorCode(bdl, UserInfoActivity.this);
				}
			}
		});
	}
	
}
