/*
 * Collects the app's shared constants: service endpoint addresses grouped by area (accounts,
 * projects, teams, attendance, events, tasks, users, shares, spaces, friendships), user-facing
 * error texts, regular expressions for parsing message markup, format templates for file addresses
 * and local file paths. It also keeps the access token and access secret in static fields mirrored
 * in files. For each value, the getter reads the file only while the field is null or empty. The
 * setter writes the file and then the field, and the clear method nulls the field and deletes the
 * file.
 */
package cn.jaldavel.android.util;

/**
 * Every member is static. Fields built with StringBuilder or PathUtil are not compile-time
 * constants, so the first read of any of them, or the first call to a method here, runs the class
 * initializer and with it the PathUtil calls for the local file paths. Plain string literals are
 * inlined by the compiler and load nothing.
 */
public class CommonSource {
	public final static int DividerHeight_Basic = 8;
	public final static String EncodeName = "utf-8";
	public final static String AccessTokenUrl = "https://api.collab.example/getaccesstoken.ashx";
	public final static String RequestTokenUrl = "https://api.collab.example/getrequesttoken.ashx";
	public final static String FindPasswordUrl = "https://api.collab.example/findpassword.ashx";
	public final static String ResetPasswordUrl = "https://api.collab.example/resetpassword.ashx";
	public final static String PhoneCodeUrl = "https://api.collab.example/phonecode.ashx";
	public final static String PhoneValidateCodeUrl = "https://api.collab.example/validatephonecode.ashx";
	/**
	 * These three account addresses use a v2 path without the .ashx suffix, so they do not follow
	 * the pattern of the handlers around them.
	 */
	public final static String PhoneSignUpUrl = "https://api.collab.example/v2/signup";
	public final static String SignUpByEmailUrl = "https://api.collab.example/v2/signupbyemail";
	public final static String PhoneSignInUrl = "https://api.collab.example/v2/signin";
	
	
	/**
	 * User-facing Chinese messages for bad data, no cached data loaded, no more data to load, a
	 * request with no result, a request with no response, and a failed callback.
	 */
	public final static String ERROR_DATA = "数据异常";//异常提示
	public final static String ERROR_LOADCACHE = "未加载到缓存数据";
	public final static String ERROR_DATA_NO_MORE = "没有更多数据了";//已加载完毕，提示没有更多数据了
	public final static String ERROR_RESPONSE_NULL = "请求无返回结果";
	public final static String ERROR_RESPONSE_NO = "请求无响应";
	public final static String ERROR_BUNDLE_NULL = "回调失败";
	
	
	public final static String APKUrl = "https://res.collab.example/setup/Collab_Android.apk";//Apk下载地址
	
	public final static String AppLogoUrl = "http://res.collab.example/image/applogo.png";
	
	public final static String APKDownloadUrl = "https://api-https.collab.example/download";
	
	public final static String RegisterUrl = "https://www.collab.example/Sign/new.aspx";
	
	 public static final String domain = ".collab.example";

     public static final String path = "";
	
	 public static final String SHAREDPREFERENCES_NAME = "JaldaVel_Android";
	
