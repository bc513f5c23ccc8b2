/*
 * Converts coordinates between the GCJ-02 and BD-09 systems with a fixed closed-form formula.
 * bd_decrypt approximately reverses the offset and small rotation that bd_encrypt applies. The
 * Store overload applies it in place to a store's string coordinates.
 */
package com.misatro.mitun.util;

import com.misatro.mitun.entity.Point;
import com.misatro.mitun.entity.Store;

/**
 * 坐标转换：GCJ-02(高德) 与 BD-09(百度)
 */
public class LocationUtil {
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	/** GCJ-02 -> BD-09 */
	public static Point bd_encrypt(double lat, double lng) {
		double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
		double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
		// Point takes latitude first, then longitude, matching how the Store overload reads it
		// back.
		return new Point(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
	}

	/** BD-09 -> GCJ-02 */
	public static Point bd_decrypt(double lat, double lng) {
		double x = lng - 0.0065, y = lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		return new Point(z * Math.sin(theta), z * Math.cos(theta));
	}

	/** 把商家的百度坐标(ypoint纬度, xpoint经度)就地转换为高德坐标；无坐标("", "0")时不变 */
	public static void bd_decrypt(Store store) {
		double lat, lng;
		try {
			lat = Double.parseDouble(store.getYpoint());
			lng = Double.parseDouble(store.getXpoint());
		} catch (NullPointerException | NumberFormatException e) {
			return;
		}
		// A zero in either coordinate counts as missing, so such a store is left unchanged. Null
		// or unparsable strings have already returned early above.
		if (lat != 0 && lng != 0) {
			Point p = bd_decrypt(lat, lng);
			store.setYpoint(String.valueOf(p.getLatitude()));
			store.setXpoint(String.valueOf(p.getLongitude()));
		}
	}
}
