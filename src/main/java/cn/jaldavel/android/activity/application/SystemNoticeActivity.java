/*
 * Loads system notices page by page into a RefreshListView, with pull-to-refresh and load-more.
 * The refresh listener sets thisPage and lastItemIndex, then fillDatas calls getSystemNoticeList,
 * whose asynchronous callback appends the returned page to systemNoticeList, rebinds the adapter
 * and scrolls to lastItemIndex. Because thisPage moves before each request, each failure or empty
 * later page calls rebackThispage to undo that step.
 */
package cn.jaldavel.android.activity.application;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.SystemNoticeAdapter;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.SystemNotice;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.widget.RefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统通知列表
 */
public class SystemNoticeActivity extends BaseBackActivity {
	
	private ImageButton ib_systemnotice_back;
	
	private RefreshListView rlv_systemnotice;
	private TextView tv_nodata;
	private List<SystemNotice> systemNoticeList = new ArrayList<SystemNotice>();
	private SystemNoticeAdapter systemNoticeAdapter;
	private int lastItemIndex; // 上次加载更多后的lastItem序号
	
	/**
	 * Page number sent with the next request, starting at 1; it is advanced before the request,
	 * not after the response.
	 */
	private int thisPage = 1;
	private int pageSize = 10;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_systemnotice;
	}

	@Override
	protected void initView() {
		ib_systemnotice_back = (ImageButton) findViewById(R.id.ib_systemnotice_back);
		
		rlv_systemnotice = (RefreshListView) findViewById(R.id.rlv_systemnotice);
		tv_nodata = (TextView) findViewById(R.id.tv_systemnotice_nodata);
		// The second argument is the list size at setup time, which is zero here because no page
		// has loaded yet.
		rlv_systemnotice.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh(int actionTag) {
				switch (actionTag) {
				case RefreshListView.ACTION_REFRESH: // 下拉刷新
					thisPage = 1;
					lastItemIndex = 0;
					systemNoticeList.clear();
					fillDatas();
					break;
				case RefreshListView.ACTION_LOADMORE: // 加载更多
					thisPage++;
					// Records the row count before the new page is appended: with 10 rows loaded,
					// lastItemIndex becomes 10, the index of page 2's first row.
					lastItemIndex = systemNoticeList.size();
					fillDatas();
					break;
				default:
					break;
				}
			}
		}, systemNoticeList.size());

		super.initView();
	}
	
	@Override
	protected void fillDatas() {
		super.fillDatas();
		
		getSystemNoticeList();
	}

	@Override
	protected void setListener() {
		ib_systemnotice_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_systemnotice_back:
			finish();
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * 获取列表失败，当前页码数也要回滚
	 */
	private void rebackThispage(){
		// Steps back one page so the next load-more asks for the same page again; the guard stops
		// the number at zero.
		if (thisPage > 0) {
			thisPage--;
		}
	}
	
	/**
	 * 取得数据列表
	 */
	private void getSystemNoticeList(){
		progressDialog = ProgressDialog.show(SystemNoticeActivity.this, "", getString(R.string.loading), true, true);
		new SystemNotice().getSystemNoticeList(thisPage,pageSize,User.getInstance().getEid(),new EntityBase.RequestCallbackListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void callBack(Object result) {
				progressDialog.dismiss();
				rlv_systemnotice.onRefreshComplete();
				Bundle bundle = (Bundle)result;
				if (bundle == null) {
					Toast.makeText(SystemNoticeActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					rebackThispage();
					return;
				}
				if (bundle.getBoolean("issuccess")) {
					List<SystemNotice> list = (List<SystemNotice>)bundle.getSerializable("data");
					if (list == null) {
						Toast.makeText(SystemNoticeActivity.this, "数据异常", Toast.LENGTH_LONG).show();
						rebackThispage();
					}else if (list.size() == 0) {
						// An empty first page means there are no notices, so the list is swapped
						// for the no-data text; an empty later page only means the end was
						// reached.
						if (thisPage == 1) {
							rlv_systemnotice.setVisibility(View.GONE);
							tv_nodata.setVisibility(View.VISIBLE);
							tv_nodata.setText("暂无通知！");
						}else {
							Toast.makeText(SystemNoticeActivity.this, getString(R.string.nomoredata), Toast.LENGTH_LONG).show();
							rebackThispage();
						}
					}else {
						if (thisPage == 1) {
							systemNoticeList.clear();
						}
						systemNoticeList.addAll(list);
						// A new adapter is built over the whole list on every page, and
						// setSelection then jumps to the first newly added row.
						systemNoticeAdapter = new SystemNoticeAdapter(
								SystemNoticeActivity.this, systemNoticeList);
						rlv_systemnotice.setAdapter(systemNoticeAdapter);
						rlv_systemnotice.setSelection(lastItemIndex);
						systemNoticeAdapter.notifyDataSetChanged();
					}
				}else {
					checkErrorCode(bundle, SystemNoticeActivity.this);
					rebackThispage();
				}
			}
		});
	}
}
