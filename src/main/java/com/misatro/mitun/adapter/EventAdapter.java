/*
 * Binds a list of events to rows that show name, brief, icon, address and either a submit window
 * or a status, and runs one shared timer that rewrites the button text of events whose submit has
 * not begun. The constructor starts that timer and fixes a reference time, and setEvent swaps the
 * list and refreshes that time. In getView, checkTime sorts each event into open, not yet open or
 * closed. For open events, checkCount decides whether places remain. Buttons of not-yet-open
 * events are registered in the timer's map, and every bind first removes the row's button from it.
 * cancelCount stops the timer.
 */
package com.misatro.mitun.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.misatro.mitun.R;
import com.misatro.mitun.entity.Event;
import com.misatro.mitun.util.CountDownTimer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class EventAdapter extends BaseAdapter {

    private Context context;
    private List<Event> events;
    /**
     * Formats submit times as dates in the GMT+8 zone.
     */
    private SimpleDateFormat sdf;
    private long currentTime;
    private MyCount mMyCount;
    /**
     * When true, every button starts with the signed-up label, otherwise with the details label;
     * closed and full events overwrite it below.
     */
    private boolean fromwhere;

    public EventAdapter(Context context , List<Event> events,boolean fromhere){
        this.fromwhere = fromhere;
        this.context = context;
        this.events = events;
        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        // Taken here and again in setEvent, so checkTime compares against the time of the last
        // load. It is in seconds, shifted back 8 hours (28800 s) like the server's times. For
        // example, a now of 100000 s gives 71200.
        currentTime = System.currentTimeMillis() / 1000 - 60 * 60 * 8;
        mMyCount = new MyCount(currentTime,1000);
        mMyCount.start();
    }

    @Override
    public int getCount() {
        // A null or empty list gives no rows.
        return (events != null && !events.isEmpty())?events.size():0;
    }
    /**
     * Refreshing currentTime here means every row's state is judged again against the reload time;
     * the timer's map is left as it is.
     */
    public void setEvent(List<Event> events){
        this.events = events;
        currentTime = System.currentTimeMillis() / 1000 - 60 * 60 * 8;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return events.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.item_event,
                    parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.item_event_name);
            holder.brief = (TextView)convertView.findViewById(R.id.item_event_brief);
            holder.time = (TextView)convertView.findViewById(R.id.item_event_time);
            holder.addr = (TextView)convertView.findViewById(R.id.item_event_addr);
            holder.btn = (TextView)convertView.findViewById(R.id.item_event_btn);
            holder.pic = (ImageView)convertView.findViewById(R.id.item_event_icon);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Event item = events.get(position);
        holder.name.setText(item.getName());
        holder.brief.setText(item.getBrief());
        Glide.with(context.getApplicationContext()).load(item.getIcon()).centerCrop().crossFade()
                .into(holder.pic);
        // Judged against currentTime from the last load, not the live clock, so a row keeps its
        // state until setEvent is called, and a countdown that reaches zero stays at zero.
        int type = checkTime(item);
        if(fromwhere){
            holder.btn.setText("已报名");
        }else{
            holder.btn.setText("活动详情》");
        }

        // A recycled row no longer counts down for the not-yet-open event it showed before.
        mMyCount.maps.values().remove(holder.btn);
        switch (type) {
            case 0:
                // The choice between the unlimited text and the window rests on event_end_time,
                // while the range shown comes from the submit begin and end times.
                if(checkCount(item)){
                    // Times are in seconds and are multiplied by 1000 for Date's milliseconds.
                    String beginTime = sdf.format(new Date(item.getSubmit_begin_time() * 1000));
                    String endTime = sdf.format(new Date(item.getSubmit_end_time() * 1000));
                    String timeStr = beginTime + "到" + endTime;
                    holder.time.setText(item.getEvent_end_time()==0?"不限到期时间":Html.fromHtml("<font color=#F19F4D>时间: </font>" + timeStr));
                }else{
                    // With no places left, both texts show the full status and the button stops
                    // taking clicks.
                    holder.time.setText("名额已抢光");
                    holder.btn.setText("名额已抢光");
                    holder.btn.setClickable(false);
                }
                break;
            case 1:
                // The timer keeps this button in its map and rewrites its text on every tick,
                // until the row is bound again.
                item.setClose(true);
                holder.time.setText("");
                mMyCount.putBtn(item,holder.btn);
                break;
            case 2:
                holder.time.setText("已结束");
                holder.btn.setText("已结束");
                holder.btn.setClickable(false);
                break;
        }

        holder.addr.setText("地址: " + item.getAddress());
        return convertView;
    }

    /**
     * 是否在报名时间段
     * @param item
     * @return
     */
    private int checkTime(Event item) {
        int type = 0;
        if (item.getSubmit_end_time() != 0 && item.getSubmit_end_time() <= currentTime) {
            type = 2;//过期
        } else if (item.getSubmit_begin_time() == 0 || item.getSubmit_begin_time() <= currentTime) {
            type = 0;//符合
        } else if(item.getSubmit_begin_time() > currentTime){
            type = 1;//未到
        }
        return type;
    }
    /**
     * 名额是否未满
     * @param item
     * @return
     */
    private boolean checkCount(Event item) {
        // An event_count of 0 means places are unlimited; with event_count 50, a submit_count of
        // 49 is open and 50 is full.
        return item.getEvent_count() > item.getSubmit_count() || item.getEvent_count()==0;
    }


    private static class ViewHolder{
        private TextView name;
        private TextView brief;
        private TextView time;
        private TextView addr;
        private ImageView pic;
        private TextView btn;
    }

    private class MyCount extends CountDownTimer{
        /**
         * Maps each not-yet-open event to the button that shows its countdown; getView adds and
         * removes the entries.
         */
        private Map<Event,TextView> maps;
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            maps = new HashMap<Event,TextView>();
        }
        public void putBtn(Event key , TextView view){
            maps.put(key, view);
        }

        @Override
        public void onFinish() {
            // On finish the timer cancels itself, and ticks, and so countdown updates, stop.
            cancel();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Wall-clock milliseconds without the 8-hour shift; the shift is added back to the
            // event time below.
            long now = System.currentTimeMillis();
            for(Map.Entry<Event,TextView> entry : maps.entrySet()){
                // Seconds from the wall clock until submit begins; the 8 hours taken off the
                // server's times are added back. Shown as hours:minutes:seconds, 0 once begun.
                long secondsLeft = Math.max(0, entry.getKey().getSubmit_begin_time() * 1000 + 60 * 60 * 8 * 1000 - now) / 1000;
                // Hours are not wrapped at 24; 3725 s shows 01:02:05 and 90000 s shows 25:00:00.
                entry.getValue().setText(String.format(Locale.getDefault(), "开抢: %02d:%02d:%02d", secondsLeft / 3600, secondsLeft / 60 % 60, secondsLeft % 60));
            }
        }
    }

    /**
     * Stops the shared timer, after which no button text is updated.
     */
    public void cancelCount(){
        mMyCount.cancel();
    }
}
