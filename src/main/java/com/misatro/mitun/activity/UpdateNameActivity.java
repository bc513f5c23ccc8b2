/*
 * Lets the signed-in user change their nickname. The button handler checks the text and sends it,
 * with the cached email and password, to the server's "updateaccount" action as a Volley GET. On
 * success it writes the new name into MainService.USER and closes the screen. Input problems and
 * server replies are reported by toast, and the progress indicator started before the request is
 * stopped on each reply path.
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 修改昵称
 *
 */
public class UpdateNameActivity extends BaseActivity{
	
	private EditText nameET;
	private TextView include_action_title;
	private Button update_name_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_name);
		nameET = (EditText) findViewById(R.id.update_name_name);
		include_action_title = (TextView) findViewById(R.id.include_action_title);
		include_action_title.setText("修改昵称");
		setBarColor(getResources().getColor(R.color.orange));
		update_name_btn = (Button) findViewById(R.id.update_name_btn);
		update_name_btn.setOnClickListener(new NoDoubleClickListener() {
			
			@Override
			public void onNoDoubleClick(View v) {
				// The name is not trimmed, so a name made only of spaces passes the empty check
				// and is sent as typed.
				final String name = nameET.getText().toString();
				if("".equals(name)){
					showToast(UpdateNameActivity.this, "用户名不能为空!");
				}else{
					if(CheckTextUtil.containsEmoji(name)){
						showToast(UpdateNameActivity.this, "不支持输入Emoji表情符号");
					}else{
						showPro(UpdateNameActivity.this, true);
						Map<String, String> par = new HashMap<String, String>();
						par.put("email", MainService.USER.getUser_email());
						par.put("pwd", MainService.USER.getUser_pwd());
						try {
							// The name is URL-encoded as UTF-8 before it goes into the map, so "a
							// b" becomes "a+b". If encoding fails, the early return stops the
							// progress indicator and sends no request.
							String rul_name = URLEncoder.encode(name, "UTF-8");
							par.put("upd_user_name", rul_name);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							stopPro();
							showToast(UpdateNameActivity.this, "昵称含有非法字符!");
							return;
						}
						JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, HttpConnUtil.getUrl("updateaccount",par),
								null, new Response.Listener<JSONObject>() {
									@Override
									public void onResponse(JSONObject response) {
										stopPro();
										if(response == null){
											showToast(UpdateNameActivity.this, "无数据返回！请稍后重试！");
										}else{
											try {
												// The server's info text is shown before the result
												// fields are read, so it appears even when the
												// update is refused. A missing info, return or
												// status key throws JSONException, which leads to
												// the generic error toast.
												showToast(UpdateNameActivity.this, response.getString("info"));
												final int flag = response.getInt("return");
												final int status = response.getInt("status");
												// Success needs both fields to equal 1. A reply with
												// return=1 and status=0 shows info, leaves the
												// screen open and keeps the cached name.
												if(flag == 1 && status == 1){
													// The raw text is cached, not the URL-encoded form
													// that was sent.
													MainService.USER.setUser_name(name);
													finish();
												}
												
											} catch (JSONException e) {
												e.printStackTrace();
												showToast(UpdateNameActivity.this, "数据异常，请稍后重试!");
											}
										}
								}
								}, new Response.ErrorListener() {	
									@Override
									public void onErrorResponse(VolleyError error) {
										stopPro();
										showToast(UpdateNameActivity.this, "请求数据失败！请稍后再试..");
									}
								});
						// The request is queued on the queue shared through MainService, and the
						// click handler returns at once.
						MainService.REQUEST_QUEUE.add(request);

					}
				}
				
			}
		});
	}

	

}
