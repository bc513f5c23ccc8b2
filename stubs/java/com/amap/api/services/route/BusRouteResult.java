// Stand-in for AMap search's BusRouteResult: one computed BusPath between the query's two points.
package com.amap.api.services.route;

public class BusRouteResult extends RouteResult<BusPath> {
	BusRouteResult(RouteSearch.FromAndTo fromAndTo) {
		super(fromAndTo, new BusPath(fromAndTo));
	}
}
