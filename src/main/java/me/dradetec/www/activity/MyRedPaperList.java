/*
 * Shows the red packets of one business in a pull-to-refresh list, with an auto-rotating ad pager
 * added as the list footer. On create, PageTask loads the ads and the first page of ten rows off
 * the main thread, replays pending purchase records kept in the "PAY" preferences against the
 * server, then builds the pager and list adapter on the main thread. Later pull-down and load-more
 * requests run through PageTaskRefresh, which fills the same shared list and reads the same index
 * offset. The ad rotation runnable is posted only when ads exist, and onDestroy removes it.
 */
package me.dradetec.www.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import me.dradetec.R;
import me.dradetec.www.adapter.RedPaperViewAdapter;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.model.Ad;
import me.dradetec.www.tool.CacheOrHttp;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.tool.MD5Helper;
import me.dradetec.www.tool.MyOptions;
import me.dradetec.www.view.AdvViewPager;
import me.dradetec.www.view.CustomProgressDialog;
import me.dradetec.www.view.OnRefreshListener;
import me.dradetec.www.view.RefreshListView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyRedPaperList extends Activity implements View.OnClickListener,
		OnRefreshListener {
	// flag 0==添加,1==刷新
	protected RefreshListView mListView;
	private LinearLayout ll_redpaperlist;
	/**
	 * Row maps shared by both tasks and the adapter; the adapter is built over this same instance,
	 * so tasks change it in place and then call notifyDataSetChanged.
	 */
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Offset of the first row requested from the server; pull-down resets it to 0 and load-more
	 * adds 10 before fetching.
	 */
	private int index = 0;
	public int business_id = 0;
	int refreshFlag = 0;
	private RedPaperViewAdapter adapter;
	private AdvViewPager vpAdv = null;
	private List<View> advs = null;
	/**
	 * Pager position, kept in step by the page listener so the rotation runnable continues from
	 * the page the user last saw.
	 */
	private int currentPage = 0;
	/**
	 * Stays null until initAd parses a successful response; setAd checks for that.
	 */
	private List<Ad> adList;
	@SuppressLint("HandlerLeak")
	private Handler handler;
	private MyThread thread;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = MyOptions.getListOptions();
	private LinearLayout rlAdv;

	@SuppressLint({ "NewApi" })
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redpaperlist);
		// Only on API 11 and above; the VM policy uses penaltyDeath, so a leaked SQLite object
		// kills the process rather than only logging.
		if (Build.VERSION.SDK_INT > 10) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}
		initUI();
		handler = new Handler();
		thread = new MyThread();
		// getExtras() is read without a null check, so callers must start this screen with a
		// "business_id" extra.
		business_id = this.getIntent().getExtras().getInt("business_id");
		new PageTask(this).execute("");
	}

	public void initUI() {
		ll_redpaperlist = (LinearLayout) this
				.findViewById(R.id.ll_redpaperlist);
		LinearLayout title_left_btn = (LinearLayout) this
				.findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);
		TextView title_content = (TextView) findViewById(R.id.title_content);
		title_content.setText("红包详情");
		ImageView title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image.setBackgroundResource(R.drawable.btn_top_back);
		mListView = (RefreshListView) this
				.findViewById(R.id.list_circle_common);
		rlAdv = (LinearLayout) LayoutInflater.from(MyRedPaperList.this)
				.inflate(R.layout.activity_common_advpager, null);
		vpAdv = (AdvViewPager) rlAdv.findViewById(R.id.vpAdv_ad);
		mListView.addFooterView(rlAdv, null, false);
	}

	/**
	 * Builds one page of row maps from the JSON "params" array when "code" is 1; any other code, a
	 * null response or an exception yields the rows gathered so far, possibly none. The type
	 * argument is passed straight to CacheOrHttp, with 0 used for the first load and load-more and
	 * 1 for pull-down.
	 */
	public List<HashMap<String, Object>> getData(int type) {
		List<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		try {
			SharedPreferences userPrefs = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
			// -1 is used when no user id is stored, and it is still put into the URL.
			int userid = userPrefs.getInt("USERID", -1);
			// Paged path ends in offset and page size, e.g. user 7, business 5, index 20 gives
			// goodsinfo/redpaper/7/5/20/10; normalurl is the same path without paging.
			String url = "goodsinfo/redpaper/" + userid + "/" + business_id
					+ "/" + index + "/" + 10;
			String normalurl = "goodsinfo/redpaper/" + userid + "/"
					+ business_id;
			JSONObject json = CacheOrHttp.getData(url, normalurl, type);
			if (json != null && json.getInt("code") == 1) {
				JSONArray jarray = json.getJSONArray("params");
				for (int j = 0; j < jarray.length(); j++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("title", jarray.getJSONObject(j).getString("title"));
					map.put("content", jarray.getJSONObject(j).getString(
							"content"));
					String str_start_time = jarray.getJSONObject(j)
							.get("start_time").toString().trim();
					// Drops the last two characters of the time text; a value shorter than two
					// characters throws, which the catch turns into returning the rows built
					// before it.
					str_start_time = str_start_time.substring(0,
							str_start_time.length() - 2).trim();
					String str_end_time = jarray.getJSONObject(j)
							.get("end_time").toString().trim();
					str_end_time = str_end_time.substring(0,
							str_end_time.length() - 2).trim();
					map.put("start_time", str_start_time);
					map.put("end_time", str_end_time);
					map.put("business_id", jarray.getJSONObject(j).getInt(
							"business_id"));
					map.put("price", jarray.getJSONObject(j).getDouble("price"));
					map.put("id", jarray.getJSONObject(j).getInt("id"));
					map.put("goods_id", jarray.getJSONObject(j).getInt(
							"goods_id"));
					map.put("mark", jarray.getJSONObject(j).getString("mark"));
					map.put("cover", jarray.getJSONObject(j).getString("cover"));
					map.put("exchangeplace", jarray.getJSONObject(j).getString(
							"exchangeplace"));
					map.put("exchangetime", jarray.getJSONObject(j).getString(
							"exchangetime"));
					map.put("bigoneprice", jarray.getJSONObject(j).getDouble(
							"bigoneprice"));
					map.put("userlimitprice", jarray.getJSONObject(j).getDouble(
							"userlimitprice"));
					result.add(map);
				}
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Loads ads for the location stored in "LOCATION" preferences, using the plural keys first and
	 * the singular ones as fallback; without a success code, or on any exception, it hides the
	 * pager.
	 */
	public void initAd(int type) {
		try {
			SharedPreferences locationPrefs = getSharedPreferences("LOCATION", Context.MODE_PRIVATE);
			String CITYS = locationPrefs.getString("CITYS",
					locationPrefs.getString("CITY", ""));
			String PROVINCES = locationPrefs.getString("PROVINCES",
					locationPrefs.getString("PROVINCE", ""));
			String DISTRICTS = locationPrefs.getString("DISTRICTS",
					locationPrefs.getString("DISTRICT", ""));
			JSONObject adjson = CacheOrHttp.getData("adofgoods?province="
					+ PROVINCES + "&city=" + CITYS + "&district=" + DISTRICTS,
					"adofgoods?province=" + PROVINCES + "&city=" + CITYS
							+ "&district=" + DISTRICTS, type);
			if (adjson != null && adjson.getInt("code") == 1) {
				adList = new ArrayList<Ad>();
				JSONArray jarray = adjson.getJSONArray("params");
				for (int j = 0; j < jarray.length(); j++) {
					Ad ad = new Ad();
					ad.setId(jarray.getJSONObject(j).getInt("id"));
					ad.setPhotourl(jarray.getJSONObject(j).getString("photourl"));
					ad.setTitle(jarray.getJSONObject(j).getString("title"));
					ad.setBusiness_id(jarray.getJSONObject(j).getInt("business_id"));
					adList.add(ad);
				}
			} else {
				vpAdv.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			vpAdv.setVisibility(View.GONE);
		}
	}

	/**
	 * Must run on the main thread after initAd: builds one ImageView per ad, each opening Goods
	 * for its business unless that id is 0, then attaches the adapter and starts rotation 8 s
	 * later. With no ads the whole footer is hidden and no rotation is posted.
	 */
	public void setAd() {
		advs = new ArrayList<View>();
		if (adList != null && adList.size() > 0) {
			for (int i = 0; i < adList.size(); i++) {
				ImageView iv = new ImageView(this);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				final int bID = adList.get(i).getBusiness_id();
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (bID != 0) {
							Intent intent = new Intent(MyRedPaperList.this,
									Goods.class);
							Bundle bundle = new Bundle();
							bundle.putInt("business_id", bID);
							intent.putExtras(bundle);
							startActivityForResult(intent, 12);
						}
					}
				});
				imageLoader.displayImage(adList.get(i).getPhotourl(), iv,
						options);
				advs.add(iv);
			}
			AdvAdapter adv = new AdvAdapter();
			vpAdv.setAdapter(adv);
			vpAdv.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int arg0) {
					currentPage = arg0;
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}

				@Override
				public void onPageScrollStateChanged(int arg0) {

				}
			});
			handler.postDelayed(thread, 8000);
		} else {
			rlAdv.setVisibility(View.GONE);
		}
	}

	/**
	 * Advances the pager one page every 8 s and wraps at the end, e.g. with 3 ads currentPage 2
	 * becomes 3, which is past index 2, so it resets to 0. It reposts itself, so only onDestroy's
	 * removeCallbacks stops it.
	 */
	private class MyThread implements Runnable {
		@Override
		public void run() {
			currentPage++;
			if (currentPage > advs.size() - 1) {
				currentPage = 0;
			}
			vpAdv.setCurrentItem(currentPage);
			handler.postDelayed(thread, 8000);
		}
	}

	/**
	 * Pages are the prebuilt ImageViews themselves, so the view and the key object are the same
	 * instance and isViewFromObject compares by identity.
	 */
	class AdvAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return advs.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(advs.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(advs.get(position));
			return advs.get(position);
		}
	}

	class PageTask extends AsyncTask<String, Integer, String> {
		private Context context;
		private CustomProgressDialog pdialog;

		public PageTask(Context context) {
			this.context = context;
		}

		@SuppressLint("NewApi")
		@Override
		protected String doInBackground(String... params) {
			// Both loads run here, off the main thread, with type 0.
			initAd(0);
			List<HashMap<String, Object>> result = getData(0);
			// An empty first page leaves any earlier list contents in place.
			if (result != null && result.size() > 0) {
				list.clear();
				list.addAll(result);
			}
			SharedPreferences userPrefs = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
			int userid = userPrefs.getInt("USERID", -1);
			SharedPreferences payPrefs = getSharedPreferences("PAY", Context.MODE_PRIVATE);
			// Entries are "*"-separated strings, e.g. "5*12*7*3.5" is business 5, goods 12, user
			// 7, total 3.5; only entries matching this screen's business and the current user are
			// sent.
			Set<String> customSet = payPrefs.getStringSet("DATA", null);
			if(customSet==null){
				return null;
			}
			// Loops over an array copy, so removing matched entries from customSet does not
			// disturb the iteration.
			String[] data = customSet.toArray(new String[customSet.size()]);
			String[] remind;
			for (int i = 0; i < data.length; i++) {
				//取出的格式为：business_id*goodid*user_id*totalprice
				remind = data[i].trim().split("\\*");
				int pbusiness_id = Integer.parseInt(remind[0].trim());
				int pgoodid = Integer.parseInt(remind[1].trim());
				int puserid = Integer.parseInt(remind[2].trim());
				double ptotalprice = Double.parseDouble(remind[3].trim());
				if (pbusiness_id == business_id && puserid == userid) {
					//购买红包
					List<NameValuePair> Nameparams = new ArrayList<NameValuePair>();
					Nameparams.add(new BasicNameValuePair("business_id", ""
							+ business_id));
					Nameparams
							.add(new BasicNameValuePair("goodsid", pgoodid + ""));
					Nameparams.add(new BasicNameValuePair("uid", userid + ""));
					// The md5 field hashes the three ids joined with no separator, e.g. 5, 12 and
					// 7 give "5127".
					Nameparams.add(new BasicNameValuePair("md5", MD5Helper
							.md5(business_id + "" + pgoodid + "" + userid)));
					Nameparams.add(new BasicNameValuePair("totalsmallprice",
							ptotalprice + ""));
					JSONObject jsonY = HttpResponseHelper
							.operateResponse(HttpHelper.get("goods/robsmall",
									Nameparams));
					if (jsonY != null) {
						try {
							if (jsonY.getInt("code") == 1) {
								//补购成功
								customSet.remove(data[i].trim());
								// clear() wipes every key in "PAY" before the reduced set is
								// written back, so "DATA" is the only key kept in that file after
								// a success.
								SharedPreferences.Editor edit = payPrefs.edit().clear();
								edit.putStringSet("DATA", customSet);
								edit.commit();
							}
						} catch (JSONException e) {
							// A malformed response stops processing of any remaining entries; they
							// stay stored for the next load.
							return null;
						}
					} 
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			pdialog = new CustomProgressDialog(context, "正在拼命获取数据...",
					R.anim.frame);
			pdialog.show();
			super.onPreExecute();
		}

		@SuppressLint({ "SimpleDateFormat", "ResourceAsColor", "InlinedApi" })
		@Override
		protected void onPostExecute(String result) {
			// 广告
			setAd();
			// 无内容
			setBackGround();
			// Adapter and refresh listener are set only here, after the first load, so
			// PageTaskRefresh never runs before the adapter it notifies exists.
			refreshFlag = 1;
			adapter = new RedPaperViewAdapter(context, list);
			mListView.setAdapter(adapter);
			mListView.setOnRefreshListener(MyRedPaperList.this);
			pdialog.removeCache();
			pdialog.dismiss();
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.title_left_btn:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the self-reposting ad rotation so it does not outlive the activity.
		handler.removeCallbacks(thread);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Only request code 1000 reloads; it resets the offset and replaces the list like a
		// pull-down.
		case 1000:
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					index = 0;
					new PageTaskRefresh(MyRedPaperList.this)
							.execute(new Integer[] { 1 });
				}
			}, 0);
			break;
		}
	}

	public void setBackGround() {
		// Background is fully transparent while rows exist and opaque, with a toast, when the list
		// is empty.
		if (list != null && list.size() > 0) {
			ll_redpaperlist.getBackground().setAlpha(0);
		} else {
			ll_redpaperlist.getBackground().setAlpha(255);
			Toast.makeText(this, "无内容", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * params[0] 0 appends the next page after the footer hides; any other value replaces the list
	 * after the header hides. An empty result leaves the current rows unchanged in both cases.
	 */
	class PageTaskRefresh extends AsyncTask<Integer, Integer, Integer> {
		private Context context;
		private List<HashMap<String, Object>> rows;

		public PageTaskRefresh(Context context) {
			this.context = context;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			if (params[0] == 0) {
				rows = getData(0);
				return 0;
			} else {
				rows = getData(1);
				return 1;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressLint({ "SimpleDateFormat", "ResourceAsColor", "InlinedApi" })
		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				mListView.hideFooterView();
				if (rows != null && rows.size() > 0) {
					list.addAll(rows);
				}
				adapter.notifyDataSetChanged();
			} else {
				mListView.hideHeaderView();
				if (rows != null && rows.size() > 0) {
					list.clear();
					list.addAll(rows);
				}
				adapter.notifyDataSetChanged();
			}
			setBackGround();
		}
	}

	/**
	 * Waits 1 s, then reloads from offset 0 with type 1.
	 */
	@Override
	public void onDownPullRefresh() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				index = 0;
				new PageTaskRefresh(MyRedPaperList.this)
						.execute(new Integer[] { 1 });
			}
		}, 1000);
	}

	@Override
	public void onLoadingMore() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Offset moves by the page size before the fetch, e.g. 0 becomes 10, requesting
				// rows 10 to 19.
				index = index + 10;
				new PageTaskRefresh(MyRedPaperList.this)
						.execute(new Integer[] { 0 });
			}
		}, 1000);
	}
}
