/*
 * Converts dp to whole pixels using the system display density, rounded to nearest, and needs no
 * Context.
 */
package com.misatro.mitun.util;

import android.content.res.Resources;

public class LocalDisplay {

	/** dp转px，使用系统显示参数，无需初始化 */
	public static int dp2px(float dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}
}
