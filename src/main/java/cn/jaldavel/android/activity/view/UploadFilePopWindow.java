/*
 * Builds a full-width popup with four option rows that slides up from the bottom. All four rows
 * are bound to the single click listener the caller supplies, so the caller tells the options
 * apart by view id. Everything happens in the constructor: inflating, binding listeners, sizing,
 * focus, animation and a white background. A touch handler on the root view closes the popup when
 * a touch is released above the menu block.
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
import android.widget.RelativeLayout;

import cn.jaldavel.android.R;

/**
 * 上传文件
 */
@SuppressLint("ViewConstructor")
public class UploadFilePopWindow extends PopupWindow {

    private View view;

    private RelativeLayout rl_pw_menu_camera;
    private RelativeLayout rl_pw_menu_picture;
    private RelativeLayout rl_pw_menu_files;
    private RelativeLayout rl_pw_menu_download;

    public UploadFilePopWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent, so the popup's own width and height settings
        // below control its size.
        view = inflater.inflate(R.layout.layout_alert_menu, null);

        rl_pw_menu_camera = (RelativeLayout) view
                .findViewById(R.id.rl_pw_menu_camera);
        rl_pw_menu_picture = (RelativeLayout) view
                .findViewById(R.id.rl_pw_menu_picture);
        rl_pw_menu_files = (RelativeLayout) view
                .findViewById(R.id.rl_pw_menu_files);
        rl_pw_menu_download = (RelativeLayout) view
                .findViewById(R.id.rl_pw_menu_download);

        // All four rows get the same listener, so the caller has to branch on v.getId() to act on
        // the chosen option.
        rl_pw_menu_camera.setOnClickListener(itemsOnClick);
        rl_pw_menu_picture.setOnClickListener(itemsOnClick);
        rl_pw_menu_files.setOnClickListener(itemsOnClick);
        rl_pw_menu_download.setOnClickListener(itemsOnClick);

        setContentView(view);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        // Focus lets the popup receive key events such as back instead of the activity beneath it.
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

                // Both values are measured in root-view coordinates, so y < height means the
                // release was above the menu area. Example: with the menu top at 400 px, a release
                // at y = 50 closes the popup, while one at y = 450 leaves it open.
                int height = view.findViewById(R.id.ll_pw_menu).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                // Consuming every touch here keeps touches on the root from reaching anything
                // below the popup.
                return true;
            }
        });

    }
}
