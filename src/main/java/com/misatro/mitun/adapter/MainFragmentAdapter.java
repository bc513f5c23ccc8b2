/*
 * Serves the main screen's pages to a ViewPager from a list the caller supplies; page position
 * maps one-to-one to list index, so the list order sets the page order, and the list is held, not
 * copied.
 */
package com.misatro.mitun.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 主界面的四个页面
 */
public class MainFragmentAdapter extends FragmentPagerAdapter {
	private List<Fragment> fragments;

	public MainFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
