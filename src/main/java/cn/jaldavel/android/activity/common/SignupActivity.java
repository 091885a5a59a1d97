/*
 * Email sign-up form. Two radio buttons set emailtype to 0 or 1 and swap the input hint, and a
 * tappable agreement row toggles isChecked, which decides whether the sign-up button sends
 * anything. signup passes the typed address and emailtype to User.Signup. On success a dialog asks
 * the user to finish through the emailed link and closes the screen when confirmed. A separate
 * link switches to phone sign-up through PhoneCodeActivity and closes this screen.
 */
package cn.jaldavel.android.activity.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.User;

/**
 * 个人注册
 */
public class SignupActivity extends BaseBackActivity {

	private ImageButton ib_signup_back;
	private EditText et_signup_eamil;
	private Button btn_signup;
	private RelativeLayout rl_signup_protecol;
	private ImageView iv_signup_protecol;
	private TextView tv_signup_protecol, tv_singup_phone;
	private RadioButton rb_signup_e, rb_signup_p;
	SharedPreferences preferences;

	 /**
	  * Because it is declared in this class, this code uses its own dialog rather than the
	  * inherited field of the same name that PhoneSignUpJoinConfirmActivity and
	  * ResetPasswordActivity assign.
	  */
	 private ProgressDialog progressDialog;

	 /**
	  * The agreement starts out accepted. Each tap on the agreement row flips it and swaps the
	  * icon between duigou_press (accepted) and duigou (not accepted).
	  */
	 boolean isChecked = true;

	 /**
	  * 0 goes with rb_signup_e and 1 with rb_signup_p; it stays 0 if neither button is tapped.
	  */
	 private int emailtype = 0;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_signup;
	}


	@Override
	protected void initView() {
		ib_signup_back = (ImageButton) findViewById(R.id.ib_signup_back);
		et_signup_eamil = (EditText) findViewById(R.id.et_signup_eamil);
		btn_signup = (Button) findViewById(R.id.btn_signup);
		rl_signup_protecol = (RelativeLayout) findViewById(R.id.rl_signup_protecol);
		iv_signup_protecol = (ImageView) findViewById(R.id.iv_signup_protecol);
		tv_signup_protecol = (TextView) findViewById(R.id.tv_signup_protecol);
		tv_singup_phone = (TextView) findViewById(R.id.tv_singup_phone);
		rb_signup_e = (RadioButton) findViewById(R.id.rb_signup_e);
		rb_signup_p = (RadioButton) findViewById(R.id.rb_signup_p);
	}


	@Override
	protected void getIntentInfo() {

	}


	@Override
	protected void setListener() {
		ib_signup_back.setOnClickListener(this);
		btn_signup.setOnClickListener(this);
		rl_signup_protecol.setOnClickListener(this);
		tv_signup_protecol.setOnClickListener(this);
		tv_singup_phone.setOnClickListener(this);
		rb_signup_e.setOnClickListener(this);
		rb_signup_p.setOnClickListener(this);
	}


	@Override
	protected void fillDatas() {

	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.ib_signup_back:
			finish();
			break;

		case R.id.rb_signup_e:
			emailtype = 0;
			et_signup_eamil.setHint(getResources().getString(R.string.hint_signupemail_E));
			break;

		case R.id.rb_signup_p:
			emailtype = 1;
			et_signup_eamil.setHint(getResources().getString(R.string.hint_signupemail_U));
			break;

		// 注册
		case R.id.btn_signup:
			// With the agreement unticked, only a reminder toast appears and no request is sent.
			if (isChecked) {
				signup();
			} else {
				Toast.makeText(this, "请您阅读并同意 注册协议。", Toast.LENGTH_LONG).show();
			}
			break;

		// 手机注册
		case R.id.tv_singup_phone:
			 // Phone sign-up replaces this screen, whereas the agreement page opens on top of it,
			 // so back from that page returns here.
			 Intent intent = new Intent(SignupActivity.this, PhoneCodeActivity.class);
			 startActivity(intent);
			 finish();
			break;

		// 是否同意协议
		case R.id.rl_signup_protecol:
			if (isChecked) {
				isChecked = false;
				iv_signup_protecol.setBackgroundResource(R.drawable.duigou);
			} else {
				isChecked = true;
				iv_signup_protecol.setBackgroundResource(R.drawable.duigou_press);
			}
			break;

			// 协议窗口
		case R.id.tv_signup_protecol:
			Intent intent2 = new Intent(this, SignupProtecolActivity.class);
			startActivity(intent2);
			break;

		default:
			break;
		}
	}

	/**
	 * The button stays disabled until the callback runs, so repeated taps cannot send duplicate
	 * requests. The typed address is sent as it is, with no local format check.
	 */
	private void signup() {
		// 设置按钮不可用
		btn_signup.setEnabled(false);

		progressDialog = ProgressDialog.show(this, "", "正在注册，请稍候...", true, true);

		new User().Signup(et_signup_eamil.getText().toString(), emailtype, new EntityBase.RequestCallbackListener() {

			// 异步回调
			@Override
			public void callBack(Object obj) {

				// 设置按钮可用
				btn_signup.setEnabled(true);

				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				Bundle bundle = (Bundle) obj;

				if (bundle == null) {
					Toast.makeText(SignupActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					return;
				}

				if (bundle.getBoolean("issuccess")) {
					// The isFinishing check skips the dialog if the activity is already closing,
					// because showing a dialog for a finishing activity can fail. The message
					// reuses whatever address is currently in the field.
					if (!isFinishing()) new AlertDialog.Builder(SignupActivity.this).setTitle("恭喜您")
					  .setMessage("请在24小时内点击邮件中的链接继续完成注册，邮件已发送至您的邮箱：" + et_signup_eamil.getText().toString())
					  .setPositiveButton("确定", new DialogInterface.OnClickListener() {
				         @Override
						public void onClick(DialogInterface dialog, int which) {
				        	 dialog.dismiss();
				        	 finish();
				           }
				       }).show();
				} else {
					checkErrorCode(bundle, SignupActivity.this);
				}
			}
		});
	}
}
