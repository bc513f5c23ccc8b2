/*
 * Shows one merchant's detail page and enables payment only once cash-back rates arrive. onCreate
 * binds views, sets defaults and the handler, then starts two loads: a Volley request for the
 * store and its comments, which ends in loadStore, and a pool-thread socket query in cashBackStore
 * for rates and event settings, which reports back through handler message 1 to handleMessage. The
 * pay button gets its listener only after a positive maximum rate arrives, and its click forwards
 * the store, rates, distance and event settings to TakeOrderActivity. Collecting is toggled before
 * the request is sent and reverted when the request fails.
 */
package com.misatro.mitun.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.misatro.mitun.R;
import com.misatro.mitun.entity.Comment;
import com.misatro.mitun.entity.Point;
import com.misatro.mitun.entity.Store;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.AESUtil;
import com.misatro.mitun.util.CheckTextUtil;
import com.misatro.mitun.util.HttpConnUtil;
import com.misatro.mitun.util.LocationUtil;
import com.misatro.mitun.util.TextFormatUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 
 * 商家详情
 * 
 *
 */
public class StoreActivity extends BaseActivity implements OnClickListener {

	/**
	 * Created in init and used by cashBackStore, RandomRateRunnable and WaitClickListener, so it
	 * must exist before any rate query starts, because a successful reply sends message 1 to it.
	 */
	Handler handler;

	private ImageView img;

	private ImageView include_action_back;
	private ImageView action_add_collect;
	private ImageView action_share;

	private TextView title;
	private TextView addr;
	private TextView store_introduce;
	private TextView maxBackCashTV;
	private TextView minBackCashTV;

	private TextView isFreeTV;

	private TextView more_detail;

	private WebView mWebView;
	private TextView comment_name1;
	private TextView comment_name2;
	private TextView comment_time1;
	private TextView comment_time2;
	private TextView comment_content1;
	private TextView comment_content2;

	private TextView more_comment;
	private Button shareBtn;
	private Button payBtn;

	/**
	 * isEvnt, isLimit, isToast, the order and share texts and eventDistance are written only by
	 * cashBackStore on a result of 1, and are read only when the pay click builds its event
	 * Bundle.
	 */
	private boolean isEvnt;
	private double isLimit;
	/**
	 * Also set by WaitClickListener and cleared by ResetWaitRunnable 400 ms later, so the value
	 * forwarded to TakeOrderActivity depends on click timing.
	 */
	boolean isWait;

	private String order_Title;
	private String order_Conent;
	private String order_other;

	private String share_Title;
	private String share_Conent;
	private String share_URL;

	private boolean isShare;

	private ImageView mapIcon;

	private ImageView telIcon;

	/**
	 * Null until the detail response is parsed, so the share, collect and phone handlers check it
	 * before use.
	 */
	Store store;

	private TextView store_vip_introduce;
	private TextView store_vip_introduce_hint;

	private LinearLayout commentLayout;

	private List<Comment> comments;
	/**
	 * Favourite status copied at load time and used only to pick the first icon; later toggles
	 * change the store's own fav_status instead.
	 */
	private int supplier_fav_status;

	/**
	 * Zero until a socket reply with result 1; loadStore reads a zero maximum as not yet fetched
	 * and queries again.
	 */
	double maxBackCash;
	double minBackCash;

	/**
	 * Package-visible so WaitClickListener can test its keep-screen-on flag.
	 */
	RelativeLayout store_bar;
	private int eventDistance;

	private String isToast;
	int isFree;

