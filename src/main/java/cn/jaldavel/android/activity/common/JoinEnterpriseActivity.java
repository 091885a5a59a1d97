/*
 * Lets a user either withdraw a pending enterprise application or choose how to join one. The
 * three ways to join are accepting the enterprise matched to their email domain, creating a new
 * one by name, or searching by keyword and picking a result. Two flags, isJoinedExist and
 * isCreateNew, encode the chosen mode. onClick toggles them, and joinEnterprise reads them to
 * build the Enterprise it sends. On success the callback either updates the local user and redraws
 * through fillDatas, or, for a new enterprise, refreshes the user, loads colleagues, opens
 * MainActivity and finishes with result 100.
 */
package cn.jaldavel.android.activity.common;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.Enterprise;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.ClickableUtil;
import cn.jaldavel.android.util.GlobalUtil;

import java.util.ArrayList;

public class JoinEnterpriseActivity extends BaseBackActivity
{
	
	private ImageView ib_join_enterprise_back;
	//这两个Linearlayout在已加入企业判断的时候用一个就可以
	private LinearLayout ll_join_enterprise_applying, ll_join_enterprise_notapply;
	private TextView tv_join_enterprise_applyname, tv_join_enterprise_cancel;
	private LinearLayout ll_join_enterprise_existenterprisename, ll_join_enterprise_notexist, ll_join_enterprise_keyword;
	private TextView tv_join_enterprise_exist, tv_join_enterprise_change;
	private RelativeLayout rl_join_enterprise_exist;
	private ImageView iv_join_enterprise_exist, iv_join_enterprise_keyword;
	private RadioButton rb_join_enterprise_create, rb_join_enterprise_keyword;
	private EditText et_join_enterprise_create, et_join_enterprise_keyword;
	private RadioGroup rg_join_enterprise_keyword;
	private Button btn_join_enterprise_save;
	private TextView tv_join_enterprise_name;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Read from the "user" intent extra and dereferenced by every flow here, so fillDatas needs
	 * getIntentInfo to have set it first. Its eid/en fields are changed locally after a join or
	 * cancel so that fillDatas can redraw without a server round trip.
	 */
	User user;
	
	/**
	 * Target sent by joinEnterprise. It is rebuilt there in domain and create modes, set by
	 * tapping a search result, and cleared by a cancel or by switching to keyword mode.
	 */
	private Enterprise enterprise;
	
    /**
     * Mode encoding: exist=true/create=false joins the domain-matched enterprise;
     * exist=false/create=true creates by name; both false uses keyword search. The initial
     * true/true is overwritten only in the not-joined branch of fillDatas.
     */
    private boolean isJoinedExist = true;//是否加入已有企业
    private boolean isCreateNew = true;//是否创建的新企业
	
	@Override
	protected int getContentViewID()
	{
		return R.layout.activity_join_enterprise;
	}

	@Override
	protected void initView()
	{
		ib_join_enterprise_back = (ImageView) findViewById(R.id.ib_join_enterprise_back);
		ll_join_enterprise_applying = (LinearLayout) findViewById(R.id.ll_join_enterprise_applying);
		ll_join_enterprise_notapply = (LinearLayout) findViewById(R.id.ll_join_enterprise_notapply);
		tv_join_enterprise_applyname = (TextView) findViewById(R.id.tv_join_enterprise_applyname);
		tv_join_enterprise_cancel = (TextView) findViewById(R.id.tv_join_enterprise_cancel);
		ll_join_enterprise_existenterprisename = (LinearLayout) findViewById(R.id.ll_join_enterprise_existenterprisename);
		
		rl_join_enterprise_exist = (RelativeLayout) findViewById(R.id.rl_join_enterprise_exist);
		iv_join_enterprise_exist = (ImageView) findViewById(R.id.iv_join_enterprise_exist);
		
		ll_join_enterprise_notexist = (LinearLayout) findViewById(R.id.ll_join_enterprise_notexist);
		rb_join_enterprise_create = (RadioButton) findViewById(R.id.rb_join_enterprise_create);
		rb_join_enterprise_keyword = (RadioButton) findViewById(R.id.rb_join_enterprise_keyword);
		et_join_enterprise_create = (EditText) findViewById(R.id.et_join_enterprise_create);
		ll_join_enterprise_keyword = (LinearLayout) findViewById(R.id.ll_join_enterprise_keyword);
		et_join_enterprise_keyword = (EditText) findViewById(R.id.et_join_enterprise_keyword);
		iv_join_enterprise_keyword = (ImageView) findViewById(R.id.iv_join_enterprise_keyword);
		
		rg_join_enterprise_keyword = (RadioGroup) findViewById(R.id.rg_join_enterprise_keyword);
		
		btn_join_enterprise_save = (Button) findViewById(R.id.btn_join_enterprise_save);
		
		tv_join_enterprise_name = (TextView) findViewById(R.id.tv_join_enterprise_name);
		tv_join_enterprise_exist = (TextView) findViewById(R.id.tv_join_enterprise_exist);
		tv_join_enterprise_change = (TextView) findViewById(R.id.tv_join_enterprise_change);
	}

