// Stand-in for AMap navi's AMapNavi: a singleton that "calculates" a drive route (success when both start
// and end are given) and starts navigation, reporting to its listeners on the main thread.
package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.NaviLatLng;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMapNavi {
	public static final int DrivingDefault = 0;
	public static final int GPSNaviMode = 1;
	public static final int EmulatorNaviMode = 2;
	/** 缺起点或终点时的算路错误码 */
	private static final int ERROR_NO_POINTS = 1;
	private static AMapNavi instance;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<AMapNaviListener> listeners = new CopyOnWriteArrayList<AMapNaviListener>();
	private boolean calculated;

	private AMapNavi() {
	}

	public static synchronized AMapNavi getInstance(Context context) {
		if (instance == null) instance = new AMapNavi();
		return instance;
	}

	public void setAMapNaviListener(AMapNaviListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public void removeAMapNaviListener(AMapNaviListener listener) {
		listeners.remove(listener);
	}

	public void calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints, int strategy) {
		calculated = from != null && !from.isEmpty() && to != null && !to.isEmpty();
		final boolean ok = calculated;
		handler.post(() -> {
			for (AMapNaviListener l : listeners) {
				if (ok) l.onCalculateRouteSuccess();
				else l.onCalculateRouteFailure(ERROR_NO_POINTS);
			}
		});
	}

	/** 以 GPSNaviMode 或 EmulatorNaviMode 开始导航；尚未算出路线时返回 false */
	public boolean startNavi(int naviType) {
		if (!calculated) return false;
		handler.post(() -> {
			for (AMapNaviListener l : listeners) l.onStartNavi(naviType);
		});
		return true;
	}

	public void destroy() {
		listeners.clear();
		calculated = false;
		synchronized (AMapNavi.class) {
			if (instance == this) instance = null;
		}
	}
}
