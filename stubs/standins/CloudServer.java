/*
 * Stand-in for the cloud server (a small working replacement, on 127.0.0.1): the key-value backup
 * store (/bnr), the file store (/ors) and the session calls (/cloud). It keeps, per user id,
 * device (client_did) and cid, key -> (timestamp, value); sets and deletes wait in a device's
 * staging area until commit or clearcommit applies them. Files are kept by path.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer {
	private static final String JSON = "application/json;charset=utf-8";

	/** A stored record. */
	public static class Record {
		public final String cid;
		public final long timestamp;
		public final String value;

		Record(String cid, long timestamp, String value) {
			this.cid = cid;
			this.timestamp = timestamp;
			this.value = value;
		}
	}

	/** user -> device -> key -> record, as committed. */
	private final Map<String, Map<String, TreeMap<String, Record>>> mStore = new HashMap<String, Map<String, TreeMap<String, Record>>>();
	/** user/device -> staged sets (a null value deletes). */
	private final Map<String, List<Object[]>> mStaged = new HashMap<String, List<Object[]>>();
	private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
	private HttpServer mServer;

	/** Starts the server on a free loopback port and returns its base URL. */
	public synchronized String start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		mServer.start();
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** The committed records of a user's device, by key. */
	public synchronized Map<String, Record> records(String user, String device) {
		return new TreeMap<String, Record>(device(user, device));
	}

	/** The files kept, by path. */
	public synchronized Map<String, byte[]> files() {
		return new TreeMap<String, byte[]>(mFiles);
	}

	private TreeMap<String, Record> device(String user, String device) {
		Map<String, TreeMap<String, Record>> devices = mStore.get(user);
		if (devices == null)
			mStore.put(user, devices = new HashMap<String, TreeMap<String, Record>>());
		TreeMap<String, Record> records = devices.get(device);
		if (records == null)
			devices.put(device, records = new TreeMap<String, Record>());
		return records;
	}

	private List<Object[]> staged(String user, String device) {
		String id = user + "/" + device;
		List<Object[]> staged = mStaged.get(id);
		if (staged == null)
			mStaged.put(id, staged = new ArrayList<Object[]>());
		return staged;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = readAll(exchange.getRequestBody());
			String path = exchange.getRequestURI().getRawPath();
			Map<String, List<String>> query = parse(exchange.getRequestURI().getRawQuery());
			if (path.startsWith("/ors/")) {
				ors(exchange, path.substring(4), query, body);
				return;
			}
			JSONObject answer;
			synchronized (this) {
				answer = bnr(path, query, body);
			}
			send(exchange, answer.has("rcode") && answer.getInt("rcode") >= 400 && answer.getInt("rcode") < 600 ? 400 : 200,
					JSON, answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			send(exchange, 400, JSON, "{\"rcode\":400}".getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject bnr(String path, Map<String, List<String>> query, byte[] body) throws JSONException {
		JSONObject answer = new JSONObject().put("rcode", 0);
		String user = first(query, "uid");
		String device = first(query, "client_did");
		String cid = first(query, "cid");
		String action = path.equals("/bnr/") ? first(query, "action") : path;
		if (action == null)
			return answer.put("rcode", 400);
		switch (action) {
		case "/cloud/start":
		case "/cloud/end":
		case "/bnr/backupready":
		case "/bnr/restoreready":
		case "releasecleared":
			return answer;
		case "set":
		case "delete": {
			JSONArray items = new JSONArray(new String(body, StandardCharsets.UTF_8));
			JSONArray list = new JSONArray();
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				String value = action.equals("set") ? item.optString("value") : null;
				staged(user, device).add(new Object[] { item.getString("key"), new Record(cid, item.optLong("timestamp"), value) });
				list.put(new JSONObject().put("key", item.getString("key")).put("timestamp", item.optLong("timestamp")).put("rcode", 0));
			}
			return answer.put("list", list);
		}
		case "rollback":
			staged(user, device).clear();
			return answer;
		case "clearcommit":
			device(user, device).clear();
			// fall through: the staged changes are applied to the emptied device
		case "commit": {
			TreeMap<String, Record> records = device(user, device);
			for (Object[] change : staged(user, device)) {
				Record record = (Record) change[1];
				if (record.value == null)
					records.remove(change[0]);
				else
					records.put((String) change[0], record);
			}
			staged(user, device).clear();
			return answer;
		}
		case "/bnr/details": {
			JSONArray list = new JSONArray();
			Map<String, TreeMap<String, Record>> devices = mStore.get(user);
			if (devices != null)
				for (TreeMap<String, Record> records : devices.values())
					for (Map.Entry<String, Record> e : records.entrySet())
						if (e.getKey().contains("_DETAILS_"))
							list.put(item(e.getKey(), e.getValue()).put("value", e.getValue().value));
			return answer.put("list", list);
		}
		case "/bnr/restorekeys": {
			String start = first(query, "start");
			int count = Integer.parseInt(first(query, "count"));
			JSONArray list = new JSONArray();
			long max = 0;
			for (Map.Entry<String, Record> e : device(user, device).entrySet()) {
				Record record = e.getValue();
				if (e.getKey().contains("_DETAILS_") || !record.cid.equals(cid)
						|| (start != null && !start.isEmpty() && e.getKey().compareTo(start) < 0))
					continue;
				if (list.length() == count)
					return answer.put("list", list).put("nextKey", e.getKey()).put("maxTimestamp", String.valueOf(max));
				list.put(item(e.getKey(), record).put("size", record.value.length()).put("deleted", false));
				max = Math.max(max, record.timestamp);
			}
			return answer.put("list", list).put("maxTimestamp", String.valueOf(max));
		}
		case "/bnr/restoreitem": {
			JSONArray list = new JSONArray();
			List<String> keys = query.get("key");
			if (keys != null)
				for (String key : keys) {
					Record record = device(user, device).get(key);
					if (record != null)
						list.put(item(key, record).put("value", record.value));
				}
			return answer.put("list", list);
		}
		default:
			return answer.put("rcode", 400);
		}
	}

	private static JSONObject item(String key, Record record) throws JSONException {
		return new JSONObject().put("key", key).put("timestamp", record.timestamp);
	}

	private void ors(HttpExchange exchange, String path, Map<String, List<String>> query, byte[] body)
			throws IOException, JSONException {
		String action = first(query, "action");
		JSONObject answer = new JSONObject().put("rcode", 0);
		byte[] file;
		synchronized (this) {
			if ("upload".equals(action)) {
				byte[] part = filePart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
				if (part == null)
					answer.put("rcode", 400);
				else
					mFiles.put(path + first(query, "file_name"), part);
				file = null;
			} else {
				file = mFiles.get(path);
			}
		}
		if ("download".equals(action) && file != null) {
			send(exchange, 200, "application/octet-stream", file);
			return;
		}
		if (!"upload".equals(action)) {
			if (file == null)
				answer.put("rcode", 32002);
			else
				answer.put("size", file.length);
		}
		send(exchange, answer.getInt("rcode") == 400 ? 400 : 200, JSON, answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The bytes of the multipart part named "file". */
	private static byte[] filePart(String contentType, byte[] body) {
		int at = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (at < 0)
			return null;
		String boundary = "--" + contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"file\""))
				continue;
			String content = part.substring(headerEnd + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			return content.getBytes(StandardCharsets.ISO_8859_1);
		}
		return null;
	}

	private static Map<String, List<String>> parse(String rawQuery) {
		Map<String, List<String>> query = new HashMap<String, List<String>>();
		if (rawQuery == null)
			return query;
		for (String pair : rawQuery.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			query.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
		}
		return query;
	}

	private static String first(Map<String, List<String>> query, String name) {
		List<String> values = query.get(name);
		return values == null ? null : values.get(0);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
