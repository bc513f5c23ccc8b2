/*
 * Supplies a ViewPager with one zoomable PhotoView per URL. Each page is created when the pager
 * asks for it, filled by Glide, and removed from the container when the pager drops it.
 */
package com.misatro.mitun.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

/**
 * 图片浏览: one zoomable image per page, loaded from an absolute URL.
 */
public class ImagePagerAdapter extends PagerAdapter {
	private ArrayList<String> urls;

	public ImagePagerAdapter(ArrayList<String> urls) {
		this.urls = urls;
	}

	@Override
	public int getCount() {
		// A null list gives an empty pager.
		return urls != null ? urls.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the page key, so identity is the match.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		PhotoView image = new PhotoView(container.getContext());
		container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Glide loads asynchronously; the page is returned empty and filled once the image
		// arrives.
		Glide.with(container.getContext()).load(urls.get(position)).into(image);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
