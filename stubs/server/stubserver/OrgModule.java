// Replacement for the app's API server: organisation (projects, teams, attendance, applications, notices, search, documents).
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Projects, teams, attendance, applications with their discussions, work and system notices,
 * search and documents. Ids are lower-case UUID text, times are "yyyy/MM/dd HH:mm:ss" text in
 * local time, id lists are List&lt;String&gt;. Records are scoped to the enterprise ("eid") of the
 * user who made them.
 *
 * Tables this module keeps:
 * <pre>
 * project      id, uid (owner), eid, name, des, initials, ispublic (0 public, 1 private),
 *              status (0 running, 1 finished), start, end, time (created), ctime (finished, ""),
 *              utime (last change), joineds (members besides the owner), attentions (followers),
 *              stars (users who marked it important), reminds (Map userid -> remind time),
 *              views (Map userid -> time of that user's last project/info)
 * team         id, uid (leader), eid, name, des, announcement, time, utime, joins (members besides
 *              the leader), applies (applicants), invites (invited users), stars
 * attendance   id, userid, eid, day ("yyyy/MM/dd"), type (0 in, 1 out), time, ip, befrom (1 mobile),
 *              latitude, longitude
 * apply        id, userid, eid, type (0 leave, 1 overtime, 2 trip), leavetype, description, starttime,
 *              endtime, approvaluserid (current approver), approvaluserids (approvers so far),
 *              ccuserids, fileid, filename, filetype, filesize, status (0 pending, 1 in approval,
 *              2 approved, 3 cancelled, 4 finished), result (-1 none, 0 disagree, 1 agree),
 *              createtime, appcreatetime (last submitted), resultcreatetime;
 *              unread marks: approveunread (Boolean: the current approver has not opened it),
 *              ccunread (cc users who have not opened it), resultunread (Boolean: the applicant
 *              has not seen the latest result)
 * applydiscuss id, applyid, userid, parentid, parentuserid, dtype (0 comment, 1 approval), content,
 *              dresult, createtime
 * worknotice   id, userid (receiver), sendid (sender), eid, listtype (0 work, 1 team, 2 event),
 *              type (target: 1 team, 2 event, 3 task, 4 project, 5 application), itemid, des (HTML),
 *              time, read (Boolean)
 * systemnotice id, eid ("" = every enterprise), name, des, path, time, readers (users who listed it)
 * document     enterprise library entries: id (= file id in table "file"), eid, uid (uploader), name
 *              (without extension), type (extension), size (text), time, parentid (folder, "" at
 *              the top), stars. The app has no call that adds library files, so only records put
 *              here by other means are listed.
 * The "stars" lists (important marks) have no setter in the app either; the isimportant filters
 * read them.
 * </pre>
 * Unread counts for user/messages: applynotice = applies whose approvaluserid is the user, status
 * 0 or 1 and approveunread; ccapplynotice = applies whose ccunread holds the user; applyresulttime =
 * the user's applies with resultunread; works / teams / events = the user's worknotices with
 * listtype 0 / 1 / 2 and read false; syss = systemnotices of the user's eid (or "") whose readers
 * lack the user. Listing or opening the items clears them.
 *
 * Documents of discussions are not stored here: they are the attachments (fid, fn, ft, fs) of
 * WorkModule's "share", "task", "event" and "reply" records, listed as the user may see them;
 * renamefile.ashx renames the attachment there (fn) and in table "file".
 *
 * Read from other modules: "user" (id, name, logo, eid, ...), "file" (uploads), WorkModule's
 * "share", "task", "event", "reply" (times there are epoch millis), "browse".
 */
final class OrgModule {
	private static final String TIME = "yyyy/MM/dd HH:mm:ss";

	private final Store db;

	private OrgModule(ApiServer s) {
		db = s.store;
	}

	static void register(ApiServer s) {
		OrgModule m = new OrgModule(s);
		// projects
		s.route("project/projects.ashx", m::projects);
		s.route("project/at.ashx", m::projectAt);
		s.route("project/add.ashx", m::projectAdd);
		s.route("project/update.ashx", m::projectUpdate);
		s.route("project/delete.ashx", m::projectDelete);
		s.route("project/info.ashx", m::projectInfo);
		s.route("project/members.ashx", m::projectMembers);
		// teams
		s.route("team/teams.ashx", m::teams);
		s.route("team/info.ashx", m::teamInfo);
		s.route("team/add.ashx", m::teamAdd);
		s.route("team/update.ashx", r -> m.teamOp(r, r.i("type", -1), r.p("value", "")));
		s.route("team/delete.ashx", m::teamDelete);
		s.route("team/exit.ashx", r -> m.teamOp(r, 9, ""));
		s.route("team/invitebyid.ashx", r -> m.teamOp(r, 6, r.p("ids", "")));
		s.route("team/apply.ashx", r -> m.teamOp(r, 12, ""));
		s.route("team/cancelapply.ashx", r -> m.teamOp(r, 13, ""));
		s.route("team/admin.ashx", r -> m.teamOp(r, 7, r.p("userid", "")));
		s.route("team/leave.ashx", r -> m.teamOp(r, 5, r.p("userids", "")));
		s.route("team/announcement.ashx", r -> m.teamOp(r, 8, r.p("announcement", "")));
		s.route("team/agreeinvite.ashx", r -> m.teamOp(r, 3, ""));
		s.route("team/refuseinvite.ashx", r -> m.teamOp(r, 4, ""));
		// attendance
		s.route("attendance/detail.ashx", m::attendanceDetail);
		s.route("attendance/add.ashx", m::attendanceAdd);
		// applications
		s.route("attendance/apply/applies.ashx", m::applies);
		s.route("attendance/apply/detail.ashx", m::applyDetail);
		s.route("attendance/apply/add.ashx", m::applyAdd);
		s.route("attendance/apply/update.ashx", m::applyUpdate);
		s.route("attendance/apply/updateapprover.ashx", m::applyUpdateApprover);
		s.route("attendance/apply/updatestatus.ashx", m::applyUpdateStatus);
		s.route("attendance/apply/approve.ashx", m::applyApprove);
		s.route("attendance/apply/delete.ashx", m::applyDelete);
		s.route("attendance/apply/discusses.ashx", m::applyDiscusses);
		s.route("attendance/apply/adddiscuss.ashx", m::applyAddDiscuss);
		s.route("attendance/apply/deletediscuss.ashx", m::applyDeleteDiscuss);
		// notices
		s.route("user/worknotices.ashx", m::workNotices);
		s.route("user/systemnotices.ashx", m::systemNotices);
		// search
		s.route("search.ashx", m::search);
		// documents
		s.route("aggregdocuments.ashx", m::aggregDocuments);
		s.route("user/documents.ashx", m::userDocuments);
		s.route("project/documents.ashx", m::groupDocumentList);
		s.route("space/aggregdocuments.ashx", m::spaceAggregDocuments);
		s.route("space/documents.ashx", m::spaceDocuments);
		s.route("documents.ashx", m::sameNameDocuments);
		s.route("renamefile.ashx", m::renameFile);
	}

	// ------------------------------------------------------------------ projects

	/** project/projects.ashx: type 0 mine, 1 followed, 2 all I may see, 3 with news. */
	private String projects(Req r) {
		String me = me(r);
		int type = r.i("type", 0), status = r.i("status", -1), important = r.i("isimportant", -1);
		String initial = r.p("initial", "");
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> p : db.table("project").values()) {
			if (!sameEnterprise(r, p))
				continue;
			boolean mine = inProject(p, me), follows = ids(p, "attentions").contains(me);
			boolean keep;
			switch (type) {
			case 0:
				keep = mine;
				break;
			case 1:
				keep = follows;
				break;
			case 3:
				keep = (mine || follows) && news(p, me) > 0;
				break;
			default:
				keep = mine || follows || num(p.get("ispublic")) == 0;
			}
			if (!keep || (status >= 0 && num(p.get("status")) != status))
				continue;
			if (important == 1 && !ids(p, "stars").contains(me))
				continue;
			if (!initial.isEmpty() && !str(p, "initials").equalsIgnoreCase(initial))
				continue;
			rows.add(p);
		}
		switch (r.i("ordertype", 0)) {
		case 1:
			rows.sort(by("time").reversed());
			break;
		case 2:
			rows.sort(by("time"));
			break;
		case 3:
			rows.sort(by("ctime").reversed());
			break;
		case 4:
			rows.sort(by("ctime"));
			break;
		default:
			rows.sort(by("end").thenComparing(by("name")));
		}
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> p : page(rows, r))
			out.add(projectItem(p, me));
		return ApiServer.ok(out);
	}

	/** project/at.ashx: projects the caller belongs to whose name holds the keywords. */
	private String projectAt(Req r) {
		String me = me(r), kw = r.p("keywords", "").trim().toLowerCase(Locale.ROOT);
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> p : db.table("project").values())
			if (sameEnterprise(r, p) && inProject(p, me) && str(p, "name").toLowerCase(Locale.ROOT).contains(kw))
				out.add(projectItem(p, me));
		return ApiServer.ok(out);
	}

	private String projectAdd(Req r) {
		String name = r.p("name", "").trim();
		if (name.isEmpty())
			return ApiServer.fail(1, "项目名称不能为空");
		String start = norm(r.p("starttime")), end = norm(r.p("endtime"));
		if (start == null || end == null)
			return ApiServer.fail(1, "项目起止时间不能为空。");
		if (start.compareTo(end) > 0)
			return ApiServer.fail(1, "项目结束日期不能小于开始日期");
		String me = me(r), now = now();
		Map<String, Object> p = new LinkedHashMap<>();
		p.put("id", Store.newId());
		p.put("uid", me);
		p.put("eid", eid(r));
		p.put("name", name);
		p.put("des", r.p("description", "").trim());
		p.put("initials", AccountModule.initials(name));
		p.put("ispublic", r.i("ispublic", 0) == 1 ? 1 : 0);
		p.put("status", 0);
		p.put("start", start);
		p.put("end", end);
		p.put("time", now);
		p.put("ctime", "");
		p.put("utime", now);
		p.put("joineds", new ArrayList<String>());
		p.put("attentions", new ArrayList<String>());
		p.put("stars", new ArrayList<String>());
		p.put("reminds", new LinkedHashMap<String, Object>());
		p.put("views", new LinkedHashMap<String, Object>());
		String remind = norm(r.p("time"));
		if (remind != null)
			map(p, "reminds").put(me, remind);
		db.table("project").put((String) p.get("id"), p);
		return ApiServer.ok(p.get("id"));
	}

	/** project/update.ashx: the change named by type (see ProjectDetailActivity). */
	private String projectUpdate(Req r) {
		Map<String, Object> p = db.table("project").get(id(r.p("projectid")));
		if (p == null)
			return ApiServer.fail(1, "项目不存在或已删除");
		String me = me(r), v = r.p("value", "");
		int type = r.i("type", -1);
		boolean admin = me.equals(p.get("uid"));
		if (type != 5 && type != 9 && !admin)
			return ApiServer.fail(1, "只有项目负责人可以执行该操作");
		List<String> joined = ids(p, "joineds");
		switch (type) {
		case 0:
			if (v.trim().isEmpty())
				return ApiServer.fail(1, "名称不能为空。");
			p.put("name", v.trim());
			p.put("initials", AccountModule.initials(v.trim()));
			break;
		case 1:
			p.put("des", v.trim());
			break;
		case 2:
			boolean finish = num(p.get("status")) == 0;
			p.put("status", finish ? 1 : 0);
			p.put("ctime", finish ? now() : "");
			break;
		case 3:
		case 4:
			String t = norm(v);
			if (t == null)
				return ApiServer.fail(1, "时间格式不正确");
			p.put(type == 3 ? "start" : "end", t);
			break;
		case 5:
			if (v.isEmpty()) {
				map(p, "reminds").remove(me);
			} else {
				String at = norm(v);
				if (at == null)
					return ApiServer.fail(1, "时间格式不正确");
				map(p, "reminds").put(me, at);
			}
			break;
		case 6:
			String gone = id(v);
			if (!joined.remove(gone))
				return ApiServer.fail(1, "该用户不是项目成员");
			notice(gone, me, 0, 4, p, "将你移出了项目" + link(str(p, "name")));
			break;
		case 7:
			for (String u : idList(v))
				if (!u.equals(p.get("uid")) && !joined.contains(u) && db.user(u) != null) {
					joined.add(u);
					notice(u, me, 0, 4, p, "邀请你参与项目" + link(str(p, "name")));
				}
			break;
		case 8:
			String heir = id(v);
			if (db.user(heir) == null)
				return ApiServer.fail(1, "用户不存在");
			if (!heir.equals(me)) {
				joined.remove(heir);
				if (!joined.contains(me))
					joined.add(me);
				p.put("uid", heir);
				notice(heir, me, 0, 4, p, "将项目" + link(str(p, "name")) + "转交给你负责");
			}
			break;
		case 9:
			List<String> fans = ids(p, "attentions");
			if (!fans.remove(me))
				fans.add(me);
			break;
		default:
			return ApiServer.fail(1, "未知的修改类型");
		}
		if (type != 5 && type != 9)
			p.put("utime", now());
		return ApiServer.ok("");
	}

	private String projectDelete(Req r) {
		Map<String, Object> p = db.table("project").get(id(r.p("projectid")));
		if (p == null)
			return ApiServer.fail(1, "项目不存在或已删除");
		if (!me(r).equals(p.get("uid")))
			return ApiServer.fail(1, "只有项目负责人可以删除项目");
		db.table("project").remove(p.get("id"));
		return ApiServer.ok("");
	}

	private String projectInfo(Req r) {
		Map<String, Object> p = db.table("project").get(id(r.p("projectid")));
		if (p == null)
			return ApiServer.fail(1, "项目不存在或已删除");
		String me = me(r);
		if (num(p.get("ispublic")) == 1 && !inProject(p, me) && !ids(p, "attentions").contains(me))
			return ApiServer.fail(1, "这是私密项目，你没有权限查看");
		Map<String, Object> d = new LinkedHashMap<>();
		for (String k : new String[] { "id", "uid", "name", "des", "initials", "start", "end", "time", "ctime" })
			d.put(k, str(p, k));
		d.put("ispublic", num(p.get("ispublic")));
		d.put("status", num(p.get("status")));
		d.put("isadmin", me.equals(p.get("uid")));
		StringBuilder joinerids = new StringBuilder();
		List<Object> joineds = new ArrayList<>(), fans = new ArrayList<>();
		for (String u : ids(p, "joineds")) {
			joinerids.append(',').append(u);
			joineds.add(Map.of("uid", u));
		}
		for (String u : ids(p, "attentions"))
			fans.add(Map.of("uid", u));
		d.put("joinerids", joinerids.toString());
		d.put("joineds", joineds);
		d.put("attentions", fans);
		String pid = str(p, "id");
		Map<String, Object> count = new LinkedHashMap<>();
		count.put("discuss", groupItems("share", pid).size());
		count.put("tasks", groupItems("task", pid).size());
		count.put("events", groupItems("event", pid).size());
		count.put("members", 1 + ids(p, "joineds").size());
		int docs = 0;
		for (Map<String, Object> doc : attachments(me))
			if (pid.equals(doc.get("gid")))
				docs++;
		count.put("docs", docs);
		Map<String, Object> extra = new LinkedHashMap<>();
		extra.put("count", count);
		Object remind = map(p, "reminds").get(me);
		Date at = remind == null ? null : date(remind);
		if (at != null) {
			Map<String, Object> rm = new LinkedHashMap<>();
			rm.put("id", pid);
			rm.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(at));
			extra.put("remind", rm);
		}
		map(p, "views").put(me, now());
		return ApiServer.ok(d, extra);
	}

	/** project/members.ashx: the owner, then the other members. */
	private String projectMembers(Req r) {
		Map<String, Object> p = db.table("project").get(id(r.p("projectid")));
		if (p == null)
			return ApiServer.fail(1, "项目不存在或已删除");
		List<Object> out = new ArrayList<>();
		List<String> all = new ArrayList<>();
		all.add(str(p, "uid"));
		all.addAll(ids(p, "joineds"));
		for (String u : all)
			if (db.user(u) != null)
				out.add(userItem(db.user(u)));
		return ApiServer.ok(out);
	}

	private Map<String, Object> projectItem(Map<String, Object> p, String me) {
		Map<String, Object> o = new LinkedHashMap<>();
		for (String k : new String[] { "id", "name", "des", "initials", "time", "start", "end" })
			o.put(k, str(p, k));
		o.put("ispublic", num(p.get("ispublic")));
		o.put("status", num(p.get("status")));
		o.put("isimportant", ids(p, "stars").contains(me) ? 1 : 0);
		o.put("isadmin", me.equals(p.get("uid")));
		o.put("uid", str(p, "uid"));
		o.put("news", news(p, me));
		return o;
	}

	private static boolean inProject(Map<String, Object> p, String u) {
		return u.equals(p.get("uid")) || ids(p, "joineds").contains(u);
	}

	/** Shares, tasks and events of the project by others since the caller last opened it. */
	private int news(Map<String, Object> p, String me) {
		Object seen = map(p, "views").get(me);
		String since = seen == null ? "" : String.valueOf(seen);
		int n = 0;
		for (String table : new String[] { "share", "task", "event" })
			for (Map<String, Object> w : groupItems(table, str(p, "id")))
				if (!me.equals(id(str(w, "uid"))) && fmt(date(w.get("time"))).compareTo(since) > 0)
					n++;
		return n;
	}

	// ------------------------------------------------------------------ teams

	/** team/teams.ashx: listtype 0 teams I am in, 1 the enterprise's other teams. */
	private String teams(Req r) {
		String me = me(r), initial = r.p("initial", "");
		int listtype = r.i("listtype", 0), important = r.i("isimportant", -1);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> t : db.table("team").values()) {
			if (!sameEnterprise(r, t) || inTeam(t, me) != (listtype == 0))
				continue;
			if (important == 1 && !ids(t, "stars").contains(me))
				continue;
			if (!initial.isEmpty() && !AccountModule.initials(str(t, "name")).equalsIgnoreCase(initial))
				continue;
			rows.add(t);
		}
		switch (r.i("ordertype", 0)) {
		case 1:
			rows.sort(by("time").reversed());
			break;
		case 2:
			rows.sort(by("time"));
			break;
		default:
			rows.sort(Comparator.comparing((Map<String, Object> t) -> AccountModule.initials(str(t, "name"))).thenComparing(by("name")));
		}
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> t : page(rows, r)) {
			Map<String, Object> o = new LinkedHashMap<>();
			o.put("id", str(t, "id"));
			o.put("name", str(t, "name"));
			o.put("time", str(t, "time"));
			o.put("status", ids(t, "applies").contains(me) ? 1 : ids(t, "invites").contains(me) ? 3 : 0);
			o.put("isimportant", ids(t, "stars").contains(me) ? 1 : 0);
			o.put("members", 1 + ids(t, "joins").size());
			o.put("uid", str(t, "uid"));
			out.add(o);
		}
		return ApiServer.ok(out);
	}

	private String teamInfo(Req r) {
		Map<String, Object> t = db.table("team").get(id(r.p("teamid")));
		if (t == null)
			return ApiServer.fail(1, "小组不存在或已删除");
		String me = me(r);
		Map<String, Object> d = new LinkedHashMap<>();
		d.put("id", str(t, "id"));
		d.put("name", str(t, "name"));
		d.put("uid", str(t, "uid"));
		d.put("time", str(t, "time"));
		d.put("des", str(t, "des"));
		d.put("announceument", str(t, "announcement"));
		d.put("joinids", commaList(ids(t, "joins")));
		d.put("applyids", commaList(ids(t, "applies")));
		d.put("isadmin", me.equals(t.get("uid")) ? 1 : 0);
		d.put("isjoined", inTeam(t, me) ? 1 : 0);
		d.put("isapply", ids(t, "applies").contains(me) ? 1 : 0);
		d.put("isinvite", ids(t, "invites").contains(me) ? 1 : 0);
		return ApiServer.ok(d);
	}

	private String teamAdd(Req r) {
		String name = r.p("name", "").trim();
		if (name.isEmpty())
			return ApiServer.fail(1, "小组名称不能为空");
		String now = now();
		Map<String, Object> t = new LinkedHashMap<>();
		t.put("id", Store.newId());
		t.put("uid", me(r));
		t.put("eid", eid(r));
		t.put("name", name);
		t.put("des", r.p("description", "").trim());
		t.put("announcement", "");
		t.put("time", now);
		t.put("utime", now);
		t.put("joins", new ArrayList<String>());
		t.put("applies", new ArrayList<String>());
		t.put("invites", new ArrayList<String>());
		t.put("stars", new ArrayList<String>());
		db.table("team").put((String) t.get("id"), t);
		return ApiServer.ok(t.get("id"));
	}

	private String teamDelete(Req r) {
		Map<String, Object> t = db.table("team").get(id(r.p("teamid")));
		if (t == null)
			return ApiServer.fail(1, "小组不存在或已删除");
		if (!me(r).equals(t.get("uid")))
			return ApiServer.fail(1, "只有组长可以删除小组");
		db.table("team").remove(t.get("id"));
		return ApiServer.ok("");
	}

	/**
	 * One team change, by team/update.ashx type: 0 name, 1 description, 8 announcement, 2 apply or
	 * cancel the application, 3 accept / 4 refuse an invitation, 5 remove members, 6 invite, 7 hand
	 * over, 9 leave, 10 / 11 reject / approve an applicant (TeamApplyerAdapter's agree sends
	 * operatetype 0, which TeamDetailActivity sends as 11); 12 apply and 13 cancel (the one-way
	 * forms of 2 used by team/apply and team/cancelapply).
	 */
	private String teamOp(Req r, int type, String v) {
		Map<String, Object> t = db.table("team").get(id(r.p("teamid")));
		if (t == null)
			return ApiServer.fail(1, "小组不存在或已删除");
		String me = me(r), leader = str(t, "uid"), name = link(str(t, "name"));
		boolean admin = me.equals(leader);
		List<String> joins = ids(t, "joins"), applies = ids(t, "applies"), invites = ids(t, "invites");
		if ((type <= 1 || type == 5 || type == 6 || type == 7 || type == 8 || type == 10 || type == 11) && !admin)
			return ApiServer.fail(1, "只有组长可以执行该操作");
		switch (type) {
		case 0:
			if (v.trim().isEmpty())
				return ApiServer.fail(1, "名称不能为空。");
			t.put("name", v.trim());
			break;
		case 1:
			t.put("des", v.trim());
			break;
		case 8:
			t.put("announcement", v.trim());
			break;
		case 2:
		case 12:
		case 13:
			if (inTeam(t, me))
				return ApiServer.fail(1, "你已是该小组成员");
			boolean applied = applies.contains(me);
			if (type == 12 && applied || type == 13 && !applied)
				return ApiServer.ok("");
			if (applied) {
				applies.remove(me);
			} else {
				applies.add(me);
				notice(leader, me, 1, 1, t, "申请加入小组" + name);
			}
			break;
		case 3:
			if (!invites.remove(me))
				return ApiServer.fail(1, "邀请已失效");
			applies.remove(me);
			joins.add(me);
			notice(leader, me, 1, 1, t, "接受了你的邀请，加入了小组" + name);
			break;
		case 4:
			if (!invites.remove(me))
				return ApiServer.fail(1, "邀请已失效");
			notice(leader, me, 1, 1, t, "拒绝了加入小组" + name + "的邀请");
			break;
		case 5:
			for (String u : idList(v))
				if (joins.remove(u))
					notice(u, me, 1, 1, t, "将你移出了小组" + name);
			break;
		case 6:
			for (String u : idList(v))
				if (!inTeam(t, u) && !invites.contains(u) && db.user(u) != null) {
					invites.add(u);
					notice(u, me, 1, 1, t, "邀请你加入小组" + name);
				}
			break;
		case 7:
			String heir = id(v);
			if (!joins.contains(heir))
				return ApiServer.fail(1, "新组长必须是小组成员");
			joins.remove(heir);
			joins.add(0, me);
			t.put("uid", heir);
			notice(heir, me, 1, 1, t, "将小组" + name + "的组长转交给你");
			break;
		case 9:
			if (admin) {
				if (joins.isEmpty())
					return ApiServer.fail(1, "小组只剩你一人，请删除小组");
				String next = joins.remove(0);
				t.put("uid", next);
				notice(next, me, 1, 1, t, "退出了小组" + name + "，你成为新的组长");
			} else if (joins.remove(me)) {
				notice(leader, me, 1, 1, t, "退出了小组" + name);
			} else {
				return ApiServer.fail(1, "你不是该小组成员");
			}
			break;
		case 10:
		case 11:
			String u = id(v);
			if (!applies.remove(u))
				return ApiServer.fail(1, "该用户没有申请加入");
			if (type == 11) {
				invites.remove(u);
				joins.add(u);
				notice(u, me, 1, 1, t, "同意了你加入小组" + name + "的申请");
			} else {
				notice(u, me, 1, 1, t, "拒绝了你加入小组" + name + "的申请");
			}
			break;
		default:
			return ApiServer.fail(1, "未知的修改类型");
		}
		t.put("utime", now());
		return ApiServer.ok("");
	}

	private static boolean inTeam(Map<String, Object> t, String u) {
		return u.equals(t.get("uid")) || ids(t, "joins").contains(u);
	}

	// ------------------------------------------------------------------ attendance

	/** attendance/detail.ashx: the caller's check-in and check-out of today. */
	private String attendanceDetail(Req r) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> a : today(me(r)))
			out.add(attendanceItem(a, true));
		return ApiServer.ok(out);
	}

	/** attendance/add.ashx: type 0 checks in (once a day), 1 checks out (the latest one stands). */
	private String attendanceAdd(Req r) {
		String me = me(r);
		int type = r.i("type", 0) == 1 ? 1 : 0;
		List<Map<String, Object>> todays = today(me);
		for (Map<String, Object> a : todays) {
			if (num(a.get("type")) != type)
				continue;
			if (type == 0)
				return ApiServer.fail(1, "今天已经签到过了");
			db.table("attendance").remove(a.get("id"));
		}
		if (type == 1 && todays.isEmpty())
			return ApiServer.fail(1, "今天还没有签到");
		String now = now();
		Map<String, Object> a = new LinkedHashMap<>();
		a.put("id", Store.newId());
		a.put("userid", me);
		a.put("eid", eid(r));
		a.put("day", now.substring(0, 10));
		a.put("type", type);
		a.put("time", now);
		String ip = r.headers.getOrDefault("x-forwarded-for", "127.0.0.1").split(",")[0].trim();
		a.put("ip", ip);
		a.put("befrom", 1);
		a.put("latitude", r.p("latitude", "0.0"));
		a.put("longitude", r.p("longitude", "0.0"));
		db.table("attendance").put((String) a.get("id"), a);
		return ApiServer.ok(attendanceItem(a, false));
	}

	private List<Map<String, Object>> today(String me) {
		String day = now().substring(0, 10);
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> a : db.table("attendance").values())
			if (me.equals(a.get("userid")) && day.equals(a.get("day")))
				out.add(a);
		return out;
	}

	private static Map<String, Object> attendanceItem(Map<String, Object> a, boolean full) {
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("ip", str(a, "ip"));
		o.put("time", str(a, "time"));
		if (full) {
			o.put("type", num(a.get("type")));
			o.put("befrom", num(a.get("befrom")));
		}
		return o;
	}

	// ------------------------------------------------------------------ applications

	/** applies.ashx: listtype 0 mine, 1 copied to me, 2 for my approval (now or before), 3 all. */
	private String applies(Req r) {
		String me = me(r);
		int listtype = r.i("listtype", 0), applytype = r.i("applytype", -1), leavetype = r.i("leavetype", -1),
				status = r.i("applystatus", -1);
		String from = norm(r.p("starttime")), to = norm(r.p("endtime")), who = r.p("userid") == null ? null : id(r.p("userid"));
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> a : db.table("apply").values()) {
			if (!sameEnterprise(r, a))
				continue;
			boolean keep;
			switch (listtype) {
			case 0:
				keep = me.equals(a.get("userid"));
				break;
			case 1:
				keep = ids(a, "ccuserids").contains(me);
				break;
			case 2:
				keep = me.equals(a.get("approvaluserid")) || ids(a, "approvaluserids").contains(me);
				break;
			default:
				keep = true;
			}
			if (!keep || applytype >= 0 && num(a.get("type")) != applytype || leavetype >= 0 && num(a.get("leavetype")) != leavetype
					|| status >= 0 && num(a.get("status")) != status || who != null && !who.equals(a.get("userid")))
				continue;
			if (from != null && str(a, "endtime").compareTo(from) < 0 || to != null && str(a, "starttime").compareTo(to) > 0)
				continue;
			rows.add(a);
		}
		Collections.reverse(rows);
		rows.sort(by("createtime").reversed());
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> a : page(rows, r)) {
			out.add(applyJson(a, false));
			seen(a, me);
		}
		return ApiServer.ok(out);
	}

	private String applyDetail(Req r) {
		Map<String, Object> a = db.table("apply").get(id(r.p("applyid")));
		if (a == null)
			return ApiServer.fail(1, "申请单不存在，请刷新列表");
		seen(a, me(r));
		return ApiServer.ok(applyJson(a, true));
	}

	private String applyAdd(Req r) {
		String me = me(r), approver = id(r.p("approvaluserid"));
		if (db.user(approver) == null)
			return ApiServer.fail(1, "审批人不能为空。");
		String desc = r.p("description", "").trim();
		if (desc.isEmpty())
			return ApiServer.fail(1, "申请描述不能为空。");
		String start = norm(r.p("starttime")), end = norm(r.p("endtime"));
		if (start == null || end == null)
			return ApiServer.fail(1, "开始时间和结束时间不能为空。");
		if (start.compareTo(end) > 0)
			return ApiServer.fail(1, "开始时间不能大于结束时间。");
		String now = now();
		Map<String, Object> a = new LinkedHashMap<>();
		a.put("id", Store.newId());
		a.put("userid", me);
		a.put("eid", eid(r));
		a.put("type", r.i("applytype", 0));
		a.put("leavetype", r.i("leavetype", 0));
		a.put("description", desc);
		a.put("starttime", start);
		a.put("endtime", end);
		a.put("approvaluserid", approver);
		a.put("approvaluserids", new ArrayList<>(List.of(approver)));
		List<String> cc = new ArrayList<>();
		for (String u : idList(r.p("ccuserid", "")))
			if (!cc.contains(u) && db.user(u) != null)
				cc.add(u);
		a.put("ccuserids", cc);
		setFile(a, r.p("fileid"), r.p("filename", ""), r.i("filesize", 0));
		a.put("status", 0);
		a.put("result", -1);
		a.put("createtime", now);
		a.put("appcreatetime", now);
		a.put("resultcreatetime", "");
		a.put("approveunread", true);
		a.put("ccunread", new ArrayList<>(cc));
		a.put("resultunread", false);
		db.table("apply").put((String) a.get("id"), a);
		notice(approver, me, 0, 5, a, "提交了" + applyName(a) + "，请你审批");
		return ApiServer.ok(applyJson(a, true));
	}

	/** update.ashx: 0 type, 1 leave type, 2 description, 3 start, 4 end, 5 approver, 6/7 add/remove cc, 8/9 attachment. */
	private String applyUpdate(Req r) {
		Map<String, Object> a = db.table("apply").get(id(r.p("applyid")));
		if (a == null)
			return ApiServer.fail(1, "申请单不存在，请刷新列表");
		String me = me(r), v = r.p("value", "");
		int type = r.i("type", -1), status = num(a.get("status"));
		boolean mine = me.equals(a.get("userid"));
		boolean editable = mine && (status == 0 || status == 2 && num(a.get("result")) == 0);
		if (type >= 6 && type <= 7) {
			if (status == 3 || status == 4)
				return ApiServer.fail(1, "申请单已结束，不能修改");
		} else if (!editable) {
			return ApiServer.fail(1, "当前状态下不能修改该申请单");
		}
		switch (type) {
		case 0:
		case 1:
			try {
				a.put(type == 0 ? "type" : "leavetype", Integer.parseInt(v.trim()));
			} catch (NumberFormatException e) {
				return ApiServer.fail(1, "类型不正确");
			}
			break;
		case 2:
			if (v.trim().isEmpty())
				return ApiServer.fail(1, "申请描述不能为空。");
			a.put("description", v.trim());
			break;
		case 3:
		case 4:
			String t = norm(v);
			if (t == null)
				return ApiServer.fail(1, "时间格式不正确");
			a.put(type == 3 ? "starttime" : "endtime", t);
			break;
		case 5:
			String approver = id(v);
			if (db.user(approver) == null)
				return ApiServer.fail(1, "审批人不存在");
			List<String> history = ids(a, "approvaluserids");
			history.remove(str(a, "approvaluserid"));
			if (!history.contains(approver))
				history.add(approver);
			a.put("approvaluserid", approver);
			a.put("result", -1);
			a.put("approveunread", true);
			notice(approver, me, 0, 5, a, "提交了" + applyName(a) + "，请你审批");
			break;
		case 6:
			List<String> cc = ids(a, "ccuserids"), unread = ids(a, "ccunread");
			for (String u : idList(v))
				if (!cc.contains(u) && db.user(u) != null) {
					cc.add(u);
					unread.add(u);
				}
			break;
		case 7:
			ids(a, "ccuserids").remove(id(v));
			ids(a, "ccunread").remove(id(v));
			break;
		case 8:
			setFile(a, null, "", 0);
			break;
		case 9:
			Map<String, String> f = new LinkedHashMap<>();
			for (String part : v.split("&")) {
				int eq = part.indexOf('=');
				if (eq > 0)
					f.put(part.substring(0, eq), ApiServer.dec(part.substring(eq + 1)));
			}
			if (!isUuid(f.get("fileid")))
				return ApiServer.fail(1, "附件不正确");
			int size;
			try {
				size = Integer.parseInt(f.getOrDefault("filesize", "0").trim());
			} catch (NumberFormatException e) {
				size = 0;
			}
			setFile(a, f.get("fileid"), f.getOrDefault("filename", ""), size);
			break;
		default:
			return ApiServer.fail(1, "未知的修改类型");
		}
		return ApiServer.ok("");
	}

	/** updateapprover.ashx: type 0 replaces the current approver, 1 adds the next one; back in approval. */
	private String applyUpdateApprover(Req r) {
		Map<String, Object> a = db.table("apply").get(id(r.p("applyid")));
		if (a == null)
			return ApiServer.fail(1, "申请单不存在，请刷新列表");
		String me = me(r), approver = id(r.p("userid"));
		if (!me.equals(a.get("userid")))
			return ApiServer.fail(1, "只有申请人可以修改审批人");
		int status = num(a.get("status"));
		if (status == 3 || status == 4)
			return ApiServer.fail(1, "申请单已结束，不能修改");
		if (db.user(approver) == null)
			return ApiServer.fail(1, "审批人不存在");
		List<String> history = ids(a, "approvaluserids");
		if (r.i("type", 0) == 0)
			history.remove(str(a, "approvaluserid"));
		if (!history.contains(approver))
			history.add(approver);
		a.put("approvaluserid", approver);
		a.put("status", 1);
		a.put("result", -1);
		a.put("appcreatetime", now());
		a.put("approveunread", true);
		notice(approver, me, 0, 5, a, "提交了" + applyName(a) + "，请你审批");
		return ApiServer.ok("");
	}

	/** updatestatus.ashx: the applicant cancels (3) or finishes (4) the application. */
	private String applyUpdateStatus(Req r) {
		Map<String, Object> a = db.table("apply").get(id(r.p("applyid")));
		if (a == null)
			return ApiServer.fail(1, "申请单不存在，请刷新列表");
		int to = r.i("status", -1), status = num(a.get("status"));
		if (!me(r).equals(a.get("userid")))
			return ApiServer.fail(1, "只有申请人可以执行该操作");
		if (to == 3 && (status == 1 || status == 2) || to == 4 && status == 2) {
			a.put("status", to);
			a.put("approveunread", false);
			return ApiServer.ok("");
		}
		return ApiServer.fail(1, "当前状态下不能执行该操作");
	}

	/**
	 * approve.ashx by the current approver: records the opinion in the discussion. With a next
	 * approver the application stays in approval for that user; otherwise it is approved with the
	 * result and the applicant is told.
	 */
	private String applyApprove(Req r) {
		Map<String, Object> a = db.table("apply").get(id(r.p("applyid")));
		if (a == null)
			return ApiServer.fail(1, "申请单不存在，请刷新列表");
		String me = me(r), content = r.p("content", "").trim();
		int status = num(a.get("status")), result = r.i("result", 1) == 0 ? 0 : 1;
		if (!me.equals(a.get("approvaluserid")) || status != 0 && status != 1)
			return ApiServer.fail(1, "你不是该申请单的当前审批人");
		if (content.isEmpty())
			return ApiServer.fail(1, "审批内容不能为空。");
		String next = r.p("approveuserid") == null ? null : id(r.p("approveuserid"));
		if (next != null && db.user(next) == null)
			return ApiServer.fail(1, "下一审批人不存在");
		String now = now();
		Map<String, Object> d = discuss(a, me, 1, content);
		d.put("dresult", result);
		List<String> cc = ids(a, "ccuserids"), unread = ids(a, "ccunread");
		for (String u : idList(r.p("ccuserids", "")))
			if (!cc.contains(u) && db.user(u) != null) {
				cc.add(u);
				unread.add(u);
			}
		a.put("resultcreatetime", now);
		a.put("approveunread", false);
		String owner = str(a, "userid");
		if (next != null && !next.equals(me)) {
			List<String> history = ids(a, "approvaluserids");
			if (!history.contains(next))
				history.add(next);
			a.put("approvaluserid", next);
			a.put("status", 1);
			a.put("result", -1);
			a.put("approveunread", true);
			notice(next, me, 0, 5, a, "转交了" + link(userName(owner)) + "的" + applyName(a) + "，请你审批");
		} else {
			a.put("status", 2);
			a.put("result", result);
			a.put("resultunread", true);
			notice(owner, me, 0, 5, a, (result == 1 ? "同意了" : "不同意") + "你的" + applyName(a));
		}
		return ApiServer.ok("");
	}

	private String applyDelete(Req r) {
		Map<String, Object> a = db.table("apply").get(id(r.p("applyid")));
		if (a == null)
			return ApiServer.fail(1, "申请单不存在，请刷新列表");
		if (!me(r).equals(a.get("userid")) || num(a.get("status")) != 0)
			return ApiServer.fail(1, "只有待审批的申请单可以由申请人删除");
		db.table("apply").remove(a.get("id"));
		db.table("applydiscuss").values().removeIf(d -> a.get("id").equals(d.get("applyid")));
		return ApiServer.ok("");
	}

	/** The application JSON (E4); the detail form adds the file, cc and approver lists. */
	private Map<String, Object> applyJson(Map<String, Object> a, boolean detail) {
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("pid", str(a, "id"));
		o.put("userid", str(a, "userid"));
		o.put("type", num(a.get("type")));
		o.put("leavetype", num(a.get("leavetype")));
		o.put("description", str(a, "description"));
		o.put("starttime", str(a, "starttime"));
		o.put("endtime", str(a, "endtime"));
		o.put("approvaluserid", str(a, "approvaluserid"));
		o.put("status", num(a.get("status")));
		o.put("result", num(a.get("result")));
		o.put("createtime", str(a, "createtime"));
		o.put("appcreatetime", str(a, "appcreatetime"));
		o.put("resultcreatetime", str(a, "resultcreatetime"));
		o.put("username", userName(str(a, "userid")));
		o.put("userlogo", userLogo(str(a, "userid")));
		if (detail) {
			if (isUuid(str(a, "fileid")))
				o.put("fileid", str(a, "fileid"));
			o.put("filename", str(a, "filename"));
			o.put("filetype", str(a, "filetype"));
			o.put("filesize", num(a.get("filesize")));
			o.put("ccuserids", commaList(ids(a, "ccuserids")));
			o.put("approvaluserids", commaList(ids(a, "approvaluserids")));
		}
		return o;
	}

	/** Attachment fields from "name.ext"; a null id clears them. */
	private static void setFile(Map<String, Object> a, String fileid, String filename, int size) {
		if (!isUuid(fileid)) {
			a.put("fileid", "");
			a.put("filename", "");
			a.put("filetype", "");
			a.put("filesize", 0);
			return;
		}
		int dot = filename.lastIndexOf('.');
		a.put("fileid", id(fileid));
		a.put("filename", dot > 0 ? filename.substring(0, dot) : filename);
		a.put("filetype", dot > 0 ? filename.substring(dot + 1) : "");
		a.put("filesize", size);
	}

	/** The caller has now seen the application: clears the unread marks that are theirs. */
	private static void seen(Map<String, Object> a, String me) {
		if (me.equals(a.get("approvaluserid")))
			a.put("approveunread", false);
		if (me.equals(a.get("userid")))
			a.put("resultunread", false);
		ids(a, "ccunread").remove(me);
	}

	private static String applyName(Map<String, Object> a) {
		switch (num(a.get("type"))) {
		case 1:
			return "加班申请";
		case 2:
			return "出差申请";
		default:
			return "请假申请";
		}
	}

	// ------------------------------------------------------------------ application discussion

	/** discusses.ashx: page 1 is the newest page; each page runs oldest to newest. */
	private String applyDiscusses(Req r) {
		String aid = id(r.p("applyid"));
		if (!db.table("apply").containsKey(aid))
			return ApiServer.fail(1, "申请单不存在，请刷新列表");
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> d : db.table("applydiscuss").values())
			if (aid.equals(d.get("applyid")))
				rows.add(d);
		Collections.reverse(rows);
		rows.sort(by("createtime").reversed());
		List<Map<String, Object>> pageRows = new ArrayList<>(page(rows, r));
		Collections.reverse(pageRows);
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> d : pageRows)
			out.add(discussJson(d));
		return ApiServer.ok(out);
	}

	private String applyAddDiscuss(Req r) {
		Map<String, Object> a = db.table("apply").get(id(r.p("applyid")));
		if (a == null)
			return ApiServer.fail(1, "申请单不存在，请刷新列表");
		String content = r.p("content", "").trim();
		if (content.isEmpty())
			return ApiServer.fail(1, "内容不能为空。");
		Map<String, Object> d = discuss(a, me(r), 0, content);
		Map<String, Object> parent = db.table("applydiscuss").get(id(r.p("parentid")));
		if (parent != null && a.get("id").equals(parent.get("applyid"))) {
			d.put("parentid", parent.get("id"));
			d.put("parentuserid", parent.get("userid"));
		}
		return ApiServer.ok(discussJson(d));
	}

	private String applyDeleteDiscuss(Req r) {
		Map<String, Object> d = db.table("applydiscuss").get(id(r.p("discussid")));
		if (d == null)
			return ApiServer.fail(1, "该评论不存在或已删除");
		if (!me(r).equals(d.get("userid")) || num(d.get("dtype")) != 0)
			return ApiServer.fail(1, "只能删除自己的评论");
		db.table("applydiscuss").remove(d.get("id"));
		return ApiServer.ok("");
	}

	private Map<String, Object> discuss(Map<String, Object> a, String me, int dtype, String content) {
		Map<String, Object> d = new LinkedHashMap<>();
		d.put("id", Store.newId());
		d.put("applyid", a.get("id"));
		d.put("userid", me);
		d.put("parentid", "");
		d.put("parentuserid", "");
		d.put("dtype", dtype);
		d.put("content", content);
		d.put("dresult", -1);
		d.put("createtime", now());
		db.table("applydiscuss").put((String) d.get("id"), d);
		return d;
	}

	private Map<String, Object> discussJson(Map<String, Object> d) {
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("pid", str(d, "id"));
		o.put("applyid", str(d, "applyid"));
		o.put("userid", str(d, "userid"));
		o.put("dtype", num(d.get("dtype")));
		o.put("content", str(d, "content"));
		o.put("dresult", num(d.get("dresult")));
		o.put("createtime", str(d, "createtime"));
		o.put("username", userName(str(d, "userid")));
		o.put("userlogo", userLogo(str(d, "userid")));
		String parent = str(d, "parentid");
		if (isUuid(parent)) {
			Map<String, Object> p = db.table("applydiscuss").get(parent);
			String pu = str(d, "parentuserid");
			o.put("parentid", parent);
			o.put("parentuserid", pu);
			o.put("parentcontent", p == null ? "" : str(p, "content"));
			o.put("parentusername", userName(pu));
			o.put("parentuserlogo", userLogo(pu));
		}
		return o;
	}

	// ------------------------------------------------------------------ notices

	/** user/worknotices.ashx: the caller's notices of one list type, newest first; listing reads them. */
	private String workNotices(Req r) {
		String me = me(r);
		int listtype = r.i("type", 0);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> n : db.table("worknotice").values())
			if (me.equals(n.get("userid")) && num(n.get("listtype")) == listtype)
				rows.add(n);
		Collections.reverse(rows);
		rows.sort(by("time").reversed());
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> n : page(rows, r)) {
			String from = str(n, "sendid");
			Map<String, Object> o = new LinkedHashMap<>();
			o.put("itemid", str(n, "itemid"));
			o.put("sendid", from);
			o.put("type", num(n.get("type")));
			o.put("des", str(n, "des"));
			o.put("status", Boolean.TRUE.equals(n.get("read")) ? 1 : 0);
			o.put("uid", from);
			o.put("un", userName(from));
			o.put("ul", userLogo(from));
			o.put("time", str(n, "time"));
			out.add(o);
		}
		for (Map<String, Object> n : rows)
			n.put("read", true);
		return ApiServer.ok(out);
	}

	/** user/systemnotices.ashx: notices of the caller's enterprise, newest first; listing reads them. */
	private String systemNotices(Req r) {
		String me = me(r);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> n : db.table("systemnotice").values())
			if (str(n, "eid").isEmpty() || sameEnterprise(r, n))
				rows.add(n);
		Collections.reverse(rows);
		rows.sort(by("time").reversed());
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> n : page(rows, r)) {
			Map<String, Object> o = new LinkedHashMap<>();
			o.put("id", str(n, "id"));
			o.put("name", str(n, "name"));
			o.put("time", str(n, "time"));
			o.put("des", str(n, "des"));
			o.put("path", str(n, "path"));
			out.add(o);
		}
		for (Map<String, Object> n : rows)
			if (!ids(n, "readers").contains(me))
				ids(n, "readers").add(me);
		return ApiServer.ok(out);
	}

	/** A work notice for one user about a team (1), project (4) or application (5) record. */
	private void notice(String to, String from, int listtype, int type, Map<String, Object> item, String des) {
		Map<String, Object> u = db.user(to);
		if (u == null || to.equals(from))
			return;
		Map<String, Object> n = new LinkedHashMap<>();
		n.put("id", Store.newId());
		n.put("userid", to);
		n.put("sendid", from);
		n.put("eid", u.get("eid") == null ? "" : String.valueOf(u.get("eid")));
		n.put("listtype", listtype);
		n.put("type", type);
		n.put("itemid", item.get("id"));
		n.put("des", des);
		n.put("time", now());
		n.put("read", false);
		db.table("worknotice").put((String) n.get("id"), n);
	}

	// ------------------------------------------------------------------ search

	/** search.ashx: keyword hits among shares (0), tasks (1), events (4) and documents (-1000). */
	private String search(Req r) {
		String me = me(r), kw = ApiServer.dec(r.p("keywords", "")).trim().toLowerCase(Locale.ROOT);
		if (kw.isEmpty())
			return ApiServer.fail(1, "关键词不能为空");
		Map<String, List<Map<String, Object>>> hits = new LinkedHashMap<>();
		for (String table : new String[] { "share", "task", "event" }) {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Map<String, Object> w : db.table(table).values())
				if (canSee(w, me) && (str(w, "title") + "\n" + str(w, "text") + "\n" + str(w, "addr")).toLowerCase(Locale.ROOT).contains(kw))
					rows.add(w);
			rows.sort(Comparator.comparing((Map<String, Object> w) -> fmt(date(w.get("time")))).reversed());
			hits.put(table, rows);
		}
		List<Map<String, Object>> docs = new ArrayList<>();
		List<Map<String, Object>> pool = attachments(me);
		pool.addAll(library(r));
		for (Map<String, Object> d : pool)
			if (nameKey(d).contains(kw))
				docs.add(d);
		docs.sort(by("time").reversed());
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("shares", hits.get("share").size());
		data.put("tasks", hits.get("task").size());
		data.put("events", hits.get("event").size());
		data.put("documents", docs.size());
		int datatype = r.i("datatype", 0);
		if (datatype == -1000) {
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> d : page(docs, r))
				out.add(documentJson(d, me, 1));
			data.put("doc", out);
		} else if (datatype == 0 || datatype == 1 || datatype == 4) {
			String table = datatype == 0 ? "share" : datatype == 1 ? "task" : "event";
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> w : page(hits.get(table), r))
				out.add(discussItem(w, datatype, me));
			data.put("discuss", out);
		}
		return ApiServer.ok(data);
	}

	/**
	 * As WorkModule decides: the creator, receiver or a mentioned member; members of its project or
	 * team; for public items everyone in the creator's enterprise.
	 */
	private boolean canSee(Map<String, Object> w, String me) {
		if (me.equals(id(str(w, "uid"))) || me.equals(id(str(w, "tuid"))) || idList(str(w, "atuids")).contains(me))
			return true;
		String gid = id(str(w, "gid"));
		Map<String, Object> p = db.table("project").get(gid), t = db.table("team").get(gid);
		if (p != null && inProject(p, me) || t != null && inTeam(t, me))
			return true;
		Map<String, Object> author = db.user(id(str(w, "uid"))), self = db.user(me);
		return Boolean.TRUE.equals(w.get("ispublic")) && author != null && self != null
				&& str(author, "eid").equalsIgnoreCase(str(self, "eid"));
	}

	/** A search hit in the discussion-item shape (E3), as WorkModule's lists write it. */
	private Map<String, Object> discussItem(Map<String, Object> w, int datatype, String me) {
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("pid", id(str(w, "id")));
		o.put("datatype", datatype);
		o.put("title", datatype == 0 ? "" : str(w, "title"));
		o.put("content", str(w, "text"));
		o.put("userid", id(str(w, "uid")));
		o.put("receiveid", datatype == 1 && isUuid(str(w, "tuid")) ? id(str(w, "tuid")) : "");
		o.put("status", num(w.get("status")));
		o.put("ispublic", Boolean.TRUE.equals(w.get("ispublic")));
		o.put("atuserid", str(w, "atuids"));
		String created = fmt(date(w.get("time")));
		o.put("createtime", created);
		o.put("starttime", fmt(date(w.get("start"))));
		o.put("endtime", fmt(date(w.get("end"))));
		Date last = date(w.get("lasttime"));
		o.put("lasttime", last == null ? created : fmt(last));
		Map<String, Object> seen = db.table("browse").get(me + ":" + id(str(w, "id")));
		o.put("lastbrowsetime", seen == null ? "" : fmt(date(seen.get("time"))));
		o.put("repeatid", isUuid(str(w, "repeatid")) ? id(str(w, "repeatid")) : "");
		Map<String, Object> latest = null;
		for (Map<String, Object> x : db.table("reply").values())
			if (id(str(w, "id")).equals(id(str(x, "themeid")))
					&& (latest == null || fmt(date(x.get("time"))).compareTo(fmt(date(latest.get("time")))) >= 0))
				latest = x;
		o.put("replyid", latest == null ? "" : id(str(latest, "id")));
		o.put("replyuserid", latest == null ? "" : id(str(latest, "uid")));
		o.put("replycontent", latest == null ? "" : str(latest, "text"));
		o.put("replyatuserid", latest == null ? "" : str(latest, "atuids"));
		return o;
	}

	// ------------------------------------------------------------------ documents

	/** aggregdocuments.ashx: my documents (or one project's or team's), one row per file name. */
	private String aggregDocuments(Req r) {
		String me = me(r), gid = r.p("teamgroupid") == null ? null : id(r.p("teamgroupid"));
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> d : attachments(me))
			if ((gid == null || gid.equals(d.get("gid"))) && keep(d, r, me))
				rows.add(d);
		return documentList(aggregate(rows), r, me);
	}

	/** user/documents.ashx: my documents, one row per attachment. */
	private String userDocuments(Req r) {
		String me = me(r);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> d : attachments(me))
			if (keep(d, r, me))
				rows.add(d);
		return documentList(rows, r, me);
	}

	/** project/documents.ashx: the attachments of one project or team (teamgroupid). */
	private String groupDocumentList(Req r) {
		String me = me(r), gid = id(r.p("teamgroupid"));
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> d : attachments(me))
			if (gid.equals(d.get("gid")) && keep(d, r, me))
				rows.add(d);
		return documentList(rows, r, me);
	}

	/** space/aggregdocuments.ashx: the enterprise library's files, one row per file name. */
	private String spaceAggregDocuments(Req r) {
		String me = me(r);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> d : library(r))
			if (keep(d, r, me))
				rows.add(d);
		return documentList(aggregate(rows), r, me);
	}

	/** space/documents.ashx: the library entries in one folder (parentfileid; the top level without it). */
	private String spaceDocuments(Req r) {
		String me = me(r), folder = id(r.p("parentfileid", ""));
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> d : library(r))
			if (folder.equals(id(str(d, "parentid"))) && keep(d, r, me))
				rows.add(d);
		return documentList(rows, r, me);
	}

	/**
	 * documents.ashx: every file of the same name as fileid (itself included), newest first, among
	 * the discussion attachments (filelisttype 0, narrowed as the list the user came from:
	 * teamgroupid, datatype 1 = only my uploads, isimportant) or the library (filelisttype 1).
	 */
	private String sameNameDocuments(Req r) {
		String me = me(r), fileid = id(r.p("fileid")), gid = r.p("teamgroupid") == null ? null : id(r.p("teamgroupid"));
		boolean lib = r.i("filelisttype", 0) == 1;
		List<Map<String, Object>> all = lib ? library(r) : attachments(me);
		String key = null;
		for (Map<String, Object> d : all)
			if (fileid.equals(d.get("id")))
				key = nameKey(d);
		if (key == null)
			key = r.p("filename", "").trim().toLowerCase(Locale.ROOT) + ".";
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> d : all) {
			boolean same = key.endsWith(".") ? nameKey(d).startsWith(key) : nameKey(d).equals(key);
			if (!same || !fileid.equals(d.get("id")) && (gid != null && !gid.equals(d.get("gid"))
					|| !lib && r.i("datatype", 0) == 1 && !me.equals(d.get("uid"))
					|| r.i("isimportant", 0) == 1 && !ids(d, "stars").contains(me)))
				continue;
			rows.add(d);
		}
		rows.sort(by("time").reversed());
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> d : rows)
			out.add(documentJson(d, me, 1));
		return ApiServer.ok(out);
	}

	/** renamefile.ashx: the uploader renames a file (name without extension). */
	private String renameFile(Req r) {
		String me = me(r), fileid = id(r.p("fileid")), name = r.p("filename", "").trim();
		if (name.isEmpty())
			return ApiServer.fail(1, "文件名不能为空。");
		Map<String, Object> doc = db.table("document").get(fileid);
		List<Map<String, Object>> carriers = new ArrayList<>();
		for (String table : new String[] { "share", "task", "event", "reply" })
			for (Map<String, Object> w : db.table(table).values())
				if (fileid.equals(id(str(w, "fid"))))
					carriers.add(w);
		if (doc == null && carriers.isEmpty())
			return ApiServer.fail(1, "文件不存在或已删除");
		if (doc != null ? !me.equals(doc.get("uid")) : !me.equals(id(str(carriers.get(0), "uid"))))
			return ApiServer.fail(1, "只有上传者可以重命名该文件");
		String ext = doc != null ? str(doc, "type") : str(carriers.get(0), "ft");
		if (doc != null)
			doc.put("name", name);
		for (Map<String, Object> w : carriers)
			w.put("fn", name);
		Map<String, Object> f = db.table("file").get(fileid);
		if (f != null)
			f.put("name", ext.isEmpty() ? name : name + "." + ext);
		return ApiServer.ok("");
	}

	/**
	 * The discussion attachments the user may see: the file of each share, task and event, and of
	 * each reply (which belongs to its theme), as document records with filetype 0.
	 */
	private List<Map<String, Object>> attachments(String me) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (String table : new String[] { "share", "task", "event" })
			for (Map<String, Object> w : db.table(table).values())
				if (canSee(w, me))
					attachment(out, w, w, table.equals("share") ? 0 : table.equals("task") ? 1 : 4);
		for (Map<String, Object> x : db.table("reply").values()) {
			int datatype = num(x.get("datatype"));
			Map<String, Object> theme = db.table(datatype == 1 ? "task" : datatype == 4 ? "event" : "share").get(id(str(x, "themeid")));
			if (theme != null && canSee(theme, me))
				attachment(out, x, theme, datatype);
		}
		return out;
	}

	private void attachment(List<Map<String, Object>> out, Map<String, Object> carrier, Map<String, Object> theme, int datatype) {
		String fid = id(str(carrier, "fid"));
		if (!isUuid(fid) || isNullId(fid))
			return;
		Map<String, Object> d = new LinkedHashMap<>();
		d.put("id", fid);
		d.put("name", str(carrier, "fn"));
		d.put("type", str(carrier, "ft"));
		d.put("size", str(carrier, "fs"));
		d.put("time", fmt(date(carrier.get("time"))));
		d.put("uid", id(str(carrier, "uid")));
		d.put("ispublic", Boolean.TRUE.equals(theme.get("ispublic")));
		d.put("themeid", id(str(theme, "id")));
		d.put("did", id(str(carrier, "id")));
		d.put("datatype", datatype);
		String gid = id(str(theme, "gid"));
		if (isUuid(gid) && !isNullId(gid)) {
			d.put("gid", gid);
			d.put("gt", num(theme.get("gt")));
		}
		d.put("filetype", 0);
		out.add(d);
	}

	/** The enterprise library entries of the caller's enterprise (filetype 3). */
	private List<Map<String, Object>> library(Req r) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> d : db.table("document").values())
			if (sameEnterprise(r, d)) {
				Map<String, Object> e = new LinkedHashMap<>(d);
				e.put("filetype", 3);
				out.add(e);
			}
		return out;
	}

	/** Filters common to the lists: isonlymyupload, isimportant and keywords (in name.ext). */
	private static boolean keep(Map<String, Object> d, Req r, String me) {
		String kw = r.p("keywords", "").trim().toLowerCase(Locale.ROOT);
		return (r.i("isonlymyupload", 0) != 1 || me.equals(d.get("uid")))
				&& (r.i("isimportant", 0) != 1 || ids(d, "stars").contains(me))
				&& (str(d, "name") + "." + str(d, "type")).toLowerCase(Locale.ROOT).contains(kw);
	}

	/** One row per file name (the newest file), with "count" = files of that name. */
	private static List<Map<String, Object>> aggregate(List<Map<String, Object>> rows) {
		Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (Map<String, Object> d : rows) {
			String key = nameKey(d);
			counts.merge(key, 1, Integer::sum);
			Map<String, Object> top = groups.get(key);
			if (top == null || str(d, "time").compareTo(str(top, "time")) > 0)
				groups.put(key, d);
		}
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map.Entry<String, Map<String, Object>> e : groups.entrySet()) {
			Map<String, Object> d = new LinkedHashMap<>(e.getValue());
			d.put("count", counts.get(e.getKey()));
			out.add(d);
		}
		return out;
	}

	private static String nameKey(Map<String, Object> d) {
		return (str(d, "name") + "." + str(d, "type")).toLowerCase(Locale.ROOT);
	}

	/** Sorts (ordertype 0/1 newest first, 2 oldest first, 3 name Z-A, 4 name A-Z) and pages a document list. */
	private String documentList(List<Map<String, Object>> rows, Req r, String me) {
		switch (r.i("ordertype", 0)) {
		case 2:
			rows.sort(by("time"));
			break;
		case 3:
			rows.sort(Comparator.comparing((Map<String, Object> d) -> nameKey(d)).reversed());
			break;
		case 4:
			rows.sort(Comparator.comparing((Map<String, Object> d) -> nameKey(d)));
			break;
		default:
			rows.sort(by("time").reversed());
		}
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> d : page(rows, r))
			out.add(documentJson(d, me, num(d.get("count")) > 0 ? num(d.get("count")) : 1));
		return ApiServer.ok(out);
	}

	private Map<String, Object> documentJson(Map<String, Object> d, String me, int count) {
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("id", str(d, "id"));
		o.put("name", str(d, "name"));
		o.put("uid", str(d, "uid"));
		o.put("type", str(d, "type"));
		o.put("size", str(d, "size"));
		o.put("time", str(d, "time"));
		o.put("un", userName(str(d, "uid")));
		o.put("isimportant", ids(d, "stars").contains(me));
		o.put("ispublic", Boolean.TRUE.equals(d.get("ispublic")));
		for (String k : new String[] { "themeid", "did" })
			if (isUuid(str(d, k)))
				o.put(k, str(d, k));
		o.put("datatype", num(d.get("datatype")));
		String gid = str(d, "gid");
		if (isUuid(gid)) {
			int gt = num(d.get("gt"));
			Map<String, Object> g = db.table(gt == 1 ? "team" : "project").get(gid);
			o.put("gid", gid);
			o.put("gn", g == null ? "" : str(g, "name"));
			o.put("gt", gt);
		}
		o.put("filetype", num(d.get("filetype")));
		o.put("count", count);
		return o;
	}

	// ------------------------------------------------------------------ helpers

	/** WorkModule records (share, task, event) posted in that project or team. */
	private List<Map<String, Object>> groupItems(String table, String gid) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> w : db.table(table).values())
			if (gid.equals(id(str(w, "gid"))))
				out.add(w);
		return out;
	}

	private static String me(Req r) {
		return id(String.valueOf(r.user.get("id")));
	}

	private static String eid(Req r) {
		Object e = r.user.get("eid");
		return e == null ? "" : id(String.valueOf(e));
	}

	private static boolean sameEnterprise(Req r, Map<String, Object> rec) {
		return eid(r).equals(str(rec, "eid"));
	}

	/** A USER-ITEM (project/members): the user's public fields as text. */
	private static Map<String, Object> userItem(Map<String, Object> u) {
		Map<String, Object> o = new LinkedHashMap<>();
		for (String k : new String[] { "id", "name", "logo", "email", "department", "position", "cellphone", "phonenum",
				"initials", "phoneisuse", "emailisuse" })
			if (u.get(k) != null)
				o.put(k, String.valueOf(u.get(k)));
		return o;
	}

	private String userName(String id) {
		Map<String, Object> u = db.user(id);
		return u == null ? "" : str(u, "name");
	}

	private String userLogo(String id) {
		Map<String, Object> u = db.user(id);
		return u == null ? "" : str(u, "logo");
	}

	/** The list stored under key (created empty when missing). */
	@SuppressWarnings("unchecked")
	private static List<String> ids(Map<String, Object> rec, String key) {
		Object v = rec.get(key);
		if (!(v instanceof List)) {
			v = new ArrayList<String>();
			rec.put(key, v);
		}
		return (List<String>) v;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Map<String, Object> rec, String key) {
		Object v = rec.get(key);
		if (!(v instanceof Map)) {
			v = new LinkedHashMap<String, Object>();
			rec.put(key, v);
		}
		return (Map<String, Object>) v;
	}

	/** The valid ids of a comma list such as ",id1,id2", lower-cased, without repeats. */
	private static List<String> idList(String s) {
		List<String> out = new ArrayList<>();
		if (s != null)
			for (String part : s.split(","))
				if (isUuid(part.trim()) && !out.contains(id(part)))
					out.add(id(part));
		return out;
	}

	/** ",id1,id2" (empty for no ids), the form the app splits and edits. */
	private static String commaList(List<String> ids) {
		StringBuilder sb = new StringBuilder();
		for (String u : ids)
			sb.append(',').append(u);
		return sb.toString();
	}

	private static String id(String s) {
		return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
	}

	private static boolean isUuid(String s) {
		if (s == null)
			return false;
		try {
			return UUID.fromString(s.trim()).toString().equalsIgnoreCase(s.trim());
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static boolean isNullId(String s) {
		return "00000000-0000-0000-0000-000000000000".equals(s.trim());
	}

	private static String str(Map<String, Object> rec, String key) {
		Object v = rec.get(key);
		return v == null ? "" : String.valueOf(v);
	}

	private static int num(Object v) {
		if (v instanceof Number)
			return ((Number) v).intValue();
		try {
			return v == null ? 0 : Integer.parseInt(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Comparator<Map<String, Object>> by(String key) {
		return Comparator.comparing((Map<String, Object> m) -> str(m, key));
	}

	/** One page: thispage 0 and 1 are both the first page; pagesize defaults to 20. */
	private static <T> List<T> page(List<T> rows, Req r) {
		int size = Math.max(1, r.i("pagesize", 20)), from = (Math.max(1, r.i("thispage", 1)) - 1) * size;
		return from >= rows.size() ? new ArrayList<>() : rows.subList(from, Math.min(rows.size(), from + size));
	}

	private static String link(String text) {
		return "<a>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</a>";
	}

	private static String now() {
		return fmt(new Date());
	}

	private static String fmt(Date d) {
		return d == null ? "" : new SimpleDateFormat(TIME).format(d);
	}

	/** A time sent by the app ("yyyy/MM/dd HH:mm[:ss]" or "yyyy-MM-dd H:mm[:ss]") in the stored form, or null. */
	private static String norm(String s) {
		Date d = date(s);
		return d == null ? null : fmt(d);
	}

	/** A Date from a stored value: Date, epoch milliseconds, or one of the app's text forms. */
	private static Date date(Object v) {
		if (v instanceof Date)
			return (Date) v;
		if (v instanceof Number)
			return new Date(((Number) v).longValue());
		if (v == null || String.valueOf(v).trim().isEmpty())
			return null;
		String s = String.valueOf(v).trim();
		for (String f : new String[] { "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy-MM-dd HH:mm",
				"yyyy/MM/dd", "yyyy-MM-dd" }) {
			SimpleDateFormat sdf = new SimpleDateFormat(f);
			sdf.setLenient(false);
			try {
				java.text.ParsePosition pos = new java.text.ParsePosition(0);
				Date d = sdf.parse(s, pos);
				if (d != null && pos.getIndex() == s.length())
					return d;
			} catch (RuntimeException e) {
				// next form
			}
		}
		return null;
	}
}
