/*
 * Shows a contact list sorted by letter, where each SortModel name holds "name&phone" and rows
 * with the same first letter are grouped under one header letter. Selection is stored per position
 * in states and per-position registration flags in mlist, and updateListView moves both over to
 * the new positions when the list is replaced. beFriends decides how mlist drives the radio button
 * and the registration badge, and limits selection to one contact by clearing all states before
 * each radio click. getList turns the selected rows into phone strings.
 */
package com.misatro.mitun.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.misatro.mitun.R;
import com.misatro.mitun.entity.SortModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通信录适配器
 * isvip==1；已经注册   isvip==0  没有注册
 */
public class PhoneAdapter extends BaseAdapter {

    private Context context;
    private List<SortModel> list;
    private String filterStr;
    private boolean isSearch;
    /**
     * Per-position registration flags, set through setList and possibly empty; when empty, getView
     * leaves visibility of the radio button and badge untouched.
     */
    private List<Integer> mlist = new ArrayList<Integer>();
    /**
     * Position-to-selected map; getView and getList unbox its entries, so every position of the
     * list needs an entry.
     */
    private Map<Integer, Boolean> states;
    private boolean isselect = false;
    private boolean isTitle;
    private boolean beFriends;
    public PhoneAdapter(Context context, List<SortModel> list,boolean isTitle,boolean beFriends) {
        this.context = context;
        this.list = list;
        this.isTitle =isTitle;
        this.beFriends = beFriends;
        states = new HashMap<Integer, Boolean>();
        setMap();
    }

    /**
     * Marks every position as unselected, so the map covers each index of the current list.
     */
    public void setMap() {
        for (int i = 0; i < list.size(); i++) {
            states.put(i, false); // 所有的都设置成没有选中
        }
    }
    /**
     * A null or empty list only shows a toast, and the previous flags stay in place.
     */
    public void setList(List<Integer> list) {
        if (list != null && !list.isEmpty()) {
            mlist = list;
            notifyDataSetChanged();
        } else {
            Toast.makeText(context, "数据为空", Toast.LENGTH_SHORT).show();
        }
    }

