// Stand-in for aigestudio's DatePicker: a month grid built in code; dates are reported as "yyyy-MM-dd" strings.
package cn.aigestudio.datepicker.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import cn.aigestudio.datepicker.cons.DPMode;

public class DatePicker extends LinearLayout {

	public interface OnDateSelectedListener {
		void onDateSelected(List<String> date);
	}

	private final TextView title;
	private final LinearLayout grid;
	private final Button ok;
	/** 已选日期，按点选顺序 */
	private final List<String> selected = new ArrayList<String>();
	private int year, month;
	private OnDateSelectedListener listener;

	public DatePicker(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LinearLayout head = new LinearLayout(context);
		head.addView(button("<", v -> setDate(year, month - 1)));
		title = new TextView(context);
		title.setGravity(Gravity.CENTER);
		head.addView(title, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		head.addView(button(">", v -> setDate(year, month + 1)));
		addView(head);
		grid = new LinearLayout(context);
		grid.setOrientation(VERTICAL);
		addView(grid);
		ok = button("确定", v -> {
			if (listener != null) listener.onDateSelected(new ArrayList<String>(selected));
		});
		addView(ok);
	}

	private Button button(String text, OnClickListener l) {
		Button b = new Button(getContext());
		b.setText(text);
		b.setOnClickListener(l);
		return b;
	}

	/** 显示某年某月，month 为 1-12（越界时自动进退年） */
	public void setDate(int year, int month) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, 1);
		this.year = c.get(Calendar.YEAR);
		this.month = c.get(Calendar.MONTH) + 1;
		title.setText(String.format(Locale.US, "%d-%02d", this.year, this.month));
		grid.removeAllViews();
		int first = c.get(Calendar.DAY_OF_WEEK) - 1, days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		LinearLayout row = null;
		for (int i = -7; i < first + days; i++) {
			if ((i + 7) % 7 == 0) {
				row = new LinearLayout(getContext());
				grid.addView(row);
			}
			TextView cell = new TextView(getContext());
			cell.setGravity(Gravity.CENTER);
			cell.setPadding(0, 16, 0, 16);
			if (i < 0) {
				cell.setText("日一二三四五六".substring(i + 7, i + 8));
			} else if (i >= first) {
				final String date = String.format(Locale.US, "%d-%02d-%02d", this.year, this.month, i - first + 1);
				cell.setText(String.valueOf(i - first + 1));
				if (selected.contains(date)) cell.setBackgroundColor(Color.LTGRAY);
				cell.setOnClickListener(v -> pick(date));
			}
			row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		for (int i = (first + days) % 7; i > 0 && i < 7; i++) row.addView(new View(getContext()), new LayoutParams(0, 0, 1));
	}

	private void pick(String date) {
		// SINGLE 模式（无确定键）点选即报
		if (ok.getVisibility() != VISIBLE) {
			List<String> one = new ArrayList<String>();
			one.add(date);
			if (listener != null) listener.onDateSelected(one);
			return;
		}
		if (!selected.remove(date)) selected.add(date);
		setDate(year, month);
	}

	public void setMode(DPMode mode) {
		ok.setVisibility(mode == DPMode.MULTIPLE ? VISIBLE : GONE);
	}

	public void setOnDateSelectedListener(OnDateSelectedListener listener) {
		this.listener = listener;
	}

	/** 清空已选日期 */
	public void clearDays() {
		selected.clear();
		setDate(year, month);
	}
}
