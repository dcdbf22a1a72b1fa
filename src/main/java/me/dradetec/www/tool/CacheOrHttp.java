package me.dradetec.www.tool;

import java.util.HashMap;
import java.util.List;

import me.dradetec.www.db.CswhSQLiteUtils;
import me.dradetec.www.http.HttpHelper;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Type 0 reads the cache first; any other type always fetches and replaces the cache. Every method
 * returns null when nothing usable was obtained, because all exceptions are swallowed.
 */
public class CacheOrHttp {

	/**
	 * 从缓存或者Http请求中获取数据
	 * @param url 请求的完整路径
	 * @param normalurl 请求的相对路径
	 * @param type 缓存方式
	 * @return
	 */
	public static JSONObject getData(String url, String normalurl, int type)
	{
		JSONObject retJSON = null;
		
		// No cache: fetch, and store if code is 1. Flag "0" (fresh): return the cached copy. Flag
		// "-1" (expired): refetch, but fall back to the stale copy when the response is missing,
		// its code is not 1, or the request throws.
		if(type == 0)
		{
			try
			{
				HashMap<String, String> hm = ConfigCache.getUrlCache(url);
				if(hm == null)
				{
					JSONObject json = HttpResponseHelper.operateResponse(HttpHelper.get(url));
					if(json != null && json.getInt("code") == 1)
					{
						ConfigCache.setUrlCache(json.toString(), url, normalurl);
						retJSON = json;
					}
				}
				else
				{
					// getUrlCache can return a map without "flag" when the file read fails. The
					// resulting NullPointerException reaches the outer catch, so the result is
					// null.
					if(hm.get("flag").toString().equals("0"))
					{
						retJSON = new JSONObject(hm.get("result").toString());
					}
					else if(hm.get("flag").toString().equals("-1"))
					{
						try
						{
							JSONObject newJson = HttpResponseHelper.operateResponse(HttpHelper.get(url));
							if(newJson != null && newJson.getInt("code") == 1)
							{
								retJSON = newJson;
								ConfigCache.setUrlCache(newJson.toString(), url, normalurl);
							}
							else
							{
								retJSON = new JSONObject(hm.get("result").toString());
							}
						}
						catch(Exception e)
						{
							try
							{
								retJSON = new JSONObject(hm.get("result").toString());
							}
							catch(Exception ex)
							{
							}
						}
					}
				}
			}
			catch(Exception e)
			{
			}
		}
		else
		{
			try
			{
				JSONObject json = HttpResponseHelper.operateResponse(HttpHelper.get(url));
				if(json != null && json.getInt("code") == 1)
				{
					// setUrlCache deletes the normalurl entry again itself. The old entry is
					// removed only after a successful fetch; failures leave it in place.
					CswhSQLiteUtils.deleteCacheData(normalurl);
					ConfigCache.setUrlCache(json.toString(), url, normalurl);
					retJSON = json;
				}
			}
			catch(Exception e)
			{
			}
		}
		
		return retJSON;
	}
	
	/**
	 * 从缓存或者Http请求中获取数据
	 * @param url 请求的完整路径
	 * @param normalurl 请求的相对路径
	 * @param type 缓存方式
	 * @param params 参数
	 * @return
	 */
	public static JSONObject getData(String url, String normalurl, int type, List<NameValuePair> params)
	{
		JSONObject retJSON = null;
		
		if(type == 0)
		{
			try
			{
				// The cache key is url alone; params are not part of it.
				HashMap<String, String> hm = ConfigCache.getUrlCache(url);
				if(hm == null)
				{
					JSONObject json = HttpResponseHelper.operateResponse(HttpHelper.get(url, params));
					if(json != null && json.getInt("code") == 1)
					{
						ConfigCache.setUrlCache(json.toString(), url, normalurl);
						retJSON = json;
					}
				}
				else
				{
					if(hm.get("flag").toString().equals("0"))
					{
						retJSON = new JSONObject(hm.get("result").toString());
					}
					else if(hm.get("flag").toString().equals("-1"))
					{
						try
						{
							JSONObject newJson = HttpResponseHelper.operateResponse(HttpHelper.get(url, params));
							if(newJson != null && newJson.getInt("code") == 1)
							{
								retJSON = newJson;
								ConfigCache.setUrlCache(newJson.toString(), url, normalurl);
							}
							else
							{
								retJSON = new JSONObject(hm.get("result").toString());
							}
						}
						catch(Exception e)
						{
							try
							{
								retJSON = new JSONObject(hm.get("result").toString());
							}
							catch(Exception ex)
							{
							}
						}
					}
				}
			}
			catch(Exception e)
			{
			}
		}
		else
		{
			try
			{
				JSONObject json = HttpResponseHelper.operateResponse(HttpHelper.get(url, params));
				if(json != null && json.getInt("code") == 1)
				{
					CswhSQLiteUtils.deleteCacheData(normalurl);
					ConfigCache.setUrlCache(json.toString(), url, normalurl);
					retJSON = json;
				}
			}
			catch(Exception e)
			{
			}
		}
		
		return retJSON;
	}
	
	/**
	 * 未实现，始终返回null
	 * @param url 完整请求路径
	 * @param normal 相对请求路径
	 * @return
	 */
	public static JSONObject getPostData(String url, String normal)
	{
		return null;
	}

	/**
	 * 从缓存或者给定参数获取数据
	 * @param posturl POST请求路径
	 * @param url 请求的完整路径
	 * @param normalurl 请求的相对路径
	 * @param object 参数
	 * @param type 缓存方式
	 * @return
	 */
	public static JSONObject getPostData(String posturl, String url, String normalurl, JSONObject object , int type)
	{
		JSONObject retJSON = null;
		
		try
		{
			if(type == 0)
			{
				// The cache is keyed by url, while the request goes to posturl; the posted body is
				// not part of the key.
				HashMap<String, String> hm = ConfigCache.getUrlCache(url);
				if(hm == null)
				{
					JSONObject json = HttpResponseHelper.operateResponse(HttpHelper.post(posturl, object));
					if(json != null && json.getInt("code") == 1)
					{
						ConfigCache.setUrlCache(json.toString(), url, normalurl);
						retJSON = json;
					}
				}
				else
				{
					if(hm.get("flag").toString().equals("0"))
					{
						retJSON = new JSONObject(hm.get("result").toString());
					}
					else if(hm.get("flag").toString().equals("-1"))
					{
						try
						{
							JSONObject newJson = HttpResponseHelper.operateResponse(HttpHelper.post(posturl, object));
							if(newJson != null && newJson.getInt("code") == 1)
							{
								retJSON = newJson;
								ConfigCache.setUrlCache(newJson.toString(), url, normalurl);
							}
							else
							{
								retJSON = new JSONObject(hm.get("result").toString());
							}
						}
						catch(Exception e)
						{
							try
							{
								retJSON = new JSONObject(hm.get("result").toString());
							}
							catch(Exception ex)
							{
							}
						}
					}
				}
			}
			else
			{
				JSONObject json = HttpResponseHelper.operateResponse(HttpHelper.post(posturl, object));
				if(json != null && json.getInt("code") == 1)
				{
					CswhSQLiteUtils.deleteCacheData(normalurl);
					ConfigCache.setUrlCache(json.toString(), url, normalurl);
					retJSON = json;
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return retJSON;
	}
	
}
