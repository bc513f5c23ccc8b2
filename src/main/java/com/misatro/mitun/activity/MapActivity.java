/*
 * Shows a map either around one store passed in the intent, with route search and navigation to
 * it, or of nearby stores when no store is passed. onCreate binds views and init prepares the map,
 * route search and navigation listener. In nearby mode, initNearBy builds the category table,
 * doLoadStores fetches stores over HTTP, and updateStores draws them as markers. Route searches
 * run asynchronously through RouteSearch and return to the on*RouteSearched callbacks, which clear
 * the map and draw one overlay. Shared state includes routeType, the store, markStores keyed by
 * store name, and MainService.LOCATION, which both route search and store loading read.
 */
package com.misatro.mitun.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.overlay.BusRouteOverlay;
import com.amap.api.maps2d.overlay.DrivingRouteOverlay;
import com.amap.api.maps2d.overlay.WalkRouteOverlay;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.misatro.mitun.R;
import com.misatro.mitun.entity.Point;
import com.misatro.mitun.entity.Store;
import com.misatro.mitun.entity.StoreType;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.CheckTextUtil;
import com.misatro.mitun.util.HttpConnUtil;
import com.misatro.mitun.util.LocationUtil;
import com.misatro.mitun.view.CircularImage;

import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @功能描述</br> 本Activity完成功能包括：</br> 1、在地图中显示当前定位的位置；</br> 2、发起算路，并显示算路结果；</br>
 */
