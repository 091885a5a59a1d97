/*
 * Lists the applications copied to the user in a pull-to-refresh list, fetched 20 per page through
 * Apply.getApplies. getAppyList is the single request path: the isLoading flag prevents
 * overlapping requests, and the callback appends the page, switches to the empty-state text, or
 * rolls thispage back on any failure. The spinner is driven by broadcasts to
 * AttendanceApplyActivity. isFirstLoad keeps fillDatas idle until the host activity calls loadData
 * and the first response arrives.
 */
package cn.jaldavel.android.activity.application.attendance;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.ApplyAdapter;
import cn.jaldavel.android.activity.base.BaseFragment;
import cn.jaldavel.android.model.Apply;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.service.PullDataService;
import cn.jaldavel.android.widget.RefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * 抄送给我的
 */
public class CCApplyFragment extends BaseFragment {
	private RefreshListView rlv_attendance_ccapply_data;
	private TextView tv_attendance_ccapply_nodata;

	ApplyAdapter adapter;

	/**
	 * Passed unchanged to getApplies together with the filter fields below; among the query
	 * fields, only thispage ever changes.
	 */
	int listtype = 1;
	int applytype = -1;
	int leavetype = -1;
	int applystatus = -1;
	/**
	 * One-based page number. It is incremented before a load-more request and decremented again
	 * when that request fails or returns nothing, so the next load-more retries the same page.
	 */
	int thispage = 1;
	int pagesize = 20;
	Date starttime;
	Date endtime;
	int departmentid = 0;
	UUID userid;

	ArrayList<Apply> applies = new ArrayList<Apply>();

	/**
	 * Set to true by the constructor and cleared by the first callback, whatever its outcome.
	 */
	boolean isFirstLoad = false;
	boolean isLoading = false;

	public CCApplyFragment() {
		this.isFirstLoad = true;
	}

	@Override
	protected int getResouceID() {
		return R.layout.layout_attendance_ccapply;
	}

	@Override
	protected void initView(View view) {
		rlv_attendance_ccapply_data = (RefreshListView) view
				.findViewById(R.id.rlv_attendance_ccapply_data);
		tv_attendance_ccapply_nodata = (TextView) view
				.findViewById(R.id.tv_attendance_ccapply_nodata);
	}

	@Override
	protected void getIntentInfo() {

	}

