/*
 * Lets the user edit one text value (a task or activity name, description or location, or an
 * application description) and returns it to the caller once it passes validation. The integer
 * "type" extra picks which value is being edited. It controls the title, the length hint and the
 * initial content set in fillDatas, as well as the rules checked in update. getIntentInfo must
 * fill type and text before fillDatas reads them. Confirming returns the edited string; cancelling
 * closes the screen without setting a result.
 */
package cn.jaldavel.android.activity.work;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.util.GlobalUtil;

/**
 * 修改任务/活动的文本信息（名称、描述、地点、申请描述）
 */
public class TeamDiscussUpdateTextActivity extends BaseBackActivity {

	// 返回
	private TextView tv_teamdiscuss_update_cancel;
	// 确定
	private TextView tv_teamdiscuss_update_sure;
	// 待更新文本
	private EditText et_teamdiscuss_update_content;

	/**
	 * Shows the length-limit string that matches the chosen type.
	 */
	private TextView tv_teamdiscuss_update_validate;
	private TextView tv_teamdiscuss_update_title;

	/**
	 * Starting value from the "text" extra; it is null when the caller sent none.
	 */
	private String text;

	/**
	 * The type values are 0 task name, 1 task description, 2 activity name, 3 activity
	 * description, 4 activity location and 5 application description; any other value leaves the
	 * title and hint unset and skips all checks in update.
	 */
	private int type = 0;

	@Override
	protected int getContentViewID() {
		return R.layout.layout_task_update;
	}

	@Override
	protected void initView() {
		tv_teamdiscuss_update_title = (TextView) findViewById(R.id.tv_teamdiscuss_update_title);
		et_teamdiscuss_update_content = (EditText) findViewById(R.id.et_teamdiscuss_update_content);
		tv_teamdiscuss_update_validate = (TextView) findViewById(R.id.tv_teamdiscuss_update_validate);
		tv_teamdiscuss_update_sure = (TextView) findViewById(R.id.tv_teamdiscuss_update_sure);
		tv_teamdiscuss_update_cancel = (TextView) findViewById(R.id.tv_teamdiscuss_update_cancel);
	}

	@Override
	protected void getIntentInfo() {
		Intent intent = getIntent();
		// A missing "type" extra falls back to 0, so the screen then edits a task name.
		type = intent.getIntExtra("type", 0);
		text = intent.getStringExtra("text");
	}

	@Override
	protected void setListener() {
		tv_teamdiscuss_update_sure.setOnClickListener(this);
		tv_teamdiscuss_update_cancel.setOnClickListener(this);
	}