	 public final static String SignInUrl = "https://api.collab.example/appsignin.ashx";
	 public final static String SignOutUrl = "https://api.collab.example/appsignout.ashx";
	 public final static String SignupUrl = "https://api.collab.example/signup.ashx";
	 public final static String SearchUrl = "https://api.collab.example/search.ashx";
	
	 
	 /**
	  * Project handlers, each an .ashx under project/. The document importance handler sits one
	  * level deeper under project/document/, a layout the team and user groups below repeat.
	  */
	 public static final String ProjectLeaveUrl = "https://api.collab.example/project/leave.ashx";
	 public final static String ProjectAddUrl = "https://api.collab.example/project/add.ashx";
	 public final static String ProjectInfoUrl = "https://api.collab.example/project/info.ashx";
	 public final static String ProjectUpdateUrl = "https://api.collab.example/project/update.ashx";
	 public final static String ProjectDeleteUrl = "https://api.collab.example/project/delete.ashx";
	 public final static String ProjectInviteUrl = "https://api.collab.example/project/invite.ashx";
	 public final static String ProjectUnFollowUrl = "https://api.collab.example/project/unfollow.ashx";
	 public final static String ProjectFollowUrl = "https://api.collab.example/project/follow.ashx";
	 public final static String ProjectAtUrl = "https://api.collab.example/project/at.ashx";
	 public final static String ProjectImportantUrl = "https://api.collab.example/project/important.ashx";
	 public final static String ProjectStatusUrl = "https://api.collab.example/project/status.ashx";
	 public final static String ProjectTasksUrl = "https://api.collab.example/project/tasks.ashx";
	 public final static String ProjectSharesUrl = "https://api.collab.example/project/shares.ashx";
	 public final static String ProjectEventsUrl = "https://api.collab.example/project/events.ashx";
	 public final static String ProjectMembersUrl = "https://api.collab.example/project/members.ashx";
	 public final static String ProjectProjectsUrl = "https://api.collab.example/project/projects.ashx";
	 public final static String ProjectChangeAdminUrl = "https://api.collab.example/project/admin.ashx";
	 public final static String ProjectDocumentsUrl = "https://api.collab.example/project/documents.ashx";
	 public final static String ProjectDocumentImportantUrl = "https://api.collab.example/project/document/important.ashx";
	 
	 
	 

	 /**
	  * Team handlers under team/, with the same add, info, update and delete set as the project
	  * group plus list handlers for tasks, shares, events and documents.
	  */
	 public final static String TeamAddUrl = "https://api.collab.example/team/add.ashx";
	 public final static String TeamInviteByIDUrl = "https://api.collab.example/team/invitebyid.ashx";
	 public final static String TeamInfoUrl = "https://api.collab.example/team/info.ashx";
	 public final static String TeamUpdateUrl = "https://api.collab.example/team/update.ashx";
	 public final static String TeamDeleteUrl = "https://api.collab.example/team/delete.ashx";
	 public final static String TeamAnnouncementUrl = "https://api.collab.example/team/announcement.ashx";
	 public final static String TeamImportantUrl = "https://api.collab.example/team/important.ashx";
	 public final static String TeamLeaveUrl = "https://api.collab.example/team/leave.ashx";
	 public final static String TeamExitUrl = "https://api.collab.example/team/exit.ashx";
	 public final static String TeamAdminUrl = "https://api.collab.example/team/admin.ashx";

	 public final static String TeamTasksUrl = "https://api.collab.example/team/tasks.ashx";
	 public final static String TeamSharesUrl = "https://api.collab.example/team/shares.ashx";
	 public final static String TeamEventsUrl = "https://api.collab.example/team/events.ashx";
	 public final static String TeamTeamsUrl = "https://api.collab.example/team/teams.ashx";
	 public final static String TeamApplyUrl = "https://api.collab.example/team/apply.ashx";
	 public final static String TeamDocumentsUrl = "https://api.collab.example/team/documents.ashx";

