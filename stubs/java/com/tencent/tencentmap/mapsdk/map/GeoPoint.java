/*
 * Stand-in for the Tencent map SDK point (com.tencent.tencentmap.mapsdk.map.GeoPoint), which no
 * registry serves: a latitude/longitude in millionths of a degree.
 */
package com.tencent.tencentmap.mapsdk.map;

public class GeoPoint {

	private int latitudeE6;
	private int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
