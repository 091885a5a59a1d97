package cn.jaldavel.android.activity.base;

/**
 * @Description 功能描述 : 子页面的基类 (base of BaseBackActivity and of the tab pages hosted in
 * MainActivity); everything it offers comes from BaseActivity.
 */
public abstract class BaseChildActivity extends BaseActivity {
}