	 /**
	  * Membership handlers, one address per action: agreeing to or refusing a join request,
	  * agreeing to or refusing an invitation, and cancelling an application.
	  */
	 public final static String TeamApplyMembersUrl = "https://api.collab.example/team/applymembers.ashx";
	 public final static String TeamAgreeJoinUrl = "https://api.collab.example/team/agreejoin.ashx";
	 public final static String TeamRefuseJoinUrl = "https://api.collab.example/team/refusejoin.ashx";
	 public final static String TeamAgreeInviteUrl = "https://api.collab.example/team/agreeinvite.ashx";
	 public final static String TeamRefuseInviteUrl = "https://api.collab.example/team/refuseinvite.ashx";
	 public final static String TeamCancelApplyUrl = "https://api.collab.example/team/cancelapply.ashx";
	 public final static String TeamDocumentImportantUrl = "https://api.collab.example/team/document/important.ashx";

	 
	 public final static String ResendEmailFileUrl = "https://api.collab.example/resendemail.ashx";
	 public final static String RenameFileUrl = "https://api.collab.example/renamefile.ashx";
	 public final static String VersionUrl = "https://api.collab.example/appapi/version.ashx";
	 public final static String EmailUrl = "https://api.collab.example/appapi/email.ashx";
	 /**
	  * Attendance handlers. Those about applies sit under attendance/apply/, including the
	  * discussion, status, approval and approver updates.
	  */
	 public final static String AttendanceAddUrl = "https://api.collab.example/attendance/add.ashx";
	 public final static String AttendanceDetailUrl = "https://api.collab.example/attendance/detail.ashx";
	 public final static String AttendanceAddApplyUrl = "https://api.collab.example/attendance/apply/add.ashx";
	 public final static String AttendanceAppliesUrl = "https://api.collab.example/attendance/apply/applies.ashx";
	 public final static String AttendanceApplyDetailUrl = "https://api.collab.example/attendance/apply/detail.ashx";
	 public final static String AttendanceApplyUpdateUrl = "https://api.collab.example/attendance/apply/update.ashx";
	 public final static String AttendanceApplyAddDiscussesUrl = "https://api.collab.example/attendance/apply/adddiscuss.ashx";
	 public final static String AttendanceApplyDeleteDiscussesUrl = "https://api.collab.example/attendance/apply/deletediscuss.ashx";
	 public final static String AttendanceApplyDiscussesUrl = "https://api.collab.example/attendance/apply/discusses.ashx";
	 public final static String AttendanceDeleteApplyUrl = "https://api.collab.example/attendance/apply/delete.ashx";
	 public final static String AttendanceApplyUpdateStatusUrl = "https://api.collab.example/attendance/apply/updatestatus.ashx";
	 public final static String AttendanceApplyApproveUrl = "https://api.collab.example/attendance/apply/approve.ashx";
	 public final static String AttendanceApplyUpdateApproverUrl = "https://api.collab.example/attendance/apply/updateapprover.ashx";
	 /**
	  * Event and task handlers share the add, info, update, delete and add-members set. Tasks also
	  * have status and progress updates, and the progress path is spelled with an underscore.
	  */
	 public final static String EventAddUrl = "https://api.collab.example/event/add.ashx";
	 public final static String EventInfoUrl = "https://api.collab.example/event/info.ashx";
	 public final static String EventUpdateUrl = "https://api.collab.example/event/update.ashx";
	 public final static String EventDeleteUrl = "https://api.collab.example/event/delete.ashx";
	 public final static String EventAddMemberUrl = "https://api.collab.example/event/addmembers.ashx";
	 public final static String RepliesUrl = "https://api.collab.example/replies.ashx";
	 public final static String TaskAddUrl = "https://api.collab.example/task/add.ashx";
	 public final static String TaskInfoUrl = "https://api.collab.example/task/info.ashx";
	 public final static String TaskUpdateUrl = "https://api.collab.example/task/update.ashx";
	 public final static String TaskDeleteUrl = "https://api.collab.example/task/delete.ashx";
	 public final static String TaskAddMembersUrl = "https://api.collab.example/task/addmembers.ashx";
	 public final static String TaskStatusUrl = "https://api.collab.example/task/status.ashx";
	 public final static String TaskUpdateProgressUrl = "https://api.collab.example/task/update_progress.ashx";
	 public final static String AggregDocmentsUrl = "https://api.collab.example/aggregdocuments.ashx";
	 public final static String DocumentsUrl = "https://api.collab.example/documents.ashx";
	 public final static String ReplyUrl = "https://api.collab.example/reply.ashx";
	 public final static String DeleteUrl = "https://api.collab.example/delete.ashx";
	 public final static String UploadUrl = "https://api.collab.example/upload.ashx";
	 /**
	  * Short-link prefix ending in a slash, so a code is appended directly. It is built with
	  * StringBuilder and so is not a compile-time constant: reading it initializes the class,
	  * which also evaluates the PathUtil-based paths further down.
	  */
	 public final static String ShortUrlBase = new StringBuilder("https://t.collab.example/").toString();

	 
	 
