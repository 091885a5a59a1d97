package cn.jaldavel.android.activity.common;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseActivity;
import cn.jaldavel.android.activity.work.ShareAddActivity;
import cn.jaldavel.android.model.Enterprise;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.GlobalUtil;

/**
 * 登录界面（启动界面）：用户名和密码登录，然后刷新个人数据、同事列表和企业详情后进入主页。
 * Also the target of session expiry (BaseActivity/BaseFragment), sign-out (MeActivity) and of
 * ShareAddActivity when a share arrives while signed out (extras "redirect" and "data").
 */
public class LoginActivity extends BaseActivity {

	/** 登录名保存位置，PhoneSignUpActivity 注册成功后也写入这里 */
	private static final String PREFERENCES_NAME = "JaldaVel_Android";
	private static final String PREFERENCES_USERNAME = "username";

	/** ShareAddActivity 未登录时传入的 redirect 值 */
	private static final String REDIRECT_SHARE_ADD = "share_add";

	/** JoinEnterpriseActivity 打开主页后返回的结果码 */
	private static final int REQUEST_JOIN_ENTERPRISE = 1;
	private static final int RESULT_JOINED = 100;

	private EditText et_login_username, et_login_password;
	private Button btn_login;
	private TextView tv_login_forgetpassword, tv_login_signup, tv_login_phonesignup;

	private String redirect = "";
	private Bundle redirectData = null;
	private String username = "";

	@Override
	protected int getContentViewID() {
		return R.layout.activity_login;
	}

	@Override
	protected void initView() {
		et_login_username = (EditText)findViewById(R.id.et_login_username);
		et_login_password = (EditText)findViewById(R.id.et_login_password);
		btn_login = (Button)findViewById(R.id.btn_login);
		tv_login_forgetpassword = (TextView)findViewById(R.id.tv_login_forgetpassword);
		tv_login_signup = (TextView)findViewById(R.id.tv_login_signup);
		tv_login_phonesignup = (TextView)findViewById(R.id.tv_login_phonesignup);
	}

	@Override
	protected void getIntentInfo() {
		Intent intent = getIntent();
		// 从分享界面跳转过来时，登录后把原来的数据带回分享界面
		if (intent.getStringExtra("redirect") != null) {
			redirect = intent.getStringExtra("redirect");
		}
		redirectData = intent.getBundleExtra("data");
	}

	@Override
	protected void setListener() {
		btn_login.setOnClickListener(this);
		tv_login_forgetpassword.setOnClickListener(this);
		tv_login_signup.setOnClickListener(this);
		tv_login_phonesignup.setOnClickListener(this);
	}

	@Override
	protected void fillDatas() {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		et_login_username.setText(preferences.getString(PREFERENCES_USERNAME, ""));
		// 已有用户名时直接输入密码
		if (et_login_username.getText().length() > 0) {
			et_login_password.requestFocus();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:// 登录
			signIn();
			break;
		case R.id.tv_login_forgetpassword:// 忘记密码
			startActivity(new Intent(LoginActivity.this, ForgetPasswordActivity.class));
			break;
		case R.id.tv_login_signup:// 邮箱注册
			startActivity(new Intent(LoginActivity.this, SignupActivity.class));
			break;
		case R.id.tv_login_phonesignup:// 手机注册
			Intent intent = new Intent(LoginActivity.this, PhoneCodeActivity.class);
			intent.putExtra("type", 0);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 加入/创建企业后已进入主页，关闭登录界面
		if (requestCode == REQUEST_JOIN_ENTERPRISE && resultCode == RESULT_JOINED) {
			finish();
		}
	}

	/**
	 * 登录。Empty fields are rejected by User.SignIn itself (errorcode 1001).
	 */
	private void signIn() {
		username = et_login_username.getText().toString().trim();
		String password = et_login_password.getText().toString();
		GlobalUtil.hideInput(this);
		btn_login.setEnabled(false);
		progressDialog = ProgressDialog.show(this, "", "正在登录，请稍候...", true, true);

		new User().SignIn(username, password, new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				btn_login.setEnabled(true);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				Bundle bundle = (Bundle)obj;

				if (bundle == null) {
					Toast.makeText(LoginActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					return;
				}

				if (bundle.getBoolean("issuccess")) {
					// 保存登录名，下次打开时预先填好
					SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit();
					editor.putString(PREFERENCES_USERNAME, username);
					editor.commit();

					refreshUserInfo();
				} else if (isUnActivated(bundle.getInt("errorcode", FAILED))) {
					// 账号未激活
					Intent intent = new Intent(LoginActivity.this, UnActivateAcitivty.class);
					intent.putExtra("errorcode", bundle.getInt("errorcode", FAILED));
					intent.putExtra("username", username);
					startActivity(intent);
				} else {
					checkErrorCode(bundle, LoginActivity.this);
				}
			}
		});
	}

	/**
	 * The account-not-activated codes UnActivateAcitivty explains (20002: sending the mail failed).
	 */
	private boolean isUnActivated(int errorcode) {
		return errorcode == 20000 || errorcode == 20002 || errorcode == 20003
				|| errorcode == 20004 || errorcode == 20005;
	}

	/**
	 * 刷新个人数据
	 */
	private void refreshUserInfo() {
		progressDialog = ProgressDialog.show(this, "", "正在获取用户信息，请稍候...", true, true);

		new User(LoginActivity.this).refresh(new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				Bundle bundle = (Bundle)obj;

				if (bundle == null) {
					Toast.makeText(LoginActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					return;
				}

				if (bundle.getBoolean("issuccess")) {
					User user = (User)bundle.getSerializable("data");
					// 未加入企业或加入申请还在审核中：进入加入企业界面
					if (GlobalUtil.isUUIDNull(user.getEid()) || user.getEs() != 0) {
						Intent intent = new Intent(LoginActivity.this, JoinEnterpriseActivity.class);
						intent.putExtra("user", user);
						startActivityForResult(intent, REQUEST_JOIN_ENTERPRISE);
					} else {
						getUserArray();
					}
				} else {
					checkErrorCode(bundle, LoginActivity.this);
				}
			}
		});
	}

	/**
	 * 获取同事列表
	 */
	private void getUserArray() {
		progressDialog = ProgressDialog.show(this, "", "正在获取同事列表，请稍候...", true, true);

		new User(LoginActivity.this).getNewUserList(new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				Bundle bundle = (Bundle)obj;

				if (bundle == null) {
					Toast.makeText(LoginActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					return;
				}

				if (bundle.getBoolean("issuccess")) {
					getEnterpriseDetail();
				} else {
					checkErrorCode(bundle, LoginActivity.this);
				}
			}
		});
	}

	/**
	 * 获取企业详细信息，然后进入主页（或回到分享界面）
	 */
	private void getEnterpriseDetail() {
		progressDialog = ProgressDialog.show(this, "", "正在获取企业详情，请稍候...");

		new Enterprise(LoginActivity.this).getEnterpriseDetail(User.getInstance().getEid(), new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				Bundle bundle = (Bundle)obj;

				if (bundle == null) {
					Toast.makeText(LoginActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					return;
				}

				if (bundle.getBoolean("issuccess")) {
					Intent intent;
					if (REDIRECT_SHARE_ADD.equals(redirect)) {
						// ShareAddActivity reads the shared extras back from "data"
						intent = new Intent(LoginActivity.this, ShareAddActivity.class);
						intent.putExtra("data", redirectData);
					} else {
						intent = new Intent(LoginActivity.this, MainActivity.class);
					}
					startActivity(intent);
					finish();
				} else {
					checkErrorCode(bundle, LoginActivity.this);
				}
			}
		});
	}
}
