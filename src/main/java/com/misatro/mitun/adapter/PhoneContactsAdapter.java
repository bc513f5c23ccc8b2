/*
 * Feeds a contact list view from a list of SortModel entries, drawing one row each with an
 * optional letter header, a name and a phone number. Entries whose name holds "||" are split into
 * a name and a phone, and other entries fill the name slot alone, centred. When search mode is on,
 * the first literal match of the filter text in each part is coloured through HTML markup. Letter
 * headers come from pairing getSectionForPosition with getPositionForSection: a row shows its
 * header only if it is the first row whose sort letter matches its own.
 */
package com.misatro.mitun.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.entity.SortModel;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class PhoneContactsAdapter extends BaseAdapter implements SectionIndexer {
    private List<SortModel> list;
    private Context context;
    private boolean isSearch;
    private String filterStr;
    /**
     * When false, no row shows a letter header.
     */
    private boolean isTitle;

    public PhoneContactsAdapter(Context mContext, List<SortModel> list , boolean isTitle) {
        this.context = mContext;
        this.list = list;
        this.isTitle = isTitle;
    }

    /**
     * Swaps in a new list and search state, then redraws; filterStr is only read while isSearch is
     * true.
     */
    public void updateListView(List<SortModel> newList, String filterStr, boolean isSearch) {
        this.list = newList;
        this.filterStr = filterStr;
        this.isSearch= isSearch;
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.list != null ? this.list.size() : 0;
    }

    public SortModel getItem(int position) {
        return this.list.get(position);
    }

    public long getItemId(int position) {
        return list.get(position).getId();
    }

    @SuppressWarnings("ResourceType")
    public View getView (final int position, View mView, ViewGroup arg2) {
        ViewHolder viewHolder;
        if (mView == null) {
            viewHolder = new ViewHolder();
            mView = LayoutInflater.from(context).inflate(R.layout.item_phone_contacts, arg2, false);
            viewHolder.tvLetter = (TextView) mView.findViewById(R.id.catalog);
            viewHolder.name = (TextView) mView.findViewById(R.id.item_phone_contacts_name);
            viewHolder.phone = (TextView) mView.findViewById(R.id.item_phone_contacts_phone);
            mView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) mView.getTag();
        }
        SortModel mContent = list.get(position);
        if(isTitle){
            // section is the character code of the row's first sort letter, e.g. 'B' gives 66; the
            // header shows only when the scan in getPositionForSection lands back on this same
            // row.
            int section = getSectionForPosition(position);
            if (position == getPositionForSection(section)) {
                viewHolder.tvLetter.setVisibility(View.VISIBLE);
                viewHolder.tvLetter.setText(mContent.getSortLetters());
            } else {
                viewHolder.tvLetter.setVisibility(View.GONE);
            }
        } else {
            viewHolder.tvLetter.setVisibility(View.GONE);
        }

        String str = list.get(position).getName();
        if (str != null && str.contains("||")) {
            // name and phone number are joined with "||"
            String[] arr = list.get(position).getName().split("\\|\\|", -1);
            if (isSearch){
                try {
                    // filterStr is matched literally, not as a regex, and only its first occurrence
                    // is wrapped in orange.
                    viewHolder.name.setText(Html.fromHtml(arr[0].replaceFirst(Pattern.quote(filterStr),
                            Matcher.quoteReplacement("<font color=#ff9000>" + filterStr + "</font>"))));
                    viewHolder.phone.setText(Html.fromHtml(arr[1].replaceFirst(Pattern.quote(filterStr),
                            Matcher.quoteReplacement("<font color=#ff9000>" + filterStr + "</font>"))));
                }catch (PatternSyntaxException e){
                    e.printStackTrace();
                }
            } else {
                viewHolder.name.setText(arr[0]);
                viewHolder.phone.setText(arr[1]);
            }

        } else {
            // Rows without the separator have no phone part, so the name is set to 14 sp, centred
            // vertically with a 30-pixel left margin, and the phone text is cleared.
            viewHolder.name.setTextSize(14);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewHolder.name.getLayoutParams());
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.setMargins(30,0,0,0);
            viewHolder.name.setLayoutParams(params);
            viewHolder.name.setText(str);
            viewHolder.phone.setText("");
        }
        return mView;
    }

    private static class ViewHolder {
        private TextView tvLetter;
        private TextView name;
        private TextView phone;
    }

    public int getSectionForPosition(int position) {
        // Returns the raw char of the first sort letter as an int, with no case change; an empty
        // sort string throws.
        return list.get(position).getSortLetters().charAt(0);
    }

    public int getPositionForSection(int section) {
        // Linear scan from the top that compares each entry's first sort letter, upper-cased under
        // the Chinese locale. The first hit wins, and -1 means no entry starts with that letter.
        for (int i = 0, length = list.size(); i < length; i++) {
            String sortStr = list.get(i).getSortLetters();
            char firstChar = sortStr.toUpperCase(Locale.CHINESE).charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    public Object[] getSections() {
        return null;
    }

}
