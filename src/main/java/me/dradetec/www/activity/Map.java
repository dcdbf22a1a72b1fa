/*
 * Shows a route on a map from the user's saved location to a destination passed in the launching
 * intent. onCreate reads both coordinate pairs, and initUI turns them into start and end places
 * that every later search reuses. A bus route is drawn first. The bus and car buttons then swap
 * between the two route overlays, each search clearing both overlays before drawing its own, with
 * both searches using one fixed city name.
 */
package me.dradetec.www.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.tencentmap.mapsdk.map.GeoPoint;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.RouteOverlay;
import com.tencent.tencentmap.mapsdk.route.QPlaceInfo;
import com.tencent.tencentmap.mapsdk.route.QRouteSearchResult;
import com.tencent.tencentmap.mapsdk.route.RouteSearch;

import me.dradetec.R;

/**
 * 导航界面
 *
 */
public class Map extends Activity implements View.OnClickListener{
	
	private MapView mapview;
	private LinearLayout ll_map_bus,ll_map_car;
	
	/**
	 * Built once in initUI and shared by every search call.
	 */
	RouteSearch routeSearch;
	QPlaceInfo placeStart;
	QPlaceInfo placeEnd;
	/**
	 * Each search removes both overlays before adding its own, so at most one route is shown at a
	 * time.
	 */
	RouteOverlay driveRouteOverlay;
	RouteOverlay busRouteOverlay;
	
	/**
	 * lat/log hold the destination from the extras, and nowlat/nowlog hold the user's saved
	 * position, all in degrees.
	 */
	double lat = 0;
	double log = 0;
	
	double nowlat = 0;
	double nowlog = 0;

	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//开启窗口
		super.onCreate(savedInstanceState);
		//设置显示布局
		this.setContentView(R.layout.activity_map);
		
		// The caller must start this activity with extras; a missing "lat" or "log" key reads as
		// 0.0.
		Bundle bd_map = getIntent().getExtras();
		
        if (android.os.Build.VERSION.SDK_INT > 10) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
    	}
        
        //目标地位置
        this.lat = bd_map.getDouble("lat");
        this.log = bd_map.getDouble("log");
		
		//获取用户当前位置
		SharedPreferences spf = this.getSharedPreferences("LOCATION", MODE_PRIVATE);
		// LOCATION stores coordinates as strings, so they are parsed here. The literal defaults
		// apply only when a key is absent, and a non-numeric stored value throws
		// NumberFormatException out of onCreate.
		nowlat = Double.parseDouble(spf.getString("LATITUDE", "30.752226"));
		nowlog = Double.parseDouble(spf.getString("LONGITUDE", "120.65841"));
		//初始化界面
		this.initUI();
	}
	
	/**
	 * 初始化标题和地图
	 */
	public void initUI(){
		//标题
		TextView title_content = (TextView)this.findViewById(R.id.title_content);
		title_content.setText("导航");
		
		ll_map_bus = (LinearLayout)this.findViewById(R.id.ll_map_bus);
		ll_map_bus.setOnClickListener(this);
		ll_map_car = (LinearLayout)this.findViewById(R.id.ll_map_car);
		ll_map_car.setOnClickListener(this);
		mapview = (MapView)this.findViewById(R.id.mapview);
		routeSearch = new RouteSearch(this);
		
		placeStart = new QPlaceInfo();
		placeEnd = new QPlaceInfo();
		
		// GeoPoint takes integer microdegrees: the degrees are multiplied by 1E6 and the cast
		// truncates, so 120.5 becomes 120500000.
		placeStart.point = new GeoPoint((int)(nowlat*1E6), (int)(nowlog*1E6));
		placeEnd = new QPlaceInfo();
		placeEnd.point = new GeoPoint((int)(lat*1E6), (int)(log*1E6));
		
		// The bus route is the default view when the screen opens.
		searchBUS(placeStart, placeEnd);
	}

	/**
	 * 乘坐公交的导航
	 * @param startPoint
	 * @param endPoint
	 */
	public void searchBUS(QPlaceInfo startPoint,QPlaceInfo endPoint){
		// Removing both overlays first keeps repeated taps from stacking routes on the map.
		if(driveRouteOverlay != null){
		      //remove the drive route overlay
		      mapview.removeOverlay(driveRouteOverlay);
		}
		if(busRouteOverlay != null){
		      mapview.removeOverlay(busRouteOverlay);
		}
		try{
		      // Only the first plan in routeList is drawn. If the search, the lookup or the
		      // drawing throws, the stack trace is printed and the earlier overlays stay removed.
		      QRouteSearchResult busRouteResult = routeSearch.searchBusRoute("嘉兴",startPoint,endPoint);
		      busRouteOverlay = new RouteOverlay();
		      //add the route overlay
		      mapview.addOverlay(busRouteOverlay);
		      busRouteOverlay.setBusRouteInfo(busRouteResult.busRoutePlanInfo.routeList.get(0));
		      busRouteOverlay.showInfoWindow(0);
		}catch(Exception e){
		    	e.printStackTrace();
		}
	}
	
	/**
	 * 自驾的导航
	 * @param startPoint
	 * @param endPoint
	 */
	public void searchCAR(QPlaceInfo startPoint,QPlaceInfo endPoint){
	      if(busRouteOverlay != null){

	      //removeOverlay
	      mapview.removeOverlay(busRouteOverlay);

	      }
	      if(driveRouteOverlay != null){
	      mapview.removeOverlay(driveRouteOverlay);
	      }

	      try{

	      // Start and end use the same city name. Any failure is swallowed without a message,
	      // leaving the map with no route drawn.
	      QRouteSearchResult driveSearchResult = routeSearch.searchDriveRoute("嘉兴", startPoint, "嘉兴", endPoint);

	      driveRouteOverlay = new RouteOverlay();
	      //add overlay
	      mapview.addOverlay(driveRouteOverlay);
	      driveRouteOverlay.setDriveRouteInfo(driveSearchResult.driveRouteInfo);
	      driveRouteOverlay.showInfoWindow(0);

	      }catch(Exception e){}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		//乘坐公交
		case R.id.ll_map_bus:
			searchBUS(placeStart, placeEnd);
			break;
			
		//自行驾驶
		case R.id.ll_map_car:
			searchCAR(placeStart, placeEnd);
			break;
		default:
			break;
		}		
	}
}
