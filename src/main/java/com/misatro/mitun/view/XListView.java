/*
 * A ListView with a pull-down refresh header and a load-more footer, both reported to one
 * listener. onTouchEvent tracks finger travel: pulling down at the top grows the header content's
 * height, and pulling up at the bottom adds up in mPullUp. On release, passing mHeaderHeight
 * starts a refresh or a load. mRefreshing and mLoading block repeats until the caller calls
 * stopRefresh or stopLoadMore. The list is its own scroll listener and forwards events to any
 * listener given through setOnScrollListener.
 */
package com.misatro.mitun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.misatro.mitun.R;

/**
 * 下拉刷新、上拉（或点底部）加载更多的列表。刷新头是第 0 行的 header。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListener;
	private OnScrollListener mScrollListener;
	private final View mHeaderContent, mFooter;
	private final TextView mHeaderHint, mHeaderTime, mFooterHint;
	private final ProgressBar mHeaderProgress, mFooterProgress;
	/** 刷新头完全展开的高度，也是松手刷新/加载的拉动距离 */
	private final int mHeaderHeight;
	/**
	 * mLastY is -1 while no gesture is tracked, so the first move after a reset gives a zero
	 * delta. mPullUp sums upward travel in pixels while the last row is visible.
	 */
	private float mLastY = -1, mPullUp;
	private boolean mEnableRefresh = true, mEnableLoad, mAutoLoad, mRefreshing, mLoading, mFooterAdded;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		mHeaderProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
		mFooter = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterHint = (TextView) mFooter.findViewById(R.id.xlistview_footer_hint);
		mFooterProgress = (ProgressBar) mFooter.findViewById(R.id.xlistview_footer_progressbar);
		mFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// This is 60 dp in pixels: at a density of 2.0 the header opens to 120 px, and the same
		// distance arms both refresh and load.
		mHeaderHeight = (int) (60 * getResources().getDisplayMetrics().density);
		headerState("下拉刷新", false);
		footerState("查看更多", false);
		// The header is added as non-selectable, so it is always position 0, which the
		// getFirstVisiblePosition() == 0 check depends on.
		addHeaderView(header, null, false);
		// super is called because the overridden setOnScrollListener only stores the outside
		// listener and would not register this list.
		super.setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnableRefresh = enable;
	}

	/** 显示或隐藏加载更多的底部 */
	public void setPullLoadEnable(boolean enable) {
		mEnableLoad = enable;
		if (enable && !mFooterAdded) {
			addFooterView(mFooter, null, false);
		} else if (!enable && mFooterAdded) {
			removeFooterView(mFooter);
		}
		// The footer is present exactly when loading is enabled, so repeated calls neither add it
		// twice nor remove it when absent.
		mFooterAdded = enable;
		if (!mLoading)
			footerState("查看更多", false);
	}

	/** 滚动到底部时自动加载 */
	public void setAutoLoadEnable(boolean enable) {
		mAutoLoad = enable;
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText("上次更新：" + time);
	}

	public void stopRefresh() {
		mRefreshing = false;
		setHeaderHeight(0);
		headerState("下拉刷新", false);
	}

	public void stopLoadMore() {
		mLoading = false;
		footerState("查看更多", false);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer, so this holds when the list stops with its very
		// last row showing.
		if (mAutoLoad && scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1)
			startLoadMore();
		if (mScrollListener != null)
			mScrollListener.onScrollStateChanged(view, scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mScrollListener != null)
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastY = ev.getRawY();
				mPullUp = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = mLastY == -1 ? 0 : ev.getRawY() - mLastY;
				mLastY = ev.getRawY();
				int h = mHeaderContent.getLayoutParams().height;
				// The header follows the drag while the top row shows, if it is already open or
				// the finger moves down; an upward move on an open header shrinks it.
				if (mEnableRefresh && !mRefreshing && getFirstVisiblePosition() == 0 && (h > 0 || dy > 0)) {
					// Dividing by 1.8 adds resistance: a 90 px drag grows the header by 50 px.
					h = (int) (h + dy / 1.8f);
					setHeaderHeight(h);
					headerState(h > mHeaderHeight ? "松开刷新数据" : "下拉刷新", false);
					// The list stays pinned at the top, so the drag resizes the header instead of
					// scrolling.
					setSelection(0);
				} else if (mEnableLoad && !mLoading && getLastVisiblePosition() == getCount() - 1) {
					// dy is negative for an upward move, so subtracting it makes mPullUp grow as
					// the finger rises.
					mPullUp -= dy;
					footerState(mPullUp > mHeaderHeight ? "松开载入更多" : "查看更多", false);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mLastY = -1;
				if (mEnableRefresh && !mRefreshing && mHeaderContent.getLayoutParams().height > mHeaderHeight) {
					mRefreshing = true;
					headerState("正在刷新...", true);
					if (mListener != null)
						mListener.onRefresh();
				}
				// A running refresh keeps the header open at full height; otherwise it collapses.
				setHeaderHeight(mRefreshing ? mHeaderHeight : 0);
				if (mPullUp > mHeaderHeight)
					startLoadMore();
				else if (!mLoading)
					footerState("查看更多", false);
				mPullUp = 0;
		}
		// Every event still reaches ListView, so normal scrolling and clicks keep working.
		return super.onTouchEvent(ev);
	}

	private void startLoadMore() {
		// This blocks a second load while one runs, and ignores footer clicks or auto-load when
		// loading is disabled.
		if (!mEnableLoad || mLoading)
			return;
		mLoading = true;
		footerState("正在加载...", true);
		if (mListener != null)
			mListener.onLoadMore();
	}

	private void setHeaderHeight(int height) {
		// The height is clamped to zero because an upward drag can make it negative.
		mHeaderContent.getLayoutParams().height = Math.max(height, 0);
		mHeaderContent.requestLayout();
	}

	private void headerState(String hint, boolean busy) {
		mHeaderHint.setText(hint);
		mHeaderProgress.setVisibility(busy ? VISIBLE : GONE);
	}

	private void footerState(String hint, boolean busy) {
		mFooterHint.setText(hint);
		mFooterProgress.setVisibility(busy ? VISIBLE : GONE);
	}
}