	@Override
	protected void getIntentInfo()
	{
		// The cast assumes the extra was put as a Serializable User; a missing extra leaves user
		// null.
		user = (User) getIntent().getSerializableExtra("user");
	}

	@Override
	protected void setListener()
	{
		// Result radio buttons built in Search get their own listeners, so only these fixed views
		// route to onClick here.
		ib_join_enterprise_back.setOnClickListener(this);
		rl_join_enterprise_exist.setOnClickListener(this);
		iv_join_enterprise_keyword.setOnClickListener(this);
		btn_join_enterprise_save.setOnClickListener(this);
		
		rb_join_enterprise_create.setOnClickListener(this);
		rb_join_enterprise_keyword.setOnClickListener(this);
	}
	
	@Override
	protected void fillDatas()
	{
		// A non-null eid means the user already has an enterprise or a pending application, so the
		// applying panel is shown instead of the join choices.
		if(GlobalUtil.isUUIDNull(user.getEid()))//未加入企业
		{
			ll_join_enterprise_applying.setVisibility(View.GONE);
			ll_join_enterprise_notapply.setVisibility(View.VISIBLE);
			// No enterprise is matched to the email domain, so the screen defaults to create-new
			// mode with the name field showing and the keyword panel hidden.
			if(TextUtils.isEmpty(user.getEden()))//企业不存在
			{
				ll_join_enterprise_existenterprisename.setVisibility(View.GONE);
				ll_join_enterprise_notexist.setVisibility(View.VISIBLE);
				
				this.isCreateNew = true;
				this.isJoinedExist = false;
				rb_join_enterprise_create.setChecked(true);
				ll_join_enterprise_keyword.setVisibility(View.GONE);
				et_join_enterprise_create.setVisibility(View.VISIBLE);
			}
			else
			{
				isJoinedExist = true;
				iv_join_enterprise_exist.setBackgroundResource(R.drawable.duigou_press);
				
				isCreateNew = false;
				ll_join_enterprise_notexist.setVisibility(View.GONE);
				
				ll_join_enterprise_existenterprisename.setVisibility(View.VISIBLE);
				tv_join_enterprise_name.setText(user.getEden());
				
				tv_join_enterprise_exist.setText(getResources().getString(R.string.emaildomainhassignup).replace("emaildomain", user.getEmail().substring(user.getEmail().indexOf("@") + 1)));
				iv_join_enterprise_exist.setVisibility(View.VISIBLE);
				
				tv_join_enterprise_change.setText("您将进入“" + user.getEden() + "”内部社交空间，若你不想加入，可选择取消");
			}
		}
		else//已加入
		{
			ll_join_enterprise_applying.setVisibility(View.VISIBLE);
			ll_join_enterprise_notapply.setVisibility(View.GONE);
			
			// The enterprise name is coloured across its full length; getEn must be non-null for
			// SpannableString.
			SpannableString ssEnterpriseName = new SpannableString(user.getEn());
			ssEnterpriseName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_text)), 0, ssEnterpriseName.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv_join_enterprise_applyname.setText(ssEnterpriseName);
			
