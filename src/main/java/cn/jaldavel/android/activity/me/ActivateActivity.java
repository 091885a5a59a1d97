/*
 * One screen handles three account tasks, chosen by the activatetype extra: activating a phone
 * number with an SMS code, activating an email, or setting a username. fillDatas shows either the
 * single text input or the phone-and-code inputs, and prefills them from the User singleton. The
 * action button sends its request through a new User object. On success, refreshUser fetches the
 * user details again and then finishes, so a caller waiting for a result can redraw. Requesting an
 * SMS code starts a background countdown that posts one message per second to handler, which
 * relabels the code button and enables it again at zero. All steps share the progressDialog field,
 * so each step overwrites the dialog left by the previous one.
 */
package cn.jaldavel.android.activity.me;

import android.app.ProgressDialog;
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
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.GlobalUtil;

/**
 * 激活邮箱、或手机
 * 
 */
public class ActivateActivity extends BaseBackActivity{
	/**
	 * Read from the intent in getIntentInfo, defaulting to 0; fillDatas sends every value other
	 * than 1 and 2 to the phone layout.
	 */
	int activatetype=0;//0:激活手机号，1激活邮箱，2设置用户名
	private TextView tv_activate_title;
	
	private TextView tv_activate_username_des;
	private ImageView iv_activate_back;
	
	private LinearLayout ll_activate_email;
	/**
	 * Holds the email in mode 1 and the username in mode 2, because both modes reuse this row.
	 */
	private EditText et_activate_email;
	
	private LinearLayout ll_activate_phone;
	private EditText et_activate_phonenum;
	/**
	 * Tapping this text view requests an SMS code, and it also shows the countdown.
	 */
	private TextView tv_activate_code;
	private EditText et_activate_code;
	
	private Button btn_activate_activate;
	
	
	@Override
	protected int getContentViewID() {
		return R.layout.activity_activate;
	}

	@Override
	protected void initView() {
		tv_activate_title = (TextView) findViewById(R.id.tv_activate_title);
		
		tv_activate_username_des=(TextView) findViewById(R.id.tv_activate_username_des);
		iv_activate_back=(ImageView) findViewById(R.id.iv_activate_back);
		
		ll_activate_email=(LinearLayout) findViewById(R.id.ll_activate_email);
		et_activate_email=(EditText) findViewById(R.id.et_activate_email);
		
		ll_activate_phone=(LinearLayout) findViewById(R.id.ll_activate_phone);
		et_activate_phonenum=(EditText) findViewById(R.id.et_activate_phonenum);
		
		tv_activate_code=(TextView) findViewById(R.id.tv_activate_code);
		et_activate_code=(EditText) findViewById(R.id.et_activate_code);
		
		btn_activate_activate=(Button) findViewById(R.id.btn_activate_activate);
	}

	@Override
	protected void getIntentInfo() {
		activatetype=getIntent().getIntExtra("activatetype", 0);
	}

	@Override
	protected void setListener() {
		iv_activate_back.setOnClickListener(this);
		tv_activate_code.setOnClickListener(this);
		btn_activate_activate.setOnClickListener(this);
	}

	@Override
	protected void fillDatas() {
		switch (activatetype) {
		case 1://激活邮箱
			ll_activate_email.setVisibility(View.VISIBLE);
			ll_activate_phone.setVisibility(View.GONE);
			// The username description is shown only in mode 2.
			tv_activate_username_des.setVisibility(View.GONE);
			et_activate_email.setHint(this.getResources().getString(R.string.inputemail));
			tv_activate_title.setText(this.getResources().getString(R.string.activate_email));
			if(!TextUtils.isEmpty(User.getInstance().getEmail())){
				et_activate_email.setText(User.getInstance().getEmail());
			}
			break;

		case 2://设置用户名
			// Mode 2 reuses the email row for the username and changes only the hint and the
			// title.
			ll_activate_email.setVisibility(View.VISIBLE);
			tv_activate_username_des.setVisibility(View.VISIBLE);
			ll_activate_phone.setVisibility(View.GONE);
			et_activate_email.setHint(this.getResources().getString(R.string.inputusername));
			tv_activate_title.setText(this.getResources().getString(R.string.activate_username));
			break;
			
		default://激活手机
			ll_activate_email.setVisibility(View.GONE);
			ll_activate_phone.setVisibility(View.VISIBLE);
			tv_activate_title.setText(this.getResources().getString(R.string.activate_phone));
			// Prefers phonenum and falls back to cellphone, the same order AccountActivity uses
			// for display.
			if(!TextUtils.isEmpty(User.getInstance().getPhonenum())){
				et_activate_phonenum.setText(User.getInstance().getPhonenum());
			}else  if (!TextUtils.isEmpty(User.getInstance().getCellphone())) {
				et_activate_phonenum.setText(User.getInstance().getCellphone());
			}
			break;
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_activate_back:
			finish();
			break;
		case R.id.btn_activate_activate:
			// The button checks 0 and 1 explicitly; every other value submits a username.
			if(activatetype==0){
				activatePhone();
			}else if(activatetype==1){
				activateEmail();
			}else{
				setUserName();
			}
			break;
		case R.id.tv_activate_code://获得验证码
			getCode();
			break;

		default:
			break;
		}
	}
	
