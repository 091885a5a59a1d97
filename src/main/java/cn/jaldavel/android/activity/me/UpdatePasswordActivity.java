/*
 * Lets the user change the password by sending the old, new and confirmation fields to
 * User.updatePassword and handling its reply in a callback. The save button is disabled and a
 * progress dialog shown while the request runs, and the callback undoes both before reporting the
 * result.
 */
package cn.jaldavel.android.activity.me;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.User;

/**
 * 更新密码Activity
 */
public class UpdatePasswordActivity extends BaseBackActivity {

	private ImageView iv_more_updatepassword_back;
	private EditText et_more_updatepassword_old;
	private EditText et_more_updatepassword_new;
	private EditText et_more_updatepassword_confirm;
	private TextView tv_more_updatepassword_save;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_more_updatepassword;
	}

	@Override
	protected void initView() {
		iv_more_updatepassword_back = (ImageView) findViewById(R.id.iv_more_updatepassword_back);
		et_more_updatepassword_old = (EditText) findViewById(R.id.et_more_updatepassword_old);
		et_more_updatepassword_new = (EditText) findViewById(R.id.et_more_updatepassword_new);
		et_more_updatepassword_confirm = (EditText) findViewById(R.id.et_more_updatepassword_confirm);
		tv_more_updatepassword_save = (TextView) findViewById(R.id.tv_more_updatepassword_save);
		super.initView();
	}

	@Override
	protected void setListener() {
		iv_more_updatepassword_back.setOnClickListener(this);
		tv_more_updatepassword_save.setOnClickListener(this);
		super.setListener();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_more_updatepassword_back:
			finish();
			break;
		case R.id.tv_more_updatepassword_save:// 保存
			updatePassword();
			break;
		}
	}

	/*
	 * 保存密码
	 */
	private void updatePassword() {
		// Disabling save stops a second request from being started before the first one answers;
		// the callback enables it again.
		tv_more_updatepassword_save.setEnabled(false);
		// The final true makes the progress dialog cancelable, so the user can dismiss it with the
		// back key.
		progressDialog = ProgressDialog.show(UpdatePasswordActivity.this, "",
				"正在修改，请稍候...", true, true);
		// The three field texts are passed exactly as typed.
		new User().updatePassword(et_more_updatepassword_old.getText()
				.toString(), et_more_updatepassword_new.getText().toString(),
				et_more_updatepassword_confirm.getText().toString(),
				new EntityBase.RequestCallbackListener() {

					@Override
					public void callBack(Object object) {
						tv_more_updatepassword_save.setEnabled(true);
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						// The reply is read as a Bundle: null shows a failure toast, "issuccess"
						// true shows a success toast and closes the screen, and any other reply
						// goes to checkErrorCode.
						Bundle bundle = (Bundle) object;
						if (bundle == null) {
							Toast.makeText(UpdatePasswordActivity.this,
									"回调失败", Toast.LENGTH_LONG).show();
						} else {
							if (bundle.getBoolean("issuccess")) {
								Toast.makeText(UpdatePasswordActivity.this,
										"修改成功。", Toast.LENGTH_SHORT).show();
								UpdatePasswordActivity.this.finish();
							} else {
								checkErrorCode(bundle,
										UpdatePasswordActivity.this);
							}
						}
					}
				});
	}
}
