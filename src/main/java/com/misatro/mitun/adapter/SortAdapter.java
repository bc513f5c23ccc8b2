/*
 * Binds a sorted list of SortModel rows to a list view and implements SectionIndexer by using a
 * row's first sort letter as its section number. getView asks which row first holds the current
 * row's letter and shows the letter header only on that row. updateListView swaps in a whole new
 * list; a null list shows as empty.
 */
package com.misatro.mitun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.entity.SortModel;

import java.util.List;
import java.util.Locale;

/**
 * 城市列表 (A-Z), with a letter header above the first city of each letter.
 */
public class SortAdapter extends BaseAdapter implements SectionIndexer {
	private List<SortModel> list;
	private Context context;

	public SortAdapter(Context context, List<SortModel> list) {
		this.context = context;
		this.list = list;
	}

	public void updateListView(List<SortModel> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public SortModel getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from the model ids, not from positions.
		return list.get(position).getId();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_sort, parent, false);
		}
		TextView letter = (TextView) view.findViewById(R.id.item_sort_letter);
		SortModel model = list.get(position);
		// E.g. letters A, A, B: row 1 maps to section 'A', whose first row is 0, so its header is
		// hidden; row 2 is the first B and shows its header.
		if (position == getPositionForSection(getSectionForPosition(position))) {
			letter.setVisibility(View.VISIBLE);
			letter.setText(model.getSortLetters());
		} else {
			letter.setVisibility(View.GONE);
		}
		((TextView) view.findViewById(R.id.item_sort_name)).setText(model.getName());
		return view;
	}

	/** The char code of the row's first sort letter. */
	@Override
	public int getSectionForPosition(int position) {
		// Uses the raw first char while getPositionForSection uppercases, so a row needs an
		// uppercase first letter for its header to appear.
		return list.get(position).getSortLetters().charAt(0);
	}

	/** The first row whose sort letter equals section, or -1. */
	@Override
	public int getPositionForSection(int section) {
		// A linear scan from the top, so each getView call costs time in proportion to the list
		// length.
		for (int i = 0; i < getCount(); i++) {
			if (list.get(i).getSortLetters().toUpperCase(Locale.ENGLISH).charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		return null;
	}
}
