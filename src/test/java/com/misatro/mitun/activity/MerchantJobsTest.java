/*
 * Robolectric tests that drive the merchant screens through AppRun scripts against a StubServer
 * that is reset before each test, then check lists, toasts, dialogs and started intents. Static
 * helpers read what the screens show: store names from a list's adapter, search-history rows
 * without the footer, private fields by reflection, and the intent a dialog click starts. Tests
 * that need the network to fail stop the server around a single script and restart it in a finally
 * block, so later steps and later tests find it running. Favourites can also be set on the server
 * directly, bypassing the UI, to model another device.
 */
package com.misatro.mitun.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.Marker;
import com.misatro.mitun.AppRun;
import com.misatro.mitun.R;
import com.misatro.mitun.adapter.CollectAdapter;
import com.misatro.mitun.entity.Store;
import com.misatro.mitun.service.MainService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/** J38-J47: the merchant feed, category lists, search, merchant details, favourites, share, call, route, the nearby map. */
@RunWith(RobolectricTestRunner.class)
public class MerchantJobsTest {
    /**
     * Script prefix that opens the second main tab and waits for the merchant feed to load; tests
     * append their own steps after it.
     */
    static final String MERCHANTS = "click:Main_btn_two;wait:1500;";
    /**
     * Fills and submits the login form only, so it must run when the login screen is already on
     * top, for example after a favourite or "my favourites" tap asked for a login.
     */
    static final String LOGIN = "type:login_account=13800000001;type:login_password=123456;click:login_btn_dologin;wait:1500;";

    /**
     * Each test starts from the same server data and logged-out state; the order matters, because
     * the reset is sent to the server that was just started.
     */
    @Before
    public void freshServer() throws Exception {
        StubServer.start();
        StubServer.admin("stub_reset", "");
        // USER is a static field, so without clearing it a login from an earlier test in the same
        // JVM would still count.
        MainService.USER = null;
    }

    /** The stores a list shows, in order. */
    static List<String> names(Activity a, int list) {
        ListView l = a.findViewById(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            if (l.getAdapter().getItem(i) instanceof Store) out.add(((Store) l.getAdapter().getItem(i)).getName());
        }
        return out;
    }

