/*
 * Shows one trade and its comment thread, lets the viewer buy the trade or post a comment, and
 * pages through comments ten at a time. onCreate reads the trade id and calls init, which binds
 * the views and starts PageTask. That task loads the trade and the first page off the UI thread,
 * then installs the adapter and the refresh listener and fills the header through setUI. Later
 * loads go through PageTaskRefresh, whose integer argument picks append, replace or post-comment,
 * and whose result code tells onPostExecute how to update mItems. The trade, the comment list
 * mItems and the paging offset index are shared by all these paths.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.adapter.TradeChatViewAdapter;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.model.Trade;
import me.dradetec.www.model.TradeChat;
import me.dradetec.www.tool.CacheOrHttp;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.tool.MyOptions;
import me.dradetec.www.view.CustomProgressDialog;
import me.dradetec.www.view.DialogHelper;
import me.dradetec.www.view.OnRefreshListener;
import me.dradetec.www.view.RefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click handler for the header controls and as the list's pull-down and load-more
 * listener; the list listener is set only once the first load finishes.
 */
public class TradeChatList extends Activity implements View.OnClickListener,OnRefreshListener{
	
	//适配器
	private TradeChatViewAdapter mListAdapter;
	
	//加载图片
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = MyOptions.getListOptions();
	
	/**
	 * Backing list handed to the adapter; later loads clear or append it in place and notify the
	 * adapter, so the adapter is built only once, in PageTask.
	 */
	List<TradeChat> mItems = new ArrayList<TradeChat>();
	/**
	 * Offset of the first comment requested, sent as the third path segment of the comment URL; it
	 * moves in steps of 10, the page size.
	 */
	int index = 0; //开始位置
	int refreshFlag = 0;
	/**
	 * Trade id from the launching intent; it keys the trade view, the comment pages and every post
	 * made here.
	 */
	int tradeid = 0;
	
	protected RefreshListView mListView;
	ImageView iv_tradechat;
	TextView  tv_tradechat_createtime;
	ImageView iv_buychat;
	TextView tv_tradechat_title,tv_tradechat_price,tv_tradechat_yinyuan,tv_tradechat_fabuname,tv_tradechat_notice;
	Button btn_tradechat,btn_tradechat_refresh,btn_tradechat_send;
	EditText et_comment;
	/**
	 * Stays null until a trade fetch succeeds; while it is null, setUI does nothing and both title
	 * taps and sending are refused.
	 */
	Trade trade = null;
	
