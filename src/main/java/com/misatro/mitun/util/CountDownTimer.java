/*
 * Counts down on the main thread against SystemClock.elapsedRealtime: start() fixes an absolute
 * end time and posts a message, and each handled message either finishes, waits out a final
 * partial interval, or ticks and reschedules. start, cancel and the handler share one lock on the
 * timer, so calling cancel from inside onTick or onFinish stops any later callback.
 */
package com.misatro.mitun.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * 倒计时，同 android.os.CountDownTimer，但可以在 onTick/onFinish 中调用 cancel()
 */
public abstract class CountDownTimer {
	private static final int MSG = 1;
	private final long mMillisInFuture;
	private final long mCountdownInterval;
	private long mStopTimeInFuture;
	private boolean mCancelled;

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			synchronized (CountDownTimer.this) {
				if (mCancelled) {
					return;
				}
				long left = mStopTimeInFuture - SystemClock.elapsedRealtime();
				if (left <= 0) {
					onFinish();
				} else if (left < mCountdownInterval) {
					sendEmptyMessageDelayed(MSG, left);
				} else {
					long start = SystemClock.elapsedRealtime();
					onTick(left);
					// Time spent inside onTick is subtracted, and if it overran, whole intervals
					// are added back. For example, interval 1000 and a 2300 ms onTick give -1300,
					// then 700.
					long delay = start + mCountdownInterval - SystemClock.elapsedRealtime();
					while (delay < 0) {
						delay += mCountdownInterval;
					}
					if (!mCancelled) {
						sendEmptyMessageDelayed(MSG, delay);
					}
				}
			}
		}
	};

	public CountDownTimer(long millisInFuture, long countDownInterval) {
		mMillisInFuture = millisInFuture;
		mCountdownInterval = countDownInterval;
	}

	public abstract void onTick(long millisUntilFinished);

	public abstract void onFinish();

	public synchronized void start() {
		mCancelled = false;
		if (mMillisInFuture <= 0) {
			onFinish();
			return;
		}
		mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
		mHandler.sendEmptyMessage(MSG);
	}

	public synchronized void cancel() {
		mCancelled = true;
		mHandler.removeMessages(MSG);
	}
}
