/*
 * Static helpers for the app's screens: text counting and formatting, relative and remaining-time
 * labels, keyboard and network checks, logout cleanup, version checks, file downloads and opening,
 * screen navigation, and rendering of stored message text. The version check runs from
 * initCheckVersion or versionCheck through an asynchronous OauthUtil request whose callback may
 * call showNewVersionDialog, which in turn calls startDownloadAPKFile. Downloads go from
 * checkDownload through a network check to startDownloadFileService, which either opens
 * ShowImageActivity or hands a Downloader to DownloadServiceManager. The three content methods all
 * build their result with getAtUsers and buildContent, and buildContent rewrites text in fixed
 * passes through replaceAll. Shared state is the static isVersionChecked flag plus
 * PublicVariables.ISSHOWVERSION, and every activity start goes through the private startActivity.
 */
package cn.jaldavel.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.friend.TeamGroupDataActivity;
import cn.jaldavel.android.activity.friend.UserInfoActivity;
import cn.jaldavel.android.activity.me.SystemUpdatingActivity;
import cn.jaldavel.android.activity.work.ChatActivity;
import cn.jaldavel.android.activity.work.EventInfoActivity;
import cn.jaldavel.android.activity.work.ShowImageActivity;
import cn.jaldavel.android.activity.work.TaskInfoActivity;
import cn.jaldavel.android.model.Document;
import cn.jaldavel.android.model.Event;
import cn.jaldavel.android.model.Project;
import cn.jaldavel.android.model.Reply;
import cn.jaldavel.android.model.Task;
import cn.jaldavel.android.model.Team;
import cn.jaldavel.android.model.TeamDiscuss;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.service.DownloadAPKFileService;
import cn.jaldavel.android.service.DownloadServiceManager;
import cn.jaldavel.android.service.Downloader;
import cn.jaldavel.android.util.http.HttpConnectionBase;
import cn.jaldavel.android.util.oauth.Consumer;
import cn.jaldavel.android.util.oauth.HttpMethodType;
import cn.jaldavel.android.util.oauth.OAuthCommonUtil;
import cn.jaldavel.android.util.oauth.OauthUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 全局工具：时间显示、字数统计、输入法、网络类型、文件下载与打开、版本检查、界面跳转、内容显示等
 */
public class GlobalUtil {

	/**
	 * 日期时间显示格式
	 */
	public enum EnumDateTimeStyle {
		/** yyyy-MM-dd HH:mm:ss */
		YYYYMMDDHHMMSS("yyyy-MM-dd HH:mm:ss");

		private final String pattern;

		private EnumDateTimeStyle(String pattern) {
			this.pattern = pattern;
		}

		public String getPattern() {
			return pattern;
		}
	}

	/** The APK that "立即下载" fetches; the same address BaseActivity and BaseFragment use. */
	private static final String APK_URL = "https://downloads.example/setup/app_android.apk";

	/** Link colour of the app (the default of ClickableUtil). */
	private static final int COLOR_LINK = -14774017;

	/**
	 * Group 1 is the face name inside the brackets; buildContent looks it up with FaceUtil to get
	 * an image.
	 */
	private static final Pattern PATTERN_FACE = Pattern.compile(CommonSource.FaceRegString);
	private static final Pattern PATTERN_AT = Pattern.compile("@\\[([^\\]]*?):([^\\]]*)\\]");
	private static final Pattern PATTERN_SHORTURL = Pattern.compile(CommonSource.ShortUrlRegString);
	private static final Pattern PATTERN_DOCUMENTSHARE = Pattern
			.compile(CommonSource.UploadEnterpriseDocumentShareRegString);
	/**
	 * buildContent runs these four report patterns in turn. Each needs a group 1 (the tag's
	 * attributes) and a group 2 (the link text).
	 */
	private static final Pattern[] PATTERN_REPORTS = new Pattern[] {
			Pattern.compile(CommonSource.ReportUrlPattern1), Pattern.compile(CommonSource.ReportUrlPattern2),
			Pattern.compile(CommonSource.ReportUrlPattern3), Pattern.compile(CommonSource.ReportUrlPattern4) };
	/**
	 * Captures an href value whether it is quoted or bare, stopping at a quote, whitespace or '>'.
	 */
	private static final Pattern PATTERN_HREF = Pattern.compile("href\\s*=\\s*[\"']?([^\"'\\s>]+)");
	/**
	 * "+8613812345678" and "13812345678" match. "8613812345678" does not, because the country code
	 * needs its '+'.
	 */
	private static final Pattern PATTERN_PHONE = Pattern.compile("^(\\+86)?1[3-9]\\d{9}$");

	/** The automatic version check runs once per process. */
	private static boolean isVersionChecked = false;

	/*---------------------------------- 数值、字符串 ----------------------------------*/

