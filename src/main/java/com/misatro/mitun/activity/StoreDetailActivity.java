/*
 * Sets up a store detail screen from the Store passed in the launching intent, with an
 * introduction text view and a non-scrolling grid. NoScrollGridAdapter shows a list of images as
 * square cells, and a tap opens ImagePagerActivity at the tapped position with the original paths
 * of every image.
 */
package com.misatro.mitun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.misatro.mitun.R;
import com.misatro.mitun.entity.NearByShare;
import com.misatro.mitun.entity.Store;
import com.misatro.mitun.view.NoScrollGridView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StoreDetailActivity extends BaseActivity {
	private Store store;
	private TextView introduce;
	private NoScrollGridView gridView;
	private NoScrollGridAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_detail);

		setView();
		init();
	}

	private void setView() {
		introduce = (TextView) findViewById(R.id.store_detail_introduce);
		gridView = (NoScrollGridView) findViewById(R.id.store_detail_scrollGridView);
	}

	private void init() {
		// Yields null when the intent carries no store extra.
		store = (Store) getIntent().getSerializableExtra("store");
	}

	public class NoScrollGridAdapter extends BaseAdapter {
		private AbsListView.LayoutParams par;
		private List<NearByShare.Image> images;

		public NoScrollGridAdapter(List<NearByShare.Image> images) {
			this.images = images;
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Cells are square, with a side of half the screen width minus 60 px; a 1080 px wide
			// screen gives 480 x 480 cells.
			int screenWidth = (dm.widthPixels / 2) - 60;
			par = new AbsListView.LayoutParams(screenWidth, screenWidth);
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			MyGridViewHolder holder;
			// New cells are plain ImageViews, so the holder just wraps the view itself, while
			// recycled views take their holder back from the tag.
			if (convertView == null) {
				holder = new MyGridViewHolder();
				convertView = new ImageView(StoreDetailActivity.this);
				holder.imageView = (ImageView) convertView;
				convertView.setTag(holder);
			} else {
				holder = (MyGridViewHolder) convertView.getTag();
			}

			// Size and click listener are set on every bind, so a recycled cell takes the size and
			// position of its new item.
			holder.imageView.setLayoutParams(par);
			// Each grid cell loads the image's path, whereas the pager is given each image's
			// o_path instead.
			Glide.with(getApplicationContext())
					.load("http://images.example/" + images.get(position).getPath())
					.centerCrop().crossFade().into(holder.imageView);

			holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(StoreDetailActivity.this,
							ImagePagerActivity.class);
					// The path list is rebuilt from the adapter's images on every click and sent
					// with the tapped position as index.
					List<String> paths = new ArrayList<String>();
					for (NearByShare.Image img : images) {
						paths.add(img.getO_path());
					}
					intent.putExtra("data", (Serializable) paths);
					intent.putExtra("index", position);

					startActivity(intent);
				}
			});
			return convertView;
		}

		private class MyGridViewHolder {
			ImageView imageView;
		}
	}
}
