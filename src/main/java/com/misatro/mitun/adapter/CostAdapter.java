/*
 * Lists either spending or earning records in a ListView, chosen once by the type passed to the
 * constructor. Type 0 rows show the business name, the saved amount and the trade time with the
 * tip hidden. Type 1 rows show the record type, the earned amount, the creation time and a colored
 * transfer state. setJuniors swaps the list and refreshes.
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
import com.misatro.mitun.entity.CostRows;

import java.util.List;

public class CostAdapter extends BaseAdapter {

    private Context context;
    private List<CostRows> rows;
    /**
     * Only 0 and 1 fill the row text; other values leave the views as they were inflated or
     * recycled.
     */
    private int type;//0:已经花费 1： 已经收益

    public CostAdapter(Context context, List<CostRows> rows, int type) {
        this.rows = rows;
        this.context = context;
        this.type = type;
    }

    public void setJuniors(List<CostRows> rows) {
        this.rows = rows;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows != null ? rows.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        ViewHolder holder;
        if (converView == null) {
            holder = new ViewHolder();
            converView = LayoutInflater.from(context).inflate(R.layout.item_cost, parent, false);
            holder.name = (TextView) converView.findViewById(R.id.item_cost_name);
            holder.money = (TextView) converView.findViewById(R.id.item_cost_money);
            holder.time = (TextView) converView.findViewById(R.id.item_cost_time);
            holder.tip = (TextView) converView.findViewById(R.id.item_cost_tip);
            converView.setTag(holder);
        } else {
            holder = (ViewHolder) converView.getTag();
        }
        CostRows item = rows.get(position);
        StringBuilder msg = new StringBuilder();
        switch (type) {
            case 0://花费
                holder.name.setText(item.getBusinessName());
                msg.append("节省: ").append(item.getPurchaseDiscount());
                holder.money.setText(msg.toString());
                holder.time.setText(item.getTradeTime());
                // INVISIBLE keeps the tip's space in the layout while hiding it.
                holder.tip.setVisibility(View.INVISIBLE);
                break;
            case 1://收益
                holder.name.setText(item.getType());
                msg.append("收益: ").append(item.getMoney());
                holder.money.setText(msg.toString());
                holder.time.setText(item.getCreateTime());
                holder.tip.setVisibility(View.VISIBLE);
                // The state 未到账 is drawn in blue and any other state in gray.
                if ("未到账".equals(item.getTransState())) {
                    holder.tip.setTextColor(Color.parseColor("#0055FF"));
                } else {
                    holder.tip.setTextColor(Color.parseColor("#9B9B9B"));
                }
                holder.tip.setText(item.getTransState());
                break;
        }
        return converView;
    }

    private static class ViewHolder {
        TextView name;
        TextView money;
        TextView time;
        TextView tip;
    }
}
