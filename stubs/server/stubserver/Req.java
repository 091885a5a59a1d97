// Replacement for the app's API server, for tests and local runs: one decoded request.
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

/** A request as the handlers see it: query, form and multipart text parts merged into params. */
public final class Req {
	public String method, path;
	/** Query and body parameters; the first value wins when a name repeats. */
	public Map<String, String> params = new LinkedHashMap<>();
	/** Multipart file parts by part name (the app names its part "files"). */
	public Map<String, byte[]> files = new LinkedHashMap<>();
	/** File name of each file part, by part name. */
	public Map<String, String> fileNames = new LinkedHashMap<>();
	/** Request headers, names in lower case. */
	public Map<String, String> headers = new LinkedHashMap<>();
	/** Record of the signed-in user; null on public routes. */
	public Map<String, Object> user;

	/** The parameter (name matched exactly, else case-insensitively), or null. */
	public String p(String name) {
		String v = params.get(name);
		if (v != null)
			return v;
		for (Map.Entry<String, String> e : params.entrySet())
			if (e.getKey().equalsIgnoreCase(name))
				return e.getValue();
		return null;
	}

	public String p(String name, String dflt) {
		String v = p(name);
		return v == null ? dflt : v;
	}

	public int i(String name, int dflt) {
		String v = p(name);
		if (v == null)
			return dflt;
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}
}
