/*
 * A vertical pair of a text view and a toggle link. The text is limited to five lines until
 * expanded, and the toggle appears only when the laid-out text runs past five lines.
 */
package com.misatro.mitun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 可折叠的正文：超过 MAX_LINES 行时显示“全文/收起”切换。
 */
public class CollapsibleTextView extends LinearLayout implements View.OnClickListener {

	private static final int MAX_LINES = 5;
	private final TextView mDesc, mToggle;
	private boolean mExpanded;

	public CollapsibleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mDesc = new TextView(context);
		mDesc.setTextColor(0xFF333333);
		mToggle = new TextView(context);
		mToggle.setTextColor(0xFF576B95);
		mToggle.setPadding(0, 6, 0, 6);
		mToggle.setVisibility(GONE);
		mToggle.setOnClickListener(this);
		addView(mDesc);
		addView(mToggle);
	}

	public void setDesc(CharSequence text, TextView.BufferType type) {
		mDesc.setText(text, type);
		apply();
		// The line count is known only after the next layout pass, so the toggle's visibility is
		// decided in a posted runnable.
		mDesc.post(new Runnable() {
			@Override
			public void run() {
				mToggle.setVisibility(mDesc.getLineCount() > MAX_LINES ? VISIBLE : GONE);
			}
		});
	}

	/** true 为展开 */
	public void setFlag(boolean expanded) {
		mExpanded = expanded;
		apply();
	}

	@Override
	public void onClick(View v) {
		setFlag(!mExpanded);
	}

	/**
	 * When expanded, the text has unlimited lines and the toggle reads 收起; when collapsed, it is
	 * limited to MAX_LINES and reads 全文.
	 */
	private void apply() {
		mDesc.setMaxLines(mExpanded ? Integer.MAX_VALUE : MAX_LINES);
		mToggle.setText(mExpanded ? "收起" : "全文");
	}
}
