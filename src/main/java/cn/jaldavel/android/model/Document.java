/*
 * Holds one document and fetches lists of them. Each list method packs its filters into name/value
 * pairs and hands them to requestDocumentList, which sends an OAuth-signed GET asynchronously,
 * parses the JSON answer into new Document objects and reports a Bundle to the listener. Only the
 * default first page of the two aggregated lists is written to tb_document, replacing the earlier
 * rows of its listtype, and isLoadDB lets those rows answer before any request goes out. Database
 * work needs the Context constructor, so instances built without it, such as every parsed item,
 * skip caching. Parse failures come back through the inherited _errorcode and lastErrorMsg of the
 * requesting instance.
 */
package cn.jaldavel.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jaldavel.android.util.CommonSource;
import cn.jaldavel.android.util.HtmlUtils;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.util.oauth.AccessToken;
import cn.jaldavel.android.util.oauth.Consumer;
import cn.jaldavel.android.util.oauth.HttpMethodType;
import cn.jaldavel.android.util.oauth.OauthUtil;
import cn.jaldavel.android.util.sqlite.DBOperHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A shared file: an attachment of a discussion (share, task, event) or a file of the enterprise
 * library. Lists come from the server over OAuth; the first page of the two aggregated lists is
 * cached in the local tb_document table.
 *
 * Every list answers {"issuccess":true,"errorcode":0,"data":[item, ...]}. An item has "id"
 * (UUID), "name" (without extension) and "uid" (uploader UUID), all required, and the optional
 * "type" (extension), "size" (display text), "time" (yyyy/MM/dd HH:mm:ss), "un" (uploader
 * name), "isimportant" and "ispublic" (booleans), "themeid" and "did" (discussion UUIDs),
 * "datatype" (discussion type), "gid", "gn", "gt" (project/team UUID, name, 0 project 1 team),
 * "filetype" (file source, passed to the download as its datatype: 0 discussion attachment,
 * 3 enterprise library file) and "count" (same-name documents, this one included).
 */
public class Document extends EntityBase {

	private static final long serialVersionUID = 6393840263521542519L;

	/**
	 * tb_document listtype of the cached first page of getAggregDocuments ("my documents").
	 */
	private static final int LISTTYPE_AGGREG = 0;
	/**
	 * tb_document listtype of the cached first page of getAggregEnterpriseDocuments (library).
	 */
	private static final int LISTTYPE_ENTERPRISE = 1;
	/**
	 * Tells requestDocumentList not to cache the answer.
	 */
	private static final int LISTTYPE_NONE = -1;

	/**
	 * This is the server's file id: rename sends it as fileid, and the cache stores it as text in
	 * the id column.
	 */
	private UUID id;
	private String name = "";
	private String type = "";
	private String size = "";
	private Date time;
	private UUID uid;
	private String un = "";
	private boolean isimportant;
	private boolean ispublic;
	private UUID themeid;
	private UUID did;
	private int datatype;
	private UUID gid;
	private String gn = "";
	private int gt;
	private int filetype;
	private int count;

	/**
	 * Set only by the Context constructor; the local cache needs it.
	 */
	private transient DBOperHelper helper;
	private transient SQLiteDatabase db;

	/**
	 * Used for each parsed or cached item. Such an instance has no helper, so loadCache and
	 * saveToDB do nothing on it.
	 */
	public Document() {
	}

	public Document(Context context) {
		// Only the helper is built here; each cache operation opens and closes its own database.
		helper = new DBOperHelper(context);
	}

