/*
 * Builds a full-width popup menu with five text items that slides up from the bottom of the
 * screen. All five items share the one click listener the caller passes in, so the caller tells
 * them apart by view id. The constructor does all the setup: it inflates the layout, wires the
 * listeners, sets size, focus, animation and a white background. It also puts a touch handler on
 * the root view that dismisses the popup when a touch ends above the menu block. Showing the popup
 * is left to the caller.
 */
package cn.jaldavel.android.activity.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jaldavel.android.R;

/**
 * 重复类型菜单
 */
@SuppressLint("ViewConstructor")
public class RepeatTypePopWindow extends PopupWindow {

    private View view;

    private TextView tv_repeattype_no;
    private TextView tv_repeattype_day;
    private TextView tv_repeattype_week;
    private TextView tv_repeattype_twoweeks;
    private TextView tv_repeattype_month;

    public RepeatTypePopWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with a null parent, so its root layout params are not applied
        // here. The width and height set below decide the popup's size.
        view = inflater.inflate(R.layout.layout_repeattype_menu, null);

        tv_repeattype_no = (TextView) view
                .findViewById(R.id.tv_repeattype_no);
        tv_repeattype_day = (TextView) view
                .findViewById(R.id.tv_repeattype_day);
        tv_repeattype_week = (TextView) view
                .findViewById(R.id.tv_repeattype_week);
        tv_repeattype_twoweeks = (TextView) view
                .findViewById(R.id.tv_repeattype_twoweeks);
        tv_repeattype_month = (TextView) view
                .findViewById(R.id.tv_repeattype_month);

        // Every item gets the same listener, so the caller has to switch on the clicked view's id
        // to know which repeat type was picked.
        tv_repeattype_no.setOnClickListener(itemsOnClick);
        tv_repeattype_day.setOnClickListener(itemsOnClick);
        tv_repeattype_week.setOnClickListener(itemsOnClick);
        tv_repeattype_twoweeks.setOnClickListener(itemsOnClick);
        tv_repeattype_month.setOnClickListener(itemsOnClick);

        setContentView(view);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        // A focusable popup takes input focus, so key events such as back go to it rather than to
        // the activity underneath.
        setFocusable(true);
        // 动画效果 从底部弹起
        setAnimationStyle(R.style.AnimBottom);
        // 实例化一个ColorDrawable颜色为白色
        ColorDrawable dw = new ColorDrawable(0xFFFFFFFF);
        // 设置弹出窗体的背景
        setBackgroundDrawable(dw);
        // view添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // getTop of ll_pw_menu and event.getY are both measured within the root view, so y
                // < height means the touch ended in the area above the menu. Example: if the menu
                // top is at 300 px, lifting at y = 120 dismisses the popup, while lifting at y =
                // 350 keeps it open.
                int height = view.findViewById(R.id.ll_pw_menu).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                // Returning true consumes every touch that reaches the root, including touches
                // inside the menu that no child handles.
                return true;
            }
        });

    }
}
