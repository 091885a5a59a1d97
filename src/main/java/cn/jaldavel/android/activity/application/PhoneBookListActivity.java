/*
 * Lists phone contacts that can be invited, then sends an invitation for the checked ones.
 * fillDatas reads name and number from the contacts provider. It drops entries without a valid
 * number, with a number already registered, or without a name, and marks numbers this user has
 * already invited. filter orders the rows by initial with letter groups first, and
 * getLetterPosition records where each group starts so the side letter bar can jump there. invite
 * joins the checked numbers into one request and stores each number the reply reports as
 * successful.
 */
package cn.jaldavel.android.activity.application;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.PhoneBookListAdapter;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.view.SideLetterBar;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.PhoneBookUser;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.FirstLetterUtil;
import cn.jaldavel.android.util.GlobalUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/***********************************************************************************************************
 *  手机好友页面
 * 
 ***********************************************************************************************************/
public class PhoneBookListActivity extends BaseBackActivity {

	private ImageButton ib_invite_phonebook_back;
	private TextView tv_invite_phonebook_invite;
	private ListView lv_invite_phonebook_list;
	private TextView tv_invite_phonebook_no_data;
	private TextView tv_invite_phonebook_letter;
	private SideLetterBar slb_invite_phonebook_list;
	
	private PhoneBookListAdapter adapter;
	// 联系人全部信息
	ArrayList<PhoneBookUser> phoneBookUsers = new ArrayList<PhoneBookUser>();
	// 临时变量ArrayList
	ArrayList<PhoneBookUser> temPhoneBookUsers = new ArrayList<PhoneBookUser>();
    // 字母集合
    ArrayList<String> initials = new ArrayList<String>();
    /**
     * Maps a group's first letter to the list position of its first row. getLetterPosition fills
     * it and the side bar listener reads it.
     */
    private HashMap<String, Integer> alphaIndexer;
    /**
     * Same length as the displayed list. Only positions where a new letter group starts hold that
     * letter; the rest stay null.
     */
    private String[] sections;
    
    /**
     * Only the name and number columns are queried. The two index constants below are their
     * positions in this projection.
     */
    private static final String[] PHONES_PROJECTION = new String[] { Phone.DISPLAY_NAME, Phone.NUMBER };
    
    private final static int PHONES_DISPLAY_NAME_INDEX = 0;
	private final static int PHONES_NUMBER_INDEX = 1;	
		
	@Override
	protected int getContentViewID() {
		return R.layout.activity_invite_phonebook;
	}

	@Override
	protected void initView() {
		ib_invite_phonebook_back = (ImageButton)findViewById(R.id.ib_invite_phonebook_back);
		tv_invite_phonebook_invite = (TextView)findViewById(R.id.tv_invite_phonebook_invite);
		lv_invite_phonebook_list = (ListView)findViewById(R.id.lv_invite_phonebook_list);
		tv_invite_phonebook_no_data = (TextView)findViewById(R.id.tv_invite_phonebook_no_data);
		tv_invite_phonebook_letter = (TextView)findViewById(R.id.tv_invite_phonebook_letter);
		slb_invite_phonebook_list = (SideLetterBar)findViewById(R.id.slb_invite_phonebook_list);
	}

	@Override
	protected void getIntentInfo() {
		
	}

	@Override
	protected void setListener() {
		
		ib_invite_phonebook_back.setOnClickListener(this);
		tv_invite_phonebook_invite.setOnClickListener(this);
		
		//设置滑块监听器
		slb_invite_phonebook_list.setOnTouchingLetterChangedListener(new LetterListViewListener());
		//设置中央的选中字母及样式
        slb_invite_phonebook_list.setTextView(tv_invite_phonebook_letter);
	}

