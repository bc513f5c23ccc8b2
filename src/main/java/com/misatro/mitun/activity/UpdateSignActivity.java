/*
 * Edits the user's signature. The trimmed text, if it is not empty and has no emoji, is
 * URL-encoded and sent with the cached email and password to the "updateaccount" action as a
 * Volley GET. Any non-null reply stores the new signature in MainService.USER and shows the
 * server's info. The screen closes only when return and status are both 1.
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
 * 修改个性签名
 *
 */
public class UpdateSignActivity extends BaseActivity{
	private EditText signET;
	private Button update_sign_btn;
	private TextView include_action_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_sign);
		signET = (EditText) findViewById(R.id.update_sign);
		update_sign_btn = (Button) findViewById(R.id.update_sign_btn);
		include_action_title = (TextView) findViewById(R.id.include_action_title);
		include_action_title.setText("个性签名");
		setBarColor(getResources().getColor(R.color.orange));
		update_sign_btn.setOnClickListener(new NoDoubleClickListener() {
			
			@Override
			public void onNoDoubleClick(View v) {
				// The text is trimmed, so a signature made only of spaces counts as empty.
				final String sign = signET.getText().toString().trim();
				// Empty text makes the click do nothing: there is no toast, no request, and the
				// screen stays open.
				if(!"".equals(sign)){//可以为空
					if(CheckTextUtil.containsEmoji(sign)){
						showToast(UpdateSignActivity.this, "不支持输入Emoji表情符号");
					}else{
						showPro(UpdateSignActivity.this, false);
						Map<String, String> par = new HashMap<String, String>();
						par.put("email", MainService.USER.getUser_email());
						par.put("pwd", MainService.USER.getUser_pwd());
						try {
							// For example, "a b" is sent as "a+b". If encoding fails, the progress
							// indicator is stopped and no request is built.
							String url_sign = URLEncoder.encode(sign, "UTF-8");
							par.put("upd_signature", url_sign);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							stopPro();
							showToast(UpdateSignActivity.this, "昵称含有非法字符!");
							return;
						}
						JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, HttpConnUtil.getUrl("updateaccount",par),
								null, new Response.Listener<JSONObject>() {
									@Override
									public void onResponse(JSONObject response) {
										stopPro();
										if(response == null){
											showToast(UpdateSignActivity.this, "无数据返回！请稍后重试！");
										}else{
											try {
												// This runs before info, return and status are read,
												// so the cached signature changes even when one of
												// those keys is missing and the JSONException branch
												// runs.
												MainService.USER.setSignature(sign);
												showToast(UpdateSignActivity.this, response.getString("info"));
												final int flag = response.getInt("return");
												final int status = response.getInt("status");
												if(flag == 1 && status == 1){
													finish();
												}
												
											} catch (JSONException e) {
												e.printStackTrace();
												showToast(UpdateSignActivity.this, "数据异常，请稍后重试!");
											}
										}
								}
								}, new Response.ErrorListener() {	
									@Override
									public void onErrorResponse(VolleyError error) {
										stopPro();
										showToast(UpdateSignActivity.this, "请求数据失败！请稍后再试..");
									}
								});
						// The request is queued on the shared MainService queue, and its result
						// arrives through the listeners above.
						MainService.REQUEST_QUEUE.add(request);

					}
				}
				
			}
		});
	}

}
