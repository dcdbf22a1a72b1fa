/*
 * Stand-in for the ShareSDK one-key-share theme enum (cn.sharesdk.onekeyshare.OnekeyShareTheme),
 * which no registry serves: the two built-in share panel themes.
 */
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme {
	SKYBLUE, CLASSIC
}
