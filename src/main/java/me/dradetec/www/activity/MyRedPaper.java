/*
 * Lists the merchants tied to the logged-in user in a pull-to-refresh grid and opens
 * MyRedPaperList for the tapped one. On create, PageTask loads the first page behind a progress
 * dialog, while PageTaskSmall uploads small-payment records stored in the "PAY" preferences.
 * Pulling down reloads from offset zero and replaces the grid; pulling up moves the offset on by
 * one page and appends. The tasks share mListItems, index and refreshFlag, and every load ends in
 * setBackGround, which shows the background and a toast when the grid is empty.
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
import android.os.StrictMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import me.dradetec.R;
import me.dradetec.www.adapter.NoScrollGridAdapter;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.model.Business;
import me.dradetec.www.tool.CacheOrHttp;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.tool.MD5Helper;
import me.dradetec.www.view.CustomProgressDialog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyRedPaper extends Activity implements View.OnClickListener {

	private PullToRefreshGridView mPullRefreshGridView;// 刷新框架对象
	private GridView mGridView;// GridView
	private ArrayList<Business> mListItems;// 初始化数据预备
	private NoScrollGridAdapter mAdapter;// GridViewAdapter
	private LinearLayout ll_activity_mycollect;
	/**
	 * Offset of the page to request next; GetDataTask resets it or moves it forward.
	 */
	int index = 0;
	/**
	 * Page size, so each paged request asks for at most 12 entries.
	 */
	int maxColumnNum = 12;
	/**
	 * Set by the refresh listener before each GetDataTask: 0 for pull-down, which replaces the
	 * list, and 1 for pull-up, which appends to it.
	 */
	int refreshFlag = 0;
	static final int MENU_SET_MODE = 0;

	@SuppressLint("NewApi")
	@TargetApi(9)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycollect);

		if (Build.VERSION.SDK_INT > 10) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}

		ll_activity_mycollect = (LinearLayout) findViewById(R.id.ll_activity_mycollect);
		LinearLayout title_left_btn = (LinearLayout) findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);
		TextView title_content = (TextView) findViewById(R.id.title_content);
		title_content.setText("我的红包列表");
		ImageView title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image.setBackgroundResource(R.drawable.btn_top_back);

		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
		mGridView = mPullRefreshGridView.getRefreshableView();

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						refreshFlag = 0;
						new GetDataTask().execute();

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						refreshFlag = 1;
						new GetDataTask().execute();
					}
				});

		mListItems = new ArrayList<Business>();
		// An empty TextView as the empty view keeps the grid blank instead of showing a message;
		// setBackGround supplies the notice.
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		tv.setText("");
		mPullRefreshGridView.setEmptyView(tv);

		mAdapter = new NoScrollGridAdapter(this, mListItems);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View parentView,
					int position, long id) {
				Intent intent = new Intent(MyRedPaper.this,
						MyRedPaperList.class);
				// The position indexes mListItems directly, which matches the grid because the
				// adapter was built on this same list.
				intent.putExtra("business_id", mListItems.get(position)
						.getId());
				startActivityForResult(intent, 501);
			}
		});

		// Both tasks start at once and run on their own; only PageTask fills the grid.
		PageTask pageTask = new PageTask(MyRedPaper.this);
		pageTask.execute("");

		// 小额支付的方法
		PageTaskSmall pageTaskSmall = new PageTaskSmall(MyRedPaper.this);
		pageTaskSmall.execute("");
	}

	/**
	 * GridView加载网络数据的地方
	 */
	public ArrayList<Business> getData(int type) {
		// Never returns null. An absent reply, a code other than 1, or any exception returns the
		// list built so far, which is empty unless an item partway through lacks business_id,
		// cover or title.
		ArrayList<Business> data = new ArrayList<Business>();
		try {
			SharedPreferences p = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
			// With user id 7 and index 24 the paged path is "goodsinfo/7/24/12". The unpaged path
			// is passed alongside, and type is 1 for a pull-down reload and 0 otherwise.
			String url = "goodsinfo/" + p.getInt("USERID", -1) + "/" + index
					+ "/" + maxColumnNum;
			String normalurl = "goodsinfo/" + p.getInt("USERID", -1);
			JSONObject json = CacheOrHttp.getData(url, normalurl, type);
			if (json != null) {
				if (json.getInt("code") == 1) {
					JSONArray jarray = json.getJSONArray("params");
					for (int j = 0; j < jarray.length(); j++) {
						Business bg = new Business();
						bg.setId(jarray.getJSONObject(j).getInt("business_id"));
						bg.setCover(jarray.getJSONObject(j).getString("cover"));
						bg.setTitle(jarray.getJSONObject(j).getString("title"));
						data.add(bg);
					}
					return data;
				} else {
					return data;
				}
			}
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return data;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_btn:
			finish();
			break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void setBackGround() {
		if (mListItems != null && mListItems.size() > 0) {
			// A fully transparent background lets the grid items show over it; with no items the
			// background is drawn opaque and the "no content" toast appears.
			ll_activity_mycollect.getBackground().setAlpha(0);
		} else {
			ll_activity_mycollect.getBackground().setAlpha(255);
			Toast.makeText(this, "无内容", Toast.LENGTH_SHORT).show();
		}
	}

	private class GetDataTask extends
			AsyncTask<Void, Void, ArrayList<Business>> {

		@Override
		protected ArrayList<Business> doInBackground(Void... params) {
			ArrayList<Business> list = null;
			try {
				// refreshFlag is read here on the worker thread, so the listener must set it
				// before calling execute, as it does.
				if (refreshFlag == 0) {
					index = 0;
					list = getData(1);
				} else {
					// Pull-up advances the offset before fetching, so starting from 0 it requests
					// offset 12.
					index = index + maxColumnNum;
					list = getData(0);
				}
			} catch (Exception e) {
			}
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<Business> result) {
			// A null or empty result leaves the list as it is, even on pull-down, so old entries
			// stay visible when a reload brings nothing back.
			if (result != null && result.size() > 0) {
				if (refreshFlag == 0) {
					mListItems.clear();
				}
				mListItems.addAll(result);
				mAdapter.notifyDataSetChanged();
			}
			setBackGround();
			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshGridView.onRefreshComplete();

			super.onPostExecute(result);
		}
	}

	/**
	 * 用异步对象加载数据
	 */
	class PageTask extends AsyncTask<String, Integer, String> {

		private Context context;
		private CustomProgressDialog pdialog;

		public PageTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			ArrayList<Business> li = new ArrayList<Business>();
			// Runs with index 0 at creation and adds straight into mListItems; the adapter only
			// redraws in onPostExecute.
			li = getData(0);
			if (li != null && li.size() > 0) {
				mListItems.addAll(li);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog is shown before the background work starts and dismissed in
			// onPostExecute.
			pdialog = new CustomProgressDialog(context, "正在拼命获取数据...",
					R.anim.frame);
			pdialog.show();
			super.onPreExecute();
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected void onPostExecute(String result) {
			mAdapter.notifyDataSetChanged();
			setBackGround();
			pdialog.removeCache();
			pdialog.dismiss();
		}
	}

	/**
	 * 小额支付的方法
	 */
	class PageTaskSmall extends AsyncTask<String, Integer, String> {

		private Context context;

		public PageTaskSmall(Context context) {
			this.context = context;
		}

		@SuppressLint("NewApi")
		@Override
		protected String doInBackground(String... params) {
			SharedPreferences mSharedPreferences = MyRedPaper.this
					.getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
			int userid = mSharedPreferences.getInt("USERID", -1);
			// Without a saved user id, nothing is uploaded.
			if (userid != -1) {
				mSharedPreferences = MyRedPaper.this.getSharedPreferences(
						"PAY", Context.MODE_PRIVATE);
				Set<String> customSet = mSharedPreferences.getStringSet(
						"DATA", null);
				if (customSet != null) {
					// Iterating over an array copy lets records be removed from customSet inside
					// the loop without disturbing the iteration.
					String[] data = customSet.toArray(new String[customSet
							.size()]);
					for (int i = 0; i < data.length; i++) {
						// 每条记录: 商家id*商品id*用户id*总价，只上传当前用户的
						String[] fields = data[i].trim().split("\\*");
						int pbusiness_id = Integer.parseInt(fields[0].trim());
						int pgoodid = Integer.parseInt(fields[1].trim());
						if (Integer.parseInt(fields[2].trim()) != userid) continue;
						double ptotalprice = Double
								.parseDouble(fields[3].trim());

						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair(
								"business_id", String.valueOf(pbusiness_id)));
						nameValuePairs.add(new BasicNameValuePair(
								"goodsid", String.valueOf(pgoodid)));
						nameValuePairs.add(new BasicNameValuePair("uid",
								String.valueOf(userid)));
						// The signature is the MD5 of the three ids joined with no separator, so
						// the record above signs "3157".
						nameValuePairs.add(new BasicNameValuePair("md5",
								MD5Helper.md5(pbusiness_id + "" + pgoodid
										+ "" + userid)));
						nameValuePairs.add(new BasicNameValuePair(
								"totalsmallprice", String
										.valueOf(ptotalprice)));

						JSONObject json = HttpResponseHelper.operateResponse(HttpHelper.get("goods/robsmall", nameValuePairs));
								
						if (json != null) {
							try {
								// Only code 1 removes a record; any other reply leaves it stored
								// to be sent again on a later run.
								if (json.getInt("code") == 1) {
									customSet.remove(data[i].trim());
									// clear() drops every key in "PAY" before DATA is rewritten,
									// so DATA is the only value kept there. Each success commits
									// at once, so records already sent stay removed even if a
									// later one fails.
									SharedPreferences.Editor edit = mSharedPreferences
											.edit().clear();
									edit.putStringSet("DATA", customSet);
									edit.commit();
									// 已成功
								}
							} catch (JSONException e) {
								// A reply without an integer code stops the upload and leaves this
								// record and all later ones stored for the next run.
								return null;
							}
						}
					}
					return null;
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

}
