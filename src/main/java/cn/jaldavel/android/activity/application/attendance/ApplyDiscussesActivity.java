/*
 * Shows the discussion thread of one application passed in the intent as "apply", and lets the
 * user post, resend, reply to, copy and delete entries. The BaseBackActivity hooks overridden here
 * supply the layout, views, intent data and listeners, and fillDatas sets the title and loads the
 * first page. All loaded and pending entries live in the shared discusses list, which each
 * initAdapter call wraps in a new adapter. A long press stores the chosen entry in
 * localApplyDiscuss, which the popup menu, the next send and delete all read.
 */
package cn.jaldavel.android.activity.application.attendance;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.ApplyDiscussListAdapter;
import cn.jaldavel.android.activity.adapter.ApplyDiscussListAdapter.IResendListioner;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.Apply;
import cn.jaldavel.android.model.ApplyDiscuss;
import cn.jaldavel.android.model.EntityBase.RequestCallbackListener;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.widget.RefreshListView;
import cn.jaldavel.android.widget.RefreshListView.OnRefreshListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class ApplyDiscussesActivity extends BaseBackActivity implements OnItemLongClickListener {

	private TextView tv_apply_chat_title;
	private ImageView iv_apply_chat_back;
	private ImageView iv_apply_chat_loading;
	private TextView tv_apply_chat_text_count;
	private EditText et_apply_chat_text;
	private Button btn_apply_chat_send;
	private RefreshListView rlv_apply_chat_list;
	private TextView tv_apply_chat_list_nodata;

	private ListView lv_applydiscuss_menu;

	/**
	 * Spinner animation for the loading icon, started and cleared by updateAnimationsStatus.
	 */
	Animation animation;
	LinearInterpolator linearInterpolator;

	Apply apply;

	ApplyDiscussListAdapter adapter;
	/**
	 * 1-based page of the server listing; pull-to-refresh advances it and load-more resets it to
	 * 1.
	 */
	int thispage = 1;
	int pagesize = 10;

	/**
	 * Backing list for every adapter built here, oldest entry first: earlier pages are inserted at
	 * the front and new posts are appended at the end.
	 */
	ArrayList<ApplyDiscuss> discusses = new ArrayList<ApplyDiscuss>();

	/**
	 * Entry picked by the last long press; it supplies the parent fields of the next post and is
	 * cleared in every send callback.
	 */
	ApplyDiscuss localApplyDiscuss;
	/**
	 * Entry handed to the server by the latest save call, either newly built or a resent one.
	 */
	ApplyDiscuss applyDiscuss;

	/**
	 * Parent id for new posts; it starts as the application's pid and becomes an entry's pid after
	 * "回复" is chosen in the menu.
	 */
	UUID parentid;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_apply_chat;
	}

	@Override
	protected void initView() {
		tv_apply_chat_title = (TextView) findViewById(R.id.tv_apply_chat_title);
		iv_apply_chat_back = (ImageView) findViewById(R.id.iv_apply_chat_back);
		iv_apply_chat_loading = (ImageView) findViewById(R.id.iv_apply_chat_loading);
		tv_apply_chat_text_count = (TextView) findViewById(R.id.tv_apply_chat_text_count);
		et_apply_chat_text = (EditText) findViewById(R.id.et_apply_chat_text);
		btn_apply_chat_send = (Button) findViewById(R.id.btn_apply_chat_send);
		rlv_apply_chat_list = (RefreshListView) findViewById(R.id.rlv_apply_chat_list);
		tv_apply_chat_list_nodata = (TextView) findViewById(R.id.tv_apply_chat_list_nodata);

		// load a animation
		animation = AnimationUtils.loadAnimation(this, R.anim.tip);
		// 匀速
		linearInterpolator = new LinearInterpolator();

		// A linear interpolator keeps the rotation at constant speed rather than easing in and
		// out.
		animation.setInterpolator(linearInterpolator);
	}

	@Override
	protected void getIntentInfo() {
		// Without an "apply" extra, parentid stays null, and fillDatas and onClick fall back to
		// the empty, back-only state.
		apply = (Apply) getIntent().getSerializableExtra("apply");
		if (apply != null) {
			parentid = apply.getPid();
		}
	}

	@Override
	protected void setListener() {
		iv_apply_chat_back.setOnClickListener(this);
		btn_apply_chat_send.setOnClickListener(this);
		rlv_apply_chat_list.setOnItemLongClickListener(this);
		rlv_apply_chat_list.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh(int actionTag) {
				// Refresh fetches the next page, whose results are put in front of the list;
				// load-more clears everything and starts again at page 1.
				switch (actionTag) {
				case RefreshListView.ACTION_REFRESH:
					thispage++;
					getApplyDiscusses();
					break;
				case RefreshListView.ACTION_LOADMORE:
					discusses.clear();
					thispage = 1;
					getApplyDiscusses();
					break;
				}
			}
		});

		et_apply_chat_text.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// The remaining count is 300 minus half the GlobalUtil.getShareCount value,
				// rounded up: a value of 10 gives 295 and 601 gives 300 - 301 = -1, which turns
				// the counter red.
				int count = 300 - (int) Math.ceil(GlobalUtil.getShareCount(s.toString()) / 2f);
				if (count < 0) {
					tv_apply_chat_text_count.setTextColor(getResources().getColor(R.color.red));
				} else {
					tv_apply_chat_text_count.setTextColor(getResources().getColor(R.color.popwindivider));
				}
				tv_apply_chat_text_count.setText(String.valueOf(count));
			}
		});
	}

	@Override
	protected void fillDatas() {
		// No application means nothing can be fetched, so the list is hidden and only the
		// placeholder text is shown.
		if (apply == null) {
			rlv_apply_chat_list.setVisibility(View.GONE);
			tv_apply_chat_list_nodata.setText("暂无回复");
			tv_apply_chat_list_nodata.setVisibility(View.VISIBLE);
		} else {
			String type;
			// Unknown types fall back to the first label, but the title then shows no leave type,
			// because that branch checks getType() == 0 and not the label.
			switch (apply.getType()) {
			case 0:
				type = "请假";
				break;
			case 1:
				type = "加班";
				break;
			case 2:
				type = "公出";
				break;
			default:
				type = "请假";
				break;
			}

			String leavetype;
			switch (apply.getLeavetype()) {
			case 0:
				leavetype = "无";
				break;
			case 1:
				leavetype = "事假";
				break;
			case 2:
				leavetype = "调休";
				break;
			case 3:
				leavetype = "孕检假";
				break;
			case 4:
				leavetype = "产假(陪)";
				break;
			case 5:
				leavetype = "病假";
				break;
			case 6:
				leavetype = "年假";
				break;
			case 7:
				leavetype = "婚假";
				break;
			case 8:
				leavetype = "丧假";
				break;
			default:
				leavetype = "其它";
				break;
			}

			if (apply.getType() == 0) {
				tv_apply_chat_title.setText(type + "（" + leavetype + "）");
			} else {
				tv_apply_chat_title.setText(type);
			}

			// Needs apply to be non-null, since getApplyDiscusses reads apply.getPid().
			getApplyDiscusses();
		}

	}

	@Override
	public void onClick(View v) {
		// Without an application only the back icon responds; a tap on send is ignored.
		if (apply != null || v.getId() == R.id.iv_apply_chat_back) {
			switch (v.getId()) {
			case R.id.iv_apply_chat_back:
				finish();
				break;
			case R.id.btn_apply_chat_send:
				save();
				break;
			}
		}
	}

	/**
	 * 获得回复列表
	 */
	private void getApplyDiscusses() {
		rlv_apply_chat_list.setVisibility(View.VISIBLE);
		tv_apply_chat_list_nodata.setVisibility(View.GONE);

		// Any status other than 0 shows the spinner; the callback passes 0 to hide it again before
		// it handles the result.
		updateAnimationsStatus(1);

		new ApplyDiscuss().getApplyDiscusses(apply.getPid(), thispage, pagesize, new RequestCallbackListener() {

			public void callBack(Object obj) {
				updateAnimationsStatus(0);
				// The refresh state is ended first, so the list is released even when the result
				// is null or an error.
				rlv_apply_chat_list.onRefreshComplete();
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(ApplyDiscussesActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				} else {
					if (bundle.getBoolean("issuccess")) {
						ArrayList<ApplyDiscuss> list = (ArrayList<ApplyDiscuss>) bundle.getSerializable("data");
						if (list == null) {
							Toast.makeText(ApplyDiscussesActivity.this, "数据异常", Toast.LENGTH_LONG).show();
						} else if (list.size() == 0) {
							// An empty first page shows the placeholder; an empty later page only
							// shows a toast, and thispage keeps its incremented value.
							if (thispage == 1) {
								rlv_apply_chat_list.setVisibility(View.GONE);
								tv_apply_chat_list_nodata.setVisibility(View.VISIBLE);
								tv_apply_chat_list_nodata.setText("暂无相关数据");
							} else {
								Toast.makeText(ApplyDiscussesActivity.this, "没有更多数据了", Toast.LENGTH_LONG).show();
							}
						} else {
							// Older pages go to the front so the list stays in time order with the
							// newest entry last.
							discusses.addAll(0, list);
							initAdapter();
							if (thispage == 1) {
								rlv_apply_chat_list.setSelection(discusses.size() - 1);
							} else {
								// The index equals the number of entries held before this page:
								// with 10 held and 10 fetched the size is 20, the index is 10, and
								// the step back below makes it 9.
								int index = discusses.size() - list.size();
								if (index > 1) {
									--index;
								}
								rlv_apply_chat_list.setSelection(index);
							}
						}
					} else {
						checkErrorCode(bundle, ApplyDiscussesActivity.this);
					}
				}
			}

		});

	}

	/**
	 * adapter初始化
	 */
	private void initAdapter() {
		// A new adapter is built over the same discusses list each time instead of notifying the
		// old one.
		adapter = new ApplyDiscussListAdapter(ApplyDiscussesActivity.this, discusses, resendListioner);
		rlv_apply_chat_list.setAdapter(adapter);
	}

	IResendListioner resendListioner = new IResendListioner() {

		// Resending goes through save with an existing entry, so validation and list insertion are
		// skipped and the same pid is sent again.
		public void resend(ApplyDiscuss applyDiscuss) {
			save(applyDiscuss);
		}
	};

	/**
	 * 保存申请回复
	 */
	private void save(ApplyDiscuss applyDiscuss1) {
		// A null argument means a new post built from the text field; a non-null one is an entry
		// that is already in the list.
		applyDiscuss = applyDiscuss1;
		if (applyDiscuss == null) {
			if (TextUtils.isEmpty(et_apply_chat_text.getText().toString())) {
				Toast.makeText(ApplyDiscussesActivity.this, "内容不能为空。", Toast.LENGTH_LONG).show();
				return;
			}
			// This limit uses GlobalUtil.getTextCount, while the counter above uses getShareCount;
			// a text counts as too long only when getTextCount is above 600.
			if (GlobalUtil.getTextCount(et_apply_chat_text.getText().toString()) > 600) {
				Toast.makeText(ApplyDiscussesActivity.this, "内容不能大于300字。", Toast.LENGTH_LONG).show();
				return;
			}
			applyDiscuss = new ApplyDiscuss();
			// The client-side pid is what the callback later uses to find this placeholder in the
			// list.
			applyDiscuss.setPid(UUID.randomUUID());
			applyDiscuss.setApplyid(apply.getPid());
			applyDiscuss.setUserid(User.getInstance().getId());
			applyDiscuss.setParentid(parentid);
			applyDiscuss.setDtype(0);
			applyDiscuss.setContent(et_apply_chat_text.getText().toString());
			applyDiscuss.setDresult(-1);
			applyDiscuss.setCreatetime(new Date());
			applyDiscuss.setUsername(User.getInstance().getName());
			applyDiscuss.setUserlogo(User.getInstance().getLogo());
			if (localApplyDiscuss != null) {
				applyDiscuss.setParentcontent(localApplyDiscuss.getContent());
				applyDiscuss.setParentuserid(localApplyDiscuss.getUserid());
				applyDiscuss.setParentuserlogo(localApplyDiscuss.getUserlogo());
				applyDiscuss.setParentusername(localApplyDiscuss.getUsername());
			}
			// The entry is shown at once with status 1, before the server answers.
			applyDiscuss.setStatus(1);// 0,成功;1,发送中;2,失败

			discusses.add(applyDiscuss);

			// Send stays disabled until the callback arrives, so a second tap cannot start a
			// second new post meanwhile.
			btn_apply_chat_send.setEnabled(false);
			btn_apply_chat_send.setBackgroundColor(getResources().getColor(R.color.grey_border));
		}

		initAdapter();
		rlv_apply_chat_list.setSelection(discusses.size() - 1);

		updateAnimationsStatus(1);

		// A final local copy is captured because the field applyDiscuss can be replaced by a later
		// resend before this callback runs.
		final ApplyDiscuss sending = applyDiscuss;
		sending.save(new RequestCallbackListener() {

			public void callBack(Object obj) {
				// The reset of reply target, text field, keyboard and button happens on every
				// outcome, including a null bundle.
				localApplyDiscuss = null;
				updateAnimationsStatus(0);
				et_apply_chat_text.setText("");
				GlobalUtil.hideInput(ApplyDiscussesActivity.this);
				btn_apply_chat_send.setEnabled(true);
				btn_apply_chat_send.setBackgroundResource(R.drawable.chat_send_btn_selector);

				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(ApplyDiscussesActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				} else {
					tv_apply_chat_list_nodata.setVisibility(View.GONE);
					rlv_apply_chat_list.setVisibility(View.VISIBLE);

					if (bundle.getBoolean("issuccess")) {
						ApplyDiscuss tempApplyDiscuss = (ApplyDiscuss) bundle.getSerializable("data");
						// If the server returns no data, the placeholder stays in the list with
						// status 1.
						if (tempApplyDiscuss != null) {
							// The search runs from the end because the pending entry is usually
							// the last; the server copy is then appended at the end, not at the
							// old position.
							for (int i = discusses.size() - 1; i >= 0; i--) {
								if (discusses.get(i).getPid().equals(sending.getPid())) {
									discusses.remove(i);
									break;
								}
							}
							discusses.add(tempApplyDiscuss);
							initAdapter();
							rlv_apply_chat_list.setSelection(discusses.size());
						}
					} else {
						// Status 2 marks the entry as failed; it remains in the list and can come
						// back through resendListioner.
						sending.setStatus(2);
						initAdapter();
						rlv_apply_chat_list.setSelection(discusses.size());
						checkErrorCode(bundle, ApplyDiscussesActivity.this);
					}
				}
			}

		});
	}

	private void save() {
		save(null);
	}

	/**
	 * 
	 * 描述：动画状态<br>
	 * 
	 * @param status
	 */
	private void updateAnimationsStatus(int status) {
		// Only 0 hides the spinner; every other value shows it and restarts the animation.
		if (status == 0) {
			iv_apply_chat_loading.setVisibility(View.GONE);
			iv_apply_chat_loading.clearAnimation();
		} else {
			iv_apply_chat_loading.setVisibility(View.VISIBLE);
			iv_apply_chat_loading.startAnimation(animation);
		}
	}

	/**
	 * Rebuilt for each menu, so its closure sees the PopupWindow of that menu.
	 */
	OnItemClickListener itemApplyDiscussClickListener;

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The item is taken from the view's own adapter at the given position, not from the
		// adapter field.
		localApplyDiscuss = (ApplyDiscuss) parent.getAdapter().getItem(position);
		createReplyListPopWindow();
		// Returning true consumes the long press so no normal click follows.
		return true;
	}

	private void createReplyListPopWindow() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.layout_menu_reply, null);
		lv_applydiscuss_menu = (ListView) view.findViewById(R.id.lv_reply_menu);

		// The popup covers the whole display, so a touch anywhere on its root view closes it.
		final PopupWindow pw = new PopupWindow(view, getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight());
		pw.setFocusable(true);
		pw.setOutsideTouchable(false);
		view.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				pw.dismiss();
				return true;
			}
		});
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		// The root view is made focusable so it can receive the back key; returning false lets
		// other handlers still see the event.
		view.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				LogUtil.i("onKey");
				if (keyCode == KeyEvent.KEYCODE_BACK && pw != null) {
					pw.dismiss();
				}
				return false;
			}
		});

		// set data
		createReplyMenuPopWindow(pw);
	}

	private void createReplyMenuPopWindow(final PopupWindow pw) {
		String[] menus;
		// Delete is offered only for entries with dtype 0 written by the current user, so position
		// 2 below can only be chosen then.
		if (localApplyDiscuss.getDtype() == 0 && User.getInstance().getId().equals(localApplyDiscuss.getUserid())) {
			menus = new String[] { "回复", "复制", "删除" };
		} else {
			menus = new String[] { "回复", "复制" };
		}
		itemApplyDiscussClickListener = new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pw.dismiss();
				switch (position) {
				case 0:
					// Replying only changes parentid and the hint; the parent fields come from
					// localApplyDiscuss when save builds the post.
					parentid = localApplyDiscuss.getPid();
					User tempUser = new User(ApplyDiscussesActivity.this).findOne(localApplyDiscuss.getUserid());
					if (tempUser != null && !TextUtils.isEmpty(tempUser.getName())) {
						et_apply_chat_text.setHint("回复 " + tempUser.getName());
					}
					break;
				case 1:
					ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					manager.setText(localApplyDiscuss.getContent());
					pw.dismiss();
					Toast.makeText(ApplyDiscussesActivity.this, "内容已复制。", Toast.LENGTH_LONG).show();
					break;
				case 2:
					new AlertDialog.Builder(ApplyDiscussesActivity.this).setTitle("提示").setMessage("确定要删除吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Entries with status other than 0 (sending or failed) are only
							// removed on the device; entries with status 0 are deleted through the
							// server.
							if (localApplyDiscuss.getStatus() != 0) {
								// Since the adapter wraps discusses, this remove may already drop
								// the entry, and the loop below then removes a second entry only
								// if one shares its pid.
								adapter.getList().remove(localApplyDiscuss);
								adapter.notifyDataSetChanged();

								for (int i = discusses.size() - 1; i >= 0; i--) {
									if (discusses.get(i).getPid().equals(localApplyDiscuss.getPid())) {
										discusses.remove(i);
										break;
									}
								}
							} else {
								delete();
							}
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
					break;
				}

			}
		};
		showReplyListMenu(menus, pw);
	}

	private void showReplyListMenu(String[] menus, final PopupWindow pw) {
		ArrayAdapter<String> localArrayAdapter = new ArrayAdapter<String>(this, R.layout.item_menu, menus);
		lv_applydiscuss_menu.setAdapter(localArrayAdapter);
		lv_applydiscuss_menu.setOnItemClickListener(itemApplyDiscussClickListener);
		pw.update();
		// Shown centred over the layout root rl_apply_chat; update() runs first so the popup
		// applies its settings before it is shown.
		pw.showAtLocation((View) findViewById(R.id.rl_apply_chat), Gravity.CENTER, 0, 0);
	}

	/**
	 * 删除
	 */
	private void delete() {
		// progressDialog is inherited, as it is not declared in this class.
		progressDialog = ProgressDialog.show(this, "", "正在删除，请稍候...");
		localApplyDiscuss.delete(new RequestCallbackListener() {

			public void callBack(Object obj) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(ApplyDiscussesActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				} else {
					if (bundle.getBoolean("issuccess")) {
						// On success the entry with the matching pid is removed and a new adapter
						// is built; on failure the list is not changed.
						for (int i = discusses.size() - 1; i >= 0; i--) {
							if (discusses.get(i).getPid().equals(localApplyDiscuss.getPid())) {
								discusses.remove(i);
								break;
							}
						}
						initAdapter();
					} else {
						checkErrorCode(bundle, ApplyDiscussesActivity.this);
					}
				}
			}
		});
	}
}