	/**
	 * Phone chooser built fresh by each showDialog call.
	 */
	private Dialog image_dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store);

		showPro(this, true);

		Intent intent = getIntent();
		// Absent extras default to -1, and the id goes to doStoreDetail as is.
		int store_id = intent.getIntExtra("id", -1);
		final int mid = intent.getIntExtra("mid", -1);

		// setView must run before init, which writes the rate texts into views it looks up, and
		// init before the loads, because their callbacks use dialog and handler.
		setView();
		init();
		doStoreDetail(store_id);
		// A mid of 0 skips the early rate query; loadStore still runs one later from the store's
		// own mid while maxBackCash is zero.
		if (mid != 0) {
			cashBackStore(mid);
		}
	}

	/**
	 * setView never registers a listener on payBtn, so pay becomes usable only when handleMessage
	 * sees a positive maximum rate and calls this.
	 */
	private void showPayBtn() {

		payBtn.setOnClickListener(this);
		payBtn.setBackgroundResource(R.drawable.circle_sharp_selector);
		payBtn.setClickable(true);

	}

	private void init() {

		// Placeholder rates shown until handleMessage replaces them with the server values.
		maxBackCashTV.setText(Html
				.fromHtml("最高返现<font color=#ff9000>" + "0.00%"));
		minBackCashTV.setText("最低返现" + "0.00%");

		// The shared dialog is built here; CancelDialogRunnable, DismissDialogListener and
		// storeShare's login prompt all act on it.
		dialog = new AlertDialog.Builder(this).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		handler = new IncomingHandler(this);

	}

	@Override
	protected void handleMessage(Message msg) {

		// Skips the update when the activity is finishing, since a socket reply can arrive after
		// the user leaves.
		if (!StoreActivity.this.isFinishing()) {

			switch (msg.what) {

			case 1:

				// Rates are fractions scaled by 100 for display: a maxRate of 0.05 becomes 5.0
				// before TextFormatUtil.moneyFormat and the percent sign. A maximum of zero or
				// less keeps the placeholders and leaves pay disabled.
				if (maxBackCash > 0) {
					maxBackCashTV.setText(Html
							.fromHtml("最高返现<font color=#FF6400>"
									+ TextFormatUtil.moneyFormat(maxBackCash * 100)
									+ "%"));

					minBackCashTV.setText("最低返现"
							+ TextFormatUtil.moneyFormat(minBackCash * 100) + "%");

					showPayBtn();
				}
				// This handler only ever shows the free label and never hides it again.
				if (isFree == 1) {
					isFreeTV.setVisibility(View.VISIBLE);
				}
				break;

			default:
				break;
			}

		}
	}

	/**
	 * Looks up the views and makes this activity the click listener for back, collect, share, map,
	 * phone and address; pay and the big share button get listeners later.
	 */
	public void setView() {

		store_bar = (RelativeLayout) findViewById(R.id.store_bar);
		store_bar.setBackgroundColor(getResources().getColor(R.color.orange));

		action_add_collect = (ImageView) findViewById(R.id.action_add_collect);
		action_share = (ImageView) findViewById(R.id.action_share);
		include_action_back = (ImageView) findViewById(R.id.include_action_back);

		more_detail = (TextView) findViewById(R.id.store_more);
		title = (TextView) findViewById(R.id.store_title);
		addr = (TextView) findViewById(R.id.store_addr);
		more_comment = (TextView) findViewById(R.id.store_more_comment);

		img = (ImageView) findViewById(R.id.store_img);

		store_introduce = (TextView) findViewById(R.id.store_introduce);

		comment_name1 = (TextView) findViewById(R.id.store_comment_name1);
		comment_name2 = (TextView) findViewById(R.id.store_comment_name2);

		comment_time1 = (TextView) findViewById(R.id.store_comment_time1);
		comment_time2 = (TextView) findViewById(R.id.store_comment_time2);

		comment_content1 = (TextView) findViewById(R.id.store_comment_content1);
		comment_content2 = (TextView) findViewById(R.id.store_comment_content2);

		maxBackCashTV = (TextView) findViewById(R.id.store_maxBackCash);
		minBackCashTV = (TextView) findViewById(R.id.store_minBackCash);

		store_vip_introduce_hint = (TextView) findViewById(R.id.store_vip_introduce_hint);
		store_vip_introduce = (TextView) findViewById(R.id.store_vip_introduce);

		shareBtn = (Button) findViewById(R.id.store_share_big_btn);

		commentLayout = (LinearLayout) findViewById(R.id.store_comment_layout);

		payBtn = (Button) findViewById(R.id.store_pay);

		mapIcon = (ImageView) findViewById(R.id.store_map);

		telIcon = (ImageView) findViewById(R.id.store_tel_btn);

		mWebView = (WebView) findViewById(R.id.store_webView);

		isFreeTV = (TextView) findViewById(R.id.store_free);

		action_add_collect.setOnClickListener(this);
		action_share.setOnClickListener(this);
		include_action_back.setOnClickListener(this);

		mapIcon.setOnClickListener(this);

		telIcon.setOnClickListener(this);
		addr.setOnClickListener(this);
	}

	/**
	 * 成功加载商家信息
	 */
	public void loadStore() {

		// Stops the progress started in onCreate; a null store toasts a load failure and leaves
		// the page unfilled.
		stopPro();
		if (store == null) {
			showToast(this, "商家加载失败,请稍后重试...");
			return;
		}
		// Repeats the rate query with the store's own mid when no positive maximum rate has
		// arrived yet.
		if (store.getMid() != 0) {
			if (maxBackCash == 0) {
				cashBackStore(store.getMid());
			}
		}

		if (supplier_fav_status == 1) {
			action_add_collect.setImageResource(R.drawable.collect_image);
		} else {
			action_add_collect.setImageResource(R.drawable.no_collect);
		}
		// 如果是活动商家
		if ("zsb_event".equals(store.getSeo_keyword())) {
			// Event stores get a big share button that sends a fixed event link and text instead
			// of the store page.
			shareBtn.setVisibility(View.VISIBLE);
			shareBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					storeShare(
							MainService.SHARE_TITLE_FRIEND,
							"http://www.event-site.example/point/index.html",
							"我参加了示例商城“1分购电影票”活动，快来哦！");
				}
			});

			// For event stores the brief is rendered inline in the WebView and the details link is
			// disabled, so WebActivity is never opened for them.
			more_detail.setEnabled(false);
			store_vip_introduce_hint.setVisibility(View.GONE);
			store_vip_introduce.setVisibility(View.GONE);
			mWebView.setVisibility(View.VISIBLE);
			mWebView.getSettings().setSupportZoom(false); // 关闭缩放
			mWebView.getSettings().setBuiltInZoomControls(false);
			mWebView.getSettings().setUseWideViewPort(false);
			// Relative image sources are made absolute and fitted to the page width: src="./a.jpg"
			// becomes a styled tag whose src is the store host followed by /a.jpg.
			String html = store
					.getBrief()
					.replace(
							"src=\".",
							"style=\"display: block;height: auto;max-width: 100%; display: block; margin-left: auto; margin-right: auto;\" src=\"http://www.store-site.example");
			mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

			// setCompoundDrawables draws using the drawable's own bounds, so they are set to its
			// minimum size first.
			Drawable drawable = getResources().getDrawable(
					R.drawable.mine_forth_down);
			if (drawable != null) {
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				more_detail.setCompoundDrawables(null, null, drawable, null);
			}

		}

		// Glide loads the banner from the store host plus index_img, showing business_honver until
		// it arrives.
		Glide.with(getApplicationContext())
				.load("http://www.store-site.example/" + store.getIndex_img())
				.placeholder(R.drawable.business_honver).into(img);

		// Overwrites logo with the absolute preview URL, so the Store later passed to WebActivity,
		// MapActivity and TakeOrderActivity carries that URL.
		store.setLogo("http://www.store-site.example/" + store.getPreview());

		title.setText(CheckTextUtil.MatchLength(store.getName(), 13));
		addr.setText("地址:  " + store.getAddress());
		store_introduce.setText(store.getStore_introduce());

		// No comments hides the block, one fills only the first slot, and three or more add the
		// see-all link, whose count comes from dp_count rather than the list size: three loaded
		// comments with a dp_count of 50 show 50.
		if (comments == null || comments.isEmpty()) {

			commentLayout.setVisibility(View.GONE);

		} else {
			Comment comment1 = comments.get(0);
			comment_name1.setText(comment1.getUser_name());
			comment_time1.setText(comment1.getCreate_time_format());
			comment_content1.setText(comment1.getContent());

			int size = comments.size();
			if (size >= 2) {
				Comment comment2 = comments.get(1);
				comment_name2.setText(comment2.getUser_name());
				comment_time2.setText(comment2.getCreate_time_format());
				comment_content2.setText(comment2.getContent());
			}

			if (size > 2) {

				more_comment.setText("查看全部" + store.getDp_count() + "条评价");
				more_comment.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

						if (comments == null || comments.isEmpty()) {

							showToast(StoreActivity.this, "目前没有用户评价!");
						} else {

							Intent intent = new Intent(StoreActivity.this,
									CommentListActivity.class);
							// The parsed list goes to CommentListActivity as a Serializable extra.
							intent.putExtra("comments",
									(Serializable) comments);
							startActivity(intent);
						}
					}
				});
			}
		}

		// Opens the pager on a one-item list holding the banner URL, starting at index 0.
		img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(StoreActivity.this,
						ImagePagerActivity.class);
				intent.putExtra("index",
						0);
				ArrayList<String> list = new ArrayList<>();
				list.add(("http://www.store-site.example/" + store.getIndex_img()));
				intent.putStringArrayListExtra(
						"data", list);
				startActivity(intent);
			}
		});

		more_detail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// A null or empty brief only toasts; otherwise the rewritten HTML goes to
				// WebActivity as inline data, except for event stores.
				if (store.getBrief() == null || "".equals(store.getBrief())) {
					showToast(StoreActivity.this, "该商家暂无更多详情!");
				} else {

					String html = store
							.getBrief()
							.replace(
									"src=\".",
									"style=\"display: block;height: auto;max-width: 100%; display: block; margin-left: auto; margin-right: auto;\" src=\"http://www.store-site.example");
					if (!"zsb_event".equals(store.getSeo_keyword())) {

						Intent intent = new Intent(StoreActivity.this,
								WebActivity.class);
						intent.putExtra("title", store.getName());
						intent.putExtra("data", html);
						intent.putExtra("isData", true);
						intent.putExtra("isShare", true);
						intent.putExtra("store", store);
						startActivity(intent);
					}
				}
			}
		});
	}

	/**
	 * 分享商家
	 * @param title 分享标题
	 * @param url   分享链接
	 * @param msg   分享内容
	 * 
	 */
	private void storeShare(final String title, final String url,
			final String msg) {

		// Guests get a prompt whose first button opens login and whose second shares anyway, and
		// both dismiss the shared dialog; logged-in users share at once with the url filling three
		// showShare slots.
		if (store == null) {
			showToast(StoreActivity.this, "商家正在加载中,别心急哦!");

		} else {

			if (MainService.USER == null) {

				dialogShow(R.layout.dialog_white, "提示:", "检测到您未登录，是否登录?", true,
						new OnClickListener() {

							@Override
							public void onClick(View arg0) {

								Intent intent = new Intent(StoreActivity.this,
										LoginActivity.class);
								startActivity(intent);
								dialog.dismiss();
							}
						}, new OnClickListener() {

							@Override
							public void onClick(View arg0) {

								showShare(title, msg, url, url, url, null,
										true);
								dialog.dismiss();
							}
						});
			} else {

				showShare(title, msg, url, url, url, null, true);
			}
		}

	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.include_action_back:

			// 返回后退
			finish();
			break;

		case R.id.action_add_collect:

			// 点击收藏图标，收藏商家
			if (store == null) {
				showToast(StoreActivity.this, "正在耐心加载，请稍后");
				return;
			}

			if (MainService.USER == null) {
				Intent intent = new Intent(StoreActivity.this,
						LoginActivity.class);
				startActivity(intent);

			} else {
				// Icon and fav_status flip before doStoreAdd is sent, and its error handler flips
				// them back; a status other than 0 or 1 changes nothing.
				if (store.getFav_status() == 1) {
					action_add_collect.setImageResource(R.drawable.no_collect);
					store.setFav_status(0);
					doStoreAdd(store.getId(), 0);
				} else if (store.getFav_status() == 0) {
					store.setFav_status(1);
					action_add_collect
							.setImageResource(R.drawable.collect_image);
					doStoreAdd(store.getId(), 1);
				}
			}

			break;

		case R.id.action_share:
			// 点击分享图片，分享商家信息
			if (store == null) {
				showToast(StoreActivity.this, "商家正在加载中,别心急哦!");
				break;
			}
			// The store page link, with HttpConnUtil.getBase64ID appended as a query part, goes in
			// as storeShare's url argument, and SHARE_MSG_STORE as its message.
			String msgText = "http://www.store-site.example/mapi/new/store_view.php?id=" + store.getId()
					+ ("&" + HttpConnUtil.getBase64ID());
			storeShare(store.getName(), msgText, MainService.SHARE_MSG_STORE);

			break;

		case R.id.store_map:
		case R.id.store_addr:
			// 点击商家事件，跳转 MapActivity 查看商家位置
			Intent map_intent = new Intent(StoreActivity.this,
					MapActivity.class);
			map_intent.putExtra("store", store);
			startActivity(map_intent);

			break;

		case R.id.store_tel_btn:

			if (store != null && store.getTel() != null) {

				// Numbers under 15 characters are dialled directly; longer ones are read as
				// several numbers and offered in showDialog.
				if (store.getTel().length() < 15) {
					Intent tel_intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse("tel:" + store.getTel()));
					// ACTION_DIAL only fills in the dialer, so the user still places the call.
					tel_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(tel_intent);
				} else {

					showDialog(store.getTel());
				}
			} else {

				showToast(this, "号码为空");
			}

			break;

		case R.id.store_pay:

			// Only reachable once showPayBtn has run, so both rates are already set.
			Intent intent = new Intent(StoreActivity.this,
					TakeOrderActivity.class);

			intent.putExtra("store", store);
			intent.putExtra("minBackCash", minBackCash);
			intent.putExtra("maxBackCash", maxBackCash);

			double distance = 0;

			// Distance needs store coordinates and a known device location; ypoint and xpoint pass
			// through LocationUtil.bd_decrypt before Location.distanceTo gives metres.
			if (store.getXpoint() != null && !"".equals(store.getXpoint()) && MainService.LOCATION != null) {

				Point paint = LocationUtil
						.bd_decrypt(Double.valueOf(store.getYpoint()),
								Double.valueOf(store.getXpoint()));

				Location locationA = new Location("point A");
				locationA.setLatitude(paint.getLatitude());
				locationA.setLongitude(paint.getLongitude());

				Location locationB = new Location("point B");
				locationB.setLatitude(MainService.LOCATION.getLatitude());
				locationB.setLongitude(MainService.LOCATION.getLongitude());

				distance = locationA.distanceTo(locationB);
			}

			// A positive distance is truncated to whole metres, so 123.7 becomes 123; otherwise
			// the distance extra this activity received, default 0, is passed on.
			if (distance > 0) {
				intent.putExtra("distance", (int) distance);
			} else {
				intent.putExtra("distance",
						getIntent().getIntExtra("distance", 0));
			}

			// Event settings travel in a Bundle under data, and share fields are added only when
			// isShare was 1 in the reply.
			if (isEvnt) {

				intent.putExtra("isEvnt", true);
				Bundle b = new Bundle();

				b.putDouble("isLimit", isLimit);
				b.putBoolean("isWait", isWait);
				b.putString("isToast", isToast);

				b.putString("order_Title", order_Title);
				b.putString("order_Conent", order_Conent);
				b.putString("order_other", order_other);
				b.putInt("eventDistance", eventDistance);

				if (isShare) {

					b.putBoolean("isShare", true);

					b.putString("share_Title", share_Title);
					b.putString("share_Conent", share_Conent);
					b.putString("share_URL", share_URL);
				}
				intent.putExtra("data", b);
			}
			startActivity(intent);

			break;

		default:
			break;
		}
	}

	// 请求商家详情接口
	public void doStoreDetail(int id) {

		// Logged-in users add email and pwd to the query alongside the store id.
		Map<String, String> parmaters = new HashMap<>();
		parmaters.put("id", id + "");

		if (MainService.USER != null) {

			parmaters.put("email", MainService.USER.getUser_email());
			parmaters.put("pwd", MainService.USER.getUser_pwd());

		}

		JsonObjectRequest storeDetailRequest = new JsonObjectRequest(
				Method.GET, HttpConnUtil.getUrl("merchantdetail", parmaters),
				null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						// Progress stops on every response, so a response checkResponse rejects
						// gets no further handling here.
						stopPro();

						try {

							// store_info and comment arrive as JSON strings that Gson parses into
							// a Store and a comment list before loadStore draws them.
							if (checkResponse(response)) {
								store = MainService.GSON.fromJson(
										response.getString("store_info"),
										new TypeToken<Store>() {
										}.getType());
								// Saved before loadStore so the first icon choice uses it.
								supplier_fav_status = store.getFav_status();

								comments = MainService.GSON.fromJson(response
										.getString("comment"),
										new TypeToken<List<Comment>>() {
										}.getType());

								loadStore();

							}

						} catch (JSONException e) {

							e.printStackTrace();
							showToast(
									StoreActivity.this,
									getResources().getString(
											R.string.network_error_parse));
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						// Network failures stop progress and toast, with no retry beyond the
						// Volley policy set below.
						stopPro();
						showToast(StoreActivity.this, "商家加载失败,请稍后重试...");
					}
				});

		storeDetailRequest.setRetryPolicy(HttpConnUtil.getVolleyRetryPolicy());
		MainService.REQUEST_QUEUE.add(storeDetailRequest);

	}

	// 请求收藏/取消收藏商家接口
	public void doStoreAdd(int id, final int type) {

		// Sends the add (1) or remove (0) favourite request for the store id; other type values
		// send no type parameter.
		Map<String, String> parmaters = new HashMap<>();

		if (MainService.USER != null) {
			parmaters.put("email", MainService.USER.getUser_email());
			parmaters.put("pwd", MainService.USER.getUser_pwd());

		}
		parmaters.put("tid", "" + id);

		if (type == 0) {
			parmaters.put("type", "0");
		} else if (type == 1) {

			parmaters.put("type", "1");
		}

		JsonObjectRequest storeDetailRequest = new JsonObjectRequest(
				Method.GET,
				HttpConnUtil.getUrl("supplier_fav", parmaters),
				null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						try {

							if (response == null) {
								showToast(StoreActivity.this, getResources()
										.getString(R.string.network_error_null));
								return;
							} else {

								// Status 0 and 1 both just toast the server's info text; other
								// statuses are silent.
								int status = response.getInt("status");

								if (status == 0) {

									String sue = response.getString("info");
									showToast(StoreActivity.this, sue);

								} else if (1 == status) {

									String sue = response.getString("info");
									showToast(StoreActivity.this, sue);

								}
							}

						} catch (JSONException e) {

							e.printStackTrace();

							// A malformed reply also broadcasts action_activity_network_error
							// besides the toast, and the toggled icon stays.
							Intent ss = new Intent(
									"action_activity_network_error");
							sendBroadcast(ss);
							showToast(
									StoreActivity.this,
									getResources().getString(
											R.string.network_error_parse));
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						// 请求失败：收藏状态和图标退回点击前
						store.setFav_status(1 - type);
						action_add_collect.setImageResource(type == 1 ? R.drawable.no_collect : R.drawable.collect_image);
						showToast(StoreActivity.this, getResources().getString(R.string.network_error));
					}
				});

		MainService.REQUEST_QUEUE.add(storeDetailRequest);
	}

	private void showDialog(String phones) {

		// Collapses runs of spaces before splitting, so 123   456 becomes 123 456 and splits into
		// two numbers; triple spaces are checked first and only one kind of run is replaced per
		// call.
		if (phones.contains("   ")) {
			phones = phones.replace("   ", " ");
		} else if (phones.contains("  ")) {
			phones = phones.replace("  ", " ");
		}

		final String[] phone = phones.split(" ");

		image_dialog = new Dialog(this, R.style.MyDialogStyle);
		image_dialog.setContentView(R.layout.select_phone);
		Window window = image_dialog.getWindow();

		image_dialog.setCanceledOnTouchOutside(true);
		window.setGravity(Gravity.CENTER); // 此处可以设置dialog显示的位置

		TextView selete_one = (TextView) image_dialog
				.findViewById(R.id.selete_one);
		TextView selete_two = (TextView) image_dialog
				.findViewById(R.id.selete_two);
		TextView selete_cancel = (TextView) image_dialog
				.findViewById(R.id.selete_cancel);

		// Only the first two numbers get a row; with one number the second row keeps what the
		// layout sets.
		selete_one.setText(phone[0]);
		if (phone.length > 1) {
			selete_two.setText(phone[1]);
		}

		selete_one.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Dials whatever text the row shows at click time.
				Intent tel_intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:" + selete_one.getText().toString()));
				tel_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(tel_intent);
				image_dialog.dismiss();
			}
		});

		selete_two.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent tel_intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:" + selete_two.getText().toString()));
				tel_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(tel_intent);
				image_dialog.dismiss();
			}
		});

		selete_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				image_dialog.dismiss();
			}
		});

		image_dialog.show();
	}

	// 通过加密套接字查询商家返现比例及活动信息
	public void cashBackStore(final int id) {

		// Does nothing once the shared pool is shut down; otherwise the whole exchange runs on a
		// pool thread.
		if (!MainService.mThreadPool.isShutdown()) {

			MainService.mThreadPool.submit(new Runnable() {

				@Override
				public void run() {

					Socket socket = null;
					PrintWriter out = null;
					BufferedReader br = null;
					// Key is the store id zero-padded to 16 digits, so 42 gives 0000000000000042,
					// and store must already be set.
					String key = String.format("%016d",
							store.getId());

					try {
						socket = new Socket(HttpConnUtil.SOCKET_HOST, 5566);
						out = new PrintWriter(new BufferedWriter(
								new OutputStreamWriter(socket
										.getOutputStream(), "utf-8")), true);
						br = new BufferedReader(new InputStreamReader(
								socket.getInputStream()));
						JSONObject obj = new JSONObject();
						obj.put("user_type", "queryUserRandomRate");
						obj.put("merchantId", id);

						String data = AESUtil.encrypt(obj.toString(), key);
						// One line carries the plain key followed by the ciphertext, and println
						// flushes it because the writer was made with autoflush.
						out.println(key + data);
						String str;
						String rev = "";

						// Reads until the server closes the stream, joining lines without
						// separators before decrypting.
						while ((str = br.readLine()) != null) {
							rev += str;
						}

						data = AESUtil.decrypt(rev, key);

						JSONObject obj1 = new JSONObject(data);
						// Fields are set one by one on the pool thread; a missing key throws
						// midway, leaving earlier fields updated and no message sent.
						if (1 == obj1.getInt("result")) {
							minBackCash = obj1.getDouble("minRate");
							maxBackCash = obj1.getDouble("maxRate");
							isFree = obj1.getInt("free");

							isEvnt = obj1.getInt("isEvnt") == 1;
							isLimit = obj1.getDouble("isLimit");
							isWait = obj1.getInt("isWait") == 1;
							isToast = obj1.getString("isToast");

							isShare = obj1.getInt("isShare") == 1;
							share_Title = obj1.getString("share_Title");
							share_Conent = obj1.getString("share_Conent");
							share_URL = obj1.getString("share_URL");
							order_Title = obj1.getString("order_Title");
							order_Conent = obj1.getString("order_Conent");
							order_other = obj1.getString("order_other");

							eventDistance = obj1.getInt("meter");

							// Message 1 makes handleMessage redraw the rates and enable pay.
							handler.sendEmptyMessage(1);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// The writer closes in finally, and the reader and socket are closed after
						// it.
						if (out != null) {
							try {
								out.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					if (br != null) {
						try {
							br.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if (socket != null) {
						try {
							socket.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}
}
