/*
 * Shows a merchant list in one of two modes, chosen by the "isPay" intent extra. In pay mode, the
 * spinners, search box and pull gestures call sendLoadBusiness, which turns the current selections
 * into query parameters. doLoadStores then issues a Volley GET, and loadBusiness replaces or
 * extends the list and its paging state. In the other mode the list arrives in the intent and no
 * request is made. In both modes the merchant mids go to cashBackList, whose socket reply comes
 * back through handler to handleMessage and is handed to the adapter.
 */
package com.misatro.mitun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.reflect.TypeToken;
import com.misatro.mitun.R;
import com.misatro.mitun.adapter.StoreAdapter;
import com.misatro.mitun.entity.Point;
import com.misatro.mitun.entity.Store;
import com.misatro.mitun.entity.StoreType;
import com.misatro.mitun.entity.Twon;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.AESUtil;
import com.misatro.mitun.util.HttpConnUtil;
import com.misatro.mitun.util.LocationUtil;
import com.misatro.mitun.util.NetworkUtil;
import com.misatro.mitun.view.ClearEditText;
import com.misatro.mitun.view.XListView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Search_Activity extends BaseActivity implements XListView.IXListViewListener {

	/**
	 * Rows currently shown. initView starts it as an empty list, an offline attempt sets it to
	 * null, and loadBusiness replaces or extends it.
	 */
	private ArrayList<Store> stores;
	private StoreAdapter adapter;

	/**
	 * Spinner positions, where 0 is the prepended "all" entry and means no filter is sent.
	 */
	private int indexType;
	private int indexSort;
	private int indexTown;
	/**
	 * Page number of the last successful load. It is 0 until the first load, so a first page of 1
	 * counts as newer.
	 */
	private int indexPage;
	/**
	 * True while a merchant request is in flight. sendLoadBusiness returns early while it is set,
	 * and loadBusiness or the offline path clears it.
	 */
	private boolean rolling;

	private ClearEditText clearEditText;
	private LinearLayout spinnerLayout;
	private Spinner typeSp;
	private Spinner sortSp;
	private Spinner twonSp;
	private XListView mlistview;
	private TextView tv_addfriends;
	private TextView location_msg;
	private String keyword;
	private boolean isPay;
	private Handler handler;
	/**
	 * Mids of stores in the same order. handleMessage compares its size with stores to decide
	 * whether a cash-back reply still matches the list.
	 */
	private ArrayList<Integer> idsList=new ArrayList<Integer>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchlistview);
		// isPay selects the layout and click behaviour in initView, so it must be read before
		// initView runs.
		isPay = getIntent().getBooleanExtra("isPay", false);
		stopPro();
		initView();
		// cashBackList's background task posts its reply through this handler.
		handler = new IncomingHandler(this);
	}

	@Override
	protected void handleMessage(Message msg) {
		// Replies that arrive after the activity starts finishing are ignored.
		if (!isFinishing()) {
			switch (msg.what) {
			// Reply for a fresh or replaced list, so false is passed as the third argument.
			case 1:// 获取 所有商户支持返现的接口
				// The reply is applied only when the id count equals the row count. For example, a
				// reply is skipped when stores became null after an offline attempt.
				if(stores!=null&&idsList.size()==stores.size()){
				ArrayList<Double> maxCashBacks = null;
				ArrayList<Integer> freeList = null;
				try {
					JSONObject obj=new JSONObject((String) msg.obj);
					maxCashBacks = MainService.GSON.fromJson(obj.getString("maxRate"),
							new TypeToken<ArrayList<Double>>() {
					}.getType());
					freeList = MainService.GSON.fromJson(obj.getString("free"),
							new TypeToken<ArrayList<Integer>>() {
					}.getType());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (maxCashBacks != null && freeList != null) {
					adapter.upDateCashBack(maxCashBacks, freeList, false,false);
				}
				}
				break;
			// Reply for rows appended by a later page, so true is passed as the third argument.
			case 2:// 获取 所有商户支持返现的接口
				if(stores!=null&&idsList.size()==stores.size()){
				ArrayList<Double> maxCashBacks2 = null;
				ArrayList<Integer> freeList2 = null;
				try {
					JSONObject obj=new JSONObject((String) msg.obj);
					maxCashBacks2 = MainService.GSON.fromJson(obj.getString("maxRate"),
							new TypeToken<ArrayList<Double>>() {
					}.getType());
					freeList2 = MainService.GSON.fromJson(obj.getString("free"),
							new TypeToken<ArrayList<Integer>>() {
					}.getType());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (maxCashBacks2 != null && freeList2 != null) {
					adapter.upDateCashBack(maxCashBacks2, freeList2, true,false);
				}
				}
				break;
			default:
				break;
			}
		}
	}
	private void initView() {
		stores = new ArrayList<Store>();
		location_msg = (TextView) findViewById(R.id.business_my_location);
		mlistview = (XListView) findViewById(R.id.business_list);
		tv_addfriends = (TextView) findViewById(R.id.include_action_title);
		// Pull-up loading stays off until loadBusiness sees that more pages exist.
		mlistview.setPullLoadEnable(false);
		if (isPay) {
			spinnerLayout = (LinearLayout) findViewById(R.id.spinner_layout);
			twonSp = (Spinner) findViewById(R.id.businessArea_spinner);
			typeSp = (Spinner) findViewById(R.id.businessType_spinner);
			sortSp = (Spinner) findViewById(R.id.businessSearch_spinner);
			clearEditText = (ClearEditText) findViewById(R.id.actionbar_search_edit);
			spinnerLayout.setVisibility(View.VISIBLE);
			clearEditText.setVisibility(View.VISIBLE);
			clearEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
					// Either the IME send action or an Enter key starts a page-1 search. Returning
					// false lets the default handling continue.
					if ((actionId == EditorInfo.IME_ACTION_SEND)
							|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						sendLoadBusiness(false);
					}
					return false;
				}
			});
			location_msg.setVisibility(View.GONE);
			twonSp.setVisibility(View.VISIBLE);
			typeSp.setVisibility(View.VISIBLE);
			sortSp.setVisibility(View.VISIBLE);
			tv_addfriends.setText("优惠商家");
			mlistview.setPullRefreshEnable(true);
			mlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
					if (stores == null || stores.isEmpty())
						return;
					// Positions are offset by one, so position 1 maps to stores.get(0).
					Store store=stores.get(position - 1);
					// Only merchants with a positive max cash back are returned to the caller,
					// with their id and distance, as RESULT_OK; other taps show a toast.
					if(store!=null&&store.getMaxCashBack()>0){
						Intent intent = new Intent();
						intent.putExtra("id", stores.get(position - 1).getId());
						intent.putExtra("distance", stores.get(position - 1).getDistance());
						setResult(RESULT_OK, intent);
						finish();
					}else{
						showToast(Search_Activity.this, "商户暂不支持线上支付！");
					}
				}
			});
			// Wires the spinner listeners and fills the spinners; only pay mode reaches this.
			init();
		} else {
			location_msg.setVisibility(View.VISIBLE);
			tv_addfriends.setText("全部商家");
			String keyword = getIntent().getStringExtra("keyword");
			location_msg.setText("正在搜索：" + keyword);
			// In this mode the list comes from the intent, but its ids are still queried for cash
			// back.
			stores = (ArrayList<Store>) getIntent().getSerializableExtra("stores");
			adapter = new StoreAdapter(this, stores);
			ArrayList<Integer> tempList = new ArrayList<Integer>();
			for (Store store : stores){
				tempList.add(store.getMid());
				idsList.add(store.getMid());
			}
			cashBackList(tempList.toString(), false);
			mlistview.setPullRefreshEnable(false);
			mlistview.setAdapter(adapter);
			mlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
					if (stores == null || stores.isEmpty())
						return;
					Intent intent = new Intent(Search_Activity.this, StoreActivity.class);
					intent.putExtra("distance", stores.get(position - 1).getDistance());
					intent.putExtra("id", stores.get(position - 1).getId());
					startActivity(intent);
				}
			});
		}
	}
	private void init() {
		// Each spinner selection stores its position and reloads from page 1.
		twonSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				indexTown = position;
				sendLoadBusiness(false);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		typeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long arg3) {
				indexType = position;
				sendLoadBusiness(false);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		sortSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				indexSort = position;
				sendLoadBusiness(false);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mlistview.setXListViewListener(this);
		setSpinner();
	}
	public void setSpinner() {
		List<Twon> twons = MainService.TWONS;
		List<StoreType> storeTypes = MainService.STORE_TYPE;
		// If either list is not loaded yet, the spinners are left without adapters.
		if (twons == null || storeTypes == null)
			return;
		// One extra slot holds the "all" entry at index 0, so the real items shift by one;
		// sendLoadBusiness undoes this by subtracting 1.
		String[] twonItems = new String[twons.size() + 1];
		String[] typeItems = new String[storeTypes.size() + 1];
		twonItems[0] = "全部商圈";
		typeItems[0] = "全部类型";
		int i;
		for (i = 0; i < twons.size(); i++) {
			twonItems[i + 1] = twons.get(i).getName();
		}
		for (i = 0; i < storeTypes.size(); i++) {
			typeItems[i + 1] = storeTypes.get(i).getName();
		}
		ArrayAdapter<String> areaAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, twonItems);
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, typeItems);
		ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.sort_type));
		areaAdapter.setDropDownViewResource(R.layout.drop_down_item);
		typeAdapter.setDropDownViewResource(R.layout.drop_down_item);
		sortAdapter.setDropDownViewResource(R.layout.drop_down_item);
		twonSp.setAdapter(areaAdapter);
		typeSp.setAdapter(typeAdapter);
		sortSp.setAdapter(sortAdapter);
	}

	/**
	 * 加载商家信息
	 */
	public void sendLoadBusiness(boolean isLoad) {
		// Needs clearEditText, which is set only in pay mode. The keyword is read even when the
		// in-flight check below returns.
		keyword = clearEditText.getText().toString();
		if (rolling)
			return;
		// Returning here leaves rolling false, so a later call can try again.
		if (MainService.STORE_TYPE == null)
			return;
		rolling = true;
		// When offline, the list is emptied, the pull indicators are stopped and pull-up loading
		// is turned off.
		if (!NetworkUtil.CheckNet(Search_Activity.this)) {
			rolling = false;
			mlistview.stopRefresh();
			mlistview.stopLoadMore();
			mlistview.setDividerHeight(0);
			stores = null;
			if (adapter == null) {
				adapter = new StoreAdapter(this, null);
				mlistview.setAdapter(adapter);
			} else {
				adapter.setStores(null);
			}
			mlistview.setPullLoadEnable(false);
			return;
		}
		int order = -1;
		int type = -1;
		int twon = -1;
		// For example, indexType 3 selects STORE_TYPE.get(2).getId(). Position 0 keeps -1, so no
		// cate_id is sent.
		if (indexType >= 1) {
			type = MainService.STORE_TYPE.get(indexType - 1).getId();
		}
		if (indexTown >= 1) {
			twon = MainService.TWONS.get(indexTown - 1).getId();
		}
		// The sort position passes straight through: 1 becomes avg_point and 2 becomes
		// good_discount in doLoadStores.
		if (indexSort != 0) {
			order = indexSort;
		}
		int page;
		// Load-more asks for the page after the last one received, for example indexPage 2 gives
		// 3; every other call restarts at 1.
		if (isLoad) {
			page = indexPage + 1;
		} else {
			page = 1;
		}
		doLoadStores(order, type, twon, page, keyword);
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
	 * 加载商户
	 * @param order 排序规则
	 * @param type 商户类型
	 * @param twon 商圈
	 * @param page 页数
	 * @param keyword 关键字
	 */
	public void doLoadStores(int order, int type, int twon, int page, String keyword) {
		showPro(Search_Activity.this, true);
		Map<String, String> parmaters = new HashMap<String, String>();
		// The keyword is URL-encoded as UTF-8 before it goes into the map. If encoding fails, the
		// original text is used.
		if (keyword != null) {
			try {
				keyword = URLEncoder.encode(keyword, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			parmaters.put("keyword", keyword);
		}
		// The current location is converted with bd_encrypt before it is sent. It is omitted when
		// there is no location.
		if (MainService.LOCATION != null) {
			Point point = LocationUtil.bd_encrypt(MainService.LOCATION.getLatitude(),
					MainService.LOCATION.getLongitude());
			parmaters.put("m_latitude", "" + point.getLatitude());
			parmaters.put("m_longitude", "" + point.getLongitude());
		}
		if (isPay) {
			parmaters.put("posid", "1");
		}
		if (type != -1) {
			parmaters.put("cate_id", "" + type);
		}
		if (twon != -1) {
			parmaters.put("quan_id", "" + twon);
		}
		// sendLoadBusiness always passes a page of 1 or more, so page is always sent from there.
		if (page != -1) {
			parmaters.put("page", "" + page);
		}
		switch (order) {
		case 1:
			// 评价最高
			parmaters.put("order", "avg_point");
			break;
		case 2:
			parmaters.put("order", "good_discount");
			break;
		default:
			break;
		}
		// Both the success and error paths end in loadBusiness, which clears rolling and the
		// progress indicator.
		JsonObjectRequest storesRequest = new JsonObjectRequest(Request.Method.GET,
				HttpConnUtil.getUrl("merchantlist", parmaters), null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							ArrayList<Store> stores = MainService.GSON.fromJson(response.getString("item"),
									new TypeToken<ArrayList<Store>>() {
									}.getType());
							// Expects an "item" array of stores and a "page" object holding page
							// and page_total.
							JSONObject json=response.getJSONObject("page");
							loadBusiness(json.getInt("page"),json.getInt("page_total"), stores);
						} catch (JSONException e) {
							// A parse failure is handled like an empty result and also shows a
							// parse-error toast.
							loadBusiness(-1, -1, null);
							e.printStackTrace();
							showToast(Search_Activity.this, getResources().getString(R.string.network_error_parse));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadBusiness(-1, -1, null);
					}
				});
		MainService.REQUEST_QUEUE.add(storesRequest);
	}

	@SuppressWarnings("unchecked")
	public void loadBusiness(int page,int page_total, ArrayList<Store> stores) {
		stopPro();
		rolling = false;
		mlistview.stopRefresh();
		mlistview.stopLoadMore();
		// On an empty or failed result, rows already shown are kept; the list is cleared only when
		// nothing is shown.
		if (stores == null || stores.isEmpty()) {
			showToast(Search_Activity.this, "没有查询到商家！");
			if (this.stores == null || this.stores.isEmpty()) {
				if (adapter == null) {
					adapter = new StoreAdapter(this, null);
					mlistview.setAdapter(adapter);
				} else {
					adapter.setStores(null);
				}
				mlistview.setPullLoadEnable(false);
			}
			return;
		}
		mlistview.setRefreshTime(MainService.LIST_TIME_FORMAT.format(System.currentTimeMillis()));
		// Newer pages are appended. For example, with indexPage 2, a load-more page 3 is appended,
		// while a refresh page 1 replaces the list. The first pay-mode load also takes the append
		// branch, because indexPage is 0 and stores is the empty list from initView.
		if (page>indexPage && this.stores != null) {
			this.stores.addAll(stores);
			ArrayList<Integer> tempList = new ArrayList<Integer>();
			for (Store store : stores){
				tempList.add(store.getMid());
				idsList.add(store.getMid());
			}
			cashBackList(tempList.toString(), true);
		} else {
			this.stores = stores;
			// idsList is rebuilt alongside the new list so that the size check in handleMessage
			// holds.
			idsList.clear();
			ArrayList<Integer> tempList = new ArrayList<Integer>();
			for (Store store : stores){
				tempList.add(store.getMid());
				idsList.add(store.getMid());
			}
			cashBackList(tempList.toString(), false);
		}
		// indexPage is updated only after the branch choice, because the comparison above needs
		// the previous value.
		indexPage = page;
		if (adapter == null) {
			adapter = new StoreAdapter(this, stores);
			mlistview.setAdapter(adapter);
		} else {
			adapter.setStores(this.stores);
		}
		// For example, page 3 of page_total 3 turns pull-up loading off.
		if (page==page_total||stores.isEmpty()) {
			mlistview.setPullLoadEnable(false);
		} else {
			mlistview.setPullLoadEnable(true);
		}
	}

	//	按商户id查询最大返现比例和返现活动支持情况
	public void cashBackList(final String ids, final boolean isLoad) {
		// If the shared pool is shut down, no cash-back query is made.
		if(MainService.mThreadPool.isShutdown()){
			return;
		}
		// ids is a List.toString result such as "[12, 15]", which forms a JSON array, so
		// merchantId carries an array.
		final String par="{\"user_type\":\"queryUserRandomRateList\",\"merchantId\":"+ids+"}";
		MainService.mThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				PrintWriter out = null;
				BufferedReader br = null;
				Socket socket = null;
				// Runs on a pool thread and reads the first row of the stores field at run time;
				// an id of 42 formats as "0000000000000042". If stores is empty, this throws, the
				// catch below handles it, and no message is posted.
				String key=String.format("%016d", stores.get(0).getId());
				try {
					// Each call opens one connection on port 5566, writes a single line and reads
					// until the server closes the stream.
					socket = new Socket(HttpConnUtil.SOCKET_HOST, 5566);
					out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "utf-8")), true);
					br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					String data= AESUtil.encrypt(par, key);
					// The padded id is prefixed to the encrypted payload on the same line.
					out.println(key+data);
					String str=null;
					String rev="";
					// Reads to end of stream, and the lines are joined without separators before
					// decrypting.
					while ((str=br.readLine())!=null) {
						rev+=str;
					}
					data=AESUtil.decrypt(rev, key);
					JSONObject obj=new JSONObject(data);
					// Only a result of 1 posts a message: what is 2 for an appended page and 1
					// otherwise.
					if(1==obj.getInt("result")){
						Message msg=Message.obtain();
						if(isLoad){
							msg.what=2;
						}else{
							msg.what=1;
						}
						msg.obj=obj.toString();
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Each resource is closed in its own try, so a failure closing one still lets
					// the others close.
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
