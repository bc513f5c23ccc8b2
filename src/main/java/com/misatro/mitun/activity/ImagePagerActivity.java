/*
 * Shows a swipeable set of images from the string list passed as data, starting at the passed
 * index, with a counter such as 3/5. The pager is registered for a context menu that shows only a
 * header title.
 */
package com.misatro.mitun.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.adapter.ImagePagerAdapter;
import com.misatro.mitun.view.ViewPagerFixed;

import java.util.ArrayList;

public class ImagePagerActivity extends BaseActivity {
	private ViewPagerFixed viewPager;
	private TextView count;
	private ArrayList<String> paths;
	private ImagePagerAdapter adapter;
	private int index;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		paths=getIntent().getStringArrayListExtra("data");
		// The index defaults to 1 when the extra is missing; with five paths the counter then
		// starts at 2/5.
		index=getIntent().getIntExtra("index", 1);
		setContentView(R.layout.activity_viewpager);
		setView();
	}

	private void setView() {
		viewPager = (ViewPagerFixed) findViewById(R.id.viewpager);
		count = (TextView) findViewById(R.id.viewpager_count);
		adapter = new ImagePagerAdapter(paths);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				// Pages are zero-based, so the third of five pages shows 3/5.
				count.setText((index+1) + "/"+ paths.size());
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		viewPager.setCurrentItem(index,false);
		// Set by hand because setCurrentItem may not call onPageSelected for the starting page,
		// for example when the start index is already 0.
		count.setText((index+1) + "/"+ paths.size());
		registerForContextMenu(viewPager);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only a header is set and no items are added, so onContextItemSelected just defers to the
		// superclass.
		menu.setHeaderTitle("保存图片到本地");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}
}
