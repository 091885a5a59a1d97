/*
 * Bottom popup offering camera, local file or cancel when choosing a logo, reporting the choice
 * through onLogoPopSelectedListener.
 */
package cn.jaldavel.android.widget;

import android.content.Context;
import android.view.View;

import cn.jaldavel.android.R;

public class LogoSelectPop extends BaseCustomPop implements View.OnClickListener{

    private onLogoPopSelectedListener listener;

    public LogoSelectPop(Context context, onLogoPopSelectedListener listener) {
        // true is needed: without a PopupWindow the inherited show and hide calls have nothing to
        // act on.
        super(context, true);
        this.listener = listener;
        // Replaces the menu animation the base constructor set.
        setAnimationStyle(R.style.bottom_pop_anim_style);
    }


    @Override
    protected int getPopWindowLayout() {
        return R.layout.popwindow_logoselect;
    }

    @Override
    protected void initViews(View root) {
        // Runs from the base constructor before listener is assigned, which works because listener
        // is only read on click.
        setClickListener(R.id.tv_logoselect_camera,this);
        setClickListener(R.id.tv_logoselect_file,this);
        setClickListener(R.id.tv_logoselect_cancel,this);
    }

    @Override
    public void onClick(View v) {
        // Every click, cancel included, closes the popup first; cancel then falls to default and
        // reports nothing.
        hiddenPop();
        switch (v.getId()){
            case R.id.tv_logoselect_camera:
                listener.onCameraSelected();
                break;
            case R.id.tv_logoselect_file:
                listener.onLocalSelected();
                break;
            default:
                break;
        }
    }

    public interface onLogoPopSelectedListener{
        void onCameraSelected();
        void onLocalSelected();
    }
}
