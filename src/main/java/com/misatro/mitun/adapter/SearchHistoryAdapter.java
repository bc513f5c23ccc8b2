/*
 * Shows the search history and lets each row delete its own entry. The rows read the list handed
 * in, which is held and changed in place. A delete removes the entry, refreshes the rows, then
 * calls back into SearchActivity, so the adapter must be built with that activity as its context
 * or the cast throws.
 */
package com.misatro.mitun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.activity.SearchActivity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 搜索历史, newest first; each row can be deleted, which rewrites the stored history.
 */
public class SearchHistoryAdapter extends BaseAdapter {
	private ArrayList<String> items;
	private Context context;

	public SearchHistoryAdapter(ArrayList<String> items, Context context) {
		this.items = items;
		this.context = context;
	}

	/** The items in storage order, oldest first. */
	public ArrayList<String> getItems() {
		// Copies before reversing so the list on screen keeps its order; e.g. rows [c, b, a]
		// return [a, b, c].
		ArrayList<String> list = new ArrayList<>(items);
		Collections.reverse(list);
		return list;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_search_history, parent, false);
		}
		((TextView) view.findViewById(R.id.item_search_history_text)).setText(items.get(position));
		// A new listener is set on every bind, replacing the one left from the view's previous
		// row, so position always names the row now shown.
		view.findViewById(R.id.item_search_history_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removal shifts later rows up; notifyDataSetChanged rebinds them so their
				// listeners get the new positions.
				items.remove(position);
				notifyDataSetChanged();
				((SearchActivity) context).setHistory();
			}
		});
		return view;
	}
}
