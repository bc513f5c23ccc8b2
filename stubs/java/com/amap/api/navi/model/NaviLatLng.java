// Stand-in for AMap navi's NaviLatLng: a route point given to AMapNavi.calculateDriveRoute.
package com.amap.api.navi.model;

public class NaviLatLng {
	private final double latitude, longitude;

	public NaviLatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
