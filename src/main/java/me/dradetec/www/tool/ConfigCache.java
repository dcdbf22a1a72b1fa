package me.dradetec.www.tool;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import me.dradetec.www.application.CswhApplication;
import me.dradetec.www.db.CswhSQLiteUtils;

public class ConfigCache
{
	private final static String TAG = ConfigCache.class.getName();
	/**
	 * Both timeouts are 1,200,000 ms, but only the mobile one is read.
	 */
	public static final int CONFIG_CACHE_MOBILE_TIMEOUT = 20 * 60 * 1000; // 20分钟
	public static final int CONFIG_CACHE_WIFI_TIMEOUT = 20 * 60 * 1000;

	@SuppressLint("SimpleDateFormat")
	public static HashMap<String, String> getUrlCache(String url)
	{
		HashMap<String, String> hm = null;
		String filePath = null;
		String fileDate = null;
		if(url == null) return null;
		filePath = CswhSQLiteUtils.getFilePathData(url);
		fileDate = CswhSQLiteUtils.getFileDateData(url);
		if(filePath == null) return null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		File file = new File(filePath);
		if(!file.exists() || !file.isFile())
			return null;
		try
		{
			// Example: written at 10:00:00 and read at 10:20:00 gives 1,200,000 ms, which meets
			// the timeout, so the flag is "-1".
			Date filedate = sdf.parse(fileDate);
			Date today = new Date();
			String strtoday = sdf.format(today);
			// Formatting and reparsing drops milliseconds, matching the precision of the stored
			// date.
			Date nowDate = sdf.parse(strtoday);
			// The map is created after the date parse but before the file read. A bad stored date
			// returns null, while a read failure returns an empty map.
			hm = new HashMap<String, String>();
			String filecontent = FileUtils.readTextFile(file);
			// flag为-1表示缓存已过期
			if(nowDate.getTime() - filedate.getTime() >= CONFIG_CACHE_MOBILE_TIMEOUT)
				hm.put("flag", "-1");
			else
				hm.put("flag", "0");
			hm.put("result", filecontent);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return hm;
	}

	@SuppressLint("SimpleDateFormat")
	public static void setUrlCache(String data, String url, String normalurl)
	{
		// Nothing is cached when the data directory is unset.
		if(CswhApplication.mSdcardDataDir != null)
		{
			File dir = new File(CswhApplication.mSdcardDataDir);
			if(!dir.exists()
					&& Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				dir.mkdirs();
			// The same url always maps to the same file, which is overwritten.
			String filePath = CswhApplication.mSdcardDataDir + "/"
					+ StringUtils.replaceUrlWithPlus(url);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			String strdate = sdf.format(date);
			// The database row is replaced before the file is written. If the write fails, the row
			// points at the old or a missing file, and getUrlCache returns null for a missing one.
			CswhSQLiteUtils.deleteCacheData(normalurl);
			CswhSQLiteUtils.insertCacheData(url,  normalurl, filePath, strdate);
			File file = new File(CswhApplication.mSdcardDataDir + "/" + StringUtils.replaceUrlWithPlus(url));
			try
			{
				FileUtils.writeTextFile(file, data);
			}
			catch(IOException e)
			{
				Log.d(TAG, "write " + file.getAbsolutePath() + " data failed!");
				e.printStackTrace();
			}
		}
	}
}
