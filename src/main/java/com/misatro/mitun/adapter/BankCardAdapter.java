/*
 * Lists saved bank cards as fixed-height ListView rows showing the bank name, the last four
 * characters of the card code and a bank icon. setCard swaps the list and refreshes. getView
 * reuses row views through a tagged ViewHolder and picks the icon by comparing the bank name with
 * fifteen fixed strings.
 */
package com.misatro.mitun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.entity.BankCard;

import java.util.List;

public class BankCardAdapter extends BaseAdapter {

    private List<BankCard> cards;
    private Context context;
    /**
     * One shared params object, MATCH_PARENT wide and 160 pixels tall, applied to each newly
     * inflated row.
     */
    private AbsListView.LayoutParams lp;

    public BankCardAdapter(List<BankCard> cards, Context context) {
        this.cards = cards;
        this.context = context;
        lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 160);
    }

    public void setCard(List<BankCard> cards) {
        this.cards = cards;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cards != null ? cards.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return cards != null ? cards.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_bank_card, parent, false);
            // Applied only when a row is inflated; recycled rows keep the params they already
            // carry.
            convertView.setLayoutParams(lp);
            holder = new ViewHolder();
            holder.img = (ImageView) convertView.findViewById(R.id.takeMoney_bankIcon);//银行图标
            holder.name = (TextView) convertView.findViewById(R.id.takeMoney_bankName);//银行名称
            holder.detail = (TextView) convertView.findViewById(R.id.takeMoney_bankDetail);//银行卡详情
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The list must be non-null here, since getCount returns 0 for null and no rows are
        // requested then.
        BankCard item = cards.get(position);
        holder.name.setText(item.getBankName());
        String cardCode = item.getBankCardCode();
        // Keeps the final four characters, so a code ending in 1234 shows 尾号: 1234. The code needs
        // at least four characters because substring starts at length - 4.
        cardCode = cardCode.substring(cardCode.length() - 4, cardCode.length());
        holder.detail.setText("尾号: " + cardCode);
        // Exact, case-sensitive match on the bank name. There is no else branch, so an unmatched
        // name leaves whatever image the reused row last held.
        if ("建设银行".equals(item.getBankName())) {
            holder.img.setImageResource(R.drawable.bank_cbc);
        } else if ("招商银行".equals(item.getBankName())) {
            holder.img.setImageResource(R.drawable.bank_cmbc);
        } else if ("平安银行".equals(item.getBankName())) {
            holder.img.setImageResource(R.drawable.bank_pab);
        } else if ("农业银行".equals(item.getBankName())) {
            holder.img.setImageResource(R.drawable.bank_abc);
        } else if ("中国银行".equals(item.getBankName())) {
            holder.img.setImageResource(R.drawable.bank_bc);
        } else if ("工商银行".equals(item.getBankName())) {
            holder.img.setImageResource(R.drawable.bank_icbc);
        } else if ("交通银行".equals(item.getBankName())) {
            holder.img.setImageResource(R.drawable.bank_bcm);
        } else if ("民生银行".equals(item.getBankName())) {
            holder.img.setImageResource(R.drawable.bank_cmsb);
        } else if ("光大银行".equals(item.getBankName())) {
            holder.img.setImageResource(R.drawable.bank_ceb);
        } else if ("华夏银行".equals(item.getBankName())) {
            holder.img.setImageResource(R.drawable.bank_hb);
        } else if ("中信银行".equals(item.getBankName())) {
            holder.img.setImageResource(R.drawable.bank_ccb);
        } else if ("兴业银行".equals(item.getBankName())) {
            holder.img.setImageResource(R.drawable.bank_cib);
        } else if ("恒丰银行".equals(item.getBankName())) {
            holder.img.setImageResource(R.drawable.bank_hsbc);
        } else if ("浦发银行".equals(item.getBankName())) {
            holder.img.setImageResource(R.drawable.bank_spbd);
        } else if ("广发银行".equals(item.getBankName())) {
            holder.img.setImageResource(R.drawable.bank_cgb);
        }
        return convertView;
    }

    private static class ViewHolder {
        private ImageView img;
        private TextView name;
        private TextView detail;
    }

}
