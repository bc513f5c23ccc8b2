// Stand-in for AMap search's DrivePath: the computed route at 30 km/h.
package com.amap.api.services.route;

public class DrivePath extends Path {
	DrivePath(RouteSearch.FromAndTo fromAndTo) {
		super(fromAndTo, 30 / 3.6);
	}
}
