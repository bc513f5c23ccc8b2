/*
 * Lists cash-withdrawal records, each row showing the bank name, creation time, formatted amount
 * and a status label. setTakeMoneys replaces the records and redraws. getView reuses a tagged
 * ViewHolder per row and picks the status label from the two-digit state code returned by
 * TakeMoney.getState.
 */
package com.misatro.mitun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.entity.TakeMoney;
import com.misatro.mitun.util.TextFormatUtil;

import java.util.ArrayList;

public class TakeMoneyAdapter extends BaseAdapter {
    private ArrayList<TakeMoney> takeMoneys ;
    private Context context;

    public TakeMoneyAdapter(Context context, ArrayList<TakeMoney> takeMoneys){
        this.takeMoneys = takeMoneys;
        this.context= context;
    }

    public void setTakeMoneys(ArrayList<TakeMoney> takeMoneys){
        this.takeMoneys = takeMoneys;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the adapter can be built before any records load.
        return takeMoneys!=null?takeMoneys.size():0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressWarnings("ResourceType")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null){
            holder = new ViewHolder();
            convertView= LayoutInflater.from(context).inflate(R.layout.item_take_money, parent,false);
            holder.time = (TextView) convertView.findViewById(R.id.item_take_money_time);
            holder.bankName = (TextView) convertView.findViewById(R.id.item_take_money_bankName);
            holder.money = (TextView) convertView.findViewById(R.id.item_take_money_money);
            holder.tate = (TextView) convertView.findViewById(R.id.item_take_money_state);
            convertView.setTag(holder);
        }else{
            holder= (ViewHolder) convertView.getTag();
        }
        TakeMoney takeMoney = takeMoneys.get(position);
        holder.bankName.setText(takeMoney.getBankName());
        holder.time.setText(takeMoney.getCreateTime());
        // The amount goes through TextFormatUtil.moneyFormat before display.
        holder.money.setText(TextFormatUtil.moneyFormat(takeMoney.getMoney()));
        // State codes map to labels in the order of the withdrawal flow: "00" withdrawal
        // requested, "01" review not passed, "02" review passed, "03" payment requested, "04"
        // payment failed and "05" payment succeeded. A switch on a String compares with equals, so
        // a code must match exactly, including its leading zero.
        switch (takeMoney.getState()){
            case "00":
                holder.tate.setText("申请提现");
                break;
            case "01":
                holder.tate.setText("申请未通过审核");
                break;
            case "02":
                holder.tate.setText("申请通过审核");
                break;
            case "03":
                holder.tate.setText("付款已申请");
                break;
            case "04":
                holder.tate.setText("付款失败");
                break;
            case "05":
                holder.tate.setText("付款成功");
                break;
            default:
                break;
        }
        return convertView;
    }

    private static class ViewHolder{
        TextView time;
        TextView bankName;
        TextView money;
        TextView tate;
    }
}
