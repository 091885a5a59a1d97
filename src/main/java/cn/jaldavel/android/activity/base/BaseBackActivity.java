/*
 * Finishes the activity when back is pressed; every key returns false without reaching the
 * superclass handler.
 */
package cn.jaldavel.android.activity.base;

import android.view.KeyEvent;

/**
 * @Description 功能描述 : 按返回键直接关闭当前页面
 */
public abstract  class BaseBackActivity extends BaseChildActivity {
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            BaseBackActivity.this.finish();
        }
        return false;
    }
}
