/*
 * Stand-in for one bus route of the Tencent map SDK (com.tencent.tencentmap.mapsdk.route), which
 * no registry serves: where it starts and ends and how long it is (metres).
 */
package com.tencent.tencentmap.mapsdk.route;

import com.tencent.tencentmap.mapsdk.map.GeoPoint;

public class QBusRouteInfo {
	public GeoPoint startPoint;
	public GeoPoint endPoint;
	public int distance;
}
