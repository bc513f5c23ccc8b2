/*
 * Rounds half-up to two decimals after passing through Double.toString, so the shortest printed
 * form is what gets rounded: 2.675 gives "2.68".
 */
package com.misatro.mitun.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TextFormatUtil {

	/** 金额保留两位小数(四舍五入)，如 12.345 -> "12.35"，0 -> "0.00" */
	public static String moneyFormat(double money) {
		return new BigDecimal(Double.toString(money)).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}
}
