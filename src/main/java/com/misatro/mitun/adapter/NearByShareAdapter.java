/*
 * Binds a social feed list whose rows show a poster's name, relative post time, collapsible text
 * with smileys, avatar, an optional image grid and a like counter or a cancel icon. getView fills
 * a ViewHolder per row and wires click handlers that open the user detail, the image pager, the
 * login screen or a shared dialog. A like click updates the row's NearByShare in place at once,
 * then doPoint_Like sends the change through MainService.REQUEST_QUEUE. The inner
 * NoScrollGridAdapter lays out each post's thumbnails. context must be a BaseActivity, since it is
 * cast to one for the dialog and to Activity for screen metrics.
 */
package com.misatro.mitun.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.misatro.mitun.R;
import com.misatro.mitun.activity.BaseActivity;
import com.misatro.mitun.activity.ImagePagerActivity;
import com.misatro.mitun.activity.LoginActivity;
import com.misatro.mitun.activity.UserDetailActivity;
import com.misatro.mitun.entity.NearByShare;
import com.misatro.mitun.fragment.Mysay_Dialog;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.CheckTextUtil;
import com.misatro.mitun.util.HttpConnUtil;
import com.misatro.mitun.util.RelativeDateFormat;
import com.misatro.mitun.util.ZSBSmileUtils;
import com.misatro.mitun.view.CircularImage;
import com.misatro.mitun.view.CollapsibleTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微商圈
 */
public class NearByShareAdapter extends BaseAdapter {