    public void updateListView(List<SortModel> list, String filterStr,
                               boolean isSearch) {
        // Flags follow the contact, not the index, using indexOf: with old list [A, B, C] where B
        // is selected and new list [B], B's old index 1 gives newStates {0: true}. Contacts not
        // found in the old list get false and flag 0.
        if (list != null && list != this.list) {
            // 选中和注册标记按位置存放，换了列表就按联系人移到新的位置
            Map<Integer, Boolean> newStates = new HashMap<Integer, Boolean>();
            List<Integer> newMlist = new ArrayList<Integer>();
            for (int i = 0; i < list.size(); i++) {
                int old = this.list == null ? -1 : this.list.indexOf(list.get(i));
                newStates.put(i, old >= 0 && states.get(old));
                if (!mlist.isEmpty()) {
                    newMlist.add(old >= 0 ? mlist.get(old) : 0);
                }
            }
            states = newStates;
            mlist = newMlist;
        }
        this.list = list;
        this.filterStr = filterStr;
        this.isSearch = isSearch;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Toggles the selection of one row, e.g. from a list item click, and redraws.
     */
    public void listviewOnclick(int position) {
        if (states.get(position) == true) {
            states.put(position, false);
        } else {
            states.put(position, true);
        }
        notifyDataSetChanged();
    }

    /**
     * Selected names are split on "&" and element 1, the phone part, is kept, so each selected
     * name must contain "&".
     */
    public List<String> getList() {
        List<String> phoneList = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            if (states.get(i)) {
                phoneList.add(list.get(i).getName().split("&")[1]);
            }
        }
        return phoneList;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_pbone, parent, false);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.phone = (TextView) convertView.findViewById(R.id.tv_phone);
            holder.tvLetter = (TextView) convertView.findViewById(R.id.phone_catalog);
            holder.mradiobutton = (RadioButton) convertView.findViewById(R.id.rb_select);
            holder.is_vip = (TextView) convertView.findViewById(R.id.is_vip);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The checked state is rebuilt from states on every bind, so recycled radio buttons do not
        // keep another row's check.
        final boolean isSelected = states.get(position).booleanValue();
        if (isSelected) {
            holder.mradiobutton.setChecked(true);
        } else {
            holder.mradiobutton.setChecked(false);
        }
        holder.mradiobutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // In beFriends mode every row is cleared first, so at most one contact stays
                // selected.
                if (beFriends) {
                    setMap();
                }
                // Toggles from the value captured at bind time, which matches states because every
                // change triggers a redraw.
                if (isSelected) {
                    states.put(position, false);
                } else {
                    states.put(position, true);
                }
                PhoneAdapter.this.notifyDataSetChanged();
            }
        });

        int section = getSectionForPosition(position);
        SortModel mContent = list.get(position);
        if (mlist != null && !mlist.isEmpty()) {
            // Without beFriends, flag 1 hides the radio button and shows the badge; with
            // beFriends, flag 0 hides both and any other value shows both.
            if (!beFriends) {
                if (mlist.get(position) == 1) {
                    holder.mradiobutton.setVisibility(View.GONE);
                    holder.is_vip.setVisibility(View.VISIBLE);
                } else {
                    holder.mradiobutton.setVisibility(View.VISIBLE);
                    holder.is_vip.setVisibility(View.GONE);
                }
            } else {
                if (mlist.get(position) == 0) {
                    holder.mradiobutton.setVisibility(View.GONE);
                    holder.is_vip.setVisibility(View.GONE);
                } else {
                    holder.mradiobutton.setVisibility(View.VISIBLE);
                    holder.is_vip.setVisibility(View.VISIBLE);
                }
            }
        }
        // Only the first row whose sort letter matches this section shows the header letter, so
        // the header appears once per group.
        if (position == getPositionForSection(section)) {
            holder.tvLetter.setVisibility(View.VISIBLE);
            holder.tvLetter.setText(mContent.getSortLetters());
        } else {
            holder.tvLetter.setVisibility(View.GONE);
        }
        if (mContent.getName() != null && mContent.getName().contains("&")) {
            String[] arr = list.get(position).getName().split("&");
            // Search mode wraps the first literal match of filterStr in a coloured font tag in
            // both the name and the phone, then renders it as HTML.
            if (isSearch) {
                // 搜索词按字面匹配，不作正则解释
                holder.name.setText(Html.fromHtml(arr[0].replaceFirst(Pattern.quote(filterStr),
                        Matcher.quoteReplacement("<font color=#ff9000>" + filterStr + "</font>"))));
                holder.phone.setText(Html.fromHtml(arr[1].replaceFirst(Pattern.quote(filterStr),
                        Matcher.quoteReplacement("<font color=#ff9000>" + filterStr + "</font>"))));
            } else {
                holder.name.setText(arr[0]);
                holder.phone.setText(arr[1]);
            }
        } else {
            // Names without "&" are shown alone at size 14, vertically centred with a 30 px left
            // margin, and the phone text is cleared.
            holder.name.setTextSize(14);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(holder.name.getLayoutParams());
            params.addRule(RelativeLayout.CENTER_VERTICAL);// 设置RelativeLayout垂直居中
            params.setMargins(30, 0, 0, 0);//设置RelativeLayout中的控件左边距为30
            holder.name.setLayoutParams(params);
            holder.name.setText(mContent.getName());
            holder.phone.setText("");
        }
        return convertView;
    }

    /**
     * 分类首字母索引
     *
     * @param position
     * @return
     */
    public int getSectionForPosition(int position) {
        // Returns the character code of the first sort letter without changing its case, e.g. "A"
        // gives 65.
        return list.get(position).getSortLetters().charAt(0);
    }

    /**
     * 定位悬浮字母
     *
     * @param section
     * @return
     */
    public int getPositionForSection(int section) {
        // Scans from the top and returns the first index whose upper-cased first letter equals the
        // section, or -1 if none matches.
        for (int i = 0, size = list.size(); i < size; i++) {
            String sortStr = list.get(i).getSortLetters();
            char firstChar = sortStr.toUpperCase(Locale.CHINESE).charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 存放控件 的ViewHolder
     */
    private static class ViewHolder {
        /**
         * Holds a contact row's views so findViewById runs only when the row is inflated.
         */
        private TextView name, phone, tvLetter, is_vip;
        private RadioButton mradiobutton;
    }
}
