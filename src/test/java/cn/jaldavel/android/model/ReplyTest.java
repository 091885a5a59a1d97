/*
 * Tests paging in Reply.getReplyList for one share thread. Twenty-five replies are posted, their
 * stored times are rewritten to known seconds, and pages are read back using the refresh flag and
 * a cutoff time.
 */
package cn.jaldavel.android.model;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.jaldavel.android.AppTestBase;

public class ReplyTest extends AppTestBase {

	/**
	 * Set by the callback; page clears it before each call so that waitUntil waits for the new
	 * answer.
	 */
	private Bundle result;

	private List<String> page(UUID theme, int isrefresh, Date lastreplytime) {
		result = null;
		new Reply(RuntimeEnvironment.getApplication()).getReplyList(theme, isrefresh, lastreplytime, 0,
				obj -> result = (Bundle) obj);
		waitUntil(() -> result != null);
		List<String> texts = new ArrayList<String>();
		@SuppressWarnings("unchecked")
		ArrayList<Reply> list = (ArrayList<Reply>) result.getSerializable("data");
		for (Reply r : list) {
			texts.add(r.getText());
		}
		return texts;
	}

	@Test
	public void aThreadLoadsItsNewestPageThenTheOlderOnesOldestFirst() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "张三", "secret1", "翻页企业");
		String json = callAs(me, "share/add.ashx", "text", "长讨论", "ispublic", "0");
		UUID theme = UUID.fromString(json.substring(json.indexOf("\"id\":\"") + 6, json.indexOf("\"id\":\"") + 42));
		for (int i = 1; i <= 25; i++) {
			callAs(me, "reply.ashx", "parentid", theme.toString(), "text", "第" + i + "条", "lastreplytime",
					"2020/01/01 00:00:00");
		}
		long base = System.currentTimeMillis() - 100000;
		int n = 0;
		for (Map<String, Object> r : server.store.table("reply").values()) {
			// Each time becomes base plus the reply's number in seconds, keeping only the digits,
			// so 第1条 is base+1 s and 第25条 is base+25 s.
			r.put("time", base + 1000L * Integer.parseInt(((String) r.get("text")).replaceAll("\\D", "")));
			n++;
		}
		assertEquals(25, n);
		signIn(phone, "secret1");

		// A refresh from now returns the newest 20, 第6条 to 第25条, oldest first.
		List<String> newest = page(theme, 1, new Date());
		assertEquals(20, newest.size());
		assertEquals("第6条", newest.get(0));
		assertEquals("第25条", newest.get(19));
		// A cutoff at base+6000, 第6条's own time, gives the 5 earlier replies without repeating
		// 第6条.
		List<String> older = page(theme, 0, new Date(base + 6000));
		assertEquals(5, older.size());
		assertEquals("第1条", older.get(0));
		// Nothing is older than 第1条.
		assertEquals(0, page(theme, 0, new Date(base + 1000)).size());

		result = null;
		// A null theme is answered before getReplyList returns, so no wait is needed.
		new Reply().getReplyList(null, 1, new Date(), 0, obj -> result = (Bundle) obj);
		assertEquals("主题编号不能为空。", result.getString("data"));
	}
}
