/*
 * Lays out a post's images as square cells: two columns for exactly four images, three otherwise.
 * Each thumbnail loads with Glide, and tapping one opens ImagePagerActivity with the list of
 * full-size paths and the tapped index. setImagesData rebuilds all children and sets the column
 * count that onMeasure and onLayout use to place them by index.
 */
package com.misatro.mitun.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.misatro.mitun.activity.ImagePagerActivity;
import com.misatro.mitun.entity.NearByShare;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态的多图九宫格：4 张图排 2 列，其余每行 3 列；点图打开大图浏览。
 */
public class NineGridlayout extends ViewGroup {

	private static final String HOST = "http://www.appserver.example/";
	private final int mGap;
	private int mColumns = 3;

	public NineGridlayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGap = (int) (5 * getResources().getDisplayMetrics().density);
	}

	public void setImagesData(List<NearByShare.Image> images) {
		final ArrayList<String> paths = new ArrayList<String>();
		// The viewer list is built from each image's o_path, while each grid cell loads getPath.
		for (NearByShare.Image img : images)
			paths.add(HOST + img.getO_path());
		mColumns = images.size() == 4 ? 2 : 3;
		removeAllViews();
		for (int i = 0; i < images.size(); i++) {
			ImageView iv = new ImageView(getContext());
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			final int index = i;
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), ImagePagerActivity.class);
					intent.putStringArrayListExtra("data", paths);
					intent.putExtra("index", index);
					getContext().startActivity(intent);
				}
			});
			addView(iv);
			// Loading through the application context ties the request to the app rather than to
			// an Activity.
			Glide.with(getContext().getApplicationContext()).load(HOST + images.get(i).getPath()).centerCrop().into(iv);
		}
	}

	private int cell(int width) {
		// This is always a third of the width after two gaps, e.g. 320 px with a 10 px gap gives
		// 100 px, whatever the column count.
		return (width - 2 * mGap) / 3;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int cell = cell(width);
		// This is ceiling division: 5 images in 3 columns give 2 rows.
		int rows = (getChildCount() + mColumns - 1) / mColumns;
		int spec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(spec, spec);
		setMeasuredDimension(width, rows == 0 ? 0 : rows * cell + (rows - 1) * mGap);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cell = cell(r - l);
		for (int i = 0; i < getChildCount(); i++) {
			int x = (i % mColumns) * (cell + mGap), y = (i / mColumns) * (cell + mGap);
			getChildAt(i).layout(x, y, x + cell, y + cell);
		}
	}
}
