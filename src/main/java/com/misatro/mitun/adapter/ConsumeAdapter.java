/*
 * Lists consumption records in a ListView whose rows can be dragged from the left edge to reveal a
 * delete button. setConsumes swaps the list and refreshes. getView binds merchant, time, amount
 * and a status label, and turns a delete tap into a Handler message. The transaction status code
 * picks the label, its color and whether the name and amount are struck through.
 */
package com.misatro.mitun.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.misatro.mitun.R;
import com.misatro.mitun.entity.Consume;

import java.util.ArrayList;

public class ConsumeAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Consume> consumes;
    /**
     * Receives the delete requests sent by the rows; it must be non-null before any delete button
     * is tapped.
     */
    private Handler handler;

    public ConsumeAdapter(Context context, ArrayList<Consume> consumes, Handler handler) {
        this.context = context;
        this.consumes = consumes;
        this.handler = handler;
    }

    public void setConsumes(ArrayList<Consume> consumes) {
        this.consumes = consumes;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return consumes != null ? consumes.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return consumes != null ? consumes.get(position) : null;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_consume, viewGroup, false);
            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.item_consume_name);
            holder.date = (TextView) view.findViewById(R.id.item_consume_date);
            holder.money = (TextView) view.findViewById(R.id.item_consume_money);
            holder.state = (TextView) view.findViewById(R.id.item_consume_state);
            holder.swipeLayout = (SwipeLayout) view.findViewById(R.id.consume_swipeLayout);
            holder.deleteBtn = (Button) view.findViewById(R.id.item_consume_delete);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final Consume consume = consumes.get(position);
        // The show mode and the left drag view are set on every bind, recycled rows included.
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, view.findViewById(R.id.bottom_wrapper));
        // Replaced on each bind so that the captured consume is this row's record.
        holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message has what 201 and the record's order id as obj. The handler's
                // owner performs the deletion.
                Message msg = Message.obtain();
                msg.what = 201;
                msg.obj = consume.getOrder_id();
                handler.sendMessage(msg);
            }
        });
        holder.name.setText(consume.getMerchant_name());
        // Removes every .0 substring, e.g. 12:30:00.0 becomes 12:30:00.
        holder.date.setText(consume.getOrder_time().replace(".0", ""));
        holder.money.setText(consume.getOrder_money() + " 元");
        // Each case sets the text, the color and both paint flags, because a recycled row may
        // still carry another record's strike-through. A code that matches no case leaves the
        // previous row's label and flags. setFlags replaces all paint flags, so 0 clears
        // strike-through along with any other flag.
        switch (consume.getTransaction_status()) {
            case "00"://已確認
                holder.state.setText("已确认");
                holder.state.setTextColor(context.getResources().getColor(R.color.text_gray));
                holder.money.getPaint().setFlags(0);
                holder.name.getPaint().setFlags(0);
                break;
            case "01"://已作廢
                holder.state.setText("已取消");
                holder.state.setTextColor(context.getResources().getColor(R.color.text_gray));
                // Cancelled and refunded records have their name and amount struck through.
                holder.money.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                holder.name.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                break;
            case "07"://退款成功
                holder.state.setText("退款成功");
                holder.state.setTextColor(context.getResources().getColor(R.color.text_gray));
                holder.money.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                holder.name.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                break;
            case "10"://未付款
                holder.state.setText("未支付");
                holder.state.setTextColor(context.getResources().getColor(R.color.orange));
                holder.money.getPaint().setFlags(0);
                holder.name.getPaint().setFlags(0);
                break;
            case "05"://申請退款中
                holder.state.setText("申请退款中");
                holder.state.setTextColor(context.getResources().getColor(R.color.actionsheet_blue));
                holder.money.getPaint().setFlags(0);
                holder.name.getPaint().setFlags(0);
                break;
            case "06"://申請退款被拒絕
                holder.state.setText("申请被拒绝");
                holder.state.setTextColor(context.getResources().getColor(R.color.actionsheet_red));
                holder.money.getPaint().setFlags(0);
                holder.name.getPaint().setFlags(0);
                break;
            case "11"://待確認
                holder.state.setText("待确认");
                holder.state.setTextColor(context.getResources().getColor(R.color.orange));
                holder.money.getPaint().setFlags(0);
                holder.name.getPaint().setFlags(0);
                break;
        }

        return view;
    }

    private static class ViewHolder {
        private TextView name;
        private TextView date;
        private TextView money;
        private TextView state;
        private SwipeLayout swipeLayout;
        private Button deleteBtn;
    }
}
