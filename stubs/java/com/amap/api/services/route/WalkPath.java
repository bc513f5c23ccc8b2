// Stand-in for AMap search's WalkPath: the computed route at 5 km/h.
package com.amap.api.services.route;

public class WalkPath extends Path {
	WalkPath(RouteSearch.FromAndTo fromAndTo) {
		super(fromAndTo, 5 / 3.6);
	}
}
