/*
 * Shows a paged list of goods offered for purchase, filtered by a location read from shared
 * preferences, and lets the user tap an item to place a bid on it. Startup runs PageTask, which
 * loads the first page behind a progress dialog, then creates the adapter and registers the
 * activity as refresh listener, so the pull-down and load-more callbacks only start after that
 * load. Both refresh paths run PageTaskRefresh; they share mItems, which backs the adapter, and
 * index, the row offset getData puts in the request path. A tap opens editInput's dialog, whose
 * confirm button passes the input to doTrade, which checks it and posts the trade in the
 * background.
 */
package me.dradetec.www.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.adapter.TradeMaiViewAdapter;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.tool.CacheOrHttp;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.view.CustomProgressDialog;
import me.dradetec.www.view.DialogHelper;
import me.dradetec.www.view.OnRefreshListener;
import me.dradetec.www.view.RefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class TradeMaiList extends Activity implements OnClickListener, OnRefreshListener{
	 
	protected RefreshListView mListView;
	private TradeMaiViewAdapter mListAdapter;
	/**
	 * Backing list of the adapter; the tasks below replace or extend it, then notify the adapter.
	 */
	List<HashMap<String,Object>> mItems = new ArrayList<HashMap<String,Object>>();
	/**
	 * Offset of the first row to request; it moves in steps of 10 to match the page size of 10 in
	 * the request path.
	 */
	int index =0;
	int refreshFlag = 0;
	 
	 @SuppressLint("NewApi")
	 @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_trade_goods);
	        
	        
			// On API levels above 10, disk and network access on the main thread is logged, and a
			// leaked SQLite object kills the process because of penaltyDeath.
			if (android.os.Build.VERSION.SDK_INT > 10 ) { 
	            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build()); 
	            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build()); 
	        } 
	        
	        init();
	        
	 }
	 
	public void init(){
		 
		 ((TextView)findViewById(R.id.title_content)).setText("我要买");
		 ((ImageView)findViewById(R.id.title_left_image)).setBackgroundResource(R.drawable.btn_top_back);
		 LinearLayout title_left_btn = (LinearLayout)findViewById(R.id.title_left_btn);
		 title_left_btn.setOnClickListener(this);
	        
		 mListView = (RefreshListView)findViewById(R.id.list_circle_common);
		 
		 mListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked position is shifted down by one, so position 1 reads mItems index 0.
				HashMap<String,Object> map = mItems.get(position-1);
				// The price is stored as a Double, so it goes through its string form and is
				// truncated toward zero, e.g. 12.9 becomes 12.
				int bigoneprice = (int)Double.parseDouble(map.get("bigoneprice").toString());
				editInput(bigoneprice,Integer.parseInt(map.get("goodid").toString()));
			}
			 
		 });
		 
		 
		 new PageTask(this).execute("");

	}
	
	
	/**
	 * Returns null when there is no response, the code is not 1, or an exception is thrown before
	 * any row is parsed; an empty params array gives an empty list. The type argument is passed on
	 * to CacheOrHttp: PageTask and load-more pass 0, pull-down refresh passes 1.
	 */
	public List<HashMap<String,Object>> getData(int type) { 
		
		List<HashMap<String,Object>> result = null;
		SharedPreferences prefs = this.getSharedPreferences("LOCATION", Context.MODE_PRIVATE);
		
		// Each plural key falls back to its singular key, then to an empty string.
		String CITYS = prefs.getString("CITYS", prefs.getString("CITY", ""));
		String PROVINCES = prefs.getString("PROVINCES", prefs.getString("PROVINCE", ""));
		String DISTRICTS = prefs.getString("DISTRICTS", prefs.getString("DISTRICT", ""));
		// With index 20 the path begins "businessgood/mai/20/10", i.e. ten rows starting at offset
		// 20.
		String url = "businessgood/mai/"+this.index+"/10?province="+PROVINCES+"&city="+CITYS+"&district="+DISTRICTS;
		String normalurl = "businessgood/mai";
		try{
			JSONObject json = CacheOrHttp.getData(url,normalurl,type);
			if(json != null){
				if(json.getInt("code") == 1){
					result = new ArrayList<HashMap<String,Object>>();
					JSONArray jarray = json.getJSONArray("params");
					// A missing or mistyped field throws and ends the loop; result is already
					// assigned, so the rows parsed before it are still returned.
					for(int j =0;j<jarray.length();j++){
						HashMap<String,Object> map = new HashMap<String,Object> ();
						map.put("goodid", jarray.getJSONObject(j).getInt("goodid"));
						map.put("businessid", jarray.getJSONObject(j).getInt("businessid"));
						map.put("cover", jarray.getJSONObject(j).getString("cover"));
						map.put("title", jarray.getJSONObject(j).getString("title"));
						map.put("address", jarray.getJSONObject(j).getString("address"));
						map.put("coupon", jarray.getJSONObject(j).getInt("coupon"));
						map.put("bigoneprice", jarray.getJSONObject(j).getDouble("bigoneprice"));
						result.add(map);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return result;
		
	}
	 
	 //弹出输入框
	 private void editInput(int bigoneprice,final int goods_id){
			
			// The dialog is shown first and its window content is replaced at the end of this
			// method.
			final AlertDialog dlg = new AlertDialog.Builder(TradeMaiList.this).create();
			dlg.show();
			
			Window window = dlg.getWindow();
			// Clearing these flags lets the EditTexts in the custom view take focus and the soft
			// keyboard; the next line shows the keyboard at once.
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			
			LayoutInflater inflater = getLayoutInflater();
			
			View view = inflater.inflate(R.layout.activity_tradegoods_alertdialog, null);
			
			view.setMinimumWidth(600);
			RadioGroup radioBuy = (RadioGroup)view.findViewById(R.id.radioBuy);	
			// Only the sale options are used here, so the buy group is hidden.
			radioBuy.setVisibility(View.GONE);
			
			RadioGroup radioSale = (RadioGroup)view.findViewById(R.id.radioSale);	
			RadioButton radioSaleBig = (RadioButton)view.findViewById(R.id.radioSaleBig);	
			radioSaleBig.setText(bigoneprice+"");		
			
			// The item's price is sent to doTrade as a string and later parsed back with
			// Integer.parseInt.
			final String sbigoneprice = bigoneprice+"";
			final EditText et_tradegoods_yinyuan = (EditText)view.findViewById(R.id.et_tradegoods_yinyuan);
			et_tradegoods_yinyuan.setHint("请输入您的出价(银元)");
			final EditText et_tradegoods_notice = (EditText)view.findViewById(R.id.et_tradegoods_notice);
				
			TextView cancel_alert_tradegoods = (TextView)view.findViewById(R.id.cancel_alert_tradegoods);
			cancel_alert_tradegoods.setOnClickListener(new OnClickListener(){
	    			@Override
	    			public void onClick(View v) {
	    				dlg.dismiss();
	    			}
			});
			
			TextView confirm_alert_tradegoods = (TextView)view.findViewById(R.id.confirm_alert_tradegoods);
			confirm_alert_tradegoods.setOnClickListener(new OnClickListener(){
	    			@Override
	    			public void onClick(View v) {
	    				// The dialog closes before validation, so any error from doTrade appears
	    				// as a new dialog.
	    				dlg.dismiss();
	    				doTrade(goods_id,sbigoneprice,et_tradegoods_yinyuan.getText().toString().trim(),et_tradegoods_notice.getText().toString().trim());
	    			}
			});
		
			window.setContentView(view);
			
	 }
		
	//开始交易;
	private void doTrade(final int goods_id,String tradeprice,String tradeyinyuan,final String notice){
			
			// Empty inputs are rejected before parsing; the bid is checked before the price.
			if(tradeyinyuan.equals("")){
				DialogHelper.showSingleDialog(this, "您的出价不能为空");
			}else if(tradeprice.equals("")){
				DialogHelper.showSingleDialog(this, "红包金额不能为空");
			}else{
				
				// tradeprice is built from an int in editInput, so it is always numeric here.
				final int tradepriceNum = Integer.parseInt(tradeprice);
				final int tradeyinyuanNum = Integer.parseInt(tradeyinyuan);
				if(tradeyinyuanNum <=0){
					DialogHelper.showSingleDialog(this, "您的出价必须大于0元");
				}else if(tradepriceNum <=0){
					DialogHelper.showSingleDialog(this, "红包金额不能为0");
				}else{
					
					// This Handler is tied to the UI thread, so the post runs there after the
					// click returns; the request runs in an AsyncTask, and the toasts and dialogs
					// below need the UI thread.
					Handler mHandler = new Handler();
					
					mHandler.postDelayed(new Runnable(){
						public void run() {
							final JSONObject postData = new JSONObject();
							// A missing stored user id gives -1, which is sent as the uid.
							int userid = TradeMaiList.this.getSharedPreferences("USERINFO", Context.MODE_PRIVATE).getInt("USERID",-1);
							try {
								postData.put("uid", userid);
								postData.put("goods_id", goods_id);
								postData.put("status", 0);
								postData.put("price", tradepriceNum);
								postData.put("yinyuan", tradeyinyuanNum);
								postData.put("type", 1);
								postData.put("notice", notice);
								
								new AsyncTask<Void, Void, JSONObject>() {
									@Override
									protected JSONObject doInBackground(Void... params) {
										// Runs off the UI thread; the response is reduced to a
										// JSONObject, which is null when there is none.
										return HttpResponseHelper.operateResponse(HttpHelper.post("trade", postData));
									}
									@Override
									protected void onPostExecute(JSONObject json) {
										try {
											// A null response or a thrown exception shows a
											// failure toast; code 1 shows the server's msg in a
											// dialog, and any other code shows msg as a toast.
											if(json == null){
												Toast.makeText(TradeMaiList.this, "交易发布失败", Toast.LENGTH_SHORT).show();
											}else if(json.getInt("code") == 1){
												DialogHelper.showSingleDialog(TradeMaiList.this, json.getString("msg"));
											}else{
												Toast.makeText(TradeMaiList.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
											}
										}catch(Exception e){
											Toast.makeText(TradeMaiList.this, "交易发布失败", Toast.LENGTH_SHORT).show();
										}
									}
								}.execute();
								
							 }catch(Exception e){
									Toast.makeText(TradeMaiList.this, "交易发布失败", Toast.LENGTH_SHORT).show();
							 }
						}
					},0);
					
				}
				
			}
			
	}
		
		@Override
		public void onClick(View v) {
			 // Only the title bar's back button is handled; every other id is ignored.
			 switch (v.getId()) {
		        case R.id.title_left_btn:
		        	finish();
		            break;
		        default:
		        	break;
			 }
		}
		
		 @Override
		 public boolean onKeyDown(int keyCode, KeyEvent event){   
		    // Back closes the activity and consumes the key; all other keys go to the default
		    // handling.
		    if (keyCode == KeyEvent.KEYCODE_BACK) {
		    	finish();
		    	return true;
		    } else {
		         return super.onKeyDown(keyCode, event);
		    }   
		 }
		 
		 @Override
		  public void onDownPullRefresh() {
			   
			   // After a one-second delay the list restarts from offset 0; index is reset on the
			   // UI thread before the task starts, so getData sees 0.
			   new Handler().postDelayed(new Runnable() {    
			    @Override
			    public void run() { 
			    	 PageTaskRefresh task = new PageTaskRefresh(TradeMaiList.this);
					 index = 0;
					 task.execute(1);
			     }    
			   }, 1000); 
		  }	 
		
		 
		  @Override
		  public void onLoadingMore() {
			   new Handler().postDelayed(new Runnable() {    
			    @Override
			    public void run() { 
					 // Advances by one page before fetching, e.g. after two load-more calls index
					 // is 20.
					 index = index + 10;
					 new PageTaskRefresh(TradeMaiList.this).execute(0);
			     }    
			   }, 1000); 
		  }
		  
		  /**
		   * An argument of 0 appends the next page, as load-more does; any other value replaces
		   * the list, as pull-down refresh does. rows carries the fetched page from doInBackground
		   * to onPostExecute.
		   */
		  class PageTaskRefresh extends AsyncTask<Integer, Integer, Integer> {
				  private Context context;
				  private List<HashMap<String,Object>> rows;
					
				    public PageTaskRefresh(Context context) {
				        this.context = context;
				    }
				    @Override
				    protected Integer doInBackground(Integer... params){
				    	
				    	if(params[0] == 0){
					        rows = getData(0);
					        return 0;
				    	}else{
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
						 
						 // Needs mListAdapter, which PageTask creates; the refresh listener that
						 // starts this task is also set there.
						 if(result == 0){
							 mListView.hideFooterView();
							 // A null or empty page leaves the list unchanged, but the footer is
							 // still hidden.
							 if(rows !=null && rows.size()>0){
							 	mItems.addAll(rows);
							 }
							 mListAdapter.notifyDataSetChanged();
						 }else{
							 mListView.hideHeaderView();
							 // The list is cleared only when the new page has rows, so a failed
							 // refresh keeps the old rows on screen.
							 if(rows !=null && rows.size()>0){
							 	mItems.clear();
							 	mItems.addAll(rows);
							 }
							 mListAdapter.notifyDataSetChanged();
						 }
					}
		  }
		  
		  class PageTask extends AsyncTask<String,Integer,String> {
				
			  
				private Context context;
				private CustomProgressDialog pdialog;
				  
			    public PageTask(Context context) {
			        this.context = context;
			    }
			    @Override
			    protected String doInBackground(String... params) {
			    	
			        // Fills mItems before the adapter exists; on a null or empty result the list
			        // stays empty.
			        List<HashMap<String,Object>> result = getData(0);
			        if(result !=null && result.size()>0){
				    	mItems.clear();
					    mItems.addAll(result);
			        }
			        return null;
			    }
			    @Override
			    protected void onPreExecute() {
			    	
			    	// The progress dialog stays up until onPostExecute dismisses it.
			    	this.pdialog = new CustomProgressDialog(context, "正在拼命获取数据...",R.anim.frame);  
					this.pdialog.show();
					
					super.onPreExecute();
			    }
				@SuppressLint({ "SimpleDateFormat", "InlinedApi" })
				@Override
				protected void onPostExecute(String result) {
					 refreshFlag = 1;
					 // The adapter wraps mItems itself, so the later refreshes only change that
					 // list and call notifyDataSetChanged.
					 mListAdapter = new TradeMaiViewAdapter(context, mItems);
					 mListView.setAdapter(mListAdapter);
					 mListView.setOnRefreshListener(TradeMaiList.this);
					 pdialog.removeCache();
					 pdialog.dismiss();
				}
		  }

}
