/*
 * Builds a full-width bottom popup that asks how far to delete a repeating item, with three radio
 * choices plus OK and cancel. A type of 1 words the choices for tasks and 4 for activities; any
 * other value keeps the layout's own texts. All five views report to the caller's single click
 * listener, so the caller tells them apart by view and decides what to do and when to dismiss. On
 * its own the popup dismisses only on a release above its option panel.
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
 * @Description 删除重复项
 */
@SuppressLint("ViewConstructor")
public class RepeatDeletePopWindow extends PopupWindow {

	
	private View view;
	private RadioButton rb_repeat_delete_onlythis;
	private RadioButton rb_repeat_delete_laterall;
	private RadioButton rb_repeat_delete_all;
	private TextView tv_repeat_delete_ok;
	private TextView tv_repeat_delete_cancel;
	
	public RepeatDeletePopWindow(Activity context, int type, View.OnClickListener itemsOnClick) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.layout_repeat_delete, null);
		
		rb_repeat_delete_onlythis = (RadioButton)view.findViewById(R.id.rb_repeat_delete_onlythis);
		rb_repeat_delete_laterall = (RadioButton)view.findViewById(R.id.rb_repeat_delete_laterall);
		rb_repeat_delete_all = (RadioButton)view.findViewById(R.id.rb_repeat_delete_all);
		tv_repeat_delete_ok = (TextView)view.findViewById(R.id.tv_repeat_delete_ok);
		tv_repeat_delete_cancel = (TextView)view.findViewById(R.id.tv_repeat_delete_cancel);
		
		// The type changes wording only; the same views and listener are used in every case.
		switch (type) {
		case 1:
			rb_repeat_delete_onlythis.setText("仅删除此任务");
			rb_repeat_delete_laterall.setText("删除此任务之后所有任务");
			rb_repeat_delete_all.setText("删除所有任务");
			break;
		case 4:
			rb_repeat_delete_onlythis.setText("仅删除此活动");
			rb_repeat_delete_laterall.setText("删除此活动之后所有活动");
			rb_repeat_delete_all.setText("删除所有活动");
			break;
		default:
			break;
		}
		
		// The radio buttons share the listener with OK and cancel, so the caller sees each choice
		// tap as well as the final confirm.
		rb_repeat_delete_onlythis.setOnClickListener(itemsOnClick);
		rb_repeat_delete_laterall.setOnClickListener(itemsOnClick);
		rb_repeat_delete_all.setOnClickListener(itemsOnClick);
		tv_repeat_delete_ok.setOnClickListener(itemsOnClick);
		tv_repeat_delete_cancel.setOnClickListener(itemsOnClick);
		
		// The narrowest choice, this item only, starts checked as the default.
		rb_repeat_delete_onlythis.setChecked(true);
		rb_repeat_delete_onlythis.setButtonDrawable(R.drawable.selector_radiobutton);
		rb_repeat_delete_laterall.setButtonDrawable(R.drawable.selector_radiobutton);
		rb_repeat_delete_all.setButtonDrawable(R.drawable.selector_radiobutton);
		// setPadding takes raw pixels, so this 48 px indent beside the custom button drawable is
		// not scaled by screen density.
		rb_repeat_delete_onlythis.setPadding(48, 10, 0, 10);
		rb_repeat_delete_laterall.setPadding(48, 10, 0, 10);
		rb_repeat_delete_all.setPadding(48, 10, 0, 10);
		
		//设置RepeatDeletePopWindow的View
		this.setContentView(view);
		//设置RepeatDeletePopWindow弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		//设置RepeatDeletePopWindow弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		//设置RepeatDeletePopWindow弹出窗体可获得焦点
		this.setFocusable(true);
		//设置RepeatDeletePopWindow弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		//实例化一个ColorDrawable颜色为白色
		ColorDrawable dw = new ColorDrawable(0xFFFFFFFF);
		//设置RepeatDeletePopWindow弹出窗体的背景
		this.setBackgroundDrawable(dw);
		//view添加OnTouchListener监听判断获取触屏位置，如果在选择框外面则销毁弹出框
		view.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				
				// The panel's top is read again on each touch, so it matches the current layout; y
				// is in the root view's coordinates.
				int height = view.findViewById(R.id.ll_repeat_delete).getTop();
				int y= (int) event.getY();
				if(event.getAction() == MotionEvent.ACTION_UP){
					if(y<height){
						dismiss();
					}
				}				
				// Returning true consumes every touch on the root view, not only the ones that
				// dismiss.
				return true;
			}
		});
		
	}

}