	 public final static String UserInfoUrl = "https://api.collab.example/user/info.ashx";
	 public final static String UserAddSuperiorUrl = "https://api.collab.example/user/add_superior.ashx";
	 public final static String UserDeleteSuperiorUrl = "https://api.collab.example/user/delete_superior.ashx";
	 public final static String UserMsgUrl = "https://api.collab.example/user/messages.ashx";
	 public final static String UserTodosUrl = "https://api.collab.example/user/v2/todos.ashx";
	 public final static String UserRepeatTodosUrl = "https://api.collab.example/user/v2/repeats.ashx";
	 public final static String UserRepeatListUrl = "https://api.collab.example/user/repeatlist.ashx";
	 public final static String UserWorkNoticesUrl = "https://api.collab.example/user/worknotices.ashx";
	 public final static String UserSystemNoticesUrl = "https://api.collab.example/user/systemnotices.ashx";
	 public final static String UserDocumnetsUrl = "https://api.collab.example/user/documents.ashx";
	 public final static String UserDocumentImportantUrl = "https://api.collab.example/user/document/important.ashx";
	 public final static String UserTodoImportantUrl = "https://api.collab.example/user/todo/important.ashx";
	 public final static String UserRelationsUrl = "https://api.collab.example/user/relations.ashx";
	 public final static String UserRepeatTaskUrl = "https://api.collab.example/user/repeattask.ashx";
	 public final static String UserRepeatEventUrl = "https://api.collab.example/user/repeatevent.ashx";
	 public final static String UserSharesUrl = "https://api.collab.example/user/shares.ashx";
	 public final static String UserEventsUrl = "https://api.collab.example/user/events.ashx";
	 public final static String UserTasksUrl = "https://api.collab.example/user/tasks.ashx";
	 public final static String UserTeamsUrl = "https://api.collab.example/user/teams.ashx";
	 public final static String UserRepliesUrl = "https://api.collab.example/user/replies.ashx";
	 public final static String UserAtUrl = "https://api.collab.example/user/ats.ashx";
	 public final static String UserProjectsUrl = "https://api.collab.example/user/projects.ashx";
	 public final static String UserRemindDeleteUrl = "https://api.collab.example/user/remind/delete.ashx";
	 public final static String UserRemindUpdateUrl = "https://api.collab.example/user/remind/update.ashx";
	 public final static String UserCancelJoinEnterpriseUrl = "https://api.collab.example/user/cancel.ashx";
	 public final static String UserJoinEnterpriseUrl = "https://api.collab.example/user/joinenterprise.ashx";
	 public final static String UserActivateEmailUrl = "https://api.collab.example/user/activate_email.ashx";
	 public final static String UserActivatePhoneUrl = "https://api.collab.example/user/activate_phone.ashx";
	 public final static String UserUploadLogoUrl = "https://api.collab.example/user/uploadlogo.ashx";
	 public final static String UserUpdateUrl = "https://api.collab.example/user/update.ashx";
	 public final static String UserUpdateUsernameUrl = "https://api.collab.example/user/updateusername.ashx";
	 public final static String UserUpdatePasswordUrl = "https://api.collab.example/user/updatepassword.ashx";
	 public final static String UserEmailSettingUrl = "https://api.collab.example/user/emailsetting.ashx";
	 public final static String UserLoadEmailSettingUrl = "https://api.collab.example/user/loademailsetting.ashx";
	 
	 
	 public final static String ShareAddUrl = "https://api.collab.example/share/add.ashx";
	 public final static String ShareInfoUrl = "https://api.collab.example/share/info.ashx";
	 public final static String ShareDeleteUrl = "https://api.collab.example/share/delete.ashx";
	
