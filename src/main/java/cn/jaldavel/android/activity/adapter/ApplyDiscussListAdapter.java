/*
 * Binds a list of ApplyDiscuss messages to conversation rows. Each row shows a formatted time,
 * then either a "me" block or an "other" block, chosen by comparing the message's user id with the
 * current User instance's id. Rows are recycled, and their child views are cached in a ViewHolder
 * kept as the view's tag. A reply to an earlier message gets a prefix naming the parent author and
 * a clickable marker that opens the quoted parent content in a dialog. On the current user's
 * messages, a status icon shows sending or failed, and tapping it passes the row's message to the
 * IResendListioner supplied at construction.
 */
package cn.jaldavel.android.activity.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.activity.view.AsyncImageView;
import cn.jaldavel.android.model.ApplyDiscuss;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.ClickableUtil;
import cn.jaldavel.android.util.GlobalUtil;

import java.util.ArrayList;

/**
 * getList and appendToList are inherited from XFBaseAdapter, and getExView is the per-row hook
 * this class fills in.
 */
public class ApplyDiscussListAdapter extends XFBaseAdapter<ApplyDiscuss> {

	private Activity context;
	/**
	 * Called with the message at the tapped row whenever the status icon is clicked; it is invoked
	 * without a null check, so it must be non-null once such a click can happen.
	 */
	IResendListioner resendListioner;

	/**
	 * The initial messages are added through appendToList, so getList().get(position) in getExView
	 * and the click handlers reads from that inherited list.
	 */
	public ApplyDiscussListAdapter(Activity myActivity,ArrayList<ApplyDiscuss> list,IResendListioner resendListioner) {
		context=myActivity;
		this.resendListioner=resendListioner;
		appendToList(list);
	}

