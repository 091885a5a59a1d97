/*
 * Base for popup menus: a subclass names a layout and wires its views, and this class inflates
 * that layout, wraps it in a focusable full-width PopupWindow and offers toggle-style show calls
 * anchored at the bottom, top-left or top-right of the window.
 */
package cn.jaldavel.android.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.jaldavel.android.R;
import cn.jaldavel.android.util.DensityUtil;

public abstract class BaseCustomPop {
    protected Context context;
    protected View view;
    protected PopupWindow popMenu;

    /**
     * getPopWindowLayout and initViews run here, before any subclass constructor body, so they
     * must not rely on subclass fields. With attachPopMenu false popMenu stays null, and every
     * show, hide or setAnimationStyle call then throws NullPointerException.
     */
    public BaseCustomPop(Context context, boolean attachPopMenu) {
        init(context);
        View root = view;


        if (attachPopMenu) {
            popMenu = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            setUp();
        }

    }


    private void init(Context context) {
        this.context = context;
        view = LayoutInflater.from(context).inflate(getPopWindowLayout(), null);
        initViews(view);
    }

    private void setUp() {
        popMenu.setOutsideTouchable(true);
        popMenu.setFocusable(true);
        popMenu.setTouchable(true);
        // A non-null background lets the focusable window close on outside touches; colour 0 keeps
        // it fully transparent.
        popMenu.setBackgroundDrawable(new ColorDrawable(0));


        // Default animation; a subclass can call setAnimationStyle afterwards to replace it.
        setAnimationStyle(R.style.menu_pop_anim_style);
    }

    public void hiddenPop() {
        popMenu.dismiss();
    }

    protected abstract int getPopWindowLayout();

    protected abstract void initViews(View root);

    protected void setAnimationStyle(int resId) {
        popMenu.setAnimationStyle(resId);
    }

    protected void setClickListener(int viewId, View.OnClickListener listener) {
        view.findViewById(viewId).setOnClickListener(listener);
    }

    public void showBottomPop(View parent) {
        showBottomPop(parent, 0);
    }

    /**
     * Works as a toggle: a call while showing dismisses instead. y lifts the window that many
     * pixels above the bottom edge.
     */
    public void showBottomPop(View parent, int y) {
        if (!popMenu.isShowing()) {
            popMenu.showAtLocation(parent, Gravity.BOTTOM, 0, y);
        } else {
            hiddenPop();
        }
    }

    public void showTopLeftMenu(View parent, int y) {
        showTopPop(parent, 0, y);
    }

    public void showTopPop(View parent, int x, int y) {
        if (!popMenu.isShowing()) {
            // Adds the status bar height so y counts from below the status bar rather than from
            // the screen top.
            popMenu.showAtLocation(parent, Gravity.TOP | Gravity.LEFT, x, DensityUtil.getStatusBarHeight(context) + y);
        } else {
            hiddenPop();
        }
    }

    public void showTopRightPop(View parent, int y) {
        if (!popMenu.isShowing()) {
            popMenu.showAtLocation(parent, Gravity.TOP | Gravity.RIGHT, 0, DensityUtil.getStatusBarHeight(context) + y);
        } else {
            hiddenPop();
        }
    }
}
