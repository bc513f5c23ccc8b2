// Stand-in for AMap navi's AMapNaviLocation: only passed as a listener argument; the stand-in navigation never sends one.
package com.amap.api.navi.model;

public class AMapNaviLocation {
}
