/*
 * Searches businesses by the typed name on the server and shows the results in a pull-to-refresh
 * list, ten per page; tapping a row opens Goods for that business. The search button and a
 * pull-down reset the offset `index` to 0 and replace the rows, while load-more raises `index` by
 * 10 and appends. Every path fetches through `getData`, which reads the saved location and
 * `index`. Each task then changes the one `list` instance the adapter holds and calls
 * `notifyDataSetChanged`.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.adapter.ListViewAdapter;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.model.Business;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.view.CustomProgressDialog;
import me.dradetec.www.view.DialogHelper;
import me.dradetec.www.view.OnRefreshListener;
import me.dradetec.www.view.RefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchBusiness extends Activity implements View.OnClickListener,
		OnRefreshListener {
	private LinearLayout title_left_btn;
	private LinearLayout ll_activity_search;
	private Button btn_search;
	private EditText et_search;
	/**
	 * The adapter wraps this same instance, so tasks change it with clear/addAll; assigning a new
	 * list would leave the adapter showing the old one.
	 */
	private List<Business> list = new ArrayList<Business>();
	private ListViewAdapter adapter;
	protected RefreshListView mListView;
	/**
	 * Row offset sent in the request path; it moves in steps of 10 to match the page size of 10 in
	 * the URL, so after two load-mores it is 20.
	 */
	private int index = 0;

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		// Both policies are set only above API level GINGERBREAD_MR1. Thread violations are only
		// logged, but a leaked SQLite object kills the process through penaltyDeath.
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

	@SuppressLint({ "ResourceAsColor", "InlinedApi" })
	public void initUI() {
		ll_activity_search = (LinearLayout) findViewById(R.id.ll_activity_search);
		title_left_btn = (LinearLayout) findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);
		TextView title_content = (TextView) findViewById(R.id.title_content);
		title_content.setText("搜索商家");

		ImageView title_left_image = (ImageView)findViewById(R.id.title_left_image);
		title_left_image.setBackgroundResource(R.drawable.btn_top_back);

		btn_search = (Button) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);

		et_search = (EditText) findViewById(R.id.et_search);

		mListView = (RefreshListView) findViewById(R.id.list_circle_common);

		// The adapter is built once over the shared `list`; later loads only refill that list.
		adapter = new ListViewAdapter(this, list, 0);
		mListView.setAdapter(adapter);

		mListView.setOnRefreshListener(this);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The business id is read from a TextView in the tapped row. Rows without that
				// view are ignored, and the text must parse as an integer or parseInt throws.
				TextView businessid = (TextView) arg1
						.findViewById(R.id.tv_busniessid);
				if (businessid != null) {
					Intent intent = new Intent(SearchBusiness.this, Goods.class);
					Bundle bundle = new Bundle();
					bundle.putInt("business_id",
							Integer.parseInt(businessid.getText().toString()
									.trim()));
					intent.putExtras(bundle);
					startActivityForResult(intent, 12);
				}
			}
		});

	}

	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btn_search:
			// Blank or whitespace-only input shows a dialog and sends no request.
			if (et_search.getText().toString().toString().trim().equals("")) {
				DialogHelper.showSingleDialog(this, "请输入商家名");
				return;
			}
			// A new search starts again at offset 0, so it does not continue an earlier search's
			// paging.
			index=0;
			new PageTask(this).execute("");
			break;
		case R.id.title_left_btn:
			this.finish();
			break;
		}
	}

	public List<Business> getData() {
		List<Business> result = new ArrayList<Business>();
		try {
			SharedPreferences p = getSharedPreferences("LOCATION",
					Context.MODE_PRIVATE);
			// Each location value is read from the plural key first, then the singular key, then
			// "".
			String CITYS = p.getString("CITYS", p.getString("CITY", ""));
			String PROVINCES = p.getString("PROVINCES",
					p.getString("PROVINCE", ""));
			String DISTRICTS = p.getString("DISTRICTS",
					p.getString("DISTRICT", ""));
			// The path is business/like/<trimmed, encoded search text>/<index>/10, followed by the
			// province, city and district as query parameters.
			JSONObject adjson = HttpResponseHelper
					.operateResponse(HttpHelper.get("business/like/"
							+ URLEncoder.encode(et_search.getText().toString().toString().trim(), "UTF-8").replace("+", "%20")
							+ "/" + index + "/10?province=" + PROVINCES
							+ "&city=" + CITYS + "&district=" + DISTRICTS));
			// A null response, or a code other than 1, yields an empty list. An exception is
			// printed, and the rows parsed before it are still returned, so callers never get
			// null.
			if (adjson != null) {
				// 数据返回正常
				if (adjson.getInt("code") == 1) {
					// Each element of the "params" array becomes one Business.
					JSONArray jarray = adjson.getJSONArray("params");
					for (int j = 0; j < jarray.length(); j++) {
						Business bg = new Business(jarray.getJSONObject(j));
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Used for the search button: shows a progress dialog, fetches the page for the current
	 * `index` off the UI thread, then replaces the rows.
	 */
	class PageTask extends AsyncTask<String, Integer, String> {
		private CustomProgressDialog pdialog;
		private Context context;
		private List<Business> rows;

		public PageTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			// The rows are set on the worker thread and read in onPostExecute, which AsyncTask
			// runs after doInBackground completes.
			rows = getData();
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
			// Full replacement, so an empty result clears the list and setBackGround shows the
			// empty state.
			list.clear();
			list.addAll(rows);
			setBackGround();
			adapter.notifyDataSetChanged();
			pdialog.removeCache();
			pdialog.dismiss();
		}

	}

	/**
	 * Alpha 0 hides the layout's background while there are rows. Alpha 255 shows it and a toast
	 * when the list is empty.
	 */
	public void setBackGround() {
		if (list != null && list.size() > 0) {
			ll_activity_search.getBackground().setAlpha(0);
		} else {
			ll_activity_search.getBackground().setAlpha(255);
			Toast.makeText(this, "无内容", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDownPullRefresh() {
		// `index` is reset inside the Runnable, so it changes only when the delayed fetch actually
		// starts, 1000 ms after the pull.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				index = 0;
				new PageTaskRefresh(SearchBusiness.this).execute(1);
			}
		}, 1000);
	}

	@Override
	public void onLoadingMore() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// For example, 0 becomes 10 and the request path ends in /10/10, asking for the
				// next ten rows.
				index += 10;
				new PageTaskRefresh(SearchBusiness.this).execute(0);
			}
		}, 1000);
	}

	class PageTaskRefresh extends AsyncTask<Integer, Integer, Integer> {
		private Context context;
		private List<Business> buslist;

		public PageTaskRefresh(Context context) {
			this.context = context;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// 0 appends (load-more), and any other value reloads. The returned value tells
			// onPostExecute whether to append or replace the rows and which indicator to hide.
			if (params[0] == 0) {
				buslist = getData();
				return 0;
			} else {
				buslist = getData();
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
			// An append hides the footer and a reload hides the header. Here a reload with no rows
			// clears the list.
			if (result == 0) {
				list.addAll(buslist);
				mListView.hideFooterView();
				adapter.notifyDataSetChanged();
			} else {
				list.clear();
				list.addAll(buslist);
				mListView.hideHeaderView();
				adapter.notifyDataSetChanged();
			}
			setBackGround();
		}

	}

}
