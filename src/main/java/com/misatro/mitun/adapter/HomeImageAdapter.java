/*
 * Feeds an endlessly scrolling image banner from one of two lists, home advertisements or
 * phone-page items, chosen by isPhone at construction. getCount reports Integer.MAX_VALUE, and
 * getView maps each position onto the chosen list by position modulo its size, so the banner wraps
 * around. A null or empty list leaves the row unbound. Taps on home items go through onImgClick,
 * which opens a web page, a store or an event by the item's type. Taps on phone items of type 19
 * act on the item's index in the list, and two of those actions require the context to be a
 * KeyboardActivity.
 */
package com.misatro.mitun.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.misatro.mitun.R;
import com.misatro.mitun.activity.EventActivity;
import com.misatro.mitun.activity.KeyboardActivity;
import com.misatro.mitun.activity.SearchActivity;
import com.misatro.mitun.activity.StoreActivity;
import com.misatro.mitun.activity.WebActivity;
import com.misatro.mitun.entity.Advs;
import com.misatro.mitun.entity.PhoneAdvs;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.HttpConnUtil;

import java.util.ArrayList;
import java.util.List;

public class HomeImageAdapter extends BaseAdapter {

    private Context context;
    private List<Advs> advs;
    private List<PhoneAdvs> phoneAdvs;
    private boolean isPhone;

    public HomeImageAdapter(Context context , ArrayList<Advs> advs,ArrayList<PhoneAdvs> phoneAdvs,boolean isPhone){
        this.context = context;
        this.advs = advs;
        this.phoneAdvs = phoneAdvs;
        this.isPhone = isPhone;
    }

    @Override
    public int getCount() {
        // Gives a practically endless row count; with 3 ads, position 7 shows item 7 % 3 = 1.
        return Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not a list item.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_flow_img, parent, false);
            holder.img = (ImageView)convertView.findViewById(R.id.item_flow_img);
            holder.title = (TextView)convertView.findViewById(R.id.item_flow_title);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        if(isPhone){
            if (phoneAdvs != null && !phoneAdvs.isEmpty()){
                // The index within the list is captured for the click handler, which picks its
                // action by that index.
                final int index = position % phoneAdvs.size();
                final PhoneAdvs item = phoneAdvs.get(index);
                // The image path is appended to the fixed server base, and phone items show no
                // title.
                Glide.with(context.getApplicationContext()).load("http://www.appserver.example/"+item.getImg()).placeholder(R.drawable.business_honver).into(holder.img);
                holder.img.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.title.setVisibility(View.GONE);
                // Only type 19 gets a click listener in this bind.
                switch (item.getType()){
                    case 19:
                        holder.img.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                // Index 0 opens search, 1 opens the help page in phone mode, 2
                                // performs a tap on the KeyboardActivity's Phone_btn_one view, and
                                // 3 opens sharing.
                                switch (index){
                                    case 0:
                                        Intent intent = new Intent(context, SearchActivity.class);
                                        context.startActivity(intent);
                                        break;
                                    case 1:
                                        Intent intent1 = new Intent(context, WebActivity.class);
                                        intent1.putExtra("title" , "使用帮助");
                                        intent1.putExtra("isPhone", true);
                                        intent1.putExtra("url", "http://www.appserver.example/android/red/about-tel.html");
                                        context.startActivity(intent1);
                                        break;
                                    case 2:
                                        ((KeyboardActivity)context).doClick(((KeyboardActivity)context).findViewById(R.id.Phone_btn_one));
                                        break;
                                    case 3:
                                        ((KeyboardActivity)context).showShare(MainService.SHARE_TITLE_PHONE,MainService.SHARE_MSG_PHONE
                                                ,MainService.SHARE_URL_PHONE == null ? null : MainService.SHARE_URL_PHONE+ HttpConnUtil.getBase64ID(),
                                                MainService.SHARE_WX_URL_PHONE == null ? null : MainService.SHARE_WX_URL_PHONE+ HttpConnUtil.getBase64ID(),
                                                MainService.SHORT_URL_PHONE == null?null : MainService.SHORT_URL_PHONE+ HttpConnUtil.getBase64ID(),null,true);
                                        break;
                                }
                            }
                        });
                        break;
                }
            }
        }else{
            if (advs != null && !advs.isEmpty()){
                // The same modulo mapping applies to the home list.
                final Advs item = advs.get(position % advs.size());
                Glide.with(context.getApplicationContext()).load(item.getImg()).placeholder(R.drawable.business_honver).into(holder.img);
                holder.img.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.title.setText(item.getName());
                holder.img.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        onImgClick(item);
                    }
                });
            }
        }
        return convertView;
    }

    private class ViewHolder{
        private TextView title;
        private ImageView img;
    }

    /**
     * Types other than 2, 8 and 11 do nothing, and each handled type starts a screen only when its
     * data passes the check.
     */
    public void onImgClick(Advs adv) {
        switch (adv.getType()){
            case 2://链接地址
               String url = adv.getData() != null ? adv.getData().getUrl() : null;
                // A missing, empty or blank URL opens nothing.
                if(url != null && !url.trim().isEmpty()){
                    Intent intent = new Intent(context , WebActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("title", adv.getName());
                    context.startActivity(intent);
                }
                break;
            case 8://跳转详情
                // A share id of 0 or less, or missing data, opens nothing.
                if(adv.getData() != null && adv.getData().getShare_id() > 0){
                    Intent intent = new Intent(context , StoreActivity.class);
                    intent.putExtra("id", adv.getData().getShare_id());
                    context.startActivity(intent);
                }
                break;
            case 11://活动
                // The ad's cate_id is passed as the event id, with isMine false.
                if(adv.getData() != null && adv.getData().getCate_id() > 0){
                    Intent intent = new Intent(context , EventActivity.class);
                    intent.putExtra("event_id", adv.getData().getCate_id());
                    intent.putExtra("isMine", false);
                    context.startActivity(intent);
                }
                break;
        }
    }

}
