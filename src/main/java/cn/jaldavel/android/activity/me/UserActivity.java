/*
 * Lets the user view and change their avatar and open the detail, email and account settings
 * screens. Tapping the avatar opens a popup offering the camera or a local pick. Each choice hands
 * a URI to LogoSelectUtil.doCrop in onActivityResult. A request-code-2 result carrying a bitmap is
 * saved as a PNG, shown at once and uploaded. On success a broadcast is sent and the image cache
 * entry for the user id is replaced. The camera URI is kept in onSaveInstanceState and read back
 * in getIntentInfo.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.view.AsyncImageView;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.LogoSelectUtil;
import cn.jaldavel.android.util.PathUtil;
import cn.jaldavel.android.widget.LogoSelectPop;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 用户信息
 */
public class UserActivity extends BaseBackActivity {

	private LinearLayout ll_me_user_logo;
	private AsyncImageView aiv_me_user_logo;
	/**
	 * Absolute path of the last cropped PNG written by onActivityResult; startUpload refuses to
	 * run while it is null or empty.
	 */
	private String imgPath;
	private ImageView iv_me_user_back;
	private RelativeLayout rl_me_user_detail;
	private RelativeLayout rl_me_user_email;
	private RelativeLayout rl_me_user_account;
	// 拍摄或选取的照片地址
	private Uri mImageCaptureUri;
	/**
	 * Not kept in the saved bundle, so onActivityResult creates a new instance whenever it is
	 * still null when a result arrives.
	 */
	private LogoSelectUtil logoUtil;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_me_user;
	}

	@Override
	protected void initView() {
		ll_me_user_logo = (LinearLayout) findViewById(R.id.ll_me_user_logo);
		aiv_me_user_logo = (AsyncImageView) findViewById(R.id.aiv_me_user_logo);
		iv_me_user_back = (ImageView) findViewById(R.id.iv_me_user_back);
		rl_me_user_detail = (RelativeLayout) findViewById(R.id.rl_me_user_detail);
		rl_me_user_email = (RelativeLayout) findViewById(R.id.rl_me_user_email);
		rl_me_user_account = (RelativeLayout) findViewById(R.id.rl_me_user_account);
	}

	@Override
	protected void getIntentInfo() {
		// The camera URI is restored only when the "issave" flag written by onSaveInstanceState is
		// present; otherwise mImageCaptureUri stays null.
		if (savedInstanceState != null) {
			boolean issave = savedInstanceState.getBoolean("issave", false);
			if (issave) {
				mImageCaptureUri = savedInstanceState
						.getParcelable("mImageCaptureUri");
			}
		}
	}

	@Override
	protected void setListener() {
		ll_me_user_logo.setOnClickListener(this);
		iv_me_user_back.setOnClickListener(this);
		rl_me_user_detail.setOnClickListener(this);
		rl_me_user_email.setOnClickListener(this);
		rl_me_user_account.setOnClickListener(this);
	}

	@Override
	protected void fillDatas() {
		// The email row is hidden only when getEmailisuse returns exactly 0; any other value shows
		// it.
		if (User.getInstance().getEmailisuse() == 0) {
			rl_me_user_email.setVisibility(View.GONE);
		} else {
			rl_me_user_email.setVisibility(View.VISIBLE);
		}
		// The user id is both the query parameter and the second argument; the same call is
		// repeated after a successful upload to refresh the picture.
		aiv_me_user_logo
				.asyncLoadBitmapFromUrl(
						"https://res.example/thumbnail.aspx?t=ulogo&id="
								+ User.getInstance().getId().toString(), User
								.getInstance().getId().toString(), true);
	}

	@Override
	public void onClick(View view) {
		// Only the three settings rows set an intent; back and avatar handle themselves and leave
		// it null, so nothing is started for them.
		Intent intent = null;
		switch (view.getId()) {
		case R.id.iv_me_user_back:
			finish();
			break;
		case R.id.ll_me_user_logo:
			selectLogoImg();
			break;
		case R.id.rl_me_user_detail:
			intent = new Intent(UserActivity.this, DetailSetActivity.class);
			break;
		case R.id.rl_me_user_email:
			intent = new Intent(UserActivity.this, MailSetActivity.class);
			break;
		case R.id.rl_me_user_account:
			intent = new Intent(UserActivity.this, AccountActivity.class);
			break;
		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * 选择logo图片，弹出拍照或本地选取的对话框
	 */
	protected void selectLogoImg() {
		logoUtil = new LogoSelectUtil(this);
		new LogoSelectPop(this, new LogoSelectPop.onLogoPopSelectedListener() {
			@Override
			public void onCameraSelected() {
				// The returned URI is stored so the later code-0 result can crop it; the gallery
				// branch stores nothing here because its URI arrives in the result intent under
				// code 1.
				mImageCaptureUri = logoUtil.pickFromCamera(PathUtil
						.getSDImagePath());
			}

			@Override
			public void onLocalSelected() {
				logoUtil.pickFromFile();
			}
		}).showBottomPop(findViewById(R.id.ll_me_user));

	}

	/**
	 * 上传头像
	 */
	private void startUpload() {
		if (imgPath == null || imgPath.equals("")) {
			Toast.makeText(this, getString(R.string.logoset_error),
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Dismissed first thing in the callback, whatever the outcome.
		progressDialog = ProgressDialog.show(this, "",
				getString(R.string.holdon));
		new User(UserActivity.this).uploadLogo(imgPath,
				new EntityBase.RequestCallbackListener() {
					@Override
					public void callBack(Object data) {
						progressDialog.dismiss();
						Bundle donedata = (Bundle) data;
						// A null bundle shows a failure toast; a bundle whose "issuccess" is false
						// goes to checkErrorCode instead.
						if (donedata == null) {
							Toast.makeText(UserActivity.this, "回调失败",
									Toast.LENGTH_LONG).show();
						} else if (donedata.getBoolean("issuccess")) {
							Intent intent = new Intent();
							intent.setAction("MeActivity_UpdateNameBroadcast");
							sendBroadcast(intent);
							// The old entry keyed by the user id is removed and the new local file
							// is registered under the same id before the reload below.
							new AsyncImageView(UserActivity.this)
									.delImage(User.getInstance().getId());
							new AsyncImageView(UserActivity.this).updateImage(
									User.getInstance().getId(), imgPath);
							aiv_me_user_logo
									.asyncLoadBitmapFromUrl(
											"https://res.example/thumbnail.aspx?t=ulogo&id="
													+ User.getInstance()
															.getId().toString(), User
													.getInstance().getId()
													.toString(), true);
							Toast.makeText(UserActivity.this,
									getString(R.string.operatesuccess),
									Toast.LENGTH_SHORT).show();
						} else {
							checkErrorCode(donedata, UserActivity.this);
						}
					}
				});

	}

	/**
	 * 所有回调处理动作在此处开始，照片从拍摄或选取，到裁剪，再到得到路径
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 0：拍照，1：本地选取，2：裁剪
		if (requestCode == 0
				&& resultCode == RESULT_OK) {
			if (logoUtil == null) {
				logoUtil = new LogoSelectUtil(this);
			}
			logoUtil.doCrop(mImageCaptureUri);
		}
		if (requestCode == 1
				&& resultCode == RESULT_OK) {
			// The picked content URI replaces any earlier camera URI before cropping.
			mImageCaptureUri = data.getData();
			if (logoUtil == null) {
				logoUtil = new LogoSelectUtil(this);
			}
			logoUtil.doCrop(mImageCaptureUri);
		}
		// Codes 0 and 1 only start cropping, so photo stays null and the method returns; a code-2
		// result without extras or without a "data" bitmap also returns silently.
		Bitmap photo = null;
		if (requestCode == 2 && data != null) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				photo = extras.getParcelable("data");
			}
		}
		if (photo == null) {
			return;
		}
		try {
			// The timestamp gives each crop a new file, e.g. avatar_1700000000000.png.
			File file = new File(PathUtil.getSDImagePath(), "avatar_"
					+ System.currentTimeMillis() + ".png");
			FileOutputStream fos = new FileOutputStream(file);
			// PNG is lossless, so the quality value 80 is ignored by Bitmap.compress.
			photo.compress(Bitmap.CompressFormat.PNG, 80, fos);
			fos.close();
			imgPath = file.getAbsolutePath();
			// 如果有路径，等待上传，bitmap可以直接显示
			Bitmap bm = BitmapFactory.decodeFile(imgPath);
			// The preview is decoded back from the saved file, so it shows exactly what will be
			// uploaded.
			aiv_me_user_logo.setImageBitmap(bm);
			// Upload starts straight after the preview, with no confirmation step.
			startUpload();
		} catch (Exception e) {
			// Any failure while writing or decoding shows the same error toast used for a missing
			// path.
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.logoset_error),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 存储当前状态，主要用在摄像头捕获过程中保存数据的临时数据
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("mImageCaptureUri", mImageCaptureUri);
		// The flag is always true here; getIntentInfo restores the URI only when it sees it.
		outState.putBoolean("issave", true);
		super.onSaveInstanceState(outState);
	}
}
