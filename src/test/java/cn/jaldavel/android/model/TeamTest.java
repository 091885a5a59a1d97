/*
 * Checks Team.validate messages: a blank name fails, and a Chinese character counts as two units,
 * so the name holds 10 Chinese or 20 Latin characters and the description holds 20 Chinese or 40
 * Latin.
 */
package cn.jaldavel.android.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TeamTest {

	/**
	 * Ten Chinese characters make 20 units; one extra letter makes 21 and fails.
	 */
	private static final String CJK10 = "一二三四五六七八九十";

	/** The model's message, "" when the team passes. */
	private static String check(String name, String des) {
		Team t = new Team();
		t.setName(name);
		t.setDes(des);
		return t.validate() ? "" : t.getLastErrorMsg();
	}

	@Test
	public void nameAndDescriptionCountAChineseCharacterAsTwo() {
		assertEquals("小组名称不能为空", check(" ", ""));
		assertEquals("", check(CJK10, ""));
		assertEquals("小组名称不能超过10个字", check(CJK10 + "a", ""));
		assertEquals("", check("abcdefghijabcdefghij", ""));
		assertEquals("小组名称不能超过10个字", check("abcdefghijabcdefghijk", ""));
		assertEquals("", check("Rockets", CJK10 + CJK10));
		assertEquals("小组描述不能超过20个字", check("Rockets", CJK10 + CJK10 + "a"));
	}
}
