// Replacement for the app's API server: work items (tasks, events, shares, replies, to-dos, relations).
package stubserver;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Tables (records by "id"; ids are lower-case UUID text; times are Long epoch millis, a missing key
 * means no time; id lists are comma-led strings ",id1,id2").
 *
 * "task"   id, datatype=1, repeatid (first occurrence's id, only when repeating), repeattype (0-4),
 *          repeattime, title, text, status (0 in progress, 2 done), progress, uid (creator),
 *          tuid (receiver), atuids (members), ispublic (Boolean), gid + gt (0 project, 1 team; gid ""
 *          when none), start, end, time (created), ctime (completed), lasttime (last reply),
 *          fid, fn (name without extension), ft (extension), fs (size text).
 * "event"  id, datatype=4, repeatid, repeattype, repeattime, title, addr, text, uid, atuids,
 *          ispublic, gid, gt, start, end, time, lasttime, fid, fn, ft, fs.
 * "share"  id, datatype=0, uid, text, ispublic, gid, gt, time, lasttime, atuids (mentioned users),
 *          fid, fn, ft, fs.
 * "reply"  id, themeid (share/task/event id), datatype (the theme's), parentid, uid (author), text,
 *          time, tuid (user replied to: parent reply's author, else the theme's creator), ptext,
 *          ptype, patuids, atuids (mentioned users), dtype (0 user reply, 1 system message),
 *          read (Boolean: tuid has seen it), fid, fn, ft, fs.
 * "at"     id, uid (mentioned user), themeid, datatype, replyid ("" when the mention is in the item
 *          itself), fromuid, time, read (Boolean).
 * "remind" id, uid (whose reminder), infoid (task or event id), type (0 task, 1 event), time,
 *          shown (Boolean: already handed out by the message poll; a new time resets it), title,
 *          gid, gt, gn. For the message poll's remind.infos: records with uid = caller, shown false
 *          and time <= now, each as {id: infoid, uid, type, gt, gid, gn, title, time formatted}.
 *          Project reminders (type 2) stay in OrgModule's project "reminds" map, which
 *          user/remind/update and delete change.
 * Poll counters: ats = "at" records with uid = caller and read false; replies = "reply" records
 *          with tuid = caller, uid != caller, dtype 0 and read false. user/ats, user/replies and
 *          replies.ashx of the item set read.
 * "browse" id = uid + ":" + itemid; uid, itemid, time (when the user last opened the item).
 * "relation" id = userid; superior (user id), eid.
 * Read from other modules: "user" (id, name, logo, eid, email, phonenum), "project" (name, uid,
 * joineds, reminds), "team" (name, uid, joins); "file" records of attached uploads get their real
 * name and temp = false, and go once no item holds them.
 */
final class WorkModule {
	private static final String ZERO = "00000000-0000-0000-0000-000000000000";
	private static final int MAX_OCCURRENCES = 400;
	private static final Pattern MENTION = Pattern.compile("@\\[([^:\\]]*):([^\\]]*)\\]");

	private final ApiServer s;

	private WorkModule(ApiServer s) {
		this.s = s;
	}

	static void register(ApiServer s) {
		WorkModule w = new WorkModule(s);
		// tasks
		s.route("task/add.ashx", w::taskAdd);
		s.route("task/info.ashx", w::taskInfo);
		s.route("task/update.ashx", w::taskUpdate);
		s.route("task/delete.ashx", r -> w.delete(r, "task", r.p("taskid")));
		s.route("task/status.ashx", w::taskStatus);
		s.route("task/update_progress.ashx", w::taskProgress);
		s.route("user/tasks.ashx", w::userTasks);
		s.route("project/tasks.ashx", r -> w.groupItems(r, "task", r.p("projectid"), 0));
		s.route("team/tasks.ashx", r -> w.groupItems(r, "task", r.p("teamid"), 1));
		s.route("user/repeattask.ashx", r -> w.repeatItems(r, "task"));
		// events
		s.route("event/add.ashx", w::eventAdd);
		s.route("event/info.ashx", w::eventInfo);
		s.route("event/update.ashx", w::eventUpdate);
		s.route("event/delete.ashx", r -> w.delete(r, "event", r.p("eventid")));
		s.route("user/events.ashx", w::userEvents);
		s.route("project/events.ashx", r -> w.groupItems(r, "event", r.p("projectid"), 0));
		s.route("team/events.ashx", r -> w.groupItems(r, "event", r.p("teamid"), 1));
		s.route("user/repeatevent.ashx", r -> w.repeatItems(r, "event"));
		// shares, replies and the discussion lists
		s.route("share/add.ashx", w::shareAdd);
		s.route("share/info.ashx", w::shareInfo);
		s.route("share/delete.ashx", w::shareDelete);
		s.route("replies.ashx", w::replies);
		s.route("reply.ashx", w::reply);
		s.route("user/shares.ashx", w::feed);
		s.route("project/shares.ashx", r -> w.groupFeed(r, r.p("projectid"), 0));
		s.route("team/shares.ashx", r -> w.groupFeed(r, r.p("teamid"), 1));
		s.route("user/ats.ashx", w::atMe);
		s.route("user/replies.ashx", w::replyMe);
		s.route("user/repeatlist.ashx", w::repeatList);
		// to-dos, reminders, relations
		s.route("user/v2/todos.ashx", w::todos);
		s.route("user/v2/repeats.ashx", w::repeatTodos);
		s.route("user/remind/update.ashx", w::remindUpdate);
		s.route("user/remind/delete.ashx", w::remindDelete);
		s.route("user/relations.ashx", w::relations);
		s.route("user/add_superior.ashx", w::addSuperior);
		s.route("user/delete_superior.ashx", w::deleteSuperior);
	}

	// ---------------------------------------------------------------- tasks

	private String taskAdd(Req r) {
		String u = me(r);
		String title = r.p("title", "").trim();
		if (title.isEmpty())
			return ApiServer.fail(1, "任务名称不能为空。");
		Long start = date(r.p("start")), end = date(r.p("end"));
		if (start != null && end != null && end < start)
			return ApiServer.fail(1, "结束时间不能小于开始时间。");
		Map<String, Object> t = newItem(r, u, 1);
		if (t == null)
			return ApiServer.fail(1, "请选择周期截止日期。");
		t.put("title", title);
		t.put("text", r.p("description", ""));
		t.put("status", 0);
		t.put("progress", 0);
		String tuid = lc(r.p("receiveid"));
		t.put("tuid", none(tuid) ? u : tuid);
		t.put("atuids", ids(r.p("atuids", "")));
		putTime(t, "start", start);
		putTime(t, "end", end);
		Long remind = date(r.p("time"));
		List<Map<String, Object>> all = store("task", t, remind, u, "启动了任务（状态：进行中）");
		Map<String, Object> first = all.get(0);
		for (String m : split(str(first.get("atuids"))))
			addAt(m, first, "", u);
		return ApiServer.ok(taskJson(first, u, true), remindTop(u, first, 0));
	}

	private String taskInfo(Req r) {
		String u = me(r);
		Map<String, Object> t = tbl("task").get(lc(r.p("taskid")));
		if (t == null || !canSee(t, u))
			return ApiServer.fail(1, "任务不存在或已被删除。");
		Map<String, Object> body = taskJson(t, u, true);
		browse(u, t);
		return ApiServer.ok(body, remindTop(u, t, 0));
	}

	private String taskUpdate(Req r) {
		String u = me(r);
		Map<String, Object> t = tbl("task").get(lc(r.p("taskid")));
		if (t == null || !canSee(t, u))
			return ApiServer.fail(1, "任务不存在或已被删除。");
		int type = r.i("type", -1);
		String value = ApiServer.dec(r.p("value", ""));
		List<Map<String, Object>> targets = targets(t, r.i("isrepeat", 0) == 1);
		String sys;
		switch (type) {
		case 0:
			if (value.trim().isEmpty())
				return ApiServer.fail(1, "任务名称不能为空。");
			for (Map<String, Object> x : targets)
				x.put("title", value);
			retitleReminds(targets, value);
			sys = "修改了任务名称：" + value;
			break;
		case 1:
			for (Map<String, Object> x : targets)
				x.put("text", value);
			sys = "修改了任务描述";
			break;
		case 2: {
			int status = num(t.get("status")) == 2 ? 0 : 2;
			for (Map<String, Object> x : targets) {
				x.put("status", status);
				if (status == 2) {
					x.put("ctime", now());
					if (num(x.get("progress")) < 100)
						x.put("progress", 100);
				} else {
					x.remove("ctime");
				}
			}
			sys = status == 2 ? "完成了任务（状态：已完成）" : "重启了任务（状态：进行中）";
			break;
		}
		case 3:
			for (Map<String, Object> x : targets)
				x.put("atuids", removeId(str(x.get("atuids")), lc(value)));
			sys = "移除了成员：" + userName(lc(value));
			break;
		case 4: {
			int p;
			try {
				p = Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				return ApiServer.fail(1, "进度值不是整数。");
			}
			for (Map<String, Object> x : targets)
				x.put("progress", p);
			sys = "更新了任务进度：" + p + "%";
			break;
		}
		case 5:
			remindAll(u, t, targets, value);
			sys = null;
			break;
		case 6:
			if (s.store.user(lc(value)) == null)
				return ApiServer.fail(1, "该用户不存在。");
			for (Map<String, Object> x : targets)
				x.put("tuid", lc(value));
			sys = "将负责人设为：" + userName(lc(value));
			break;
		case 7:
			sys = "删除了附件：" + fileName(t);
			for (Map<String, Object> x : targets)
				clearFile(x);
			break;
		case 8: {
			Map<String, String> q = query(value);
			for (Map<String, Object> x : targets)
				setFile(x, q.get("fileid"), q.get("filename"), q.get("filesize"));
			sys = "添加了附件：" + fileName(t);
			break;
		}
		case 9:
		case 10: {
			Long d = date(value);
			if (d == null)
				return ApiServer.fail(1, "时间格式不正确。");
			String key = type == 9 ? "start" : "end";
			shift(t, targets, key, d);
			sys = (type == 9 ? "修改了开始时间：" : "修改了结束时间：") + fmt(d);
			break;
		}
		case 11: {
			String add = ids(value);
			for (Map<String, Object> x : targets)
				x.put("atuids", add + str(x.get("atuids")));
			StringBuilder names = new StringBuilder();
			for (String m : split(add)) {
				addAt(m, t, "", u);
				names.append(names.length() == 0 ? "" : "、").append(userName(m));
			}
			sys = "添加了成员：" + names;
			break;
		}
		default:
			return ApiServer.fail(1, "未知的修改类型。");
		}
		Map<String, Object> made = null;
		if (sys != null)
			for (Map<String, Object> x : targets) {
				Map<String, Object> rep = systemReply(x, u, sys);
				if (x == t)
					made = rep;
			}
		return ApiServer.ok(newerReplies(t, date(r.p("lastreplytime")), made));
	}

	private String taskStatus(Req r) {
		Map<String, Object> t = tbl("task").get(lc(r.p("taskid")));
		if (t == null || !canSee(t, me(r)))
			return ApiServer.fail(1, "任务不存在或已被删除。");
		int status = r.i("status", 0) == 2 ? 2 : 0;
		t.put("status", status);
		if (status == 2)
			t.put("ctime", now());
		else
			t.remove("ctime");
		return ApiServer.ok("操作成功。");
	}

	private String taskProgress(Req r) {
		Map<String, Object> t = tbl("task").get(lc(r.p("taskid")));
		if (t == null || !canSee(t, me(r)))
			return ApiServer.fail(1, "任务不存在或已被删除。");
		int p = r.i("progress", -1);
		if (p < 0 || p > 10000)
			return ApiServer.fail(1, "任务进度值不能小于0或大于10000。");
		t.put("progress", p);
		return ApiServer.ok("操作成功。");
	}

	/** user/tasks.ashx: tasks of one user (default the caller), open (taskstatus 0) or done (1). */
	private String userTasks(Req r) {
		String u = me(r);
		String who = none(lc(r.p("userid"))) ? u : lc(r.p("userid"));
		boolean done = r.i("taskstatus", 0) == 1;
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> t : tbl("task").values())
			if (num(t.get("repeattype")) == 0 && involves(t, who) && canSee(t, u) && finished(t) == done)
				list.add(t);
		return itemPage(r, "task", list, u);
	}

	// ---------------------------------------------------------------- events

	private String eventAdd(Req r) {
		String u = me(r);
		String title = r.p("name", "").trim();
		if (title.isEmpty())
			return ApiServer.fail(1, "活动名称不能为空。");
		String atuids = ids(r.p("atuids", ""));
		if (atuids.isEmpty())
			return ApiServer.fail(1, "活动不能没有参与者。");
		Long start = date(r.p("start")), end = date(r.p("end"));
		if (start != null && end != null && end < start)
			return ApiServer.fail(1, "结束时间不能小于开始时间。");
		Map<String, Object> e = newItem(r, u, 4);
		if (e == null)
			return ApiServer.fail(1, "请选择周期截止日期。");
		e.put("title", title);
		e.put("addr", r.p("address", ""));
		e.put("text", r.p("description", ""));
		e.put("atuids", atuids);
		putTime(e, "start", start);
		putTime(e, "end", end == null ? start : end);
		List<Map<String, Object>> all = store("event", e, date(r.p("time")), u, null);
		Map<String, Object> first = all.get(0);
		for (String m : split(atuids))
			addAt(m, first, "", u);
		return ApiServer.ok(eventJson(first, u, true), remindTop(u, first, 1));
	}

	private String eventInfo(Req r) {
		String u = me(r);
		Map<String, Object> e = tbl("event").get(lc(r.p("eventid")));
		if (e == null || !canSee(e, u))
			return ApiServer.fail(1, "活动不存在或已被删除。");
		Map<String, Object> body = eventJson(e, u, true);
		browse(u, e);
		return ApiServer.ok(body, remindTop(u, e, 1));
	}

	private String eventUpdate(Req r) {
		String u = me(r);
		Map<String, Object> e = tbl("event").get(lc(r.p("eventid")));
		if (e == null || !canSee(e, u))
			return ApiServer.fail(1, "活动不存在或已被删除。");
		String value = ApiServer.dec(r.p("value", ""));
		List<Map<String, Object>> targets = targets(e, r.i("isrepeat", 0) == 1);
		switch (r.i("type", -1)) {
		case 0:
			if (value.trim().isEmpty())
				return ApiServer.fail(1, "活动名称不能为空。");
			for (Map<String, Object> x : targets)
				x.put("title", value);
			retitleReminds(targets, value);
			break;
		case 1:
			for (Map<String, Object> x : targets)
				x.put("text", value);
			break;
		case 2:
			for (Map<String, Object> x : targets)
				x.put("addr", value);
			break;
		case 3:
			for (Map<String, Object> x : targets)
				x.put("atuids", removeId(str(x.get("atuids")), lc(value)));
			break;
		case 5:
			remindAll(u, e, targets, value);
			break;
		case 7:
			for (Map<String, Object> x : targets)
				clearFile(x);
			break;
		case 8: {
			Map<String, String> q = query(value);
			for (Map<String, Object> x : targets)
				setFile(x, q.get("fileid"), q.get("filename"), q.get("filesize"));
			break;
		}
		case 9:
		case 10: {
			Long d = date(value);
			if (d == null)
				return ApiServer.fail(1, "时间格式不正确。");
			shift(e, targets, r.i("type", -1) == 9 ? "start" : "end", d);
			break;
		}
		case 11: {
			String add = ids(value);
			for (Map<String, Object> x : targets)
				x.put("atuids", add + str(x.get("atuids")));
			for (String m : split(add))
				addAt(m, e, "", u);
			break;
		}
		default:
			return ApiServer.fail(1, "未知的修改类型。");
		}
		return ApiServer.ok("操作成功。");
	}

	/** user/events.ashx: the caller's events (isall 0) or all visible ones (1), ongoing or ended, by keyword. */
	private String userEvents(Req r) {
		String u = me(r);
		boolean all = r.i("isall", 0) == 1, ended = r.i("status", 0) == 1;
		String kw = r.p("keywords", "").trim();
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> e : tbl("event").values())
			if (num(e.get("repeattype")) == 0 && canSee(e, u) && (all || involves(e, u)) && finished(e) == ended
					&& (kw.isEmpty() || str(e.get("title")).contains(kw) || str(e.get("text")).contains(kw)))
				list.add(e);
		return itemPage(r, "event", list, u);
	}

	// ---------------------------------------------------------------- tasks and events together

	/** project|team/tasks|events.ashx: the group's non-repeating items, open (type 0) or finished (1). */
	private String groupItems(Req r, String table, String gid, int gt) {
		String u = me(r);
		gid = lc(gid);
		boolean done = r.i("type", 0) == 1;
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> x : tbl(table).values())
			if (gid.equals(x.get("gid")) && num(x.get("gt")) == gt && num(x.get("repeattype")) == 0 && canSee(x, u)
					&& finished(x) == done)
				list.add(x);
		return itemPage(r, table, list, u);
	}

	/** user/repeattask|repeatevent.ashx: one entry per repeat series, filtered by group and/or user. */
	private String repeatItems(Req r, String table) {
		String u = me(r);
		String gid = lc(r.p("teamgroupid")), who = lc(r.p("userid"));
		if (none(gid) && none(who))
			who = u;
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> x : series(tbl(table).values()))
			if ((none(gid) || gid.equals(x.get("gid"))) && (none(who) || involves(x, who)) && canSee(x, u))
				list.add(x);
		list.sort(Comparator.comparing(x -> time(x, "start"), Comparator.nullsLast(Comparator.naturalOrder())));
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> x : list)
			out.add(table.equals("task") ? taskJson(x, u, false) : eventJson(x, u, false));
		return ApiServer.ok(out);
	}

	/** Sorts by ordertype, pages by thispage/pagesize and answers the E1/E2 list with totalnum. */
	private String itemPage(Req r, String table, List<Map<String, Object>> list, String u) {
		boolean task = table.equals("task");
		String last = task ? "ctime" : "end";
		Comparator<Map<String, Object>> c;
		switch (r.i("ordertype", 0)) {
		case 1:
			c = by("time").reversed();
			break;
		case 2:
			c = by("time");
			break;
		case 3:
			c = by(last).reversed();
			break;
		case 4:
			c = by(last);
			break;
		default:
			c = by("start").thenComparing(by("time"));
			break;
		}
		list.sort(c);
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> x : page(list, r))
			out.add(task ? taskJson(x, u, false) : eventJson(x, u, false));
		Map<String, Object> extra = new LinkedHashMap<>();
		extra.put("totalnum", list.size());
		return ApiServer.ok(out, extra);
	}

	/** task|event/delete.ashx: type 0 only this occurrence, 1 the whole series, 2 this and later. */
	private String delete(Req r, String table, String id) {
		String u = me(r);
		Map<String, Object> x = tbl(table).get(lc(id));
		if (x == null)
			return ApiServer.fail(1, "内容不存在或已被删除。");
		if (!u.equals(x.get("uid")) && !u.equals(x.get("tuid")))
			return ApiServer.fail(1, "没有权限删除。");
		int type = r.i("type", 0);
		String rid = str(x.get("repeatid"));
		List<Map<String, Object>> gone = new ArrayList<>();
		if (type == 0 || rid.isEmpty()) {
			gone.add(x);
		} else {
			Long from = time(x, "start");
			for (Map<String, Object> y : tbl(table).values())
				if (rid.equals(y.get("repeatid"))
						&& (type == 1 || from == null || time(y, "start") == null || time(y, "start") >= from))
					gone.add(y);
		}
		for (Map<String, Object> y : gone) {
			removeItem(table, y);
			clearFile(y);
		}
		return ApiServer.ok("删除成功");
	}

	/** Common fields of a new task or event from the add request; null when a repeat lacks its end date. */
	private Map<String, Object> newItem(Req r, String u, int datatype) {
		Map<String, Object> x = new LinkedHashMap<>();
		x.put("id", Store.newId());
		x.put("datatype", datatype);
		int rt = r.i("repeattype", 0);
		if (rt < 0 || rt > 4)
			rt = 0;
		x.put("repeattype", rt);
		if (rt != 0) {
			Long until = date(r.p("repeattime"));
			if (until == null)
				return null;
			x.put("repeattime", until);
		}
		x.put("uid", u);
		x.put("ispublic", "1".equals(r.p("ispublic", "0").trim()));
		group(x, r);
		setFile(x, r.p("fileid"), r.p("filename"), r.p("filesize"));
		return x;
	}

	/**
	 * Stores a new task or event: one record, or one per occurrence of its repeat rule up to
	 * repeattime, all sharing repeatid = the first one's id. Each gets the creator's reminder
	 * (moved with its start) and, when sys is set, a first system reply.
	 */
	private List<Map<String, Object>> store(String table, Map<String, Object> base, Long remind, String u, String sys) {
		long now = now();
		int rt = num(base.get("repeattype"));
		Long start = time(base, "start"), end = time(base, "end");
		List<Map<String, Object>> all = new ArrayList<>();
		for (int i = 0; i < MAX_OCCURRENCES; i++) {
			Long st = repeat(start, rt, i), en = repeat(end, rt, i);
			if (i > 0 && (rt == 0 || st == null || st >= endOfDay(time(base, "repeattime"))))
				break;
			Map<String, Object> x = new LinkedHashMap<>(base);
			if (i > 0)
				x.put("id", Store.newId());
			if (rt != 0)
				x.put("repeatid", base.get("id"));
			putTime(x, "start", st);
			putTime(x, "end", en);
			x.put("time", now);
			x.put("lasttime", now);
			tbl(table).put(str(x.get("id")), x);
			if (remind != null)
				setRemind(u, x, start == null || st == null ? remind : remind + (st - start));
			if (sys != null)
				systemReply(x, u, sys);
			all.add(x);
		}
		return all;
	}

	/** The item, plus for isrepeat 1 the later occurrences of its series (start not before its own). */
	private List<Map<String, Object>> targets(Map<String, Object> x, boolean later) {
		List<Map<String, Object>> out = new ArrayList<>();
		out.add(x);
		String rid = str(x.get("repeatid"));
		if (!later || rid.isEmpty())
			return out;
		Long from = time(x, "start");
		for (Map<String, Object> y : tbl(x.get("datatype").equals(1) ? "task" : "event").values())
			if (y != x && rid.equals(y.get("repeatid")) && from != null && time(y, "start") != null
					&& time(y, "start") >= from)
				out.add(y);
		return out;
	}

	/** Sets start or end of x to d and moves the same field of the other targets by the same amount. */
	private void shift(Map<String, Object> x, List<Map<String, Object>> targets, String key, long d) {
		Long old = time(x, key);
		for (Map<String, Object> y : targets) {
			if (y == x || old == null || time(y, key) == null)
				y.put(key, y == x ? d : time(y, key));
			else
				y.put(key, time(y, key) + (d - old));
		}
	}

	private boolean finished(Map<String, Object> x) {
		if (num(x.get("datatype")) == 1)
			return num(x.get("status")) == 2;
		Long end = time(x, "end");
		return end != null && end < now();
	}

	/** One record per repeat series: its first unfinished occurrence, else its last. */
	private List<Map<String, Object>> series(Collection<Map<String, Object>> items) {
		Map<String, Map<String, Object>> pick = new LinkedHashMap<>();
		for (Map<String, Object> x : items) {
			String rid = str(x.get("repeatid"));
			if (num(x.get("repeattype")) == 0 || rid.isEmpty())
				continue;
			Map<String, Object> cur = pick.get(rid);
			if (cur == null || better(x, cur))
				pick.put(rid, x);
		}
		return new ArrayList<>(pick.values());
	}

	private boolean better(Map<String, Object> x, Map<String, Object> cur) {
		boolean fx = finished(x), fc = finished(cur);
		if (fx != fc)
			return !fx;
		long sx = nz(time(x, "start")), sc = nz(time(cur, "start"));
		return fx ? sx > sc : sx < sc;
	}

	/** Non-repeating items plus one per repeat series. */
	private List<Map<String, Object>> withSeries(Collection<Map<String, Object>> items) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> x : items)
			if (num(x.get("repeattype")) == 0 || str(x.get("repeatid")).isEmpty())
				out.add(x);
		out.addAll(series(items));
		return out;
	}

	// ---------------------------------------------------------------- shares and replies

	private String shareAdd(Req r) {
		String u = me(r);
		String text = ApiServer.dec(r.p("text", ""));
		if (text.trim().isEmpty())
			return ApiServer.fail(1, "分享内容不能为空。");
		Map<String, Object> x = new LinkedHashMap<>();
		x.put("id", Store.newId());
		x.put("datatype", 0);
		x.put("uid", u);
		x.put("text", text);
		x.put("ispublic", "1".equals(r.p("ispublic", "0").trim()));
		group(x, r);
		setFile(x, r.p("fileid"), r.p("filename"), r.p("filesize"));
		x.put("atuids", mentions(text));
		long now = now();
		x.put("time", now);
		x.put("lasttime", now);
		tbl("share").put(str(x.get("id")), x);
		for (String m : split(str(x.get("atuids"))))
			addAt(m, x, "", u);
		return ApiServer.ok(shareJson(x, u));
	}

	private String shareInfo(Req r) {
		String u = me(r);
		Map<String, Object> x = tbl("share").get(lc(r.p("themeid")));
		if (x == null || !canSee(x, u))
			return ApiServer.fail(1, "分享不存在或已被删除。");
		Map<String, Object> body = shareJson(x, u);
		browse(u, x);
		return ApiServer.ok(body);
	}

	/** share/delete.ashx: themeid is a share (author only) or one of the caller's replies. */
	private String shareDelete(Req r) {
		String u = me(r);
		String id = lc(r.p("themeid"));
		Map<String, Object> x = tbl("share").get(id);
		if (x != null) {
			if (!u.equals(x.get("uid")))
				return ApiServer.fail(1, "只能删除自己的分享。");
			removeItem("share", x);
			return ApiServer.ok("删除成功");
		}
		Map<String, Object> rep = tbl("reply").get(id);
		if (rep == null)
			return ApiServer.fail(1, "内容不存在或已被删除。");
		if (!u.equals(rep.get("uid")))
			return ApiServer.fail(1, "只能删除自己的回复。");
		tbl("reply").remove(id);
		tbl("at").values().removeIf(a -> id.equals(a.get("replyid")));
		Map<String, Object> theme = item(str(rep.get("themeid")));
		if (theme != null) {
			List<Map<String, Object>> left = repliesOf(str(theme.get("id")));
			theme.put("lasttime", left.isEmpty() ? time(theme, "time") : time(left.get(left.size() - 1), "time"));
		}
		return ApiServer.ok("删除成功");
	}

	/** replies.ashx: the newest page (isrefresh 1) or the page before lastreplytime (0), oldest first. */
	private String replies(Req r) {
		String u = me(r);
		Map<String, Object> theme = item(lc(r.p("themeid")));
		if (theme == null || !canSee(theme, u))
			return ApiServer.fail(1, "主题不存在或已被删除。");
		List<Map<String, Object>> all = repliesOf(str(theme.get("id")));
		if (r.i("isrefresh", 1) != 1) {
			Long before = date(r.p("lastreplytime"));
			List<Map<String, Object>> older = new ArrayList<>();
			for (Map<String, Object> x : all)
				if (before == null || nz(time(x, "time")) / 1000 < before / 1000)
					older.add(x);
			all = older;
		}
		int size = r.i("pagesize", 20);
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> x : all.subList(Math.max(0, all.size() - (size <= 0 ? 20 : size)), all.size()))
			out.add(replyJson(x));
		seen(u, str(theme.get("id")));
		browse(u, theme);
		return ApiServer.ok(out);
	}

	/** reply.ashx: adds a reply under parentid (a theme or a reply); answers the theme's replies newer than lastreplytime. */
	private String reply(Req r) {
		String u = me(r);
		String text = ApiServer.dec(r.p("text", ""));
		if (text.trim().isEmpty())
			return ApiServer.fail(1, "回复内容不能为空");
		String pid = lc(r.p("parentid"));
		Map<String, Object> parent = tbl("reply").get(pid);
		Map<String, Object> theme = parent == null ? item(pid) : item(str(parent.get("themeid")));
		if (theme == null || !canSee(theme, u))
			return ApiServer.fail(1, "主题不存在或已被删除。");
		int datatype = num(theme.get("datatype"));
		Map<String, Object> x = new LinkedHashMap<>();
		x.put("id", Store.newId());
		x.put("themeid", theme.get("id"));
		x.put("datatype", datatype);
		x.put("parentid", parent == null ? theme.get("id") : pid);
		x.put("uid", u);
		x.put("text", text);
		x.put("time", now());
		setFile(x, r.p("fileid"), r.p("filename"), r.p("filesize"));
		if (parent == null) {
			x.put("tuid", theme.get("uid"));
			x.put("ptext", datatype == 0 ? str(theme.get("text")) : str(theme.get("title")));
			x.put("ptype", datatype);
			x.put("patuids", str(theme.get("atuids")));
		} else {
			x.put("tuid", parent.get("uid"));
			x.put("ptext", str(parent.get("text")));
			x.put("ptype", datatype == 1 ? 2 : 3);
			x.put("patuids", str(parent.get("atuids")));
		}
		x.put("atuids", mentions(text));
		x.put("dtype", 0);
		x.put("read", u.equals(x.get("tuid")));
		tbl("reply").put(str(x.get("id")), x);
		theme.put("lasttime", x.get("time"));
		for (String m : split(str(x.get("atuids"))))
			addAt(m, theme, str(x.get("id")), u);
		browse(u, theme);
		return ApiServer.ok(newerReplies(theme, date(r.p("lastreplytime")), x));
	}

	/** The theme's replies after that time (all when null), oldest first, always holding made. */
	private List<Object> newerReplies(Map<String, Object> theme, Long after, Map<String, Object> made) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> x : repliesOf(str(theme.get("id"))))
			if (x == made || after == null || nz(time(x, "time")) > after)
				out.add(replyJson(x));
		return out;
	}

	private List<Map<String, Object>> repliesOf(String themeid) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> x : tbl("reply").values())
			if (themeid.equals(x.get("themeid")))
				out.add(x);
		out.sort(by("time"));
		return out;
	}

	private Map<String, Object> systemReply(Map<String, Object> theme, String u, String text) {
		Map<String, Object> x = new LinkedHashMap<>();
		x.put("id", Store.newId());
		x.put("themeid", theme.get("id"));
		x.put("datatype", theme.get("datatype"));
		x.put("parentid", theme.get("id"));
		x.put("uid", u);
		x.put("text", text);
		x.put("time", now());
		x.put("tuid", "");
		x.put("ptext", "");
		x.put("ptype", theme.get("datatype"));
		x.put("patuids", "");
		x.put("atuids", "");
		x.put("dtype", 1);
		x.put("read", true);
		tbl("reply").put(str(x.get("id")), x);
		theme.put("lasttime", x.get("time"));
		return x;
	}

	// ---------------------------------------------------------------- discussion lists

	/** user/shares.ashx: every share, task and event the caller can see, latest activity first. */
	private String feed(Req r) {
		String u = me(r);
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> x : allItems())
			if (canSee(x, u))
				list.add(x);
		return discussPage(r, list, u);
	}

	/** project|team/shares.ashx: the items of that group (team/shares without teamid: of all teams). */
	private String groupFeed(Req r, String gid, int gt) {
		String u = me(r);
		gid = lc(gid);
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> x : allItems())
			if (!str(x.get("gid")).isEmpty() && num(x.get("gt")) == gt && (none(gid) || gid.equals(x.get("gid")))
					&& canSee(x, u))
				list.add(x);
		return discussPage(r, list, u);
	}

	private String discussPage(Req r, List<Map<String, Object>> list, String u) {
		list.sort(by("lasttime").reversed());
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> x : page(list, r))
			out.add(discussJson(x, u, null));
		return ApiServer.ok(out);
	}

	private List<Map<String, Object>> allItems() {
		List<Map<String, Object>> out = new ArrayList<>(tbl("share").values());
		out.addAll(withSeries(tbl("task").values()));
		out.addAll(withSeries(tbl("event").values()));
		return out;
	}

	/** user/ats.ashx: items that mention the caller (newest mention per item); marks them read. */
	private String atMe(Req r) {
		String u = me(r);
		Map<String, Map<String, Object>> newest = new LinkedHashMap<>();
		for (Map<String, Object> a : tbl("at").values()) {
			if (!u.equals(a.get("uid")) || item(str(a.get("themeid"))) == null)
				continue;
			Map<String, Object> cur = newest.get(str(a.get("themeid")));
			if (cur == null || nz(time(a, "time")) >= nz(time(cur, "time")))
				newest.put(str(a.get("themeid")), a);
		}
		List<Map<String, Object>> list = new ArrayList<>(newest.values());
		list.sort(by("time").reversed());
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> a : page(list, r))
			out.add(discussJson(item(str(a.get("themeid"))), u, tbl("reply").get(str(a.get("replyid")))));
		for (Map<String, Object> a : tbl("at").values())
			if (u.equals(a.get("uid")))
				a.put("read", true);
		return ApiServer.ok(out);
	}

	/** user/replies.ashx: items where others replied to the caller (newest such reply per item); marks them read. */
	private String replyMe(Req r) {
		String u = me(r);
		Map<String, Map<String, Object>> newest = new LinkedHashMap<>();
		for (Map<String, Object> x : tbl("reply").values()) {
			if (!u.equals(x.get("tuid")) || u.equals(x.get("uid")) || num(x.get("dtype")) != 0
					|| item(str(x.get("themeid"))) == null)
				continue;
			Map<String, Object> cur = newest.get(str(x.get("themeid")));
			if (cur == null || nz(time(x, "time")) >= nz(time(cur, "time")))
				newest.put(str(x.get("themeid")), x);
		}
		List<Map<String, Object>> list = new ArrayList<>(newest.values());
		list.sort(by("time").reversed());
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> x : page(list, r))
			out.add(discussJson(item(str(x.get("themeid"))), u, x));
		for (Map<String, Object> x : tbl("reply").values())
			if (u.equals(x.get("tuid")))
				x.put("read", true);
		return ApiServer.ok(out);
	}

	/** user/repeatlist.ashx: the occurrences of the item's series that overlap start..end. */
	private String repeatList(Req r) {
		String u = me(r);
		Map<String, Object> x = item(lc(r.p("teamdiscussid")));
		if (x == null || num(x.get("datatype")) == 0)
			return ApiServer.fail(1, "内容不存在或已被删除。");
		Long from = date(r.p("start")), to = date(r.p("end"));
		String rid = str(x.get("repeatid"));
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> y : tbl(num(x.get("datatype")) == 1 ? "task" : "event").values()) {
			if (y != x && (rid.isEmpty() || !rid.equals(y.get("repeatid"))))
				continue;
			Long st = time(y, "start"), en = time(y, "end");
			if (st == null || en == null || !canSee(y, u))
				continue;
			if ((to == null || st <= to) && (from == null || en >= from))
				list.add(y);
		}
		list.sort(by("start"));
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> y : list)
			out.add(discussJson(y, u, null));
		return ApiServer.ok(out);
	}

	// ---------------------------------------------------------------- to-dos

	/** user/v2/todos.ashx: open (status 0) or completed (1) tasks and events of a user, with the total count. */
	private String todos(Req r) {
		String u = me(r);
		String who = none(lc(r.p("userid"))) ? u : lc(r.p("userid"));
		boolean done = r.i("status", 0) == 1;
		List<Map<String, Object>> list = new ArrayList<>();
		for (String table : new String[] { "task", "event" })
			for (Map<String, Object> x : tbl(table).values())
				if (num(x.get("repeattype")) == 0 && todoOf(x, who) && canSee(x, u) && finished(x) == done)
					list.add(x);
		Comparator<Map<String, Object>> c;
		switch (r.i("ordertype", 0)) {
		case 1:
			c = by("time").reversed();
			break;
		case 2:
			c = by("time");
			break;
		case 4:
			c = Comparator.comparing(this::closed, Comparator.nullsFirst(Comparator.naturalOrder()));
			break;
		default:
			c = done ? Comparator.comparing(this::closed, Comparator.nullsLast(Comparator.reverseOrder()))
					: Comparator.comparing((Map<String, Object> x) -> time(x, "start"),
							Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing(by("time"));
			break;
		}
		list.sort(c);
		// Open to-dos come whole: the app's list pages only the completed ones (TodoListActivity).
		List<Object> rows = new ArrayList<>();
		for (Map<String, Object> x : done ? page(list, r) : list)
			rows.add(todoJson(x));
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("count", list.size());
		data.put("data", rows);
		return ApiServer.ok(data);
	}

	/** user/v2/repeats.ashx: one to-do per repeat series of the user, optionally within one group. */
	private String repeatTodos(Req r) {
		String u = me(r);
		String who = none(lc(r.p("userid"))) ? u : lc(r.p("userid"));
		String gid = lc(r.p("teamgroupid"));
		List<Map<String, Object>> list = new ArrayList<>();
		for (String table : new String[] { "task", "event" })
			for (Map<String, Object> x : series(tbl(table).values()))
				if (todoOf(x, who) && canSee(x, u) && (none(gid) || gid.equals(x.get("gid"))))
					list.add(x);
		list.sort(Comparator.comparing(x -> time(x, "start"), Comparator.nullsLast(Comparator.naturalOrder())));
		List<Object> rows = new ArrayList<>();
		for (Map<String, Object> x : list)
			rows.add(todoJson(x));
		return ApiServer.ok(rows);
	}

	/** A task is a to-do of its receiver and members; an event of its creator and participants. */
	private boolean todoOf(Map<String, Object> x, String who) {
		if (num(x.get("datatype")) == 1)
			return who.equals(x.get("tuid")) || hasId(str(x.get("atuids")), who);
		return who.equals(x.get("uid")) || hasId(str(x.get("atuids")), who);
	}

	/** Completion time of a task, end of an event. */
	private Long closed(Map<String, Object> x) {
		return time(x, num(x.get("datatype")) == 1 ? "ctime" : "end");
	}

	// ---------------------------------------------------------------- reminders

	/** user/remind/update.ashx: moves the caller's reminder of that item to the new time. */
	private String remindUpdate(Req r) {
		String u = me(r);
		Long t = date(r.p("time"));
		if (t == null)
			return ApiServer.fail(1, "提醒时间格式不正确。");
		String infoid = lc(r.p("infoid"));
		int type = r.i("type", 0);
		if (type == 2) {
			Map<String, Object> p = tbl("project").get(infoid);
			if (p == null)
				return ApiServer.fail(1, "项目不存在或已删除");
			projectReminds(p).put(u, fmt(t));
			return ApiServer.ok("操作成功。");
		}
		Map<String, Object> x = tbl(type == 0 ? "task" : "event").get(infoid);
		if (x == null)
			return ApiServer.fail(1, "内容不存在或已被删除。");
		setRemind(u, x, t);
		return ApiServer.ok("操作成功。");
	}

	/** user/remind/delete.ashx: removes the caller's reminder of that item. */
	private String remindDelete(Req r) {
		String u = me(r);
		String infoid = lc(r.p("infoid"));
		int type = r.i("type", 0);
		if (type == 2) {
			Map<String, Object> p = tbl("project").get(infoid);
			if (p != null)
				projectReminds(p).remove(u);
			return ApiServer.ok("操作成功。");
		}
		tbl("remind").values().removeIf(x -> u.equals(x.get("uid")) && infoid.equals(x.get("infoid"))
				&& num(x.get("type")) == type);
		return ApiServer.ok("操作成功。");
	}

	/** A project's reminders as OrgModule keeps them: userid -> "yyyy/MM/dd HH:mm:ss". */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> projectReminds(Map<String, Object> p) {
		Object m = p.get("reminds");
		if (!(m instanceof Map)) {
			m = new LinkedHashMap<String, Object>();
			p.put("reminds", m);
		}
		return (Map<String, Object>) m;
	}

	private Map<String, Object> remindOf(String u, String infoid, int type) {
		for (Map<String, Object> x : tbl("remind").values())
			if (u.equals(x.get("uid")) && infoid.equals(x.get("infoid")) && num(x.get("type")) == type)
				return x;
		return null;
	}

	/** Replaces u's reminder of task/event x (time null removes it). */
	private void setRemind(String u, Map<String, Object> x, Long time) {
		int type = num(x.get("datatype")) == 1 ? 0 : 1;
		String infoid = str(x.get("id"));
		tbl("remind").values().removeIf(y -> u.equals(y.get("uid")) && infoid.equals(y.get("infoid"))
				&& num(y.get("type")) == type);
		if (time == null)
			return;
		Map<String, Object> rec = new LinkedHashMap<>();
		rec.put("id", Store.newId());
		rec.put("uid", u);
		rec.put("infoid", infoid);
		rec.put("type", type);
		rec.put("time", time);
		rec.put("shown", false);
		rec.put("title", str(x.get("title")));
		String gid = str(x.get("gid"));
		rec.put("gid", gid);
		rec.put("gt", gid.isEmpty() ? "" : x.get("gt"));
		rec.put("gn", gid.isEmpty() ? "" : groupName(gid, num(x.get("gt"))));
		tbl("remind").put(str(rec.get("id")), rec);
	}

	/** Update type 5: value empty removes u's reminders of the targets, else sets them (moved with each start). */
	private void remindAll(String u, Map<String, Object> x, List<Map<String, Object>> targets, String value) {
		Long t = value.trim().isEmpty() ? null : date(value);
		Long base = time(x, "start");
		for (Map<String, Object> y : targets) {
			Long st = time(y, "start");
			setRemind(u, y, t == null ? null : base == null || st == null ? t : t + (st - base));
		}
	}

	private void retitleReminds(List<Map<String, Object>> targets, String title) {
		for (Map<String, Object> y : targets)
			for (Map<String, Object> rec : tbl("remind").values())
				if (y.get("id").equals(rec.get("infoid")))
					rec.put("title", title);
	}

	/** The top-level "remind" sibling of an info answer: {id, time "yyyy-MM-dd HH:mm"} or none. */
	private Map<String, Object> remindTop(String u, Map<String, Object> x, int type) {
		Map<String, Object> extra = new LinkedHashMap<>();
		Map<String, Object> rec = remindOf(u, str(x.get("id")), type);
		if (rec != null) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("id", rec.get("id"));
			m.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(nz(time(rec, "time")))));
			extra.put("remind", m);
		}
		return extra;
	}

	// ---------------------------------------------------------------- relations

	private String relations(Req r) {
		String u = me(r);
		Map<String, Object> sup = new LinkedHashMap<>();
		Map<String, Object> rel = tbl("relation").get(u);
		Map<String, Object> su = rel == null ? null : s.store.user(str(rel.get("superior")));
		if (su != null) {
			sup.put("userid", su.get("id"));
			sup.put("username", str(su.get("name")));
			sup.put("userlogo", str(su.get("logo")));
		}
		List<Object> subs = new ArrayList<>();
		for (Map<String, Object> x : tbl("relation").values()) {
			Map<String, Object> sub = s.store.user(str(x.get("id")));
			if (u.equals(x.get("superior")) && sub != null) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("userid", sub.get("id"));
				m.put("username", str(sub.get("name")));
				subs.add(m);
			}
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("superior", sup);
		data.put("subordinate", subs);
		return ApiServer.ok(data);
	}

	private String addSuperior(Req r) {
		String u = me(r);
		String sup = lc(r.p("userid"));
		if (s.store.user(sup) == null)
			return ApiServer.fail(1, "未选择上级。");
		if (sup.equals(u))
			return ApiServer.fail(1, "不能将自己设为上级。");
		Map<String, Object> rel = new LinkedHashMap<>();
		rel.put("id", u);
		rel.put("superior", sup);
		rel.put("eid", lc(r.p("enterpriseid")));
		tbl("relation").put(u, rel);
		return ApiServer.ok("操作成功");
	}

	private String deleteSuperior(Req r) {
		String u = me(r);
		Map<String, Object> rel = tbl("relation").get(u);
		if (rel == null || !lc(r.p("userid")).equals(rel.get("superior")))
			return ApiServer.fail(1, "未选择上级。");
		tbl("relation").remove(u);
		return ApiServer.ok("操作成功");
	}

	// ---------------------------------------------------------------- JSON shapes

	/** E1: list form, or info form with the detail fields. */
	private Map<String, Object> taskJson(Map<String, Object> t, String u, boolean info) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", t.get("id"));
		m.put("title", str(t.get("title")));
		m.put("status", num(t.get("status")));
		groupJson(m, t);
		m.put("start", fmt(time(t, "start")));
		m.put("end", fmt(time(t, "end")));
		m.put("ctime", fmt(time(t, "ctime")));
		m.put("time", fmt(time(t, "time")));
		repeatJson(m, t, info);
		m.put("ispublic", Boolean.TRUE.equals(t.get("ispublic")));
		userJson(m, "uid", "un", "ul", str(t.get("uid")));
		userJson(m, "tuid", "tun", "tul", str(t.get("tuid")));
		m.put("progress", num(t.get("progress")));
		if (info) {
			m.put("lastbrowsetime", fmt(browsed(u, t)));
			m.put("text", str(t.get("text")));
			m.put("isimportant", false);
			m.put("lasttime", fmt(time(t, "lasttime")));
			fileJson(m, t);
			m.put("replies", replyCount(t));
			m.put("atuids", str(t.get("atuids")));
		}
		return m;
	}

	/** E2: list form, or info form with the detail fields (participants in upper case, as the app keeps them). */
	private Map<String, Object> eventJson(Map<String, Object> e, String u, boolean info) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", e.get("id"));
		userJson(m, "uid", "un", "ul", str(e.get("uid")));
		groupJson(m, e);
		m.put("title", str(e.get("title")));
		m.put("addr", str(e.get("addr")));
		if (time(e, "start") != null) {
			m.put("start", fmt(time(e, "start")));
			m.put("end", fmt(time(e, "end") == null ? time(e, "start") : time(e, "end")));
		}
		m.put("time", fmt(time(e, "time")));
		m.put("ispublic", Boolean.TRUE.equals(e.get("ispublic")));
		repeatJson(m, e, info);
		if (info) {
			m.put("lastbrowsetime", fmt(browsed(u, e)));
			m.put("lasttime", fmt(time(e, "lasttime")));
			m.put("text", str(e.get("text")));
			m.put("atuids", str(e.get("atuids")).toUpperCase(Locale.ROOT));
			fileJson(m, e);
			m.put("replies", replyCount(e));
		}
		return m;
	}

	/** SHARE (catalogue 1 §3.7). */
	private Map<String, Object> shareJson(Map<String, Object> x, String u) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", x.get("id"));
		userJson(m, "uid", "un", "ul", str(x.get("uid")));
		m.put("text", str(x.get("text")));
		m.put("time", fmt(time(x, "time")));
		m.put("lastbrowsetime", fmt(browsed(u, x)));
		m.put("lasttime", fmt(time(x, "lasttime")));
		m.put("url", "");
		groupJson(m, x);
		m.put("ispublic", Boolean.TRUE.equals(x.get("ispublic")));
		fileJson(m, x);
		m.put("replies", replyCount(x));
		m.put("atuids", str(x.get("atuids")));
		return m;
	}

	/** REPLY / E6. */
	private Map<String, Object> replyJson(Map<String, Object> x) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", x.get("id"));
		m.put("text", str(x.get("text")));
		m.put("time", fmt(time(x, "time")));
		m.put("uid", str(x.get("uid")));
		String fid = str(x.get("fid"));
		if (!fid.isEmpty()) {
			m.put("fid", fid);
			m.put("fn", str(x.get("fn")));
			m.put("ft", str(x.get("ft")));
			m.put("fs", str(x.get("fs")));
		}
		m.put("tuid", str(x.get("tuid")));
		m.put("ptext", str(x.get("ptext")));
		m.put("ptype", num(x.get("ptype")));
		m.put("patuids", str(x.get("patuids")));
		m.put("atuids", str(x.get("atuids")));
		m.put("dtype", num(x.get("dtype")));
		return m;
	}

	/** E3 row of a share, task or event; rep is the reply to show (default: its latest reply). */
	private Map<String, Object> discussJson(Map<String, Object> x, String u, Map<String, Object> rep) {
		int datatype = num(x.get("datatype"));
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("pid", x.get("id"));
		m.put("datatype", datatype);
		m.put("title", datatype == 0 ? "" : str(x.get("title")));
		m.put("content", str(x.get("text")));
		m.put("userid", str(x.get("uid")));
		m.put("receiveid", datatype == 1 ? str(x.get("tuid")) : "");
		m.put("status", num(x.get("status")));
		m.put("ispublic", Boolean.TRUE.equals(x.get("ispublic")));
		m.put("atuserid", str(x.get("atuids")));
		m.put("createtime", fmt(time(x, "time")));
		m.put("starttime", fmt(time(x, "start")));
		m.put("endtime", fmt(time(x, "end")));
		m.put("lasttime", fmt(time(x, "lasttime")));
		m.put("lastbrowsetime", fmt(browsed(u, x)));
		m.put("repeatid", str(x.get("repeatid")));
		if (rep == null) {
			List<Map<String, Object>> all = repliesOf(str(x.get("id")));
			rep = all.isEmpty() ? null : all.get(all.size() - 1);
		}
		m.put("replyid", rep == null ? "" : str(rep.get("id")));
		m.put("replyuserid", rep == null ? "" : str(rep.get("uid")));
		m.put("replycontent", rep == null ? "" : str(rep.get("text")));
		m.put("replyatuserid", rep == null ? "" : str(rep.get("atuids")));
		return m;
	}

	/** E8 to-do row of a task or event. */
	private Map<String, Object> todoJson(Map<String, Object> x) {
		boolean task = num(x.get("datatype")) == 1;
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("pid", x.get("id"));
		m.put("userid", str(x.get("uid")));
		Map<String, Object> cu = s.store.user(str(x.get("uid")));
		m.put("username", cu == null ? "" : str(cu.get("name")));
		m.put("logo", cu == null ? "" : str(cu.get("logo")));
		String gid = str(x.get("gid"));
		if (!gid.isEmpty()) {
			m.put("teamgroupid", gid);
			m.put("teamgroupname", groupName(gid, num(x.get("gt"))));
			m.put("teamgrouptype", num(x.get("gt")));
		}
		m.put("datatype", task ? 1 : 4);
		m.put("taskname", str(x.get("title")));
		m.put("meetingname", task ? "" : str(x.get("title")));
		m.put("starttime", fmt(time(x, "start")));
		m.put("endtime", fmt(time(x, "end")));
		m.put("completetime", fmt(time(x, "ctime")));
		m.put("createtime", fmt(time(x, "time")));
		String tuid = task ? str(x.get("tuid")) : "";
		Map<String, Object> tu = s.store.user(tuid);
		if (tu != null) {
			m.put("receiveid", tuid);
			m.put("receiveusername", str(tu.get("name")));
		}
		m.put("ispublic", Boolean.TRUE.equals(x.get("ispublic")) ? "true" : "false");
		m.put("repeattype", num(x.get("repeattype")));
		if (num(x.get("repeattype")) != 0)
			m.put("repeattime", fmt(time(x, "repeattime")));
		m.put("progress", num(x.get("progress")));
		return m;
	}

	private void groupJson(Map<String, Object> m, Map<String, Object> x) {
		String gid = str(x.get("gid"));
		m.put("gid", gid);
		if (!gid.isEmpty()) {
			m.put("gt", num(x.get("gt")));
			m.put("gn", groupName(gid, num(x.get("gt"))));
		} else {
			m.put("gn", "");
		}
	}

	private void repeatJson(Map<String, Object> m, Map<String, Object> x, boolean info) {
		int rt = num(x.get("repeattype"));
		m.put("repeattype", rt);
		if (rt != 0) {
			m.put("repeattime", fmt(time(x, "repeattime")));
			if (info)
				m.put("repeatid", str(x.get("repeatid")));
		}
	}

	private void userJson(Map<String, Object> m, String idKey, String nameKey, String logoKey, String id) {
		Map<String, Object> usr = s.store.user(id);
		m.put(idKey, none(id) ? "" : id);
		m.put(nameKey, usr == null ? "" : str(usr.get("name")));
		m.put(logoKey, usr == null ? "" : str(usr.get("logo")));
	}

	private void fileJson(Map<String, Object> m, Map<String, Object> x) {
		String fid = str(x.get("fid"));
		m.put("fid", fid);
		if (!fid.isEmpty()) {
			m.put("fn", str(x.get("fn")));
			m.put("ft", str(x.get("ft")));
			m.put("fp", s.fileUrl(fid));
			m.put("fs", str(x.get("fs")));
		}
	}

	private int replyCount(Map<String, Object> x) {
		int n = 0;
		for (Map<String, Object> y : repliesOf(str(x.get("id"))))
			if (num(y.get("dtype")) == 0)
				n++;
		return n;
	}

	// ---------------------------------------------------------------- shared record helpers

	/** groupid/grouptype of an add request into gid/gt. */
	private void group(Map<String, Object> x, Req r) {
		String gid = lc(r.p("groupid"));
		x.put("gid", none(gid) ? "" : gid);
		x.put("gt", none(gid) ? 0 : r.i("grouptype", 0));
	}

	/** Attaches an uploaded file: filename is the full name (split into fn and ft), the temp file record gets that name. */
	private void setFile(Map<String, Object> x, String fileid, String filename, String filesize) {
		String fid = lc(fileid);
		if (none(fid))
			return;
		String name = filename == null ? "" : filename;
		int dot = name.lastIndexOf('.');
		x.put("fid", fid);
		x.put("fn", dot > 0 ? name.substring(0, dot) : name);
		x.put("ft", dot > 0 ? name.substring(dot + 1) : "");
		x.put("fs", filesize == null ? "" : filesize);
		Map<String, Object> f = tbl("file").get(fid);
		if (f != null) {
			if (!name.isEmpty())
				f.put("name", name);
			f.put("temp", false);
		}
	}

	/** Detaches the item's file; its bytes go once no task, event, share or reply holds it. */
	private void clearFile(Map<String, Object> x) {
		String fid = str(x.get("fid"));
		for (String k : new String[] { "fid", "fn", "ft", "fs" })
			x.remove(k);
		for (String t : new String[] { "task", "event", "share", "reply" })
			for (Map<String, Object> y : tbl(t).values())
				if (fid.equals(y.get("fid")))
					return;
		tbl("file").remove(fid);
	}

	private String fileName(Map<String, Object> x) {
		String ft = str(x.get("ft"));
		return str(x.get("fn")) + (ft.isEmpty() ? "" : "." + ft);
	}

	/** The share, task or event of that id. */
	private Map<String, Object> item(String id) {
		for (String t : new String[] { "share", "task", "event" }) {
			Map<String, Object> x = tbl(t).get(id);
			if (x != null)
				return x;
		}
		return null;
	}

	/** Removes an item with its replies, mentions, reminders and browse marks. */
	private void removeItem(String table, Map<String, Object> x) {
		String id = str(x.get("id"));
		tbl(table).remove(id);
		tbl("reply").values().removeIf(y -> id.equals(y.get("themeid")));
		tbl("at").values().removeIf(y -> id.equals(y.get("themeid")));
		tbl("remind").values().removeIf(y -> id.equals(y.get("infoid")));
		tbl("browse").values().removeIf(y -> id.equals(y.get("itemid")));
	}

	/** Records that user who was mentioned in theme (in reply replyid, or in the item itself). */
	private void addAt(String who, Map<String, Object> theme, String replyid, String from) {
		if (who.equals(from) || s.store.user(who) == null)
			return;
		Map<String, Object> a = new LinkedHashMap<>();
		a.put("id", Store.newId());
		a.put("uid", who);
		a.put("themeid", theme.get("id"));
		a.put("datatype", theme.get("datatype"));
		a.put("replyid", replyid);
		a.put("fromuid", from);
		a.put("time", now());
		a.put("read", false);
		tbl("at").put(str(a.get("id")), a);
	}

	/** ",id1,id2" of the users named by mentions "@[Name:email-or-phone]" in text. */
	private String mentions(String text) {
		StringBuilder out = new StringBuilder();
		Matcher m = MENTION.matcher(text);
		while (m.find()) {
			String key = m.group(2).trim(), name = m.group(1).trim();
			for (Map<String, Object> usr : tbl("user").values()) {
				boolean hit = !key.isEmpty() && (key.equalsIgnoreCase(str(usr.get("email")))
						|| key.equals(str(usr.get("phonenum"))) || key.equals(str(usr.get("cellphone"))))
						|| key.isEmpty() && !name.isEmpty() && name.equals(str(usr.get("name")));
				String id = str(usr.get("id"));
				if (hit && !hasId(out.toString(), id)) {
					out.append(',').append(id);
					break;
				}
			}
		}
		return out.toString();
	}

	/** Marks the user's mentions and replies-to-them in that theme as read. */
	private void seen(String u, String themeid) {
		for (Map<String, Object> a : tbl("at").values())
			if (u.equals(a.get("uid")) && themeid.equals(a.get("themeid")))
				a.put("read", true);
		for (Map<String, Object> x : tbl("reply").values())
			if (u.equals(x.get("tuid")) && themeid.equals(x.get("themeid")))
				x.put("read", true);
	}

	private void browse(String u, Map<String, Object> x) {
		Map<String, Object> b = new LinkedHashMap<>();
		b.put("id", u + ":" + x.get("id"));
		b.put("uid", u);
		b.put("itemid", x.get("id"));
		b.put("time", now());
		tbl("browse").put(str(b.get("id")), b);
	}

	private Long browsed(String u, Map<String, Object> x) {
		Map<String, Object> b = tbl("browse").get(u + ":" + x.get("id"));
		return b == null ? null : time(b, "time");
	}

	/** Creator, receiver or member. */
	private boolean involves(Map<String, Object> x, String u) {
		return u.equals(x.get("uid")) || u.equals(x.get("tuid")) || hasId(str(x.get("atuids")), u);
	}

	/**
	 * Who sees an item: the people involved; members of its project or team; and, unless ispublic
	 * is set, everyone in the creator's enterprise. The app's ispublic means the opposite of its
	 * name: it sends 1 for "仅发起者、参与者可见" and for team items, and shows a lock for it.
	 */
	private boolean canSee(Map<String, Object> x, String u) {
		if (involves(x, u))
			return true;
		String gid = str(x.get("gid"));
		if (!gid.isEmpty() && inGroup(gid, num(x.get("gt")), u))
			return true;
		return !Boolean.TRUE.equals(x.get("ispublic")) && sameEnterprise(str(x.get("uid")), u);
	}

	/** Owner or member of the project (gt 0: uid, joineds) or team (gt 1: uid, joins), as OrgModule keeps them. */
	private boolean inGroup(String gid, int gt, String u) {
		Map<String, Object> g = tbl(gt == 1 ? "team" : "project").get(gid);
		if (g == null)
			return false;
		Object members = g.get(gt == 1 ? "joins" : "joineds");
		return u.equals(g.get("uid")) || members instanceof Collection && ((Collection<?>) members).contains(u);
	}

	private boolean sameEnterprise(String a, String b) {
		Map<String, Object> ua = s.store.user(a), ub = s.store.user(b);
		if (ua == null || ub == null)
			return false;
		String ea = lc(str(ua.get("eid"))), eb = lc(str(ub.get("eid")));
		return none(ea) && none(eb) || ea.equals(eb);
	}

	private String groupName(String gid, int gt) {
		Map<String, Object> g = tbl(gt == 1 ? "team" : "project").get(gid);
		return g == null ? "" : str(g.get("name"));
	}

	private String userName(String id) {
		Map<String, Object> usr = s.store.user(id);
		return usr == null ? "" : str(usr.get("name"));
	}

	private Map<String, Map<String, Object>> tbl(String name) {
		return s.store.table(name);
	}

	private static String me(Req r) {
		return str(r.user.get("id"));
	}

	// ---------------------------------------------------------------- values

	private static String str(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	private static int num(Object o) {
		if (o instanceof Number)
			return ((Number) o).intValue();
		try {
			return Integer.parseInt(str(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static long nz(Long v) {
		return v == null ? 0 : v;
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	private static String lc(String s) {
		return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
	}

	/** No id: empty, "null" or the zero UUID. */
	private static boolean none(String id) {
		return id == null || id.isEmpty() || id.equals("null") || id.equals(ZERO);
	}

	/** A comma-led, lower-case id list ",a,b" from any comma list, without empties or repeats. */
	private static String ids(String list) {
		StringBuilder out = new StringBuilder();
		for (String id : split(list == null ? "" : list.toLowerCase(Locale.ROOT)))
			if (!none(id) && !hasId(out.toString(), id))
				out.append(',').append(id);
		return out.toString();
	}

	private static List<String> split(String list) {
		List<String> out = new ArrayList<>();
		for (String id : list.split(","))
			if (!id.trim().isEmpty())
				out.add(id.trim());
		return out;
	}

	private static boolean hasId(String list, String id) {
		for (String x : split(list))
			if (x.equalsIgnoreCase(id))
				return true;
		return false;
	}

	private static String removeId(String list, String id) {
		StringBuilder out = new StringBuilder();
		for (String x : split(list))
			if (!x.equalsIgnoreCase(id))
				out.append(',').append(x);
		return out.toString();
	}

	/** "a=1&b=2" (update type 8's value) with each value percent-decoded once more. */
	private static Map<String, String> query(String q) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String pair : q.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				m.put(pair.substring(0, eq).trim(), ApiServer.dec(pair.substring(eq + 1)));
		}
		return m;
	}

	private static Long time(Map<String, Object> x, String key) {
		Object v = x.get(key);
		return v instanceof Number ? ((Number) v).longValue() : null;
	}

	private static void putTime(Map<String, Object> x, String key, Long v) {
		if (v == null)
			x.remove(key);
		else
			x.put(key, v);
	}

	private static Comparator<Map<String, Object>> by(String key) {
		return Comparator.comparing((Map<String, Object> x) -> time(x, key), Comparator.nullsFirst(Comparator.naturalOrder()));
	}

	/** The page asked for by thispage (1-based; 0 also means the first) and pagesize. */
	private static <T> List<T> page(List<T> list, Req r) {
		int size = r.i("pagesize", 20);
		if (size <= 0)
			size = 20;
		int from = (Math.max(1, r.i("thispage", 1)) - 1) * size;
		return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + size));
	}

	/** Response date format: yyyy/MM/dd HH:mm:ss in local time, "" for none. */
	private static String fmt(Long t) {
		return t == null ? "" : new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(t));
	}

	/** Request dates in any form the app sends: dashes or slashes, with or without seconds or time. */
	private static Long date(String v) {
		if (v == null || v.trim().isEmpty())
			return null;
		v = v.trim().replace('-', '/');
		for (String p : new String[] { "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd" }) {
			SimpleDateFormat f = new SimpleDateFormat(p);
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(v, pos);
			if (d != null && pos.getIndex() == v.length())
				return d.getTime();
		}
		return null;
	}

	/** The i-th occurrence of t under repeat type rt (1 day, 2 week, 3 two weeks, 4 month). */
	private static Long repeat(Long t, int rt, int i) {
		if (t == null || i == 0)
			return t;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		switch (rt) {
		case 1:
			c.add(Calendar.DAY_OF_MONTH, i);
			break;
		case 2:
			c.add(Calendar.DAY_OF_MONTH, 7 * i);
			break;
		case 3:
			c.add(Calendar.DAY_OF_MONTH, 14 * i);
			break;
		case 4:
			c.add(Calendar.MONTH, i);
			break;
		default:
			return t;
		}
		return c.getTimeInMillis();
	}

	/** Start of the day after t (repeats run through the whole end day). */
	private static long endOfDay(Long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(nz(t));
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}
}
