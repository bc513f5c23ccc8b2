/*
 * A latitude and longitude pair fixed at construction; with no setters, a Point never changes
 * after it is built.
 */
package com.misatro.mitun.entity;

import java.io.Serializable;

/** 经纬度 */
public class Point implements Serializable {
	private double latitude;
	private double longitude;

	public Point(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() { return latitude; }
	public double getLongitude() { return longitude; }
}
