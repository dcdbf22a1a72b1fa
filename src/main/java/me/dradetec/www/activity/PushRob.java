/*
 * Shows one page-by-page list loaded from the server: limited-time rob items when the "showtype"
 * extra is 0, otherwise the user's records. PageTask makes the first load behind a progress
 * dialog, builds the adapter over the shared list field and only then registers the
 * pull-to-refresh listener. Pull-down, load-more and message 1 from the adapter's handler each
 * start a PageTaskRefresh, which fetches through getData and appends to or replaces that same
 * list. The offset field index is shared by all of these, moves in steps of the page size 10, and
 * is read when getData builds the URL.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.adapter.PushRobViewAdapter;
import me.dradetec.www.tool.CacheOrHttp;
import me.dradetec.www.view.CustomProgressDialog;
import me.dradetec.www.view.OnRefreshListener;
import me.dradetec.www.view.RefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushRob extends Activity implements View.OnClickListener,
		OnRefreshListener {
	private LinearLayout title_left_btn; //back button
	private TextView title_content;     //title
	protected RefreshListView mListView; 
	private PushRobViewAdapter mListAdapter;
	/**
	 * Shared by both tasks and by the adapter: PageTask fills it in the background before the
	 * adapter exists, and PageTaskRefresh changes it only in onPostExecute, before calling
	 * notifyDataSetChanged.
	 */
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Offset of the page to fetch. Reloads set it back to 0 and load-more adds 10, so the third
	 * page is requested with offset 20.
	 */
	private int index = 0;
	    
	/* 0 is the rob list, otherwise the record list */
 	int showtype = 0;
 	
 	//set once the first page has been loaded
 	int refreshFlag = 0;
	@SuppressLint({ "NewApi", "NewApi" })
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pushrob);
		// Only on API 11 and up: thread-policy violations such as disk or network access on the
		// main thread are logged, and leaked SQLite objects end the process.
		if (Build.VERSION.SDK_INT > 10) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}
		// The launching intent must carry extras; a missing "showtype" key reads as 0, the rob
		// list.
		showtype = getIntent().getExtras().getInt("showtype");
		initUI();
	}

	public void initUI() {
		title_content = (TextView) findViewById(R.id.title_content);

		if (showtype == 0) {
			title_content.setText("限时开抢");
		} else {
			title_content.setText("战绩榜");
		}
		//back image button setting
		ImageView title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image.setBackgroundResource(R.drawable.btn_top_back);
		
		//back button
		title_left_btn = (LinearLayout) findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);
		mListView = (RefreshListView) findViewById(R.id.list_circle_common);
		// The first load runs before any refresh listener is set, so pull and load-more cannot
		// fire until PageTask has created the adapter.
		new PageTask(PushRob.this).execute("");

	}

	@SuppressWarnings("unchecked")
	public List<HashMap<String, Object>> getData(int urltype)
	{
		   List<HashMap<String, Object>> result = null;
		   String url = null;
		   SharedPreferences sp=getSharedPreferences("USERINFO", MODE_PRIVATE); 
	       
		   SharedPreferences sp_local=getSharedPreferences("LOCATION", MODE_PRIVATE); 
	       // Each location value prefers the plural key, then the singular key, then an empty
	       // string.
	       String c=sp_local.getString("CITYS", sp_local.getString("CITY", ""));
			String p=sp_local.getString("PROVINCES", sp_local.getString("PROVINCE", ""));
			String d=sp_local.getString("DISTRICTS", sp_local.getString("DISTRICT", ""));
		   String normalurl = "";
		   if(showtype==0)
		   {
			   // For example, user 7 at offset 20 gives "goodsrob/pushrob/7/20/10?province=…",
			   // where 10 is the page size. The location values are appended as they are stored.
			   url = "goodsrob/pushrob/"+sp.getInt("USERID", -1)+"/"+index+"/"+10+"?province="+p+"&city="+c+"&district="+d;
			   normalurl = "goodsrob/pushrob/";
		   }
		   else
		   {
			   // The record list needs a stored user id. Null here is treated by every caller the
			   // same as an empty page.
			   if(sp.getInt("USERID", -1)==-1)
				   return null;
			   url = "pay/"+sp.getInt("USERID", -1)+"/"+index+"/"+10;
		       normalurl = "pay/";
		   }
	       JSONObject json;
		try {
				json = CacheOrHttp.getData(url,normalurl,urltype);
			   if(json!=null)
			   {
			        int code = json.getInt("code");
			        // Only code 1 yields a list. Any other code, a null response or an exception
			        // before this point leaves result null.
			        if(code == 1)
			        {
			        	result = new ArrayList<HashMap<String, Object>>();
				        JSONArray jarray = json.getJSONArray("params");
				        // If a field is missing in row j, the catch below returns the rows parsed
				        // before j.
				        for(int j=0;j<jarray.length();j++)
				        {
				        	   HashMap<String, Object> map = new HashMap<String, Object>();
				        	   map.put("goods_id", jarray.getJSONObject(j).getInt("goods_id"));
				        	   map.put("business_id", jarray.getJSONObject(j).getInt("business_id"));
				        	   map.put("createtime", jarray.getJSONObject(j).getString("createtime"));
				        	   map.put("dollar", jarray.getJSONObject(j).getString("dollar"));
				        	   map.put("bigcoupon", jarray.getJSONObject(j).getString("bigcoupon"));
				        	   map.put("smallcoupon", jarray.getJSONObject(j).getString("smallcoupon"));
				        	   map.put("title", jarray.getJSONObject(j).getString("title"));
				        	   map.put("cover", jarray.getJSONObject(j).getString("cover"));
				        	   // Only rob-list rows carry autoRob.
				        	   if(showtype==0)
				        	      map.put("autoRob",jarray.getJSONObject(j).getInt("autoRob"));
				        	   result.add(map);
				        }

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
			Intent mIntent = new Intent();
			// Both ways out of the screen return result code 10 to the caller.
			setResult(10, mIntent);
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent mIntent = new Intent();
			setResult(10, mIntent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onDownPullRefresh() {
		// The fetch starts one second after the pull. index is reset inside the runnable, just
		// before the task that reads it is started.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {			
				index=0; 
		     	new PageTaskRefresh(PushRob.this).execute(1);
			}
		}, 1000);
	}

	@Override
	public void onLoadingMore() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Moves to the next page before fetching, e.g. from 10 to 20. The offset stays
				// advanced even when that page comes back empty.
				index+=10; 
		    	new PageTaskRefresh(PushRob.this).execute(0);	
			}
		}, 1000);
		
	}
	


	class PageTask extends AsyncTask<String, Integer, String> {

		private CustomProgressDialog pdialog;
		private Context context;

		public PageTask(Context context) {
			this.context = context;
		}

		protected String doInBackground(String... params) {
			List<HashMap<String, Object>> result = getData(0);
			// An empty or failed first fetch leaves the list empty, and the adapter is still
			// created over it.
			if(result!=null&&result.size()>0)
			{
				list.clear();
				list.addAll(result);
			}

			return null;
		}

		protected void onPreExecute() {
			pdialog = new CustomProgressDialog(context, "正在拼命获取数据...",
					R.anim.frame);
			pdialog.show();
			super.onPreExecute();
		}

		@SuppressLint({ "SimpleDateFormat", "InlinedApi", "ResourceAsColor" })
		@SuppressWarnings("deprecation")
		protected void onPostExecute(String result) {
			
			// refreshFlag is set to 1 once the first page has loaded.
			refreshFlag = 1;
			// The handler is passed to the adapter so that its rows can request a silent reload
			// through message 1.
			mListAdapter = new PushRobViewAdapter(context,
					list,showtype,handler);
			mListView.setAdapter(mListAdapter);
			mListView.setOnRefreshListener(PushRob.this);
			pdialog.removeCache();
			pdialog.dismiss();
		}
	}
	
	
	/**
	 * Runs on the thread that created the activity. Only what == 1 is handled: it resets the
	 * offset and reloads in mode 3, which hides neither header nor footer.
	 */
	@SuppressLint("HandlerLeak") public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
		   if(msg.what==1)
		   {
			   index = 0;
		       new PageTaskRefresh(PushRob.this).execute(3);
		   }
		}
		
	};

	/**
	 * 0 loads the next page, 3 reloads silently, anything else reloads from the header.
	 */
	class PageTaskRefresh extends AsyncTask<Integer, Integer, Integer> {
		private Context context;
		/**
		 * Stays null when the fetch returns null or no rows; onPostExecute then leaves the list as
		 * it is.
		 */
		private List<HashMap<String, Object>> rows;

		public PageTaskRefresh(Context context) {
			this.context = context;
		}

		protected Integer doInBackground(Integer... params) {

			// Modes 3 and 1 both reload from offset 0 through getData(1); onPostExecute replaces
			// the list. They differ only in what onPostExecute hides. Any value other than 0 or 3
			// comes back as 1 so the header gets hidden.
			if(params[0]==0)
			{
				List<HashMap<String, Object>> result = getData(0);
				if(result!=null&&result.size()>0)
				{
					rows = result;
				}
			}
			else
			   if(params[0]==3)
			   {
				   List<HashMap<String, Object>> result = getData(1);
					if(result!=null&&result.size()>0)
					{
						rows = result;
					}
			   }
			   else
			   {
				   List<HashMap<String, Object>> result = getData(1);
					if(result!=null&&result.size()>0)
					{
						rows = result;
					}
					return 1;
			   }
			return params[0];
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressLint({ "SimpleDateFormat", "ResourceAsColor",
				"InlinedApi" })
		@SuppressWarnings("deprecation")
		protected void onPostExecute(Integer result) {
			 // Mode 0 appends and hides the footer, mode 3 replaces the list, and mode 1 replaces
			 // it and hides the header. An empty reload keeps the old rows.
			 if(result==0)
			 {
				mListView.hideFooterView();
				if(rows!=null)
				{
					list.addAll(rows);
				}
				mListAdapter.notifyDataSetChanged();
			 }
			 else
				 if(result==3)
				 {
					if(rows!=null)
					{
						list.clear();
						list.addAll(rows);
					}
					mListAdapter.notifyDataSetChanged();
				 }
				 else
				 {
					mListView.hideHeaderView();
					if(rows!=null)
					{
						list.clear();
						list.addAll(rows);
					}
					mListAdapter.notifyDataSetChanged();
				 }
		}
	}
	
}
