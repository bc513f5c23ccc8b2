/*
 * Draws one dot per item for the carousel, with the current index in opaque white and the rest
 * translucent. ViewFlow pushes the index and count through the package-private setCurrent.
 */
package com.misatro.mitun.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewFlow 的圆点指示器：每张真实图片一个点，当前的为实心白点。
 */
public class CircleFlowIndicator extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private int mCurrent, mCount;

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The dot radius is 3 dp, and each dot takes a slot four radii wide, so the measured width
		// is the count times 12 dp plus padding.
		mRadius = 3 * getResources().getDisplayMetrics().density;
	}

	void setCurrent(int current, int count) {
		mCurrent = current;
		if (mCount != count) {
			mCount = count;
			requestLayout();
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize((int) (mCount * mRadius * 4) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize((int) (mRadius * 2) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float step = mRadius * 4;
		// This centres the row: x starts half the unused width in, then adds half a slot to reach
		// the first dot's centre.
		float x = (getWidth() - step * mCount) / 2 + mRadius * 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < mCount; i++) {
			mPaint.setColor(i == mCurrent ? 0xFFFFFFFF : 0x88FFFFFF);
			canvas.drawCircle(x + i * step, y, mRadius, mPaint);
		}
	}
}
