/*
 * Lists the user's grabbed packets as rows with a round preview image, business name and
 * advertiser content. When the list is null or empty it shows one no-data row and reports a count
 * of 1 for it. The no-data row is inflated without a holder, so a recycled view with no tag is
 * replaced by a fresh item_packet row instead of being reused.
 */
package com.misatro.mitun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.misatro.mitun.R;
import com.misatro.mitun.entity.PacketGrab;
import com.misatro.mitun.view.CircularImage;

import java.util.List;

public class MinePacketAdapter extends BaseAdapter {

    private Context context;
    private List<PacketGrab> collect;

    public MinePacketAdapter(Context context, List<PacketGrab> store) {
        this.context = context;
        collect = store;
    }

    @Override
    public int getCount() {
        return (collect != null && !collect.isEmpty()) ? collect.size() : 1;
    }

    public void setStores(List<PacketGrab> collect) {
        this.collect = collect;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return collect.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not a packet field.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // The no-data row is inflated fresh on each call and left untagged.
        if (collect == null || collect.size() == 0) {
            view = LayoutInflater.from(context).inflate(R.layout.item_list_no_data, parent, false);
            return view;
        }
        ViewHolder viewHolder = null;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_packet, parent, false);
            viewHolder.user_image = (CircularImage) view.findViewById(R.id.item_store_img);
            viewHolder.name = (TextView) view.findViewById(R.id.store_name);
            viewHolder.remark = (TextView) view.findViewById(R.id.store_active);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
            // A missing holder means the recycled view was the no-data row.
            if (viewHolder == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_packet, parent, false);
                viewHolder.user_image = (CircularImage) view.findViewById(R.id.item_store_img);
                viewHolder.name = (TextView) view.findViewById(R.id.store_name);
                viewHolder.remark = (TextView) view.findViewById(R.id.store_active);
                view.setTag(viewHolder);
            }
        }
        // The preview path is appended to a fixed server prefix, and the no_user image shows until
        // it loads.
        Glide.with(context.getApplicationContext()).load("http://www.appserver.example/mapi/." + collect.get(position).getPreview()).placeholder(R.drawable.no_user).into(viewHolder.user_image);
        viewHolder.name.setText(collect.get(position).getBusinessName());
        viewHolder.remark.setText(collect.get(position).getAdver_content());
        return view;
    }

    private static class ViewHolder {
        CircularImage user_image;
        TextView name;
        TextView remark;
    }

}
