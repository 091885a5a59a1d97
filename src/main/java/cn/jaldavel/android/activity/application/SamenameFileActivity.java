/*
 * Lists the other documents that share the current document's name, fetched from the server with
 * the list type, data type, importance flag and team group taken from the launching Intent and the
 * current user's id. The extras read in getIntentInfo must be set before fillDatas runs, since the
 * request uses the stored document's name and id. After a load, the current document is dropped
 * from the results, rows are bound to a new adapter and thumbnails are downloaded, after which the
 * rows are redrawn. Renaming a row opens RenameFileActivity, and a successful rename reloads the
 * whole list.
 */
package cn.jaldavel.android.activity.application;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.SamenameFileAdapter;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.view.AsyncImageView;
import cn.jaldavel.android.model.Document;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.oauth.OAuthCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class SamenameFileActivity extends BaseBackActivity {
	/**
	 * A broadcast with this action only redraws the existing rows through NotifyChangeBroadcast;
	 * it does not fetch the list again.
	 */
	public static final String Action_NotifyChangeBroadcast = "SamenameFileActivity_NotifyChangeBroadcast";
	
	/**
	 * Matched in onActivityResult so that only results from the rename screen trigger a reload.
	 */
	protected static final int REQUESTCODE_RENAME = 1;
	
	ImageButton ib_samename_file_list_back;
	ListView lv_samename_file_list_files;
	
	Document document;
	int filelisttype;
	int isimportant;
	int datatype;
	UUID teamgroupid;
	
	ArrayList<Document> documents = new ArrayList<Document>();
	SamenameFileAdapter adapter;
	
	NotifyChangeBroadcast notifyChangeBroadcast;
	
	/**
	 * Handed to each adapter; it passes the row's id and name to the rename screen, whose result
	 * returns through onActivityResult.
	 */
	private XFBaseAdapter.IRenameFileListener listener = new XFBaseAdapter.IRenameFileListener(){
		@Override
		public void renameFile(Document doc) {
			Intent i = new Intent(SamenameFileActivity.this, RenameFileActivity.class);
			i.putExtra("fileid", doc.getId());
			i.putExtra("filename", doc.getName());
			startActivityForResult(i, REQUESTCODE_RENAME);
		}
	};
	
	@Override
	protected int getContentViewID() {
		return R.layout.activity_samename_file_list;
	}
	
	@Override
	protected void getIntentInfo() {
		Intent i = getIntent();
		document = (Document)i.getSerializableExtra("document");
		filelisttype = i.getIntExtra("filelisttype", 0);
		isimportant = i.getIntExtra("isimportant", 0);
		datatype = i.getIntExtra("datatype", 0);
		teamgroupid = (UUID)i.getSerializableExtra("teamgroupid");
	}

	@Override
	protected void initView() {
		ib_samename_file_list_back = (ImageButton)findViewById(R.id.ib_samename_file_list_back);
		lv_samename_file_list_files = (ListView)findViewById(R.id.lv_samename_file_list_files);
	}

	@Override
	protected void setListener() {
		ib_samename_file_list_back.setOnClickListener(this);
		
		//注册列表刷新广播
		notifyChangeBroadcast = new NotifyChangeBroadcast();
	    IntentFilter filter = new IntentFilter();  
	    filter.addAction(Action_NotifyChangeBroadcast);  
	    // Priority only affects delivery order for ordered broadcasts.
	    filter.setPriority(1000);  
	    // The same receiver object is unregistered in onDestroy.
	    GlobalUtil.registerAppReceiver(this, notifyChangeBroadcast, filter);  
	}

	@Override
	protected void fillDatas() {
		getDocumentListData();
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
			case R.id.ib_samename_file_list_back:	//返回
				finish();
				break;
			default:
				break;
		}
	}
	
	private void getDocumentListData() {
		// The dialog is indeterminate and cancelable, and it is dismissed first in the callback
		// whatever the outcome.
		progressDialog = ProgressDialog.show(SamenameFileActivity.this, "", "正在加载文档，请稍候...", true, true);
		
		// The result arrives as a Bundle holding an "issuccess" flag and, on success, the document
		// list under "data".
		new Document().getDocuments(document.getName(), document.getId(), filelisttype, datatype, isimportant, User.getInstance().getEid(), teamgroupid, new EntityBase.RequestCallbackListener(){
			@Override
			public void callBack(Object data) {
				progressDialog.dismiss();
				
				Bundle b = (Bundle)data;
				if (b == null) {
					Toast.makeText(SamenameFileActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				} else {
					if (b.getBoolean("issuccess")) {
						@SuppressWarnings("unchecked")
						ArrayList<Document> docs = (ArrayList<Document>)b.getSerializable("data");
						if (docs != null) {
							// Only the first entry with the current id is removed, and the break
							// is needed because continuing a for-each loop after remove would
							// throw ConcurrentModificationException.
							for (Document d : docs) {	//移除当前文件
								if (d.getId().equals(document.getId())) {
									docs.remove(d);
									break;
								}
							}
							
							// The documents list object is kept and refilled, while a new adapter
							// is built on each load.
							documents.clear();
							documents.addAll(docs);
							adapter = new SamenameFileAdapter(SamenameFileActivity.this, documents, listener);
							lv_samename_file_list_files.setAdapter(adapter);
							adapter.notifyDataSetChanged();

							//启用异步加载图片
							AsyncLoadImage();
						} else {
							Toast.makeText(SamenameFileActivity.this, "数据异常", Toast.LENGTH_LONG).show();
						}
					} else {
						// Failed requests are handled by the base class's checkErrorCode.
						checkErrorCode(b, SamenameFileActivity.this);
					}
				}
			}
		});
	}
	
	/**
	 * Maps each document id to its thumbnail URL, so a repeated id keeps its first URL. A
	 * filelisttype of 0 selects the TeamDiscussFile path, and any other value selects
	 * EnterpriseFile. A non-empty type becomes the extension, so name "report" with type "pdf" is
	 * encoded as "report.pdf", while a null or empty type adds no dot.
	 */
	private void AsyncLoadImage() {
		HashMap<UUID, String> localItemImages = new HashMap<UUID, String>();
		for (Document doc : documents) {
			if (!localItemImages.containsKey(doc.getId())) {
				String ft = "";
				if (doc.getType() != null && doc.getType().length() > 0) {
					ft = "." + doc.getType();
				}
				if (filelisttype == 0) {
					localItemImages.put(doc.getId(), String.format("https://res.filehub.example/AjaxDo.aspx?act=ShowTeamFile&t=TeamDiscussFile&i=%s&fn=%s&f=SThumbnail", doc.getId(), OAuthCommonUtil.encoded(doc.getName() + ft)));
				} else {
					localItemImages.put(doc.getId(), String.format("https://res.filehub.example/AjaxDo.aspx?act=ShowTeamFile&t=EnterpriseFile&i=%s&fn=%s&f=SThumbnail", doc.getId(), OAuthCommonUtil.encoded(doc.getName() + ft)));
				}
			}
		}
		
		AsyncImageView asyncImage = new AsyncImageView(this);	
		asyncImage.startdownload(localItemImages, new AsyncImageView.IDownloadImageComplete(){
			@Override
			public void downloadImageComplete() {
				// Rows are redrawn once the downloads finish.
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful rename reloads the list, and cancelled or other results leave it
		// unchanged.
		if(requestCode == REQUESTCODE_RENAME && resultCode == RenameFileActivity.RENAME_SUCCESS){
			fillDatas();
		}
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(notifyChangeBroadcast);
		super.onDestroy();
	}
	
	//广播接收器  
	class NotifyChangeBroadcast extends BroadcastReceiver {
	    @Override  
	    public void onReceive(Context context, Intent intent) {
	    	// Broadcasts can arrive before the first load has created an adapter, so a null
	    	// adapter is skipped.
	    	if (adapter != null) {
	    		adapter.notifyDataSetChanged();
	    	}
	    }  
	}
}
