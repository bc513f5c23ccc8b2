/*
 * An ImageView subclass with only the inflation constructor; it adds no behaviour of its own.
 */
package com.misatro.mitun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 动态里的单张图片，大小由适配器按图片比例设置。
 */
public class CustomImageView extends ImageView {

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
