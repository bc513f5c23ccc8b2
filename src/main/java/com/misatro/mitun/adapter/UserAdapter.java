/*
 * Lists nearby users, each row with an avatar, a name, a distance, a last-located time and a
 * signature. setNearUser swaps the list and redraws. getView reuses a tagged ViewHolder so view
 * lookups happen once per inflated row, and a missing location time or signature falls back to
 * fixed placeholder text.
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
import com.misatro.mitun.entity.NearUser;
import com.misatro.mitun.util.CheckTextUtil;
import com.misatro.mitun.view.CircularImage;

import java.util.List;

public class UserAdapter extends BaseAdapter{
    private Context context;
    private List<NearUser> items;

    public UserAdapter(Context context, List<NearUser> items) {
        this.context= context;
        this.items = items;
    }

    public void setNearUser(List <NearUser> items){
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items!=null?items.size():0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids come from NearUser.getId, so the list must be non-null for any position
        // requested.
        return items.get(position).getId();
    }

    @SuppressWarnings("ResourceType")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder ;
        if(convertView==null){
            convertView= LayoutInflater.from(context).inflate(R.layout.item_user, parent,false);
            holder = new ViewHolder();
            holder.pic = (CircularImage) convertView.findViewById(R.id.item_user_pic);
            holder.name = (TextView) convertView.findViewById(R.id.item_user_name);
            holder.discon = (TextView) convertView.findViewById(R.id.item_user_discon);
            holder.location = (TextView) convertView.findViewById(R.id.item_user_location);
            holder.signature = (TextView) convertView.findViewById(R.id.item_user_signature);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        NearUser item = items.get(position);
        // String.replace is literal, not a regex: it removes each three-character run "[ ]" from
        // the name and leaves any other brackets alone.
        holder.name.setText(item.getUser_name().replace("[ ]",""));
        holder.discon.setText(CheckTextUtil.getDistanceUser(item.getDistance()));
        // Only an empty string becomes "未知" (unknown); a null time is passed through unchanged.
        holder.location.setText("".equals(item.getLocate_time_format())?"未知":item.getLocate_time_format());
        // A null signature shows "无" (none) after the "个性签名: " (personal signature) prefix.
        holder.signature.setText("个性签名: "+(item.getSignature()==null?"无":item.getSignature()));
        String url = item.getUser_avatar();
        // Glide loads the avatar URL into the circular view, centre-cropped with a cross-fade,
        // through the application context.
        Glide.with(context.getApplicationContext()).load(url).centerCrop().crossFade().into(holder.pic);
        return convertView;
    }

    private static class ViewHolder{
        private CircularImage pic;
        private TextView name;
        private TextView discon;
        private TextView location;
        private TextView signature;

    }
}
