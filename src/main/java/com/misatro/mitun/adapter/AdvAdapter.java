/*
 * Feeds a ListView with ShareAdv messages, one row per item in the held list, and offers a
 * selection mode for batch removal. setShareAdvs swaps the list and setModel toggles the per-row
 * checkboxes; both refresh the list. getView binds the read mark, checkbox, title, content and a
 * relative time, and rows tied to a supplier get a button that opens StoreActivity. removeMsg
 * deletes the items whose isSelect flag is set from the held list itself, so the list object the
 * caller passed in changes too.
 */
package com.misatro.mitun.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.activity.StoreActivity;
import com.misatro.mitun.entity.ShareAdv;
import com.misatro.mitun.util.RelativeDateFormat;

import java.util.Date;
import java.util.List;

public class AdvAdapter extends BaseAdapter {

    private Context context;
    /**
     * Same list object the caller supplied. Null counts as empty in getCount, but removeMsg and
     * getView index it directly.
     */
    private List<ShareAdv> items;

    /**
     * When true, every row shows its selection checkbox.
     */
    private boolean isModel;

    public AdvAdapter(Context context, List<ShareAdv> items) {
        this.context = context;
        this.items = items;
    }

    public void setShareAdvs(List<ShareAdv> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setModel(boolean isModel) {
        this.isModel = isModel;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Requires a non-null list. Selected items are removed in place, e.g. flags [true, true,
     * false] leave one item. An emptied list is replaced by null, so getCount then reports zero.
     */
    public void removeMsg() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelect()) {
                items.remove(i);
                // the next item has shifted into index i
                i--;
            }
        }
        if (getCount() == 0) {
            setShareAdvs(null);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the entity's id, not the position.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_adv_share, parent, false);
            holder = new ViewHolder();
            holder.isSelect = (CheckBox) convertView.findViewById(R.id.isSelect);
            holder.read = (ImageView) convertView.findViewById(R.id.msg_red_point);
            holder.titleTV = (TextView) convertView.findViewById(R.id.msg_title);
            holder.contentTV = (TextView) convertView.findViewById(R.id.msg_detail);
            holder.timeTV = (TextView) convertView.findViewById(R.id.msg_time);
            holder.btn = (TextView) convertView.findViewById(R.id.msg_detail_btn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ShareAdv item = items.get(position);
        // A read value of 1 hides the unread red point; any other value shows it.
        if (1 == item.getRead()) {
            holder.read.setVisibility(View.GONE);
        } else {
            holder.read.setVisibility(View.VISIBLE);
        }
        if (isModel) {
            holder.isSelect.setVisibility(View.VISIBLE);
        } else {
            holder.isSelect.setVisibility(View.GONE);
        }
        // The checked state is set on every bind because the row view may be recycled from another
        // item.
        if (item.isSelect()) {
            holder.isSelect.setChecked(true);
        } else {
            holder.isSelect.setChecked(false);
        }
        // Items of type 通知, or with supplier id 0, take this branch first even when their type is
        // app_store. The seconds value is shifted by 28800 before scaling: create_time 1000 gives
        // (1000 + 28800) * 1000 = 29800000 ms.
        if ("通知".equals(item.getType()) || item.getSupplier_id() == 0) {
            holder.btn.setVisibility(View.GONE);
            holder.timeTV.setText(RelativeDateFormat.format(new Date(
                    (item.getCreate_time() + 28800L) * 1000L)));
        } else if ("app_store".equals(item.getType())) {
            holder.btn.setVisibility(View.GONE);
            holder.timeTV.setText(RelativeDateFormat.format(new Date(
                    item.getCreate_time() * 1000L)));
        } else {
            holder.btn.setVisibility(View.VISIBLE);
            // A new listener is set on each bind so that a tap opens the store of the item
            // captured for this row.
            holder.btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, StoreActivity.class);
                    intent.putExtra("id", item.getSupplier_id());
                    context.startActivity(intent);
                }
            });
            holder.timeTV.setText(RelativeDateFormat.format(new Date(
                    (item.getCreate_time() + 28800L) * 1000L)));
        }
        holder.titleTV.setText(item.getTitle());
        holder.contentTV.setText(item.getContent());

        return convertView;
    }

    private static class ViewHolder {
        private CheckBox isSelect;
        private ImageView read;
        private TextView titleTV;
        private TextView contentTV;
        private TextView timeTV;
        private TextView btn;
    }

}
