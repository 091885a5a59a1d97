/*
 * Shows one row per time string and treats the last entry as an "add" row, which gets an add icon
 * and a hidden delete button. Every other row shows a clock icon and a delete button that reports
 * the row's position to the IDeleteListener given at construction.
 */
package cn.jaldavel.android.activity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;

import java.util.List;

public class PullTimeAdapter extends XFBaseAdapter<String>{

	private Context context;
	private String time;
	
	IDeleteListener listener;
	
	public PullTimeAdapter(Context context,List<String> times,IDeleteListener listener) {
		this.context=context;
		this.listener = listener;
		appendToList(times);
	}
	
	@Override
	protected View getExView(final int position, View convertView, ViewGroup parent) {
		View view=null;
		ViewHolder holder=null;
		if (convertView!=null) {
			view = convertView;
			holder=(ViewHolder) view.getTag();
		}else {
			view=View.inflate(context, R.layout.item_pulltime_startend, null);
			holder=new ViewHolder();
			holder.iv_pulltype_icon=(ImageView) view.findViewById(R.id.iv_pulltype_icon);
			holder.tv_pulltype_time=(TextView) view.findViewById(R.id.tv_pulltype_time);
			holder.iv_pulltype_delete=(ImageView) view.findViewById(R.id.iv_pulltype_delete);
			view.setTag(holder);
		}
		time=getList().get(position);
		// Only the last index gets the add styling. For example, with 3 entries, position 2 is the
		// add row and positions 0 and 1 are deletable times.
		if (position == getList().size() - 1) {
			holder.iv_pulltype_icon.setBackgroundResource(R.drawable.selector_btn_img_add);
			holder.iv_pulltype_delete.setVisibility(View.GONE);
		} else {
			holder.iv_pulltype_icon.setBackgroundResource(R.drawable.new_clock_small_grey);
			holder.iv_pulltype_delete.setVisibility(View.VISIBLE);
		}
		holder.tv_pulltype_time.setText(time);
		
		// The click listener is reassigned on every bind so that a recycled row reports its
		// current position rather than the one it was first built for.
		holder.iv_pulltype_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.delete(position);
			}
		});
		return view;
	}
	
	class ViewHolder {
		ImageView iv_pulltype_icon;
		TextView tv_pulltype_time;
		ImageView iv_pulltype_delete;
	}
	
	/**
	 * The callback receives only the adapter position; removing the item and refreshing the list
	 * are left to the implementer.
	 */
	public interface IDeleteListener {
		void delete(int position);
	}

}
