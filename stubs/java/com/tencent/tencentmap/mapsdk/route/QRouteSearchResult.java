/*
 * Stand-in for the Tencent map SDK route answer (com.tencent.tencentmap.mapsdk.route.
 * QRouteSearchResult), which no registry serves: the bus plan or the drive route asked for.
 */
package com.tencent.tencentmap.mapsdk.route;

public class QRouteSearchResult {
	public QBusRoutePlanInfo busRoutePlanInfo;
	public QDriveRouteInfo driveRouteInfo;
}
