/*
 * Lists juniors by user name and mobile number in item_junior rows, and setJuniors swaps the list
 * and refreshes the views.
 */
package com.misatro.mitun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.entity.Junior;

import java.util.List;

public class JuniorAdapter extends BaseAdapter {
    private List<Junior> juniors;
    private Context context;

    public JuniorAdapter(Context context,List<Junior> juniors){
        this.juniors = juniors;
        this.context = context;
    }

    /**
     * The list is held by reference and is not copied.
     */
    public void setJuniors(List<Junior> juniors){
        this.juniors = juniors;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list gives no rows, and an empty one gives none either.
        return juniors !=null ? juniors.size():0;
    }

    @Override
    public Object getItem(int position) {
        return juniors.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the juniors' own ids.
        return juniors.get(position).getId();
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {

        // Rows are reused through the holder kept in each view's tag.
        ViewHolder holder = null;
        if(converView == null){
            holder = new ViewHolder();
            converView = LayoutInflater.from(context).inflate(R.layout.item_junior, parent, false);
            holder.nameTV = (TextView)converView.findViewById(R.id.item_junior_name);
            holder.phoneTV = (TextView)converView.findViewById(R.id.item_junior_phone);
            converView.setTag(holder);
        }else {
            holder = (ViewHolder) converView.getTag();
        }
        Junior item = juniors.get(position);
        holder.nameTV.setText(item.getUser_name());
        holder.phoneTV.setText(item.getMobile());

        return converView;
    }

    private static class ViewHolder{
        private TextView nameTV;
        private TextView phoneTV;
    }
}
