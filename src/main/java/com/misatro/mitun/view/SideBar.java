/*
 * Draws 27 index letters in equal rows and maps touches to a row index. Each change of row is
 * reported to the listener, and the letter is shown in an optional text view until the finger
 * lifts or the gesture is cancelled.
 */
package com.misatro.mitun.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 右侧 A-Z、# 快速索引栏。
 */
public class SideBar extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String letter);
	}

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
			"P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	private OnTouchingLetterChangedListener mListener;
	private TextView mTextDialog;
	private int mChoose = -1;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener l) {
		mListener = l;
	}

	public void setTextView(TextView textDialog) {
		mTextDialog = textDialog;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight() / (float) LETTERS.length;
		// The text size is 80% of the row height but never more than 14 sp, and each baseline sits
		// three quarters of the way down its row.
		mPaint.setTextSize(Math.min(h * 0.8f, 14 * getResources().getDisplayMetrics().scaledDensity));
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? 0xFF3399FF : 0xFF666666);
			canvas.drawText(LETTERS[i], (getWidth() - mPaint.measureText(LETTERS[i])) / 2, h * i + h * 0.75f, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mChoose = -1;
			if (mTextDialog != null)
				mTextDialog.setVisibility(View.GONE);
		} else {
			// The row comes from the touch's fraction of the height. For example, y 500 on a 1080
			// px bar gives 500/1080*27 = 12.5, which truncates to row 12, M. Any result outside
			// 0..26 is ignored.
			int c = (int) (event.getY() / getHeight() * LETTERS.length);
			if (c != mChoose && c >= 0 && c < LETTERS.length) {
				mChoose = c;
				if (mListener != null)
					mListener.onTouchingLetterChanged(LETTERS[c]);
				if (mTextDialog != null) {
					mTextDialog.setText(LETTERS[c]);
					mTextDialog.setVisibility(View.VISIBLE);
				}
			}
		}
		invalidate();
		// Returning true keeps this view receiving the rest of the gesture.
		return true;
	}
}
