/*
 * Drives two paged, pull-to-refresh share lists in one layout: a nearby feed filtered by the
 * current city (type 1) and the user's own topics (type 2), of which changeSay shows one at a
 * time. A pull-to-refresh or XListView callback goes through sendLoadShare or sendLoadShares,
 * which checks the network and the rolling flag, then doNearByShare or doMyFind sends a Volley GET
 * whose response is handed to loadNearByShare or loadNearByShares. Those methods merge or replace
 * the page data, update the adapter and end the refresh and load-more animations. The type field
 * decides which list receives the shared onRefresh and onLoadMore callbacks, and each successful
 * response resets it to the list that response belongs to.
 */
package com.misatro.mitun.fragment;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.reflect.TypeToken;
import com.misatro.mitun.R;
import com.misatro.mitun.adapter.NearByShareAdapter;
import com.misatro.mitun.entity.NearByShare;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.HttpConnUtil;
import com.misatro.mitun.util.LocalDisplay;
import com.misatro.mitun.util.NetworkUtil;
import com.misatro.mitun.view.XListView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both XListViews register this fragment as their listener, so onRefresh and onLoadMore must route
 * by type rather than by which list fired.
 */
public class SayFragment extends Fragment implements XListView.IXListViewListener {
	private XListView list;
	private XListView my_say_list;
	private NearByShareAdapter adapter_say;
	private List<NearByShare> nearShares_say;
	private PtrClassicFrameLayout mPtrFrameLayout;
	private PtrClassicFrameLayout mPtrFrameLayoutMy;
	/**
	 * Last page merged into the nearby list; it starts at 0 and load-more asks for indexPage + 1.
	 */
	private int indexPage;
	private int indexPage_say = 1;
	/**
	 * Each flag is set when a request starts and cleared by the matching load method, so a second
	 * pull or scroll while a request is pending does nothing.
	 */
	private boolean rolling;
	private boolean rolling_say;

