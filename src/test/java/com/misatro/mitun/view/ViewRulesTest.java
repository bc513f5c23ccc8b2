/*
 * Drives the app's custom pull-to-refresh list, letter index bar and click-debounce listener under
 * Robolectric with synthetic touches and clicks. Every listener appends one character to calls, so
 * each test asserts the whole sequence of callbacks as a single string. Views are built directly
 * on the application context; list() also measures and lays out the XListView, so touch handling
 * has real sizes.
 */
package com.misatro.mitun.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * A fresh one is made for each test method, since JUnit creates a new instance of the class
	 * for every test.
	 */
	private final StringBuilder calls = new StringBuilder();

	/**
	 * Down time and event time are the same instant and x is fixed at 10, so only y varies; the
	 * event is recycled once dispatched.
	 */
	private static void touch(View v, int action, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, 10, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private XListView list() {
		XListView list = new XListView(context);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));
		list.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				calls.append('R');
			}

			@Override
			public void onLoadMore() {
				calls.append('L');
			}
		});
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	@Test
	public void pullingDownFarEnoughRefreshesOnce() {
		XListView list = list();
		touch(list, MotionEvent.ACTION_DOWN, 100);
		// A 20 px pull is too short to refresh, while the 400 px pull below must call onRefresh
		// exactly once.
		touch(list, MotionEvent.ACTION_MOVE, 120);
		touch(list, MotionEvent.ACTION_UP, 120);
		assertEquals("", calls.toString());
		touch(list, MotionEvent.ACTION_DOWN, 100);
		touch(list, MotionEvent.ACTION_MOVE, 300);
		touch(list, MotionEvent.ACTION_MOVE, 500);
		touch(list, MotionEvent.ACTION_UP, 500);
		assertEquals("R", calls.toString());
		// After stopRefresh, turning pull refresh off makes the same long pull do nothing.
		list.stopRefresh();
		list.setPullRefreshEnable(false);
		touch(list, MotionEvent.ACTION_DOWN, 100);
		touch(list, MotionEvent.ACTION_MOVE, 500);
		touch(list, MotionEvent.ACTION_UP, 500);
		assertEquals("R", calls.toString());
	}

	@Test
	public void footerLoadsMoreOnlyWhenEnabledAndNotLoading() {
		XListView list = list();
		ListAdapter a = list.getAdapter();
		assertEquals(4, a.getCount()); // 刷新头是第 0 行
		list.setPullLoadEnable(true);
		a = list.getAdapter();
		// Enabling load more adds a footer row, so the count grows to 5 and the footer sits at
		// index 4.
		assertEquals(5, a.getCount());
		View footer = a.getView(4, null, list);
		footer.performClick();
		// The second click arrives while loading is still in progress and is ignored until
		// stopLoadMore.
		footer.performClick();
		assertEquals("L", calls.toString());
		list.stopLoadMore();
		footer.performClick();
		assertEquals("LL", calls.toString());
		list.stopLoadMore();
		list.setPullLoadEnable(false);
		assertEquals(4, list.getAdapter().getCount());
	}

	@Test
	public void sideBarGivesLetterOfTouchedRow() {
		SideBar bar = new SideBar(context, null);
		bar.layout(0, 0, 30, 270); // 27 行，每行 10 px
		TextView dialog = new TextView(context);
		bar.setTextView(dialog);
		bar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String letter) {
				calls.append(letter);
			}
		});
		touch(bar, MotionEvent.ACTION_DOWN, 5);
		// y 8 is still in row 0, so no second A is reported; y 25 is row 2, which is C.
		touch(bar, MotionEvent.ACTION_MOVE, 8);
		touch(bar, MotionEvent.ACTION_MOVE, 25);
		assertEquals("C", dialog.getText().toString());
		assertEquals(View.VISIBLE, dialog.getVisibility());
		// y 255 falls in row 25, Z, and y 265 in the last row, #; lifting the finger must hide the
		// dialog.
		touch(bar, MotionEvent.ACTION_MOVE, 255);
		touch(bar, MotionEvent.ACTION_MOVE, 265);
		touch(bar, MotionEvent.ACTION_UP, 265);
		assertEquals("ACZ#", calls.toString());
		assertEquals(View.GONE, dialog.getVisibility());
	}

	@Test
	public void secondClickWithinIntervalIsDropped() {
		View v = new View(context);
		v.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View view) {
				calls.append('C');
			}
		});
		v.performClick();
		v.performClick();
		// idleFor advances Robolectric's clock, so at 999 ms the click is still dropped and at
		// 1000 ms it passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		v.performClick();
		assertEquals("C", calls.toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		v.performClick();
		assertEquals("CC", calls.toString());
	}
}