	@Override
	protected void setListener() {
		rlv_attendance_ccapply_data
				.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

					@Override
					public void onRefresh(int actionTag) {
						switch (actionTag) {

						case RefreshListView.ACTION_REFRESH: // 下拉刷新操作
							// While a request is in flight, only the refresh indicator is closed;
							// no second request is sent.
							if (isLoading) {
								rlv_attendance_ccapply_data.onRefreshComplete();
								break;
							}
							// Clears the list before reloading page 1 so the response is not
							// appended to stale rows.
							applies.clear();
							thispage = 1;
							getAppyList();
							break;
						case RefreshListView.ACTION_LOADMORE: // 上拉加载更多
							if (isLoading) {
								rlv_attendance_ccapply_data.onRefreshComplete();
								break;
							}
							thispage++;
							getAppyList();
							break;
						}
					}
				});

		rlv_attendance_ccapply_data.setOnItemClickListener(this);
	}

	@Override
	protected void fillDatas() {
		// Before the first response nothing happens. After it, existing rows are rebound to a new
		// adapter without a network call, for example when the view is rebuilt.
		if (!isFirstLoad) {
			if (applies.size() == 0) {
				getAppyList();
			} else {
				adapter = new ApplyAdapter(getActivity(), 1, applies);
				rlv_attendance_ccapply_data.setAdapter(adapter);
			}
		}
	}

	private void getAppyList() {
		if (!isLoading) {
			isLoading = true;
			UpdateLoadingAnimation(1);
			new Apply().getApplies(listtype, applytype, leavetype, applystatus,
					thispage, pagesize, starttime, endtime, departmentid,
					userid, new EntityBase.RequestCallbackListener() {

						@Override
						public void callBack(Object obj) {
							// Flags are reset before any outcome is checked, so even a failed or
							// dropped response allows the next request.
							isLoading = false;
							isFirstLoad = false;
							UpdateLoadingAnimation(0);
							rlv_attendance_ccapply_data.onRefreshComplete();
							// When the fragment is detached, the result is discarded and the page
							// counter rolled back.
							if (getActivity() == null) {
								if (thispage > 1) thispage--;
								return;
							}
							Bundle bundle = (Bundle) obj;
							if (bundle == null) {
								Toast.makeText(getActivity(), "回调失败",
										Toast.LENGTH_LONG).show();
								if (thispage > 1) thispage--;
							} else {
								if (bundle.getBoolean("issuccess")) {
									@SuppressWarnings("unchecked")
									ArrayList<Apply> list = (ArrayList<Apply>) bundle
											.getSerializable("data");
									if (list == null) {
										Toast.makeText(getActivity(), "数据异常",
												Toast.LENGTH_LONG).show();
										if (thispage > 1) thispage--;
									} else {
										// 填充数据
										if (list.size() == 0) {
											// An empty first page swaps the list for the no-data
											// text. An empty later page only shows a toast and
											// steps back one page.
											if (thispage == 1) {
												// 数据为空
												rlv_attendance_ccapply_data
														.setVisibility(View.GONE);
												tv_attendance_ccapply_nodata
														.setVisibility(View.VISIBLE);
												tv_attendance_ccapply_nodata
														.setText("暂无相关数据");
											} else {
												Toast.makeText(getActivity(),
														"没有更多数据了",
														Toast.LENGTH_LONG)
														.show();
												thispage--;
											}
										} else {
											// 保存list，并更新列表
											applies.addAll(list);
											rlv_attendance_ccapply_data
													.setVisibility(View.VISIBLE);
											tv_attendance_ccapply_nodata
													.setVisibility(View.GONE);
											// A new adapter is built over the whole accumulated
											// list on each page.
											adapter = new ApplyAdapter(
													getActivity(), 1, applies);
											rlv_attendance_ccapply_data
													.setAdapter(adapter);

											if (thispage == 1) {
												rlv_attendance_ccapply_data
														.setSelection(0);
											} else {
												// Scrolls to the first newly added row. For example,
												// 20 rows held plus 20 received gives 40, so index
												// 20.
												int index = applies.size()
														- list.size();
												rlv_attendance_ccapply_data
														.setSelection(index);
											}
										}
									}
								} else {
									// Error reporting for unsuccessful responses is left to
									// checkErrorCode.
									checkErrorCode(bundle, getActivity());
									if (thispage > 1) thispage--;
								}
							}
						}
					});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Reads the row from the list's own adapter and opens the detail screen with the
		// application's pid.
		Apply tempApply = (Apply) ((Adapter) parent.getAdapter()).getItem(position);
		Intent intent = new Intent(getActivity(), ApplyDetailActivtiy.class);
		intent.putExtra("applyid", tempApply.getPid());
		startActivity(intent);
	}

	/**
	 * 更新动画
	 */
	private void UpdateLoadingAnimation(int status) {
		// Skipped when detached, because the broadcast needs the activity.
		if (getActivity() != null) {
			Intent intent = new Intent();
			intent.putExtra("status", status);
			intent.setAction(AttendanceApplyActivity.Action_UpdateAnimationReceiver);
			getActivity().sendBroadcast(intent);
		}
	}

	public void loadData() {
		// Resets the shared copied-application notice count that AttendanceApplyActivity reads
		// when choosing its starting tab.
		PullDataService.CCAPPLYNOTICE_COUNT = 0;
		// Fetches when nothing has been loaded yet or the list is empty; otherwise the existing
		// rows are kept.
		if (isFirstLoad) {
			getAppyList();
		} else {
			if (applies.size() == 0) {
				getAppyList();
			}
		}
	}
}
