/*
 * Dismisses the StoreActivity's shared dialog on any click of the view it is attached to.
 */
package com.misatro.mitun.activity;

import android.view.View;
import android.view.View.OnClickListener;

class DismissDialogListener implements OnClickListener {

	final StoreActivity activity;

	DismissDialogListener(StoreActivity a) {
		activity = a;
	}

	@Override
	public void onClick(View arg0) {
		activity.dialog.dismiss();
	}
}
