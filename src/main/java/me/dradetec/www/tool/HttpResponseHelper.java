/*
 * Turns a response string into a JSONObject; null input and any parse failure, including text that
 * is a JSON array, give null.
 */
package me.dradetec.www.tool;

import org.json.JSONObject;

/**
 * 把服务端返回的报文转成JSON：{code, msg, params}
 */
public class HttpResponseHelper {

	/**
	 * @return 报文为空或不是JSON时返回null
	 */
	public static JSONObject operateResponse(String response) {
		if (response == null) {
			return null;
		}
		try {
			return new JSONObject(response);
		} catch (Exception e) {
			return null;
		}
	}
}
