/*
 * Lists members near the user in a paged pull-to-refresh list and opens a member's detail screen
 * on tap. Refresh and load-more go through sendLoadUserBroadcast, which uses tab1Rolling to allow
 * one request at a time. doNearByUser sends city, credentials and location when available, and
 * drops the signed-in user from the results. loadUser then appends or replaces the shared
 * nearUsers list.
 */
package com.misatro.mitun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.reflect.TypeToken;
import com.misatro.mitun.R;
import com.misatro.mitun.adapter.UserAdapter;
import com.misatro.mitun.entity.NearUser;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.HttpConnUtil;
import com.misatro.mitun.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 附近会员
 */
public class NearByUserActivity extends BaseActivity  implements XListView.IXListViewListener {
	private XListView tab1_list;
	/**
	 * Last page merged into nearUsers; loadUser compares the next page with it to choose append or
	 * replace.
	 */
	private int tab1IndexPage;
	private UserAdapter adapter;
	private boolean tab1Rolling;
	private List<NearUser> nearUsers;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xlist);
		setBarTitle("周边会员");
		setBarColor(getResources().getColor(R.color.orange));
		showPro(this,true);
		tab1_list=(XListView) findViewById(R.id.xlist_list);
		tab1_list.setPullLoadEnable(true);
		tab1_list.setXListViewListener(this);
		tab1_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
				// Row positions are shifted down by one before indexing nearUsers.
				NearUser user=nearUsers.get(position -1);
				if(user!=null){
				Intent intent = new Intent(NearByUserActivity.this,UserDetailActivity.class);
				intent.putExtra("name", user.getUser_name());
				intent.putExtra("id", user.getUid());
				intent.putExtra("avatar", user.getUser_avatar());
				intent.putExtra("signature", user.getSignature());
				startActivity(intent);
				}
			}
		});
		init();
		doNearByUser(1);
		
	}

	public void init(){
		nearUsers = new ArrayList<NearUser>();
	}
	@Override
	public void onRefresh() {
		sendLoadUserBroadcast(false);
	}

	@Override
	public void onLoadMore() {
		sendLoadUserBroadcast(true);
	}
	/**
	 * isLoad true requests the page after tab1IndexPage, otherwise page 1; ignored while a request
	 * is in flight.
	 */
	public void sendLoadUserBroadcast(boolean isLoad){
		if(!tab1Rolling){
			tab1Rolling=true;
			if (isLoad)
				doNearByUser(tab1IndexPage + 1);
			else
				doNearByUser(1);	
		}
	}
	
	/**
	 * 附近会员
	 */
	public void doNearByUser(int page) {
		Map<String, String> parmaters = new HashMap<String, String>();
		// Each optional parameter is added only when its source is set, so a signed-out user
		// without a location sends only the page.
		if (MainService.INDEX_CITY != null) {
			parmaters.put("city_id", "" + MainService.INDEX_CITY.getId());
		}
		if (MainService.USER != null) {
			parmaters.put("email", MainService.USER.getUser_email());
			parmaters.put("pwd", MainService.USER.getUser_pwd());
		}
		if (MainService.LOCATION != null) {
			parmaters.put("m_latitude","" + MainService.LOCATION.getLatitude());
			parmaters.put("m_longitude", "" + MainService.LOCATION.getLongitude());
		}
		if (page != -1)
			parmaters.put("page", "" + page);
		JsonObjectRequest nearByUserRequest = new JsonObjectRequest(
				Request.Method.GET, HttpConnUtil.getUrl("nearbyuser", parmaters), null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if(response!=null){
							List<NearUser> nearUsers = MainService.GSON.fromJson(response.getString("item"),
								new TypeToken<List<NearUser>>(){}.getType());
							// 去除自己的信息
							int size=nearUsers.size();
							// Removes at most the first entry whose uid matches the signed-in
							// user. The break stops the loop before the stale size could index
							// past the shortened list.
							for(int i=0;i<size;i++){
								if(MainService.USER!=null){
									if(MainService.USER.getUid()==nearUsers.get(i).getUid()){
										nearUsers.remove(i);
										break;
									}
								}
							}
							
							JSONObject json = response.getJSONObject("page");
							int page = json.getInt("page");
							int maxPage = json.getInt("page_total");
							loadUser(page, maxPage, nearUsers);
							}else{
								showToast(NearByUserActivity.this, "网络异常");
							}
						} catch (JSONException e) {
							// Passing null only resets the spinner and list indicators; the rows
							// already shown stay.
							loadUser(0, 0, null);
							e.printStackTrace();
							showToast(NearByUserActivity.this, getResources().getString(R.string.network_error_parse));
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadUser(0, 0, null);
						showToast(NearByUserActivity.this, getResources().getString(R.string.network_error));
					}
				});
		MainService.REQUEST_QUEUE.add(nearByUserRequest);
	}
	
	/**
	 * Always ends the spinner and refresh state. A non-empty page above tab1IndexPage is appended,
	 * for example page 2 after page 1. Otherwise it replaces the list. A null or empty page leaves
	 * the data and the load-more setting unchanged.
	 */
	public void loadUser(int page, int page_total,List<NearUser> nearUsers){
		stopPro();
		tab1Rolling=false;
		tab1_list.stopRefresh();											
		tab1_list.stopLoadMore();
		tab1_list.setRefreshTime(MainService.LIST_TIME_FORMAT.format(System.currentTimeMillis()));
		if(nearUsers !=null&&!nearUsers.isEmpty()){
			if (page > tab1IndexPage) 
				this.nearUsers.addAll(nearUsers);
			else 
				this.nearUsers = nearUsers;
			tab1IndexPage = page;
			
			if (adapter == null) {
				adapter = new UserAdapter(this, nearUsers);
				tab1_list.setAdapter(adapter);
			} else {
				adapter.setNearUser(this.nearUsers);
			}
			// Load-more is disabled once page equals page_total, for example page 4 of 4.
			if (page == page_total) {
				tab1_list.setPullLoadEnable(false);
			} else {
				tab1_list.setPullLoadEnable(true);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
