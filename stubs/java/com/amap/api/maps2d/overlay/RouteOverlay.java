// Stand-in for the maps2d route overlay base: draws a route path as a polyline with start and end markers.
package com.amap.api.maps2d.overlay;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.Path;

/**
 * Adds the path's points as one polyline 12 wide, plus a green start marker and a red end marker;
 * removeFromMap does nothing before addToMap, and zoomToSpan fits the camera to those points with
 * 50 padding.
 */
public class RouteOverlay {
	private final AMap map;
	private final Path path;
	private final LatLonPoint start, end;
	private final int color;
	private Polyline line;
	private Marker startMarker, endMarker;

	RouteOverlay(AMap map, Path path, LatLonPoint start, LatLonPoint end, int color) {
		this.map = map;
		this.path = path;
		this.start = start;
		this.end = end;
		this.color = color;
	}

	private static LatLng latLng(LatLonPoint p) {
		return new LatLng(p.getLatitude(), p.getLongitude());
	}

	public void addToMap() {
		PolylineOptions options = new PolylineOptions().color(color).width(12);
		for (LatLonPoint p : path.getPolyline()) options.add(latLng(p));
		line = map.addPolyline(options);
		startMarker = map.addMarker(new MarkerOptions().position(latLng(start))
				.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
		endMarker = map.addMarker(new MarkerOptions().position(latLng(end))
				.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
	}

	public void removeFromMap() {
		if (line == null) return;
		line.remove();
		startMarker.remove();
		endMarker.remove();
		line = null;
	}

	/** 移动视野以容纳整条路线 */
	public void zoomToSpan() {
		LatLngBounds.Builder bounds = LatLngBounds.builder();
		for (LatLonPoint p : path.getPolyline()) bounds.include(latLng(p));
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
	}
}