	@Override
	protected void fillDatas() {
		// Name types always copy the text, even when it is empty, while the other types show a
		// type-specific hint in place of empty text.
		switch (type) {
		case 0:
			tv_teamdiscuss_update_title
					.setText("任务名称");
			tv_teamdiscuss_update_validate.setText(getResources().getString(
					R.string.length_50));
			et_teamdiscuss_update_content.setText(text);
			break;
		case 1:
			tv_teamdiscuss_update_title
					.setText("任务描述");
			tv_teamdiscuss_update_validate.setText(getResources().getString(
					R.string.length_300));
			if (TextUtils.isEmpty(text)) {
				et_teamdiscuss_update_content.setHint(getResources().getString(
						R.string.hint_teamdiscuss_des));
			} else {
				et_teamdiscuss_update_content.setText(text);
			}
			break;
		case 2:
			tv_teamdiscuss_update_title
					.setText("活动名称");
			tv_teamdiscuss_update_validate.setText(getResources().getString(
					R.string.length_50));
			et_teamdiscuss_update_content.setText(text);
			break;
		case 3:
			tv_teamdiscuss_update_title
					.setText("活动描述");
			tv_teamdiscuss_update_validate.setText(getResources().getString(
					R.string.length_300));
			if (TextUtils.isEmpty(text)) {
				et_teamdiscuss_update_content.setHint(getResources().getString(
						R.string.hint_teamdiscuss_des));
			} else {
				et_teamdiscuss_update_content.setText(text);
			}

			break;
		case 4:
			tv_teamdiscuss_update_title
					.setText("活动地点");
			tv_teamdiscuss_update_validate.setText(getResources().getString(
					R.string.length_50));
			if (TextUtils.isEmpty(text)) {
				et_teamdiscuss_update_content.setHint(getResources().getString(
						R.string.hint_teamdiscuss_addr));
			} else {
				et_teamdiscuss_update_content.setText(text);
			}

			break;
		case 5:
			tv_teamdiscuss_update_title
					.setText("申请描述");
			tv_teamdiscuss_update_validate.setText(getResources().getString(
					R.string.length_300));
			if (TextUtils.isEmpty(text)) {
				et_teamdiscuss_update_content.setHint(getResources().getString(
						R.string.hint_apply_des));
			} else {
				et_teamdiscuss_update_content.setText(text);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Only the two views registered in setListener reach this handler.
		switch (v.getId()) {
		case R.id.tv_teamdiscuss_update_sure:
			update(et_teamdiscuss_update_content.getText().toString());
			break;

		case R.id.tv_teamdiscuss_update_cancel:
			// Closing without setResult gives the caller the default RESULT_CANCELED, so the value
			// is left unchanged.
			finish();
			break;
		}
	}

	/**
	 * 校验输入内容，通过后返回结果
	 */
	private void update(String result) {
		// The prefix is "任务" for types 0 and 1 and "活动" for every higher type; for example, an
		// empty type 5 entry shows "活动申请描述不能为空。".
		String tip = type < 2 ? "任务" : "活动";
		switch (type) {
		case 0:
			if (TextUtils.isEmpty(result)) {
				Toast.makeText(
						TeamDiscussUpdateTextActivity.this,
						(new StringBuilder(String.valueOf(tip))).append(
								"名称不能为空。")
								.toString(), Toast.LENGTH_LONG).show();
				return;
			} else if (result.length() > 50) {
				Toast.makeText(
						TeamDiscussUpdateTextActivity.this,
						(new StringBuilder(String.valueOf(tip))).append(
								"名称长度不能大于50。")
								.toString(), Toast.LENGTH_LONG).show();
				return;
			}
			break;
		case 1:
			// A description may be empty; only a non-empty one is measured, using
			// GlobalUtil.getTextCount against 600 rather than length().
			if (!TextUtils.isEmpty(result)
					&& GlobalUtil.getTextCount(result) > 600) {
				Toast.makeText(
						TeamDiscussUpdateTextActivity.this,
						(new StringBuilder(String.valueOf(tip))).append(
								"描述长度不能大于300。")
								.toString(), Toast.LENGTH_LONG).show();
				return;
			}
			break;
		case 2:
			if (TextUtils.isEmpty(result)) {
				Toast.makeText(
						TeamDiscussUpdateTextActivity.this,
						(new StringBuilder(String.valueOf(tip))).append(
								"名称不能为空。")
								.toString(), Toast.LENGTH_LONG).show();
				return;
			} else if (result.length() > 50) {
				Toast.makeText(
						TeamDiscussUpdateTextActivity.this,
						(new StringBuilder(String.valueOf(tip))).append(
								"名称长度不能大于50。")
								.toString(), Toast.LENGTH_LONG).show();
				return;
			}
			break;
		case 3:
			if (!TextUtils.isEmpty(result)
					&& GlobalUtil.getTextCount(result) > 600) {
				Toast.makeText(
						TeamDiscussUpdateTextActivity.this,
						(new StringBuilder(String.valueOf(tip))).append(
								"描述长度不能大于300。")
								.toString(), Toast.LENGTH_LONG).show();
				return;
			}
			break;
		case 4:
			// The location is optional and is measured with length(), like the names.
			if (!TextUtils.isEmpty(result) && result.length() > 50) {
				Toast.makeText(
						TeamDiscussUpdateTextActivity.this,
						(new StringBuilder(String.valueOf(tip))).append(
								"地点长度不能大于50。")
								.toString(), Toast.LENGTH_LONG).show();
				return;
			}
			break;
		case 5:
			// Unlike the other descriptions, an application description is required and is then
			// measured with GlobalUtil.getTextCount.
			if (TextUtils.isEmpty(result)) {
				Toast.makeText(
						TeamDiscussUpdateTextActivity.this,
						(new StringBuilder(String.valueOf(tip))).append(
								"申请描述不能为空。").toString(),
						Toast.LENGTH_LONG).show();
				return;
			} else if (GlobalUtil.getTextCount(result) > 600) {
				Toast.makeText(
						TeamDiscussUpdateTextActivity.this,
						(new StringBuilder(String.valueOf(tip))).append(
								"申请描述不能大于300个字。").toString(),
						Toast.LENGTH_LONG).show();
				return;
			}
			break;
		}
		// Reached only after the checks for the type pass, or when the type is outside 0 to 5; the
		// caller receives result code 1 with the edited string under "text".
		Intent intent = new Intent();
		intent.putExtra("text", result);
		setResult(1, intent);
		finish();
	}

}
