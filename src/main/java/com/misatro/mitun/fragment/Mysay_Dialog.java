/*
 * Shows a confirm dialog that deletes one topic by id. The caller must first call SetMysay_Dialog
 * to supply the context and topic id. Confirming sends a delete_topic GET with the account and
 * password stored in USER_SETTING, then dismisses the dialog. Status 1 shows the server's info and
 * broadcasts action_delete_mysay_succeed, and status 0 shows the info only.
 */
package com.misatro.mitun.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.misatro.mitun.R;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.HttpConnUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Mysay_Dialog extends DialogFragment implements View.OnClickListener {
	private Context context;
	private TextView cancel,sure_reset;
	int id;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_cancle_mysay, null);
		builder.setView(view);

		// The dialog_camera view acts as cancel and dialog_photo as confirm.
		cancel = (TextView)view.findViewById(R.id.dialog_camera);
		sure_reset = (TextView)view.findViewById(R.id.dialog_photo);
		sure_reset.setOnClickListener(this);
		cancel.setOnClickListener(this);
		return builder.create();
	}

	/**
	 * Must run before a confirm click, because the response handler sends its toasts and broadcast
	 * through this context.
	 */
	public void SetMysay_Dialog(Context context,int id){
		this.context = context;
		this.id = id;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dialog_camera:
				dismiss();
				break;
			case R.id.dialog_photo:
				doDelete_Say(id);
				// The dialog closes before the reply arrives, which is why the response handler
				// uses the stored context.
				dismiss();
				break;
		}
	}
	public void showToast(Activity context,String msg) {
		if (context != null && !context.isFinishing()){
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}
	public void doDelete_Say(int id){
		Map<String, String> parmaters = new HashMap<String, String>();
		String name = MainService.USER_SETTING.getString("account", "");
		String pwd = MainService.USER_SETTING.getString("pwd", "");
		parmaters.put("email", name);
		parmaters.put("pwd", pwd);
		parmaters.put("id", ""+id);
		JsonObjectRequest initRequest = new JsonObjectRequest(
				Request.Method.GET, HttpConnUtil.getUrl("delete_topic", parmaters), null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response == null) {
					Toast.makeText(getActivity(), "数据获取失败", Toast.LENGTH_SHORT).show();
					return;
				}
				// A status other than 0 or 1 produces no toast and no broadcast.
				int status = 0;
				try {
					status = response.getInt("status");
					if(status == 1){
						Toast.makeText(context, response.getString("info"), Toast.LENGTH_SHORT).show();
						Intent intent = new Intent("action_delete_mysay_succeed");
						intent.putExtra("status",status);
						context.sendBroadcast(intent);
					}else if(status == 0){
						Toast.makeText(context, response.getString("info"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		});
		// The request times out after 15 × 1000 = 15000 ms.
		initRequest.setRetryPolicy(HttpConnUtil.getVolleyRetryPolicy(15*1000));
		MainService.REQUEST_QUEUE.add(initRequest);

	}
}
