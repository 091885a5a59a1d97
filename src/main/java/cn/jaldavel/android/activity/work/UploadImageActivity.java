/*
 * Previews an image chosen for upload, lets the user rotate it in 90-degree steps and choose
 * whether to send the original, and returns these choices to the caller. The file at path is
 * decoded once, downsampled, into bitmap; each rotation replaces bitmap with a rotated copy and
 * adds to degree. Save returns the unchanged path together with the issource flag and the
 * accumulated degree, so rotating and resizing are left to the caller.
 */
package cn.jaldavel.android.activity.work;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.PictureUtil;

import java.io.File;

/**
 * 上传图片详细画面
 */
public class UploadImageActivity extends BaseBackActivity {

	//返回
	private ImageView iv_upload_image_back;
	//图片
	private ImageView iv_upload_image;
	//是否原图
	private RelativeLayout rl_upload_image_source;
	//原图图标
	private ImageView iv_upload_image_source;
	//原图文言
	private TextView tv_upload_image_source;
	//保存按钮
	private TextView tv_upload_image_save;
	//图片向左
	private RelativeLayout rl_upload_image_left;
	//图片向右
	private RelativeLayout rl_upload_image_right;
	
	//是否原图
	boolean isSource = false;
	//图片路径
	private String path = "";
		
	//位图
	Bitmap bitmap;
	
	//位图矩阵
	Matrix matrix;
	
	//是否是图片
	boolean ispicture = false;
	
	//角度
	int degree = 0;
	
	@Override
	protected int getContentViewID() {
		return R.layout.activity_upload_image;
	}

	@Override
	protected void initView() {
		iv_upload_image_back = (ImageView)findViewById(R.id.iv_upload_image_back);
		iv_upload_image = (ImageView)findViewById(R.id.iv_upload_image);
		rl_upload_image_source = (RelativeLayout)findViewById(R.id.rl_upload_image_source);
		iv_upload_image_source = (ImageView)findViewById(R.id.iv_upload_image_source);
		tv_upload_image_source = (TextView)findViewById(R.id.tv_upload_image_source);
		tv_upload_image_save = (TextView)findViewById(R.id.tv_upload_image_save);
		rl_upload_image_left = (RelativeLayout)findViewById(R.id.rl_upload_image_left);
		rl_upload_image_right = (RelativeLayout)findViewById(R.id.rl_upload_image_right);
	}

	@Override
	protected void getIntentInfo() {
		Intent parent = getIntent();
		path = parent.getStringExtra("path");
		// When ispicture is true, the rotation buttons are hidden in fillDatas.
		ispicture = parent.getBooleanExtra("ispicture", false);
	}

	@Override
	protected void setListener() {
		iv_upload_image_back.setOnClickListener(this);
		rl_upload_image_source.setOnClickListener(this);
		tv_upload_image_save.setOnClickListener(this);
		rl_upload_image_left.setOnClickListener(this);
		rl_upload_image_right.setOnClickListener(this);
	}

	@Override
	protected void fillDatas() {
		if(ispicture){
			//隐藏图片旋转按钮
			rl_upload_image_left.setVisibility(View.INVISIBLE);
			rl_upload_image_right.setVisibility(View.INVISIBLE);
		}
		//加载图片，对其进行缩放处理
		BitmapFactory.Options option = new BitmapFactory.Options();
		// The sample size from PictureUtil shrinks the decoded bitmap to limit memory use; for
		// example, a sample size of 2 decodes at half width and half height.
		option.inSampleSize = PictureUtil.getImageScale(path);
		bitmap = BitmapFactory.decodeFile(path, option);
		iv_upload_image.setImageBitmap(bitmap);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_upload_image_back:
			finish();
			break;
		case R.id.rl_upload_image_source:
			//原图
			File file = new File(path);
			if(isSource){
				isSource = false;
				tv_upload_image_source.setText("原图");
				iv_upload_image_source.setBackgroundResource(R.drawable.new_single_unchecked);
			}else{
				isSource = true;
				tv_upload_image_source.setText("原图" + "(" + GlobalUtil.getFileSizeStr(file.length()) + ")");
				iv_upload_image_source.setBackgroundResource(R.drawable.new_single_checked);
			}
			break;
		case R.id.rl_upload_image_left:
			//向左旋转
			matrix = new Matrix();
			matrix.postScale(1f, 1f);
			matrix.postRotate(-90f);
			// A new bitmap is created from the current one turned 90 degrees left, so repeated
			// taps add up; degree keeps a running total without wrapping, so two left turns give
			// -180 and four give -360.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			degree = degree - 90;
			iv_upload_image.setImageBitmap(bitmap);
			break;
		case R.id.rl_upload_image_right:
			//向右旋转
			matrix = new Matrix();
			matrix.postScale(1f, 1f);
			matrix.postRotate(90f);
			// Same as the left turn with the angle reversed; one right and one left turn bring
			// degree back to 0.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			degree = degree + 90;
			iv_upload_image.setImageBitmap(bitmap);
			break;
		case R.id.tv_upload_image_save:
			//保存
			Intent intent = new Intent();
			intent.putExtra("path", path);
			intent.putExtra("issource", isSource);
			intent.putExtra("degree", degree);
			// Returns result code 1 with the original path, the original-size choice and the total
			// rotation in degrees; the preview bitmap itself is not saved.
			setResult(1, intent);
			finish();
			break;
		default:
			break;
		}
	}

}
