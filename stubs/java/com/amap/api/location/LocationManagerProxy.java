// Stand-in for AMap's old LocationManagerProxy: fixes come from Android's LocationManager (GPS and network
// providers), the city from the fix's "city" extra or else Geocoder, and reach the listener as AMapLocation on the main thread.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.core.AMapLocException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {
	/** 没有定位权限时的错误码 */
	private static final int ERROR_PERMISSION = 12;
	private final Context context;
	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();
	private boolean gps = true;

	private LocationManagerProxy(Context context) {
		this.context = context.getApplicationContext();
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/** 对之后的 requestLocationData 生效 */
	public void setGpsEnable(boolean enable) {
		gps = enable;
	}

	/**
	 * 向网络（及 GPS）定位源登记；有最近一次位置时先送出它。provider 只有 "lbs" 一种，不区分；minTime 小于 0 按 0。
	 */
	public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		removeUpdates(listener);
		LocationListener l = location -> deliver(listener, location);
		listeners.put(listener, l);
		Location last = null;
		try {
			// The provider argument is ignored. The network provider is registered, and GPS too
			// while setGpsEnable is on, whatever provider string is passed.
			for (String p : manager.getAllProviders()) {
				if (!LocationManager.NETWORK_PROVIDER.equals(p) && !(gps && LocationManager.GPS_PROVIDER.equals(p))) continue;
				// A negative minTime is raised to 0, so updates keep coming. In AMap's SDK a
				// minTime of -1 asks for a single fix only.
				manager.requestLocationUpdates(p, Math.max(0, minTime), minDistance, l, Looper.getMainLooper());
				Location known = manager.getLastKnownLocation(p);
				if (known != null && (last == null || known.getTime() > last.getTime())) last = known;
			}
		} catch (SecurityException e) {
			listeners.remove(listener);
			final AMapLocation error = new AMapLocation(provider);
			error.exception = new AMapLocException(ERROR_PERMISSION);
			handler.post(() -> listener.onLocationChanged(error));
			return;
		}
		if (last != null) {
			final Location known = last;
			handler.post(() -> deliver(listener, known));
		}
	}

	private void deliver(AMapLocationListener listener, Location location) {
		if (!listeners.containsKey(listener)) return;
		AMapLocation result = new AMapLocation(location);
		if (location.getExtras() != null && location.getExtras().getString("city") != null) {
			result.city = location.getExtras().getString("city");   // 定位源已给出城市
		} else if (Geocoder.isPresent()) {
			try {
				List<Address> list = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (list != null && !list.isEmpty() && list.get(0).getLocality() != null) result.city = list.get(0).getLocality();
			} catch (Exception e) {
				// 无法反查城市时城市名留空
			}
		}
		listener.onLocationChanged(result);
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener l = listeners.remove(listener);
		if (l != null) manager.removeUpdates(l);
	}

	public void destroy() {
		for (LocationListener l : listeners.values()) manager.removeUpdates(l);
		listeners.clear();
	}
}
