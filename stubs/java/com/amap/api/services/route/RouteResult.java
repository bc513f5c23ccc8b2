// Stand-in for AMap search's route result base: start, target and the paths found.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.Collections;
import java.util.List;

public class RouteResult<P extends Path> {
	private final RouteSearch.FromAndTo fromAndTo;
	private final List<P> paths;

	RouteResult(RouteSearch.FromAndTo fromAndTo, P path) {
		this.fromAndTo = fromAndTo;
		paths = Collections.singletonList(path);
	}

	public List<P> getPaths() {
		return paths;
	}

	public LatLonPoint getStartPos() {
		return fromAndTo.from;
	}

	public LatLonPoint getTargetPos() {
		return fromAndTo.to;
	}
}
