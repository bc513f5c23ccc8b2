/*
 * Shows a paged list of cost or income records for the current user, loaded over a raw socket
 * rather than over HTTP. onCreate reads the intent extras, builds the list and its empty-state
 * label, then asks for page 1. Pull-to-refresh and load-more go through sendLoadBroadcast, which
 * uses the rolling flag to allow one request at a time. socketMakeDetail does the network work on
 * the shared thread pool and posts a Message; handleMessage hands the result to loadCost on the UI
 * side, and loadCost merges the rows, updates the adapter and decides whether more pages can be
 * loaded.
 */
package com.misatro.mitun.activity;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.misatro.mitun.R;
import com.misatro.mitun.adapter.CostAdapter;
import com.misatro.mitun.entity.CostRows;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.view.XListView;
import com.misatro.mitun.util.HttpConnUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONObject;

public class CostActivity extends BaseActivity implements XListView.IXListViewListener {
	private XListView list;
	private CostAdapter adapter;
	/**
	 * Chooses the bar title and the empty-view text. 0 means cost and 1 means income; other values
	 * leave both unset.
	 */
	private int type;
	private TextView emptyView;
	/**
	 * Passed through to socketMakeDetail, which maps 1, 2 and 3 to the request's "type" field.
	 */
	private int makeType;
	private Handler handler;
	private ArrayList<CostRows> rows;
	/**
	 * True while a refresh or load-more request is in flight. It is set only by sendLoadBroadcast
	 * and cleared by loadCost.
	 */
	private boolean rolling;
	/**
	 * The last page merged into rows. It starts at 0, so the first result is appended to the empty
	 * list.
	 */
	private int indexPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xlist);
		setBarColor(getResources().getColor(R.color.orange));
		type = getIntent().getIntExtra("type", 0);
		makeType = getIntent().getIntExtra("makeType", 0);
		switch (type) {
		case 0:
			break;
		case 1:
			setBarTitle("收益记录");
			break;
		default:
			break;
		}
		setView();
		init();
		socketMakeDetail(1, makeType);
	}

	private void setView() {
		list = (XListView) findViewById(R.id.xlist_list);
		list.setPullLoadEnable(true);
		list.setXListViewListener(this);

		emptyView = new TextView(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		emptyView.setLayoutParams(layoutParams);
		emptyView.setTextSize(16);
		emptyView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		switch (type) {
		case 0:
			emptyView.setText("您还木有消费哦!");
			break;
		case 1:
			emptyView.setText("您还木有收益哦!");
			break;
		default:
			break;
		}
		((RelativeLayout) list.getParent()).addView(emptyView);
		list.setEmptyView(emptyView);
	}

	@Override
	protected void handleMessage(Message msg) {
		if (!isFinishing()) {
			stopPro();
			switch (msg.what) {
			case -1:
				list.stopRefresh();
				list.stopLoadMore();
				showToast(this, "暂无收益记录!");
				// Passing null rows makes loadCost clear the rolling flag and show the empty
				// label, while indexPage and the loaded rows stay as they were.
				loadCost(-1, -1, null);
				break;
			case 1:
				int indexPage = msg.arg1;
				int maxPage = msg.arg2;
				ArrayList<CostRows> rows = (ArrayList<CostRows>) msg.obj;
				loadCost(indexPage, maxPage, rows);
				break;
			default:
				break;
			}
		}
	}

	private void init() {
		this.handler = new IncomingHandler(this);
		rows = new ArrayList<CostRows>();
	}

	@Override
	public void onRefresh() {
		sendLoadBroadcast(false);
	}

	@Override
	public void onLoadMore() {
		sendLoadBroadcast(true);
	}

	public void sendLoadBroadcast(boolean isLoad) {
		if (!rolling) {
			rolling = true;
			int page = 1;
			if (isLoad) {
				// Load-more asks for the page after the last merged one, while a refresh always
				// restarts at page 1.
				page = indexPage + 1;
			}
			socketMakeDetail(page, makeType);
		}
	}

	public void loadCost(int page, int page_total, ArrayList<CostRows> rows) {
		rolling = false;
		list.stopRefresh();
		list.stopLoadMore();
		list.setRefreshTime(MainService.LIST_TIME_FORMAT.format(System
				.currentTimeMillis()));
		if (rows == null || rows.isEmpty()) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
			// A higher page is appended. Anything else replaces the list; for example, refreshing
			// page 1 while indexPage is 3 drops the old rows.
			if (page > indexPage) {
				this.rows.addAll(rows);
			} else {
				this.rows = rows;
			}
			indexPage = page;
			if (adapter == null) {
				// On first load the adapter gets the incoming list. After that, setJuniors
				// receives the merged field list.
				adapter = new CostAdapter(this, rows, type);
				list.setAdapter(adapter);
			} else
				adapter.setJuniors(this.rows);
			// Pages hold 10 rows. For example, with a total of 25, after page 2 25/20 = 1 keeps
			// load-more on, and after page 3 25/30 = 0 turns it off. A total of 10 or fewer never
			// enables it.
			if (page_total > 10) {
				if (page_total / (indexPage * 10) > 0)
					list.setPullLoadEnable(true);
				else
					list.setPullLoadEnable(false);
			} else
				list.setPullLoadEnable(false);
		}
	}

	/**
	 * The type parameter shadows the field; callers pass makeType. Nothing is sent, and the
	 * progress indicator is not shown, when there is no logged-in user or the pool is shut down.
	 */
	public void socketMakeDetail(final int page, final int type) {
		if (MainService.USER == null)
			return;
		if (!MainService.mThreadPool.isShutdown()) {
			showPro(this, true);
			MainService.mThreadPool.submit(new Runnable() {
				public void run() {
					Socket socket = null;
					PrintWriter out = null;
					BufferedReader br = null;
					try {
						socket = new Socket(HttpConnUtil.SOCKET_HOST, 5288);
						out = new PrintWriter(new BufferedWriter(
								new OutputStreamWriter(
										socket.getOutputStream(), "utf-8")),
								true);
						br = new BufferedReader(new InputStreamReader(
								socket.getInputStream()));
						JSONObject obj = new JSONObject();
						obj.put("id", MainService.USER.getUid());
						obj.put("user_type", "userFRAllCost");
						switch (type) {
						case 1:
							obj.put("type", "adv_money");
							break;
						case 2:
							obj.put("type", "cost_money");
							break;
						case 3:
							obj.put("type", "user_money");
							break;
						default:
							break;
						}
						obj.put("rows", "10");
						obj.put("page", page);
						out.println(obj.toString());
						String rev = "";
						// Reads until the stream ends, so the server must close its side after
						// replying, or this thread blocks.
						for (String str; (str = br.readLine()) != null;) {
							rev += str;
						}
						obj = new JSONObject(rev);
						// A total of "0" is reported as an empty result (-1), the same as any
						// failure.
						if (!"0".equals(obj.getString("total"))) {
							ArrayList<CostRows> rows = MainService.GSON.fromJson(
									obj.getString("rows"),
									new TypeToken<ArrayList<CostRows>>() {
									}.getType());
							Message msg = Message.obtain();
							msg.what = 1;
							msg.obj = rows;
							msg.arg1 = obj.getInt("page");
							msg.arg2 = obj.getInt("total");
							handler.sendMessage(msg);
						} else
							handler.sendEmptyMessage(-1);
					} catch (Exception e) {
						// Any I/O, JSON or parsing error falls back to the empty-result message,
						// so the UI always leaves its loading state.
						handler.sendEmptyMessage(-1);
						e.printStackTrace();
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (Exception e) {
								e.printStackTrace();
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
				}
			});
		}
	}
}
