/*
 * Stand-in for the app's REST backend (not the real service): a small HTTP server on the JDK's
 * com.sun.net.httpserver, state in memory, seeded from backend-data.json. It answers
 * /app/rest/<endpoint> with the envelope {code (1 = ok), msg, params} and serves the files under
 * files/ (images, downloads) and those the app uploaded by their path.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class Server {

	/** The REST prefix; every endpoint path is relative to it. */
	public static final String REST = "/app/rest/";

	public interface Handler {
		Reply handle(Request request) throws Exception;
	}

	private static final class Route {
		final String method;
		final String[] parts;
		final Handler handler;

		Route(String method, String pattern, Handler handler) {
			this.method = method;
			this.parts = pattern.split("/");
			this.handler = handler;
		}

		/** Matches the path segments; {name} segments are captured into vars. */
		boolean matches(String method, String[] path, Map<String, String> vars) {
			if (!this.method.equals(method) || path.length != parts.length) {
				return false;
			}
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].startsWith("{")) {
					vars.put(parts[i].substring(1, parts[i].length() - 1), path[i]);
				} else if (!parts[i].equals(path[i])) {
					return false;
				}
			}
			return true;
		}
	}

	private static Server running;

	private final List<Route> routes = new ArrayList<>();
	public final Store store;
	private HttpServer http;

	public Server(Store store) {
		this.store = store;
		StartApi.register(this);
		AccountApi.register(this);
		BrowseApi.register(this);
		RobApi.register(this);
		WalletApi.register(this);
		TradeApi.register(this);
		MessageApi.register(this);
	}

	public void route(String method, String pattern, Handler handler) {
		routes.add(new Route(method, pattern, handler));
	}

	public Server start(int port) throws IOException {
		return start(new InetSocketAddress(port));
	}

	public Server start(InetSocketAddress address) throws IOException {
		http = HttpServer.create(address, 50);
		http.setExecutor(Executors.newFixedThreadPool(4));
		http.createContext("/", this::serve);
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	/**
	 * The server of this JVM on port 80 of the address that the hosts file gives the app's host,
	 * started on first use (tests and the app launcher); null when a server started on its own
	 * (README) already holds the port.
	 */
	public static synchronized Server ensureStarted() throws IOException {
		if (running == null) {
			try {
				running = new Server(Store.load())
						.start(new InetSocketAddress(InetAddress.getByName("www.host.example"), 80));
			} catch (BindException e) {
				return null;
			}
		}
		return running;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		new Server(Store.load()).start(port);
		System.out.println("backend stand-in listening on port " + port);
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			if (!path.startsWith(REST)) {
				byte[] file = store.uploads.containsKey(path) ? store.uploads.get(path) : Store.file(path);
				send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
				return;
			}
			Request request = new Request(exchange, read(exchange.getRequestBody()));
			String[] segments = path.substring(REST.length()).split("/");
			for (int i = 0; i < segments.length; i++) {
				segments[i] = URLDecoder.decode(segments[i], StandardCharsets.UTF_8);
			}
			Reply reply = null;
			for (Route route : routes) {
				Map<String, String> vars = new HashMap<>();
				if (route.matches(exchange.getRequestMethod(), segments, vars)) {
					request.vars.putAll(vars);
					synchronized (store) {
						reply = route.handler.handle(request);
					}
					break;
				}
			}
			if (reply == null) {
				send(exchange, 404, new byte[0]);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			send(exchange, 200, reply.toJson().toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, new byte[0]);
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		return bytes.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	/** One call: path variables, decoded query values, and the raw body (JSON or multipart). */
	public static final class Request {
		public final Map<String, String> vars = new HashMap<>();
		public final Map<String, String> query = new HashMap<>();
		public final byte[] body;
		public final String contentType;

		Request(HttpExchange exchange, byte[] body) {
			this.body = body;
			this.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			String raw = exchange.getRequestURI().getRawQuery();
			if (raw != null) {
				for (String pair : raw.split("&")) {
					int eq = pair.indexOf('=');
					String key = eq < 0 ? pair : pair.substring(0, eq);
					String value = eq < 0 ? "" : pair.substring(eq + 1);
					query.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
							URLDecoder.decode(value, StandardCharsets.UTF_8));
				}
			}
		}

		public int intVar(String name) {
			return Integer.parseInt(vars.get(name));
		}

		public String var(String name) {
			return vars.get(name);
		}

		/** A query value, "" when absent. */
		public String q(String name) {
			String value = query.get(name);
			return value == null ? "" : value;
		}

		public JSONObject json() throws Exception {
			return new JSONObject(new String(body, StandardCharsets.UTF_8));
		}
	}

	/** The envelope {code, msg, params}. */
	public static final class Reply {
		final int code;
		final String msg;
		final Object params;

		private Reply(int code, String msg, Object params) {
			this.code = code;
			this.msg = msg;
			this.params = params;
		}

		public static Reply ok(Object params) {
			return new Reply(1, "操作成功", params);
		}

		public static Reply ok(String msg, Object params) {
			return new Reply(1, msg, params);
		}

		public static Reply fail(String msg) {
			return new Reply(0, msg, null);
		}

		JSONObject toJson() throws Exception {
			JSONObject json = new JSONObject();
			json.put("code", code);
			json.put("msg", msg);
			if (params != null) {
				json.put("params", params);
			}
			return json;
		}
	}
}
