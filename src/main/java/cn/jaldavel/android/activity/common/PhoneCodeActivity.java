/*
 * Drives the phone-number step of sign-up. The user enters a number, requests an SMS code and then
 * submits that code for checking, and the isChecked agreement flag in onClick gates both actions
 * before they call User methods with callbacks. A successful code request greys out the request
 * button and starts a background thread that posts a countdown to handler, which unlocks the
 * button when the count reaches zero. A successful check passes the phone number and the reply's
 * string on to PhoneSignUpActivity and closes this screen.
 */
package cn.jaldavel.android.activity.common;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.GlobalUtil;

/**
 * 
 * @类功能说明:验证码界面
 */
public class PhoneCodeActivity extends BaseBackActivity {
	private ImageButton ib_phonecode_back; // 返回按钮
	private RelativeLayout rl_phonecode_protecol; // 协议按钮背景，方便扩大用户点击范围
	private ImageView iv_phonecode_protecol; // 协议选择状态
	private TextView tv_phonecode_code; // 获取验证码
	private TextView tv_phonecode_protecol; // 协议
	private Button btn_phonecode_next; // 下一步按钮
	private TextView tv_phonecode_email; // 使用邮箱注册

	private EditText et_phonecode_num, et_phonecode_code;

	/**
	 * Agreement state. It starts true and is flipped by taps on rl_phonecode_protecol, and while
	 * it is false both getCode and validateCode are blocked with a toast.
	 */
	boolean isChecked = true;
	/**
	 * Code type read from the "type" extra, 0 when the extra is absent, and passed unchanged to
	 * getPhoneCode.
	 */
	private int type = 0;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_phonecode;
	}

	@Override
	protected void initView() {
		ib_phonecode_back = (ImageButton) findViewById(R.id.ib_phonecode_back);
		rl_phonecode_protecol = (RelativeLayout) findViewById(R.id.rl_phonecode_protecol);
		iv_phonecode_protecol = (ImageView) findViewById(R.id.iv_phonecode_protecol);
		tv_phonecode_code = (TextView) findViewById(R.id.tv_phonecode_code);
		tv_phonecode_protecol = (TextView) findViewById(R.id.tv_phonecode_protecol);
		btn_phonecode_next = (Button) findViewById(R.id.btn_phonecode_next);
		tv_phonecode_email = (TextView) findViewById(R.id.tv_phonecode_email);
		// 输入框
		et_phonecode_num = (EditText) findViewById(R.id.et_phonecode_num);
		et_phonecode_code = (EditText) findViewById(R.id.et_phonecode_code);

	}

	@Override
	protected void getIntentInfo() {
		// 获取验证码类型
		type = getIntent().getIntExtra("type", 0);
	}

	@Override
	protected void setListener() {
		// 绑定点击监听器
		ib_phonecode_back.setOnClickListener(this);
		tv_phonecode_code.setOnClickListener(this);
		rl_phonecode_protecol.setOnClickListener(this);
		tv_phonecode_protecol.setOnClickListener(this);
		btn_phonecode_next.setOnClickListener(this);
		tv_phonecode_email.setOnClickListener(this);
	}

	@Override
	protected void fillDatas() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_phonecode_back: // 回退
			finish();
			break;
		case R.id.tv_phonecode_code: // 获取验证码
			if (isChecked) {
				getCode();// 获取验证码
			} else {
				// The literal 1 is the value of Toast.LENGTH_LONG, and the 0 used in getCode is
				// LENGTH_SHORT.
				Toast.makeText(PhoneCodeActivity.this, "您还未同意注册协议。", 1).show();
			}
			break;
		case R.id.rl_phonecode_protecol: // 协议按钮背景，方便扩大用户点击范围
			// Each tap toggles the flag and swaps the icon: unchecked shows duigou and checked
			// shows duigou_press.
			if (isChecked) {
				isChecked = false;
				iv_phonecode_protecol.setBackgroundResource(R.drawable.duigou);
			} else {
				isChecked = true;
				iv_phonecode_protecol
						.setBackgroundResource(R.drawable.duigou_press);
			}
			break;
		case R.id.tv_phonecode_protecol: // 协议
			Intent protecol = new Intent(PhoneCodeActivity.this,
					SignupProtecolActivity.class);
			startActivity(protecol);
			break;
		case R.id.btn_phonecode_next: // 下一步按钮
			if (isChecked) {
				// 验证验证码
				validateCode();
			} else {
				Toast.makeText(PhoneCodeActivity.this, "您还未同意注册协议。", 1).show();
			}
			break;
		case R.id.tv_phonecode_email: // 使用邮箱注册
			Intent signup = new Intent(PhoneCodeActivity.this,
					SignupActivity.class);
			startActivity(signup);
			finish();
			break;
		default:
			break;
		}

	}

	/**
	 * 获取验证码
	 * 
	 */
	private void getCode() {
		// Only emptiness is tested here, so a field holding just spaces passes and is sent as an
		// empty string after trim.
		if (TextUtils.isEmpty(et_phonecode_num.getText())) {
			Toast.makeText(PhoneCodeActivity.this, "手机号不能为空。", 0).show();
		} else {
			// Disabled before the request so a second tap cannot send another SMS while this one
			// is pending; the callback re-enables it.
			tv_phonecode_code.setEnabled(false);
			progressDialog = ProgressDialog.show(PhoneCodeActivity.this, "",
					"发送短信，请稍候...", true, true);
			User getCode = new User();

			getCode.getPhoneCode(
					et_phonecode_num.getText().toString().trim(),
					type,
					new EntityBase.RequestCallbackListener() {

						@Override
						public void callBack(Object obj) {

							// 回调中关闭进度条
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							// Re-enabled on every reply so a failed send can be retried; on
							// success it is disabled again below until the countdown ends.
							tv_phonecode_code.setEnabled(true);
							Bundle data = (Bundle) obj;

							if (data == null) {
								Toast.makeText(PhoneCodeActivity.this, "回调失败",
										Toast.LENGTH_LONG).show();
							} else {

								if (data.getBoolean("issuccess")) {
									// 请求成功
									Toast.makeText(PhoneCodeActivity.this,
											"验证码发送成功，请稍候查询短信。",
											Toast.LENGTH_LONG).show();

									// 修改验证码按钮的状态
									tv_phonecode_code.setEnabled(false);
									// The grey background and text mark the button as locked
									// during the countdown, and handler restores the green
									// background and title colour at zero.
									tv_phonecode_code
											.setBackgroundDrawable(new ColorDrawable(
													getResources()
															.getColor(
																	R.color.grey_bg)));
									tv_phonecode_code.setTextColor(getResources()
											.getColor(R.color.grey_other));

									// 启动定时器，60秒后重新获取验证码
									new Thread(new Runnable() {

										@Override
										public void run() {
											// Counts from 60 down to 0 inclusive, sending 61
											// messages one second apart. The first shows
											// "重新发送(60)", the 60th shows "重新发送(1)", and the 61st,
											// with what 0, unlocks the button about 60 seconds
											// after success. An interrupt is swallowed and only
											// shortens that one wait.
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
									// 请求失败
									checkErrorCode(data, PhoneCodeActivity.this);
								}
							}
						}
					});
		}
	}

	/**
	 * 处理倒计时消息
	 */
	private Handler handler = new Handler() {
		// Built in a field initializer, so it binds to the looper of the thread creating the
		// activity, the main thread, which lets the timer thread change the view through it.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any what of zero or less restores the original label, colours and enabled state,
			// while positive values change only the text.
			if (msg.what <= 0) {
				// 恢复之前的状态
				tv_phonecode_code.setText("获取验证码");
				tv_phonecode_code
						.setBackgroundDrawable(new ColorDrawable(getResources()
								.getColor(R.color.green_title_bg)));
				tv_phonecode_code.setTextColor(getResources().getColor(
						R.color.title_while));
				tv_phonecode_code.setEnabled(true);
			} else {
				// 每秒更新一次剩余时间
				tv_phonecode_code.setText("重新发送(" + msg.what + ")");
			}
		};
	};

	/**
	 * 验证验证码是否正确
	 */
	private void validateCode() {
		// Disabled until the callback so a repeat tap cannot start a second check; the dialog is
		// cancelable, but cancelling it does not re-enable the button.
		btn_phonecode_next.setEnabled(false);
		progressDialog = ProgressDialog.show(PhoneCodeActivity.this, "",
				"正在验证，请稍候...", true, true);
		User code = new User();
		// The code is trimmed and MD5-hashed through GlobalUtil, so only its digest is sent along
		// with the trimmed number.
		code.validatePhoneCode(et_phonecode_num.getText().toString().trim(),
				GlobalUtil.getMD5(et_phonecode_code.getText().toString().trim()), new EntityBase.RequestCallbackListener() {
					@Override
					public void callBack(Object obj) {
						btn_phonecode_next.setEnabled(true);
						// 回调中关闭进度条
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						Bundle data = (Bundle) obj;
						if (data == null) {
							Toast.makeText(PhoneCodeActivity.this, "回调失败",
									Toast.LENGTH_LONG).show();
						} else {
							if (data.getBoolean("issuccess")) {
								// 请求成功，转入注册界面
								Intent next = new Intent(PhoneCodeActivity.this,
										PhoneSignUpActivity.class);
								// The reply's "data" string travels on as "signature", and
								// PhoneSignUpActivity sends it back with its sign-up request.
								next.putExtra("signature",
										data.getString("data"));
								next.putExtra("phonenum",
										et_phonecode_num.getText().toString().trim());
								startActivity(next);
								finish();
							} else {
								// 请求失败
								checkErrorCode(data, PhoneCodeActivity.this);
							}
						}
					}
				});

	}

}
