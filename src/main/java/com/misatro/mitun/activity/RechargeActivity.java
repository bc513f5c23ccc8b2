/*
 * Tops up the account balance. doClick checks the typed amount with CheckTextUtil and charges it
 * through PayService under "recharge". A non-null result toasts success and finishes with
 * RESULT_OK, which SendPacketActivity uses to query the balance again; a null result keeps the
 * screen open.
 */
package com.misatro.mitun.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.misatro.mitun.R;
import com.misatro.mitun.util.CheckTextUtil;

import paystub.PayService;

/**
 * 余额充值: MineFragment 直接打开；SendPacketActivity 以请求码2打开，RESULT_OK 后重新查询余额。
 */
public class RechargeActivity extends BaseActivity {
	private EditText moneyET;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge);
		setBarTitle("充值");
		setBarColor(getResources().getColor(R.color.orange));
		moneyET = (EditText) findViewById(R.id.recharge_money);
	}

	public void doClick(View v) {
		String money = moneyET.getText().toString();
		// The check runs first, so Double.valueOf only ever parses text that checkMoney accepted.
		if (!CheckTextUtil.checkMoney(money)) {
			showToast(this, "输入金额有误，请重新输入..");
		} else if (PayService.pay(this, "recharge", Double.valueOf(money)) == null) {
			showToast(this, "充值未完成");
		} else {
			showToast(this, "充值成功");
			setResult(RESULT_OK);
			finish();
		}
	}
}
