/*
 * Invites a friend by SMS: a typed or contact-picked phone number is checked and handed to the
 * messaging app through a smsto: intent with the invite text plus a link, and then the screen
 * closes. The link is the short friend URL when set, or else the share URL plus the Base64 id when
 * a user is logged in. Contact picking uses request code 20. A receiver for the send and delivery
 * actions shows a toast and, on success, sets result 40 and finishes.
 */
package com.misatro.mitun.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.misatro.mitun.R;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.CheckTextUtil;
import com.misatro.mitun.util.HttpConnUtil;

public class SendPhoneActivity extends BaseActivity {

	private EditText phoneET;
	private SMSReceiver receiver;
	/**
	 * Chosen once in onCreate. It stays null when neither URL source applies.
	 */
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_edit);
		setBarColor(getResources().getColor(R.color.orange));
		phoneET = (EditText) findViewById(R.id.add_friends_phone_edittext);
		setBarTitle("短信邀请");
		IntentFilter intentFilter = new IntentFilter("sms_send_action");
		intentFilter.addAction("sms_delivered_action");
		receiver = new SMSReceiver();
		registerReceiver(receiver, intentFilter, MainService.BROADCAST_PERMISSION, null);

		if (MainService.SHORT_URL_FRIEND != null) {
			url = MainService.SHORT_URL_FRIEND;
		} else if (MainService.SHARE_URL_FRIEND != null && MainService.USER != null) {
			url = MainService.SHARE_URL_FRIEND + HttpConnUtil.getBase64ID();
		}
	}

	public void doClick(View v) {
		switch (v.getId()) {
		case R.id.add_friends_phone_btn:
			String phone = phoneET.getText().toString();
			if (!CheckTextUtil.checkPhone(phone)) {
				showToast(this, "手机格式有误!");
				return;
			}
			// The screen finishes right after the messaging app is launched with the prefilled
			// body.
			Intent tent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
			tent.putExtra("sms_body", MainService.SHARE_MSG_FRIEND + url);
			startActivity(tent);
			finish();
			break;
		case R.id.add_friends_contact:
			Intent intent = new Intent(this, ContactActivity.class);
			intent.putExtra("msg", "");
			startActivityForResult(intent, 20);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 20 && resultCode == RESULT_OK) {
			// Only the first of the comma-separated numbers is used, e.g. "a,b" fills in "a".
			phoneET.setText(data.getStringExtra("phones").split(",")[0]);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	/**
	 * Both actions are handled alike: OK counts as success, result code 1 as failure, and other
	 * codes are ignored. Any progress dialog is dismissed first.
	 */
	private class SMSReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			stopPro();
			if (intent.getAction().equals("sms_send_action")) {
				try {
					switch (getResultCode()) {
					case Activity.RESULT_OK: // 发送短信成功
						showToast(SendPhoneActivity.this, "发送成功!");
						SendPhoneActivity.this.setResult(40);
						SendPhoneActivity.this.finish();
						break;
					case 1:// 发送短信失败
						showToast(SendPhoneActivity.this, "发送失败!");
						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
			}

			if (intent.getAction().equals("sms_delivered_action")) {
				try {
					switch (getResultCode()) {
					case Activity.RESULT_OK:// 对方成功收到短信
						showToast(SendPhoneActivity.this, "发送成功!");
						SendPhoneActivity.this.setResult(40);
						SendPhoneActivity.this.finish();
						break;
					case 1:// 对方没有成功的收到短信
						showToast(SendPhoneActivity.this, "发送失败!");
						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		}
	}
}
