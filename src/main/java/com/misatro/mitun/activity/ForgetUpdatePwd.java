/*
 * Lets the user set a new password at the end of the forgot-password flow. It checks the two
 * entries, then sends the phone number from the intent and the new password in a GET request,
 * showing a progress dialog until the response or error arrives. A reply whose return field equals
 * 1 ends the screen with RESULT_OK; any other reply only shows the server's info text as a toast.
 */
package com.misatro.mitun.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.misatro.mitun.R;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.CheckTextUtil;
import com.misatro.mitun.view.NoDoubleClickListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码
 *
 */
public class ForgetUpdatePwd extends BaseActivity {

	private EditText pwdET;
	private EditText checkPwdET;
	private Button update_name_btn;

	/**
	 * Null until the first request is sent; both callbacks dismiss it when it exists.
	 */
	private ProgressDialog proDialog;
	private TextView top_msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_update_pwd);
		setBarTitle("修改密码");
		setBarColor(getResources().getColor(R.color.orange));
		pwdET = (EditText) findViewById(R.id.update_new_pwd);
		checkPwdET = (EditText) findViewById(R.id.update_new_pwd2);
		top_msg=(TextView) findViewById(R.id.top_msg);
		top_msg.setBackgroundColor(getResources().getColor(R.color.orange));
		update_name_btn=(Button) findViewById(R.id.update_name_btn);
		update_name_btn.setOnClickListener(new NoDoubleClickListener(){
			@Override
			public void onNoDoubleClick(View v) {
				String pwd = pwdET.getText().toString();
				String check = checkPwdET.getText().toString();
				// Format is checked before equality, so a malformed password gets the format
				// message even when the two entries also differ.
				if (!CheckTextUtil.checkPassword(pwd)) {
					showToast(ForgetUpdatePwd.this, "密码只限于6位,无特殊符号!");
				} else if (!pwd.equals(check)) {
					showToast(ForgetUpdatePwd.this, "两次输入密码不一致!");
				} else {
					// The phone number comes from the launching intent and is sent as the email
					// parameter, with the new password sent as code.
					String phone = getIntent().getStringExtra("phone");
					JsonObjectRequest request = new JsonObjectRequest(
							Request.Method.GET,
							"http://www.shop.example/shop.php?ctl=user&act=send_password_phone&email="
									+ phone + "&code=" + pwd, null,
							new Response.Listener<JSONObject>() {

								@Override
								public void onResponse(JSONObject response) {
									if (proDialog != null) {
										proDialog.dismiss();
									}
									try {
										showToast(ForgetUpdatePwd.this,
												response.getString("info"));
										// Only a return value of exactly 1 counts as success; the
										// info text is shown either way.
										if (1 == response.getInt("return")) {
											ForgetUpdatePwd.this.setResult(Activity.RESULT_OK);
											ForgetUpdatePwd.this.finish();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									if (proDialog != null) {
										proDialog.dismiss();
									}
									showToast(ForgetUpdatePwd.this, "网络异常,请稍后重试!");

								}
							});
					MainService.REQUEST_QUEUE.add(request);
					proDialog = ProgressDialog.show(ForgetUpdatePwd.this, "", "请稍等...");
				}
			}
		});
	}
}
