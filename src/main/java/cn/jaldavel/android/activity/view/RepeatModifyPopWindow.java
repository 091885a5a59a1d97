/*
 * Builds a full-width bottom popup that asks whether a change to a repeating item applies to it
 * alone or to it and all later ones, with OK and cancel. A type of 1 words the choices for tasks
 * and 4 for activities; other values keep the layout's texts. All four views feed the caller's one
 * click listener, which must tell them apart and handle dismissal. The popup closes itself only
 * when a release lands above its option panel.
 */
package cn.jaldavel.android.activity.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.jaldavel.android.R;

/**
 * @Description 修改重复项
 */
@SuppressLint("ViewConstructor")
public class RepeatModifyPopWindow extends PopupWindow {

	
	private View view;
	private RadioButton rb_repeat_modify_onlythis;
	private RadioButton rb_repeat_modify_laterall;
	private TextView tv_repeat_modify_ok;
	private TextView tv_repeat_modify_cancel;
	
	public RepeatModifyPopWindow(Activity context, int type, View.OnClickListener itemsOnClick) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.layout_repeat_modify, null);
		
		rb_repeat_modify_onlythis = (RadioButton)view.findViewById(R.id.rb_repeat_modify_onlythis);
		rb_repeat_modify_laterall = (RadioButton)view.findViewById(R.id.rb_repeat_modify_laterall);
		tv_repeat_modify_ok = (TextView)view.findViewById(R.id.tv_repeat_modify_ok);
		tv_repeat_modify_cancel = (TextView)view.findViewById(R.id.tv_repeat_modify_cancel);
		
		// Only the two labels depend on type; the views and listener wiring are the same for every
		// value.
		switch (type) {
		case 1:
			rb_repeat_modify_onlythis.setText("仅修改此任务");
			rb_repeat_modify_laterall.setText("修改此任务之后所有任务");
			break;
		case 4:
			rb_repeat_modify_onlythis.setText("仅修改此活动");
			rb_repeat_modify_laterall.setText("修改此活动之后所有活动");
			break;
		default:
			break;
		}
		
		rb_repeat_modify_onlythis.setOnClickListener(itemsOnClick);
		rb_repeat_modify_laterall.setOnClickListener(itemsOnClick);
		tv_repeat_modify_ok.setOnClickListener(itemsOnClick);
		tv_repeat_modify_cancel.setOnClickListener(itemsOnClick);
		
		// Editing just this item is preselected as the default.
		rb_repeat_modify_onlythis.setChecked(true);
		rb_repeat_modify_onlythis.setButtonDrawable(R.drawable.selector_radiobutton);
		rb_repeat_modify_laterall.setButtonDrawable(R.drawable.selector_radiobutton);
		// Padding is in raw pixels, so the 48 px indent does not scale with density.
		rb_repeat_modify_onlythis.setPadding(48, 10, 0, 10);
		rb_repeat_modify_laterall.setPadding(48, 10, 0, 10);
				
		//设置RepeatModifyPopWindow的View
		this.setContentView(view);
		//设置RepeatModifyPopWindow弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		//设置RepeatModifyPopWindow弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		//设置RepeatModifyPopWindow弹出窗体可获得焦点
		this.setFocusable(true);
		//设置RepeatModifyPopWindow弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		//实例化一个ColorDrawable颜色为白色
		ColorDrawable dw = new ColorDrawable(0xFFFFFFFF);
		//设置RepeatModifyPopWindow弹出窗体的背景
		this.setBackgroundDrawable(dw);
		//view添加OnTouchListener监听判断获取触屏位置，如果在选择框外面则销毁弹出框
		view.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				
				// The panel's top is measured at each touch, and it and y are both in the root
				// view's coordinates.
				int height = view.findViewById(R.id.ll_repeat_modify).getTop();
				int y= (int) event.getY();
				if(event.getAction() == MotionEvent.ACTION_UP){
					if(y<height){
						dismiss();
					}
				}				
				// Every touch on the root view is consumed, whether or not it dismisses.
				return true;
			}
		});
		
	}

}
