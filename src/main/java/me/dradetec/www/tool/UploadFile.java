/*
 * Sends form fields and files in one multipart/form-data POST, streaming each file from disk into
 * the request. All field parts are written before all file parts, each opened by the boundary, and
 * the body ends with the closing boundary. The response body is read and discarded, so the method
 * signals success only by returning and failure only by throwing.
 */
package me.dradetec.www.tool;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.NameValuePair;

/**
 * 以multipart/form-data方式上传文件
 */
public class UploadFile {

	private static final String LINE = "\r\n";

	/**
	 * 上传：每个文件一段，段名为Map的键、文件名为文件本身的名字；fields为普通表单字段。
	 * 服务端返回不是200时抛出IOException
	 */
	public void post(String url, Map<String, File> files, List<NameValuePair> fields) throws IOException {
		// A random UUID as the boundary makes a clash with file content unlikely.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// fields and files must both be non-null, though either may be empty.
			for (NameValuePair field : fields) {
				out.write(("--" + boundary + LINE
						+ "Content-Disposition: form-data; name=\"" + field.getName() + "\"" + LINE + LINE)
						.getBytes("UTF-8"));
				// A null field value is sent as an empty part.
				out.write((field.getValue() == null ? "" : field.getValue()).getBytes("UTF-8"));
				out.write(LINE.getBytes("UTF-8"));
			}
			for (Map.Entry<String, File> file : files.entrySet()) {
				out.write(("--" + boundary + LINE
						+ "Content-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\""
						+ file.getValue().getName() + "\"" + LINE
						+ "Content-Type: application/octet-stream" + LINE + LINE).getBytes("UTF-8"));
				InputStream in = new FileInputStream(file.getValue());
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				// The CRLF after the file bytes ends the part before the next boundary line.
				out.write(LINE.getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "--" + LINE).getBytes("UTF-8"));
			out.flush();
			out.close();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("上传失败，HTTP " + code);
			}
			InputStream response = conn.getInputStream();
			while (response.read() != -1) {
			}
			response.close();
		} finally {
			// Runs even when a write or the status check throws.
			conn.disconnect();
		}
	}
}
