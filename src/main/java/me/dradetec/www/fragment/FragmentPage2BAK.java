/*
 * Shows a business list with pull-to-refresh and load-more, filtered by a category popup and
 * ordered by a sort popup. The popups report choices to handler, which stores the new ids and runs
 * PageTask. PageTask reloads the category list, fetches the first page of ten off the main thread,
 * rebuilds the adapter and attaches the swipe listeners. Every fetch goes through
 * getDataFromServer, which reads the shared categoryId, sortId and index fields and the cached
 * location. The view field must be set by onCreateView before any other method runs, since they
 * all resolve context and widgets through it.
 */
package me.dradetec.www.fragment;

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
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import me.dradetec.www.view.SelectPopWindow;
import me.dradetec.www.view.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentPage2BAK extends Fragment implements OnClickListener {

	private ListViewAdapter adapter;
	ArrayList<HashMap<String,Object>> category;
	private LinearLayout ll_b_sort;
	private LinearLayout ll_b_category;
	private TextView tv_b_sort;
	private TextView tv_b_category;
	SelectPopWindow menuWindow;
	ArrayList<HashMap<String,Object>> sort;
	View view;
	//默认参数
	int categoryId=-1;
	/**
	 * Starts at 1, which the check in getDataFromServer treats as needing a stored location, and
	 * which matches the initial sort label set in initUI.
	 */
	int sortId=1;
	/**
	 * Row offset sent to the server. PageTask and pull-to-refresh reset it to 0, and each
	 * load-more adds the page size of 10.
	 */
	int index=0;
	private List<Business> list=new ArrayList<Business>();
	protected ListView mListView;
    private LinearLayout ll_fragment_2;
    SwipeRefreshLayout mSwipeLayout;
	int refreshFlag=0;
	  @SuppressLint("HandlerLeak")
          public Handler handler = new Handler(){
        	@Override
			public void handleMessage(Message msg) {
				HashMap<String,Object> map = null;
				switch (msg.what) {
				case 1000:
					map = (HashMap<String,Object>)msg.obj;
					tv_b_category.setText(map.get("categoryName").toString());
					categoryId=(Integer) map.get("categoryId");
					new PageTask(view.getContext()).execute("");
					break;
				case 1001:
					map = (HashMap<String,Object>)msg.obj;
					tv_b_sort.setText(map.get("sortName").toString());
					sortId=(Integer) map.get("sortId");
					new PageTask(view.getContext()).execute("");
					break;
				}
				 
			}
          };
	//为弹出窗口实现监听类
	private OnClickListener  itemsOnClick = new OnClickListener(){
		public void onClick(View v) {menuWindow.dismiss();}
	};

	@SuppressLint({"InflateParams","NewApi"})
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_2, null);
		TextView title=(TextView) view.findViewById(R.id.title_content);
		title.setText("商家列表");
		// Only on API level 11 and above. Thread violations are only logged, but a leaked SQLite
		// object kills the process through penaltyDeath.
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
		ll_fragment_2=(LinearLayout) view.findViewById(R.id.ll_fragment_2);
		ll_b_category = (LinearLayout) view.findViewById(R.id.ll_b_category);
		ll_b_category.setOnClickListener(this);
		ll_b_sort = (LinearLayout) view.findViewById(R.id.ll_b_sort);
		ll_b_sort.setOnClickListener(this);
		tv_b_category = (TextView) view.findViewById(R.id.tv_b_category);
		tv_b_category.setText("全部");
		tv_b_sort = (TextView) view.findViewById(R.id.tv_b_sort);
		tv_b_sort.setText("按距离排序");
		mListView = (ListView) view.findViewById(R.id.list_common);
		mSwipeLayout=(SwipeRefreshLayout) view.findViewById(R.id.swipe_container_common);
		// listview点击事件
		mListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The business id comes from a TextView inside the row, so parseInt throws if the
				// adapter leaves that text empty or non-numeric.
				TextView businessid=(TextView) arg1.findViewById(R.id.tv_busniessid);
				Intent intent = new Intent(view.getContext(),Goods.class);
				Bundle bundle=new Bundle();
				bundle.putInt("business_id", Integer.parseInt(businessid.getText().toString().trim()));
				intent.putExtras(bundle);
				startActivityForResult(intent, 12);
			}
		});
		// Must run before the first PageTask, because PageTask's getCategory calls clear() on the
		// category list that this creates.
		initCategory();
		new PageTask(view.getContext()).execute("");
	}

	/**
	 * Runs on PageTask's background thread. It refills the same category list that the category
	 * popup reads. On a reply with code 1, the list becomes the server rows with a "全部" entry of
	 * id -1 at index 0. On a null reply, another code or any exception, the previous list stays as
	 * it was.
	 */
	public void getCategory(){
		try {
			JSONObject adjson=HttpResponseHelper.operateResponse(HttpHelper.get("category"));
			if(adjson!=null&&adjson.getInt("code")==1){
				category.clear();
				JSONArray jarray = adjson.getJSONArray("params");
				for(int j=0;j<jarray.length();j++){
					HashMap<String,Object> map=new HashMap<String,Object>();
					map.put("categoryName", jarray.getJSONObject(j).getString("name"));
					map.put("categoryId", jarray.getJSONObject(j).getInt("id"));
					category.add(map);
				}
				HashMap<String,Object> map=new HashMap<String,Object>();
				map.put("categoryName","全部");
				map.put("categoryId", -1);
				category.add(0,map);
			}
		} catch (Exception e) {
			 e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when sort 1 lacks a latitude, when the reply is null or its code is not 1, or
	 * on any parse error. PageTask and both swipe callbacks treat null as "keep the current rows".
	 * The type argument is only passed through to CacheOrHttp.getPostData: PageTask and load-more
	 * pass 0, pull-to-refresh passes 1.
	 */
	public List<Business> getDataFromServer(int type){
		List<Business> result=new ArrayList<Business>();
		//读取缓存的定位数据
		SharedPreferences p2 = view.getContext().getSharedPreferences("LOCATION",Activity.MODE_PRIVATE);
		// Only a stored empty string reaches the failure branch below, because a missing key falls
		// back to these default coordinates.
		String LATITUDE = p2.getString("LATITUDE","30.752226"); // 未存储时使用默认纬度
		String LONGITUDE = p2.getString("LONGITUDE","120.65841"); // 未存储时使用默认经度
		if(sortId==1&&LATITUDE.equals("")){
			// This can run on a background thread, so the dialog is posted to handler, which runs
			// it on the main thread.
			handler.post(new Runnable() {
				public void run() {
					DialogHelper.showSingleDialog(view.getContext(), "获取定位信息失败");
				}
			});
			return null;
		}else{
			JSONObject obj=new JSONObject();
			try {
				// The cache key joins sort and category with no separator. For example, sortId 1,
				// categoryId -1 and index 10 give "business/route1-1/10/10". normalurl is the same
				// key without the offset and page size.
				String url="business/route"+sortId+categoryId+"/"+index+"/10";
				String normalurl="business/route"+sortId+categoryId;
				obj.put("sort", sortId);
				// parseDouble throws on a malformed stored value, and the catch below turns that
				// into a null result.
				obj.put("log", Double.parseDouble(LONGITUDE));
				obj.put("lat", Double.parseDouble(LATITUDE));
				obj.put("category", categoryId);
				obj.put("index", index);
				obj.put("maxColumn", 10);
				String posturl="business/route";
				JSONObject json=CacheOrHttp.getPostData(posturl, url, normalurl, obj, type);
				if(json!=null&&json.getInt("code")==1){
					JSONArray jarray = json.getJSONArray("params");
					for(int j=0;j<jarray.length();j++){
						Business bg=new Business(jarray.getJSONObject(j));
						result.add(bg);
					}
				}else{
					return null;
				}
			} catch (Exception e) {
				return null;
			}
		}
		return result;
	}
	
	/**
	 * Builds the startup lists from the parallel Globel arrays, which must be the same length. The
	 * prepended "全部" entry here has id 0, while the initial categoryId field and the list built by
	 * getCategory use -1.
	 */
	public void initCategory() {
		category = new ArrayList<HashMap<String,Object>>();
		for(int i=0;i<Globel.CATEGORY.length;i++){
			HashMap<String,Object> map=new HashMap<String,Object>();
			map.put("categoryName", Globel.CATEGORY[i]);
			map.put("categoryId", Globel.CATEGORYID[i]);
			category.add(map);
		}
		HashMap<String,Object> map=new HashMap<String,Object>();
		map.put("categoryName","全部");
		map.put("categoryId", 0);
		category.add(0,map);
		sort = new ArrayList<HashMap<String,Object>>();
		for(int i=0;i<Globel.SORT.length;i++){
			HashMap<String,Object> map2=new HashMap<String,Object>();
			map2.put("sortName", Globel.SORT[i]);
			map2.put("sortId", Globel.SORTID[i]);
			sort.add(map2);
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.ll_b_category:
			// The last argument is 0 for the category list and 1 for the sort list. Both popups
			// post their choice back through handler, and the shown window replaces any earlier
			// one held in menuWindow.
			menuWindow = new SelectPopWindow(view.getContext(), itemsOnClick,category,handler,0);
			menuWindow.showAtLocation((View) view.findViewById(R.id.ll_b_category), Gravity.LEFT | Gravity.TOP,0, 220);
			break;
		case R.id.ll_b_sort:
			menuWindow = new SelectPopWindow(view.getContext(), itemsOnClick,sort,handler,1);
			menuWindow.showAtLocation((View) view.findViewById(R.id.ll_b_sort), Gravity.RIGHT | Gravity.TOP,0, 220);
			break;
		default:
			break;
	}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/** Fetches a page of the given type off the main thread; the caller's onPostExecute shows it. */
	abstract class FetchTask extends AsyncTask<Integer,Void,List<Business>>{
		@Override
		protected List<Business> doInBackground(Integer... params) {
			return getDataFromServer(params[0]);
		}
	}
	
	class PageTask extends AsyncTask<String,Integer,String>{
		private Context context;
		private CustomProgressDialog pdialog;
		private List<Business> rows;
		 
		public PageTask(Context context) {
			this.context = context;
		}
		@Override
		protected String doInBackground(String... params) {
			// Each PageTask restarts paging, so a filter or sort change always shows the first
			// page.
			index=0;
			getCategory();
			rows=getDataFromServer(0);
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			// Created on the main thread before doInBackground starts and dismissed at the end of
			// onPostExecute.
			pdialog = new CustomProgressDialog(context,"正在拼命获取数据...", R.anim.frame);
			pdialog.show();
			super.onPreExecute();
		}
		
		@SuppressLint({ "SimpleDateFormat", "ResourceAsColor","InlinedApi" })
		@Override
		protected void onPostExecute(String result) {
			// On a failed fetch the old rows stay on screen, but the adapter below is still
			// rebuilt over them.
			if(rows!=null){
				list.clear();
				list.addAll(rows);
			}
			setBackGround();
			refreshFlag=1;
			adapter=new ListViewAdapter(context, list,1);
			mListView.setAdapter(adapter);
			// Every PageTask run attaches new listeners, replacing those from the previous run.
			mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {  
                @Override  
                public void onRefresh() {  
                    // The Handler is created on the main thread, so this runnable runs there after
                    // 2000 ms and starts the fetch in the background.
                    new Handler().postDelayed(new Runnable() {  
                        @Override  
                        public void run() {
                        	// A refresh replaces the list only when the new page has rows. An
                        	// empty or failed reply leaves the old rows and just stops the
                        	// spinner.
                        	index=0;
                        	new FetchTask() {
                        		@Override
                        		protected void onPostExecute(List<Business> page) {
                        	if(page!=null&&page.size()>0){
                        		list.clear();
    							list.addAll(page);
    							mSwipeLayout.setRefreshing(false);  
    							adapter.notifyDataSetChanged();
                        	}else{
                        		mSwipeLayout.setRefreshing(false);
                        	}
                        	setBackGround();
                        		}
                        	}.execute(1);
                        }  
                    }, 2000);  
                }  
            });  
            mSwipeLayout.setOnLoadListener(new SwipeRefreshLayout.OnLoadListener() {  
                @Override  
                public void onLoad() {  
                    new Handler().postDelayed(new Runnable() {  
                        @Override  
                        public void run() {  
                        	// The offset advances before the fetch. For example, after the first
                        	// page it becomes 10, asking for rows 10 to 19. An empty or failed
                        	// page adds nothing but leaves index advanced.
                        	index+=10;
                        	new FetchTask() {
                        		@Override
                        		protected void onPostExecute(List<Business> page) {
                        	if(page!=null&&page.size()>0){
                        		list.addAll(page);
                        		mSwipeLayout.setLoading(false);  
    							adapter.notifyDataSetChanged();
                        	}else{
                        		mSwipeLayout.setLoading(false);
                        	}
                        	setBackGround();
                        		}
                        	}.execute(0);
                        }  
                    }, 2000);  
                }  
            });  
            mSwipeLayout.setColor(android.R.color.holo_blue_bright, android.R.color.holo_green_light,  
                    android.R.color.holo_orange_light, android.R.color.holo_red_light);   
            mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
            mSwipeLayout.setLoadNoFull(true);
            // The progress dialog closes only after the adapter and listeners are in place.
            pdialog.removeCache();
            pdialog.dismiss();
            
		}
		
	}
	
	//设置内容是否为空的显示
	public void setBackGround(){
		// The layout background works as an empty-state image. It is fully transparent when rows
		// exist and opaque with a "无内容" toast otherwise, and it runs after every load.
		if(list!=null&&list.size()>0){
			ll_fragment_2.getBackground().setAlpha(0);
		}else{
			ll_fragment_2.getBackground().setAlpha(255);
			Toast.makeText(view.getContext(), "无内容", Toast.LENGTH_SHORT).show();    
		}
	}
}
