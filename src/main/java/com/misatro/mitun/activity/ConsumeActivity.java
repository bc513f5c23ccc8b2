/*
 * Shows one consumption record, passed as the serializable "consume" extra: merchant, time,
 * amount, order id and a status label. The time text has ".0" removed, so "12:00:00.0" shows as
 * "12:00:00".
 */
package com.misatro.mitun.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.entity.Consume;

/**
 * 消费详情: one record of ConsumeListActivity (extra "consume").
 */
public class ConsumeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consume);
		setBarTitle("消费详情");
		setBarColor(getResources().getColor(R.color.orange));
		// The extra is a precondition; the getters below run on it directly.
		Consume consume = (Consume) getIntent().getSerializableExtra("consume");
		((TextView) findViewById(R.id.consume_merchant)).setText("商家：" + consume.getMerchant_name());
		((TextView) findViewById(R.id.consume_time)).setText("时间：" + consume.getOrder_time().replace(".0", ""));
		((TextView) findViewById(R.id.consume_money)).setText("金额：" + consume.getOrder_money() + " 元");
		((TextView) findViewById(R.id.consume_order_id)).setText("订单号：" + consume.getOrder_id());
		((TextView) findViewById(R.id.consume_state)).setText("状态：" + stateText(consume.getTransaction_status()));
	}

	/** The same labels as ConsumeAdapter. */
	private static String stateText(String status) {
		// Maps the two-digit transaction status to its label, and an unlisted code such as "99" is
		// shown as it is. The status must not be null, because a switch on a String dereferences
		// it.
		switch (status) {
			case "00":
				return "已确认";
			case "01":
				return "已取消";
			case "07":
				return "退款成功";
			case "10":
				return "未支付";
			case "05":
				return "申请退款中";
			case "06":
				return "申请被拒绝";
			case "11":
				return "待确认";
			default:
				return status;
		}
	}
}
