/*
 * Shows one contact and offers callback, SMS, edit and delete. The "name" extra holds
 * "name||phone", which is split into the two fields; the "id" extra is the contact id used to
 * edit, delete and re-read the contact. Deleting, or returning from the editor, broadcasts
 * action_activity_phone_contact. After an edit the contact is re-read from the Phone table, and
 * the screen closes if no row remains.
 */
package com.misatro.mitun.activity;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.TextView;

import com.misatro.mitun.R;

/**
 * 联系人详情: KeyboardActivity 传入 name("姓名||号码") 和 id(CONTACT_ID)。
 * 回拨、短信、编辑、删除；编辑或删除后发送 action_activity_phone_contact 广播。
 */
public class ContactDetailActivity extends BaseActivity {
	private int id;
	private String name, phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_detail);
		setBarTitle("联系人详情");
		setBarColor(getResources().getColor(R.color.orange));
		id = getIntent().getIntExtra("id", 0);
		// The -1 limit keeps an empty trailing part, so "a||" still splits into two elements and
		// arr[1] exists.
		String[] arr = getIntent().getStringExtra("name").split("\\|\\|", -1);
		setContact(arr[0], arr[1]);
	}

	private void setContact(String name, String phone) {
		this.name = name;
		this.phone = phone;
		((TextView) findViewById(R.id.contact_detail_name)).setText(name);
		((TextView) findViewById(R.id.contact_detail_phone)).setText(phone);
	}

	public void doClick(View v) {
		switch (v.getId()) {
			// The callback goes through CallPhoneActivity with this contact's name and number.
			case R.id.contact_detail_call:
				Intent call = new Intent(this, CallPhoneActivity.class);
				call.putExtra("phone", phone);
				call.putExtra("name", name);
				startActivity(call);
				break;
			case R.id.contact_detail_sms:
				startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone)));
				break;
			case R.id.contact_detail_edit:
				// onActivityResult checks neither the request code nor the result, so any return
				// from the editor, including a cancel, triggers the reload.
				startActivityForResult(new Intent(Intent.ACTION_EDIT,
						ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)), 1);
				break;
			case R.id.contact_detail_delete:
				dialogShow(R.layout.dialog_white, "提示:", "确定删除联系人 " + name + " ?", true, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Removes every raw contact under this contact id, then broadcasts so
						// other screens can reload.
						getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
								ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(id)});
						sendBroadcast(new Intent("action_activity_phone_contact"));
						finish();
					}
				}, null);
				break;
		}
	}

	/** 编辑返回后通知拨号页刷新，并重新读取该联系人；已不存在则关闭 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Sent even when the edit was cancelled.
		sendBroadcast(new Intent("action_activity_phone_contact"));
		Cursor c = getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone.DISPLAY_NAME, Phone.NUMBER},
				Phone.CONTACT_ID + "=?", new String[]{String.valueOf(id)}, null);
		if (c != null && c.moveToFirst()) {
			// Only the first phone row is used, and spaces are stripped, so "12 34" becomes
			// "1234".
			setContact(c.getString(0), c.getString(1).replace(" ", ""));
		} else {
			// No phone row for the id means the contact is gone or has no number, so the screen
			// closes.
			finish();
		}
		if (c != null) {
			c.close();
		}
	}
}
