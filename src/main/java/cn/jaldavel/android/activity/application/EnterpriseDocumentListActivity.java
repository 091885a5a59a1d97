/*
 * Shows a paged list of enterprise documents, either a filtered aggregate across the enterprise or
 * the contents of one folder whose id arrives in the launching intent. The overridden base hooks
 * supply the layout, read the intent, bind views and listeners, and load data. fillDatas is the
 * single loader, called again for pull-to-refresh, load-more, a confirmed filter and a successful
 * rename. Those paths share the paging state in thispage, lastItemIndex and documents: they adjust
 * it before each call, and the callbacks roll it back when a page brings nothing. A popup, built
 * on first use, edits the filter fields isAggreg, isImportant, ordertype and keywords.
 */
package cn.jaldavel.android.activity.application;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.EnterpriseDocumentListAdapter;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.Document;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.widget.RefreshListView;

import java.util.ArrayList;
import java.util.UUID;

public class EnterpriseDocumentListActivity extends BaseBackActivity {

	private LinearLayout ll_enterprise_document_list_title;
	private ImageButton ib_enterprise_document_list_back;
	private RelativeLayout rl_enterprisedocument_list_condition;
	private RefreshListView rlv_enterprise_document_list_data;
	private TextView tv_enterprise_document_list_nodata;

	// 条件筛选弹窗相关变量
	private TextView tv_enterprisedocuments_condition_cancel,
			tv_enterprisedocuments_condition_sure;
	private RelativeLayout rl_enterprisedocuments_aggreg;
	private ImageView iv_enterprisedocuments_aggreg;
	private LinearLayout ll_enterprisedocuments_star;
	private ImageView iv_enterprisedocuments_star_checkbox;

	private RadioButton rb_enterprisedocuments_uploadtime_desc,
			rb_enterprisedocuments_uploadtime_asc,
			rb_enterprisedocuments_name_desc,
			rb_enterprisedocuments_name_asc,
			rb_enterprisedocuments_orderby_default;

	private EditText et_enterprisedocuments_keywords;
	private ImageView iv_enterprisedocuments_keywords_delete;

	/**
	 * Created on the first tap of the condition bar and reused afterwards, so the popup widget
	 * fields stay null until then.
	 */
	PopupWindow popupWindow;

	/**
	 * Holds every row loaded so far across pages; load-more appends to it, while refresh, filter
	 * confirm and rename clear it before refetching page 1.
	 */
	private ArrayList<Document> documents = new ArrayList<Document>();
	private EnterpriseDocumentListAdapter adapter;
	/**
	 * One-based page requested next; raised before a load-more fetch and lowered by rebackThispage
	 * when that fetch fails or comes back empty.
	 */
	private int thispage = 1;
	private int pagesize = 20;
	/**
	 * Row count before the latest fetch, used to scroll the rebuilt list to the first new row; for
	 * example, with 40 rows shown a load-more sets it to 40.
	 */
	private int lastItemIndex = 0;
	/**
	 * Taken from the popup's edit text only when the filter is confirmed, so typing without
	 * confirming does not change the query.
	 */
	private String keywords = "";
	/**
	 * Passed only to the aggregate request and cleared after its first callback, so later
	 * aggregate pages are requested with false.
	 */
	private boolean isLoadDB = false;
	/**
	 * Chooses which request fillDatas sends: true for the aggregate query, false for the folder
	 * listing by currentfileid.
	 */
	private boolean isAggreg = true;
	/**
	 * Sent to both requests and to the adapter as 1 or 0.
	 */
	private boolean isImportant = false;
	/**
	 * Sort code sent only with the aggregate request: 0 default, 1 and 2 upload time descending
	 * and ascending, 3 and 4 name descending and ascending, as set by the radio buttons.
	 */
	private int ordertype = 0;
	/**
	 * Folder whose documents are listed; null when the intent carries no id or a malformed one.
	 */
	private UUID currentfileid;