	 public final static String SpaceAggregDocumentsUrl = "https://api.collab.example/space/aggregdocuments.ashx";
	 public final static String SpaceDocumentsUrl = "https://api.collab.example/space/documents.ashx";
	 public final static String SpaceEnterpriseNameUrl = "https://api.collab.example/space/enterprisename.ashx";
	 public final static String SpaceEnterprisesUrl = "https://api.collab.example/space/enterprises.ashx";
	 public final static String SpaceEnterpriseDetailUrl = "https://api.collab.example/space/detail.ashx";
	 public final static String SpaceDetailByIDUrl = "https://api.collab.example/space/detailbyid.ashx";
	 public final static String SpaceEmailsUrl = "https://api.collab.example/space/emails.ashx";
	 
	 public final static String FriendshipsAgreeUrl = "https://api.collab.example/friendships/agree.ashx";
	 public final static String FriendshipsCreateUrl = "https://api.collab.example/friendships/create.ashx";
	 public final static String FriendshipsDestroyUrl = "https://api.collab.example/friendships/destroy.ashx";
	 public final static String FriendshipsInviteUrl = "https://api.collab.example/friendships/invite.ashx";
	 public final static String FriendshipsRefuseUrl = "https://api.collab.example/friendships/refuse.ashx";
	 public final static String FriendshipsFriendsUrl = "https://api.collab.example/friendships/friends.ashx";
	 public final static String FriendshipsInvitePhoneUrl = "https://api.collab.example/friendships/invitephone.ashx";
	 
	 
	
	 public final static String QQ_ID="YOUR_QQ_APP_ID";
	 public final static String WEIXIN_ID="YOUR_WEIXIN_APP_ID";
	 
	 /**
	  * Ends with an open id parameter, so the caller appends the id: for id 42 the address ends
	  * with t=ulogo&id=42.
	  */
	 public final static String LogoUrl = "https://res.collab.example/thumbnail.aspx?t=ulogo&id=";
	 
	 /**
	  * Matches bracketed tokens lazily. In "hi [smile] and [wave]", find() gives two matches,
	  * whose group 1 is smile and then wave. A greedy .* would instead take "smile] and [wave" as
	  * one match.
	  */
	 public final static String FaceRegString = "\\[(.*?)\\]";;
	 /**
	  * Matches an anchor whose href and text both start with the literal $$ShortUrlDomain$$ token;
	  * the dollar signs are escaped so they are not read as end anchors. For <a
	  * href="$$ShortUrlDomain$$/ab12" title="Doc" target="_blank">$$ShortUrlDomain$$/ab12</a>,
	  * group 1 is ab12, group 2 is Doc and group 3 is ab12. Attribute order, quoting and spacing
	  * must be exactly as written.
	  */
	 public final static String ShortUrlRegString = "<a href=\"\\$\\$ShortUrlDomain\\$\\$/(.*?)\" title=\"(.*?)\" target=\"_blank\">\\$\\$ShortUrlDomain\\$\\$/(.*?)</a>";;
	 /**
	  * Matches a full-width comma followed by a link with an unquoted href to the web document
	  * page and the fixed link text 点击查看 (click to view). Group 1 takes the t value and group 2
	  * the fileid value, so t=abc&fileid=99 gives abc and 99. The ? is escaped, and \s allows one
	  * whitespace character between a and href.
	  */
	 public final static String UploadEnterpriseDocumentShareRegString = "，<a\\shref=https://www.collab.example/BS_PersonalApp/TeamDiscuss/Document.aspx\\?t=(.*?)&fileid=(.*?) target='_blank'>点击查看</a>";
	 
