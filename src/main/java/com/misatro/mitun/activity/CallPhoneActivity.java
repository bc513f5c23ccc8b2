/*
 * Asks the server to call the given number back and shows how it went. onCreate reads the "phone"
 * extra and the optional "name" extra, and the header falls back to the number when the name is
 * empty. It then queues a GET "callback" request on MainService's shared Volley queue, carrying
 * MainService.USER's email and password plus the number. The response listener shows the server's
 * "info" text and, when "return" is 1, writes an outgoing call-log entry through DaoBIZ. The error
 * listener shows a network-failure message instead.
 */
package com.misatro.mitun.activity;

import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.misatro.mitun.R;
import com.misatro.mitun.bll.DaoBIZ;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.HttpConnUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 回拨电话: KeyboardActivity.doCall 传入 phone 和 name(可为空)。
 * 请求服务器回拨(callback)，显示服务器的答复并写入通话记录。
 */
public class CallPhoneActivity extends BaseActivity {
	/**
	 * Status line. It starts as the in-progress text and is replaced by the server's info or the
	 * failure text once the request completes.
	 */
	private TextView stateTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_phone);
		setBarTitle("回拨电话");
		setBarColor(getResources().getColor(R.color.orange));
		final String phone = getIntent().getStringExtra("phone");
		final String name = getIntent().getStringExtra("name");
		((TextView) findViewById(R.id.call_name)).setText(TextUtils.isEmpty(name) ? phone : name);
		((TextView) findViewById(R.id.call_phone)).setText(phone);
		stateTV = (TextView) findViewById(R.id.call_state);
		stateTV.setText("正在回拨…");

		Map<String, String> params = new HashMap<String, String>();
		params.put("email", MainService.USER.getUser_email());
		params.put("pwd", MainService.USER.getUser_pwd());
		params.put("phone", phone);
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
				HttpConnUtil.getUrl("callback", params), null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Volley can deliver after the user has left the screen, so a finishing activity
				// is skipped and its views are left alone.
				if (!isFinishing()) {
					stateTV.setText(response.optString("info"));
					// Only a return of 1 is logged. Any other value, or a missing key (optInt then
					// gives 0), leaves the call log untouched.
					if (1 == response.optInt("return")) {
						DaoBIZ.getInstance(getApplicationContext()).insertCallLog(phone, name, CallLog.Calls.OUTGOING_TYPE);
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (!isFinishing()) {
					stateTV.setText("网络异常，回拨失败！");
				}
			}
		});
		// Uses the app-wide retry policy from HttpConnUtil rather than Volley's default.
		request.setRetryPolicy(HttpConnUtil.getVolleyRetryPolicy());
		MainService.REQUEST_QUEUE.add(request);
	}
}
