// Stand-in for AMap search's WalkRouteResult: one computed WalkPath between the query's two points.
package com.amap.api.services.route;

public class WalkRouteResult extends RouteResult<WalkPath> {
	WalkRouteResult(RouteSearch.FromAndTo fromAndTo) {
		super(fromAndTo, new WalkPath(fromAndTo));
	}
}
