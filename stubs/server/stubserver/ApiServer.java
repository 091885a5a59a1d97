// Replacement for the app's API server, for tests and local runs: the HTTP side (JDK HttpServer).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The one server the app talks to. Routes are the paths the app writes (no leading slash),
 * matched case-insensitively. Signed routes resolve the caller from the oauth_token parameter
 * (table "token"); a missing or unknown token answers HTTP 400. Everything else answers
 * HTTP 200 with the JSON envelope. Requests run one at a time, so handlers need no locking.
 */
public final class ApiServer {
	public final Store store = new Store();

	/** Path prefix of stored file downloads: GET /files/{id} serves table "file" bytes. */
	static final String FILES = "files/";

	private final Map<String, Handler> signed = new LinkedHashMap<>();
	private final Map<String, Handler> open = new LinkedHashMap<>();
	private final Map<String, FileHandler> raw = new LinkedHashMap<>();
	/** Checked before every JSON route: a non-null answer replaces the route's (set by AccountModule). */
	java.util.function.Function<Req, String> gate;
	private HttpServer http;
	private ExecutorService pool;
	/**
	 * Held while a request is handled, so handlers and the store run one request at a time. A stored
	 * file's body is written after it is let go: a body that a client leaves unread holds up no other request.
	 */
	private final ReentrantLock lock = new ReentrantLock(true);

	public interface Handler {
		String handle(Req r) throws Exception;
	}

	/** Answers a stored file record ("bytes", "name", "type"), or null for 404. No token needed. */
	public interface FileHandler {
		Map<String, Object> file(Req r) throws Exception;
	}

	ApiServer() {
		AccountModule.register(this);
		WorkModule.register(this);
		OrgModule.register(this);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		ApiServer s = start(port);
		System.out.println("stub server on " + s.base());
	}

	/** Starts a server on 127.0.0.1 at that port (0 = any free port). */
	public static ApiServer start(int port) {
		ApiServer s = new ApiServer();
		try {
			s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
		}
		s.pool = Executors.newCachedThreadPool();
		s.http.setExecutor(s.pool);
		s.http.createContext("/", s::serve);
		s.http.start();
		return s;
	}

	public String base() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** A route that needs a valid oauth_token. */
	public void route(String path, Handler h) {
		signed.put(path.toLowerCase(Locale.ROOT), h);
	}

	/** A route that needs no token. */
	public void routePublic(String path, Handler h) {
		open.put(path.toLowerCase(Locale.ROOT), h);
	}

	/** A GET path that serves stored bytes (Content-Length, Range). */
	public void routeFile(String path, FileHandler h) {
		raw.put(path.toLowerCase(Locale.ROOT), h);
	}

	public static String ok(Object data) {
		return ok(data, null);
	}

