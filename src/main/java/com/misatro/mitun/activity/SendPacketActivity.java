/*
 * Builds the form for sending a red packet: the amount, count and message fields drive a live
 * total and switch the send button on or off, and a valid form opens PacketPayActivity with the
 * computed total. The balance is requested twice, by a broadcast to the service and by
 * checkPostMoney's direct encrypted socket query on the shared thread pool, whose reply reaches
 * handleMessage as message 1 or -1. A balance-succeeded broadcast carries a "time" value that
 * starts a one-second countdown runnable, and message -2 closes the screen when it runs out.
 * Result code 1 (payment) finishes the screen, and any other OK result (recharge) queries the
 * balance again.
 */
package com.misatro.mitun.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.AESUtil;
import com.misatro.mitun.util.CheckTextUtil;
import com.misatro.mitun.util.TextFormatUtil;
import com.misatro.mitun.view.NoDoubleClickListener;
import com.misatro.mitun.util.HttpConnUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;

import org.json.JSONObject;

public class SendPacketActivity extends BaseActivity {

	private static final String TAG = "SendPacketActivity";
	private BroadcastReceiver receiver;
	private Handler handler;
	private EditText moneyET, countET, msgET;
	private TextView textMoney, moneyHint, moneyTV, tooLowHint, balanceTV, sendTime;
	private Button sendBtn, rechargeBtn;
	/**
	 * Last balance parsed from a successful query reply, forwarded to the payment screen; it stays
	 * 0 until a reply parses.
	 */
	private double balance;
	/**
	 * True means the amount field is the total split at random; false means it is the per-packet
	 * amount, multiplied by the count.
	 */
	private boolean isRandom = true;
	// 红包发送的过期时间
	private long time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_packet);
		setBarColor(ContextCompat.getColor(this, R.color.packet_red));
		setBarTitle("增收宝会员红包");
		setView();
		init();

		checkPostMoney();

		// 发送查询余额的广播
		Intent intentMoney = new Intent("action_service_socket_money");
		sendBroadcast(intentMoney);
	}

	private void setView() {
		sendTime = (TextView) findViewById(R.id.send_packet_time);
		textMoney = (TextView) findViewById(R.id.send_packet_text_money);
		moneyHint = (TextView) findViewById(R.id.send_packet_money_hint);
		moneyTV = (TextView) findViewById(R.id.packet_money);
		tooLowHint = (TextView) findViewById(R.id.send_packet_money_too_low_hint);
		balanceTV = (TextView) findViewById(R.id.send_packet_balance);

		countET = (EditText) findViewById(R.id.send_packet_edit_number);
		moneyET = (EditText) findViewById(R.id.send_packet_edit_money);
		msgET = (EditText) findViewById(R.id.send_packet_edit_msg);
		sendBtn = (Button) findViewById(R.id.send_btn);
		rechargeBtn = (Button) findViewById(R.id.send_packet_recharge);
		
		// 预设了数量时，固定不可编辑
		if(MainService.SEND_PACKET_COUNT != 0){
			countET.setText(MainService.SEND_PACKET_COUNT + "");
			countET.setKeyListener(null);
		}
		// 预设了金额时，固定不可编辑
		if(MainService.SEND_PACKET_MONEY != 0){
			moneyET.setText(MainService.SEND_PACKET_MONEY + "");
			moneyET.setKeyListener(null);
		}
	}

	private void init() {
		handler = new IncomingHandler(this);
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra gives 0. Removing callbacks before posting keeps a single
				// countdown chain running even if the broadcast arrives again.
				time = intent.getLongExtra("time", 0);
				handler.removeCallbacks(runnable);
				handler.post(runnable);
			}
		};
		IntentFilter intentFilter = new IntentFilter("action_activity_socket_money_succeed");
		registerReceiver(receiver, intentFilter, MainService.BROADCAST_PERMISSION, null);

		moneyHint.setText(Html.fromHtml("*每人抽到的金额随机，<font color=#0165ba >改为普通红包</font>"));
		moneyHint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switching modes changes what the amount field means, so the total is recomputed
				// at the end with the current field values.
				if (isRandom) {
					moneyHint.setText(Html.fromHtml("*每人收到固定金额，<font color=#0165ba >改为拼手气红包</font>"));
					textMoney.setCompoundDrawables(null, null, null, null);
					textMoney.setText("单个金额");
					isRandom = false;
				} else {
					moneyHint.setText(Html.fromHtml("*每人抽到的金额随机，<font color=#0165ba >改为普通红包</font>"));
					Drawable randomDrawable = ContextCompat.getDrawable(SendPacketActivity.this,
							R.drawable.send_packet_ranrom);
					// setCompoundDrawables draws using the drawable's own bounds, so they must be
					// set first or the icon has no size.
					randomDrawable.setBounds(0, 0, randomDrawable.getMinimumWidth(), randomDrawable.getMinimumHeight());
					textMoney.setCompoundDrawables(null, null, randomDrawable, null);
					textMoney.setText("总金额");
					isRandom = true;
				}
				String money = moneyET.getText().toString();
				String count = countET.getText().toString();
				updateMoney(money, count);
			}
		});

		rechargeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent rechargeIntent = new Intent(SendPacketActivity.this, RechargeActivity.class);
				startActivityForResult(rechargeIntent, 2);
			}
		});

		sendBtn.setOnClickListener(new NoDoubleClickListener() {

			@Override
			public void onNoDoubleClick(View v) {
				String money = moneyET.getText().toString();
				String count = countET.getText().toString();
				String msg = msgET.getText().toString();
				// updateMoney only checks format, so the range limits in checkMoney and checkCount
				// are enforced here before paying.
				if (!checkMoney(money)) {
					showToast(SendPacketActivity.this, "请填写正确的红包金额");
					return;
				}
				if (!checkCount(count)) {
					showToast(SendPacketActivity.this, "请填写正确的红包数量");
					return;
				}

				double d = Double.valueOf(money);
				Intent intent = new Intent(SendPacketActivity.this, PacketPayActivity.class);
				// In fixed mode the total is single times count, e.g. 2.5 and 4 give 10.0; the raw
				// single amount text is also passed along.
				if (isRandom) {
					intent.putExtra("bonusValue", d);
				} else {
					int c = Integer.valueOf(count);
					BigDecimal singleAmount = new BigDecimal(d); // 一个红包的金额
					BigDecimal packetCount = new BigDecimal(c);// 红包的数量

					intent.putExtra("bonusValue", singleAmount.multiply(packetCount).doubleValue());// 总金额，单个x数量
					intent.putExtra("singlemoney", money);// 单个金额
				}

				intent.putExtra("balance", balance);
				intent.putExtra("bonuscount", count);
				intent.putExtra("title", msg);
				// Request code 1 marks the payment screen; onActivityResult finishes this screen
				// when it returns OK.
				startActivityForResult(intent, 1);
			}
		});

		// Each edit of either field calls updateMoney with both current values, so the total and
		// the button state stay in step.
		countET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String money = moneyET.getText().toString();
				updateMoney(money, s.toString());
			}
		});

		moneyET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String count = countET.getText().toString();
				updateMoney(s.toString(), count);
			}
		});
	}

	/**
	 * Shows ￥0.00 and disables the button when the count is empty or not all digits, or the amount
	 * fails the format check. In random mode each share must be at least 0.01, e.g. 0.05 over 10
	 * packets gives 0.005 and shows tooLowHint. Otherwise the total is the amount in random mode
	 * or amount times count in fixed mode, e.g. 2 and 3 give 6.
	 */
	private void updateMoney(String money, String count) {
		if (TextUtils.isEmpty(count) || !CheckTextUtil.checkMoney(money) || !TextUtils.isDigitsOnly(count)) {
			tooLowHint.setVisibility(View.INVISIBLE);
			sendBtn.setClickable(false);
			sendBtn.setBackgroundResource(R.drawable.circle_sharp_selector_un_use);
			moneyTV.setText("￥0.00");
		} else {
			double d = Double.valueOf(money);
			double c = Double.valueOf(count);
			if (isRandom && (d / c < 0.01)) {
				sendBtn.setClickable(false);
				sendBtn.setBackgroundResource(R.drawable.circle_sharp_selector_un_use);
				moneyTV.setText("￥0.00");

				tooLowHint.setVisibility(View.VISIBLE);
			} else {
				tooLowHint.setVisibility(View.INVISIBLE);
				moneyTV.setText("￥" + TextFormatUtil.moneyFormat(isRandom ? d : (d * c)));
				sendBtn.setClickable(true);
				sendBtn.setBackgroundResource(R.drawable.circle_sharp_packet_shape);
			}
		}
	}

	/** 校验红包的金额 */
	private boolean checkMoney(String money) {
		// Both bounds are exclusive, so 0 and 9999 are rejected.
		if (CheckTextUtil.checkMoney(money)) {
			double m = Double.valueOf(money);
			// 红包的金额范围：0 -- 9999元
			return (m > 0 && m < 9999);
		}
		return false;
	}

	/** 校验红包的数量 */
	private boolean checkCount(String count) {
		if (CheckTextUtil.checkNumber(count)) {
			// The count is parsed as a double, so the bounds are compared numerically after the
			// format check.
			double c = Double.valueOf(count);
			// 红包数量范围1 -- 998个
			return (c < 1 || c >= 999) ? false : true;
		}
		return false;
	}

	@Override
	protected void handleMessage(Message msg) {
		// Messages that arrive while the screen is finishing are dropped. stopPro dismisses the
		// progress shown by onActivityResult before a recharge re-query.
		if (!this.isFinishing()) {
			stopPro();
			switch (msg.what) {
			// Sent by the countdown when the time reaches zero.
			case -2:
				finish();
				break;
			case -1:

				showToast(this, (String) msg.obj);
				break;
			// A reply that fails to parse leaves the previous balance, and the label is only
			// updated when the balance is nonzero.
			case 1:
				String sMoney = (String) msg.obj;
				try {
					balance = Double.valueOf(sMoney);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (balance != 0) {
					balanceTV.setText(sMoney);
				}
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				finish();
			} else {
				showPro(this, true);

				// 发送查询余额的广播
				Intent intentMoney = new Intent("action_service_socket_money");
				sendBroadcast(intentMoney);
				checkPostMoney();
			}
		}
	}

	/**
	 * Does nothing when no user is set or the pool is shut down. Otherwise it runs on a pool
	 * thread and reports only through the handler.
	 */
	public void checkPostMoney() {
		if (MainService.USER != null) {
			if (!MainService.mThreadPool.isShutdown()) {
				MainService.mThreadPool.submit(new Runnable() {
					public void run() {
						JSONObject json = new JSONObject();

						// The key is "C" plus the uid, left-padded with zeros to 16 characters,
						// e.g. uid 123 gives "C123" and then "000000000000C123"; a longer key is
						// left unchanged.
						String key = "C" + MainService.USER.getUid();
						int length = key.length();

						for (int i = length; i < 16; i++) {
							key = "0" + key;
						}

						Socket socket = null;
						OutputStream os = null;
						InputStream in = null;

						try {
							socket = new Socket(HttpConnUtil.SOCKET_HOST, 18888);
							os = socket.getOutputStream();
							in = socket.getInputStream();

							json.put("user_id", "C" + MainService.USER.getUid());
							json.put("user_type", "query");

							String content = AESUtil.encrypt(json.toString(), key);

							// A null result from encryption ends the query with a -1 message and
							// sends nothing.
							if (content == null) {
								handler.sendEmptyMessage(-1);
								return;
							}
							// The frame is the key in plain text followed by the ciphertext,
							// prefixed by a two-byte big-endian length, e.g. 300 bytes give 1 and
							// 44.
							String send = key + content;

							byte[] buf = send.getBytes();
							int nBufLen = buf.length;
							byte[] senbuf = new byte[nBufLen + 2];

							senbuf[0] = (byte) (nBufLen / 256);
							senbuf[1] = (byte) (nBufLen % 256);

							System.arraycopy(buf, 0, senbuf, 2, nBufLen);
							os.write(senbuf);
							os.flush();

							// 读数据
							byte[] retbuf2 = new byte[2];
							in.read(retbuf2);
							int nNum1 = retbuf2[0] & 0xff;
							int nNum2 = retbuf2[1] & 0xff;
							int nTotalLen = nNum1 * 256 + nNum2;

							byte[] retBuf = new byte[nTotalLen];
							int nReadLen = 0;
							int nIdx = 0;

							while (nIdx < nTotalLen) {
								nReadLen = in.read(retBuf, nIdx, nTotalLen - nIdx);
								if (nReadLen > 0) {
									nIdx += nReadLen;
								} else {
									break;
								}
							}

							// The body is decrypted with the same key; result 1 carries the
							// balance in "amt", anything else carries an error text in "msg".
							String receive = new String(retBuf, "UTF-8");
							receive = AESUtil.decrypt(receive, key);

							json = new JSONObject(receive);

							Message m = Message.obtain();
							if (1 == (json.getInt("result"))) {
								m.what = 1;
								m.obj = json.getString("amt");
							} else {
								m.what = -1;
								m.obj = json.getString("msg");
							}
							handler.sendMessage(m);
						} catch (Exception e) {
							Message m = Message.obtain();

							m.what = -1;
							m.obj = "网络异常，查询余额失败！";
							handler.sendMessage(m);
							e.printStackTrace();
						} finally {
							if (os != null) {
								try {
									os.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							if (in != null) {
								try {
									in.close();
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		// Stops the countdown so it no longer posts or touches views after the screen is gone.
		handler.removeCallbacks(runnable);
	}

	/**
	 * Decrements before checking, so a time of 90 first shows 01:29 and repeats every second.
	 * Reaching exactly zero sends message -2 in place of a display update.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			time--;
			if(time == 0){
				handler.sendEmptyMessage(-2);
			} else{
			sendTime.setText("  支付剩余时间:  " + String.format("%02d", time / 60) + ":" + String.format("%02d", time % 60));
			handler.postDelayed(this, 1000);
			}
		}
	};
}
