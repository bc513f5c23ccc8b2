/*
 * Shows the user's available bonus balance and lets them move all of it out in one request. On
 * creation it queries the balance over a socket on the shared MainService pool, stores the reply
 * in the static MainService.availableBonusBalance and posts code 2 so the label is redrawn.
 * Pressing the button while that balance is not zero sends a transfer request on another socket. A
 * positive bonusValue in the reply posts code 1, which zeroes the balance and opens a dialog that
 * ends the activity. Failures come back as code -1 or -2 with a toast.
 */
package com.misatro.mitun.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.entity.Point;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.LocationUtil;
import com.misatro.mitun.util.TextFormatUtil;
import com.misatro.mitun.view.NoDoubleClickListener;
import com.misatro.mitun.util.HttpConnUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import org.json.JSONObject;

public class OutPacketActivity extends BaseActivity {
	private Button affirm_out_money;
	private TextView canTakeMoney;
	/**
	 * Assigned in initView; both worker threads post their result codes through it.
	 */
	private Handler handler;
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_out_packet);
		setBarColor(getResources().getColor(R.color.orange));
		setBarTitle("转出到增收宝余额");
		initView();
		// Must follow initView, because the query's thread sends to handler, which initView
		// assigns.
		socketMoney();
	}

	private void initView() {
		affirm_out_money = (Button) findViewById(R.id.affirm_out_money);
		canTakeMoney = (TextView) findViewById(R.id.can_take_money);
		affirm_out_money.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				// A zero balance only shows a toast, whether it was never loaded or was cleared by
				// a finished transfer; any other value, even a negative one, starts takeOut.
				if (MainService.availableBonusBalance == 0) {
					showToast(OutPacketActivity.this, "您当前没有可转出的红包余额");
				} else {
					takeOut();
				}
			}
		});
		handler = new IncomingHandler(this);
		// Draws the cached balance at once; case 2 redraws it when the query returns.
		canTakeMoney.setText(Html.fromHtml("<font color=#ff9000 ><big>"
				+ TextFormatUtil.moneyFormat(MainService.availableBonusBalance) + "</big></font>元"));
	}

	@Override
	protected void handleMessage(Message msg) {
		// Results can arrive after the user has left, so they are dropped rather than touching the
		// views of a finishing activity.
		if (this.isFinishing())
			return;
		// Clears the progress indicator that takeOut starts with showPro; the balance query never
		// shows one.
		stopPro();
		switch (msg.what) {
		case -1:
			stopPro();
			showToast(this, (String) msg.obj);
			break;
		case -2:
			showToast(this, "查询失败，请稍后重试！");
			break;
		case 1:
			// The whole balance has moved out, so it is zeroed here; a later press then only shows
			// the empty-balance toast.
			MainService.availableBonusBalance = 0;
			showDialog();
			break;
		case 2:
			// Only a positive balance updates the label and the button; a zero or negative value
			// leaves the first text in place.
			if (MainService.availableBonusBalance > 0) {
				canTakeMoney.setText(Html.fromHtml("<font color=#ff9000 ><big>"
						+ TextFormatUtil.moneyFormat(MainService.availableBonusBalance) + "</big></font>元"));
				affirm_out_money.setBackgroundResource(R.drawable.circle_sharp_selector);
				affirm_out_money.setClickable(true);
			}
			break;
		default:
			break;
		}
	}

	public void showDialog() {
		dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		dialog.setContentView(R.layout.activity_outpacket_dialog);
		TextView affirm = (TextView) dialog.findViewById(R.id.affirm);
		TextView dialog_msg = (TextView) dialog.findViewById(R.id.dialog_msg);
		dialog_msg.setText(R.string.more_tixian);
		// Confirming closes the dialog and then the activity, since the balance is already empty.
		affirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
	}

	private void takeOut() {
		// Without a user or an open pool the press does nothing, and no progress indicator is
		// shown.
		if (MainService.USER != null && !MainService.mThreadPool.isShutdown()) {
			showPro(this, true);
			MainService.mThreadPool.submit(new Runnable() {
				@Override
				public void run() {
					Socket socket = null;
					PrintWriter mPrintWriter = null;
					BufferedReader br = null;
					JSONObject obj;
					try {
						socket = new Socket(HttpConnUtil.SOCKET_HOST, 5299);
						mPrintWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
								socket.getOutputStream(), "utf-8")), true);
						br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						obj = new JSONObject();
						obj.put("user_type", "bonusTransfer");
						obj.put("user_id", MainService.USER.getUid());
						// The request is one JSON line; the PrintWriter flushes on println, so it
						// is sent at once, and the reply is read as one line.
						mPrintWriter.println(obj.toString());
						String message = br.readLine();
						// A null line means the server closed without replying, and no message is
						// posted.
						if (message != null) {
							JSONObject jsonObject = new JSONObject(message);
							// For example, a bonusValue of 12.5 posts code 1, while 0 or a
							// negative value posts -1 with the server's result text as the toast.
							if (jsonObject.getDouble("bonusValue") > 0) {
								handler.sendEmptyMessage(1);
							} else {
								Message msg = Message.obtain();
								msg.what = -1;
								msg.obj = jsonObject.getString("result");
								handler.sendMessage(msg);
							}
						}
					} catch (Exception e) {
						// Connection errors, malformed JSON and missing keys all end here with a
						// generic failure toast.
						Message msg = Message.obtain();
						msg.what = -1;
						msg.obj = "转出失败，请稍后重试！";
						handler.sendMessage(msg);
						e.printStackTrace();
					} finally {
						// Each resource is closed in its own try, so one failing close does not
						// skip the others.
						if (mPrintWriter != null) {
							try {
								mPrintWriter.close();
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

	private void socketMoney() {
		if (MainService.USER != null && !MainService.mThreadPool.isShutdown()) {
			MainService.mThreadPool.submit(new Runnable() {
				@Override
				public void run() {
					Socket socket = null;
					PrintWriter mPrintWriter = null;
					BufferedReader br = null;
					Intent intent = new Intent();
					try {
						socket = new Socket(HttpConnUtil.SOCKET_HOST, 5288);
						mPrintWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
								socket.getOutputStream(), "utf-8")), true);
						br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						JSONObject obj = new JSONObject();
						obj.put("id", MainService.USER.getUid());
						obj.put("user_type", "appQuery");
						// The stored location goes through LocationUtil.bd_encrypt; its latitude
						// is sent as yPoint and its longitude as xPoint.
						Point baidu = LocationUtil.bd_encrypt(
								MainService.LOCATION.getLatitude(),
								MainService.LOCATION.getLongitude());
						obj.put("yPoint", baidu.getLatitude());
						obj.put("xPoint", baidu.getLongitude());
						obj.put("createdateStart", "");
						obj.put("createdateEnd", "");
						mPrintWriter.println(obj.toString());
						String message = br.readLine();
						if (message != null) {
							JSONObject jsonObject = new JSONObject(message);
							// Only a result of 1 updates the cached balance and posts code 2; any
							// other result posts nothing.
							int result = jsonObject.getInt("result");
							if (1 == result) {
								MainService.availableBonusBalance = jsonObject
										.getDouble("availableBonusBalance");
								handler.sendEmptyMessage(2);
							}
						} else {
							// no reply: close the connection without broadcasting
							return;
						}
					} catch (Exception e) {
						// Errors post -2, including those from a null MainService.LOCATION, and
						// still reach sendBroadcast below.
						handler.sendEmptyMessage(-2);
						e.printStackTrace();
					} finally {
						if (mPrintWriter != null) {
							try {
								mPrintWriter.close();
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
					// Reached after cleanup on success, on other results and on errors, but not
					// after the early return for a null reply; the intent has no action and no
					// extras.
					sendBroadcast(intent);
				}
			});
		}
	}

}
