/*
 * Shows one adapter item at a time as its only child. The position moves by one on a horizontal
 * swipe longer than a sixth of the width, or on each tick of an optional auto-advance timer. The
 * adapter reports far more items than real images, and mSideBuffer, the real count, maps the
 * position to an indicator dot by modulo. Touch, attach and detach stop or restart the timer, so
 * it does not advance during a drag or while detached.
 */
package com.misatro.mitun.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * 无限循环的轮播图：一次显示适配器的一项，左右滑动切换，可定时自动翻页。
 * 适配器的 getCount 很大，mSideBuffer 是真实的图片数（用于取模和指示点）。
 */
public class ViewFlow extends AdapterView<Adapter> {

	private Adapter mAdapter;
	private View mCurrent;
	private CircleFlowIndicator mIndicator;
	/**
	 * mSideBuffer never goes below 1, so the modulo in updateIndicator never divides by zero.
	 */
	private int mPosition, mSideBuffer = 1, mTimeSpan = 3000;
	private boolean mAuto;
	private float mDownX;
	private final int mTouchSlop;
	private final Handler mHandler = new Handler();
	private final Runnable mFlow = new Runnable() {
		@Override
		public void run() {
			// With at most one image or no adapter, nothing moves, but the runnable still reposts
			// itself.
			if (mAdapter != null && mSideBuffer > 1)
				setSelection(mPosition + 1);
			mHandler.postDelayed(this, mTimeSpan);
		}
	};

	public ViewFlow(Context context) {
		this(context, null);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setFlowIndicator(CircleFlowIndicator indicator) {
		mIndicator = indicator;
		updateIndicator();
	}

	public void setTimeSpan(int ms) {
		mTimeSpan = ms;
	}

	public void setmSideBuffer(int count) {
		mSideBuffer = Math.max(count, 1);
		updateIndicator();
	}

	public void startAutoFlowTimer() {
		mAuto = true;
		restartTimer();
	}

	private void restartTimer() {
		mHandler.removeCallbacks(mFlow);
		if (mAuto)
			mHandler.postDelayed(mFlow, mTimeSpan);
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		mCurrent = null;
		removeAllViewsInLayout();
		setSelection(mPosition);
	}

	@Override
	public View getSelectedView() {
		return mCurrent;
	}

	@Override
	public void setSelection(int position) {
		mPosition = Math.max(position, 0);
		updateIndicator();
		if (mAdapter == null || mPosition >= mAdapter.getCount())
			return;
		// The current view is offered for reuse; when the adapter returns the same view, only a
		// relayout is needed.
		View v = mAdapter.getView(mPosition, mCurrent, this);
		if (v != mCurrent) {
			removeAllViewsInLayout();
			addViewInLayout(v, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
			mCurrent = v;
		}
		requestLayout();
		invalidate();
	}

	private void updateIndicator() {
		if (mIndicator != null)
			mIndicator.setCurrent(mPosition % mSideBuffer, mSideBuffer);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		boolean exact = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;
		if (mCurrent != null)
			mCurrent.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					exact ? heightMeasureSpec : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// With an EXACTLY height, the spec's height is used. Otherwise the child is measured
		// unbounded and the view takes the child's height.
		setMeasuredDimension(w, exact || mCurrent == null ? MeasureSpec.getSize(heightMeasureSpec) : mCurrent.getMeasuredHeight());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mCurrent != null)
			mCurrent.layout(0, 0, r - l, b - t);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mHandler.removeCallbacks(mFlow);
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		} else if (ev.getAction() != MotionEvent.ACTION_MOVE) {
			restartTimer();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mHandler.removeCallbacks(mFlow);
				break;
			case MotionEvent.ACTION_UP:
				float dx = ev.getX() - mDownX;
				if (Math.abs(dx) > getWidth() / 6f) {
					// A leftward swipe, with negative dx, shows the next item. setSelection clamps
					// the position at 0.
					setSelection(mPosition + (dx < 0 ? 1 : -1));
				}
			// ACTION_UP falls through to here, so the timer restarts after every release as well
			// as on cancel.
			case MotionEvent.ACTION_CANCEL:
				restartTimer();
				break;
		}
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		restartTimer();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mHandler.removeCallbacks(mFlow);
	}
}
