/*
 * Shows a feed of shared posts, each with author name, relative time, collapsible text with
 * smileys, an avatar and either no image, one sized image or a grid of images. When the list is
 * null or empty it shows a single no-data row. getCount and getView agree on that fallback: a
 * count of 1 with an empty list gives the no-data layout, which carries no holder tag, so a
 * recycled view without a tag is inflated anew. Tapping the avatar opens the user's detail screen
 * with name, id, avatar and signature. Tapping a single image opens a pager over the image paths.
 * handlerOneImage sizes that single image to fit the screen width less 80 dp.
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
import com.misatro.mitun.activity.ImagePagerActivity;
import com.misatro.mitun.activity.UserDetailActivity;
import com.misatro.mitun.entity.NearByShare;
import com.misatro.mitun.util.CheckTextUtil;
import com.misatro.mitun.util.RelativeDateFormat;
import com.misatro.mitun.util.ScreenTools;
import com.misatro.mitun.util.ZSBSmileUtils;
import com.misatro.mitun.view.CircularImage;
import com.misatro.mitun.view.CollapsibleTextView;
import com.misatro.mitun.view.CustomImageView;
import com.misatro.mitun.view.NineGridlayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FriendsCircleAdapter extends BaseAdapter {

    private Context context;
    private List<NearByShare> items;
    private int type;

    public void setFriendsCircle(List<NearByShare> NearByShares) {
        this.items = NearByShares;
        notifyDataSetChanged();
    }

    public FriendsCircleAdapter(Context context, List<NearByShare> items,int type) {
        this.context = context;
        this.type = type;
        this.items = items;
    }

    @Override
    public int getCount() {
        // Reports one row for a null or empty list so that the no-data layout can be shown.
        return (items != null && !items.isEmpty()) ? items.size() : 1;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the poster's user id, so posts by one user share an id; with no posts it is 0.
        return (items != null && !items.isEmpty()) ? items.get(position)
                .getUser_id() : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // The no-data row is inflated fresh each time and never tagged.
        if (items == null || items.size() == 0) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_list_no_data, parent, false);
            return convertView;
        }
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.friends_circle_item_wx, parent, false);
            holder.name = (TextView) convertView.findViewById(R.id.tv_activity_reply_name);
            holder.time = (TextView) convertView
                    .findViewById(R.id.tv_activity_reply_time);
            holder.content = (CollapsibleTextView) convertView
                    .findViewById(R.id.tv_activity_reply_content);
            holder.mCircularImage = (CircularImage) convertView
                    .findViewById(R.id.iv_avatar);
            holder.images = (NineGridlayout) convertView
                    .findViewById(R.id.nineGridlayout);
            holder.one_img = (CustomImageView) convertView
                    .findViewById(R.id.iv_oneimage);
            if (type == 2) {
            } else if (type == 1) {
            }
            convertView.setTag(holder);
        } else {
            // A recycled view without a tag is the no-data row, so it is replaced by a new feed
            // row instead of being reused.
            if (convertView.getTag() == null) {
                holder = new ViewHolder();
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (convertView.getTag() == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.friends_circle_item_wx, parent, false);
                holder.name = (TextView) convertView.findViewById(R.id.tv_activity_reply_name);
                holder.time = (TextView) convertView
                        .findViewById(R.id.tv_activity_reply_time);
                holder.content = (CollapsibleTextView) convertView
                        .findViewById(R.id.tv_activity_reply_content);
                holder.mCircularImage = (CircularImage) convertView
                        .findViewById(R.id.iv_avatar);
                holder.images = (NineGridlayout) convertView
                        .findViewById(R.id.nineGridlayout);
                holder.one_img = (CustomImageView) convertView
                        .findViewById(R.id.iv_oneimage);
                if (type == 2) {
                } else if (type == 1) {
                }
                convertView.setTag(holder);
            }
        }
        final NearByShare item = items.get(position);
        holder.name.setText(item.getUser_name());
        holder.time
                .setText(RelativeDateFormat.format(new Date((item.getCreate_time()+60*60*8) * 1000)));
        // Passes the post's isShow state to the text view before its text is set.
        if (item.isShow()) {
            holder.content.setFlag(true);
        } else {
            holder.content.setFlag(false);
        }
        // The content goes through CheckTextUtil.checkReplace first, then gets smiley spans, and
        // is set as a spannable buffer.
        holder.content.setDesc(ZSBSmileUtils.getSmiledText(context, CheckTextUtil.checkReplace(item.getContent())), TextView.BufferType.SPANNABLE);
        // The listener is replaced on every bind, so it always opens the user of the post now
        // shown in this row.
        holder.mCircularImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UserDetailActivity.class);
                intent.putExtra("name", item.getUser_name());
                intent.putExtra("id", item.getUser_id());
                intent.putExtra("avatar", item.getUser_avatar());
                intent.putExtra("signature", item.getSignature());
                context.startActivity(intent);
            }
        });
        Glide.with(context.getApplicationContext()).load(item.getUser_avatar()).centerCrop().crossFade()
                .into(holder.mCircularImage);
        // Any has_image value other than 1 hides both the single image and the grid.
        if (1 != item.getHas_image()) {
            holder.images.setVisibility(View.GONE);
            holder.one_img.setVisibility(View.GONE);
        } else if (item.getImages().size() == 1) {
            holder.images.setVisibility(View.GONE);
            holder.one_img.setVisibility(View.VISIBLE);
            holder.one_img.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(context, ImagePagerActivity.class);
                    ArrayList<String> paths = new ArrayList<String>();
                    // Every image of the post is turned into a full URL on the fixed server, and
                    // the pager opens at the first one.
                    for (NearByShare.Image img : item.getImages()) {
                        paths.add("http://www.appserver.example/" + img.getO_path());
                    }
                    intent.putStringArrayListExtra("data", paths);
                    intent.putExtra("index", 0);
                    context.startActivity(intent);
                }
            });
            handlerOneImage(holder.one_img, item.getImages().get(0));
        } else {
            holder.images.setVisibility(View.VISIBLE);
            holder.one_img.setVisibility(View.GONE);
            // Two or more images go to the grid, which receives the whole list.
            holder.images.setImagesData(item.getImages());
        }


        return convertView;
    }

    private static class ViewHolder {
        private TextView name;
        private TextView time;
        private CollapsibleTextView content;
        private CircularImage mCircularImage;
        private NineGridlayout images;
        private CustomImageView one_img;
    }

    /**
     * Fits a single image in the space left beside the 80 dp margin while keeping its aspect
     * ratio. With totalWidth 840 and a 400x800 image whose height comes to 2400 px, the height is
     * cut to 840 and the width becomes 400*840/800 = 420. Integer division rounds down.
     */
    private void handlerOneImage(CustomImageView img, NearByShare.Image image) {
        ScreenTools screentools = ScreenTools.instance(context);
        int totalWidth = screentools.getScreenWidth()
                - screentools.dip2px(80);
        int imageWidth = screentools.dip2px(image.getWidth());
        int imageHeight = screentools.dip2px(image.getHeight());
        // Square images take the portrait branch, where the height is the bound side.
        if (image.getWidth() <= image.getHeight()) {
            if (imageHeight > totalWidth) {
                imageHeight = totalWidth;
                imageWidth = image.getWidth() * imageHeight
                        / image.getHeight();
            }
        } else {
            if (imageWidth > totalWidth) {
                imageWidth = totalWidth;
                imageHeight = image.getHeight() * imageWidth
                        / image.getWidth();
            }
        }
        // Changes the view's existing layout params in place and then sets them again so the new
        // size takes effect.
        ViewGroup.LayoutParams layoutparams = img.getLayoutParams();
        layoutparams.height = imageHeight;
        layoutparams.width = imageWidth;
        img.setLayoutParams(layoutparams);
        img.setClickable(true);
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        Glide.with(context.getApplicationContext()).load("http://www.appserver.example/" + image.getO_path()).centerCrop().crossFade()
                .into(img);

    }


}
