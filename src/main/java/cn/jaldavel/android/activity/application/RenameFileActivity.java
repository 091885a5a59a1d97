/*
 * Renames one document. The id and current name come in through the launching intent, the user
 * edits the name, and Document.rename sends the change. On success the edited document is returned
 * to the caller with result code RENAME_SUCCESS and the screen closes. Cancel closes the screen
 * without setting a result.
 */
package cn.jaldavel.android.activity.application;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.Document;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.util.GlobalUtil;

import java.util.UUID;

public class RenameFileActivity extends BaseBackActivity {

	/**
	 * Result code 80, set only after a successful rename, so the caller can match on it.
	 */
	public static int RENAME_SUCCESS = 80;

	/**
	 * Built only when both intent extras are usable. Otherwise it stays null, and the confirm
	 * button then does nothing.
	 */
	Document document; 

	EditText et_renamefile;

	TextView tv_renamefile_sure;

	TextView tv_renamefile_cancel;
	
	String filename;
	UUID fileid;

	@Override
	protected int getContentViewID() {
		return R.layout.layout_renamefile;
	}

	@Override
	protected void getIntentInfo() {
		Intent intent = getIntent();
		fileid = (UUID)intent.getSerializableExtra("fileid");
		filename = intent.getStringExtra("filename");
		// Requires an id that GlobalUtil.isUUIDNull does not reject and a non-empty filename.
		if(!GlobalUtil.isUUIDNull(fileid)&&!TextUtils.isEmpty(filename)){
			document = new Document();
			document.setId(fileid);
			document.setName(filename);
		}
	}

	@Override
	protected void fillDatas() {
		if(document!=null)
			et_renamefile.setText(document.getName());
	}

	@Override
	protected void initView() {
		et_renamefile = (EditText) findViewById(R.id.et_renamefile);
		tv_renamefile_sure = (TextView) findViewById(R.id.tv_renamefile_sure);
		tv_renamefile_cancel = (TextView) findViewById(R.id.tv_renamefile_cancel);
	}

	@Override
	protected void setListener() {
		tv_renamefile_sure.setOnClickListener(this);
		tv_renamefile_cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_renamefile_sure:
			if(document!=null){
				// The edited text is copied into document, untrimmed, before the request is sent.
				document.setName(et_renamefile.getText().toString());				
				rename();
			}
			break;
		case R.id.tv_renamefile_cancel:
			finish();
			break;

		default:
			break;
		}
	}
	
	private void rename(){
		progressDialog = ProgressDialog.show(this, "", "正在修改文件名，请稍候...", true,true);
		document.rename(new EntityBase.RequestCallbackListener() {
			
			@Override
			public void callBack(Object obj) {
				// The dialog is dismissed before the reply is examined, whether the reply is null,
				// a success or a failure.
				progressDialog.dismiss();
				Bundle bundle = (Bundle)obj;
				if(bundle==null){
					Toast.makeText(RenameFileActivity.this, "回调失败", Toast.LENGTH_LONG).show();								
				}else{
					if(bundle.getBoolean("issuccess")){
						Toast.makeText(RenameFileActivity.this, "修改成功。", Toast.LENGTH_LONG).show();
						
						Intent resultintent = new Intent();
						// The document carrying its new name is passed back under the key
						// "document".
						resultintent.putExtra("document", document);
						setResult(RENAME_SUCCESS,resultintent);
						finish();
					}else{
						checkErrorCode(bundle, RenameFileActivity.this);
					}
				}
			}
		});
	}
}