    /**
     * Used to inflate layouts, load resources, start activities and show toasts, and cast to
     * BaseActivity and Activity, so it must be an activity that is a BaseActivity.
     */
    private Context context;
    private List<NearByShare> items;
    private Mysay_Dialog dialog;
    /**
     * Row mode fixed at construction: 2 hides the like counter and shows the cancel icon, 1 does
     * the reverse, and any other value keeps the layout's own visibility.
     */
    private int type;
    /**
     * Replaces the whole list and redraws; a null or empty list switches the view to the single
     * no-data row.
     */
    public void setNearByShare(List<NearByShare> items) {
        this.items = items;
        notifyDataSetChanged();
    }
    public NearByShareAdapter(Context context, List<NearByShare> items,int type) {
        this.context = context;
        this.items = items;
        this.type = type;
        // One dialog instance is shared by every row's cancel icon and retargeted with the clicked
        // post's id on each click.
        dialog = new Mysay_Dialog();
    }
    @Override
    public int getCount() {
        // An empty or null list still reports one row so getView can show the no-data placeholder:
        // 0 items gives 1, 3 items give 3.
        if (items != null && !items.isEmpty()) {
            return items.size();
        }
        return 1;
    }
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
    @Override
    public long getItemId(int position) {
        // Ids are the poster's user id, so two posts by the same user share an id; the placeholder
        // row gets 0.
        if (items != null && !items.isEmpty()) {
            return items.get(position).getUser_id();
        }
        return 0;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Without items, the else branch inflates item_list_no_data instead of a feed row.
        if (items != null && items.size() != 0) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.friends_circle_item, parent, false);
                // 在holder对象中保存上述控件,便于重用
                holder.name = (TextView) convertView.findViewById(R.id.tv_activity_reply_name);
                holder.time = (TextView) convertView.findViewById(R.id.tv_activity_reply_time);
                holder.content = (CollapsibleTextView) convertView.findViewById(R.id.tv_activity_reply_content);
                holder.number = (TextView) convertView.findViewById(R.id.tv_activity_reply);
                holder.mCircularImage = (CircularImage) convertView.findViewById(R.id.iv_avatar);
                holder.images = (GridView) convertView.findViewById(R.id.gridview);
                holder.image_cancel = (ImageView) convertView.findViewById(R.id.image_cancle);
                // Visibility is set only when a row is inflated, which is enough because type
                // never changes after construction.
                if (type == 2) {
                    holder.number.setVisibility(View.GONE);
                    holder.image_cancel.setVisibility(View.VISIBLE);
                } else if (type ==1){
                    holder.number.setVisibility(View.VISIBLE);
                    holder.image_cancel.setVisibility(View.GONE);
                }
                convertView.setTag(holder);
            } else {
                // A recycled view without a tag is the no-data placeholder, which never got a
                // holder, so it is thrown away and a real feed row is inflated in its place.
                if (convertView.getTag() == null) {
                    holder = new ViewHolder();
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                if (convertView.getTag() == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.friends_circle_item, parent, false);
                    holder.name = (TextView) convertView.findViewById(R.id.tv_activity_reply_name);
                    holder.time = (TextView) convertView.findViewById(R.id.tv_activity_reply_time);
                    holder.content = (CollapsibleTextView) convertView.findViewById(R.id.tv_activity_reply_content);
                    holder.number = (TextView) convertView.findViewById(R.id.tv_activity_reply);
                    holder.mCircularImage = (CircularImage) convertView.findViewById(R.id.iv_avatar);
                    holder.images = (GridView) convertView.findViewById(R.id.gridview);
                    holder.image_cancel = (ImageView) convertView.findViewById(R.id.image_cancle);
                    if (type == 2) {
                        holder.number.setVisibility(View.GONE);
                        holder.image_cancel.setVisibility(View.VISIBLE);
                    } else if (type ==1){
                        holder.number.setVisibility(View.VISIBLE);
                        holder.image_cancel.setVisibility(View.GONE);
                    }
                    convertView.setTag(holder);
                }
            }
            final NearByShare item = items.get(position);
            holder.name.setText(item.getUser_name());
            // getCreate_time is taken as seconds, shifted by 28800 and scaled to milliseconds,
            // e.g. 1000 becomes (1000 + 28800) * 1000 = 29800000 ms before relative formatting.
            holder.time.setText(RelativeDateFormat.format(new Date((item.getCreate_time() + 28800L) * 1000L)));
            // The flag is set on every bind, because a recycled CollapsibleTextView would
            // otherwise keep the previous post's state.
            if (item.isShow()){
                holder.content.setFlag(true);
            }else{
                holder.content.setFlag(false);
            }
            // Text is first passed through CheckTextUtil.checkReplace, then turned into smiley
            // spans, so it must be set as SPANNABLE to keep those spans.
            holder.content.setDesc(ZSBSmileUtils.getSmiledText(context,CheckTextUtil.checkReplace(item.getContent())), TextView.BufferType.SPANNABLE);
            // Handlers are replaced on each bind so a recycled row acts on its current position,
            // not the one it was created for.
            holder.image_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.SetMysay_Dialog(context,items.get(position).getId());
                    // The post id is passed to the dialog before show, so the dialog always acts
                    // on the row that was tapped.
                    dialog.show(((BaseActivity)context).getSupportFragmentManager(), "dialog2");                }
            });
            holder.mCircularImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(context,UserDetailActivity.class);
                    intent.putExtra("name", item.getUser_name());
                    intent.putExtra("id", item.getUser_id());
                    intent.putExtra("avatar", item.getUser_avatar());
                    intent.putExtra("signature", item.getSignature());
                    context.startActivity(intent);
                }
            });
            // Only has_image equal to 1 shows the grid; a new grid adapter is built on every bind
            // from this post's images.
            if (1 == item.getHas_image()) {
                holder.images.setVisibility(View.VISIBLE);
                NoScrollGridAdapter adapter = new NoScrollGridAdapter(item.getImages());
                holder.images.setAdapter(adapter);
            } else {
                holder.images.setVisibility(View.GONE);
            }

            // Glide is tied to the application context, so loads are not cancelled with the
            // activity's lifecycle.
            Glide.with(context.getApplicationContext())
                    .load(item.getUser_avatar())
                    .centerCrop()
                    .crossFade()
                    .into(holder.mCircularImage);

            // Status 0 gets press_zan and any other status pressdown_zan; setBounds is required
            // because setCompoundDrawables draws with the drawable's own bounds.
            Drawable drawable_Top;
            if (item.getPoint_like_status() == 0) {
                drawable_Top = context.getResources().getDrawable(R.drawable.press_zan);
            } else {
                drawable_Top = context.getResources().getDrawable(R.drawable.pressdown_zan);
            }
            if (drawable_Top != null) {
                drawable_Top.setBounds(0, 0, drawable_Top.getMinimumWidth(), drawable_Top.getMinimumHeight());
                holder.number.setCompoundDrawables(drawable_Top, null, null, null);
            }
            holder.number.setText(String.valueOf(item.getPoint_like_count()));
            final ViewHolder itemHolder = holder;
            holder.number.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no logged-in user the click only opens LoginActivity and the like state
                    // stays unchanged.
                    if (MainService.USER == null){
                        Intent intent = new Intent(context,LoginActivity.class);
                        context.startActivity(intent);
                    } else {
                        Drawable drawable_Top;
                        // The item is changed before the server replies and the row is redrawn
                        // directly without notifyDataSetChanged: count 5 with status 0 becomes 6
                        // with status 1 and sends type 1; a second click returns to 5 and 0 and
                        // sends type 0.
                        if (item.getPoint_like_status() == 0) {
                            drawable_Top = context.getResources().getDrawable(R.drawable.pressdown_zan);
                            items.get(position).setPoint_like_count(item.getPoint_like_count() + 1);
                            items.get(position).setPoint_like_status(1);
                            itemHolder.number.setText(String.valueOf(item.getPoint_like_count()));
                            doPoint_Like(item.getId(),1);
                        } else {
                            drawable_Top = context.getResources().getDrawable(R.drawable.press_zan);
                            items.get(position).setPoint_like_count(item.getPoint_like_count() - 1);
                            items.get(position).setPoint_like_status(0);
                            doPoint_Like(item.getId(),0);
                        }
                        itemHolder.number.setText(String.valueOf(item.getPoint_like_count()));
                        if (drawable_Top != null) {
                            drawable_Top.setBounds(0, 0, drawable_Top.getMinimumWidth(), drawable_Top.getMinimumHeight());
                            itemHolder.number.setCompoundDrawables(drawable_Top, null, null, null);
                        }
                    }
                }
            });
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_no_data, parent, false);
        }
        return convertView;
    }

    /**
     * 点赞
     * @param id
     */
    public void doPoint_Like(int id,int type){
        // Builds a GET to the point_like endpoint with the stored account and password, type (1
        // like, 0 unlike) and the post id as tid.
        Map<String, String> parmaters = new HashMap<String, String>();
        String name = MainService.USER_SETTING.getString("account", "");
        String pwd = MainService.USER_SETTING.getString("pwd", "");
        parmaters.put("email", name);
        parmaters.put("pwd", pwd);
        parmaters.put("type", type+"");
        parmaters.put("tid", id+"");
        JsonObjectRequest initRequest = new JsonObjectRequest(Request.Method.GET, HttpConnUtil.getUrl("point_like", parmaters), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Replies only raise a toast with the server's info text for status 1 or
                        // 0; other statuses, parse failures and network errors change nothing, and
                        // the local change made in getView stays.
                        if (response == null) {
                            Toast.makeText(context, "数据获取失败", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                int status = response.getInt("status");
                                if (status == 1) {
                                    Toast.makeText(context, response.getString("info"), Toast.LENGTH_SHORT).show();
                                } else if (status == 0) {
                                    Toast.makeText(context, response.getString("info"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // Passes 15000 to HttpConnUtil's retry policy; the request then runs on the app-wide
        // queue, and Volley delivers the callbacks on the main thread, so toasts are allowed
        // there.
        initRequest.setRetryPolicy(HttpConnUtil.getVolleyRetryPolicy(15000));
        MainService.REQUEST_QUEUE.add(initRequest);
    }

    /**
     * 存放控件 的ViewHolder
     */
    private static class ViewHolder {
        private TextView name,time,number;
        private ImageView image_cancel;
        private CollapsibleTextView content;
        private CircularImage mCircularImage;
        private GridView images;
    }

    /**
     * Inner rather than static so it can use the outer adapter's context to create image views and
     * start the pager.
     */
    public class NoScrollGridAdapter extends BaseAdapter {

        private List<NearByShare.Image> images;
        private AbsListView.LayoutParams par;

        public NoScrollGridAdapter(List<NearByShare.Image> images) {
            this.images = images;
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Each cell is a square a quarter of the screen width minus 62 px, e.g. 1080 px wide
            // gives 1080 / 4 - 62 = 208 px per side.
            int screenWidth = dm.widthPixels / 4 - 62;
            par = new AbsListView.LayoutParams(screenWidth, screenWidth);
        }

        @Override
        public int getCount() {
            // images must not be null, because the count is read from it directly.
            return images.size();
        }
        @Override
        public Object getItem(int position) {
            return images.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new ImageView is made for every cell and convertView is never reused, so every
            // cell reloads its image.
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(par);
            Glide.with(context.getApplicationContext())
                    .load("http://www.app-server.example/"+images.get(position).getPath())
                    .centerCrop()
                    .crossFade()
                    .into(imageView);
            // Taps open the pager with the o_path URLs of every image in this post, plus the
            // tapped index so the pager starts on that image.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(context,ImagePagerActivity.class);
                    ArrayList<String> paths = new ArrayList<String>();
                    for (NearByShare.Image s : images) {
                        paths.add("http://www.app-server.example/"+s.getO_path());
                    }

                    intent.putStringArrayListExtra("data", paths);
                    intent.putExtra("index", position);
                    context.startActivity(intent);
                }

            });
            return imageView;
        }
    }

}
