/*
 * Feeds a ListView with one row per Comment, showing the user name, the formatted time and the
 * content. The constructor keeps a reference to the list rather than a copy, so changes to it
 * appear once notifyDataSetChanged is called.
 */
package com.misatro.mitun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.entity.Comment;

import java.util.List;

/**
 * 评论列表; a null list shows no rows.
 */
public class CommentAdapter extends BaseAdapter {
	private Context context;
	private List<Comment> comments;

	public CommentAdapter(Context context, List<Comment> comments) {
		this.context = context;
		this.comments = comments;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the ListView asks for no views or items.
		return comments != null ? comments.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across data changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Inflates only when no recycled view is passed in. attachToRoot is false so the ListView
		// adds the row itself.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false);
		}
		Comment comment = comments.get(position);
		((TextView) view.findViewById(R.id.item_comment_name)).setText(comment.getUser_name());
		((TextView) view.findViewById(R.id.item_comment_time)).setText(comment.getCreate_time_format());
		((TextView) view.findViewById(R.id.item_comment_content)).setText(comment.getContent());
		return view;
	}
}
