/*
 * Binds Project items to rows of the item_project_list layout, reusing each inflated row through a
 * ViewHolder kept in the view's tag. When listtype is 0, positions 0 and 1 become section-header
 * rows showing string resources, so the Project objects at those two positions are fetched but
 * never displayed. Every other row shows the owner's logo, found through a User lookup by uid,
 * plus a lock icon, the project name, an optional star, and either a time span from
 * GlobalUtil.getTimeShow or the fixed 已完成 text, depending on status.
 */
package cn.jaldavel.android.activity.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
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
import cn.jaldavel.android.model.Project;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.GlobalUtil;

import java.util.Date;
import java.util.List;

public class ProjectListAdapter extends XFBaseAdapter<Project> {

	private Context context;
	//listtype 0 时前两行为分组标题，2 时不显示星标
	private int listtype = 0;

	public ProjectListAdapter(Context context, List<Project> projectArrays,int type) {
		this.context = context;
		listtype = type;

		appendToList(projectArrays);
	}

	@Override
	protected View getExView(int position, View convertView, ViewGroup parent) {
		// A recycled row already carries its ViewHolder, because every freshly inflated row gets
		// one through setTag before it is returned.
		View view = null;
		ViewHolder holder = null;
		if (convertView != null) {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		} else {

			view = View.inflate(context, R.layout.item_project_list, null);

			holder = new ViewHolder();
			holder.rl_project_other = (RelativeLayout) view.findViewById(R.id.rl_project_other);
			holder.tv_project_other = (TextView) view.findViewById(R.id.tv_project_other);
			holder.ll_project_project = (LinearLayout) view.findViewById(R.id.ll_project_project);
			holder.aiv_project_list_logo = (AsyncImageView) view.findViewById(R.id.aiv_project_list_logo);
			holder.iv_project_list_logo_lock = (ImageView) view.findViewById(R.id.iv_project_list_logo_lock);
			holder.tv_project_title = (TextView) view.findViewById(R.id.tv_project_list_project_name);
			holder.iv_project_right_star = (ImageView) view.findViewById(R.id.iv_project_list_right_star);
			holder.tv_project_dateshow = (TextView) view.findViewById(R.id.tv_project_list_showdate);
			holder.iv_project_list_clock = (ImageView) view.findViewById(R.id.iv_project_list_date_picture);
			view.setTag(holder);

		}

		Project project = getList().get(position);

		// Header rows hide the project block and show the header block on every bind, because a
		// recycled view may have last been a project row. For example, position 1 with listtype 0
		// shows the project_all string, and position 1 with listtype 2 is drawn as a normal
		// project.
		if (position == 0 && listtype == 0){
			holder.ll_project_project.setVisibility(View.GONE);
			holder.rl_project_other.setVisibility(View.VISIBLE);
			holder.tv_project_other.setText(context.getResources().getString(
					R.string.projects_attention));
			
		}else if (position == 1 && listtype == 0){
			holder.ll_project_project.setVisibility(View.GONE);
			holder.rl_project_other.setVisibility(View.VISIBLE);
			holder.tv_project_other.setText(context.getResources().getString(
					R.string.project_all));
		}else{
			
			// Both containers are set again here, because a recycled view may have last been used
			// as a header.
			holder.ll_project_project.setVisibility(View.VISIBLE);
			holder.rl_project_other.setVisibility(View.GONE);
			
			
			// The logo depends on a fresh User lookup by the project's uid. If no user is found or
			// the user's logo is empty, the default drawable is used; otherwise a thumbnail URL is
			// built from the uid and passed with the uid string and true.
			User tempUser = new User(context).findOne(project.getUid());
			if (tempUser == null || TextUtils.isEmpty(tempUser.getLogo())) {
				holder.aiv_project_list_logo.setImageResource(R.drawable.moren_logo);
			} else {
				String createlogourl="https://res.projects.example/thumbnail.aspx?t=ulogo&id="+project.getUid();
				holder.aiv_project_list_logo.asyncLoadBitmapFromUrl(createlogourl, 
						project.getUid().toString(), true);
			}
			
			// Only an ispublic value of exactly 1 shows the lock icon. Both branches set
			// visibility so a reused row never keeps the previous project's icon.
			if (project.getIspublic() == 1){
				holder.iv_project_list_logo_lock.setVisibility(View.VISIBLE);
			}else{
				holder.iv_project_list_logo_lock.setVisibility(View.GONE);
			}
			holder.tv_project_title.setText(project.getName());
			
			//列表类型为 2 时不显示星标
			if (listtype == 2){
				holder.iv_project_right_star.setVisibility(View.GONE);
			}else{
				// For list types other than 2, the visibility that sticks comes from the
				// isimportant check below, so the star ends up visible only when isimportant is 1.
				holder.iv_project_right_star.setVisibility(View.VISIBLE);
				//是否重要项目
				if (project.getIsimportant()==1){
					holder.iv_project_right_star.setVisibility(View.VISIBLE);
				}else{
					holder.iv_project_right_star.setVisibility(View.GONE);
				}
				
			}
			holder.iv_project_list_clock = (ImageView) view.findViewById(R.id.iv_project_list_date_picture);
			
			
			//如果是进行中则显示时间，否则显示已完成
			if (project.getStatus() == 0) {

				// Only status 0 gets the computed time text; any other status value falls through
				// to the finished branch.
				Date startDate = project.getStart();
				Date endDate = project.getEnd();
				SpannableStringBuilder ssb = GlobalUtil.getTimeShow(startDate,endDate,0);

				holder.tv_project_dateshow.setText(ssb);
				
				// The clock colour is chosen from the text that getTimeShow produced: red when it
				// begins with 已超出, grey otherwise. The icon therefore follows the exact wording
				// GlobalUtil returns.
				if (ssb.toString().startsWith("已超出")){
					holder.iv_project_list_clock.setBackgroundResource(R.drawable.new_clock_small_red);
				}else{
					holder.iv_project_list_clock.setBackgroundResource(R.drawable.new_clock_small_grey);
				}
				
				
				
			} else {
				holder.tv_project_dateshow.setText("已完成");
				holder.iv_project_list_clock.setBackgroundResource(R.drawable.new_clock_small_grey);
			}
			

			
		
			
		}
		

		return view;
	}

	/**
	 * Holds the row's child views so that findViewById runs once per inflated row rather than on
	 * every bind.
	 */
	class ViewHolder {
		RelativeLayout rl_project_other;
		TextView tv_project_other;
		LinearLayout ll_project_project;
		AsyncImageView aiv_project_list_logo;
		ImageView iv_project_list_logo_lock;
		TextView tv_project_title;
		ImageView iv_project_right_star;
		TextView tv_project_dateshow;
		ImageView iv_project_list_clock;
	}
}
