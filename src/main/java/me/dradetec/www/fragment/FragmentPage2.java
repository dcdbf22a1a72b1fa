/*
 * Shows a paged list of businesses that the user can filter by category and order by a sort key,
 * and opens the Goods screen for a tapped row. initUI seeds the category and sort lists and starts
 * PageTask, which reloads categories and the first page off the UI thread, then installs the
 * adapter and refresh listener. Pull-down and load-more run PageTaskRefresh, which replaces or
 * appends rows. Messages 1000 and 1001 on the handler store a new category or sort id and rerun
 * PageTask. categoryId, sortId and index are read by getDataFromServer on background threads.
 */
package me.dradetec.www.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.dradetec.Globel;
import me.dradetec.R;
import me.dradetec.www.activity.Goods;
import me.dradetec.www.adapter.ListViewAdapter;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.model.Business;
import me.dradetec.www.tool.CacheOrHttp;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.view.CustomProgressDialog;
import me.dradetec.www.view.DialogHelper;
import me.dradetec.www.view.OnRefreshListener;
import me.dradetec.www.view.RefreshListView;
import me.dradetec.www.view.SelectPopWindow;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentPage2 extends Fragment implements OnRefreshListener,
		View.OnClickListener {

	private LinearLayout ll_fragment_2;
	private LinearLayout ll_b_category;
	private LinearLayout ll_b_sort;
	private TextView tv_b_category;
	private TextView tv_b_sort;

	/**
	 * Filter and paging state: categoryId -1 is the "all" entry from getCategory, sortId 1
	 * requires a stored location, and index is the offset of the first row requested, moved in
	 * steps of 10.
	 */
	int categoryId = -1;
	int sortId = 1;
	int index = 0;

	/**
	 * Backing list of the adapter; the tasks change it only in onPostExecute, on the UI thread,
	 * before notifying the adapter.
	 */
	private List<Business> list = new ArrayList<Business>();
	private ListViewAdapter adapter;
	protected RefreshListView rListView;

	SelectPopWindow menuWindow;

	View view;

	ArrayList<HashMap<String, Object>> category;
	ArrayList<HashMap<String, Object>> sort;

	@Override
	@SuppressLint({ "InflateParams", "NewApi" })
	@TargetApi(9)
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_2, null);
		TextView title = (TextView) view.findViewById(R.id.title_content);
		title.setText("商家列表");
		// 在主线程中请求HTTP请求
		if (Build.VERSION.SDK_INT > 10) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}

		initUI();
		return view;
	}

	public void initUI() {
		ll_fragment_2 = (LinearLayout) view.findViewById(R.id.ll_fragment_2);

		ll_b_category = (LinearLayout) view.findViewById(R.id.ll_b_category);
		ll_b_category.setOnClickListener(this);
		ll_b_sort = (LinearLayout) view.findViewById(R.id.ll_b_sort);
		ll_b_sort.setOnClickListener(this);
		tv_b_category = (TextView) view.findViewById(R.id.tv_b_category);
		tv_b_category.setText("全部");
		tv_b_sort = (TextView) view.findViewById(R.id.tv_b_sort);
		tv_b_sort.setText("按距离排序");
		
		rListView = (RefreshListView) view.findViewById(R.id.list_circle_common);

		// Reads the business id from the row's tv_busniessid view; rows without that view are
		// ignored, and text that is not an integer makes parseInt throw.
		rListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// 获取点击的商家id
				TextView businessid = (TextView) arg1
						.findViewById(R.id.tv_busniessid);
				
				if(businessid != null){
					Intent intent = new Intent(view.getContext(), Goods.class);		
					Bundle bundle = new Bundle();
					bundle.putInt("business_id", Integer.parseInt(businessid.getText().toString().trim()));	
					intent.putExtras(bundle);
					startActivityForResult(intent, 12);		
				}
			}
		});
		
		// initCategory must run before PageTask, whose getCategory clears and refills the category
		// list built here.
		initCategory();
		new PageTask(this.view.getContext()).execute("");
	}

	// 得到商家的分类列表
	public void getCategory() {
		try {
			JSONObject adjson = HttpResponseHelper
					.operateResponse(HttpHelper.get("category"));
			if (adjson != null && adjson.getInt("code") == 1) {
				category.clear();
				JSONArray jarray = adjson.getJSONArray("params");
				for (int j = 0; j < jarray.length(); j++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("categoryName",
							jarray.getJSONObject(j).getString("name"));
					map.put("categoryId", jarray.getJSONObject(j).getInt("id"));
					category.add(map);
				}
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("categoryName", "全部");
				map.put("categoryId", -1);
				category.add(0, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null on any failure so callers keep their current rows. type goes to
	 * CacheOrHttp.getPostData: PageTask and load-more pass 0, pull-down passes 1.
	 */
	public List<Business> getDataFromServer(int type) {
		List<Business> result = new ArrayList<Business>();
		SharedPreferences prefs = view.getContext().getSharedPreferences(
				"LOCATION", android.content.Context.MODE_PRIVATE);
		// With these defaults LATITUDE is empty only if an empty string was stored; under sortId 1
		// that stops the request.
		String LATITUDE = prefs.getString("LATITUDE", "30.752226");
		String LONGITUDE = prefs.getString("LONGITUDE", "120.65841");
		if (sortId == 1 && LATITUDE.equals("")) {
			// This runs on a background thread, so the dialog is posted through handler, which was
			// created with the fragment.
			handler.post(new Runnable() {
				@Override
				public void run() {
					DialogHelper.showSingleDialog(view.getContext(), "获取定位信息失败");
				}
			});
			result = null;
		} else {

			JSONObject obj = new JSONObject();
			try {
				// url is the per-page key, e.g. sortId 1, categoryId -1, index 20 gives
				// "business/route1-1/20/10". normalurl drops index and page size, so all pages of
				// one sort and category share it.
				String url = "business/route" + sortId + categoryId + "/" + index
						+ "/" + 10;
				String normalurl = "business/route" + sortId + categoryId;
				obj.put("sort", sortId);
				// An empty or non-numeric stored coordinate makes parseDouble throw, and the catch
				// turns that into a null result.
				obj.put("log", Double.parseDouble(LONGITUDE));
				obj.put("lat", Double.parseDouble(LATITUDE));
				obj.put("category", categoryId);
				obj.put("index", index);
				obj.put("maxColumn", 10);
				// Each place field prefers the plural key, then the singular one, then an empty
				// string.
				obj.put("province",
						prefs.getString("PROVINCES",
								prefs.getString("PROVINCE", "")));
				obj.put("city",
						prefs.getString("CITYS", prefs.getString("CITY", "")));
				obj.put("district",
						prefs.getString("DISTRICTS",
								prefs.getString("DISTRICT", "")));

				String posturl = "business/route";
				JSONObject json = CacheOrHttp.getPostData(posturl, url,
						normalurl, obj, type);
				// Code 1 marks success; each element of params becomes one Business.
				if (json != null && json.getInt("code") == 1) {
					JSONArray jarray = json.getJSONArray("params");
					for (int j = 0; j < jarray.length(); j++) {
						Business bg = new Business(jarray.getJSONObject(j));
						result.add(bg);
					}
				} else {
					result = null;
				}
			} catch (Exception e) {
				result = null;
			}
		}
		return result;
	}

	/**
	 * Fills both popup lists from the Globel parallel arrays, so CATEGORYID must be at least as
	 * long as CATEGORY and SORTID as SORT. The category list gets a leading "全部" entry with id 0;
	 * the sort list gets none.
	 */
	public void initCategory() {
		category = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < Globel.CATEGORY.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("categoryName", Globel.CATEGORY[i]);
			map.put("categoryId", Globel.CATEGORYID[i]);
			category.add(map);
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("categoryName", "全部");
		map.put("categoryId", 0);
		category.add(0, map);

		sort = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < Globel.SORT.length; i++) {
			HashMap<String, Object> sortMap = new HashMap<String, Object>();
			sortMap.put("sortName", Globel.SORT[i]);
			sortMap.put("sortId", Globel.SORTID[i]);
			sort.add(sortMap);
		}
	}

	/**
	 * Both buttons open a SelectPopWindow over the same handler, passing 0 with the category list
	 * and 1 with the sort list, placed 220 pixels down at the top-left or top-right.
	 */
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.ll_b_category: {
			menuWindow = new SelectPopWindow(view.getContext(), itemsOnClick,
					category, handler, 0);
			menuWindow.showAtLocation((View) view.findViewById(R.id.ll_b_category),
					Gravity.TOP + Gravity.LEFT, 0, 220);
			break;
		}
		case R.id.ll_b_sort: {
			menuWindow = new SelectPopWindow(view.getContext(), itemsOnClick, sort, handler, 1);
			menuWindow.showAtLocation((View) view.findViewById(R.id.ll_b_sort), Gravity.TOP + Gravity.RIGHT, 0, 220);
			break;
		}
		default:
			break;
		}
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only closes the popup.
			menuWindow.dismiss();
		}
	};

	/**
	 * A filled list makes the background fully transparent; an empty or null list makes it opaque
	 * and shows a "无内容" toast.
	 */
	public void setBackGround() {
		if (this.list != null && this.list.size() > 0) {
			this.ll_fragment_2.getBackground().setAlpha(0);
		} else {
			this.ll_fragment_2.getBackground().setAlpha(255);
			Toast.makeText(view.getContext(), "无内容", Toast.LENGTH_SHORT).show();
		}
	}

	int refreshFlag = 0;
	// 得到类型id
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		@SuppressLint("InlinedApi")
		public void handleMessage(Message msg) {
			HashMap<String, Object> m;
			switch (msg.what) {
			case 1000: {
				m = (HashMap<String, Object>) msg.obj;
				tv_b_category.setText(m.get("categoryName").toString());
				categoryId = (Integer) m.get("categoryId");
				new PageTask(view.getContext()).execute("");
				break;
			}
			case 1001: {
				m = (HashMap<String, Object>) msg.obj;
				tv_b_sort.setText(m.get("sortName").toString());
				sortId = (Integer) m.get("sortId");
				new PageTask(view.getContext()).execute("");				
				break;
			}
			default:
				break;
			}
		}
	};

	// 下拉刷新
	@Override
	public void onDownPullRefresh() {
		// After one second, resets index to 0 and runs PageTaskRefresh in replace mode (1).
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				index = 0;
				new PageTaskRefresh(view.getContext())
						.execute(1);
			}
		}, 1000);
	}

	// 加载更多
	@Override
	public void onLoadingMore() {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Advances by the page size of 10 sent as maxColumn, e.g. the third page asks for
				// index 20.
				index = index + 10;
				new PageTaskRefresh(view.getContext())
						.execute(0);
			}
		}, 1000);
	}

	/**
	 * Full reload behind a progress dialog; rows is written on the background thread and read in
	 * onPostExecute.
	 */
	class PageTask extends AsyncTask<String, Integer, String> {

		private Context context;
		private CustomProgressDialog pdialog;
		private List<Business> rows;

		public PageTask(Context mContext) {
			this.context = mContext;
		}

		@Override
		protected String doInBackground(String... params) {
			index = 0;
			// 获取到分类信息
			getCategory();
			rows = getDataFromServer(0);
			return null;
		}

		@Override
		protected void onPreExecute() {
			//加载自定义等待页
			pdialog = new CustomProgressDialog(context, "正在拼命获取数据...",
					R.anim.frame);
			pdialog.show();
			super.onPreExecute();
		}

		@SuppressLint({ "SimpleDateFormat", "ResourceAsColor", "InlinedApi" })
		@Override
		protected void onPostExecute(String result) {
			// A null result keeps the current rows, but the adapter is still rebuilt.
			if (rows != null) {
				list.clear();
				list.addAll(rows);
			}
			setBackGround();

			refreshFlag = 1;
			adapter = new ListViewAdapter(context, list, 1);
			rListView.setAdapter(adapter);
			// The refresh listener is only attached here, so pull-down and load-more work only
			// once the first PageTask has finished.
			rListView.setOnRefreshListener(FragmentPage2.this);

			pdialog.removeCache();
			pdialog.dismiss();
		}
	}

	/**
	 * Incremental load: parameter 0 appends the next page, any other value replaces the list, and
	 * the mode is returned so onPostExecute knows which. It uses the adapter created by PageTask.
	 */
	class PageTaskRefresh extends AsyncTask<Integer, Integer, Integer> {

		private Context context;
		private List<Business> rows;

		public PageTaskRefresh(Context mContext) {
			this.context = mContext;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			if (params[0] == 0) {
				rows = getDataFromServer(0);
				return 0;
			} else {
				rows = getDataFromServer(1);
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

			// 更新ListView
			if (result == 0) {
				// The footer or header indicator is hidden even when the request failed; an empty
				// or null result leaves the list unchanged.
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