	/*
	 * 聚合文档列表（我的文档，或项目/小组的文档）
	 */
	public void getAggregDocuments(boolean isLoadDB, int thispage,
			int pagesize, int isonlymyupload, int isimportant,
			UUID enterpriseid, UUID teamgroupid, int ordertype,
			String keywords, final RequestCallbackListener listener) {
		// Only the unfiltered first page of the user's own list is cached, and isLoadDB answers
		// from that cache when it holds rows.
		boolean isDefaultList = thispage == 1 && teamgroupid == null
				&& isonlymyupload == 0 && isimportant == 0 && ordertype == 0
				&& TextUtils.isEmpty(keywords);
		// On a hit the listener is called synchronously, before this method returns, and no
		// request is sent. An empty or unreadable cache falls through to the server.
		if (isLoadDB && loadCache(LISTTYPE_AGGREG, listener)) {
			return;
		}
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("thispage", String
				.valueOf(thispage)));
		parameters.add(new BasicNameValuePair("pagesize", String
				.valueOf(pagesize)));
		parameters.add(new BasicNameValuePair("isonlymyupload", String
				.valueOf(isonlymyupload)));
		parameters.add(new BasicNameValuePair("isimportant", String
				.valueOf(isimportant)));
		// enterpriseid goes through String.valueOf, so it is sent as its standard UUID text.
		parameters.add(new BasicNameValuePair("enterpriseid", String
				.valueOf(enterpriseid)));
		// teamgroupid is sent only for a project or team space.
		if (teamgroupid != null)
			parameters.add(new BasicNameValuePair("teamgroupid", teamgroupid
					.toString()));
		parameters.add(new BasicNameValuePair("ordertype", String
				.valueOf(ordertype)));
		if (!TextUtils.isEmpty(keywords))
			parameters.add(new BasicNameValuePair("keywords", keywords));
		// Any filter, keyword or later page gives LISTTYPE_NONE, so such an answer never
		// overwrites the cached default list.
		requestDocumentList(CommonSource.AggregDocmentsUrl, parameters,
				isDefaultList ? LISTTYPE_AGGREG : LISTTYPE_NONE, listener);
	}

	/*
	 * 资料库聚合文档列表
	 */
	public void getAggregEnterpriseDocuments(boolean isLoadDB, int thispage,
			int pagesize, String keywords, int isimportant,
			UUID enterpriseid, int ordertype,
			final RequestCallbackListener listener) {
		// Unlike the aggregated list there is no team or upload filter here, so only page,
		// importance, order and keywords decide whether the answer is cached.
		boolean isDefaultList = thispage == 1 && isimportant == 0
				&& ordertype == 0 && TextUtils.isEmpty(keywords);
		if (isLoadDB && loadCache(LISTTYPE_ENTERPRISE, listener)) {
			return;
		}
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("thispage", String
				.valueOf(thispage)));
		parameters.add(new BasicNameValuePair("pagesize", String
				.valueOf(pagesize)));
		if (!TextUtils.isEmpty(keywords))
			parameters.add(new BasicNameValuePair("keywords", keywords));
		parameters.add(new BasicNameValuePair("isimportant", String
				.valueOf(isimportant)));
		parameters.add(new BasicNameValuePair("enterpriseid", String
				.valueOf(enterpriseid)));
		parameters.add(new BasicNameValuePair("ordertype", String
				.valueOf(ordertype)));
		requestDocumentList(CommonSource.SpaceAggregDocumentsUrl, parameters,
				isDefaultList ? LISTTYPE_ENTERPRISE : LISTTYPE_NONE, listener);
	}

	/*
	 * 资料库某个文件夹下的文档列表
	 */
	public void getEnterpriseDocumentList(int thispage, int pagesize,
			UUID enterpriseid, String keywords, int isimportant,
			UUID parentfileid, final RequestCallbackListener listener) {
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("thispage", String
				.valueOf(thispage)));
		parameters.add(new BasicNameValuePair("pagesize", String
				.valueOf(pagesize)));
		parameters.add(new BasicNameValuePair("enterpriseid", String
				.valueOf(enterpriseid)));
		if (!TextUtils.isEmpty(keywords))
			parameters.add(new BasicNameValuePair("keywords", keywords));
		parameters.add(new BasicNameValuePair("isimportant", String
				.valueOf(isimportant)));
		// Without a folder the library's top level is listed.
		if (parentfileid != null)
			parameters.add(new BasicNameValuePair("parentfileid", parentfileid
					.toString()));
		// Folder listings, like the three list methods below, always pass LISTTYPE_NONE and are
		// never cached.
		requestDocumentList(CommonSource.SpaceDocumentsUrl, parameters,
				LISTTYPE_NONE, listener);
	}

	/*
	 * 我的文档，不聚合：每个讨论（分享、任务、活动）的附件各占一行
	 */
	public void getTeamDiscussDocumentList(int thispage, int pagesize,
			UUID enterpriseid, int isonlymyupload, int isimportant,
			int ordertype, String keywords,
			final RequestCallbackListener listener) {
		// Each call builds a fresh parameter list; keywords is added only when it is non-empty, so
		// otherwise the server gets no keywords key.
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("thispage", String
				.valueOf(thispage)));
		parameters.add(new BasicNameValuePair("pagesize", String
				.valueOf(pagesize)));
		parameters.add(new BasicNameValuePair("enterpriseid", String
				.valueOf(enterpriseid)));
		parameters.add(new BasicNameValuePair("isonlymyupload", String
				.valueOf(isonlymyupload)));
		parameters.add(new BasicNameValuePair("isimportant", String
				.valueOf(isimportant)));
		parameters.add(new BasicNameValuePair("ordertype", String
				.valueOf(ordertype)));
		if (!TextUtils.isEmpty(keywords))
			parameters.add(new BasicNameValuePair("keywords", keywords));
		requestDocumentList(CommonSource.UserDocumnetsUrl, parameters,
				LISTTYPE_NONE, listener);
	}

	/*
	 * 项目或小组的文档，不聚合
	 */
	public void getProjectDocumentList(int thispage, int pagesize,
			UUID enterpriseid, UUID teamgroupid, int isimportant,
			int ordertype, String keywords,
			final RequestCallbackListener listener) {
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("thispage", String
				.valueOf(thispage)));
		parameters.add(new BasicNameValuePair("pagesize", String
				.valueOf(pagesize)));
		parameters.add(new BasicNameValuePair("enterpriseid", String
				.valueOf(enterpriseid)));
		parameters.add(new BasicNameValuePair("teamgroupid", String
				.valueOf(teamgroupid)));
		parameters.add(new BasicNameValuePair("isimportant", String
				.valueOf(isimportant)));
		parameters.add(new BasicNameValuePair("ordertype", String
				.valueOf(ordertype)));
		if (!TextUtils.isEmpty(keywords))
			parameters.add(new BasicNameValuePair("keywords", keywords));
		requestDocumentList(CommonSource.ProjectDocumentsUrl, parameters,
				LISTTYPE_NONE, listener);
	}

	/*
	 * 同名文档列表（含 fileid 本身）
	 */
	public void getDocuments(String name, UUID fileid, int filelisttype,
			int datatype, int isimportant, UUID enterpriseid,
			UUID teamgroupid, final RequestCallbackListener listener) {
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("filename", name));
		// fileid must not be null, because toString is called on it directly.
		parameters.add(new BasicNameValuePair("fileid", fileid.toString()));
		// 0 discussion files, 1 enterprise library files.
		parameters.add(new BasicNameValuePair("filelisttype", String
				.valueOf(filelisttype)));
		parameters.add(new BasicNameValuePair("datatype", String
				.valueOf(datatype)));
		parameters.add(new BasicNameValuePair("isimportant", String
				.valueOf(isimportant)));
		parameters.add(new BasicNameValuePair("enterpriseid", String
				.valueOf(enterpriseid)));
		if (teamgroupid != null)
			parameters.add(new BasicNameValuePair("teamgroupid", teamgroupid
					.toString()));
		requestDocumentList(CommonSource.DocumentsUrl, parameters,
				LISTTYPE_NONE, listener);
	}

	/*
	 * 重命名：把 id 的文件名改为 name（不含扩展名）
	 */
	public void rename(final RequestCallbackListener listener) {
		// A blank name is refused locally. The listener gets the same issuccess/data Bundle as for
		// a server failure, synchronously, and no request is made.
		if (name == null || name.trim().length() == 0) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "文件名不能为空。");
			listener.callBack(bundle);
			return;
		}
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		// id must be set before calling. The trimmed name is sent, while the name field itself
		// keeps any surrounding spaces.
		parameters.add(new BasicNameValuePair("fileid", id.toString()));
		parameters.add(new BasicNameValuePair("filename", name.trim()));
		// Each request builds its own OauthUtil, signed with the access token and secret that
		// CommonSource holds at that moment.
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET"), new AccessToken(
				CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
		// Unlike the list requests this is a POST, and the inherited callback method turns its
		// answer into the listener's Bundle.
		oauth.requestAPIAsync(CommonSource.RenameFileUrl, HttpMethodType.POST,
				parameters, new OauthUtil.RequestAPICallbackListener() {

					@Override
					public void callBack(Object obj) {
						Document.this.callback(obj, listener);
					}
				});
	}

	/**
	 * Sends a list request. The listener gets issuccess and, on success, data = ArrayList of
	 * Document; otherwise data is the message and errorcode the code when known. A successful
	 * answer replaces the cache of listtype unless that is LISTTYPE_NONE.
	 */
	private void requestDocumentList(String url,
			List<BasicNameValuePair> parameters, final int listtype,
			final RequestCallbackListener listener) {
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET"), new AccessToken(
				CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
		oauth.requestAPIAsync(url, HttpMethodType.GET, parameters,
				new OauthUtil.RequestAPICallbackListener() {

					@Override
					public void callBack(Object obj) {
						// A null Bundle from OauthUtil means there was no response at all; it is
						// reported as a failure without an errorcode.
						Bundle bundle = (Bundle) obj;
						Bundle callbackBundle = new Bundle();
						if (bundle == null) {
							callbackBundle.putBoolean("issuccess", false);
							callbackBundle.putString("data", "请求无响应");
						} else {
							byte[] datas = bundle.getByteArray("data");
							if (datas != null && datas.length != 0) {
								// The bytes are decoded with the platform default charset.
								String data = new String(datas);
								// This flag is the transport's own result;
								// parseString2DocumentList checks the issuccess inside the JSON
								// body again.
								if (bundle.getBoolean("issuccess")) {
									ArrayList<Document> documents = parseString2DocumentList(data);
									// A null list means the parse has just stored its reason on
									// this instance. A parse exception sets only lastErrorMsg, so
									// errorcode carries whatever _errorcode held before.
									if (documents == null) {
										callbackBundle.putBoolean("issuccess",
												false);
										callbackBundle.putInt("errorcode",
												_errorcode);
										callbackBundle.putString("data",
												lastErrorMsg);
									} else {
										// The cache is rewritten before the listener runs, so a
										// loadCache started from the callback already sees the new
										// rows.
										if (listtype != LISTTYPE_NONE)
											saveToDB(documents, listtype);
										callbackBundle.putBoolean("issuccess",
												true);
										callbackBundle.putSerializable("data",
												documents);
									}
								} else {
									callbackBundle.putBoolean("issuccess",
											false);
									callbackBundle.putInt("errorcode",
											bundle.getInt("errorcode", 0));
									// For a transport failure, data is the raw body text and not
									// parsed JSON.
									callbackBundle.putString("data", data);
								}
							} else {
								callbackBundle.putBoolean("issuccess", false);
								callbackBundle.putString("data", "请求无返回结果");
							}
						}
						// Every branch above ends in this single listener call.
						listener.callBack(callbackBundle);
					}
				});
	}

	/**
	 * Answers the listener from the cache of listtype. False, without calling the listener, when
	 * there is no cache (no Context) or it holds no rows.
	 */
	private boolean loadCache(int listtype, RequestCallbackListener listener) {
		if (helper == null)
			return false;
		// findAll returns null on a database error, and that is treated like an empty cache.
		ArrayList<Document> documents = findAll(listtype);
		if (documents == null || documents.size() == 0)
			return false;
		Bundle callbackBundle = new Bundle();
		callbackBundle.putBoolean("issuccess", true);
		// The list goes in as a Serializable under data, the same key and shape that
		// requestDocumentList uses, so callers handle both alike.
		callbackBundle.putSerializable("data", documents);
		listener.callBack(callbackBundle);
		return true;
	}

	/**
	 * Parses a whole list answer. Null on a server-reported failure (errorcode and message kept)
	 * or on a parse error (message kept).
	 */
	private ArrayList<Document> parseString2DocumentList(String jsonString) {
		if (TextUtils.isEmpty(jsonString))
			return null;
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			// getBoolean throws when issuccess is missing or is not a boolean, and the catch then
			// turns that into null with the exception text.
			if (!jsonObj.getBoolean("issuccess")) {
				_errorcode = jsonObj.getInt("errorcode");
				lastErrorMsg = jsonObj.getString("data");
				return null;
			}
			// If the array parse fails, it overwrites lastErrorMsg itself.
			return parseString2DocumentList(jsonObj.getJSONArray("data"));
		} catch (Exception e) {
			lastErrorMsg = e.toString();
			return null;
		}
	}

	/**
	 * Parses an array of document items (also the "doc" array of search.ashx). Null on any error,
	 * with the message in lastErrorMsg.
	 */
	public ArrayList<Document> parseString2DocumentList(JSONArray array) {
		try {
			// A new formatter is made on each call, so no formatter is shared between parses.
			SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat
					.getDateInstance();
			// Times are written year/month/day with slashes and a 24-hour clock, and the same
			// pattern writes and reads the cache's time column.
			sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
			ArrayList<Document> documents = new ArrayList<Document>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				Document document = new Document();
				// id, name and uid are read with getString and fromString and have no fallback, so
				// one item that lacks them or holds a malformed UUID makes the whole list null.
				document.setId(UUID.fromString(obj.getString("id")));
				document.setName(obj.getString("name"));
				document.setUid(UUID.fromString(obj.getString("uid")));
				document.setType(obj.has("type") ? obj.getString("type") : "");
				document.setSize(obj.has("size") ? obj.getString("size") : "");
				// A missing or empty time becomes the current moment, so it is never null.
				String time = obj.has("time") ? obj.getString("time") : "";
				document.setTime(TextUtils.isEmpty(time) ? new Date() : sdf
						.parse(time));
				document.setUn(obj.has("un") ? obj.getString("un") : "");
				document.setIsimportant(obj.has("isimportant") ? obj
						.getBoolean("isimportant") : false);
				document.setIspublic(obj.has("ispublic") ? obj
						.getBoolean("ispublic") : false);
				// themeid, did and gid may be absent or empty, and then they stay null.
				document.setThemeid(optUUID(obj, "themeid"));
				document.setDid(optUUID(obj, "did"));
				document.setDatatype(obj.has("datatype") ? obj
						.getInt("datatype") : 0);
				document.setGid(optUUID(obj, "gid"));
				document.setGn(obj.has("gn") ? obj.getString("gn") : "");
				document.setGt(obj.has("gt") ? obj.getInt("gt") : 0);
				document.setFiletype(obj.has("filetype") ? obj
						.getInt("filetype") : 0);
				// A missing count falls back to 1, which counts the document itself.
				document.setCount(obj.has("count") ? obj.getInt("count") : 1);
				documents.add(document);
			}
			return documents;
		} catch (Exception e) {
			lastErrorMsg = e.toString();
			return null;
		}
	}

	/**
	 * UUID under key, or null when the key is missing or empty.
	 */
	private UUID optUUID(JSONObject obj, String key) throws Exception {
		String value = obj.has(key) ? obj.getString(key) : "";
		// A non-empty but malformed value throws IllegalArgumentException, which the list parse
		// catches.
		return TextUtils.isEmpty(value) ? null : UUID.fromString(value);
	}

	/***************** Sqlite *****************/

	private void saveToDB(ArrayList<Document> documents, int listtype) {
		if (helper == null)
			return;
		// Old rows of this listtype are deleted first, so the table mirrors the latest answer. An
		// empty answer leaves the cache empty, and the next loadCache then goes to the server.
		clear(listtype);
		for (Document document : documents) {
			// Each add opens and closes the database for its one row. A failed insert is logged
			// and skipped, and the other rows are still inserted.
			add(document, listtype);
		}
	}

	private boolean add(Document document, int listtype) {
		try {
			// db is the shared field; each operation reopens it and closes it in finally.
			db = helper.getWritableDatabase();
			SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat
					.getDateInstance();
			sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
			ContentValues values = new ContentValues();
			// did is not written, so cached documents come back with a null did.
			values.put("id", document.getId().toString());
			values.put("name", document.getName());
			values.put("type", document.getType());
			values.put("size", document.getSize());
			values.put("time", document.getTime() == null ? "" : sdf
					.format(document.getTime()));
			values.put("uid", String.valueOf(document.getUid()));
			values.put("un", document.getUn());
			// Booleans are stored as the text true or false and are read back with
			// Boolean.parseBoolean.
			values.put("isimportant", String.valueOf(document.getIsimportant()));
			values.put("themeid", document.getThemeid() == null ? ""
					: document.getThemeid().toString());
			values.put("gid", document.getGid() == null ? "" : document
					.getGid().toString());
			values.put("gn", document.getGn());
			values.put("gt", document.getGt());
			// The filetype is kept in the fromtype column.
			values.put("fromtype", document.getFiletype());
			values.put("datatype", document.getDatatype());
			values.put("ispublic", String.valueOf(document.getIsIspublic()));
			values.put("count", document.getCount());
			values.put("listtype", listtype);
			// insert returns -1 on failure, which becomes false.
			return db.insert("tb_document", "id", values) != -1;
		} catch (Exception e) {
			LogUtil.i("Document_add：" + e.toString());
			return false;
		} finally {
			if (db != null)
				db.close();
		}
	}

	private boolean clear(int listtype) {
		try {
			db = helper.getWritableDatabase();
			// This also returns false when no rows matched, not only when an error occurs.
			return db.delete("tb_document", "listtype=?",
					new String[] { String.valueOf(listtype) }) != 0;
		} catch (Exception e) {
			LogUtil.i("Document_clear：" + e.toString());
			return false;
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * Cached documents of listtype in the order they were stored; null on a database error.
	 */
	private ArrayList<Document> findAll(int listtype) {
		// The cursor and the database are closed in finally, whether the read succeeds or throws.
		Cursor cursor = null;
		ArrayList<Document> documents = new ArrayList<Document>();
		try {
			SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat
					.getDateInstance();
			sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
			db = helper.getReadableDatabase();
			cursor = db.query("tb_document", new String[] { "*" },
					"listtype=?", new String[] { String.valueOf(listtype) },
					null, null, "_id asc");
			while (cursor.moveToNext()) {
				Document document = new Document();
				// Rows are rebuilt field by field. A row whose id or uid text is not a UUID makes
				// the whole read return null.
				document.setId(UUID.fromString(cursor.getString(cursor
						.getColumnIndex("id"))));
				document.setName(cursor.getString(cursor.getColumnIndex("name")));
				document.setType(cursor.getString(cursor.getColumnIndex("type")));
				document.setSize(cursor.getString(cursor.getColumnIndex("size")));
				String time = cursor.getString(cursor.getColumnIndex("time"));
				// An empty stored time becomes null here, whereas the JSON parse substitutes the
				// current time.
				document.setTime(TextUtils.isEmpty(time) ? null : sdf
						.parse(time));
				document.setUid(UUID.fromString(cursor.getString(cursor
						.getColumnIndex("uid"))));
				document.setUn(cursor.getString(cursor.getColumnIndex("un")));
				document.setIsimportant(Boolean.parseBoolean(cursor
						.getString(cursor.getColumnIndex("isimportant"))));
				String themeid = cursor.getString(cursor
						.getColumnIndex("themeid"));
				document.setThemeid(TextUtils.isEmpty(themeid) ? null : UUID
						.fromString(themeid));
				String gid = cursor.getString(cursor.getColumnIndex("gid"));
				document.setGid(TextUtils.isEmpty(gid) ? null : UUID
						.fromString(gid));
				document.setGn(cursor.getString(cursor.getColumnIndex("gn")));
				document.setGt(cursor.getInt(cursor.getColumnIndex("gt")));
				document.setFiletype(cursor.getInt(cursor
						.getColumnIndex("fromtype")));
				document.setDatatype(cursor.getInt(cursor
						.getColumnIndex("datatype")));
				document.setIspublic(Boolean.parseBoolean(cursor
						.getString(cursor.getColumnIndex("ispublic"))));
				document.setCount(cursor.getInt(cursor.getColumnIndex("count")));
				documents.add(document);
			}
			return documents;
		} catch (Exception e) {
			LogUtil.i("Document_findAll：" + e.toString());
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
	}

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Names are HTML-decoded on the way in, as in the other models.
		this.name = HtmlUtils.htmlDecode(name);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public UUID getUid() {
		return uid;
	}

	public void setUid(UUID uid) {
		this.uid = uid;
	}

	public String getUn() {
		return un;
	}

	public void setUn(String un) {
		this.un = HtmlUtils.htmlDecode(un);
	}

	public boolean getIsimportant() {
		return isimportant;
	}

	public void setIsimportant(boolean isimportant) {
		this.isimportant = isimportant;
	}

	/**
	 * The "ispublic" flag; as in Share, true marks a restricted item and the lists show a lock.
	 */
	public boolean getIsIspublic() {
		return ispublic;
	}

	public void setIspublic(boolean ispublic) {
		this.ispublic = ispublic;
	}

	public UUID getThemeid() {
		return themeid;
	}

	public void setThemeid(UUID themeid) {
		this.themeid = themeid;
	}

	public UUID getDid() {
		return did;
	}

	public void setDid(UUID did) {
		this.did = did;
	}

	public int getDatatype() {
		return datatype;
	}

	public void setDatatype(int datatype) {
		this.datatype = datatype;
	}

	public UUID getGid() {
		return gid;
	}

	public void setGid(UUID gid) {
		this.gid = gid;
	}

	public String getGn() {
		return gn;
	}

	public void setGn(String gn) {
		this.gn = HtmlUtils.htmlDecode(gn);
	}

	public int getGt() {
		return gt;
	}

	public void setGt(int gt) {
		this.gt = gt;
	}

	public int getFiletype() {
		return filetype;
	}

	public void setFiletype(int filetype) {
		this.filetype = filetype;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
