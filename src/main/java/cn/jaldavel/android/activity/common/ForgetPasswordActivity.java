/*
 * Runs the "forgot password" screen, which recovers an account either by phone (SMS code, then
 * validation, then ResetPasswordActivity) or by email (one request, then the screen closes). The
 * type field selects the path: it decides which input layout is visible and which branch the
 * submit button takes. The listeners in setListener rely on the views that initView looks up. On
 * phone recovery, getCode starts a background countdown thread whose messages the handler field
 * turns into button-label updates.
 */
package cn.jaldavel.android.activity.common;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.fieldcheck.EmailCheck;

public class ForgetPasswordActivity extends BaseBackActivity {

	// 返回
	private ImageView iv_forgetpassword_back;
	// 手机找回
	private RadioButton rb_forgetpassword_phone;
	// 邮箱找回
	private RadioButton rb_forgetpassword_email;
	// 邮箱布局
	private LinearLayout ll_forgetpassword_email;
	// 邮箱
	private EditText et_forgetpassword_email;
	// 手机布局
	private LinearLayout ll_forgetpassword_phone;
	// 手机号
	private EditText et_forgetpassword_phonenum;
	// 验证码按钮
	private TextView tv_forgetpassword_code;
	// 验证码
	private EditText et_forgetpassword_code;
	// 确认按钮
	private Button btn_forgetpassword_submit;

