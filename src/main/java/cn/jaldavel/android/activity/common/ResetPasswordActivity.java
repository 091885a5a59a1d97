/*
 * Lets a user whose phone number was verified earlier choose a new password. The phone number and
 * a signature arrive as intent extras, and without a phone number the submit button stays
 * disabled. Submitting sends the phone, the signature and both typed passwords to
 * User.resetPassword without comparing the passwords here. Success shows a toast and closes the
 * screen; failure goes to checkErrorCode.
 */
package cn.jaldavel.android.activity.common;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.User;

/**
 * 重置密码
 */
public class ResetPasswordActivity extends BaseBackActivity{

	private ImageView iv_resetpassword_back;
	private TextView tv_resetpassword_phonenum;
	private EditText et_resetpassword_pwd, et_resetpassword_confirm;
	private Button btn_resetpassword_submit;

	/**
	 * getIntentInfo replaces these with null when the extras are absent. fillDatas uses
	 * TextUtils.isEmpty, so both null and "" disable submit.
	 */
	private String signature = "", phonenum = "";

	@Override
	protected int getContentViewID() {
		return R.layout.activity_resetpassword;
	}


	@Override
	protected void initView() {
		iv_resetpassword_back = (ImageView)findViewById(R.id.iv_resetpassword_back);
		tv_resetpassword_phonenum = (TextView)findViewById(R.id.tv_resetpassword_phonenum);
		et_resetpassword_pwd = (EditText)findViewById(R.id.et_resetpassword_pwd);
		et_resetpassword_confirm = (EditText)findViewById(R.id.et_resetpassword_confirm);
		btn_resetpassword_submit = (Button)findViewById(R.id.btn_resetpassword_submit);
	}


	@Override
	protected void getIntentInfo() {
		Intent intent = getIntent();
		signature = intent.getStringExtra("signature");
		phonenum = intent.getStringExtra("phonenum");
	}


	@Override
	protected void setListener() {
		iv_resetpassword_back.setOnClickListener(this);
		btn_resetpassword_submit.setOnClickListener(this);
	}


	@Override
	protected void fillDatas() {
		if (TextUtils.isEmpty(phonenum)) {
			btn_resetpassword_submit.setEnabled(false);
		} else {
			tv_resetpassword_phonenum.setText(phonenum);
			btn_resetpassword_submit.setEnabled(true);
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_resetpassword_back:
			finish();
			break;


		case R.id.btn_resetpassword_submit:
			resetpassword();
			break;


		default:
			break;
		}
	}


	/**
	 * The button stays disabled until the callback runs, so repeated taps cannot send duplicate
	 * requests. It is re-enabled in every outcome, including failure, so the user can retry.
	 */
	private void resetpassword() {
		// 设置按钮不可用
		btn_resetpassword_submit.setEnabled(false);

		progressDialog = ProgressDialog.show(this, "", "正在发送请求，请稍候...", true, true);

		new User().resetPassword(phonenum, signature, et_resetpassword_pwd.getText().toString(), et_resetpassword_confirm.getText().toString(), new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				// 设置按钮可用
				btn_resetpassword_submit.setEnabled(true);

				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				Bundle bundle = (Bundle) obj;

				// A null result is reported as a failed callback, and the screen stays open for
				// another try.
				if (bundle == null) {
					Toast.makeText(ResetPasswordActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					return;
				}

				if (bundle.getBoolean("issuccess")) {
					Toast.makeText(ResetPasswordActivity.this, "重置密码成功，请使用新密码登录。", Toast.LENGTH_LONG).show();
					finish();
				} else {
					checkErrorCode(bundle, ResetPasswordActivity.this);
				}
			}
		});
	}
}
