/*
 * Cancels the shared dialog of the given StoreActivity each time it runs.
 */
package com.misatro.mitun.activity;

class CancelDialogRunnable implements Runnable{

	final StoreActivity activity;
	
	CancelDialogRunnable(StoreActivity a) {
		activity = a;
	}

	@Override
	public void run() {
		activity.dialog.cancel();
	}
	
}