	/**
	 * UUID 为空：null 或全 0
	 */
	public static boolean isUUIDNull(UUID id) {
		// An all-zero UUID is treated the same as null, so callers can test a missing id with one
		// check.
		return id == null || (id.getMostSignificantBits() == 0L && id.getLeastSignificantBits() == 0L);
	}

	/**
	 * 字数统计：汉字等非 ASCII 字符计 2，ASCII 字符计 1（300 字上限即 600）
	 */
	public static int getTextCount(String s) {
		if (s == null) {
			return 0;
		}
		int count = 0;
		// Every UTF-16 unit is counted on its own. "ab中" gives 1+1+2 = 4, 'é' (0xE9) still counts
		// 1, and an emoji stored as a surrogate pair counts 4.
		for (int i = 0; i < s.length(); i++) {
			count += s.charAt(i) > 0xFF ? 2 : 1;
		}
		return count;
	}

	/**
	 * 分享、回复等内容的字数统计，规则同 getTextCount
	 */
	public static int getShareCount(String s) {
		return getTextCount(s);
	}

	/**
	 * 32 位小写十六进制 MD5（UTF-8 编码）；空文本仍为空，由模型的非空检查报告
	 */
	public static String getMD5(String s) {
		// An empty input yields "" rather than the MD5 of empty text.
		if (s == null || s.length() == 0) {
			return "";
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(s.getBytes(CommonSource.EncodeName));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each byte becomes two hex digits, high nibble first. The & 0xF after the shift
				// drops sign extension, so byte -1 gives "ff".
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Both catches wrap the checked exception as an unchecked one, so callers get no
			// checked exception.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 手机号：11 位，1 开头、第二位 3-9，可带 +86
	 */
	public static boolean isPhone(String s) {
		return s != null && PATTERN_PHONE.matcher(s.trim()).matches();
	}

	/**
	 * 文件大小显示，如 512B、1.2KB、3.45MB
	 */
	public static String getFileSizeStr(long size) {
		// "#.##" keeps at most two decimals and drops trailing zeros. 1536 gives "1.5KB", 1024
		// gives "1KB" and 1023 gives "1023B".
		DecimalFormat df = new DecimalFormat("#.##");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024L * 1024) {
			return df.format(size / 1024d) + "KB";
		} else if (size < 1024L * 1024 * 1024) {
			return df.format(size / (1024d * 1024)) + "MB";
		} else {
			return df.format(size / (1024d * 1024 * 1024)) + "GB";
		}
	}

	/**
	 * 文件扩展名对应的图标
	 */
	public static int getFileIcon(String ext) {
		// Case and a leading dot are ignored, so ".PDF" maps to the pdf icon. Null, empty or
		// unlisted extensions fall through to the unknown icon.
		String type = ext == null ? "" : ext.toLowerCase(Locale.ROOT);
		if (type.startsWith(".")) {
			type = type.substring(1);
		}
		if (type.equals("accdb")) {
			return R.drawable.accdb;
		} else if (type.equals("bmp")) {
			return R.drawable.bmp;
		} else if (type.equals("css")) {
			return R.drawable.css;
		} else if (type.equals("doc")) {
			return R.drawable.doc;
		} else if (type.equals("docx")) {
			return R.drawable.docx;
		} else if (type.equals("gif")) {
			return R.drawable.gif;
		} else if (type.equals("htm")) {
			return R.drawable.htm;
		} else if (type.equals("html")) {
			return R.drawable.html;
		} else if (type.equals("ini")) {
			return R.drawable.ini;
		} else if (type.equals("jpeg")) {
			return R.drawable.jpeg;
		} else if (type.equals("jpg")) {
			return R.drawable.jpg;
		} else if (type.equals("mmap")) {
			return R.drawable.mmap;
		} else if (type.equals("mp3")) {
			return R.drawable.mp3;
		} else if (type.equals("pdf")) {
			return R.drawable.pdf;
		} else if (type.equals("png")) {
			return R.drawable.png;
		} else if (type.equals("ppt")) {
			return R.drawable.ppt;
		} else if (type.equals("pptx")) {
			return R.drawable.pptx;
		} else if (type.equals("psd")) {
			return R.drawable.psd;
		} else if (type.equals("rar")) {
			return R.drawable.rar;
		} else if (type.equals("txt")) {
			return R.drawable.txt;
		} else if (type.equals("wp")) {
			return R.drawable.wp;
		} else if (type.equals("xls")) {
			return R.drawable.xls;
		} else if (type.equals("xlsx")) {
			return R.drawable.xlsx;
		} else if (type.equals("zip")) {
			return R.drawable.zip;
		}
		return R.drawable.unknown;
	}

	/*---------------------------------- 尺寸 ----------------------------------*/

	/**
	 * dp 转 px
	 */
	public static int dip2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel for positive values. For
		// example, 10dp at density 2.75 gives 27.5 + 0.5 = 28.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * sp 转 px
	 */
	public static float sp2px(Context context, float sp) {
		return sp * context.getResources().getDisplayMetrics().scaledDensity;
	}

	/*---------------------------------- 时间显示 ----------------------------------*/

	/**
	 * 按格式显示时间；date 为 null 时为空串
	 */
	public static String getTimeShow(EnumDateTimeStyle style, Date date) {
		if (date == null) {
			return "";
		}
		// A new formatter is created on every call, so no formatter instance is shared between
		// calls or threads.
		return new SimpleDateFormat(style.getPattern(), Locale.getDefault()).format(date);
	}

	/**
	 * 列表中的友好时间：刚刚、x分钟前、今天/昨天、日期。isShowTime 为 true 时（回复、通知、文档列表）
	 * 总带时分，如 "今天 09:30"、"03-08 09:30"；为 false 时（讨论列表）较短，如 "09:30"、"昨天"、"03-08"。
	 */
	public static String getTimeShow(Date date, boolean isShowTime) {
		if (date == null) {
			return "";
		}
		Calendar now = Calendar.getInstance();
		// diff is negative for future dates. Those skip both "刚刚" and "x分钟前" and fall through to
		// the day checks below.
		long diff = now.getTimeInMillis() - date.getTime();
		if (diff >= 0 && diff < 60 * 1000L) {
			return "刚刚";
		}
		if (diff >= 0 && diff < 60 * 60 * 1000L) {
			// Whole minutes, rounded down: 90 seconds gives "1分钟前", and 59 min 59 s gives "59分钟前".
			return (diff / (60 * 1000L)) + "分钟前";
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		Calendar yesterday = Calendar.getInstance();
		// Adding -1 day through Calendar handles month and year rollover, so the first day of a
		// year still finds the previous year's last day as yesterday.
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
		if (isSameDay(cal, now)) {
			return isShowTime ? "今天 " + time : time;
		}
		if (isSameDay(cal, yesterday)) {
			return isShowTime ? "昨天 " + time : "昨天";
		}
		String day;
		// The year is shown only when it differs from the current year. A same-year date two days
		// back gives "MM-dd", and a date from another year gives "yyyy-MM-dd".
		if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
			day = new SimpleDateFormat("MM-dd", Locale.getDefault()).format(date);
		} else {
			day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
		}
		return isShowTime ? day + " " + time : day;
	}

	/**
	 * 项目、活动、待办的剩余时间：未开始 "距开始还有N天"，进行中 "距结束还有N小时"，已过结束时间
	 * "已超出N分钟"（ProjectListAdapter 以 "已超出" 开头判断超期）。项目（type 0）按整天计，
	 * 其他按天、小时、分钟中最大的整数单位计。数字着色，超出为红色。end 为 null 时为空。
	 */
	public static SpannableStringBuilder getTimeShow(Date start, Date end, int type) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		if (end == null) {
			return ssb;
		}
		long now = System.currentTimeMillis();
		String prefix;
		long span;
		boolean isOverdue = false;
		// The start is checked first, so a not-yet-started item counts down to its start even
		// though its end is also ahead. A null start skips straight to the end comparison.
		if (start != null && now < start.getTime()) {
			prefix = "距开始还有";
			span = start.getTime() - now;
		} else if (now <= end.getTime()) {
			prefix = "距结束还有";
			span = end.getTime() - now;
		} else {
			prefix = "已超出";
			span = now - end.getTime();
			isOverdue = true;
		}
		long minute = 60 * 1000L;
		long hour = 60 * minute;
		long day = 24 * hour;
		String number;
		String unit;
		if (type == 0) {
			// This is ceiling division with a minimum of 1. A span of 25 hours gives (25h + 24h −
			// 1ms) / 24h = 2 days, and a span of 0 gives 1 day.
			number = String.valueOf(Math.max(1, (span + day - 1) / day));
			unit = "天";
		} else if (span >= day) {
			number = String.valueOf(span / day);
			unit = "天";
		} else if (span >= hour) {
			number = String.valueOf(span / hour);
			unit = "小时";
		} else {
			// Spans under one minute still show as 1 minute, so the number is never 0. A span of
			// 90 minutes takes the hour branch above and gives 1 hour.
			number = String.valueOf(Math.max(1, span / minute));
			unit = "分钟";
		}
		ssb.append(prefix);
		// s marks where the number starts, so only the digits get the colour span and the prefix
		// and unit stay plain.
		int s = ssb.length();
		ssb.append(number);
		ssb.setSpan(new ForegroundColorSpan(isOverdue ? Color.RED : COLOR_LINK), s, ssb.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.append(unit);
		return ssb;
	}

	private static boolean isSameDay(Calendar a, Calendar b) {
		// Both year and day-of-year must match. The last day of one year and the first day of the
		// next are therefore different days.
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/*---------------------------------- 输入法 ----------------------------------*/

	/**
	 * 隐藏当前焦点的软键盘
	 */
	public static void hideInput(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null) {
			// With nothing focused, the decor view still supplies a window token, so the keyboard
			// can be hidden anyway.
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * 隐藏 view 的软键盘
	 */
	public static void hideInput(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * 让 view 获得焦点并弹出软键盘
	 */
	public static void showInput(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && view != null) {
			view.requestFocus();
			// Focus is requested first because showSoftInput acts on the view that has input
			// focus.
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/*---------------------------------- 网络、登录 ----------------------------------*/

	/**
	 * 当前网络类型：-1 无网络，0 (ConnectivityManager.TYPE_MOBILE) 移动网络，1 (TYPE_WIFI) WiFi，
	 * 其他连接为其 ConnectivityManager 类型值
	 */
	public static int getConnectedType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return -1;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that exists but is not connected also counts as no network (-1).
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType();
	}

	/**
	 * 是否已登录：本地保存了访问凭证
	 */
	public static boolean isLogin(Context context) {
		// Both the token and the secret must be non-empty; either one missing means logged out.
		return !TextUtils.isEmpty(CommonSource.getAccessToken()) && !TextUtils.isEmpty(CommonSource.getAccessSecret());
	}

	/**
	 * 退出登录时清除本地数据：凭证、cookie、用户信息文件、分享草稿、本地缓存表，停止下载
	 */
	public static void clear(Context context) {
		// Credentials and the cookie are cleared first, then the cookie, user-info and share-draft
		// files are deleted. Running downloads are stopped before the local tables are emptied.
		CommonSource.clearAccessToken();
		CommonSource.clearAccessSecret();
		HttpConnectionBase.clearCookie();
		FileUtil.deleteFile(CommonSource.COOKIE_FILEPATH);
		FileUtil.deleteFile(CommonSource.USER_INFO_FILE_PATH);
		FileUtil.deleteFile(CommonSource.SHARE_FILE_PATH);

		DownloadServiceManager.getInstance(context).clear();

		new User(context).clear();
		new Project(context).clear();
		new Project(context).clearinfo();
		new Team(context).clear();
		new Team(context).clearinfo();
		// 100 clears every list type.
		new TeamDiscuss(context).clear(100);
		new Task(context).clear();
		new Event(context).clear();
		new Reply(context).clearAll();
	}

	/*---------------------------------- 版本 ----------------------------------*/

	/**
	 * 当前版本号（清单中的 versionName），取不到时为空串
	 */
	public static String getVersionCode(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// This returns versionName, not the integer version code. A null versionName or a
			// lookup failure both yield "".
			return info.versionName == null ? "" : info.versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 自动检查新版本（BaseActivity.onResume 调用）：每次运行只查一次，且不提示"已是最新版本"
	 */
	public static void initCheckVersion(Context context, boolean isSilent) {
		if (isVersionChecked) {
			return;
		}
		// The flag is not set when there is no network, so a later call can still run the check.
		if (getConnectedType(context) == -1) {
			// Checked again on a later resume, once there is a network.
			return;
		}
		// The flag is set before the asynchronous request, so a resume that happens while the
		// request is pending does not start a second check.
		isVersionChecked = true;
		versionCheck(context, isSilent);
	}

	/**
	 * 检查新版本：向 /appapi/version.ashx 发送当前版本（OauthUtil 附加的 versioncode）。
	 * errorcode 10000 提示下载新版本，30000 打开系统升级界面；isSilent 为 false 时（设置中手动检查）
	 * 还提示无网络、已是最新版本或错误信息。
	 */
	public static void versionCheck(final Context context, final boolean isSilent) {
		if (getConnectedType(context) == -1) {
			if (!isSilent) {
				Toast.makeText(context, "暂无网络，请稍后再试", Toast.LENGTH_LONG).show();
			}
			return;
		}
		OauthUtil oauth = new OauthUtil(new Consumer(CommonSource.ConsumerKey, CommonSource.ConsumerSecret));
		oauth.requestPublicAPIAsync(CommonSource.VersionUrl, HttpMethodType.GET, null,
				new OauthUtil.RequestAPICallbackListener() {

					@Override
					public void callBack(Object result) {
						// The response can arrive after the calling screen has begun finishing. In
						// that case nothing is shown, which avoids dialogs or toasts on a
						// finishing Activity.
						if (context instanceof Activity && ((Activity) context).isFinishing()) {
							return;
						}
						Bundle bundle = (Bundle) result;
						byte[] data = bundle == null ? null : bundle.getByteArray("data");
						// A missing bundle and empty data get different error texts:
						// ERROR_RESPONSE_NO for no bundle, ERROR_RESPONSE_NULL otherwise.
						if (bundle == null || data == null || data.length == 0) {
							if (!isSilent) {
								Toast.makeText(context, bundle == null ? CommonSource.ERROR_RESPONSE_NO
										: CommonSource.ERROR_RESPONSE_NULL, Toast.LENGTH_LONG).show();
							}
							return;
						}
						String text;
						try {
							text = new String(data, CommonSource.EncodeName);
						} catch (UnsupportedEncodingException e) {
							text = new String(data);
						}
						// There are two success flags. The bundle's issuccess reports whether the
						// transport succeeded, and the JSON issuccess reports whether the version
						// is current.
						if (!bundle.getBoolean("issuccess")) {
							// Transport failure: data holds the error text.
							if (!isSilent) {
								Toast.makeText(context, text, Toast.LENGTH_LONG).show();
							}
							return;
						}
						boolean issuccess;
						int errorcode;
						String message;
						try {
							JSONObject json = new JSONObject(text);
							issuccess = json.getBoolean("issuccess");
							// A missing errorcode reads as 0, which none of the branches below
							// handles, so it ends in the final toast when not silent. A missing or
							// JSON-null data gives a null message.
							errorcode = json.has("errorcode") ? json.getInt("errorcode") : 0;
							message = json.has("data") && !json.isNull("data") ? json.getString("data") : null;
						} catch (Exception e) {
							if (!isSilent) {
								Toast.makeText(context, CommonSource.ERROR_DATA, Toast.LENGTH_LONG).show();
							}
							return;
						}
						if (issuccess) {
							if (!isSilent) {
								Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_LONG).show();
							}
						} else if (errorcode == 10000) {
							showNewVersionDialog(context, message);
						} else if (errorcode == 30000) {
							Intent intent = new Intent(context, SystemUpdatingActivity.class);
							intent.putExtra("errordata", message);
							// Goes through the private startActivity, so the Activity also starts
							// when context is not an Activity.
							startActivity(context, intent);
						} else if (!isSilent) {
							Toast.makeText(context, message == null ? CommonSource.ERROR_DATA : message,
									Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	/**
	 * The same prompt as BaseActivity.checkErrorCode for errorcode 10000: it cannot be closed with
	 * back, and PublicVariables.ISSHOWVERSION keeps a second one from stacking on it.
	 */
	private static void showNewVersionDialog(final Context context, String message) {
		// While the flag is set, further 10000 responses show no dialog. Only the positive button
		// below clears the flag again.
		if (PublicVariables.ISSHOWVERSION) {
			return;
		}
		new AlertDialog.Builder(context).setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true for the back key consumes it, so the dialog stays open until the
				// button is pressed.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		}).setTitle("提示").setMessage(message == null ? "需要更新新版本~~" : message)
				.setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The flag is cleared before the network check, so a new prompt can appear
						// later whatever this tap leads to.
						PublicVariables.ISSHOWVERSION = false;
						// Mobile data asks once more before downloading, while WiFi downloads at
						// once. With no network only a toast is shown, and other connection types
						// just close the dialog.
						switch (getConnectedType(context)) {
						case -1:
							Toast.makeText(context, "暂无网络，请稍后再试", Toast.LENGTH_LONG).show();
							break;
						case ConnectivityManager.TYPE_MOBILE:
							new AlertDialog.Builder(context).setTitle("提示").setMessage("非Wifi网络下载会耗费手机流量，确定要下载吗？")
									.setPositiveButton("下载", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											startDownloadAPKFile(context, APK_URL, "@Team", "apk");
										}
									}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
							break;
						case ConnectivityManager.TYPE_WIFI:
							startDownloadAPKFile(context, APK_URL, "@Team", "apk");
							break;
						default:
							break;
						}
						dialog.dismiss();
					}
				}).show();
		// The flag is set after show() returns, so it covers the dialog for as long as it is on
		// screen.
		PublicVariables.ISSHOWVERSION = true;
	}

	/**
	 * 注册仅接收本应用广播的接收者：API 33 起不导出，其他应用发出的同名广播送不到。更早的版本
	 * 只有不带标志的注册方式。
	 */
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED exists only from API 33, so older versions must use the overload
		// without flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * 启动安装包下载服务（DownloadAPKFileService 读取 url、fn、ft）
	 */
	public static void startDownloadAPKFile(Context context, String url, String title, String ext) {
		Intent intent = new Intent(context, DownloadAPKFileService.class);
		intent.putExtra("url", url);
		intent.putExtra("fn", title);
		intent.putExtra("ft", ext);
		context.startService(intent);
	}

	/*---------------------------------- 文件 ----------------------------------*/

	/**
	 * 下载文档前检查网络：无网络提示，移动网络先确认，WiFi 直接下载
	 */
	public static void checkDownload(Context context, Document document) {
		// The document's getType supplies filetype, and getFiletype supplies the int datatype that
		// picks the download address.
		checkDownload(context, document.getId(), document.getName(), document.getType(), document.getFiletype());
	}

	/**
	 * 下载附件前检查网络：无网络提示，移动网络先确认，WiFi 直接下载。datatype 见
	 * startDownloadFileService
	 */
	public static void checkDownload(final Context context, final UUID fileid, final String filename,
			final String filetype, final int datatype) {
		// Any connected type other than mobile data, WiFi included, goes to the default branch and
		// downloads without asking.
		switch (getConnectedType(context)) {
		case -1:
			Toast.makeText(context, "无网络连接，请检查手机网络设置", Toast.LENGTH_LONG).show();
			break;
		case ConnectivityManager.TYPE_MOBILE:
			new AlertDialog.Builder(context).setTitle("提示").setMessage("非Wifi网络下载会耗费手机流量，确定要下载吗？")
					.setPositiveButton("下载", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startDownloadFileService(context, fileid, filename, filetype, datatype, false);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
			break;
		default:
			startDownloadFileService(context, fileid, filename, filetype, datatype, false);
			break;
		}
	}

	/**
	 * 下载文件。地址按 datatype 选：10 审批附件 (File_Apply_base)，3 企业资料库文档
	 * (File_Enterprise_base)，其他为讨论附件 (File_TeamDiscuss_base)。isImage 为 true 时打开
	 * ShowImageActivity 查看大图，否则加入下载列表开始下载。
	 */
	public static void startDownloadFileService(Context context, UUID fileid, String filename, String filetype,
			int datatype, boolean isImage) {
		String template;
		if (datatype == 10) {
			template = CommonSource.File_Apply_base;
		} else if (datatype == 3) {
			template = CommonSource.File_Enterprise_base;
		} else {
			template = CommonSource.File_TeamDiscuss_base;
		}
		// The chosen template is filled with fileid first and the URL-encoded file name second, so
		// every template must take its placeholders in that order.
		String url = String.format(template, fileid, OAuthCommonUtil.encoded(filename));

		if (isImage) {
			Intent intent = new Intent(context, ShowImageActivity.class);
			// ShowImageActivity receives the built url along with the id and name. A null filetype
			// is sent as "" so the extra is never null.
			intent.putExtra("fid", fileid);
			intent.putExtra("fn", filename);
			intent.putExtra("ft", filetype == null ? "" : filetype);
			intent.putExtra("url", url);
			startActivity(context, intent);
		} else {
			DownloadServiceManager manager = DownloadServiceManager.getInstance(context);
			// A Downloader is added only for an unknown id, so repeating the request reuses the
			// existing entry. startDownload runs either way.
			if (!manager.contains(fileid)) {
				manager.addDownload(fileid, new Downloader(url, filename, filetype, context, fileid, false));
			}
			manager.startDownload(fileid);
		}
	}

	/**
	 * 打开本地文件的 Intent（ACTION_VIEW，按扩展名取 MIME 类型）
	 */
	public static Intent openFile(String path, Context context) {
		File file = new File(path);
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// Only the part after the last dot counts, in lower case: "a.tar.GZ" gives "gz", and a
		// name without a dot gives "".
		String ext = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// NEW_TASK is always added, so the returned Intent can also be started from a context that
		// is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), getMimeType(ext));
		return intent;
	}

	private static String getMimeType(String ext) {
		if (ext.equals("apk")) {
			return "application/vnd.android.package-archive";
		} else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")
				|| ext.equals("bmp")) {
			return "image/*";
		} else if (ext.equals("mp3") || ext.equals("wav") || ext.equals("amr") || ext.equals("m4a")
				|| ext.equals("ogg") || ext.equals("mid")) {
			return "audio/*";
		} else if (ext.equals("mp4") || ext.equals("3gp") || ext.equals("avi") || ext.equals("rmvb")
				|| ext.equals("mkv")) {
			return "video/*";
		} else if (ext.equals("txt") || ext.equals("ini") || ext.equals("log") || ext.equals("css")) {
			return "text/plain";
		} else if (ext.equals("htm") || ext.equals("html")) {
			return "text/html";
		} else if (ext.equals("pdf")) {
			return "application/pdf";
		} else if (ext.equals("doc")) {
			return "application/msword";
		} else if (ext.equals("docx")) {
			return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		} else if (ext.equals("xls")) {
			return "application/vnd.ms-excel";
		} else if (ext.equals("xlsx")) {
			return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		} else if (ext.equals("ppt")) {
			return "application/vnd.ms-powerpoint";
		} else if (ext.equals("pptx")) {
			return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
		} else if (ext.equals("zip")) {
			return "application/zip";
		} else if (ext.equals("rar")) {
			return "application/x-rar-compressed";
		}
		String type = ext.length() > 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) : null;
		return type == null ? "*/*" : type;
	}

	/*---------------------------------- 界面跳转 ----------------------------------*/

	/**
	 * 打开同事详情（UserInfoActivity 读取 userid）
	 */
	public static void startUserInforActivity(Context context, UUID userid) {
		Intent intent = new Intent(context, UserInfoActivity.class);
		intent.putExtra("userid", userid);
		startActivity(context, intent);
	}

	/**
	 * 打开项目(grouptype 0)或小组(1)空间；名称取自本地缓存，没有时留空
	 */
	public static void startTeamGroupActivity(Context context, UUID groupid, int grouptype) {
		Intent intent = new Intent(context, TeamGroupDataActivity.class);
		intent.putExtra("teamgroupid", groupid);
		intent.putExtra("teamgrouptype", grouptype);
		String name = null;
		// Only a non-null, non-zero id is looked up. Project is used for grouptype 0 and Team for
		// any other value, and a miss leaves the name empty.
		if (!isUUIDNull(groupid)) {
			if (grouptype == 0) {
				Project project = new Project(context).findOne(groupid);
				name = project == null ? null : project.getName();
			} else {
				Team team = new Team(context).findOne(groupid);
				name = team == null ? null : team.getName();
			}
		}
		intent.putExtra("teamgroupname", name == null ? "" : name);
		startActivity(context, intent);
	}

	/**
	 * 打开讨论界面（ChatActivity 读取 teamdiscussid、datatype、isrefresh）。datatype：0 分享，1 任务，
	 * 4 活动。从讨论列表以外进入时没有未读信息可依据，回复总是从服务器加载 (isrefresh 1)；isRepeat
	 * 标明是周期性任务/活动，ChatActivity 对两者的处理相同。
	 */
	public static void startTeamDiscussChatActivity(Context context, UUID pid, int datatype, boolean isRepeat) {
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("teamdiscussid", pid);
		intent.putExtra("datatype", datatype);
		intent.putExtra("isrefresh", 1);
		startActivity(context, intent);
	}

	/**
	 * 打开讨论对应的任务(datatype 1)或活动(4)详情（读取 pid）
	 */
	public static void startTeamDiscussInfoActivity(Context context, UUID pid, int datatype) {
		Intent intent;
		if (datatype == 1) {
			intent = new Intent(context, TaskInfoActivity.class);
		} else if (datatype == 4) {
			intent = new Intent(context, EventInfoActivity.class);
		} else {
			// Any datatype other than 1 or 4 starts nothing.
			return;
		}
		intent.putExtra("pid", pid);
		startActivity(context, intent);
	}

	private static void startActivity(Context context, Intent intent) {
		// Starting an Activity from a non-Activity context, such as a service or the application,
		// needs FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/*---------------------------------- 内容显示 ----------------------------------*/

	/**
	 * 讨论列表摘要用的纯文本：@[姓名:邮箱或手机] 显示为 @姓名（按 atuserids 中的用户取当前姓名），
	 * 短链接显示为地址，去掉资料库分享链接和报告链接的标签，表情保留 [名称]。context 可为 null。
	 */
	public static String getTeamDiscussContent(Context context, String content, String atuserids,
			HashMap<UUID, User> userMap) {
		if (content == null) {
			return null;
		}
		// buildContent gets a null context, so no spans or face images are made. The context
		// passed here is only used for the user-table lookup in getAtUsers.
		return buildContent(null, content, getAtUsers(context, atuserids, userMap)).toString();
	}

	/**
	 * 回复内容：表情显示为图片，@同事着色，链接可点。userMap 为 null 时从本地同事表按 atuids 查找。
	 */
	public static CharSequence getReplyContent(Context context, String text, String atuids,
			HashMap<UUID, User> userMap) {
		if (text == null) {
			return "";
		}
		return buildContent(context, text, getAtUsers(context, atuids, userMap));
	}

	/**
	 * 审批讨论内容：表情显示为图片，链接可点
	 */
	public static CharSequence getApplyDiscuss(Context context, String content) {
		if (content == null) {
			return "";
		}
		return buildContent(context, content, null);
	}

	/**
	 * The users named in a comma list of ids (",id1,id2"): from userMap, or from the local user
	 * table when there is no map and a context is given.
	 */
	private static List<User> getAtUsers(Context context, String atuids, HashMap<UUID, User> userMap) {
		List<User> users = new ArrayList<User>();
		if (TextUtils.isEmpty(atuids)) {
			return users;
		}
		// Splitting ",id1,id2" gives a leading empty entry, which is skipped. Ids that do not
		// parse as UUIDs, and users that are not found, are skipped as well.
		for (String s : atuids.split(",")) {
			s = s.trim();
			if (s.length() == 0) {
				continue;
			}
			UUID id;
			try {
				id = UUID.fromString(s);
			} catch (IllegalArgumentException e) {
				continue;
			}
			User user = null;
			if (userMap != null) {
				user = userMap.get(id);
			} else if (context != null) {
				user = new User(context).findOne(id);
			}
			if (user != null) {
				users.add(user);
			}
		}
		return users;
	}

	/**
	 * Turns stored text into display text. With a context the result carries spans (face images,
	 * coloured mentions, URL links); without one only the text is rewritten.
	 */
	private static SpannableStringBuilder buildContent(final Context context, String text, final List<User> atUsers) {
		// The passes below run in a fixed order. Each later pass scans the text already rewritten
		// by the earlier ones, and face images come last.
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		final boolean withSpans = context != null;

		// "，<a href=…Document.aspx?…>点击查看</a>" after an enterprise document share is dropped.
		replaceAll(ssb, PATTERN_DOCUMENTSHARE, new Replacer() {
			@Override
			public CharSequence replace(Matcher m) {
				return "";
			}
		});

		// "我已填写<a href=…>标题</a>请及时查看": the tags go, the title stays (a link when it has one).
		for (Pattern pattern : PATTERN_REPORTS) {
			replaceAll(ssb, pattern, new Replacer() {
				@Override
				public CharSequence replace(Matcher m) {
					String whole = m.group();
					// The prefix stops one character before group 1, which drops the opening
					// character of the tag. The suffix skips the "</a>" that follows group 2.
					String prefix = whole.substring(0, m.start(1) - m.start() - 1);
					String suffix = whole.substring(m.end(2) - m.start() + "</a>".length());
					SpannableStringBuilder part = new SpannableStringBuilder(prefix);
					int s = part.length();
					part.append(m.group(2));
					Matcher href = PATTERN_HREF.matcher(m.group(1));
					// Without a context, or when the tag has no href, only the link text is kept,
					// with no span.
					if (withSpans && href.find()) {
						part.setSpan(new URLSpan(href.group(1)), s, part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					part.append(suffix);
					return part;
				}
			});
		}

		// Short links "<a href="$$ShortUrlDomain$$/code" …>" show as CommonSource.ShortUrlBase + code.
		replaceAll(ssb, PATTERN_SHORTURL, new Replacer() {
			@Override
			public CharSequence replace(Matcher m) {
				String url = CommonSource.ShortUrlBase + m.group(1);
				SpannableStringBuilder part = new SpannableStringBuilder(url);
				if (withSpans) {
					part.setSpan(new URLSpan(url), 0, part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				return part;
			}
		});

		// "@[姓名:邮箱或手机]" shows as "@姓名", with the user's current name when the contact matches.
		replaceAll(ssb, PATTERN_AT, new Replacer() {
			@Override
			public CharSequence replace(Matcher m) {
				String name = m.group(1);
				String contact = m.group(2);
				if (atUsers != null && contact.length() > 0) {
					for (User user : atUsers) {
						// The email is compared without regard to case and the phone number
						// exactly. The first matching user decides the name, and an empty current
						// name keeps the stored one.
						if (contact.equalsIgnoreCase(user.getEmail()) || contact.equals(user.getPhonenum())) {
							if (!TextUtils.isEmpty(user.getName())) {
								name = user.getName();
							}
							break;
						}
					}
				}
				SpannableStringBuilder part = new SpannableStringBuilder("@" + name);
				if (withSpans) {
					part.setSpan(new ForegroundColorSpan(COLOR_LINK), 0, part.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				return part;
			}
		});

		// "[名称]" of a known face is drawn as its image; the text stays underneath for copying.
		if (withSpans) {
			// Every face image is drawn at 20dp square, whatever the size of its bitmap.
			final int size = dip2px(context, 20);
			replaceAll(ssb, PATTERN_FACE, new Replacer() {
				@Override
				public CharSequence replace(Matcher m) {
					Bitmap bitmap = FaceUtil.getFaceBitmapByName(m.group(1), context);
					if (bitmap == null) {
						// An unknown face name leaves the bracketed text unchanged.
						return m.group();
					}
					Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
					drawable.setBounds(0, 0, size, size);
					SpannableStringBuilder part = new SpannableStringBuilder(m.group());
					part.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), 0, part.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					return part;
				}
			});
		}
		return ssb;
	}

	private interface Replacer {
		CharSequence replace(Matcher m);
	}

	/**
	 * Replaces every match of pattern in ssb, last first so earlier offsets stay valid; spans of
	 * the replacements are kept.
	 */
	private static void replaceAll(SpannableStringBuilder ssb, Pattern pattern, Replacer replacer) {
		// Matching runs on a String copy taken before any change. Text inserted by a replacement
		// is therefore never scanned again in the same pass.
		Matcher m = pattern.matcher(ssb.toString());
		List<int[]> ranges = new ArrayList<int[]>();
		List<CharSequence> replacements = new ArrayList<CharSequence>();
		while (m.find()) {
			ranges.add(new int[] { m.start(), m.end() });
			// Replacements are built in forward match order, so each Replacer still sees the
			// Matcher positioned on its own match.
			replacements.add(replacer.replace(m));
		}
		// Applying the replacements back to front keeps the stored start and end offsets of the
		// earlier matches correct.
		for (int i = ranges.size() - 1; i >= 0; i--) {
			ssb.replace(ranges.get(i)[0], ranges.get(i)[1], replacements.get(i));
		}
	}
}
