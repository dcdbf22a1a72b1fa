/*
 * Shows the businesses of one category as a paged list sorted by distance; the category comes from
 * the categoryId and categoryName extras. Every load goes through getData, which posts the saved
 * location and the shared offset index to business/route and turns the reply into Business
 * objects. PageTask does the first load behind a progress dialog. Pull-down and load-more wait one
 * second, set index, then run PageTaskRefresh. Both tasks fetch on a background thread and touch
 * list and adapter only in onPostExecute on the main thread; tapping a row opens Goods with that
 * row's business id.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.adapter.ListViewAdapter;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.model.Business;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.view.CustomProgressDialog;
import me.dradetec.www.view.OnRefreshListener;
import me.dradetec.www.view.RefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 某一分类的商家列表(按距离排序)，每页10条，下拉刷新、上拉加载更多
 */
public class BusinessCategory extends Activity implements View.OnClickListener,
		OnRefreshListener {
	private LinearLayout title_left_btn;
	private LinearLayout ll_businesscategory;
	private List<Business> list = new ArrayList<Business>();
	private ListViewAdapter adapter;
	protected RefreshListView mListView;
	private int categoryId;
	private String categoryName;
	/** 本页第一条记录的偏移，每页加10 */
	private int index = 0;

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_category);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}
		// Gives -1 when the extra is absent, and that value is sent as the category unchanged.
		categoryId = getIntent().getIntExtra("categoryId", -1);
		categoryName = getIntent().getStringExtra("categoryName");
		initUI();
		// The argument is ignored; doInBackground resets index to 0 itself.
		new PageTask(this).execute("");
	}

	public void initUI() {
		ll_businesscategory = (LinearLayout) findViewById(R.id.ll_businesscategory);
		title_left_btn = (LinearLayout) findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);
		TextView title_content = (TextView) findViewById(R.id.title_content);
		title_content.setText(categoryName);
		ImageView title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image.setBackgroundResource(R.drawable.btn_top_back);

		mListView = (RefreshListView) findViewById(R.id.list_circle_common);
		adapter = new ListViewAdapter(this, list, 1);
		mListView.setAdapter(adapter);
		mListView.setOnRefreshListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// 商家id在行内的隐藏文本里，表头表尾没有
				TextView businessid = (TextView) arg1.findViewById(R.id.tv_busniessid);
				// Header and footer rows have no such view, so taps on them do nothing. The id
				// text must parse as an int, or parseInt throws.
				if (businessid != null) {
					Intent intent = new Intent(BusinessCategory.this, Goods.class);
					Bundle bundle = new Bundle();
					bundle.putInt("business_id",
							Integer.parseInt(businessid.getText().toString().trim()));
					intent.putExtras(bundle);
					startActivityForResult(intent, 12);
				}
			}
		});
	}

	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.title_left_btn:
			this.finish();
			break;
		}
	}

	/**
	 * 取第index条起的一页；失败时返回null
	 */
	public List<Business> getData() {
		List<Business> result = new ArrayList<Business>();
		try {
			SharedPreferences p = getSharedPreferences("LOCATION", Context.MODE_PRIVATE);
			JSONObject obj = new JSONObject();
			// Sort 1 is the first entry of Globel.SORTID, the distance order.
			obj.put("sort", 1);
			// Without a saved location, fixed default coordinates are sent. A stored value that is
			// not a number throws, and the method then returns null.
			obj.put("log", Double.parseDouble(p.getString("LONGITUDE", "120.65841")));
			obj.put("lat", Double.parseDouble(p.getString("LATITUDE", "30.752226")));
			obj.put("category", categoryId);
			obj.put("index", index);
			obj.put("maxColumn", 10);
			// Each region field takes the plural key first, then the singular key, then an empty
			// string.
			obj.put("province", p.getString("PROVINCES", p.getString("PROVINCE", "")));
			obj.put("city", p.getString("CITYS", p.getString("CITY", "")));
			obj.put("district", p.getString("DISTRICTS", p.getString("DISTRICT", "")));
			JSONObject json = HttpResponseHelper.operateResponse(HttpHelper.post("business/route", obj));
			// A null reply or any code other than 1 counts as failure, the same as an exception.
			if (json == null || json.getInt("code") != 1) {
				return null;
			}
			JSONArray jarray = json.getJSONArray("params");
			for (int j = 0; j < jarray.length(); j++) {
				result.add(new Business(jarray.getJSONObject(j)));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}

	class PageTask extends AsyncTask<String, Integer, List<Business>> {
		private CustomProgressDialog pdialog;
		private Context context;

		public PageTask(Context context) {
			this.context = context;
		}

		@Override
		protected List<Business> doInBackground(String... params) {
			// Always restarts from the first page, e.g. after two load-mores index goes from 20
			// back to 0.
			index = 0;
			return getData();
		}

		@Override
		protected void onPreExecute() {
			pdialog = new CustomProgressDialog(context, "正在拼命获取数据...", R.anim.frame);
			pdialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Business> result) {
			// On failure the old rows stay, but the adapter is still notified and the dialog is
			// still closed.
			if (result != null) {
				list.clear();
				list.addAll(result);
			}
			adapter.notifyDataSetChanged();
			setBackGround();
			pdialog.removeCache();
			pdialog.dismiss();
		}
	}

	public void setBackGround() {
		// Alpha 0 hides the layout's background behind a non-empty list; alpha 255 shows it as the
		// empty state, together with a toast.
		if (list.size() > 0) {
			ll_businesscategory.getBackground().setAlpha(0);
		} else {
			ll_businesscategory.getBackground().setAlpha(255);
			Toast.makeText(this, "无内容", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDownPullRefresh() {
		// The Handler is made on the main thread, so the task starts there after one second, as
		// AsyncTask.execute requires.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				index = 0;
				new PageTaskRefresh().execute(1);
			}
		}, 1000);
	}

	@Override
	public void onLoadingMore() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Moves the offset one page of 10 forward before fetching, e.g. from 10 to 20,
				// which asks for rows 20 to 29.
				index += 10;
				new PageTaskRefresh().execute(0);
			}
		}, 1000);
	}

	/**
	 * 0 追加下一页，1 重新加载第一页；取不到数据时列表不变
	 */
	class PageTaskRefresh extends AsyncTask<Integer, Integer, List<Business>> {
		private int mode;

		@Override
		protected List<Business> doInBackground(Integer... params) {
			// Set on the background thread and read in onPostExecute; AsyncTask makes the value
			// visible on the main thread.
			mode = params[0];
			return getData();
		}

		@Override
		protected void onPostExecute(List<Business> result) {
			// An empty page counts as a failure, so a refresh that returns nothing keeps the old
			// rows.
			if (result != null && result.size() > 0) {
				if (mode == 1) {
					list.clear();
				}
				list.addAll(result);
			}
			// The footer or header indicator is hidden whatever the outcome, which ends the
			// loading or pull state.
			if (mode == 0) {
				mListView.hideFooterView();
			} else {
				mListView.hideHeaderView();
			}
			adapter.notifyDataSetChanged();
			setBackGround();
		}
	}
}
