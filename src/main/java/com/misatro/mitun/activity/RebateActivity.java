/*
 * Shows the merchant's accumulated earnings in four animated counters, read from static balances
 * in MainService when the screen is created. Taps on the three earnings rows, their buttons and
 * the help icon open other screens. upDateMoney runs only from onCreate, so the counters are not
 * refreshed while the activity stays open.
 */
package com.misatro.mitun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.misatro.mitun.R;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.view.NumberView;

public class RebateActivity extends BaseActivity implements View.OnClickListener {
	private ImageView barProblem;
	private String url = "http://www.rebate-host.example/android/red-Explain/index.html";

	// 3个点击布局
	private RelativeLayout costLayout, userLayout, packetLayout;
	// 3个按钮
	private Button backCashPay_btn, backCashUser_btn, backCashPacket_btn;

	private NumberView backCashPay_NV, backCashUser_NV, backCashPacket_NV,
			backCashAll_NV;

	private RelativeLayout headBg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rebate);
		setBarColor(getResources().getColor(R.color.orange));
		setBarTitle("累计收益");
		iniView();
		upDateMoney();
	}

	/**
	 * Looks up the counters, buttons and rows, makes this activity the click listener for all of
	 * them, and tints the header orange to match the bar.
	 */
	private void iniView() {

		backCashPay_NV = (NumberView) findViewById(R.id.rebate_backCashPay_money);
		backCashUser_NV = (NumberView) findViewById(R.id.rebate_backCashUser_money);
		backCashPacket_NV = (NumberView) findViewById(R.id.rebate_backCashPacket_money);
		backCashAll_NV = (NumberView) findViewById(R.id.rebate_backCashAll_money);

		backCashPay_btn = (Button) findViewById(R.id.rebate_backCashPay_btn);
		backCashUser_btn = (Button) findViewById(R.id.rebate_backCashUser_btn);
		backCashPacket_btn = (Button) findViewById(R.id.rebate_backCashPacket_btn);
		barProblem = (ImageView) findViewById(R.id.include_action_problem);
		headBg = (RelativeLayout) findViewById(R.id.rebate_head_bg);

		costLayout = (RelativeLayout) findViewById(R.id.rebate_cost_layout);
		userLayout = (RelativeLayout) findViewById(R.id.rebate_user_layout);
		packetLayout = (RelativeLayout) findViewById(R.id.rebate_packet_layout);
		costLayout.setOnClickListener(this);
		userLayout.setOnClickListener(this);
		packetLayout.setOnClickListener(this);
		backCashPay_btn.setOnClickListener(this);
		backCashUser_btn.setOnClickListener(this);
		backCashPacket_btn.setOnClickListener(this);
		barProblem.setOnClickListener(this);
		backCashAll_NV.setOnClickListener(this);
		headBg.setBackgroundColor(getResources().getColor(R.color.orange));
	}

	/**
	 * Each counter is a sum of MainService doubles cast to float. The user counter adds
	 * MAKE_MONEY_USER and MAKE_MONEY_ADV, the packet counter adds the unconfirmed, available and
	 * transferred bonus, and the total adds all six. For example, cost 1.5, user 2, adv 0.5 and
	 * bonuses 1, 1 and 0 show 1.5, 2.5, 2.0 and 6.0.
	 */
	private void upDateMoney() {
		backCashPay_NV.showNumberWithAnimation((float) MainService.MAKE_MONEY_COST);
		backCashUser_NV.showNumberWithAnimation((float) (MainService.MAKE_MONEY_USER + MainService.MAKE_MONEY_ADV));
		backCashPacket_NV.showNumberWithAnimation(
				(float) (MainService.unconfirmedBonusBalance 
						+ MainService.availableBonusBalance+ MainService.transferBonusAmount));
		backCashAll_NV.showNumberWithAnimation((float) (MainService.MAKE_MONEY_COST
				+ MainService.unconfirmedBonusBalance + MainService.MAKE_MONEY_USER + MainService.MAKE_MONEY_ADV
				+ MainService.availableBonusBalance+ MainService.transferBonusAmount));
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// 收益介绍
		case R.id.include_action_problem:
			intent = new Intent(this, WebActivity.class);
			intent.putExtra("title", "收益介绍");
			intent.putExtra("url", url);
			startActivity(intent);
			break;
		// 详细费用界面 (1)
		case R.id.rebate_cost_layout:
			intent = new Intent(this, CostActivity.class);
			// Both earnings rows open CostActivity with type 1; makeType 2 here tells it apart
			// from the user row, which passes 3.
			intent.putExtra("type", 1);
			intent.putExtra("makeType", 2);
			startActivity(intent);
			break;
		case R.id.rebate_backCashPay_btn:
			intent = new Intent(this, TakeOrderActivity.class);
			startActivity(intent);
			break;
		// 详细费用界面 (2)
		case R.id.rebate_user_layout:
			intent = new Intent(this, CostActivity.class);
			intent.putExtra("type", 1);
			intent.putExtra("makeType", 3);
			startActivity(intent);
			break;
		case R.id.rebate_backCashUser_btn:
			intent = new Intent(this, AddFriendsActivity.class);
			startActivity(intent);
			break;
		// 红包收益界面
		case R.id.rebate_packet_layout:
			// The packet row opens the packet detail screen, while its button opens the user's own
			// packet screen.
			intent = new Intent(this, PacketDetailActivity.class);
			startActivity(intent);
			break;
		case R.id.rebate_backCashPacket_btn:
			intent = new Intent(this, MinePacketActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

}
