/*
 * Lists packet records, each showing a name, the first ten characters of the receive time, the
 * bonus value with the 元 suffix, and a status label whose text and colour come from the revocation
 * status; views are reused through a ViewHolder, and a null or empty list shows no rows.
 */
package com.misatro.mitun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.entity.Packet;

import java.util.List;

public class PacketDetailAdapter extends BaseAdapter {
	private Context context;
	private List<Packet> collect;


	public PacketDetailAdapter(Context context, List<Packet> collect) {
		this.context = context;
		this.collect = collect;
	}

	@Override
	public int getCount() {
		if (collect != null && !collect.isEmpty()) {
			return collect.size();
		}
		// Null and empty lists both give zero rows, so no placeholder row is shown.
		return 0;
	}
	/**
	 * Replaces the list and redraws.
	 */
	public void setStores(List<Packet> collect) {
		this.collect = collect;
		notifyDataSetChanged();
	}
	@Override
	public Object getItem(int position) {
		return collect.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_packetdetail, parent, false);

			holder.name = (TextView) convertView.findViewById(R.id.store_name);
			holder.receiver_time = (TextView) convertView.findViewById(R.id.recevier_time);
			holder.money = (TextView) convertView.findViewById(R.id.packet_money);
			holder.state = (TextView) convertView.findViewById(R.id.packet_state);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Keeps the first ten characters, e.g. a value of the form yyyy-MM-dd HH:mm:ss shows only
		// its yyyy-MM-dd part; the string must be at least ten characters long.
		String  time=collect.get(position).getReceiveTime().substring(0,10);
		String Buniess_name=collect.get(position).getName();
		// A null or empty name sets "" so a recycled row does not show the previous record's name.
		if(Buniess_name!=null && !"".equals(Buniess_name)){
			holder.name.setText(collect.get(position).getName());
		} else {
			holder.name.setText("");
		}
		int state=collect.get(position).getRevocationStatus(); 
		// 0 is shown in red, while 1, 2 and 3 are shown in gray; any other value sets nothing, so
		// a recycled row keeps the previous label and colour.
		switch (state) {
		case 0:
			holder.state.setText("已撤销");
			holder.state.setTextColor(context.getResources().getColor(R.color.actionsheet_red));
			break;
		case 1:
			holder.state.setText("未到帐");
			holder.state.setTextColor(context.getResources().getColor(R.color.text_gray));
			break;
		case 2:
			holder.state.setText("已到帐");
			holder.state.setTextColor(context.getResources().getColor(R.color.text_gray));
			break;
		case 3:
			holder.state.setText("已转出");
			holder.state.setTextColor(context.getResources().getColor(R.color.text_gray));
			break; 
		}
		holder.money.setText(collect.get(position).getBonusValue()+" 元");
		holder.receiver_time.setText(time);
		
		
		return convertView;
	}
	
	/**
	 * 存放控件 的ViewHolder
	 */
	private static class ViewHolder { 
		private TextView name,receiver_time,money,state;
	}
}
