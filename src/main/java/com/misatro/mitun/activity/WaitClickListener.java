/*
 * Debounces clicks over 400 ms: unless store_bar keeps the screen on, a first click sets isWait
 * and delays the runnable plus a reset, and a click inside that window cancels the runnable.
 */
package com.misatro.mitun.activity;

import android.view.View;
import android.view.View.OnClickListener;

class WaitClickListener implements OnClickListener {

	final StoreActivity activity;
	final Runnable runnable;

	WaitClickListener(StoreActivity a, Runnable r) {
		activity = a;
		runnable = r;
	}

	@Override
	public void onClick(View arg0) {

		if (!activity.store_bar.getKeepScreenOn()) {

			if (activity.isWait) {

				activity.handler.removeCallbacks(runnable);

			} else {

				activity.isWait = true;
				activity.handler.postDelayed(runnable, 400);
				activity.handler.postDelayed(new ResetWaitRunnable(this), 400);
			}
		}

	}
}
