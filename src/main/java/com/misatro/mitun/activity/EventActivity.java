/*
 * Shows a single event with its image, summary, address and a registration button. onCreate
 * fetches the event by the intent's event_id through doEventDetail. The Volley response fills the
 * event field and calls loadEvent, which binds the views and sets the button state from checkTime
 * and checkCount. Pressing the button calls doEventDetail again with isRegister set, and that
 * response only shows the server's info text.
 */
package com.misatro.mitun.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.misatro.mitun.R;
import com.misatro.mitun.entity.Event;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.HttpConnUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventActivity extends BaseActivity {
	private ImageView img;
	private TextView addr;
	private TextView brief;
	private TextView more_detail;
	private TextView register;
	private TextView name;
	private Event event;
	/**
	 * When true, the button is shown as already registered and disabled before the event loads.
	 * loadEvent can still change its text when the event is not yet open, has ended, or is full.
	 */
	private boolean isMine;
	private String imgUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event);
		setBarColor(getResources().getColor(R.color.orange));
		showPro(this, true);
		Intent intent = getIntent();
		isMine = intent.getBooleanExtra("isMine", false);
		int id = intent.getIntExtra("event_id", -1);
		setView();
		init();
		doEventDetail(id, false);
	}

	public void init() {
		if (isMine) {
			register.setTextColor(getResources()
					.getColor(R.color.btn_white_pressed));
			register.setText("已报名");
			register.setClickable(false);
		}
		dialog = new AlertDialog.Builder(this).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
	}

	public void setView() {
		more_detail = (TextView) findViewById(R.id.event_more_detail_text);
		name = (TextView) findViewById(R.id.event_name);
		addr = (TextView) findViewById(R.id.event_addr);
		brief = (TextView) findViewById(R.id.event_brief);
		register = (TextView) findViewById(R.id.event_register_btn);
		img = (ImageView) findViewById(R.id.event_img);
	}

	public void loadEvent() {
		// The progress indicator turned on in onCreate is stopped here and also by the request
		// callbacks.
		stopPro();
		if (event == null) {
			showToast(this, "活动加载失败,请稍后重试...");
		} else {
			setBarTitle(event.getName());
			// The icon is a path relative to the event site. The absolute URL is written back into
			// the event so later readers get the full address.
			imgUrl = "http://www.eventsite.example/" + event.getIcon();
			Glide.with(getApplicationContext()).load(imgUrl).centerCrop()
					.crossFade().into(img);
			event.setIcon(imgUrl);
			name.setText(event.getName());
			brief.setText(event.getBrief());
			addr.setText(event.getAddress());
			int type = checkTime();
			switch (type) {
			// Registration is open; the button is disabled only when checkCount reports no places
			// left.
			case 0:
				if (!checkCount()) {
					register.setTextColor(getResources().getColor(
							R.color.btn_white_pressed));
					register.setText("名额已抢光");
					register.setClickable(false);
				}
				break;
			case 1:
				register.setText("敬请期待");
				register.setClickable(false);
				break;
			case 2:
				register.setTextColor(getResources().getColor(
						R.color.btn_white_pressed));
				register.setText("已结束");
				register.setClickable(false);
				break;
			default:
				break;
			}
			img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(EventActivity.this,
							ImagePagerActivity.class);
					intent.putExtra("index", 0);
					ArrayList<String> list = new ArrayList<String>();
					list.add(imgUrl);
					intent.putStringArrayListExtra("data", list);
					startActivity(intent);
				}
			});
			more_detail.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (event.getContent() != null) {
						// Rewrites relative image sources (src=".) into absolute URLs on the event
						// site, adding an inline style so the images scale to the page width. For
						// example, src="./a.png" becomes a styled tag whose src starts with the
						// site host followed by /a.png.
						String html = event.getContent().replace("src=\".",
								"style=\"display: block;"
										+ "height: auto;"
										+ "max-width: 100%; "
										+ "display: block; "
										+ "margin-left: auto; "
										+ "margin-right: auto;\" "
										+ "src=\"" + "http://www.eventsite.example");
						Intent intent = new Intent(EventActivity.this,
								WebActivity.class);
						intent.putExtra("title", event.getName());
						intent.putExtra("isData", true);
						intent.putExtra("data", html);
						startActivity(intent);
					}
				}
			});
		}
	}

	/**
	 * Only the register button is handled. Until the event has loaded there is no id to register
	 * with, so a wait toast is shown.
	 */
	public void doClick(View v) {
		if (v.getId() == R.id.event_register_btn) {
			if (event == null) {
				showToast(this, "正在加载,请稍后...");
			} else
				doEventDetail(event.getId(), true);
		}
	}

	public void doEventDetail(final int id, final boolean isRegister) {
		Map<String, String> parmaters = new HashMap<String, String>();
		parmaters.put("event_id", id + "");
		// Registration adds act_2=bm and, when a user is logged in, that user's email and password
		// to the same GET request.
		if (isRegister) {
			parmaters.put("act_2", "bm");
			if (MainService.USER != null) {
				parmaters.put("email", MainService.USER.getUser_email());
				parmaters.put("pwd", MainService.USER.getUser_pwd());
			}
		}
		JsonObjectRequest storeDetailRequest = new JsonObjectRequest(
				Request.Method.GET, HttpConnUtil.getUrl("eventdetail", parmaters),
				null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						stopPro();
						try {
							if (response == null) {
								showToast(
										EventActivity.this,
										getResources().getString(
												R.string.network_error_null));
							} else {
								if (isRegister) {
									// For registration, only the server's "info" text is shown;
									// the event itself is not reloaded.
									showToast(EventActivity.this,
											response.getString("info"));
								} else {
									event = MainService.GSON.fromJson(
											response.getString("item"),
											new TypeToken<Event>() {
											}.getType());
									loadEvent();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showToast(EventActivity.this,
									getResources()
											.getString(
													R.string.network_error_parse));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						stopPro();
						showToast(EventActivity.this,
								getResources().getString(R.string.network_error));
					}
				});
		storeDetailRequest.setRetryPolicy(HttpConnUtil.getVolleyRetryPolicy());
		MainService.REQUEST_QUEUE.add(storeDetailRequest);
	}

	/**
	 * Returns 0 when registration is open, 1 when it has not started yet, and 2 when it has ended.
	 * The current time is in seconds minus 28800. A time of 0 means that bound is not set. For
	 * example, end = 0 and begin later than now gives 1, while end earlier than now gives 2
	 * whatever the begin time is.
	 */
	private int checkTime() {
		Long time = System.currentTimeMillis() / 1000 - 28800;
		if (event.getSubmit_end_time() == 0
				|| event.getSubmit_end_time() > time) {
			if (event.getSubmit_begin_time() == 0
					|| event.getSubmit_begin_time() > time) {
				if (event.getSubmit_begin_time() > time)
					return 1;
				return 0;
			} else
				return 0;
		} else
			return 2;
	}

	/**
	 * An event_count of 0 means no limit. Otherwise a place is free only while submit_count is
	 * below event_count; for example, 50 of 50 returns false.
	 */
	private boolean checkCount() {
		return event.getEvent_count() > event.getSubmit_count()
				|| event.getEvent_count() == 0;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
