/*
 * Runs the withdrawal screen. It loads the user's bound bank cards and withdrawable balance, sends
 * an SMS code, and submits a withdrawal once the typed code matches the one generated here. It can
 * also move the red-packet bonus balance into the main balance. Each server exchange runs on
 * MainService.mThreadPool and reports back by sending the handler messages with codes -2 to 5,
 * which handleMessage switches on to change the views. onCreate calls setView, then init, then
 * socketQueryBankCode; init creates handler and runnable, which the later click listeners and
 * workers use.
 */
package com.misatro.mitun.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.jungly.gridpasswordview.GridPasswordView;
import com.misatro.mitun.R;
import com.misatro.mitun.entity.BankCard;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.CheckTextUtil;
import com.misatro.mitun.util.TextFormatUtil;
import com.misatro.mitun.view.NoDoubleClickListener;
import com.misatro.mitun.util.HttpConnUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提现
 * 
 */
public class TakeMoneyActivity extends BaseActivity {

	private TextView moneyTV, bankDetail, bankName, title, redPacket,
			takeMoneyHint, barBtn;
	private RelativeLayout bank_card;
	private ImageView bank_icon;
	private EditText moneyET, codeET;
	private Button takeBtn, codeBtn, takeOutBtn;

	/**
	 * Seconds left on the resend countdown: runnable decrements it each tick, and message 4 resets
	 * it to 60 for the next send.
	 */
	private int i = 60;

	/**
	 * Six-digit code made in sendMsm and compared with codeET by the withdraw button; it stays
	 * null until the first send, so the comparison fails before then.
	 */
	private String code;
	Handler handler;
	/**
	 * Limits the automatic retry of the bank-card query to a single attempt after a -2 message.
	 */
	private boolean isRead;

	private Runnable runnable;
	private Dialog pwdDialog, dialog;

