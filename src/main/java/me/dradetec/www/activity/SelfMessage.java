/*
 * Shows the signed-in user's messages in a pull-to-refresh list, ten per page, and handles delete
 * and open requests that arrive through `handler`. onCreate starts PageTask. Its onPostExecute
 * creates the adapter, registers the refresh listener and sets `refreshFlag`, which turns on
 * reloading in onResume. Every fetch goes through `getData`, which calls CacheOrHttp with a paged
 * URL, an unpaged URL and a type flag. Reloads that return no rows keep the rows already shown.
 * Pull-down resets `index` to 0, and load-more raises it by 10 and appends.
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
import me.dradetec.www.adapter.MessageViewAdapter;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.model.MySelfMessage;
import me.dradetec.www.tool.CacheOrHttp;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.view.CustomProgressDialog;
import me.dradetec.www.view.DialogHelper;
import me.dradetec.www.view.OnRefreshListener;
import me.dradetec.www.view.RefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class SelfMessage extends Activity implements View.OnClickListener,
		OnRefreshListener {
	private LinearLayout title_left_btn;
	private TextView title_content;
	/**
	 * Shared with the adapter created in PageTask.onPostExecute; later loads change this instance
	 * in place.
	 */
	private List<MySelfMessage> list = new ArrayList<MySelfMessage>();
	private RefreshListView rListView;
	private LinearLayout title_right_btn;
	private LinearLayout ll_selfmessage;
	private MessageViewAdapter adapter;
	/**
	 * Page offset used in the paged URL in getData, stepping by 10.
	 */
	private int index = 0;
	/**
	 * Stays 0 until the first load finishes. onResume reloads only when it is nonzero, because the
	 * adapter does not exist before that.
	 */
	int refreshFlag = 0;
	/**
	 * Taken from the launch extras; 0 makes the first load pass type 0 to getData, and any other
	 * value passes 1. Bundle.getInt gives 0 when the key is absent.
	 */
	int redirectFlag = 0;


	/**
	 * Handed to MessageViewAdapter. what 1 deletes a message and what 2 opens one, and msg.obj is
	 * a HashMap holding "id" and/or "index", the message's position in `list`.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == 1) {

				@SuppressWarnings("unchecked")
				final HashMap<String, Integer> hm = (HashMap<String, Integer>) msg.obj;

				// Sends an HTTP DELETE to message/<id> off the UI thread; the result is handled in
				// onPostExecute.
				new AsyncTask<Void, Void, JSONObject>() {
					@Override
					protected JSONObject doInBackground(Void... params) {
						return HttpResponseHelper.operateResponse(HttpHelper.delete("message/"+ String.valueOf(hm.get("id"))));
					}
					@Override
					protected void onPostExecute(JSONObject json) {
						try {
							// Code 1 means the delete succeeded; any other code or a null reply
							// shows the failure toast.
							if (json != null && json.getInt("code") == 1) {
								Toast.makeText(SelfMessage.this, "删除成功",
										Toast.LENGTH_SHORT).show();
								// The row is removed locally first, so "index" still matches the list as
								// the adapter last showed it. Page 0 is then reloaded after 500 ms (an
								// empty reload keeps the current rows instead of clearing them).
								list.remove(hm.get("index").intValue());
								// Shows the header indicator during the reload; PageTaskRefresh
								// type 1 hides it again.
								rListView.refreshHeaderView();
								new Handler().postDelayed(new Runnable() {
									public void run() {
										index = 0;
										new PageTaskRefresh(SelfMessage.this).execute(1);
									}
								}, 500);
							} else {
								Toast.makeText(SelfMessage.this, "删除失败",
										Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.execute();
			} else if (msg.what == 2) {
				@SuppressWarnings("unchecked")
				HashMap<String, Integer> hm = (HashMap<String, Integer>) msg.obj;
				// The position is copied to a final local so the delayed Runnable can use it.
				final int xindex = hm.get("index").intValue();
				// The read request and reload happen only when the message's status is 0; the
				// dialog is shown either way.
				if(list.get(hm.get("index").intValue()).getStatus()==0){

					new Handler().postDelayed(new Runnable() {
						public void run() {
							try {
								// GET message/read/<id> is sent. On code 1, page 0 is reloaded
								// with type 1 and replaces the rows only if it is non-empty.
								String url = "message/read/"+ list.get(xindex).getId();
								JSONObject json = HttpResponseHelper.operateResponse(HttpHelper.get(url));
								if (json != null) {

									if (json.getInt("code") == 1) {
										index = 0;
										List<MySelfMessage> result =	getData(1);
										if (result != null && result.size() > 0) {
											list.clear();
											list.addAll(result);
											adapter.notifyDataSetChanged();
										}
										setBackGround();
										rListView.hideHeaderView();
									}

								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 0);
				}
				DialogHelper.showSingleDialog(SelfMessage.this,list.get(hm.get("index").intValue()).getInfo());
				
			}
			
		}
	};

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selfmessage);
		Bundle b = getIntent().getExtras();
		// Without extras, `b` is null here.
		redirectFlag = b.getInt("redirectFlag");
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}
		initUI();
	}

	public void initUI() {

		ll_selfmessage = (LinearLayout) findViewById(R.id.ll_selfmessage);

		title_content = (TextView) findViewById(R.id.title_content);
		title_content.setText("消息中心");

		ImageView title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image.setBackgroundResource(R.drawable.btn_top_back);

		title_left_btn = (LinearLayout) findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);

		title_right_btn = (LinearLayout) findViewById(R.id.title_right_btn);
		// The right button is hidden, and no click listener is set on it in initUI.
		title_right_btn.setVisibility(View.GONE);

		ImageView title_right_img = (ImageView) findViewById(R.id.title_right_img);
		title_right_img.setBackgroundResource(R.drawable.ic_zhangjibang);

		rListView = (RefreshListView) findViewById(R.id.list_circle_common);
		// The first load starts here; the adapter exists only after it finishes.
		new PageTask(this).execute("");

	}

	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.title_left_btn:
			this.finish();
			break;
		case R.id.title_right_btn:// 到推送点

			// Opens PushRob with showtype 1 and FLAG_ACTIVITY_CLEAR_TOP, using request code 1000.
			Intent i_pushrob = new Intent();
			Bundle bundle2 = new Bundle();
			bundle2.putInt("showtype", 1);
			i_pushrob.putExtras(bundle2);
			i_pushrob.setClass(this, PushRob.class);
			i_pushrob.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i_pushrob, 1000);

			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public List<MySelfMessage> getData(int type) {
		List<MySelfMessage> result = new ArrayList<MySelfMessage>();
		try {
			SharedPreferences p = getSharedPreferences("USERINFO",
					Context.MODE_PRIVATE);
			// The paged URL ends in /<index>/10, so index 20 asks for the third page. `normalurl`
			// omits the paging.
			String url = "message/" + p.getString("USERNAME", "") + "/" + index+ "/10";
			String normalurl = "message/" + p.getString("USERNAME", "");
			// The type flag goes straight to CacheOrHttp; the choice between the two URLs is made
			// there.
			JSONObject json = CacheOrHttp.getData(url,normalurl,type);
			if (json != null) {
				// Only code 1 yields rows. Any exception is printed and the rows built so far are
				// returned, so the result is never null.
				if (json.getInt("code") == 1) {
					JSONArray jarray = json.getJSONArray("params");
					for (int j = 0; j < jarray.length(); j++) {
						MySelfMessage bg = new MySelfMessage(jarray
								.getJSONObject(j));
						result.add(bg);
					}
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	

	@Override
	public void onResume() {

		super.onResume();
		// After the first load, each resume waits 2000 ms and then reloads page 0 with type 1.
		if (refreshFlag != 0) {
			rListView.refreshHeaderView();
			new Handler().postDelayed(new Runnable() {
				public void run() {
					index = 0;
					List<MySelfMessage> result = getData(1);
					if (result != null && result.size() > 0) {
						list.clear();
						list.addAll(result);
						adapter.notifyDataSetChanged();
					}
					setBackGround();
					rListView.hideHeaderView();
				}
			}, 2000);
		}
	}

	public void setBackGround() {
		if (list != null && list.size() > 0) {
			ll_selfmessage.getBackground().setAlpha(0);
		} else {
			ll_selfmessage.getBackground().setAlpha(255);
			Toast.makeText(this, "无内容", Toast.LENGTH_SHORT).show();
		}
	}

	class PageTask extends AsyncTask<String, Integer, String> {
		private CustomProgressDialog pdialog;
		private Context context;

		public PageTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			// The list is filled here on the worker thread; no adapter observes it until
			// onPostExecute creates one.
			if (redirectFlag == 0) {
				List<MySelfMessage> result = getData(0);
				if (result != null && result.size() > 0) {
					list.clear();
					list.addAll(result);
				}
			} else {
				List<MySelfMessage> result = getData(1);
				if (result != null && result.size() > 0) {
					list.clear();
					list.addAll(result);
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

		@SuppressLint({ "SimpleDateFormat", "InlinedApi" })
		@Override
		protected void onPostExecute(String result) {
			setBackGround();
			// Set before the adapter exists, so onResume reloads on every resume after this one.
			refreshFlag = 1;
			adapter = new MessageViewAdapter(context, list,handler);
			rListView.setAdapter(adapter);
			// The refresh listener is registered only now, so pull and load-more callbacks cannot
			// run before `adapter` is set.
			rListView.setOnRefreshListener(SelfMessage.this);
			pdialog.removeCache();
			pdialog.dismiss();
		}

	}

	@Override
	public void onDownPullRefresh() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				index = 0;
				new PageTaskRefresh(SelfMessage.this).execute(1);
			}
		}, 2000);
	}

	@Override
	public void onLoadingMore() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// For example, from 0 to 10, so the next request ends in /10/10.
				index += 10;
				new PageTaskRefresh(SelfMessage.this).execute(0);
			}
		}, 1000);
	}

	class PageTaskRefresh extends AsyncTask<Integer, Integer, Integer> {
		private Context context;
		// The fetched page; the list the adapter holds changes only in onPostExecute.
		private List<MySelfMessage> rows;

		public PageTaskRefresh(Context context) {
			this.context = context;
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			if (params[0] == 0) {// 上拉
				rows = getData(0);
				return 0;
			} else {// 下拉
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
			// Type 0 appends and hides the footer, and type 1 replaces the rows and hides the
			// header. An empty page changes nothing in either case, so pulling down never clears
			// the list.
			if (result == 0) {
				rListView.hideFooterView();
				if (rows != null && rows.size() > 0) {
					list.addAll(rows);
				}
				adapter.notifyDataSetChanged();
			} else {
				rListView.hideHeaderView();
				if (rows != null && rows.size() > 0) {
					list.clear();
					list.addAll(rows);
				}
				adapter.notifyDataSetChanged();
			}
			setBackGround();

		}

	}

}
