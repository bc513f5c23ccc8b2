/*
 * Shows the signed-in user's favourite stores in a paged pull-to-refresh list and lets the user
 * select and delete entries. Loads go through sendLoadBusiness, which uses the rolling flag so
 * only one page request runs at a time, and then call doMyCollect. doMyCollect parses the server
 * reply and hands it to loadMyCollect, which appends or replaces the stores and updates the
 * adapter. The ischecked flag switches the list between opening a store and toggling selection.
 * doDeleteMyCollect removes the selected entries and then reloads the first page.
 */
package com.misatro.mitun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.reflect.TypeToken;
import com.misatro.mitun.R;
import com.misatro.mitun.adapter.CollectAdapter;
import com.misatro.mitun.entity.Store;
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

public class MyCollectActivity extends BaseActivity implements View.OnClickListener,XListView.IXListViewListener {

	/**
	 * True in normal mode, where tapping a row opens the store; false in edit mode, where tapping
	 * toggles that row's selection.
	 */
	private boolean ischecked = true;
	private XListView list;
	private CollectAdapter adapter;
	private TextView include_action_title;
	private List<Store> stores;
	/**
	 * Set while a page request is in flight so refresh and load-more cannot start a second one;
	 * loadMyCollect, stop and the offline branch clear it.
	 */
	private boolean rolling;
	/**
	 * Last page number merged into stores; loadMyCollect compares each new page against it to
	 * decide between appending and replacing.
	 */
	private int indexPage;
	private Button collect_cancle;
	private TextView include_action_btn;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycollect);
		initview();
		showPro(this,true);
		// Loads only when the caller passed a page extra; with no extra, -1 comes back and nothing
		// is requested.
		int page = getIntent().getIntExtra("page", -1);
		if(page!=-1)
			doMyCollect(page);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to this screen reloads from page 1, so changes made elsewhere appear.
		sendLoadBusiness(false);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	private void initview() {
		list = (XListView) findViewById(R.id.mycollect_list);
        
        include_action_title = (TextView) findViewById(R.id.include_action_title);

		include_action_btn = (TextView) findViewById(R.id.include_action_btn);
		include_action_btn.setOnClickListener(this);
		include_action_btn.setVisibility(View.VISIBLE);
		include_action_btn.setText("编辑");
		
		include_action_title.setText("我的收藏");
		setBarColor(getResources().getColor(R.color.orange));
        collect_cancle=(Button) findViewById(R.id.collect_cancle);
        collect_cancle.setOnClickListener(this);

        list.setXListViewListener(this);
		list.setAutoLoadEnable(true);
		list.setPullLoadEnable(true);
		list.setDividerHeight(0);

		stores = new ArrayList<Store>();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,long arg3) {
				if (stores != null && !stores.isEmpty()) {
					if (ischecked == true) {
						Intent intent = new Intent(MyCollectActivity.this,StoreActivity.class);
						// List positions are shifted down by one before indexing stores.
						intent.putExtra("id", stores.get(position - 1).getId());
						startActivity(intent);
					} else {
						adapter.listviewOnclick(position-1);
					}
				}
			}
		});
	}
	
	/**
	 * Ends the refresh and load-more state first, then merges the page. A page higher than
	 * indexPage is appended, for example indexPage 1 with page 2. Anything else replaces the list,
	 * as when a refresh brings page 1. An empty or null page clears the adapter and disables
	 * load-more.
	 */
	public void loadMyCollect(int page,int page_total,List<Store> stores){
		stopPro();
		rolling =false;
		list.stopRefresh();
		list.stopLoadMore();
		if (stores == null || stores.isEmpty()) {
			if (adapter == null) {
				adapter = new CollectAdapter(this, null);
				list.setAdapter(adapter);
			} else {				
				adapter.setStores(null);
			}
			list.setPullLoadEnable(false);
		}else{
			list.setRefreshTime(MainService.LIST_TIME_FORMAT.format(System.currentTimeMillis()));
			include_action_btn.setClickable(true);
			boolean isload = false;
			
			if (page > indexPage&& this.stores!=null){
				this.stores.addAll(stores);
				isload=true;
			}else {
				this.stores = stores;
			}
			indexPage = page;

			if (adapter == null) {
				adapter = new CollectAdapter(this, stores);
				list.setAdapter(adapter);
			} else {				
				adapter.setStores(this.stores);
				if(isload){
					// Only appended pages report how many new rows arrived, so the adapter can
					// extend its per-row data.
					adapter.addMap(stores.size());
				}
			}									
			// Load-more stays enabled until the last page, for example page 3 of page_total 3.
			if (page == page_total||stores.isEmpty()) {
				list.setPullLoadEnable(false);
			} else {
				list.setPullLoadEnable(true);
			}
		}
	}
	/**
	 * Resets the spinner, the rolling guard and the list indicators when a request fails.
	 */
	public void stop(){
		stopPro();
		rolling = false;
		list.stopRefresh();
		list.stopLoadMore();
	}
	/**
	 * isLoad true asks for the page after indexPage; false restarts at page 1. Calls made while
	 * rolling is set are ignored.
	 */
	public void sendLoadBusiness(boolean isLoad) {
		if (!rolling) {
			rolling = true;
			// With no network the list is emptied and load-more is turned off, rather than sending
			// a request.
			if (!NetworkUtil.CheckNet(this)) {
				rolling = false;
				list.stopRefresh();
				list.stopLoadMore();
				stores=null;
				if (adapter == null) {
					adapter = new CollectAdapter(this, null);
					list.setAdapter(adapter);
				} else {				
					adapter.setStores(null);
				}
				list.setPullLoadEnable(false);
				
			} else {
				if (isLoad) {
					doMyCollect(indexPage +1);
				} else {
					doMyCollect(1);
				}
			}
		}
	}


	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.collect_cancle:
			// The delete request is sent only when the adapter reports a non-empty id string for
			// the selected rows.
			String ids = adapter.getIds();
			if(ids!=null&&!"".equals(ids)){
				doDeleteMyCollect(ids);
				showPro(this,true);
			}else{
				showToast(MyCollectActivity.this, "您还没有选择");
			}
			break;
		case R.id.include_action_btn:
			// Edit mode is refused when there is nothing to edit, and the delete button is hidden.
			if (stores == null || stores.isEmpty() || adapter.getListSize()==0) {
				showToast(MyCollectActivity.this, "您还没有收藏");
				collect_cancle.setVisibility(View.GONE);
			} else {				
				if (ischecked == true) {
					ischecked = false;
					// Entering edit mode calls setMap on the adapter first, then turns on its
					// selection display.
					adapter.setMap();
					include_action_btn.setText("取消");
					collect_cancle.setVisibility(View.VISIBLE);
					adapter.isShow(true);
				} else {
					ischecked = true;
					include_action_btn.setText("编辑");
					
					collect_cancle.setVisibility(View.GONE);
					adapter.isShow(false);
				}
			}
			break;
		default:
			break;
		}
	}
	@Override
	public void onRefresh() {
		sendLoadBusiness(false);
	}
	@Override
	public void onLoadMore() {
		sendLoadBusiness(true);
	}
	/**
	 * Sends the ids to the drop_fav endpoint, with credentials when a user is signed in. Status 1
	 * deletes in the adapter and reloads page 1. Status 0 shows the server's info message.
	 */
	public void doDeleteMyCollect(String ids) {
		Map<String, String> parmaters = new HashMap<String, String>();
		if (MainService.USER != null) {
			parmaters.put("email", MainService.USER.getUser_email());
			parmaters.put("pwd", MainService.USER.getUser_pwd());
		}
		parmaters.put("id", ids);
		JsonObjectRequest initRequest = new JsonObjectRequest(Request.Method.GET,
				HttpConnUtil.getUrl("drop_fav", parmaters), null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						stopPro();
						try {
							if (response != null){
							int status = response.getInt("status");
							if (status == 1) {
								Toast.makeText(MyCollectActivity.this, response.getString("info"), Toast.LENGTH_SHORT).show();
								adapter.delete();
								sendLoadBusiness(false);
								// The reload is asynchronous, so this check sees the adapter right
								// after delete. An empty list leaves edit mode and disables the
								// edit button.
								if (adapter.getListSize() == 0) {
									ischecked = true;
									adapter.isShow(false);
									include_action_btn.setText("编辑");
									include_action_btn.setClickable(false);
									showToast(MyCollectActivity.this, "您还没有收藏");
									collect_cancle.setVisibility(View.GONE);
								} else {
									include_action_btn.setText("取消");
									include_action_btn.setClickable(true);
									collect_cancle.setVisibility(View.VISIBLE);
								}
							}else if(status == 0)
								Toast.makeText(MyCollectActivity.this, response.getString("info"), Toast.LENGTH_SHORT).show();
							}else{

								Toast.makeText(MyCollectActivity.this, "数据获取失败", Toast.LENGTH_SHORT).show();
								
							}
							
						}catch (JSONException e) {
								e.printStackTrace();


								}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						stopPro();
						showToast(MyCollectActivity.this, getResources().getString(R.string.network_error));
					}
				});
		initRequest.setRetryPolicy(HttpConnUtil
				.getVolleyRetryPolicy(15000));
		MainService.REQUEST_QUEUE.add(initRequest);
	}
	/**
	 * The page parameter is left out when page is -1. The item array is parsed into stores, and
	 * the page object supplies the current page and page_total.
	 */
	public void doMyCollect(int page) {
		Map<String, String> parmaters = new HashMap<String, String>();
		if (MainService.USER != null) {
			parmaters.put("email", MainService.USER.getUser_email());
			parmaters.put("pwd", MainService.USER.getUser_pwd());
		}
		if (page != -1)
			parmaters.put("page", "" + page);
		
		JsonObjectRequest storesRequest = new JsonObjectRequest(Request.Method.GET,
				HttpConnUtil.getUrl("my_fav", parmaters), null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						stopPro();
						try {
							if (response == null) {
								showToast(MyCollectActivity.this, "数据请求失败");
							} else {						
								List<Store> stores = MainService.GSON.fromJson(
										response.getString("item"),
										new TypeToken<List<Store>>() {
										}.getType());
								JSONObject json = response.getJSONObject("page");
								int page = json.getInt("page");
								int page_total = json.getInt("page_total");
								loadMyCollect(page, page_total, stores);
								
							}

						} catch (JSONException e) {
							e.printStackTrace();
							// A malformed reply must also clear rolling, or later refreshes would
							// be ignored.
							stop();
							showToast(MyCollectActivity.this, getResources()
									.getString(R.string.network_error_parse));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("stores", "onErrorResponse");
						stop();
					}
				});
		MainService.REQUEST_QUEUE.add(storesRequest);
		
	}
}
