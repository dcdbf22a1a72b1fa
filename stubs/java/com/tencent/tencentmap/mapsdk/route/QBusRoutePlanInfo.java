/*
 * Stand-in for the bus plan of the Tencent map SDK (com.tencent.tencentmap.mapsdk.route), which no
 * registry serves: the list of bus routes found.
 */
package com.tencent.tencentmap.mapsdk.route;

import java.util.ArrayList;
import java.util.List;

public class QBusRoutePlanInfo {
	public List<QBusRouteInfo> routeList = new ArrayList<QBusRouteInfo>();
}
