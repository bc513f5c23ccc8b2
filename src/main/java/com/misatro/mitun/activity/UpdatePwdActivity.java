/*
 * Changes the account password. The button handler checks the new password's format, that both new
 * entries match, and that it differs from the cached password. It then sends the typed old
 * password and the new one to the "updateaccount" action as a Volley GET. Only a reply with return
 * and status both equal to 1 sets RESULT_OK and closes the screen; other replies only show the
 * server's info or an error toast.
 */
package com.misatro.mitun.activity;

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
import com.misatro.mitun.util.HttpConnUtil;
import com.misatro.mitun.view.NoDoubleClickListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 修改密码
 *
 */
public class UpdatePwdActivity extends BaseActivity{
	
	private EditText oldPwdET;
	private EditText newPwdET;
	private EditText checkPwdET;
	private TextView include_action_title;
	private Button update_name_btn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_pwd);
		include_action_title = (TextView) findViewById(R.id.include_action_title);
		include_action_title.setText("修改密码");
		setBarColor(getResources().getColor(R.color.orange));
		setView();
	}
	
	
	private void setView(){
		oldPwdET = (EditText) findViewById(R.id.update_old_pwd);
		newPwdET = (EditText) findViewById(R.id.update_new_pwd);
		checkPwdET = (EditText) findViewById(R.id.update_new_pwd2);
		update_name_btn = (Button) findViewById(R.id.update_name_btn);
		update_name_btn.setOnClickListener(new NoDoubleClickListener() {
			
			@Override
			public void onNoDoubleClick(View v) {
				String pwd = newPwdET.getText().toString();
				String check2 = checkPwdET.getText().toString();
				// The checks run in order and stop at the first failure, so a mismatched pair is
				// reported only after the new password passes checkPassword.
				if(!CheckTextUtil.checkPassword(pwd)){
					showToast(UpdatePwdActivity.this, "密码只限于6位,无特殊符号!");
				}else if(!pwd.equals(check2)){
					showToast(UpdatePwdActivity.this, "两次输入密码不一致!");
				}else if(pwd.equals(MainService.USER.getUser_pwd())){
					showToast(UpdatePwdActivity.this, "新密码不能与原密码一致!");
				}else{
					showPro(UpdatePwdActivity.this, true);
					String old = oldPwdET.getText().toString();
					Map<String, String> par = new HashMap<String, String>();
					par.put("email", MainService.USER.getUser_email());
					// The server gets the typed old password as pwd, and the new one as
					// upd_password without URL encoding.
					par.put("pwd", old);
					par.put("upd_password", pwd);
					JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, HttpConnUtil.getUrl("updateaccount",par),
							null, new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									stopPro();
									if(response == null){
										showToast(UpdatePwdActivity.this, "无数据返回！请稍后重试！");
									}else{
										try {
											showToast(UpdatePwdActivity.this, response.getString("info"));
											final int flag = response.getInt("return");
											final int status = response.getInt("status");
											if(flag == 1 && status == 1){
												// The caller sees RESULT_OK only on this path; any
												// other exit leaves the default result,
												// RESULT_CANCELED.
												setResult(RESULT_OK);
												finish();
											}
										} catch (JSONException e) {
											e.printStackTrace();
											showToast(UpdatePwdActivity.this, "数据异常，请稍后重试!");
										}
									}
								}
								}, new Response.ErrorListener() {	
									@Override
									public void onErrorResponse(VolleyError error) {
										stopPro();
										showToast(UpdatePwdActivity.this, "请求数据失败！请稍后再试..");
									}
								});
					// The handler returns after queuing, and the progress indicator keeps running
					// until one of the two listeners above stops it.
					MainService.REQUEST_QUEUE.add(request);
				}
			}
		});
	}

}
