/*
 * Turns a URL into a file name, e.g. "a/b?c=1" becomes "a+b+c+1"; null stays null.
 */
package me.dradetec.www.tool;

public class StringUtils {

	/**
	 * 把请求地址变成可作文件名的字符串：路径和查询串中的分隔符都换成"+"
	 */
	public static String replaceUrlWithPlus(String url) {
		if (url == null) {
			return null;
		}
		return url.replaceAll("[/\\\\?&=:*\"<>|\\s]", "+");
	}
}
