/*
 * Shows the user's two balances, price and dollar, above a pull-to-refresh grid of exchange items,
 * and lets the user withdraw a fixed dollar amount to an account code they type in. init wires the
 * views, then starts PageTaskDollar to read the balances from user/byId and PageTask to load the
 * first page of items. Pull-to-refresh goes through GetDataTask, which shares index and
 * refreshFlag with getData. Tapping an item passes its fields to MyExchange under request 501, and
 * returning from it reloads the balances. doAilay checks the dollar balance, asks for the account
 * code, and posts to aliaytake. It then replaces dollar with the value the server returns.
 */
package me.dradetec.www.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import me.dradetec.R;
import me.dradetec.www.adapter.BagScrollGridAdapter;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.model.Exchange;
import me.dradetec.www.tool.CacheOrHttp;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.view.CustomProgressDialog;
import me.dradetec.www.view.DialogHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyDollarBag extends Activity implements View.OnClickListener{
	
	private PullToRefreshGridView mPullRefreshGridView;
	private GridView mGridView;
	private BagScrollGridAdapter mAdapter;
	private ArrayList<Exchange> mListItems;
	
	/**
	 * These paging fields work as a pair: index is the offset sent to exchange/list, and
	 * maxColumnNum is the page size. refreshFlag records which pull started GetDataTask.
	 */
	int index = 0;
	int maxColumnNum = 12;
	int refreshFlag = 0;
	
	
	
	ImageView iv_five;
	ImageView iv_ten;
	ImageView iv_hundred;
	TextView tv_dollar;
	TextView tv_price;
	LinearLayout ll_notice;
	/**
	 * price is an integer balance shown in tv_price, and dollar is shown with two decimals. Both
	 * are written by PageTaskDollar on a background thread and read on the UI thread. doAilay's
	 * success path also overwrites dollar.
	 */
	int price = 0;
	double dollar = 0;
	@SuppressLint("NewApi")
	@TargetApi(9)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mybag);
		// StrictMode above API 10 logs disk and network use on this thread, and the VM policy ends
		// the process on a leaked SQLite object.
		if (Build.VERSION.SDK_INT > 10) {  
		    // Enable  
		    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()  
		        .detectDiskReads()  
		        .detectDiskWrites()  
		        .detectNetwork() // or .detectAll() for all detectable problems  
		        .penaltyLog()  
		        .build());  
		    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()  
		        .detectLeakedSqlLiteObjects()  
		        .penaltyLog()  
		        .penaltyDeath()  
		        .build());  
		} 
		init();
	}
	
	public void init(){
		ll_notice = (LinearLayout) findViewById(R.id.ll_mybag_notice);
		ll_notice.setOnClickListener(this);
		
		tv_price = (TextView) findViewById(R.id.tv_mybag_price);
		
		iv_five = (ImageView) findViewById(R.id.iv_mybag_five);
		iv_five.setOnClickListener(this);
		iv_ten = (ImageView) findViewById(R.id.iv_mybag_ten);
		iv_ten.setOnClickListener(this);
		
		iv_hundred = (ImageView) findViewById(R.id.iv_mybag_hundred);
		iv_hundred.setOnClickListener(this);
		tv_dollar = (TextView) findViewById(R.id.tv_mybag_dollar);
		LinearLayout title_left_btn = (LinearLayout) findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);
		TextView title_content = (TextView) findViewById(R.id.title_content);
		title_content.setText("我的钱袋");
		ImageView title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image.setBackgroundResource(R.drawable.btn_top_back);
		
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
		mGridView = mPullRefreshGridView.getRefreshableView();
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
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
		// The list starts empty and is filled only by PageTask and GetDataTask.
		mListItems = new ArrayList<Exchange>();
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		tv.setText("");
		mPullRefreshGridView.setEmptyView(tv);
		mAdapter = new BagScrollGridAdapter(this, mListItems);
		
		mGridView.setAdapter(mAdapter);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(MyDollarBag.this, MyExchange.class);
				// The current copper balance goes along with the item. Request code 501 makes
				// onActivityResult refresh the balance on return.
				intent.putExtra("userPrice", (double) price);
				intent.putExtra("id", mListItems.get(position).getId());
				intent.putExtra("title", mListItems.get(position).getTitle());
				intent.putExtra("photourl", mListItems.get(position).getPhotourl());
				intent.putExtra("business_id", mListItems.get(position).getBusiness_id());
				intent.putExtra("goods_id", mListItems.get(position).getGoods_id());
				intent.putExtra("price", mListItems.get(position).getPrice());
				intent.putExtra("number", mListItems.get(position).getNumber());
				intent.putExtra("shengchangdate", mListItems.get(position).getShengchangdate());
				intent.putExtra("sale", mListItems.get(position).getSale());
				intent.putExtra("address", mListItems.get(position).getAddress());
				intent.putExtra("danwei", mListItems.get(position).getDanwei());
				intent.putExtra("istodollar", mListItems.get(position).getIstodollar());
				MyDollarBag.this.startActivityForResult(intent, 501);
			}
		});
		// The two tasks run independently and write separate state, so their completion order does
		// not matter.
		new PageTaskDollar(this).execute("");
		new PageTask(this).execute("");
	}
	

	
	/**
	 * Location values come from LOCATION prefs. The plural key is preferred, then the singular
	 * key, then an empty string, and each is concatenated as-is into the query. Example: index 0,
	 * province "A", city "B" and no district give
	 * "exchange/list/0/12?province=A&city=B&district=". The Exchange constructor parses each
	 * params entry. On an exception, the entries parsed so far are returned.
	 */
	public ArrayList<Exchange> getData(int type) {
		ArrayList<Exchange> data = new ArrayList<Exchange>();
		try {
			SharedPreferences prefs = getSharedPreferences("LOCATION", Context.MODE_PRIVATE);
			String CITYS=prefs.getString("CITYS",prefs.getString("CITY", ""));
			String PROVINCES=prefs.getString("PROVINCES",prefs.getString("PROVINCE", ""));
			String DISTRICTS=prefs.getString("DISTRICTS",prefs.getString("DISTRICT", ""));
			String url="exchange/list/"+index+"/"+maxColumnNum+"?province="+PROVINCES+"&city="+CITYS+"&district="+DISTRICTS;
			String normalurl="exchange/list";
			JSONObject json = CacheOrHttp.getData(url, normalurl, type);
			if (json != null && json.getInt("code") == 1) {
				JSONArray jarray = json.getJSONArray("params");
				for (int j = 0; j < jarray.length(); j++) {
					Exchange bg = new Exchange(jarray.getJSONObject(j));
					data.add(bg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	private class GetDataTask extends
	AsyncTask<Void, Void, ArrayList<Exchange>> {

		@Override
		protected ArrayList<Exchange> doInBackground(Void... params) {
			ArrayList<Exchange> list = null;
			try {
				// Pull-down restarts at offset 0 and passes type 1 to CacheOrHttp. Pull-up
				// advances by one page and passes type 0.
				if(refreshFlag==0){
					index=0;
					list = getData(1);
				}else{
					index += maxColumnNum;
					list = getData(0);
				}
			} catch (Exception e) {
			}
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<Exchange> result) {
			// A null or empty result changes nothing. Even a pull-down keeps the old items then,
			// and the adapter is notified only when items are added.
			if (result != null && result.size() > 0) {
				if(refreshFlag==0){
					mListItems.clear();
				}
				mListItems.addAll(result);
				mAdapter.notifyDataSetChanged();
			}
			mPullRefreshGridView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a return from MyExchange (501) refreshes the balances. Returning from the notice
		// screen (105) does nothing.
		switch (requestCode) {
		case 501:
			new PageTaskDollar(this).execute("");
			break;
		default:
			break;
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_mybag_notice:
			Intent intent = new Intent();//建立系统意图
			intent.setClass(this, MyBagNotice.class);//设置跳转的起点和终点
			// If MyBagNotice is already in the task, the activities above it are removed instead
			// of a new copy being stacked.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 105);//切换activity
			break;
		case R.id.iv_mybag_five:
			// The three images map to withdrawal amounts of 5, 20 and 100.
			doAilay(5);
			break;
		case R.id.iv_mybag_ten:
			doAilay(20);
			break;
		case R.id.iv_mybag_hundred:
			doAilay(100);
			break;
		case R.id.title_left_btn:
			finish();
			break;
		default:
			break;
		}
		
	}
	
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	       if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	   finish();
	           return true;
	       }
	       return super.onKeyDown(keyCode, event);
	    }

	/**
	 * This first compares the current dollar balance with the requested amount. For example, with
	 * 12.5 available, 20 shows the shortage dialog, while 5 opens the account-code dialog.
	 */
	public void doAilay(final int toDollar){
		if(dollar<toDollar){
			DialogHelper.showSingleDialog(MyDollarBag.this, "银元不足,兑换失败");
		}else{
			final AlertDialog dlg = new AlertDialog.Builder(MyDollarBag.this).create();
			
			// The dialog is shown before its window is changed. Clearing the two focus flags lets
			// the EditText receive the soft keyboard, and the input mode asks for the keyboard to
			// appear.
			dlg.show();
			Window window = dlg.getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			View view = getLayoutInflater().inflate(R.layout.activity_mybag_alertdialog, null);
			view.setMinimumWidth(600);
			final EditText et_aliaycode = (EditText) view.findViewById(R.id.et_aliaycode);
			
			TextView cancel_alert_mybag = (TextView) view.findViewById(R.id.cancel_alert_mybag);
			
			cancel_alert_mybag.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
			TextView confirm_alert_mybag = (TextView) view.findViewById(R.id.confirm_alert_mybag);
			confirm_alert_mybag.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					dlg.dismiss();
					// The dialog is already closed here, so blank input only produces a message
					// and the user must tap the image again.
					if(et_aliaycode.getText().toString().trim().equals("")){
						DialogHelper.showSingleDialog(MyDollarBag.this,"支付宝账号不能为空");
						return;
					}else{
						// The delay of 0 only queues the work on this main-thread Handler. The
						// post itself runs in an AsyncTask, off the UI thread.
						new Handler().postDelayed(new Runnable() {  
				            public void run() {
				            	// The body holds uid (-1 if no user is stored), dollar and rmb
				            	// (both set to the chosen amount), the trimmed account code, and
				            	// the current time in milliseconds.
				            	final JSONObject postData = new JSONObject();
								SharedPreferences prefs = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
								int userid = prefs.getInt("USERID", -1);
								try {
									postData.put("uid", userid);
									postData.put("dollar", toDollar);
									postData.put("rmb", toDollar);
									postData.put("aliaycode", et_aliaycode.getText().toString().trim());
									postData.put("createtime", new Date().getTime());
									new AsyncTask<Void, Void, JSONObject>() {
										@Override
										protected JSONObject doInBackground(Void... params) {
											return HttpResponseHelper
													.operateResponse(HttpHelper.post("aliaytake", postData));
										}
										@Override
										protected void onPostExecute(JSONObject json) {
											try {
												if (json == null) {
													Toast.makeText(MyDollarBag.this, "兑换失败", Toast.LENGTH_SHORT).show();
												}else{
													if (json!= null && json.getInt("code") == 1) {
														// On success, only the dollar balance and its label
														// are replaced with the server's value; price and
														// tv_price stay as they were.
														dollar =json.getJSONObject("params").getDouble("dollar");
														DecimalFormat decimalFormat=new DecimalFormat("#0.00"); 
														String formatted = decimalFormat.format(dollar);
														tv_dollar.setText(formatted+"");
														Toast.makeText(MyDollarBag.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
													}else{
														Toast.makeText(MyDollarBag.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
													}
												
												}
											} catch (Exception e) {
												Toast.makeText(MyDollarBag.this, "兑换失败", Toast.LENGTH_SHORT).show();
											}
										}
									}.execute();
								} catch (Exception e) {
									Toast.makeText(MyDollarBag.this, "兑换失败", Toast.LENGTH_SHORT).show();
								}
				            }   
				        }, 0);  
					}
				}
			});
			window.setContentView(view);
		}
	}
	/**
	 * A progress dialog is created and shown in onPreExecute and dismissed in onPostExecute, both
	 * on the UI thread. This task appends to mListItems without clearing it, so it is meant for
	 * the initial load.
	 */
	class PageTask extends AsyncTask<String, Integer, String> {
		private Context context;
		private CustomProgressDialog pdialog;
		private ArrayList<Exchange> data;
		public PageTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Items are fetched on the background thread. They are added to mListItems in
			// onPostExecute, right before the adapter is notified.
			data = getData(0);
			return null;
		}

		@Override
		protected void onPreExecute() {
			pdialog = new CustomProgressDialog(context, "正在拼命获取数据...",R.anim.frame);
			pdialog.show();
			super.onPreExecute();
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected void onPostExecute(String result) {
			if (data != null && data.size() > 0) {
				mListItems.addAll(data);
			}
			mAdapter.notifyDataSetChanged();
			pdialog.removeCache();
			pdialog.dismiss();
		}
	}
	/**
	 * This fetches user/byId/<uid>, with 0 when no user is stored. price and dollar are set only
	 * on code 1, and onPostExecute always displays the current values, so a failure shows the
	 * previous or initial numbers.
	 */
	class PageTaskDollar extends AsyncTask<String, Integer, String> {
		private Context context;
		public PageTaskDollar(Context context) {
			this.context = context;
		}
		
		@Override
		protected String doInBackground(String... params) {
			SharedPreferences prefs = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
			try {
				JSONObject jobj = HttpResponseHelper
						.operateResponse(HttpHelper.get("user/byId/"+ prefs.getInt("USERID", 0)));
				if (jobj != null && jobj.getInt("code") == 1) {
					price = jobj.getJSONObject("params").getInt("price");
					dollar = jobj.getJSONObject("params").getDouble("dollar");
				}
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected void onPostExecute(String result) {
			tv_price.setText(price+"");
			DecimalFormat decimalFormat=new DecimalFormat("#0.00"); 
			// The "#0.00" pattern always gives two decimals and at least one integer digit: 0
			// becomes "0.00" and 3.456 becomes "3.46".
			String formatted = decimalFormat.format(dollar);
			tv_dollar.setText(formatted+"");
		}
	}
}
