/*
 * Shows a paged list of applies inside a fragment, with pull-to-refresh and load-more. Each fetch
 * broadcasts a loading status to the hosting activity, calls Apply.getApplies with the fragment's
 * filter fields and the current page, and in the callback appends the results to applies and
 * rebinds the adapter. Refresh clears applies and returns to page 1; load-more advances thispage.
 */
package cn.jaldavel.android.activity.application.attendance;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.ApplyAdapter;
import cn.jaldavel.android.activity.base.BaseFragment;
import cn.jaldavel.android.model.Apply;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.widget.RefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class AllApplyFragment extends BaseFragment {

	private RefreshListView rlv_attendance_allapply_data;
	private TextView tv_attendance_allapply_nodata;
	ApplyAdapter adapter;
	/**
	 * The filter fields here are passed unchanged to getApplies; only thispage changes in this
	 * class.
	 */
	int listtype = 3;
	int applytype = -1;
	int leavetype = -1;
	int applystatus = -1;
	int thispage = 1;
	int pagesize = 20;
	int departmentid = 0;
	/**
	 * userid, starttime and endtime are never assigned in this class, so they stay null in each
	 * request.
	 */
	UUID userid;
	Date starttime;
	Date endtime;
	ArrayList<Apply> applies = new ArrayList<Apply>();
	
	@Override
	protected int getResouceID() {
		return R.layout.layout_attendance_allapply;
	}

	@Override
	protected void initView(View addView) {
		rlv_attendance_allapply_data = (RefreshListView) addView.findViewById(R.id.rlv_attendance_allapply_data);
		tv_attendance_allapply_nodata = (TextView) addView.findViewById(R.id.tv_attendance_allapply_nodata);
	}

	@Override
	protected void getIntentInfo() {

	}

	@Override
	protected void setListener() {
		rlv_attendance_allapply_data.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh(int tag) {
				switch(tag) {
					case RefreshListView.ACTION_REFRESH: // 下拉刷新
						// The list is emptied before the request, so the callback only ever
						// appends.
						applies.clear();
						thispage =1;
						getAppyList();
						break;
					case RefreshListView.ACTION_LOADMORE: // 加载更多
						// The page is advanced before the request and is not rolled back in the
						// callback, whatever the response.
						thispage=thispage+1;
						getAppyList();
						break;
				}
			}
		});
		
		rlv_attendance_allapply_data.setOnItemClickListener(this);
	}

	@Override
	protected void fillDatas() {
		getAppyList();
	}
	
	private void getAppyList(){
		// Status 1 is broadcast before the request and status 0 once the callback runs, so the
		// host can start and stop its loading animation.
		UpdateLoadingAnimation(1);
		new Apply().getApplies(listtype, applytype, leavetype, applystatus, thispage, pagesize, starttime, endtime,
				departmentid, userid, new EntityBase.RequestCallbackListener() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void callBack(Object result) {
				UpdateLoadingAnimation(0);
				rlv_attendance_allapply_data.onRefreshComplete();
				Bundle bundle = (Bundle) result;
				if(bundle==null){
					Toast.makeText(getActivity(), "回调失败", Toast.LENGTH_LONG).show();
					return;
				}
				if(bundle.getBoolean("issuccess")){
					ArrayList<Apply> list = (ArrayList<Apply>)bundle.getSerializable("data");
					if(list == null){
						Toast.makeText(getActivity(), "数据异常", Toast.LENGTH_LONG).show();
					}else {
						// An empty first page swaps the list for the no-data text; an empty later
						// page only shows a toast.
						if(list.size()==0){
							if(thispage==1){
								rlv_attendance_allapply_data.setVisibility(View.GONE);
								tv_attendance_allapply_nodata.setVisibility(View.VISIBLE);
								tv_attendance_allapply_nodata.setText("暂无相关数据");
							}else{
								Toast.makeText(getActivity(), "没有更多数据了", Toast.LENGTH_LONG).show();
							}
						}else {
							applies.addAll(list);
							adapter = new ApplyAdapter(getActivity(), 0, applies);
							rlv_attendance_allapply_data.setAdapter(adapter);
							if(thispage==1){
								rlv_attendance_allapply_data.setSelection(0);
							}else{
								// Index of the first newly added row: with 20 rows already held
								// and 20 more returned, count is 40 - 20 = 20.
								int count = applies.size()-list.size();
								rlv_attendance_allapply_data.setSelection(count);
							}
						}
					}
				}else {
					checkErrorCode(bundle, getActivity());
				}
			}
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tap only writes a log entry.
		LogUtil.i("onItemClick");
	}
	
	/**
	 * 更新加载动画
	 */
	private void UpdateLoadingAnimation(int status){
		// The broadcast carries only the status; its action string must match the receiver
		// registered by the host activity.
		Intent intent = new Intent();
		intent.putExtra("status", status);
		intent.setAction("AttendanceAppActivity_UpdateAnimationReceiver");
		getActivity().sendBroadcast(intent);
	}
}