    static int historyRows(AppRun app) {
        ListView l = app.top().findViewById(R.id.search_history_list);
        // A list with no adapter yet counts as zero rows; otherwise footer views, such as the
        // clear-history entry, are subtracted so only keyword rows are counted.
        return l.getAdapter() == null ? 0 : l.getAdapter().getCount() - l.getFooterViewsCount();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException; the unchecked cast means a wrong T fails as a
        // ClassCastException at the caller.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /** Clicks a view of the dialog on top and returns the screen or device app it asked for. */
    static Intent clickInDialog(Activity a, int id) {
        // getNextStartedActivity takes the next intent from the shadow's queue, so each call
        // returns a newer intent, or null when the click started nothing.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void cityFeedShowsRatesAndOpensMerchantWithPhotosReviewsAndMoreDetail() throws Exception {
        AppRun app = new AppRun().home("长沙").play(MERCHANTS);
        List<String> feed = names(app.top(), R.id.business_list);
        // The feed holds the ten Changsha stores; the store in another city is left out.
        assertEquals(10, feed.size());
        assertFalse(feed.contains("株洲火锅城"));
        assertEquals("星光KTV", feed.get(0));   // nearest first
        assertEquals("10%", app.text("item_store_discount"));   // its rate from socket 5566
        // Stopping the server before the click makes the detail request fail; finally restarts it
        // even if the script throws, so the retry below and the next tests have a server.
        StubServer.stop();   // the merchant's details do not come: told, the spinner stops
        try {
            app.play("clickText:湘味小厨;wait:1000");
        } finally {
            StubServer.start();
        }
        assertEquals("商家加载失败,请稍后重试...", ShadowToast.getTextOfLatestToast());
        // Besides the failure toast, the loading dialog must be dismissed rather than left
        // spinning.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Going back and tapping the same store again, now with the server up, must load the
        // detail screen normally.
        app.play("back;clickText:湘味小厨;wait:1000");
        assertTrue(app.top() instanceof StoreActivity);
        assertEquals("最高返现8.00%", app.text("store_maxBackCash"));
        assertEquals("最低返现2.00%", app.text("store_minBackCash"));
        // This store takes payments, so the pay button has a click listener; the next test checks
        // a store where it has none.
        assertTrue(app.top().findViewById(R.id.store_pay).hasOnClickListeners());
        assertEquals("有点辣", app.text("store_comment_content1"));
        app.play("click:store_img");
        assertTrue(app.top() instanceof ImagePagerActivity);
        assertEquals("1/1", app.text("viewpager_count"));
        app.play("back;click:store_more_comment");
        // The full review list opened from the store screen holds three reviews, while the store
        // screen itself shows only the first review text.
        assertEquals(3, ((ListView) app.top().findViewById(R.id.list)).getCount());
        app.play("back;click:store_more");
        assertTrue(app.top() instanceof WebActivity);
        assertEquals("湘味小厨", app.text("include_action_title"));
    }

    @Test
    public void merchantWithoutPaymentReviewsOrDetailAndEventMerchant() throws Exception {
        // Opens a store reached through the life-services category, one with no cash-back, no
        // reviews and no extra detail.
        AppRun app = new AppRun().home("长沙").play(MERCHANTS + "clickText:生活服务;wait:1000;clickText:便民家政服务;wait:1000");
        assertEquals("最高返现0.00%", app.text("store_maxBackCash"));
        assertFalse(app.top().findViewById(R.id.store_pay).hasOnClickListeners());
        assertEquals(View.GONE, app.top().findViewById(R.id.store_comment_layout).getVisibility());
        app.play("click:store_more");
        assertEquals("该商家暂无更多详情!", ShadowToast.getTextOfLatestToast());
        app.play("back;back;clickText:婚庆;wait:1000;clickText:梦幻婚纱摄影;wait:1000");
        // A store with an event shows its web view and has the more-detail button disabled.
        assertEquals(View.VISIBLE, app.top().findViewById(R.id.store_webView).getVisibility());
        assertFalse(app.top().findViewById(R.id.store_more).isEnabled());
        app.play("click:store_share_big_btn");
        // Sharing while logged out asks to log in instead of opening the share dialog.
        assertEquals("检测到您未登录，是否登录?", app.text("dialog_msg"));
    }

    @Test
    public void categoryListFiltersByTypeAreaAndSortsByRatingOrCashBack() throws Exception {
        AppRun app = new AppRun().home("长沙").play(MERCHANTS + "clickText:购物;wait:1000");
        assertTrue(app.top() instanceof StoreListActivity);
        assertEquals("购物", ((Spinner) app.top().findViewById(R.id.businessType_spinner)).getSelectedItem());
        // The shopping category holds exactly these two stores; the spinner is preselected to the
        // category tapped on the feed.
        assertEquals(Arrays.asList("惠享推广中心", "步行街购物中心"), names(app.top(), R.id.business_list));
        assertEquals("3%", app.text("item_store_discount"));
        app.play("click:businessType_spinner;clickText:全部类型;wait:1000");
        assertEquals("星光KTV", names(app.top(), R.id.business_list).get(0));
        app.play("click:businessSearch_spinner;clickText:最高评分;wait:1000");
        assertEquals("惠享推广中心", names(app.top(), R.id.business_list).get(0));   // rated 5
        // the cash-back rates come over the socket after the list, and then sort it
        app.play("click:businessSearch_spinner;clickText:最高返现").until(() -> names(app.top(), R.id.business_list).indexOf("臭豆腐老店") == 0);
        assertEquals("臭豆腐老店", names(app.top(), R.id.business_list).get(0));   // 15%
        // The area filter narrows the list, which is polled with until until both Yuelu district
        // stores are shown in this order, instead of relying on a fixed wait.
        app.play("click:businessArea_spinner;clickText:岳麓区").until(() -> names(app.top(), R.id.business_list).equals(Arrays.asList("茶香阁茶楼", "梦幻婚纱摄影")));
        assertEquals(Arrays.asList("茶香阁茶楼", "梦幻婚纱摄影"), names(app.top(), R.id.business_list));
        app.play("clickText:茶香阁茶楼;wait:1000");
        assertEquals("茶香阁茶楼", app.text("store_title"));
        // a list first opened offline loads once the network is back
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.top().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        app.play("back;back;clickText:购物;wait:1000");
        shadowOf(cm).setActiveNetworkInfo(net);
        app.play("click:businessSearch_spinner;clickText:最高评分;wait:1000");
        assertEquals(Arrays.asList("惠享推广中心", "步行街购物中心"), names(app.top(), R.id.business_list));
    }

    @Test
    public void searchByKeywordOrHotTagKeepsHistoryNewestFirst() throws Exception {
        // Tapping search with the keyword field still empty keeps the search screen open and
        // records no history.
        AppRun app = new AppRun().home("长沙").play(MERCHANTS + "click:bar_search;click:img_search");
        assertTrue(app.top() instanceof SearchActivity);   // an empty keyword is ignored
        assertEquals(0, historyRows(app));
        app.play("type:actionbar_search_edit=湘;click:img_search;wait:1000");
        assertTrue(app.top() instanceof Search_Activity);
        // A keyword search opens the results screen, whose location line shows the searched
        // keyword.
        assertEquals("正在搜索：湘", app.text("business_my_location"));
        assertEquals(2, names(app.top(), R.id.business_list).size());
        app.play("clickText:湘江大酒店;wait:1000");
        assertEquals("湘江大酒店", app.text("store_title"));
        // Back twice returns to the search screen, where the food hot tag starts a search without
        // typing.
        app.play("back;back;clickText:美食;wait:1000");
        assertTrue(names(app.top(), R.id.business_list).contains("株洲火锅城"));   // a search is not limited to the city
        // The cancel button, with a keyword typed, also runs the search; a keyword with no match
        // shows the empty-result text containing that keyword.
        app.play("back;type:actionbar_search_edit=火星;click:tv_cancle;wait:1000");
        assertEquals("暂无“火星”相关搜索,请换个关键字试试", app.text("show_nosearch"));
        app.play("back;click:bar_search");
        // Three searches were made, the keyword one, the hot tag and the unmatched one, so three
        // history rows; the newest is shown first.
        assertEquals(3, historyRows(app));
        assertEquals("火星", app.text("item_search_history_text"));
        // Tapping a history row repeats that search.
        app.play("clickText:湘;wait:1000");
        assertTrue(app.top() instanceof Search_Activity);
    }

    @Test
    public void deletingEveryHistoryRowOrClearingLeavesNoHistory() throws Exception {
        AppRun app = new AppRun().home("长沙").play(MERCHANTS + "click:bar_search;type:actionbar_search_edit=湘;click:img_search;wait:1000;back;"
                + "type:actionbar_search_edit=茶;click:img_search;wait:1000;back;back;click:bar_search");
        // Two searches give two history rows once the search screen is reopened.
        assertEquals(2, historyRows(app));
        // Both rows are deleted, then the screen is left and reopened to check that the deletion
        // was stored, not just removed from the view.
        app.play("click:item_search_history_delete;click:item_search_history_delete;back;click:bar_search");
        assertEquals(0, historyRows(app));   // the last deleted row stays deleted
        app.play("type:actionbar_search_edit=湘;click:img_search;wait:1000;back;back;click:bar_search");
        assertEquals("湘", app.text("item_search_history_text"));
        // The clear entry removes all history at once.
        app.play("clickText:清除历史记录;back;click:bar_search");
        assertEquals(0, historyRows(app));
    }

    @Test
    public void favouriteShareAndCallAMerchant() throws Exception {
        // Favouriting while logged out opens the login screen, and a successful login returns to
        // the same store.
        AppRun app = new AppRun().home("长沙").play(MERCHANTS + "clickText:星光KTV;wait:1000;click:action_add_collect");
        assertTrue(app.top() instanceof LoginActivity);
        app.play(LOGIN);
        assertTrue(app.top() instanceof StoreActivity);
        // With the server down the favourite request fails; the next tap then adds it, and a
        // further tap removes it, so the failed attempt left nothing kept.
        StubServer.stop();   // a favourite the server never gets is told and not kept
        try {
            app.play("click:action_add_collect;wait:500");
        } finally {
            StubServer.start();
        }
        assertEquals("网络异常，请稍后重试", ShadowToast.getTextOfLatestToast());
        app.play("click:action_add_collect;wait:500");
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        app.play("click:action_add_collect;wait:500");
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        app.play("click:action_share");
        // The share dialog is titled with the store's name.
        ShadowAlertDialog share = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("星光KTV", share.getTitle().toString());
        // The share option is picked, then the phone button; this store has two numbers, so a
        // chooser dialog lists them.
        app.play("clickText:ShortMessage;click:store_tel_btn");   // two numbers: the device asks which
        assertEquals("0731-84110002", app.text("selete_one"));
        // The chooser's second entry dials the mobile number through ACTION_DIAL.
        Intent dial = clickInDialog(app.top(), R.id.selete_two);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000002", dial.getData().toString());
        app.play("back;back;clickText:湘味小厨;wait:1000");
        // A store with a single number dials directly, with no chooser dialog.
        app.top().findViewById(R.id.store_tel_btn).performClick();
        assertEquals("tel:0731-84110001", shadowOf(app.top()).getNextStartedActivity().getData().toString());
    }

    @Test
    public void routeToMerchantByCarBusOrFootThenNavigate() throws Exception {
        AppRun app = new AppRun().home("长沙").play(MERCHANTS + "clickText:湘味小厨;wait:1000;click:store_map;wait:1000");
        assertTrue(app.top() instanceof MapActivity);
        // The driving estimate is computed on opening the map and shown as a minutes label.
        assertTrue(app.text("map_btn_driving").matches("约\\d+分钟"));
        app.play("click:map_btn_walk;wait:1000");
        assertTrue(app.text("map_btn_walk").matches("约\\d+分钟"));
        // Choosing walking clears the driving label, so only the selected mode shows a time.
        assertEquals("", app.text("map_btn_driving"));
        app.play("click:map_btn_transit;wait:1000");
        assertTrue(app.text("map_btn_transit").matches("约\\d+分钟"));
        MapActivity map = (MapActivity) app.top();
        app.play("click:map_navi;wait:500");
        assertTrue(app.top() instanceof SimpleNaviActivity);
        assertEquals("正在导航，请按路线行驶", app.text("simple_navi_state"));
        app.play("back;click:map_navi;wait:500");   // navigating again: still one start and one end
        // The map's start and end point lists are read by reflection; navigating twice must
        // replace the points, not add to them.
        assertEquals(1, ((List<?>) field(map, "mStartPoints")).size());
        assertEquals(1, ((List<?>) field(map, "mEndPoints")).size());
        // a merchant without coordinates has no route
        app.play("back;back;back;back;clickText:建材家居;wait:1000;clickText:建材大市场;wait:1000;click:store_map;wait:500");
        assertEquals("参数错误,定位失败!", ShadowToast.getTextOfLatestToast());
        app.play("click:map_navi");   // nor a navigation
        // Navigation is refused too, so the map screen stays on top.
        assertTrue(app.top() instanceof MapActivity);
    }

    @Test
    public void nearbyMerchantsAreMarkersByCategoryAndOpenFromThePanel() throws Exception {
        AppRun app = new AppRun().home("长沙").play("click:main_nearBy;wait:1500");
        MapActivity map = (MapActivity) app.top();
        // markStores is keyed by store name; the test reads it again after filtering, since the
        // filter may replace the map.
        Map<String, Store> marked = field(map, "markStores");
        assertEquals(9, marked.size());   // all but the one without coordinates and the one in another city
        assertFalse(marked.containsKey("建材大市场"));
        app.play("click:include_action_btn;clickText:KTV;wait:1000");
        marked = field(map, "markStores");
        // After the KTV category filter the map holds only that one store.
        assertEquals(Arrays.asList("星光KTV"), new ArrayList<>(marked.keySet()));
        Marker ktv = null;
        // Scans the markers on screen for the KTV title; if none matched, ktv stays null and the
        // next line throws.
        for (Marker m : ((AMap) field(map, "aMap")).getMapScreenMarkers()) if ("星光KTV".equals(m.getTitle())) ktv = m;
        // The projection gives the marker's point relative to the map view; the map view's
        // on-screen origin is added, and the tap goes 20 pixels above that point.
        android.graphics.Point at = ((AMap) field(map, "aMap")).getProjection().toScreenLocation(ktv.getPosition());   // a finger on the marker
        int[] mapAt = new int[2];
        map.findViewById(R.id.map_map).getLocationOnScreen(mapAt);
        app.play("tap:" + (mapAt[0] + at.x) + "," + (mapAt[1] + at.y - 20));
        // Tapping the marker opens the panel showing that store, and tapping the panel opens the
        // store screen.
        assertEquals("星光KTV", app.text("item_store_title"));
        app.play("click:store_layout;wait:1000");
        assertTrue(app.top() instanceof StoreActivity);
        assertEquals("星光KTV", app.text("store_title"));
    }

    @Test
    public void myFavouritesOpenOneAndRemoveTheSelected() throws Exception {
        // Opening favourites while logged out asks for a login; after it, favourites are opened
        // again, and entering edit mode on an empty list only shows a toast.
        AppRun app = new AppRun().home("长沙").play("click:Main_btn_four;click:Mine_collect;" + LOGIN + "click:Mine_collect;wait:1000;click:include_action_btn");
        assertEquals("您还没有收藏", ShadowToast.getTextOfLatestToast());
        app.play("back;" + MERCHANTS + "clickText:湘味小厨;wait:1000;click:action_add_collect;wait:500;back;clickText:星光KTV;wait:1000;click:action_add_collect;wait:500;back;"
                + "click:Main_btn_four;click:Mine_collect;wait:1000");
        // The store favourited last is listed first.
        assertEquals(Arrays.asList("星光KTV", "湘味小厨"), names(app.top(), R.id.mycollect_list));
        app.play("clickText:湘味小厨;wait:1000");
        assertEquals("湘味小厨", app.text("store_title"));
        // Unfavouriting from the store screen takes effect in the list as soon as the favourites
        // screen is shown again.
        app.play("click:action_add_collect;wait:500;back;wait:1000");   // unfavourite there: the list reloads on return
        assertEquals(Arrays.asList("星光KTV"), names(app.top(), R.id.mycollect_list));
        ListView list = app.top().findViewById(R.id.mycollect_list);
        // A one-element array works as a mutable counter the anonymous observer can update, since
        // a captured local must be effectively final.
        int[] changes = {0};
        ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override public void onChanged() { changes[0]++; }
        });
        app.play("click:include_action_btn;click:collect_cancle");
        // Entering edit mode notifies exactly once, then deleting with nothing selected only shows
        // a toast.
        assertEquals(1, changes[0]);   // the edit mode is the one change: drawing its rows changes nothing
        assertEquals("您还没有选择", ShadowToast.getTextOfLatestToast());
        app.play("clickText:星光KTV;click:collect_cancle;wait:1000");
        assertTrue(ShadowToast.showedToast("删除成功"));
        // After deleting the selected store the adapter's backing list is empty.
        assertEquals(0, ((CollectAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getListSize());
    }

    /**
     * Favourites a store for the test account directly through the admin call, bypassing the UI,
     * as another device would.
     */
    static void favour(int store) throws Exception {
        StubServer.admin("supplier_fav", "email=13800000001&pwd=123456&type=1&tid=" + store);
    }

    @Test
    public void favouritesLoadAgainAfterAFailureAndNewOnesOpenAfterDeletingAllShown() throws Exception {
        // Two stores are favourited on the server before the app is even opened.
        favour(101);
        favour(102);
        AppRun app = new AppRun().home("长沙").play("click:Main_btn_four;click:Mine_collect;" + LOGIN + "click:Mine_collect;wait:1000");
        assertEquals(Arrays.asList("星光KTV", "湘味小厨"), names(app.top(), R.id.mycollect_list));
        // With the server down the reload on return fails; restarting it in finally keeps the
        // following steps and tests working.
        StubServer.stop();   // the reload on return fails
        try {
            app.play("clickText:湘味小厨;wait:1000;back;wait:1000");
        } finally {
            StubServer.start();
        }
        favour(102);   // the server again: only 星光KTV is a favourite
        // Returning from a store reloads the list from the server, so the server's change made
        // between the two visits is now shown.
        app.play("clickText:星光KTV;wait:1000;back;wait:1000");
        assertEquals(Arrays.asList("星光KTV"), names(app.top(), R.id.mycollect_list));
        // deleting every shown favourite while 湘味小厨 is favoured on another phone: it opens as a store
        app.play("click:include_action_btn;clickText:星光KTV");
        favour(101);
        app.play("click:collect_cancle;wait:1000;clickText:湘味小厨;wait:1000");
        assertEquals("湘味小厨", app.text("store_title"));
        // a delete that fails is told
        app.play("back;wait:1000;click:include_action_btn;clickText:湘味小厨");
        StubServer.stop();
        try {
            app.play("click:collect_cancle;wait:1000");
        } finally {
            StubServer.start();
        }
        assertEquals("网络异常，请稍后重试", ShadowToast.getTextOfLatestToast());
        // After the failed delete the toast is shown and the loading dialog is dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
