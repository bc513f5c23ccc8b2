/*
 * Screen that shows withdrawable earnings: the total, the account part and the red-packet part,
 * all read from static fields of MainService. Its buttons open the withdrawal history, an
 * explanation web page or the withdrawal screen.
 */
package com.misatro.mitun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.view.NumberView;

/**
 * 可提现界面
 */
public class CanTakeActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Passed as the "url" extra to WebActivity together with a title when the problem icon is
	 * tapped.
	 */
	private String url = "http://www.app.example/android/red-Explain/can.html";
	private NumberView allMoney, accountMoney, packetMoney;
	private ImageView barBtn;
	private Button takeBtn;
	private TextView record;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_can_take_money);
		// The orange background makes setBarColor draw the title in white.
		setBarColor(getResources().getColor(R.color.orange));
		setBarTitle("可提现收益");
		setView();
	}

	private void setView() {
		allMoney = findViewById(R.id.can_take_money_allMoney);
		accountMoney = findViewById(R.id.can_take_money_account);
		packetMoney = findViewById(R.id.can_take_money_redPacket);
		barBtn = findViewById(R.id.include_action_problem);
		record = findViewById(R.id.include_action_record);
		takeBtn = findViewById(R.id.can_take_money_btn);

		// The total is the sum of the two balances, cast to float; for example, 12.5 and 3.0 show
		// 15.5. The values are read once here and do not change while the screen is open.
		allMoney.showNumberWithAnimation((float) (MainService.CAN_TAKE_OUT_MONEY + MainService.availableBonusBalance));
		accountMoney.showNumberWithAnimation((float) MainService.CAN_TAKE_OUT_MONEY);
		packetMoney.showNumberWithAnimation((float) MainService.availableBonusBalance);

		barBtn.setOnClickListener(this);
		takeBtn.setOnClickListener(this);
		record.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// intent is declared in the first case and reused by the later cases, which share the
		// switch scope.
		switch (v.getId()) {
			case R.id.include_action_record:
				Intent intent = new Intent(this, TakeMoneyHistory.class);
				this.startActivity(intent);
				break;
			case R.id.include_action_problem:
				intent = new Intent(this, WebActivity.class);
				intent.putExtra("title", "收益介绍");
				intent.putExtra("url", url);
				this.startActivity(intent);
				break;
			case R.id.can_take_money_btn:
				intent = new Intent(this, TakeMoneyActivity.class);
				this.startActivity(intent);
				break;
		}
	}

}
