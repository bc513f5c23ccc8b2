// Stand-in for AMap search's DriveRouteResult: one computed DrivePath between the query's two points.
package com.amap.api.services.route;

public class DriveRouteResult extends RouteResult<DrivePath> {
	DriveRouteResult(RouteSearch.FromAndTo fromAndTo) {
		super(fromAndTo, new DrivePath(fromAndTo));
	}
}
