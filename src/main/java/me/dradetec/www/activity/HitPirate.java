/*
 * Runs a timed grab screen for one business. onCreate reads business_id from the intent and the
 * user id from the USERINFO preferences, and PageTask fetches the grab record off the main thread.
 * setData then fills the views on the main thread and, when the device time lies between kaishi
 * and jieshu, starts HitThread, which reposts itself every second and recomputes the countdown.
 * For a logged-in user, each tick passes a state flag to setNowDate, which opens and initializes
 * the ImgeList view while the grab runs, and starts RobFinish once it ends. Results from the list
 * reach the static robResultHandler, which updates the price and hit count.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import me.dradetec.R;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.view.CustomProgressDialog;
import me.dradetec.www.view.Dialog;
import me.dradetec.www.view.ImgeList;

import org.json.JSONObject;

public class HitPirate extends Activity{
	private TextView tv_pirate_robtime;
	private TextView tv_pirate_clock;
	/**
	 * These views are static so the static robResultHandler can reach them; they hold the views of
	 * the most recently created screen.
	 */
	private static ImgeList imgelist;
	private static TextView tv_pirate_num;
	private static TextView tv_pirate_surplusprice;
	private TextView tv_label;
	private int business_id=-1;
	private int goodid=-1;
	private int userid=-1;
	/**
	 * Server clock minus device clock in ms: a serverTime of 1,000,005,000 read at device time
	 * 1,000,000,000 gives 5000.
	 */
	private long clientsevertime=0;
	/**
	 * Start of the grab in server time in ms, with -1 until loaded; continueTime is its length in
	 * minutes.
	 */
	private long robTime=-1;
	private int continueTime=-1;
	private static double surplusprice=0.0;
	/**
	 * kaishi and jieshu bound the window in which the countdown runs, and setData compares them
	 * with the unadjusted device time.
	 */
	private long kaishi=0;
	private long jieshu=0;
	private static int pirate_num=0;
	/**
	 * The list receives this handler through initialize: what 1 carries a new price and counts a
	 * hit, -2 counts a hit only, and -1 changes nothing.
	 */
	@SuppressLint("HandlerLeak") private static Handler robResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){
				// msg.obj must be a HashMap holding a Double under goods_price, or the cast or
				// unboxing throws.
				HashMap<String,Object> map=(HashMap<String,Object>)msg.obj;
				surplusprice=(Double)map.get("goods_price");
				tv_pirate_surplusprice.setText(surplusprice+"");
				pirate_num=pirate_num+1;
				tv_pirate_num.setText(pirate_num+"");
			}else if(msg.what == -1){
			}else if(msg.what==-2){
				pirate_num=pirate_num+1;
				tv_pirate_num.setText(pirate_num+"");
			}
		}
	};
	private ImageView title_right_img;
	private HitThread thread;
	/**
	 * Written by PageTask on its background thread and read by setData once onPostExecute runs.
	 */
	private JSONObject obj;
	private boolean voiceFlag=true;
	private Handler handlerHit=null;
	/**
	 * Becomes 1 after the first redirect to RobFinish so that later ticks don't start it again.
	 */
	private int redirectFlg=0;
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hitpirate);
		// Only above API 10: main-thread disk and network access is logged, and a leaked SQLite
		// object kills the process.
		if (android.os.Build.VERSION.SDK_INT > 10) {
			StrictMode.setThreadPolicy(
					new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads()
					.detectDiskWrites()
					.detectNetwork()
					.penaltyLog()
					.build());
			StrictMode.setVmPolicy(
					new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects()
					.penaltyLog()
					.penaltyDeath()
					.build());
		}

		// The caller must supply extras; a missing business_id key reads as 0.
		business_id=getIntent().getExtras().getInt("business_id");
		SharedPreferences sp = getSharedPreferences("USERINFO", MODE_PRIVATE);
		userid=sp.getInt("USERID", -1);
		// 每局重新计数
		pirate_num=0;
		initUI();
	}

	/**
	 * The views are looked up before PageTask starts, because setData writes to them later.
	 */
	private void initUI() {
		LinearLayout title_left_btn=(LinearLayout) findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		tv_label=(TextView) findViewById(R.id.tv_label);
		TextView title_content=(TextView)findViewById(R.id.title_content);
		title_content.setText("打海盗");
		ImageView title_left_image=(ImageView)findViewById(R.id.title_left_image);
		title_left_image.setBackgroundResource(R.drawable.btn_top_back);
		title_right_img=(ImageView) findViewById(R.id.title_right_img);
		title_right_img.setBackgroundResource(R.drawable.ic_voice_on);
		LinearLayout title_right_btn = (LinearLayout)findViewById(R.id.title_right_btn);
		title_right_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The flag goes to imgelist right away for a list that is already running, and to
				// initialize for one that opens later.
				if(voiceFlag){
					title_right_img.setBackgroundResource(R.drawable.ic_voice_off);
					voiceFlag=false;
					imgelist.setVoiceFlag(voiceFlag);
				}else{
					title_right_img.setBackgroundResource(R.drawable.ic_voice_on);
					voiceFlag=true;
					imgelist.setVoiceFlag(voiceFlag);
				}
			}
		});
		title_right_img=(ImageView) findViewById(R.id.title_right_img);
		title_right_img.setBackgroundResource(R.drawable.ic_voice_on);
		imgelist=(ImgeList) findViewById(R.id.imgelist);
		tv_pirate_robtime=(TextView) findViewById(R.id.tv_pirate_robtime);
		tv_pirate_clock=(TextView) findViewById(R.id.tv_pirate_clock);
		tv_pirate_surplusprice=(TextView) findViewById(R.id.tv_pirate_surplusprice);
		tv_pirate_num=(TextView) findViewById(R.id.tv_pirate_num);
		new PageTask(this).execute("");
	}

	@SuppressLint("SimpleDateFormat")
	public JSONObject getData(){
		JSONObject obj=null;
		try{
			obj=HttpResponseHelper.operateResponse(HttpHelper.get("businessgood/rob/"+business_id));
		}catch(Exception e){
			e.printStackTrace();
		}
		return obj;
	}
	@SuppressLint("SimpleDateFormat") 
	public void setData(){
		try{
			if(obj!=null&&obj.getInt("code")==1){
				JSONObject jObject=obj.getJSONObject("params");
				clientsevertime=jObject.getLong("serverTime")-new Date().getTime();
				robTime=jObject.getLong("robTime");
				continueTime=jObject.getInt("continueTime");
				surplusprice=jObject.getDouble("surplusprice");
				goodid=jObject.getInt("goodid");
				kaishi=jObject.getLong("kaishi");
				jieshu=jObject.getLong("jieshu");
				SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
				SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm:ss");
				SimpleDateFormat sdf4 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat sdf5 = new SimpleDateFormat("yyyy-MM-dd");
				Date nowDate=new Date();
				// Outside the window, no timer starts, and the clock shows either the coming or
				// the ended text once.
				if(nowDate.getTime()>=kaishi&&nowDate.getTime()<=jieshu){
					tv_pirate_robtime.setText(sdf2.format(new Date(robTime)));
					tv_pirate_surplusprice.setText(surplusprice+"");
					// Converts the start to the device clock: with robTime 1,000,060,000 and an
					// offset of 5000, this gives 1,000,055,000; a continueTime of 30 then makes
					// robendlong 1,001,855,000.
					long clientRobTime=robTime-clientsevertime;
					// The product is computed in int, so it holds only while continueTime stays
					// under 35,792 minutes.
					long robendlong=clientRobTime+continueTime*60*1000;
					long nowH = nowDate.getTime();
					if(nowH>=clientRobTime&&nowH<robendlong){
						long diff =robendlong- nowH;
						// A diff of 3,725,000 ms splits into 1 hour, 2 minutes and 5 seconds and
						// shows as 1时2分5秒.
						long hours = diff / (1000 * 60 * 60);
						long minutes = (diff-hours * (1000 * 60 * 60 ))/(1000* 60);
						long seconds =(diff-hours*(1000*60*60)-minutes*(1000*60))/(1000);
						tv_pirate_clock.setText(hours+"时"+minutes+"分"+seconds+"秒");
						tv_label.setText("距结束还有:");
					}else if(nowH<clientRobTime){
						long diff =clientRobTime- nowDate.getTime();
						long hours = diff / (1000 * 60 * 60);
						long minutes = (diff-hours * (1000 * 60 * 60 ))/(1000* 60);
						long seconds =(diff-hours*(1000*60*60)-minutes*(1000*60))/(1000);
						tv_pirate_clock.setText(hours+"时"+minutes+"分"+seconds+"秒");
						tv_label.setText("距开抢还有:");
					}else{
						// After the grab has ended, robTime's clock time is placed on today's
						// date, and 24 hours are added to count toward the same time tomorrow.
						String year = sdf5.format(nowDate);
						long s_robtime = sdf4.parse(year+" "+sdf3.format(robTime)).getTime();
						long diff = s_robtime - nowDate.getTime()-clientsevertime+1000*60*60*24;
						long hours = diff / (1000 * 60 * 60);
						long minutes = (diff-hours * (1000 * 60 * 60 ))/(1000* 60);
						long seconds =(diff-hours*(1000*60*60)-minutes*(1000*60))/(1000);
						tv_pirate_clock.setText(hours+"时"+minutes+"分"+seconds+"秒");
						tv_label.setText("距开抢还有:");
					}
					// The first tick comes after one second; handlerHit and thread stay null
					// unless this branch runs. A screen left during the load starts no timer.
					handlerHit=new Handler();
					thread=new HitThread();
					if(!isFinishing())
						handlerHit.postDelayed(thread, 1000);
				}else{
					if(nowDate.getTime()<kaishi){
						tv_pirate_clock.setText("即将开抢");
						tv_pirate_robtime.setText("即将开抢");
					}
					if(nowDate.getTime()>jieshu){
						tv_pirate_clock.setText("结束");
						tv_pirate_robtime.setText("结束");
					}
				}
			}else{
				tv_pirate_clock.setText("结束");
				tv_pirate_robtime.setText("结束");
			}
		}catch(Exception e){
			tv_pirate_clock.setText("结束");
			tv_pirate_robtime.setText("结束");
		}
		// The prompt appears whatever the load returned; after a login, onResume reads the new
		// user id.
		if(userid==-1){
			Dialog.showSelectDialog(this, "您还没有登录,未登录的用户将无法打海盗抢红包,是否前去登录?", new Dialog.DialogClickListener() {
				@Override
				public void confirm() {
					Intent intent=new Intent();
					intent.setClass(HitPirate.this, Login.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, 10);
        			}
        			@Override
        			public void cancel() {
        			}
			});
		}
	}
	
	/**
	 * Posted on handlerHit, which setData creates on the main thread, so run may write views
	 * directly.
	 */
	private class HitThread implements Runnable{
		@Override
		@SuppressLint("SimpleDateFormat")
		public void run() {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date nowDate=new Date();
			try {
				int threadFlag=-1;
				// Formatting and parsing drops the milliseconds, and adding the offset gives
				// server time: device 10:00:00.750 becomes 10:00:00 plus 5 seconds.
				long trueNowDate=sdf.parse(sdf.format(nowDate)).getTime()+clientsevertime;
				long robendtime=robTime+continueTime*60*1000;
				// The ended flag 0 comes only in the first minute after the end; later ticks fall
				// to flag 3 and redirect no more.
				if(trueNowDate>=robendtime&&trueNowDate<robendtime+1000*60){
					//已经结束
					tv_pirate_clock.setText("0时0分0秒");
					tv_label.setText("距结束还有:");
					threadFlag=0;
				}else if(trueNowDate>=robTime&&trueNowDate<robendtime){
					//距结束还有
					long diff =robendtime- trueNowDate;
					long hours = diff / (1000 * 60 * 60);
					long minutes = (diff-hours * (1000 * 60 * 60 ))/(1000* 60);
					long seconds =(diff-hours*(1000*60*60)-minutes*(1000*60))/(1000);
					tv_pirate_clock.setText(hours+"时"+minutes+"分"+seconds+"秒");
					tv_label.setText("距结束还有:");
					threadFlag=1;
				}else if(trueNowDate<robTime){
					//距开抢还有
					threadFlag=2;
					if(robTime!=-1&&continueTime!=-1){
						long untilRob=robTime-trueNowDate;
						// Within the last second before the start, flag 4 tells setNowDate to
						// initialize the list; a gap of 400 ms lands here.
						if(untilRob>=0&&untilRob<1000){
							threadFlag=4;
							long diff =robendtime- trueNowDate;
							long hours = diff / (1000 * 60 * 60);
							long minutes = (diff-hours * (1000 * 60 * 60 ))/(1000* 60);
							long seconds =(diff-hours*(1000*60*60)-minutes*(1000*60))/(1000);
							tv_pirate_clock.setText(hours+"时"+minutes+"分"+seconds+"秒");
							tv_label.setText("距开抢还有:");
						}else{
							long diff =robTime- trueNowDate;
							long hours = diff / (1000 * 60 * 60);
							long minutes = (diff-hours * (1000 * 60 * 60 ))/(1000* 60);
							long seconds =(diff-hours*(1000*60*60)-minutes*(1000*60))/(1000);
							tv_pirate_clock.setText(hours+"时"+minutes+"分"+seconds+"秒");
							tv_label.setText("距开抢还有:");
						}
					}
				}else if(trueNowDate>=robendtime){
					//距开抢还有
					threadFlag=3;
					// The added 24 hours counts to the same clock time tomorrow.
					long diff =robTime-nowDate.getTime()-clientsevertime+1000*60*60*24;
					long hours = diff / (1000 * 60 * 60);
					long minutes = (diff-hours * (1000 * 60 * 60 ))/(1000* 60);
					long seconds =(diff-hours*(1000*60*60)-minutes*(1000*60))/(1000);
					tv_pirate_clock.setText(hours+"时"+minutes+"分"+seconds+"秒");
					tv_label.setText("距开抢还有:");
				}
				// A user id of -1 means not logged in: the countdown still runs but the grab starts
				// only once onResume has read a logged-in user.
				if(userid!=-1){
					setNowDate(threadFlag);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Posted after the try, so the tick keeps going even when a step throws; only
			// deteletHithread stops it.
			handlerHit.postDelayed(thread, 1000);
		}
	}

	/**
	 * Flags 2 and 3 do nothing. Flag 1 opens the list once, guarded by isOpen, while flag 4 marks
	 * it open and initializes it with no guard.
	 */
	public void setNowDate(int flag){
		switch(flag){
		case 1://正在抢红包
			if(!imgelist.isOpen()){
				imgelist.initialize(business_id,goodid,userid,robResultHandler,voiceFlag);
				imgelist.setOpen(true);
			}
			break;
		case 4://开始抢
			imgelist.setOpen(true);
			imgelist.initialize(business_id,goodid,userid,robResultHandler,voiceFlag);
			break;
		case 0://抢红包时间已结束
			// The tick goes on after finish() until onDestroy, so redirectFlg keeps this redirect
			// to one.
			if(redirectFlg==0){
				imgelist.setOpen(false);
				imgelist.detelethread();
				Intent intent=new Intent();
				Bundle bundle=new Bundle();
				// RobFinish receives the good under the key goods_id, together with the grab start
				// and length.
				bundle.putInt("business_id", business_id);
				bundle.putInt("goods_id", goodid);
				bundle.putLong("robTime", robTime);
				bundle.putInt("continueTime", continueTime);
				intent.putExtras(bundle);
				intent.setClass(this, RobFinish.class);
				startActivity(intent);
				finish();
				redirectFlg=1;
			}

			break;
		default:
			break;
		}
	}

	/**
	 * thread and handlerHit are set together in setData, so a non-null thread means the handler
	 * exists.
	 */
	public void deteletHithread(){
		if(thread!=null)
			handlerHit.removeCallbacks(thread);
	}
	
	@Override
	protected void onDestroy() {
		deteletHithread();
		// Called even when no countdown started, so imgelist must be set, which initUI does.
		imgelist.detelethread();
		super.onDestroy();
	}
	protected void playMusic(){
		
	}
	protected void deleteMusic(){
		
	}
	protected void pause(){
		
	}
	/**
	 * The String parameter and the result are unused; the work passes through the obj field.
	 */
	class PageTask extends AsyncTask<String, Integer, String> {

		private CustomProgressDialog pdialog;
		private Context context;

		public PageTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			obj=getData();
			return null;
		}

		@Override
		protected void onPreExecute() {
			pdialog = new CustomProgressDialog(context, "正在拼命获取数据...",R.anim.frame);
			pdialog.show();
			super.onPreExecute();
		}

		@SuppressLint("SimpleDateFormat") 
		@Override
		protected void onPostExecute(String result) {
			// setData runs before the dialog closes, so the views are filled while the progress
			// dialog still shows.
			setData();
			pdialog.removeCache();
			pdialog.dismiss();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从登录页返回后重新读取用户
		userid=getSharedPreferences("USERINFO", MODE_PRIVATE).getInt("USERID", -1);
	}

	/**
	 * The one-second tick isn't paused here and keeps running while the screen is hidden, until
	 * onDestroy removes it.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

}
