/*
 * Runs the home screen: a list of businesses under a header that holds an ad carousel, category
 * icons, two sort tabs, a deal-count row and a clock animation. initUI wires the views and starts
 * PageTask, which loads ads and the first page in the background; its onPostExecute builds the
 * carousel and creates the list adapter. Every later reload goes through PageTaskRefresh, which
 * needs that adapter to exist already. All requests share index (paging offset), businessFlag
 * (which list endpoint) and the province, city and district read from the "LOCATION" preferences.
 * The carousel advances every 8000 ms by reposting one Runnable on the UI-thread handler.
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
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.ant.liao.GifView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import me.dradetec.Globel;
import me.dradetec.R;
import me.dradetec.www.activity.BusinessCategory;
import me.dradetec.www.activity.DayRobList;
import me.dradetec.www.activity.Goods;
import me.dradetec.www.activity.ProvinceCitySelect;
import me.dradetec.www.activity.SearchBusiness;
import me.dradetec.www.activity.TradeList;
import me.dradetec.www.adapter.ListViewAdapter;
import me.dradetec.www.application.CswhApplication;
import me.dradetec.www.model.Ad;
import me.dradetec.www.model.Business;
import me.dradetec.www.model.BusinessGood;
import me.dradetec.www.tool.CacheOrHttp;
import me.dradetec.www.tool.MyOptions;
import me.dradetec.www.view.AdvViewPager;
import me.dradetec.www.view.CustomProgressDialog;
import me.dradetec.www.view.OnRefreshListener;
import me.dradetec.www.view.RefreshListView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for the title bar and header views, and as the list's refresh
 * listener; that listener is registered only in PageTask.onPostExecute.
 */
public class FragmentPage1 extends Fragment implements OnRefreshListener,View.OnClickListener,Handler.Callback{
	
	
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Display options for the carousel images that imageLoader loads.
	 */
	DisplayImageOptions options=MyOptions.getListOptions();
	
	private ListViewAdapter adapter;
	private List<BusinessGood> businessGoodList;
	/**
	 * Backing list shared with ListViewAdapter; it is only changed in place with clear and addAll,
	 * so the adapter keeps the same reference across reloads.
	 */
	private List<Business> list =new ArrayList<Business>();
	
	private RefreshListView rListView;
	
	/**
	 * Rebuilt only when initAd gets a success response; on failure it keeps its previous contents.
	 */
	private List<Ad> adList;
	private LinearLayout rlAdv;
	private AdvViewPager vpAdv = null;
	@SuppressLint("HandlerLeak")
	private Handler handler ;
	/**
	 * A Runnable rather than a thread; one instance is reposted so that handler.removeCallbacks
	 * can cancel it.
	 */
	private MyThread thread;
	/**
	 * Carousel page views, rebuilt by setData and read by AdvAdapter and MyThread.
	 */
	private List<View> advs = null;
	/**
	 * Position of the shown ad, updated both by user swipes and by MyThread.
	 */
	private int currentPage = 0;
	private ImageView iv_food,iv_house,iv_car,iv_appliance,iv_decorate,iv_locale;
	private LinearLayout ll_zuikuo,ll_zuixin,ll_day_rob,ll_trade,ll_gifview;
	private LinearLayout ll_daynum;
	private TextView tv_daynum;
	/**
	 * Offset sent in the list URL: reset to 0 on each full reload and raised by 10 on load-more,
	 * matching the page size of 10 in the URL.
	 */
	private int index =0;
	private boolean shareFromQQLogin = false;
	int refreshFlag=0;
	int daynum=0;
	/**
	 * Written by initAd on a background thread and applied to the pager in setData on the UI
	 * thread.
	 */
	int advVisibility=View.VISIBLE;
	/**
	 * getData requests businessgood/zuikuo for 0 and business/list for any other value.
	 */
	int businessFlag=0;//0:最火，1:最新
	LinearLayout title_left_btn,ll_left_btn;
	
	LinearLayout ll_search,ll_right_btn;
	
	View view;
	
