/*
 * Reads the installed package's version code once at startup into a static field that update
 * checks compare with the server's version.
 */
package me.dradetec.www.application;

import android.app.Application;
import android.content.pm.PackageManager;

/**
 * 记录当前安装的版本号，供检查更新时与服务端版本比较
 */
public class BaseApplication extends Application {

	/**
	 * Stays 0 when the package lookup fails.
	 */
	public static int mVersionCode;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			mVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
