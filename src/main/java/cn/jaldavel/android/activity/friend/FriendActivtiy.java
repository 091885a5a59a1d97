/*
 * Shows the contact list grouped by initial letter, with a side letter bar for jumping to a
 * letter. On first load the list comes from a database query on a worker thread, which posts its
 * result back through a Handler. An empty result starts a web fetch, and the same fetch serves
 * pull-to-refresh and later fillDatas calls. Loaded data goes through showUserList, which drops
 * users with status 5, sorts by initials, builds the letter index and pads the list before
 * attaching a new FriendAdapter. The loading animation is driven by broadcasts to a receiver
 * outside this class.
 */
package cn.jaldavel.android.activity.friend;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.FriendAdapter;
import cn.jaldavel.android.activity.base.BaseChildActivity;
import cn.jaldavel.android.activity.view.SideLetterBar;
import cn.jaldavel.android.activity.work.RelationActivity;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.widget.RefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * 朋友圈主界面
 * 
 */
public class FriendActivtiy extends BaseChildActivity implements
		AdapterView.OnItemClickListener
{
	/**
	 * Shared by the database and web paths. After showUserList it holds two placeholder Users at
	 * the front and one at the end, so adapter positions are offset from the sorted data.
	 */
	private ArrayList<User> users = new ArrayList<User>();

	private TextView tv_friend_letter;// 大写字母提示
	private RefreshListView lv_friend_data;
	private SideLetterBar slb_friend;

	/**
	 * Stays true until a database result is shown or the first web response arrives. It decides
	 * whether fillDatas reads the database and whether a web fetch shows the loading animation.
	 */
	private boolean isfirstloading = true;// 是否首次加载

	FriendAdapter adapter;
	/**
	 * Maps an uppercase first letter to the index in users of the first user with that letter,
	 * counted before the placeholder entries are added.
	 */
	private HashMap<String, Integer> alphaIndexer;// ListView中的存放的字母表
	/**
	 * Holds the letter at each index where a new letter group begins, and null everywhere else.
	 */
	private String[] sections;// 存放存在的汉语拼音首字母

	/**
	 * 加载处理类
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// The animation is stopped for every message, including what=0, where
			// getUserListFromWeb starts it again while still on first load.
			UpdateLoadingAnimation(0);
			switch (msg.what)
			{
				case 0:
					// 从网络获取数据
					getUserListFromWeb();
					break;
				case 1:
					// If a web result already filled users before the database result arrived, the
					// database data is dropped so it cannot overwrite the newer list.
					if (!users.isEmpty())
					{
						break;// 网络数据已显示
					}
					isfirstloading = false;// 不是第一次加载了
					// 赋值数据
					ArrayList<User> tempUser = (ArrayList<User>) msg.obj;
					users.addAll(tempUser);
					showUserList();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected int getContentViewID()
	{
		return R.layout.layout_main_friend;
	}

	@Override
	protected void getIntentInfo()
	{

	}

	@Override
	protected void initView()
	{
		tv_friend_letter = (TextView) findViewById(R.id.tv_friend_letter);

		lv_friend_data = (RefreshListView) findViewById(R.id.lv_friend_data);

		slb_friend = (SideLetterBar) findViewById(R.id.slb_friend);
	}

	@Override
	protected void setListener()
	{
		slb_friend
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
		slb_friend.setTextView(tv_friend_letter);

		lv_friend_data.setOnItemClickListener(this);
		lv_friend_data.setOnRefreshListener(new RefreshListView.OnRefreshListener()
		{
			@Override
			public void onRefresh(int actionTag)
			{
				isProgressShowing = false;
				switch (actionTag)
				{
					case RefreshListView.ACTION_REFRESH:
						// 刷新数据
						getUserListFromWeb();
						break;
					default:
						break;
				}
			}
		});
	}

	@Override
	protected void fillDatas()
	{
		// 获取列表数据
		lv_friend_data.setIsLoadMore(false);
		if (isfirstloading)
		{
			// 查询数据库
			getUserListFromDB();
		}
		else
		{
			// 刷新列表
			getUserListFromWeb();
		}
	}

	private void showUserList()
	{
		removeQuit();// 移除已退出的用户
		sortUserList();// 排序
		// These are added after sorting and indexing, so alphaIndexer positions do not count them.
		// The letter listener adds an offset to make up for that.
		users.add(0, new User());// 第3个table的view
		users.add(0, new User());// 第2个table的view
		users.add(new User());// 底部
		adapter = new FriendAdapter(FriendActivtiy.this, users);
		lv_friend_data.setAdapter(adapter);
	}

	@Override
	public void onClick(View view)
	{

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// The row before the list's own footer is the colleague count, and tapping it does nothing.
		if (position != parent.getAdapter().getCount() - 2)
		{
			Intent intent = null;
			switch (position)
			{
				case 1:
					// 邀请联系人
					intent = new Intent(FriendActivtiy.this,
							InviteActivity.class);
					break;
				case 2:
					// 新的关系人
					intent = new Intent(FriendActivtiy.this,
							RelationActivity.class);
					intent.putExtra("fromtype", 1);
					break;
				default:
					// For positions other than 1 and 2, the item under the tap is taken from the
					// adapter, and its profile opens only when that item is not null.
					User user = (User) parent.getAdapter().getItem(position);
					if (user != null)
					{
						GlobalUtil.startUserInforActivity(FriendActivtiy.this,
								user.getId());
					}
					break;
			}
			if (intent != null)
			{
				startActivity(intent);
			}
		}
	}

	// //////////////////////////////////////////////////逻辑操作////////////////////////////////////////////////
	/**
	 * 从数据库查询获取用户列表数据
	 */
	private void getUserListFromDB()
	{
		UpdateLoadingAnimation(1);
		// 开启线程查询数据库
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Message msg = new Message();
				// findAll runs off the UI thread. The result goes back through handler, which was
				// created on the main thread, so users and the list view are changed only there.
				ArrayList<User> tempUsers = new User(FriendActivtiy.this)
						.findAll();
				// Null and empty are both treated as no stored data, and the handler answers
				// what=0 with a web fetch.
				if (tempUsers == null || tempUsers.size() == 0)
				{
					// 数据为空
					msg.what = 0;// 发送消息
				}
				else
				{
					msg.what = 1;// 发送消息
					msg.obj = tempUsers;// 赋值数据
				}
				handler.sendMessage(msg);// 发送消息
			}
		});
		thread.start();
	}

	/**
	 * 从网络中获取最新的好友列表数据
	 */
	private void getUserListFromWeb()
	{
		if (isfirstloading)
		{
			// 首次加载显示进度条
			UpdateLoadingAnimation(1);
		}
		new User(FriendActivtiy.this)
				.getNewUserList(new EntityBase.RequestCallbackListener()
				{
					@Override
					public void callBack(Object data)
					{
						// The flag is checked again here because it is cleared only after the
						// response, so only the first fetch stops the animation.
						if (isfirstloading)
						{
							// 首次加载隐藏进度条
							UpdateLoadingAnimation(0);
						}
						// onRefreshComplete runs whatever the outcome, so the pull-to-refresh
						// header is reset even on errors.
						lv_friend_data.onRefreshComplete();
						isfirstloading = false;
						Bundle bundle = (Bundle) data;
						if (bundle != null)
						{
							if (bundle.getBoolean("issuccess"))
							{
								ArrayList<User> list = (ArrayList<User>) bundle
										.getSerializable("data");
								// A null list is reported as bad data. An empty list leaves the
								// users already shown untouched.
								if (list == null)
								{
									Toast.makeText(FriendActivtiy.this,
											"数据异常", Toast.LENGTH_LONG).show();
								}
								else if (list.size() == 0)
								{
									Toast.makeText(FriendActivtiy.this,
											"没有更多数据了", Toast.LENGTH_LONG)
											.show();
								}
								else
								{
									// The list is replaced rather than merged, so a refresh after
									// a database load does not duplicate users.
									users.clear();// 清除全部
									users.addAll(list);
									// 显示列表
									showUserList();
								}
							}
							else
							{
								checkErrorCode(bundle, FriendActivtiy.this);
							}
						}
						else
						{
							Toast.makeText(FriendActivtiy.this, "回调失败",
									Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	/**
	 * 移除退出
	 */
	private void removeQuit()
	{
		// Walking backwards means a removal never shifts indexes that are still to be checked.
		for (int i = users.size() - 1; i >= 0; i--)
		{
			if (users.get(i).getStatus() == 5)
			{
				users.remove(i);
			}
		}
	}

	/**
	 * 冒泡法排序
	 */
	private void sortUserList()
	{
		ArrayList<User> tempUsers = new ArrayList<User>();// 临时
		tempUsers.addAll(users);
		users.clear();

		for (User user : tempUsers)
		{
			// TextUtils.isEmpty covers both null and "". Setting "#" guarantees the substring(0,
			// 1) calls below have a character to take.
			if (TextUtils.isEmpty(user.getInitials()))
			{
				user.setInitials("#");// 名字为空则按“#”处理
			}
		}

		// 冒泡法排序（由小到大）
		for (int i = 0; i < tempUsers.size(); i++)
		{
			// Adjacent pairs are compared ignoring case and swapped into ascending order. Each
			// pass moves the largest remaining value to the end, which is why the inner bound
			// shrinks by i.
			for (int j = 0; j < tempUsers.size() - i - 1; j++)
			{
				if (tempUsers.get(j).getInitials()
						.compareToIgnoreCase(tempUsers.get(j + 1).getInitials()) > 0)
				{
					User tempUser = tempUsers.get(j);
					tempUsers.set(j, tempUsers.get(j + 1));
					tempUsers.set(j + 1, tempUser);
				}
			}
		}

		// 由大到小放置
		for (int z = tempUsers.size() - 1; z >= 0; z--)
		{
			String firstLetter = tempUsers.get(z).getInitials()
					.substring(0, 1);

			// 65 and 90 are the character codes of 'A' and 'Z', so only Latin letters count as
			// letter groups after uppercasing.
			if (firstLetter.toUpperCase(Locale.getDefault()).toCharArray()[0] >= 65
					&& firstLetter.toUpperCase(Locale.getDefault())
							.toCharArray()[0] <= 90)
			{
				users.add(0, tempUsers.get(z));
			}
			else
			{
				users.add(users.size(), tempUsers.get(z));
			}
		}

		getLetterPosition();// 获取字母位置表
	}

	/*
	 * 创建字母位置索引表
	 */
	private void getLetterPosition()
	{
		alphaIndexer = new HashMap<String, Integer>();
		sections = new String[users.size()];
		for (int i = 0; i < users.size(); i++)
		{
			String currentStr = users.get(i).getInitials().substring(0, 1)
					.toUpperCase(Locale.ENGLISH);
			// The first user is compared against "#", so index 0 is recorded unless its letter is
			// "#". For example, initials A, A, B give {A:0, B:2}.
			String previewStr = (i - 1) >= 0 ? users.get(i - 1).getInitials()
					.substring(0, 1).toUpperCase(Locale.ENGLISH) : "#";
			if (!previewStr.equals(currentStr))
			{
				String name = currentStr;
				alphaIndexer.put(name, i);
				sections[i] = name;
			}
		}
	}

	/**
	 * A-Z监听类
	 * 
	 */
	private class LetterListViewListener implements
			SideLetterBar.OnTouchingLetterChangedListener
	{
		@Override
		public void onTouchingLetterChanged(String s)
		{
			// Letters with no users are not in alphaIndexer and are ignored. The null check on the
			// map also covers touches before any list has been shown.
			if (alphaIndexer != null && alphaIndexer.get(s) != null)
			{
				int position = alphaIndexer.get(s);
				lv_friend_data.setSelection(position + 3);// 跳过列表顶部的3项
			}
		}
	}

	// 转发加载进度动画操作
	private void UpdateLoadingAnimation(int status)
	{
		// Calls in this class send status 1 to start and 0 to stop the animation. The action
		// string has to match the filter the receiving side registers.
		Intent intent = new Intent();
		intent.putExtra("status", status);
		intent.setAction("MainActivity_UpdateAnimationReceiver");
		sendBroadcast(intent);
	}
}