	@SuppressLint("NewApi")
	@TargetApi(9)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT > 10) {
		    // On API 11 and later, disk and network access on the main thread is only logged, but
		    // the VM policy kills the process when a leaked SQLite object is detected.
		    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());
		    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());
		}
		view  = inflater.inflate(R.layout.fragment_one, null);
		
		
		initUI();
		
		
		return view;
	}
	
	public void initUI(){
		
		// Created on the main thread, so MyThread's page changes run on the UI thread.
		handler = new Handler();
		thread = new MyThread();
		
		ll_search = (LinearLayout)view.findViewById(R.id.ll_search);
		ll_search.setOnClickListener(this);
		
		ll_left_btn= (LinearLayout) view.findViewById(R.id.ll_left_btn);
		ll_left_btn.setOnClickListener(this);
		ll_right_btn= (LinearLayout) view.findViewById(R.id.ll_right_btn);
		ll_right_btn.setOnClickListener(this);
		
		tv_location = (TextView) view.findViewById(R.id.tv_location);
		String DISTRICT="";
		SharedPreferences p=this.getActivity().getSharedPreferences("LOCATION", Context.MODE_PRIVATE);
		// Prefers DISTRICTS, the key onActivityResult writes after a picker result, then DISTRICT,
		// then an empty label.
		DISTRICT=p.getString("DISTRICTS", p.getString("DISTRICT", ""));
		tv_location.setText(DISTRICT);
		
		rListView = (RefreshListView) view.findViewById(R.id.list_circle_common);
		
		rListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				
				// The business id comes from a text view inside the row; if the row has none, the
				// click does nothing. Text that is not an integer throws NumberFormatException.
				TextView businessid=(TextView)itemView.findViewById(R.id.tv_busniessid);
				if(businessid!=null){
					Intent intent=new Intent(view.getContext(),Goods.class);
					Bundle bundle=new Bundle();
					bundle.putInt("business_id", Integer.parseInt(businessid.getText().toString().trim()));
					intent.putExtras(bundle);
					startActivityForResult(intent,12);
				}
				
			}
		});
		
		
		// The header is inflated separately and added to the list as a non-selectable header view.
		rlAdv = (LinearLayout)LayoutInflater.from(view.getContext()).inflate(R.layout.activty_index_advertisement, null);
		vpAdv = (AdvViewPager) rlAdv.findViewById(R.id.vpAdv_index);
		
		iv_food = (ImageView) rlAdv.findViewById(R.id.iv_food);
		iv_food.setOnClickListener(this);
		iv_house = (ImageView) rlAdv.findViewById(R.id.iv_house);
		iv_house.setOnClickListener(this);
		iv_car = (ImageView) rlAdv.findViewById(R.id.iv_car);
		iv_car.setOnClickListener(this);
		iv_appliance = (ImageView) rlAdv.findViewById(R.id.iv_appliance);
		iv_appliance.setOnClickListener(this);
		iv_decorate = (ImageView) rlAdv.findViewById(R.id.iv_decorate);
		iv_decorate.setOnClickListener(this);
		iv_locale = (ImageView) rlAdv.findViewById(R.id.iv_locale);
		iv_locale.setOnClickListener(this);
		
		tv_daynum = (TextView) rlAdv.findViewById(R.id.tv_daynum);
		ll_daynum = (LinearLayout) rlAdv.findViewById(R.id.ll_daynum);
		
		ll_zuikuo = (LinearLayout) rlAdv.findViewById(R.id.ll_zuikuo);
		ll_zuikuo.setOnClickListener(this);
		ll_zuixin = (LinearLayout) rlAdv.findViewById(R.id.ll_zuixin);
		ll_zuixin.setOnClickListener(this);
		
		ll_day_rob= (LinearLayout) rlAdv.findViewById(R.id.ll_day_rob);
		ll_day_rob.setOnClickListener(this);
		ll_trade = (LinearLayout) rlAdv.findViewById(R.id.ll_trade);
		ll_trade.setOnClickListener(this);
		ll_gifview = (LinearLayout) rlAdv.findViewById(R.id.ll_gifview);
		
		
		// Added here, before PageTask's onPostExecute calls setAdapter, because older Android
		// versions reject a header added after the adapter is set.
		rListView.addHeaderView(rlAdv,null,false);
		
		// The string argument is ignored by PageTask.
		new PageTask(view.getContext()).execute("");
		
		
	}
	
	
	
	/**
	 * Called on a background thread. The type value is passed straight to CacheOrHttp (0 from the
	 * first load, 1 from refreshes). The method returns nothing; it leaves its result in adList
	 * and advVisibility.
	 */
	public void initAd(int type){
		try{
			
			
			String CITYS="";
			
			String PROVINCES="";
			String DISTRICTS="";
			SharedPreferences p2=this.getActivity().getSharedPreferences("LOCATION", Context.MODE_PRIVATE);
			
			
			
			// Each value prefers the plural key written by onActivityResult, then the singular
			// key, then an empty string.
			CITYS=p2.getString("CITYS", p2.getString("CITY", ""));
			
			PROVINCES=p2.getString("PROVINCES", p2.getString("PROVINCE", ""));
			DISTRICTS=p2.getString("DISTRICTS", p2.getString("DISTRICT", ""));
			// url, normalurl, type
			

			JSONObject adjson=CacheOrHttp.getData("ad?province="+PROVINCES+"&city="+CITYS+"&district="+DISTRICTS, "ad?province="+PROVINCES+"&city="+CITYS+"&district="+DISTRICTS, type);
			
			// Only code 1 counts as success; a null response, any other code or any JSON error
			// hides the pager.
			if(adjson!=null && adjson.getInt("code")==1){
				
				adList = new ArrayList<Ad>();
				JSONArray jarray=adjson.getJSONArray("params");
				for(int j=0;j<jarray.length();j++){
					// Visibility is set inside the loop, so an empty params array leaves it
					// unchanged. adList is then empty, and setData gives the pager no pages.
					advVisibility=View.VISIBLE;
					Ad ad=new Ad();
					ad.setId(jarray.getJSONObject(j).getInt("id"));
					ad.setPhotourl(jarray.getJSONObject(j).getString("photourl"));
					ad.setTitle(jarray.getJSONObject(j).getString("title"));
					ad.setBusiness_id(jarray.getJSONObject(j).getInt("business_id"));
					adList.add(ad);
				}
				
				
			}
			else{
				advVisibility=View.GONE;
			}
		}
		catch(Exception e){
			advVisibility=View.GONE;
		}
		
	}
	
	/**
	 * Runs on the UI thread from both tasks' onPostExecute and rebuilds the clock animation and
	 * the carousel each time.
	 */
	public void setData(){
		
		GifView gifv=new GifView(view.getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT); 
		lp.setMargins(0, 0, 0, 0);
		gifv.setLayoutParams(lp);
		gifv.setGifImage(R.drawable.clock);
		
		 //设置显示的大小，拉伸或者压缩
		gifv.setShowDimension(52, 40);
		//设置加载方式：先加载后显示、边加载边显示、只显示第一帧再显示
		gifv.setGifImageType(GifView.GifImageType.COVER);
		
		// Clearing first keeps exactly one GifView in the container across repeated setData calls.
		ll_gifview.removeAllViews();
		ll_gifview.addView(gifv);
		vpAdv.setVisibility(advVisibility);
		
		// 显示轮播图片
		advs = new ArrayList<View>();
		
		if(adList!=null && adList.size()>0){
			for (int i = 0; i < adList.size(); i++) {
				ImageView iv = new ImageView(view.getContext());
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				// Copied into a final local so each page's click opens the business of its own ad.
				final int bID=adList.get(i).getBusiness_id();
				iv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(view.getContext(),Goods.class);
						Bundle bundle=new Bundle();
						bundle.putInt("business_id", bID);
						intent.putExtras(bundle);
						startActivityForResult(intent,12);
					}
				});
				
				imageLoader.displayImage(adList.get(i).getPhotourl(),iv,options);
				advs.add(iv);
			}
			
			vpAdv.setAdapter(new AdvAdapter());
			vpAdv.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					currentPage = position;
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});

			// Removing the pending run before posting keeps repeated reloads from stacking several
			// autoscroll loops; the first advance comes 8 seconds later.
			handler.removeCallbacks(thread);
			handler.postDelayed(thread, 8000);
			
		}
		else{
			// With no ads the pager still gets an adapter, but with zero pages.
			vpAdv.setAdapter(new AdvAdapter());
		}
	}
	
	/**
	 * Each page is a view from advs. instantiateItem returns that view itself, so isViewFromObject
	 * compares by identity.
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
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(advs.get(position));
			return advs.get(position);
		}
		
	}
	
	/**
	 * Moves to the next ad and wraps: with 3 ads, currentPage 2 becomes 3, which is greater than
	 * 2, so it resets to 0. It then reposts itself for another 8 seconds.
	 */
	private class MyThread implements Runnable {
		public void run() {
			currentPage++;
			if (currentPage > advs.size() - 1) {
				currentPage = 0;
			}
			vpAdv.setCurrentItem(currentPage);
			handler.postDelayed(thread, 8000);
		}
	}
	
	/**
	 * Builds the paged URL from businessFlag and index. For example, flag 0 with index 20 gives
	 * "businessgood/zuikuo/20/10". It sends coordinates and region as POST-style name/value pairs
	 * and parses each array entry into a Business. It never returns null: on an exception it
	 * returns the entries parsed before the failure, possibly none.
	 */
	public List<Business> getData(int type) {
		List<Business> result = new ArrayList<Business>();
		try{
			String url;
			String normalurl;
			if(businessFlag==0){
				url = "businessgood/zuikuo/" + index + "/10";
				normalurl="businessgood/zuikuo";
			}
			else{
				url = "business/list/" + index + "/10";
				normalurl="business/list";
			}
		
			String LATITUDE="",LONGITUDE="";
			SharedPreferences p2=this.getActivity().getSharedPreferences("LOCATION", Context.MODE_PRIVATE);
			
			
			// Saved coordinates win; otherwise the values held in CswhApplication are used,
			// converted to strings.
			LATITUDE=p2.getString("LATITUDE", CswhApplication.latitude+"");
			LONGITUDE=p2.getString("LONGITUDE",CswhApplication.longitude+"");
			
			List<NameValuePair> params = new ArrayList<NameValuePair>(); 
			params.add(new BasicNameValuePair("log", LONGITUDE));
			params.add(new BasicNameValuePair("lat",LATITUDE));
			params.add(new BasicNameValuePair("province",p2.getString("PROVINCES", p2.getString("PROVINCE", ""))));
			params.add(new BasicNameValuePair("city",p2.getString("CITYS", p2.getString("CITY", ""))));
			params.add(new BasicNameValuePair("district",p2.getString("DISTRICTS", p2.getString("DISTRICT", ""))));
			
			JSONObject Bjson=CacheOrHttp.getData(url, normalurl, type, params);
			
			if(Bjson!=null && Bjson.getInt("code")==1){
				JSONArray jarray=Bjson.getJSONArray("params");
				for(int j=0;j<jarray.length();j++){
					Business bg = new Business(jarray.getJSONObject(j));
					result.add(bg);
				}
			}
			return result;
		}
		catch(Exception e){
		}
		return result;
	}
	
	@Override
	public void onClick(View v) {
		// Each category icon opens BusinessCategory with the matching Globel.CATEGORYID and
		// CATEGORY entries. onActivityResult branches on resultCode, so the request codes here do
		// not change how results are handled.
		switch (v.getId()) {
			
			case R.id.iv_food:
				Intent i_food=new Intent(view.getContext(),BusinessCategory.class);
				Bundle bundle=new Bundle();
				bundle.putInt("categoryId", Globel.CATEGORYID[0]);
				bundle.putString("categoryName", Globel.CATEGORY[0]);
				i_food.putExtras(bundle);
				startActivityForResult(i_food,12);
			break;
			
			case R.id.iv_house:
				Intent i_house=new Intent(view.getContext(),BusinessCategory.class);
				Bundle bundle2=new Bundle();
				bundle2.putInt("categoryId", Globel.CATEGORYID[1]);
				bundle2.putString("categoryName", Globel.CATEGORY[1]);
				i_house.putExtras(bundle2);
				startActivityForResult(i_house,13);
			break;
			
			case R.id.iv_car:
				Intent i_car=new Intent(view.getContext(),BusinessCategory.class);
				Bundle bundle3=new Bundle();
				bundle3.putInt("categoryId", Globel.CATEGORYID[2]);
				bundle3.putString("categoryName", Globel.CATEGORY[2]);
				i_car.putExtras(bundle3);
				startActivityForResult(i_car,14);
			break;
			
			case R.id.iv_appliance:
				Intent i_appliance=new Intent(view.getContext(),BusinessCategory.class);
				Bundle bundle5=new Bundle();
				bundle5.putInt("categoryId", Globel.CATEGORYID[4]);
				bundle5.putString("categoryName", Globel.CATEGORY[4]);
				i_appliance.putExtras(bundle5);
				startActivityForResult(i_appliance,16);
			break;
			
			case R.id.iv_decorate:
				Intent i_decorate=new Intent(view.getContext(),BusinessCategory.class);
				Bundle bundle6=new Bundle();
				bundle6.putInt("categoryId", Globel.CATEGORYID[3]);
				bundle6.putString("categoryName", Globel.CATEGORY[3]);
				i_decorate.putExtras(bundle6);
				startActivityForResult(i_decorate,17);
			break;
			
			case R.id.iv_locale:
				Intent i_locale=new Intent(view.getContext(),BusinessCategory.class);
				Bundle bundle7=new Bundle();
				bundle7.putInt("categoryId", Globel.CATEGORYID[5]);
				bundle7.putString("categoryName", Globel.CATEGORY[5]);
				i_locale.putExtras(bundle7);
				startActivityForResult(i_locale,18);
			break;
			
			//日抢
			case R.id.ll_day_rob:
				Intent i_rob=new Intent(view.getContext(),DayRobList.class);
				startActivityForResult(i_rob,23);
				break;
				
			//特惠
			case R.id.ll_trade:
				Intent i_trade=new Intent(view.getContext(),TradeList.class);
				startActivityForResult(i_trade,24);
			break;
			
			//最火
			case R.id.ll_zuikuo:
				// Switching tabs restarts paging at 0 and reloads in mode 1, which also refetches
				// the ads.
				businessFlag=0;
				ll_zuikuo.setBackgroundResource(R.color.white);
				ll_zuixin.setBackgroundResource(R.color.globel_bg);
				index=0;
				new PageTaskRefresh(view.getContext()).execute(1);
			break;
			
			//最新
			case R.id.ll_zuixin:
				businessFlag=1;
				ll_zuikuo.setBackgroundResource(R.color.globel_bg);
				ll_zuixin.setBackgroundResource(R.color.white);
				index=0;
				new PageTaskRefresh(view.getContext()).execute(1);
			break;
			
			case R.id.ll_left_btn:
				Intent left_i=new Intent(view.getContext(),ProvinceCitySelect.class);
				startActivityForResult(left_i,11);
			break;
			
			case R.id.ll_search:
				Intent intent = new Intent(view.getContext(),SearchBusiness.class);
				startActivityForResult(intent,10);
				break;
			
			case R.id.ll_right_btn:
				// Not silent and no preset platform, so the share dialog lets the user choose.
				showShare(false, null, false);
				break;
			
		}
		
	}
	
	
	/**
	 * Assigned in initUI and updated when a location picker result arrives.
	 */
	TextView tv_location;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 10 is accepted without action. Code 11 carries the picked region: it is
		// shown, saved under the plural keys read by initAd, getData and getDayNum, and followed
		// by a full reload in mode 2. The province extra is read under the key "provice" as
		// written.
		if(10==resultCode){
			
		}
		else if(11==resultCode){
			Bundle bundle=data.getExtras();
			String district=bundle.getString("district");
			tv_location.setText(district);
			SharedPreferences p=this.getActivity().getSharedPreferences("LOCATION", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit= p.edit();
			edit.putString("CITYS", bundle.getString("city"));
			edit.putString("DISTRICTS", bundle.getString("district"));
			edit.putString("PROVINCES", bundle.getString("provice"));
			edit.commit();
			index=0;
			new PageTaskRefresh(view.getContext()).execute(2);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Returns the "num" field on success, and 0 on a failed response or any exception; a 0 hides
	 * the count row.
	 */
	public int getDayNum(){
		try{
			String CITYS="";
			String PROVINCES="";
			String DISTRICTS="";
			SharedPreferences p2=this.getActivity().getSharedPreferences("LOCATION", Context.MODE_PRIVATE);
			CITYS=p2.getString("CITYS", p2.getString("CITY", ""));
			PROVINCES=p2.getString("PROVINCES", p2.getString("PROVINCE", ""));
			DISTRICTS=p2.getString("DISTRICTS", p2.getString("DISTRICT", ""));
			JSONObject adjson=CacheOrHttp.getData("goodsrob/daynum?province="+PROVINCES+"&city="+CITYS+"&district="+DISTRICTS, "goodsrob/daynum?province="+PROVINCES+"&city="+CITYS+"&district="+DISTRICTS, 1);
			
			if(adjson!=null && adjson.getInt("code")==1){
				return adjson.getJSONObject("params").getInt("num");
			}
			else{
				return 0;
			}
			
		}
		catch(Exception e){
			return 0;
		}
		
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the first. Mode 4 only refreshes the deal count and
		// never touches the list adapter.
		new PageTaskRefresh(view.getContext()).execute(4);
	}
	
	
	/**
	 * The Integer passed to execute selects the work, and doInBackground returns it so
	 * onPostExecute can branch on it: 0 appends the next page, 4 fetches the deal count, and 1 or
	 * any other value (2 comes from a location change) reloads ads and the first page. In mode 4,
	 * rows stays null.
	 */
	class PageTaskRefresh extends AsyncTask<Integer, Integer, Integer> {
		
		private Context context;
		private List<Business> rows;
		public PageTaskRefresh(Context context){
			this.context = context;
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			if(params[0]==0){
				rows = getData(0);
				return 0;
			}
			else if(params[0]==1){
				initAd(1);
				rows = getData(1);
				
				return 1;
			}
			else if(params[0]==4){
				daynum=getDayNum();
				return 4;
			}
			else{
				initAd(1);
				rows = getData(1);
				
				return 2;
			}
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressLint({ "SimpleDateFormat", "ResourceAsColor", "InlinedApi" })
		@Override
		protected void onPostExecute(Integer result) {
			if (result==0) {
				// Mode 0 ends the load-more footer and appends the new page to the existing rows.
				rListView.hideFooterView();
				if (rows != null) {
					list.addAll(rows);
				}
				adapter.notifyDataSetChanged();
			} 
			else if (result==1) {
				setData();
				rListView.hideHeaderView();
				// getData never returns null, so a failed or empty response here empties the list.
				if (rows != null) {
					list.clear();
					list.addAll(rows);
				}
				adapter.notifyDataSetChanged();
			} 
			else if(result==4){
				// A count of 0, including the fallback after an error, hides the row.
				if(daynum==0){
					ll_daynum.setVisibility(View.GONE);
				}
				else{
					tv_daynum.setText(daynum+"");
					ll_daynum.setVisibility(View.VISIBLE);
				}
			}
			else{
				setData();
				rListView.hideHeaderView();
				if (rows != null) {
					list.clear();
					list.addAll(rows);
				}
				adapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public void onDownPullRefresh() {
		// The Handler is created on the calling thread, and the reload starts one second later.
		// hideHeaderView in the mode 1 onPostExecute then ends the pull indicator.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				index = 0;
				new PageTaskRefresh(view.getContext()).execute(1);
			}
		}, 1000);
	}

	@Override
	public void onLoadingMore() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// For example, index 0 becomes 10, so the next request asks for ".../10/10" and
				// mode 0 appends the rows.
				index += 10;
				new PageTaskRefresh(view.getContext()).execute(0);
			}
		}, 1000);
	}
	
	
	/**
	 * First load: shows a progress dialog while the ads and first page load, then creates the
	 * adapter and registers the refresh listener. Pull-to-refresh and load-more cannot fire before
	 * the adapter exists.
	 */
	class PageTask extends AsyncTask<String, Integer, String> {

		private CustomProgressDialog pdialog;
		private Context context;

		public PageTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			initAd(0);
			
			index=0;
			List<Business> lstBus= getData(0);
			// Unlike PageTaskRefresh, this keeps the list unchanged when the first page comes back
			// empty.
			if(lstBus!=null && lstBus.size()>0){
				list.clear();
				list.addAll(lstBus);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			pdialog = new CustomProgressDialog(context, "正在拼命加载...", R.anim.frame);
			pdialog.show();
			super.onPreExecute();
		}

		@SuppressLint({ "SimpleDateFormat", "ResourceAsColor", "InlinedApi" })
		@Override
		protected void onPostExecute(String result) {
			refreshFlag=1;
			setData();
			// The adapter wraps the shared list field, so later in-place changes only need
			// notifyDataSetChanged.
			adapter = new ListViewAdapter(context, list,1);
			rListView.setAdapter(adapter);
			rListView.setOnRefreshListener(FragmentPage1.this);
			pdialog.removeCache();
			pdialog.dismiss();
		}

	}
	
	/**
	 * Writes FLAG 0 and GOODSID -1 to the "SHOWFLAG" preferences before opening the share dialog.
	 * The fields set on oks are fixed values that do not depend on the list contents.
	 */
	private void showShare(boolean silent, String platform, boolean captureView) {
		
		SharedPreferences p=this.getActivity().getSharedPreferences("SHOWFLAG", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit= p.edit();
		edit.putInt("FLAG",0);
		edit.putInt("GOODSID",-1);
		edit.commit();
		
		
		final Context context=this.view.getContext();
		
		OnekeyShare oks = new OnekeyShare();
		
		oks.setTitle("您周边的商家正在发现金及免费体验券,即刻下载获取");
		oks.setTitleUrl("http://www.shop.example/Photo/download.html");
		
		String customText = "您周边的商家正在发现金及免费体验券,即刻下载获取";
		oks.setText(customText);
		
		oks.setImagePath("");
		
		oks.setImageUrl("http://www.shop.example/app/image/logo.png");
		oks.setUrl("http://www.shop.example/Photo/download.html");
		oks.setComment("comment");
		oks.setSite("抢红包");
		oks.setSiteUrl("http://www.shop.example/Photo/download.html"); 
        oks.setVenueName("venueName");
		oks.setVenueDescription("venueDescription");
		oks.setLatitude(23.056082f);
		oks.setLongitude(113.385710f);
		oks.setSilent(silent);
		oks.setShareFromQQAuthSupport(shareFromQQLogin);
		String theme = "classic";
		// theme is a fixed string, so this compares it with the lowercased SKYBLUE name and
		// otherwise uses CLASSIC.
		if (OnekeyShareTheme.SKYBLUE.toString().toLowerCase().equals(theme)) {
			oks.setTheme(OnekeyShareTheme.SKYBLUE);
		} else {
			oks.setTheme(OnekeyShareTheme.CLASSIC);
		}
		
		// When platform is null, no platform is preset.
		if (platform != null) {
			oks.setPlatform(platform);
		}
		
		oks.setDialogMode();
		oks.disableSSOWhenAuthorize();
		oks.show(context);
		
	}
	
}