	@Override
	protected View getExView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder = null;
		// Child views are looked up only once per inflated row; a recycled convertView is assumed
		// to carry a ViewHolder tag set here.
		if (convertView == null) {
			view = View.inflate(context, R.layout.item_apply_discuss_list, null);
			viewHolder = new ViewHolder();
			viewHolder.tv_apply_discuss_list_datetime = (TextView) view.findViewById(R.id.tv_apply_discuss_list_datetime);
			viewHolder.rl_apply_discuss_list_other = (RelativeLayout) view.findViewById(R.id.rl_apply_discuss_list_other);
			viewHolder.aiv_apply_discuss_list_other_logo = (AsyncImageView) view.findViewById(R.id.aiv_apply_discuss_list_other_logo);
			viewHolder.tv_apply_discuss_list_other_content = (TextView) view.findViewById(R.id.tv_apply_discuss_list_other_content);
			viewHolder.tv_apply_discuss_list_other_username = (TextView) view.findViewById(R.id.tv_apply_discuss_list_other_username);
			viewHolder.rl_apply_discuss_list_me = (RelativeLayout) view.findViewById(R.id.rl_apply_discuss_list_me);
			viewHolder.aiv_apply_discuss_list_me_logo = (AsyncImageView) view.findViewById(R.id.aiv_apply_discuss_list_me_logo);
			viewHolder.tv_apply_discuss_list_me_content = (TextView) view.findViewById(R.id.tv_apply_discuss_list_me_content);
			viewHolder.iv_apply_discuss_list_me_status = (ImageView) view.findViewById(R.id.iv_apply_discuss_list_me_status);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		ApplyDiscuss discuss = getList().get(position);
		// The author's stored user may be absent, in which case findOne's result is null and the
		// avatar and name fall back to defaults below.
		User tUser = new User(context).findOne(discuss.getUserid());

		viewHolder.tv_apply_discuss_list_datetime.setText(GlobalUtil.getTimeShow(discuss.getCreatetime(), true));
		// getUserid() must be non-null because equals is called on it.
		if (discuss.getUserid().equals(User.getInstance().getId())) {
			// Visibility is set explicitly in both branches because a recycled row may last have
			// shown the opposite side.
			viewHolder.tv_apply_discuss_list_me_content.setVisibility(View.VISIBLE);
			viewHolder.rl_apply_discuss_list_me.setVisibility(View.VISIBLE);
			viewHolder.rl_apply_discuss_list_other.setVisibility(View.GONE);
			if (tUser != null && !TextUtils.isEmpty(tUser.getLogo())) {
				// Loads the avatar by user id only when the stored user has a non-empty logo;
				// otherwise the default drawable is shown.
				viewHolder.aiv_apply_discuss_list_me_logo.asyncLoadBitmapFromUrl(discuss.getUserid(), true);
			} else {
				viewHolder.aiv_apply_discuss_list_me_logo.setImageResource(R.drawable.moren_logo);
			}
			viewHolder.tv_apply_discuss_list_me_content.setText("");
			// Own messages count as replies only when both the parent id and the parent user id
			// are non-null UUIDs, whereas the other-user branch checks the parent id alone.
			if(!GlobalUtil.isUUIDNull(discuss.getParentid())&&!GlobalUtil.isUUIDNull(discuss.getParentuserid())){
				User parentUser = new User(context).findOne(discuss.getParentuserid());
				// The text is assembled as "回复 " + grey parent name + clickable " 的话" + "：" +
				// content; for a parent user named X and content "ok", it reads "回复 X 的话：ok".
				viewHolder.tv_apply_discuss_list_me_content.setText("回复 ");
				SpannableString ssTUser = new SpannableString(getUserName(parentUser));
				// The span covers the whole name from 0 to its length, so an empty name yields a
				// zero-length span.
				ssTUser.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.grey_textcolor)),0,ssTUser.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				viewHolder.tv_apply_discuss_list_me_content.append(ssTUser);
				
				String pType = " 的话";
				// The clickable span covers all three characters of pType and is drawn in the
				// blue_text colour.
				SpannableString ssReply = new SpannableString(pType);
				// Tapping the reply marker shows the quoted parent message in a dialog
				ssReply.setSpan(new ClickableUtil(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The item is re-read by position at tap time, so the dialog shows the
						// parent content of whatever message occupies that index when tapped.
						ApplyDiscuss tempApplyDiscuss=getList().get(position);
						final ScrollView localScrollView = (ScrollView) View.inflate(ApplyDiscussListAdapter.this.context, R.layout.layout_showtext, null);
						TextView tv_showtext=(TextView) localScrollView.findViewById(R.id.tv_showtext);
						tv_showtext.setText(GlobalUtil.getApplyDiscuss(ApplyDiscussListAdapter.this.context, tempApplyDiscuss.getParentcontent()));
						tv_showtext.setMovementMethod(LinkMovementMethod.getInstance());
						AlertDialog alertDialog = new AlertDialog.Builder(ApplyDiscussListAdapter.this.context).create();
						alertDialog.setView(localScrollView);
						alertDialog.setCanceledOnTouchOutside(true);
						alertDialog.show();
					}
				}, context.getResources().getColor(R.color.blue_text)),0,pType.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				viewHolder.tv_apply_discuss_list_me_content.append(ssReply);
				viewHolder.tv_apply_discuss_list_me_content.append("：");
				viewHolder.tv_apply_discuss_list_me_content.append(GlobalUtil.getApplyDiscuss(context, discuss.getContent()));
				// Without LinkMovementMethod the clickable span would receive no taps.
				viewHolder.tv_apply_discuss_list_me_content.setMovementMethod(LinkMovementMethod.getInstance());
			}else{
				viewHolder.tv_apply_discuss_list_me_content.setText(GlobalUtil.getApplyDiscuss(context, discuss.getContent()));
			}
			// Status 1: sending, status 2: failed
			if (discuss.getStatus() == 1) {
				viewHolder.iv_apply_discuss_list_me_status.setVisibility(View.VISIBLE);
				viewHolder.iv_apply_discuss_list_me_status.setBackgroundResource(R.drawable.new_image_loading);
				// The animation is reloaded on every bind, and the linear interpolator makes it
				// run at a constant rate.
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.tip);
				LinearInterpolator lin = new LinearInterpolator();
				animation.setInterpolator(lin);
				viewHolder.iv_apply_discuss_list_me_status.startAnimation(animation);
			} else if (discuss.getStatus() == 2) {
				// The animation is cleared because a recycled icon may still be running the
				// sending animation from an earlier row.
				viewHolder.iv_apply_discuss_list_me_status.clearAnimation();
				viewHolder.iv_apply_discuss_list_me_status.setVisibility(View.VISIBLE);
				viewHolder.iv_apply_discuss_list_me_status.setBackgroundResource(R.drawable.msg_state_failed_resend);
			} else {
				viewHolder.iv_apply_discuss_list_me_status.clearAnimation();
				viewHolder.iv_apply_discuss_list_me_status.setVisibility(View.GONE);
			}
			// The listener is attached for every status, but the icon can only be tapped while it
			// is visible, that is, for status 1 or 2; a tap in either state triggers resend.
			viewHolder.iv_apply_discuss_list_me_status.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					ApplyDiscuss tempApplyDiscuss=getList().get(position);
					resendListioner.resend(tempApplyDiscuss);
				}
			});

		} else {
			viewHolder.rl_apply_discuss_list_me.setVisibility(View.GONE);
			viewHolder.rl_apply_discuss_list_other.setVisibility(View.VISIBLE);
			if (tUser != null && !TextUtils.isEmpty(tUser.getLogo())) {
				viewHolder.aiv_apply_discuss_list_other_logo.asyncLoadBitmapFromUrl(discuss.getUserid(), true);
			} else {
				viewHolder.aiv_apply_discuss_list_other_logo.setImageResource(R.drawable.moren_logo);
			}
			viewHolder.tv_apply_discuss_list_other_content.setText("");
			// A non-null parent id alone makes this a reply, even if the parent user id is null;
			// findOne is then queried with that value.
			if(GlobalUtil.isUUIDNull(discuss.getParentid())){
				viewHolder.tv_apply_discuss_list_other_content.setText(GlobalUtil.getApplyDiscuss(context, discuss.getContent()));
			}else{
				User parentUser = new User(context).findOne(discuss.getParentuserid());
				viewHolder.tv_apply_discuss_list_other_content.setText("回复 ");
				SpannableString ssTUser = new SpannableString(getUserName(parentUser));
				ssTUser.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.grey_textcolor)),0,ssTUser.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				viewHolder.tv_apply_discuss_list_other_content.append(ssTUser);
				String pType = " 的话";
				SpannableString ssReply = new SpannableString(pType);
				ssReply.setSpan(new ClickableUtil(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ApplyDiscuss tempApplyDiscuss=getList().get(position);
						final ScrollView localScrollView = (ScrollView) View.inflate(ApplyDiscussListAdapter.this.context, R.layout.layout_showtext, null);
						TextView tv_showtext=(TextView) localScrollView.findViewById(R.id.tv_showtext);
						tv_showtext.setText(GlobalUtil.getApplyDiscuss(ApplyDiscussListAdapter.this.context, tempApplyDiscuss.getParentcontent()));
						tv_showtext.setMovementMethod(LinkMovementMethod.getInstance());
						AlertDialog alertDialog = new AlertDialog.Builder(ApplyDiscussListAdapter.this.context).create();
						alertDialog.setView(localScrollView);
						alertDialog.setCanceledOnTouchOutside(true);
						alertDialog.show();
						
					}
				}, context.getResources().getColor(R.color.blue_text)),0,pType.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				viewHolder.tv_apply_discuss_list_other_content.append(ssReply);
				viewHolder.tv_apply_discuss_list_other_content.append("：");
				viewHolder.tv_apply_discuss_list_other_content.append(GlobalUtil.getApplyDiscuss(context, discuss.getContent()));
			}
			// Applied in both the plain and reply cases, so links in plain content are tappable
			// here too.
			viewHolder.tv_apply_discuss_list_other_content.setMovementMethod(LinkMovementMethod.getInstance());
			// The author name is shown only in the other-user block; the current user's block has
			// no name field.
			viewHolder.tv_apply_discuss_list_other_username.setText(tUser == null ? "" : tUser.getName());		
		}
		return view;
	}

	
	
	/**
	 * Returns "" for a null user or a null name, so the SpannableString built from it never
	 * receives null.
	 */
	private String getUserName(User user) {
		return user == null || user.getName() == null ? "" : user.getName();
	}

	/**
	 * Caches the child views of one inflated row; the "other" and "me" groups are both present,
	 * and getExView toggles their visibility.
	 */
	class ViewHolder {
		public TextView tv_apply_discuss_list_datetime;
		public RelativeLayout rl_apply_discuss_list_other;
		public AsyncImageView aiv_apply_discuss_list_other_logo;
		public TextView tv_apply_discuss_list_other_content;
		public TextView tv_apply_discuss_list_other_username;
		public RelativeLayout rl_apply_discuss_list_me;
		public AsyncImageView aiv_apply_discuss_list_me_logo;
		public TextView tv_apply_discuss_list_me_content;
		public ImageView iv_apply_discuss_list_me_status;
	}
	
	
	/**
	 * Implemented by the owner of the adapter to resend a message whose status icon was tapped.
	 */
	public interface IResendListioner{
		void resend(ApplyDiscuss applyDiscuss);
	}
	

}
