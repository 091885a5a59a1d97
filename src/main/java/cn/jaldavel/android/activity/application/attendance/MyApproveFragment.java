/*
 * Shows the applications the user is asked to review, as a paged list with the same pull-down
 * reload and pull-up paging as the user's own list. The only differences are list type 2 for
 * getApplies, adapter mode 2 and different view ids. Page handling, the isLoading guard and the
 * loading broadcasts behave the same way. updateApprove marks one row with status 2 and its
 * result, and loadData resets a different PullDataService counter.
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

/***
 * 考勤应用_我的申请_我的审核
 * */
public class MyApproveFragment extends BaseFragment {

    /**
     * Pull-to-refresh list of reviews; hidden when page 1 is empty.
     */
    private RefreshListView rlv_attendance_myapprove_data;
    private TextView tv_attendance_myapprove_nodata;

    /**
     * Rebuilt on every loaded page; updateApprove uses it directly.
     */
    ApplyAdapter adapter;
    /**
     * List type 2 and the filters below are never changed here; the dates and userid stay null.
     */
    int listtype = 2;
    int applytype = -1;
    int leavetype = -1;
    int applystatus = -1;
    int thispage = 1;
    int pagesize = 20;
    Date starttime,endtime;
    UUID userid;
    int departmentid = 0;

    ArrayList<Apply> applies = new ArrayList<>();

    /**
     * Overrides the false field initializer, so fillDatas waits until loadData has finished a
     * first request.
     */
    public MyApproveFragment(){
        isFirstLoad = true;
    }

    boolean  isFirstLoad = false,isLoading=false;

    @Override
    protected int getResouceID() {
        return R.layout.layout_attendance_myapprove;
    }

    @Override
    protected void initView(View parentView) {
        rlv_attendance_myapprove_data =  (RefreshListView) parentView.findViewById(R.id.rlv_attendance_myapprove_data);
        tv_attendance_myapprove_nodata = (TextView) parentView.findViewById(R.id.tv_attendance_myapprove_nodata);
    }

    @Override
    protected void getIntentInfo() {

    }



