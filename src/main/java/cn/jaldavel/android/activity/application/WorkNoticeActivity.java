/*
 * Loads work notices page by page into a RefreshListView, with pull-to-refresh and load-more. An
 * intent extra "type" picks the title and is sent with each request, so one screen serves several
 * notice kinds. The refresh listener sets thisPage and lastItemIndex, then fillDatas resets the
 * views and calls getWorkNoticeList, whose asynchronous callback appends the page and scrolls to
 * the first new row. Failed or empty follow-up requests call rebackThispage to undo the page step
 * made before the request.
 */
package cn.jaldavel.android.activity.application;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.WorkNoticeAdapter;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.model.WorkNotice;
import cn.jaldavel.android.widget.RefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作通知列表
 */
public class WorkNoticeActivity extends BaseBackActivity {
	
	private ImageButton ib_worknotice_back;
	private TextView tv_worknotice_title;
	
	private RefreshListView rlv_worknotice;
	private TextView tv_worknotice_nodata;
	private List<WorkNotice> workNoticeList = new ArrayList<WorkNotice>();
	private WorkNoticeAdapter workNoticeAdapter;
	private int lastItemIndex; // 上次加载更多后的lastItem序号
	
	private int thisPage = 1;
	/**
	 * Twenty rows per request, so load-more after one full page sets lastItemIndex to 20.
	 */
	private int pageSize = 20;
	
	/**
	 * Filled from the intent in fillDatas and passed to getWorkNoticeList; it starts as 0 until
	 * the first fetch.
	 */
	private int type = 0;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_worknotice;
	}

	@Override
	protected void initView() {
		ib_worknotice_back = (ImageButton) findViewById(R.id.ib_worknotice_back);
		tv_worknotice_title = (TextView) findViewById(R.id.tv_worknotice_title);
		rlv_worknotice = (RefreshListView) findViewById(R.id.rlv_worknotice);
		tv_worknotice_nodata = (TextView) findViewById(R.id.tv_worknotice_nodata);
		rlv_worknotice.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh(int actionTag) {
				switch (actionTag) {
				case RefreshListView.ACTION_REFRESH: // 下拉刷新
					thisPage = 1;
					lastItemIndex = 0;
					workNoticeList.clear();
					fillDatas();
					break;
				case RefreshListView.ACTION_LOADMORE: // 加载更多
					thisPage++;
					// Taken before the next page is appended, so it equals the index of that
					// page's first row.
					lastItemIndex = workNoticeList.size();
					fillDatas();
					break;
				default:
					break;
				}
			}
		}, workNoticeList.size());

		super.initView();
	}
	
	/**
	 * 获取列表失败，当前页码数也要回滚
	 */
	private void rebackThispage(){
		// Undoes the page advance so a later load-more retries the same page; the number never
		// drops below zero.
		if (thisPage > 0) {
			thisPage--;
		}
	}
	
	@Override
	protected void fillDatas() {
		super.fillDatas();
		
		// The list is shown again on every fetch, because an earlier empty first page hid it
		// behind the no-data text.
		rlv_worknotice.setVisibility(View.VISIBLE);
		tv_worknotice_nodata.setVisibility(View.GONE);
		
		// Read again on each fetch: 1 and 2 choose their own titles, and any other value,
		// including a missing extra, uses the works title.
		type = getIntent().getIntExtra("type", 0); 
		switch (type) {
		case 1:
			tv_worknotice_title.setText(getString(R.string.message_teams));
			break;
		case 2:
			tv_worknotice_title.setText(getString(R.string.message_events));
			break;
		default:
			tv_worknotice_title.setText(getString(R.string.message_works));
			break;
		}
		
		getWorkNoticeList();
	}

	@Override
	protected void setListener() {
		ib_worknotice_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_worknotice_back:
			finish();
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * 取得数据列表
	 */
	private void getWorkNoticeList(){
		// The dialog is cancelable, and the callback dismisses it whatever the outcome.
		progressDialog = ProgressDialog.show(WorkNoticeActivity.this, "", getString(R.string.loading), true, true);
		new WorkNotice().getWorkNoticeList(thisPage,pageSize,type,User.getInstance().getEid(),new EntityBase.RequestCallbackListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void callBack(Object result) {
				progressDialog.dismiss();
				rlv_worknotice.onRefreshComplete();
				Bundle bundle = (Bundle)result;
				if (bundle == null) {
					Toast.makeText(WorkNoticeActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					rebackThispage();
					return;
				}
				if (bundle.getBoolean("issuccess")) {
					List<WorkNotice> list = (List<WorkNotice>)bundle.getSerializable("data");
					if (list == null) {
						Toast.makeText(WorkNoticeActivity.this, "数据异常", Toast.LENGTH_LONG).show();
						rebackThispage();
					}else if (list.size() == 0) {
						// Only an empty first page shows the no-data text; an empty later page
						// means the last page was already loaded.
						if (thisPage == 1) {
							rlv_worknotice.setVisibility(View.GONE);
							tv_worknotice_nodata.setVisibility(View.VISIBLE);
							tv_worknotice_nodata.setText("暂无通知！");
						}else {
							Toast.makeText(WorkNoticeActivity.this, getString(R.string.nomoredata), Toast.LENGTH_LONG).show();
							rebackThispage();
						}
					}else {
						if (thisPage == 1) {
							workNoticeList.clear();
						}
						workNoticeList.addAll(list);
						workNoticeAdapter = new WorkNoticeAdapter(
								WorkNoticeActivity.this, workNoticeList);
						rlv_worknotice.setAdapter(workNoticeAdapter);
						// The adapter is rebuilt over the whole list, then the view jumps to
						// lastItemIndex, which is 0 after a refresh.
						rlv_worknotice.setSelection(lastItemIndex);
						workNoticeAdapter.notifyDataSetChanged();
					}
				}else {
					checkErrorCode(bundle, WorkNoticeActivity.this);
					rebackThispage();
				}
			}
		});
	}
}
