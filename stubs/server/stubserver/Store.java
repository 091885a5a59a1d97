// Replacement for the app's API server, for tests and local runs: the in-memory data store.
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** All data of the replacement server: named tables of records (Map) kept by id, in memory only. */
public final class Store {
	private final Map<String, Map<String, Map<String, Object>>> tables = new LinkedHashMap<>();

	/** The table of that name (records by id, in insertion order), created on first use. */
	public synchronized Map<String, Map<String, Object>> table(String name) {
		return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
	}

	/** A new record id: canonical UUID text. */
	public static String newId() {
		return UUID.randomUUID().toString();
	}

	/** The user record of that id (table "user"), or null. */
	public Map<String, Object> user(String id) {
		return id == null ? null : table("user").get(id);
	}
}
