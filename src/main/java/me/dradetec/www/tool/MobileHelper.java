/*
 * Tests a string against the mainland mobile-number pattern; null gives false.
 */
package me.dradetec.www.tool;

public class MobileHelper {

	/**
	 * 中国大陆手机号码：11位，以13、14、15、16、17、18、19开头
	 */
	public static boolean isMobileNO(String mobile) {
		// matches requires the whole string, so "+86" prefixes or spaces fail.
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}
}