	/** Success envelope with extra top-level keys (e.g. "count" beside user/info's data). */
	public static String ok(Object data, Map<String, ?> extra) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("issuccess", true);
		m.put("errorcode", 0);
		m.put("data", data == null ? "" : data);
		if (extra != null)
			m.putAll(extra);
		return json(m);
	}

	public static String fail(int errorcode, String message) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("issuccess", false);
		m.put("errorcode", errorcode);
		m.put("data", message == null ? "" : message);
		return json(m);
	}

	/** Undoes the client's extra OAuthCommonUtil.encoded() step on "enc" fields (one more percent-decode). */
	public static String dec(String v) {
		if (v == null)
			return null;
		try {
			return URLDecoder.decode(v, "UTF-8");
		} catch (Exception e) {
			return v;
		}
	}

	/** Map/List/array/String/Number/Boolean/null to JSON text; anything else as its string. */
	public static String json(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Boolean || v instanceof Integer || v instanceof Long || v instanceof Short
				|| v instanceof Byte) {
			sb.append(v);
		} else if (v instanceof Number) {
			double d = ((Number) v).doubleValue();
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
				sb.append((long) d);
			else
				sb.append(v);
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				quote(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof Collection || v instanceof Object[]) {
			Iterable<?> it = v instanceof Object[] ? List.of((Object[]) v) : (Collection<?>) v;
			sb.append('[');
			boolean first = true;
			for (Object o : it) {
				if (!first)
					sb.append(',');
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else {
			quote(sb, String.valueOf(v));
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20 || c == 0x2028 || c == 0x2029)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		sb.append('"');
	}

	// ---- request handling ----

	private void serve(HttpExchange ex) throws IOException {
		lock.lock();
		try {
			String path = ex.getRequestURI().getPath();
			while (path.startsWith("/"))
				path = path.substring(1);
			String key = path.toLowerCase(Locale.ROOT);
			if (ex.getRequestMethod().equalsIgnoreCase("GET") && key.startsWith(FILES)) {
				String id = path.substring(FILES.length());
				if (id.indexOf('/') >= 0)
					id = id.substring(0, id.indexOf('/'));
				sendFile(ex, store.table("file").get(id));
				return;
			}
			Req r = read(ex, path);
			if (raw.containsKey(key)) {
				Map<String, Object> f;
				try {
					f = raw.get(key).file(r);
				} catch (Exception e) {
					e.printStackTrace();
					f = null;
				}
				sendFile(ex, f);
				return;
			}
			Handler h = open.get(key);
			if (h == null) {
				h = signed.get(key);
				if (h == null) {
					send(ex, 200, fail(404, "未知的接口: " + path));
					return;
				}
				Map<String, Object> tok = store.table("token").get(r.p("oauth_token", ""));
				r.user = tok == null || !"access".equals(tok.get("kind")) ? null : store.user((String) tok.get("userid"));
				if (r.user == null) {
					send(ex, 400, fail(400, "错误的请求"));
					return;
				}
			}
			String body;
			try {
				body = gate == null ? null : gate.apply(r);
				if (body == null)
					body = h.handle(r);
			} catch (Exception e) {
				e.printStackTrace();
				body = fail(500, "服务器错误: " + e);
			}
			send(ex, 200, body == null ? "" : body);
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				send(ex, 500, fail(500, String.valueOf(t)));
			} catch (Throwable ignored) {
			}
		} finally {
			if (lock.isHeldByCurrentThread())
				lock.unlock();
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.startsWith("[")
				? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		if (b.length > 0)
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b);
			}
	}

	/** A stored file record's bytes, whole or one "bytes=a-b" range (206); 404 when absent. */
	private void sendFile(HttpExchange ex, Map<String, Object> f) throws IOException {
		if (f == null || !(f.get("bytes") instanceof byte[])) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		byte[] b = (byte[]) f.get("bytes");
		int from = 0, to = b.length - 1, status = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.trim().startsWith("bytes=") && b.length > 0) {
			String spec = range.trim().substring(6).split(",")[0].trim();
			int dash = spec.indexOf('-');
			try {
				if (dash == 0) {
					int n = Integer.parseInt(spec.substring(1).trim());
					from = Math.max(0, b.length - n);
				} else {
					from = Integer.parseInt(spec.substring(0, dash).trim());
					String end = spec.substring(dash + 1).trim();
					if (!end.isEmpty())
						to = Math.min(to, Integer.parseInt(end));
				}
				status = 206;
			} catch (RuntimeException e) {
				from = 0;
				to = b.length - 1;
			}
			if (status == 206 && (from > to || from >= b.length)) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
		}
		String name = String.valueOf(f.getOrDefault("name", f.getOrDefault("id", "file")));
		ex.getResponseHeaders().set("Content-Type", String.valueOf(f.getOrDefault("type", "application/octet-stream")));
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.getResponseHeaders().set("Content-Disposition",
				"attachment; filename*=UTF-8''" + java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
		if (status == 206)
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
		int len = to - from + 1;
		ex.sendResponseHeaders(status, len == 0 ? -1 : len);
		lock.unlock();
		if (len > 0)
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b, from, len);
			}
	}

	/** URL at which the stored file of that id is served. */
	public String fileUrl(String id) {
		return base() + "/" + FILES + id;
	}

	private static Req read(HttpExchange ex, String path) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
		r.path = path;
		for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet())
			if (!e.getValue().isEmpty())
				r.headers.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().get(0));
		String q = ex.getRequestURI().getRawQuery();
		if (q != null)
			form(r, q);
		byte[] body = readAll(ex.getRequestBody());
		String type = r.headers.getOrDefault("content-type", "");
		String lt = type.toLowerCase(Locale.ROOT);
		if (lt.startsWith("multipart/")) {
			multipart(r, body, type);
		} else if (body.length > 0 && (lt.isEmpty() || lt.startsWith("application/x-www-form-urlencoded"))) {
			form(r, new String(body, StandardCharsets.ISO_8859_1));
		}
		return r;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void form(Req r, String s) {
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			r.params.putIfAbsent(urlDecode(k), urlDecode(v));
		}
	}

	private static String urlDecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** multipart/form-data: text parts into params, parts with a filename into files. */
	private static void multipart(Req r, byte[] body, String type) {
		String boundary = null;
		for (String part : type.split(";")) {
			part = part.trim();
			if (part.toLowerCase(Locale.ROOT).startsWith("boundary="))
				boundary = part.substring(9).replace("\"", "");
		}
		if (boundary == null)
			return;
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start = skipCrlf(body, start);
			int next = indexOf(body, delim, start);
			if (next < 0)
				break;
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n')
				end -= 2;
			else if (end >= 1 && body[end - 1] == '\n')
				end -= 1;
			part(r, body, start, end);
			pos = next;
		}
	}

	private static void part(Req r, byte[] body, int start, int end) {
		int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
		int dataStart;
		if (hdrEnd < 0 || hdrEnd > end) {
			hdrEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (hdrEnd < 0 || hdrEnd > end)
				return;
			dataStart = hdrEnd + 2;
		} else {
			dataStart = hdrEnd + 4;
		}
		String head = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
		String name = null, filename = null, charset = null;
		for (String line : head.split("\r?\n")) {
			String l = line.toLowerCase(Locale.ROOT);
			if (l.startsWith("content-disposition:")) {
				name = attr(line, "name");
				filename = attr(line, "filename");
			} else if (l.startsWith("content-type:")) {
				int cs = l.indexOf("charset=");
				if (cs >= 0)
					charset = line.substring(cs + 8).trim().split(";")[0].replace("\"", "");
			}
		}
		if (name == null)
			return;
		byte[] data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, end));
		if (filename != null) {
			r.files.putIfAbsent(name, data);
			r.fileNames.putIfAbsent(name, filename);
		} else {
			// httpmime's StringBody defaults to US-ASCII; bytes that are valid UTF-8 are read as UTF-8.
			String v;
			try {
				v = new String(data, charset == null ? StandardCharsets.UTF_8 : java.nio.charset.Charset.forName(charset));
			} catch (Exception e) {
				v = new String(data, StandardCharsets.UTF_8);
			}
			r.params.putIfAbsent(name, v);
		}
	}

	/** Value of name="..." in a Content-Disposition line (exact attribute name). */
	private static String attr(String line, String key) {
		for (String piece : line.split(";")) {
			piece = piece.trim();
			int eq = piece.indexOf('=');
			if (eq > 0 && piece.substring(0, eq).trim().equalsIgnoreCase(key)) {
				String v = piece.substring(eq + 1).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\""))
					v = v.substring(1, v.length() - 1);
				return v;
			}
		}
		return null;
	}

	private static int skipCrlf(byte[] b, int i) {
		if (i < b.length && b[i] == '\r')
			i++;
		if (i < b.length && b[i] == '\n')
			i++;
		return i;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
