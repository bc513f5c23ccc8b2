/*
 * Pays an order from TakeOrderActivity and hands off to ShakeActivity. onCreate shows the store,
 * the amount and the largest possible cashback. When isEvnt is set together with a data bundle, it
 * also shows an event preview and an optional notice dialog. doClick charges the amount through
 * PayService under "order" and passes the returned string as the order id to ShakeActivity, along
 * with the cashback cap, the amount and the store id.
 */
package com.misatro.mitun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.entity.Store;
import com.misatro.mitun.util.TextFormatUtil;

import paystub.PayService;

/**
 * 订单支付: TakeOrderActivity 提交的订单(store, money, maxBackCash, 活动时 isEvnt + data)。
 * 支付成功后交易号即订单号，转到摇一摇返现(ShakeActivity)。
 */
public class PayActivity extends BaseActivity {
	private Store store;
	/**
	 * maxBackCash holds an amount, not the ratio it was computed from.
	 */
	private double money, maxBackCash;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		setBarTitle("订单支付");
		setBarColor(getResources().getColor(R.color.orange));
		Intent intent = getIntent();
		store = (Store) intent.getSerializableExtra("store");
		money = intent.getDoubleExtra("money", 0);
		// For example, a ratio of 0.1 on a money value of 50 gives 5.0. money must be read first
		// for this product to be right.
		maxBackCash = intent.getDoubleExtra("maxBackCash", 0) * money; // 传入的是最高返现比例
		((TextView) findViewById(R.id.pay_store)).setText(store.getName());
		((TextView) findViewById(R.id.pay_money)).setText("￥" + TextFormatUtil.moneyFormat(money));
		((TextView) findViewById(R.id.pay_back)).setText("最高返现：￥" + TextFormatUtil.moneyFormat(maxBackCash));
		Bundle data = intent.getBundleExtra("data");
		// Both the flag and the bundle are required; if either is missing, the event panel stays
		// hidden.
		if (intent.getBooleanExtra("isEvnt", false) && data != null) {
			// 活动订单预览：标题、内容、备注
			findViewById(R.id.pay_event).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.pay_event_title)).setText(data.getString("order_Title"));
			((TextView) findViewById(R.id.pay_event_content)).setText(data.getString("order_Conent"));
			((TextView) findViewById(R.id.pay_event_other)).setText(data.getString("order_other"));
			String toast = data.getString("isToast");
			if (!TextUtils.isEmpty(toast)) {
				// The notice's button only dismisses it; the order itself is unaffected.
				dialogShow(R.layout.dialog_white, "提示:", toast, false, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				}, null);
			}
		}
	}

	public void doClick(View v) {
		String orderId = PayService.pay(this, "order", money);
		// A null id means the payment did not finish, so the user stays here and can press again.
		if (orderId == null) {
			showToast(this, "支付未完成");
			return;
		}
		Intent shake = new Intent(this, ShakeActivity.class);
		shake.putExtra("order_id", orderId);
		shake.putExtra("maxBackCash", maxBackCash);
		shake.putExtra("payMoney", money);
		shake.putExtra("store_id", store.getId());
		startActivity(shake);
		// RESULT_OK tells the caller the order was paid; ShakeActivity is already started at this
		// point.
		setResult(RESULT_OK);
		finish();
	}
}