			// setText resets the view before append, so calling fillDatas again does not stack
			// repeated cancel links.
			tv_join_enterprise_cancel.setText("若加入错误，您可以");
			SpannableString ss = new SpannableString("取消申请");
			ss.setSpan(new ClickableUtil(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Cancel();
				}
			}, getResources().getColor(R.color.blue_text), true),0, ss.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv_join_enterprise_cancel.append(ss);
			// LinkMovementMethod lets the TextView deliver taps on clickable spans, which is what
			// makes the appended link trigger Cancel.
			tv_join_enterprise_cancel.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
	
	/**
	 * Asks the server to withdraw the application. On success it clears the local enterprise and
	 * redraws into the not-applied layout.
	 */
	private void Cancel()
	{
		progressDialog = ProgressDialog.show(this, "", "正在取消申请，请稍候...", true, true);
		user.cancelJoinEnterprise(new EntityBase.RequestCallbackListener()
		{
			@Override
			public void callBack(Object obj)
			{
				progressDialog.dismiss();
				Bundle bundle = (Bundle) obj;
				if(bundle == null)
				{
					Toast.makeText(JoinEnterpriseActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				}
				else if(bundle.getBoolean("issuccess"))
				{
					// eid must be cleared before fillDatas, otherwise the isUUIDNull check picks
					// the applying branch again.
					user.setEid(null);
					user.setEn("");
					fillDatas();
					enterprise = null;
				}
				else
				{
					Toast.makeText(JoinEnterpriseActivity.this, bundle.getString("data"), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.ib_join_enterprise_back:
			finish();
			break;
		case R.id.rl_join_enterprise_exist:
			// Tapping the domain row toggles between joining the matched enterprise and falling
			// back to create-new mode.
			if(isJoinedExist == true)//是，点击代表要取消；
            {
            	//修改为，未加入已存在企业的情况
                iv_join_enterprise_exist.setBackgroundResource(R.drawable.duigou);
                
                ll_join_enterprise_notexist.setVisibility(View.VISIBLE);
                
                isCreateNew = true;
                isJoinedExist = false;
                rb_join_enterprise_create.setChecked(true);
            	ll_join_enterprise_keyword.setVisibility(View.GONE);
            	et_join_enterprise_create.setVisibility(View.VISIBLE);
            }
            else//不是，点击代表要选择；
            {
            	//修改为，加入了已存在的企业。
                isJoinedExist = true;
                iv_join_enterprise_exist.setBackgroundResource(R.drawable.duigou_press);
                
                isCreateNew = false;
                
                // Only the alternatives panel is hidden; text typed in it and any prior keyword
                // selection stay in their views and fields.
                ll_join_enterprise_notexist.setVisibility(View.GONE);
            }
			break;
		// Enterprise is not cleared here, but joinEnterprise builds a fresh one in create mode, so
		// a stale search pick is never sent.
		case R.id.rb_join_enterprise_create:
			rb_join_enterprise_create.setChecked(true);
			rb_join_enterprise_keyword.setChecked(false);
			
			et_join_enterprise_create.setVisibility(View.VISIBLE);
			ll_join_enterprise_keyword.setVisibility(View.GONE);
			
			isCreateNew = true;
			
			//清空内容
			et_join_enterprise_create.setText("");
			et_join_enterprise_keyword.setText("");
			// Hides any leftover search results so they cannot be tapped while in create mode.
			rg_join_enterprise_keyword.setVisibility(View.GONE);
			break;
		case R.id.rb_join_enterprise_keyword:
			rb_join_enterprise_keyword.setChecked(true);
			rb_join_enterprise_create.setChecked(false);
			
			ll_join_enterprise_keyword.setVisibility(View.VISIBLE);
			et_join_enterprise_create.setVisibility(View.GONE);
			
			isCreateNew = false;
			
			//清空内容
			et_join_enterprise_create.setText("");
			et_join_enterprise_keyword.setText("");
			// Dropping the previous pick forces a new search and selection before joinEnterprise
			// accepts keyword mode.
			enterprise = null;
			break;
		case R.id.iv_join_enterprise_keyword:
			Search();
			break;
		case R.id.btn_join_enterprise_save://保存按钮
			joinEnterprise();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the request from the current mode. Domain mode sends only pid=edpid, create mode
	 * sends only the typed name, and keyword mode reuses the picked enterprise. Empty input or no
	 * pick shows a toast and sends nothing.
	 */
	private void joinEnterprise()
	{
		if(isJoinedExist)
		{
			enterprise = new Enterprise();
			enterprise.setPid(user.getEdpid());
		}
		else if(isCreateNew)//新企业
		{
			// Only an empty string is rejected; a name of spaces passes.
			if(TextUtils.isEmpty(et_join_enterprise_create.getText().toString()))
			{
				Toast.makeText(this, "企业名称不能为空。", Toast.LENGTH_LONG).show();
				return;
			}
			
			enterprise = new Enterprise();
			enterprise.setName(et_join_enterprise_create.getText().toString());
		}
		else//已有企业
		{
			if(enterprise == null || GlobalUtil.isUUIDNull(enterprise.getPid()))
			{
				Toast.makeText(this, "还未选择要加入的企业。", Toast.LENGTH_LONG).show();
				return;
			}
		}
		// The dialog is cancelable, so the user can change mode while waiting. The finals snapshot
		// the flags and target so the callback acts on what was actually sent.
		progressDialog = ProgressDialog.show(this, "", "正在发送请求，请稍候...", true, true);
		final boolean joinedExist = isJoinedExist;
		final boolean createNew = isCreateNew;
		final Enterprise sentEnterprise = enterprise;
		user.joinEnterprise(enterprise, new EntityBase.RequestCallbackListener()
		{
			@Override
			public void callBack(Object obj)
			{
				progressDialog.dismiss();
				if(obj != null)
				{
					Bundle bundle = (Bundle) obj;
					if(bundle.getBoolean("issuccess"))
					{
						// The mode flags are the ones captured when the request was sent.
						if(joinedExist)
						{
							// Copies the domain-match fields into the joined fields so that
							// fillDatas now takes the applying branch.
							user.setEid(user.getEdpid());
							user.setEn(user.getEden());
							fillDatas();
						}
						else if(createNew)
						{
							//更新取关系数组并加载主页
							refreshUserInfo();
						}
						else
						{
							// Uses the snapshot rather than the field, since the field may have
							// been cleared or replaced by later clicks.
							user.setEid(sentEnterprise.getPid());
							user.setEn(sentEnterprise.getName());
							fillDatas();
						}
					}
					else
					{
						Toast.makeText(JoinEnterpriseActivity.this, bundle.getString("data"), Toast.LENGTH_LONG).show();;
					}
				}
			}
		});
	}
	
	private void refreshUserInfo()
	{
		// Skips the dialog while finishing. In that case progressDialog still holds the earlier,
		// already dismissed one, and the callback dismisses it again.
		if (!isFinishing()) progressDialog = ProgressDialog.show(this, "", "正在获取用户信息，请稍候...", true, true);
		user.refresh(new EntityBase.RequestCallbackListener()
		{
			@Override
			public void callBack(Object obj)
			{
				if(progressDialog != null)
				{
					progressDialog.dismiss();
				}
				if(obj != null)
				{
					if(((Bundle) obj).getBoolean("issuccess"))
					{
						// Only after a successful refresh is the colleague list requested, giving
						// the chain refresh, then list, then MainActivity.
						getUserArray();
					}
					else
					{
						Toast.makeText(JoinEnterpriseActivity.this, ((Bundle) obj).getString("data"), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}
	
	private void getUserArray()
	{
		if (!isFinishing()) progressDialog = ProgressDialog.show(this, "", "正在获取同事列表，请稍候...", true, true);
		// A separate User built on this activity fetches the list; the serialized user field is
		// not used for it.
		new User(this).getNewUserList(new EntityBase.RequestCallbackListener()
		{
			@Override
			public void callBack(Object obj)
			{
				if(progressDialog != null)
				{
					progressDialog.dismiss();
				}
				Bundle bundle = (Bundle) obj;
				if(bundle == null)
				{
					Toast.makeText(JoinEnterpriseActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				}
				else if(bundle.getBoolean("issuccess"))
				{
					Intent intent = new Intent(JoinEnterpriseActivity.this, MainActivity.class);
					startActivity(intent);
					
					Intent tempintent = new Intent();
					// Result code 100 tells the launching activity the user is now in an
					// enterprise; finish runs after starting MainActivity so the new screen
					// replaces this one.
					setResult(100, tempintent);
					finish();
				}
				else
				{
					// Non-success list responses go to the base class's checkErrorCode rather than
					// a plain toast.
					checkErrorCode(bundle, JoinEnterpriseActivity.this);
				}
			}
		});
	}
	
	private void Search()
	{
		// Old results are removed before validation, so even an empty-keyword attempt clears the
		// previous list.
		rg_join_enterprise_keyword.removeAllViews();
		if(TextUtils.isEmpty(et_join_enterprise_keyword.getText().toString()))
		{
			Toast.makeText(this, "企业名称不能为空。", Toast.LENGTH_LONG).show();
			return;
		}
		progressDialog = ProgressDialog.show(this, "", "正在查找企业，请稍候...", true, true);
		Enterprise tempEnt = new Enterprise();
		tempEnt.getEnterprises(et_join_enterprise_keyword.getText().toString(), new EntityBase.RequestCallbackListener()
		{
			@Override
			public void callBack(Object obj)
			{
				progressDialog.dismiss();
				Bundle bundle = (Bundle) obj;
				if(bundle == null)
				{
					Toast.makeText(JoinEnterpriseActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				}
				else if(bundle.getBoolean("issuccess"))
				{
					@SuppressWarnings("unchecked")
					ArrayList<Enterprise> list = (ArrayList<Enterprise>) bundle.getSerializable("data");
					if(list == null)
					{
						Toast.makeText(JoinEnterpriseActivity.this, "数据异常", Toast.LENGTH_LONG).show();
					}
					else if(list.size() == 0)
					{
						Toast.makeText(JoinEnterpriseActivity.this, "暂无相关企业。", Toast.LENGTH_LONG).show();
					}
					else
					{
						// The group is made visible and the keyboard hidden only when there is at
						// least one result; null and empty lists only toast.
						rg_join_enterprise_keyword.setVisibility(View.VISIBLE);
						GlobalUtil.hideInput(JoinEnterpriseActivity.this, et_join_enterprise_keyword);
						for(Enterprise tempE : list)
						{
							RadioButton radioButton = new RadioButton(JoinEnterpriseActivity.this);
							radioButton.setText(tempE.getName());
							radioButton.setTextColor(getResources().getColor(R.color.title_while));
							radioButton.setButtonDrawable(R.drawable.selector_radiobutton);
							// Left padding is a fixed 48 pixels, with vertical padding taken from
							// MainActivity.MarginSize.
							radioButton.setPadding(48, MainActivity.MarginSize, 0, MainActivity.MarginSize);
							// The tag carries the Enterprise so the click handler can recover it
							// without a separate index lookup.
							radioButton.setTag(tempE);
							radioButton.setGravity(Gravity.CENTER_VERTICAL);
							radioButton.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									RadioButton tempRadioButton = (RadioButton) v;
									// Selecting stores the target and copies its name into the
									// keyword field, then clears and hides the list. Choosing a
									// different enterprise needs a new search.
									enterprise = (Enterprise) tempRadioButton.getTag();
									tempRadioButton.setChecked(true);
									et_join_enterprise_keyword.setText(enterprise.getName());
									rg_join_enterprise_keyword.removeAllViews();
									rg_join_enterprise_keyword.setVisibility(View.GONE);
								}
							});
							rg_join_enterprise_keyword.addView(radioButton);
						}
					}
				}
				else
				{
					Toast.makeText(JoinEnterpriseActivity.this, bundle.getString("data"), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
