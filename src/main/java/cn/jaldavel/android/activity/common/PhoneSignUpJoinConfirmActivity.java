/*
 * Shows the last step of phone sign-up, where the user confirms creating a new enterprise, joining
 * an existing one, or cancelling a pending application. The intent extras read in getIntentInfo
 * drive fillDatas, which picks the description, the button label and the isSignIn and isBack flags
 * that onClick and joinEnterprise read later. The confirm button either cancels a pending
 * application or sends a join request. When isSignIn is set, a successful join starts a chain:
 * refresh the user, fetch colleagues, fetch enterprise detail, and finally open MainActivity, with
 * each step started only from the previous step's success callback. Failures in those three
 * follow-up requests report through checkErrorCode and close the screen, while a failed join or
 * cancel leaves it open.
 */
package cn.jaldavel.android.activity.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.Enterprise;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.GlobalUtil;

import java.util.UUID;

public class PhoneSignUpJoinConfirmActivity extends BaseBackActivity {

	private ImageButton ib_phonesignup_confirm_back;
	private TextView tv_phonesignup_confirm_notjoin, tv_phonesignup_confirm_des, tv_phonesignup_confirm_teamname;
	private Button btn_phonesignup_confirm_sure;

	/**
	 * An id that GlobalUtil.isUUIDNull treats as null means the user is creating a new enterprise
	 * named teamname rather than joining an existing one.
	 */
	private UUID teamid = null;
	private String teamname = "";
	private boolean iscancel = false, isapplying = false, isinvite = false; // 是否可取消、是否已申请、是否为邀请
	/**
	 * Set by fillDatas for the create case, the invite case and the non-cancellable join; on a
	 * successful join it makes joinEnterprise sign the user straight in instead of showing the
	 * wait-for-approval dialog.
	 */
	private boolean isSignIn = false; 	// 加入后是否直接刷新用户信息并进入主页

	/**
	 * Read only by the back button: when false, back just closes this screen without reopening
	 * PhoneSignUpJoinActivity.
	 */
	private boolean isBack = true; // 是否返回重新查询

	@Override
	protected int getContentViewID() {
		return R.layout.activity_phonesignup_join_confirm;
	}

	@Override
	protected void initView() {
		ib_phonesignup_confirm_back = (ImageButton)findViewById(R.id.ib_phonesignup_confirm_back);
		tv_phonesignup_confirm_notjoin = (TextView)findViewById(R.id.tv_phonesignup_confirm_notjoin);
		tv_phonesignup_confirm_des = (TextView)findViewById(R.id.tv_phonesignup_confirm_des);
		tv_phonesignup_confirm_teamname = (TextView)findViewById(R.id.tv_phonesignup_confirm_teamname);
		btn_phonesignup_confirm_sure = (Button)findViewById(R.id.btn_phonesignup_confirm_sure);
	}

	@Override
	protected void getIntentInfo() {
		// Missing extras fall back as follows: iscancel to true, isapplying and isinvite to false,
		// and teamid and teamname to null, which replaces the field's initial empty string.
		Intent intent = getIntent();
		// 企业id
		teamid = (UUID)intent.getSerializableExtra("teamid");
		// 企业名称
		teamname = intent.getStringExtra("teamname");
		// 是否可取消
		iscancel = intent.getBooleanExtra("iscancel", true);
		// 是否已申请
		isapplying = intent.getBooleanExtra("isapplying", false);
		// 是否为邀请
		isinvite = intent.getBooleanExtra("isinvite", false);
	}

	@Override
	protected void setListener() {
		ib_phonesignup_confirm_back.setOnClickListener(this);
		tv_phonesignup_confirm_notjoin.setOnClickListener(this);
		btn_phonesignup_confirm_sure.setOnClickListener(this);
	}

