/*
 * Shows a paged list of items fetched from the "goodsrob/pushrob/" endpoint, filtered by the
 * stored user id and location, and lets the user reload it or load more. PageTask loads the first
 * page behind a progress dialog, then creates the adapter and registers this activity as the
 * refresh listener. After that, every reload goes through PageTaskRefresh: a pull-down, a return
 * to the screen, message 1 from the adapter's handler, and load-more. Each of these sets the
 * shared offset index first, because getData reads it to build the URL. After each load,
 * setBackGround switches the background between its empty and list states.
 */
package me.dradetec.www.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.adapter.DayRobListAdapter;
import me.dradetec.www.tool.CacheOrHttp;
import me.dradetec.www.view.CustomProgressDialog;
import me.dradetec.www.view.OnRefreshListener;
import me.dradetec.www.view.RefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class DayRobList extends Activity implements View.OnClickListener,
		Handler.Callback, OnRefreshListener {

	private LinearLayout ll_dayroblist;
	
	protected RefreshListView mListView;

	/**
	 * This same list object is handed to the adapter, so loads change it in place with
	 * clear/addAll and then call notifyDataSetChanged instead of replacing it.
	 */
	List<HashMap<String, Object>> mItems = new ArrayList<HashMap<String, Object>>();
	
	private DayRobListAdapter mListAdapter;

	/**
	 * Offset of the first row requested, in steps of the page size 10. Reloads reset it to 0 and
	 * load-more adds 10, so after two load-more calls the request asks for rows 20 onward.
	 */
	int index = 0;
	/**
	 * Stays 0 until the first PageTask finishes. onResume also runs right after onCreate, and this
	 * flag keeps it from starting a refresh before mListAdapter exists.
	 */
	int refreshFlag = 0;

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				index = 0;
				new PageTaskRefresh(DayRobList.this)
						.execute(3);
			}
		}
	};

	@Override
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dayroblist);

		// The thread policy only logs disk and network access on the main thread, while the VM
		// policy kills the process on a leaked SQLite object.
		if (android.os.Build.VERSION.SDK_INT > 10) {
			StrictMode
					.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
							.detectDiskReads().detectDiskWrites().detectNetwork()
							.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}

		initUI();
	}

	public void initUI() {
		ll_dayroblist = (LinearLayout) findViewById(R.id.ll_dayroblist);
		
		/* 标题布局区 */
		TextView tv_title_text = (TextView) findViewById(R.id.title_content);
		tv_title_text.setText("红包开抢");
		ImageView z_title_image = (ImageView) findViewById(R.id.title_left_image);
		z_title_image.setBackgroundResource(R.drawable.btn_top_back);
		LinearLayout z_title_btn = (LinearLayout) findViewById(R.id.title_left_btn);
		z_title_btn.setOnClickListener(this);

		// 循环列表显示控件
		mListView = (RefreshListView) findViewById(R.id.list_circle_common);
		// The string argument is ignored by PageTask.doInBackground.
		new PageTask(this).execute("");
	}

	/**
	 * 初始化数据
	 */
	public List<HashMap<String, Object>> getData(int flag) {

		// Each location value prefers the plural key, falls back to the singular key, and ends at
		// an empty string when neither is stored.
		SharedPreferences sp2 = getSharedPreferences("LOCATION", MODE_PRIVATE);
		String CITYS = sp2.getString("CITYS", sp2.getString("CITY", ""));
		String PROVINCES = sp2.getString("PROVINCES", sp2.getString("PROVINCE", ""));
		String DISTRICTS = sp2.getString("DISTRICTS", sp2.getString("DISTRICT", ""));
		
		List<HashMap<String, Object>> result = null;
		
		SharedPreferences sp = getSharedPreferences("USERINFO", MODE_PRIVATE);
		// Without a stored user, -1 goes into the URL path.
		int userid = sp.getInt("USERID", -1);
		
		// For example, userid 7 and index 10 give
		// "goodsrob/pushrob/7/10/10?province=…&city=…&district=…", where the final 10 is the page
		// size.
		String url = "goodsrob/pushrob/" + userid + "/" + index + "/" + 10 + "?" +
				"province=" + PROVINCES + "&" +
				"city=" + CITYS + "&" +
				"district=" + DISTRICTS;
		
		String normalurl = "goodsrob/pushrob/";
		try {
			// PageTask passes flag 0 and PageTaskRefresh passes 1; normalurl is the path without
			// user, offset or query.
			JSONObject json = CacheOrHttp.getData(url, normalurl, flag);
			// No response, or any code other than 1, yields null, which every caller treats the
			// same as an empty page.
			if(json == null || json.getInt("code") != 1)
				return result;
			
			result = new ArrayList<HashMap<String, Object>>();
			JSONArray jarray = json.getJSONArray("params");
			
			// Every entry must carry all twelve fields with these types. If entry 3 lacks "cover",
			// the exception is caught below and the list holding entries 0 to 2 is returned.
			for (int j = 0; j < jarray.length(); j++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				
				map.put("goodsid", jarray.getJSONObject(j).getInt("goodsid"));
				map.put("business_id", jarray.getJSONObject(j).getInt("business_id"));
				map.put("dayRobTime", jarray.getJSONObject(j).getLong("dayRobTime"));
				map.put("continueTime", jarray.getJSONObject(j).getInt("continueTime"));
				map.put("kaishi", jarray.getJSONObject(j).getLong("kaishi"));
				map.put("jieshu", jarray.getJSONObject(j).getLong("jieshu"));
				map.put("title", jarray.getJSONObject(j).getString("title"));
				map.put("cover", jarray.getJSONObject(j).getString("cover"));
				map.put("serverTime", jarray.getJSONObject(j).getLong("serverTime"));
				map.put("totalprice", jarray.getJSONObject(j).getDouble("totalprice"));
				map.put("istoday", jarray.getJSONObject(j).getInt("istoday"));
				map.put("dayRobTimeother", jarray.getJSONObject(j).getString("dayRobTimeother"));
				
				result.add(map);
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (refreshFlag != 0) {
			// Shows the header view so the delayed reload looks like a pull; mode 1's
			// onPostExecute hides it again.
			mListView.refreshHeaderView();
			// Reloads in the background after 2 s, as a pull does. An empty result leaves the old
			// items, but the background and header are still updated.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					index = 0;
					new PageTaskRefresh(DayRobList.this)
					.execute(1);
				}
			}, 2000);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_btn:
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and just closes the activity.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void showShare(boolean silent, String platform, boolean captureView) {

		// Resets the stored FLAG to 0 and GOODSID to -1 before the share panel opens.
		SharedPreferences sp = getSharedPreferences("SHOWFLAG", MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();

		edit.putInt("FLAG", 0);
		edit.putInt("GOODSID", -1);
		edit.commit();

		OnekeyShare oks = new OnekeyShare();
		// title标题，微信、QQ和QQ空间等平台使用
		oks.setTitle("您周边的商家正在发现金及免费体验券,即刻下载获取");
		// titleUrl QQ和QQ空间跳转链接
		oks.setTitleUrl("http://www.app.example/Photo/download.html");
		// text是分享文本，所有平台都需要这个字段
		String customText = "您周边的商家正在发现金及免费体验券,即刻下载获取";
		oks.setText(customText);
		// imagePath是图片的本地路径，Linked-In以外的平台都支持此参数
		oks.setImagePath("");
		// imageUrl在微信、微博、Facebook平台中使用
		oks.setImageUrl("http://www.app.example/app/image/logo.png");
		// url微信、微博、Facebook等平台使用
		oks.setUrl("http://www.app.example/Photo/download.html");
		// comment是我对这条分享的评论，仅在人人网和QQ空间使用
		oks.setComment("comment");
		// site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite("抢红包");
		// siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl("http://www.app.example/Photo/download.html");
		// venueName是分享社区名称，仅在Foursquare使用
		oks.setVenueName("venueName");
		// venueDescription是分享社区描述，仅在Foursquare使用
		oks.setVenueDescription("venueDescription");
		// latitude是纬度数据，除在微信外所有平台都可以使用
		oks.setLatitude(23.056082f);
		// longitude是经度数据，除在微信外所有平台都可以使用
		oks.setLongitude(113.385710f);
		// 是否直接分享
		oks.setSilent(silent);
		oks.setShareFromQQAuthSupport(false);
		// 自定义分享面板的主题，内置SKYBLUE和CLASSIC
		String theme = "classic";
		// Compares the lowercased SKYBLUE name with the fixed "classic" string; any other value
		// falls to CLASSIC.
		if(OnekeyShareTheme.SKYBLUE.toString().toLowerCase().equals(theme)){
			oks.setTheme(OnekeyShareTheme.SKYBLUE);
		}else{
			oks.setTheme(OnekeyShareTheme.CLASSIC);
		}
		
		// 指定分享平台
		if(platform != null)
			oks.setPlatform(platform);
		// 令编辑页面显示为Dialog模式
		oks.setDialogMode();
		
		// 在授权时禁用SSO方式
		oks.disableSSOWhenAuthorize();
		oks.show(DayRobList.this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The handler field overrides handleMessage itself, and returning false here reports the
		// message as unhandled.
		return false;
	}

	/**
	 * 设置页面的背景颜色
	 */
	public void setBackGround() {
		// A null or empty list makes the background fully opaque and shows the "无内容" toast, while
		// any rows make it transparent.
		if(mItems == null || mItems.size() <= 0){
			ll_dayroblist.getBackground().setAlpha(255);
			Toast.makeText(this, "无内容", Toast.LENGTH_SHORT).show();
		}else{
			ll_dayroblist.getBackground().setAlpha(0);
		}
	}
	
	@Override
	public void onDownPullRefresh() {
		// Waits 1 s, then reloads from offset 0 in mode 1, which hides the header afterwards.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				index = 0;
				new PageTaskRefresh(DayRobList.this)
				.execute(1);
			}
		}, 1000);
	}
	
	@Override
	
	public void onLoadingMore() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Advances to the next page before fetching. For example, index 0 becomes 10 and
				// mode 0 appends those rows.
				index += 10;
				new PageTaskRefresh(DayRobList.this)
				.execute(0);
			}
		}, 1000);
	}
	
	// 异步刷新请求客户端信息
	class PageTask extends AsyncTask<String, Integer, String> {

		private CustomProgressDialog pdialog;
		private Context context;

		public PageTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			// Flag 0, unlike the 1 used by PageTaskRefresh.
			List<HashMap<String, Object>> result = getData(0);
			// On an empty or failed fetch mItems keeps its rows; onPostExecute still runs and
			// shows the empty state if there are none.
			if (result == null || result.size() <= 0) {
				return null;
			}
			mItems.clear();
			mItems.addAll(result);
			return null;
		}

		// onPreExecute方法用于在执行后台任务前做一些UI操作
		@Override
		protected void onPreExecute() {
			pdialog = new CustomProgressDialog(context, "正在拼命获取数据...",
					R.anim.frame);
			pdialog.show();

			super.onPreExecute();
		}

		// onPostExecute方法用于在执行完后台任务后更新UI,显示结果
		@SuppressLint({ "SimpleDateFormat", "InlinedApi" })
		@Override
		protected void onPostExecute(String result) {

			setBackGround();
			// From here on onResume may reload, since the adapter is created just below.
			refreshFlag = 1;
			mListAdapter = new DayRobListAdapter(context, mItems, handler);

			mListView.setAdapter(mListAdapter);

			// The listener is registered only now, so a pull or load-more can't reach
			// notifyDataSetChanged before the adapter exists.
			mListView.setOnRefreshListener(DayRobList.this);

			pdialog.removeCache();
			// 关闭进度条对话框
			pdialog.dismiss();
		}
	}

	// 异步刷新请求客户端信息
	class PageTaskRefresh extends AsyncTask<Integer, Integer, Integer> {
		private Context context;
		/**
		 * Carries the fetched page from doInBackground to onPostExecute. It stays null after an
		 * empty or failed fetch, which leaves mItems as it was.
		 */
		private List<HashMap<String, Object>> rows;

		public PageTaskRefresh(Context context) {
			this.context = context;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Mode 0 appends a page, mode 3 replaces the list from the adapter handler, and any
			// other mode replaces it after a pull. An empty or failed fetch leaves mItems
			// unchanged and returns the mode. Only onPostExecute changes mItems.
			if (params[0] == 0) {
				List<HashMap<String, Object>> result = getData(1);
				if (result == null || result.size() <= 0) {
					return 0;
				}
				rows = result;
				return 0;
			} else if (params[0] == 3) {
				List<HashMap<String, Object>> result = getData(1);
				if (result == null || result.size() <= 0) {
					return 3;
				}
				rows = result;
				return 3;
			} else {
				List<HashMap<String, Object>> result = getData(1);
				if (result == null || result.size() <= 0) {
					return 1;
				}
				rows = result;
				return 1;
			}
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		// onPostExecute方法用于在执行完后台任务后更新UI,显示结果
		@SuppressLint({ "SimpleDateFormat", "ResourceAsColor", "InlinedApi" })
		@Override
		protected void onPostExecute(Integer result) {
			// Mode 0 hides the footer and appends the rows. Mode 3 replaces them without touching
			// header or footer. Any other mode hides the header and replaces them.
			if (result == 0) {
				mListView.hideFooterView();
				if (rows != null) {
					mItems.addAll(rows);
				}
				mListAdapter.notifyDataSetChanged();
			} else if (result == 3) {
				if (rows != null) {
					mItems.clear();
					mItems.addAll(rows);
				}
				mListAdapter.notifyDataSetChanged();
			} else {
				mListView.hideHeaderView();
				if (rows != null) {
					mItems.clear();
					mItems.addAll(rows);
				}
				mListAdapter.notifyDataSetChanged();
			}
			// Runs in every mode, so a reload that leaves the list empty shows the toast again.
			setBackGround();
		}
	}

}
