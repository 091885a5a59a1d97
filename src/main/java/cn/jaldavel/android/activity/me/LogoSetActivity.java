/*
 * Lets the user pick a new avatar from the camera or local files, crop it, preview it and upload
 * it as their logo. selectLogoImg opens a popup whose choice starts an external pick, and
 * onActivityResult passes the returned image to cropping. The cropped bitmap is written to a PNG
 * on the SD image path, and that path is stored in imgPath. startUpload sends that file and only
 * works once imgPath is set. The capture URI is saved and restored across activity recreation so a
 * camera result can still be cropped.
 */
package cn.jaldavel.android.activity.me;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.view.AsyncImageView;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.util.LogoSelectUtil;
import cn.jaldavel.android.util.PathUtil;
import cn.jaldavel.android.widget.LogoSelectPop;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 项目名称：androidatt 
 * 描述：员工头像上传
 */

public class LogoSetActivity extends BaseBackActivity {
	/** UI控件 */
	private ImageView iv_more_logoset_back;
	private TextView tv_save;
	private RelativeLayout rl_logoset;
	private AsyncImageView iv_logo;
	/**
	 * Set by the camera choice or taken from the picked file's intent, then handed to doCrop; it
	 * is also kept in the saved-instance bundle.
	 */
	private Uri mImageCaptureUri;
	private LogoSelectUtil logoUtil;
	
	/** 上传的头像 */		
	private String imgPath;
	
	@Override
	protected int getContentViewID() {
		return R.layout.activity_more_logoset;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.i("onCreate");
		// The "issave" flag is written only by onSaveInstanceState, so the URI is restored only
		// when this activity saved it itself.
		if(savedInstanceState != null){       
            boolean issave = savedInstanceState.getBoolean("issave", false);
            if(issave){
            	mImageCaptureUri = savedInstanceState.getParcelable("mImageCaptureUri");
            }
        }
	}
	