	/**
	 * 设置用户名
	 */
	private void setUserName(){
		// The button stays disabled while the request is pending, so a second tap can't send it
		// again; the callback enables it again whatever the outcome.
		btn_activate_activate.setEnabled(false);
		// The dialog is kept in progressDialog so the callback can dismiss it; the arguments make
		// it indeterminate and cancelable.
		progressDialog = ProgressDialog.show(this, "", "正在提交，请稍候...",true,true);
		User user = new User();
		user.activateUsername(et_activate_email.getText().toString(), new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				btn_activate_activate.setEnabled(true);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				// The result is a Bundle or null: null shows a failure toast, true "issuccess"
				// goes on to refresh, and anything else goes to checkErrorCode.
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(ActivateActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				} else {
					if (bundle.getBoolean("issuccess")) {// 请求成功
						refreshUser();
					} else {
						checkErrorCode(bundle, ActivateActivity.this);
					}

				}
			}
		});
	}
	/**
	 * 获得验证码
	 */
	private void getCode() {
		// An empty phone field shows only a toast, and no request is sent.
		if (TextUtils.isEmpty(et_activate_phonenum.getText())) {
			Toast.makeText(this, "手机号为空", Toast.LENGTH_SHORT).show();
		} else {
			tv_activate_code.setEnabled(false);
			progressDialog = ProgressDialog.show(this, "", "发送短信，请稍候...",true,true);
			User user = new User();
			user.getPhoneCode(et_activate_phonenum.getText().toString(), 2,new EntityBase.RequestCallbackListener() {
				@Override
				public void callBack(Object obj) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					// Enabled again after any response, then disabled again on success while the
					// countdown runs.
					tv_activate_code.setEnabled(true);
					Bundle bundle = (Bundle) obj;
					if (bundle == null) {
						Toast.makeText(ActivateActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					} else {
						if (bundle.getBoolean("issuccess")) {// 请求成功
							Toast.makeText(ActivateActivity.this, "验证码发送成功，请稍候查询短信。", Toast.LENGTH_LONG).show();
							tv_activate_code.setEnabled(false);
							tv_activate_code.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.grey_bg)));
							tv_activate_code.setTextColor(getResources().getColor(R.color.grey_other));
							// Sends 60 down to 0, one per second, which makes 61 messages over
							// about a minute, each carrying the seconds left in what. An
							// interrupted sleep is ignored and the loop carries on.
							new Thread(new Runnable() {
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
							checkErrorCode(bundle, ActivateActivity.this);
						}

					}
				}
			});
		}
		
	}
	/**
	 * Created in a field initializer on the main thread, so handleMessage runs on the UI thread
	 * and may touch the views the countdown thread can't.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// At 0 the code button returns to its green style and is enabled; otherwise it shows
			// the seconds left, for example 重新发送(5) for what=5.
			if (msg.what <= 0) {
				tv_activate_code.setText("获取验证码");	
				tv_activate_code.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.green_title_bg)));
				tv_activate_code.setTextColor(getResources().getColor(R.color.title_while));		
				tv_activate_code.setEnabled(true);
				
			} else {
				tv_activate_code.setText("重新发送(" + msg.what + ")");
			}
		}
	};
	
	/**
	 * 激活手机
	 */
	private void activatePhone(){
		btn_activate_activate.setEnabled(false);
		progressDialog = ProgressDialog.show(this, "", "正在验证，请稍候...",true,true);
		User user = new User();
		// The phone number is sent as typed, and the entered code is passed through
		// GlobalUtil.getMD5 first.
		user.activatePhone(et_activate_phonenum.getText().toString(),GlobalUtil.getMD5(et_activate_code.getText().toString()), new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				btn_activate_activate.setEnabled(true);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(ActivateActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				} else {
					if (bundle.getBoolean("issuccess")) {// 请求成功
						refreshUser();

					} else {
						checkErrorCode(bundle, ActivateActivity.this);
					}

				}
			}
		});
	}
	/**
	 * 激活邮箱
	 */
	private void activateEmail(){
		btn_activate_activate.setEnabled(false);
		progressDialog = ProgressDialog.show(this, "", "正在提交，请稍候...",true,true);
		User user = new User();
		user.activateEmail(et_activate_email.getText().toString(), new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				btn_activate_activate.setEnabled(true);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(ActivateActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				} else {
					if (bundle.getBoolean("issuccess")) {// 请求成功
						// A success here means the activation mail was sent, so the toast tells
						// the user to finish activating from the mailbox.
						Toast.makeText(ActivateActivity.this, "发送激活邮件成功，请在24小时内激活邮箱。", Toast.LENGTH_LONG).show();
						refreshUser();
					} else {
						checkErrorCode(bundle, ActivateActivity.this);
					}

				}
			}
		});
	}
	/**
	 * 刷新用户信息
	 */
	private void refreshUser(){
		// No dialog is shown on an activity that is finishing; progressDialog then still points at
		// the already-dismissed submit dialog.
		if (!isFinishing()) progressDialog = ProgressDialog.show(this, "", "正在刷新用户信息，请稍候...",true,true);
		// The detail request uses a User built from the singleton's id alone.
		User user = new User(User.getInstance().getId());
		user.getUserDetail(new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(ActivateActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				} else {
					if (bundle.getBoolean("issuccess")) {// 请求成功
						// Finishing returns to the caller; AccountActivity refills its rows on any
						// result.
						finish();
					} else {
						checkErrorCode(bundle, ActivateActivity.this);
					}

				}
			}
		});
	}
}
