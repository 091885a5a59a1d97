package cn.jaldavel.android.activity.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.activity.view.AsyncImageView;
import cn.jaldavel.android.model.TeamDiscuss;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.service.PullDataService;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class TeamDiscussAdapter extends XFBaseAdapter<TeamDiscuss> {

	boolean isShowMenu = false;

	/**
	 * user数据，用于显示回复者
	 */
	private HashMap<UUID, User> userMap = new HashMap<UUID, User>();

	private Activity context;
	int count = 0;

	public TeamDiscussAdapter(Activity myActivity,
			List<TeamDiscuss> teamDiscusseArrayList,
			boolean _isShowMenu) {
		this.isShowMenu = _isShowMenu;
		this.context = myActivity;

		User u = new User(myActivity);
		ArrayList<User> users = u.findAll();
		if (users != null && users.size() > 0) {
			for (User user : users) {
				userMap.put(user.getId(), user);
			}
		}

		this.appendToList(teamDiscusseArrayList);
	}

	class ViewHolder {
		RelativeLayout rl_teamdiscuss_list_other;
		ImageView iv_teamdiscuss_other;
		TextView tv_teamdiscuss_other_name;
		TextView tv_teamdiscuss_other_unread;

		LinearLayout ll_teamdiscuss_list_data;
		AsyncImageView aiv_teamdiscuss_item_logo;
		ImageView iv_teamdiscuss_item_unread;
		ImageView iv_teamdiscuss_item_logo_lock;
		TextView tv_teamdiscuss_item_name;
		TextView tv_teamdiscuss_item_datetime;
		TextView tv_teamdiscuss_item_replycontent;
	}

	@Override
	protected View getExView(int position, View paramView,
			ViewGroup paramViewGroup) {
		View localView = null;
		ViewHolder localViewHolder = null;
		if (paramView != null) {
			localView = paramView;
			localViewHolder = (ViewHolder) localView.getTag();
		} else {
			localView = View.inflate(context, R.layout.item_teamdiscuss_list,
					null);

			localViewHolder = new ViewHolder();
			localViewHolder.rl_teamdiscuss_list_other = (RelativeLayout) localView
					.findViewById(R.id.rl_teamdiscuss_list_other);
			localViewHolder.iv_teamdiscuss_other = (ImageView) localView
					.findViewById(R.id.iv_teamdiscuss_other);
			localViewHolder.tv_teamdiscuss_other_name = (TextView) localView
					.findViewById(R.id.tv_teamdiscuss_other_name);
			localViewHolder.tv_teamdiscuss_other_unread = (TextView) localView
					.findViewById(R.id.tv_teamdiscuss_other_unread);

			localViewHolder.ll_teamdiscuss_list_data = (LinearLayout) localView
					.findViewById(R.id.ll_teamdiscuss_list_data);
			localViewHolder.aiv_teamdiscuss_item_logo = (AsyncImageView) localView
					.findViewById(R.id.aiv_teamdiscuss_item_logo);
			localViewHolder.iv_teamdiscuss_item_unread = (ImageView) localView
					.findViewById(R.id.iv_teamdiscuss_item_unread);
			localViewHolder.iv_teamdiscuss_item_logo_lock = (ImageView) localView
					.findViewById(R.id.iv_teamdiscuss_item_logo_lock);
			localViewHolder.tv_teamdiscuss_item_name = (TextView) localView
					.findViewById(R.id.tv_teamdiscuss_item_name);
			localViewHolder.tv_teamdiscuss_item_datetime = (TextView) localView
					.findViewById(R.id.tv_teamdiscuss_item_datetime);
			localViewHolder.tv_teamdiscuss_item_replycontent = (TextView) localView
					.findViewById(R.id.tv_teamdiscuss_item_replycontent);
			localView.setTag(localViewHolder);
		}

		TeamDiscuss teamDiscuss = this.getList().get(position);

		if (isShowMenu && position == 0) {
			localViewHolder.rl_teamdiscuss_list_other.setVisibility(View.VISIBLE);
			localViewHolder.ll_teamdiscuss_list_data.setVisibility(View.GONE);

			localViewHolder.iv_teamdiscuss_other
					.setBackgroundResource(R.drawable.todo);
			localViewHolder.tv_teamdiscuss_other_name.setText(context.getResources()
					.getString(R.string.todo));
			localViewHolder.tv_teamdiscuss_other_unread
					.setVisibility(View.GONE);
		} else if (isShowMenu && position == 1) {
			localViewHolder.rl_teamdiscuss_list_other.setVisibility(View.VISIBLE);
			localViewHolder.ll_teamdiscuss_list_data.setVisibility(View.GONE);

			localViewHolder.iv_teamdiscuss_other
					.setBackgroundResource(R.drawable.atme);
			localViewHolder.tv_teamdiscuss_other_name.setText(context.getResources()
					.getString(R.string.atme));

			if (PullDataService.ATS_COUNT > 0) {
				localViewHolder.tv_teamdiscuss_other_unread.setVisibility(View.VISIBLE);
				if (PullDataService.ATS_COUNT > 99) {
					localViewHolder.tv_teamdiscuss_other_unread.setText(context.getResources()
							.getString(R.string.text_99));
					localViewHolder.tv_teamdiscuss_other_unread.setTextSize(GlobalUtil
							.sp2px(context, 4));
				} else {
					localViewHolder.tv_teamdiscuss_other_unread.setText(String
							.valueOf(PullDataService.ATS_COUNT));
					localViewHolder.tv_teamdiscuss_other_unread.setTextSize(GlobalUtil
							.sp2px(context, 5));
				}

			} else {
				localViewHolder.tv_teamdiscuss_other_unread
						.setVisibility(View.GONE);
			}
		} else if (isShowMenu && position == 2) {
			localViewHolder.rl_teamdiscuss_list_other.setVisibility(View.VISIBLE);
			localViewHolder.ll_teamdiscuss_list_data.setVisibility(View.GONE);

			localViewHolder.iv_teamdiscuss_other
					.setBackgroundResource(R.drawable.replyme);
			localViewHolder.tv_teamdiscuss_other_name.setText(context.getResources()
					.getString(R.string.replyme));

			if (PullDataService.REPLIES_COUNT > 0) {
				localViewHolder.tv_teamdiscuss_other_unread.setVisibility(View.VISIBLE);
				if (PullDataService.REPLIES_COUNT > 99) {
					localViewHolder.tv_teamdiscuss_other_unread.setText(context.getResources()
							.getString(R.string.text_99));
					localViewHolder.tv_teamdiscuss_other_unread.setTextSize(GlobalUtil
							.sp2px(context, 4));
				} else {
					localViewHolder.tv_teamdiscuss_other_unread.setText(String
							.valueOf(PullDataService.REPLIES_COUNT));
					localViewHolder.tv_teamdiscuss_other_unread.setTextSize(GlobalUtil
							.sp2px(context, 5));
				}

			} else {
				localViewHolder.tv_teamdiscuss_other_unread
						.setVisibility(View.GONE);
			}
		} else {

			localViewHolder.rl_teamdiscuss_list_other.setVisibility(View.GONE);
			localViewHolder.ll_teamdiscuss_list_data.setVisibility(View.VISIBLE);

			// 用户图标
			switch (teamDiscuss.getDatatype()) {
			case 1:
				if (GlobalUtil.isUUIDNull(teamDiscuss.getReceiveid())) {
					// 无领取人时显示发布者
					User user = new User(context).findOne(teamDiscuss
							.getUserid());
					if (user == null) {
						localViewHolder.aiv_teamdiscuss_item_logo
								.setImageResource(R.drawable.moren_logo);
					} else {
						if (TextUtils.isEmpty(user.getLogo())) {
							localViewHolder.aiv_teamdiscuss_item_logo
									.setImageResource(R.drawable.moren_logo);
						} else {
							localViewHolder.aiv_teamdiscuss_item_logo
									.asyncLoadBitmapFromUrl(
											"https://res.sample.example/thumbnail.aspx?t=ulogo&id="
													+ teamDiscuss.getUserid(),
											teamDiscuss.getUserid().toString(),
											true);
						}
					}
				} else {
					// 变为领取人
					User user = new User(context).findOne(teamDiscuss
							.getReceiveid());
					if (user == null) {
						localViewHolder.aiv_teamdiscuss_item_logo
								.setImageResource(R.drawable.moren_logo);
					} else {
						if (TextUtils.isEmpty(user.getLogo())) {
							localViewHolder.aiv_teamdiscuss_item_logo
									.setImageResource(R.drawable.moren_logo);
						} else {
							localViewHolder.aiv_teamdiscuss_item_logo
									.asyncLoadBitmapFromUrl(
											"https://res.sample.example/thumbnail.aspx?t=ulogo&id="
													+ teamDiscuss
															.getReceiveid(),
											teamDiscuss.getReceiveid()
													.toString(), true);
						}
					}
				}
				break;
			default:
				User user = new User(context).findOne(teamDiscuss.getUserid());
				if (user == null) {
					localViewHolder.aiv_teamdiscuss_item_logo
							.setImageResource(R.drawable.moren_logo);
				} else {
					if (TextUtils.isEmpty(user.getLogo())) {
						localViewHolder.aiv_teamdiscuss_item_logo
								.setImageResource(R.drawable.moren_logo);
					} else {
						localViewHolder.aiv_teamdiscuss_item_logo
								.asyncLoadBitmapFromUrl(
										"https://res.sample.example/thumbnail.aspx?t=ulogo&id="
												+ teamDiscuss.getUserid(),
										teamDiscuss.getUserid().toString(),
										true);
					}
				}
				break;
			}
			try {
				SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat
						.getInstance();
				sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
				if (teamDiscuss.getLasttime().before(
						sdf.parse("2015/11/13 20:00:00"))) {
					localViewHolder.iv_teamdiscuss_item_unread
							.setVisibility(View.GONE);
				} else {
					if (teamDiscuss.getLastbrowsetime() == null) {
						// 从未浏览：有回复即为未读
						if (GlobalUtil.isUUIDNull(teamDiscuss.getReplyid())) {
							// 无回复时，分享为未读，其他为已读
							if (teamDiscuss.getDatatype() == 0) {
								localViewHolder.iv_teamdiscuss_item_unread
										.setVisibility(View.VISIBLE);
							} else {
								localViewHolder.iv_teamdiscuss_item_unread
										.setVisibility(View.GONE);
							}
						} else {
							localViewHolder.iv_teamdiscuss_item_unread
									.setVisibility(View.VISIBLE);
						}

					} else {
						if (teamDiscuss.getLastbrowsetime().before(
								teamDiscuss.getLasttime())) {
							localViewHolder.iv_teamdiscuss_item_unread
									.setVisibility(View.VISIBLE);
						} else {
							localViewHolder.iv_teamdiscuss_item_unread
									.setVisibility(View.GONE);
						}
					}
				}
			} catch (ParseException e) {
				LogUtil.i(e.toString());
			}

			// 锁标识
			if (teamDiscuss.getIspublic()) {
				localViewHolder.iv_teamdiscuss_item_logo_lock
						.setVisibility(View.VISIBLE);
			} else {
				localViewHolder.iv_teamdiscuss_item_logo_lock
						.setVisibility(View.GONE);
			}
			// 文本内容

			String task = "(分享)";
			switch (teamDiscuss.getDatatype()) {
			case 1:
				localViewHolder.tv_teamdiscuss_item_name.setText(teamDiscuss
						.getTitle());
				task = "(任务)";
				break;
			case 4:
				localViewHolder.tv_teamdiscuss_item_name.setText(teamDiscuss
						.getTitle());
				task = "(活动)";
				break;
			default:
				User user = new User(context).findOne(teamDiscuss.getUserid());
				if (user == null) {
					localViewHolder.tv_teamdiscuss_item_name.setText("");
				} else {
					localViewHolder.tv_teamdiscuss_item_name.setText(user
							.getName());
				}
				break;
			}
			localViewHolder.tv_teamdiscuss_item_datetime
					.setText(task
							+ GlobalUtil.getTimeShow(teamDiscuss.getLasttime(),
									false));

			// 显示最后留言的内容
			if (teamDiscuss.getDatatype() == 0) {
				// 分享类型，则判断为空
				if (TextUtils.isEmpty(teamDiscuss.getReplycontent())) {
					String contentString = teamDiscuss.getContent();

					if (!userMap.containsKey(teamDiscuss.getUserid())) {
						contentString = "匿名：" + contentString;
					} else {
						contentString = userMap.get(teamDiscuss.getUserid())
								.getName() + "：" + contentString;
					}

					localViewHolder.tv_teamdiscuss_item_replycontent
							.setText(contentString);

				} else {
					// 有回复时显示回复内容
					String contentString = teamDiscuss.getReplycontent();

					if (!GlobalUtil.isUUIDNull(teamDiscuss.getReplyuserid())
							&& userMap.containsKey(teamDiscuss.getReplyuserid())) {
						contentString = userMap.get(teamDiscuss.getReplyuserid())
								.getName() + "：" + contentString;
					} else {
						contentString = "匿名：" + contentString;
					}

					localViewHolder.tv_teamdiscuss_item_replycontent
							.setText(contentString);
				}

				// 任务回复内容
			} else {
				if (TextUtils.isEmpty(teamDiscuss.getReplycontent())) {
					localViewHolder.tv_teamdiscuss_item_replycontent
							.setText("暂无回复。");
				} else {

					String replyString = teamDiscuss.getReplycontent();

					if (!GlobalUtil.isUUIDNull(teamDiscuss.getReplyuserid())
							&& userMap.containsKey(teamDiscuss.getReplyuserid())) {
						replyString = userMap
								.get(teamDiscuss.getReplyuserid()).getName()
								+ "：" + replyString;
					} else {
						replyString = "匿名：" + replyString;
					}

					localViewHolder.tv_teamdiscuss_item_replycontent
							.setText(replyString);
				}
			}
		}
		return localView;
	}
}
