/*
 * Sets up process-wide state at startup and publishes it through static fields that other code
 * reads directly: the local database helper, the data cache directory, the device id, a network
 * flag and the location. onCreate runs in a fixed order: the storage directories exist before the
 * image loader is pointed at the Cache directory, and locate() fills the location fields and the
 * LOCATION preferences before the polling service is started. Location falls back to the default
 * coordinates whenever no enabled provider has a cached fix.
 */
package me.dradetec.www.application;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;

import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.List;

import me.dradetec.www.db.CswhSQLiteHelper;
import me.dradetec.www.service.PollingService;

/**
 * 应用入口：本地数据库、缓存目录、图片加载、设备号、定位、推送和后台轮询服务
 */
public class CswhApplication extends BaseApplication {

	public static CswhSQLiteHelper mSQLiteHelper;
	/** 接口数据缓存目录，图片缓存在同级的Cache目录 */
	public static String mSdcardDataDir;
	public static String DeviceCode;
	public static String city = "";
	/** 未能定位时用默认位置 */
	public static double latitude = 30.752226;
	public static double longitude = 120.65841;
	/** 0表示没有网络 */
	public static int mNetWorkState;

	@Override
	public void onCreate() {
		super.onCreate();
		// Version 1 of cswh.db; the helper registers its SQL in its constructor, and the tables
		// are created when the database is first opened.
		mSQLiteHelper = new CswhSQLiteHelper(this, "cswh.db", null, 1);

		// The data and image caches share the root <external storage>/cswh; mkdirs does nothing
		// when a directory already exists, and its result is not checked.
		String root = Environment.getExternalStorageDirectory().getPath() + "/cswh";
		mSdcardDataDir = root + "/config";
		new File(mSdcardDataDir).mkdirs();
		File imageDir = new File(root + "/Cache");
		imageDir.mkdirs();
		// UnlimitedDiskCache puts no size limit on the Cache directory.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.diskCache(new UnlimitedDiskCache(imageDir)).build());

		DeviceCode = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// A snapshot taken once at startup: 1 when the active network is connected, 0 when there
		// is none or it is not connected; it is not updated here afterwards.
		mNetWorkState = network != null && network.isConnected() ? 1 : 0;

		locate();
		// The returned client id is not kept here.
		PushManager.getInstance().getClientid(this);
		startService(new Intent(this, PollingService.class));
	}

	/**
	 * 取最近一次定位写入LOCATION，各页面按其中的坐标和省市区查询
	 */
	private void locate() {
		// The editor is taken before the try, so the coordinates are still written when a location
		// or geocoding call throws.
		SharedPreferences.Editor edit = getSharedPreferences("LOCATION", Context.MODE_PRIVATE).edit();
		try {
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Only enabled providers are asked, and only for their last cached fix. The first fix
			// found is used and no new fix is requested, so a device that has never located keeps
			// the default coordinates.
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) {
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					break;
				}
			}
			// Reverse-geocodes whatever coordinates are current, defaults included. If Geocoder
			// throws, the catch absorbs it; city and the PROVINCE/CITY/DISTRICT keys then keep
			// their earlier values.
			List<Address> addresses = new Geocoder(this).getFromLocation(latitude, longitude, 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address address = addresses.get(0);
				// city is never null, unlike the CITY preference, which may store the null that
				// getLocality returns.
				city = address.getLocality() == null ? "" : address.getLocality();
				edit.putString("PROVINCE", address.getAdminArea());
				edit.putString("CITY", address.getLocality());
				edit.putString("DISTRICT", address.getSubLocality());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Coordinates are stored as text, e.g. 30.752226 is stored as "30.752226". commit writes
		// synchronously on the calling thread.
		edit.putString("LATITUDE", latitude + "");
		edit.putString("LONGITUDE", longitude + "");
		edit.commit();
	}
}
