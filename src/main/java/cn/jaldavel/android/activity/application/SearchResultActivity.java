/*
 * Runs a keyword search and shows the results, page by page, in one pull-to-refresh list. Four
 * category tabs switch the list between shares, tasks and events (datatype 0, 1 and 4) and
 * documents (datatype -1000). The search button, the tabs, the pull gestures and a successful
 * rename each reset or advance the paging state (thispage, lastItemIndex and the two result lists)
 * and then call fillDatas. fillDatas sends the request, and its callback appends the returned
 * page, rebuilds the adapter and updates the per-category count badges. A broadcast receiver is
 * registered in initView and unregistered in onDestroy; it repaints the document list when a
 * download status changes.
 */
package cn.jaldavel.android.activity.application;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.DocumentListAdapter;
import cn.jaldavel.android.activity.adapter.TeamDiscussAdapter;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.Document;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.SearchResult;
import cn.jaldavel.android.model.TeamDiscuss;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.widget.RefreshListView;

import java.util.ArrayList;
import java.util.Date;

/**
 * 搜索结果显示
 */
public class SearchResultActivity extends BaseBackActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * 下载状态接收的action
	 */
	public static final String Action_FileDownloadStatusReceiver = "SearchResultActivity_FileDownloadStatusReceiver";
	// 关键词
	private String keywords = "";

	/**
	 * 搜索不同数据的ID 0分享，1任务，4事件<br>
	 * -1000 文档
	 */
	private int datatype = 0;

	// 是否是搜索
	private boolean isSearch = true;
	// 数据列表
	private RefreshListView rlv_search_list_data;
	private TeamDiscuss teamDiscuss;
	private TeamDiscussAdapter teamDiscussAdapter;
	private DocumentListAdapter documentListAdapter;
	// 提示无数据
	private TextView tv_search_list_nodata;
	/**
	 * Number of rows requested per page. It is sent with every search call.
	 */
	private int pagesize = 20;
	/**
	 * One-based number of the page being requested. Load-more increments it before the request,
	 * and rebackThispage decrements it when the request fails.
	 */
	private int thispage = 1;
	/**
	 * List position selected after the adapter is rebuilt. Before a load-more it is set to the
	 * current list size, so after a first page of 20 rows it becomes 20, the first row of page 2.
	 */
	private int lastItemIndex = 0;
	/**
	 * Document results from every page loaded so far, used only when datatype is -1000. Each page
	 * builds a new adapter over this same list.
	 */
	private ArrayList<Document> documents = new ArrayList<Document>();
	/**
	 * Share, task and event results from every page loaded so far, used for datatype 0, 1 and 4.
	 */
	private ArrayList<TeamDiscuss> teamDiscusses = new ArrayList<TeamDiscuss>();
	private TextView tv_search_list_search_release;
	private RelativeLayout rl_search_list_share;
	private ImageView iv_search_list_share;
	private TextView tv_search_list_share;
	private RelativeLayout rl_search_list_task;
	private ImageView iv_search_list_task;
	private TextView tv_search_list_task;
	private RelativeLayout rl_search_list_event;
	private ImageView iv_search_list_event;
	private TextView tv_search_list_event;
	private RelativeLayout rl_search_list_document;
	private ImageView iv_search_list_document;
	private TextView tv_search_list_document;
	private EditText et_search_list_keyword;
	private FileDownloadStatusReceiver fileDownloadStatusReceiver;

	// 各分类搜索结果数量
	private TextView tv_search_list_share_count;
	private TextView tv_search_list_task_count;
	private TextView tv_search_list_event_count;
	private TextView tv_search_list_document_count;
	private ImageButton ib_search_list_back;

	/**
	 * Request code that onActivityResult matches to recognise the rename screen's result.
	 */
	private static int REQUESTCODE_RENAME = 70;
	/**
	 * Passed to DocumentListAdapter. It opens RenameFileActivity with the document's id and name;
	 * a successful rename is handled in onActivityResult, which reloads the documents.
	 */
	private XFBaseAdapter.IRenameFileListener listener = new XFBaseAdapter.IRenameFileListener() {

		@Override
		public void renameFile(Document document) {
			Intent intent = new Intent(SearchResultActivity.this,
					RenameFileActivity.class);
			intent.putExtra("fileid", document.getId());
			intent.putExtra("filename", document.getName());
			startActivityForResult(intent, REQUESTCODE_RENAME);
		}
	};

	@Override
	protected int getContentViewID() {
		return R.layout.activity_search_list;
	}

	/**
	 * Nothing is read from the launching intent. Because keywords starts empty, fillDatas returns
	 * without a request until the user searches.
	 */
	@Override
	protected void getIntentInfo() {
	}

	@Override
	protected void initView() {
		ib_search_list_back = (ImageButton) findViewById(R.id.ib_search_list_back);
		tv_search_list_search_release = (TextView) findViewById(R.id.tv_search_list_search_release);
		et_search_list_keyword = (EditText) findViewById(R.id.et_search_list_keyword);
		rlv_search_list_data = (RefreshListView) findViewById(R.id.rlv_search_list_data);
		tv_search_list_nodata = (TextView) findViewById(R.id.tv_search_list_nodata);
		rl_search_list_share = (RelativeLayout) findViewById(R.id.rl_search_list_share);
		iv_search_list_share = (ImageView) findViewById(R.id.iv_search_list_share);
		tv_search_list_share = (TextView) findViewById(R.id.tv_search_list_share);
		tv_search_list_share_count = (TextView) findViewById(R.id.tv_search_list_share_count);
		rl_search_list_task = (RelativeLayout) findViewById(R.id.rl_search_list_task);
		iv_search_list_task = (ImageView) findViewById(R.id.iv_search_list_task);
		tv_search_list_task = (TextView) findViewById(R.id.tv_search_list_task);
		tv_search_list_task_count = (TextView) findViewById(R.id.tv_search_list_task_count);
		rl_search_list_event = (RelativeLayout) findViewById(R.id.rl_search_list_event);
		iv_search_list_event = (ImageView) findViewById(R.id.iv_search_list_event);
		tv_search_list_event = (TextView) findViewById(R.id.tv_search_list_event);
		tv_search_list_event_count = (TextView) findViewById(R.id.tv_search_list_event_count);
		rl_search_list_document = (RelativeLayout) findViewById(R.id.rl_search_list_document);
		iv_search_list_document = (ImageView) findViewById(R.id.iv_search_list_document);
		tv_search_list_document = (TextView) findViewById(R.id.tv_search_list_document);
		tv_search_list_document_count = (TextView) findViewById(R.id.tv_search_list_document_count);
		// Makes the first search show the progress dialog.
		isProgressShowing = true;
		// The share tab starts highlighted to match the initial datatype of 0.
		iv_search_list_share.setSelected(true);
		tv_search_list_share
				.setTextColor(getResources().getColor(R.color.green_title_bg));

		// Listens for download status broadcasts so the document rows can be repainted. The
		// receiver is unregistered in onDestroy.
		fileDownloadStatusReceiver = new FileDownloadStatusReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Action_FileDownloadStatusReceiver);
		intentFilter.setPriority(1000);
		GlobalUtil.registerAppReceiver(this, fileDownloadStatusReceiver, intentFilter);
	}

	@Override
	protected void setListener() {
		ib_search_list_back.setOnClickListener(this);
		tv_search_list_search_release.setOnClickListener(this);
		rl_search_list_share.setOnClickListener(this);
		rl_search_list_task.setOnClickListener(this);
		rl_search_list_event.setOnClickListener(this);
		rl_search_list_document.setOnClickListener(this);
		rlv_search_list_data.setOnItemClickListener(this);

		rlv_search_list_data.setOnRefreshListener(
				new RefreshListView.OnRefreshListener() {

					@Override
					public void onRefresh(int currType) {
						// Loads started by a pull gesture run without the progress dialog.
						isProgressShowing = false;
						switch (currType) {
						// 下拉刷新
						case RefreshListView.ACTION_REFRESH:
							// Pull-down restarts from page 1 and empties both result lists, so the
							// next response replaces the list rather than extending it.
							thispage = 1;
							lastItemIndex = 0;
							documents.clear();
							teamDiscusses.clear();
							fillDatas();
							break;
						// 上拉加载更多
						case RefreshListView.ACTION_LOADMORE:
							// The page is advanced before the request, and rebackThispage undoes
							// this if the request fails. lastItemIndex takes the size of the list
							// for the active category, so the view lands on the first new row.
							thispage++;
							if (datatype == -1000) {
								lastItemIndex = documents.size();
							} else {
								lastItemIndex = teamDiscusses.size();
							}
							fillDatas();
							break;
						}
					}
				}, 0);
	}

	// 恢复这次请求的页数
	private void rebackThispage() {
		// Undoes the increment made before a failed load-more, so the next attempt asks for the
		// same page. For example, page 3 fails, thispage returns to 2, and the next load-more
		// requests 3 again.
		if (thispage > 0) {
			thispage--;
		}
	}

	@Override
	protected void fillDatas() {
		// An empty keyword returns silently. A keyword longer than 25 characters shows a toast and
		// sends no request. Because onClick needs at least 2 characters, searched keywords run
		// from 2 to 25 characters.
		if (!TextUtils.isEmpty(keywords)) {
			if (keywords.length() > 25) {
				Toast.makeText(SearchResultActivity.this, "关键词长度不能超过25",
						Toast.LENGTH_LONG).show();
				return;
			} else {
				if (isProgressShowing) {
					progressDialog = ProgressDialog.show(
							SearchResultActivity.this, "",
							"正在加载，请稍候...", true, true);
				}
			}
		} else {
			return;
		}
		// The list is shown and the no-data text hidden before the request. The callback swaps
		// them back only when page 1 comes back empty.
		rlv_search_list_data.setVisibility(View.VISIBLE);
		tv_search_list_nodata.setVisibility(View.GONE);
		SearchResult searchResult = new SearchResult();
		// The callback receives a Bundle: "issuccess" flags the outcome and "data" holds the
		// parsed SearchResult.
		searchResult.search(keywords, thispage, pagesize, datatype,
				new EntityBase.RequestCallbackListener() {

					@Override
					public void callBack(Object responseResult) {
						// On every path the keyboard is hidden, the dialog is dismissed and the
						// refresh animation is stopped before the response is examined.
						GlobalUtil.hideInput(SearchResultActivity.this);
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						rlv_search_list_data.onRefreshComplete();
						Bundle bundle = (Bundle) responseResult;
						// A null bundle means the call itself failed, so the page is rolled back.
						if (bundle == null) {
							Toast.makeText(SearchResultActivity.this, "回调失败",
									Toast.LENGTH_LONG).show();
							rebackThispage();
							return;
						} else {
							if (bundle.getBoolean("issuccess")) {
								SearchResult searchResult = (SearchResult) bundle
										.getSerializable("data");
								if (searchResult == null) {
									Toast.makeText(SearchResultActivity.this,
											"数据异常", Toast.LENGTH_LONG).show();
									rebackThispage();
									return;
								}
								// datatype chooses which result list of the response is read and
								// which list and adapter it goes into.
								switch (datatype) {
								case 0:
								case 1:
								case 4:
									// 分享、任务、事件
									if (searchResult.getDicuss() == null) {
										// A null list shows the result's error message. The switch
										// then breaks, so the count badges below are still
										// updated.
										Toast.makeText(SearchResultActivity.this,
												searchResult.getLastErrorMsg(),
												Toast.LENGTH_LONG).show();
										break;
									} else if (searchResult.getDicuss().size() == 0) {
										// An empty first page replaces the list with the no-data
										// text. An empty later page keeps the list and only
										// reports that there is no more data.
										if (thispage == 1) {
											rlv_search_list_data.setVisibility(View.GONE);
											tv_search_list_nodata
													.setVisibility(View.VISIBLE);
											tv_search_list_nodata
													.setText("很抱歉，没有符合条件的信息，请尝试其它查询词 ");
										} else {
											Toast.makeText(
													SearchResultActivity.this,
													"无更多数据了",
													Toast.LENGTH_LONG).show();
										}
										break;
									} else {
										// The new page is appended, and the adapter is rebuilt
										// over the whole accumulated list. Selecting lastItemIndex
										// then keeps a load-more at the rows just added.
										teamDiscusses.addAll(searchResult
												.getDicuss());
										teamDiscussAdapter = new TeamDiscussAdapter(
												SearchResultActivity.this,
												teamDiscusses, false);
										rlv_search_list_data
												.setAdapter(teamDiscussAdapter);
										rlv_search_list_data
												.setSelection(lastItemIndex);
										teamDiscussAdapter
												.notifyDataSetChanged();
									}
									break;
								// Documents follow the same null, empty and append rules as the
								// discussion categories, but use the documents list and adapter.
								case -1000:
									// 文档
									if (searchResult.getDoc() == null) {
										Toast.makeText(SearchResultActivity.this,
												searchResult.getLastErrorMsg(),
												Toast.LENGTH_LONG).show();
										break;
									} else if (searchResult.getDoc().size() == 0) {
										if (thispage == 1) {
											rlv_search_list_data.setVisibility(View.GONE);
											tv_search_list_nodata
													.setVisibility(View.VISIBLE);
											tv_search_list_nodata
													.setText("很抱歉，没有符合条件的信息，请尝试其它查询词 ");
										} else {
											Toast.makeText(
													SearchResultActivity.this,
													"无更多数据了",
													Toast.LENGTH_LONG).show();
										}
										break;
									} else {
										documents.addAll(searchResult.getDoc());
										// The document adapter gets the rename listener, so rows
										// can open the rename screen.
										documentListAdapter = new DocumentListAdapter(
												SearchResultActivity.this,
												documents, true, false,
												listener, false);
										rlv_search_list_data
												.setAdapter(documentListAdapter);
										rlv_search_list_data
												.setSelection(lastItemIndex);
										documentListAdapter
												.notifyDataSetChanged();
									}
									break;
								}
								// Runs after any category's response. It changes the badges only
								// when isSearch is true.
								showSearchCount(searchResult);
							} else {
								// The response reported failure. checkErrorCode handles the bundle
								// and the page is rolled back.
								checkErrorCode(bundle, SearchResultActivity.this);
								rebackThispage();
							}
						}
					}
				});
	}

	/**
	 * Each badge is hidden when its count is 0 or less. Above 99 it shows the text_99 string at
	 * size 3; from 10 to 99 it shows the number at size 4; from 1 to 9 at size 5. For example, 150
	 * shares shows text_99 small, 42 tasks shows "42" at size 4, and 0 events hides the badge.
	 */
	private void showSearchCount(SearchResult searchResult) {
		if (searchResult == null) {
			return;
		}
		
		// Tab switches set isSearch to false, so the badges keep the totals from the last
		// search-button search.
		if (!isSearch) {
			return;
		}
		
		if (searchResult.getShares() > 0) {
			tv_search_list_share_count.setVisibility(View.VISIBLE);
			if (searchResult.getShares() > 99) {
				tv_search_list_share_count.setText(getResources().getString(
						R.string.text_99));
				tv_search_list_share_count.setTextSize(GlobalUtil.sp2px(this,
						3));
			} else if (searchResult.getShares() >= 10) {
				tv_search_list_share_count
						.setText(String.valueOf(searchResult.getShares()));
				tv_search_list_share_count.setTextSize(GlobalUtil.sp2px(this,
						4));
			} else {
				tv_search_list_share_count
						.setText(String.valueOf(searchResult.getShares()));
				tv_search_list_share_count.setTextSize(GlobalUtil.sp2px(this,
						5));
			}
		} else {
			tv_search_list_share_count.setVisibility(View.GONE);
		}

		if (searchResult.getTasks() > 0) {
			tv_search_list_task_count.setVisibility(View.VISIBLE);
			if (searchResult.getTasks() > 99) {
				tv_search_list_task_count.setText(getResources().getString(
						R.string.text_99));
				tv_search_list_task_count.setTextSize(GlobalUtil.sp2px(this, 3));
			} else if (searchResult.getTasks() >= 10) {
				tv_search_list_task_count
						.setText(String.valueOf(searchResult.getTasks()));
				tv_search_list_task_count.setTextSize(GlobalUtil.sp2px(this, 4));
			} else {
				tv_search_list_task_count
						.setText(String.valueOf(searchResult.getTasks()));
				tv_search_list_task_count.setTextSize(GlobalUtil.sp2px(this, 5));
			}
		} else {
			tv_search_list_task_count.setVisibility(View.GONE);
		}

		if (searchResult.getEvents() > 0) {
			tv_search_list_event_count.setVisibility(View.VISIBLE);
			if (searchResult.getEvents() > 99) {
				tv_search_list_event_count.setText(getResources()
						.getString(R.string.text_99));
				tv_search_list_event_count.setTextSize(GlobalUtil.sp2px(this,
						3));
			} else if (searchResult.getEvents() >= 10) {
				tv_search_list_event_count
						.setText(String.valueOf(searchResult.getEvents()));
				tv_search_list_event_count.setTextSize(GlobalUtil.sp2px(this,
						4));
			} else {
				tv_search_list_event_count
						.setText(String.valueOf(searchResult.getEvents()));
				tv_search_list_event_count.setTextSize(GlobalUtil.sp2px(this,
						5));
			}
		} else {
			tv_search_list_event_count.setVisibility(View.GONE);
		}

		if (searchResult.getDocuments() > 0) {
			tv_search_list_document_count.setVisibility(View.VISIBLE);
			if (searchResult.getDocuments() > 99) {
				tv_search_list_document_count.setText(getResources()
						.getString(R.string.text_99));
				tv_search_list_document_count.setTextSize(GlobalUtil.sp2px(
						this, 3));
			} else if (searchResult.getDocuments() >= 10) {
				tv_search_list_document_count.setText(String
						.valueOf(searchResult.getDocuments()));
				tv_search_list_document_count.setTextSize(GlobalUtil.sp2px(
						this, 4));
			} else {
				tv_search_list_document_count.setText(String
						.valueOf(searchResult.getDocuments()));
				tv_search_list_document_count.setTextSize(GlobalUtil.sp2px(
						this, 5));
			}
		} else {
			tv_search_list_document_count.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_search_list_back:
			finish();
			break;
		case R.id.tv_search_list_search_release:
			// Fewer than 2 characters only shows a toast. Otherwise the paging and both lists are
			// reset and a new search starts on the current tab.
			keywords = et_search_list_keyword.getText().toString();
			if (keywords.length() < 2) {
				Toast.makeText(this, "请至少输入2个字。", Toast.LENGTH_LONG).show();
			} else {
				// Marks this request as a fresh search, so its response refreshes the category
				// badges.
				isSearch = true;
				isProgressShowing = true;
				thispage = 1;
				lastItemIndex = 0;
				documents.clear();
				teamDiscusses.clear();
				// Redraws the badges from a new SearchResult before the request is sent.
				showSearchCount(new SearchResult());
				fillDatas();
			}
			break;
		// 分享
		case R.id.rl_search_list_share:
			isProgressShowing = true;
			initTabBarBackground();
			datatype = 0;
			isSearch = false;
			teamDiscusses.clear();
			iv_search_list_share.setSelected(true);
			tv_search_list_share
					.setTextColor(getResources().getColor(R.color.green_title_bg));
			fillDatas();
			break;
		// 任务
		case R.id.rl_search_list_task:
			isProgressShowing = true;
			initTabBarBackground();
			datatype = 1;
			teamDiscusses.clear();
			isSearch = false;
			iv_search_list_task.setSelected(true);
			tv_search_list_task
					.setTextColor(getResources().getColor(R.color.green_title_bg));
			fillDatas();
			break;
		// 事件
		case R.id.rl_search_list_event:
			isProgressShowing = true;
			initTabBarBackground();
			datatype = 4;
			teamDiscusses.clear();
			isSearch = false;
			iv_search_list_event.setSelected(true);
			tv_search_list_event
					.setTextColor(getResources().getColor(R.color.green_title_bg));
			fillDatas();
			break;
		// 文档
		case R.id.rl_search_list_document:
			isProgressShowing = true;
			initTabBarBackground();
			documents.clear();
			datatype = -1000;
			isSearch = false;
			iv_search_list_document.setSelected(true);
			tv_search_list_document
					.setTextColor(getResources().getColor(R.color.green_title_bg));
			fillDatas();
			break;
		}
	}

	// 清空列表并重置各分类标签的选中状态
	private void initTabBarBackground() {
		if (teamDiscussAdapter != null) {
			teamDiscussAdapter.clear();
			teamDiscussAdapter.notifyDataSetChanged();
		}
		if (documentListAdapter != null) {
			documentListAdapter.clear();
			documentListAdapter.notifyDataSetChanged();
		}
		rlv_search_list_data.setVisibility(View.GONE);
		tv_search_list_nodata.setVisibility(View.GONE);
		iv_search_list_share.setSelected(false);
		tv_search_list_share.setTextColor(getResources().getColor(
				R.color.grey_replycolor));
		iv_search_list_task.setSelected(false);
		tv_search_list_task.setTextColor(getResources().getColor(
				R.color.grey_replycolor));
		iv_search_list_event.setSelected(false);
		tv_search_list_event.setTextColor(getResources().getColor(
				R.color.grey_replycolor));
		iv_search_list_document.setSelected(false);
		tv_search_list_document.setTextColor(getResources().getColor(
				R.color.grey_replycolor));
		thispage = 1;
		lastItemIndex = 0;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only share, task and event rows react to a click. Document rows are not handled here.
		if (datatype != -1000) {
			// The item is read from the list's own adapter. Its pid and datatype open the
			// discussion detail.
			teamDiscuss = (TeamDiscuss) parent.getAdapter().getItem(position);
			if (teamDiscuss != null) {
				// 进入分享对话详情
				GlobalUtil.startTeamDiscussChatActivity(this,
						teamDiscuss.getPid(), teamDiscuss.getDatatype(),
						false);
				// 当前点击条如果被点击过那么需要改变改条的状态
				teamDiscuss.setLastbrowsetime(new Date());
				// The row's last browse time is set to now and the adapter is repainted, so the
				// row is redrawn with its new browse time.
				teamDiscussAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// After a successful rename, the documents are reloaded from page 1, so the list shows the
		// new name.
		if (requestCode == REQUESTCODE_RENAME
				&& resultCode == RenameFileActivity.RENAME_SUCCESS) {
			thispage = 1;
			lastItemIndex = 0;
			documents.clear();
			fillDatas();
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver from initView before the activity is destroyed.
		unregisterReceiver(fileDownloadStatusReceiver);
		super.onDestroy();
	}

	/**
	 * Repaints the document list on each download status broadcast, so the rows show the current
	 * status. It does nothing until a document page has been loaded.
	 */
	class FileDownloadStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (documentListAdapter != null)
				documentListAdapter.notifyDataSetChanged();
		}
	}
}
