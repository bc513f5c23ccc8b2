/*
 * Lists the logged-in user's member friends, filtered by the level given in the launching intent,
 * as a paged, pull-to-refresh list under an orange header that shows the matching earnings figure.
 * onCreate builds the views in init and requests page 1 through doMyJunior. Later pulls go through
 * sendLoadBroadcast, which uses the rolling flag so that only one request runs at a time. Each
 * JSON reply is parsed with Gson and passed to loadJuniors, which merges or replaces the rows,
 * remembers the page and switches pull-to-load off on the last page. Request and parse failures go
 * through stop instead.
 */
package com.misatro.mitun.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.reflect.TypeToken;
import com.misatro.mitun.R;
import com.misatro.mitun.adapter.JuniorAdapter;
import com.misatro.mitun.entity.Junior;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.HttpConnUtil;
import com.misatro.mitun.view.NumberView;
import com.misatro.mitun.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小弟列表
 */
public class JuniorListActivity extends BaseActivity implements
		XListView.IXListViewListener {

	/** 数据 */
	private List<Junior> juniors;
	/** 列表对象 */
	private XListView list;
	/** 列表adapter */
	private JuniorAdapter adapter;
	/** 页码 */
	private int indexPage;
	/** 加载锁 */
	private boolean rolling;

	/** 为空时的提示 */
	private TextView emptyView;
	/** 列表头部view */
	private View headView;
	/** 头部金额 */
	private NumberView head_money;
	private TextView head_btn;
	/** 头部问号 */
	private ImageView head_question;
	private TextView head_title;
	/** 类型 */
	private int type;
	/**
	 * Address that the header's question icon opens in WebActivity under the title "收益介绍".
	 */
	private String url="http://www.app.example/android/red-Explain/index.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_junior_list);
		// Defaults to 1 (all members) when the extra is missing; the same value picks the header
		// figure in setDanceMoney and the "where" filter in doMyJunior.
		type = getIntent().getIntExtra("type", 1);
		setBarTitle("我的会员");
		setBarColor(getResources().getColor(R.color.orange));
		// 显示加载框
		showPro(this, true);
		init();
		
		// The first load calls doMyJunior directly without setting rolling, so a pull during it
		// can start a second request.
		doMyJunior(1, type);
	}

	/**
	 * 初始化界面
	 */
	private void init() {
		juniors = new ArrayList<Junior>();
		// 数据列表
		list = (XListView) findViewById(R.id.xlist_list);
		// 创建头布局view
		headView = LayoutInflater.from(this).inflate(R.layout.junior_head_view,
				null);
		//头部背景
		RelativeLayout headView_bg = (RelativeLayout) headView.findViewById(R.id.junior_head_layout);
		headView_bg.setBackgroundColor(this.getResources().getColor(R.color.orange));
		head_money = (NumberView) headView.findViewById(R.id.junior_head_money);
		head_btn = (TextView) headView.findViewById(R.id.junior_head_btn);
		head_title = (TextView) headView.findViewById(R.id.junior_head_title);
		
		head_question = (ImageView) headView
				.findViewById(R.id.junior_head_question);
		// The question icon opens the earnings explanation page; the header button opens the
		// invite screen.
		head_question.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(JuniorListActivity.this,WebActivity.class);
				intent.putExtra("title", "收益介绍");
				intent.putExtra("url", url);
				startActivity(intent);
			}
		});
		head_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(JuniorListActivity.this,AddFriendsActivity.class);
				startActivity(intent);
			}
		});
		// The header is added here, before any adapter is set, because older ListView versions
		// reject addHeaderView after setAdapter.
		list.addHeaderView(headView);
		setDanceMoney();
		list.setPullLoadEnable(true);
		list.setXListViewListener(this);
		list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// The empty hint is built in code and added to the list's parent, which must be a
		// RelativeLayout for the cast below to work; CENTER_IN_PARENT places it in the middle of
		// that layout.
		emptyView = new TextView(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		emptyView.setLayoutParams(layoutParams);
		emptyView.setTextSize(16);
		emptyView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		emptyView.setText("您还木有会员朋友哦,快去邀请好友一起嗨吧!!");
		emptyView.setTextColor(getResources().getColor(R.color.orange));
		((RelativeLayout)list.getParent()).addView(emptyView);
		list.setEmptyView(emptyView);
		emptyView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(JuniorListActivity.this,AddFriendsActivity.class);
				startActivity(intent);
				// Tapping the empty hint opens the invite screen and also closes this list, unlike
				// the header button.
				finish();
			}
		});
		// Kept hidden until a load returns no rows, so the hint does not show while the first
		// request is still running.
		emptyView.setVisibility(View.GONE);
	}

	@Override
	public void onRefresh() {
		sendLoadBroadcast(false);
	}

	@Override
	public void onLoadMore() {
		sendLoadBroadcast(true);
	}

	/**
	 * 拉取数据
	 */
	public void sendLoadBroadcast(boolean isLoad) {
		// rolling stays true until loadJuniors or stop clears it, so repeated pulls while a
		// request is running are ignored.
		if (!rolling) {
			rolling = true;
			if (isLoad) {
     			// Load-more asks for the page after the last one received: with indexPage 2 this
     			// requests page 3. Refresh always asks for page 1.
     			doMyJunior(indexPage + 1, type);
			} else
				doMyJunior(1, type);
		}
	}

	/**
	 * 加载数据
	 */
	public void loadJuniors(int page, int page_total, List<Junior> juniors) {
		// 停止对话框
		rolling = false;
		// Clears the request lock and ends every progress state first, whatever the reply held.
		stopPro();
		list.stopRefresh();
		list.stopLoadMore();
		list.setRefreshTime(MainService.LIST_TIME_FORMAT.format(System
				.currentTimeMillis()));
		// 拉取不为空
		if (juniors != null && !juniors.isEmpty()) {
			emptyView.setVisibility(View.GONE);
			// 当前页大于已有，加载更多
			if (page > indexPage) {
				this.juniors.addAll(juniors);
			} else
				this.juniors = juniors;
			// Stored page number that onLoadMore counts up from.
			indexPage = page;
			if (adapter == null) {
				adapter = new JuniorAdapter(this, juniors);
				list.setAdapter(adapter);
			} else
				adapter.setJuniors(this.juniors);

			// 若已是最后一页
			if (page == page_total) {
				list.setPullLoadEnable(false);
			} else
				list.setPullLoadEnable(true);
		}
		// 展现空数量
		else {
			// An empty or null item list shows the hint and leaves the current rows and page
			// number as they are.
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 停止对话框和刷新
	 */
	private void stop() {
		// Same cleanup as the start of loadJuniors, used when a reply cannot be read or the
		// request fails.
		rolling = false;
		stopPro();
		list.stopRefresh();
		list.stopLoadMore();
	}

	/**
	 * 显示头部金额
	 */
	private void setDanceMoney() {
		double money=0;
		// Types 1–4 pick one MainService amount and a level word for the junior_money string; any
		// other type leaves the amount at 0 and the title unchanged.
		switch (type) {
		case 1:
			money = MainService.MAKE_MONEY_USER;
			head_title.setText(String.format(getResources().getString(R.string.junior_money), "所有"));
			break;
		case 2:
			money = MainService.VIP1_RETURN_MONEY;
			head_title.setText(String.format(getResources().getString(R.string.junior_money), "直接"));
			break;
		case 3:
			money = MainService.VIP2_RETURN_MONEY;
			head_title.setText(String.format(getResources().getString(R.string.junior_money), "二级"));
			break;
		case 4:
			money = MainService.VIP3_RETURN_MONEY;
			head_title.setText(String.format(getResources().getString(R.string.junior_money), "三级"));
			break;
		}
		// The chosen amount is shown by NumberView's animation as a float.
		head_money.showNumberWithAnimation((float)money);
	}
	
	/**
	 * 我的会员信息
	 * 
	 * @param page 页码
	 * @param type 1-所有; 2-一级会员(直接收益); 3-二级会员(下级收益二级); 4-三级;
	 */
	public void doMyJunior(final int page, final int type) {
		// 若已登录
		if (MainService.USER != null) {
			// 请求参数
			Map<String, String> parmaters = new HashMap<String, String>();
			// 邮箱
			parmaters.put("email", MainService.USER.getUser_email());
			// 密码
			parmaters.put("pwd", MainService.USER.getUser_pwd());
			// 页码
			if (page != -1)
				parmaters.put("page", page + "");
			// Type 1 and any unlisted type send no "where" key, so the server gets no filter; 2, 3
			// and 4 map to tid, sid and fid. A page of -1 leaves out the page parameter.
			if (type == 2)
				parmaters.put("where", "tid");
			else if (type == 3)
				parmaters.put("where", "sid");
			else if (type == 4)
				parmaters.put("where", "fid");
			// 初始化json
			JsonObjectRequest initRequest = new JsonObjectRequest(
					Request.Method.GET, HttpConnUtil.getUrl("mymemberlist", parmaters),
					null, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								// A null reply only shows a toast and does not call stop, so the
								// lock and progress states stay as they were.
								if(response==null)
									showToast(JuniorListActivity.this, "网络异常");
								else{
								List<Junior> juniors = MainService.GSON.fromJson(response
										.getString("item"), new TypeToken<List<Junior>>() {
										}.getType());
								// The "page" object supplies the current page and the total page
								// count that loadJuniors uses to append rows and to end
								// pull-to-load.
								JSONObject json = response.getJSONObject("page");
								// 当前页码
								int page = json.getInt("page");
								// 一共有多少页
								int page_total = json.getInt("page_total");
								loadJuniors(page, page_total, juniors);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								stop();
								showToast(JuniorListActivity.this, getResources()
										.getString(R.string.network_error_parse));
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							stop();
							showToast(JuniorListActivity.this, getResources()
									.getString(R.string.network_error));
						}
					});
			// Requests run only when MainService.USER is set; with no user, nothing is sent.
			MainService.REQUEST_QUEUE.add(initRequest);
		}
	}

}
