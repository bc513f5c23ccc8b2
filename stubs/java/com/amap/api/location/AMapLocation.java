// Stand-in for AMap's old AMapLocation: an android Location plus city name and error code.
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {
	String city = "";
	AMapLocException exception = new AMapLocException(0);

	public AMapLocation(String provider) {
		super(provider);
	}

	AMapLocation(Location location) {
		super(location);
	}

	public AMapLocException getAMapException() {
		return exception;
	}

	/** 城市名（Geocoder 得不到时为空串） */
	public String getCity() {
		return city;
	}

	/** 没有城市编码的来源，恒为空串 */
	public String getCityCode() {
		return "";
	}
}
