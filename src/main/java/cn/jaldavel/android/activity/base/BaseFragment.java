/*
 * Base for fragments. onCreateView inflates the layout from getResouceID and runs the hooks
 * initView, getIntentInfo, setListener and fillDatas in that order before it returns the view.
 * Subclasses override only the hooks and the empty click and item handlers they need.
 * checkErrorCode maps server error codes to the same dialogs, screens and toasts as BaseActivity.
 * It shares the static PublicVariables.ISSHOWVERSION flag with it, so an update dialog from either
 * side blocks the other.
 */
package cn.jaldavel.android.activity.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import cn.jaldavel.android.activity.common.LoginActivity;
import cn.jaldavel.android.activity.me.SystemUpdatingActivity;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.PublicVariables;

/**
 * @Description 功能描述 : 所有继承fragment的类基类
 */
public abstract class BaseFragment extends Fragment implements AdapterView.OnItemClickListener,
        View.OnClickListener{

    protected abstract int getResouceID(); //获取布局ID

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        // Inflated with no parent, so the view comes back unattached for the fragment to add,
        // after the hooks have run on it.
        View view=inflater.inflate(getResouceID(),null);
        init(view);
        return view;
    }
    /**
     * The new view goes to initView because getView() still returns null until onCreateView has
     * returned.
     */
    private void init(View view) {
        initView(view);
        getIntentInfo();
        setListener();
        fillDatas();
    }

    protected void initView(View view) {
        //实例化UI组件
    }
    protected void  getIntentInfo(){
        //初始化数据
    }
    protected void setListener(){
        //设置点击事件
    }

    protected void fillDatas() {
        //填充UI数据
    }

    /**
     * Does nothing unless a subclass overrides it; onClick below is the same.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //设置ListView listener
    }

    @Override
    public void onClick(View v) {

    }
    /**
     * Uses the same dispatch as BaseActivity.checkErrorCode. It reads errorcode with default 0, so
     * a missing key reaches the generic toast branch. Intents are built from getActivity(), so the
     * fragment must be attached when this runs.
     */
    protected void checkErrorCode(Bundle bundle, final Context context) {
        if(bundle.getInt("errorcode",0)==10000){
            if(!PublicVariables.ISSHOWVERSION){
                final String message = bundle.getString("data");
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Consuming back keeps the update dialog open until its download button is
                // pressed.
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return keyCode==KeyEvent.KEYCODE_BACK;
                    }
                });
                builder.setTitle("提示")
                        .setMessage(message==null?"需要更新新版本~~":message)
                        .setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PublicVariables.ISSHOWVERSION=false;
                                //版本更新 外部下载
                                int currentType=GlobalUtil.getConnectedType(context);
                                // -1 only shows a no-network toast. 0 asks to confirm a download
                                // that uses mobile data. 1 downloads the fixed APK at once. Other
                                // values do nothing besides the dismiss below.
                                switch (currentType){
                                    case -1:
                                        Toast.makeText(context,"暂无网络，请稍后再试",Toast.LENGTH_LONG).show();
                                        break;
                                    case 0:
                                        new AlertDialog.Builder(context).setTitle("提示")
                                                .setMessage("非Wifi网络下载会耗费手机流量，确定要下载吗？")
                                                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        GlobalUtil.startDownloadAPKFile(context, "https://downloads.example/setup/app_android.apk","@Team","apk");
                                                    }
                                                })
                                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();
                                        break;
                                    case 1:
                                        GlobalUtil.startDownloadAPKFile(context,"https://downloads.example/setup/app_android.apk","@Team","apk");
                                        break;
                                }
                                dialog.dismiss();
                            }
                        })
                        .show();
                // Marked as shown, so later 10000 responses here or in any BaseActivity skip the
                // dialog until the flag is cleared.
                PublicVariables.ISSHOWVERSION=true;
            }
        }else if(bundle.getInt("errorcode",0)==30000){//系统更新接口
            Intent intent=new Intent(getActivity(),SystemUpdatingActivity.class);
            intent.putExtra("errordata",bundle.getString("data"));
            startActivity(intent);
        }else if(bundle.getInt("errorcode",0)==400){
            Toast.makeText(context,"登录认证失效，请重新登录。",Toast.LENGTH_LONG).show();
            Intent intent=new Intent(getActivity(),LoginActivity.class);
            startActivity(intent);
            // Finishes the host activity, not just the fragment, after opening login; the 40000
            // branch leaves it running.
            getActivity().finish();
        }else if(bundle.getInt("errorcode",0)==40000){
            Toast.makeText(context,bundle.getString("data"),Toast.LENGTH_LONG).show();
            Intent intent=new Intent(getActivity(),LoginActivity.class);
            startActivity(intent);
        } else{
            // Clears the shared flag so the update dialog can appear again, then shows the data
            // string.
            PublicVariables.ISSHOWVERSION=false;
            Toast.makeText(context,bundle.getString("data"),Toast.LENGTH_LONG).show();//提示错误信息
        }

    }
}