	/**
	 * Cards from the query worker (message 2), or the single card returned by onActivityResult;
	 * null until either arrives.
	 */
	private ArrayList<BankCard> cards;
	/**
	 * Card used for display and withdrawal; setBank defaults it to the first card only when
	 * nothing is selected yet.
	 */
	private BankCard indexCards;
	private GridPasswordView pwdET;
	/**
	 * Withdrawable balance; the query worker thread writes it before sending message 2, then
	 * upDateView and checkMoney read it.
	 */
	private double money;
	private TextView not_enoughTV;

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_take_money);

		setBarColor(getResources().getColor(R.color.orange));

		// setView must run before init, because init changes takeOutBtn and redPacket, which
		// setView looks up.
		setView();

		init();

		// Starts the card and balance query; its reply (message 2 or -2) fills the screen.
		socketQueryBankCode();
	}

	private void setView() {
		pwdDialog = new Dialog(this, R.style.MyDialogStyle);
		bank_card = (RelativeLayout) findViewById(R.id.takeMoney_bank);
		moneyET = (EditText) findViewById(R.id.takeMoney_editText);
		takeBtn = (Button) findViewById(R.id.takeMoney_btn);
		bank_icon = (ImageView) findViewById(R.id.takeMoney_bankIcon);
		moneyTV = (TextView) findViewById(R.id.takeMoney_money);
		bankName = (TextView) findViewById(R.id.takeMoney_bankName);
		bankDetail = (TextView) findViewById(R.id.takeMoney_bankDetail);

		title = (TextView) findViewById(R.id.include_action_title);
		redPacket = (TextView) findViewById(R.id.takeMoney_redPacket);
		codeET = (EditText) findViewById(R.id.takeMoney_code);
		codeBtn = (Button) findViewById(R.id.code_resend);

		takeOutBtn = (Button) findViewById(R.id.takeMoney_takeOut);
		barBtn = (TextView) findViewById(R.id.include_action_btn);
		takeMoneyHint = (TextView) findViewById(R.id.takeMoney_money_hint);
		takeMoneyHint.setText(MainService.TAKE_MONEY_HINT + "");
		barBtn.setVisibility(View.VISIBLE);
		barBtn.setText("查询");
		barBtn.setOnClickListener(new NoDoubleClickListener() {

			@Override
			public void onNoDoubleClick(View v) {
				Intent intent = new Intent(TakeMoneyActivity.this,
						TakeMoneyHistory.class);
				startActivity(intent);
			}
		});
		takeOutBtn.setOnClickListener(new NoDoubleClickListener() {

			@Override
			public void onNoDoubleClick(View v) {
				takeOut();
			}
		});
		// Only after checkMoney passes: sends the code, greys out the button, and posts runnable,
		// whose first run shows 60 at once.
		codeBtn.setOnClickListener(new NoDoubleClickListener() {

			@Override
			public void onNoDoubleClick(View v) {
				if (checkMoney()) {
					sendMsm();
					codeBtn.setClickable(false);
					codeBtn.setBackgroundResource(R.drawable.gray_line_btn_bg);
					codeBtn.setTextColor(getResources()
							.getColor(R.color.text_gray));
					handler.post(runnable);
				}
			}
		});
		takeBtn.setOnClickListener(new NoDoubleClickListener() {

			@Override
			public void onNoDoubleClick(View v) {
				// Re-validates the amount, then compares the typed code with the stored one; on a
				// match it submits the amount text as typed, with the selected card.
				if (checkMoney()) {
					String inputCode = codeET.getText().toString();
					if (!inputCode.equals(code)) {
						showToast(TakeMoneyActivity.this, "验证码错误,请重新输入!");
					} else {

						String many = moneyET.getText().toString();
						String bankCodeStr = indexCards.getBankCardCode();
						socketTakeMoney(many, bankCodeStr);
					}
				}
			}
		});

		not_enoughTV = (TextView) findViewById(R.id.takeMoney_not_enough);
		title.setText("我要提现");
		// This first hint counts only CAN_TAKE_OUT_MONEY; message 5 later adds the bonus balance
		// to it.
		moneyET.setHint("本次最多可转出"
				+ TextFormatUtil.moneyFormat(MainService.CAN_TAKE_OUT_MONEY)
				+ "元");
	}

	/**
	 * With true it shows the bonus-transfer notice, and dismissing keeps the screen open. With
	 * false it shows the success notice, and dismissing finishes the activity.
	 */
	private void showDialog(boolean isTakePacket) {
		dialog = new AlertDialog.Builder(this).create();
		// show() comes before setContentView so the dialog is built before its content is swapped
		// for the custom layout.
		dialog.show();
		dialog.setContentView(R.layout.activity_outpacket_dialog);

		TextView affirm = (TextView) dialog.findViewById(R.id.affirm);
		TextView msgTV = (TextView) dialog.findViewById(R.id.dialog_msg);
		// This view, with id dialog_cancel, is used here as the dialog's heading text.
		TextView title = (TextView) dialog.findViewById(R.id.dialog_cancel);

		if (isTakePacket) {
			msgTV.setText("红包账户转出"
					+ TextFormatUtil
							.moneyFormat(MainService.availableBonusBalance)
					+ "元至增收宝余额账户。\n增收宝余额可直接用于消费或提现。");
			title.setText("");
			affirm.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		} else {
			msgTV.setText("");
			title.setText("恭喜您提现成功");
			affirm.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					finish();
				}
			});
		}

	}

	private void init() {
		// The bonus transfer button is clickable only when there is a positive bonus balance to
		// move.
		if (MainService.availableBonusBalance > 0) {
			redPacket.setText(TextFormatUtil
					.moneyFormat(MainService.availableBonusBalance));
			takeOutBtn.setTextColor(getResources().getColor(R.color.orange));
			takeOutBtn.setClickable(true);
			takeOutBtn.setBackgroundResource(R.drawable.code_btn_bg);
		} else {
			takeOutBtn.setClickable(false);
			takeOutBtn.setTextColor(getResources()
					.getColor(R.color.text_gray));
			takeOutBtn
					.setBackgroundResource(R.drawable.gray_line_btn_bg);
			redPacket.setTextColor(getResources()
					.getColor(R.color.text_gray));
		}

		// Countdown trace: starting from i = 60, runs send 60, 59, … 0 as message 3. After the run
		// that sends 0, i is -1, so it stops reposting and sends message 4. That makes 61 ticks,
		// one second apart.
		runnable = new Runnable() {

			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 3;
				msg.arg1 = i--;
				handler.sendMessage(msg);
				if (i >= 0) {
					// 倒数未结束则每秒执行一次
					handler.postDelayed(this, 1000);
				} else {// 否则，发送一个completed消息。
					handler.removeCallbacks(this);
					handler.sendEmptyMessage(4);
				}
			}

		};

		// Created here, before any worker or countdown uses it.
		handler = new IncomingHandler(this);

		// Opens the card picker with the current list; its result comes back to onActivityResult
		// under request code 1.
		bank_card.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(TakeMoneyActivity.this,
						BankCardListActivity.class);
				intent.putExtra("isData", true);
				intent.putExtra("cards", cards);
				startActivityForResult(intent, 1);
			}
		});
	}

	@Override
	protected void handleMessage(Message msg) {
		// Every message, countdown ticks included, first clears the loading indicator and any
		// progress dialog; nothing happens once the activity is finishing.
		if (!this.isFinishing()) {
			stopPro();

			if (progressDialog != null)
				progressDialog.dismiss();

			switch (msg.what) {
			case -1:
				showToast(TakeMoneyActivity.this, (String) msg.obj);
				break;
			case -2:

				// isRead is set after the retry starts, so a second failure only shows no toast
				// and starts no further query.
				if (!isRead) {
					showToast(TakeMoneyActivity.this, "获取已绑定银行卡信息失败,正在重试");
					socketQueryBankCode();
					isRead = true;
				}
				break;
			case 1:
				showDialog(false);
				break;
			case 2:
				// obj is the list built by socketQueryBankCode's worker; upDateView must run
				// before setBank, because setBank may leave the screen to bind a card.
				cards = (ArrayList<BankCard>) msg.obj;
				upDateView();
				setBank();
				break;
			case 3:
				codeBtn.setText(String.format(getResources().getString(
						R.string.sended_code_msg), msg.arg1));
				break;
			case 4:
				// Resets the counter and drops any pending tick, so the next send counts down from
				// 60 again.
				i = 60;
				handler.removeCallbacks(runnable);
				codeBtn.setClickable(true);
				codeBtn.setBackgroundResource(R.drawable.code_btn_bg);
				codeBtn.setText(getResources().getText(R.string.register_getCode));
				codeBtn.setTextColor(getResources()
						.getColor(R.color.orange));
				break;

			// After a successful bonus transfer the button is disabled and the bonus is shown as
			// 0.00. The hint becomes CAN_TAKE_OUT_MONEY plus availableBonusBalance, as those
			// fields now hold.
			case 5:
				takeOutBtn.setClickable(false);
				takeOutBtn
						.setBackgroundResource(R.drawable.gray_line_btn_bg);
				takeOutBtn.setTextColor(getResources().getColor(
						R.color.text_gray));
				redPacket.setText("0.00");
				redPacket.setTextColor(getResources().getColor(
						R.color.text_gray));
				moneyET.setHint("本次最多可转出"
						+ TextFormatUtil
								.moneyFormat(MainService.CAN_TAKE_OUT_MONEY
										+ MainService.availableBonusBalance)
						+ "元");
				moneyET.setHint("本次最多可转出"
						+ TextFormatUtil
								.moneyFormat(MainService.CAN_TAKE_OUT_MONEY
										+ MainService.availableBonusBalance)
						+ "元");
				// The notice shows availableBonusBalance as the amount moved.
				showDialog(true);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 设置银行卡样式
	 */
	private void setBank() {
		// Needs a non-empty list whose first card has a non-empty bank name; otherwise it asks the
		// user to bind a card under request code 1.
		if (cards != null && !cards.isEmpty()
				&& !"".equals(cards.get(0).getBankName())) {
			if (indexCards == null) {
				indexCards = cards.get(0);
			}
			String cardCode = indexCards.getBankCardCode();
			// Keeps the last four characters, so a code ending in 5678 shows as "尾号: 5678"; the
			// code must be at least four characters long.
			cardCode = cardCode.substring(cardCode.length() - 4,
					cardCode.length());

			bankDetail.setText("尾号: " + cardCode);
			bankName.setText(indexCards.getBankName());
			// Maps each known bank name to its icon; an unlisted name leaves the icon unchanged.
			if ("建设银行".equals(indexCards.getBankName())) {
				bank_icon.setImageResource(R.drawable.bank_cbc);
			} else if ("招商银行".equals(indexCards.getBankName())) {
				bank_icon.setImageResource(R.drawable.bank_cmbc);
			} else if ("平安银行".equals(indexCards.getBankName())) {
				bank_icon.setImageResource(R.drawable.bank_pab);
			} else if ("农业银行".equals(indexCards.getBankName())) {
				bank_icon.setImageResource(R.drawable.bank_abc);
			} else if ("中国银行".equals(indexCards.getBankName())) {
				bank_icon.setImageResource(R.drawable.bank_bc);
			} else if ("工商银行".equals(indexCards.getBankName())) {
				bank_icon.setImageResource(R.drawable.bank_icbc);
			} else if ("交通银行".equals(indexCards.getBankName())) {
				bank_icon.setImageResource(R.drawable.bank_bcm);
			} else if ("民生银行".equals(indexCards.getBankName())) {
				bank_icon.setImageResource(R.drawable.bank_cmsb);
			} else if ("光大银行".equals(indexCards.getBankName())) {
				bank_icon.setImageResource(R.drawable.bank_ceb);
			} else if ("华夏银行".equals(indexCards.getBankName())) {
				bank_icon.setImageResource(R.drawable.bank_hb);
			} else if ("中信银行".equals(indexCards.getBankName())) {
				bank_icon.setImageResource(R.drawable.bank_ccb);
			} else if ("兴业银行".equals(indexCards.getBankName())) {
				bank_icon.setImageResource(R.drawable.bank_cib);
			} else if ("恒丰银行".equals(indexCards.getBankName())) {
				bank_icon.setImageResource(R.drawable.bank_hsbc);
			} else if ("浦发银行".equals(indexCards.getBankName())) {
				bank_icon.setImageResource(R.drawable.bank_spbd);
			} else if ("广发银行".equals(indexCards.getBankName())) {
				bank_icon.setImageResource(R.drawable.bank_cgb);
			}
		} else {
			showToast(this, "请先绑定银行卡!");
			Intent intent = new Intent(this, RegisterBankCodeActivity.class);
			startActivityForResult(intent, 1);
		}
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK finishes the screen, including cancelling the picker or
		// the bind screen.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				// Replaces the whole list with just the returned card, and selects that card.
				cards = new ArrayList<BankCard>();
				indexCards = (BankCard) data.getSerializableExtra("card");
				cards.add(indexCards);
				setBank();
			} else if (requestCode == 2) {
				// Request code 2 submits the withdrawal with the current amount text and the
				// selected card.
				String many = moneyET.getText().toString();
				String bankCodeStr = indexCards.getBankCardCode();
				socketTakeMoney(many, bankCodeStr);
			}
		} else {
			finish();
		}
	};

	private void upDateView() {
		// Both highlighted figures show the same balance, money.
		moneyTV.setText(Html.fromHtml("你有"
				+ "<font color=#ff9000 >"
				+ TextFormatUtil.moneyFormat(money)
				+ "</font>"
				+ "元返利，可提现"
				+ "<font color=#ff9000 >"
				+ TextFormatUtil.moneyFormat(money)
				+ "</font>"
				+ "元"));

		// Written as a negation so a NaN balance also disables withdrawal; nothing here re-enables
		// the buttons when the balance is enough.
		if (!(money >= 10)) {
			not_enoughTV.setText("余额未满" + MainService.TAKE_MONEY_LIMIT + "元,暂不能提现");
			not_enoughTV.setVisibility(View.VISIBLE);
			takeBtn.setClickable(false);
			takeBtn.setBackgroundResource(R.drawable.circle_sharp_selector_un_use);
			codeBtn.setClickable(false);
			codeBtn.setBackgroundResource(R.drawable.gray_line_btn_bg);
			codeBtn.setTextColor(getResources().getColor(R.color.text_gray));
		}
	}

	public void doClick(View v) {
		switch (v.getId()) {

		}
	}

	/**
	 * 检查提交的数据
	 * 
	 */
	private boolean checkMoney() {
		// Checks run in order: number format, parse, cards present, then 10 ≤ amount ≤ balance.
		// With a balance of 25.5, "30" gives "可提现金额不足" and "9.9" gives "低于10无法提现".
		String many = moneyET.getText().toString().trim();
		if (!CheckTextUtil.checkMoney(many)) {
			showToast(TakeMoneyActivity.this, "请输入正确的提现金额");
		} else {
			double money = 0;
			try {
				money = Double.valueOf(many);
			} catch (Exception e) {
				e.printStackTrace();
				showToast(TakeMoneyActivity.this, "请输入正确的提现金额");
				return false;
			}

			// With no cards it opens the bind screen and returns false, so neither the code nor
			// the withdrawal goes out.
			if (cards == null || cards.isEmpty()) {
				showToast(TakeMoneyActivity.this, "无法读取到银行信息,请先绑定银行卡!");
				Intent intent = new Intent(this, RegisterBankCodeActivity.class);
				startActivityForResult(intent, 1);
			} else {
				// The local money is the typed amount; this.money is the balance from the query.
				if (money < 10) {
					showToast(TakeMoneyActivity.this, "低于10无法提现");
				} else if (money > this.money) {
					showToast(TakeMoneyActivity.this, "可提现金额不足");
				} else {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 发送短信验证码
	 * 
	 */
	private void sendMsm() {
		// nextInt(900000) gives 0 to 899999, so adding 100000 always yields six digits, 100000 to
		// 999999. Each send replaces the previous code.
		code = (new SecureRandom().nextInt(900000) + 100000) + "";

		StringBuilder url = new StringBuilder();

		url.append("http://www.shop.example/")
				.append("shop.php?ctl=ajax&act=check_appfield&phone=");

		// Uses the phone extra when the intent has one, otherwise the user's email field.
		String phone = getIntent().getStringExtra("phone");
		if (phone == null) {
			url.append(MainService.USER.getUser_email());
		} else {
			url.append(phone);
		}
		// The generated code goes to the server as the num parameter.
		url.append("&num=").append(code).append("&verify=1");
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url
				.toString(), null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					// Shows the server's info text; a reply without it is only logged.
					showToast(TakeMoneyActivity.this, response.getString("info"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				showToast(TakeMoneyActivity.this, "网络异常,请稍后重试!");
			}
		});
		// Volley delivers both callbacks on the main thread, so they can show toasts directly.
		MainService.REQUEST_QUEUE.add(request);
	}

	/**
	 * 提现
	 * 
	 * @param many
	 * @param bankCodeStr
	 */
	private void socketTakeMoney(final String many, final String bankCodeStr) {
		// Without a logged-in user nothing is sent and no progress dialog appears.
		if (MainService.USER == null) {
			return;
		}

		if (!MainService.mThreadPool.isShutdown()) {
			// The progress dialog cannot be cancelled by the user; handleMessage dismisses it when
			// the worker's message arrives.
			progressDialog = ProgressDialog.show(this, "", "提现申请中...", true, false);
			
			MainService.mThreadPool.submit(new Runnable() {

				@Override
				public void run() {
					Socket socket = null;
					PrintWriter out = null;
					BufferedReader br = null;
					try {
						// A one-shot exchange: a single JSON line goes out, then lines are read
						// until the server closes the stream, joined, and parsed as one object.
						socket = new Socket(HttpConnUtil.SOCKET_HOST, 5288);
						out = new PrintWriter(new BufferedWriter(
								new OutputStreamWriter(socket.getOutputStream(),
										"utf-8")), true);
						br = new BufferedReader(new InputStreamReader(
								socket.getInputStream()));
						JSONObject json = new JSONObject();
						json.put("id", MainService.USER.getUid());
						json.put("user_type", "withdraw");
						json.put("balance", many);
						json.put("bankCardCode", bankCodeStr);
						json.put("createTime", MainService.LIST_TIME_FORMAT
								.format(System.currentTimeMillis()));
						json.put("outId", 0);
						json.put("type", "00");

						out.println(json.toString());
						String rev = "";
						String str = null;
						while ((str = br.readLine()) != null) {
							rev += str;
						}
						JSONObject result = new JSONObject(rev);

						// A result of 1 leads to the success dialog; any other value shows the
						// server's remark.
						if (1 == result.getInt("result")) {
							handler.sendEmptyMessage(1);

						} else {
							Message msg = Message.obtain();
							msg.what = -1;
							msg.obj = result.getString("remark");
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Message msg = Message.obtain();
						msg.what = -1;
						msg.obj = "提现失败,请稍后重试！";
						handler.sendMessage(msg);
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (br != null) {
							try {
								br.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (socket != null) {
							try {
								socket.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
		}
	}

	/**
	 * 查询已绑定银行卡信息
	 */
	private void socketQueryBankCode() {
		if (MainService.USER == null) {
			return;
		}
		if (!MainService.mThreadPool.isShutdown()) {
			// The loading indicator stays up until handleMessage receives message 2 or -2.
			showPro(this, true);

			MainService.mThreadPool.submit(new Runnable() {

				@Override
				public void run() {
					Socket socket = null;
					PrintWriter out = null;
					BufferedReader br = null;
					try {
						socket = new Socket(HttpConnUtil.SOCKET_HOST, 5288);
						out = new PrintWriter(new BufferedWriter(
								new OutputStreamWriter(socket.getOutputStream(),
										"utf-8")), true);
						br = new BufferedReader(new InputStreamReader(
								socket.getInputStream()));
						JSONObject json = new JSONObject();
						json.put("id", MainService.USER.getUid());
						json.put("user_type", "queryBankCardCode");
						out.println(json.toString());
						String rev = "";
						String str = null;
						while ((str = br.readLine()) != null) {
							rev += str;
						}
						JSONObject result = new JSONObject(rev);

						// The result field is either "0" or a JSON array of cards, given as a
						// string; Gson parses the array, then maps each element to a BankCard.
						if (!"0".equals(result.getString("result"))) {
							JsonParser parser = new JsonParser();
							JsonArray Jarray = parser.parse(
									result.getString("result"))
									.getAsJsonArray();

							ArrayList<BankCard> cards = new ArrayList<BankCard>();
							BankCard cse;
							for (JsonElement obj : Jarray) {
								cse = MainService.GSON.fromJson(obj,
										BankCard.class);
								cards.add(cse);
							}

							// money is set before the message is sent, so upDateView sees the new
							// balance when message 2 is handled.
							money = result.getDouble("cardbalance");
							Message msg = Message.obtain();
							msg.what = 2;
							msg.obj = cards;

							handler.sendMessage(msg);
						} else {
							// Both a "0" result and any exception produce -2, which triggers the
							// single retry.
							handler.sendEmptyMessage(-2);
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(-2);
						e.printStackTrace();
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (br != null) {
							try {
								br.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (socket != null) {
							try {
								socket.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
		}
	}

	/**
	 * 红包转出至余额
	 */
	private void takeOut() {
		if (MainService.USER == null) {
			return;
		}
		if (!MainService.mThreadPool.isShutdown()) {
			showPro(this, true);

			MainService.mThreadPool.submit(new Runnable() {

				@Override
				public void run() {
					Socket socket = null;
					PrintWriter out = null;
					BufferedReader br = null;
					try {
						// The bonus transfer uses port 5299; the other two exchanges use 5288.
						socket = new Socket(HttpConnUtil.SOCKET_HOST, 5299);
						out = new PrintWriter(new BufferedWriter(
								new OutputStreamWriter(socket.getOutputStream(),
										"utf-8")), true);
						br = new BufferedReader(new InputStreamReader(
								socket.getInputStream()));
						JSONObject json = new JSONObject();
						json.put("user_type", "bonusTransfer");
						// This request identifies the user by user_id, while the other two
						// requests use id.
						json.put("user_id", MainService.USER.getUid());
						out.println(json.toString());
						String rev = "";
						String str = null;
						while ((str = br.readLine()) != null) {
							rev += str;
						}
						JSONObject result = new JSONObject(rev);

						// A positive bonusValue means success (message 5); zero shows the
						// insufficient-balance text; a negative value shows the generic retry
						// text.
						if (result.getDouble("bonusValue") > 0) {
							handler.sendEmptyMessage(5);
						} else {
							Message msg = Message.obtain();
							msg.what = -1;
							msg.obj = result.getDouble("bonusValue") == 0 ? "转出失败，余额不足！"
									: "转出失败，请稍后重试！";
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						Message msg = Message.obtain();
						msg.what = -1;
						msg.obj = "转出失败，请稍后重试！";
						handler.sendMessage(msg);
						e.printStackTrace();
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (br != null) {
							try {
								br.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (socket != null) {
							try {
								socket.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
		}
	}
}
