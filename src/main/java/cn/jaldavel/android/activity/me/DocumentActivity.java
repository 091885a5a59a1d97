/*
 * Shows one of two document lists inside this screen by running it as an embedded activity. The
 * listtype field picks the list: 0 for DocumentListActivity and 1 for
 * EnterpriseDocumentListActivity. switchActivity starts the chosen list through the local activity
 * manager and puts its window in ll_document_container. Tapping the title opens a drop-down menu
 * that is built on first use. Choosing the other entry changes listtype and switches lists, while
 * choosing the current one only closes the menu.
 */
package cn.jaldavel.android.activity.me;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.application.EnterpriseDocumentListActivity;
import cn.jaldavel.android.activity.base.BaseBackActivity;

/**
 * <p>
 * <b>DocumentActivity</b>
 * </p>
 * <p>用于设置文件列表类型，选中我的文档，则显示 DocumentListActivity， 选中资料库的话，则显示 EnterpriseDocumentListActivity </p>
 */
public class DocumentActivity extends BaseBackActivity {
	/** 列表类型(0 我的文档 1 资料库) */
	private int listtype = 0;

	private ImageButton ib_document_back;
	/**
	 * The menu is built on the first title tap and then reused, and its two entries send their
	 * clicks to onClick.
	 */
	private PopupWindow pwDocumentType;
	private LinearLayout ll_document_container;
	private LinearLayout ll_documentlist_type_mydocument, ll_documentlist_type_documents;
	private TextView tv_document_title;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_document;
	}

	@Override
	protected void initView() {
		ib_document_back = (ImageButton) findViewById(R.id.ib_document_back);
		tv_document_title = (TextView) findViewById(R.id.tv_document_title);
		ll_document_container = (LinearLayout) findViewById(R.id.ll_document_container);
	}

	@Override
	protected void getIntentInfo() {

	}

	@Override
	protected void setListener() {
		ib_document_back.setOnClickListener(this);
		tv_document_title.setOnClickListener(this);
	}

	@Override
	protected void fillDatas() {
		// The first list is shown here while listtype still holds its initial 0.
		switchActivity();
	}

	/**
	 * 切换Activity
	 */
	@SuppressWarnings("deprecation")
	private void switchActivity() {
		if (pwDocumentType != null) {
			pwDocumentType.dismiss();
		}

		Intent intent = null;
		// Old content is removed first, so only the window of the newly started list stays in the
		// container.
		ll_document_container.removeAllViews();
		switch (listtype) {
			case 0: {
				intent = new Intent(DocumentActivity.this, DocumentListActivity.class);
				intent.putExtra("isloaddb", true);
				break;
			}
			case 1: {
				intent = new Intent(DocumentActivity.this, EnterpriseDocumentListActivity.class);// 资料库
				intent.putExtra("isloaddb", true);
				break;
			}
			default:
				break;
		}

		if (intent != null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The local activity manager tracks the embedded activity under listtype as a string,
			// "0" or "1", and its decor view is the part shown on screen.
			Window subWindow = getLocalActivityManager().startActivity(listtype + "", intent);
			ll_document_container.addView(subWindow.getDecorView());
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.ib_document_back:// 返回
				finish();
				break;
			case R.id.tv_document_title:// 标题上的 ↑↓ 点击切换
				getDocumentMenuPopupWindow(tv_document_title);
				break;
			case R.id.ll_documentlist_type_mydocument:// 我的文档
				// The title is set even when the entry already shown is chosen again.
				tv_document_title.setText("我的文档");
				if (listtype == 0) {
					if (pwDocumentType != null) {
						pwDocumentType.dismiss();
					}
				} else {
					listtype = 0;
					switchActivity();
				}
				break;
			case R.id.ll_documentlist_type_documents:// 资料库
				tv_document_title.setText("资料库");
				if (listtype == 1) {
					if (pwDocumentType != null) {
						pwDocumentType.dismiss();
					}
				} else {
					listtype = 1;
					switchActivity();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * description: 资料库类型的选择菜单
	 * 点击（↓）的时候
	 */
	private void getDocumentMenuPopupWindow(View anchor) {
		if (pwDocumentType == null) {
			initDocumentTypePopupWindow();
		}

		pwDocumentType.showAsDropDown(anchor, 0, 0);
	}

	/**
	 * description: 初始化 资料库类型的选择菜单
	 */
	private void initDocumentTypePopupWindow() {
		if (pwDocumentType != null) {
			pwDocumentType.dismiss();
		}

		View localView = View.inflate(DocumentActivity.this, R.layout.layout_documentlist_type, null);

		ll_documentlist_type_mydocument = (LinearLayout) localView.findViewById(R.id.ll_documentlist_type_mydocument);
		ll_documentlist_type_documents = (LinearLayout) localView.findViewById(R.id.ll_documentlist_type_documents);

		ll_documentlist_type_mydocument.setOnClickListener(this);
		ll_documentlist_type_documents.setOnClickListener(this);

		pwDocumentType = new PopupWindow(localView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A background is set along with outside touch so that a tap outside the menu closes it.
		pwDocumentType.setBackgroundDrawable(new ColorDrawable(0x00000000));
		pwDocumentType.setOutsideTouchable(true);// 点击窗口外部时关闭
	}
}