	/**
	 * Request code matched in onActivityResult to reload after a rename.
	 */
	protected static final int REQUESTCODE_RENAME = 1;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_enterprise_document_list;
	}

	/**
	 * Reads the folder id and load flag from the intent and derives the starting mode; it touches
	 * the title view, so initView must have bound that view before this runs.
	 */
	@Override
	protected void getIntentInfo() {
		Intent intent = getIntent();
		String currentfileidString = intent.getStringExtra("currentfileid");
		isLoadDB = intent.getBooleanExtra("isloaddb", false);
		// A malformed id makes UUID.fromString throw, which is ignored, leaving currentfileid null
		// and the screen in aggregate mode.
		try {
			if (!TextUtils.isEmpty(currentfileidString))
				currentfileid = UUID.fromString(currentfileidString);
		} catch (Exception e) {
		}

		isAggreg = GlobalUtil.isUUIDNull(currentfileid);

		// 汇总界面不需要顶部选择框
		if (isAggreg) {
			ll_enterprise_document_list_title.setVisibility(View.GONE);
		} else {
			ll_enterprise_document_list_title.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Binds the main screen views only; the popup's views are bound later in
	 * initPopwindowCondition.
	 */
	@Override
	protected void initView() {
		ll_enterprise_document_list_title = (LinearLayout) findViewById(R.id.ll_enterprise_document_list_title);
		rl_enterprisedocument_list_condition = (RelativeLayout) findViewById(R.id.rl_enterprisedocument_list_condition);
		ib_enterprise_document_list_back = (ImageButton) findViewById(R.id.ib_enterprise_document_list_back);
		rlv_enterprise_document_list_data = (RefreshListView) findViewById(R.id.rlv_enterprise_document_list_data);
		tv_enterprise_document_list_nodata = (TextView) findViewById(R.id.tv_enterprise_document_list_nodata);

		// Makes the first load show the blocking progress dialog; pull actions turn it off, and
		// filter confirm and rename turn it back on.
		isProgressShowing = true;
	}

	@Override
	protected void setListener() {
		ib_enterprise_document_list_back.setOnClickListener(this);
		rl_enterprisedocument_list_condition.setOnClickListener(this);
		// Both pull directions reuse fillDatas with the same filters and differ only in how they
		// set the paging fields first.
		rlv_enterprise_document_list_data
				.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

					@Override
					public void onRefresh(int actionTag) {
						isProgressShowing = false;
						switch (actionTag) {
						// 下拉刷新
						case RefreshListView.ACTION_REFRESH:
							// Refresh restarts at page 1 with an empty list so the callback's
							// addAll rebuilds the rows from scratch.
							thispage = 1;
							lastItemIndex = 0;
							documents.clear();
							fillDatas();
							break;
						// 加载更多
						case RefreshListView.ACTION_LOADMORE:
							// The page is raised before the request; if the server has nothing
							// more, the callback lowers it again so the next load-more asks for
							// the same page.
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

	/**
	 * Undoes the increment made for a fetch that failed or returned no rows, never going below 0;
	 * a failed refresh at page 1 leaves 0, and the next load-more then asks for page 1 again.
	 */
	private void rebackThispage(){
		if (thispage > 0) {
			thispage--;
		}
	}
	
	@Override
	protected void fillDatas() {
		// Resets to the list view on each fetch, since an earlier empty first page may have
		// swapped in the no-data text.
		rlv_enterprise_document_list_data.setVisibility(View.VISIBLE);
		tv_enterprise_document_list_nodata.setVisibility(View.GONE);

		// The filter bar is offered only when no folder id is set; a folder listing hides it.
		if (GlobalUtil.isUUIDNull(currentfileid))
			rl_enterprisedocument_list_condition.setVisibility(View.VISIBLE);
		else {
			rl_enterprisedocument_list_condition.setVisibility(View.GONE);
			rlv_enterprise_document_list_data.setIsNotPull(true);
		}

		// The dialog goes into the inherited progressDialog field so either callback can dismiss
		// it.
		if (isProgressShowing)
			progressDialog = ProgressDialog.show(this, "", "正在加载，请稍候...",
					true, true);

		if (isAggreg) {
			new Document(this).getAggregEnterpriseDocuments(isLoadDB, thispage,
					pagesize, keywords, isImportant ? 1 : 0, User
							.getInstance().getEid(), ordertype,
					new EntityBase.RequestCallbackListener() {

						@Override
						public void callBack(Object obj) {
							// Cleared here so only the first aggregate request carries the flag
							// from the intent.
							isLoadDB = false;
							if (progressDialog != null)
								progressDialog.dismiss();

							rlv_enterprise_document_list_data.onRefreshComplete();

							// A null bundle, a missing list, a failure flag and an empty non-first
							// page each roll thispage back; only a non-empty list extends
							// documents.
							Bundle bundle = (Bundle) obj;
							if (null == bundle) {
								Toast.makeText(EnterpriseDocumentListActivity.this,
										"回调失败", Toast.LENGTH_LONG).show();
								rebackThispage();
							} else if (bundle.getBoolean("issuccess")) {
								@SuppressWarnings("unchecked")
								ArrayList<Document> list = (ArrayList<Document>) bundle
								.getSerializable("data");
								if (list == null) {
									Toast.makeText(EnterpriseDocumentListActivity.this,
											"数据异常", Toast.LENGTH_LONG).show();
									rebackThispage();
								} else if (list.size() == 0) {
									// An empty first page means nothing exists for the query, so
									// the list is swapped for the no-data text instead of showing
									// an empty list.
									if (thispage == 1) {
										rlv_enterprise_document_list_data
										.setVisibility(View.GONE);
										tv_enterprise_document_list_nodata
										.setVisibility(View.VISIBLE);
										tv_enterprise_document_list_nodata
										.setText("企业管理员还没有上传过任何文档。");
									}
									else {
										Toast.makeText(EnterpriseDocumentListActivity.this,
												"没有更多数据了", Toast.LENGTH_LONG)
												.show();
										rebackThispage();
									}
								} else {
									// The adapter is rebuilt over the whole accumulated list on
									// every page, with true for the aggregate mode. The list is
									// then scrolled to lastItemIndex, so a load-more keeps the
									// reader at the first new row.
									documents.addAll(list);
									adapter = new EnterpriseDocumentListAdapter(
											EnterpriseDocumentListActivity.this,
											documents, isImportant ? 1 : 0,listener,true);
									rlv_enterprise_document_list_data
									.setAdapter(adapter);

									rlv_enterprise_document_list_data
									.setSelection(lastItemIndex);

									adapter.notifyDataSetChanged();
								}

							} else {
								checkErrorCode(bundle, EnterpriseDocumentListActivity.this);
								rebackThispage();
							}
						}
					});
		} else {
			// The folder branch ignores ordertype and isLoadDB. Its result handling matches the
			// aggregate branch except that it passes false to the adapter and leaves isLoadDB as
			// it is.
			new Document().getEnterpriseDocumentList(thispage, pagesize, User
					.getInstance().getEid(), keywords, isImportant ? 1 : 0,
					currentfileid, new EntityBase.RequestCallbackListener() {

						@Override
						public void callBack(Object obj) {
							if (progressDialog != null)
								progressDialog.dismiss();

							rlv_enterprise_document_list_data
									.onRefreshComplete();

							Bundle bundle = (Bundle) obj;
							if (null == bundle) {
								Toast.makeText(EnterpriseDocumentListActivity.this,
										"回调失败", Toast.LENGTH_LONG).show();
								rebackThispage();
							} else if (bundle.getBoolean("issuccess")) {
								@SuppressWarnings("unchecked")
								ArrayList<Document> list = (ArrayList<Document>) bundle
										.getSerializable("data");
								if (list == null) {
									Toast.makeText(EnterpriseDocumentListActivity.this,
											"数据异常", Toast.LENGTH_LONG).show();
									rebackThispage();
								} else if (list.size() == 0) {
									if (thispage == 1) {
										rlv_enterprise_document_list_data
												.setVisibility(View.GONE);
										tv_enterprise_document_list_nodata
												.setVisibility(View.VISIBLE);
										tv_enterprise_document_list_nodata
												.setText("企业管理员还没有上传过任何文档。");
									} else {
										Toast.makeText(EnterpriseDocumentListActivity.this,
												"没有更多数据了", Toast.LENGTH_LONG)
												.show();
										rebackThispage();
									}
								} else {
									documents.addAll(list);
									adapter = new EnterpriseDocumentListAdapter(
											EnterpriseDocumentListActivity.this,
											documents, isImportant ? 1 : 0,
													listener,false);
									rlv_enterprise_document_list_data
											.setAdapter(adapter);

									rlv_enterprise_document_list_data
											.setSelection(lastItemIndex);

									adapter.notifyDataSetChanged();
								}

							} else {
								checkErrorCode(bundle, EnterpriseDocumentListActivity.this);
								rebackThispage();
							}
						}
					});
		}
	}

	/**
	 * Handles taps on the main screen and on the popup's widgets, all of which register this
	 * activity as their listener.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_enterprise_document_list_back:
			finish();
			break;
		// The popup is built once; before each show, its widgets are reset from the current
		// fields.
		case R.id.rl_enterprisedocument_list_condition:
			if (popupWindow == null)
				initPopwindowCondition();
			showPopwindow();
			break;
		case R.id.tv_enterprisedocuments_condition_cancel:
			if (popupWindow != null)
				popupWindow.dismiss();
			break;
		case R.id.tv_enterprisedocuments_condition_sure:
			if (popupWindow != null)
				popupWindow.dismiss();

			// Confirming restarts paging at page 1 with the dialog and reads the typed keywords.
			// It clears both the row list and the adapter's list, so old rows vanish at once.
			isProgressShowing = true;
			thispage = 1;
			lastItemIndex = 0;
			documents.clear();
			if (adapter != null) {
				adapter.getList().clear();
				adapter.notifyDataSetChanged();
			}
			// Dropping the folder id brings the filter bar back in fillDatas; the request chosen
			// still follows isAggreg.
			currentfileid = null;
			keywords = et_enterprisedocuments_keywords.getText().toString();
			fillDatas();
			break;
		
		// The aggregate and star toggles write their field at once; cancel only dismisses the
		// popup, so a toggled value still applies on the next fetch.
		case R.id.rl_enterprisedocuments_aggreg:
			if (isAggreg) {
				isAggreg = false;
				iv_enterprisedocuments_aggreg
						.setBackgroundResource(R.drawable.duigou);
			} else {
				isAggreg = true;
				iv_enterprisedocuments_aggreg
						.setBackgroundResource(R.drawable.duigou_press);
			}
			break;

		case R.id.ll_enterprisedocuments_star:
			if (isImportant) {
				isImportant = false;
				iv_enterprisedocuments_star_checkbox
						.setImageResource(R.drawable.duigou);
			} else {
				isImportant = true;
				iv_enterprisedocuments_star_checkbox
						.setImageResource(R.drawable.duigou_press);
			}
			break;

		// Radio taps only record the sort code; it is sent once the filter is confirmed or the
		// list is next reloaded.
		case R.id.rb_enterprisedocuments_uploadtime_desc:
			this.ordertype = 1;
			break;

		case R.id.rb_enterprisedocuments_uploadtime_asc:
			this.ordertype = 2;
			break;

		case R.id.rb_enterprisedocuments_name_desc:
			this.ordertype = 3;
			break;

		case R.id.rb_enterprisedocuments_name_asc:
			this.ordertype = 4;
			break;

		case R.id.rb_enterprisedocuments_orderby_default:
			this.ordertype = 0;
			break;

		case R.id.iv_enterprisedocuments_keywords_delete:
			et_enterprisedocuments_keywords.setText("");
			break;

		default:
			break;
		}
	}

	/**
	 * Passed to each adapter so a row can open the rename screen with the document's id and name.
	 */
	private XFBaseAdapter.IRenameFileListener listener=new XFBaseAdapter.IRenameFileListener() {
		
		@Override
		public void renameFile(Document document) {
			Intent intent=new Intent(EnterpriseDocumentListActivity.this, RenameFileActivity.class);
			intent.putExtra("fileid", document.getId());
			intent.putExtra("filename", document.getName());
			startActivityForResult(intent, REQUESTCODE_RENAME);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUESTCODE_RENAME:
			// Only a successful rename triggers a full reload from page 1; any other result leaves
			// the list as it is.
			if (resultCode==RenameFileActivity.RENAME_SUCCESS) {
				isProgressShowing = true;
				thispage = 1;
				lastItemIndex = 0;
				documents.clear();
				fillDatas();
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Inflates the filter layout, binds its widgets and routes all their taps to onClick; it must
	 * run before showPopwindow, which dereferences these fields.
	 */
	private void initPopwindowCondition() {
		View view = View.inflate(this, R.layout.layout_condition_enterprisedocuments, null);
		tv_enterprisedocuments_condition_cancel = (TextView) view
				.findViewById(R.id.tv_enterprisedocuments_condition_cancel);
		tv_enterprisedocuments_condition_sure = (TextView) view
				.findViewById(R.id.tv_enterprisedocuments_condition_sure);
		rl_enterprisedocuments_aggreg = (RelativeLayout) view
				.findViewById(R.id.rl_enterprisedocuments_aggreg);
		iv_enterprisedocuments_aggreg = (ImageView) view
				.findViewById(R.id.iv_enterprisedocuments_aggreg);
		ll_enterprisedocuments_star = (LinearLayout) view
				.findViewById(R.id.ll_enterprisedocuments_star);
		iv_enterprisedocuments_star_checkbox = (ImageView) view
				.findViewById(R.id.iv_enterprisedocuments_star_checkbox);
		rb_enterprisedocuments_uploadtime_desc = (RadioButton) view
				.findViewById(R.id.rb_enterprisedocuments_uploadtime_desc);
		rb_enterprisedocuments_uploadtime_asc = (RadioButton) view
				.findViewById(R.id.rb_enterprisedocuments_uploadtime_asc);
		rb_enterprisedocuments_name_desc = (RadioButton) view
				.findViewById(R.id.rb_enterprisedocuments_name_desc);
		rb_enterprisedocuments_name_asc = (RadioButton) view
				.findViewById(R.id.rb_enterprisedocuments_name_asc);
		rb_enterprisedocuments_orderby_default = (RadioButton) view
				.findViewById(R.id.rb_enterprisedocuments_orderby_default);
		et_enterprisedocuments_keywords = (EditText) view
				.findViewById(R.id.et_enterprisedocuments_keywords);
		iv_enterprisedocuments_keywords_delete = (ImageView) view
				.findViewById(R.id.iv_enterprisedocuments_keywords_delete);

		tv_enterprisedocuments_condition_cancel.setOnClickListener(this);
		tv_enterprisedocuments_condition_sure.setOnClickListener(this);
		rl_enterprisedocuments_aggreg.setOnClickListener(this);
		ll_enterprisedocuments_star.setOnClickListener(this);
		rb_enterprisedocuments_uploadtime_desc.setOnClickListener(this);
		rb_enterprisedocuments_uploadtime_asc.setOnClickListener(this);
		rb_enterprisedocuments_name_desc.setOnClickListener(this);
		rb_enterprisedocuments_name_asc.setOnClickListener(this);
		rb_enterprisedocuments_orderby_default.setOnClickListener(this);
		iv_enterprisedocuments_keywords_delete.setOnClickListener(this);

		// Full-screen popup; a background drawable together with outside-touch and focus lets a
		// tap outside it or the Back key close it.
		popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
	}

	/**
	 * Syncs the checkbox images and radio buttons to the stored filter each time, since the fields
	 * can differ from what the widgets last showed, then drops the popup below the condition bar.
	 */
	private void showPopwindow() {
		if (isAggreg)
			iv_enterprisedocuments_aggreg
					.setBackgroundResource(R.drawable.duigou_press);
		else
			iv_enterprisedocuments_aggreg
					.setBackgroundResource(R.drawable.duigou);

		if (isImportant)
			iv_enterprisedocuments_star_checkbox
					.setImageResource(R.drawable.duigou_press);
		else
			iv_enterprisedocuments_star_checkbox
					.setImageResource(R.drawable.duigou);

		// Exactly one radio button ends up checked for the stored code; any code outside 1 to 4
		// falls to the default case, which checks the default button.
		switch (ordertype) {
		case 1:
			rb_enterprisedocuments_orderby_default.setChecked(false);
			rb_enterprisedocuments_uploadtime_asc.setChecked(false);
			rb_enterprisedocuments_uploadtime_desc.setChecked(true);
			rb_enterprisedocuments_name_desc.setChecked(false);
			rb_enterprisedocuments_name_asc.setChecked(false);
			break;

		case 2:
			rb_enterprisedocuments_orderby_default.setChecked(false);
			rb_enterprisedocuments_uploadtime_asc.setChecked(true);
			rb_enterprisedocuments_uploadtime_desc.setChecked(false);
			rb_enterprisedocuments_name_desc.setChecked(false);
			rb_enterprisedocuments_name_asc.setChecked(false);
			break;

		case 3:
			rb_enterprisedocuments_orderby_default.setChecked(false);
			rb_enterprisedocuments_uploadtime_asc.setChecked(false);
			rb_enterprisedocuments_uploadtime_desc.setChecked(false);
			rb_enterprisedocuments_name_desc.setChecked(true);
			rb_enterprisedocuments_name_asc.setChecked(false);
			break;

		case 4:
			rb_enterprisedocuments_orderby_default.setChecked(false);
			rb_enterprisedocuments_uploadtime_asc.setChecked(false);
			rb_enterprisedocuments_uploadtime_desc.setChecked(false);
			rb_enterprisedocuments_name_desc.setChecked(false);
			rb_enterprisedocuments_name_asc.setChecked(true);
			break;

		default:
			rb_enterprisedocuments_orderby_default.setChecked(true);
			rb_enterprisedocuments_uploadtime_asc.setChecked(false);
			rb_enterprisedocuments_uploadtime_desc.setChecked(false);
			rb_enterprisedocuments_name_desc.setChecked(false);
			rb_enterprisedocuments_name_asc.setChecked(false);
			break;
		}
		popupWindow.showAsDropDown(rl_enterprisedocument_list_condition, 0, 0);
	}

}
