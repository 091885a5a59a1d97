// Replacement for the app's API server, for tests and local runs: accounts, sign-in, enterprises,
// colleagues, the message poll, file upload/download and the version check.
package stubserver;

/*
 * Tables this module keeps (all records are Map<String,Object>, kept by "id"):
 *
 * user        id (UUID), username ("" until set), name, logo ("" = none, else a URL), logofileid,
 *             email, emailisuse (0/1), emailtype (0 work mail, 1 personal), phonenum, phoneisuse (0/1),
 *             password (lower-case MD5 hex, "" = none), activated (Boolean), eid (enterprise id or ""),
 *             es (0 member, 1 application pending), status (0 joined, 5 left), department, position,
 *             sex (Boolean), birthday, phone, addr, qq, msn, des, initials, itid (enterprise that
 *             invited the user, from an invite code), createtime, updatetime ("yyyy/MM/dd HH:mm:ss"),
 *             refusedtime (Long, last sign-in refused for lack of activation).
 *             Members of enterprise E: eid == E and es == 0 (status 5 = has left).
 * enterprise  id, name, code (Integer, from 10001), emaildomain, maxfilesize (MB), isuseattendance (0/1),
 *             attendancechecktype, creatorid, time, updatetime.
 * token       id (the token text), secret, kind ("request" | "access"), userid, verifier, time,
 *             revoked (text, set when the user's password is reset: calls with it answer errorcode 40000).
 * smscode     id (= phonenum), phonenum, type (0 sign-up, 1 password, 2 bind phone), code (6 digits), time (Long ms).
 *             Each code is also printed to stdout, as no SMS is sent.
 * signature   id (the signature handed to the client), phonenum or email, type, time (Long ms).
 * activation  id (the code in the printed activation link), userid, email, time (Long ms).
 * invite      id, eid, inviterid, email or phonenum, code (6 digits, printed), time, status (0 open, 1 used).
 * attention   id, userid (follower), friendid (followed), time, seen (Boolean: reported by the poll).
 * emailsetting id (= userid + "/" + enterpriseid), userid, enterpriseid, messagetype, messagedate, todotype, tododate.
 * file        id, name, type (MIME), size (Integer bytes), bytes (byte[]), uid (uploader), action, temp (Boolean), time.
 *             Served at GET /files/{id} and /AjaxDo.aspx?...&i={id}, with Range support.
 * version     id, version ("2.7.0"), force (Boolean), des, fileid (the APK in table file).
 * setting     "maintenance" -> data (text): while present every JSON call answers errorcode 30000.
 * remindshown id (= projectid + ":" + userid), time: the project reminder time the poll has handed out.
 *
 * The poll (user/messages.ashx) reads OrgModule's apply, worknotice, systemnotice, project, team and
 * WorkModule's at, reply, remind tables by the unread marks those modules document.
 */

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;

