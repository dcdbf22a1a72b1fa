/*
 * Shows a paged, pull-to-refresh list of trades filtered by the location saved in the "LOCATION"
 * preferences, and lets a logged-in user buy or sell a listed trade, open its chat or open a
 * business's goods page. The handler is given to the list adapter, and its message codes 1 to 4
 * pick buy, sell, chat and goods. PageTask loads the first page once and installs the adapter and
 * refresh listener; PageTaskRefresh then reuses that adapter for pull-down, load-more and
 * post-trade reloads. All tasks share mItems and the paging offset index, which getData reads to
 * build the request path. A user counts as logged in when "USERINFO" holds a USERID other than -1.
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
import android.os.Message;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.adapter.TradeListViewAdapter;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.model.Trade;
import me.dradetec.www.tool.CacheOrHttp;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.view.CustomProgressDialog;
import me.dradetec.www.view.Dialog;
import me.dradetec.www.view.DialogHelper;
import me.dradetec.www.view.OnRefreshListener;
import me.dradetec.www.view.RefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class TradeList extends Activity implements View.OnClickListener, OnRefreshListener {
	protected RefreshListView mListView;
	private LinearLayout ll_buy;
	private LinearLayout ll_mai;
	private ImageView iv_trade_history;
	/**
	 * Backing list of the adapter; PageTask fills it on a background thread, PageTaskRefresh
	 * changes it on the main thread before calling notifyDataSetChanged.
	 */
	List<Trade> mItems = new ArrayList<Trade>();
	private TradeListViewAdapter adapter;
	/**
	 * Offset of the page to request, sent as the first path segment in getData; reset to 0 on
	 * pull-down and after a successful trade, raised by 10 per load-more to match the page size of
	 * 10.
	 */
	int index = 0;
	/**
	 * Set to 1 once the first page has been shown.
	 */
	int refreshFlag = 0;

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Code 1 is a buy: msg.obj must be a map holding dirOne and dirTwo for the dialog text
			// plus tradeid, price and yinyuan for the request, and missing keys throw when the
			// dialog text is built.
			if (msg.what == 1) {
				@SuppressWarnings("unchecked")
				final HashMap<String, Object> hm = (HashMap<String, Object>) msg.obj;
				SharedPreferences app = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
				final int userid = app.getInt("USERID", -1);
				if (userid == -1) {
					DialogHelper.showSingleDialog(TradeList.this, "您还没登录,请先登录!");
				} else
					Dialog.showSelectDialog(TradeList.this, hm.get("dirOne").toString() + "  "
							+ hm.get("dirTwo").toString(), new Dialog.DialogClickListener() {

						@Override
						public void confirm() {
							// Runs on the main thread after the dialog callback returns, and posts
							// in an AsyncTask. The user id is read again here rather than taken
							// from the outer value.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									final JSONObject postData = new JSONObject();
									int userid = getSharedPreferences("USERINFO", Context.MODE_PRIVATE).getInt("USERID", -1);
									try {
										// The trade fields come straight from the row map, while
										// buyuid is the logged-in user's id.
										postData.put("id", hm.get("tradeid"));
										postData.put("buyuid", userid);
										postData.put("price", hm.get("price"));
										postData.put("yinyuan", hm.get("yinyuan"));
										new AsyncTask<Void, Void, JSONObject>() {
											@Override
											protected JSONObject doInBackground(Void... params) {
												// Runs off the main thread; a null result from
												// operateResponse is shown as the failure toast in
												// onPostExecute.
												return HttpResponseHelper.operateResponse(HttpHelper.post("trade/buy",
														postData));
											}

											@Override
											protected void onPostExecute(JSONObject json) {
												try {
													if (json == null)
														Toast.makeText(TradeList.this, "购买失败", Toast.LENGTH_SHORT).show();
													else {
														// Code 1 means success; the list is then reloaded
														// from offset 0 with mode 2, which clears mItems
														// even if the reload returns nothing.
														if (json.getInt("code") == 1) {
															DialogHelper.showSingleDialog(TradeList.this, json.getString("msg"));
															index = 0;
															new PageTaskRefresh(TradeList.this).execute(2);
														} else
															Toast.makeText(TradeList.this, json.getString("msg"), Toast.LENGTH_SHORT)
																	.show();
													}
												} catch (Exception e) {
													Toast.makeText(TradeList.this, "购买失败", Toast.LENGTH_SHORT).show();
												}
											}
										}.execute();
									} catch (Exception e) {
										Toast.makeText(TradeList.this, "购买失败", Toast.LENGTH_SHORT).show();
									}
								}
							}, 0);
						}

						@Override
						public void cancel() {
						}
					});
			}
			// Code 2 follows the same steps as code 1, with the same fields and messages, but
			// posts to "trade/mai".
			if (msg.what == 2) {
				@SuppressWarnings("unchecked")
				final HashMap<String, Object> hm = (HashMap<String, Object>) msg.obj;
				SharedPreferences app = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
				final int userid = app.getInt("USERID", -1);
				if (userid == -1) {
					DialogHelper.showSingleDialog(TradeList.this, "您还没登录,请先登录!");
				} else
					Dialog.showSelectDialog(TradeList.this, hm.get("dirOne").toString() + "  "
							+ hm.get("dirTwo").toString(), new Dialog.DialogClickListener() {

						@Override
						public void confirm() {
							new Handler().postDelayed(new Runnable() {
								public void run() {
									final JSONObject postData = new JSONObject();
									int userid = getSharedPreferences("USERINFO", Context.MODE_PRIVATE).getInt("USERID", -1);
									try {
										postData.put("id", hm.get("tradeid"));
										postData.put("buyuid", userid);
										postData.put("price", hm.get("price"));
										postData.put("yinyuan", hm.get("yinyuan"));
										new AsyncTask<Void, Void, JSONObject>() {
											@Override
											protected JSONObject doInBackground(Void... params) {
												return HttpResponseHelper.operateResponse(HttpHelper.post("trade/mai",
														postData));
											}

											@Override
											protected void onPostExecute(JSONObject json) {
												try {
													if (json == null)
														Toast.makeText(TradeList.this, "购买失败", Toast.LENGTH_SHORT).show();
													else {
														if (json.getInt("code") == 1) {
															DialogHelper.showSingleDialog(TradeList.this, json.getString("msg"));
															index = 0;
															new PageTaskRefresh(TradeList.this).execute(2);
														} else
															Toast.makeText(TradeList.this, json.getString("msg"), Toast.LENGTH_SHORT)
																	.show();
													}
												} catch (Exception e) {
													Toast.makeText(TradeList.this, "购买失败", Toast.LENGTH_SHORT).show();
												}
											}
										}.execute();
									} catch (Exception e) {
										Toast.makeText(TradeList.this, "购买失败", Toast.LENGTH_SHORT).show();
									}
								}
							}, 0);
						}

						@Override
						public void cancel() {
						}
					});
			}
			// Code 3 opens the chat list for one trade; here msg.obj is read as a map of Integer
			// values, so tradeid must be an Integer.
			if (msg.what == 3) {
				SharedPreferences app = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
				int login_uid = app.getInt("USERID", -1);
				if (login_uid == -1) {
					DialogHelper.showSingleDialog(TradeList.this, "您还没有登录,请先登录!");
				} else {
					@SuppressWarnings("unchecked")
					HashMap<String, Integer> hm = (HashMap<String, Integer>) msg.obj;
					Intent intent = new Intent(TradeList.this, TradeChatList.class);
					Bundle bundle = new Bundle();
					bundle.putInt("tradeid", hm.get("tradeid"));
					intent.putExtras(bundle);
					startActivityForResult(intent, 12);
				}
			}
			if (msg.what == 4) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> hm = (HashMap<String, Object>) msg.obj;
				// businessid is parsed from its string form, so a value such as 42 or "42" both
				// give 42, while a non-numeric value throws NumberFormatException.
				int businessid = Integer.parseInt(hm.get("businessid").toString());
				Intent intent = new Intent(TradeList.this, Goods.class);
				Bundle bundle = new Bundle();
				bundle.putInt("business_id", businessid);
				intent.putExtras(bundle);
				startActivityForResult(intent, 12);
			}
		}
	};

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tradelist);
		// Replacing the thread policy only logs network and disk access on the main thread. Leaked
		// SQLite objects still kill the process.
		if (Build.VERSION.SDK_INT > 10) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites()
					.detectNetwork().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog()
					.penaltyDeath().build());
		}
		init();
	}

	/**
	 * Binds the title, the three action buttons and the list, then starts the first load; the
	 * refresh listener is not set until that load finishes.
	 */
	private void init() {
		((TextView) findViewById(R.id.title_content)).setText("红包交易");
		((ImageView) findViewById(R.id.title_left_image)).setBackgroundResource(R.drawable.btn_top_back);
		LinearLayout title_left_btn = (LinearLayout) findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);
		ll_buy = (LinearLayout) findViewById(R.id.ll_buy);
		ll_buy.setOnClickListener(this);
		ll_mai = (LinearLayout) findViewById(R.id.ll_mai);
		ll_mai.setOnClickListener(this);
		mListView = (RefreshListView) findViewById(R.id.list_circle_common);
		iv_trade_history = (ImageView) findViewById(R.id.iv_trade_history);
		iv_trade_history.setOnClickListener(this);
		// PageTask does not read the string argument.
		new PageTask(this).execute("");
	}

	/**
	 * Returns the trade rows for the current index, never null: a null response, a code other than
	 * 1 or any exception yields an empty list. type is passed through to CacheOrHttp with the full
	 * url and the "tradeview" key; callers pass 0 only for load-more and 1 otherwise.
	 */
	public List<Trade> getData(int type) {
		SharedPreferences prefs = getSharedPreferences("LOCATION", Context.MODE_PRIVATE);
		// Each location value prefers the plural key, falls back to the singular key, then to an
		// empty string.
		String CITYS = prefs.getString("CITYS", prefs.getString("CITY", ""));
		String PROVINCES = prefs.getString("PROVINCES", prefs.getString("PROVINCE", ""));
		String DISTRICTS = prefs.getString("DISTRICTS", prefs.getString("DISTRICT", ""));
		List<Trade> result = new ArrayList<Trade>();
		// With index 10 the path starts "tradeview/10/10?province=", followed by the three
		// location values inserted as stored.
		String url = "tradeview/" + index + "/" + "10" + "?province=" + PROVINCES + "&city=" + CITYS + "&district="
				+ DISTRICTS;
		try {
			String normalurl = "tradeview";
			JSONObject json = CacheOrHttp.getData(url, normalurl, type);
			Trade tr;
			if (json != null) {
				if (json.getInt("code") == 1) {
					JSONArray jarray = json.getJSONArray("params");
					for (int j = 0; j < jarray.length(); j++) {
						tr = new Trade(jarray.getJSONObject(j));
						result.add(tr);
					}
					return result;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		// Buy, sell and history each check the login first and show the login prompt instead of
		// opening a screen; they use request codes 1, 2 and 4.
		switch (view.getId()) {
		case R.id.ll_mai:
			SharedPreferences app = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
			int userid = app.getInt("USERID", -1);
			if (userid == -1) {
				DialogHelper.showSingleDialog(TradeList.this, "您还没有登录,请先登录!");
			} else {
				intent = new Intent(this, TradeMaiList.class);
				startActivityForResult(intent, 2);
			}
			break;
		case R.id.ll_buy:
			SharedPreferences appBuy = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
			int userIdLogin = appBuy.getInt("USERID", -1);
			if (userIdLogin == -1) {
				DialogHelper.showSingleDialog(TradeList.this, "您还没有登录,请先登录!");
			} else {
				intent = new Intent(this, TradeGoodsList.class);
				startActivityForResult(intent, 1);
			}
			break;
		case R.id.iv_trade_history:
			SharedPreferences appHistory = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
			int uid = appHistory.getInt("USERID", -1);
			if (uid == -1) {
				DialogHelper.showSingleDialog(TradeList.this, "您还没有登录,请先登录!");
			} else {
				intent = new Intent(this, TradeHistoryList.class);
				startActivityForResult(intent, 4);
			}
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
		// Back finishes the activity directly and consumes the key; other keys keep default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDownPullRefresh() {
		// Waits one second before resetting the offset, so the header shows for at least that
		// long.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				index = 0;
				new PageTaskRefresh(TradeList.this).execute(1);
			}
		}, 1000);
	}

	@Override
	public void onLoadingMore() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// The offset is raised before the request, so a failed load-more still leaves
				// index 10 higher and the next attempt asks for the page after it.
				index += 10;
				new PageTaskRefresh(TradeList.this).execute(0);
			}
		}, 1000);
	}

	class PageTask extends AsyncTask<String, Integer, String> {
		private Context context;
		private CustomProgressDialog pdialog;

		public PageTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			// Existing rows are only replaced when the first page returns rows, so a failed first
			// load leaves an empty list.
			List<Trade> result = getData(1);
			if (result != null && result.size() > 0) {
				mItems.clear();
				mItems.addAll(result);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			pdialog = new CustomProgressDialog(context, "正在拼命获取数据...", R.anim.frame);
			pdialog.show();
			super.onPreExecute();
		}

		@SuppressLint({ "SimpleDateFormat", "InlinedApi" })
		@Override
		protected void onPostExecute(String result) {
			// The adapter is created only here, so PageTaskRefresh, which calls
			// adapter.notifyDataSetChanged, can only run safely after this; setting the refresh
			// listener and passing the handler here ensures pull, load-more and row actions cannot
			// start earlier.
			refreshFlag = 1;
			adapter = new TradeListViewAdapter(context, mItems, handler);
			mListView.setAdapter(adapter);
			mListView.setOnRefreshListener(TradeList.this);
			// The dialog's cache is cleared before it is dismissed.
			pdialog.removeCache();
			pdialog.dismiss();
		}
	}

	class PageTaskRefresh extends AsyncTask<Integer, Integer, Integer> {
		private Context context;
		private List<Trade> rows;

		public PageTaskRefresh(Context context) {
			this.context = context;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			Integer status;
			// Mode 0 is load-more, 1 is pull-down refresh, and any other value, such as the 2 sent
			// after a trade, is a full reload; all but mode 0 fetch with type 1.
			if (params[0] == 0) {
				rows = getData(0);
				status = 0;
			} else if (params[0] == 1) {
				rows = getData(1);
				status = 1;
			} else {
				rows = getData(1);
				status = 2;
			}

			return status;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@SuppressLint({ "SimpleDateFormat", "ResourceAsColor", "InlinedApi" })
		@Override
		protected void onPostExecute(Integer result) {
			// Load-more appends any new rows after hiding the footer.
			if (result == 0) {
				mListView.hideFooterView();
				if (rows != null && rows.size() > 0) {
					mItems.addAll(rows);
				}
				adapter.notifyDataSetChanged();
			} else if (result == 1) {
				// A pull-down replaces the rows only when the fetch returned some, so a failed
				// refresh keeps the old list visible.
				mListView.hideHeaderView();
				if (rows != null && rows.size() > 0) {
					mItems.clear();
					mItems.addAll(rows);
				}
				adapter.notifyDataSetChanged();
			} else {
				// The reload after a trade clears first, so an empty or failed fetch leaves the
				// list empty.
				mItems.clear();
				if (rows != null && rows.size() > 0) {
					mItems.addAll(rows);
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

}
