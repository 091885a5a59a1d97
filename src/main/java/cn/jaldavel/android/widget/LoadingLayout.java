/*
 * Header or footer view for a pull-to-refresh list, picked by mode: 1 shows pull-down refresh
 * texts, 2 shows pull-up load-more texts. The owning list moves it through states: initSetting or
 * pullToRefresh while dragging, releaseToRefresh past the trigger, refreshing while work runs,
 * then reset, which stamps the finish time. Each dragging state clears the arrow's running
 * animation before starting the next, so rotations never stack.
 */
package cn.jaldavel.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jaldavel.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 刷新loading布局
 */
@SuppressLint("ViewConstructor")
public class LoadingLayout extends FrameLayout {

    // 两种模式
    // 1---下拉刷新，2---上拉加载
    private final TextView tv_refresh_listview_text;
    private final TextView tv_refresh_listview_last_update;
    private final ImageView iv_refresh_listview_action;

    // 箭头旋转动画时长
    final static int DEFAULT_ROTATION_ANIMATION_DURATION = 150;

    /**
     * rotateAnimation turns the arrow -180 degrees about its centre and, with fill-after, holds it
     * there; resetRotateAnimation turns it back. Mode 1 flips on release and mode 2 flips while
     * pulling, so the two arrows point opposite ways.
     */
    private final Animation rotateAnimation;
    private final Animation resetRotateAnimation;

    // 提示文字后缀
    private String pullLabel = "";
    /**
     * The locale default pattern is replaced in the constructor by a fixed year-month-day
     * hour:minute:second pattern.
     */
    private SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
    private Animation tipAnimation;

    /**
     * Only 1 and 2 change texts or the arrow; any other value inflates the header but makes every
     * state method skip its text update.
     */
    private int mode;


    public LoadingLayout(Context context,int mode) {
        super(context);

        this.mode = mode;

        sdf.applyPattern("yyyy-MM-dd HH:mm:ss");

        Interpolator interpolator = new LinearInterpolator();

        // The layout is fixed here; a later setMode changes texts and arrow direction but not
        // which layout was inflated.
        switch (mode) {
            case 2:// 底布局
                ViewGroup pullUpEntity = (ViewGroup) LayoutInflater.from(
                        context).inflate(R.layout.refresh_listview_footer,
                        this);
                tv_refresh_listview_text = (TextView) pullUpEntity
                        .findViewById(R.id.tv_refresh_listview_footer_text);
                tv_refresh_listview_last_update = (TextView) pullUpEntity
                        .findViewById(R.id.tv_refresh_listview_footer_last_update);
                iv_refresh_listview_action = (ImageView) pullUpEntity
                        .findViewById(R.id.iv_refresh_listview_footer_action);
                break;
            default: // 顶布局

                ViewGroup pullDownEntity = (ViewGroup) LayoutInflater
                        .from(context).inflate(R.layout.refresh_listview_header,
                                this);
                tv_refresh_listview_text = (TextView) pullDownEntity
                        .findViewById(R.id.tv_refresh_listview_header_text);
                tv_refresh_listview_last_update = (TextView) pullDownEntity
                        .findViewById(R.id.tv_refresh_listview_header_last_update);
                iv_refresh_listview_action = (ImageView) pullDownEntity
                        .findViewById(R.id.iv_refresh_listview_header_action);
                break;
        }

        rotateAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(interpolator);
        rotateAnimation.setDuration(DEFAULT_ROTATION_ANIMATION_DURATION);
        rotateAnimation.setFillAfter(true);

        resetRotateAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        resetRotateAnimation.setInterpolator(interpolator);
        resetRotateAnimation.setDuration(DEFAULT_ROTATION_ANIMATION_DURATION);
        resetRotateAnimation.setFillAfter(true);

        // Used only by refreshing, while the arrow image is replaced by the loading icon.
        tipAnimation = AnimationUtils.loadAnimation(context, R.anim.tip);
        LinearInterpolator lin = new LinearInterpolator();
        tipAnimation.setInterpolator(lin);
    }

