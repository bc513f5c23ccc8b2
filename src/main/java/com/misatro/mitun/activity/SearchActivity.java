/*
 * Searches merchants by keyword and keeps a search history in the private "search_history"
 * preferences. A keyword can come from the text box, the search icon, the cancel label, the tag
 * grid built from MainService.SEARCH_TAG, or a history row. Each of these sets mKeyword and calls
 * search, which stores a new keyword and then calls doLoadStores. doLoadStores sends a Volley GET
 * for "merchantlist" and either opens Search_Activity with the results or shows a no-result
 * message. History is kept as a count under "size" plus keys "history0" to "history(size-1)",
 * which onStart reads back newest first.
 */
package com.misatro.mitun.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.reflect.TypeToken;
import com.misatro.mitun.R;
import com.misatro.mitun.adapter.SearchHistoryAdapter;
import com.misatro.mitun.entity.Store;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.HttpConnUtil;
import com.misatro.mitun.view.ClearEditText;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索activity
 *
 */
public class SearchActivity extends BaseActivity implements OnClickListener {
	private TextView tv_cancle;//取消搜索
	private TextView show_search;//没有搜索结果
	private Button btn;
	private ListView list;
	/**
	 * History entries as shown in the list, newest first; it is the same list handed to the
	 * history adapter, and row clicks index into it.
	 */
	private ArrayList<String> arr;
	private SearchHistoryAdapter adapter;
	private SharedPreferences searchHistory;
	private String mKeyword;
	private ClearEditText edit;
	private ImageView img_search;
	private GridView mgridview ;
	private List<String> searchlist;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		searchHistory = getSharedPreferences("search_history", Context.MODE_PRIVATE);
		setView();
	}
	@Override
	protected void onStart(){
		super.onStart();
		// Rebuilds the history list each time the activity becomes visible, so keywords added by
		// search appear after returning from the results screen. With size 3, i=0 reads history2,
		// then history1 and history0, so the last appended keyword is shown first.
		int size = searchHistory.getInt("size", 0);
		if (size == 0) {
			btn.setVisibility(View.GONE);
		} else {
			arr = new ArrayList<String>();
			for (int i = 0; i < size; i++) {
				arr.add(searchHistory.getString("history" + (size - 1 - i), ""));
			}
			btn.setVisibility(View.VISIBLE);
			adapter = new SearchHistoryAdapter(arr, this);
			list.setAdapter(adapter);
		}

	}
	private void setView() {
		tv_cancle = (TextView)this.findViewById(R.id.tv_cancle);
		show_search = (TextView)this.findViewById(R.id.show_nosearch);
		img_search = (ImageView)this.findViewById(R.id.img_search);
		tv_cancle.setOnClickListener(this);
		img_search.setOnClickListener(this);
		searchlist = new ArrayList<>();
		mgridview = (GridView)this.findViewById(R.id.mgridview);
		String tags = MainService.SEARCH_TAG;
		// Tags are used only if the string contains a comma: "a,b" gives two grid buttons, but a
		// single tag "a" with no comma leaves the grid empty.
		if (tags!=null&&!"".equals(tags)&&tags.contains(",")) {
			searchlist = Arrays.asList(tags.split(","));
		}
		mgridview.setAdapter(new MyAdapter(searchlist));
		mgridview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mKeyword = searchlist.get(position);
				search(mKeyword);
			}
		});
		list = (ListView)findViewById(R.id.search_history_list);
		// The clear button is built in code and added as the list footer, so it scrolls below the
		// last history row.
		btn = new Button(this);
		btn.setBackgroundResource(R.drawable.button_main);
		btn.setText("清除历史记录");
		btn.setTextColor(Color.parseColor("#d4d4d4"));
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing every key also removes "size", so later reads see zero entries; the
				// fresh empty adapter makes the rows disappear at once.
				searchHistory.edit().clear().apply();
				adapter.notifyDataSetChanged();
				btn.setVisibility(View.GONE);
				adapter = new SearchHistoryAdapter(new ArrayList<String>(), SearchActivity.this);
				list.setAdapter(adapter);
			}
		});
		list.addFooterView(btn);
		edit = (ClearEditText)findViewById(R.id.actionbar_search_edit);
		edit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Reacts to the IME send action or a hardware Enter key; returning false leaves
				// the editor's default handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEND || (event!=null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
					mKeyword = edit.getText().toString().trim();
					search(mKeyword);
				}
				return false;
			}
		});
		list.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mKeyword = arr.get(position);
				search(mKeyword);
			}
			
		});
	}

	/**
	 * Writes the adapter's current items back as "size" plus "history0" onward, in the adapter's
	 * order; an empty or null list stores size 0 and hides the clear button. Old keys past the new
	 * size stay stored but are never read, because every reader stops at size.
	 */
	public void setHistory(){
		ArrayList<String> data = adapter.getItems();
		if (data!=null&&!data.isEmpty()) {
			searchHistory.edit().putInt("size", data.size()).apply();
			for(int i=0;i<data.size();i++){
				searchHistory.edit().putString("history" + i, data.get(i)).apply();
			}
		}else{
			searchHistory.edit().putInt("size", 0).apply();
			btn.setVisibility(View.GONE);
		}
	}
	
	public void search(String keyword) {
		// Callers pass trimmed text, so blank input ends here without a request.
		if ("".equals(keyword)) {
			return;
		}
		int size = searchHistory.getInt("size", 0);
		boolean isHas = false;
		// Linear scan for an exact match; a keyword already stored is not added again and keeps
		// its old position, so searching it again does not move it to the top.
		for (int i = 0; i < size; i++) {
			if (keyword.equals(searchHistory.getString("history" + i, ""))) {
				isHas = true;
				break;
			}
		}
		if (!isHas) {
			// Appends at index size and raises the count in one edit, keeping the keys contiguous
			// from history0.
			searchHistory.edit().putString("history" + size, keyword)
					.putInt("size", size + 1).apply();
		}
		// Passing true skips the city filter in doLoadStores, so a search is not limited to the
		// selected city.
		doLoadStores(keyword,true);
	}

	
	public void doLoadStores(String keyword,boolean isSearch) {

		Map<String, String> parmaters = new HashMap<String, String>();

		// The keyword is URL-encoded before it goes into the parameter map handed to
		// HttpConnUtil.getUrl.
		if (keyword != null) {
			try {
				keyword = URLEncoder.encode(keyword, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			parmaters.put("keyword", keyword);
		}
		if (MainService.INDEX_CITY != null && !isSearch) {
			parmaters.put("city_id", "" + MainService.INDEX_CITY.getId());
		}
		// Coordinates are sent whenever a location is known, whatever isSearch is.
		if (MainService.LOCATION != null) {
			parmaters.put("m_latitude", MainService.LOCATION.getLatitude() + "");
			parmaters.put("m_longitude", MainService.LOCATION.getLongitude() + "");
		}
		// The progress indicator shown here is stopped in both the success and the error callback.
		showPro(this, true);
		JsonObjectRequest storesRequest = new JsonObjectRequest(
				Request.Method.GET,
				HttpConnUtil.getUrl(
						"merchantlist",
						parmaters),
				null,
				new Response.Listener<JSONObject>() {
					
					@Override
					public void onResponse(JSONObject response) {
						stopPro();
						try {
							// The value under "item" is read as a string and parsed by Gson into
							// Store objects; a missing key throws JSONException and shows the same
							// no-result message.
							String stores_json = response.getString("item");
							Type storeListType = new TypeToken<ArrayList<Store>>() {
							}.getType();
							ArrayList<Store> stores = MainService.GSON.fromJson(
									stores_json, storeListType);
							if (stores == null || stores.isEmpty()) {
								
								show_search.setVisibility(View.VISIBLE);
								// The message shows mKeyword, the unencoded field set by the
								// caller, not the encoded local keyword.
								show_search.setText(Html.fromHtml("暂无“<font color=#ff9000 >"+mKeyword+"</font>”相关搜索,请换个关键字试试"));
							}else{
								Intent intent = new Intent(SearchActivity.this,
										Search_Activity.class);
								// The list goes in as a Serializable extra, so each Store must be
								// serializable for the intent to be delivered.
								intent.putExtra("stores", stores);
								intent.putExtra("keyword", mKeyword);
								startActivity(intent);
							}
						} catch (JSONException e) {
							show_search.setVisibility(View.VISIBLE);
							show_search.setText(Html.fromHtml("暂无“<font color=#ff9000 >"+mKeyword+"</font>”相关搜索,请换个关键字试试"));
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						stopPro();
						// Network or server failures show the same no-result message as an empty
						// result.
						show_search.setVisibility(View.VISIBLE);
						show_search.setText(Html.fromHtml("暂无“<font color=#ff9000 >"+mKeyword+"</font>”相关搜索,请换个关键字试试"));
					}
				});
		// 加入请求队列
		MainService.REQUEST_QUEUE.add(storesRequest);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_search:
			mKeyword = edit.getText().toString().trim();
			search(mKeyword);
			break;
		// The cancel label runs the same search as the search icon.
		case R.id.tv_cancle:
			mKeyword = edit.getText().toString().trim();
			search(mKeyword);

			break;

		default:
			break;
		}
		
	}
	/**
	 * Grid adapter that shows each tag string as a labelled button inflated from item_button.
	 */
	class MyAdapter extends BaseAdapter{
		private List<String> list;
		public MyAdapter(List<String> list){
			this.list = list;
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled views are reused through the holder tag, yet the button is still looked up
			// on every call and only its text changes.
			if (convertView==null) {
				convertView = LayoutInflater.from(SearchActivity.this).inflate(R.layout.item_button, parent, false);
				holder = new ViewHolder();
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			holder.btn = (Button)convertView.findViewById(R.id.mbutton);
			holder.btn.setText(list.get(position));
			return convertView;
		}
		private	class ViewHolder{
			Button btn;
		}
	}
}
