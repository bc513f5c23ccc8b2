// Stand-in for AMap search's BusPath: the computed route at 20 km/h.
package com.amap.api.services.route;

public class BusPath extends Path {
	BusPath(RouteSearch.FromAndTo fromAndTo) {
		super(fromAndTo, 20 / 3.6);
	}
}
