/*
 * Shows the user's collected stores in a ListView, with a selection mode for choosing stores.
 * Selection lives in states, a map from row position to a checked flag, which setMap and addMap
 * must fill for each index before getView, getIds or delete read it. isShow switches rows between
 * a radio button and an arrow image, and listviewOnclick toggles one position. When the list is
 * null or empty the adapter reports one row and inflates the collect_empty layout instead.
 */
package com.misatro.mitun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.misatro.mitun.R;
import com.misatro.mitun.entity.Store;
import com.misatro.mitun.view.CircularImage;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;

public class CollectAdapter extends BaseAdapter {
    private List<Store> collect;
    private Context context;
    private boolean isshow;
    /**
     * Keyed by list position, so it matches collect only if setMap or addMap runs after each list
     * change; an index with no entry makes the Boolean unboxing throw.
     */
    private HashMap<Integer, Boolean> states;
    private NumberFormat nf = NumberFormat.getNumberInstance();


    public CollectAdapter(Context context, List<Store> collect) {
        this.context = context;
        this.collect = collect;
        nf.setMaximumFractionDigits(2);
        states = new HashMap<Integer, Boolean>();
        // Marks every initial store as unselected.
        setMap();
    }

    public void isShow(boolean isshow) {
        this.isshow = isshow;
        notifyDataSetChanged();
    }

    /**
     * The real store count, unlike getCount, which reports 1 for an empty list.
     */
    public int getListSize() {
        return collect == null || collect.isEmpty() ? 0 : collect.size();
    }

    public void setMap() {
        if (collect != null) {
            for (int i = 0; i < collect.size(); i++) {
                states.put(i, false);
            }
        }
    }

    /**
     * Marks the last size positions unselected after size stores were appended; growing from 10 to
     * 15 stores and calling addMap(5) fills indices 10 to 14.
     */
    public void addMap(int size) {
        if (collect != null) {
            for (int i = collect.size() - size; i < collect.size(); i++) {
                states.put(i, false);
            }
        }
    }

    /**
     * Joins the ids of the selected stores, each followed by a comma: ids 5 and 9 give 5,9,
     * because trim removes only whitespace. Returns null for a null list and an empty string when
     * nothing is selected.
     */
    public String getIds() {
        String s = null;
        if (collect != null) {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < collect.size(); i++) {
                if (states.get(i)) {
                    buffer.append(collect.get(i).getId());
                    buffer.append(",");
                }
            }
            s = buffer.toString().trim();
        }
        return s;
    }

    /**
     * When every store is selected the list becomes null. In all cases the flags are then reset to
     * false for whatever list remains.
     */
    public void delete() {
        int count = 0;
        for (int i = 0; i < collect.size(); i++) {
            if (states.get(i)) {
                count++;
            }
        }
        if (count == collect.size()) {
            setStores(null);
        }
        setMap();
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        // One placeholder row stands in when there is nothing to show.
        return collect == null || collect.isEmpty() ? 1 : collect.size();
    }

    public void setStores(List<Store> collect) {
        this.collect = collect;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return collect.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The placeholder row gets id 1.
        return collect == null || collect.isEmpty() ? 1 : collect.get(position).getId();
    }

    public void listviewOnclick(int position) {
        if (states.get(position)) {
            states.put(position, false);
        } else states.put(position, true);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (collect == null || collect.isEmpty()) {
            // Inflated untagged each time, so a view recycled from this layout has no holder,
            // which the null check below handles.
            convertView = LayoutInflater.from(context).inflate(R.layout.collect_empty, parent, false);
            return convertView;
        }
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_collect, parent, false);
            holder.collect_address = (TextView) convertView.findViewById(R.id.collect_address);
            holder.collect_tel = (TextView) convertView.findViewById(R.id.collect_tel);
            holder.title = (TextView) convertView.findViewById(R.id.collect_title);
            holder.radiobutton_layout = (LinearLayout) convertView.findViewById(R.id.radiobutton_layout);
            holder.rb_select = (RadioButton) convertView.findViewById(R.id.rb_select);
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageview_right);
            holder.pic = (CircularImage) convertView.findViewById(R.id.item_store_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A view left over from the empty placeholder carries no tag, so a fresh item_collect
            // row is inflated in its place.
            if (holder == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_collect, parent, false);
                holder.collect_address = (TextView) convertView.findViewById(R.id.collect_address);
                holder.collect_tel = (TextView) convertView.findViewById(R.id.collect_tel);
                holder.title = (TextView) convertView.findViewById(R.id.collect_title);
                holder.radiobutton_layout = (LinearLayout) convertView.findViewById(R.id.radiobutton_layout);
                holder.rb_select = (RadioButton) convertView.findViewById(R.id.rb_select);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageview_right);
                holder.pic = (CircularImage) convertView.findViewById(R.id.item_store_img);
                convertView.setTag(holder);
            }
        }
        final Store item = collect.get(position);

        holder.title.setText(item.getName());
        holder.collect_address.setText("地址：" + item.getAddress());
        holder.collect_tel.setText("电话：" + item.getTel());
        boolean isSelected = states.get(position);
        if (isSelected) {
            holder.rb_select.setChecked(true);
        } else holder.rb_select.setChecked(false);
        // Selection mode shows the radio button area and hides the arrow image; normal mode does
        // the reverse.
        if (isshow) {
            holder.radiobutton_layout.setVisibility(View.VISIBLE);
            holder.imageView.setVisibility(View.GONE);
        } else {
            holder.radiobutton_layout.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.VISIBLE);
        }
        String url = item.getPreview();
        // 加载图片
        Glide
                .with(context.getApplicationContext())
                .load(url)
                .centerCrop()
                .crossFade()
                .into(holder.pic);

        return convertView;
    }

    private static class ViewHolder {
        private TextView title;
        private TextView collect_address;
        private TextView collect_tel;
        private LinearLayout radiobutton_layout;
        private ImageView imageView;
        private RadioButton rb_select;
        private CircularImage pic;
    }
}