	@Override
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tradechatlist);
		
		//获取交易ID
		tradeid = this.getIntent().getExtras().getInt("tradeid");
		
		// Only on API 11 and later: disk and network use on this thread is logged, while a leaked
		// SQLite object ends the process.
		if (android.os.Build.VERSION.SDK_INT > 10) {
		    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
		            .detectDiskReads()
		            .detectDiskWrites()
		            .detectNetwork()
		            .penaltyLog()
		            .build());
		    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
		            .detectLeakedSqlLiteObjects()
		            .penaltyLog()
		            .penaltyDeath()
		            .build());
		}
		
		// init must follow setContentView because it looks up views in the inflated layout.
		init();
	}
	
	public void init(){
		//初始化顶部
		TextView title_content = (TextView) this.findViewById(R.id.title_content);
		title_content.setText("对话");
		ImageView title_left_image = (ImageView) this.findViewById(R.id.title_left_image);
		title_left_image.setBackgroundResource(R.drawable.btn_top_back);
		LinearLayout title_left_btn = (LinearLayout) this.findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);
		
		//初始化评论列表
		mListView = (RefreshListView) this.findViewById(R.id.list_circle_common);
		mListView.setDividerHeight(0);
		
		iv_tradechat = (ImageView) this.findViewById(R.id.iv_tradechat);
		tv_tradechat_createtime = (TextView) this.findViewById(R.id.tv_tradechat_createtime);
		iv_buychat = (ImageView) this.findViewById(R.id.iv_buychat);
		tv_tradechat_title = (TextView) this.findViewById(R.id.tv_tradechat_title);
		tv_tradechat_title.setOnClickListener(this);
		tv_tradechat_price = (TextView) this.findViewById(R.id.tv_tradechat_price);
		tv_tradechat_yinyuan = (TextView) this.findViewById(R.id.tv_tradechat_yinyuan);
		tv_tradechat_fabuname = (TextView) this.findViewById(R.id.tv_tradechat_fabuname);
		tv_tradechat_notice = (TextView) this.findViewById(R.id.tv_tradechat_notice);
		btn_tradechat = (Button) this.findViewById(R.id.btn_tradechat);
		btn_tradechat.setOnClickListener(this);
		btn_tradechat_refresh = (Button) this.findViewById(R.id.btn_tradechat_refresh);
		btn_tradechat_refresh.setOnClickListener(this);
		
		//添加评论信息
		et_comment = (EditText) this.findViewById(R.id.et_comment);
		btn_tradechat_send = (Button) this.findViewById(R.id.btn_tradechat_send);
		btn_tradechat_send.setOnClickListener(this);
		
		//获取交易信息和评论列表
		new PageTask(this).execute("");
	}
	
	//获取交易信息
	public void getTrade(){
		String url = "tradeview/"+tradeid;
		try {
			// The same path is passed as both key arguments with type 1, the same call the refresh
			// button makes.
			JSONObject json = CacheOrHttp.getData(url , url, 1);
			if (json != null && json.getInt("code") == 1) {
				// On a failed call, a code other than 1, or an exception, trade keeps its previous
				// value.
				trade = new Trade(json.getJSONObject("params"));	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	public void setUI(){
		if( trade != null ){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
			// The creation time is shown as year, month and day with Chinese unit characters,
			// followed by 24-hour time.
			tv_tradechat_createtime.setText(sdf.format(trade.getCreatetime()));
			// Type 0 gets the red marker and every other type the plain one.
			if( trade.getType() == 0 )
				iv_buychat.setImageResource(R.drawable.red_round);
			else
				iv_buychat.setImageResource(R.drawable.round);
			// A null or empty avatar falls back to the app logo as a background instead of loading
			// an image.
			if( trade.getAvatar() != null && !trade.getAvatar().equals("") )
				imageLoader.displayImage(trade.getAvatar(),iv_tradechat, options);
			else
				iv_tradechat.setBackgroundResource(R.drawable.logo);
			tv_tradechat_title.setText(trade.getTitle());
			tv_tradechat_price.setText("代金券"+trade.getPrice()+"元");
			tv_tradechat_yinyuan.setText(trade.getYinyuan()+"枚");
			tv_tradechat_fabuname.setText(trade.getSubmitname());
			tv_tradechat_notice.setText(trade.getNotice());
			
			//初始化当前操作
			SharedPreferences prefs = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
			// -1 is the fallback when no user id is stored.
			int userid = prefs.getInt("USERID", -1);
			// The owner of the trade gets no buy or refresh buttons.
			if( userid == trade.getUid() ){
				btn_tradechat.setVisibility(View.GONE);
				btn_tradechat_refresh.setVisibility(View.GONE);
			}else{
				btn_tradechat.setVisibility(View.VISIBLE);
				btn_tradechat_refresh.setVisibility(View.VISIBLE);
			}
			// This check runs after the owner test and overrides it: for status 1 the buttons are
			// hidden even for a non-owner who would otherwise see them.
			if( trade.getStatus() == 1 ){
				btn_tradechat.setVisibility(View.GONE);
				btn_tradechat_refresh.setVisibility(View.GONE);
			}
		}
	}
	
	//获取评论列表
	public List<TradeChat> getData(int type) {
		List<TradeChat> result = null;
		// Comment pages are requested as tradechat/{id}/{offset}/10. For example, trade 5 after
		// two load-mores (index 20) asks for tradechat/5/20/10, and the shorter normalurl is
		// passed alongside as the second key.
		String url = "tradechat/"+tradeid+"/"+index+"/10";
		String normalurl = "tradechat/"+tradeid;
		try {
			// type is passed straight through: PageTask and load-more pass 0, while pull-down and
			// the reload after a post pass 1.
			JSONObject json = CacheOrHttp.getData(url , normalurl, type);
			if (json != null && json.getInt("code") == 1) {
				// The method returns null on failure or a non-1 code, and an empty list for an
				// empty params array; callers treat both alike and keep the current items.
				result = new ArrayList<TradeChat>();
				JSONArray jarray = json.getJSONArray("params");
				for (int j = 0; j < jarray.length(); j++) {
					TradeChat chat = new TradeChat(jarray.getJSONObject(j));
					result.add(chat);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	 private void doSendMessage(){
		 // Whitespace-only input counts as empty.
		 if( et_comment.getText().toString().trim().equals("") ){
			 DialogHelper.showSingleDialog(this, "留言不能为空!");
		 }else{
			 // The post body reads trade.getUid(), so sending has to wait until the trade has
			 // loaded.
			 if( trade == null ){
				 DialogHelper.showSingleDialog(this, "交易内容获取失败,不能留言!");
			 }else{
				 // Argument 3, or any value other than 0, 1 or 2, selects the post-comment branch
				 // of PageTaskRefresh.
				 new PageTaskRefresh(this).execute(3);
			 }
		 }
	 }

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_tradechat_title:
			 // Before the trade loads, a tap on the title does nothing.
			 if( trade == null )
				 break;
			 Intent intent = new Intent(this,Goods.class);
			 Bundle bundle = new Bundle();
			 bundle.putInt("business_id",trade.getBusiness_id());
			 intent.putExtras(bundle);
			 // Opens Goods with the trade's business_id under request code 12.
			 startActivityForResult(intent,12);
			break;
		case R.id.btn_tradechat:
			//购买操作
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					final JSONObject postData = new JSONObject();
					SharedPreferences prefs = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
					int userid = prefs.getInt("USERID", -1);
					
					try{
						postData.put("id",tradeid);
						postData.put("buyuid",userid);
						// Price and yinyuan come from the trade as last fetched or refreshed, not
						// from any input.
						postData.put("price",trade.getPrice());
						postData.put("yinyuan",trade.getYinyuan());
						
						String posturl = "";
						// Type 0 posts to trade/buy and type 1 to trade/mai.
						if( trade.getType() == 0 )
							posturl = "trade/buy";
						else if( trade.getType() == 1 )
							posturl = "trade/mai";
						final String buyurl = posturl;
						new AsyncTask<Void, Void, JSONObject>() {
							@Override
							protected JSONObject doInBackground(Void... params) {
								return HttpResponseHelper.operateResponse(HttpHelper.post(buyurl,postData));
							}
							@Override
							protected void onPostExecute(JSONObject json) {
								try{
									// A null reply, a code other than 1 (shown with its server
									// message) or a JSON error each produce a toast; only code 1
									// shows a dialog.
									if( json == null ){
										Toast.makeText(TradeChatList.this, "购买失败", Toast.LENGTH_SHORT) .show();
									}else{
										if( json.getInt("code") == 1 ){
											DialogHelper.showSingleDialog(TradeChatList.this, json.getString("msg"));
											// After a successful purchase the buttons are hidden
											// locally, without refetching the trade.
											btn_tradechat.setVisibility(View.GONE);
											btn_tradechat_refresh.setVisibility(View.GONE);
										}else{
											 Toast.makeText(TradeChatList.this, json.getString("msg"), Toast.LENGTH_SHORT) .show();
										}
									}
								}catch(Exception e){
									 Toast.makeText(TradeChatList.this, "购买失败", Toast.LENGTH_SHORT) .show();
								}
							}
						}.execute();
					}catch(Exception e){
						 Toast.makeText(TradeChatList.this, "购买失败", Toast.LENGTH_SHORT) .show();
					}
				}	
			},0);
			break;
		case R.id.btn_tradechat_refresh:
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					// Makes the same request as getTrade, but applies the result in onPostExecute
					// on the UI thread, where setUI then redraws the header and the button
					// visibility.
					final String url = "tradeview/"+tradeid;
					new AsyncTask<Void, Void, JSONObject>() {
						@Override
						protected JSONObject doInBackground(Void... params) {
							return CacheOrHttp.getData(url , url , 1);
						}
						@Override
						protected void onPostExecute(JSONObject json) {
							try {
								if (json != null && json.getInt("code") == 1) {
									trade = new Trade(json.getJSONObject("params"));	
									 Toast.makeText(TradeChatList.this, "刷新成功", Toast.LENGTH_SHORT) .show();
									 setUI();
								}else{
									 Toast.makeText(TradeChatList.this, "刷新失败", Toast.LENGTH_SHORT) .show();
								}
							} catch (Exception e) {
								e.printStackTrace();
								 Toast.makeText(TradeChatList.this, "刷新失败", Toast.LENGTH_SHORT) .show();
							}
						}
					}.execute();
				}
			},0);
			break;
		case R.id.btn_tradechat_send:
			doSendMessage();
			break;
		case R.id.title_left_btn:
			this.finish();
			break;
		default:
			break;
		}
	}
	
	//修改交易
	private void doTrade(final String tradeprice,final String tradeyinyuan,final String notice){
		// Both fields must be non-empty; text that is not a whole number throws from parseInt
		// here, before anything is posted.
		if (tradeprice.equals("")) {
			DialogHelper.showSingleDialog(this, "交易红包金额不能为空");
		} else if (tradeyinyuan.equals("")) {
			DialogHelper.showSingleDialog(this, "一口价不能为空");
		}else {
			final int tradepriceNum = Integer.parseInt(tradeprice);
			final int tradeyinyuanNum = Integer.parseInt(tradeyinyuan);
			//提交修改
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					JSONObject postData = new JSONObject();
					try {
						postData.put("price",tradepriceNum);
						postData.put("tradeid",tradeid);
						postData.put("yinyuan",tradeyinyuanNum);
						postData.put("notice",notice);
						
						// Runs inside the posted runnable, so the post and the handling of its
						// reply happen on the thread that created the Handler.
						JSONObject json = HttpResponseHelper.operateResponse(HttpHelper.post("trade/upd",postData));
						if( json == null ){
							Toast.makeText(TradeChatList.this, "交易修改失败", Toast.LENGTH_SHORT) .show();
						}else{
							if( json.getInt("code") == 1 ){
								DialogHelper.showSingleDialog(TradeChatList.this, json.getString("msg"));
								
								//重新赋值
								trade = new Trade(json.getJSONObject("params"));
								setUI();
								
							}else{
								 Toast.makeText(TradeChatList.this, json.getString("msg"), Toast.LENGTH_SHORT) .show();
							}
						}
					}catch(Exception e){
						 Toast.makeText(TradeChatList.this, "交易修改失败", Toast.LENGTH_SHORT) .show();
					}
				}
			},0);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back finishes the activity and consumes the event; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	//下拉刷新
	@Override
	public void onDownPullRefresh() {
		// After a one-second delay the offset returns to 0 and code 1 reloads the first page,
		// replacing the list and hiding the header.
		new Handler().postDelayed(new Runnable() {
   		 @Override  
   		 public void run() {  
   			 index = 0;
   			 new PageTaskRefresh(TradeChatList.this).execute(1);
   		 }
   	 }, 1000);
	}

	//上拉加载更多
	@Override
	public void onLoadingMore() {
		new Handler().postDelayed(new Runnable() {  
	    	 @Override  
	    	 public void run() {  
	    		 // The offset advances before the fetch and is not rolled back when a page comes
	    		 // back empty, so after an empty page at index 30 the next load asks for 40.
	    		 index += 10;
	    		 new PageTaskRefresh(TradeChatList.this).execute(0);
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
			// Both the trade and the first comment page are fetched on the background thread; the
			// UI is touched only in onPostExecute.
			getTrade();
			
			//初始化列表
			List<TradeChat> result = getData(0);
			// An empty or failed first page leaves mItems as it was, which is empty on first
			// launch.
			if (result != null && result.size() > 0) {
				mItems.clear();
				mItems.addAll(result);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog is shown on the UI thread before the background work starts and
			// is dismissed at the end of onPostExecute.
			pdialog = new CustomProgressDialog(context, "正在拼命获取数据...", R.anim.frame);
			pdialog.show();
			super.onPreExecute();
		}

		@Override
		@SuppressLint({ "SimpleDateFormat","InlinedApi" })
		protected void onPostExecute(String result) {
			refreshFlag = 1;
			SharedPreferences prefs = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
			// The adapter receives the stored user id, or -1 if none is stored, along with the
			// items.
			mListAdapter = new TradeChatViewAdapter(context, mItems, prefs.getInt("USERID", -1));
			mListView.setAdapter(mListAdapter);
			// The refresh listener is attached only after the adapter exists, because
			// PageTaskRefresh.onPostExecute calls mListAdapter.notifyDataSetChanged.
			mListView.setOnRefreshListener(TradeChatList.this);
			
			setUI();
			
			pdialog.removeCache();
			pdialog.dismiss();
		}
	}
	
	/*
	 * 刷新 加载更多异步处理
	 */
	class PageTaskRefresh extends AsyncTask<Integer, Integer, Integer> {
		private Context context;
		/**
		 * Holds the page fetched in doInBackground for onPostExecute; it stays null in the
		 * post-comment branch.
		 */
		private List<TradeChat> rows;
		
		public PageTaskRefresh(Context context) {
			this.context = context;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			Integer status;
			// Code 0 appends the page at index, 1 replaces the list after a pull-down, 2 replaces
			// it after a posted comment, and anything else posts the text in et_comment. The
			// returned status repeats the code, except that the post branch returns 4 on success
			// and 3 on failure.
			if( params[0] == 0 ){
				rows = getData(0);
				status = 0;
			}else if( params[0] == 1 ){
				rows = getData(1);
				status = 1;
			}else if( params[0] == 2 ){
				rows = getData(1);
				status = 2;
			}else{
				//添加评论操作
				JSONObject postData = new JSONObject();
				SharedPreferences prefs = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
				int userid = prefs.getInt("USERID", -1);
				
				try{
					// The author fields come from USERINFO, with "" for a missing avatar or
					// nickname.
					postData.put("uid",userid);
					postData.put("tradeid",tradeid);
					postData.put("avatar",prefs.getString("AVATAR",""));
					postData.put("nick",prefs.getString("NICKNAME", ""));
					postData.put("content",et_comment.getText().toString().trim());
					// isfabu is 1 when the sender owns the trade and 0 otherwise.
					if( userid == trade.getUid() )
						postData.put("isfabu",1);
					else
						postData.put("isfabu",0);
					
					JSONObject json = HttpResponseHelper.operateResponse(HttpHelper.post("tradechat",postData));
					if( json != null && json.getInt("code") == 1 ){
						// Returns early with 4; a null reply, a non-1 code or an exception all
						// fall through to 3.
						return 4;	
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				//留言失败,提示在主线程显示
				status = 3;
			}
			
			return status;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		@SuppressLint({ "SimpleDateFormat","ResourceAsColor","InlinedApi" })
		protected void onPostExecute(Integer result) {
			// Load-more result: the footer is hidden and any rows are appended after the existing
			// items.
			if( result == 0 ){
				mListView.hideFooterView();
				if (rows != null && rows.size() > 0) {
					mItems.addAll(rows);
				}
				mListAdapter.notifyDataSetChanged();
			}
			else if( result == 1 ){
				// Pull-down result: the header is hidden and non-empty rows replace the list; an
				// empty page leaves the old items in place.
				mListView.hideHeaderView();
				if (rows != null && rows.size() > 0) {
					mItems.clear();
					mItems.addAll(rows);
				}
				mListAdapter.notifyDataSetChanged();
			}
			else if( result == 4 ){
				// After a posted comment, a code 2 reload from offset 0 replaces the list. It does
				// not hide the header or footer, since neither was shown for a send.
				index = 0;
				new PageTaskRefresh(TradeChatList.this).execute(2);
				// The input box is cleared only after a successful post, so text from a failed
				// post stays for another try.
				et_comment.setText("");
			}else if( result == 2 ){
				// Applies the same replace rule as pull-down, without touching the header.
				if (rows != null && rows.size() > 0) {
					mItems.clear();
					mItems.addAll(rows);
				}
				mListAdapter.notifyDataSetChanged();
			}else if( result == 3 ){
				// Code 3 only shows a toast; the list and the input are left unchanged.
				Toast.makeText(TradeChatList.this, "留言失败", Toast.LENGTH_SHORT) .show();
			}
		}
	}
}
