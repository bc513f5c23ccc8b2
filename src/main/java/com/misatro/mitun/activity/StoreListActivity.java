/*
 * Shows a paged list of stores that can be filtered by area and type and sorted, with
 * pull-to-refresh and load-more, and opens a store's detail screen on tap. Each spinner change,
 * refresh or load-more goes through sendLoadBusiness, which builds the query and calls
 * doLoadStores. The Volley reply reaches loadBusiness, which either replaces or extends the stores
 * field and its matching idsList. It then starts cashBackList, which asks a socket server for
 * per-store rates on a pool thread and posts the answer back as message 1 or 2. handleMessage
 * applies that answer to the adapter only while idsList still matches the shown stores.
 */
package com.misatro.mitun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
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
import com.misatro.mitun.view.XListView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreListActivity extends BaseActivity implements XListView.IXListViewListener{

	/**
	 * Set while a store request is in flight so overlapping triggers are ignored; loadBusiness and
	 * the no-network path clear it.
	 */
	private boolean rolling;
	/**
	 * Spinner indexes count position 0 as the "all" entry, so indexTown and indexType are one
	 * above the matching MainService list index; indexPage is the last page loaded.
	 */
	private int indexPage ,indexTown, indexSort, indexType;
	
	private Spinner twonSp, typeSp, sortSp;
	private XListView list;
	private StoreAdapter adapter;
	private ArrayList<Store> stores;
	private Handler handler;
	private LinearLayout location;
	private TextView location_msg;
	private ImageView location_refresh;
	private LinearLayout.LayoutParams linearParams;
	private Animation operatingAnim;
	/**
	 * Store ids (getMid) of the shown stores, in list order, kept the same length as stores so
	 * rate replies can be matched to them.
	 */
	private ArrayList<Integer> idsList = new ArrayList<Integer>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_storelist);
		setBarColor(getResources().getColor(R.color.orange));
		setBarTitle("商家");
		

		// setView must run first because init wires listeners on the spinners and list, and
		// setLocationView reads the location layout that setView finds.
		setView(); 
		init();
		
		// A missing "type" extra gives -1, which checkType treats as no preselected type.
		int id = getIntent().getIntExtra("type", -1);
		
		setLocationView();
		checkType(id);
	}
	
	private void setLocationView()
	{
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.refresh);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		
		location_msg = (TextView) findViewById(R.id.business_my_location);
		location_refresh = (ImageView) findViewById(R.id.business_refresh_img);
		
		location_refresh.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view) {
				if (operatingAnim != null) {
					location_refresh.startAnimation(operatingAnim);
				}
									
				Intent intent = new Intent("action_service_location");
				StoreListActivity.this.sendBroadcast(intent);
				
			}
		});
		// Keeps the layout params so sendLoadBusiness can collapse the location bar by setting its
		// height to 0.
		linearParams = (LinearLayout.LayoutParams) location.getLayoutParams();
		
	}

	private void setView()
	{
		twonSp = (Spinner) findViewById(R.id.businessArea_spinner);
		typeSp = (Spinner) findViewById(R.id.businessType_spinner);
		sortSp = (Spinner) findViewById(R.id.businessSearch_spinner);
		
		list = (XListView) findViewById(R.id.business_list);
		list.setPullLoadEnable(true);
		list.setAutoLoadEnable(true);
		
		location = (LinearLayout) findViewById(R.id.business_loaction);
	}
	
	@Override
	protected void handleMessage(Message msg)
	{
		// Replies from the pool thread can arrive after the activity starts finishing; those are
		// dropped.
		if (!isFinishing())
		{
			
			ArrayList<Double> maxCashBacks = null;
			ArrayList<Integer> freeList = null;
			
			switch (msg.what)
			{

			case 1:
				// A mismatch in size means the list changed since the rate query was sent, so a
				// stale reply is ignored.
				if(stores != null && idsList.size() == stores.size())
				{
					try{
						JSONObject obj = new JSONObject((String)msg.obj);
						maxCashBacks = MainService.GSON.fromJson(obj.getString("maxRate"), new TypeToken<ArrayList<Double>>(){}.getType());
						
						freeList = MainService.GSON.fromJson(obj.getString("free"), new TypeToken<ArrayList<Integer>>(){}.getType());
					}catch(Exception e)
					{
						e.printStackTrace();
					}
					
					if(maxCashBacks != null && freeList != null)
					{
						// The third argument is false for a fresh list (message 1) and true for
						// appended pages (message 2); the last is whether the sort spinner is at
						// position 2.
						adapter.upDateCashBack(maxCashBacks, freeList, false, indexSort == 2);
					}
					
				}			
				break;
				
			case 2:
				if(stores != null && idsList.size() == stores.size())
				{	
					
					try{
						JSONObject obj = new JSONObject((String)msg.obj);
						maxCashBacks = MainService.GSON.fromJson(obj.getString("maxRate"), new TypeToken<ArrayList<Double>>(){}.getType());
						
						freeList = MainService.GSON.fromJson(obj.getString("free"), new TypeToken<ArrayList<Integer>>(){}.getType());
					}catch(Exception e)
					{
						e.printStackTrace();
					}
					
					if(maxCashBacks != null && freeList != null)
					{
						adapter.upDateCashBack(maxCashBacks, freeList, true, indexSort == 2 ? true :false);
					}
				}
				break;
				
			}
		}
	}

	private void init()
	{
		handler = new IncomingHandler(this);
		
		twonSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				indexTown = position;
				sendLoadBusiness(false);
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		
		typeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				indexType = position;
				sendLoadBusiness(false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		sortSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				indexSort = position;
				sendLoadBusiness(false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		list.setXListViewListener(this);
		
		setSpinner();
		setList();
	}
	
	public void setList()
	{
		stores = new ArrayList<Store>();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
					
				
				// Taps can arrive after a failed load set stores to null or emptied it; with
				// nothing to open the tap is ignored.
				if(stores == null || stores.isEmpty())
					return;
				
				Intent intent = new Intent(StoreListActivity.this, StoreActivity.class);
				
				// position 0 is the list header
				intent.putExtra("distance", stores.get(position - 1).getDistance());
				intent.putExtra("id",stores.get(position - 1).getId());
				
				startActivity(intent);
			}
		});
	}
	
	public void setSpinner()
	{
		List<Twon> twons = MainService.TWONS;
		List<StoreType> storeTypes = MainService.STORE_TYPE;
		
		// Without both lookup lists the spinners get no adapters, so no selection callbacks start
		// a load.
		if(twons == null || storeTypes == null)
			return;
		
		// One extra slot holds the "all" label, e.g. three areas give four items with area 0 at
		// index 1.
		String[] twonItems = new String[twons.size() + 1];
		String[] typeItems = new String[storeTypes.size() + 1];	
				
		twonItems[0] = "全部商圈";
		typeItems[0] = "全部类型";
		
		for (int i = 0; i < twons.size(); i++)
		{
			twonItems[i + 1] = twons.get(i).getName();
		}
		
		for(int i = 0; i < storeTypes.size(); i ++)
		{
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
	
	public void checkType(int id)
	{
		// Matches the type id against the list and selects it one position up, e.g. a match at
		// index 0 selects spinner item 1.
		if(MainService.STORE_TYPE == null || id == -1)
			return;
		
		int size = MainService.STORE_TYPE.size();
		
		for(int i = 0; i < size; i ++)
		{
			if(id == MainService.STORE_TYPE.get(i).getId())
			{
				typeSp.setSelection(i + 1);
				indexType = i + 1;
				
				return;
			}
		}
	}
	
	public void loadBusiness(int page, int page_total, ArrayList<Store> stores)
	{
		stopPro();
		rolling = false;
		list.stopRefresh();
		list.stopLoadMore();

		// An empty or failed reply keeps any stores already shown and only clears the list,
		// disabling load-more, when nothing was shown.
		if(stores == null || stores.isEmpty())
		{
			if(this.stores == null || this.stores.isEmpty())
			{
				if (adapter == null)
				{
					adapter = new StoreAdapter(this, null);
					list.setAdapter(adapter);
					list.setDividerHeight(0);
				} else
					adapter.setStores(null);
				
				list.setPullLoadEnable(false);		
			}
			
			return;
		}
		
		list.setDividerHeight(1);
		
		list.setRefreshTime(MainService.LIST_TIME_FORMAT.format(System.currentTimeMillis()));

		// A page beyond the last one loaded is appended, e.g. page 2 after indexPage 1; anything
		// else, such as page 1 after a refresh, replaces the list and restarts idsList.
		if(page > indexPage && this.stores != null)
		{
			this.stores.addAll(stores);
			
			ArrayList<Integer> tempList = new ArrayList<Integer>();
			for(Store store : stores)
			{
				tempList.add(store.getMid());
				idsList.add(store.getMid());
			}
			// Only the new page's ids are sent, as a list string like "[12, 15]", and the reply is
			// flagged as an append.
			cashBackList(tempList.toString(), true);
		}else{
			
			this.stores = stores;
			idsList.clear();
			
			ArrayList<Integer> tempList = new ArrayList<Integer>();
			for(Store store : stores)
			{
				tempList.add(store.getMid());
				idsList.add(store.getMid());
			}
			cashBackList(tempList.toString(), false);
		}

		// Stored after the page was applied so the next load-more asks for indexPage + 1.
		indexPage = page;

		if (adapter == null)
		{
			adapter = new StoreAdapter(this, stores);		
			list.setAdapter(adapter);
		} else
			adapter.setStores(this.stores);
		
		// Reaching the last page, e.g. page 3 of page_total 3, disables load-more.
		if (page == page_total || stores.isEmpty())
			list.setPullLoadEnable(false);
		else
			list.setPullLoadEnable(true);
		
	}
	
	public void sendLoadBusiness(boolean isLoad)
	{
		// A second trigger while a request runs is dropped, not queued.
		if(rolling)
			return;
		
		if(MainService.STORE_TYPE == null)
			return;
		
		rolling = true;
		
		// Offline, the list is cleared and load-more disabled without sending a request, and
		// rolling is reset so a later refresh can retry.
		if(!NetworkUtil.CheckNet(this))
		{
			rolling = false;
			list.stopRefresh();
			list.stopLoadMore();
			list.setDividerHeight(0);
			
			stores = null;
			
			if (adapter == null)
			{
				adapter = new StoreAdapter(this, null);		
				list.setAdapter(adapter);
			}else{
				adapter.setStores(null);
			}
			
			list.setPullLoadEnable(false);
			return;
		}
		
		String msg = location_msg.getText().toString();
		// An empty location text hides the location bar and broadcasts a request for a new
		// location before the store query is sent.
		if("".equals(msg)) {
			linearParams.height = 0;
			location.setLayoutParams(linearParams);
			Intent intent = new Intent("action_service_location");
			StoreListActivity.this.sendBroadcast(intent);
		}
		int order , type, twon;
		order = type = twon = -1;
		
		// Spinner positions map back to ids one index lower, e.g. indexType 3 uses
		// STORE_TYPE.get(2); -1 means no filter.
		if(indexType >= 1)
			type = MainService.STORE_TYPE.get(indexType - 1).getId();
		
		if(indexTown >= 1)
			twon = MainService.TWONS.get(indexTown - 1).getId();
		
		if(indexSort != 0)
			order = indexSort;
		
		// A refresh or filter change always starts at page 1; only load-more asks for the next
		// page.
		int page = 1;
		
		if(isLoad)
			page = indexPage + 1;
		
		doLoadStores(order, type, twon, page);
		
	}	

	@Override
	public void onRefresh()
	{
		sendLoadBusiness(false);
	}

	@Override
	public void onLoadMore()
	{
		sendLoadBusiness(true);
	}
	
	public void doLoadStores(int order, int type, int twon, int page)
	{		
		// The progress shown here is hidden by loadBusiness on success, parse error and network
		// error alike.
		showPro(this, true);
		
		Map<String, String> parmaters = new HashMap<String, String>();
		
		if(MainService.INDEX_CITY != null)
			parmaters.put("city_id", "" + MainService.INDEX_CITY.getId());
		
		if(MainService.LOCATION != null)
		{
			// The stored location is passed through LocationUtil.bd_encrypt and the result is sent
			// as m_latitude and m_longitude.
			Point point = LocationUtil.bd_encrypt(MainService.LOCATION.getLatitude(), MainService.LOCATION.getLongitude());
			
			parmaters.put("m_latitude", "" + point.getLatitude());
			parmaters.put("m_longitude", "" + point.getLongitude());
		}
		
		if(type != -1)
			parmaters.put("cate_id", "" + type);
		
		if(twon != -1)
			parmaters.put("quan_id", "" + twon);
		
		if(page != -1)
			parmaters.put("page", "" + page);
		
		// Only sort value 1 adds an order parameter; other positions leave the server's default
		// order.
		switch(order)
		{
	        case 1:
                parmaters.put("order", "avg_point");
                break;				
		}
		
		JsonObjectRequest storesRequest = new JsonObjectRequest(Request.Method.GET,
				HttpConnUtil.getUrl("merchantlist",parmaters),null,
				new Response.Listener<JSONObject>()
				{

					@Override
					public void onResponse(JSONObject response)
					{
						try
						{						
							ArrayList<Store> stores = MainService.GSON.fromJson(response.getString("item"),
									new TypeToken<ArrayList<Store>>(){}.getType());
							
							JSONObject json = response.getJSONObject("page");
							
							// Gson reads the "item" array into stores, and the "page" object gives
							// the current and total page numbers.
							loadBusiness(json.getInt("page"), json.getInt("page_total"),stores);
						} catch (JSONException e)
						{
							// Page -1 with null stores takes loadBusiness's empty path, which
							// clears the progress and rolling flag.
							loadBusiness(-1,-1, null);						
							e.printStackTrace();
							showToast(StoreListActivity.this,
									getResources().getString(R.string.network_error_parse));
						}
					}
				},new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						loadBusiness(-1,-1, null);	
					}
				});
		
		MainService.REQUEST_QUEUE.add(storesRequest);

	}
	
	public void cashBackList(final String ids, final boolean isLoad)
	{	
		// After the pool is shut down no rate query is sent and the cash-back figures are left as
		// they are.
		if(MainService.mThreadPool.isShutdown())
			return;
		
		// The ids string is pasted in as a JSON array, e.g. "[12, 15]" gives "merchantId":[12,
		// 15].
		final String par = "{\"user_type\":\"queryUserRandomRateList\",\"merchantId\":" + ids + "}";
		
		// Queries the cash-back rates over a raw socket; the first store's id, padded to 16 digits, is the AES key
		MainService.mThreadPool.submit(new Runnable(){
			
			Socket socket = null;
			PrintWriter out = null;
			BufferedReader br = null;

			@Override
			public void run() {
				
				// Formats the id zero-padded to 16 digits, e.g. 42 gives "0000000000000042".
				String key = String.format("%016d", stores.get(0).getId());
				
				try{
					socket = new Socket(HttpConnUtil.SOCKET_HOST, 5566);
					out = new PrintWriter(new BufferedWriter(
							new OutputStreamWriter(socket.getOutputStream(), "utf-8")), true);

					
					br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					
					String data = AESUtil.encrypt(par, key);
					// The key goes out in clear ahead of the encrypted payload on one line, so the
					// server can read it before decrypting.
					out.println(key + data);
					
					String str ,rev = "";
					while((str = br.readLine()) != null) rev += str;
					
					data = AESUtil.decrypt(rev, key);
					
					JSONObject obj = new JSONObject(data);
			
					// Only a result of 1 is posted; any other result or exception leaves the
					// adapter unchanged.
					if(1 == obj.getInt("result"))
					{
						Message msg = Message.obtain();
						if(isLoad)
							msg.what = 2;
						else 
							msg.what = 1;
						
						msg.obj = obj.toString();
						handler.sendMessage(msg);
					}

				}catch(Exception e)
				{
					e.printStackTrace();
				}finally{
					// Each close has its own try so a failure on one still lets the others close.
					if(out != null)
					try{
						out.close();
					}catch(Exception e)
					{
						e.printStackTrace();
					}
					
					if(br != null)
						try{
							br.close();
						}catch(Exception e)
						{
							e.printStackTrace();
						}
					if(socket != null)
						try
						{
							socket.close();
						} catch (Exception e)
						{
							e.printStackTrace();
						}
				}
			}	
		});
	}

}
