/*
 * Sends an invitation to one phone number typed by the user. The trimmed input is checked first
 * for emptiness and then for phone format, with a toast for each failure. Only then is a single
 * request made through User.invitePhoneUser. On success the reply is shown line by line and the
 * field is cleared so another number can be entered; the screen stays open.
 */
package cn.jaldavel.android.activity.application;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.GlobalUtil;

/***********************************************************************************************************
 *  手机邀请页面
 * 
 ***********************************************************************************************************/
public class PhoneInviteInputActivity extends BaseBackActivity {

	private ImageButton ib_invite_phoneinput_back;
	private EditText et_invite_phoneinput;
	private TextView tv_invite_phoneinput_invite;
	
	@Override
	protected int getContentViewID() {		
		return R.layout.activity_invite_phoneinput;
	}

	@Override
	protected void initView() {
		ib_invite_phoneinput_back = (ImageButton)findViewById(R.id.ib_invite_phoneinput_back);
		et_invite_phoneinput = (EditText)findViewById(R.id.et_invite_phoneinput);
		tv_invite_phoneinput_invite = (TextView)findViewById(R.id.tv_invite_phoneinput_invite);
	}

	@Override
	protected void getIntentInfo() {
		
	}
	
	@Override
	protected void setListener() {
		ib_invite_phoneinput_back.setOnClickListener(this);
		tv_invite_phoneinput_invite.setOnClickListener(this);
	}

	@Override
	protected void fillDatas() {

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_invite_phoneinput_back:
			finish();
			break;
		case R.id.tv_invite_phoneinput_invite:
			invite();
			break;
		default:
			break;
		}
	}

	private void invite() {
		// The input is trimmed each time it is read, so surrounding spaces reach neither the
		// checks nor the request.
		if(TextUtils.isEmpty(et_invite_phoneinput.getText().toString().trim())){
			// A duration of 0 equals Toast.LENGTH_SHORT.
			Toast.makeText(this, "手机号不能为空。", 0).show();
		}else if(!GlobalUtil.isPhone(et_invite_phoneinput.getText().toString().trim())){
			Toast.makeText(this, "手机号格式不正确。", 0).show();
		}else{
			// Cancelable progress dialog held in the base class's field; the callback dismisses
			// it.
			progressDialog =  ProgressDialog.show(this, "", "正在发送邀请，请稍候...", true,true);
			new User().invitePhoneUser(et_invite_phoneinput.getText().toString().trim(), new EntityBase.RequestCallbackListener() {
				
				@Override
				public void callBack(Object obj) {
					// The reply is handled only while that dialog reference is set.
					if (progressDialog != null) {
						progressDialog.dismiss();
						Bundle bundle = (Bundle)obj;
						if(bundle==null){
							Toast.makeText(PhoneInviteInputActivity.this, "回调失败", Toast.LENGTH_LONG).show();								
						}else{
							if(bundle.getBoolean("issuccess")){			
								
								// Commas in the reply become line breaks, giving one item per
								// line. The dialog is skipped if the activity is finishing.
								if (!isFinishing()) new AlertDialog.Builder(PhoneInviteInputActivity.this)
						        .setMessage(bundle.getString("data").replace(",", "\r\n"))
						        .setPositiveButton("确定", new DialogInterface.OnClickListener() {								
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
								}).show();
								// The field is cleared right after the dialog is shown, before the
								// user confirms it.
								et_invite_phoneinput.setText("");
							}else{
								// A failed reply is handed to the base class's checkErrorCode.
								checkErrorCode(bundle, PhoneInviteInputActivity.this);
							}
						}
					}
				}
			});
		}
	}
}