	private NearByShareAdapter adapter;
	private List<NearByShare> nearShares;
	/**
	 * 1 means the nearby list is active and 2 means the own-topic list; other values make
	 * onRefresh and onLoadMore do nothing.
	 */
	private int type = 1;

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_make_money, container, false);

		list = (XListView) contentView.findViewById(R.id.make_money_list);
		my_say_list = (XListView) contentView.findViewById(R.id.my_say_list);

		my_say_list.setXListViewListener(this);
		my_say_list.setPullLoadEnable(true);
		my_say_list.setAutoLoadEnable(true);

		list.setXListViewListener(this);
		list.setPullLoadEnable(true);
		list.setAutoLoadEnable(true);

		mPtrFrameLayout = (PtrClassicFrameLayout) contentView.findViewById(R.id.load_more_list_view_ptr_frame);
		// A pull is accepted only when the list is scrolled to its top, and every refresh reloads
		// from page 1.
		mPtrFrameLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, list, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				sendLoadShare(false);
			}
		});
		// Pinning keeps the list still while the header slides down over it.
		mPtrFrameLayout.setPinContent(true);

		mPtrFrameLayoutMy = (PtrClassicFrameLayout) contentView.findViewById(R.id.load_more_list_view_ptr_frame_my);
		mPtrFrameLayoutMy.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, my_say_list, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				sendLoadShares(false);
			}
		});
		mPtrFrameLayoutMy.setPinContent(true);

		// header
		final MaterialHeader header = new MaterialHeader(getActivity());
		// Both headers share one colour array; -1 and -2 are MATCH_PARENT width and WRAP_CONTENT
		// height.
		int[] colors = getResources().getIntArray(R.array.google_colors);
		header.setColorSchemeColors(colors);
		header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
		header.setPadding(0, LocalDisplay.dp2px(15), 0, LocalDisplay.dp2px(10));
		header.setPtrFrameLayout(mPtrFrameLayout);

		// header
		final MaterialHeader headerMy = new MaterialHeader(getActivity());
		headerMy.setColorSchemeColors(colors);
		headerMy.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
		headerMy.setPadding(0, LocalDisplay.dp2px(15), 0, LocalDisplay.dp2px(10));
		headerMy.setPtrFrameLayout(mPtrFrameLayoutMy);

		mPtrFrameLayout.setHeaderView(header);
		mPtrFrameLayout.addPtrUIHandler(header);

		mPtrFrameLayoutMy.setHeaderView(headerMy);
		mPtrFrameLayoutMy.addPtrUIHandler(headerMy);

		init();

		return contentView;
	}

	/**
	 * Credentials come from the MainService.USER object, and the page is sent only when a user
	 * exists. The "item" array is parsed by Gson, and the "page" object supplies the page number
	 * and total. A Volley error or JSON failure calls loadNearByShares with a null list, which
	 * empties the list and turns load-more off.
	 */
	public void doMyFind(final int page) {
		Map<String, String> parmaters = new HashMap<String, String>();
		if (MainService.USER != null) {
			parmaters.put("email", MainService.USER.getUser_email());
			parmaters.put("pwd", MainService.USER.getUser_pwd());
			parmaters.put("page", page + "");
		}
		JsonObjectRequest nearByShareRequest = new JsonObjectRequest(Request.Method.GET,
				HttpConnUtil.getUrl("mytopic", parmaters), null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response == null) {
								showToast(getActivity(), "网络异常");
							} else {
								List<NearByShare> nearShare = MainService.GSON.fromJson(response.getString("item"),
										new TypeToken<List<NearByShare>>() {
										}.getType());
								JSONObject json = response.getJSONObject("page");
								// Switching type before loading sends later pull and scroll
								// callbacks to the own-topic list.
								setType(2);
								loadNearByShares(json.getInt("page"), json.getInt("page_total"), nearShare);
							}
						} catch (JSONException e) {
							loadNearByShares(-1, -1, null);
							e.printStackTrace();
							showToast(getActivity(), getResources().getString(R.string.network_error_parse));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadNearByShares(-1, -1, null);
					}
				});
		MainService.REQUEST_QUEUE.add(nearByShareRequest);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// A null frame means onCreateView has not run yet. Only the active list auto-refreshes,
		// and only when it has no data. The 100 ms delay lets the layout settle before autoRefresh
		// starts onRefreshBegin.
		if (isVisibleToUser && mPtrFrameLayout != null) {
			if (type == 1) {
				if (nearShares == null || nearShares.isEmpty())
					mPtrFrameLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							mPtrFrameLayout.autoRefresh(false);
						}
					}, 100);
			} else if (type == 2) {
				if (nearShares_say == null || nearShares_say.isEmpty())
					mPtrFrameLayoutMy.postDelayed(new Runnable() {
						@Override
						public void run() {
							mPtrFrameLayoutMy.autoRefresh(false);
						}
					}, 100);
			}
		}
	}

	private void init() {
		nearShares = new ArrayList<NearByShare>();
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				return false;
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (nearShares != null && nearShares.isEmpty()) {
				}
			}
		});
	}

	/**
	 * true shows the nearby list. false shows the own-topic list and schedules a refresh when it
	 * has no data yet, so its first page loads the first time it is opened.
	 */
	public void changeSay(boolean isFind) {
		if (isFind) {
			list.setVisibility(View.VISIBLE);
			mPtrFrameLayout.setVisibility(View.VISIBLE);
			my_say_list.setVisibility(View.GONE);
			mPtrFrameLayoutMy.setVisibility(View.GONE);
			type = 1;
		} else {
			if (nearShares_say == null || nearShares_say.isEmpty()) {
				mPtrFrameLayoutMy.postDelayed(new Runnable() {
					@Override
					public void run() {
						mPtrFrameLayoutMy.autoRefresh(false);
					}
				}, 100);
			}
			list.setVisibility(View.GONE);
			mPtrFrameLayout.setVisibility(View.GONE);
			my_say_list.setVisibility(View.VISIBLE);
			mPtrFrameLayoutMy.setVisibility(View.VISIBLE);
			type = 2;
		}
	}

	public void stop() {
		rolling = false;
		mPtrFrameLayout.refreshComplete();
		list.stopLoadMore();
	}

	/**
	 * A page number above the last one appends to the current list; any other number replaces it.
	 * For example, with indexPage_say 1, page 2 appends and sets indexPage_say to 2, while a later
	 * refresh returning page 1 replaces the list.
	 */
	public void loadNearByShares(int page, int page_total, List<NearByShare> nearShares) {
		rolling_say = false;
		mPtrFrameLayoutMy.refreshComplete();
		my_say_list.stopLoadMore();

		if (nearShares != null && !nearShares.isEmpty()) {

			if (page > indexPage_say && nearShares_say != null) {
				nearShares_say.addAll(nearShares);
			} else {
				nearShares_say = nearShares;
			}

			indexPage_say = page;
			if (adapter_say == null) {
				adapter_say = new NearByShareAdapter(getActivity(), nearShares, 2);
				my_say_list.setAdapter(adapter_say);
			} else
				adapter_say.setNearByShare(nearShares_say);

			// With page 3 of page_total 3, load-more is hidden; with page 2 of 3, it stays on.
			if (page == page_total || nearShares.isEmpty()) {
				my_say_list.setPullLoadEnable(false); // 设置不显示加载更多
			} else {
				my_say_list.setPullLoadEnable(true); // 设置显示加载更多
			}
		} else {
			// A null or empty result, including the -1 error call, blanks the adapter and stops
			// further paging.
			if (adapter_say == null) {
				adapter_say = new NearByShareAdapter(getActivity(), null, 2);
				my_say_list.setAdapter(adapter_say);
			} else
				adapter_say.setNearByShare(null);
			my_say_list.setPullLoadEnable(false);
		}
	}

	/**
	 * isLoad true asks for the page after indexPage_say, for example page 2 after page 1, and
	 * false always asks for page 1.
	 */
	public void sendLoadShares(boolean isLoad) {
		if (!rolling_say) {
			rolling_say = true;
			if (!NetworkUtil.CheckNet(getActivity())) {
				// Offline, the flag and animations are reset at once because no response will
				// arrive to reset them, and the own-topic data is dropped.
				rolling_say = false;
				mPtrFrameLayoutMy.refreshComplete();
				my_say_list.stopLoadMore();
				nearShares_say = null;
				if (adapter_say == null) {
					adapter_say = new NearByShareAdapter(getActivity(), null, 2);
					my_say_list.setAdapter(adapter_say);
				} else
					adapter_say.setNearByShare(null);
				my_say_list.setPullLoadEnable(false);
			} else if (isLoad) {
				doMyFind(indexPage_say + 1);
			} else {
				doMyFind(1);
			}
		}
	}

	/**
	 * Same merge, adapter and paging rules as loadNearByShares, applied to the nearby list,
	 * indexPage and rolling.
	 */
	public void loadNearByShare(int page, int page_total, List<NearByShare> nearShares) {
		rolling = false;
		mPtrFrameLayout.refreshComplete();
		list.stopLoadMore();
		if (nearShares != null && !nearShares.isEmpty()) {
			if (page > indexPage && this.nearShares != null) {
				this.nearShares.addAll(nearShares);
			} else {
				this.nearShares = nearShares;
			}
			indexPage = page;
			if (adapter == null) {
				adapter = new NearByShareAdapter(getActivity(), nearShares, 1);
				list.setAdapter(adapter);
			} else {
				adapter.setNearByShare(this.nearShares);
			}
			if (page == page_total || nearShares.isEmpty()) {
				list.setPullLoadEnable(false); // 设置不显示加载更多
			} else {
				list.setPullLoadEnable(true);
			}
		} else {
			if (adapter == null) {
				adapter = new NearByShareAdapter(getActivity(), null, 1);
				list.setAdapter(adapter);
			} else {
				adapter.setNearByShare(null);
			}

			list.setPullLoadEnable(false);
		}
	}

	/**
	 * Like sendLoadShares, but it uses the nearby list's state and requests through doNearByShare.
	 */
	public void sendLoadShare(boolean isLoad) {
		if (!rolling) {
			rolling = true;
			if (!NetworkUtil.CheckNet(getActivity())) {
				rolling = false;
				mPtrFrameLayout.refreshComplete();
				list.stopLoadMore();
				nearShares = null;
				if (adapter == null) {
					adapter = new NearByShareAdapter(getActivity(), null, 1);
					list.setAdapter(adapter);
				} else {
					adapter.setNearByShare(null);
				}

				list.setPullLoadEnable(false);
			} else if (isLoad) {
				doNearByShare(indexPage + 1);
			} else {
				doNearByShare(1);
			}
		}
	}

	/**
	 * Adds the current city's id when one is set. Credentials are read from the stored
	 * USER_SETTING "account" and "pwd" values when a user exists. A page of -1 leaves the page
	 * parameter out.
	 */
	public void doNearByShare(final int page) {
		Map<String, String> parmaters = new HashMap<String, String>();

		if (MainService.INDEX_CITY != null) {
			parmaters.put("city_id", MainService.INDEX_CITY.getId() + "");
		}

		if (MainService.USER != null) {
			String name = MainService.USER_SETTING.getString("account", "");
			String pwd = MainService.USER_SETTING.getString("pwd", "");
			parmaters.put("email", name);
			parmaters.put("pwd", pwd);
		}

		if (page != -1) {
			parmaters.put("page", page + "");
		}
		JsonObjectRequest nearByShareRequest = new JsonObjectRequest(Request.Method.GET,
				HttpConnUtil.getUrl("nearbysharelist", parmaters), null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response == null) {
								showToast(getActivity(), "网络异常");
							} else {
								List<NearByShare> nearShare = MainService.GSON.fromJson(response.getString("item"),
										new TypeToken<List<NearByShare>>() {
										}.getType());
								JSONObject json = response.getJSONObject("page");
								loadNearByShare(json.getInt("page"), json.getInt("page_total"), nearShare);
								// The type is set after loading here, so loadNearByShare runs
								// while the previous type is still in effect.
								setType(1);
							}
						} catch (JSONException e) {
							loadNearByShare(-1, -1, null);
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadNearByShare(-1, -1, null);
					}
				});
		MainService.REQUEST_QUEUE.add(nearByShareRequest);
	}

	@Override
	public void onRefresh() {
		if (type == 1)
			sendLoadShare(false);
		else if (type == 2)
			sendLoadShares(false);
	}

	@Override
	public void onLoadMore() {
		if (type == 1)
			sendLoadShare(true);
		else if (type == 2)
			sendLoadShares(true);
	}

	/**
	 * Skipped when the fragment is detached (null activity) or the activity is finishing, since a
	 * response can arrive after either.
	 */
	public void showToast(Activity context, String msg) {
		if (context != null) {
			if (!context.isFinishing()) {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Root and scrollToView are re-checked on every layout pass. More than 100 px hidden below the
	 * visible frame is taken as the soft keyboard being shown.
	 */
	private void controlKeyboardLayout(final View root, final View scrollToView) {
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Rect rect = new Rect();
				// 获取root在窗体的可视区域
				root.getWindowVisibleDisplayFrame(rect);
				// 获取root在窗体的不可视区域高度(被其他View遮挡的区域高度)
				int rootInvisibleHeight = root.getRootView().getHeight() - rect.bottom;
				// 若不可视区域高度大于100，则键盘显示
				if (rootInvisibleHeight > 100) {
					int[] location = new int[2];
					// 获取scrollToView在窗体的坐标
					scrollToView.getLocationInWindow(location);
					// 计算root滚动高度，使scrollToView在可见区域的底部
					int srollHeight = (location[1] + scrollToView.getHeight()) - rect.bottom;
					root.scrollTo(0, srollHeight);
				} else {
					// 键盘隐藏
					root.scrollTo(0, 0);
				}
			}
		});
	}
}
