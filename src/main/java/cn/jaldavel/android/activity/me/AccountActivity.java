/*
 * Shows the signed-in user's username, phone, email and password as rows and sends taps to the
 * screen that sets or activates each one. The overridden hooks of BaseBackActivity supply the
 * layout, look up the views, make this activity the click listener and fill the rows from the User
 * singleton. A row that is already set or activated is made non-clickable and shown in grey. A row
 * that is unset or not yet activated is shown in blue as an action. Each screen opened from here
 * is started for a result, and its return refills every row.
 */
package cn.jaldavel.android.activity.me;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.User;

/**
 * 账户管理
 * 
 */
public class AccountActivity extends BaseBackActivity{
	/**
	 * Each account item has a clickable row and, except for the password, a text view showing its
	 * value or status.
	 */
	private ImageView iv_account_back;
	private RelativeLayout rl_account_email;
	private TextView tv_account_email;
	private RelativeLayout rl_account_phone;
	private TextView tv_account_phonenum;
	private RelativeLayout rl_account_username;
	private TextView tv_account_username;
	private RelativeLayout rl_account_password;
	
	
	
	@Override
	protected int getContentViewID() {
		return R.layout.activity_more_account;
	}

	@Override
	protected void initView() {
		iv_account_back=(ImageView) findViewById(R.id.iv_account_back);
		
		rl_account_username=(RelativeLayout) findViewById(R.id.rl_account_username);
		tv_account_username=(TextView) findViewById(R.id.tv_account_username);
		
		rl_account_phone=(RelativeLayout) findViewById(R.id.rl_account_phone);
		tv_account_phonenum=(TextView) findViewById(R.id.tv_account_phonenum);
		
		rl_account_email=(RelativeLayout) findViewById(R.id.rl_account_email);
		tv_account_email=(TextView) findViewById(R.id.tv_account_email);
		
		rl_account_password=(RelativeLayout) findViewById(R.id.rl_account_password);
		
	}

	@Override
	protected void getIntentInfo() {
		
	}
	@Override
	protected void setListener() {
		// This activity listens on all five views, and onClick tells them apart by view id.
		iv_account_back.setOnClickListener(this);
		rl_account_phone.setOnClickListener(this);
		rl_account_username.setOnClickListener(this);
		rl_account_email.setOnClickListener(this);
		rl_account_password.setOnClickListener(this);
	}

	@Override
	protected void fillDatas() {
		User user=User.getInstance();
		// With no signed-in user every row is disabled, so none of them can be opened.
		if(user==null){
			rl_account_username.setEnabled(false);
			rl_account_phone.setEnabled(false);
			rl_account_email.setEnabled(false);
			rl_account_password.setEnabled(false);
		}else{
			
			if(user.getUsername().equalsIgnoreCase(user.getEmail())||user.getUsername().equalsIgnoreCase(user.getPhonenum())){
				tv_account_username.setText(this.getResources().getString(R.string.unsetting));
				tv_account_username.setTextColor(this.getResources().getColor(R.color.blue_text));
			}else{
				// A real username is only displayed, so the row no longer takes clicks.
				rl_account_username.setClickable(false);
				tv_account_username.setText(user.getUsername());
				tv_account_username.setTextColor(this.getResources().getColor(R.color.grey_replycolor));
			}
			
			if(TextUtils.isEmpty(user.getEmail())){
				tv_account_email.setText(this.getResources().getString(R.string.unbinding));
				tv_account_email.setTextColor(this.getResources().getColor(R.color.blue_text));
			}else    if(user.getEmailisuse()==0){
				tv_account_email.setText(this.getResources().getString(R.string.unactivating));
				tv_account_email.setTextColor(this.getResources().getColor(R.color.blue_text));
			}else{
				rl_account_email.setClickable(false);
				tv_account_email.setText(user.getEmail());
				tv_account_email.setTextColor(this.getResources().getColor(R.color.grey_replycolor));
			}
			
			// The phone counts as missing only when both phonenum and cellphone are empty;
			// phonenum is shown when present, with cellphone as the fallback.
			if(TextUtils.isEmpty(user.getPhonenum())&&TextUtils.isEmpty(user.getCellphone())){
				tv_account_phonenum.setText(this.getResources().getString(R.string.unbinding));
				tv_account_phonenum.setTextColor(this.getResources().getColor(R.color.blue_text));
			}else 
			    if(user.getPhoneisuse()==0){
				tv_account_phonenum.setText(this.getResources().getString(R.string.unactivating));
				tv_account_phonenum.setTextColor(this.getResources().getColor(R.color.blue_text));
			}else{
				rl_account_phone.setClickable(false);
				tv_account_phonenum.setText(TextUtils.isEmpty(user.getPhonenum())?user.getCellphone():user.getPhonenum());
				tv_account_phonenum.setTextColor(this.getResources().getColor(R.color.grey_replycolor));
			}
		}
	}
	@Override
	public void onClick(View v) {
		Intent intent=null;
		switch (v.getId()) {
		case R.id.rl_account_username:
			// activatetype chooses the form ActivateActivity shows: 0 phone, 1 email, 2 username.
			intent=new Intent(this, ActivateActivity.class);
			intent.putExtra("activatetype", 2);
			break;
		case R.id.rl_account_password:
			intent=new Intent(this, UpdatePasswordActivity.class);
			break;
		case R.id.rl_account_phone:
			// The phone and email rows open activation only while their use flag is 0; otherwise
			// intent stays null and nothing starts.
			if(User.getInstance().getPhoneisuse()==0){
				intent=new Intent(this, ActivateActivity.class);
				intent.putExtra("activatetype", 0);
			}
			break;
		case R.id.rl_account_email:
			if(User.getInstance().getEmailisuse()==0){
				intent=new Intent(this, ActivateActivity.class);
				intent.putExtra("activatetype", 1);
			}
			break;
		case R.id.iv_account_back:
			finish();
			break;

		default:
			break;
		}
		if(intent!=null){
			// Request code 20 is never checked, because onActivityResult refreshes on any return.
			startActivityForResult(intent, 20);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Refills every row whatever the request or result code, so changes made on the opened
		// screen show at once.
		fillDatas();
	}
}
