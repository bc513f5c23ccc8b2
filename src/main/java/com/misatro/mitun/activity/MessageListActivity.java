/*
 * Shows the signed-in user's messages in a pull-to-refresh list, with paging, an edit mode for
 * deleting several messages at once, and marking a message read when it is opened. Every server
 * call goes through doShareAdv or deleteMsg as a Volley GET carrying the user's email and
 * password. List responses reach loadMessage, which either appends or replaces the shared messages
 * list and tracks indexPage. The rolling flag lets only one refresh or load-more run at a time,
 * and stop() clears it when a response or error arrives.
 */
package com.misatro.mitun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.reflect.TypeToken;
import com.misatro.mitun.R;
import com.misatro.mitun.adapter.AdvAdapter;
import com.misatro.mitun.entity.ShareAdv;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.HttpConnUtil;
import com.misatro.mitun.view.NoDoubleClickListener;
import com.misatro.mitun.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageListActivity extends BaseActivity implements XListView.IXListViewListener {
	
	/**
	 * Rows currently shown; getDeleteIds and the item click handler read the select flags stored
	 * on these entries.
	 */
	private List<ShareAdv> messages;
	private XListView list;
	private AdvAdapter adapter;
	/**
	 * True while a refresh or load-more request is pending; stop() and loadMessage clear it.
	 */
	private boolean rolling;
	/**
	 * Last page number loaded; loadMessage compares each new page with it to choose between append
	 * and replace.
	 */
	private int indexPage;
	private ShareAdv indexItem;
	private TextView bar_btn; 
	private Button delet_btn;
	/**
	 * True while the list is in edit mode, where tapping a row toggles its checkbox instead of
	 * opening it.
	 */
	private boolean isModel;
	private ImageView emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xlist);
		// The request only queues here; its callbacks run later, after setView and init have bound
		// list, bar_btn and emptyView.
		doShareAdv(1, -1, false, -1);
		showPro(this, true);
		setView();
		init();
	}

	private void setView() {
		RelativeLayout barLayout = (RelativeLayout) findViewById(R.id.include_action);
		barLayout.setVisibility(View.VISIBLE);
		setBarColor(getResources().getColor(R.color.orange));
		setBarTitle("消息中心");
		delet_btn = (Button) findViewById(R.id.bottom_btn);
		bar_btn = (TextView)findViewById(R.id.include_action_btn);
		bar_btn.setVisibility(View.VISIBLE);
		bar_btn.setText("编辑");
		list = (XListView)findViewById(R.id.xlist_list);
	}
	
	private void init() {
		messages = new ArrayList<ShareAdv>();
		list.setPullLoadEnable(true);
		list.setXListViewListener(this);
		list.setDividerHeight(0);
		list.setSelector(R.color.background_gray240);
		// Leaves edit mode before sending the delete, so the list returns to normal rows while
		// deleteMsg runs.
		delet_btn.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				if(adapter != null) {
					String ids = getDeleteIds();
					if(ids == null) {
						showToast(MessageListActivity.this, "请选择要删除的消息");
					}else{
						adapter.setModel(false);
						isModel = false;
						bar_btn.setText("编辑");
						delet_btn.setVisibility(View.GONE);
						deleteMsg(ids);
					}
				}
			}
		});
		// Toggles edit mode and swaps the bar label and bottom delete button to match. With no
		// adapter yet, nothing has loaded, so it only shows a toast.
		bar_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(adapter == null){
					showToast(MessageListActivity.this, "暂无消息");
				}else {
					if(isModel) {
						adapter.setModel(false);
						isModel = false;
						bar_btn.setText("编辑");
						delet_btn.setVisibility(View.GONE);
					}else{
						adapter.setModel(true);
						isModel = true;
						bar_btn.setText("取消");
						delet_btn.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
				// The click position runs one ahead of messages, so position 1 maps to messages
				// index 0.
				indexItem = messages.get(arg2 - 1);
				if(!isModel) {
					// Unread messages are reported to the server once and flagged locally, so the
					// row redraws as read without reloading.
					if(indexItem.getRead() == 0) {
						readMessage(indexItem.getId());
						indexItem.setRead(1);  		// 读取设置已读
						adapter.notifyDataSetChanged();
					}
					if("促销".equals(indexItem.getType())) {
						Intent intent = new Intent(MessageListActivity.this,WebActivity.class);
						intent.putExtra("isData", true);
						// Relative image sources are prefixed with the shop host and given an
						// inline style that scales images to the screen width.
						intent.putExtra("data",indexItem.getContent().replace("src=\".", "style=\"display: block;height: auto;max-width: 100%; display: block; margin-left: auto; margin-right: auto;\" src=\"http://www.shop.example"));
						startActivity(intent);
					}else if("app_store".equals(indexItem.getType())) {
						Intent intent = new Intent(MessageListActivity.this,MessageStoreActivity.class);
						intent.putExtra("adv", indexItem);
						startActivity(intent);
					}else{
						Intent intent = new Intent(MessageListActivity.this,MessageActivity.class);
						intent.putExtra("title", indexItem.getTitle());
						intent.putExtra("msg", indexItem.getContent());
						startActivity(intent);
					}
				}else{
					// Sets both the checkbox and the entry's select flag, because getDeleteIds
					// reads only the flags.
					CheckBox box = (CheckBox)arg1.findViewById(R.id.isSelect);
					if(box.isChecked()) {
						box.setChecked(false);
						messages.get(arg2 - 1).setSelect(false);
					}else{
						indexItem.setSelect(true);
						box.setChecked(true);
						messages.get(arg2 - 1).setSelect(true);
					}
				}
			}
		});
		emptyView = new ImageView(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        emptyView.setLayoutParams(layoutParams);
        emptyView.setImageResource(R.drawable.no_data);
        ((RelativeLayout)list.getParent()).addView(emptyView);
        list.setEmptyView(emptyView);
        emptyView.setVisibility(View.GONE);
	}
	
	/**
	 * @return 选择的id集合,如果没有选择,返回null
	 */
	public String getDeleteIds() {
		// Returns a comma-joined list of selected ids; for selected ids 3 and 7 the builder holds
		// "3,7," and the trailing comma is cut to give "3,7".
		if(messages == null || messages.isEmpty()){
			return null;
		}
		StringBuilder ids = new StringBuilder();
		boolean has = false;
		for(ShareAdv adv : messages) {
			if(adv.isSelect()) {
				has = true;
				ids.append(adv.getId());
				ids.append(",");
			}
		}
		if(!has){
			return null;
		}else{
			ids.deleteCharAt(ids.length()-1);
			return ids.toString();
		}
		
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
	 * 向后台发送请求,刷新列表
	 * @param isLoad true加载更多,false下拉刷新
	 */
	public void sendLoadBroadcast(boolean isLoad) {
		// Calls are dropped while rolling is set. Load-more asks for indexPage+1, and refresh
		// always asks for page 1.
		if (!rolling) {
			rolling = true;
	        if(isLoad) {
	        	doShareAdv(indexPage+1,-1,false,-1);
	        }else {
	        	doShareAdv(1,-1,false,-1);
	        }
        }
	}
	
	public void readMessage(int id) {
		// Passing a real id makes the response skip the list reload, because the callback only
		// reloads when id is -1.
		doShareAdv(1,-1,true,id);
	}

	/**
	 * 消息列表请求
	 * @param page 第几页
	 * @param change 改变状态
	 * @param isRead 是否设置已读
	 * @param id change,isRead为true时id不为-1
	 */
	public void doShareAdv(int page, int change, boolean isRead, final int id) {
		// A change or page value of -1 leaves that parameter out. Both the read and change options
		// send the same id key.
		Map<String, String> parmaters = new HashMap<String, String>();
		parmaters.put("email",MainService.USER.getUser_email());
		parmaters.put("pwd",MainService.USER.getUser_pwd());
		if(isRead) {
			parmaters.put("read","1");
			parmaters.put("id",""+id);
		}
		if(change != -1){
			parmaters.put("change",""+change);
			parmaters.put("id",""+id);
		}
		if(page != -1) {
			parmaters.put("page", ""+page);
		}
		JsonObjectRequest shareAdvRequest = new JsonObjectRequest(Request.Method.GET,HttpConnUtil.getUrl("adverlist", parmaters), null,
		    new Response.Listener<JSONObject>() {
		        @Override
		        public void onResponse(JSONObject response) {
		        	// Called before the response is checked, so a rejected or unparseable reply
		        	// still ends the spinner and frees rolling.
		        	stop();	// 失败时也结束本次刷新/加载
	            	try {
	            		if(checkResponse(response)) {
	            			// Only plain list requests (id -1) reload rows; read-marking replies
	            			// are otherwise ignored.
	            			if(id == -1) {
	            				List<ShareAdv> shareAdvs =  MainService.GSON.fromJson(response.getString("item"),new TypeToken<List<ShareAdv>>(){}.getType());
		            			JSONObject json = response.getJSONObject("page");
		            			int indexPage = json.getInt("page");
		            			int maxPage = json.getInt("page_total");
		            			if(shareAdvs != null && !shareAdvs.isEmpty()) {
		            				bar_btn.setVisibility(View.VISIBLE);
		            			}
		            			loadMessage(indexPage,maxPage,shareAdvs);
	            			}
	            		}
	            	} catch (JSONException e) {
	            		e.printStackTrace();
	            		showToast(MessageListActivity.this, getResources().getString(R.string.network_error_parse));
	            	}
		        }
		    }, new Response.ErrorListener() {
		        @Override
		        public void onErrorResponse(VolleyError error) {
		        	stop();
		        	showToast(MessageListActivity.this, getResources().getString(R.string.network_error));
		        }
		    });
		MainService.REQUEST_QUEUE.add(shareAdvRequest);
	}

	/**
	 * 停止对话框和刷新
	 */
	private void stop() {
		stopPro();
		rolling = false;
		list.stopRefresh();
		list.stopLoadMore();
	}

	/**
	 * 加载分享列表
	 * @param page 当前页
	 * @param page_total 总页数
	 * @param messages 分享列表
	 */
	public void loadMessage(int page,int page_total,List<ShareAdv> messages) {
		rolling = false;
		list.stopRefresh();
		list.stopLoadMore();
		list.setRefreshTime(MainService.LIST_TIME_FORMAT.format(System.currentTimeMillis()));
		if(messages != null && !messages.isEmpty()) {
			emptyView.setVisibility(View.GONE);
			// A page number above the last loaded one is appended as load-more; anything else
			// replaces the list. With indexPage 2, page 3 appends, while page 1 from a refresh
			// replaces.
			if(page >indexPage) {
				this.messages.addAll(messages);
			}else{
				this.messages = messages;
			}
			indexPage = page;
			if(adapter == null) {
				adapter = new AdvAdapter(this, messages);
				list.setAdapter(adapter); 
			}else {
				adapter.setShareAdvs(this.messages);
			}
			// Load-more is switched off once the last page arrives, for example page 4 of
			// page_total 4.
			if(page == page_total) {
				list.setPullLoadEnable(false);
			}else{
				list.setPullLoadEnable(true);
			}
		}else{
			// An empty reply shows the placeholder image and clears the adapter rows.
			emptyView.setVisibility(View.VISIBLE);
			if(adapter != null){
				adapter.setShareAdvs(new ArrayList<ShareAdv>());
			}
		}
	}
	
	/**
	 * 删除消息
	 * @param ids 删除的id集合
	 */
	public void deleteMsg(String ids) {
		Map<String, String> parmaters = new HashMap<String, String>();
		if(MainService.USER != null) {
			parmaters.put("email",MainService.USER.getUser_email());
			parmaters.put("pwd",MainService.USER.getUser_pwd());
		}
		parmaters.put("pm_key", ids);
		// The progress dialog is closed in the success callback before the reply is read.
		showPro(this, true);
		JsonObjectRequest deleteRequest = new JsonObjectRequest(Request.Method.GET,HttpConnUtil.getUrl("drop_pm", parmaters), null,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						stopPro();
						if(response != null) {
							showToast(MessageListActivity.this, response.getString("info"));
							// Status 1 means the delete succeeded. Selected rows are then removed
							// from the adapter and page 1 is fetched again.
							if(response.getInt("status")==1) {
								if(adapter != null){
									adapter.removeMsg();
									doShareAdv(1,-1,false,-1);
								}
							}
						}
					} catch (JSONException e) {
						showToast(MessageListActivity.this, "获取数据异常");
					}
				}
			}, 
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					showToast(MessageListActivity.this, "获取数据错误");
				}
			});
		MainService.REQUEST_QUEUE.add(deleteRequest);
	}
}
