/*
 * Shows the signed-in user's trade records as a paged list, ten items per page. Each page is
 * requested from "tradeview/user/{userid}/{offset}/10" through CacheOrHttp. PageTask does the
 * first load behind a progress dialog, then installs the adapter and the pull/load listener.
 * PageTaskRefresh handles pull-to-refresh, load-more and reloads after a change, all sharing the
 * offset field index and the list mItems. The adapter gets the handler, which cancels a trade
 * after confirmation (what 1) or opens the Goods screen for a business (what 4).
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
import me.dradetec.www.adapter.TradeHistoryViewAdapter;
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

public class TradeHistoryList extends Activity implements View.OnClickListener,
		 OnRefreshListener{

	protected RefreshListView mListView;
	/**
	 * Backing list the adapter displays; the load tasks clear or append to it and then notify the
	 * adapter.
	 */
	List<Trade> mItems = new ArrayList<Trade>();
	private TradeHistoryViewAdapter adapter;
	/**
	 * Offset of the first item of the next request: 0 for the first page, raised by 10 for each
	 * load-more.
	 */
	int index=0;
	int refreshFlag=0;
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 设置当前使用的布局文件
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_tradehistorylist);
		// StrictMode is set only above API level 10; violations are logged, and a leaked SQLite
		// object also kills the process.
		if (Build.VERSION.SDK_INT > 10) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}
		// 初始化控件
		init();
	}
	/**
	 * 控件初始化
	 */
	private void init() {
		TextView title_content = (TextView) findViewById(R.id.title_content);
		title_content.setText("交易记录");
		
		ImageView title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image
				.setBackgroundResource(R.drawable.btn_top_back);
		LinearLayout title_left_btn = (LinearLayout) findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);
	
		mListView = (RefreshListView) this.findViewById(R.id.list_circle_common);
		// The string argument is ignored by PageTask.
		new PageTask(this).execute("");

	}
	
	/**
	 * Builds the URL from the stored USERID (-1 if none) and the current index, e.g. USERID 7 and
	 * index 20 give "tradeview/user/7/20/10". Callers pass type 1 for the first load, refresh and
	 * reload, and 0 for load-more. Never returns null: on failure it returns an empty list, or the
	 * items parsed before the exception.
	 */
	public List<Trade> getData(int type) {
		SharedPreferences mSharePre = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
		List<Trade> result = new ArrayList<Trade>();
		String url="tradeview/user/"+mSharePre.getInt("USERID", -1)+"/"+index+"/10";
		try {
			String normalurl="tradeview";
			JSONObject json=CacheOrHttp.getData(url, normalurl, type);
			// Only code 1 is success; a null response or any other code yields an empty list.
			if (json != null && json.getInt("code") == 1) {// 状态码为成功时
				JSONArray jarray = json.getJSONArray("params");
				for(int j=0;j<jarray.length();j++){
					Trade tr= new Trade(jarray.getJSONObject(j));
					result.add(tr);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	// 点击事件监听
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_left_btn:
			// 返回
			this.finish();
			break;
		default:
			break;
		}
	}
	  
	  /**
	   * Back finishes the activity like the title back button, and true marks the key as handled.
	   */
	  @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean result;
			switch(keyCode){
	    	case KeyEvent.KEYCODE_BACK:
	    		finish();
	    		result=true;
	    		break;
	    	default:
	    		result=super.onKeyDown(keyCode, event);
	    		break;
	    	}
			return result;
		}
	/**
	 * 下拉刷新
	 */
	@Override
	public void onDownPullRefresh() {
		// After a 1000 ms delay the offset returns to 0 and the first page is fetched with flag 1.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				index=0;
				new PageTaskRefresh(TradeHistoryList.this).execute(1);
			}
		}, 1000);
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onLoadingMore() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// The offset is raised before the fetch, so the first load-more asks for offset
				// 10, the next for 20.
				index+=10;
				new PageTaskRefresh(TradeHistoryList.this).execute(0);
			}
		}, 1000);
	}
	/**
	 * Both fields must be non-empty and are parsed as integers. Then "trade/upd" is posted with
	 * price, tradeid, yinyuan and notice. On code 1 the server message is shown and the first page
	 * is reloaded with flag 2.
	 */
	private void doTrade(final int tradeid,final String tradeprice,final String tradeyinyuan,final String notice){
			if(tradeprice.equals(""))
			{
				DialogHelper.showSingleDialog(TradeHistoryList.this, "交易红包金额不能为空");
			}else if(tradeyinyuan.equals("")){
				DialogHelper.showSingleDialog(TradeHistoryList.this, "一口价不能为空");
			}else{
				final int tradepriceNum=Integer.parseInt(tradeprice);
				final int tradeyinyuanNum=Integer.parseInt(tradeyinyuan);
				// A zero delay runs the request on a later pass of the main looper, after this
				// method returns.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						JSONObject postData= new JSONObject();
						try {
							postData.put("price", tradepriceNum);
							postData.put("tradeid", tradeid);
							postData.put("yinyuan", tradeyinyuanNum);
							postData.put("notice", notice);
							JSONObject json=HttpResponseHelper.operateResponse(HttpHelper.post("trade/upd", postData));
							if(json==null){
								Toast.makeText(TradeHistoryList.this,"交易修改失败",Toast.LENGTH_SHORT).show();
							}else{
								if(json.getInt("code") == 1){
									DialogHelper.showSingleDialog(TradeHistoryList.this,json.getString("msg"));
									index=0;
									new PageTaskRefresh(TradeHistoryList.this).execute(2);
								}else{
									Toast.makeText(TradeHistoryList.this,json.getString("msg"),Toast.LENGTH_SHORT).show();
								}
							}
										
						} catch (Exception e) {
							Toast.makeText(TradeHistoryList.this,"交易修改失败",Toast.LENGTH_SHORT).show();
						}	
					}
				}, 0);
				
			}
		}
	
	/**
	 * 任务
	 */
	class PageTask extends AsyncTask<String, Integer, String> {
		private CustomProgressDialog pdialog;
		private Context context;

		// 初始化任务
		public PageTask(Context context) {
			this.context = context;
		}

		/**
		 * 在doInBackground(Params...)之前被调用，在线程执行后台任务之前，在UI线程执行
		 */
		@Override
		protected void onPreExecute() {
			pdialog =new CustomProgressDialog(context, "正在拼命获取数据...", R.anim.frame);
			pdialog.show();
			super.onPreExecute();
		}

		/**
		 * 在后台执行，完成计算，这一步可以使用从 onPreExecute()收集的数据，在执行的过程中可以调用
		 * publicProgress(Progress…)
		 */
		@Override
		protected String doInBackground(String... params) {
			// A non-empty page replaces the list; an empty one leaves mItems unchanged.
			List<Trade> result = getData(1);
			if (result != null && result.size() > 0) {
				mItems.clear();
				mItems.addAll(result);
			} 
			return null;
		}

		/**
		 * 运行在UI线程中，在doInBackground(Params...)完成后，系统调用此方法，
		 * 后台计算结果将被传递到
		 * 此方法
		 */
		@Override
		@SuppressLint({ "SimpleDateFormat", "InlinedApi" })
		protected void onPostExecute(String result) {
			refreshFlag=1;
			// The adapter is created only here, and the refresh listener is set after it. Refresh
			// and load-more call notifyDataSetChanged on this adapter, so they cannot fire before
			// it exists.
			adapter = new TradeHistoryViewAdapter(context, mItems,handler);
			mListView.setAdapter(adapter);
			mListView.setOnRefreshListener(TradeHistoryList.this);
			// Clears the dialog's cache before dismissing it.
			pdialog.removeCache();
			pdialog.dismiss();
		}
	}

	/**
	 * 刷新和加载任务
	 */
	class PageTaskRefresh extends AsyncTask<Integer, Integer, Integer> {

		private Context context;
		private List<Trade> rows;

		// 初始化任务
		public PageTaskRefresh(Context context) {
			this.context = context;
		}

		/**
		 * 在doInBackground(Params...)之前被调用，在线程执行后台任务之前，在UI线程执行
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * 在后台执行，完成计算，这一步可以使用从 onPreExecute()收集的数据，在执行的过程中可以调用
		 * publicProgress(Progress…)
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			// Flag 0 fetches with type 0 for load-more. Flag 1 and any other value fetch with type
			// 1. The returned flag tells onPostExecute how to merge the rows.
			if (params[0] == 0) {//加载更多
				rows =getData(0);
				return 0;
			} else if (params[0] == 1) {//刷新
				rows = getData(1);
				return 1;
			}else{//修改
				rows = getData(1);
				return 2;
			}
			
		}

		/**
		 * 运行在UI线程中，在doInBackground(Params...)完成后，系统调用此方法，
		 * 后台计算结果将被传递到
		 * 此方法
		 */
		@Override
		@SuppressLint({ "SimpleDateFormat", "ResourceAsColor", "InlinedApi" })
		protected void onPostExecute(Integer result) {
			// Load-more appends and hides the footer. A refresh replaces the list only when rows
			// is non-empty, so an empty reply keeps the old list. Flag 2 always clears first, so
			// if the only trade was cancelled the list ends up empty.
			if(result==0){
				mListView.hideFooterView();
				if (rows != null && rows.size() > 0) {
					mItems.addAll(rows);
				}
				adapter.notifyDataSetChanged();
			}else if(result==1){
				mListView.hideHeaderView();
				if (rows != null && rows.size() > 0) {
					mItems.clear();
					mItems.addAll(rows);
				} 
				adapter.notifyDataSetChanged();
			}else{
				mItems.clear();
				if (rows != null && rows.size() > 0) {
					mItems.addAll(rows);
				} 
				adapter.notifyDataSetChanged();
			}	 
		}
	}
	/**
	 * Receives messages from the adapter; msg.obj is expected to be a HashMap of the row's fields.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
	    	if(msg.what==1){
	    		// 撤销交易
	    		@SuppressWarnings("unchecked")
				final HashMap<String, Object> hm=(HashMap<String, Object>)msg.obj;
	    		SharedPreferences pref = getSharedPreferences(
						"USERINFO", Context.MODE_PRIVATE);
				
				// -1, the default when no USERID is stored, means not logged in.
				int userid = pref.getInt("USERID", -1);
				if(userid==-1){				
					DialogHelper.showSingleDialog(TradeHistoryList.this,"您还没登录,请先登录!");
				}else{
					Dialog.showSelectDialog(
							TradeHistoryList.this,
							"确定要撤销交易吗?",
							new Dialog.DialogClickListener() {
								@Override
								public void confirm() {
						    		new Handler().postDelayed(new Runnable() {
										public void run() {
											// Sends the DELETE for "trade/{tradeid}" off the UI
											// thread and handles the reply on it; only code 1
											// counts as success.
											new AsyncTask<Void, Void, JSONObject>() {
												@Override
												protected JSONObject doInBackground(Void... params) {
													return HttpResponseHelper.operateResponse(HttpHelper.delete("trade/"+hm.get("tradeid")));
												}
												@Override
												protected void onPostExecute(JSONObject json) {
													try {
														if(json==null){
															Toast.makeText(TradeHistoryList.this,"撤销失败失败",Toast.LENGTH_SHORT).show();
														}else{
															if(json.getInt("code") == 1){
																DialogHelper.showSingleDialog(TradeHistoryList.this,json.getString("msg"));
																// Resets the offset and reloads with flag 2, so the
																// cancelled trade leaves the list even if the reply
																// is empty.
																index=0;
																new PageTaskRefresh(TradeHistoryList.this).execute(2);
															}else{
																Toast.makeText(TradeHistoryList.this,json.getString("msg"),Toast.LENGTH_SHORT).show();
															}
														}
													} catch (Exception e) {
														Toast.makeText(TradeHistoryList.this,"购买失败",Toast.LENGTH_SHORT).show();
													}	
												}
											}.execute();
										}
									}, 0);
								}
								@Override
								public void cancel() {								
								}
									
							});
				}
	    		
	    	}else if(msg.what==2){
	    	}else if(msg.what==4){
	    		@SuppressWarnings("unchecked")
				HashMap<String, Object> hm=(HashMap<String, Object>)msg.obj;
	    		// The id goes through toString before parsing, so a numeric value and a numeric
	    		// string both work. Goods is started with request code 12.
	    		int businessid=Integer.parseInt(hm.get("businessid").toString());
	    		Intent intent = new Intent(TradeHistoryList.this,Goods.class);
				Bundle bundle = new Bundle();
				bundle.putInt("business_id", businessid);
				intent.putExtras(bundle);
				startActivityForResult(intent, 12);
	    	}
			
	    }    
	};
	 
}