	 /**
	  * Four notification phrasings (filled in, modified, reviewed, added a reply in), each asking
	  * the reader to check promptly. Group 1 captures everything inside the opening tag and group
	  * 2 the link text. In 我已填写<a href='x'>Weekly</a>请及时查看, group 1 is a href='x' and group 2 is
	  * Weekly.
	  */
	 public final static String ReportUrlPattern1 = "我已填写<(.*?)>(.*?)</a>请及时查看";
	 public final static String ReportUrlPattern2 = "我修改了<(.*?)>(.*?)</a>请及时查看";
	 public final static String ReportUrlPattern3 = "我已批阅你的<(.*?)>(.*?)</a>请及时查看";
	 public final static String ReportUrlPattern4 = "我在<(.*?)>(.*?)</a>中添加了回复请及时查看";

	 
	 public final static String ConsumerKey = "YOUR_CONSUMER_KEY";
	 public final static String ConsumerSecret = "YOUR_CONSUMER_SECRET";
	 public final static String CallbackUrl = "http://www.callback.example";

	 /**
	  * Private prefixes ending in a slash. resBaseUrl is joined to the AjaxDo.aspx templates below
	  * with no extra separator.
	  */
	 private final static String baseUrl = "https://api.collab.example/";
	 private final static String resBaseUrl = "https://res.collab.example/";//资源地址
	 public final static String webUrl = "https://www.collab.example/";

	 /**
	  * These paths are fixed once, when the class is initialized, by appending the file name
	  * straight to PathUtil.getPrivateFilePath(). That directory must therefore end with a
	  * separator, and a later change to it is not seen here.
	  */
	 public final static String COOKIE_FILEPATH = new StringBuilder(String.valueOf(PathUtil.getPrivateFilePath())).append("cookie.txt").toString();
	 public final static String ACCESS_TOKEN_FILEPATH = new StringBuilder(String.valueOf(PathUtil.getPrivateFilePath())).append("access_token.txt").toString();
	 public final static String ACCESS_SECRET_FILEPATH = new StringBuilder(String.valueOf(PathUtil.getPrivateFilePath())).append("access_secret.txt").toString();

	 
	 /**
	  * Format templates with two %s slots, filled in order by String.format, i first and fn
	  * second. For example, String.format(File_Enterprise_base, "12", "a.png") ends with
	  * i=12&fn=a.png. Values go in as given, so a name containing & or spaces must be URL-encoded
	  * first. The LThumbnail and SThumbnail variants only add an f parameter.
	  */
	 public final static String File_Enterprise_base = new StringBuilder(resBaseUrl).append("AjaxDo.aspx?act=ShowTeamFile&t=EnterpriseFile&i=%s&fn=%s").toString();
	 public final static String File_Enterprise_LThumbnail = new StringBuilder(resBaseUrl).append("AjaxDo.aspx?act=ShowTeamFile&t=EnterpriseFile&i=%s&fn=%s&f=LThumbnail").toString();
	 public final static String File_Enterprise_SThumbnail = new StringBuilder(resBaseUrl).append("AjaxDo.aspx?act=ShowTeamFile&t=EnterpriseFile&i=%s&fn=%s&f=SThumbnail").toString();
	 public final static String File_TeamDiscuss_base = new StringBuilder(resBaseUrl).append("AjaxDo.aspx?act=ShowTeamFile&t=TeamDiscussFile&i=%s&fn=%s").toString();
	 public final static String File_TeamDiscuss_LThumbnail = new StringBuilder(resBaseUrl).append("AjaxDo.aspx?act=ShowTeamFile&t=TeamDiscussFile&i=%s&fn=%s&f=LThumbnail").toString();
	 public final static String File_TeamDiscuss_SThumbnail = new StringBuilder(resBaseUrl).append("AjaxDo.aspx?act=ShowTeamFile&t=TeamDiscussFile&i=%s&fn=%s&f=SThumbnail").toString();
	 /**
	  * The apply templates differ from the team discussion ones only in act=ShowApplyFile; t stays
	  * TeamDiscussFile.
	  */
	 public final static String File_Apply_base = new StringBuilder(resBaseUrl).append("AjaxDo.aspx?act=ShowApplyFile&t=TeamDiscussFile&i=%s&fn=%s").toString();
	 public final static String File_Apply_LThumbnail = new StringBuilder(resBaseUrl).append("AjaxDo.aspx?act=ShowApplyFile&t=TeamDiscussFile&i=%s&fn=%s&f=LThumbnail").toString();
	 public final static String File_Apply_SThumbnail = new StringBuilder(resBaseUrl).append("AjaxDo.aspx?act=ShowApplyFile&t=TeamDiscussFile&i=%s&fn=%s&f=SThumbnail").toString();
	 
	 
	 /**
	  * Like the private paths above, these are fixed at class initialization. They sit under
	  * PathUtil.getSDSystemFilePath(), which likewise must end with a separator.
	  */
	 public static final String USER_INFO_FILE_PATH = new StringBuilder(String.valueOf(PathUtil.getSDSystemFilePath())).append("user.txt").toString();
	 public static final String SHARE_FILE_PATH = new StringBuilder(String.valueOf(PathUtil.getSDSystemFilePath())).append("share.txt").toString();
	 
	 
	 /**
	  * In-memory copies of the token and secret. Both start as empty strings and become null after
	  * a clear; the getters treat either state as not loaded and read the file again.
	  */
	 private static String accessToken = "", accessSecret = "";
	 
