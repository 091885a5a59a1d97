/*
 * Tests of the Project model: validate with its last error message, and two server lookups. check
 * turns validate into "" or the message, so each assertion names the first rule a project breaks.
 * The validation tests need no server. The last test signs up two users in one company, builds
 * projects and membership through callAs, signs in as Alice, and reads the answers through names.
 */
package cn.jaldavel.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import cn.jaldavel.android.AppTestBase;

public class ProjectTest extends AppTestBase {

	private static final long HOUR = 3600000L;
	/**
	 * Fifteen Chinese characters; counted as two units each, they make 30 units, the name limit.
	 */
	private static final String CJK15 = "一二三四五六七八九十一二三四五";

	private static Project project(String name, String des, Date start, Date end) {
		Project p = new Project();
		p.setName(name);
		p.setDes(des);
		p.setStart(start);
		p.setEnd(end);
		return p;
	}

	/** The model's message, "" when the project passes. */
	private static String check(Project p) {
		return p.validate() ? "" : p.getLastErrorMsg();
	}

	private static Date at(String text) throws Exception {
		// Parsed in the default time zone, to the minute.
		return new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm").parse(text);
	}

	@Test
	public void nameAndDescriptionCountAChineseCharacterAsTwo() throws Exception {
		Date start = at("2030/05/01 00:00"), end = at("2030/05/07 23:59");
		// A name of only spaces is empty after trimming.
		assertEquals("项目名称不能为空", check(project("  ", "", start, end)));
		// Surrounding spaces are trimmed, leaving 30 units, which passes; one more letter makes 31
		// units and fails.
		assertEquals("", check(project(" " + CJK15 + " ", "", start, end)));
		assertEquals("项目名称长度不能超过15个字。", check(project(CJK15 + "a", "", start, end)));
		// Thirty letters pass and thirty-one fail: the limit is 30 units, so "15 characters" means
		// 15 Chinese or 30 Latin characters.
		assertEquals("", check(project("abcdefghijabcdefghijabcdefghij", "", start, end)));
		assertEquals("项目名称长度不能超过15个字。", check(project("abcdefghijabcdefghijabcdefghijk", "", start, end)));
		// Forty Chinese characters are 80 units, the description limit; des40 + "a" is 81 units.
		String des40 = CJK15 + CJK15 + "一二三四五六七八九十";
		assertEquals("", check(project("Apollo", des40, start, end)));
		assertEquals("项目描述长度不能超过40个字。", check(project("Apollo", des40 + "a", start, end)));
	}

	@Test
	public void datesCompareByDayAndAPastReminderIsCheckedOnlyWhileRemindingIsOn() throws Exception {
		assertEquals("项目起止时间不能为空。", check(project("Apollo", "", null, at("2030/05/07 23:59"))));
		assertEquals("项目起止时间不能为空。", check(project("Apollo", "", at("2030/05/01 00:00"), null)));
		// an end earlier on the start's own day passes: only days are compared
		assertEquals("", check(project("Apollo", "", at("2030/05/01 18:00"), at("2030/05/01 09:00"))));
		// A start on the 2nd and an end on the 1st is a day earlier, so it fails.
		assertEquals("项目结束日期不能小于开始日期", check(project("Apollo", "", at("2030/05/02 00:00"), at("2030/05/01 23:59"))));

		Project p = project("Apollo", "", at("2030/05/01 00:00"), at("2030/05/07 23:59"));
		RemindInfo remind = new RemindInfo();
		remind.setTime(new Date(System.currentTimeMillis() - HOUR));
		p.setRemind(remind);
		// The reminder time is an hour in the past, so with isremind left at its default the check
		// fails.
		assertEquals("提醒时间不能小于当前时间", check(p));
		p.setIsremind(2);
		// With isremind set to 2, the same past time passes.
		assertEquals("", check(p));
		p.setIsremind(0);
		remind.setTime(new Date(System.currentTimeMillis() + HOUR));
		// A reminder an hour ahead passes.
		assertEquals("", check(p));
	}

	/** Waits for the model's answer and gives the names in its list. */
	@SuppressWarnings("unchecked")
	private static List<String> names(AtomicReference<Bundle> answer) {
		waitUntil(() -> answer.get() != null);
		assertEquals(true, answer.get().getBoolean("issuccess"));
		List<String> out = new ArrayList<String>();
		for (Object o : (List<Object>) answer.get().getSerializable("data")) {
			// Any item that is not a Project is cast to User, so the answer must hold only those
			// two types.
			out.add(o instanceof Project ? ((Project) o).getName() : ((User) o).getName());
		}
		return out;
	}

	@Test
	public void theMentionListHoldsMyProjectsByKeywordAndMembersComeOwnerFirst() throws Exception {
		String alice = newPhone();
		Map<String, Object> a = signUp(alice, "Alice", "secret1", "Project At Co");
		Map<String, Object> b = signUp(newPhone(), "Bob", "secret1", "Project At Co");
		newProject(a, "Apollo");
		newProject(a, "Gemini");
		String apex = newProject(b, "APEX");
		// Update type 7 with the value "," plus Alice's id adds her to Bob's APEX.
		callAs(b, "project/update.ashx", "projectid", apex, "type", "7", "value", "," + a.get("id"));
		newProject(b, "Apricot");
		signIn(alice, "secret1");

		AtomicReference<Bundle> answer = new AtomicReference<Bundle>();
		// With keyword "ap", Apollo and APEX match regardless of case. Gemini lacks the keyword,
		// and Apricot is Bob's project without Alice, so both stay out; order is not checked.
		new Project().getAtProjectList("ap", bundle -> answer.set((Bundle) bundle));
		List<String> found = names(answer);
		assertEquals(2, found.size());
		assertTrue(found.containsAll(Arrays.asList("Apollo", "APEX")));

		answer.set(null);
		new User().getProjectMembers(UUID.fromString(apex), bundle -> answer.set((Bundle) bundle));
		// The owner, Bob, comes before the added member.
		assertEquals(Arrays.asList("Bob", "Alice"), names(answer));
	}
}
