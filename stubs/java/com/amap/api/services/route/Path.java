// Stand-in for AMap search's route path base: with no routing server, an L-shaped line from start to end
// (first along the latitude, then the longitude), its haversine length and the time at the mode's speed.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.Arrays;
import java.util.List;

public class Path {
	private final List<LatLonPoint> polyline;
	private final long duration;

	Path(RouteSearch.FromAndTo fromAndTo, double metersPerSecond) {
		LatLonPoint from = fromAndTo.from, to = fromAndTo.to;
		LatLonPoint corner = new LatLonPoint(from.getLatitude(), to.getLongitude());
		polyline = Arrays.asList(from, corner, to);
		duration = (long) ((distance(from, corner) + distance(corner, to)) / metersPerSecond);
	}

	private static double distance(LatLonPoint a, LatLonPoint b) {
		double p1 = Math.toRadians(a.getLatitude()), p2 = Math.toRadians(b.getLatitude());
		double dp = Math.sin((p2 - p1) / 2), dl = Math.sin(Math.toRadians(b.getLongitude() - a.getLongitude()) / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(dp * dp + Math.cos(p1) * Math.cos(p2) * dl * dl));
	}

	/** 用时，秒 */
	public long getDuration() {
		return duration;
	}

	/** 路线各点，供路线图层绘制 */
	public List<LatLonPoint> getPolyline() {
		return polyline;
	}
}
