/*
 * Android screen in a phone sign-up flow where the user either creates a new enterprise space by
 * typing a name, or applies to join an existing one found by a name search or by a numeric code.
 * The flags isCreate and isByName are set by the radio buttons and the name/code toggle; they
 * decide which inputs are visible and which branch join() takes. Search results fill a radio group
 * whose buttons carry their Enterprise in the view tag, and tapping one sets teamid and teamname.
 * join() validates the input and opens PhoneSignUpJoinConfirmActivity, directly or, for a code,
 * from the callback of an asynchronous detail lookup, then finishes this activity.
 */
package cn.jaldavel.android.activity.common;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.Enterprise;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;

import java.util.ArrayList;
import java.util.UUID;

public class PhoneSignUpJoinActivity extends BaseBackActivity{

	private ImageButton ib_phonesignup_join_back;
	private RadioButton rb_phonesignup_join_create;
	private RadioButton rb_phonesignup_join_apply;
	
	private EditText et_phonesignup_join_name;
	private LinearLayout ll_phonesignup_join_keyword;
	private EditText et_phonesignup_join_keyword;
	private ImageView iv_phonesignup_join_keyword;
	private RadioGroup rg_phonesignup_join_keyword;
	private TextView tv_phonesignup_join_name_code;
	private Button btn_phonesignup_join_next;

	/**
	 * Id of the chosen enterprise; it is cleared to null on every mode or name/code switch, and
	 * the by-name join branch refuses to continue while GlobalUtil.isUUIDNull reports it empty.
	 */
	private UUID teamid = null;
	/**
	 * Holds the name passed in by the intent, the typed name in create mode, or the name of the
	 * enterprise picked from a search or code lookup.
	 */
	private String teamname = "";
	/**
	 * Starts in create mode; the apply button resets the apply inputs only when this is still
	 * true, that is, on the switch away from create.
	 */
	private boolean isCreate = true;
	private boolean isByName = true;//true:isByName false:isByCode
	/**
	 * Last enterprise tapped in the search result list.
	 */
	private Enterprise enterprise;
	@Override
	protected int getContentViewID() {
		return R.layout.activity_phonesignup_join;
	}

	@Override
	protected void initView() {
		ib_phonesignup_join_back = (ImageButton) findViewById(R.id.ib_phonesignup_join_back);
		rb_phonesignup_join_create = (RadioButton) findViewById(R.id.rb_phonesignup_join_create);
		rb_phonesignup_join_apply = (RadioButton) findViewById(R.id.rb_phonesignup_join_apply);
		et_phonesignup_join_name = (EditText) findViewById(R.id.et_phonesignup_join_name);
		ll_phonesignup_join_keyword = (LinearLayout) findViewById(R.id.ll_phonesignup_join_keyword);
		et_phonesignup_join_keyword = (EditText) findViewById(R.id.et_phonesignup_join_keyword);
		iv_phonesignup_join_keyword = (ImageView) findViewById(R.id.iv_phonesignup_join_keyword);
		rg_phonesignup_join_keyword = (RadioGroup) findViewById(R.id.rg_phonesignup_join_keyword);
		tv_phonesignup_join_name_code = (TextView) findViewById(R.id.tv_phonesignup_join_name_code);
		btn_phonesignup_join_next = (Button) findViewById(R.id.btn_phonesignup_join_next);
	}

	@Override
	protected void getIntentInfo() {
		// getStringExtra gives null when the extra is absent; TextUtils.isEmpty treats null as
		// empty, so the field stays null until a mode switch or join() overwrites it.
		teamname = getIntent().getStringExtra("teamname");
		if(!TextUtils.isEmpty(teamname)){
			et_phonesignup_join_name.setText(teamname);
			try {
				// Puts the cursor after the prefilled name; any failure here is only logged.
				Selection.setSelection(et_phonesignup_join_name.getEditableText(), teamname.length());
			} catch (Exception e) {
				LogUtil.i("PhoneSignUpJoinActivity:"+e.toString());
			}
		}
	}

	@Override
	protected void setListener() {
		// Every listener here routes to this activity's onClick; the result buttons built in
		// querySpaces get their own listeners instead.
		ib_phonesignup_join_back.setOnClickListener(this);
		rb_phonesignup_join_create.setOnClickListener(this);
		rb_phonesignup_join_apply.setOnClickListener(this);
		iv_phonesignup_join_keyword.setOnClickListener(this);
		tv_phonesignup_join_name_code.setOnClickListener(this);
		btn_phonesignup_join_next.setOnClickListener(this);
	}
	
