/*
 * Confirms payment of a red packet described by SendPacketActivity's extras. It shows the total,
 * the count with either the single amount or a random-split label (when "singlemoney" is absent),
 * the greeting (a default when empty) and the balance. doClick charges bonusValue through
 * PayService under "packet". A null result keeps the screen with a toast; anything else finishes
 * with RESULT_OK.
 */
package com.misatro.mitun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.util.TextFormatUtil;

import paystub.PayService;

/**
 * 红包支付: SendPacketActivity 的红包(bonusValue 总额, singlemoney 单个金额, balance, bonuscount, title)。
 */
public class PacketPayActivity extends BaseActivity {
	/**
	 * Total amount charged on pay; it is 0 when the extra is missing.
	 */
	private double bonusValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_packet_pay);
		setBarColor(ContextCompat.getColor(this, R.color.packet_red));
		setBarTitle("支付红包");
		Intent intent = getIntent();
		bonusValue = intent.getDoubleExtra("bonusValue", 0);
		String single = intent.getStringExtra("singlemoney");
		String title = intent.getStringExtra("title");
		((TextView) findViewById(R.id.packet_pay_money)).setText("￥" + TextFormatUtil.moneyFormat(bonusValue));
		((TextView) findViewById(R.id.packet_pay_count)).setText("红包个数：" + intent.getStringExtra("bonuscount")
				+ (single == null ? "（拼手气）" : "，单个金额：￥" + single));
		((TextView) findViewById(R.id.packet_pay_title)).setText(TextUtils.isEmpty(title) ? "恭喜发财，大吉大利！" : title);
		((TextView) findViewById(R.id.packet_pay_balance)).setText("账户余额：￥"
				+ TextFormatUtil.moneyFormat(intent.getDoubleExtra("balance", 0)));
	}

	public void doClick(View v) {
		// Only null counts as unpaid; the content of a non-null result is not checked.
		if (PayService.pay(this, "packet", bonusValue) == null) {
			showToast(this, "支付未完成");
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}
}
