/*
 * Clears the activity's isWait flag, ending the 400 ms window WaitClickListener opens.
 */
package com.misatro.mitun.activity;

class ResetWaitRunnable implements Runnable {

	final WaitClickListener listener;

	ResetWaitRunnable(WaitClickListener l) {
		listener = l;

	}

	@Override
	public void run() {

		listener.activity.isWait = false;
	}
}
