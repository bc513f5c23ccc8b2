/*
 * Checks the phone number the user typed. If it is well-formed, generates a random verification
 * code and opens CodeActivity with the code and the phone; when that screen returns RESULT_OK,
 * this one closes too.
 */
package com.misatro.mitun.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.util.CheckTextUtil;

import java.security.SecureRandom;

public class ForgetPwdAct extends BaseActivity {

	private EditText phoneET;
	private TextView top_msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpwd);
		super.setBarTitle("忘记密码");
		super.setBarColor(getResources().getColor(R.color.orange));
		phoneET = (EditText) this.findViewById(R.id.forgetpwd_phone);
		top_msg=(TextView) findViewById(R.id.top_msg);
		top_msg.setBackgroundColor(getResources().getColor(R.color.orange));
	}

	public void doClick(View v) {
		String phone = phoneET.getText().toString();
		if (!CheckTextUtil.checkPhone(phone)) {
			showToast(this, "手机格式有误,请重新输入!");
		} else {
			Intent intent = new Intent(this, CodeActivity.class);
			// six-digit verification code
			int code = new SecureRandom().nextInt(900000) + 100000;
			// nextInt(900000) yields 0 to 899999, so the code falls between 100000 and 999999 and
			// is passed on as a string.
			intent.putExtra("code", "" + code);
			intent.putExtra("phone", phone);
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code with RESULT_OK finishes this screen, so a completed flow closes it as
		// well.
		if (resultCode == Activity.RESULT_OK) {
			this.finish();
		}
	}
}
