/*
 * Turns the time elapsed since a date into a short Chinese label. It picks the first bucket whose
 * upper bound the difference falls below and divides by that bucket's unit.
 */
package com.misatro.mitun.util;

import java.util.Date;

/** 相对时间：刚刚、N分钟前、N小时前、昨天、N天前、N个月前、N年前 */
public class RelativeDateFormat {
	private static final long ONE_MINUTE = 60000L;
	private static final long ONE_HOUR = 60 * ONE_MINUTE;
	private static final long ONE_DAY = 24 * ONE_HOUR;

	public static String format(Date date) {
		long delta = System.currentTimeMillis() - date.getTime();
		if (delta < ONE_MINUTE) {
			return "刚刚";
		} else if (delta < ONE_HOUR) {
			return toMinutes(delta) + "分钟前";
		} else if (delta < ONE_DAY) {
			return delta / ONE_HOUR + "小时前";
		} else if (delta < 2 * ONE_DAY) {
			return "昨天";
		} else if (delta < 30 * ONE_DAY) {
			return delta / ONE_DAY + "天前";
		} else if (delta < 365 * ONE_DAY) {
			// Months are counted as fixed 30-day blocks, so 200 days gives 6个月前. Years are 365-day
			// blocks.
			return delta / (30 * ONE_DAY) + "个月前";
		}
		return delta / (365 * ONE_DAY) + "年前";
	}

	public static long toMinutes(long millis) {
		return millis / ONE_MINUTE;
	}
}
