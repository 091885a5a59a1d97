/*
 * Shows the user's own attendance applications as a paged list that reloads on pull-down and loads
 * more on pull-up. Each request goes through Apply.getApplies with list type 0 and fixed filter
 * fields. The callback appends the page to the shared applies list, rebuilds the adapter and
 * scrolls to the right row. isLoading allows one request at a time, and thispage is moved forward
 * before a request and stepped back when the request fails or returns nothing. addApply,
 * updateApply and deleteApply edit the loaded rows in place, and loadData starts the first fetch.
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
 * 考勤应用_我的申请_我的假勤
 * */
public class MyApplyFragment extends BaseFragment {

    /**
     * List with pull-down and pull-up refresh; hidden when the first page comes back empty.
     */
    private RefreshListView rlv_attendance_myapply_data;
    /**
     * Shown in place of the list only when page 1 returns no rows.
     */
    private TextView tv_attendance_myapply_nodata;

    /**
     * Replaced by a new ApplyAdapter on every loaded page and in addApply; updateApply and
     * deleteApply call it directly, so they expect a list to have been shown.
     */
    ApplyAdapter adapter;
    /**
     * Filters passed unchanged to getApplies; this class never reassigns them, and starttime,
     * endtime and userid are never assigned, so they stay null.
     */
    int listtype = 0;
    int applytype = -1;
    int leavetype = -1;
    int applystatus = -1;
    /**
     * 1-based page index; each request asks for pagesize (20) rows of page thispage.
     */
    int thispage = 1;
    int pagesize = 20;
    Date starttime,endtime;
    UUID userid;
    int departmentid = 0;

    /**
     * Holds every page loaded so far, in order, and is handed to each new ApplyAdapter.
     */
    ArrayList<Apply> applies = new ArrayList<>();

    /**
     * Field initializers run before the constructor body, so the false from the declaration below
     * is overwritten with true here; fillDatas therefore skips fetching until a first request has
     * completed.
     */
    public MyApplyFragment(){
        isFirstLoad = true;
    }

    /**
     * isFirstLoad is cleared by the first callback; isLoading is set for the whole time a request
     * is in flight.
     */
    boolean  isFirstLoad = false,isLoading=false;

    @Override
    protected int getResouceID() {
        return R.layout.layout_attendance_myapply;
    }

    @Override
    protected void initView(View parentView) {
        rlv_attendance_myapply_data =  (RefreshListView) parentView.findViewById(R.id.rlv_attendance_myapply_data);
        tv_attendance_myapply_nodata = (TextView) parentView.findViewById(R.id.tv_attendance_myapply_nodata);
    }

    @Override
    protected void getIntentInfo() {

    }



