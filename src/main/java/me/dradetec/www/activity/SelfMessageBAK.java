/*
 * Shows the signed-in user's messages as a list with pull-to-refresh and load-more, fetching pages
 * of ten through CacheOrHttp. onCreate reads redirectFlag and starts PageTask, which fills the
 * shared list and then builds the adapter and wires the swipe listeners. After that, refresh and
 * load gestures run PageTaskRefresh. The shared state is list, index and refreshFlag, and the
 * paths that update list call setBackGround after they run. The adapter reports delete and open
 * actions through handler, which calls the server and then reloads from offset zero.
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
import me.dradetec.www.adapter.MessageViewAdapter;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.model.MySelfMessage;
import me.dradetec.www.tool.CacheOrHttp;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.view.CustomProgressDialog;
import me.dradetec.www.view.DialogHelper;
import me.dradetec.www.view.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class SelfMessageBAK extends Activity implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnLoadListener{
	private TextView title_content;
	private LinearLayout title_left_btn;
	private LinearLayout ll_selfmessage;
	/**
	 * The adapter holds this same object, so the list is only cleared and refilled in place, never
	 * reassigned.
	 */
	private List<MySelfMessage> list = new ArrayList<MySelfMessage>();
	private MessageViewAdapter adapter;
	/**
	 * Offset of the page to fetch next: 0 for the first page, then 10, 20 and so on as load-more
	 * advances it.
	 */
	private int index = 0;
	SwipeRefreshLayout mSwipeLayout;
	protected ListView mListView;
	/**
	 * Stays 0 until PageTask has built the adapter; onResume reloads only after that, because
	 * adapter is null before it.
	 */
	int refreshFlag = 0;
	/**
	 * 0 makes the first load call getData with type 0; any other value makes it use type 1.
	 */
	int redirectFlag = 0;

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selfmessage);
		// getExtras() is used directly, so the starting intent must carry extras.
		redirectFlag = this.getIntent().getExtras().getInt("redirectFlag");
		// Above API 10 the thread policy logs disk and network access, and the VM policy ends the
		// process when a SQLite object is leaked.
		if (Build.VERSION.SDK_INT > 10) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());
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
		mListView = (ListView) findViewById(R.id.list_common);
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container_common);
		// The adapter and the swipe listeners exist only after this task finishes.
		new PageTask(SelfMessageBAK.this).execute("");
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
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * With index 20 the paged path is "message/<username>/20/10"; normalurl is the same path
	 * without the offset and page size. Any exception, a code other than 1 or an empty "params"
	 * array yields an empty list, never null.
	 */
	public List<MySelfMessage> getData(int type) {
		List<MySelfMessage> result = new ArrayList<MySelfMessage>();
		try {
			SharedPreferences prefs = this.getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
			String url = "message/" + prefs.getString("USERNAME", "") + "/"
					+ String.valueOf(index) + "/10";
			String normalurl="message/" + prefs.getString("USERNAME", "");
			JSONObject json = CacheOrHttp.getData(url, normalurl, type);
			if (json != null && json.getInt("code") == 1) {
				JSONArray jarray = json.getJSONArray("params");
				for (int j = 0; j < jarray.length(); j++) {
					MySelfMessage message = new MySelfMessage(jarray.getJSONObject(j));
					result.add(message);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void onLoad() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				index=index+10;
				new PageTaskRefresh().execute(0);
			}
		}, 2000);
	}

	@Override
	public void onRefresh() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				index=0;
				new PageTaskRefresh().execute(1);
			}
		}, 2000);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (refreshFlag != 0) {
			mSwipeLayout.setRefreshing(true);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					index=0;
					List<MySelfMessage> result = getData(1);
					if (result != null && result.size() > 0) {
						list.clear();
						list.addAll(result);
						adapter.notifyDataSetChanged();
					}
					setBackGround();
					mSwipeLayout.setRefreshing(false);
				}
			}, 2000);
		}
	}

	/**
	 * Alpha 0 hides the layout's background while there are items; alpha 255 shows it and a toast
	 * when the list is empty.
	 */
	public void setBackGround() {
		if (list != null && list.size() > 0) {
			ll_selfmessage.getBackground().setAlpha(0);
		} else {
			ll_selfmessage.getBackground().setAlpha(255);
			Toast.makeText(SelfMessageBAK.this, "无内容", Toast.LENGTH_SHORT)
					.show();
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
			// Both branches do the same work and differ only in the type passed to getData.
			if(redirectFlag==0){
				List<MySelfMessage> result = getData(0);
				if (result != null && result.size() > 0) {
					list.clear();
					list.addAll(result);
				}
			}else{
				List<MySelfMessage> result = getData(1);
				if (result != null && result.size() > 0) {
					list.clear();
					list.addAll(result);
				}
			}
			// The result is unused; onPostExecute reads the shared list instead.
			return null;
		}

		@Override
		protected void onPreExecute() {
			pdialog = new CustomProgressDialog(context, "正在拼命获取数据...", R.anim.frame);
			pdialog.show();
			super.onPreExecute();
		}

		// 直到doInBackground()完全执行完,他才会被执行
		@SuppressLint({ "SimpleDateFormat", "InlinedApi" })
		@Override
		protected void onPostExecute(String result) {
			setBackGround();
			refreshFlag=1;
			// The adapter gets the shared list and the handler, which is how delete and open
			// actions come back to this activity.
			adapter = new MessageViewAdapter(context, list,handler);
			mListView.setAdapter(adapter);
			mSwipeLayout.setOnRefreshListener(SelfMessageBAK.this);
			mSwipeLayout.setOnLoadListener(SelfMessageBAK.this);
			mSwipeLayout.setColor(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
			mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
			mSwipeLayout.setLoadNoFull(true);
			pdialog.removeCache();
			pdialog.dismiss();
		}
	}

	/**
	 * Fetches page "index" off the UI thread: 0 appends it (load), 1 puts it in place of the list
	 * (refresh, and the reload after a delete). An empty page leaves the list as it is.
	 */
	class PageTaskRefresh extends AsyncTask<Integer, Integer, List<MySelfMessage>> {
		private int type;

		@Override
		protected List<MySelfMessage> doInBackground(Integer... params) {
			// Kept in a field because onPostExecute receives only the result, not the parameters.
			type = params[0];
			return getData(type);
		}

		@Override
		protected void onPostExecute(List<MySelfMessage> result) {
			if (type == 0) {
				if (result != null && result.size() > 0) {
					list.addAll(result);
					adapter.notifyDataSetChanged();
				}
				setBackGround();
				// Ends the load-more indicator, while the other branch ends the pull-to-refresh
				// one.
				mSwipeLayout.setLoading(false);
			} else {
				if (result != null && result.size() > 0) {
					list.clear();
					list.addAll(result);
				}
				// Called even when the reload returns nothing, so an item removed by a delete
				// still disappears from the list.
				adapter.notifyDataSetChanged();
				setBackGround();
				mSwipeLayout.setRefreshing(false);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 1: delete a message, 2: show a message and mark it as read
			if(msg.what==1){
				// msg.obj is expected to be a map with "id", the server id of the message, and
				// "index", its position in list.
				final HashMap<String, Integer> hm=(HashMap<String, Integer>) msg.obj;
				new AsyncTask<Void, Void, JSONObject>() {
					@Override
					protected JSONObject doInBackground(Void... params) {
						return HttpResponseHelper.operateResponse(HttpHelper.delete("message/"+String.valueOf(hm.get("id"))));
					}
					@Override
					protected void onPostExecute(JSONObject json) {
						try {
							if (json != null && json.getInt("code") == 1) {
								Toast.makeText(SelfMessageBAK.this,"删除成功",Toast.LENGTH_SHORT).show();
								// intValue() selects remove(int) by position; passing the Integer
								// would call remove(Object) and remove nothing. The item is
								// removed at once, then a full reload from offset 0 follows after
								// 500 ms.
								list.remove(hm.get("index").intValue());
								mSwipeLayout.setRefreshing(true);
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										index=0;
										new PageTaskRefresh().execute(1);
									}
								}, 500);
							}else{
								// A null response or a code other than 1 leaves the list
								// unchanged.
								Toast.makeText(SelfMessageBAK.this,"删除失败",Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.execute();
			}else if(msg.what==2){
				HashMap<String, Integer> hm=(HashMap<String, Integer>) msg.obj;
				// Final copy of the position so the delayed Runnable can use it.
				final int xindex=hm.get("index").intValue();				
				// Only a message with status 0 triggers the read call; others just open the
				// dialog.
				if(list.get(hm.get("index").intValue()).getStatus()==0){
					// A delay of 0 still posts the Runnable to run after handleMessage returns, so
					// the dialog below is shown first.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							JSONObject json;
							try {
								// The id is read from list when the Runnable runs, using the
								// position captured earlier.
								String url="message/read/"+list.get(xindex).getId();
								json = HttpResponseHelper.operateResponse(HttpHelper.get(url));
								if (json != null && json.getInt("code") == 1) {
									index=0;
									List<MySelfMessage> result = getData(1);
									if (result != null && result.size() > 0) {
										list.clear();
										list.addAll(result);
										adapter.notifyDataSetChanged();
									}
									setBackGround();
									mSwipeLayout.setRefreshing(false);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 0);
				}
				// Shows the message text whatever its status, taken from the list as it is at this
				// point.
				DialogHelper.showSingleDialog(SelfMessageBAK.this, list.get(hm.get("index").intValue()).getInfo());
			}
		}
	};

}