	@Override
	protected void fillDatas() {		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_phonesignup_join_back:
			finish();
			break;
		case R.id.rb_phonesignup_join_create:
			// Create mode always searches by name afterwards, and clearing the name field means a
			// return to create starts from an empty name.
			isCreate = true;
			isByName = true;
			et_phonesignup_join_name.setVisibility(View.VISIBLE);
			et_phonesignup_join_name.setText("");
			tv_phonesignup_join_name_code.setVisibility(View.GONE);
			ll_phonesignup_join_keyword.setVisibility(View.GONE);
			break;
		case R.id.rb_phonesignup_join_apply:
			// The reset runs only when arriving from create mode, so tapping apply again while
			// already applying keeps the keyword, the current selection and the name/code choice.
			if(isCreate){
				et_phonesignup_join_keyword.setHint(getResources().getString(R.string.phonesignup_hint_spacekeyword));
				iv_phonesignup_join_keyword.setVisibility(View.VISIBLE);
				tv_phonesignup_join_name_code.setText(getResources().getString(R.string.phonesignup_spacecode));
				isByName = true;
				et_phonesignup_join_keyword.setText("");
				teamid = null;
				teamname = "";
			}
			isCreate = false;
			et_phonesignup_join_name.setVisibility(View.GONE);			
			tv_phonesignup_join_name_code.setVisibility(View.VISIBLE);
			ll_phonesignup_join_keyword.setVisibility(View.VISIBLE);
			break;
		case R.id.iv_phonesignup_join_keyword:
			querySpaces();
			break;
		case R.id.tv_phonesignup_join_name_code:
			// Either direction clears the keyword and the selection, so an enterprise picked in a
			// name search cannot be carried into code entry or back.
			if(isByName){//name->code
				isByName = false;
				et_phonesignup_join_keyword.setHint(getResources().getString(R.string.phonesignup_hint_spacecode));
				iv_phonesignup_join_keyword.setVisibility(View.GONE);
				tv_phonesignup_join_name_code.setText(getResources().getString(R.string.phonesignup_spacename));
			}else{//code->name
				isByName = true;
				et_phonesignup_join_keyword.setHint(getResources().getString(R.string.phonesignup_hint_spacekeyword));
				iv_phonesignup_join_keyword.setVisibility(View.VISIBLE);
				tv_phonesignup_join_name_code.setText(getResources().getString(R.string.phonesignup_spacecode));
			}
			et_phonesignup_join_keyword.setText("");
			teamid = null;
			teamname = "";			
			break;
		case R.id.btn_phonesignup_join_next:
			join();
			break;
		default:
			break;
		}
	}

	private void querySpaces() {
		// Old result buttons are removed before validation, so a rejected keyword also leaves the
		// list empty.
		rg_phonesignup_join_keyword.removeAllViews();
		if(TextUtils.isEmpty(et_phonesignup_join_keyword.getText().toString())){
			Toast.makeText(PhoneSignUpJoinActivity.this, "企业名称不能为空。", Toast.LENGTH_LONG).show();
		}else{
			// The limit counts String characters, so 25 Chinese or 25 Latin characters both pass
			// and 26 of either fail.
			if(et_phonesignup_join_keyword.getText().toString().length() > 25){
				Toast.makeText(PhoneSignUpJoinActivity.this, "企业名称长度不能大于25。", Toast.LENGTH_LONG).show();
			}else{
				// The dialog is cancelable; the callback still runs and dismisses it.
				progressDialog = ProgressDialog.show(PhoneSignUpJoinActivity.this, "", "正在查找企业，请稍候...", true, true);
				Enterprise ent = new Enterprise();
				ent.getEnterprises(et_phonesignup_join_keyword.getText().toString(), new EntityBase.RequestCallbackListener() {					
					@Override
					public void callBack(Object obj) {
						// Dismissed first so the dialog closes on every outcome of the lookup.
						progressDialog.dismiss();	
						Bundle result = (Bundle) obj;
						if(result == null){
							Toast.makeText(PhoneSignUpJoinActivity.this, "回调失败", Toast.LENGTH_LONG).show();
						}else if(result.getBoolean("issuccess")){
							ArrayList<Enterprise> datas = (ArrayList<Enterprise>) result.getSerializable("data");
							if(datas == null){
								Toast.makeText(PhoneSignUpJoinActivity.this, "数据异常", Toast.LENGTH_LONG).show();
							}else if(datas.size() == 0){//显示相关企业为空的提示
								Toast.makeText(PhoneSignUpJoinActivity.this, "暂无相关企业。", Toast.LENGTH_LONG).show();
								rg_phonesignup_join_keyword.setVisibility(View.GONE);
							}else{//显示相关企业为列表
								RadioButton tempcb;
								rg_phonesignup_join_keyword.setVisibility(View.VISIBLE);
								GlobalUtil.hideInput(PhoneSignUpJoinActivity.this, et_phonesignup_join_keyword);//隐藏键盘
								for (Enterprise tempE:datas) {
									tempcb = new RadioButton(PhoneSignUpJoinActivity.this);
									tempcb.setText(tempE.getName());
									tempcb.setTextColor(getResources().getColor(R.color.title_while));
									tempcb.setButtonDrawable(R.drawable.selector_radiobutton);
									// setPadding takes pixels: 48 on the left for the radio
									// drawable, MainActivity.MarginSize above and below.
									tempcb.setPadding(48, MainActivity.MarginSize, 0, MainActivity.MarginSize);
									// The tag carries the Enterprise to the click handler below,
									// which reads the id and name back from it.
									tempcb.setTag(tempE);
									tempcb.setGravity(Gravity.CENTER_VERTICAL);
									tempcb.setOnClickListener(new View.OnClickListener() {										
										@Override
										public void onClick(View v) {
											RadioButton tempRadioButton = (RadioButton) v;
											enterprise = (Enterprise) tempRadioButton.getTag();
											tempRadioButton.setChecked(true);
											// Selecting fills the keyword with the chosen name,
											// records teamname and teamid, and collapses the list
											// so only one choice stays active.
											et_phonesignup_join_keyword.setText(enterprise.getName());
											teamname = enterprise.getName();
											rg_phonesignup_join_keyword.removeAllViews();
											rg_phonesignup_join_keyword.setVisibility(View.GONE);
											teamid = enterprise.getPid();
										}
									});
									rg_phonesignup_join_keyword.addView(tempcb);
								}
							}
						}else{
							Toast.makeText(PhoneSignUpJoinActivity.this, result.getString("data"), Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}
	}
	
	//加入或申请AT空间
	private void join() {
		// Built up front and reused by the create branch and the non-invite by-name branch.
		Intent intent = new Intent(PhoneSignUpJoinActivity.this, PhoneSignUpJoinConfirmActivity.class);
		if(isCreate){//创建AT空间
			teamname = et_phonesignup_join_name.getText().toString();
			if(TextUtils.isEmpty(teamname)){
				Toast.makeText(PhoneSignUpJoinActivity.this, "企业名称不能为空", Toast.LENGTH_SHORT).show();
			}else{
				int len = GlobalUtil.getTextCount(teamname);
				// Both bounds are inclusive: a count of 7 is rejected, 8 and 50 are accepted, 51
				// is rejected.
				if(len<8 ||len >50){
					Toast.makeText(PhoneSignUpJoinActivity.this, "企业名称长度限制为中文4~25个或英文8~50个。", Toast.LENGTH_SHORT).show();
				}else{
					intent.putExtra("teamname", teamname);
					// The create path sends iscancel true and isapplying false and no teamid.
					intent.putExtra("iscancel", true);
					intent.putExtra("isapplying", false);
					startActivity(intent);
					finish();
				}
			}
		}else{//依名称或邀请码申请AT空间
			// By name, a selection from the search list is required; typing a keyword without
			// tapping a result leaves teamid null.
			if(isByName){
				if(GlobalUtil.isUUIDNull(teamid)){
					Toast.makeText(PhoneSignUpJoinActivity.this, "还未选择企业。", Toast.LENGTH_SHORT).show();
				}else{
					if(TextUtils.isEmpty(teamname)){
						Toast.makeText(PhoneSignUpJoinActivity.this, "企业名称不能为空", Toast.LENGTH_SHORT).show();
					}else{
						// When the chosen id matches the non-empty itid of the User instance, the
						// confirm screen gets the user's own itn and itid with isinvite true;
						// otherwise it gets the selected name and id with isinvite false.
						if((!GlobalUtil.isUUIDNull(User.getInstance().getItid()))&&teamid.equals(User.getInstance().getItid())){
							intent = new Intent(PhoneSignUpJoinActivity.this, PhoneSignUpJoinConfirmActivity.class);
							intent.putExtra("teamname", User.getInstance().getItn());
							intent.putExtra("teamid", User.getInstance().getItid());
							intent.putExtra("iscancel", true);
							intent.putExtra("isapplying", false);
							intent.putExtra("isinvite", true);
							startActivity(intent);
						}else{
							intent.putExtra("teamname", teamname);
							intent.putExtra("teamid", teamid);
							intent.putExtra("iscancel", true);
							intent.putExtra("isapplying", false);
							intent.putExtra("isinvite", false);
							startActivity(intent);
						}
						// Runs after either branch, so this screen is closed whichever confirm
						// intent was started.
						finish();
					}
				}
			}else{
				String teamcode = et_phonesignup_join_keyword.getText().toString();
				if(TextUtils.isEmpty(teamcode)){
					Toast.makeText(PhoneSignUpJoinActivity.this, "企业代码不能为空", Toast.LENGTH_SHORT).show();
				}else{
					// Starts at -1 so that any parse failure, such as "abc" or a value beyond int
					// range, falls into the check below; "0042" parses to 42 and is accepted, "0"
					// and "-3" are rejected.
					int code = -1;
					try {
						code = Integer.valueOf(teamcode);
					} catch (Exception e) {
					}
					if(code <= 0){
						Toast.makeText(PhoneSignUpJoinActivity.this, "企业代码不合法", Toast.LENGTH_SHORT).show();
					}else{
						getEnterprie(code);
					}
				}
			}
		}
	}

	/**
	 * Looks up one enterprise by its numeric code, then routes to the confirm screen as the
	 * by-name branch does, using the returned id and name.
	 */
	private void getEnterprie(int teamcode) {
		progressDialog = ProgressDialog.show(PhoneSignUpJoinActivity.this, "", "正在查询企业，请稍候...", true, true);
		Enterprise ent = new Enterprise();
		ent.getEnterpriseDetail(teamcode, new EntityBase.RequestCallbackListener() {			
			@Override
			public void callBack(Object obj) {
				if(progressDialog!=null)
					progressDialog.dismiss();	
				// A null result only closes the dialog and gives the user no message.
				if(obj == null)
					return;
				Bundle result = (Bundle) obj;
				if(result.getBoolean("issuccess")){
					Enterprise tempE = (Enterprise) result.getSerializable("data");
					if(tempE == null){
						Toast.makeText(PhoneSignUpJoinActivity.this, "未查询到企业。", Toast.LENGTH_LONG).show();
					}else{
						// The fields are updated from the lookup before routing, so the match test
						// below uses the found enterprise's id.
						teamid = tempE.getPid();
						teamname = tempE.getName();
						if((!GlobalUtil.isUUIDNull(User.getInstance().getItid()))&&teamid.equals(User.getInstance().getItid())){
							Intent intent = new Intent(PhoneSignUpJoinActivity.this, PhoneSignUpJoinConfirmActivity.class);
							intent.putExtra("teamname", User.getInstance().getItn());
							intent.putExtra("teamid", User.getInstance().getItid());
							intent.putExtra("iscancel", true);
							intent.putExtra("isapplying", false);
							intent.putExtra("isinvite", true);
							startActivity(intent);
						}else{
							// Unlike the by-name branch, this intent carries no isinvite extra.
							Intent intent = new Intent(PhoneSignUpJoinActivity.this, PhoneSignUpJoinConfirmActivity.class);
							intent.putExtra("teamid", teamid);
							intent.putExtra("teamname", teamname);
							intent.putExtra("iscancel", true);
							intent.putExtra("isapplying", false);
							startActivity(intent);
						}
						// Closes this screen after either confirm intent has been started.
						finish();
					}
				}else{
					Toast.makeText(PhoneSignUpJoinActivity.this, result.getString("data"), Toast.LENGTH_LONG).show();
				}
			}
		});
	}	
}
