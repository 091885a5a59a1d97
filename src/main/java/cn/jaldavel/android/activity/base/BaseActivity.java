/*
 * Base screen for the app's activities. onCreate keeps the saved state, sets the layout from
 * getContentViewID, then runs the hooks initView, getIntentInfo, setListener and fillDatas in that
 * order, so a subclass fills in only the hooks it needs. It also keeps one reusable progress
 * dialog, uses the back key for a press-twice gesture and calls a version check on every resume.
 * Server error bundles go through checkErrorCode, which shares the static
 * PublicVariables.ISSHOWVERSION flag with BaseFragment.
 */
package cn.jaldavel.android.activity.base;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import cn.jaldavel.android.activity.common.LoginActivity;
import cn.jaldavel.android.activity.me.SystemUpdatingActivity;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.PublicVariables;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * @Description 功能描述 : 所有Activity必须继承的activity
 */
public abstract class BaseActivity extends ActivityGroup implements View.OnClickListener{
    //是否动画换进Intent
    public  boolean jumpAnim=true;
    protected Bundle savedInstanceState;//存储bundle信息
    protected int screenHeight;//屏幕高度
    protected int screenWidth;//屏幕宽度
    protected ProgressDialog progressDialog;
    /**
     * Set true when the dialog is first created and false when dismissProgressDialog closes it;
     * the reshow branch of showProgressDialog leaves it as it is.
     */
    protected boolean isProgressShowing=false;
    protected DisplayImageOptions options;
    public ImageLoader imageLoader;

    protected static final int SUCCESSED = 1;//请求数据成功
    /**
     * Also the default for a missing errorcode in checkErrorCode, so a bundle without that key
     * falls to the generic toast branch.
     */
    protected static final int FAILED = 0;//请求数据失败

    /**
     * 获取UI布局类：R.java 类
     * @return
     * type:int
     */
    protected abstract int getContentViewID(); //获取布局ID


    protected void initView() {
        // 实例化UI组件
    }
    protected void getIntentInfo() {//初始化数据
        //父类方法为空
    }
    protected void setListener() {
          /*实现View.OnClickListener接口，重写onClick方法
          如果一个view不需要多次点击，就直接setOnClickListener(this)
          如果一个view需要多次点击，则setOnClickListener(listener)
          如果一个Activity实现了View.OnClickListener接口，那么要在onCreate中设置 v.setOnClickListener(this);
         */

    }
    protected void fillDatas() {
        //填充UI数据
    }

    @Override
    public void onClick(View v) {

    }
    protected LayoutInflater inflater;

    /**
     * The screen size is read first so every hook can use screenWidth and screenHeight. The hooks
     * run in a fixed order, so fillDatas can rely on views from initView and data from
     * getIntentInfo.
     */
    private void init() {
        WindowManager wm = getWindowManager();
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();
        initView();
        getIntentInfo();
        setListener();
        fillDatas();
    }

    //双击退出程序
    private long mExitTime;
    /**
     * Back is always consumed. Example: a press at time t shows the toast and sets mExitTime to t.
     * A press at t+1500 gives 1500 ≤ 2000 and goes to the home screen instead of finishing. A
     * press at t+2500 only shows the toast again. mExitTime starts at 0, so the first press always
     * shows the toast. Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag=false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((System.currentTimeMillis() - mExitTime) > 2000){
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();

            } else {
                //返回桌面方式退出程序
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);// 转到任务栈的顶部，各个Activity之间切换,节省资源的消耗
                home.addCategory(Intent.CATEGORY_HOME);
                startActivity(home);
            }
            flag=true;
        } else {
            flag= super.onKeyDown(keyCode, event);
        }
        return flag;
    }
    /**
     * Closes the dialog only if it exists and is showing, and keeps the object so
     * showProgressDialog can reuse it. Any exception is printed and swallowed, so callers never
     * see it.
     */
    public void dismissProgressDialog() {
        if(progressDialog!=null){
            try{
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                    isProgressShowing=false;
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }
    /**
     * The layout has to be set before init so initView can look up its views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.savedInstanceState=savedInstanceState;
        super.onCreate(savedInstanceState);
        setContentView(getContentViewID());

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not only at creation, and passes this activity.
        GlobalUtil.initCheckVersion(this,true);
    }
    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Only the first call builds the dialog with title and message. Later calls reshow the same
     * dialog, so a new title and message are ignored. Back can cancel it; a touch outside cannot.
     */
    public void showProgressDialog(String title, String message) {
        try {
            if(progressDialog==null){
                progressDialog = ProgressDialog.show(this, title, message);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                isProgressShowing=true;
            }else if(progressDialog.isShowing()==false){
                progressDialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //异常情况统一处理
    protected void checkErrorCode(Bundle data,final Context context){
        // Each branch reads errorcode again with FAILED as the default. For 10000 the download
        // dialog is guarded by the static ISSHOWVERSION flag. Repeated responses therefore add no
        // further dialogs until the flag is cleared, here or in BaseFragment.
        if(data.getInt("errorcode",FAILED)==10000){
            if(!PublicVariables.ISSHOWVERSION){
                final String message = data.getString("data");
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Returning true for the back key consumes it, so the update dialog cannot be
                // closed with back.
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return keyCode==KeyEvent.KEYCODE_BACK;
                    }
                });
                builder.setTitle("提示")
                        .setMessage(message==null?"需要更新新版本~~":message)
                        .setPositiveButton("立即下载",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PublicVariables.ISSHOWVERSION=false;
                                //版本更新 外部下载
                                int currentType=GlobalUtil.getConnectedType(context);
                                // Branches on what GlobalUtil.getConnectedType returns. -1 only
                                // shows a no-network toast. 0 asks to confirm a download that uses
                                // mobile data. 1 starts the download of the fixed APK address at
                                // once. Any other value does nothing before the dismiss below.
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
                                                        GlobalUtil.startDownloadAPKFile(context,"https://downloads.example/setup/app_android.apk","@Team","apk");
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
                PublicVariables.ISSHOWVERSION=true;
            }
        }else if(data.getInt("errorcode",FAILED)==30000){//系统更新接口
            // Opens SystemUpdatingActivity and passes the bundle's data string under the errordata
            // extra.
            Intent intent=new Intent(BaseActivity.this,SystemUpdatingActivity.class);
            intent.putExtra("errordata",data.getString("data"));
            startActivity(intent);
        }else if(data.getInt("errorcode",FAILED)==400){
            Toast.makeText(context,"登录认证失效，请重新登录。",Toast.LENGTH_LONG).show();
            Intent intent=new Intent(BaseActivity.this,LoginActivity.class);
            startActivity(intent);
            // For 400 this activity is finished after login is launched. The 40000 branch below
            // shows the server's message and leaves this activity in place.
            finish();
        }else if(data.getInt("errorcode",FAILED)==40000){
            Toast.makeText(context,data.getString("data"),Toast.LENGTH_LONG).show();
            Intent intent=new Intent(BaseActivity.this,LoginActivity.class);
            startActivity(intent);
        }else{
            // Any other code clears ISSHOWVERSION, so the update dialog can show again, and then
            // shows the data string as a toast.
            PublicVariables.ISSHOWVERSION=false;
            Toast.makeText(context,data.getString("data"),Toast.LENGTH_LONG).show();//提示错误信息
        }
    }

    @Override
    protected void onDestroy() {
        if(progressDialog!=null)
            progressDialog.dismiss();
        super.onDestroy();
    }




}