	/**
	 * Expects getIntentInfo to have filled the fields. Example: teamid set, isapplying false,
	 * iscancel true and isinvite false give the "you will join" text and a "sure" button, with
	 * isSignIn false and isBack true, so confirming sends a plain application and back returns to
	 * the search screen.
	 */
	@Override
	protected void fillDatas() {
		tv_phonesignup_confirm_teamname.setText(teamname);
		// 若企业id不存在
		if (GlobalUtil.isUUIDNull(teamid)) {
			isSignIn = true;
			// Creating a new enterprise always signs the user in afterwards, and back returns to
			// the search screen.
			tv_phonesignup_confirm_des.setText(getResources().getString(R.string.phonesignup_confirm_create));
			isBack = true;
		} else {
			tv_phonesignup_confirm_des.setText(getResources().getString(R.string.phonesignup_confirm_apply));

			// Already applied: back only closes the screen, and the button either offers
			// cancellation or is hidden.
			if (isapplying) {
				isBack = false;
				if (iscancel) {
					tv_phonesignup_confirm_des.setText("您已申请加入以下企业，请耐心等待企业成员审核，如您选择错误，可以取消申请后再重新查询申请。");
					btn_phonesignup_confirm_sure.setText(getResources().getString(R.string.cancelapply));
				} else {
					tv_phonesignup_confirm_des.setText("您已申请加入以下企业，请耐心等待企业成员审核。");
					btn_phonesignup_confirm_sure.setVisibility(View.GONE);
				}
			} else {
				// Only the invite case makes the "not join" link visible, and that link leads back
				// to the join search.
				if (iscancel) {
					if (isinvite) {
						tv_phonesignup_confirm_des.setText("您的朋友邀请您加入以下企业空间，请确认是否加入。");
						btn_phonesignup_confirm_sure.setText(getResources().getString(R.string.startjoin));
						isSignIn = true;
						tv_phonesignup_confirm_notjoin.setVisibility(View.VISIBLE);
					} else {
						tv_phonesignup_confirm_des.setText("您将加入以下企业，如您选择错误，可以返回重新查询申请。");
						btn_phonesignup_confirm_sure.setText(getResources().getString(R.string.sure));
					}

					isBack = true;
				} else {
					// Non-cancellable join: confirming signs the user in directly, and back only
					// closes the screen.
					tv_phonesignup_confirm_des.setText("您将加入以下企业，如您不希望加入，请使用个人邮箱注册。");
					btn_phonesignup_confirm_sure.setText(getResources().getString(R.string.startjoin));
					isSignIn = true;
					isBack = false;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.ib_phonesignup_confirm_back:
			// In the create case the typed name travels back with the new search screen; in the
			// join cases a search screen opens with no extras.
			if (isBack) {
				 Intent intent = new Intent(PhoneSignUpJoinConfirmActivity.this, PhoneSignUpJoinActivity.class);
				 // 若企业id不存在
				 if (GlobalUtil.isUUIDNull(teamid)) {
					 intent.putExtra("teamname", teamname);
				 }
				 startActivity(intent);
			}
			finish();
			break;

		// 使用个人邮箱注册
		case R.id.tv_phonesignup_confirm_notjoin:
			Intent intent = new Intent(PhoneSignUpJoinConfirmActivity.this, PhoneSignUpJoinActivity.class);
			startActivity(intent);
			finish();
			break;

		// 确定
		case R.id.btn_phonesignup_confirm_sure:
			// When an application is pending and cannot be cancelled, fillDatas has hidden the
			// button, so this branch does nothing.
			if (isapplying) {
				if (iscancel) {
					Cancel();
				}
			} else {
				joinEnterprise();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 取消申请加入企业
	 */
	private void Cancel() {
		// The button stays disabled until the callback runs, so a second tap cannot send a
		// duplicate cancel.
		progressDialog = ProgressDialog.show(this, "", "正在取消申请，请稍候...", true, true);

		User user = User.getInstance();

		// 设置当前按钮不可用
		btn_phonesignup_confirm_sure.setEnabled(false);

		user.cancelJoinEnterprise(new EntityBase.RequestCallbackListener() {

			// 异步回调
			@Override
			public void callBack(Object obj) {

				// 设置当前按钮可用
				btn_phonesignup_confirm_sure.setEnabled(true);

				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				Bundle bundle = (Bundle) obj;

				if (bundle == null) {
					Toast.makeText(PhoneSignUpJoinConfirmActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					return;
				}

				// On success the shared User singleton drops its enterprise id and name, and the
				// join search reopens so the user can apply again.
				if (bundle.getBoolean("issuccess")) {
					user.setEid(null);
					user.setEn("");

					Intent intent = new Intent(PhoneSignUpJoinConfirmActivity.this, PhoneSignUpJoinActivity.class);
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(PhoneSignUpJoinConfirmActivity.this, bundle.getString("data"), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * 加入企业
	 */
	private void joinEnterprise() {
		// With no team id the request carries only a name, which asks for a new enterprise;
		// otherwise it carries only the existing id.
		Enterprise enterprise = new Enterprise();

		// 若企业id不存在
		if (GlobalUtil.isUUIDNull(teamid)) {
			enterprise.setName(teamname);
		} else {
			enterprise.setPid(teamid);
		}

		progressDialog = ProgressDialog.show(this, "", "正在发送请求，请稍候...", true, true);

		new User().joinEnterprise(enterprise, new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				progressDialog.dismiss();

				// A null result only dismisses the progress dialog and leaves the screen as it is.
				if (obj == null) {
					return;
				}

				Bundle bundle = (Bundle)obj;

				if (bundle.getBoolean("issuccess")) {
					// isSignIn chooses between signing in through the refresh chain and showing a
					// wait-for-approval dialog; pressing OK on that dialog closes the screen.
					if (isSignIn) {
						refreshUserInfo();
					} else {
						if (!isFinishing()) new AlertDialog.Builder(PhoneSignUpJoinConfirmActivity.this).setTitle("恭喜您")
						.setMessage("您已成功申请加入企业" + teamname + "，请等待企业成员审核通过。")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						}).show();
					}
				} else {
					checkErrorCode(bundle, PhoneSignUpJoinConfirmActivity.this);
				}
			}
		});
	}

	/**
	 * 刷新个人数据
	 */
	private void refreshUserInfo() {
		// This is the first link of the sign-in chain: success moves on to getUserArray, and
		// failure reports the error and closes the screen. The isFinishing check skips showing a
		// dialog for an activity that is already closing.
		if (!isFinishing()) progressDialog = ProgressDialog.show(this, "", "正在获取用户信息，请稍候...", true, true);

		new User(PhoneSignUpJoinConfirmActivity.this).refresh(new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				if (obj == null) {
					return;
				}

				Bundle bundle = (Bundle)obj;

				if (bundle.getBoolean("issuccess")) {
					getUserArray();
				} else {
					checkErrorCode(bundle, PhoneSignUpJoinConfirmActivity.this);
					finish();
				}
			}
		});
	}

	/**
	 * 获取同事列表
	 */
	private void getUserArray() {
		// This is the second link of the chain: success fetches the enterprise detail, and failure
		// reports the error and closes the screen.
		if (!isFinishing()) progressDialog = ProgressDialog.show(this, "", "正在获取同事列表，请稍候...", true, true);

		new User(PhoneSignUpJoinConfirmActivity.this).getNewUserList(new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				Bundle bundle = (Bundle)obj;

				if (bundle == null) {
					Toast.makeText(PhoneSignUpJoinConfirmActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					return;
				}

				if (bundle.getBoolean("issuccess")) {
					getEnterpriseDetail();
				} else {
					checkErrorCode(bundle, PhoneSignUpJoinConfirmActivity.this);
					finish();
				}
			}
		});
	}

	/**
	 * 获取企业详细信息
	 */
	private void getEnterpriseDetail() {
		// This is the final link. The three-argument ProgressDialog.show gives a dialog the user
		// cannot cancel, unlike the earlier steps. The enterprise id is read from the shared User
		// instance as it stands after the refresh succeeded.
		if (!isFinishing()) progressDialog = ProgressDialog.show(this, "", "正在获取企业详情，请稍候...");

		new Enterprise(PhoneSignUpJoinConfirmActivity.this).getEnterpriseDetail(User.getInstance().getEid(), new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				Bundle bundle = (Bundle)obj;

				if (bundle == null) {
					Toast.makeText(PhoneSignUpJoinConfirmActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					return;
				}

				if (bundle.getBoolean("issuccess")) {
					// Only this success opens MainActivity, and it also closes the confirmation
					// screen.
					Intent intent = new Intent(PhoneSignUpJoinConfirmActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				} else {
					checkErrorCode(bundle, PhoneSignUpJoinConfirmActivity.this);
					finish();
				}
			}
		});
	}
}