    /**
     * 重置状态
     *
     */
    public void reset() {

        // 设置上次更新时间
        switch (mode) {
            // Stamps the finish time, so the label shows when the last refresh or load ended, not
            // when it started.
            case 1:
                tv_refresh_listview_last_update.setText("上次刷新：" + sdf.format(new Date()));
                tv_refresh_listview_text.setText("刷新完成");
                break;
            case 2:
                tv_refresh_listview_last_update.setText("上次加载：" + sdf.format(new Date()));

                tv_refresh_listview_text.setText("加载完成");
                break;
            default:
                break;
        }

        // Neither clears tipAnimation nor restores the arrow image; initSetting does that when the
        // next drag begins.
        iv_refresh_listview_action.setVisibility(View.VISIBLE);
    }

    /**
     * 初始设置
     *
     */
    public void initSetting() {
        // Restores the arrow because refreshing swapped in the loading image.
        iv_refresh_listview_action.setImageResource(R.drawable.refresh_pull_down);
        iv_refresh_listview_action.clearAnimation();
        switch (mode) {
            case 1:
                tv_refresh_listview_text.setText("下拉刷新" + pullLabel);
                iv_refresh_listview_action.startAnimation(resetRotateAnimation);
                break;
            case 2:
                tv_refresh_listview_text.setText("上拉加载更多" + pullLabel);
                // Mode 2 starts flipped, since the footer arrow points the other way from the
                // header's.
                iv_refresh_listview_action.startAnimation(rotateAnimation);
                break;
            default:
                break;
        }
    }

    /**
     * 释放刷新
     *
     */
    public void releaseToRefresh() {
        iv_refresh_listview_action.clearAnimation();
        switch (mode) {
            case 1:
                tv_refresh_listview_text.setText("松开刷新" + pullLabel);
                iv_refresh_listview_action.startAnimation(rotateAnimation);
                break;
            case 2:
                tv_refresh_listview_text.setText("松开加载更多" + pullLabel);
                iv_refresh_listview_action.startAnimation(resetRotateAnimation);
                break;
            default:
                break;
        }
    }

    /**
     * 刷新中
     *
     */
    public void refreshing() {
        switch (mode) {
            case 1:
                tv_refresh_listview_text.setText("正在刷新...");
                break;
            case 2:
                tv_refresh_listview_text.setText("正在加载...");
                break;
            default:
                break;
        }

        // The arrow may still be held rotated by fill-after; clearing first lets the loading
        // animation start from an unrotated image.
        iv_refresh_listview_action.clearAnimation();
        iv_refresh_listview_action
                .setImageResource(R.drawable.refresh_loading);
        iv_refresh_listview_action.startAnimation(tipAnimation);

    }

    /**
     * 加载前
     *
     */
    public void pullToRefresh() {
        // Same texts and arrow moves as initSetting except mode 2 drops 更多, and the image is not
        // reset, so it suits returning from releaseToRefresh while still dragging.
        iv_refresh_listview_action.clearAnimation();
        switch (mode) {
            case 1:
                tv_refresh_listview_text.setText("下拉刷新" + pullLabel);
                iv_refresh_listview_action.startAnimation(resetRotateAnimation);
                break;
            case 2:
                tv_refresh_listview_text.setText("上拉加载" + pullLabel);
                iv_refresh_listview_action.startAnimation(rotateAnimation);
                break;
            default:
                break;
        }
    }


    /**
     * Changes only which texts and arrow direction later calls use; the header or footer inflated
     * in the constructor stays.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }


    /**
     * 提示文字
     * @param text
     */
    public void setText(String text) {
        // Null or empty input is ignored, so once a suffix is set it cannot be cleared back to
        // empty through this method.
        if (!TextUtils.isEmpty(text)) {
            pullLabel = text;
        }

    }


}
