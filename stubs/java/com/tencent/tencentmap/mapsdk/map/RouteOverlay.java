/*
 * Stand-in for the Tencent map SDK route overlay (com.tencent.tencentmap.mapsdk.map.RouteOverlay),
 * which no registry serves. It holds the bus or drive route given to it (start, end, distance)
 * for the MapView it is added to; showInfoWindow turns on the distance label.
 */
package com.tencent.tencentmap.mapsdk.map;

import com.tencent.tencentmap.mapsdk.route.QBusRouteInfo;
import com.tencent.tencentmap.mapsdk.route.QDriveRouteInfo;

public class RouteOverlay {

	GeoPoint start;
	GeoPoint end;
	/** 全程距离，米 */
	int distance;
	boolean infoWindow;
	MapView mapView;

	public void setBusRouteInfo(QBusRouteInfo route) {
		setRoute(route.startPoint, route.endPoint, route.distance);
	}

	public void setDriveRouteInfo(QDriveRouteInfo route) {
		setRoute(route.startPoint, route.endPoint, route.distance);
	}

	/** 显示路线的信息窗（此处只有一段，显示全程距离） */
	public void showInfoWindow(int index) {
		infoWindow = true;
		refresh();
	}

	private void setRoute(GeoPoint start, GeoPoint end, int distance) {
		this.start = start;
		this.end = end;
		this.distance = distance;
		refresh();
	}

	private void refresh() {
		if (mapView != null) {
			mapView.invalidate();
		}
	}
}
