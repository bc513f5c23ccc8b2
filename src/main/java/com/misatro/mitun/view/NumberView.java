/*
 * Animates the text from 0.00 to a target value over one second, formatting each frame with a dot
 * as decimal separator. Calling it again cancels any running animation, so two animations never
 * write the text at once.
 */
package com.misatro.mitun.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * 金额数字：从 0 滚动到目标值，保留两位小数。
 */
public class NumberView extends TextView {

	private ValueAnimator mAnimator;

	public NumberView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showNumberWithAnimation(float number) {
		if (mAnimator != null)
			mAnimator.cancel();
		mAnimator = ValueAnimator.ofFloat(0, number);
		mAnimator.setDuration(1000);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setText(String.format(Locale.US, "%.2f", (Float) animation.getAnimatedValue()));
			}
		});
		mAnimator.start();
	}
}
