/*
 * Hashes the UTF-8 bytes of text with MD5 and returns 32 lowercase hex digits.
 */
package me.dradetec.www.tool;

import java.security.MessageDigest;

public class MD5Helper {

	/**
	 * @return 小写十六进制的MD5摘要
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking gives each byte as 0..255, e.g. -1 prints as "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
