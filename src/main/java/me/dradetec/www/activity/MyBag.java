/*
 * Lists goods from goodsinfo/allgoods ten rows at a time, with the user's balance, userprice,
 * shown in tv_price. PageTask does the first load behind a progress dialog and only then creates
 * the adapter and wires the swipe layout, so refresh and load-more cannot fire before an adapter
 * exists. Refresh resets index to 0 and replaces the rows; load-more advances index by 10 and
 * appends. The adapter is given handler, whose message 1 checks an amount, posts it to duihuan,
 * stores the new total and reloads the first page.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.adapter.BagListViewAdapter;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.view.CustomProgressDialog;
import me.dradetec.www.view.SwipeRefreshLayout;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MyBag extends Activity implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnLoadListener{
	SwipeRefreshLayout mSwipeLayout;
	protected ListView mListView;
	private BagListViewAdapter adapter;
	private LinearLayout title_left_btn,ll_activity_bag;
	private TextView title_content,tv_price;
	/**
	 * index is the offset sent as "first"; userPrice is the last balance the server returned and
	 * is written by getData on a worker thread.
	 */
	int index = 0 ,userPrice = 0;
	/**
	 * Shared with the adapter and only ever changed in place, so notifyDataSetChanged sees every
	 * change.
	 */
	private List<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
	@SuppressLint({ "NewApi", "ShowToast" })
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bag);
		// Same StrictMode setup as the other screens: logging for thread violations, process death
		// on leaked SQLite objects.
		if (android.os.Build.VERSION.SDK_INT > 10 ) {
		    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
		    .detectDiskReads()
		    .detectDiskWrites()
		    .detectNetwork()
		    .penaltyLog()
		    .build());
		    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
		    .detectLeakedSqlLiteObjects()
		    .penaltyLog()
		    .penaltyDeath()
		    .build());
		}
        initUI();
	}
	public void initUI(){
		ll_activity_bag = (LinearLayout)findViewById(R.id.ll_activity_bag);
		title_content = (TextView)findViewById(R.id.title_content);
		title_content.setText("我的铜钱");
		ImageView img = (ImageView)findViewById(R.id.title_left_image);
		img.setBackgroundResource(R.drawable.btn_top_back);
		title_left_btn = (LinearLayout)findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);
		tv_price = (TextView)findViewById(R.id.tv_price);
		// Shows 0 until PageTask fills in the real balance.
		tv_price.setText("0");
		mListView = (ListView)findViewById(R.id.list_common);
		mSwipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container_common);
		new PageTask(MyBag.this).execute("");
	}
	/**
	 * Runs on worker threads. Returns null when there is no response or code is not 1, and an
	 * empty list when the array is empty. An exception partway through the rows returns the rows
	 * parsed so far.
	 */
	public List<HashMap<String,Object>> getData(){
		List<HashMap<String,Object>> result = new ArrayList<HashMap<String,Object>>();
		try {
			SharedPreferences sp = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
			List<NameValuePair> query = new ArrayList<NameValuePair>();
			query.add(new BasicNameValuePair("uid", sp.getInt("USERID", -1)+""));
			query.add(new BasicNameValuePair("first", index+""));
			// Page size 10 matches the step onLoad adds to index.
			query.add(new BasicNameValuePair("maxcolumn", "10"));
			JSONObject json = HttpResponseHelper.operateResponse(HttpHelper.get("goodsinfo/allgoods",query));
			if(json == null){
				result = null;
			}else{
				int code = json.getInt("code");
				if(code == 1 ){
					JSONObject obj = json.getJSONObject("params");
					// Side effect: every page fetch also refreshes userPrice.
					userPrice = obj.getInt("userprice");
					JSONArray array = obj.getJSONArray("array");
					for (int i = 0; i < array.length(); i++) {
						HashMap<String,Object> map = new HashMap<String,Object>();
						map.put("goodsinfoid", array.getJSONObject(i).getInt("goodsinfoid"));
						map.put("title", array.getJSONObject(i).getString("title"));
						map.put("price", array.getJSONObject(i).getDouble("price"));
						map.put("smalloneprice", array.getJSONObject(i).getDouble("smalloneprice"));
						map.put("gtitle", array.getJSONObject(i).getString("gtitle"));
						map.put("cover", array.getJSONObject(i).getString("cover"));
						result.add(map);
					}
				}else{
					result = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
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
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onLoad() {
		// The fetch starts after a two-second delay.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Advanced before fetching, e.g. from 0 to 10 for the second page; it is not
				// rolled back when a page comes back empty, so the next load asks for 20.
				index += 10;
				new DataTask() {
					@Override
					protected void onPostExecute(List<HashMap<String,Object>> buslist) {
						if(buslist != null && buslist.size()>0){
							list.addAll(buslist);
						}
						mSwipeLayout.setLoading(false);
						adapter.notifyDataSetChanged();
						setBackGround();
					}
				}.execute();
			}
		}, 2000);
	}
	@Override
	public void onRefresh() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				index = 0;
				new DataTask() {
					@Override
					protected void onPostExecute(List<HashMap<String,Object>> buslist) {
						// The list is cleared before the result is checked, so a null or empty
						// result leaves no rows and setBackGround shows the empty state.
						list.clear();
						if(buslist != null && buslist.size()>0){
							list.addAll(buslist);
						}
						mSwipeLayout.setRefreshing(false);
						adapter.notifyDataSetChanged();
						setBackGround();
					}
				}.execute();
			}
		}, 2000);
	}
	/**
	 * Alpha 0 hides the container's background while rows exist; with none it is made opaque and a
	 * toast is shown.
	 */
	public void setBackGround(){
		if(list != null && list.size() > 0){
			ll_activity_bag.getBackground().setAlpha(0);
		}else{
			ll_activity_bag.getBackground().setAlpha(255);
			Toast.makeText(this, "无内容", Toast.LENGTH_SHORT).show();
		}
	}
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) {
                case 1:  
                	@SuppressWarnings("unchecked")
					HashMap<String,Object> hp = (HashMap<String,Object>)msg.obj;
                	double duihuanprice = Double.parseDouble(hp.get("duihuanprice").toString().trim());
                	int goodsinfoid = Integer.parseInt(hp.get("goodsinfoid").toString().trim());
                	double price = Double.parseDouble(hp.get("price").toString().trim());
                	// Negative amounts and amounts above price are refused locally, e.g. 5 against
                	// a price of 3, and no request is sent.
                	if(duihuanprice < 0){
                		Toast.makeText(MyBag.this, "金额不能为零", Toast.LENGTH_SHORT).show();
                	}else if(duihuanprice > price){
                		Toast.makeText(MyBag.this, "可用余额不足", Toast.LENGTH_SHORT).show();
                	}else{
                		final JSONObject postData = new JSONObject();
                		try {
							SharedPreferences sp = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
							postData.put("price", duihuanprice);
							postData.put("goodsinfoid", goodsinfoid);
							postData.put("uid", sp.getInt("USERID", -1));
							// The duihuan post runs off the UI thread; onPostExecute is back on it
							// for toasts and views.
							new AsyncTask<Void, Void, JSONObject>() {
								@Override
								protected JSONObject doInBackground(Void... params) {
									return HttpResponseHelper.operateResponse(HttpHelper.post("duihuan", postData));
								}
								@Override
								protected void onPostExecute(JSONObject json) {
									try {
										if(json != null){
											int code = json.getInt("code");
											if(code == 1){
												Toast.makeText(MyBag.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
												// The server's totalprice replaces both the shown
												// balance and the stored PRICE.
												userPrice = json.getJSONObject("params").getInt("totalprice");
												tv_price.setText(userPrice + "");
												//sharedPrefrence storage
												SharedPreferences sp2 = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);  
												SharedPreferences.Editor editor = sp2.edit();
												editor.putInt("PRICE", userPrice);
												editor.commit();
												new Handler().postDelayed(new Runnable() {
													public void run() {
														// Unlike onRefresh, the list is cleared only when
														// data arrives, so a failed reload keeps the old
														// rows.
														index = 0;//starting page
														new DataTask() {
															@Override
															protected void onPostExecute(List<HashMap<String,Object>> buslist) {
																if(buslist != null && buslist.size()>0){
																	list.clear();
																	list.addAll(buslist);
																}
																mSwipeLayout.setRefreshing(false);
																adapter.notifyDataSetChanged();
																setBackGround();
															}
														}.execute();
													}
												}, 2000);
											}else{
												Toast.makeText(MyBag.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
											}
										}else{
											Toast.makeText(MyBag.this, "兑换失败", Toast.LENGTH_SHORT).show();
										}
									} catch (Exception e) {
										Toast.makeText(MyBag.this, "兑换失败", Toast.LENGTH_SHORT).show();
									}
								}
							}.execute();
						} catch (Exception e) {
							Toast.makeText(MyBag.this, "兑换失败", Toast.LENGTH_SHORT).show();
						}
                	}
                	break;
            }
		}  
    };
	/** Fetches the page at index off the UI thread; onPostExecute takes the rows on it. */
	abstract class DataTask extends AsyncTask<Void, Void, List<HashMap<String,Object>>> {
		@Override
		protected List<HashMap<String,Object>> doInBackground(Void... params) {
			// Subclasses supply only onPostExecute; getData reads the current index when the task
			// runs.
			return getData();
		}
	}
	/**
	 * Initial load: fills the list, then builds the adapter and enables refresh and load-more.
	 */
	class PageTask extends AsyncTask<String, Integer, String> {
		private Context context;
		private CustomProgressDialog pdialog;
		public PageTask(Context context) {
			this.context = context;
		}
		@Override
		protected String doInBackground(String... params) {
			// The list is filled here on the worker thread, before any adapter is attached; a null
			// or empty result leaves it empty.
			index = 0;
			List<HashMap<String,Object>> mapList = getData();
			if(mapList != null && mapList.size()>0){
				list.clear();
				list.addAll(mapList);
			}
			return null;
		}
		@Override
		protected void onPreExecute() {
			pdialog = new CustomProgressDialog(context,"正在获取红包...",R.anim.frame);
			pdialog.show();
			super.onPreExecute();
		}
		@SuppressLint({ "SimpleDateFormat", "ResourceAsColor", "InlinedApi" })
		@Override
		protected void onPostExecute(String result) {
			setBackGround();
			tv_price.setText(userPrice + "");
			// The adapter receives handler, which is how its redeem requests reach case 1 above.
			adapter = new BagListViewAdapter(context,list,handler);
			mListView.setAdapter(adapter);
			mSwipeLayout.setOnRefreshListener(MyBag.this);
			mSwipeLayout.setOnLoadListener(MyBag.this);
			mSwipeLayout.setColor(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
			android.R.color.holo_orange_light, android.R.color.holo_red_light);
			// Mode BOTH turns on pull-to-refresh and load-more, which call onRefresh and onLoad.
			mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH); 
			mSwipeLayout.setLoadNoFull(true);
			pdialog.removeCache();
			pdialog.dismiss();
		}
	}

}