    @Override
    protected void setListener() {
        rlv_attendance_myapprove_data.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
                                                             @Override
                                                             public void onRefresh(int actionTag) {
                                                                 switch (actionTag) {
                                                                     // pull down: reload from the first page
                                                                     case RefreshListView.ACTION_REFRESH:
                                                                         // While a request runs, pulling only closes the
                                                                         // indicator.
                                                                         if (isLoading) {
                                                                             rlv_attendance_myapprove_data.onRefreshComplete();
                                                                             break;
                                                                         }
                                                                         // Rows are cleared before page 1 is requested again
                                                                         // so they are replaced rather than duplicated.
                                                                         applies.clear();
                                                                         thispage = 1;
                                                                         getAppyList();
                                                                         break;
                                                                     // pull up: load the next page
                                                                     case RefreshListView.ACTION_LOADMORE:
                                                                         if (isLoading) {
                                                                             rlv_attendance_myapprove_data.onRefreshComplete();
                                                                             break;
                                                                         }
                                                                         // Stepped back by the callback when the page is
                                                                         // empty or the request fails.
                                                                         thispage++;
                                                                         getAppyList();
                                                                         break;
                                                                 }
                                                             }
                                                         }
        );
        rlv_attendance_myapprove_data.setOnItemClickListener(this);
    }

    @Override
    protected void fillDatas() {
        // After the first load, rebinds cached rows when the view is rebuilt; fetches only if none
        // are held.
        if (!isFirstLoad){
            if (applies.size() == 0){
                getAppyList();
            }else{
                adapter = new ApplyAdapter(getActivity(),2,applies);
                rlv_attendance_myapprove_data.setAdapter(adapter);
            }
        }
    }

    private void getAppyList() {
        if(!isLoading) {
            isLoading=true;
            UpdateLoadingAnimation(1);
            Apply apply = new Apply();
            apply.getApplies(listtype, applytype, leavetype, applystatus, thispage, pagesize, starttime, endtime, departmentid, userid,
                    new EntityBase.RequestCallbackListener() {
                        @Override
                        public void callBack(Object obj) {
                            // Flags and the refresh indicator are reset first so every branch
                            // below, including the detached one, ends the load.
                            isLoading = false;
                            isFirstLoad = false;
                            UpdateLoadingAnimation(0);
                            rlv_attendance_myapprove_data.onRefreshComplete();
                            if (getActivity() == null) {
                                if (thispage > 1) thispage--;
                                return;
                            }
                            Bundle result = (Bundle) obj;
                            if (result == null) {
                                Toast.makeText(getActivity(), "回调失败", Toast.LENGTH_LONG).show();
                                if (thispage > 1) thispage--;
                            } else {
                                // A missing "issuccess" key reads as false and goes to
                                // checkErrorCode.
                                boolean isSuccess = result.getBoolean("issuccess");
                                if (isSuccess) {
                                    ArrayList<Apply> lastapplies = (ArrayList<Apply>) result.getSerializable("data");
                                    if(lastapplies == null){
                                        Toast.makeText(getActivity(), "数据异常", Toast.LENGTH_LONG).show();
                                        if (thispage > 1) thispage--;
                                    }else {
                                        // An empty first page swaps the list for the no-data text.
                                        // An empty later page shows a toast and steps the page back.
                                        if (lastapplies.size() == 0) {
                                            if (thispage == 1) {
                                                rlv_attendance_myapprove_data.setVisibility(View.GONE);
                                                tv_attendance_myapprove_nodata.setVisibility(View.VISIBLE);
                                                tv_attendance_myapprove_nodata.setText("暂无相关数据");

                                            } else {
                                                Toast.makeText(getActivity(), "没有更多数据了", Toast.LENGTH_LONG).show();
                                                thispage--;
                                            }
                                        } else {
                                            // Appends and rebuilds the adapter in mode 2 over the
                                            // full list.
                                            applies.addAll(lastapplies);
                                            rlv_attendance_myapprove_data.setVisibility(View.VISIBLE);
                                            tv_attendance_myapprove_nodata.setVisibility(View.GONE);
                                            adapter = new ApplyAdapter(getActivity(), 2, applies);
                                            rlv_attendance_myapprove_data.setAdapter(adapter);
                                            // A later page scrolls to its first new row: 20 old
                                            // rows plus 7 new gives pos 20.
                                            if(thispage ==1){
                                                rlv_attendance_myapprove_data.setSelection(0);
                                            }else{
                                                int pos = applies.size() - lastapplies.size();
                                                rlv_attendance_myapprove_data.setSelection(pos);
                                            }
                                        }
                                    }
                                } else {
                                    checkErrorCode(result, getActivity());
                                    if (thispage > 1) thispage--;
                                }
                            }
                        }
                    }
            );
        }
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row is looked up through the list's adapter, and only its pid goes to the detail
        // screen.
        Adapter listAdapter = (Adapter)parent.getAdapter();
        Apply tempApply = (Apply) listAdapter.getItem(position);

            Intent intent = new Intent(getActivity(),ApplyDetailActivtiy.class);
            intent.putExtra("applyid", tempApply.getPid());
            startActivity(intent);

    }


    /**
     * Broadcasts status 1 at the start and 0 at the end of a load; skipped when detached.
     */
    private void UpdateLoadingAnimation(int status){
        if(getActivity() != null){
            Intent intent = new Intent();
            intent.putExtra("status", status);
            intent.setAction("AttendanceAppActivity_UpdateAnimationReceiver");
            getActivity().sendBroadcast(intent);
        }

    }


    public void updateApprove(Apply apply) {

        // Marks the last row with a matching pid as status 2 and copies in the result, in both
        // applies and the adapter's list at the same index.
        for(int i = applies.size() -1 ;i>=0;i--){
            if(applies.get(i).getPid().equals(apply.getPid())){
                applies.get(i).setStatus(2);
                applies.get(i).setResult(apply.getResult());
                adapter.getList().get(i).setStatus(2);
                adapter.getList().get(i).setResult(apply.getResult());
                adapter.notifyDataSetChanged();
                break;
            }
        }

    }

    public void loadData() {
        // Resets the static PullDataService.APPLYNOTICE_COUNT, then fetches only on the first load
        // or when no rows are held.
        PullDataService.APPLYNOTICE_COUNT = 0;
        if (isFirstLoad){
            getAppyList();
        } else {
            if(applies.size() == 0) getAppyList();
        }
    }

}
