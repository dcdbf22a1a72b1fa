/*
 * Performs blocking HTTP calls against one REST base address and returns the body as a UTF-8
 * string, or null on a non-200 status or any exception. Every public method goes through request,
 * which builds the absolute URL with toUrl, writes an optional JSON body and reads the whole
 * response. Callers must stay off the Android main thread.
 */
package me.dradetec.www.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * 访问服务端REST接口：路径相对于BASE_URL，同步执行，失败时返回null
 */
public class HttpHelper {

	public static final String BASE_URL = "http://www.host.example/app/rest/";

	/**
	 * Applies to the connect and the read separately, 15 seconds each.
	 */
	private static final int TIMEOUT = 15000;

	public static String get(String path) {
		return request("GET", path, null);
	}

	public static String get(String path, List<NameValuePair> params) {
		StringBuilder query = new StringBuilder(path);
		try {
			for (NameValuePair param : params) {
				// The first parameter gets '?' unless the path already has a query, e.g. path
				// "shop?id=1" plus page=2 gives "shop?id=1&page=2".
				query.append(query.indexOf("?") < 0 ? '?' : '&');
				query.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=');
				// A null value is sent as an empty value. Names and values are form-encoded, so a
				// space becomes '+', which toUrl then leaves as it is.
				query.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
			}
		} catch (Exception e) {
			// A null params list also ends up here and yields null.
			return null;
		}
		return request("GET", query.toString(), null);
	}

	public static String post(String path, JSONObject body) {
		// body must be non-null; a null body throws before any connection is made.
		return request("POST", path, body.toString());
	}

	public static String delete(String path) {
		return request("DELETE", path, null);
	}

	/**
	 * 路径和查询串中的中文、空格等字符按UTF-8编码，已编码的部分保持不变
	 */
	static URL toUrl(String path) throws Exception {
		StringBuilder url = new StringBuilder(BASE_URL);
		// Works on the UTF-8 bytes. Printable ASCII outside the listed characters is copied; every
		// other byte, space included, is percent-escaped, e.g. "a b" becomes "a%20b" and "中"
		// becomes "%E4%B8%AD". '%' is copied, so existing escapes pass through unchanged.
		for (byte b : path.getBytes("UTF-8")) {
			int c = b & 0xff;
			if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
				url.append((char) c);
			} else {
				url.append(String.format("%%%02X", c));
			}
		}
		return new URL(url.toString());
	}

	private static String request(String method, String path, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) toUrl(path).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200, including 201 or 204, yields null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			// An empty 200 body yields "" rather than null.
			return bytes.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path, including the early null returns.
				conn.disconnect();
			}
		}
	}
}
