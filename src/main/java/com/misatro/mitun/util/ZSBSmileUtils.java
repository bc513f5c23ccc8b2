/*
 * Replaces each [name] token made of lowercase letters, digits and underscores with an ImageSpan
 * of the drawable named smiley_ plus that name, sized 20 dp square. Tokens with no matching
 * drawable stay as plain text.
 */
package com.misatro.mitun.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情：文字中的 [name] 替换为 drawable smiley_name 的图片(有该图片时)
 */
public class ZSBSmileUtils {
	private static final Pattern SMILEY = Pattern.compile("\\[([a-z0-9_]+)\\]");

	public static Spannable getSmiledText(Context context, CharSequence text) {
		Spannable spannable = new SpannableString(text);
		Matcher m = SMILEY.matcher(text);
		int size = LocalDisplay.dp2px(20);
		while (m.find()) {
			// getIdentifier returns 0 when no resource matches, which is what the check below
			// skips on.
			int resId = context.getResources().getIdentifier("smiley_" + m.group(1), "drawable", context.getPackageName());
			if (resId != 0) {
				Drawable d = context.getResources().getDrawable(resId);
				d.setBounds(0, 0, size, size);
				spannable.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}
}
