/*
 * Binds Team entries to list rows, inflating each row view once and then reusing it through a
 * ViewHolder kept in the view's tag. The constructor stores the context and a list type and passes
 * the starting teams to appendToList; getExView reads each team back from getList by position.
 * With list type 0, the row at position 0 is drawn as a header with a fixed label instead of team
 * details. Every other row shows a logo for the team's uid, the team name, the member count, and a
 * right-hand marker chosen from the list type, the importance flag and the status.
 */
package cn.jaldavel.android.activity.adapter;

import android.content.Context;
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
import cn.jaldavel.android.model.Team;
import cn.jaldavel.android.model.User;

import java.util.List;

public class TeamListAdapter extends XFBaseAdapter<Team> {

	/**
	 * Used to inflate rows, build the User for the logo lookup and read the header label from
	 * resources.
	 */
	private Context context;
	/**
	 * Value 0 turns position 0 into the header row; value 2 hides the star and skips the
	 * importance and status checks.
	 */
	private int listtype;

	public TeamListAdapter(Context context, List<Team> list,int type) {
		this.context = context;
		this.listtype = type;
		appendToList(list);
	}

	@Override
	protected View getExView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder viewHolder;

		// 复用 convertView 的 ViewHolder 写法
		if (convertView != null) {
			// 有缓存，直接利用
			view = convertView;
			// The tag holds the ViewHolder stored when this view was first inflated, so
			// findViewById runs only once per row view.
			viewHolder = (ViewHolder) view.getTag();
		} else {
			// 无缓存，新建
			view = View.inflate(context, R.layout.item_team_list, null);
			viewHolder = new ViewHolder();

			viewHolder.rl_team_other = (RelativeLayout) view.findViewById(R.id.rl_team_other);
			viewHolder.tv_team_other = (TextView) view.findViewById(R.id.tv_team_other);

			viewHolder.ll_team_project = (LinearLayout) view.findViewById(R.id.ll_team_project);
			viewHolder.aiv_team_list_logo = (AsyncImageView) view.findViewById(R.id.aiv_team_list_logo);
			viewHolder.tv_team_title = (TextView) view.findViewById(R.id.tv_team_list_team_name);
			viewHolder.iv_team_right_star = (ImageView) view.findViewById(R.id.iv_team_list_right_star);
			viewHolder.tv_team_list_right_apply = (TextView) view.findViewById(R.id.tv_team_list_right_apply);
			viewHolder.tv_team_list_member_count = (TextView) view.findViewById(R.id.tv_team_list_member_count);

			view.setTag(viewHolder);
		}

		final Team itemData = getList().get(position);

		// In the header case itemData is fetched but none of its fields are shown.
		if (position == 0 && listtype == 0) {
			// 其他团队显示
			viewHolder.ll_team_project.setVisibility(View.GONE);
			viewHolder.rl_team_other.setVisibility(View.VISIBLE);
			viewHolder.tv_team_other.setText(context.getResources().getString(R.string.team_list_type_other));
		} else {
			viewHolder.ll_team_project.setVisibility(View.VISIBLE);
			viewHolder.rl_team_other.setVisibility(View.GONE);

			// The logo URL is used only when a User is found for the team's uid and that user has
			// a non-empty logo; otherwise the default drawable is used.
			User tempUser = new User(context).findOne(itemData.getUid());
			if (tempUser != null && !TextUtils.isEmpty(tempUser.getLogo())) {
				viewHolder.aiv_team_list_logo.asyncLoadBitmapFromUrl("https://res.workspace.example/thumbnail.aspx?t=ulogo&id="
						+ itemData.getUid(), itemData.getUid().toString(), true);
			} else {
				// Setting the default explicitly keeps a recycled row from showing the previous
				// team's image.
				viewHolder.aiv_team_list_logo.setImageResource(R.drawable.moren_logo);
			}

			viewHolder.tv_team_title.setText(itemData.getName());

			if(listtype == 2){
				viewHolder.iv_team_right_star.setVisibility(View.GONE);
			}else{
				viewHolder.iv_team_right_star.setVisibility(View.VISIBLE);
				// An important team shows only the star, and the status label is hidden whatever
				// the status is.
				if (itemData.getIsimportant() == 1) {
					viewHolder.iv_team_right_star.setVisibility(View.VISIBLE);
					viewHolder.tv_team_list_right_apply.setVisibility(View.GONE);
				} else {
					viewHolder.iv_team_right_star.setVisibility(View.GONE);
					// 1待审核状态，3已受邀状态
					if (itemData.getStatus() == 1) {
						viewHolder.tv_team_list_right_apply.setVisibility(View.VISIBLE);
						viewHolder.tv_team_list_right_apply.setText("等待审核");
					} else if (itemData.getStatus() == 3) {
						viewHolder.tv_team_list_right_apply.setVisibility(View.VISIBLE);
						viewHolder.tv_team_list_right_apply.setText("邀请中");
					} else {
						// Any status other than 1 or 3 hides the label, so a recycled row does not
						// keep text from an earlier team.
						viewHolder.tv_team_list_right_apply.setVisibility(View.GONE);
					}
				}
			}

			// For example, getMembers() returning 5 gives "5个成员".
			viewHolder.tv_team_list_member_count.setText(new StringBuilder(String.valueOf(itemData.getMembers())).append("个成员").toString());
		}
		return view;
	}

	class ViewHolder {
		RelativeLayout rl_team_other;
		TextView tv_team_other;

		LinearLayout ll_team_project;
		AsyncImageView aiv_team_list_logo;
		TextView tv_team_title;
		TextView tv_team_list_right_apply;
		TextView tv_team_list_member_count;
		ImageView iv_team_right_star;
	}
}
