/*
 * Shows one business's detail screen. onCreate reads business_id from the intent extras and initUI
 * binds the views, then starts two background requests. PageTask first calls the like-count
 * endpoint and then loads the details into g_json, while a second task loads the red-packet record
 * into g_jsongoods. setDataToView fills the text fields, the favorite and auto-rob labels, the
 * optional HTML body and a photo carousel; a worker thread advances the carousel every 5 seconds
 * through messages to handler until onDestroy sets destroyed. Every user-specific action reads
 * USERID from the USERINFO preferences, where -1 means not logged in.
 */
package me.dradetec.www.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.db.CswhSQLiteUtils;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.tool.MyOptions;
import me.dradetec.www.view.AdvViewPager;
import me.dradetec.www.view.CustomProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Click handling comes through View.OnClickListener. The Handler.Callback method below only
 * returns false, and messages are processed by the anonymous handler field instead.
 */
@SuppressLint("NewApi")
public class Goods extends Activity implements View.OnClickListener,Handler.Callback{

	/**
	 * On API levels above 10, StrictMode logs disk and network access on the main thread, and the
	 * VM policy kills the process when a leaked SQLite object is detected.
	 */
	@Override
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods);
		if (Build.VERSION.SDK_INT > 10) {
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
		// getExtras() must not be null, so the launching intent has to carry a Bundle; a missing
		// business_id key yields 0. It is set before initUI because both background requests build
		// their paths from it.
		business_id = this.getIntent().getExtras().getInt("business_id");
        initUI();
	}
    private WebView wb_content;
    
    @SuppressLint("SetJavaScriptEnabled")
	private void initUI() {
    	vpAdv = (AdvViewPager) findViewById(R.id.vpAdv_goods);
        ll_goods_address = (LinearLayout) findViewById(R.id.ll_goods_address);
        ll_goods_address.setOnClickListener(this);
        ll_goods_phone = (LinearLayout) findViewById(R.id.ll_goods_phone);
        ll_goods_phone.setOnClickListener(this);
        tv_businessname = (TextView) findViewById(R.id.tv_businessname);
        tv_business_address = (TextView) findViewById(R.id.tv_business_address);
        tv_business_phone = (TextView) findViewById(R.id.tv_business_phone);
        tv_business_worktime = (TextView) findViewById(R.id.tv_business_worktime);
        btn_collect = (Button) findViewById(R.id.btn_collect);
        btn_collect.setOnClickListener(this);
        btn_comment = (Button) findViewById(R.id.btn_comment);
        btn_comment.setOnClickListener(this);
        btn_goods_share = (Button) findViewById(R.id.btn_goods_share);
        btn_goods_share.setOnClickListener(this);
        btn_reminds = (Button) findViewById(R.id.btn_reminds);
        btn_reminds.setVisibility(View.GONE);
        btn_reminds.setOnClickListener(this);
        LinearLayout title_left_btn = (LinearLayout) findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);
		TextView title_content = (TextView) findViewById(R.id.title_content);
		title_content.setText("商家详情");
		ImageView title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image.setBackgroundResource(R.drawable.btn_top_back);
        
        wb_content = (WebView) findViewById(R.id.wb_content);
        // JavaScript is enabled for the HTML body supplied in the business details.
        wb_content.getSettings().setJavaScriptEnabled(true); 
        wb_content.getSettings().setUseWideViewPort(false);
        wb_content.getSettings().setLoadWithOverviewMode(true);
        wb_content.setWebViewClient(new HelloWebViewClient());
        iv_good_qian = (ImageView) findViewById(R.id.iv_good_qian);
        iv_good_qian.setOnClickListener(this);
        // The "" argument is ignored by PageTask.doInBackground.
        PageTask pageTask = new PageTask(Goods.this);
		pageTask.execute("");
		// The red packet is fetched in the background. If the request fails, g_jsongoods
		// stays null and tapping the red packet only shows the "not open yet" toast.
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				return HttpResponseHelper.operateResponse(
						HttpHelper.get("businessgood/rob/" + business_id));
			}
			@Override
			protected void onPostExecute(JSONObject json) {
				g_jsongoods = json;
			}
		}.execute();
        
    }

    /**
     * Shows a progress dialog, runs the like-count request and the detail fetch on a background
     * thread, then acts on getData's status string on the UI thread.
     */
    class PageTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private CustomProgressDialog pdialog;

        public PageTask(Context context) {
            this.context = context;
        }
        @Override
        protected String doInBackground(String... params) {// 开启后台线程
        	// The like-count request finishes before the detail fetch starts, and its result is
        	// discarded.
        	putLikeNum();
        	return getData();
        }
        @Override
        protected void onPreExecute() {
			pdialog = new CustomProgressDialog(context, "正在获取商家信息...",R.anim.frame);
			pdialog.show();
            super.onPreExecute();
        }
        
        @Override
        @SuppressLint({ "SimpleDateFormat", "ResourceAsColor", "InlinedApi", "NewApi" })
        protected void onPostExecute(String result) {
        	// "success" only means no exception occurred. If g_json is null or its code is not 1,
        	// setDataToView leaves the views unchanged.
        	if(result.equals("success")){
        		setDataToView();
        	}else if(result.equals("refresh")){
        		setDataToView();
        		new Handler().postDelayed(new Runnable() {
        			@Override
        			public void run() {
        				SharedPreferences p = getSharedPreferences("USERINFO", MODE_PRIVATE);
        				String url = "business/byId/" + business_id + "/"
        						+ p.getInt("USERID", -1);
        				try {
        					g_json = HttpResponseHelper.operateResponse(HttpHelper.get(url));
        					if (g_json != null) {
        						if (g_json.getInt("code") == 1) {
        							setDataToView();
        						}
        					}
        				} catch (Exception e) {

        				}
        			}
        		}, 0);
        	}else if(result.equals("timeout")){
				// "timeout" is returned whenever getData caught an exception, not only on a real
				// timeout.
				Toast.makeText(context, "网络异常,连接失败", Toast.LENGTH_SHORT).show();
			}
        	// The dialog is released and dismissed on every outcome, including unmatched strings.
        	pdialog.removeCache();
        	pdialog.dismiss();
        }

    }
    
	/**
	 * Sends GET business/likenum/<business_id>. The response and any exception are dropped. It is
	 * called from PageTask's background thread.
	 */
	public void putLikeNum() {
        String url = "business/likenum/" + business_id;
        try {
	       HttpResponseHelper.operateResponse(
	        		HttpHelper.get(url));
        }catch(Exception e){
        	
        }
	}
    /**
     * Runs only when g_json has code 1. The fields are read in order, so a missing key throws a
     * JSONException that is caught at the end; every view after the failing key keeps its previous
     * state, for example no carousel when "photo" is absent.
     */
    public void setDataToView(){
    	if (g_json != null) {
			try {
			if (g_json.getInt("code") == 1) {
				JSONObject jObject = g_json.getJSONObject("params");
				tv_businessname.setText(jObject.getString("title"));
				tv_business_address.setText(jObject.getString("address"));
				tv_business_phone.setText(jObject.getString("phone"));
				tv_business_worktime.setText(jObject.getString("worktime"));
				// isFavFlag decides whether operateFavorite adds or removes the favorite.
				isFavFlag = jObject.getInt("isFav");
				if (jObject.getInt("isFav") == 1) {
					btn_collect.setText("取消收藏");
				} else {
					btn_collect.setText("收藏本店");
				}
				if (jObject.getInt("autoRob") == 1) {
					btn_reminds.setText("撤销");
				} else {
					btn_reminds.setText("自动抢");
				}
                // The WebView is hidden when isShowWeb is 0 or when the content is blank after
                // trimming.
                if(jObject.getInt("isShowWeb") == 0){
                	wb_content.setVisibility(View.GONE);
                }else{
                	if(jObject.getString("content").toString().trim().equals("")){
                		wb_content.setVisibility(View.GONE);
                	}else{
                		// The content is wrapped in a full UTF-8 page with a fixed initial scale
                		// and zoom disabled.
                		String htmlstring = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />";
        	        	htmlstring += "<meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\" /></head><body>";
        	        	htmlstring += jObject.getString("content").toString().trim() + "</body></html>";
        	        	// Rewrites image attributes so pictures fit the screen. For example,
        	        	// style="height:auto !important;" gains display:block;width:100%, and
        	        	// align="absmiddle" becomes centered with max-width:100%.
        	        	htmlstring = htmlstring.replace("style=\"height:auto !important;\"","style=\"display:block;width:100%;height:auto !important;\"");  
        	        	htmlstring = htmlstring.replace("align=\"absmiddle\"","align=\"center\" style=\"max-width:100%;height:auto;\"");
        	        	// The base URL is null, so relative links in the content have no base.
        	        	wb_content.loadDataWithBaseURL(null, htmlstring, "text/html", "utf-8", null);	
                	}
                }
				// getJSONArray throws when the key is absent; an empty array hides the pager
				// instead.
				JSONArray jsonArray = jObject.getJSONArray("photo");
				if (jsonArray != null && jsonArray.length() > 0) {
					// 将轮播图片添加至队列
					advs = new ArrayList<View>();
					for (int j = 0; j < jsonArray.length(); j++) {
						ImageView img1 = new ImageView(Goods.this);
						img1.setScaleType(ImageView.ScaleType.FIT_XY);// 设置图片填满网格
						// Images load asynchronously into each view using the shared display
						// options.
						imageLoader.displayImage(jsonArray.getJSONObject(j)
								.getString("photo_url"), img1, options);
						advs.add(img1);// 加载至循环队列
					}
					// 设置适配器
					vpAdv.setAdapter(new AdvAdapter());
					vpAdv.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						// 页面状态变化时触发
						@Override
						public void onPageScrollStateChanged(int arg0) {
						}

						// 指针滑动触发
						@Override
						public void onPageScrolled(int arg0, float arg1,
								int arg2) {
						}

						// 指针被选中时触发
						@Override
						public void onPageSelected(int arg0) {
							// Recording the swiped-to page lets the timer continue from where the
							// user left off.
							currentPage = arg0;
						}
					});
					
					// 开启循环，实现轮播
					// 每5秒钟变换一次图片
					new Thread(new Runnable() {
						@Override
						public void run() {
							while (!destroyed) {
								try {
									// 设置睡眠时间差
									Thread.sleep(5000);
									// 设置从队尾至队头的无限循环
									currentPage++;
									if (currentPage > advs.size() - 1) {
										currentPage = 0;
									}
									// 发送Handler消息
									handler.sendEmptyMessage(1000 + currentPage);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}).start();
				} else {
					vpAdv.setVisibility(View.GONE);
				}
			}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }
    
    private AdvViewPager vpAdv = null;// 图片容器
	/**
	 * volatile makes the write in onDestroy visible to the carousel thread.
	 */
	private volatile boolean destroyed = false;// 页面关闭后轮播线程结束
	private List<View> advs = null;// 循环队列
	/**
	 * Written both by the page listener on the UI thread and by the carousel thread.
	 */
	private int currentPage = 0;// 当前页面
    // 适配器
  	class AdvAdapter extends PagerAdapter {
  		// 表示图片的数量
  		@Override
  		public int getCount() {
  			// Because each page object is the view itself, instantiateItem adds and returns the
  			// same ImageView and isViewFromObject compares by identity.
  			return advs.size();
  		}

  		// 判断页面视图是否与对象对应
  		@Override
  		public boolean isViewFromObject(View arg0, Object arg1) {
  			return arg0 == arg1;
  		}

  		// 移除页面
  		@Override
  		public void destroyItem(View container, int position, Object object) {
  			((ViewPager) container).removeView(advs.get(position));
  		}

  		// 生成页面
  		@Override
  		public Object instantiateItem(View container, int position) {
  			((ViewPager) container).addView(advs.get(position));
  			return advs.get(position);
  		}
  	}
  	DisplayImageOptions options = MyOptions.getListOptions();
  	// 参数msg即为发送过来的信息，通过msg.what解析
  	@SuppressLint("HandlerLeak")
  	private Handler handler = new Handler() {
  		public void handleMessage(Message msg) {
  			if (msg.what == -1) {
  				getData();
  			}else if(msg.what == -2){
  				
  			}else if(msg.what == -3){
  				int userid = (Integer) msg.obj;
  				operateFavorite(userid);
  			}else {
  				vpAdv.setCurrentItem(msg.what - 1000);
  			}
  		};
  	};
    /**
     * Holds the last detail response. It is written by getData on a background thread and read on
     * the UI thread.
     */
    JSONObject g_json = null;
    ImageLoader imageLoader=ImageLoader.getInstance();
	private LinearLayout ll_goods_address;
	private LinearLayout ll_goods_phone;
	private TextView tv_businessname;
	private TextView tv_business_address;
	private TextView tv_business_phone;
	private TextView tv_business_worktime;
	private Button btn_collect;
	private Button btn_comment;
	private Button btn_goods_share;
    int business_id = 0;
    
	private Button btn_reminds;

	/**
	 * Requests business/byId/<business_id>/<USERID>, where the user part is -1 when not logged in.
	 * The response is stored in g_json and "success" is returned; any exception falls through to
	 * "timeout".
	 */
	public String getData() {
		try {
			SharedPreferences p = getSharedPreferences("USERINFO", MODE_PRIVATE);
			String currentUrl = "business/byId/" + business_id + "/"
					+ p.getInt("USERID", -1);
			HashMap<String,String> hm = null;
			if(hm == null){
				g_json = HttpResponseHelper.operateResponse(
						HttpHelper.get(currentUrl));
				return "success";
			}else if(hm.get("flag").toString().equals("0")){
				g_json = new JSONObject(hm.get("result").toString());
				return "success";
			}else if(hm.get("flag").toString().equals("-1")){
				g_json =  new JSONObject(hm.get("result").toString());
				return "refresh";
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "timeout";
	}
	/**
	 * 0 means not favorited and 1 means favorited. It comes from the server's isFav value and
	 * flips after each successful toggle.
	 */
	int isFavFlag = 0;
	/**
	 * Adds or removes the favorite based on isFavFlag. On code 1 it flips the flag and the button
	 * label, then deletes the cached data for the detail path and the user's favoriteview path. A
	 * null response or an exception shows the network-error toast, while a code other than 1
	 * changes nothing.
	 */
	public void operateFavorite(final int userid){
			if(isFavFlag == 0){
						final JSONObject postData = new JSONObject();
						try {
							postData.put("business_id", business_id);
							// createtime is the current epoch time in milliseconds.
							postData.put("createtime", new Date().getTime());
							postData.put("uid", userid);
							new AsyncTask<Void, Void, JSONObject>() {
								@Override
								protected JSONObject doInBackground(Void... params) {
									return HttpResponseHelper.operateResponse(
											   HttpHelper.post("favorite",postData));
								}
								@Override
								protected void onPostExecute(JSONObject json) {
									try {
										if(json != null){
											if(json.getInt("code") == 1){
												isFavFlag = 1;
												btn_collect.setText("取消收藏");
												String url = "business/byId/"
														+ business_id + "/" + userid;
												CswhSQLiteUtils.deleteCacheData(url);
												String normalurl = "favoriteview/" + userid;
												CswhSQLiteUtils.deleteCacheData(normalurl);
											}
										}else{
								        	Toast.makeText(Goods.this, "网络异常,连接失败", Toast.LENGTH_SHORT).show();
										}
									} catch(Exception e){
							        	Toast.makeText(Goods.this, "网络异常,连接失败", Toast.LENGTH_SHORT).show();
									}
								}
							}.execute();
						} catch(Exception e){
				        	Toast.makeText(Goods.this, "网络异常,连接失败", Toast.LENGTH_SHORT).show();
						}		
			}else{		
				   
				// Removal sends DELETE favorite/del/<business_id>/<userid>.
				new AsyncTask<Void, Void, JSONObject>() {
					@Override
					protected JSONObject doInBackground(Void... params) {
						return HttpResponseHelper.operateResponse(
							HttpHelper.delete("favorite/del/" + business_id + "/" + userid));
					}
					@Override
					protected void onPostExecute(JSONObject json) {
						try {
							if(json != null){
								if(json.getInt("code") == 1){
									isFavFlag = 0;
									btn_collect.setText("收藏本店");
									String url = "business/byId/"
											+ business_id + "/" + userid;
									CswhSQLiteUtils.deleteCacheData(url);
									String normalurl = "favoriteview/" + userid;
									CswhSQLiteUtils.deleteCacheData(normalurl);
								}
							}else{
					        	Toast.makeText(Goods.this, "网络异常,连接失败", Toast.LENGTH_SHORT).show();
							}
						}catch (Exception e) {
				        	Toast.makeText(Goods.this, "网络异常,连接失败", Toast.LENGTH_SHORT).show();
						}
					}
				}.execute();
			}
	}
	private ImageView iv_good_qian;
	/**
	 * Red-packet response. It stays null until its request succeeds.
	 */
	JSONObject g_jsongoods = null;
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		// A logged-in user's id travels through handler message -3 to operateFavorite; otherwise
		// Login opens with request code 130.
		case R.id.btn_collect:
			SharedPreferences p2 = getSharedPreferences("USERINFO", MODE_PRIVATE);
			   if(p2.getInt("USERID", -1) != -1){
					Message msg = handler.obtainMessage();
					msg.what = -3;
					msg.obj = (Integer)p2.getInt("USERID", -1);
					handler.sendMessage(msg);
				}else{
					Intent i_login = new Intent(Goods.this,Login.class);
					startActivityForResult(i_login, 130);
				}
			break;
		case R.id.btn_goods_share:
			// Opens the share dialog in non-silent mode with no preset platform.
			showShare(false, null, false);
			break;
		case R.id.btn_comment:
			Intent i_comment = new Intent(Goods.this, CommentList.class);
			Bundle bundle_comment = new Bundle();
			bundle_comment.putInt("business_id", business_id);
			i_comment.putExtras(bundle_comment);
			startActivityForResult(i_comment, 150);
			break;
		case R.id.btn_reminds:
			// A zero delay still defers the work to a later main-thread turn. It posts
			// business_id, the push client id and uid to autorob/all, and on code 1 flips the
			// label based on its current text rather than on the server state.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						SharedPreferences p = getSharedPreferences("USERINFO", MODE_PRIVATE);
						if (p.getInt("USERID", -1) == -1) {
							Toast.makeText(Goods.this, "您未登录,请先登录",
									Toast.LENGTH_SHORT).show();
						} else {
							final JSONObject postData = new JSONObject();
							postData.put("business_id", business_id);
							postData.put("clientid", 
									PushManager.getInstance().getClientid(Goods.this));
							postData.put("uid", p.getInt("USERID", -1));
							new AsyncTask<Void, Void, JSONObject>() {
								@Override
								protected JSONObject doInBackground(Void... params) {
									return HttpResponseHelper.operateResponse(
											HttpHelper.post("autorob/all", postData));
								}
								@Override
								protected void onPostExecute(JSONObject json) {
									try {
										if (json != null) {
											if (json.getInt("code") == 1) {
												if (btn_reminds.getText().toString()
														.equals("撤销")) {
													btn_reminds.setText("自动抢");
												} else {
													btn_reminds.setText("撤销");
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}.execute();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 0);
			break;
		case R.id.ll_goods_address:
			// Request code 120 is also used for the phone call below.
			Intent i_address = new Intent(Goods.this,Map.class);
			Bundle location = new Bundle();
			   try {
					// The map screen reads the keys "lat" and "log". If the details have not loaded
					// or either key is missing, the bundle is sent without it.
					location.putDouble("lat", g_json.getJSONObject("params").getDouble("lat"));
					location.putDouble("log", g_json.getJSONObject("params").getDouble("log"));
			   } catch (Exception e) {
				   
					e.printStackTrace();
			   }
			i_address.putExtras(location);
			startActivityForResult(i_address, 120);
			break;
		case R.id.ll_goods_phone:
			// A blank phone number does nothing. Otherwise ACTION_CALL dials the displayed number
			// directly, which requires the CALL_PHONE permission.
			if(!tv_business_phone.getText().toString().trim().equals("")){
				Intent in = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+tv_business_phone.getText().toString().trim()));
				startActivityForResult(in, 120);
			}
			break;
		case R.id.iv_good_qian:
		    // Requires a logged-in user and a loaded g_jsongoods. The window from kaishi to jieshu
		    // is compared with the current time in milliseconds, inclusive at both ends: with
		    // kaishi 1000 and jieshu 2000, a time of 2000 still opens RobFinish.
		    SharedPreferences p = getSharedPreferences("USERINFO", MODE_PRIVATE);
            if(p.getInt("USERID", -1) == -1){
            	Toast.makeText(Goods.this, "您还未登录,请先登录!", Toast.LENGTH_SHORT).show();
            }else{
            	if(g_jsongoods != null){
            		try {
	            		JSONObject jObject = g_jsongoods.getJSONObject("params");
						int goodid       = jObject.getInt("goodid");
						String cover    = jObject.getString("cover");
						long kaishi      = jObject.getLong("kaishi");
						long jieshu      = jObject.getLong("jieshu");
						Date nowDate     = new Date();
						if (nowDate.getTime() >= kaishi && nowDate.getTime() <= jieshu) {
				        	Intent intent = new Intent();
				        	Bundle bundle = new Bundle();
				        	bundle.putInt("business_id", business_id);
				        	bundle.putInt("goods_id", goodid);
				        	// Any missing key (robTime, continueTime, cover and so on) throws, the
				        	// exception is only printed, and nothing opens.
				        	bundle.putLong("robTime", jObject.getLong("robTime"));
				        	bundle.putInt("continueTime",jObject.getInt("continueTime"));
				        	bundle.putInt("FinishType", 1);
				        	bundle.putString("cover", cover);
				            intent.putExtras(bundle);
				        	intent.setClass(Goods.this, RobFinish.class);
				        	startActivity(intent);
				        	// This screen finishes, so pressing Back from RobFinish does not
				        	// return to it.
				        	Goods.this.finish();
						}else{
							 // Before the window the toast says the grab starts soon; after the
							 // window it says the event has ended.
							 if(nowDate.getTime() < kaishi){
								 Toast.makeText(Goods.this, "即将开抢,敬请期待", Toast.LENGTH_SHORT).show();
							 }
							 
							 if(nowDate.getTime() > jieshu){
								 Toast.makeText(Goods.this, "开抢活动已经结束", Toast.LENGTH_SHORT).show();
							 }
						}
            		} catch (Exception e) {
						e.printStackTrace();
					}
            	}else{
            		Toast.makeText(Goods.this, "红包暂未开启", Toast.LENGTH_SHORT).show();
            	}
            }
			break;
		case R.id.title_left_btn:
			finish();
			break;
		}
		
	}

	/**
	 * Loads every clicked link inside the same WebView and returns true to claim the navigation.
	 */
	private class HelloWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        view.loadUrl(url);
	        return true;
	    }
	}
	
	@SuppressLint("DefaultLocale")
	private void showShare(boolean silent, String platform, boolean captureView) {
		SharedPreferences p = getSharedPreferences("SHOWFLAG", MODE_PRIVATE);
    	SharedPreferences.Editor edit = p.edit();
    	edit.putInt("FLAG", 0);
    	edit.putInt("GOODSID", -1);
    	// commit() writes synchronously before the share dialog opens.
    	edit.commit();
		OnekeyShare oks = new OnekeyShare();
		// title标题，微信、QQ和QQ空间等平台使用
		if(tv_businessname.getText().toString().trim().equals("")){
			oks.setTitle("您周边的商家正在发现金及免费体验券,即刻下载获取");
		}else{
			oks.setTitle(tv_businessname.getText().toString().trim() + "商家要发红~包~啦~赶快来抢啊!");
		}
		// The title link, the WeChat URL and the site URL all point to the same business page
		// keyed by business_id.
		oks.setTitleUrl("http://www.redpacket-app.example/Photo/pc/index.php?m=Index&a=get_business&id="+business_id);
		// text是分享文本，所有平台都需要这个字段
		String customText = "您周边的商家正在发现金及免费体验券,即刻下载获取";
		oks.setText(customText);
		// imagePath是图片的本地路径，Linked-In以外的平台都支持此参数
		oks.setImagePath("");
		oks.setImageUrl("http://www.redpacket-app.example/app/image/logo.png");
		// url仅在微信（包括好友和朋友圈）中使用
		oks.setUrl("http://www.redpacket-app.example/Photo/pc/index.php?m=Index&a=get_business&id="+business_id);
		// comment是我对这条分享的评论，仅在人人网使用
		oks.setComment("comment");
		// site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite("抢红包");
		// siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl("http://www.redpacket-app.example/Photo/pc/index.php?m=Index&a=get_business&id="+business_id);
		// venueName是分享社区名称，仅在Foursquare使用
		oks.setVenueName("venueName");
		// venueDescription是分享社区描述，仅在Foursquare使用
		oks.setVenueDescription("venueDescription");
		// latitude是纬度数据，仅在新浪微博、腾讯微博和Foursquare使用
		oks.setLatitude(23.056082f);
		// longitude是经度数据，仅在新浪微博、腾讯微博和Foursquare使用
		oks.setLongitude(113.385711f);
		// 是否直接分享（true则直接分享）
		oks.setSilent(silent);
		oks.setShareFromQQAuthSupport(false);
		// theme is always "classic", so the SKYBLUE branch applies only if that enum's lower-cased
		// name equals "classic".
		String theme = "classic";
		if (OnekeyShareTheme.SKYBLUE.toString().toLowerCase().equals(theme)) {
			oks.setTheme(OnekeyShareTheme.SKYBLUE);
		} else {
			oks.setTheme(OnekeyShareTheme.CLASSIC);
		}
		// The only caller passes null, so no platform is preset.
		if (platform != null) {
			oks.setPlatform(platform);
		}
		
		// 令编辑页面显示为Dialog模式
			oks.setDialogMode();
		// 在自动授权时禁用SSO方式
			oks.disableSSOWhenAuthorize(); 
		
		//启动分享GUI
		oks.show(this);
	}

	/**
	 * Sets destroyed so the carousel thread exits after its current sleep, up to 5 s later.
	 */
	@Override
	protected void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	/**
	 * Returning false marks the message as unhandled; this callback is not attached to any Handler
	 * in this class.
	 */
	@Override
	public boolean handleMessage(Message arg0) {
		return false;
	}
}
