// Stand-in for AMap search's RouteSearch: routes are computed locally (see Path) and reported on the main
// thread with rCode 0. Query options other than the two points are accepted and not used.
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class RouteSearch {

	public interface OnRouteSearchListener {
		void onBusRouteSearched(BusRouteResult result, int rCode);

		void onDriveRouteSearched(DriveRouteResult result, int rCode);

		void onWalkRouteSearched(WalkRouteResult result, int rCode);
	}

	public static class FromAndTo {
		final LatLonPoint from, to;

		public FromAndTo(LatLonPoint from, LatLonPoint to) {
			this.from = from;
			this.to = to;
		}
	}

	public static class DriveRouteQuery {
		final FromAndTo fromAndTo;

		public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
				List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
			this.fromAndTo = fromAndTo;
		}
	}

	public static class BusRouteQuery {
		final FromAndTo fromAndTo;

		public BusRouteQuery(FromAndTo fromAndTo, int mode, String city, int nightFlag) {
			this.fromAndTo = fromAndTo;
		}
	}

	public static class WalkRouteQuery {
		final FromAndTo fromAndTo;

		public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
			this.fromAndTo = fromAndTo;
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnRouteSearchListener listener;

	/**
	 * The context is ignored here, while the AMap SDK's RouteSearch keeps it for its online route
	 * requests.
	 */
	public RouteSearch(Context context) {
	}

	public void setRouteSearchListener(OnRouteSearchListener listener) {
		this.listener = listener;
	}

	public void calculateDriveRouteAsyn(DriveRouteQuery query) {
		handler.post(() -> {
			if (listener != null) listener.onDriveRouteSearched(new DriveRouteResult(query.fromAndTo), 0);
		});
	}

	public void calculateBusRouteAsyn(BusRouteQuery query) {
		handler.post(() -> {
			if (listener != null) listener.onBusRouteSearched(new BusRouteResult(query.fromAndTo), 0);
		});
	}

	public void calculateWalkRouteAsyn(WalkRouteQuery query) {
		handler.post(() -> {
			if (listener != null) listener.onWalkRouteSearched(new WalkRouteResult(query.fromAndTo), 0);
		});
	}
}
