/*
 * Shows a paged, pull-to-refresh list of events: either the general list or, when the launching
 * intent sets isMine, the events the current user joined. Refresh and load-more gestures go
 * through sendLoadEvents, which uses the rolling flag so only one request runs at a time, checks
 * the network, and picks page 1 or the page after indexPage. doLoadEvents builds the eventlist
 * request and passes the parsed page to loadEvents, which appends to or replaces the shared events
 * list and updates the adapter and the load-more switch. Empty results and lost network reuse the
 * list's empty view, whose text becomes a tap-to-reload link.
 */
package com.misatro.mitun.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.reflect.TypeToken;
import com.misatro.mitun.R;
import com.misatro.mitun.adapter.EventAdapter;
import com.misatro.mitun.entity.Event;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.HttpConnUtil;
import com.misatro.mitun.util.NetworkUtil;
import com.misatro.mitun.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventListActivity extends BaseActivity implements XListView.IXListViewListener {

	private XListView list;
	private List<Event> events;
	private EventAdapter adapter;
	private ImageView noItemImg;
	private TextView noItemText;
	/**
	 * Last page number shown. It is 0 until the first non-empty page arrives, so the next
	 * load-more asks for indexPage+1.
	 */
	private int indexPage;
	private boolean isMine;
	/**
	 * True while a refresh or load-more request is in flight. sendLoadEvents ignores new gestures
	 * until stop, loadEvents or the offline branch clears it.
	 */
	private boolean rolling;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isMine=getIntent().getBooleanExtra("isMine", false);
		setContentView(R.layout.activity_xlist);
		super.setBarColor(getResources().getColor(R.color.orange));
		super.showPro(this, true);
		if(isMine){
			super.setBarTitle("我参与的活动");
		}else{
			super.setBarTitle("活动");
		}
		setView();
		init();
		// The first load differs by mode: the user's own list asks for page 1 explicitly, while
		// the general list uses the overload that sends no page parameter.
		if(isMine){
			doLoadEvents(1,true);
		}else{
			doLoadEvents();
		}
	}

	private void setView(){
		list=(XListView) this.findViewById(R.id.xlist_list);
		list.setXListViewListener(this);
		list.setPullLoadEnable(true);
		list.setEmptyView(this.findViewById(R.id.xlist_no_item));
		noItemText=(TextView) this.findViewById(R.id.xlist_no_item_text);
		noItemImg=(ImageView) this.findViewById(R.id.xlist_no_item_img);
		// Underlined because the empty-state text doubles as a reload link, wired up in init.
		noItemText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
	}
	
	private void init(){
		noItemText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				showPro(EventListActivity.this, true);
				// Tapping the empty-state text reloads from page 1, the same as a pull-to-refresh.
				sendLoadEvents(false);
			}
	    });
		setList();
	}
	
	public void setList(){
		events=new ArrayList<Event>();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Item positions run one ahead of the events index, so position 1 reads
				// events.get(0). Closed events are blocked only in the general list; the user's
				// own list opens them too.
				if(!isMine&&events.get(position-1).isClose()){
					showToast(EventListActivity.this, "活动未开始,请刷新重试!");
				}else{
					Intent intent= new Intent(EventListActivity.this,EventActivity.class);
					intent.putExtra("isMine", isMine);
					intent.putExtra("event_id", events.get(position-1).getId());
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * 停止对话框和刷新
	 */
	private void stop() {
		// Called from both the success and error callbacks of doLoadEvents(int, boolean), so the
		// spinner and the list gestures end whether or not the request worked.
		stopPro();
		rolling = false;
		list.stopRefresh();
		list.stopLoadMore();
	}

	public void loadEvents(int page,int page_total,List<Event> events) {
		super.stopPro();
		rolling = false;
		list.stopRefresh();
		list.stopLoadMore();
		if (events != null && !events.isEmpty()) {
			list.setRefreshTime(MainService.LIST_TIME_FORMAT.format(System
					.currentTimeMillis()));
			// A page number above indexPage means load-more, so rows are appended; otherwise the
			// list is replaced. For example, indexPage 2 with page 3 appends, and indexPage 3 with
			// page 1 replaces and resets indexPage to 1.
			if(page>indexPage){
				this.events.addAll(events);
			}else{
				this.events=events;
			}
			indexPage=page;
			if(adapter==null){
				adapter=new EventAdapter(this,events,isMine);
				list.setAdapter(adapter);
			}else{
				adapter.setEvent(this.events);
			}
			// Load-more stays enabled until the server reports the last page; for example, page 4
			// with page_total 4 turns it off.
			if(page==page_total||events.isEmpty()){
				list.setPullLoadEnable(false);
			}else{
				list.setPullLoadEnable(true);
			}
		} else {
			// An empty or missing item list switches the empty view to the no-data state and makes
			// its text clickable for a reload.
			noItemImg.setImageResource(R.drawable.no_data);
			noItemText.setTextColor(this.getResources().getColor(R.color.orange));
			noItemText.setClickable(true);
			noItemText.setText("暂无查询结果,请点击刷新!");
			if(adapter==null){
				adapter=new EventAdapter(this,events,isMine);
				list.setAdapter(adapter);
			}else{
				adapter.setEvent(new ArrayList<Event>());
			}
		}
	}
	
	public void sendLoadEvents(boolean isLoad) {
		// Drops the call while a request is running, so repeated pulls cannot send duplicate or
		// overlapping page requests.
		if (!rolling) {
			rolling = true;
			if (!NetworkUtil.CheckNet(this)) {
				// When offline, the flag is cleared here because no response will arrive to clear
				// it. The list is emptied so the empty view shows the no-network state.
				rolling = false;
				list.stopRefresh();
				list.stopLoadMore();
				if(adapter==null){
					adapter=new EventAdapter(this,new ArrayList<Event>(),isMine);
					list.setAdapter(adapter);
				}else{
					adapter.setEvent(new ArrayList<Event>());
				}
				noItemImg.setImageResource(R.drawable.no_net);
				noItemText.setTextColor(this.getResources().getColor(R.color.orange));
				noItemText.setClickable(true);
				noItemText.setText("网络链接失败,请点击刷新!");
			}else{
				// Load-more asks for the page after the last one shown; a refresh restarts at page
				// 1.
				if(isLoad){
					if(isMine){
						doLoadEvents(indexPage+1,true);
					}else{
						doLoadEvents(indexPage+1,false);
					}
					
				}else{
					if(isMine){
						doLoadEvents(1,true);
					}else{
						doLoadEvents(1,false);
					}
				}
			}
		}
	}
	
	/**
	 * Used only for the first load of the general list. It sends city and location when known but
	 * no page, and only hides the progress dialog, since rolling was never set on this path.
	 */
	public void doLoadEvents() {
		Map<String,String> parmaters=new HashMap<String,String>();
		if(MainService.INDEX_CITY!=null){
			parmaters.put("city_id", MainService.INDEX_CITY.getId()+"");
		}
		if(MainService.LOCATION!=null){
			parmaters.put("m_latitude",""+MainService.LOCATION.getLatitude());
			parmaters.put("m_longitude", ""+MainService.LOCATION.getLongitude());
		}
		JsonObjectRequest storesRequest = new JsonObjectRequest(
				Request.Method.GET,
				HttpConnUtil.getUrl("eventlist",parmaters),
				null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						stopPro();
						try{
							if(response==null){
								showToast(EventListActivity.this,"网络异常");
							}else{
								String str=response.getString("item");
								// The server puts the string false in item when it has no usable
								// data. Otherwise item holds a JSON array that Gson parses into
								// events, and page holds the current page number and the total.
								if(str==null||"false".equals(str)){
									showToast(EventListActivity.this,"数据返回有误");
								}else{
									List<Event> events=MainService.GSON.fromJson(response.getString("item"),new TypeToken<List<Event>>(){}.getType());
									JSONObject json=response.getJSONObject("page");
									int page=json.getInt("page");
									int page_total=json.getInt("page_total");
									loadEvents(page,page_total,events);
								}
							}
						}catch(JSONException e){
							e.printStackTrace();
							showToast(EventListActivity.this,getResources().getString(R.string.network_error_parse));
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						stopPro();
						showToast(EventListActivity.this,getResources().getString(R.string.network_error));
					}
				});
		storesRequest.setRetryPolicy(HttpConnUtil.getVolleyRetryPolicy());
		MainService.REQUEST_QUEUE.add(storesRequest);
	}
	
	public void doLoadEvents(int page,boolean isMine) {
		Map<String,String> parmaters=new HashMap<String,String>();
		// City and location filter only the general list; the user's own list is selected by the
		// account credentials instead.
		if(MainService.INDEX_CITY!=null&&!isMine){
			parmaters.put("city_id", MainService.INDEX_CITY.getId()+"");
		}
		if(MainService.LOCATION!=null&&!isMine){
			parmaters.put("m_latitude",""+MainService.LOCATION.getLatitude());
			parmaters.put("m_longitude", ""+MainService.LOCATION.getLongitude());
		}
		// A page of -1 leaves the page parameter out of the request.
		if(page!=-1){
			parmaters.put("page",""+page);
		}
		if(isMine){
			// Requires MainService.USER to be set whenever isMine is true.
			parmaters.put("email", MainService.USER.getUser_email());
			parmaters.put("pwd", MainService.USER.getUser_pwd());
			parmaters.put("mine", "1");
		}
		JsonObjectRequest storesRequest = new JsonObjectRequest(
				Request.Method.GET,
				HttpConnUtil.getUrl("eventlist",parmaters),
				null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						stop();	// 失败时也结束本次刷新/加载
						try{
							// Parsing goes ahead only when checkResponse accepts the response.
							if(checkResponse(response)){
								String str=response.getString("item");
								if(str==null||"false".equals(str)){
									showToast(EventListActivity.this,getResources().getString(R.string.network_error_parse));
								}else{
									List<Event> events=MainService.GSON.fromJson(response.getString("item"),new TypeToken<List<Event>>(){}.getType());
									JSONObject json=response.getJSONObject("page");
									int page=json.getInt("page");
									int page_total=json.getInt("page_total");
									loadEvents(page,page_total,events);
								}
							}
						}catch(JSONException e){
							e.printStackTrace();
							showToast(EventListActivity.this,getResources().getString(R.string.network_error_parse));
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						stop();
						showToast(EventListActivity.this,getResources().getString(R.string.network_error));
					}
				});
		storesRequest.setRetryPolicy(HttpConnUtil.getVolleyRetryPolicy());
		MainService.REQUEST_QUEUE.add(storesRequest);
	}

	@Override
	public void onRefresh() {
		sendLoadEvents(false);
	}

	@Override
	public void onLoadMore() {
		sendLoadEvents(true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter exists only after a load or the offline branch has created it, hence the
		// null check before cancelCount.
		if(adapter!=null){
			adapter.cancelCount();
		}
	}
}
