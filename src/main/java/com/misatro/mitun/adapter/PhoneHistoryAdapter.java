/*
 * Shows call-log entries in a list, one row each with a name, a number, a time and a carrier label
 * derived from the number. setNearUser swaps the list and redraws. getView reuses a tagged
 * ViewHolder, so view lookups run once per inflated row, and missed calls are marked with a red
 * name.
 */
package com.misatro.mitun.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.entity.CallsLog;
import com.misatro.mitun.util.CheckTextUtil;

import java.util.ArrayList;

public class PhoneHistoryAdapter extends BaseAdapter {
    private Context context;
    private ArrayList <CallsLog> items;

    public PhoneHistoryAdapter(Context context, ArrayList <CallsLog> items) {
        this.context= context;
        this.items = items;

    }

    public void setNearUser(ArrayList <CallsLog> items){
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the adapter can be built before the log is loaded.
        return items!=null?items.size():0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressWarnings("ResourceType")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder ;
        if(convertView==null){
            convertView= LayoutInflater.from(context).inflate(R.layout.item_phone_history, parent,false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.item_phone_history_name);
            holder.phone = (TextView) convertView.findViewById(R.id.item_phone_history_phone);
            holder.time = (TextView) convertView.findViewById(R.id.item_phone_history_time);
            holder.operator = (TextView) convertView.findViewById(R.id.item_phone_history_operator);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        CallsLog item = items.get(position);
        // With no stored name, the number moves into the name slot and the second line stays
        // blank, so an unnamed caller still shows one prominent line.
        if(item.getName() == null){
            holder.phone.setText("");
            holder.name.setText(item.getNumber());
        }else{
            holder.phone.setText(item.getNumber());
            holder.name.setText(item.getName());
        }
        // "未接" is the missed-call type. Such rows get opaque red text and every other type gets
        // the grey #545454; both branches set a colour, so a recycled row never keeps the previous
        // one.
        if("未接".equals(item.getType())){
            holder.name.setTextColor(0xffff0000);
        }else{
            holder.name.setTextColor(Color.parseColor("#545454"));
        }
        // The carrier label comes from CheckTextUtil.checkPhoneOperator applied to the raw number.
        holder.operator.setText(CheckTextUtil.checkPhoneOperator(item.getNumber()));
        holder.time.setText(item.getTime());
        return convertView;
    }

    private static class ViewHolder{
        private TextView name;
        private TextView phone;
        private TextView time;
        private TextView operator;

    }
}
