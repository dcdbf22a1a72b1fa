/*
 * Part of the backend stand-in: its in-memory tables, seeded from backend-data.json. A seed value
 * "@+N" (or "@-N") becomes the epoch ms N minutes from the start; "@s+N" the same moment as the
 * text "yyyy-MM-dd HH:mm:ss.0".
 */
package backend;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {

	private final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();
	/** Files the app uploaded (avatars), by the URL path they are served at. */
	public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

	public static Store load() {
		try (InputStream in = Store.class.getResourceAsStream("/backend-data.json")) {
			JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			Store store = new Store();
			long now = System.currentTimeMillis();
			for (Iterator<String> names = seed.keys(); names.hasNext();) {
				String name = names.next();
				JSONArray rows = seed.getJSONArray(name);
				List<JSONObject> table = store.table(name);
				for (int i = 0; i < rows.length(); i++) {
					table.add(resolveTimes(rows.getJSONObject(i), now));
				}
			}
			return store;
		} catch (Exception e) {
			throw new IllegalStateException("cannot read backend-data.json", e);
		}
	}

	private static JSONObject resolveTimes(JSONObject row, long now) throws Exception {
		for (Iterator<String> keys = row.keys(); keys.hasNext();) {
			String key = keys.next();
			Object value = row.get(key);
			if (value instanceof String && ((String) value).matches("@s?[+-]\\d+")) {
				String text = (String) value;
				boolean asText = text.charAt(1) == 's';
				long at = now + Long.parseLong(text.substring(asText ? 2 : 1).replace("+", "")) * 60000L;
				row.put(key, asText ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0").format(new Date(at)) : (Object) at);
			}
		}
		return row;
	}

	/** Puts every table back as the data file seeds it. */
	public void reset() {
		tables.clear();
		tables.putAll(load().tables);
		uploads.clear();
	}

	/** A file under files/ by its URL path (images, downloads), or null. */
	public static byte[] file(String path) throws IOException {
		if (path.contains("..")) {
			return null;
		}
		try (InputStream in = Store.class.getResourceAsStream("/files" + path)) {
			return in == null ? null : in.readAllBytes();
		}
	}

	public List<JSONObject> table(String name) {
		return tables.computeIfAbsent(name, n -> new ArrayList<>());
	}

	public JSONObject byId(String table, int id) {
		for (JSONObject row : table(table)) {
			if (row.optInt("id") == id) {
				return row;
			}
		}
		return null;
	}

	/** The rows whose key equals value (compared as text, so 3 matches "3"). */
	public List<JSONObject> where(String table, String key, Object value) {
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject row : table(table)) {
			if (String.valueOf(value).equals(row.opt(key) + "")) {
				rows.add(row);
			}
		}
		return rows;
	}

	public JSONObject first(String table, String key, Object value) {
		List<JSONObject> rows = where(table, key, value);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Adds the row under the next free id and returns it. */
	public JSONObject insert(String table, JSONObject row) throws Exception {
		int id = 0;
		for (JSONObject other : table(table)) {
			id = Math.max(id, other.optInt("id"));
		}
		row.put("id", id + 1);
		table(table).add(row);
		return row;
	}

	public boolean delete(String table, int id) {
		return table(table).removeIf(row -> row.optInt("id") == id);
	}

	/** The rows from offset index, at most size of them, as a JSON array. */
	public static JSONArray page(List<JSONObject> rows, int index, int size) {
		JSONArray page = new JSONArray();
		for (int i = Math.max(index, 0); i < rows.size() && i < index + size; i++) {
			page.put(rows.get(i));
		}
		return page;
	}

	/** Copies the named keys of a row (absent keys are left out). */
	public static JSONObject pick(JSONObject row, String... keys) throws Exception {
		JSONObject copy = new JSONObject();
		for (String key : keys) {
			if (row.has(key)) {
				copy.put(key, row.get(key));
			}
		}
		return copy;
	}
}
