/*
 * Lets the user pick a city from a pinyin-sorted list, a header of hot-city buttons, the
 * GPS-located city, or a search box. City data comes from MainService.CITYS, turned into SortModel
 * rows by filledData and shown through SortAdapter. Every way of choosing a city shows a progress
 * dialog and broadcasts "action_service_init" with a cityId extra. The registered receiver handles
 * the reply: it closes the dialog, then either builds the list (when the data arrives late) or
 * finishes the screen once MainService.INDEX_CITY is set. SourceDateList, filterDateList and
 * isSearch are shared between list clicks and filtering, so that a list position maps to the right
 * city.
 */
package com.misatro.mitun.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.adapter.SortAdapter;
import com.misatro.mitun.entity.SortModel;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.view.ClearEditText;
import com.misatro.mitun.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CitySortListActivity extends BaseActivity implements View.OnClickListener {

    private ListView sortListView;
    private SideBar sideBar;
    private TextView dialog;
    private SortAdapter adapter;
    private ClearEditText mClearEditText;
    private TextView gpsCity;
    private Button beijing;
    private Button shanghai;
    private Button guangzhou;
    private Button shenzhen;
    private Button hangzhou;
    private Button chengdu;
    private Button wuhan;
    private Button chongqing;
    private Button tianjin;
    private Button nanjing;
    private Button xian;
    private Button suzhou;
    /**
     * Hot-city header, inflated once and added to or removed from sortListView as a header as the
     * search text changes.
     */
    private View view;
    /**
     * True while a non-empty query is applied; it tells onItemClick whether to index
     * filterDateList directly or SourceDateList shifted past the header.
     */
    private boolean isSearch;
    /**
     * Starts empty rather than null, so the GPS and hot-city lookups simply find nothing if they
     * run before the city data arrives.
     */
    private List<SortModel> SourceDateList = new ArrayList<>();
    /**
     * Null until the first call to filterData; with an empty query it is the same list object as
     * SourceDateList.
     */
    private List<SortModel> filterDateList;
    private TextView input_city;
    private BroadcastReceiver receiver;
    private ProgressDialog proDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city);
        initViews();
        setBarColor(getResources().getColor(R.color.orange));
        // Every action this receiver accepts first cancels any open switching dialog, whether the
        // result was success or failure.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (proDialog != null) {
                    proDialog.cancel();
                }
                switch (intent.getAction()) {
                    case "action_activity_init_succeed":
                        // An empty list means the city data had not arrived yet, so this success
                        // only fills the list; otherwise it means a requested city switch has
                        // completed.
                        if (SourceDateList == null || SourceDateList.isEmpty()) {
                            updateAdapter();
                        } else if (MainService.INDEX_CITY != null) {
                            showToast(CitySortListActivity.this, "切换成功!");
                            // On a first launch there is no MainActivity below this screen to
                            // return to, so one is started before finishing.
                            if (getIntent().getBooleanExtra("isFirst", false)) {
                                Intent main = new Intent(CitySortListActivity.this,
                                        MainActivity.class);
                                startActivity(main);
                            }
                            finish();
                        }
                        break;
                    case "action_activity_init_error":
                        showToast(CitySortListActivity.this, "切换失败,请稍后重试...");
                        break;
                    case "action_activity_location_succeed":
                        if (MainService.LOCATION.getCity() != null) {
                            gpsCity.setTextColor(Color.parseColor("#336598"));
                            gpsCity.setText(Html.fromHtml(MainService.LOCATION.getCity()
                                    + "<font color=#E6E6E6>  GPS定位</font>"));
                            gpsCity.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    proDialog = ProgressDialog.show(
                                            CitySortListActivity.this, "", "正在切换...", false, true);
                                    Intent intent = new Intent("action_service_init");
                                    int index = 0;
                                    boolean isContains = false;
                                    // Picks the first city whose name is contained in the located
                                    // city string, so a located "杭州市" matches the entry "杭州";
                                    // index runs alongside the loop, so get(index) is the matched
                                    // model.
                                    for (SortModel model : SourceDateList) {
                                        if (MainService.LOCATION.getCity()
                                                .contains(model.getName())) {
                                            intent.putExtra("cityId", SourceDateList
                                                    .get(index).getId());
                                            isContains = true;
                                            break;
                                        }
                                        index++;
                                    }
                                    if (isContains) {
                                        sendBroadcast(intent);
                                    } else {
                                        proDialog.dismiss();
                                        showToast(CitySortListActivity.this, "城市切换失败！");
                                    }
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_activity_init_succeed");
        filter.addAction("action_activity_init_error");
        filter.addAction("action_activity_location_succeed");
        // Only senders holding MainService.BROADCAST_PERMISSION can deliver these actions; the
        // receiver is unregistered in onDestroy.
        registerReceiver(receiver, filter, MainService.BROADCAST_PERMISSION, null);
    }

    private void initViews() {
        setBarTitle("选择城市");
        input_city = (TextView) findViewById(R.id.input_city);

        view = LayoutInflater.from(this).inflate(R.layout.hotcity_include,
                null);
        beijing = (Button) view.findViewById(R.id.beijing);
        shanghai = (Button) view.findViewById(R.id.shanghai);
        guangzhou = (Button) view.findViewById(R.id.guangzhou);
        // Each hot-city button routes to onClick, which maps its id to a city name for changeCity.
        beijing.setOnClickListener(this);
        shanghai.setOnClickListener(this);
        guangzhou.setOnClickListener(this);

        shenzhen = (Button) view.findViewById(R.id.shenzhen);
        hangzhou = (Button) view.findViewById(R.id.hangzhou);
        chengdu = (Button) view.findViewById(R.id.chengdu);
        shenzhen.setOnClickListener(this);
        hangzhou.setOnClickListener(this);
        chengdu.setOnClickListener(this);

        wuhan = (Button) view.findViewById(R.id.wuhan);
        chongqing = (Button) view.findViewById(R.id.chongqing);
        tianjin = (Button) view.findViewById(R.id.tianjin);
        wuhan.setOnClickListener(this);
        chongqing.setOnClickListener(this);
        tianjin.setOnClickListener(this);

        nanjing = (Button) view.findViewById(R.id.nanjing);
        xian = (Button) view.findViewById(R.id.xian);
        suzhou = (Button) view.findViewById(R.id.suzhou);
        nanjing.setOnClickListener(this);
        xian.setOnClickListener(this);
        suzhou.setOnClickListener(this);

        sideBar = (SideBar) findViewById(R.id.city_sidrbar);
        dialog = (TextView) findViewById(R.id.dialog);
        gpsCity = (TextView) findViewById(R.id.city_gps);
        // With no location yet, a placeholder is shown with no click listener; the listener is
        // attached later when "action_activity_location_succeed" arrives.
        if (MainService.LOCATION == null) {
            gpsCity.setTextColor(Color.GRAY);
            gpsCity.setText("正在定位");
        } else {
            gpsCity.setTextColor(Color.parseColor("#336598"));
            gpsCity.setText(Html.fromHtml(MainService.LOCATION.getCity() + "<font color=#E6E6E6>  GPS定位</font>"));
            gpsCity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    proDialog = ProgressDialog.show(CitySortListActivity.this, "", "正在切换...", false, true);
                    Intent intent = new Intent("action_service_init");
                    int index = 0;
                    boolean isContains = false;
                    for (SortModel model : SourceDateList) {
                        if (MainService.LOCATION.getCity() != null && MainService.LOCATION.getCity().contains(model.getName())) {
                            intent.putExtra("cityId", SourceDateList.get(index).getId());
                            isContains = true;
                            break;
                        }
                        index++;
                    }
                    if (isContains) {
                        sendBroadcast(intent);
                    } else {
                        proDialog.dismiss();
                        showToast(CitySortListActivity.this, "城市切换失败！");
                    }
                }
            });
        }
        sideBar.setTextView(dialog);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // getPositionForSection returns -1 when no row has that letter; the header count
                // is added because adapter positions exclude headers, e.g. the first "B" city at
                // adapter position 3 is list row 4 with the hot-city header present.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    sortListView.setSelection(position + sortListView.getHeaderViewsCount());
                }

            }
        });

        sortListView = (ListView) findViewById(R.id.country_lvcountry);
        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // 热门城市表头(不搜索时在 position 0)的空白处不是城市
                if (position < sortListView.getHeaderViewsCount()) return;
                proDialog = ProgressDialog.show(CitySortListActivity.this, "", "正在切换...", false, true);
                Intent intent = new Intent("action_service_init");
                if (isSearch) {
                    // While searching, the header has been removed in onTextChanged, so list
                    // positions match filterDateList indexes one to one.
                    intent.putExtra("cityId", filterDateList.get(position).getId());
                } else {
                    // position 0 is the hot-city header
                    intent.putExtra("cityId", SourceDateList.get(position - 1).getId());
                }
                sendBroadcast(intent);
            }
        });
        sortListView.setDividerHeight(2);

        mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
        mClearEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Clears the hint label while the box has focus and restores it when focus
                    // leaves.
                    input_city.setText("");
                } else {
                    input_city.setText("请输入城市或者拼音");
                }
            }
        });
        mClearEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2,
                                          int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // 城市数据未到时还没有列表可筛选
                if (adapter == null) return;
                if (!"".equals(charSequence.toString())) {
                    // Removing the header during search keeps list positions aligned with
                    // filterDateList; clearing the query puts the header back only if it is
                    // absent, so it is never added twice.
                    sortListView.removeHeaderView(view);
                } else if (sortListView.getHeaderViewsCount() == 0) {
                    sortListView.addHeaderView(view);
                }
                filterData(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        if (MainService.CITYS != null) {
            updateAdapter();
        }
    }

    private void updateAdapter() {
        // Rebuilds the rows from MainService.CITYS and replaces the adapter; called from initViews
        // when the data already exists, or from the receiver when it arrives later.
        SourceDateList = filledData();
        Collections.sort(SourceDateList, MainService.pinyinComparator);
        adapter = new SortAdapter(this, SourceDateList);
        // 城市数据晚到时再次调用，热门城市表头只加一次
        if (sortListView.getHeaderViewsCount() == 0) sortListView.addHeaderView(view);
        sortListView.setAdapter(adapter);
    }

    /**
     * Copies each city's name and id into a SortModel and derives its section letter from the
     * first character of getPy(), upper-cased: "beijing" gives "B", and anything outside A–Z, such
     * as a leading digit, gives "#".
     */
    private List<SortModel> filledData() {
        List<SortModel> mSortList = new ArrayList<>();
        int size = MainService.CITYS.size();
        for (int i = 0; i < size; i++) {
            SortModel sortModel = new SortModel();
            sortModel.setName(MainService.CITYS.get(i).getName());
            sortModel.setId(MainService.CITYS.get(i).getId());
            String sortString = MainService.CITYS.get(i).getPy().substring(0, 1).toUpperCase(Locale.ENGLISH);
            if (sortString.matches("[A-Z]")) {
                sortModel.setSortLetters(sortString.toUpperCase(Locale.ENGLISH));
            } else {
                sortModel.setSortLetters("#");
            }
            mSortList.add(sortModel);
        }
        return mSortList;
    }

    /**
     * An empty query restores the whole list and clears isSearch. Otherwise a city is kept when
     * its name contains the query or the string characterParser.getSelling returns for the name
     * starts with it. The result is sorted with the same comparator as the full list before it is
     * pushed to the adapter.
     */
    private void filterData(String filterStr) {
        filterDateList = new ArrayList<>();
        if (TextUtils.isEmpty(filterStr)) {
            filterDateList = SourceDateList;
            isSearch = false;
        } else {
            filterDateList.clear();
            for (SortModel sortModel : SourceDateList) {
                String name = sortModel.getName();
                if (name.contains(filterStr)
                        || MainService.characterParser.getSelling(name)
                        .startsWith(filterStr)) {
                    filterDateList.add(sortModel);
                }
            }
            isSearch = true;
        }
        // For an empty query this sorts SourceDateList itself, since filterDateList refers to that
        // same list.
        Collections.sort(filterDateList, MainService.pinyinComparator);
        adapter.updateListView(filterDateList);
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            // Pairs with the registerReceiver call in onCreate so the receiver does not outlive
            // the activity.
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.beijing:
                changeCity("北京");
                break;
            case R.id.shanghai:
                changeCity("上海");
                break;
            case R.id.guangzhou:
                changeCity("广州");
                break;
            case R.id.shenzhen:
                changeCity("深圳");
                break;
            case R.id.hangzhou:
                changeCity("杭州");
                break;
            case R.id.chengdu:
                changeCity("成都");
                break;
            case R.id.wuhan:
                changeCity("武汉");
                break;
            case R.id.chongqing:
                changeCity("重庆");
                break;
            case R.id.tianjin:
                changeCity("天津");
                break;
            case R.id.nanjing:
                changeCity("南京");
                break;
            case R.id.xian:
                changeCity("西安");
                break;
            case R.id.suzhou:
                changeCity("长沙");
                break;
            default:
                break;
        }
    }

    /**
     * Sends the id of the first city whose name contains the given text; if none matches, the
     * broadcast goes out without a cityId extra, and the dialog waits for the receiver to close
     * it.
     */
    public void changeCity(String city) {
        proDialog = ProgressDialog.show(CitySortListActivity.this,
                "", "正在切换...", false, true);
        Intent intent = new Intent("action_service_init");
        for (int i = 0, count = SourceDateList.size(); i < count; i++) {
            SortModel sortModel = SourceDateList.get(i);
            String name = sortModel.getName();
            if (name.contains(city)) {
                intent.putExtra("cityId", sortModel.getId());
                break;
            }
        }
        sendBroadcast(intent);
    }
}
