/*
 * Shows the current user's reporting superior and the subordinates who report to them. fillDatas
 * asks the server for the relations; its callback stores the result in the relations field and
 * calls showRelations to fill the superior header and the subordinate list. Choosing or changing a
 * superior opens FriendChooseActivity with request code 11, and onActivityResult passes the single
 * chosen user to updateSuperior. Deleting goes through a confirm dialog to deleteSuperior. When
 * there are no subordinates, a link opens the chooser with request code 12, and the picked users
 * are reminded by a share post built in saveShare. The relations field is read by all of these and
 * stays null until a load succeeds.
 */
package cn.jaldavel.android.activity.work;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.RelationsSubordinateAdapter;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.friend.FriendChooseActivity;
import cn.jaldavel.android.activity.view.AsyncImageView;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.Relations;
import cn.jaldavel.android.model.Share;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.ClickableUtil;
import cn.jaldavel.android.util.GlobalUtil;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 上下级
 */
public class RelationActivity extends BaseBackActivity implements
		AdapterView.OnItemClickListener {

	// View
	private ImageButton ib_relation_back;
	private AsyncImageView aiv_relation_superior;
	private TextView tv_relation_superiorname;
	private LinearLayout ll_relation_oper;
	private ImageView iv_relation_superior_update;
	private ImageView iv_relation_superior_delete;
	private ListView lv_relation_subordinates_data;
	private TextView tv_relation_subordinates_nodata;

	// Data
	private Relations relations;

	// 页面来源类型
	int fromtype = 0;
	/**
	 * A new adapter is made each time showRelations runs with a non-empty list.
	 */
	private RelationsSubordinateAdapter adapter;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_relations;
	}

	@Override
	protected void getIntentInfo() {
		fromtype = getIntent().getIntExtra("fromtype", 0);
	}

	@Override
	protected void initView() {
		ib_relation_back = (ImageButton) findViewById(R.id.ib_relation_back);
		aiv_relation_superior = (AsyncImageView) findViewById(R.id.aiv_relation_superior);
		tv_relation_superiorname = (TextView) findViewById(R.id.tv_relation_superiorname);
		ll_relation_oper = (LinearLayout) findViewById(R.id.ll_relation_oper);
		iv_relation_superior_update = (ImageView) findViewById(R.id.iv_relation_superior_update);
		iv_relation_superior_delete = (ImageView) findViewById(R.id.iv_relation_superior_delete);
		lv_relation_subordinates_data = (ListView) findViewById(R.id.lv_relation_subordinates_data);
		tv_relation_subordinates_nodata = (TextView) findViewById(R.id.tv_relation_subordinates_nodata);
	}

	@Override
	protected void setListener() {
		ib_relation_back.setOnClickListener(this);
		iv_relation_superior_update.setOnClickListener(this);
		iv_relation_superior_delete.setOnClickListener(this);
		aiv_relation_superior.setOnClickListener(this);
		lv_relation_subordinates_data.setOnItemClickListener(this);
	}

	@Override
	protected void fillDatas() {
		// 先隐藏上级信息，加载到上级后再显示
		ll_relation_oper.setVisibility(View.GONE);
		// The superior controls stay hidden until the request returns, so no stale or empty header
		// shows while loading.
		tv_relation_superiorname.setVisibility(View.GONE);

		// 加载数据
		progressDialog = ProgressDialog.show(RelationActivity.this, "",
				"正在加载数据，请稍候...", true, true);
		// The callback gets a Bundle. Null is reported as a callback failure. Otherwise issuccess
		// decides whether to store and show the relations or to hand the bundle to checkErrorCode.
		new User().relations(new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(RelationActivity.this, "回调失败",
							Toast.LENGTH_LONG).show();
					return;
				}
				boolean issuccess = bundle.getBoolean("issuccess");
				if (issuccess) {
					// relations can still be null here if the bundle has no data. showRelations
					// reports that case as a load failure.
					relations = (Relations) bundle.getSerializable("data");
					showRelations();
				} else {
					checkErrorCode(bundle, RelationActivity.this);
				}
			}
		});
	}

	/**
	 * 显示上下级数据
	 */
	private void showRelations() {
		if (relations == null) {
			Toast.makeText(RelationActivity.this, "加载失败。", Toast.LENGTH_LONG)
					.show();
			return;
		}
		// With no superior, the avatar shows the add image and the name and edit/delete row are
		// hidden. Tapping the avatar then opens the chooser, as handled in onClick.
		if (relations.getSuperior() == null) {
			aiv_relation_superior
					.setBackgroundResource(R.drawable.selector_btn_img_add);
			ll_relation_oper.setVisibility(View.GONE);
			tv_relation_superiorname.setVisibility(View.GONE);
		} else {
			// 上级头像
			if (TextUtils.isEmpty(relations.getSuperior().getLogo())) {
				aiv_relation_superior.setImageResource(R.drawable.moren_logo);
			} else {
				// The logo field only decides whether to try a download. Both the URL and the
				// second argument are built from the superior's id, not from the logo value.
				aiv_relation_superior.asyncLoadBitmapFromUrl(
						"https://res.workhub.example/thumbnail.aspx?t=ulogo&id="
								+ relations.getSuperior().getId(), relations
								.getSuperior().getId().toString(), true);
			}
			tv_relation_superiorname.setText(relations.getSuperior().getName());
			ll_relation_oper.setVisibility(View.VISIBLE);
			tv_relation_superiorname.setVisibility(View.VISIBLE);
		}
		// adapter
		if (relations.getSubordinates() == null
				|| relations.getSubordinates().size() == 0) {
			lv_relation_subordinates_data.setVisibility(View.GONE);
			tv_relation_subordinates_nodata.setVisibility(View.VISIBLE);
			// The empty-state text is the fixed message followed by a clickable reminder span. The
			// span needs LinkMovementMethod, set below, to receive taps.
			tv_relation_subordinates_nodata.setText("还没有人将你设置为工作汇报上级哟~");
			String tip = "提醒Ta设置";
			SpannableString ss = new SpannableString(tip);
			ss.setSpan(
					new ClickableUtil(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The reminder chooser runs in multi-select mode and is given the
							// current user plus any existing superior in the friends extra, the
							// same list showUsers sends. Request code 12 sends the result to
							// saveShare.
							ArrayList<User> tempUsers = new ArrayList<User>();
							Intent intent = new Intent(RelationActivity.this,
									FriendChooseActivity.class);
							intent.putExtra("choosetype", FriendChooseActivity.CHOOSE_MULTI);
							intent.putExtra("operatetype", FriendChooseActivity.RELATION_ADD_SUPERIOR);
							tempUsers.add(User.getInstance());
							if (relations.getSuperior() != null) {
								tempUsers.add(relations.getSuperior());
							}
							intent.putExtra("friends", tempUsers);
							startActivityForResult(intent, 12);

						}
					}, getResources().getColor(R.color.blue_text)), 0,
					ss.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv_relation_subordinates_nodata.append(ss);
			tv_relation_subordinates_nodata.setMovementMethod(LinkMovementMethod
					.getInstance());
		} else {
			lv_relation_subordinates_data.setVisibility(View.VISIBLE);
			tv_relation_subordinates_nodata.setVisibility(View.GONE);

			adapter = new RelationsSubordinateAdapter(RelationActivity.this,
					relations.getSubordinates());
			lv_relation_subordinates_data.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View view) {
		// Before relations has loaded, only the back button responds. This keeps the cases below
		// from reading a null relations.
		if (relations == null && view.getId() != R.id.ib_relation_back) {
			return;
		}
		switch (view.getId()) {
		case R.id.ib_relation_back:
			finish();
			break;
		// The avatar acts as an add button only while there is no superior. With a superior set,
		// changes go through the update icon.
		case R.id.aiv_relation_superior:
			if (relations.getSuperior() == null) {
				showUsers();
			}
			break;
		case R.id.iv_relation_superior_update:
			showUsers();
			break;
		case R.id.iv_relation_superior_delete:
			// 删除上级。
			new AlertDialog.Builder(RelationActivity.this)
					.setTitle("提示")
					.setMessage("确定删除该上级吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// The superior is read when the user confirms.
									// deleteSuperior's success callback then sets it to null.
									deleteSuperior(relations.getSuperior()
											.getId());
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
			break;

		default:
			break;
		}
	}

	/**
	 * 显示选择用户
	 */
	private void showUsers() {
		// 选择用户。
		ArrayList<User> tempUsers = new ArrayList<User>();
		Intent intent = new Intent(RelationActivity.this,
				FriendChooseActivity.class);
		// Single-choice mode with request code 11. onActivityResult accepts the result only if
		// exactly one user comes back.
		intent.putExtra("choosetype", FriendChooseActivity.CHOOSE_SINGLE);
		intent.putExtra("operatetype", FriendChooseActivity.RELATION_SUPERIOR);
		tempUsers.add(User.getInstance());
		if (relations.getSuperior() != null) {
			tempUsers.add(relations.getSuperior());
		}
		intent.putExtra("friends", tempUsers);
		startActivityForResult(intent, 11);
	}

	/**
	 * 删除上级
	 * 
	 * @param userid
	 */
	private void deleteSuperior(final UUID userid) {
		progressDialog = ProgressDialog.show(RelationActivity.this, "",
				"正在删除，请稍候...", true, true);
		new User().deleteSuperior(userid, new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(RelationActivity.this, "回调失败",
							Toast.LENGTH_LONG).show();
					return;
				}
				boolean issuccess = bundle.getBoolean("issuccess");
				if (issuccess) {
					Toast.makeText(RelationActivity.this, "操作成功",
							Toast.LENGTH_LONG).show();
					// Updates the screen locally instead of reloading, matching the no-superior
					// branch of showRelations: the superior is cleared, the avatar goes back to
					// the add image with its bitmap removed, and the controls are hidden.
					relations.setSuperior(null);
					aiv_relation_superior
							.setBackgroundResource(R.drawable.selector_btn_img_add);
					aiv_relation_superior.setImageBitmap(null);
					ll_relation_oper.setVisibility(View.GONE);
					tv_relation_superiorname.setVisibility(View.GONE);
				} else {
					checkErrorCode(bundle, RelationActivity.this);
				}
			}
		});
	}

	/**
	 * 更新上级
	 * 
	 * @param userid
	 */
	private void updateSuperior(final UUID userid) {
		progressDialog = ProgressDialog.show(RelationActivity.this, "",
				"正在操作，请稍候...", true, true);
		new User().updateSuperior(User.getInstance().getEid(), userid,
				new EntityBase.RequestCallbackListener() {
					@Override
					public void callBack(Object obj) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						Bundle bundle = (Bundle) obj;
						if (bundle == null) {
							Toast.makeText(RelationActivity.this, "回调失败",
									Toast.LENGTH_LONG).show();
							return;
						}
						boolean issuccess = bundle.getBoolean("issuccess");
						if (issuccess) {
							Toast.makeText(RelationActivity.this, "操作成功",
									Toast.LENGTH_LONG).show();
							// The new superior object comes from a local lookup by id through
							// findOne, not from the server response. Its name fills the header.
							User tempUser = new User(
									RelationActivity.this).findOne(userid);
							relations.setSuperior(tempUser);
							aiv_relation_superior
									.setBackgroundResource(R.drawable.moren_logo);
							// The avatar here is loaded by id straight away, without the logo
							// check that showRelations makes.
							aiv_relation_superior
									.asyncLoadBitmapFromUrl(
											"https://res.workhub.example/thumbnail.aspx?t=ulogo&id="
													+ userid, userid.toString(),
											true);
							tv_relation_superiorname.setText(tempUser.getName());

							ll_relation_oper.setVisibility(View.VISIBLE);
							tv_relation_superiorname.setVisibility(View.VISIBLE);
						} else {
							checkErrorCode(bundle, RelationActivity.this);
						}
					}
				});
	}

	/**
	 * listview点击事件，根据不同的页面来源跳转不同的页面
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (fromtype) {
		case 1:
			User user = (User) parent.getAdapter().getItem(position);
			if (user != null) {
				GlobalUtil.startUserInforActivity(this, user.getId());
			}
			break;
		default:
			Intent intent = new Intent(this, TodoListActivity.class);
			intent.putExtra("user",
					(User) parent.getAdapter().getItem(position));
			startActivity(intent);
			break;
		}

	}

	/**
	 * 选择上级、要提醒的下级
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result or missing data does nothing. Both request codes read the same
		// "friends" extra.
		if (resultCode == RESULT_CANCELED || data == null) {
			return;
		}
		ArrayList<User> users = (ArrayList<User>) data
				.getSerializableExtra("friends");
		switch (requestCode) {
		case 11:
			// 上下级
			if (users == null || users.size() != 1) {
				Toast.makeText(RelationActivity.this, "未选择上级。",
						Toast.LENGTH_LONG).show();
				return;
			}
			// The chosen user's id is the only thing passed on; updateSuperior looks the user up
			// again on success.
			updateSuperior(users.get(0).getId());
			break;
		case 12:
			// 提醒用户
			if (users == null || users.size() == 0) {
				Toast.makeText(RelationActivity.this, "未选择要提醒的下级。",
						Toast.LENGTH_LONG).show();
				return;
			}
			// 发一条分享，@被提醒用户的email或phonenum
			saveShare(users);
			break;
		}
	}

	/**
	 * 保存分享。
	 * 
	 * @param users
	 */
	private void saveShare(ArrayList<User> users) {
		if (users == null || users.size() == 0) {
			return;
		}
		// The text is built as the fixed reminder sentence, then for each user a Chinese comma and
		// a mention token @[name:contact] followed by a space, then a full stop. Example with
		// users A and B: sentence，@[A:a-contact] ，@[B:b-contact] 。
		StringBuffer sBuffer = new StringBuffer();
		sBuffer.append("提醒一下哦，可以在待办模块中设置工作汇报上级");
		for (User u : users) {
			sBuffer.append("，");
			// The email is used only when it is non-empty and emailisuse is non-zero. Otherwise
			// the phone number is used, whatever its value.
			if (!TextUtils.isEmpty(u.getEmail()) && u.getEmailisuse() != 0) {
				sBuffer.append("@[" + u.getName() + ":" + u.getEmail() + "] ");
			} else {
				sBuffer.append("@[" + u.getName() + ":" + u.getPhonenum()
						+ "] ");
			}
		}
		sBuffer.append("。");
		Share share = new Share();
		share.setText(sBuffer.toString());
		share.save(new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				// saveShare does not open a progress dialog of its own. This dismisses whatever
				// dialog the field still refers to, if any.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(RelationActivity.this, "回调失败",
							Toast.LENGTH_LONG).show();
					return;
				}
				boolean issuccess = bundle.getBoolean("issuccess");
				if (issuccess) {
					Toast.makeText(RelationActivity.this, "提醒成功。",
							Toast.LENGTH_LONG).show();
				} else {
					checkErrorCode(bundle, RelationActivity.this);
				}
			}
		});
	}
}
