/*
 * Pages a fixed array of ImageViews for the first-run guide. The pages are the caller's own views,
 * added to and removed from the container as the pager asks. Only the last page gets a click
 * listener, and a tap on it sends message 1 to the supplied handler.
 */
package com.misatro.mitun.adapter;

import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 首次使用引导页; a tap on the last page sends message 1 to the handler.
 */
public class LaunchPagerAdapter extends PagerAdapter {
	private ImageView[] pages;
	private Handler handler;

	public LaunchPagerAdapter(ImageView[] pages, Handler handler) {
		this.pages = pages;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return pages.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView page = pages[position];
		// Only the final index gets the listener, for example position 2 when there are three
		// pages. Instantiating that page again just replaces the listener.
		if (position == pages.length - 1) {
			page.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handler.sendEmptyMessage(1);
				}
			});
		}
		// The same ImageView instance is used each time the page is created, so destroyItem must
		// remove it before it can be added again.
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
