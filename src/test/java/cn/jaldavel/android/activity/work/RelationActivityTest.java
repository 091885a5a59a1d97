package cn.jaldavel.android.activity.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.model.User;

public class RelationActivityTest extends AppTestBase {

	private static RelationActivity openFromTodos() {
		TodoListActivity todos = start(TodoListActivity.class);
		click(todos, R.id.tv_todo_list_relations);
		RelationActivity relations = start(RelationActivity.class, shadowOf(todos).getNextStartedActivity());
		// && binds tighter than ||, so the wait ends on the empty text alone or on a visible list
		// that also has an adapter.
		waitUntil(() -> relations.findViewById(R.id.tv_relation_subordinates_nodata).getVisibility() == View.VISIBLE
				|| relations.findViewById(R.id.lv_relation_subordinates_data).getVisibility() == View.VISIBLE
						&& ((ListView) relations.findViewById(R.id.lv_relation_subordinates_data)).getAdapter() != null);
		return relations;
	}

	private static Object superiorOf(Map<String, Object> user) {
		// The relation table is keyed by user id, and a missing row means no superior.
		Map<String, Object> rel = server.store.table("relation").get(user.get("id"));
		return rel == null ? null : rel.get("superior");
	}

	@Test
	public void setsReplacesAndDeletesMySuperior() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "张三", "secret1", "汇报企业");
		Map<String, Object> li = signUp(newPhone(), "李四", "secret1", "汇报企业");
		Map<String, Object> wang = signUp(newPhone(), "王五", "secret1", "汇报企业");
		signIn(phone, "secret1");
		RelationActivity relations = openFromTodos();
		TextView name = (TextView) relations.findViewById(R.id.tv_relation_superiorname);
		assertEquals(View.GONE, name.getVisibility());

		click(relations, R.id.aiv_relation_superior);
		// Confirming the picker with nobody selected only shows a toast and sets nothing.
		ShareAddActivityTest.pickColleagues(relations);
		waitForToast("未选择上级。");
		click(relations, R.id.aiv_relation_superior);
		ShareAddActivityTest.pickColleagues(relations, "李四");
		waitForToast("操作成功");
		assertEquals("李四", name.getText().toString());
		assertEquals(li.get("id"), superiorOf(me));

		click(relations, R.id.iv_relation_superior_update);
		ShareAddActivityTest.pickColleagues(relations, "王五");
		// Replacing is asynchronous, so the wait is on the shown name before the store is checked.
		waitUntil(() -> "王五".equals(name.getText().toString()));
		assertEquals(wang.get("id"), superiorOf(me));

		click(relations, R.id.iv_relation_superior_delete);
		assertEquals("确定删除该上级吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The delete only happens after the confirmation dialog's positive button, after which the
		// name row is hidden and no superior remains in the store.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> name.getVisibility() == View.GONE);
		assertEquals(null, superiorOf(me));
	}

	@Test
	public void remindsColleaguesAndOpensASubordinatesTodos() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "张三", "secret1", "下级企业");
		Map<String, Object> li = signUp(newPhone(), "李四", "secret1", "下级企业");
		Map<String, Object> wang = signUp(newPhone(), "王五", "secret1", "下级企业");
		callAs(li, "task/add.ashx", "title", "整理报价", "receiveid", (String) li.get("id"));
		signIn(phone, "secret1");
		RelationActivity relations = openFromTodos();
		TextView none = (TextView) relations.findViewById(R.id.tv_relation_subordinates_nodata);
		assertEquals("还没有人将你设置为工作汇报上级哟~提醒Ta设置", none.getText().toString());
		// The empty text carries a clickable span; clicking it opens the colleague picker, first
		// with nobody chosen and then with two.
		ClickableSpan remind = ((Spanned) none.getText()).getSpans(0, none.length(), ClickableSpan.class)[0];
		remind.onClick(none);
		ShareAddActivityTest.pickColleagues(relations);
		waitForToast("未选择要提醒的下级。");
		remind.onClick(none);
		ShareAddActivityTest.pickColleagues(relations, "李四", "王五");
		waitForToast("提醒成功。");
		// The reminder is posted as a share by the signed-in user, whose text begins with a fixed
		// prompt followed by a comma and an @[name:phone] token for each chosen colleague, and
		// whose atuids include both ids.
		Map<String, Object> share = ShareAddActivityTest.sharesOf(me).get(0);
		String text = (String) share.get("text");
		assertTrue(text, text.startsWith("提醒一下哦，可以在待办模块中设置工作汇报上级，@["));
		assertTrue(text.contains("，@[李四:" + li.get("phonenum") + "] ") && text.contains("，@[王五:" + wang.get("phonenum") + "] "));
		assertTrue(((String) share.get("atuids")).contains((String) li.get("id")));
		assertTrue(((String) share.get("atuids")).contains((String) wang.get("id")));

		// The colleague sets the signed-in user as his superior, making him a subordinate; the
		// screen is reopened so the list loads again.
		callAs(li, "user/add_superior.ashx", "userid", (String) me.get("id"), "enterpriseid", (String) me.get("eid"));
		RelationActivity again = openFromTodos();
		ListView subordinates = (ListView) again.findViewById(R.id.lv_relation_subordinates_data);
		assertEquals(1, subordinates.getAdapter().getCount());
		View row = subordinates.getAdapter().getView(0, null, subordinates);
		assertEquals("李四", ((TextView) row.findViewById(R.id.tv_user_todos_item_username)).getText().toString());
		// The call icon starts ACTION_DIAL with a tel: URI holding the subordinate's phone.
		row.findViewById(R.id.iv_user_todos_item_call).performClick();
		Intent dial = shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + li.get("phonenum"), dial.getDataString());

		subordinates.performItemClick(row, 0, 0);
		Intent theirs = shadowOf(again).getNextStartedActivity();
		assertEquals(li.get("id"), ((User) theirs.getSerializableExtra("user")).getId().toString());
		TodoListActivity todos = start(TodoListActivity.class, theirs);
		waitUntil(() -> TodoListActivityTest.names(todos).size() == 1);
		assertEquals(Arrays.asList("整理报价"), TodoListActivityTest.names(todos));
		assertEquals("李四的待办事项", ((TextView) todos.findViewById(R.id.tv_todos_title)).getText().toString());
		assertFalse(todos.findViewById(R.id.tv_todo_list_relations).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aRowReusedForASubordinateNotYetOnThePhoneDoesNotDialThePreviousColleague() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "张三", "secret1", "新下级企业");
		Map<String, Object> li = signUp(newPhone(), "李四", "secret1", "新下级企业");
		signIn(phone, "secret1");
		// This colleague is registered only after signIn, unlike the first, and both then make the
		// signed-in user their superior.
		Map<String, Object> zhao = signUp(newPhone(), "赵六", "secret1", "新下级企业");
		for (Map<String, Object> u : Arrays.asList(li, zhao)) {
			callAs(u, "user/add_superior.ashx", "userid", (String) me.get("id"), "enterpriseid", (String) me.get("eid"));
		}
		RelationActivity relations = openFromTodos();
		ListView subordinates = (ListView) relations.findViewById(R.id.lv_relation_subordinates_data);
		assertEquals(2, subordinates.getAdapter().getCount());
		int liAt = li.get("id").equals(((User) subordinates.getAdapter().getItem(0)).getId().toString()) ? 0 : 1;
		View row = subordinates.getAdapter().getView(liAt, null, subordinates);
		assertEquals("李四", ((TextView) row.findViewById(R.id.tv_user_todos_item_username)).getText().toString());
		// Binds the other subordinate into the first colleague's row view as a convertView: its
		// call must start nothing and its name must be empty, so nothing from the earlier binding
		// carries over.
		row = subordinates.getAdapter().getView(1 - liAt, row, subordinates);
		row.findViewById(R.id.iv_user_todos_item_call).performClick();
		assertNull(shadowOf(relations).peekNextStartedActivity());
		assertEquals("", ((TextView) row.findViewById(R.id.tv_user_todos_item_username)).getText().toString());
	}
}
