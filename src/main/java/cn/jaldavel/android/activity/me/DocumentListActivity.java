/*
 * Shows a paged list of documents and lets the user filter and sort it through a popup of
 * conditions. Pull-to-refresh, load-more, confirming the popup and a successful rename each set
 * thispage and lastItemIndex and then call fillDatas. fillDatas calls getDocumentListData, which
 * picks one of two Document queries by isAggreg and fetches 20 rows per page. The callback appends
 * the rows to the shared documents list, rebuilds the adapter and scrolls back to lastItemIndex. A
 * failed or empty later page calls backThisPage to undo the page step. The broadcast receiver and
 * onResume only redraw rows that are already loaded.
 */
package cn.jaldavel.android.activity.me;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.DocumentListAdapter;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.activity.application.RenameFileActivity;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.Document;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.widget.RefreshListView;

import java.util.ArrayList;

/**
 * @ClassName DocumentListActivity
 * @Description TODO(文档列表)
 */
public class DocumentListActivity extends BaseBackActivity{
	/**
	 * 成员变量
	 */
	public final static String Action_NotifyChangeBroadcast="DocumentListActivity_NotifyChangeBroadcast";
	/**
	 * One-based page number sent with each request. Refresh, confirm and rename set it to 1,
	 * load-more adds one, and backThisPage takes one away when a load fails.
	 */
	private int thispage=1;
	private int pagesize=20;
	/**
	 * Collects every loaded page. Each new adapter gets this same list, so clearing it empties
	 * what is on screen.
	 */
	private ArrayList<Document> documents  = new ArrayList<Document>();
	/**
	 * Row that setSelection scrolls to after a load. Load-more sets it to the size before the new
	 * page: with 20 rows loaded it becomes 20, so once page 2 arrives the list opens at its first
	 * new row.
	 */
	private int lastItemIndex = 0;//当前选中项的索引
	/**
	 * onActivityResult does not check this code; it reacts only to resultCode.
	 */
	private static int REQUESTCODE_RENAME = 70;
	String keywords = "";
	/**
	 * Comes from the "isloaddb" intent extra and is passed only to the aggregate query, whose
	 * callback clears it after the first response.
	 */
	private boolean isLoadDB=false;
	private boolean isAggreg = true;//是否聚合显示文档
	private boolean isOnlyMyUpload = false;//是否仅显示我上传的
	private boolean isImportant = false;//是否显示标星的
	/**
	 * 0 is the default order, 1 upload time descending, 2 upload time ascending, 3 name
	 * descending, 4 name ascending, as the radio clicks set it and showPopwindow reads it back.
	 */
	private int ordertype =0;
	NotifyChangeBroadcast notifyChangeBroadcast;
	private DocumentListAdapter adapter;
	
	/**
	 * 组件
	 */
	private RelativeLayout rl_document_list_condition;//搜索按钮
	private RefreshListView rlv_document_list_data;//数据列表
	private TextView tv_document_list_nodata;//无数据时显示
	PopupWindow popupWindow;
	private TextView tv_documents_condition_cancel;//条件框取消
	private TextView tv_documents_condition_sure;//条件框确定
	private RelativeLayout rl_documents_aggreg;//是否聚合
	private ImageView iv_documents_aggreg;//是否聚合
	private RelativeLayout rl_documents_myupload;//是否只显示我的上传
	private ImageView iv_documents_myupload;
	private LinearLayout ll_documents_star;//是否标星
	private ImageView iv_documents_star_checkbox;
	private RadioButton rb_documents_uploadtime_desc;
	private RadioButton rb_documents_uploadtime_asc;
	private RadioButton rb_documents_name_desc;
	private RadioButton rb_documents_name_asc;
	private RadioButton rb_documents_orderby_default;
	private EditText et_documents_keywords;
	private ImageView iv_documents_keywords_delete;
	
	/**
	 * @return 布局ID
	 */
	@Override
	protected int getContentViewID() {
		return R.layout.activity_document_list;
	}
	
	/**
	 * @Title: getIntentInfo
	 * @Description: TODO(获取intent信息)
	 * @return: void
	 */
	@Override
	protected void getIntentInfo() {
		// The first load shows a progress dialog. Pull actions turn this off, and confirming the
		// conditions turns it back on.
		isProgressShowing=true;
		isLoadDB=getIntent().getBooleanExtra("isloaddb", false);
	}
	/**
	 * @Title: fillDatas
	 * @Description: TODO(填充数据)
	 * @return: void
	 */
	@Override
	protected void fillDatas() {
		// An empty first page hides the list and shows the no-data text, so every reload shows the
		// list again before it fetches.
		rlv_document_list_data.setVisibility(RelativeLayout.VISIBLE);
		tv_document_list_nodata.setVisibility(TextView.GONE);
		getDocumentListData();
	}
	
