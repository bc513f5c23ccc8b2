/*
 * Shows a paged, pull-to-refresh list of stores fetched from the "merchantlist" endpoint, with a
 * grid of category buttons as a list header. A pull, a first visit with no data, or a load-more
 * scroll calls sendLoadBusiness, then doLoadStores, and the Volley reply is passed to
 * loadBusiness. loadBusiness either replaces or appends to stores, records each store's mid in
 * idsList and sends those mids to the host through onFragmentUpdate.cashBackList; the host later
 * answers through setBackCash, which pushes cash-back rates into the adapter. setOnFragmentUpdate
 * must be called before any load or scroll, because onFragmentUpdate is used without a null check.
 */
package com.misatro.mitun.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.reflect.TypeToken;
import com.misatro.mitun.R;
import com.misatro.mitun.activity.MainActivity;
import com.misatro.mitun.activity.StoreActivity;
import com.misatro.mitun.activity.StoreListActivity;
import com.misatro.mitun.adapter.StoreAdapter;
import com.misatro.mitun.entity.Point;
import com.misatro.mitun.entity.Store;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.HttpConnUtil;
import com.misatro.mitun.util.LocalDisplay;
import com.misatro.mitun.util.LocationUtil;
import com.misatro.mitun.util.NetworkUtil;
import com.misatro.mitun.view.XListView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveMoneyFragment extends Fragment implements XListView.IXListViewListener, View.OnClickListener {
	private XListView list; //列表
	private PtrClassicFrameLayout mPtrFrameLayout;
	/**
	 * Set true by sendLoadBusiness and cleared by stop, loadBusiness and the no-network branch;
	 * while it is true, further refresh and load-more requests are dropped.
	 */
	private boolean rolling; //列表是否在刷新
	/**
	 * Page number of the last successful load; a reply with a higher page is appended, and
	 * load-more requests indexPage + 1.
	 */
	private int indexPage = 1; //列表当前页数
	/**
	 * Updated only during a finger drag once the first visible row is past 15, so the scroll
	 * direction is measured between drag events.
	 */
	private int lastVisibleItemPosition;//标记上次滑动位置
	private boolean scrollFlag = false;// 标记是否滑动
	private GradientDrawable item_Bg = null;	//item field
	private ArrayList<Store> stores;  //商家列表
    /**
     * Mids of the stores in stores, in the same order; setBackCash compares its size with stores
     * to accept a rates reply only for the current list.
     */
    private ArrayList<Integer> idsList =  new ArrayList<>();
	private StoreAdapter adapter; //配置器
	private MainActivity.OnFragmentUpdate onFragmentUpdate; //与主类交互接口
	private Drawable mdrawable;
	private Drawable mdrawables;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_save_money, container, false);
		RelativeLayout include=(RelativeLayout) view.findViewById(R.id.include_action);
		include.setVisibility(View.GONE);
		mdrawable = getActivity().getResources().getDrawable(R.drawable.selete_yellow);
		mdrawables=getActivity().getResources().getDrawable(R.drawable.selete_gary);
		// Bounds are set to each drawable's minimum size, since a Drawable whose bounds were never
		// set draws at zero size.
		mdrawable.setBounds(0, 0, mdrawable.getMinimumWidth(), mdrawable.getMinimumHeight());
		mdrawables.setBounds(0, 0, mdrawables.getMinimumWidth(),  mdrawables.getMinimumHeight());
		list = (XListView) view.findViewById(R.id.business_list);
        list.setEmptyView(view.findViewById(R.id.xlist_no_item));
		mPtrFrameLayout = (PtrClassicFrameLayout) view.findViewById(R.id.load_more_list_view_ptr_frame);
		mPtrFrameLayout.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// A pull always reloads from page 1 (isLoad false).
				sendLoadBusiness(false);
			}
			@Override
			public boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header) {
				// A pull may start only when the list itself can't scroll further up.
				return  PtrDefaultHandler.checkContentCanBePulledDown(frame, list, header);
			}
		});
		final MaterialHeader header = new MaterialHeader(getActivity());
		int[] colors = getResources().getIntArray(R.array.google_colors);
		header.setColorSchemeColors(colors);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
		header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
		header.setPadding(0, LocalDisplay.dp2px(15), 0, LocalDisplay.dp2px(10));
		header.setPtrFrameLayout(mPtrFrameLayout);
		mPtrFrameLayout.setHeaderView(header);
		// Registered as a UI handler so the header animates with the pull progress.
		mPtrFrameLayout.addPtrUIHandler(header);
		// The list stays in place while the header is pulled down.
		mPtrFrameLayout.setPinContent(true);
		//初始化listview
		list.setXListViewListener(this);
		// Load-more arrives through onLoadMore, which requests the next page.
		list.setAutoLoadEnable(true);
		list.setPullLoadEnable(true);
		item_Bg = new GradientDrawable();
		item_Bg.setColor(Color.parseColor("#FFFFFF"));
		item_Bg.setStroke(1, Color.parseColor("#E6E6E6"));
		// Adds the category header row; the item click listener in setList skips 2 leading
		// positions before the first store.
		createHeadView();
		setSpinner();
		setList();
		return view;
	}


	/**
	 * 设置返现倍率
	 * @param objStr  包装数据的Json 串
	 * @param isLoad
	 */
	public void setBackCash(String objStr,boolean isLoad) {
		// Rates are applied only when the mid count matches the store count; for example, after
		// pages 1 and 2 of 20 stores each, both sizes are 40.
		if(idsList.size()==stores.size()){ //判断上传商家列表和返回的列表是否一致
			ArrayList<Double> maxCashBacks = null;
			ArrayList<Integer> freeList=null;
			try {
				JSONObject obj = new JSONObject(objStr);
				// "maxRate" is parsed as a list of doubles and "free" as a list of integers; if
				// either read fails, that list stays null and the update is skipped.
				maxCashBacks = MainService.GSON.fromJson(obj.getString("maxRate"), new TypeToken<ArrayList<Double>>() {}.getType());
				freeList = MainService.GSON.fromJson(obj.getString("free"), new TypeToken<ArrayList<Integer>>() {}.getType());
			}catch (Exception e){e.printStackTrace();}
			if(maxCashBacks!=null && freeList!=null) {
				// isLoad is passed through so the adapter knows whether the rates belong to an
				// appended page.
				adapter.upDateCashBack(maxCashBacks, freeList, isLoad,false);
			}
		}
	}

	// 创建头部试图
	private void createHeadView() {
		// Inflated against the list without attaching it, so the root gets list layout params;
		// they are replaced explicitly below.
		View view = getActivity().getLayoutInflater().inflate(R.layout.store_head_view, list, false);
		Button storeFood=(Button) view.findViewById(R.id.fragment_store_food);
		Button storeK=(Button) view.findViewById(R.id.fragment_store_k);
		Button storeService=(Button) view.findViewById(R.id.fragment_store_service);
		Button storeShop=(Button) view.findViewById(R.id.fragment_store_shopping);
		Button storeMarry=(Button) view.findViewById(R.id.fragment_store_marry);
		Button storeTea=(Button) view.findViewById(R.id.fragment_store_tea);
        Button storeHotel=(Button) view.findViewById(R.id.fragment_store_hotel);
        Button sotreBuid=(Button) view.findViewById(R.id.fragment_store_buiding);
		// Each category button opens StoreListActivity in browse mode (isSearch false) with its
		// own fixed type value.
		storeFood.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(SaveMoneyFragment.this.getActivity(),StoreListActivity.class);
				intent.putExtra("isSearch",false);
				intent.putExtra("type",8);
				startActivity(intent);
			}
		});
		storeK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(SaveMoneyFragment.this.getActivity(),StoreListActivity.class);
				intent.putExtra("isSearch",false);
				intent.putExtra("type",9);
				startActivity(intent);
			}
		});
		storeService.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(SaveMoneyFragment.this.getActivity(),StoreListActivity.class);
				intent.putExtra("isSearch",false);
				intent.putExtra("type",10);
				startActivity(intent);
			}
		});
		storeShop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(SaveMoneyFragment.this.getActivity(),StoreListActivity.class);
				intent.putExtra("isSearch",false);
				intent.putExtra("type",12);
				startActivity(intent);
			}
		});
		storeMarry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(SaveMoneyFragment.this.getActivity(),StoreListActivity.class);
				intent.putExtra("isSearch",false);
				intent.putExtra("type",15);
				startActivity(intent);
			}
		});
		storeTea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(SaveMoneyFragment.this.getActivity(),StoreListActivity.class);
				intent.putExtra("isSearch",false);
				intent.putExtra("type",19);
				startActivity(intent);
			}
		});
        storeHotel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(SaveMoneyFragment.this.getActivity(),StoreListActivity.class);
                intent.putExtra("isSearch",false);
                intent.putExtra("type",11);
                startActivity(intent);
            }
        });
        sotreBuid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(SaveMoneyFragment.this.getActivity(),StoreListActivity.class);
                intent.putExtra("isSearch",false);
                intent.putExtra("type",22);
                startActivity(intent);
            }
        });
		// Full width, with the height wrapping the button grid.
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(layoutParams);
		list.addHeaderView(view);
	}



	public void setOnFragmentUpdate(MainActivity.OnFragmentUpdate onFragmentUpdate) {
		this.onFragmentUpdate = onFragmentUpdate;
	}

	// 返回列表第一项
	public void moveToFrist(int postion) {
		// The position counts header rows, so 0 is the top of the category header.
		list.setSelection(postion);
	}

	// 当该fragment为前台界面时执行
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// mPtrFrameLayout is null until onCreateView has run, and this hint can arrive earlier.
		if (isVisibleToUser && mPtrFrameLayout != null) {
            // Auto-refresh only when nothing is loaded, so a list that is already loaded is kept
            // when the tab is shown again.
            if(stores==null || stores.isEmpty()){
                mPtrFrameLayout.postDelayed(new Runnable() {
                    public void run() {
                        // autoRefresh fires onRefreshBegin, which loads page 1.
                        mPtrFrameLayout.autoRefresh(false);
                    }
                }, 100);
            }
        }
    }

	private ArrayList<String> sortItems;

	public void setList() {
		// Starts with an empty list; sendLoadBusiness may later set it to null when offline.
		stores = new ArrayList<Store>();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// List positions are offset by 2; for example, position 2 maps to stores[0].
				// Clicks on header rows or past the last store are ignored.
				if (stores != null && position >= 2 && position - 2 < stores.size()) {
					Intent intent = new Intent(getActivity(), StoreActivity.class);
					intent.putExtra("id", stores.get(position-2).getId());
					intent.putExtra("mid", stores.get(position-2).getMid());
					intent.putExtra("distance", stores.get(position-2).getDistance());
					getActivity().startActivity(intent);
				}
			}
		});
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// True only while the finger drags; a fling or idle state stops the direction
				// messages below.
				scrollFlag = (scrollState == SCROLL_STATE_TOUCH_SCROLL);
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				Log.d("dc","firstVisibleItem："+firstVisibleItem+":visibleItemCount:"+visibleItemCount+":totalItemCount:"+totalItemCount);
				// Within the first 16 rows the host always gets -201. Further down, moving from
				// row 20 to 23 sends -201, and moving from 23 to 20 sends 201; the last position
				// is then updated.
				if(firstVisibleItem>15){
					if(scrollFlag){
						if(firstVisibleItem > lastVisibleItemPosition){
							Log.d("dc","上滑");
							onFragmentUpdate.handlerMessage(-201);
						}
						if(firstVisibleItem < lastVisibleItemPosition){
							Log.d("dc","下滑");
							onFragmentUpdate.handlerMessage(201);
						}
						if(firstVisibleItem == lastVisibleItemPosition){
							// Returning here leaves lastVisibleItemPosition unchanged when the row
							// has not moved.
							return;
						}
						lastVisibleItemPosition = firstVisibleItem;
					}
				}else{
					onFragmentUpdate.handlerMessage(-201);
				}
			}
		});


	}

	// toast通知
	public void showToast(Activity context, String msg) {
		// Toasts come from asynchronous network replies, by which time the activity may be gone or
		// finishing.
		if (context == null || context.isFinishing()) {
			return;
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}





	//设置区
	public void setSpinner() {
		// Returns early until MainService has both TWONS and STORE_TYPE.
		if (MainService.TWONS == null || MainService.STORE_TYPE == null) {
			return;
		}
		sortItems = new ArrayList<String>();
		sortItems.add("最高评分");
		sortItems.add("最高返现");
		// If the fragment has no activity at this point, the whole process is terminated.
		if (getActivity() == null) {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
    }

	// 返回界面
	public void stop() {
		// Ends a load that never reached the network: it notifies the host, clears rolling and
		// closes both the refresh and load-more indicators.
		onFragmentUpdate.handlerMessage(-1);
		rolling = false;
		mPtrFrameLayout.refreshComplete();
		list.stopLoadMore();
	}

	//加载商家
	public void loadBusiness(int page, int page_total,ArrayList<Store> stores) {
		// Every reply, including failures passed as (-1, -1, null), first clears rolling and both
		// indicators.
		onFragmentUpdate.handlerMessage(-1);
		rolling = false;
		mPtrFrameLayout.refreshComplete();
		list.stopLoadMore();
		if (stores != null && !stores.isEmpty()) {
			list.setDividerHeight(1);
			// With indexPage 1, a page 2 reply is appended; a page 1 reply from a pull replaces
			// the list. The this.stores null check sends an offline-cleared list to the replace
			// branch.
			if (page > indexPage && this.stores != null) { //追加下一页
				this.stores.addAll(stores);
				ArrayList<Integer> tempList=new ArrayList<Integer>();
				for (Store store : stores) {
					tempList.add(store.getMid());
					idsList.add(store.getMid());
               }
				// The mids go to the host as a list string such as "[3, 7]", with true meaning the
				// rates are for an appended page.
				this.onFragmentUpdate.cashBackList(tempList.toString(),true);
			} else {
				this.stores = stores;
				idsList.clear();
                ArrayList<Integer> tempList=new ArrayList<Integer>();
				for (Store store : stores) {
                    tempList.add(store.getMid());
                    idsList.add(store.getMid());
				}
				// false tells the host that these rates replace the earlier ones.
				this.onFragmentUpdate.cashBackList(tempList.toString(),false);

			}
			// Only a non-empty reply moves indexPage.
			indexPage = page;
			if (adapter == null) {
				adapter = new StoreAdapter(getActivity(), stores);
				list.setAdapter(adapter);
			} else {
				adapter.setStores(this.stores);
			}
			// Load-more stays enabled while pages remain; page 3 of 3 turns it off.
			if (page != page_total && !stores.isEmpty()) {
				list.setPullLoadEnable(true);
			} else {
				list.setPullLoadEnable(false);
			}
		} else if (this.stores == null || this.stores.isEmpty()) { // 没有数据，空数据显示
			list.setDividerHeight(0);
			if (adapter == null) {
				adapter = new StoreAdapter(getActivity(), null);
				list.setAdapter(adapter);
			} else {
				adapter.setStores(null);
			}
			list.setPullLoadEnable(false);
		}
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		sendLoadBusiness(true);

	}

	//  提交商家
	public void sendLoadBusiness(boolean isLoad) {
		// This guard drops overlapping calls, such as a pull arriving during a load-more.
		if (rolling) {
			return;
		}
		rolling = true;
		if (MainService.STORE_TYPE == null ) {
			// stop is needed here because rolling was already set to true above.
			stop();
			return;
		}
        // Offline: the list is emptied and stores becomes null, so the next successful reply takes
        // the replace branch.
        if (!NetworkUtil.CheckNet(getActivity())) {  //网络不通
				rolling = false;
				mPtrFrameLayout.refreshComplete();
				list.stopLoadMore();
				list.setDividerHeight(0);
				stores = null;
				if (adapter == null) {
					adapter = new StoreAdapter(getActivity(), null);
					list.setAdapter(adapter);
				} else {
					adapter.setStores(null);
				}
				list.setPullLoadEnable(false);
				}else{
			// A refresh asks for page 1; a load-more asks for the page after indexPage.
			int page = 1;
			if (isLoad) {
				page = indexPage + 1;
			}
			// The -1 values leave out the order, category and area parameters.
			doLoadStores(-1, -1, -1, page);
		}
	}

	@Override
	public void onClick(View view) {
	}

	// 商家加载 order 1 好评 2 返现 twon 区域 type 分类
	public void doLoadStores(int order, int type,int twon, int page) {
		// Any argument equal to -1 leaves its parameter out of the query.
		Map<String, String> parmaters = new HashMap<String, String>();
				if (MainService.INDEX_CITY != null) {
					parmaters.put("city_id", MainService.INDEX_CITY.getId() + "");
				}
				if (MainService.LOCATION != null) {
					// The device location is passed through LocationUtil.bd_encrypt, and the
					// resulting point's coordinates are sent.
					Point point = LocationUtil.bd_encrypt(MainService.LOCATION.getLatitude(),MainService.LOCATION.getLongitude());
					parmaters.put("m_latitude", point.getLatitude() + "");
					parmaters.put("m_longitude", point.getLongitude() + "");
				}
				if (type != -1) {
					parmaters.put("cate_id", type + "");
				}
				if (twon != -1) {
					parmaters.put("quan_id", twon + "");
				}
				if (page != -1) {
					parmaters.put("page", page + "");
				}
				// Order 1 sorts by "avg_point" and 2 by "good_discount"; any other value sends no
				// order parameter.
				switch (order) {
				case 1:
					parmaters.put("order", "avg_point");
					break;
				case 2:
					parmaters.put("order", "good_discount");
					break;
				default:
					break;
				}
				JsonObjectRequest storesRequest = new JsonObjectRequest(Request.Method.GET, HttpConnUtil.getUrl("merchantlist", parmaters), null,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								try {
									// Expects an "item" array of stores and a "page" object
									// holding "page" and "page_total".
									ArrayList<Store> stores = MainService.GSON.fromJson(response.getString("item"),new TypeToken<ArrayList<Store>>() {}.getType());
									JSONObject json = response.getJSONObject("page");
									loadBusiness(json.getInt("page"),json.getInt("page_total"), stores);
								} catch (JSONException e) {
									// A parse failure is reported as a failed load, which releases
									// rolling and the indicators before the toast is shown.
									loadBusiness(-1, -1, null);
									e.printStackTrace();
									showToast(getActivity(), getActivity().getResources().getString(R.string.network_error_parse));

								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// Network errors take the same failure path without a toast.
								loadBusiness(-1, -1, null);

							}
						});

				// Queued on the shared MainService queue; Volley delivers both listeners on the
				// main thread.
				MainService.REQUEST_QUEUE.add(storesRequest);


			}

}
