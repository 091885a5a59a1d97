/*
 * Collects a name, a password and its confirmation for a phone sign-up, and sends them with the
 * phone number, signature and invite password received as extras. On a successful reply it saves
 * the phone number as the stored user name and then fetches the user's details. Once those arrive
 * it opens the join screen when no invite password was given, or else the invite confirmation
 * screen filled from User.getInstance(), and closes itself.
 */
package cn.jaldavel.android.activity.common;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.User;

/**
 * 
 * @类功能说明:手机注册第二步
 */
public class PhoneSignUpActivity extends BaseBackActivity {
	private ImageButton ib_phonesignup_back; // 返回按钮
	private EditText et_phonesignup_name; // 名字输入
	private EditText et_phonesignup_pw; // 密码输入
	private EditText et_phonesignup_confirm; // 确认密码输入
	private Button btn_phonesignup_next; // 下一步按钮

	/**
	 * These start empty, but getIntentInfo overwrites them, and getStringExtra yields null for any
	 * extra that was not supplied.
	 */
	String signature = "";
	String phonenum = "";
	String invitepassword = "";
	SharedPreferences preferences;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_phonesignup;
	}

	@Override
	protected void initView() {
		ib_phonesignup_back = (ImageButton) findViewById(R.id.ib_phonesignup_back);
		// 输入框
		et_phonesignup_name = (EditText) findViewById(R.id.et_phonesignup_name);
		et_phonesignup_pw = (EditText) findViewById(R.id.et_phonesignup_pw);
		et_phonesignup_confirm = (EditText) findViewById(R.id.et_phonesignup_confirm);
		// 按钮
		btn_phonesignup_next = (Button) findViewById(R.id.btn_phonesignup_next);
	}

	@Override
	protected void getIntentInfo() {
		Intent intent = getIntent();
		signature = intent.getStringExtra("signature");
		phonenum = intent.getStringExtra("phonenum");
		invitepassword = intent.getStringExtra("invitepassword");
	}

	@Override
	protected void setListener() {
		// 绑定点击监听
		ib_phonesignup_back.setOnClickListener(this);
		btn_phonesignup_next.setOnClickListener(this);
	}

	@Override
	protected void fillDatas() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_phonesignup_back:// 返回
			finish();
			break;
		case R.id.btn_phonesignup_next:// 下一步
			signUp();
			break;
		default:
			break;
		}
	}

	/**
	 * 注册
	 */
	private void signUp() {
		btn_phonesignup_next.setEnabled(false);
		progressDialog = ProgressDialog.show(this, "", "正在提交，请稍候...",
				true, true);
		// Only the name is trimmed, both passwords are sent as typed, and this method does not
		// compare them before sending.
		new User().phoneSignUp(et_phonesignup_name.getText().toString().trim(),
				et_phonesignup_pw.getText().toString(), et_phonesignup_confirm
						.getText().toString(), phonenum, signature,
				invitepassword, new EntityBase.RequestCallbackListener() {
					@Override
					public void callBack(Object obj) {
						// Re-enabled on every reply so a failed attempt can be resubmitted.
						btn_phonesignup_next.setEnabled(true);
						// 回调中关闭进度条
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						Bundle data = (Bundle) obj;
						if (data == null) {
							Toast.makeText(PhoneSignUpActivity.this, "回调失败",
									Toast.LENGTH_LONG).show();
						} else {
							if (data.getBoolean("issuccess")) {
								// 注册成功
								// 将新用户的手机号作为用户名保存到sharePreference
								preferences = getSharedPreferences(
										"JaldaVel_Android",
										MODE_PRIVATE);
								// The number is stored under "username" in the "JaldaVel_Android"
								// preferences before the details request, and commit writes
								// synchronously.
								SharedPreferences.Editor editor = preferences
										.edit();
								editor.putString("username", phonenum);
								editor.commit();
								// 获取用户信息
								getUserInfo();
							} else {
								// 注册失败
								checkErrorCode(data, PhoneSignUpActivity.this);
							}
						}
					}
				});
	}

	/**
	 * 获取用户信息
	 */
	private void getUserInfo() {
		// The loading dialog is shown only while the activity is not finishing, and this
		// three-argument form cannot be cancelled by the user.
		if (!isFinishing()) progressDialog = ProgressDialog.show(this, "", "正在获取用户资料，请稍候...");

		new User(this).getUserDetail(new EntityBase.RequestCallbackListener() {

			@Override
			public void callBack(Object obj) {

				// 回调中关闭进度条
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				Bundle data = (Bundle) obj;

				if (data == null) {
					Toast.makeText(PhoneSignUpActivity.this, "回调失败",
							Toast.LENGTH_LONG).show();
				} else {
					// The next screen depends only on invitepassword: null or empty opens
					// PhoneSignUpJoinActivity, and anything else opens
					// PhoneSignUpJoinConfirmActivity.
					if (data.getBoolean("issuccess")) {

						// 请求成功,转入团队信息界面
						if (TextUtils.isEmpty(invitepassword)) {
							// 无邀请码，转入无邀请码界面
							Intent join = new Intent(PhoneSignUpActivity.this,
									PhoneSignUpJoinActivity.class);
							startActivity(join);
							finish();
						} else {
							// 有邀请码，转入有邀请码界面
							Intent sign = new Intent(PhoneSignUpActivity.this,
									PhoneSignUpJoinConfirmActivity.class);
							// The team name and id come from the shared User instance, not from
							// the reply bundle.
							sign.putExtra("teamname", User.getInstance()
									.getItn());
							sign.putExtra("teamid", User.getInstance()
									.getItid());
							sign.putExtra("iscancel", true); // 可取消
							sign.putExtra("isinvite", true);
							// True exactly when getEn() is non-empty; the ternary equals
							// !TextUtils.isEmpty(...).
							sign.putExtra(
									"isapplying",
									TextUtils.isEmpty(User.getInstance().getEn()) ? false
											: true);
							startActivity(sign);
						}
						// 关闭此页
						finish();

					} else {
						// 请求失败
						checkErrorCode(data, PhoneSignUpActivity.this);
					}
				}
			}
		});
	}
}
