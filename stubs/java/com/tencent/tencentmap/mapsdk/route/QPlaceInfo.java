/*
 * Stand-in for the Tencent map SDK place (com.tencent.tencentmap.mapsdk.route.QPlaceInfo), which
 * no registry serves: a route end given by its point.
 */
package com.tencent.tencentmap.mapsdk.route;

import com.tencent.tencentmap.mapsdk.map.GeoPoint;

public class QPlaceInfo {
	public GeoPoint point;
}