	/**
	 * 设置监听器
	 */
	@Override
	protected void setListener() {
		// The back arrow is routed to this activity's onClick(View), which finishes the screen.
		iv_more_logoset_back.setOnClickListener(this);
		
		tv_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startUpload();
			}
		});
		
		rl_logoset.setOnClickListener(new View.OnClickListener(){
			public void onClick(View paramView){
				selectLogoImg();
			}
		});
		
		super.setListener();
	}

	/** 
	 * 初始化控件. 
	 */
	@Override
	protected void initView() {		
		iv_more_logoset_back = (ImageView) findViewById(R.id.iv_more_logoset_back);
		tv_save = (TextView) findViewById(R.id.tv_logoset_save);
		rl_logoset = (RelativeLayout) findViewById(R.id.rl_logoset);
		iv_logo = (AsyncImageView) findViewById(R.id.iv_logoset);
		// Shows the current server avatar for the logged-in user, keyed by their id.
		iv_logo.asyncLoadBitmapFromUrl("https://images.corpapp.example/thumbnail.aspx?t=ulogo&id="+User.getInstance().getId().toString(),User.getInstance().getId().toString(),true);
	
		super.initView();
	}
	
	/**
	 * 发生点击事件
	 */
	public void onClick(View view) {		
		switch (view.getId()) {
			case R.id.iv_more_logoset_back:
				this.finish();
				break;
		}
	}
	
	/**
	 * 头像选择事件
	 */
	protected void selectLogoImg() {
		// A fresh helper is made on each popup open; onActivityResult rebuilds it if the field is
		// null after recreation.
		this.logoUtil = new LogoSelectUtil(this);
		final LogoSelectPop pop=new LogoSelectPop(this,new LogoSelectPop.onLogoPopSelectedListener(){
			public void onCameraSelected(){
				// Only the camera path stores a URI here; for a local pick the URI comes from the
				// result intent instead.
				mImageCaptureUri= logoUtil.pickFromCamera(PathUtil.getSDImagePath());
			}
			public void onLocalSelected(){
				logoUtil.pickFromFile();
			}
		});
		pop.showBottomPop(findViewById(R.id.ll_logoset));
	}
	
	/**
	 * 开始上传头像
	 */
	private void startUpload() {
		// imgPath is set only at the end of a successful crop in onActivityResult, so saving
		// before cropping shows the logoset_error toast.
		if(imgPath != null && !imgPath.equals("")){
			this.progressDialog = ProgressDialog.show(this, "", this.getString(R.string.holdon), true, true);
			User user = new User(this);
			user.uploadLogo(imgPath, new EntityBase.RequestCallbackListener() {
				@Override
				public void callBack(Object obj) {
					// The dialog is dismissed first so that it closes on every outcome, including
					// a null bundle.
					progressDialog.dismiss();
					Bundle bundle = (Bundle) obj;
					if (bundle == null) {
						Toast.makeText(LogoSetActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					} else {
						boolean issuccess = bundle.getBoolean("issuccess");
						if (issuccess) {
							new AsyncImageView(LogoSetActivity.this).delImage(User.getInstance().getId());
							new AsyncImageView(LogoSetActivity.this).updateImage(User.getInstance().getId(),imgPath);
							Toast.makeText(LogoSetActivity.this, LogoSetActivity.this.getString(R.string.operatesuccess), Toast.LENGTH_SHORT).show();
							LogoSetActivity.this.finish();
						} else {
							checkErrorCode(bundle, LogoSetActivity.this);
						}
					}
				}
			});
		}else{
			Toast.makeText(this, this.getString(R.string.logoset_error), Toast.LENGTH_SHORT).show();
		}
		
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		Bitmap photo = null;
		//拍照
		LogUtil.i("requestCode=" + requestCode);
		LogUtil.i("resultCode=" + resultCode);
		// Result 0 crops the URI stored when the camera was chosen; the returned intent is not
		// read.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			if(this.logoUtil == null){
				LogUtil.i("this.logoUtil == null");
				this.logoUtil = new LogoSelectUtil(this);
			}else{
				LogUtil.i("this.logoUtil not null");
			}
			if(mImageCaptureUri == null){
				LogUtil.i("mImageCaptureUri= null");
			}else{
				LogUtil.i("mImageCaptureUri not null");
			}
			this.logoUtil.doCrop(mImageCaptureUri);
		}
		//选择图片据本地
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// For result 1 the image URI comes from the returned intent.
			mImageCaptureUri = data.getData();
			if(this.logoUtil == null){
				this.logoUtil = new LogoSelectUtil(this);
			}
			this.logoUtil.doCrop(mImageCaptureUri);
		}
		//裁剪完成后
		if (requestCode == 2 && data != null) {
			Bundle extras = data.getExtras();  
			if (extras != null) {  
				photo = extras.getParcelable("data");  
			}
		}
		//保存图片到指定位置并赋值给变量，显示在界面上
		if (photo == null) {
			return;
		}
		try {
			 // The timestamp gives each crop its own file, e.g. avatar_<millis>.png, so an earlier
			 // avatar file is not overwritten.
			 File f_newfile = new File(PathUtil.getSDImagePath(), "avatar_" + System.currentTimeMillis() + ".png");
             FileOutputStream fOut_newfile = new FileOutputStream(f_newfile);
             try {
                 photo.compress(Bitmap.CompressFormat.PNG, 80, fOut_newfile);
             } finally {
                 fOut_newfile.close();
             }
             // imgPath is assigned only after the stream is closed, so the path that gets uploaded
             // points to a fully written file.
             imgPath = f_newfile.getAbsolutePath();
             // The preview is decoded back from the saved file, so it shows the same image that
             // will be uploaded.
             Bitmap bmp = BitmapFactory.decodeFile(imgPath);
             iv_logo.setImageBitmap(bmp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("mImageCaptureUri", mImageCaptureUri);
		outState.putBoolean("issave",true);
		super.onSaveInstanceState(outState);
		LogUtil.i("onSaveInstanceState");
	}
}