    @Override
    protected void setListener() {
        // Both pull actions close the indicator and do nothing while a request is running, so
        // thispage is not moved twice for one request.
        rlv_attendance_myapply_data.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
                                                             @Override
                                                             public void onRefresh(int actionTag) {
                                                                 switch (actionTag) {
                                                                     // pull down: reload from the first page
                                                                     case RefreshListView.ACTION_REFRESH:
                                                                         if (isLoading) {
                                                                             rlv_attendance_myapply_data.onRefreshComplete();
                                                                             break;
                                                                         }
                                                                         // Clearing before resetting to page 1 makes the
                                                                         // reloaded first page replace the rows instead of
                                                                         // being appended after them.
                                                                         applies.clear();
                                                                         thispage = 1;
                                                                         getAppyList();
                                                                         break;
                                                                     // pull up: load the next page
                                                                     case RefreshListView.ACTION_LOADMORE:
                                                                         if (isLoading) {
                                                                             rlv_attendance_myapply_data.onRefreshComplete();
                                                                             break;
                                                                         }
                                                                         // The page is advanced before the fetch; the
                                                                         // callback steps it back if nothing is added, so the
                                                                         // next pull asks for the same page again.
                                                                         thispage++;
                                                                         getAppyList();
                                                                         break;
                                                                 }
                                                             }
                                                         }
        );
        rlv_attendance_myapply_data.setOnItemClickListener(this);
    }

    /**
     * Runs when the view is built. Once a load has finished, cached rows are rebound without a new
     * request; before that nothing happens and loadData does the fetch.
     */
    @Override
    protected void fillDatas() {
        if (!isFirstLoad){
            if (applies.size() == 0){
                getAppyList();
            }else{
                adapter = new ApplyAdapter(getActivity(),0,applies);
                rlv_attendance_myapply_data.setAdapter(adapter);
            }
        }
    }

    private void getAppyList() {
        // A call made while a request is running is dropped, not queued.
        if(!isLoading) {
            isLoading=true;
            // Broadcasts status 1 now and status 0 when the callback runs.
            UpdateLoadingAnimation(1);
            Apply apply = new Apply();
            apply.getApplies(listtype, applytype, leavetype, applystatus, thispage, pagesize, starttime, endtime, departmentid, userid,
                    new EntityBase.RequestCallbackListener() {
                        @Override
                        public void callBack(Object obj) {
                            // The flags are reset before any branch, so every exit path, including
                            // a detached fragment, frees the guard.
                            isLoading = false;
                            isFirstLoad = false;
                            UpdateLoadingAnimation(0);
                            rlv_attendance_myapply_data.onRefreshComplete();
                            // With no activity the views are not updated; only the page advance is
                            // undone.
                            if (getActivity() == null) {
                                // The guard keeps thispage at 1 or more on failure.
                                if (thispage > 1) thispage--;
                                return;
                            }
                            Bundle result = (Bundle) obj;
                            if (result == null) {
                                Toast.makeText(getActivity(), "回调失败", Toast.LENGTH_LONG).show();
                                if (thispage > 1) thispage--;
                            } else {
                                // Bundle.getBoolean returns false when the key is missing, so such
                                // a result takes the error branch.
                                boolean isSuccess = result.getBoolean("issuccess");
                                if (isSuccess) {
                                    ArrayList<Apply> lastapplies = (ArrayList<Apply>) result.getSerializable("data");
                                     if(lastapplies == null){
                                         Toast.makeText(getActivity(), "数据异常", Toast.LENGTH_LONG).show();
                                         if (thispage > 1) thispage--;
                                     } else {
                                         // An empty first page replaces the list with the no-data
                                         // text. An empty later page shows a toast, keeps the rows
                                         // already loaded and steps the page back.
                                         if (lastapplies.size() == 0) {
                                             if (thispage == 1) {
                                                 rlv_attendance_myapply_data.setVisibility(View.GONE);
                                                 tv_attendance_myapply_nodata.setVisibility(View.VISIBLE);
                                                 tv_attendance_myapply_nodata.setText("暂无相关数据");

                                             } else {
                                                 Toast.makeText(getActivity(), "没有更多数据了", Toast.LENGTH_LONG).show();
                                                 thispage--;
                                             }
                                         } else {
                                             // New rows go after the old ones, and the adapter is
                                             // rebuilt over the whole list.
                                             applies.addAll(lastapplies);
                                             rlv_attendance_myapply_data.setVisibility(View.VISIBLE);
                                             tv_attendance_myapply_nodata.setVisibility(View.GONE);
                                             adapter = new ApplyAdapter(getActivity(), 0, applies);
                                             rlv_attendance_myapply_data.setAdapter(adapter);
                                             // Page 1 scrolls to the top; a later page scrolls to
                                             // its first new row, for example 20 old rows plus 20
                                             // new gives pos 20.
                                             if(thispage ==1){
                                                 rlv_attendance_myapply_data.setSelection(0);
                                             }else{
                                                 int pos = applies.size() - lastapplies.size();
                                                 rlv_attendance_myapply_data.setSelection(pos);
                                             }
                                         }

                                     }
                                } else {
                                    // A failed result is passed to the base class's
                                    // checkErrorCode, and the page advance is undone.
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
        // The item is read through the list's own adapter rather than from applies, so position is
        // read the way that adapter reads it.
        Adapter listAdapter = (Adapter)parent.getAdapter();
        Apply tempApply = (Apply) listAdapter.getItem(position);

        Intent intent;
        intent = new Intent(getActivity(),ApplyDetailActivtiy.class);
        // The detail screen receives only the application's pid under the key "applyid".
        intent.putExtra("applyid",tempApply.getPid());
        startActivity(intent);
    }


    /**
     * Sends the loading status as an app broadcast with this action string; it does nothing while
     * the fragment is detached.
     */
    private void UpdateLoadingAnimation(int status){
        if(getActivity() != null){
            Intent intent = new Intent();
            intent.putExtra("status", status);
            intent.setAction("AttendanceAppActivity_UpdateAnimationReceiver");
            getActivity().sendBroadcast(intent);
        }

    }


    /**
     * Puts a new application at the top. The list is made visible only when no adapter exists yet,
     * which covers the case where the empty text was showing.
     */
    public void addApply(Apply apply) {
        applies.add(0,apply);
        if(adapter ==null){
            rlv_attendance_myapply_data.setVisibility(View.VISIBLE);
            tv_attendance_myapply_nodata.setVisibility(View.GONE);
        }
        adapter = new ApplyAdapter(getActivity(),0,applies);
        rlv_attendance_myapply_data.setAdapter(adapter);
        rlv_attendance_myapply_data.setSelection(0);
    }

    public void updateApply(Apply apply) {
        // Searches from the end for the first row with a matching pid; with no match nothing
        // changes.
        for(int i = applies.size() -1 ;i>=0;i--){
            if(applies.get(i).getPid().equals(apply.getPid())){
                applies.get(i).setType(apply.getType());
                applies.get(i).setLeavetype(apply.getLeavetype());
                applies.get(i).setStarttime(apply.getStarttime());
                applies.get(i).setEndtime(apply.getEndtime());

                // The same index is updated in the adapter's list, which assumes it lines up with
                // applies.
                adapter.getList().get(i).setType(apply.getType());
                adapter.getList().get(i).setLeavetype(apply.getLeavetype());
                adapter.getList().get(i).setStarttime(apply.getStarttime());
                adapter.getList().get(i).setEndtime(apply.getEndtime());
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    public void deleteApply(Apply apply) {
        for(int i = applies.size() -1 ;i>=0;i--){
            if(applies.get(i).getPid().equals(apply.getPid())){
                applies.remove(i);
                // Removes the same index from the adapter's list as from applies, so the two must
                // stay aligned.
                adapter.getList().remove(i);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    public void loadData() {
        // Resets the static PullDataService.APPLYRESULTTIME_COUNT each time this tab loads.
        PullDataService.APPLYRESULTTIME_COUNT = 0;
        // Fetches before the first load or when nothing is loaded; otherwise the rows already held
        // are kept.
        if (isFirstLoad){
            getAppyList();
        } else {
            if(applies.size() == 0) getAppyList();
        }
    }
}