public class MapActivity extends BaseActivity implements LocationSource,
        AMapLocationListener, RouteSearch.OnRouteSearchListener, AMap.OnMarkerClickListener,
        AMap.OnMapLoadedListener, AMap.OnMapClickListener, AMapNaviListener {
    // 地图AMap
    private MapView mapView;
    /**
     * Obtained from mapView only once, in init; every marker, overlay and camera call goes through
     * it.
     */
    private AMap aMap;
    /**
     * Driving, transit and walking choice. Its check listener sets routeType and searches again
     * when a store is shown; initNearBy hides it in nearby mode.
     */
    private RadioGroup mRadioGroup;
    private RadioButton drivingBtn, transitBtn, walkBtn;
    /**
     * In store mode navi_btn starts navigation; in nearby mode initNearBy turns it into a refresh
     * button that reloads stores.
     */
    private ImageView return_cost, back, navi_btn;
    private TextView title, comment_count, match, distance, discount, red_packet;
    private CircularImage pic;
    /**
     * Five star views; showStoreLayout fills the first ones according to the whole-number part of
     * the rating.
     */
    private ImageView[] stars;
    /**
     * Shown only while the built-in navigation calculates a driving route; the navigation route
     * callbacks dismiss it.
     */
    private ProgressDialog mRouteCalculatorProgressDialog;
    /**
     * 刷新按钮旋转动画
     */
    private Animation operatingAnim;
    /**
     * 所有的周边商家数据
     */
    private HashMap<String, Store> markStores;
    /**
     * 定位
     */
    private LocationSource.OnLocationChangedListener mListener;
    /**
     * Created lazily in activate, then destroyed and set back to null in deactivate.
     */
    private LocationManagerProxy mAMapLocationManager;

    /**
     * Async route search; its results arrive in onBusRouteSearched, onDriveRouteSearched and
     * onWalkRouteSearched.
     */
    private RouteSearch mSearch;
    /**
     * 当前商家
     */
    private Store store;
    /**
     * 类型布局
     */
    private TableLayout mTypeLayout;
    /**
     * Slide the category table down from above its own height and back up, each over 300 ms;
     * created only in nearby mode.
     */
    private TranslateAnimation mTypeShowAction, mTypeHiddenAction;
    private Animation mStoreShowAction, mStoreHiddenAction;
    /**
     * Shared layout params for category rows and cells; lastLp spans three columns for the
     * all-types cell.
     */
    private TableLayout.LayoutParams lp;
    private TableRow.LayoutParams itemLp, lastLp;
    /**
     * item文本默认布局背景
     */
    private GradientDrawable item_Bg;
    /**
     * 当前选中的项,默认为全部
     */
    private int indexItem, nol, org;
    /**
     * Bottom card showing the details of the clicked store marker.
     */
    private RelativeLayout store_layout;
    private TextView bar_btn;
    private RelativeLayout bar;

    /**
     * Set to true only when no store was passed; while it is false, onResume runs setRoute.
     */
    private boolean isNearBy;
    /**
     * 0:驾车
     * 1:公交
     * 2:步行
     */
    private int routeType = 0;

    /**
     * Set in init when the external map app's package is installed, so the navigation button can
     * fall back to that app.
     */
    private boolean hasGaode;
    private boolean hasBaidu;

    /**
     * Track whether the category table and the store card are visible, so the bar button toggle
     * and map taps know what to hide.
     */
    private boolean isShowType, isShowStore;
    /***********************************************
     * 驾车
     ***********************************************/
    private AMapNavi mAMapNavi;
    /**
     * Latest successful fix from the location callback; updateStores adds a marker titled "我" at
     * it.
     */
    private AMapLocation mAmapLocation;
    /**
     * Last successful result for each mode; only the first path of each is drawn.
     */
    private DriveRouteResult mDriveRouteResult;
    private BusRouteResult mBusRouteResult;
    private WalkRouteResult mWalkRouteResult;

    /**
     * Start and end lists for the built-in navigation; doBtn clears and refills each with one
     * point per calculation.
     */
    private ArrayList<NaviLatLng> mStartPoints = new ArrayList<NaviLatLng>();
    private ArrayList<NaviLatLng> mEndPoints = new ArrayList<NaviLatLng>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        setBarColor(getResources().getColor(R.color.orange));
        setBarTitle("周边商家");

        // A null store selects nearby mode below; a non-null store selects single-store route
        // mode.
        store = (Store) getIntent().getSerializableExtra("store");

        // Views must be bound before init and initNearBy, which both use them.
        setView();

        // The MapView must receive onCreate before init calls getMap on it.
        mapView.onCreate(savedInstanceState);
        if (store != null && store.getDistance() != 0 && store.getDistance() < 1000) {
            //1000米以内才用步行
            isNearBy = false;
            // Only a known distance between 0 and 1000 (exclusive at both ends) switches to
            // walking. A distance of 0 is treated as unknown and keeps driving. The button init
            // checks and the setRoute in onResume use this value, so it is set before init.
            routeType = 2;
        }
        // 显示地图
        init();

        // Without a store the activity is in nearby mode; isNearBy true stops onResume from
        // searching routes. A store outside the walking range leaves isNearBy false, so it still
        // gets routes.
        if (store == null) {
            //周边商家
            isNearBy = true;
            // Runs after init, so the refresh button set up here is visible even if init hid
            // navi_btn. The load with -1 sends no category, and isSearch true sends no city.
            initNearBy();
            doLoadStores(-1, true);
        }
    }

    /**
     * Binds every view the activity uses and creates the navigation progress dialog; nothing here
     * depends on the store or the mode.
     */
    private void setView() {
        mTypeLayout = (TableLayout) findViewById(R.id.map_types);
        mapView = (MapView) findViewById(R.id.map_map);
        back = (ImageView) findViewById(R.id.map_back);
        navi_btn = (ImageView) findViewById(R.id.map_navi);
        mRadioGroup = (RadioGroup) findViewById(R.id.map_btn_group);
        drivingBtn = (RadioButton) findViewById(R.id.map_btn_driving);
        transitBtn = (RadioButton) findViewById(R.id.map_btn_transit);
        walkBtn = (RadioButton) findViewById(R.id.map_btn_walk);

        store_layout = (RelativeLayout) findViewById(R.id.store_layout);
        title = (TextView) findViewById(R.id.item_store_title);
        comment_count = (TextView) findViewById(R.id.item_store_comment_count);
        match = (TextView) findViewById(R.id.item_store_match);
        distance = (TextView) findViewById(R.id.item_store_distance);
        discount = (TextView) findViewById(R.id.item_store_discount);
        red_packet = (TextView) findViewById(R.id.item_store_red_packet);

        pic = (CircularImage) findViewById(R.id.item_store_img);
        return_cost = (ImageView) findViewById(R.id.item_store_return);
        stars = new ImageView[5];
        stars[0] = (ImageView) findViewById(R.id.item_store_star_first);
        stars[1] = (ImageView) findViewById(R.id.item_store_star_second);
        stars[2] = (ImageView) findViewById(R.id.item_store_star_third);
        stars[3] = (ImageView) findViewById(R.id.item_store_star_fourth);
        stars[4] = (ImageView) findViewById(R.id.item_store_star_fifth);

        mRouteCalculatorProgressDialog = new ProgressDialog(this);
        mRouteCalculatorProgressDialog.setCancelable(true);
    }

    /**
     * 设置一些amap的属性
     */
    private void setUpMap() {
        MyLocationStyle myLocationStyle = new MyLocationStyle();//初始化定位蓝点样式类
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory
                .fromResource(R.drawable.my_location));
        // A transparent stroke and fill with zero width leave only the custom icon, with no
        // accuracy circle around it.
        myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));// 设置圆形的边框颜色
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));// 设置圆形的填充颜色
        myLocationStyle.strokeWidth(0f);// 设置圆形的边框粗细
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setMyLocationRotateAngle(180);
        // With this activity as location source, enabling my-location below makes the map call
        // activate, which starts location updates.
        aMap.setLocationSource(this);// 设置定位监听
        UiSettings mUiSettings = aMap.getUiSettings();
        mUiSettings.setMyLocationButtonEnabled(false);// 是否显示定位按钮
        mUiSettings.setScaleControlsEnabled(true);// 控制比例尺控件是否显示
        mUiSettings.setZoomControlsEnabled(false);// 缩放按钮是否显示
        aMap.setMyLocationEnabled(true);// 是否可触发定位并显示定位层
    }

    /**
     * Returns true when the package manager knows the package; getPackageInfo throws
     * NameNotFoundException for a package that is not installed, which maps to false.
     */
    private boolean isInstallByread(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void initNearBy() {
        if (MainService.LOCATION != null) {
            CameraUpdateFactory.newLatLng(new LatLng(MainService.LOCATION
                    .getLatitude(), MainService.LOCATION.getLongitude()));
        }

        bar = (RelativeLayout) findViewById(R.id.include_action);
        bar_btn = (TextView) findViewById(R.id.include_action_btn);
        // Reveals the action bar button, labelled as the category toggle, which shows or hides the
        // category table.
        bar_btn.setVisibility(View.VISIBLE);
        bar.setVisibility(View.VISIBLE);
        bar_btn.setText("分类");
        bar_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //显示/隐藏分类列表
                hideOrShowType(!isShowType);
            }
        });
        //从上方滑入
        mTypeShowAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, -1f,
                Animation.RELATIVE_TO_SELF, 0f);
        mTypeShowAction.setDuration(300);
        //向上滑出
        mTypeHiddenAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1f);
        mTypeHiddenAction.setDuration(300);

        // The store card slides in and out with these animations; operatingAnim spins the refresh
        // button at constant speed while stores load.
        mStoreShowAction = AnimationUtils.loadAnimation(this,
                R.anim.phone_keyboard_up);
        mStoreHiddenAction = AnimationUtils.loadAnimation(this,
                R.anim.phone_keyboard_down);

        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.refresh);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);

        // Text colors for an unselected and a selected category cell.
        nol = getResources().getColor(R.color.text_black);
        org = getResources().getColor(R.color.orange);

        mTypeLayout.setStretchAllColumns(true);

        // Route mode buttons are hidden, since no single store is the destination.
        mRadioGroup.setVisibility(View.GONE);

        navi_btn.setImageResource(R.drawable.refresh);
        navi_btn.setVisibility(View.VISIBLE);

        // One background drawable, white with a 1 px light-gray border, shared by every category
        // cell.
        item_Bg = new GradientDrawable();
        item_Bg.setColor(Color.parseColor("#FFFFFF"));
        item_Bg.setStroke(1, Color.parseColor("#E6E6E6"));

        itemLp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.MATCH_PARENT);
        lastLp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.MATCH_PARENT);
        lastLp.span = 3;
        lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.MATCH_PARENT);

        // Posting queues the table building on the main thread's looper, so it runs after the
        // current setup work finishes.
        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Rows needed for three types per row, rounded up, plus one extra row for the
                // all-types cell. Example: 7 types give 7 / 3 = 2 with remainder 1, so rows = 3
                // and rs holds 4 rows, with rs[3] for all types.
                int rows = MainService.STORE_TYPE.size() / 3;
                if (MainService.STORE_TYPE.size() % 3 != 0)
                    rows += 1;
                TableRow[] rs = new TableRow[rows + 1];
                for (int i = 0; i < rows + 1; i++) {
                    rs[i] = new TableRow(MapActivity.this);
                    rs[i].setBackgroundColor(Color.WHITE);
                    mTypeLayout.addView(rs[i], lp);
                }
                int index = 0;
                TextView tv;
                for (StoreType item :
                        MainService.STORE_TYPE) {
                    // index / 3 chooses the row, so types 0 to 2 go into row 0, types 3 to 5 into
                    // row 1, and so on.
                    tv = getItem(item.getName(), item.getId());
                    rs[index / 3].addView(tv);
                    ++index;
                    // After the last type the all-types cell, id 0 and orange as the initial
                    // selection, goes into the extra row. With an empty type list the loop never
                    // runs, and only empty rows are added.
                    if (index == MainService.STORE_TYPE.size()) {
                        // "全部类型"单独占最后一行
                        tv = getItem("全部类型", 0);
                        tv.setTextColor(getResources().getColor(R.color.orange));
                        rs[rows].addView(tv);
                    }
                }
            }
        });

        // Nearby mode hides the back arrow.
        back.setVisibility(View.GONE);
    }

    /**
     * 初始化AMap对象
     */
    private void init() {
        // Ensures getMap and setUpMap run only once for this activity.
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }

        // The navigation listener is registered here and removed in onDestroy. Without a
        // navigation instance the button is hidden, unless an installed external map app makes it
        // visible again just below.
        mAMapNavi = AMapNavi.getInstance(MainService.getContext());
        if (mAMapNavi != null) {
            mAMapNavi.setAMapNaviListener(this);
        } else {
            navi_btn.setVisibility(View.GONE);
        }
        // Installed external map apps are detected first. Then, when a store was passed, its
        // coordinates go through LocationUtil.bd_decrypt once, before any route or navigation
        // reads them.
        if (isInstallByread("com.baidu.BaiduMap")) {
            hasBaidu = true;
        }

        if (isInstallByread("com.autonavi.minimap")) {
            hasGaode = true;
        }
        if (hasGaode || hasBaidu) {
            navi_btn.setVisibility(View.VISIBLE);
        }

        //纠偏
        if (store != null) LocationUtil.bd_decrypt(store);

        aMap.setOnMapLoadedListener(this);
        aMap.setOnMarkerClickListener(this);
        aMap.setOnMapClickListener(this);

        // The route search must exist before the radio check at the end of init, since that check
        // can call setRoute.
        mSearch = new RouteSearch(this);
        mSearch.setRouteSearchListener(this);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Maps the checked button to routeType (0 driving, 1 transit, 2 walking) and searches
        // again when a store is shown.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.map_btn_driving:
                        routeType = 0;
                        break;
                    case R.id.map_btn_transit:
                        routeType = 1;
                        break;
                    case R.id.map_btn_walk:
                        routeType = 2;
                        break;
                }
                if (store != null) setRoute();
            }
        });

        // Sets the initial button from the routeType chosen in onCreate. If this changes the
        // checked button, the listener above starts a route search, and onResume runs setRoute
        // again afterward.
        if (routeType == 2)
            mRadioGroup.check(R.id.map_btn_walk);
        else
            mRadioGroup.check(R.id.map_btn_driving);
    }

    /**
     * Builds one clickable category cell whose view id is the category id, so the click handler
     * can find cells by id. Id 0 belongs to the all-types cell, which gets the three-column layout
     * params.
     */
    private TextView getItem(final String title, final int id) {
        TextView tv = new TextView(this);
        tv.setId(id);
        tv.setPadding(0, 20, 0, 20);
        tv.setTextSize(14);
        if (id == 0)
            tv.setLayoutParams(lastLp);
        else
            tv.setLayoutParams(itemLp);
        tv.setGravity(Gravity.CENTER);
        tv.setText(title);
        // setBackgroundDrawable is used below API 16, where setBackground does not exist.
        if (MainService.SDK_VERSION < 16)
            tv.setBackgroundDrawable(item_Bg);
        else
            tv.setBackground(item_Bg);
        tv.setClickable(true);
        // A click shows progress, hides both panels, reloads stores for this category, then moves
        // the orange text color from the previously selected cell (found by indexItem) to this one
        // and records the new selection.
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPro(MapActivity.this, true);
                hideOrShowType(false);
                hideOrShowStore(false);
                doLoadStores(id, true);
                TextView newItem = (TextView) mTypeLayout
                        .findViewById(id);
                TextView oldItem = (TextView) mTypeLayout
                        .findViewById(indexItem);
                newItem.setTextColor(org);
                oldItem.setTextColor(nol);
                indexItem = id;
            }
        });
        return tv;
    }

    /**
     * Builds query parameters and sends an async GET through the shared Volley queue. city_id is
     * added only when isSearch is false and a city is set, the location only when known, and
     * cate_id is left out for type -1. Example: type 5 with isSearch true and a known location
     * sends m_latitude, m_longitude and cate_id=5.
     */
    public void doLoadStores(int type, boolean isSearch) {
        //加载列表
        Map<String, String> parmaters = new HashMap<>();
        if (MainService.INDEX_CITY != null && !isSearch) {
            parmaters.put("city_id", "" + MainService.INDEX_CITY.getId());
        }
        if (MainService.LOCATION != null) {
            parmaters.put("m_latitude", "" + MainService.LOCATION.getLatitude());
            parmaters.put("m_longitude", "" + MainService.LOCATION.getLongitude());
        }
        if (type != -1) {
            parmaters.put("cate_id", "" + type);
        }
        JsonObjectRequest storesRequest = new JsonObjectRequest(Request.Method.GET,
                HttpConnUtil.getUrl("merchantlist", parmaters), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Parses the "item" field as a list of stores; a missing field throws
                            // JSONException and ends in the parse-error toast.
                            ArrayList<Store> stores = MainService.GSON.fromJson(
                                    response.getString("item"),
                                    new TypeToken<ArrayList<Store>>() {
                                    }.getType());
                            // Only a non-empty list reaches updateStores, which stops the progress
                            // itself; every other outcome stops it here.
                            if (stores != null && !stores.isEmpty()) {
                                updateStores(stores);
                            } else {
                                stopPro();
                                showToast(MapActivity.this, "周边加载失败！");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopPro();
                            showToast(MapActivity.this, getResources().getString(R.string.network_error_parse));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network failure only stops the progress indicator, with no message.
                stopPro();
            }
        });
        MainService.REQUEST_QUEUE.add(storesRequest);
    }

    /**
     * Fills the store card from one store and makes a tap on the card open StoreActivity with that
     * store's id.
     */
    private void showStoreLayout(final Store item) {
        title.setText(item.getName());
        comment_count.setText(item.getComment_count() + "评价");

        match.setText(item.getApi_address());
        distance.setText(CheckTextUtil.getDistance(item.getDistance()));
        NumberFormat num = NumberFormat.getNumberInstance();
        num.setMaximumFractionDigits(2);

        // A posId of "" or "0" hides the return-cost badge; INVISIBLE keeps its space in the
        // layout.
        if ("".equals(item.getPosId()) || "0".equals(item.getPosId())) {
            return_cost.setVisibility(View.INVISIBLE);
        } else {
            return_cost.setVisibility(View.VISIBLE);
        }

        discount.setVisibility(View.GONE);
        red_packet.setVisibility(View.INVISIBLE);

        Glide.with(getApplicationContext()).load(item.getLogo()).centerCrop()
                .crossFade().into(pic);

        // All five stars are reset to empty before filling, since the views are reused across
        // clicks. The rating is truncated, so 3.7 fills three stars.
        for (int i = 0; i < 5; i++) {
            stars[i].setImageResource(R.drawable.kongxin);
        }
        int size = (int) item.getAvg_point();
        for (int i = 0; i < size; i++) {
            stars[i].setImageResource(R.drawable.quanxin);
        }

        store_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MapActivity.this,
                        StoreActivity.class);
                intent.putExtra("id", item.getId());
                startActivity(intent);
            }
        });
    }

    /**
     * Replaces all markers with the given stores and fits the camera around them and the user.
     */
    private void updateStores(ArrayList<Store> stores) {
        markStores = new HashMap<>();
        // clear removes earlier markers and route overlays while markStores is rebuilt, so the
        // markers and the lookup map describe the same stores.
        aMap.clear();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (Store item :
                stores) {
            // Only stores with a non-empty latitude string and a distance of at most 10000 are
            // drawn. Stores are keyed by name, so when two share a name both markers show the
            // later store's details.
            if (!"".equals(item.getYpoint()) && item.getDistance() <= 10000) {
                LocationUtil.bd_decrypt(item);
                LatLng point = new LatLng(Double.valueOf(item.getYpoint()),
                        Double.valueOf(item.getXpoint()));
                aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(point).title(item.getName()));
                bounds.include(point);
                markStores.put(item.getName(), item);
            }
        }
        // The user's own marker is titled "我"; onMarkerClick uses that title to skip the store
        // card.
        if (mAmapLocation != null) {
            LatLng point = new LatLng(mAmapLocation.getLatitude(), mAmapLocation.getLongitude());
            aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory
                    .fromResource(R.drawable.my_location)).anchor(0.5f, 0.5f).position(point).title("我"));
            bounds.include(point);
        }
        try {
            // Fits every included point with 10 px padding; any exception from building the bounds
            // or moving the camera is only printed, leaving the camera where it was.
            aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 10));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Loading ends here: the progress is hidden and the refresh button stops spinning.
        stopPro();
        if (operatingAnim != null)
            navi_btn.clearAnimation();
        if (markStores.isEmpty()) {
            showToast(MapActivity.this, "暂无搜索到周边商家");
        }
    }

    /**
     * 开始搜索路径规划方案
     */
    private void setRoute() {
        // Needs a store, a known location and a non-empty store latitude; otherwise it shows a
        // toast and searches nothing.
        if (store == null || MainService.LOCATION == null || "".equals(store.getYpoint())) {
            showToast(MapActivity.this, "参数错误,定位失败!");
            return;
        }
        showPro(MapActivity.this, true);
        // The start is the user's location and the end is the store, with ypoint as latitude and
        // xpoint as longitude.
        LatLonPoint stLatLng = new LatLonPoint(MainService.LOCATION.getLatitude(), MainService.LOCATION.getLongitude());
        LatLonPoint enLatLng = new LatLonPoint(Double.valueOf(store.getYpoint()), Double.valueOf(store.getXpoint()));
        RouteSearch.DriveRouteQuery query;
        RouteSearch.BusRouteQuery bquery;
        RouteSearch.WalkRouteQuery wquery;
        // routeType chooses the query; the result comes back to the matching on*RouteSearched
        // callback, which stops the progress shown above.
        switch (routeType) {
            case 0:
                query = new RouteSearch.DriveRouteQuery(new RouteSearch.FromAndTo(stLatLng, enLatLng), 0, null, null, "");
                mSearch.calculateDriveRouteAsyn(query);
                break;
            case 1:
                bquery = new RouteSearch.BusRouteQuery(new RouteSearch.FromAndTo(stLatLng, enLatLng),
                                    3, MainService.LOCATION.getCityCode(), 0);
                mSearch.calculateBusRouteAsyn(bquery);
                break;
            case 2:
                wquery = new RouteSearch.WalkRouteQuery(new RouteSearch.FromAndTo(stLatLng, enLatLng),
                                    0);
                mSearch.calculateWalkRouteAsyn(wquery);
                break;
            default:
                break;
        }
    }

    /**
     * Handles the navigation or refresh button and the route mode buttons, chosen by view id.
     */
    public void doBtn(View v) {
        switch (v.getId()) {
            // In store mode the built-in navigation is used first; the Gaode app is used only when
            // it is unavailable, and the Baidu app only when neither of them is.
            case R.id.map_navi:
                //导航
                if (store == null) {
                    if (operatingAnim != null) {
                        navi_btn.startAnimation(operatingAnim);
                    }
                    showPro(MapActivity.this, true);
                    doLoadStores(indexItem, true);
                } else if (mAMapNavi != null) {
                    // As in setRoute: no route without a location or store coordinates.
                    if (MainService.LOCATION == null || "".equals(store.getYpoint())) {
                        showToast(MapActivity.this, "参数错误,定位失败!");
                        break;
                    }
                    // One start and one end per calculation: drop the points of the last tap.
                    mStartPoints.clear();
                    mEndPoints.clear();
                    mStartPoints.add(new NaviLatLng(MainService.LOCATION.getLatitude(), MainService.LOCATION.getLongitude()));
                    mEndPoints.add(new NaviLatLng(Double.valueOf(store.getYpoint()), Double.valueOf(store.getXpoint())));
                    // Calculates a driving route. onCalculateRouteSuccess opens the navigation
                    // screen, and both success and failure dismiss the dialog shown next.
                    mAMapNavi.calculateDriveRoute(mStartPoints, mEndPoints, null, AMapNavi.DrivingDefault);
                    mRouteCalculatorProgressDialog.show();
                } else if (hasGaode) {
                    //高德
                    Intent intent = new Intent("android.intent.action.VIEW",Uri.parse("androidamap://navi?sourceApplication=增收宝&lat="+store.getYpoint()+"&lon="+store.getXpoint()+"&dev=0"));
                    // Opens navigation in the Gaode app with the store coordinates as the
                    // destination; setPackage limits the intent to that app.
                    intent.setPackage("com.autonavi.minimap");
                    startActivity(intent);
                } else if (hasBaidu) {
                    //百度导航
                    try {
                        // Baidu gets a route only when a location is known and both coordinates are
                        // non-empty and not "0".
                        // They are converted with bd_encrypt before the URI is built.
                        if (MainService.LOCATION == null || "".equals(store.getXpoint()) || "0".equals(store.getXpoint())
                                || "".equals(store.getYpoint()) || "0".equals(store.getYpoint())) return;
                        // The destination is converted with bd_encrypt, and the intent URI carries
                        // the current location as origin, the store name and driving mode.
                        Point point = LocationUtil.bd_encrypt(Double.valueOf(store.getYpoint()),
                                Double.valueOf(store.getXpoint()));
                        Intent intent = Intent.getIntent(
                                "intent://map/direction?" +
                                        "origin=latlng:" + MainService.LOCATION.getLatitude() +
                                        "," + MainService.LOCATION.getLongitude() +
                                        "|name:我的位置" +
                                        "&destination=latlng:" + point.getLatitude() +
                                        "," + point.getLongitude() +
                                        "|name:" + store.getName() +
                                        "&mode=driving&region=" + MainService.INDEX_CITY +
                                        "&src=Sample Corp|增收宝#Intent;" +
                                        "scheme=bdapp;package=com.baidu.BaiduMap;end");
                        // Intent.getIntent parses the intent: URI and throws URISyntaxException
                        // for a malformed one, which is only printed.
                        startActivity(intent);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // These cases set routeType like the radio group listener, but they call setRoute
            // directly, and setRoute checks for a store itself.
            case R.id.map_btn_driving:
                routeType = 0;
                setRoute();
                break;
            case R.id.map_btn_transit:
                routeType = 1;
                setRoute();
                break;
            case R.id.map_btn_walk:
                routeType = 2;
                setRoute();
                break;
        }
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        // Location updates stop through deactivate before the map view is destroyed, and the
        // navigation listener is removed before the navigation instance is destroyed.
        super.onDestroy();
        deactivate();
        mapView.onDestroy();
        if (null != mAMapNavi) {
            mAMapNavi.removeAMapNaviListener(this);
            mAMapNavi.destroy();
        }
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();
        // In store mode every resume searches the route again for the current routeType, starting
        // from the latest known location.
        mapView.onResume();
        if (!isNearBy) setRoute();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * Plays the slide animation and then sets the visibility; the flag set here drives the bar
     * button toggle and onMapClick.
     */
    private void hideOrShowType(Boolean or) {
        if (or) {
            mTypeLayout.startAnimation(mTypeShowAction);
            mTypeLayout.setVisibility(View.VISIBLE);
            isShowType = true;
        } else {
            mTypeLayout.startAnimation(mTypeHiddenAction);
            mTypeLayout.setVisibility(View.GONE);
            isShowType = false;
        }
    }

    /**
     * Same steps for the store card, using the store card's slide animations.
     */
    private void hideOrShowStore(Boolean or) {
        if (or) {
            store_layout.startAnimation(mStoreShowAction);
            store_layout.setVisibility(View.VISIBLE);
            isShowStore = true;
        } else {
            store_layout.startAnimation(mStoreHiddenAction);
            store_layout.setVisibility(View.GONE);
            isShowStore = false;
        }
    }

    /**
     * The plain Android location callbacks are empty; only the AMapLocation overload below acts on
     * fixes.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }
    /**
     * 定位结果回调
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Fixes are ignored once deactivate has cleared mListener. An error code of 0 marks a
        // successful fix, which moves the blue dot and is kept for the "我" marker; a failed fix
        // changes nothing.
        if (mListener != null && amapLocation != null) {
            if (amapLocation != null
                    && amapLocation.getAMapException().getErrorCode() == 0) {
                mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
                mAmapLocation = amapLocation;
            }
        }

    }

    /**
     * 激活定位
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        // The map calls this once my-location is enabled. The manager is created only once and
        // requests updates from the "lbs" provider, passing 60*1000 ms and 15 as the time and
        // distance arguments, then enables GPS.
        mListener = listener;
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(this);
            mAMapLocationManager.requestLocationData("lbs", 60 * 1000, 15, this);
            mAMapLocationManager.setGpsEnable(true);
        }
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        // Setting the manager to null after destroying it lets a later call, such as the one from
        // onDestroy, skip it, and lets activate create a fresh manager.
        mListener = null;
        if (mAMapLocationManager != null) {
            mAMapLocationManager.removeUpdates(this);
            mAMapLocationManager.destroy();
        }
        mAMapLocationManager = null;
    }

    @Override
    public void onBusRouteSearched(BusRouteResult result, int rCode) {
        // Each route callback stops the progress first and draws only when rCode is 0 and at least
        // one path came back; otherwise it shows a toast.
        stopPro();
        if (rCode == 0) {
            if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
                mBusRouteResult = result;
                BusPath busPath = mBusRouteResult.getPaths().get(0);
                // clear removes store markers and any earlier overlay; then only the first path is
                // drawn and the camera is fitted to it.
                aMap.clear();
                BusRouteOverlay routeOverlay = new BusRouteOverlay(this, aMap, busPath, mBusRouteResult.getStartPos(), mBusRouteResult.getTargetPos());
                routeOverlay.removeFromMap();
                routeOverlay.addToMap();
                routeOverlay.zoomToSpan();
                drivingBtn.setText("");
                // Only the searched mode's button shows a time: the duration is divided by 60 and
                // shown as whole minutes, and the other labels are emptied.
                transitBtn.setText("约"
                        + (int) Math.ceil(busPath.getDuration() / 60) + "分钟");
                walkBtn.setText("");
            } else {
                showToast(MapActivity.this, "抱歉，未找到结果");
            }
        } else {
            showToast(MapActivity.this, "抱歉，网络错误");
        }
    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
        stopPro();
        if (rCode == 0) {
            if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
                mDriveRouteResult = result;
                DrivePath drivePath = mDriveRouteResult.getPaths().get(0);
                // Same drawing steps as the bus result, for the first driving path.
                aMap.clear();
                DrivingRouteOverlay drivingRouteOverlay = new DrivingRouteOverlay(this, aMap, drivePath, mDriveRouteResult.getStartPos(), mDriveRouteResult.getTargetPos());
                drivingRouteOverlay.removeFromMap();
                drivingRouteOverlay.addToMap();
                drivingRouteOverlay.zoomToSpan();
                drivingBtn.setText("约"
                        + (int) Math.ceil(drivePath.getDuration() / 60) + "分钟");
                transitBtn.setText("");
                walkBtn.setText("");
            } else {
                showToast(MapActivity.this, "抱歉，未找到结果");
            }
        } else {
            showToast(MapActivity.this, "抱歉，网络错误");
        }
    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int rCode) {
        stopPro();
        if (rCode == 0) {
            if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
                mWalkRouteResult = result;
                WalkPath walkPath = mWalkRouteResult.getPaths().get(0);
                aMap.clear();
                WalkRouteOverlay walkRouteOverlay = new WalkRouteOverlay(this, aMap, walkPath, mWalkRouteResult.getStartPos(), mWalkRouteResult.getTargetPos());
                walkRouteOverlay.removeFromMap();
                // If drawing the walking path throws, the user is told the target is too far and
                // the activity finishes.
                try {
                    walkRouteOverlay.addToMap();
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(MapActivity.this, "目标距离过远,无法规划路径..");
                    finish();
                }
                walkRouteOverlay.zoomToSpan();
                drivingBtn.setText("");
                transitBtn.setText("");
                walkBtn.setText("约"
                        + (int) Math.ceil(walkPath.getDuration() / 60) + "分钟");
            } else {
                showToast(MapActivity.this, "抱歉，未找到结果");
            }
        } else {
            showToast(MapActivity.this, "抱歉，网络错误");
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Centers on the clicked marker at the current zoom. Returning true marks every click as
        // handled here.
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), aMap.getCameraPosition().zoom));
        // The user's "我" marker only moves the camera; a store marker opens the card and fills it
        // when its name is in markStores.
        if (!"我".equals(marker.getTitle())) {
            hideOrShowStore(true);
            if (markStores == null || markStores.get(marker.getTitle()) == null) return true;
            showStoreLayout(markStores.get(marker.getTitle()));
        }
        return true;
    }

    @Override
    public void onMapLoaded() {

    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A map tap hides whichever panel is open, with the same steps as the hide branches of
        // hideOrShowType and hideOrShowStore, but only for a panel that is open.
        if (isShowType) {
            mTypeLayout.startAnimation(mTypeHiddenAction);
            mTypeLayout.setVisibility(View.GONE);
            isShowType = false;
        }

        if (isShowStore) {
            store_layout.startAnimation(mStoreHiddenAction);
            store_layout.setVisibility(View.GONE);
            isShowStore = false;
        }
    }

    /**
     * The navigation callbacks are empty, except for the route calculation failure and success
     * pair.
     */
    @Override
    public void onInitNaviFailure() {

    }

    @Override
    public void onInitNaviSuccess() {

    }

    @Override
    public void onCalculateRouteFailure(int i) {
        // Failure only dismisses the dialog, with no message.
        mRouteCalculatorProgressDialog.dismiss();
    }

    @Override
    public void onCalculateRouteSuccess() {
        mRouteCalculatorProgressDialog.dismiss();
        // Opens the navigation screen with activityindex 3 and isemulator false; REORDER_TO_FRONT
        // brings an existing instance of that activity to the front instead of starting a new one.
        Intent intent = new Intent(this, SimpleNaviActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle = new Bundle();
        bundle.putInt("activityindex", 3);
        bundle.putBoolean("isemulator", false);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onStartNavi(int i) {

    }

    @Override
    public void onTrafficStatusUpdate() {

    }

    @Override
    public void onLocationChange(AMapNaviLocation aMapNaviLocation) {
    }

    @Override
    public void onGetNavigationText(int i, String s) {

    }

    @Override
    public void onEndEmulatorNavi() {

    }

    @Override
    public void onArriveDestination() {

    }

    @Override
    public void onArrivedWayPoint(int i) {

    }

    @Override
    public void onGpsOpenStatus(boolean b) {

    }

    @Override
    public void onNaviInfoUpdate(NaviInfo naviInfo) {

    }

    @Override
    public void onNaviInfoUpdated(AMapNaviInfo aMapNaviInfo) {

    }

    @Override
    public void onReCalculateRouteForYaw() {

    }

    @Override
    public void onReCalculateRouteForTrafficJam() {

    }
}