	/**
	 * @Title: initView
	 * @Description: TODO(初始化控件)
	 * @return: void
	 */
	@Override
	protected void initView() {
		rl_document_list_condition = (RelativeLayout) findViewById(R.id.rl_document_list_condition);
		rlv_document_list_data = (RefreshListView) findViewById(R.id.rlv_document_list_data);
		tv_document_list_nodata=(TextView) findViewById(R.id.tv_document_list_nodata);

		// Registered here and unregistered in onDestroy. While registered, the broadcast only
		// redraws the current adapter.
		notifyChangeBroadcast=new NotifyChangeBroadcast();
        IntentFilter filter=new IntentFilter();
        filter.addAction(Action_NotifyChangeBroadcast);
        filter.setPriority(1000);
        GlobalUtil.registerAppReceiver(this, notifyChangeBroadcast, filter);
	}


	/**
	 * @Title: setListener
	 * @Description: TODO(设置控件监听)
	 * @return: void
	 */
	@Override
	protected void setListener() {
		rl_document_list_condition.setOnClickListener(this);
		// The second argument is the list size at the moment setListener runs.
		rlv_document_list_data.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh(int actionTag) {
				isProgressShowing=false;
				switch (actionTag) {
				case RefreshListView.ACTION_REFRESH: //刷新
					// Refresh starts again from page 1 with an empty list and scrolls back to the
					// top.
					thispage=1;
					documents.clear();
					lastItemIndex = 0;
					fillDatas();
					break;
				case RefreshListView.ACTION_LOADMORE: //加载更多
					// Load-more moves to the next page and scrolls to where the new rows will
					// start.
					thispage++;
					lastItemIndex = documents.size();
					fillDatas();
					break;

				default:
					break;
				}
			}
			
		}, documents.size());
	}
	
	private void backThisPage(){
		// The guard keeps the page from going below 0. If page 3 comes back empty, it drops back
		// to 2 and the next load-more asks for 3 again.
		if(thispage>0)thispage--;
	}
	
	/**
	 * @Title: onClick
	 * @Description: TODO(单击事件)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_document_list_condition://打开条件弹出框
			// The popup and its views are built on the first open. The popup-view cases below can
			// only fire after that.
			if (popupWindow == null) {
				initPopwindowCondition();
			}
			showPopwindow();
			break;
		case R.id.iv_documents_keywords_delete://删除关键字
			// Clears only the text box. The keywords field keeps its value until confirm.
			et_documents_keywords.setText("");
			break;
		case R.id.tv_documents_condition_cancel://条件框取消
			if (popupWindow!=null) {
				popupWindow.dismiss();
			}
			break;
		case R.id.tv_documents_condition_sure://条件框确定
			if (popupWindow!=null) {
				popupWindow.dismiss();
			}
			// Keywords are read only on confirm. Text typed and then cancelled is not used. New
			// conditions reload from page 1 rather than from the page the user had scrolled to.
			keywords = et_documents_keywords.getText().toString();
			thispage = 1;
			isProgressShowing=true;
			lastItemIndex = 0;
			documents.clear();
			fillDatas();
			break;
		// Each toggle changes its flag at once, and cancel does not undo it, so the new value is
		// used by the next load of any kind.
		case R.id.rl_documents_aggreg:
			if (isAggreg) {
				isAggreg=false;
				iv_documents_aggreg.setBackgroundResource(R.drawable.duigou);
			}else {
				isAggreg=true;
				iv_documents_aggreg.setBackgroundResource(R.drawable.duigou_press);
			}
			break;
		case R.id.rl_documents_myupload:
			if (isOnlyMyUpload) {
				isOnlyMyUpload = false;
				iv_documents_myupload.setImageResource(R.drawable.duigou);
			}else {
				isOnlyMyUpload=true;
				iv_documents_myupload.setImageResource(R.drawable.duigou_press);
			}
			break;
		case R.id.ll_documents_star:
			if (isImportant) {
				isImportant=false;
				iv_documents_star_checkbox.setImageResource(R.drawable.duigou);
			}else {
				isImportant=true;
				iv_documents_star_checkbox.setImageResource(R.drawable.duigou_press);
			}
			break;
		// Sets the order only. It takes effect on the next load.
		case R.id.rb_documents_uploadtime_desc:
			ordertype = 1;
			break;
		case R.id.rb_documents_uploadtime_asc:
			ordertype = 2;
			break;
		case R.id.rb_documents_name_desc:
			ordertype = 3;
			break;
		case R.id.rb_documents_name_asc:
			ordertype = 4;
			break;
		case R.id.rb_documents_orderby_default:
			ordertype = 0;
			break;
		default:
			break;
		}
	};

	
	/**
	 * Calls notifyDataSetChanged on the existing adapter. It fetches nothing, so only changes in
	 * Document objects already in the list appear.
	 */
	class NotifyChangeBroadcast extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.i("NotifyChangeBroadcast_onReceive");
			if(adapter!=null){
				LogUtil.i("NotifyChangeBroadcast_notifyDataSetChanged");
				adapter.notifyDataSetChanged();
			}
			
		}
	    
	}
	
	
	/**
	 * @Title: getDocumentListData
	 * @Description: TODO(获取文档列表)
	 * @return: void
	 */
	private void getDocumentListData() {
		//进度条
		if (isProgressShowing) {
			// The dialog uses the parent activity as its context and can be cancelled.
			progressDialog = ProgressDialog.show(this.getParent(), "", "正在加载文档，请稍候...", true, true);
		}
		//调用接口
		if (isAggreg) {
			// The flags are sent as 1 or 0, together with the current user's eid. isLoadDB is sent
			// only in this branch.
			new Document(DocumentListActivity.this).getAggregDocuments(isLoadDB, thispage, pagesize, isOnlyMyUpload?1:0, isImportant?1:0, User.getInstance().getEid(), null, ordertype, keywords, new EntityBase.RequestCallbackListener() {
				
				@Override
				public void callBack(Object obj) {
					// Cleared on every response, including failures, so only the first request
					// carries the intent's value.
					isLoadDB=false;
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					Bundle response = (Bundle) obj;
					// A null response means the request did not complete, so the page step is
					// undone.
					if (response == null) {
						Toast.makeText(DocumentListActivity.this, "回调失败", Toast.LENGTH_LONG).show();
						backThisPage();//回退为正常页数
					}else {
						boolean issuccess = response.getBoolean("issuccess");
						if (issuccess) {
							ArrayList<Document> list = (ArrayList<Document>) response.getSerializable("data");
							if (list == null) {
								Toast.makeText(DocumentListActivity.this, "数据异常", Toast.LENGTH_LONG).show();
								backThisPage();//回退为正常页数
							}else if (list.size() == 0) {//如果为空数组
								// An empty first page shows a no-data text that depends on
								// isOnlyMyUpload. An empty later page means no more data, so it
								// shows a toast and undoes the page step.
								if (thispage==1) {
									rlv_document_list_data.setVisibility(RefreshListView.GONE);
									tv_document_list_nodata.setVisibility(TextView.VISIBLE);
									if (isOnlyMyUpload) {
										tv_document_list_nodata.setText("你还没有上传过任何文档哦，工作中一定有不少精彩的记录吧，快拿出来和大家一起分享…");
									}else {
										tv_document_list_nodata.setText("与你有关的分享、任务、活动的附件文档都会自动集中显示在这里");
									}
							
								}else {
									Toast.makeText(DocumentListActivity.this, getString(R.string.nomoredata), Toast.LENGTH_LONG).show();
									backThisPage();//回退为正常页数
								}
							}else {
								// Clearing again here means a first page never stacks on rows
								// already in the list, even if the caller did not clear it.
								if (thispage == 1) {
									documents.clear();
								}
								documents.addAll(list);
								// A new adapter is built over the whole list on each success.
								// setSelection then moves back to lastItemIndex, because a new
								// adapter starts at the top.
								adapter = new DocumentListAdapter(DocumentListActivity.this, documents, true, true,0,isOnlyMyUpload?1:0,isImportant?1:0,null,listener,true);
								rlv_document_list_data.setAdapter(adapter);
								rlv_document_list_data.setSelection(lastItemIndex);
								adapter.notifyDataSetChanged();
							}
						}else {
							// checkErrorCode gets the server's failure bundle, and the page step
							// is undone.
							checkErrorCode(response, DocumentListActivity.this);
							backThisPage();
						}
					}
					// Ends the refresh or load-more indicator on every path, success or failure.
					rlv_document_list_data.onRefreshComplete();//加载更多完毕
				}
			});
		}else {
			// The non-aggregate query takes its arguments in a different order and has no
			// isLoadDB. Apart from that, its callback handles results the same way as the
			// aggregate one.
			new Document().getTeamDiscussDocumentList(thispage,pagesize, User.getInstance().getEid(), isOnlyMyUpload?1:0, isImportant?1:0, ordertype, keywords,new EntityBase.RequestCallbackListener() {
				
				@Override
				public void callBack(Object obj) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					Bundle response = (Bundle) obj;
					if (response==null) {
						Toast.makeText(DocumentListActivity.this, "回调失败", Toast.LENGTH_LONG).show();
						backThisPage();//回退为正常页数
					}else {
						boolean issuccess = response.getBoolean("issuccess");
						if (issuccess) {
							ArrayList<Document> list = (ArrayList<Document>) response.getSerializable("data");
							if (list == null) {
								Toast.makeText(DocumentListActivity.this, "数据异常", Toast.LENGTH_LONG).show();
								backThisPage();//回退为正常页数
							}else if (list.size() == 0) {//如果为空数组
								if (thispage==1) {
									rlv_document_list_data.setVisibility(RefreshListView.GONE);
									tv_document_list_nodata.setVisibility(TextView.VISIBLE);
									if (isOnlyMyUpload) {
										tv_document_list_nodata.setText("你还没有上传过任何文档哦，工作中一定有不少精彩的记录吧，快拿出来和大家一起分享…");
									}else {
										tv_document_list_nodata.setText("与你有关的分享、任务、活动的附件文档都会自动集中显示在这里");
									}
							
								}else {
									Toast.makeText(DocumentListActivity.this, getString(R.string.nomoredata), Toast.LENGTH_LONG).show();
									backThisPage();//回退为正常页数
								}
							}else {
								if (thispage == 1) {
									documents.clear();
								}
								documents.addAll(list);
								// Uses the shorter adapter constructor with the last flag false,
								// where the aggregate branch passes true.
								adapter = new DocumentListAdapter(DocumentListActivity.this, documents, true, true,listener,false);
								rlv_document_list_data.setAdapter(adapter);
								rlv_document_list_data.setSelection(lastItemIndex);
								adapter.notifyDataSetChanged();
								
							}
						} else {
							checkErrorCode(response, DocumentListActivity.this);
							backThisPage();
						}
					}
					rlv_document_list_data.onRefreshComplete();//加载更多完毕
				}
			});
			
		}
		
	};
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result equal to RENAME_SUCCESS reloads from page 1 so the new name is shown.
		// isProgressShowing keeps whatever value it had.
		if (resultCode == RenameFileActivity.RENAME_SUCCESS) {
			thispage = 1;
			documents.clear();
			lastItemIndex = 0;
			fillDatas();
		}
	};
	
	
	/**
	 * @Title: initPopwindowCondition
	 * @Description: TODO(初始化条件框)
	 * @return: void
	 */
	private void initPopwindowCondition(){
		// The popup's views come from a separate layout and exist only after this runs.
		View contentView=View.inflate(this, R.layout.layout_condition_documents, null);
		//按钮
		tv_documents_condition_cancel = (TextView) contentView.findViewById(R.id.tv_documents_condition_cancel);
		tv_documents_condition_sure = (TextView) contentView.findViewById(R.id.tv_documents_condition_sure);
		rl_documents_aggreg = (RelativeLayout)contentView.findViewById(R.id.rl_documents_aggreg);
		iv_documents_aggreg = (ImageView) contentView.findViewById(R.id.iv_documents_aggreg);
		rl_documents_myupload = (RelativeLayout) contentView.findViewById(R.id.rl_documents_myupload);
		iv_documents_myupload = (ImageView)contentView.findViewById(R.id.iv_documents_myupload);
		ll_documents_star = (LinearLayout) contentView.findViewById(R.id.ll_documents_star);
		iv_documents_star_checkbox = (ImageView) contentView.findViewById(R.id.iv_documents_star_checkbox);
		rb_documents_uploadtime_desc = (RadioButton) contentView.findViewById(R.id.rb_documents_uploadtime_desc);
		rb_documents_uploadtime_asc = (RadioButton) contentView.findViewById(R.id.rb_documents_uploadtime_asc);
		rb_documents_name_desc = (RadioButton) contentView.findViewById(R.id.rb_documents_name_desc);
		rb_documents_name_asc = (RadioButton) contentView.findViewById(R.id.rb_documents_name_asc);
		rb_documents_orderby_default = (RadioButton) contentView.findViewById(R.id.rb_documents_orderby_default);
		et_documents_keywords = (EditText) contentView.findViewById(R.id.et_documents_keywords);
		iv_documents_keywords_delete = (ImageView) contentView.findViewById(R.id.iv_documents_keywords_delete);
		
		//赋值listener
		tv_documents_condition_cancel.setOnClickListener(this);
		tv_documents_condition_sure.setOnClickListener(this);
		rl_documents_aggreg.setOnClickListener(this);
		rl_documents_myupload.setOnClickListener(this);
		ll_documents_star.setOnClickListener(this);
		rb_documents_uploadtime_desc.setOnClickListener(this);
		rb_documents_uploadtime_asc.setOnClickListener(this);
		rb_documents_name_desc.setOnClickListener(this);
		rb_documents_name_asc.setOnClickListener(this);
		rb_documents_orderby_default.setOnClickListener(this);
		iv_documents_keywords_delete.setOnClickListener(this);
		//赋值到弹出框
		popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(00000));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
	}
	/**
	 * @Title: showPopwindow
	 * @Description: TODO(显示条件查询框)
	 * @return: void
	 */
	private void showPopwindow(){
		// The popup is reused, so each time it opens its icons and radio buttons are set again
		// from the current fields.
		if (isAggreg) {
			iv_documents_aggreg.setBackgroundResource(R.drawable.duigou_press);
		}else {
			iv_documents_aggreg.setBackgroundResource(R.drawable.duigou);
		}
		
		if (isOnlyMyUpload) {
			iv_documents_myupload.setBackgroundResource(R.drawable.duigou_press);
		}else {
			iv_documents_myupload.setBackgroundResource(R.drawable.duigou);
		}
		
		if (isImportant) {
			iv_documents_star_checkbox.setImageResource(R.drawable.duigou_press);
		}else {
			iv_documents_star_checkbox.setImageResource(R.drawable.duigou);
		}
		// Any order value other than 1 to 4 falls to default and checks the default button.
		switch (ordertype) {
		case 1:
			rb_documents_orderby_default.setChecked(false);
			rb_documents_uploadtime_asc.setChecked(false);
			rb_documents_uploadtime_desc.setChecked(true);
			rb_documents_name_desc.setChecked(false);
			rb_documents_name_asc.setChecked(false);
			break;
		case 2:
			rb_documents_orderby_default.setChecked(false);
			rb_documents_uploadtime_asc.setChecked(true);
			rb_documents_uploadtime_desc.setChecked(false);
			rb_documents_name_desc.setChecked(false);
			rb_documents_name_asc.setChecked(false);
			break;
		case 3:
			rb_documents_orderby_default.setChecked(false);
			rb_documents_uploadtime_asc.setChecked(false);
			rb_documents_uploadtime_desc.setChecked(false);
			rb_documents_name_desc.setChecked(true);
			rb_documents_name_asc.setChecked(false);
			break;
		case 4:
			rb_documents_orderby_default.setChecked(false);
			rb_documents_uploadtime_asc.setChecked(false);
			rb_documents_uploadtime_desc.setChecked(false);
			rb_documents_name_desc.setChecked(false);
			rb_documents_name_asc.setChecked(true);
			break;
		default:
			rb_documents_orderby_default.setChecked(true);
			rb_documents_uploadtime_asc.setChecked(false);
			rb_documents_uploadtime_desc.setChecked(false);
			rb_documents_name_desc.setChecked(false);
			rb_documents_name_asc.setChecked(false);
			break;
		}
		// Opens directly below the condition bar.
		popupWindow.showAsDropDown(rl_document_list_condition, 0, 0);
	}

	/**
	 * Given to both adapters. It opens the rename screen with the file's id and name, and
	 * onActivityResult handles what comes back.
	 */
	private XFBaseAdapter.IRenameFileListener listener = new XFBaseAdapter.IRenameFileListener() {
		
		@Override
		public void renameFile(Document document) {//重命名文件
			Intent intent = new Intent(DocumentListActivity.this,RenameFileActivity.class);
			intent.putExtra("fileid", document.getId());
			intent.putExtra("filename", document.getName());
			startActivityForResult(intent, REQUESTCODE_RENAME);
		}
	};
	
	@Override
	protected void onResume() {
		// Redraws the existing rows when the screen comes back without fetching again, for example
		// after another screen has changed a Document in the list.
		if (adapter!=null) {
			adapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Matches the registration made in initView.
		unregisterReceiver(notifyChangeBroadcast);
		super.onDestroy();
	}
}
