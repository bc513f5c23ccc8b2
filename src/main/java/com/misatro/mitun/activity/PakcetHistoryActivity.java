/*
 * Shows a paged history of red packets for the signed-in user. An isReceive extra picks the
 * received view or the sent view. onCreate builds the list with a summary header and then calls
 * onRefresh. onRefresh and onLoadMore call doPacketDetail, which queries the server over a raw
 * socket on the shared MainService thread pool and posts the parsed page back as a Message.
 * handleMessage merges that page into rows, refreshes the adapter and header, and decides whether
 * more pages can be pulled. Only the sent view sends requests; the received view only resets its
 * title.
 */
package com.misatro.mitun.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.misatro.mitun.R;
import com.misatro.mitun.entity.SendPacket;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.TextFormatUtil;
import com.misatro.mitun.view.XListView;
import com.misatro.mitun.util.HttpConnUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PakcetHistoryActivity extends BaseActivity implements XListView.IXListViewListener {

	private TextView barBtn;
	/**
	 * Read once in onCreate from the intent extra. True selects the received view, which loads
	 * nothing, and false selects the sent view, which queries the server.
	 */
	private boolean isReceive;
	private XListView xListView;
	/**
	 * Last page number the server reported, at least 1 after any successful reply; onLoadMore asks
	 * for indexPage + 1.
	 */
	private int indexPage;
	private String date;
	private boolean isRolling;

	private Handler handler;

	private ImageView head_img;
	private TextView head_hint;
	private TextView head_money;
	private TextView head_count;
	/**
	 * Backing list shared with adapter; it is changed only in handleMessage, which then calls
	 * notifyDataSetChanged.
	 */
	private List<SendPacket> rows = new ArrayList<SendPacket>();
	private ArrayAdapter<SendPacket> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xlist);
		// A missing extra counts as true, so the activity opens in the received view.
		isReceive = getIntent().getBooleanExtra("isReceive", true);
		setBarColor(ContextCompat.getColor(this, R.color.orange));
		if (isReceive) {
			setBarTitle("收到的红包");
		} else {
			setBarTitle("发出的红包");
		}
		setView();
		// init must follow setView because it writes into the header views that setView looks up;
		// onRefresh then starts the first load.
		init();
		onRefresh();
	}

	private void setView() {
		// 寻找组件
		// 初始化显示组件
		TextView include_action_btn = (TextView) findViewById(R.id.include_action_btn);
		include_action_btn.setText("查询");
		include_action_btn.setVisibility(View.VISIBLE);
		include_action_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opens the query screen with isSend set to the inverse of isReceive, so it shows
				// the same direction as this list.
				startActivity(new android.content.Intent(PakcetHistoryActivity.this, ObtainPacketActivity.class).putExtra("isSend", !isReceive));
			}

		});
		xListView = (XListView) findViewById(R.id.xlist_list);
		xListView.setPullLoadEnable(true);
		xListView.setAutoLoadEnable(true);
		xListView.setXListViewListener(this);
		TextView emptyView = new TextView(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		emptyView.setLayoutParams(layoutParams);
		emptyView.setTextSize(16.0f);
		emptyView.setText("暂无发放记录！");
		emptyView.setTextColor(getResources().getColor(R.color.orange));
		((RelativeLayout) xListView.getParent()).addView(emptyView);
		xListView.setEmptyView(emptyView);
		emptyView.setVisibility(View.GONE);

		// Inflated with the list as parent but not attached, so the header gets list layout
		// params. addHeaderView runs before setAdapter because older ListView versions reject
		// headers added after an adapter is set.
		View view = LayoutInflater.from(this).inflate(R.layout.packet_history_head, xListView, false);

		head_img = (ImageView) view.findViewById(R.id.packet_history_head_avatar);
		head_hint = (TextView) view.findViewById(R.id.packet_history_head_hint);
		head_money = (TextView) view.findViewById(R.id.packet_history_head_money);
		head_count = (TextView) view.findViewById(R.id.packet_history_head_count);
		xListView.addHeaderView(view);
		xListView.setAdapter(adapter = new ArrayAdapter<SendPacket>(this, android.R.layout.simple_list_item_1, rows));
	}

	private void init() {
		// Created before the first onRefresh, since the worker thread posts its results into it.
		handler = new IncomingHandler(this);

		head_img.setImageBitmap(MainService.USER.getLogo());

		if (isReceive) {
			head_hint.setText("共收到红包余额(元)");
		} else {
			head_hint.setText("共发出红包余额(元)");
		}
	}

	private void updateHead(String count, String money) {
		// Rendered as HTML so only the count appears inside the orange font tag.
		head_count.setText(Html.fromHtml("发出红包<font color=#ff9000 >" + count + "</font>个"));
		head_money.setText(money);
	}

	@Override
	protected void handleMessage(Message msg) {
		if (isFinishing())
			return;
		stopPro();
		xListView.stopRefresh();
		xListView.stopLoadMore();
		if (msg.what == 3) {
			showToast(this, "网络异常，请稍后重试！");
			return;
		}
		Bundle b = msg.getData();
		// Clamped to at least 1. A reply without a bundle, as sent when total is 0, reads page 0
		// and becomes 1, which clears rows and shows a count of 0 with moneyFormat(0.0).
		indexPage = Math.max(1, b.getInt("page"));
		// Page 1 replaces the list, so a refresh never duplicates rows; later pages append.
		if (indexPage == 1) rows.clear();
		if (b.containsKey("list")) rows.addAll((List<SendPacket>) b.getSerializable("list"));
		adapter.notifyDataSetChanged();
		// Loading more stays enabled while fewer rows are held than the total. With total 25 and
		// 10 rows after page 1 it stays on, and it turns off once 25 are held.
		xListView.setPullLoadEnable(rows.size() < b.getInt("total"));
		updateHead(String.valueOf(b.getInt("total")), TextFormatUtil.moneyFormat(b.getDouble("totalAmount")));
	}

	@Override
	public void onRefresh() {
		if (!isRolling) {
			if (isReceive) {
				setBarTitle("收到的红包");
			} else {
				doPacketDetail(date, 1);
			}
		}
	}

	@Override
	public void onLoadMore() {
		if (isReceive) {
			setBarTitle("收到的红包");
		} else {
			doPacketDetail(date, indexPage + 1);
		}
	}

	/**
	 * Runs a one-shot request on MainService.mThreadPool and is skipped entirely if the pool is
	 * shut down. The progress indicator shown here is hidden again only in handleMessage.
	 */
	public void doPacketDetail(final String time, final int page) {
		if (!MainService.mThreadPool.isShutdown()) {
			showPro(this, true);
			MainService.mThreadPool.submit(new Runnable() {

				@Override
				public void run() {
					Socket socket = null;
					PrintWriter out = null;
					BufferedReader br = null;
					try {
						socket = new Socket(HttpConnUtil.SOCKET_HOST, 5299);
						// Each read blocks at most 20 seconds; a timeout throws and ends in
						// message 3.
						socket.setSoTimeout(20000);
						out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "utf-8")), true);
						br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						JSONObject obj = new JSONObject();
						obj.put("user_type", "merchantQuerySentBonus");
						obj.put("user_id", MainService.USER.getUid());
						obj.put("date", time);
						obj.put("page", page);
						// The request is a single JSON line, flushed by println because the writer
						// was built with autoflush.
						out.println(obj.toString());
						String str;
						String rev = "";
						// Reads until the server closes the stream, so the reply is complete only
						// then. Lines are joined without their line breaks before parsing.
						while ((str = br.readLine()) != null) {
							rev += str;
						}

						JSONObject obj2 = new JSONObject(rev);
						int total = obj2.getInt("total");
						int now_page = obj2.getInt("page");
						double totalAmount = obj2.getDouble("totalAmount");

						Message msg = Message.obtain();
						if (total == 0) {
							// A total of 0 sends what 1 with no bundle, which handleMessage treats
							// as an empty first page.
							handler.sendEmptyMessage(1);
						} else {
							Gson gson = new Gson();
							JsonParser parser = new JsonParser();
							// The rows field is read as a string and reparsed by Gson into one
							// SendPacket per array element, keeping server order.
							JsonArray Jarray = parser.parse(obj2.getString("rows")).getAsJsonArray();
							List<SendPacket> packets = new ArrayList<SendPacket>();
							for (JsonElement element : Jarray) {
								SendPacket cse = gson.fromJson(element, SendPacket.class);
								packets.add(cse);
							}
							msg.what = 1;
							Bundle bundle = new Bundle();
							bundle.putInt("total", total);
							bundle.putInt("page", now_page);
							bundle.putDouble("totalAmount", totalAmount);
							bundle.putSerializable("list", (Serializable) packets);
							msg.setData(bundle);
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						// Any failure, from connecting to parsing JSON, reports what 3, so the
						// list stops spinning and a network-error toast appears.
						handler.sendEmptyMessage(3);
						e.printStackTrace();
						return;
					} finally {
						// The writer, reader and socket are closed separately, each in its own
						// guard, so one failing close does not skip the others.
						if (out != null) {
							try {
								out.close();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
						if (br != null) {
							try {
								br.close();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
						if (socket != null) {
							try {
								socket.close();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
					}
				}
			});
		}
	}

}