final class AccountModule {
	static final String ZERO = "00000000-0000-0000-0000-000000000000";
	static final Pattern EMAIL = Pattern.compile("^[\\w-]+(\\.[\\w-]+)*@[\\w-]+(\\.[\\w-]+)+$");
	static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
	static final Pattern USERNAME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]{4,16}[a-zA-Z0-9]$");
	/** SMS codes and signatures stay valid this long. */
	static final long CODE_TTL = 30 * 60 * 1000L;
	/** Activation links stay valid this long (the app says 24 hours). */
	static final long LINK_TTL = 24 * 60 * 60 * 1000L;
	/** The version the app reports (OauthUtil.VERSIONCODE). */
	static final String APP_VERSION = "2.6.0";

	static final int WRONG_LOGIN = 10001;		// wrong user name or password
	static final int NOT_ACTIVATED = 20003;		// activation mail sent, link still valid
	static final int LINK_EXPIRED = 20004;		// activation link expired
	static final int MAIL_SENT = 20000;		// (re)sent activation mail

	private static final SecureRandom RND = new SecureRandom();

	private final ApiServer s;
	private final Store db;

	private AccountModule(ApiServer s) {
		this.s = s;
		this.db = s.store;
	}

	static void register(ApiServer s) {
		AccountModule m = new AccountModule(s);
		// sign-in / sign-up (public)
		s.routePublic("v2/signin", m::signin);
		s.routePublic("v2/signup", m::phoneSignup);
		s.routePublic("v2/signupbyemail", m::emailSignup);
		s.routePublic("phonecode.ashx", m::phoneCode);
		s.routePublic("validatephonecode.ashx", m::validatePhoneCode);
		s.routePublic("resetpassword.ashx", m::resetPassword);
		s.routePublic("findpassword.ashx", m::findPassword);
		s.routePublic("resendemail.ashx", m::resendEmail);
		s.routePublic("appapi/activate.ashx", m::activate);
		s.routePublic("appapi/version.ashx", m::version);
		s.routePublic("space/detailbyid.ashx", m::enterpriseByCode);
		// classic OAuth steps
		s.routePublic("getrequesttoken.ashx", m::requestToken);
		s.routePublic("appsignin.ashx", m::appSignin);
		s.routePublic("getaccesstoken.ashx", m::accessToken);
		s.routePublic("signup.ashx", m::legacySignup);
		// signed
		s.route("appsignout.ashx", m::signout);
		s.route("user/info.ashx", m::info);
		s.route("user/update.ashx", m::update);
		s.route("user/updatepassword.ashx", m::updatePassword);
		s.route("user/updateusername.ashx", m::updateUsername);
		s.route("user/activate_email.ashx", m::activateEmail);
		s.route("user/activate_phone.ashx", m::activatePhone);
		s.route("user/uploadlogo.ashx", m::uploadLogo);
		s.route("user/loademailsetting.ashx", m::loadEmailSetting);
		s.route("user/emailsetting.ashx", m::emailSetting);
		s.route("user/joinenterprise.ashx", m::joinEnterprise);
		s.route("user/cancel.ashx", m::cancelEnterprise);
		s.route("user/messages.ashx", m::messages);
		s.route("space/detail.ashx", m::enterpriseDetail);
		s.route("space/enterprises.ashx", m::enterprises);
		s.route("friendships/friends.ashx", m::friends);
		s.route("friendships/create.ashx", r -> m.attention(r, true));
		s.route("friendships/destroy.ashx", r -> m.attention(r, false));
		s.route("friendships/invite.ashx", m::inviteEmail);
		s.route("friendships/invitephone.ashx", m::invitePhone);
		s.route("upload.ashx", m::upload);
		s.route("delete.ashx", m::deleteFile);
		// stored bytes
		s.routeFile("ajaxdo.aspx", r -> m.db.table("file").get(r.p("i", "").toLowerCase(Locale.ROOT)));
		s.routeFile("thumbnail.aspx", m::logoFile);
		s.routeFile("setup/app_android.apk", r -> m.apkFile());
		s.routeFile("setup/collab_android.apk", r -> m.apkFile());
		s.gate = m::gate;
	}

	// ---------------------------------------------------------------- helpers

	static String now() {
		return time(new Date());
	}

	static String time(Date d) {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(d);
	}

	static String md5(String text) {
		try {
			byte[] h = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : h)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < n; k++)
			sb.append(RND.nextInt(10));
		return sb.toString();
	}

	private static String str(Map<String, Object> m, String k) {
		Object v = m == null ? null : m.get(k);
		return v == null ? "" : String.valueOf(v);
	}

	private static int num(Map<String, Object> m, String k) {
		Object v = m == null ? null : m.get(k);
		if (v instanceof Number)
			return ((Number) v).intValue();
		try {
			return Integer.parseInt(String.valueOf(v).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static boolean bool(Map<String, Object> m, String k) {
		Object v = m == null ? null : m.get(k);
		return v instanceof Boolean ? (Boolean) v : "true".equalsIgnoreCase(String.valueOf(v)) || "1".equals(String.valueOf(v));
	}

	private static long ms(Map<String, Object> m, String k) {
		Object v = m == null ? null : m.get(k);
		return v instanceof Number ? ((Number) v).longValue() : 0L;
	}

	private static boolean isId(String v) {
		return v != null && !v.isEmpty() && !v.equals(ZERO) && !v.equalsIgnoreCase("null");
	}

	/** A password as the app sends it (MD5 hex) or plain text, as lower-case MD5. */
	private static String hashed(String p) {
		return p.matches("[0-9a-fA-F]{32}") ? p.toLowerCase(Locale.ROOT) : md5(p);
	}

	/** First letter of the name, of a Chinese character's pinyin (pinyin4j), in upper case, or "#". */
	static String initials(String name) {
		if (name != null && !name.isEmpty()) {
			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(name.charAt(0));
			char c = Character.toUpperCase(pinyin != null && pinyin.length > 0 ? pinyin[0].charAt(0) : name.charAt(0));
			if (c >= 'A' && c <= 'Z')
				return String.valueOf(c);
		}
		return "#";
	}

	private static void touch(Map<String, Object> rec) {
		rec.put("updatetime", now());
	}

	/** A new user record with every key other modules and parsers read. */
	Map<String, Object> newUser(String name) {
		Map<String, Object> u = new LinkedHashMap<>();
		u.put("id", Store.newId());
		u.put("username", "");
		u.put("name", name == null ? "" : name);
		u.put("logo", "");
		u.put("logofileid", "");
		u.put("email", "");
		u.put("emailisuse", 0);
		u.put("emailtype", 1);
		u.put("phonenum", "");
		u.put("phoneisuse", 0);
		u.put("password", "");
		u.put("activated", true);
		u.put("eid", "");
		u.put("es", 0);
		u.put("status", 0);
		u.put("department", "");
		u.put("position", "");
		u.put("sex", false);
		u.put("birthday", "");
		u.put("phone", "");
		u.put("addr", "");
		u.put("qq", "");
		u.put("msn", "");
		u.put("des", "");
		u.put("initials", initials(name));
		u.put("itid", "");
		u.put("createtime", now());
		u.put("updatetime", now());
		db.table("user").put((String) u.get("id"), u);
		return u;
	}

	private Map<String, Object> userByLogin(String login) {
		if (login == null || login.trim().isEmpty())
			return null;
		String l = login.trim();
		for (Map<String, Object> u : db.table("user").values()) {
			if (l.equalsIgnoreCase(str(u, "username")) || l.equalsIgnoreCase(str(u, "email"))
					|| (l.equals(str(u, "phonenum")) && num(u, "phoneisuse") == 1))
				return u;
		}
		return null;
	}

	private Map<String, Object> userByPhone(String phone) {
		for (Map<String, Object> u : db.table("user").values())
			if (phone.equals(str(u, "phonenum")) && num(u, "phoneisuse") == 1)
				return u;
		return null;
	}

	private static boolean isEmail(String email) {
		return EMAIL.matcher(email.toLowerCase(Locale.ROOT)).find();
	}

	private Map<String, Object> userByEmail(String email) {
		for (Map<String, Object> u : db.table("user").values())
			if (email.equalsIgnoreCase(str(u, "email")))
				return u;
		return null;
	}

	/** Issues an access token pair for the user; answers the TOKENPAIR text. */
	private String issueToken(Map<String, Object> u) {
		Map<String, Object> t = new LinkedHashMap<>();
		String token = Store.newId();
		t.put("id", token);
		t.put("secret", Store.newId());
		t.put("kind", "access");
		t.put("userid", u.get("id"));
		t.put("time", now());
		db.table("token").put(token, t);
		return "oauth_token=" + token + "&oauth_token_secret=" + t.get("secret");
	}

	/** Only an explicit activated=false marks an account not yet activated. */
	private static boolean activated(Map<String, Object> u) {
		return !Boolean.FALSE.equals(u.get("activated"));
	}

	private static boolean active(Map<String, Object> u) {
		return u != null && num(u, "es") == 0 && num(u, "status") != 5;
	}

	/** Users of the enterprise: members (es 0), those who left (status 5) included. */
	List<Map<String, Object>> colleagues(String eid) {
		List<Map<String, Object>> list = new ArrayList<>();
		if (!isId(eid))
			return list;
		for (Map<String, Object> u : db.table("user").values())
			if (eid.equalsIgnoreCase(str(u, "eid")) && num(u, "es") == 0)
				list.add(u);
		return list;
	}

	private boolean follows(String userid, String friendid) {
		for (Map<String, Object> a : db.table("attention").values())
			if (userid.equals(a.get("userid")) && friendid.equals(a.get("friendid")))
				return true;
		return false;
	}

	/** Prints what a mail would carry, as there is no mail here. */
	private static void mail(String to, String text) {
		System.out.println("mail to " + to + ": " + text);
	}

	private String activationLink(Map<String, Object> u, String email) {
		db.table("activation").values().removeIf(a -> u.get("id").equals(a.get("userid")));
		Map<String, Object> a = new LinkedHashMap<>();
		String code = Store.newId().replace("-", "");
		a.put("id", code);
		a.put("userid", u.get("id"));
		a.put("email", email);
		a.put("time", System.currentTimeMillis());
		db.table("activation").put(code, a);
		String link = s.base() + "/appapi/activate.ashx?code=" + code;
		mail(email, "activation link " + link);
		return link;
	}

	/**
	 * Errorcode 30000 while a maintenance text is set; 40000 for a revoked token; 10000 when a
	 * forced newer version exists.
	 */
	String gate(Req r) {
		Map<String, Object> m = db.table("setting").get("maintenance");
		if (m != null && !str(m, "data").isEmpty())
			return ApiServer.fail(30000, str(m, "data"));
		Map<String, Object> t = db.table("token").get(r.p("oauth_token", ""));
		if (t != null && !str(t, "revoked").isEmpty())
			return ApiServer.fail(40000, str(t, "revoked"));
		String running = r.p("versioncode");
		if (running != null && !r.path.equalsIgnoreCase("appapi/version.ashx")) {
			for (Map<String, Object> v : db.table("version").values())
				if (bool(v, "force") && compareVersion(str(v, "version"), running) > 0)
					return ApiServer.fail(10000, str(v, "des").isEmpty() ? "需要更新新版本~~" : str(v, "des"));
		}
		return null;
	}

	static int compareVersion(String a, String b) {
		String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
		for (int k = 0; k < Math.max(x.length, y.length); k++) {
			int p = k < x.length ? parse(x[k]) : 0, q = k < y.length ? parse(y[k]) : 0;
			if (p != q)
				return Integer.compare(p, q);
		}
		return 0;
	}

	private static int parse(String v) {
		try {
			return Integer.parseInt(v.replaceAll("\\D", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---------------------------------------------------------------- sign-in / sign-up

	/** The refusal for an account that has not been activated, or null when it is active. */
	private String notActivated(Map<String, Object> u) {
		if (activated(u))
			return null;
		u.put("refusedtime", System.currentTimeMillis());
		Map<String, Object> link = null;
		for (Map<String, Object> a : db.table("activation").values())
			if (u.get("id").equals(a.get("userid")))
				link = a;
		if (link == null || System.currentTimeMillis() - ms(link, "time") > LINK_TTL)
			return ApiServer.fail(LINK_EXPIRED, "您的帐号尚未激活，激活链接已过期。");
		return ApiServer.fail(NOT_ACTIVATED, "您的账号尚未激活，激活链接已发送到您的邮箱。");
	}

	String signin(Req r) {
		String login = r.p("username", "").trim();
		String pw = r.p("password", "");
		if (login.isEmpty())
			return ApiServer.fail(1001, "用户名不能为空。");
		if (pw.isEmpty())
			return ApiServer.fail(1001, "密码不能为空。");
		Map<String, Object> u = userByLogin(login);
		if (u == null)
			return ApiServer.fail(WRONG_LOGIN, "用户名或密码错误。");
		boolean pwOk = !str(u, "password").isEmpty() && str(u, "password").equalsIgnoreCase(hashed(pw));
		if (!activated(u) && (pwOk || str(u, "password").isEmpty()))
			return notActivated(u);
		if (!pwOk)
			return ApiServer.fail(WRONG_LOGIN, "用户名或密码错误。");
		return ApiServer.ok(issueToken(u));
	}

	String phoneCode(Req r) {
		String phone = r.p("phonenum", "").trim();
		int type = r.i("type", 0);
		if (!PHONE.matcher(phone).matches())
			return ApiServer.fail(1001, "手机号格式不正确。");
		Map<String, Object> owner = userByPhone(phone);
		if (type == 0 && owner != null)
			return ApiServer.fail(1002, "该手机号已注册。");
		if (type == 1 && owner == null)
			return ApiServer.fail(1002, "该手机号未注册。");
		if (type == 2 && owner != null)
			return ApiServer.fail(1002, "该手机号已被使用。");
		Map<String, Object> c = new LinkedHashMap<>();
		c.put("id", phone);
		c.put("phonenum", phone);
		c.put("type", type);
		c.put("code", digits(6));
		c.put("time", System.currentTimeMillis());
		db.table("smscode").put(phone, c);
		System.out.println("SMS to " + phone + ": code " + c.get("code"));
		return ApiServer.ok("验证码发送成功，请稍候查询短信。");
	}

	/** The SMS code record matching phone and the MD5 code, removed once used; or an error text. */
	private Object takeCode(String phone, String md5code, int type) {
		Map<String, Object> c = db.table("smscode").get(phone);
		if (c == null || (type >= 0 && num(c, "type") != type))
			return "请先获取验证码。";
		if (System.currentTimeMillis() - ms(c, "time") > CODE_TTL)
			return "验证码已过期，请重新获取。";
		if (!md5(str(c, "code")).equalsIgnoreCase(md5code.trim()) && !str(c, "code").equals(md5code.trim()))
			return "验证码不正确。";
		db.table("smscode").remove(phone);
		return c;
	}

	String validatePhoneCode(Req r) {
		String phone = r.p("phonenum", "").trim();
		String code = r.p("phonecode", "");
		if (phone.isEmpty() || code.isEmpty())
			return ApiServer.fail(1001, phone.isEmpty() ? "手机号不能为空。" : "验证码不能为空。");
		Object c = takeCode(phone, code, -1);
		if (c instanceof String)
			return ApiServer.fail(1002, (String) c);
		Map<String, Object> sig = new LinkedHashMap<>();
		String id = Store.newId().replace("-", "");
		sig.put("id", id);
		sig.put("phonenum", phone);
		sig.put("type", num(castMap(c), "type"));
		sig.put("time", System.currentTimeMillis());
		db.table("signature").put(id, sig);
		return ApiServer.ok(id);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> castMap(Object o) {
		return (Map<String, Object>) o;
	}

	/** The unexpired signature record for that phone (or email) and type, or null. */
	private Map<String, Object> signature(String sig, String key, String value, int type) {
		Map<String, Object> g = db.table("signature").get(sig == null ? "" : sig);
		if (g == null || num(g, "type") != type || !value.equalsIgnoreCase(str(g, key))
				|| System.currentTimeMillis() - ms(g, "time") > CODE_TTL)
			return null;
		return g;
	}

	String phoneSignup(Req r) {
		String phone = r.p("phonenum", "").trim();
		String name = ApiServer.dec(r.p("name", "")).trim();
		String pw = r.p("password", "");
		if (signature(r.p("signature"), "phonenum", phone, 0) == null)
			return ApiServer.fail(1002, "验证信息无效，请重新获取验证码。");
		if (userByPhone(phone) != null)
			return ApiServer.fail(1002, "该手机号已注册。");
		if (name.length() < 2 || name.length() > 50)
			return ApiServer.fail(1001, "姓名长度为2-50个字。");
		if (pw.isEmpty())
			return ApiServer.fail(1001, "密码不能为空。");
		String itid = "";
		String invitepw = r.p("invitepassword", "");
		if (!invitepw.isEmpty()) {
			Map<String, Object> inv = null;
			for (Map<String, Object> i : db.table("invite").values())
				if (num(i, "status") == 0 && (md5(str(i, "code")).equalsIgnoreCase(invitepw) || str(i, "code").equals(invitepw)))
					inv = i;
			if (inv == null)
				return ApiServer.fail(1002, "邀请码不正确。");
			itid = str(inv, "eid");
		}
		db.table("signature").remove(r.p("signature"));
		Map<String, Object> u = newUser(name);
		u.put("phonenum", phone);
		u.put("phoneisuse", 1);
		u.put("password", hashed(pw));
		u.put("itid", itid);
		return ApiServer.ok(issueToken(u));
	}

	String emailSignup(Req r) {
		String email = r.p("email", "").trim();
		if (email.isEmpty())
			return ApiServer.fail(1001, "邮箱不能为空。");
		if (email.length() > 50)
			return ApiServer.fail(1001, "邮箱长度不能超过50。");
		if (!isEmail(email))
			return ApiServer.fail(1001, "邮箱格式不正确。");
		Map<String, Object> u = userByEmail(email);
		if (u != null && activated(u))
			return ApiServer.fail(1002, "该邮箱已注册。");
		if (u == null) {
			u = newUser("");
			u.put("email", email);
			u.put("activated", false);
		}
		u.put("emailtype", r.i("emailtype", 1) == 0 ? 0 : 1);
		activationLink(u, email);
		return ApiServer.ok("邮件已发送至您的邮箱：" + email);
	}

	/**
	 * The page an activation link opens: code from the link; for a new account also name and
	 * password (MD5, like every password the app sends). Verifies the email and activates.
	 */
	String activate(Req r) {
		Map<String, Object> a = db.table("activation").get(r.p("code", ""));
		if (a == null)
			return ApiServer.fail(1002, "激活链接无效。");
		Map<String, Object> u = db.user(str(a, "userid"));
		if (u == null)
			return ApiServer.fail(1002, "激活链接无效。");
		if (System.currentTimeMillis() - ms(a, "time") > LINK_TTL)
			return ApiServer.fail(LINK_EXPIRED, "激活链接已过期。");
		if (!activated(u)) {
			String name = r.p("name", "").trim();
			String pw = r.p("password", "");
			if (name.length() < 2 || name.length() > 50)
				return ApiServer.fail(1001, "姓名长度为2-50个字。");
			if (pw.isEmpty() && str(u, "password").isEmpty())
				return ApiServer.fail(1001, "密码不能为空。");
			u.put("name", name);
			u.put("initials", initials(name));
			if (!pw.isEmpty())
				u.put("password", hashed(pw));
			u.put("activated", true);
		}
		u.put("email", str(a, "email"));
		u.put("emailisuse", 1);
		touch(u);
		db.table("activation").remove(str(a, "id"));
		return ApiServer.ok("激活成功。");
	}

	/**
	 * Resends the activation mail. The app signs this call with a random token, so the account
	 * is the caller's when the token is known, else the last one refused at sign-in for lack of
	 * activation.
	 */
	String resendEmail(Req r) {
		Map<String, Object> u = null;
		Map<String, Object> t = db.table("token").get(r.p("oauth_token", ""));
		if (t != null)
			u = db.user(str(t, "userid"));
		if (u == null) {
			long latest = 0;
			for (Map<String, Object> x : db.table("user").values())
				if (!activated(x) && ms(x, "refusedtime") > latest) {
					latest = ms(x, "refusedtime");
					u = x;
				}
		}
		if (u == null || activated(u) && num(u, "emailisuse") == 1)
			return ApiServer.fail(1002, "没有需要激活的账号。");
		if (str(u, "email").isEmpty())
			return ApiServer.fail(1002, "账号没有邮箱。");
		activationLink(u, str(u, "email"));
		return ApiServer.ok("重发成功。");
	}

	String findPassword(Req r) {
		String email = r.p("email", "").trim();
		if (!isEmail(email))
			return ApiServer.fail(1001, "邮箱格式不正确。");
		Map<String, Object> u = userByEmail(email);
		if (u == null)
			return ApiServer.fail(1002, "该邮箱未注册。");
		Map<String, Object> sig = new LinkedHashMap<>();
		String id = Store.newId().replace("-", "");
		sig.put("id", id);
		sig.put("email", email);
		sig.put("type", 1);
		sig.put("time", System.currentTimeMillis());
		db.table("signature").put(id, sig);
		mail(email, "password reset: resetpassword.ashx email=" + email + " signature=" + id);
		return ApiServer.ok("重置密码邮件已发送至您的邮箱。");
	}

	/** By phone (signature from validatephonecode) or by email (signature from findpassword's mail). */
	String resetPassword(Req r) {
		String phone = r.p("phonenum", "").trim();
		String email = r.p("email", "").trim();
		String pw = r.p("password", "");
		if (pw.isEmpty())
			return ApiServer.fail(1001, "密码不能为空。");
		Map<String, Object> g;
		Map<String, Object> u;
		if (!phone.isEmpty()) {
			g = signature(r.p("signature"), "phonenum", phone, 1);
			u = userByPhone(phone);
		} else {
			g = signature(r.p("signature"), "email", email, 1);
			u = email.isEmpty() ? null : userByEmail(email);
		}
		if (g == null)
			return ApiServer.fail(1002, "签名无效，请重新获取验证码。");
		if (u == null)
			return ApiServer.fail(1002, "该账号不存在。");
		u.put("password", hashed(pw));
		touch(u);
		for (Map<String, Object> t : db.table("token").values())
			if (u.get("id").equals(t.get("userid")))
				t.put("revoked", "密码已重置，请重新登录。");
		db.table("signature").remove(str(g, "id"));
		return ApiServer.ok("重置密码成功，请使用新密码登录。");
	}

	String signout(Req r) {
		db.table("token").remove(r.p("oauth_token", ""));
		return ApiServer.ok("");
	}

	// classic OAuth: request token -> appsignin (verifier) -> access token

	String requestToken(Req r) {
		Map<String, Object> t = new LinkedHashMap<>();
		String token = Store.newId();
		t.put("id", token);
		t.put("secret", Store.newId());
		t.put("kind", "request");
		t.put("userid", "");
		t.put("verifier", "");
		t.put("time", now());
		db.table("token").put(token, t);
		return "oauth_token=" + token + "&oauth_token_secret=" + t.get("secret");
	}

	String appSignin(Req r) {
		Map<String, Object> t = db.table("token").get(r.p("oauth_token", ""));
		if (t == null || !"request".equals(t.get("kind")))
			return ApiServer.fail(400, "错误的请求");
		Map<String, Object> u = userByLogin(r.p("username", ""));
		String pw = r.p("password", "");
		boolean pwOk = u != null && !pw.isEmpty() && str(u, "password").equalsIgnoreCase(hashed(pw));
		if (u != null && !activated(u) && (pwOk || str(u, "password").isEmpty()))
			return notActivated(u);
		if (!pwOk)
			return ApiServer.fail(WRONG_LOGIN, "用户名或密码错误。");
		String verifier = Store.newId().replace("-", "");
		t.put("userid", u.get("id"));
		t.put("verifier", verifier);
		Map<String, Object> extra = new LinkedHashMap<>();
		extra.put("oauth_verifier", verifier);
		return ApiServer.ok("", extra);
	}

	String accessToken(Req r) {
		Map<String, Object> t = db.table("token").get(r.p("oauth_token", ""));
		if (t == null || !"request".equals(t.get("kind")) || str(t, "verifier").isEmpty()
				|| !str(t, "verifier").equals(r.p("oauth_verifier", "")))
			return "错误的请求";
		db.table("token").remove(str(t, "id"));
		return issueToken(db.user(str(t, "userid")));
	}

	String legacySignup(Req r) {
		String email = r.p("email", "").trim();
		String username = r.p("username", "").trim();
		String name = r.p("name", "").trim();
		String pw = r.p("password", "");
		if (!isEmail(email))
			return ApiServer.fail(1001, "邮箱格式不正确。");
		if (!username.isEmpty() && !USERNAME.matcher(username).find())
			return ApiServer.fail(1001, "用户名不合法。");
		if (name.isEmpty() || pw.isEmpty())
			return ApiServer.fail(1001, name.isEmpty() ? "姓名不能为空。" : "密码不能为空。");
		if (userByEmail(email) != null || (!username.isEmpty() && userByLogin(username) != null))
			return ApiServer.fail(1002, "该账号已注册。");
		Map<String, Object> u = newUser(name);
		u.put("email", email);
		u.put("username", username);
		u.put("password", hashed(pw));
		u.put("activated", false);
		activationLink(u, email);
		return ApiServer.ok("");
	}

	// ---------------------------------------------------------------- profile

	String info(Req r) {
		String id = r.p("userid");
		Map<String, Object> u = isId(id) ? db.user(id.toLowerCase(Locale.ROOT)) : r.user;
		if (u == null)
			u = isId(id) ? db.user(id) : null;
		if (u == null)
			return ApiServer.fail(1002, "用户不存在。");
		Map<String, Object> d = new LinkedHashMap<>();
		for (String k : new String[] { "id", "username", "name", "logo", "email", "department", "position",
				"birthday", "phone", "addr", "msn", "qq", "des", "initials", "phonenum" })
			d.put(k, str(u, k));
		d.put("type", "");
		d.put("cellphone", num(u, "phoneisuse") == 1 ? str(u, "phonenum") : "");
		d.put("sex", bool(u, "sex"));
		Map<String, Object> e = db.table("enterprise").get(str(u, "eid"));
		d.put("eid", e == null ? "" : str(u, "eid"));
		d.put("en", e == null ? "" : str(e, "name"));
		d.put("es", e == null ? 0 : num(u, "es"));
		d.put("phoneisuse", num(u, "phoneisuse"));
		d.put("emailisuse", num(u, "emailisuse"));

		Map<String, Object> extra = new LinkedHashMap<>();
		int attentions = 0, fans = 0;
		for (Map<String, Object> a : db.table("attention").values()) {
			if (u.get("id").equals(a.get("userid")))
				attentions++;
			if (u.get("id").equals(a.get("friendid")))
				fans++;
		}
		Map<String, Object> count = new LinkedHashMap<>();
		count.put("attentions", attentions);
		count.put("beattentions", fans);
		extra.put("count", count);
		// suggested enterprise by email domain, and the enterprise that invited the user
		Map<String, Object> suggest = null, invited = null;
		if (e == null) {
			String email = str(u, "email");
			String domain = email.contains("@") ? email.substring(email.indexOf('@') + 1) : "";
			if (!domain.isEmpty())
				for (Map<String, Object> x : db.table("enterprise").values())
					if (domain.equalsIgnoreCase(str(x, "emaildomain")))
						suggest = x;
		}
		if (e == null || num(u, "es") != 0)
			invited = invitedBy(u);
		extra.put("edpid", suggest == null ? "" : suggest.get("id"));
		extra.put("eden", suggest == null ? "" : suggest.get("name"));
		extra.put("itid", invited == null ? "" : invited.get("id"));
		extra.put("itn", invited == null ? "" : invited.get("name"));
		if (e != null)
			extra.put("ecode", num(e, "code"));
		return ApiServer.ok(d, extra);
	}

	/** The enterprise that invited this user (invite code at sign-up, or an open invite to the phone/email). */
	private Map<String, Object> invitedBy(Map<String, Object> u) {
		Map<String, Object> e = db.table("enterprise").get(str(u, "itid"));
		if (e != null)
			return e;
		for (Map<String, Object> i : db.table("invite").values()) {
			if (num(i, "status") != 0)
				continue;
			boolean mine = (!str(i, "phonenum").isEmpty() && str(i, "phonenum").equals(str(u, "phonenum")) && num(u, "phoneisuse") == 1)
					|| (!str(i, "email").isEmpty() && str(i, "email").equalsIgnoreCase(str(u, "email")));
			if (mine && db.table("enterprise").containsKey(str(i, "eid")))
				return db.table("enterprise").get(str(i, "eid"));
		}
		return null;
	}

	String update(Req r) {
		Map<String, Object> u = r.user;
		String name = r.p("name") == null ? null : ApiServer.dec(r.p("name")).trim();
		if (name != null) {
			if (name.length() < 2 || name.length() > 50)
				return ApiServer.fail(1001, name.length() < 2 ? "姓名长度不能小于2。" : "姓名长度不能超过50。");
			u.put("name", name);
			u.put("initials", initials(name));
		}
		String[][] fields = { { "department", "department", "enc" }, { "position", "position", "enc" },
				{ "birthday", "birthday", "" }, { "phone", "phone", "" }, { "address", "addr", "enc" },
				{ "qq", "qq", "" }, { "description", "des", "enc" } };
		for (String[] f : fields) {
			String v = r.p(f[0]);
			if (v != null)
				u.put(f[1], f[2].isEmpty() ? v : ApiServer.dec(v));
		}
		if (r.p("sex") != null)
			u.put("sex", "1".equals(r.p("sex")));
		touch(u);
		return ApiServer.ok("修改成功。");
	}

	String updatePassword(Req r) {
		Map<String, Object> u = r.user;
		String oldPw = r.p("oldPassword", ""), newPw = r.p("newPassword", "");
		if (oldPw.isEmpty() || newPw.isEmpty())
			return ApiServer.fail(1001, oldPw.isEmpty() ? "旧密码不能为空。" : "新密码不能为空。");
		if (!str(u, "password").equalsIgnoreCase(hashed(oldPw)))
			return ApiServer.fail(1002, "旧密码不正确。");
		u.put("password", hashed(newPw));
		touch(u);
		return ApiServer.ok("修改成功。");
	}

	String updateUsername(Req r) {
		String name = r.p("username", "").trim();
		if (!USERNAME.matcher(name).find())
			return ApiServer.fail(1001, "用户名不合法，只能包含字母、数字下划线，且只能以字母开头，字母或数字结尾，长度为6-18位。");
		for (Map<String, Object> x : db.table("user").values())
			if (x != r.user && name.equalsIgnoreCase(str(x, "username")))
				return ApiServer.fail(1002, "该用户名已被使用。");
		r.user.put("username", name);
		touch(r.user);
		return ApiServer.ok("设置成功。");
	}

	String activateEmail(Req r) {
		String email = r.p("email", "").trim();
		if (!isEmail(email))
			return ApiServer.fail(1001, "邮箱格式不正确。");
		Map<String, Object> other = userByEmail(email);
		if (other != null && other != r.user)
			return ApiServer.fail(1002, "该邮箱已被使用。");
		r.user.put("email", email);
		r.user.put("emailisuse", 0);
		touch(r.user);
		activationLink(r.user, email);
		return ApiServer.ok("发送激活邮件成功，请在24小时内激活邮箱。");
	}

	String activatePhone(Req r) {
		String phone = r.p("phonenum", "").trim();
		if (!PHONE.matcher(phone).matches())
			return ApiServer.fail(1001, "手机号格式不正确。");
		Map<String, Object> owner = userByPhone(phone);
		if (owner != null && owner != r.user)
			return ApiServer.fail(1002, "该手机号已被使用。");
		Object c = takeCode(phone, r.p("phonecode", ""), 2);
		if (c instanceof String)
			return ApiServer.fail(1002, (String) c);
		r.user.put("phonenum", phone);
		r.user.put("phoneisuse", 1);
		touch(r.user);
		return ApiServer.ok("手机号验证成功。");
	}

	String uploadLogo(Req r) {
		byte[] b = r.files.get("files");
		if (b == null || b.length == 0)
			return ApiServer.fail(1001, "没有收到图片。");
		Map<String, Object> f = storeFile(Store.newId(), r.fileNames.getOrDefault("files", "logo.jpg"), b, r, false);
		Map<String, Object> u = r.user;
		String old = str(u, "logofileid");
		if (!old.isEmpty())
			db.table("file").remove(old);
		u.put("logofileid", f.get("id"));
		u.put("logo", s.base() + "/thumbnail.aspx?t=ulogo&id=" + u.get("id"));
		touch(u);
		return ApiServer.ok(u.get("logo"));
	}

	Map<String, Object> logoFile(Req r) {
		Map<String, Object> u = db.user(r.p("id", ""));
		return u == null ? null : db.table("file").get(str(u, "logofileid"));
	}

	String loadEmailSetting(Req r) {
		Map<String, Object> e = db.table("emailsetting").get(r.user.get("id") + "/" + r.p("enterpriseid", ""));
		Map<String, Object> d = new LinkedHashMap<>();
		d.put("messagedate", str(e, "messagedate"));
		d.put("tododate", str(e, "tododate"));
		StringBuilder all = new StringBuilder();
		for (String t : str(e, "messagetype").split(","))
			if (!t.trim().isEmpty())
				all.append(all.length() > 0 ? "#" : "").append("1.").append(t.trim());
		for (String t : str(e, "todotype").split(","))
			if (!t.trim().isEmpty())
				all.append(all.length() > 0 ? "#" : "").append("2.").append(t.trim());
		d.put("allnotice", all.toString());
		return ApiServer.ok(d);
	}

	String emailSetting(Req r) {
		String eid = r.p("enterpriseid", "");
		Pattern list = Pattern.compile("^(\\d+(,\\d+)*)?$");
		String[] keys = { "messagetype", "messagedate", "todotype", "tododate" };
		Map<String, Object> e = new LinkedHashMap<>();
		e.put("id", r.user.get("id") + "/" + eid);
		e.put("userid", r.user.get("id"));
		e.put("enterpriseid", eid);
		for (String k : keys) {
			String v = r.p(k, "").trim();
			if (!list.matcher(v).matches())
				return ApiServer.fail(1001, "参数" + k + "格式不正确。");
			e.put(k, v);
		}
		db.table("emailsetting").put(str(e, "id"), e);
		return ApiServer.ok("保存成功。");
	}

	// ---------------------------------------------------------------- enterprises

	private Map<String, Object> enterpriseMap(Map<String, Object> e) {
		Map<String, Object> d = new LinkedHashMap<>();
		int members = 0, all = 0;
		for (Map<String, Object> u : colleagues(str(e, "id"))) {
			all++;
			if (num(u, "status") != 5)
				members++;
		}
		d.put("pid", e.get("id"));
		d.put("name", str(e, "name"));
		d.put("emaildomain", str(e, "emaildomain"));
		d.put("maxfilesize", String.valueOf(num(e, "maxfilesize")));
		d.put("membercount", String.valueOf(members));
		d.put("allmembercount", String.valueOf(all));
		d.put("isuseattendance", String.valueOf(num(e, "isuseattendance")));
		d.put("attendancechecktype", String.valueOf(num(e, "attendancechecktype")));
		d.put("code", String.valueOf(num(e, "code")));
		return d;
	}

	String enterpriseDetail(Req r) {
		Map<String, Object> e = db.table("enterprise").get(r.p("enterpriseid", "").toLowerCase(Locale.ROOT));
		if (e == null)
			return ApiServer.fail(1002, "企业不存在。");
		return ApiServer.ok(enterpriseMap(e));
	}

	String enterpriseByCode(Req r) {
		int code = r.i("code", 0);
		for (Map<String, Object> e : db.table("enterprise").values())
			if (code > 0 && num(e, "code") == code) {
				Map<String, Object> d = new LinkedHashMap<>();
				d.put("pid", e.get("id"));
				d.put("name", str(e, "name"));
				return ApiServer.ok(d);
			}
		return ApiServer.fail(1002, "未查询到企业。");
	}

	String enterprises(Req r) {
		String kw = r.p("keyword", "").trim().toLowerCase(Locale.ROOT);
		if (kw.isEmpty())
			return ApiServer.fail(1001, "企业名称不能为空。");
		List<Object> list = new ArrayList<>();
		for (Map<String, Object> e : db.table("enterprise").values())
			if (str(e, "name").toLowerCase(Locale.ROOT).contains(kw)) {
				Map<String, Object> d = new LinkedHashMap<>();
				d.put("pid", e.get("id"));
				d.put("name", str(e, "name"));
				list.add(d);
			}
		return ApiServer.ok(list);
	}

	/** A new enterprise created by that user, who becomes its first member. */
	Map<String, Object> createEnterprise(String name, Map<String, Object> creator) {
		int code = 10000;
		for (Map<String, Object> x : db.table("enterprise").values())
			code = Math.max(code, num(x, "code"));
		Map<String, Object> e = new LinkedHashMap<>();
		e.put("id", Store.newId());
		e.put("name", name);
		e.put("code", code + 1);
		String email = str(creator, "email");
		e.put("emaildomain", num(creator, "emailtype") == 0 && email.contains("@") ? email.substring(email.indexOf('@') + 1) : "");
		e.put("maxfilesize", 4);
		e.put("isuseattendance", 1);
		e.put("attendancechecktype", 0);
		e.put("creatorid", creator.get("id"));
		e.put("time", now());
		e.put("updatetime", now());
		db.table("enterprise").put((String) e.get("id"), e);
		return e;
	}

	String joinEnterprise(Req r) {
		Map<String, Object> u = r.user;
		if (isId(str(u, "eid")) && db.table("enterprise").containsKey(str(u, "eid")) && active(u))
			return ApiServer.fail(1002, "您已加入企业。");
		String eid = r.p("enterpriseid", "").trim().toLowerCase(Locale.ROOT);
		String name = ApiServer.dec(r.p("enterprisename", "")).trim();
		Map<String, Object> e;
		int es;
		if (isId(eid)) {
			e = db.table("enterprise").get(eid);
			if (e == null)
				return ApiServer.fail(1002, "企业不存在。");
			Map<String, Object> inv = invitedBy(u);
			es = inv != null && inv.get("id").equals(e.get("id")) ? 0 : 1;
			if (es == 0)
				for (Map<String, Object> i : db.table("invite").values())
					if (eid.equals(i.get("eid")) && (str(i, "phonenum").equals(str(u, "phonenum")) || str(i, "email").equalsIgnoreCase(str(u, "email"))))
						i.put("status", 1);
		} else {
			if (name.isEmpty())
				return ApiServer.fail(1001, "企业名称不能为空。");
			for (Map<String, Object> x : db.table("enterprise").values())
				if (name.equalsIgnoreCase(str(x, "name")))
					return ApiServer.fail(1002, "该企业名称已存在。");
			e = createEnterprise(name, u);
			es = 0;
		}
		u.put("eid", e.get("id"));
		u.put("es", es);
		u.put("status", 0);
		u.put("itid", "");
		touch(u);
		e.put("updatetime", now());
		return ApiServer.ok(es == 0 ? "加入企业成功。" : "申请已提交，请等待企业成员审核通过。");
	}

	String cancelEnterprise(Req r) {
		Map<String, Object> u = r.user;
		String eid = r.p("enterpriseid", "");
		if (!isId(str(u, "eid")) || (isId(eid) && !eid.equalsIgnoreCase(str(u, "eid"))))
			return ApiServer.fail(1002, "没有可取消的申请。");
		if (num(u, "es") == 0)
			return ApiServer.fail(1002, "您已是该企业成员。");
		u.put("eid", "");
		u.put("es", 0);
		touch(u);
		return ApiServer.ok("已取消申请。");
	}

	// ---------------------------------------------------------------- colleagues

	Map<String, Object> userItem(Map<String, Object> u, Map<String, Object> me) {
		Map<String, Object> d = new LinkedHashMap<>();
		d.put("id", u.get("id"));
		d.put("status", num(u, "status"));
		d.put("name", str(u, "name"));
		d.put("isattention", follows(str(me, "id"), str(u, "id")) ? 1 : 0);
		for (String k : new String[] { "logo", "email", "department", "position", "phonenum", "initials" })
			d.put(k, str(u, k));
		d.put("cellphone", num(u, "phoneisuse") == 1 ? str(u, "phonenum") : "");
		d.put("phoneisuse", num(u, "phoneisuse"));
		d.put("emailisuse", num(u, "emailisuse"));
		return d;
	}

	/** datatype 0 all colleagues, 1 those the user follows, 2 the user's followers; initial / keywords filter. */
	String friends(Req r) {
		Map<String, Object> me = r.user;
		String who = isId(r.p("userid")) ? r.p("userid") : str(me, "id");
		int datatype = r.i("datatype", 0);
		String initial = r.p("initial", "").trim();
		String kw = r.p("keywords", "").trim().toLowerCase(Locale.ROOT);
		List<Object> list = new ArrayList<>();
		if (!active(me))
			return ApiServer.ok(list);
		for (Map<String, Object> u : colleagues(str(me, "eid"))) {
			if (datatype == 1 && !follows(who, str(u, "id")))
				continue;
			if (datatype == 2 && !follows(str(u, "id"), who))
				continue;
			if (!initial.isEmpty() && !initial.equalsIgnoreCase(str(u, "initials")))
				continue;
			if (!kw.isEmpty() && !(str(u, "name").toLowerCase(Locale.ROOT).contains(kw)
					|| str(u, "email").toLowerCase(Locale.ROOT).contains(kw) || str(u, "phonenum").contains(kw)))
				continue;
			list.add(userItem(u, me));
		}
		return ApiServer.ok(list);
	}

	String attention(Req r, boolean follow) {
		String fid = r.p("friendsid", "").toLowerCase(Locale.ROOT);
		String me = str(r.user, "id");
		if (db.user(fid) == null)
			return ApiServer.fail(1002, "用户不存在。");
		if (fid.equals(me))
			return ApiServer.fail(1002, "不能关注自己。");
		if (follow) {
			if (!follows(me, fid)) {
				Map<String, Object> a = new LinkedHashMap<>();
				a.put("id", Store.newId());
				a.put("userid", me);
				a.put("friendid", fid);
				a.put("time", now());
				a.put("seen", false);
				db.table("attention").put(str(a, "id"), a);
			}
			return ApiServer.ok("关注成功。");
		}
		db.table("attention").values().removeIf(a -> me.equals(a.get("userid")) && fid.equals(a.get("friendid")));
		return ApiServer.ok("已取消关注。");
	}

	private Map<String, Object> newInvite(Map<String, Object> me, String key, String value) {
		for (Map<String, Object> i : db.table("invite").values())
			if (num(i, "status") == 0 && str(me, "eid").equals(i.get("eid")) && value.equalsIgnoreCase(str(i, key)))
				return i;
		Map<String, Object> i = new LinkedHashMap<>();
		i.put("id", Store.newId());
		i.put("eid", me.get("eid"));
		i.put("inviterid", me.get("id"));
		i.put("email", "");
		i.put("phonenum", "");
		i.put(key, value);
		i.put("code", digits(6));
		i.put("time", now());
		i.put("status", 0);
		db.table("invite").put(str(i, "id"), i);
		return i;
	}

	String inviteEmail(Req r) {
		Map<String, Object> me = r.user;
		if (!active(me) || !isId(str(me, "eid")))
			return ApiServer.fail(10002, "您还未加入企业。");
		Map<String, Object> e = db.table("enterprise").get(str(me, "eid"));
		List<String> problems = new ArrayList<>();
		for (String raw : r.p("friendsemail", "").split(",")) {
			String email = raw.trim();
			if (email.isEmpty())
				continue;
			if (!isEmail(email)) {
				problems.add(email + ":邮箱格式不正确");
				continue;
			}
			Map<String, Object> u = userByEmail(email);
			if (u != null && str(me, "eid").equals(str(u, "eid")) && num(u, "es") == 0) {
				problems.add(email + ":已是同事");
				continue;
			}
			Map<String, Object> i = newInvite(me, "email", email);
			mail(email, str(me, "name") + " 邀请您加入 " + str(e, "name") + "，邀请码 " + i.get("code"));
		}
		return ApiServer.ok(String.join(",", problems));
	}

	String invitePhone(Req r) {
		Map<String, Object> me = r.user;
		if (!active(me) || !isId(str(me, "eid")))
			return ApiServer.fail(10002, "您还未加入企业。");
		Map<String, Object> e = db.table("enterprise").get(str(me, "eid"));
		List<String> out = new ArrayList<>();
		String[] phones = r.p("phones", "").split(",");
		if (phones.length > 20)
			return ApiServer.fail(1001, "一次最多邀请20个手机号。");
		for (String raw : phones) {
			String phone = raw.trim();
			if (phone.startsWith("+86")) // the app's own check (GlobalUtil.isPhone) allows the prefix
				phone = phone.substring(3);
			if (phone.isEmpty())
				continue;
			if (!PHONE.matcher(phone).matches()) {
				out.add(phone + ":手机号格式不正确");
				continue;
			}
			Map<String, Object> u = userByPhone(phone);
			if (u != null) {
				out.add(phone + (str(me, "eid").equals(str(u, "eid")) && num(u, "es") == 0 ? ":已是同事" : ":已注册"));
				continue;
			}
			Map<String, Object> i = newInvite(me, "phonenum", phone);
			System.out.println("SMS to " + phone + ": " + str(me, "name") + " 邀请您加入 " + str(e, "name") + "，邀请码 " + i.get("code"));
			out.add(phone + ":邀请成功");
		}
		return ApiServer.ok(String.join(",", out));
	}

	// ---------------------------------------------------------------- poll

	/**
	 * The message poll. Counters come from the tables the other modules keep (see unread()); fans
	 * are new followers, each reported once.
	 */
	String messages(Req r) {
		Map<String, Object> me = r.user;
		String uid = str(me, "id");
		Map<String, Object> d = new LinkedHashMap<>();
		for (String k : new String[] { "ats", "replies", "works", "teams", "events", "syss", "applynotice",
				"ccapplynotice", "applyresulttime" })
			d.put(k, unread(k, me));
		int fans = 0;
		for (Map<String, Object> a : db.table("attention").values())
			if (uid.equals(a.get("friendid")) && !bool(a, "seen")) {
				fans++;
				a.put("seen", true);
			}
		d.put("fans", fans);
		int news = 0;
		for (Object v : d.values())
			news += (Integer) v;
		Map<String, Object> extra = new LinkedHashMap<>();
		Map<String, Object> remind = new LinkedHashMap<>();
		remind.put("infos", dueReminds(me));
		extra.put("remind", remind);
		extra.put("newscount", news);
		String friendsTime = "";
		for (Map<String, Object> u : colleagues(str(me, "eid")))
			if (str(u, "updatetime").compareTo(friendsTime) > 0)
				friendsTime = str(u, "updatetime");
		extra.put("lastfriendsupdatetime", friendsTime);
		extra.put("lastprojectsupdatetime", latest("project", str(me, "eid")));
		extra.put("lastteamsupdatetime", latest("team", str(me, "eid")));
		return ApiServer.ok(d, extra);
	}

	/**
	 * Unread count of one poll counter for the user, from the other modules' tables (their
	 * unread marks, as OrgModule and WorkModule document them). Listing the items clears them.
	 */
	int unread(String counter, Map<String, Object> me) {
		String uid = str(me, "id"), eid = str(me, "eid");
		int n = 0;
		switch (counter) {
		case "applynotice":
			for (Map<String, Object> a : db.table("apply").values())
				if (uid.equals(str(a, "approvaluserid")) && (num(a, "status") == 0 || num(a, "status") == 1) && bool(a, "approveunread"))
					n++;
			break;
		case "ccapplynotice":
			for (Map<String, Object> a : db.table("apply").values())
				if (list(a, "ccunread").contains(uid))
					n++;
			break;
		case "applyresulttime":
			for (Map<String, Object> a : db.table("apply").values())
				if (uid.equals(str(a, "userid")) && bool(a, "resultunread"))
					n++;
			break;
		case "works":
		case "teams":
		case "events":
			int listtype = counter.equals("works") ? 0 : counter.equals("teams") ? 1 : 2;
			for (Map<String, Object> w : db.table("worknotice").values())
				if (uid.equals(str(w, "userid")) && num(w, "listtype") == listtype && !bool(w, "read"))
					n++;
			break;
		case "ats":
			for (Map<String, Object> a : db.table("at").values())
				if (uid.equals(str(a, "uid")) && !bool(a, "read"))
					n++;
			break;
		case "replies":
			for (Map<String, Object> y : db.table("reply").values())
				if (uid.equals(str(y, "tuid")) && !uid.equals(str(y, "uid")) && num(y, "dtype") == 0 && !bool(y, "read"))
					n++;
			break;
		case "syss":
			for (Map<String, Object> y : db.table("systemnotice").values())
				if ((str(y, "eid").isEmpty() || str(y, "eid").equals(eid)) && !list(y, "readers").contains(uid))
					n++;
			break;
		default:
			break;
		}
		return n;
	}

	private static List<?> list(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v instanceof List ? (List<?>) v : new ArrayList<>();
	}

	/**
	 * Reminders now due for the user, as REMIND objects, each handed out once: WorkModule's
	 * "remind" records (marked shown) and the user's entries in OrgModule's project "reminds"
	 * (the time handed out is kept in table "remindshown", id = projectid + ":" + userid, so a
	 * new time shows again).
	 */
	List<Object> dueReminds(Map<String, Object> me) {
		String uid = str(me, "id");
		long now = System.currentTimeMillis();
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> x : db.table("remind").values()) {
			if (!uid.equals(str(x, "uid")) || bool(x, "shown") || !(x.get("time") instanceof Number) || ms(x, "time") > now)
				continue;
			x.put("shown", true);
			Map<String, Object> d = new LinkedHashMap<>();
			d.put("id", str(x, "infoid"));
			d.put("uid", uid);
			d.put("type", num(x, "type"));
			d.put("gt", str(x, "gid").isEmpty() ? "" : x.get("gt"));
			d.put("gid", str(x, "gid"));
			d.put("gn", str(x, "gn"));
			d.put("title", str(x, "title"));
			d.put("time", time(new Date(ms(x, "time"))));
			out.add(d);
		}
		for (Map<String, Object> p : db.table("project").values()) {
			Object rm = p.get("reminds");
			if (!(rm instanceof Map) || ((Map<?, ?>) rm).get(uid) == null)
				continue;
			String at = String.valueOf(((Map<?, ?>) rm).get(uid));
			Date when = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).parse(at, new java.text.ParsePosition(0));
			String key = p.get("id") + ":" + uid;
			Map<String, Object> shown = db.table("remindshown").get(key);
			if (when == null || when.getTime() > now || (shown != null && at.equals(str(shown, "time"))))
				continue;
			Map<String, Object> mark = new LinkedHashMap<>();
			mark.put("id", key);
			mark.put("time", at);
			db.table("remindshown").put(key, mark);
			Map<String, Object> d = new LinkedHashMap<>();
			d.put("id", str(p, "id"));
			d.put("uid", uid);
			d.put("type", 2);
			d.put("gt", 0);
			d.put("gid", str(p, "id"));
			d.put("gn", str(p, "name"));
			d.put("title", str(p, "name"));
			d.put("time", time(when));
			out.add(d);
		}
		return out;
	}

	/** Latest change time ("utime", else "time") of the records of that table in the enterprise, or "". */
	String latest(String table, String eid) {
		String t = "";
		if (!isId(eid))
			return t;
		for (Map<String, Object> x : db.table(table).values()) {
			String v = str(x, "utime").isEmpty() ? str(x, "time") : str(x, "utime");
			if (eid.equals(str(x, "eid")) && v.compareTo(t) > 0)
				t = v;
		}
		return t;
	}

	// ---------------------------------------------------------------- files

	static String sizeText(long n) {
		if (n < 1024)
			return n + "B";
		if (n < 1024 * 1024)
			return String.format(Locale.US, "%.1fKB", n / 1024.0);
		return String.format(Locale.US, "%.1fMB", n / (1024.0 * 1024));
	}

	static String mime(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		if (n.endsWith(".jpg") || n.endsWith(".jpeg"))
			return "image/jpeg";
		if (n.endsWith(".png"))
			return "image/png";
		if (n.endsWith(".gif"))
			return "image/gif";
		if (n.endsWith(".apk"))
			return "application/vnd.android.package-archive";
		if (n.endsWith(".txt"))
			return "text/plain; charset=utf-8";
		return "application/octet-stream";
	}

	private Map<String, Object> storeFile(String id, String name, byte[] b, Req r, boolean temp) {
		Map<String, Object> f = new LinkedHashMap<>();
		f.put("id", id);
		f.put("name", name);
		f.put("type", mime(name));
		f.put("size", b.length);
		f.put("bytes", b);
		f.put("uid", r.user == null ? "" : r.user.get("id"));
		f.put("action", r.p("action", ""));
		f.put("temp", temp);
		f.put("time", now());
		db.table("file").put(id, f);
		return f;
	}

	/** action dicusstempfile: client fileid, answers the size text; uploadapplytempfile: answers {fileid, filesize}. */
	String upload(Req r) {
		byte[] b = r.files.get("files");
		if (b == null)
			return ApiServer.fail(1001, "没有收到文件。");
		if (b.length == 0)
			return ApiServer.fail(1001, "该文件是空文件。");
		Map<String, Object> e = db.table("enterprise").get(str(r.user, "eid"));
		int max = e == null ? 4 : num(e, "maxfilesize");
		if (b.length > max * 1024L * 1024L)
			return ApiServer.fail(1001, "您所在的企业允许上传的最大文件为" + max + "M。");
		String action = r.p("action", "");
		String name = r.fileNames.getOrDefault("files", "");
		if (name.isEmpty()) {
			String path = ApiServer.dec(r.p("filepath", ""));
			name = path.substring(path.lastIndexOf('/') + 1);
		}
		String id = r.p("fileid", "").trim().toLowerCase(Locale.ROOT);
		if (!isId(id))
			id = Store.newId();
		storeFile(id, name, b, r, true);
		if (action.equalsIgnoreCase("uploadapplytempfile")) {
			Map<String, Object> d = new LinkedHashMap<>();
			d.put("fileid", id);
			d.put("filesize", b.length);
			return ApiServer.ok(d);
		}
		return ApiServer.ok(sizeText(b.length));
	}

	/** Deletes the caller's temporary upload (one not yet attached to an item). */
	String deleteFile(Req r) {
		String id = r.p("fileid", "").toLowerCase(Locale.ROOT);
		Map<String, Object> f = db.table("file").get(id);
		if (f == null)
			return ApiServer.fail(1002, "文件不存在。");
		if (!str(f, "uid").equals(str(r.user, "id")))
			return ApiServer.fail(1002, "没有权限删除该文件。");
		if (Boolean.FALSE.equals(f.get("temp")))
			return ApiServer.fail(1002, "文件已被引用，不能删除。");
		db.table("file").remove(id);
		return ApiServer.ok("删除成功");
	}

	// ---------------------------------------------------------------- version

	private Map<String, Object> newestVersion() {
		Map<String, Object> best = null;
		for (Map<String, Object> v : db.table("version").values())
			if (best == null || compareVersion(str(v, "version"), str(best, "version")) > 0)
				best = v;
		return best;
	}

	/**
	 * Params: versioncode (the running version). Success when it is current; errorcode 10000
	 * with the newest version's des (GlobalUtil.versionCheck offers the download) when a stored
	 * version is newer. Maintenance (30000) comes from gate().
	 */
	String version(Req r) {
		Map<String, Object> v = newestVersion();
		if (v != null && compareVersion(str(v, "version"), r.p("versioncode", APP_VERSION)) > 0)
			return ApiServer.fail(10000, str(v, "des").isEmpty() ? "需要更新新版本~~" : str(v, "des"));
		return ApiServer.ok("当前已是最新版本。");
	}

	Map<String, Object> apkFile() {
		Map<String, Object> v = newestVersion();
		return v == null ? null : db.table("file").get(str(v, "fileid"));
	}
}
