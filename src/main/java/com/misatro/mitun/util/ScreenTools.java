/*
 * A lazily created process-wide singleton that reads display metrics from the application context
 * rather than the caller's context. The first caller supplies that context, and the instance is
 * reused for every later call.
 */
package com.misatro.mitun.util;

import android.content.Context;

public class ScreenTools {
	private static ScreenTools mScreenTools;
	private final Context context;

	private ScreenTools(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized ScreenTools instance(Context context) {
		if (mScreenTools == null) {
			mScreenTools = new ScreenTools(context);
		}
		return mScreenTools;
	}

	/** 屏幕宽度(px) */
	public int getScreenWidth() {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public int dip2px(float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
