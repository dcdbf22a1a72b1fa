/*
 * Stand-in for the Tencent route search (com.tencent.tencentmap.mapsdk.route.RouteSearch), which
 * no registry serves. No route service: the answer goes straight from the start point to the end
 * point, its length the great-circle distance; the bus plan holds that one route.
 */
package com.tencent.tencentmap.mapsdk.route;

import android.content.Context;

import com.tencent.tencentmap.mapsdk.map.GeoPoint;

public class RouteSearch {

	public RouteSearch(Context context) {
	}

	/**
	 * The city is never read, nor are fromCity and toCity in the drive search below, and the bus
	 * plan always holds exactly one route. The SDK instead searches within the given cities and
	 * can return several bus routes.
	 */
	public QRouteSearchResult searchBusRoute(String city, QPlaceInfo from, QPlaceInfo to) {
		QBusRouteInfo route = new QBusRouteInfo();
		route.startPoint = from.point;
		route.endPoint = to.point;
		route.distance = distance(from.point, to.point);
		QRouteSearchResult result = new QRouteSearchResult();
		result.busRoutePlanInfo = new QBusRoutePlanInfo();
		result.busRoutePlanInfo.routeList.add(route);
		return result;
	}

	public QRouteSearchResult searchDriveRoute(String fromCity, QPlaceInfo from, String toCity, QPlaceInfo to) {
		QDriveRouteInfo route = new QDriveRouteInfo();
		route.startPoint = from.point;
		route.endPoint = to.point;
		route.distance = distance(from.point, to.point);
		QRouteSearchResult result = new QRouteSearchResult();
		result.driveRouteInfo = route;
		return result;
	}

	/** 两点间的球面距离，米 */
	private static int distance(GeoPoint a, GeoPoint b) {
		double la1 = Math.toRadians(a.getLatitudeE6() / 1E6);
		double la2 = Math.toRadians(b.getLatitudeE6() / 1E6);
		double dLa = la2 - la1;
		double dLo = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1E6);
		double h = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
		return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
	}
}
