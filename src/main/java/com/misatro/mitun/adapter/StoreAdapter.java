/*
 * Lists stores with a title, review count, address, distance, cashback badge, free badge, logo and
 * five-star rating. When the list is null or empty, getCount reports one row and getView inflates
 * a no-data placeholder in its place. upDateCashBack writes cashback values and free flags into
 * stores already in the list, matching them by position, and can re-sort the stores by their
 * natural order before redrawing. Rows reuse a tagged ViewHolder, and a recycled view that lacks a
 * tag is replaced by a fresh store row.
 */
package com.misatro.mitun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.misatro.mitun.R;
import com.misatro.mitun.entity.Store;
import com.misatro.mitun.util.CheckTextUtil;
import com.misatro.mitun.util.TextFormatUtil;
import com.misatro.mitun.view.CircularImage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StoreAdapter extends BaseAdapter {
    private Context context;
    private List<Store> business;
    /**
     * Multiplier that turns a cashback fraction into a percentage. It is built from the decimal
     * string of 100, so the product stays exact.
     */
    private BigDecimal b2 = new BigDecimal(Double.toString(100));

    public StoreAdapter(Context context, ArrayList<Store> business) {
        this.context = context;
        this.business = business;
    }

    @Override
    public int getCount() {
        // Reporting 1 for an empty list makes room for the single no-data row built in getView.
        return business != null&& !business.isEmpty() ? business.size():1;
    }

    public void setStores( ArrayList<Store> stores){
        business = stores;
        notifyDataSetChanged();
    }

    @Override
    public Store getItem(int position) {
        // Out-of-range positions, and the placeholder row shown for an empty list, give null
        // rather than throwing.
        return business!=null&& position >= 0&& position<business.size()?business.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        return business != null&& !business.isEmpty() ? business.get(position).getId():0;
    }

    /**
     * Takes maxCashBacks and frees as parallel lists; frees must hold at least as many entries as
     * maxCashBacks, because each value's index is used to read the matching flag. Sorting, when
     * requested, happens only after every value has been written.
     */
    public void upDateCashBack(ArrayList <Double> maxCashBacks, ArrayList<Integer> frees, boolean isLoad, boolean isSort){
        if(isLoad){
            // When loading more, the values belong to the last stores in the list. For example,
            // with 10 stores and 3 values, count goes 3, 2, 1, so stores 7, 8 and 9 receive
            // entries 0, 1 and 2 of both lists; otherwise the values apply from index 0 upward.
            int count = maxCashBacks.size();
            for(Double s : maxCashBacks){
                business.get(business.size()-count).setMaxCashBack(s);
                int f = frees.get(maxCashBacks.size()-count);
                business.get(business.size()-count).setIsFree(f);
                count--;
            }
        }else{
            int count = 0;
            for(Double s : maxCashBacks){
                business.get(count).setMaxCashBack(s);
                int f = frees.get(count);
                business.get(count).setIsFree(f);
                count++;
            }
        }
        if(isSort){
            Collections.sort(business);
        }
        notifyDataSetChanged();
    }

    @SuppressWarnings("ResourceType")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(business==null || business.isEmpty()){
            // The placeholder view is never tagged and is inflated fresh on every call, whatever
            // convertView holds.
            convertView= LayoutInflater.from(context).inflate(R.layout.item_list_no_data, parent,false);
        } else{
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_store, parent, false);
                holder.title = (TextView) convertView.findViewById(R.id.item_store_title);
                holder.comment_count = (TextView) convertView.findViewById(R.id.item_store_comment_count);
                holder.match = (TextView) convertView.findViewById(R.id.item_store_match);
                holder.distance = (TextView) convertView.findViewById(R.id.item_store_distance);
                holder.discount = (TextView) convertView.findViewById(R.id.item_store_discount);
                holder.red_packet = (TextView) convertView.findViewById(R.id.item_store_red_packet);
                holder.pic = (CircularImage) convertView.findViewById(R.id.item_store_img);
                holder.return_cost = (ImageView) convertView.findViewById(R.id.item_store_return);
                holder.free_cost = (ImageView) convertView.findViewById(R.id.item_store_free);
                holder.stars = new ImageView[5];
                holder.stars[0] = (ImageView) convertView.findViewById(R.id.item_store_star_first);
                holder.stars[1] = (ImageView) convertView.findViewById(R.id.item_store_star_second);
                holder.stars[2] = (ImageView) convertView.findViewById(R.id.item_store_star_third);
                holder.stars[3] = (ImageView) convertView.findViewById(R.id.item_store_star_fourth);
                holder.stars[4] = (ImageView) convertView.findViewById(R.id.item_store_star_fifth);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // A recycled view can be the untagged no-data placeholder once stores arrive, so
                // it is dropped and a real store row is inflated in its place.
                if (holder == null) {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_store, parent, false);
                    holder.title = (TextView) convertView.findViewById(R.id.item_store_title);
                    holder.comment_count = (TextView) convertView.findViewById(R.id.item_store_comment_count);
                    holder.match = (TextView) convertView.findViewById(R.id.item_store_match);
                    holder.distance = (TextView) convertView.findViewById(R.id.item_store_distance);
                    holder.discount = (TextView) convertView.findViewById(R.id.item_store_discount);
                    holder.red_packet = (TextView) convertView.findViewById(R.id.item_store_red_packet);
                    holder.pic = (CircularImage) convertView.findViewById(R.id.item_store_img);
                    holder.return_cost = (ImageView) convertView.findViewById(R.id.item_store_return);
                    holder.free_cost = (ImageView) convertView.findViewById(R.id.item_store_free);
                    holder.stars = new ImageView[5];
                    holder.stars[0] = (ImageView) convertView.findViewById(R.id.item_store_star_first);
                    holder.stars[1] = (ImageView) convertView.findViewById(R.id.item_store_star_second);
                    holder.stars[2] = (ImageView) convertView.findViewById(R.id.item_store_star_third);
                    holder.stars[3] = (ImageView) convertView.findViewById(R.id.item_store_star_fourth);
                    holder.stars[4] = (ImageView) convertView.findViewById(R.id.item_store_star_fifth);
                    convertView.setTag(holder);
                }
            }

            final Store item = business.get(position);
            // The store name is passed through CheckTextUtil.MatchLength with a limit of 10, and
            // the comment count gets the "评价" (reviews) suffix.
            holder.title.setText(CheckTextUtil.MatchLength(item.getName(), 10));
            holder.comment_count.setText(item.getComment_count()+"评价");
            holder.match.setText(item.getApi_address());
            holder.distance.setText(CheckTextUtil.getDistance(item.getDistance()));

            if (item.getMaxCashBack() > 0.0) {
                holder.discount.setVisibility(View.VISIBLE);
                holder.red_packet.setVisibility(View.VISIBLE);
                // Going through Double.toString and BigDecimal avoids binary rounding before the
                // int cast. In double arithmetic, 0.29 * 100 is 28.999999999999996 and would
                // truncate to 28, while this path yields 29.00 and shows "29%". With no cashback,
                // the discount text collapses, but the red-packet and return icons turn INVISIBLE
                // and keep their space.
                BigDecimal b1 = new BigDecimal(Double.toString(item.getMaxCashBack()));
                holder.discount.setText((int) (b1.multiply(b2).doubleValue()) + "%");
                holder.return_cost.setVisibility(View.VISIBLE);
            } else {
                holder.discount.setVisibility(View.GONE);
                holder.red_packet.setVisibility(View.INVISIBLE);
                holder.return_cost.setVisibility(View.INVISIBLE);
            }
            // Only a flag of exactly 1 shows the free badge.
            if(item.getIsFree() == 1){
                holder.free_cost.setVisibility(View.VISIBLE);
            }else {
                holder.free_cost.setVisibility(View.GONE);
            }
            // Glide is bound to the application context, so the logo load is not tied to the
            // hosting screen's lifecycle.
            Glide.with(context.getApplicationContext()).load(item.getLogo()).centerCrop().crossFade().into(holder.pic);

            // All five stars are reset to empty first, so a recycled row never keeps filled stars
            // from its previous store.
            for(int i = 0; i<holder.stars.length; i++){
                holder.stars[i].setImageResource(R.drawable.kongxin);
            }
            // The average is truncated, not rounded, so 3.8 fills the first three stars.
            int sCount = (int)item.getAvg_point();
            for(int i = 0; i<sCount; i++){
                holder.stars[i].setImageResource(R.drawable.quanxin);
            }
        }
        return convertView;
    }


    private static class ViewHolder{
        TextView title;
        TextView comment_count;
        TextView match;
        TextView distance;
        TextView discount;
        TextView red_packet;
        ImageView return_cost;
        ImageView free_cost;
        CircularImage pic;
        ImageView[] stars;
    }
}