	 /**
	  * Returns the cached token, loading it from ACCESS_TOKEN_FILEPATH on first use or after
	  * clearAccessToken. As long as the field stays null or empty, every call goes back to the
	  * file, and whatever FileUtil.read returns is cached and returned as is.
	  */
	 public static String getAccessToken(){
		 if(CommonSource.accessToken == null 
				 || CommonSource.accessToken.length() <= 0){
			 CommonSource.accessToken = FileUtil.read(CommonSource.ACCESS_TOKEN_FILEPATH);
		 }
		 return CommonSource.accessToken;
	 }
	 
	 /**
	  * Stores a new token in the file and in memory. Null or empty input is ignored and leaves the
	  * old token in both places, so clearAccessToken is the way to drop it.
	  */
	 public static void setAccessToken(String acc){
		 if(acc != null && acc.length() > 0){
			 // The file is written before the field, so the value cached now is the one a fresh
			 // process will load from the file.
			 FileUtil.write(CommonSource.ACCESS_TOKEN_FILEPATH, acc, false);
			 CommonSource.accessToken = acc;
		 }
	 }
	 
	 /**
	  * Nulls the field and deletes the token file. The next getAccessToken goes back to the file
	  * and returns whatever FileUtil.read gives for it.
	  */
	 public static void clearAccessToken(){
		 CommonSource.accessToken = null;
		 FileUtil.deleteFile(CommonSource.ACCESS_TOKEN_FILEPATH);
	 }
	 
	 /**
	  * Same lazy load as getAccessToken, on its own field and ACCESS_SECRET_FILEPATH.
	  */
	 public static String getAccessSecret(){
		 if(CommonSource.accessSecret == null 
				 || CommonSource.accessSecret.length() <= 0){
			 CommonSource.accessSecret = FileUtil.read(CommonSource.ACCESS_SECRET_FILEPATH);
		 }
		 return CommonSource.accessSecret;
	 }
	 
	 /**
	  * Same rules as setAccessToken: null or empty input is ignored, and the file is written
	  * before the field.
	  */
	 public static void setAccessSecret(String sec){
		 if(sec != null && sec.length() > 0){
			 FileUtil.write(CommonSource.ACCESS_SECRET_FILEPATH, sec, false);
			 CommonSource.accessSecret = sec;
		 }
	 }
	 
	 /**
	  * Nulls the secret field and deletes its file; the token and its file are left as they are.
	  */
	 public static void clearAccessSecret(){
		 CommonSource.accessSecret = null;
		 FileUtil.deleteFile(CommonSource.ACCESS_SECRET_FILEPATH);
	 }
	
}