	// 找回方式0手机，1邮箱
	private int type = 0;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_forgetpassword;
	}

	@Override
	protected void initView() {
		// The base class setup runs first, then this screen's widgets are looked up by their IDs
		// in activity_forgetpassword.
		super.initView();
		iv_forgetpassword_back = (ImageView) findViewById(R.id.iv_forgetpassword_back);
		rb_forgetpassword_phone = (RadioButton) findViewById(R.id.rb_forgetpassword_phone);
		rb_forgetpassword_email = (RadioButton) findViewById(R.id.rb_forgetpassword_email);
		ll_forgetpassword_email = (LinearLayout) findViewById(R.id.ll_forgetpassword_email);
		et_forgetpassword_email = (EditText) findViewById(R.id.et_forgetpassword_email);
		ll_forgetpassword_phone = (LinearLayout) findViewById(R.id.ll_forgetpassword_phone);
		et_forgetpassword_phonenum = (EditText) findViewById(R.id.et_forgetpassword_phonenum);
		tv_forgetpassword_code = (TextView) findViewById(R.id.tv_forgetpassword_code);
		et_forgetpassword_code = (EditText) findViewById(R.id.et_forgetpassword_code);
		btn_forgetpassword_submit = (Button) findViewById(R.id.btn_forgetpassword_submit);
	}

	@Override
	protected void getIntentInfo() {

	}

	@Override
	protected void setListener() {
		super.setListener();
		iv_forgetpassword_back.setOnClickListener(this);
		btn_forgetpassword_submit.setOnClickListener(this);
		rb_forgetpassword_email.setOnClickListener(this);
		rb_forgetpassword_phone.setOnClickListener(this);
		tv_forgetpassword_code.setOnClickListener(this);
	}

	@Override
	protected void fillDatas() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.iv_forgetpassword_back:
			finish();
			break;
		// 选择手机找回
		case R.id.rb_forgetpassword_phone:
			// Clicking the option that is already selected changes nothing. Otherwise type becomes
			// 0 and the phone layout replaces the email layout.
			if (type == 1) {
				type = 0;
				ll_forgetpassword_email.setVisibility(View.GONE);
				ll_forgetpassword_phone.setVisibility(View.VISIBLE);
			}
			break;
		// 选择邮箱找回
		case R.id.rb_forgetpassword_email:
			if (type == 0) {
				type = 1;
				ll_forgetpassword_email.setVisibility(View.VISIBLE);
				ll_forgetpassword_phone.setVisibility(View.GONE);
			}
			break;
		// 点击获取验证码
		case R.id.tv_forgetpassword_code:
			getCode();
			break;
		// 确认
		case R.id.btn_forgetpassword_submit:
			// With type 0, validateCode sends whatever is in the phone and code fields without a
			// local check. With type 1, the email is first checked locally by EmailCheck, and no
			// request is made if it fails.
			if (type == 0) {
				// 验证验证码
				validateCode();
			} else {
				String strEmail = et_forgetpassword_email.getText().toString()
						.trim();
				StringBuffer strErrorInfo = new StringBuffer();
				EmailCheck emailcheck = new EmailCheck(strEmail);
				if (!emailcheck.Check(strErrorInfo)) {
					Toast.makeText(ForgetPasswordActivity.this,
							getString(R.string.emailerror), Toast.LENGTH_SHORT)
							.show();
					// Leaves the switch early, so findPassword is never reached for an invalid
					// address.
					break;
				}
				findPassword(strEmail);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 获取验证码
	 */
	private void getCode() {
		// 判断手机号是否有效
		if (TextUtils.isEmpty(et_forgetpassword_phonenum.getText())) {
			// Only emptiness is checked here. Any non-empty text is sent as the phone number.
			Toast.makeText(this, "手机号为空", Toast.LENGTH_SHORT).show();
		} else {
			// The code button stays disabled while the request is pending, so repeated taps cannot
			// start several SMS requests.
			tv_forgetpassword_code.setEnabled(false);
			progressDialog = ProgressDialog.show(this, "", "正在发送短信，请稍候...",
					true, true);
			new User().getPhoneCode(et_forgetpassword_phonenum.getText()
					.toString(), 1, new EntityBase.RequestCallbackListener() {

				@Override
				public void callBack(Object obj) {
					if (progressDialog !=null) {
						progressDialog.dismiss();
					}
					// Re-enabled for the failure paths. The success path disables it again at once
					// to start the countdown.
					tv_forgetpassword_code.setEnabled(true);
					Bundle bundle = (Bundle) obj;
					if (bundle == null) {
						Toast.makeText(ForgetPasswordActivity.this, "回调失败",
								Toast.LENGTH_LONG).show();
					} else {
						// The callback result is a Bundle whose "issuccess" flag picks between the
						// success handling and checkErrorCode.
						if (bundle.getBoolean("issuccess")) {
							Toast.makeText(ForgetPasswordActivity.this,
									"验证码发送成功，请稍候查询短信。", Toast.LENGTH_LONG).show();
							// 发送成功 处理按钮倒计时
							tv_forgetpassword_code.setEnabled(false);
							tv_forgetpassword_code
									.setBackgroundDrawable(new ColorDrawable(
											getResources().getColor(
													R.color.grey_bg)));
							tv_forgetpassword_code
									.setTextColor(getResources().getColor(
											R.color.grey_other));
							// Sends 61 messages, the values 60 down to 0, about one second apart.
							// The label therefore counts "重新发送(60)" … "重新发送(1)", and the 0 message
							// restores the button. An interrupt is swallowed and the loop just
							// carries on.
							new Thread(new Runnable() {
								@Override
								public void run() {
									for (int i = 60; i > -1; i--) {
										handler.sendEmptyMessage(i);
										try {
											Thread.sleep(1000);
										} catch (InterruptedException e) {
										}
									}
								}
							}).start();
						} else {
							checkErrorCode(bundle, ForgetPasswordActivity.this);
						}
					}
				}
			});
		}
	}

	/**
	 * Created as a field initializer during activity construction, so it handles messages on the
	 * thread that built the activity. That lets the countdown thread change the TextView safely.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A positive value is the number of seconds left. Zero undoes everything the success
			// branch of getCode changed: label, background, text colour and enabled state.
			if (msg.what > 0) {
				// 重新发送
				tv_forgetpassword_code.setText("重新发送(" + msg.what + ")");
			} else {
				tv_forgetpassword_code.setText("获取验证码");
				tv_forgetpassword_code
						.setBackgroundDrawable(new ColorDrawable(
								getResources().getColor(
										R.color.green_title_bg)));
				tv_forgetpassword_code.setTextColor(getResources().getColor(
						R.color.title_while));
				tv_forgetpassword_code.setEnabled(true);
			}
		};
	};

	/**
	 * 通过邮箱找回密码
	 * 
	 * @param strEmail 邮箱地址
	 */
	private void findPassword(String strEmail) {

		// The last argument makes the dialog cancelable, so the user can dismiss it; the request
		// and its callback still go on.
		progressDialog = ProgressDialog.show(this, "",
				getString(R.string.holdon), true, true);
		new User().findPassword(strEmail, new EntityBase.RequestCallbackListener() {

			@Override
			public void callBack(Object obj) {
				progressDialog.dismiss();
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(ForgetPasswordActivity.this, "回调失败",
							Toast.LENGTH_LONG).show();
				} else {
					if (bundle.getBoolean("issuccess")) {
						Toast.makeText(ForgetPasswordActivity.this,
								getString(R.string.operatesuccess),
								Toast.LENGTH_LONG).show();
						// After a successful email request the screen closes, which returns the
						// user to the previous screen.
						finish();
					} else {
						checkErrorCode(bundle, ForgetPasswordActivity.this);
					}
				}
			}
		});
	}

	/**
	 * 验证验证码是否有效
	 */
	private void validateCode() {
		// Blocks a second submission until the validation callback runs. The button is re-enabled
		// there, whatever the result.
		btn_forgetpassword_submit.setEnabled(false);
		progressDialog = ProgressDialog.show(this, "", "正在验证，请稍候...", true,
				true);
		// The typed code is passed through GlobalUtil.getMD5 before sending, while the phone
		// number is sent as typed.
		new User().validatePhoneCode(et_forgetpassword_phonenum.getText()
				.toString(), GlobalUtil.getMD5(et_forgetpassword_code.getText()
				.toString()), new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				btn_forgetpassword_submit.setEnabled(true);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(ForgetPasswordActivity.this, "回调失败",
							Toast.LENGTH_LONG).show();
				} else {
					if (bundle.getBoolean("issuccess")) {
						// 跳转到重置密码界面
						Intent intent = new Intent(
								ForgetPasswordActivity.this,
								ResetPasswordActivity.class);
						// The server's "data" string goes to the reset screen as "signature",
						// along with the phone number the code was checked against.
						intent.putExtra("signature",
								bundle.getString("data"));
						intent.putExtra("phonenum",
								et_forgetpassword_phonenum.getText().toString());
						startActivity(intent);
						// Finishing here removes this screen, so going back from
						// ResetPasswordActivity does not return to it.
						finish();
					} else {
						checkErrorCode(bundle, ForgetPasswordActivity.this);
					}
				}
			}
		});
	}
	
}