	@Override
	protected void fillDatas() {
		ContentResolver resolver = getContentResolver();
		// 获取手机联系人
		Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,PHONES_PROJECTION, null, null, null);
		// A null cursor skips reading and leaves the list empty, so the no-data view is shown.
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {
				PhoneBookUser phoneBookUser = new PhoneBookUser();				
				
				//得到手机号码
				String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
				// Validity is checked on the raw number, before any +86 prefix is removed.
				if (TextUtils.isEmpty(phoneNumber)||!GlobalUtil.isPhone(phoneNumber))
					continue;
				// A number starting with +86 keeps only the digits after it. The registration
				// check, the invited check and the stored invitation all use the number without
				// that prefix.
				if(phoneNumber.startsWith("+86"))
					phoneNumber = phoneNumber.substring(3);
				//检测该手机号是否是已注册
				User user = new User(PhoneBookListActivity.this);
				// Numbers that already belong to a registered user are left out of the list.
				if(user.isExistPhone(phoneNumber))
					continue;
				//得到联系人名称
				String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
				//Sim卡中没有联系人名称
				if (TextUtils.isEmpty(contactName))
					continue;
				
				// Numbers already recorded as invited by the current user get the (已邀请) suffix and
				// the invited flag.
				if(new PhoneBookUser(this).isExist(User.getInstance().getId(), phoneNumber)){
					phoneBookUser.setName(contactName + "(已邀请)");
					phoneBookUser.setInvited(true);
				}else{
					phoneBookUser.setName(contactName);
				}
				// The initial comes from the plain contact name, not the suffixed one.
				phoneBookUser.setInitial(FirstLetterUtil.getFirstLetter(contactName).toUpperCase());				
				phoneBookUser.setPhoneNum(phoneNumber);
				phoneBookUsers.add(phoneBookUser);	
			}
			phoneCursor.close();
		}
		
		// filter fills temPhoneBookUsers, which is the list the adapter shows and invite reads.
		filter();
		
		// An empty filtered list hides both the list and the invite button and shows the no-data
		// text.
		if(temPhoneBookUsers.size() > 0){
			lv_invite_phonebook_list.setVisibility(View.VISIBLE);
			tv_invite_phonebook_no_data.setVisibility(View.GONE);
			
			adapter = new PhoneBookListAdapter(this,temPhoneBookUsers);
	        lv_invite_phonebook_list.setAdapter(adapter);
	        adapter.notifyDataSetChanged();
	        tv_invite_phonebook_invite.setVisibility(View.VISIBLE);
		}else{
			lv_invite_phonebook_list.setVisibility(View.GONE);
			tv_invite_phonebook_no_data.setVisibility(View.VISIBLE);
			tv_invite_phonebook_invite.setVisibility(View.GONE);
		}
	}

	/**
	 * Sorts by name, marks empty initials with #, then orders by initial with a bubble sort that
	 * keeps names alphabetical inside each group. Finally it moves every non-letter group after
	 * the letters. An empty source list returns early and leaves the displayed list untouched.
	 */
	private void filter() {
		
		if (phoneBookUsers == null  || phoneBookUsers.size() <= 0) {
			return;
		} 
		
		// 排序
		Comparator<PhoneBookUser> comp = new SortComparator();
		// Name order is set first. The later swaps happen only on a strictly greater initial, so
		// rows with equal initials keep this order.
		Collections.sort(phoneBookUsers, comp);

		// 设置temPhoneBookUsers
		temPhoneBookUsers.clear();
		ArrayList<PhoneBookUser> tempUsers = null;
		tempUsers = new ArrayList<PhoneBookUser>();
		for (PhoneBookUser phoneBookUser : phoneBookUsers) {
			if (TextUtils.isEmpty(phoneBookUser.getInitial())){				
				// Rows with an empty initial fall into the # group.
				phoneBookUser.setInitial("#");
			}
		}
		//排序
		tempUsers.addAll(phoneBookUsers);
		for (int i = 0; i < tempUsers.size(); i++) {
			for (int j = 0; j < tempUsers.size() - i - 1; j++) {
				if (tempUsers.get(j).getInitial().compareToIgnoreCase(tempUsers.get(j+1).getInitial()) > 0) {					
					PhoneBookUser tempUser = tempUsers.get(j);
					tempUsers.set(j, tempUsers.get(j+1));
					tempUsers.set(j+1, tempUser);				
				}
			}
		}

		// 将"#" 排列在最后
		for (int z = tempUsers.size() - 1; z >= 0; z--) {
			// Walking from the end, letter rows are inserted at the front, so A to Z keep their
			// order. Other rows are appended, so they come out in reverse of their sorted order.
			// Example: sorted [#x, A, B] gives A, B, #x.
			String firstLetter = tempUsers.get(z).getInitial().substring(0, 1);
			if (firstLetter.toUpperCase(Locale.getDefault()).toCharArray()[0] >= 'A' 
					&& firstLetter.toUpperCase(Locale.getDefault()).toCharArray()[0] <= 'Z'){				
				temPhoneBookUsers.add(0, tempUsers.get(z));
			}else{
				temPhoneBookUsers.add(temPhoneBookUsers.size(), tempUsers.get(z));
			}
		}
	
		// Letter positions are rebuilt every time the order is rebuilt.
		getLetterPosition();
	}

	/**
	 * Compares each row's first letter with the previous row's; a change marks the start of a
	 * group. Example: initials A, A, B give A→0 and B→2.
	 */
	private void getLetterPosition() {
		alphaIndexer = new HashMap<String, Integer>();
		sections = new String[temPhoneBookUsers.size()];
		for (int i = 0; i < temPhoneBookUsers.size(); i++) {
			// 当前汉语拼音首字母
			String currentStr = temPhoneBookUsers.get(i).getInitial().substring(0, 1);
			// 上一个汉语拼音首字母，如果不存在为“#”
			String previewStr = (i - 1) >= 0 ? temPhoneBookUsers.get(i - 1).getInitial().substring(0, 1) : "#";
			if (!previewStr.equals(currentStr)) {
				String name = temPhoneBookUsers.get(i).getInitial().substring(0, 1);
				alphaIndexer.put(name, i);
				sections[i] = name;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_invite_phonebook_back:
			finish();
			break;
		case R.id.tv_invite_phonebook_invite:
			invite();
			break;
		default:
			break;
		}
	}

	/**
	 * Joins checked numbers as ",n1,n2" and drops the leading comma to give "n1,n2". More than 20
	 * checked, or none checked, shows a message and sends no request.
	 */
	private void invite() {
		int count = 0;
		StringBuffer sBuffer = new StringBuffer();
		for (PhoneBookUser item : temPhoneBookUsers) {
			if(item.isChecked()){
				count++;
				sBuffer.append(",").append(item.getPhoneNum());
			}
		}	
		if(count>20){
			Toast.makeText(this, "一次最多邀请20人。", Toast.LENGTH_LONG).show();
		}else{
			if(sBuffer.length()==0){
				Toast.makeText(this, "未选择邀请的联系人。", Toast.LENGTH_LONG).show();
			}else{
				if(sBuffer.length()>0)
					sBuffer=sBuffer.delete(0, 1);
				// The dialog is cancelable and is dismissed in the callback before the reply is
				// read.
				progressDialog =  ProgressDialog.show(this, "", "正在发送，请稍候...", true,true);
				new User().invitePhoneUser(sBuffer.toString(), new EntityBase.RequestCallbackListener() {
					
					@Override
					public void callBack(Object obj) {
						// The reply is handled only while progressDialog is set.
						if (progressDialog != null) {
							progressDialog.dismiss();
							Bundle bundle = (Bundle)obj;
							if(bundle==null){
								Toast.makeText(PhoneBookListActivity.this, "回调失败", Toast.LENGTH_LONG).show();								
							}else{
								// The data string is read as comma-separated phone:status items.
								// Each item whose status contains 成功 is saved as invited; for
								// example, "n1:成功,n2:x" saves only n1.
								if(bundle.getBoolean("issuccess")){			
									String result=bundle.getString("data");
									String[] resultsStrings = result.split(",");
									if(resultsStrings!=null&&resultsStrings.length>0){
										for(int i = 0;i<resultsStrings.length;i++){
											String[] successString = resultsStrings[i].split(":");
											// Items without exactly one colon are skipped.
											if(successString!=null&&successString.length==2){
												if(successString[1].contains("成功")){
													savetodb(successString[0]);
												}
											}
										}
									}
									// Shows the whole reply with one item per line, unless the
									// activity is already finishing. Confirming the dialog also
									// closes this screen.
									if (!isFinishing()) new AlertDialog.Builder(PhoneBookListActivity.this)
							        .setMessage(result.replace(",", "\r\n"))
							        .setPositiveButton("确定", new DialogInterface.OnClickListener() {								
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										finish();
									}
									}).show();
								}else{
									// A failed reply is handed to the base class's checkErrorCode.
									checkErrorCode(bundle, PhoneBookListActivity.this);
								}
							}
						}
					}
				});
			}
		}
	}
	
	/**
	 * Splits on commas and inserts one PhoneBookUser row per number for the current user id. The
	 * caller passes a single number, so one row is inserted; empty input inserts nothing.
	 */
	private void savetodb(String phonesString){
		if(TextUtils.isEmpty(phonesString))
			return;
		String[] phones = phonesString.split(",");
		if(phones==null||phones.length==0)
			return;
		for(String str:phones){
			new PhoneBookUser(this).insert(new PhoneBookUser(User.getInstance().getId(), str));
		}
	}
	
	/**
	 * Case-insensitive order by display name, including any (已邀请) suffix.
	 */
	public class SortComparator implements Comparator<PhoneBookUser> {
		@Override
		public int compare(PhoneBookUser lhs, PhoneBookUser rhs) {
			return lhs.getName().compareToIgnoreCase(rhs.getName());
		}
	}
	
	/**
	 * Moves the list to the first row of the touched letter and ignores letters that have no
	 * group. The selection is posted to the list's queue instead of being set directly.
	 */
	private class LetterListViewListener implements SideLetterBar.OnTouchingLetterChangedListener {
		 @Override
		 public void onTouchingLetterChanged(final String s) {
			if (alphaIndexer != null && alphaIndexer.get(s) != null) {
				final int position = alphaIndexer.get(s);
				lv_invite_phonebook_list.post(new Runnable() {
					@Override
					public void run() {
						lv_invite_phonebook_list.setSelection(position);
					}
				});
			}
		  }
	  }  
}
