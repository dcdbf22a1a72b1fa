/*
 * Runs a timed red-packet grab screen for one business, whose id comes from the launching intent.
 * PageTask loads the event record and the regional ads off the main thread. setAd then builds a
 * self-advancing ad carousel, and setData fills the labels, fixes a server-clock offset and, when
 * the device time is inside the event window, starts a one-second countdown (HitThread) and a
 * ten-second balance refresh (BackgroundThread). Taps on the grab button call doRob while the
 * server-adjusted time is inside the grab window. doRob either asks the server for a big packet or
 * adds small amounts to the PAY preferences, and PageTaskSmall uploads those amounts on every
 * resume.
 */
package me.dradetec.www.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import me.dradetec.R;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.model.Ad;
import me.dradetec.www.tool.CacheOrHttp;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.tool.MD5Helper;
import me.dradetec.www.tool.MyOptions;
import me.dradetec.www.view.AdvViewPager;
import me.dradetec.www.view.CustomProgressDialog;
import me.dradetec.www.view.Dialog;
import me.dradetec.www.view.DialogHelper;
import me.dradetec.www.view.LongPressView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat") public class RobGoods extends Activity implements android.view.View.OnClickListener{
	/**
	 * Static, so every instance shares it; setData and PageTaskTemp both write the remaining
	 * balance here.
	 */
	private static TextView tv_price;
	private List<Ad> adList;//广告
	private BackgroundThread backgroundThread;
	
	/**
	 * Runs MyThread every 2 seconds to turn the ad pager; created in onCreate so onDestroy can
	 * always remove its callbacks.
	 */
	@SuppressLint("HandlerLeak") private Handler carouselHandler;
	private MyThread thread;
	private LongPressView iv_rob;
	private TextView tv_title,tv_beginrobtime,tv_daytime,tv_contiunetime
	,tv_oneprice,tv_rob_youxiao,tv_miao;
	/**
	 * sp plays the tap sound and sp2 the win sound; music and music2 are the sample ids returned
	 * by load, and play needs them.
	 */
	private SoundPool sp,sp2;
	private int music,music2;
	private JSONObject obj;
	int screenWidth, screenHeight;
	/**
	 * business_id comes from the intent; goodid stays -1 until setData reads it from the server
	 * record.
	 */
	public int business_id = -1,goodid = -1;
	private String cover = "";
	/**
	 * Start of the grab in server-clock milliseconds; -1 until loaded, and HitThread checks for -1
	 * before counting down to it.
	 */
	private long robTime = -1;
	/**
	 * Length of the grab in minutes; the window ends at robTime + continueTime*60*1000.
	 */
	private int continueTime = -1;
	/**
	 * Outer event window in device-clock milliseconds; setData starts the timers only when the
	 * device time falls inside it.
	 */
	private long kaishi=0,jieshu = 0;
	private boolean voiceFlag = true;
	/**
	 * Server time minus device time, taken once per load. Example: server 1,000,500 and device
	 * 1,000,000 give 500, so a later device reading of 2,000,000 is treated as server time
	 * 2,000,500.
	 */
	private long clientsevertime = 0;
	/**
	 * Filled from the server record; doRob adds smalloneprice to the stored small total on each
	 * small win.
	 */
	private double smalloneprice = 0,bigoneprice = 0;
	/**
	 * randnum is the percent chance of a win, numberofbag (from "bigprobability") makes a big
	 * packet a 1-in-N outcome, and doRob reads both.
	 */
	private int randnum = 0,numberofbag = 0,onenumber = 0;
	/**
	 * Set to 1 after the end-of-grab dialog is first shown, so HitThread never shows it again.
	 */
	private int translateFlag = 0;
	/**
	 * 长按的标记 0表示正常  1表示已经弹框了
	 */
	int longPressFlag = 0;
    // 定义广告View pager
    private AdvViewPager vpAdv = null;
	// 定义一个集合来存放广告数据
	private List<View> advs = null;
	// 定义一个当前页面标识
	private int currentPage = 0;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = MyOptions.getListOptions();
	
	   
	@SuppressLint("NewApi") @TargetApi(9) @Override
    protected void onCreate(Bundle savedInstanceState) {
		// The sound pools, the handler and the carousel runnable are created before initUI because
		// its listeners and PageTask use them.
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rob);
        // Only above API 10: the thread policy logs disk and network access on the main thread,
        // and the VM policy kills the process when a leaked SQLite object is found.
        if (Build.VERSION.SDK_INT > 10) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads().detectDiskWrites().detectNetwork()
                    .penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
                    .build());
        }
        business_id = this.getIntent().getExtras().getInt("business_id");
		carouselHandler=new Handler();
		thread=new MyThread();
		// Each pool plays up to 10 streams on the system stream; load runs asynchronously and
		// returns the id used later by play.
		sp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		music = sp.load(this, R.raw.rob, 1);
		sp2 = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		music2 = sp2.load(this, R.raw.qiangdao, 1);
		initUI();  
    }
	private void initUI() {
		LinearLayout title_left_btn = (LinearLayout)findViewById(R.id.title_left_btn);	
		title_left_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				RobGoods.this.finish();
			}
		});
		//顶部内容栏
		TextView tv = (TextView)findViewById(R.id.title_content);
		tv.setText("抢红包");
		//顶部 左图片
		ImageView iv = (ImageView)findViewById(R.id.title_left_image);
		iv.setBackgroundResource(R.drawable.btn_top_back);
		
		final ImageView title_right_img = (ImageView)findViewById(R.id.title_right_img);
		title_right_img.setBackgroundResource(R.drawable.ic_voice_on);
		
		LinearLayout title_right_btn = (LinearLayout)findViewById(R.id.title_right_btn);
		title_right_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Switches voiceFlag, which gates every sound played by the grab button and by
				// doRob.
				if(voiceFlag){
					title_right_img.setBackgroundResource(R.drawable.ic_voice_off);
					voiceFlag = false;
				}else{
					title_right_img.setBackgroundResource(R.drawable.ic_voice_on);
					voiceFlag = true;
				}
			}
		});
		tv_title=(TextView)findViewById(R.id.tv_title);
		tv_price=(TextView)findViewById(R.id.tv_price);
		tv_miao=(TextView)findViewById(R.id.tv_miao);
		tv_beginrobtime=(TextView)findViewById(R.id.tv_beginrobtime);
		tv_daytime=(TextView)findViewById(R.id.tv_daytime);
		tv_contiunetime=(TextView)findViewById(R.id.tv_contiunetime);
		tv_oneprice=(TextView)findViewById(R.id.tv_oneprice);
		tv_rob_youxiao=(TextView)findViewById(R.id.tv_rob_youxiao);
		iv_rob=(LongPressView)findViewById(R.id.iv_rob);
		// Returning true consumes the long press, so the click listener does not also fire for it.
		iv_rob.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(voiceFlag){
					 sp.play(music, 1, 1, 0, 0, 1);
				 }
				Date nowDate=new Date();
				// Device time plus the offset gives server time, which is tested against [robTime,
				// robTime + continueTime minutes). Example: continueTime 5 ends the window 300,000
				// ms after robTime.
				long trueNowDate=nowDate.getTime()+clientsevertime;
				long robendtime = robTime+continueTime*60*1000;
				if(trueNowDate >= robTime && trueNowDate < robendtime){
					doRob();
				}else{
					//还没开始
					if(longPressFlag == 0){
						DialogHelper.showSingleDialog(RobGoods.this, "活动还没开始请稍等");
					}
					longPressFlag = 1;
				}
				return true;
			}
		});
		// 点击事件 ......
		iv_rob.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 if(voiceFlag){
					 sp.play(music, 1, 1, 0, 0, 1);
				 }
				Date nowDate=new Date();
				long trueNowDate=nowDate.getTime()+clientsevertime;
				long robendtime = robTime+continueTime*60*1000;
				if(trueNowDate >= robTime && trueNowDate < robendtime){
					doRob();
				}else{
					DialogHelper.showSingleDialog(RobGoods.this, "活动还没开始请稍等");
				}
			}
		});  
		// 广告图片轮播
		vpAdv = (AdvViewPager) findViewById(R.id.vpAdv_ad_rob);
		//此异步加载所有
		new PageTask(this).execute("");  
	}	
	/**
	 * No message changes anything here: 0xffff only breaks, and the -1 sent by TimeThread matches
	 * no case.
	 */
	private Handler handler=new Handler(){
	  		@Override
		    public void handleMessage(Message msg){
		    switch(msg.what){
		    case 0xffff:
		    	break;
		    }
		  }
	 };
	 /**
	  * Runs on carouselHandler, moves to the next ad (wrapping to 0 after the last) and posts
	  * itself again after 2000 ms until onDestroy removes it. setAd starts it only when there is
	  * at least one ad, so advs is not empty here.
	  */
	 private class MyThread implements Runnable{
		
		  @Override
		  public void run() {
		  
		  currentPage++;
		  if(currentPage>advs.size()-1){
			  currentPage=0;
		  }
		  vpAdv.setCurrentItem(currentPage);
		 carouselHandler.postDelayed(thread, 2000); 
		  }
	 }
	 /**
	  * Loops with no exit, sending -1 to handler once per second; an interrupt only prints the
	  * stack trace, and the loop keeps going.
	  */
	 class TimeThread extends Thread{
			@Override
		    public void run() {
		        do {
		                try {
		                    Thread.sleep(1000);
		                    handler.sendEmptyMessage(-1);
		                } catch (InterruptedException e) {
		                    e.printStackTrace();
		                }
		        } while (true);
		   }
		}
	// 加载数据
	@SuppressLint("SimpleDateFormat") public JSONObject getData(){
		JSONObject object = null;
		try {
			object = HttpResponseHelper.operateResponse(HttpHelper.get("businessgood/rob/" + business_id));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Runs on a background thread. The plural location keys fall back to the singular ones and
	 * then to "". The same path serves as both the CacheOrHttp key and the request, with type
	 * passed through (PageTask passes 1).
	 */
	public void initAd(int type){
		try{
			//以地区为广告投放条件
			SharedPreferences prefs = getSharedPreferences("LOCATION", Activity.MODE_PRIVATE);
			//区域选择  省市县
			String CITYS = prefs.getString("CITYS",prefs.getString("CITY",""));
			String PROVINCES = prefs.getString("PROVINCES",prefs.getString("PROVINCE", ""));
			String DISTRICTS = prefs.getString("DISTRICTS",prefs.getString("DISTRICT",""));
		    JSONObject adjson = CacheOrHttp.getData("adofrob?province="+PROVINCES+"&city="+CITYS+"&district="+DISTRICTS, "adofrob?province="+PROVINCES+"&city="+CITYS+"&district="+DISTRICTS,type);
		    // adList is set only when code is 1; a failed request, another code or any parse error
		    // leaves it null, and setAd then hides the pager.
		    if(adjson != null && adjson.getInt("code") == 1){
				adList = new ArrayList<Ad>();
				JSONArray jarray= adjson.getJSONArray("params");
				for(int j = 0; j < jarray.length(); j++){
					Ad ad = new Ad();
					ad.setId(jarray.getJSONObject(j).getInt("id"));
					ad.setPhotourl(jarray.getJSONObject(j).getString("photourl"));
					ad.setTitle(jarray.getJSONObject(j).getString("title"));
					ad.setBusiness_id(jarray.getJSONObject(j).getInt("business_id"));
					adList.add(ad);
				}
			}else{
				adList = null;
			}
		}catch(Exception e){
			adList = null;
		}
	}
	/**
	 * Must run on the main thread after initAd. It builds one FIT_XY ImageView per ad, and
	 * ImageLoader fills each one asynchronously with the shared options.
	 */
	public void setAd(){
		advs = new ArrayList<View>();
		if(adList != null && adList.size() > 0){
			for(int i = 0; i < adList.size(); i++){
				ImageView iv = new ImageView(this);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);  
				final int bID = adList.get(i).getBusiness_id();
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A business_id of 0 makes the ad image do nothing when tapped.
						if(bID != 0){
							//如果点击图片跳转到相对应的广告商家界面
							Intent intent = new Intent(RobGoods.this,Goods.class);
							Bundle bundle = new Bundle();
							bundle.putInt("business_id", bID);
							intent.putExtras(bundle);
							RobGoods.this.startActivityForResult(intent, 12);
						}
					}
				});
				imageLoader.displayImage(adList.get(i).getPhotourl(), iv, options);
				advs.add(iv);
			}
			vpAdv.setAdapter(new AdvAdapter());
			vpAdv.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				// state的状态有三个，0表示什么都没做，1正在滑动，2滑动完毕
				@Override
				public void onPageScrollStateChanged(int state) {
				}
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				@Override
				public void onPageSelected(int position) {
					currentPage = position;
				}
			});
			// The first automatic turn comes 2 seconds after the adapter is set.
			carouselHandler.postDelayed(thread,2000);
		}else{
			vpAdv.setVisibility(View.GONE);
		}
	}
	/**
	 * 广告轮播适配器
	 */
	class AdvAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return advs.size();
		}
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(advs.get(position));
		}
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(advs.get(position));
			return advs.get(position);
		}
	}
	/**
	 * Runs once per PageTask, on the main thread, after obj is set. It reads params, stores the
	 * timing and prize values used by the button, HitThread and doRob, and writes the first
	 * countdown text.
	 */
	@SuppressLint("SimpleDateFormat") public void setData(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf4 = new SimpleDateFormat("MM月dd日 HH:mm:ss");
		SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat sdf10 = new SimpleDateFormat("HH:mm");
		if(obj !=null){
			try {
				JSONObject jObject = obj.getJSONObject("params");
				// The offset is fixed here and stays unchanged until the next setData.
				clientsevertime=jObject.getLong("serverTime")-new Date().getTime();
				robTime = jObject.getLong("robTime");
				continueTime = jObject.getInt("continueTime");
				tv_title.setText(jObject.getString("title")+"的红包");
				DecimalFormat decimalFormat2 = new DecimalFormat("#0.00");
				// "#0.00" always gives two decimals; for example 12.5 shows as "12.50".
				tv_price.setText(decimalFormat2.format(jObject.getDouble("surplusprice")));
				goodid = jObject.getInt("goodid");
				cover = jObject.getString("cover");
				
				tv_daytime.setText("开抢时间:" + sdf10.format(new Date(jObject.getLong("robTime"))));
				tv_contiunetime.setText("持续时间:" + jObject.getInt("continueTime") + "分钟");
				if(jObject.getDouble("bigoneprice") > 0){
					tv_oneprice.setText("红包单额:0.00~"+ jObject.getDouble("bigoneprice") +"0元");
				}else{
					tv_oneprice.setText("红包单额:0.00~" + jObject.getDouble("smalloneprice") + "0元");
				}
				tv_oneprice.setText("红包单额:0.00~"+ jObject.getDouble("bigoneprice") +"0元");
				tv_rob_youxiao.setText("有效期:" + sdf4.format(new Date(jObject.getLong("start_time"))) + "至" + sdf4.format(new Date(jObject.getLong("end_time"))));
				smalloneprice = jObject.getDouble("smalloneprice");
				bigoneprice = jObject.getDouble("bigoneprice");
				randnum = jObject.getInt("randnum");
				numberofbag = jObject.getInt("bigprobability");
				onenumber = jObject.getInt("onenumber");
				kaishi=jObject.getLong("kaishi");
				jieshu=jObject.getLong("jieshu");
				Date nowDate=new Date();
				// This window test uses raw device time, not the offset; outside the window no
				// timers start and only a status text appears.
				if(nowDate.getTime()>=kaishi && nowDate.getTime()<=jieshu){
					// Turns the server-clock start into device clock by subtracting the offset.
					long clientRobTime=robTime-clientsevertime;
					long robendlong = clientRobTime+continueTime*60*1000;
					long nowH=nowDate.getTime();
					//时间控制
					if(nowH>=clientRobTime && nowH<robendlong){
						// Splits the remaining milliseconds. Example: diff 3,725,000 gives 1 hour,
						// 2 minutes, 5 seconds and a total of 3725 seconds.
						long diff = robendlong - nowH;
						long hours = diff / (60 * 60 * 1000);
						long minutes = (diff - hours * (60 * 60 * 1000)) / (60 * 1000);
						long seconds = (diff - hours * (60 * 60 * 1000) - minutes * (60 * 1000)) / 1000;
						tv_beginrobtime.setText("开抢计时:"+hours+"时"+minutes+"分"+seconds+"秒");
						long totalmiao=seconds+60*minutes+60*60*hours;
						tv_miao.setText(totalmiao+"");
					}else if(nowH<clientRobTime){
						long diff = clientRobTime - nowDate.getTime();
						long hours = diff / (60 * 60 * 1000);
						long minutes = (diff - hours * (60 * 60 * 1000)) / (60 * 1000);
						long seconds = (diff - hours * (60 * 60 * 1000) - minutes * (60 * 1000)) / 1000;
						tv_beginrobtime.setText("开抢计时:"+hours+"时"+minutes+"分"+seconds+"秒");
						tv_miao.setText("00");
						
					}else{
						
						// After today's grab has ended: today's date is joined to robTime's clock
						// time, then the server-adjusted now is subtracted and one day (86,400,000
						// ms) added, so the count runs to the same time tomorrow.
						String year=sdf.format(nowDate);
						long s_robtime=sdf3.parse(year+" "+sdf2.format(robTime)).getTime();
						long diff = s_robtime-nowDate.getTime()-clientsevertime+86400000;
						long hours = diff / (60 * 60 * 1000);
						long minutes = (diff - hours * (60 * 60 * 1000)) / (60 * 1000);
						long seconds = (diff - hours * (60 * 60 * 1000) - minutes * (60 * 1000)) / 1000;
						tv_beginrobtime.setText("开抢计时:"+hours+"时"+minutes+"分"+seconds+"秒");
						tv_miao.setText("00");
					}
					
					// The handlers are created only on this branch, which is why deteletHithread
					// checks for null. The countdown's first tick comes after 1 s and the balance
					// refresh after 10 s.
					handlerHit = new Handler();
					hitthread=new HitThread();
					
					handlerBackground = new Handler();
					backgroundThread = new BackgroundThread();
					//顺便构建一个后台线程
					handlerBackground.postDelayed(backgroundThread,10000);
					handlerHit.postDelayed(hitthread,1000);
				}else{
					if(nowDate.getTime()<kaishi){
						tv_beginrobtime.setText("即将开抢");
						tv_miao.setText("00");
					}
					if(nowDate.getTime()>jieshu){
						tv_beginrobtime.setText("开抢活动已经结束");
						tv_miao.setText("00");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{ //获取失败
			// obj is null when getData failed, so every label shows the not-open text and no
			// timers start.
			tv_beginrobtime.setText("红包暂未开启");
			tv_title.setText("红包暂未开启");
			tv_price.setText("0");
			tv_daytime.setText("红包暂未开启");
			tv_contiunetime.setText("红包暂未开启");
			tv_oneprice.setText("红包暂未开启");
			tv_rob_youxiao.setText("红包暂未开启");
		}
	}
	private Handler handlerHit = null;
	private HitThread hitthread = null;
	/**
	 * Each second it recomputes server-adjusted now, takes one of four branches and reposts
	 * itself; the repost comes after the try block, so an exception does not stop the ticking.
	 */
	@SuppressLint("HandlerLeak") @SuppressWarnings("deprecation") private class HitThread implements Runnable{
		  @Override
		  @SuppressLint("SimpleDateFormat") public void run() {
			  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			  Date nowDate=new Date();
			  try{
				  // The format/parse round trip drops the milliseconds before the offset is added.
				  long trueNowDate=sdf.parse(sdf.format(nowDate)).getTime()+clientsevertime;
				  long robendtime = robTime+continueTime*60*1000;
				  // In the first minute after the window closes, the countdown shows zero and a
				  // logged-in user gets the result dialog once. Confirm opens RobFinish with the
				  // event data and FinishType 0 and then closes this screen; cancel only closes
				  // it.
				  if(trueNowDate >= robendtime && trueNowDate < robendtime+1000*60){
						tv_beginrobtime.setText("开抢计时:"+0+"时"+0+"分"+0+"秒");
						tv_miao.setText("00");
						SharedPreferences prefs = getSharedPreferences("USERINFO", Activity.MODE_PRIVATE);
						int userid = prefs.getInt("USERID", -1);
						if(userid != -1){
							if(translateFlag == 0){
								translateFlag ++;
								Dialog.showSelectDialog(RobGoods.this, "恭喜您获得该商家的红包,是否查看奖励", new Dialog.DialogClickListener() {
									@Override
									public void confirm() {
										Intent intent = new Intent();
										Bundle bundle = new Bundle();
										bundle.putInt("business_id", business_id);
										bundle.putInt("goods_id", goodid);
										bundle.putLong("robTime", robTime);
										bundle.putInt("continueTime", continueTime);
										bundle.putInt("FinishType",0);
										bundle.putString("cover", cover);
										intent.putExtras(bundle);
										intent.setClass(RobGoods.this,RobFinish.class);
										RobGoods.this.startActivity(intent);
										RobGoods.this.finish();
									}
									@Override
									public void cancel() {
										RobGoods.this.finish();
									}
								});
							}
						} 
				}else if(trueNowDate >= robTime && trueNowDate<robendtime){
					  //在中间
					long diff = robendtime - trueNowDate;
					long hours = diff / (60 * 60 * 1000);
					long minutes = (diff - hours * (60 * 60 * 1000)) / (60 * 1000);
					long seconds = (diff - hours * (60 * 60 * 1000) - minutes * (60 * 1000)) / 1000;
					tv_beginrobtime.setText("开抢计时:"+hours+"时"+minutes+"分"+seconds+"秒");
					long totalmiao=seconds+60*minutes+60*60*hours;
					tv_miao.setText(totalmiao+"");
				}else if(trueNowDate < robTime){
					// Both values are still -1 until setData has run, so nothing is shown before
					// the data arrives.
					if(robTime != -1 && continueTime != -1){
						long untilRob = robTime - trueNowDate;
						if(untilRob >= 0 && untilRob < 1000){
							long diff = robendtime - trueNowDate;
							long hours = diff / (60 * 60 * 1000);
							long minutes = (diff - hours * (60 * 60 * 1000)) / (60 * 1000);
							long seconds = (diff - hours * (60 * 60 * 1000) - minutes * (60 * 1000)) / 1000;
							tv_beginrobtime.setText("开抢计时:"+hours+"时"+minutes+"分"+seconds+"秒");
							tv_miao.setText("00");
						}else{
							long diff = robTime - trueNowDate;
							long hours = diff / (60 * 60 * 1000);
							long minutes = (diff - hours * (60 * 60 * 1000)) / (60 * 1000);
							long seconds = (diff - hours * (60 * 60 * 1000) - minutes * (60 * 1000)) / 1000;
							tv_beginrobtime.setText("开抢计时:"+hours+"时"+minutes+"分"+seconds+"秒");
							tv_miao.setText("00");
						}
					}
				}else if(trueNowDate >= robendtime){
					  long diff = robTime-nowDate.getTime()-clientsevertime+86400000;
					  long hours = diff / (60 * 60 * 1000);
					  long minutes = (diff - hours * (60 * 60 * 1000)) / (60 * 1000);
					  long seconds = (diff - hours * (60 * 60 * 1000) - minutes * (60 * 1000)) / 1000;
					  tv_beginrobtime.setText("开抢计时:"+hours+"时"+minutes+"分"+seconds+"秒");
					  tv_miao.setText("00");
				}
			  }catch(Exception ex){
				  ex.printStackTrace();
			  }
			  handlerHit.postDelayed(hitthread,1000); 
		  }
	}
	
	private Handler handlerBackground = null;
	/**
	 * Every 10 seconds starts a PageTaskTemp refresh and posts itself again.
	 */
	@SuppressLint("HandlerLeak") @SuppressWarnings("deprecation") private class BackgroundThread implements Runnable{
		  @Override
		  @SuppressLint("SimpleDateFormat") public void run() {
			  new PageTaskTemp(RobGoods.this).execute("");
			  handlerBackground.postDelayed(backgroundThread,10000);  
		  }
	}
	
	/**
	 * Fetches the whole record again into the shared obj, but updates only the balance label; a
	 * failed fetch leaves the label as it was.
	 */
	class PageTaskTemp extends AsyncTask<String, Integer, String>{
		private Context context;
		public PageTaskTemp(Context context){
			this.context=context;  
		} 
		@Override
		protected String doInBackground(String... data) {
			obj = getData();
			return null;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@SuppressLint("SimpleDateFormat") @Override
		protected void onPostExecute(String result) {
			if(obj !=null){
				try {
					JSONObject jObject = obj.getJSONObject("params");
					DecimalFormat decimalFormat2 = new DecimalFormat("#0.00");
					tv_price.setText(decimalFormat2.format(jObject.getDouble("surplusprice")));
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Shows a progress dialog, loads the record and the ads in the background, then builds the
	 * screen unless the activity is finishing; the dialog is dismissed either way.
	 */
	class PageTask extends AsyncTask<String, Integer, String>{
		private Context context;
		private CustomProgressDialog  pdialog;
		public PageTask(Context context){
			this.context=context;  
		} 
		@Override
		protected String doInBackground(String... params) {
			obj = getData();
			initAd(1);
			return null;
		}
		@Override
		protected void onPreExecute() {
			pdialog = new CustomProgressDialog(context, "正在拼命获取数据...", R.anim.frame);
			pdialog.show();
			super.onPreExecute();
		}
		@SuppressLint("SimpleDateFormat") @Override
		protected void onPostExecute(String result) {
			if(!isFinishing()){
			 setAd();
			 setData();
			}
			 pdialog.removeCache();
			 pdialog.dismiss(); 
		}
	}
	/**
	 * Stops the countdown and the balance refresh; the null checks cover loads where setData never
	 * created them.
	 */
	public void deteletHithread(){
		if(hitthread != null){
			handlerHit.removeCallbacks(hitthread);
		}
		if(backgroundThread != null){
			handlerBackground.removeCallbacks(backgroundThread);
		}
		
	}
	@Override
	protected void onDestroy() {
		// All three repeating runnables are removed here; otherwise their handlers would keep
		// running them after the activity is gone.
		deteletHithread();
		carouselHandler.removeCallbacks(thread);
		super.onDestroy();
	}
	
	 /**
	  * Order of checks: not logged in leads to the login prompt, status 0 leads to a toast, and
	  * otherwise comes a 1-100 roll that wins when it is ≤ randnum (randnum 30 gives a 30%
	  * chance).
	  */
	 @SuppressLint("NewApi") public void doRob(){
	    	//如果未登录,提示用户未登录
    	    SharedPreferences prefs = getSharedPreferences("USERINFO", Activity.MODE_PRIVATE);
			int userid = prefs.getInt("USERID", -1);
			// A missing STATUS defaults to 1, so an absent key counts as an allowed user.
			int status = prefs.getInt("STATUS", 1);
			if (userid == -1) {
				longPressFlag = 1;
				Dialog.showSelectDialog(RobGoods.this, "您还没有登录,是否前去登录?", new Dialog.DialogClickListener() {
					@Override
					public void confirm() {
						Intent intent = new Intent();
				    	intent.setClass(RobGoods.this, Login.class);
				    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    	// Starts Login with request code 10 and CLEAR_TOP.
				    	RobGoods.this.startActivityForResult(intent, 10);
					}
					@Override
					public void cancel() {
					}
				});
			} else {
				if(status == 0){
					longPressFlag = 1;
					Toast.makeText(RobGoods.this, "您的用户状态为禁用状态", Toast.LENGTH_LONG).show();
				}else{
					longPressFlag = 0;
					Random r=new Random();   
				    int boboRandom=r.nextInt(100)+1;
				    if(boboRandom <= randnum){
				    	if(voiceFlag){
							 sp2.play(music2, 1, 1, 0, 0, 1);
						}
				    	Random  random2=new Random();
				    	// Draws 1..max(numberofbag, 1), and a 1 means a big packet. Example:
				    	// numberofbag 5 gives a 1-in-5 chance, and 0 or less always gives a big
				    	// packet.
				    	int numRandom = random2.nextInt(Math.max(numberofbag, 1)) + 1;
				    	if(numRandom == 1){
				    		//中大红包
				    		new PageTaskBig(this).execute("");
				    	}else{
				    		// Small wins are kept locally as "business*good*user*amount" strings
				    		// in the DATA set. One entry per business, good and user builds up the
				    		// total, e.g. "7*3*42*0.5" plus 0.5 becomes "7*3*42*1.0".
				    		SharedPreferences ppay = getSharedPreferences("PAY", Activity.MODE_PRIVATE);
							Set<String> customSet = ppay.getStringSet("DATA", null);
				    		//根据一定的规则生成红包
							if(customSet == null){
								customSet = new HashSet<String>();
								String insert_str = business_id + "*" + goodid + "*" + userid + "*" + smalloneprice;
								customSet.add(insert_str);
								// clear() wipes the whole PAY file before DATA is written, so DATA
								// is the only key it keeps.
								SharedPreferences.Editor edit = ppay.edit().clear();
								edit.putStringSet("DATA", customSet);
								edit.commit();
							}else{
								// The set returned by getStringSet is copied before it is changed,
								// so only the copy written back is modified.
								customSet = new HashSet<String>(customSet);
								int flag = 0;
								double totalprice = 0;
								String[] data = customSet.toArray(new String[customSet.size()]);
								for (int i = 0; i < data.length; i++) {
									// The split pattern escapes '*' because split takes a regular
									// expression.
									String[] remind = data[i].trim().split("\\*");
									int pbusiness_id = Integer.parseInt(remind[0].trim());
									int pgoodid = Integer.parseInt(remind[1].trim());
									int puserid = Integer.parseInt(remind[2].trim());
									double ptotalprice = Double.parseDouble(remind[3].trim());
									if(pbusiness_id == business_id && pgoodid == goodid && puserid == userid){
										flag = 1;
										String str_remove = data[i].trim();
										customSet.remove(str_remove);
										totalprice = totalprice + ptotalprice;
									}
								}
								if(flag ==1){
									totalprice = totalprice + smalloneprice;
									String insert_str = business_id + "*" + goodid + "*" + userid + "*" + totalprice;
									customSet.add(insert_str);
									SharedPreferences.Editor edit = ppay.edit().clear();
									edit.putStringSet("DATA", customSet);
									edit.commit();
								}else{
									String insert_str = business_id + "*" + goodid + "*" + userid + "*" + smalloneprice;
									customSet.add(insert_str);
									SharedPreferences.Editor edit = ppay.edit().clear();
									edit.putStringSet("DATA", customSet);
									edit.commit();
								}
							}
				    	}
				    }
				}
			}
	    }
	 	// 异步请求
	 	class PageTaskBig extends AsyncTask<String, Integer, String>{
			private Context context;
			public PageTaskBig(Context context){
				this.context=context;  
			} 
			@Override
			protected String doInBackground(String... params) {
				String rs = "2";
				int userid = getSharedPreferences("USERINFO", Activity.MODE_PRIVATE).getInt("USERID", -1);
				List<NameValuePair> Nameparams = new ArrayList<NameValuePair>();
				Nameparams.add(new BasicNameValuePair("business_id",business_id+""));
				Nameparams.add(new BasicNameValuePair("goodsid",goodid+""));
				Nameparams.add(new BasicNameValuePair("uid",userid+""));
				Nameparams.add(new BasicNameValuePair("md5",MD5Helper.md5(business_id+""+goodid+""+userid+"")));
				JSONObject jsonY = HttpResponseHelper.operateResponse(HttpHelper.get("goods/robbig",Nameparams));
				if(jsonY == null){
					rs = "2";
				}else{
					try {
						if(jsonY.getInt("code") == 1){
							rs = "1";
						}else{
							rs = "2";
						}
					} catch (JSONException e) {
					}
				}
				return rs;
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			protected void onPostExecute(String result) {
			}
	 	}
	 	
	    // 点击event
	 	public void onClick(View v) {
	 	}
	   
		// 返回键响应
		@SuppressWarnings("deprecation") @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back closes the screen right away and consumes the key.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
		
		// 异步上传 小红包金额
		class PageTaskSmall extends AsyncTask<String, Integer, String>{
			private Context context;
			public PageTaskSmall(Context context){
				this.context=context;  
			} 
			@Override
			@SuppressLint("NewApi") protected String doInBackground(String... params) {
				SharedPreferences prefs = getSharedPreferences("USERINFO", Activity.MODE_PRIVATE);
				int userid = prefs.getInt("USERID", -1);
				if(userid != -1){
					SharedPreferences ppay = getSharedPreferences("PAY", Activity.MODE_PRIVATE);
					Set<String> customSet = ppay.getStringSet("DATA", null);
					if(customSet == null){
					}else{
						String[] data = customSet.toArray(new String[customSet.size()]);
						for (int i = 0; i < data.length; i++) {
							String[] remind = data[i].trim().split("\\*");
							int pbusiness_id = Integer.parseInt(remind[0].trim());
							int pgoodid = Integer.parseInt(remind[1].trim());
							int puserid = Integer.parseInt(remind[2].trim());
							double ptotalprice = Double.parseDouble(remind[3].trim());
							if(pbusiness_id == business_id && puserid == userid){
								List<NameValuePair> Nameparams = new ArrayList<NameValuePair>();
								Nameparams.add(new BasicNameValuePair("business_id",business_id+""));
								Nameparams.add(new BasicNameValuePair("goodsid",pgoodid+""));
								Nameparams.add(new BasicNameValuePair("uid",userid+""));
								Nameparams.add(new BasicNameValuePair("md5",MD5Helper.md5(business_id+""+pgoodid+""+userid+"")));
								Nameparams.add(new BasicNameValuePair("totalsmallprice",ptotalprice+""));
								JSONObject jsonY = HttpResponseHelper.operateResponse(HttpHelper.get("goods/robsmall",Nameparams));
								if(jsonY == null){
								}else{
									try {
										// On code 1 the entry is removed from a fresh copy of the
										// saved set, so the removal acts on what is saved now
										// rather than on the snapshot.
										if(jsonY.getInt("code") == 1){
											String str_remove = data[i].trim();
											customSet = new HashSet<String>(ppay.getStringSet("DATA", customSet));
											customSet.remove(str_remove);
											SharedPreferences.Editor edit = ppay.edit().clear();
											edit.putStringSet("DATA", customSet);
											edit.commit();
										}else{
										}
									} catch (JSONException e) {
										// A response without a readable code ends the whole
										// upload, leaving the remaining entries stored for the
										// next resume.
										return null;
									}
								}
							} 
						}
					}
				} 
				return null;
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@SuppressLint("SimpleDateFormat") @Override
			protected void onPostExecute(String result) {
			}
	 	}
		
		@Override
		protected void onResume() {
			// Runs on every resume, including the first and the return from Login, so stored small
			// amounts are uploaded again and again.
			new PageTaskSmall(this).execute("");
			super.onResume();
		}
}
