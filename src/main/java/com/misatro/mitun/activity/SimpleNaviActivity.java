/*
 * Starts AMap navigation on the route MapActivity already calculated, in emulator mode when
 * "isemulator" is true and in GPS mode otherwise. The status text then shows whether startNavi
 * returned true.
 */
package com.misatro.mitun.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.amap.api.navi.AMapNavi;
import com.misatro.mitun.R;

/**
 * 导航: starts navigation on the route MapActivity calculated ("isemulator" picks the simulated
 * mode).
 */
public class SimpleNaviActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_navi);
		setBarTitle("导航");
		setBarColor(getResources().getColor(R.color.orange));
		boolean emulator = getIntent().getBooleanExtra("isemulator", false);
		boolean started = AMapNavi.getInstance(this).startNavi(emulator ? AMapNavi.EmulatorNaviMode : AMapNavi.GPSNaviMode);
		((TextView) findViewById(R.id.simple_navi_state)).setText(started ? "正在导航，请按路线行驶" : "路线未规划，无法导航");
	}
}
