/*
 * A ViewPager that neither intercepts nor handles touches, so swipes never change pages. Pages
 * change only through code, and touches still reach the child page.
 */
package com.misatro.mitun.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 主界面的 ViewPager：不能滑动，只由底部标签切换页面。
 */
public class MyViewPager extends ViewPager {

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}
}
