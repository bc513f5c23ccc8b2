/*
 * Covers the post feed, publishing and deleting posts, events and sign-ups, the message center,
 * the help page's script bridge, the update check and the splash's action button. Each is played
 * through AppRun against a freshly reset StubServer. Tests start logged out with no pending
 * update, because MainService keeps both in static fields. row and has find a list row by exact
 * text in any nested TextView, tap clicks a view and waits, and toast and spinning read
 * Robolectric's latest toast and dialog. Offline steps stop the server inside try/finally, so it
 * always comes back for the steps after.
 */
package com.misatro.mitun.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import com.misatro.mitun.AppRun;
import com.misatro.mitun.R;
import com.misatro.mitun.service.MainService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/** J48–J59: posts, events, messages, web pages and updates, driven through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class PostsEventsMessagesJobsTest {
    /**
     * Uses the same account as the packet tests, but starts on an already open login screen, so
     * callers tap a login entry first.
     */
    private static final String LOGIN = "type:login_account=13800000001;type:login_password=123456;click:login_btn_dologin;wait:1500";

    @Before
    public void freshServerLoggedOut() throws Exception {
        StubServer.start();
        StubServer.admin("stub_reset", "");
        // A login or update flag left in these static fields by an earlier test would carry over.
        MainService.USER = null;
        MainService.HAS_UPDATE = false;
    }

    private static AppRun loggedIn() throws Exception {
        // Opens the fourth tab, taps its login entry and signs in.
        return new AppRun().home("长沙").play("click:Main_btn_four;click:actionbar_login;" + LOGIN);
    }

    /** The row of a list that shows the text, or null. */
    private static View row(ListView list, String text) {
        // Only the list's current child views are searched, so a row scrolled out of view is not
        // found. null means no shown row has the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (has(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    private static boolean has(View v, String text) {
        // contentEquals compares characters with whatever CharSequence the view holds. It needs
        // the whole text to match, not a part of it.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            // Searches depth-first through nested groups, so the text may sit anywhere inside a
            // row.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static void tap(AppRun app, View v) throws Exception {
        v.performClick();
        // The wait gives the click's request or newly started screen time to settle.
        app.play("wait:800");
    }

    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /**
     * Reads the last dialog shown by any screen. The tests use it after a failed load to check
     * that the loading dialog was closed.
     */
    private static boolean spinning() { return ShadowDialog.getLatestDialog().isShowing(); }

    @Test
    public void feedShowsCityPostsOpensPicturesAndProfilesLikeNeedsLoginThenToggles() throws Exception {
        // Opening the third tab loads the city's feed.
        AppRun app = new AppRun().home("长沙").play("click:Main_btn_three;wait:1500");
        ListView feed = app.top().findViewById(R.id.make_money_list);
        assertNotNull(row(feed, "今天在湘味小厨吃到了超赞的鱼头"));
        tap(app, ((ViewGroup) row(feed, "李明").findViewById(R.id.gridview)).getChildAt(0));
        assertTrue(app.top() instanceof ImagePagerActivity);
        // The pager gets the post's picture URLs, each built from the server base and the
        // picture's path.
        assertEquals("http://www.app-server.example/./public/topic/1.jpg", app.top().getIntent().getStringArrayListExtra("data").get(0));
        app.play("back");
        // Tapping a poster's avatar opens their profile, titled with their name.
        tap(app, row(feed, "王芳").findViewById(R.id.iv_avatar));
        assertTrue(app.top() instanceof UserDetailActivity);
        assertEquals("王芳", app.text("include_action_title"));
        app.play("back");
        // a like: logged out it asks to log in first
        tap(app, row(feed, "王芳").findViewById(R.id.tv_activity_reply));
        assertTrue(app.top() instanceof LoginActivity);
        // After logging in from the prompt, the app is back on the feed and a like goes through.
        app.play(LOGIN);
        TextView likes = row(feed, "王芳").findViewById(R.id.tv_activity_reply);
        tap(app, likes);
        assertEquals("1", likes.getText().toString());
        assertEquals("点赞成功", toast());
        // The server's listing for this account must show post id 2 liked with a count of 1, so
        // the like was stored and not only drawn.
        assertTrue(StubServer.admin("nearbysharelist", "city_id=1&email=13800000001&pwd=123456").matches(".*\"id\":2,.*?\"point_like_status\":1,\"point_like_count\":1.*"));
        // A second tap undoes it: the count goes back to 0 with the cancel toast.
        tap(app, likes);
        assertEquals("0", likes.getText().toString());
        assertEquals("已取消赞", toast());
    }

    @Test
    public void publishNeedsLoginAndContentThenPostsTextWithPicturesToMyPostsAndCityFeed() throws Exception {
        // Publishing while logged out opens the login screen first.
        AppRun app = new AppRun().home("长沙").play("click:Main_btn_three;click:tv_say");
        assertTrue(app.top() instanceof LoginActivity);
        app.play(LOGIN + ";click:tv_say;click:include_action_btn");
        assertTrue(app.top() instanceof PublishedActivity);
        // Sending with empty content is refused by a toast and stays on the publish screen.
        assertEquals("请输入内容", toast());
        // The two add taps give the post two pictures, as the grid count below checks.
        app.play("type:published_content=橘子洲烟花真好看;picture:;click:published_add;click:published_add;click:include_action_btn;wait:2000");
        assertEquals("发布成功", toast());
        assertTrue(app.top() instanceof MainActivity);
        app.play("click:tv_mySay;wait:1500");
        View mine = row((ListView) app.top().findViewById(R.id.my_say_list), "橘子洲烟花真好看");
        assertEquals(2, ((ViewGroup) mine.findViewById(R.id.gridview)).getChildCount());
        String feed = StubServer.admin("nearbysharelist", "city_id=1");
        // The server's city feed must hold the text and mark the post has_image 1.
        assertTrue(feed.contains("橘子洲烟花真好看") && feed.contains("\"has_image\":1"));
    }

    @Test
    public void myPostsListOnlyMineAndDeleteRemovesAfterConfirm() throws Exception {
        AppRun app = loggedIn().play("click:Main_btn_three;click:tv_mySay;wait:1500");
        ListView mine = app.top().findViewById(R.id.my_say_list);
        // Another user's post must not appear in my list.
        assertNull(row(mine, "周末有人一起去美食节吗？"));
        tap(app, row(mine, "今天在湘味小厨吃到了超赞的鱼头").findViewById(R.id.image_cancle));
        // The delete icon asks first, and only the dialog's confirm button removes the post.
        app.play("click:dialog_photo;wait:1500");
        assertEquals("删除成功", toast());
        assertNull(row(mine, "今天在湘味小厨吃到了超赞的鱼头"));
        // My list on the server ends empty, so the deleted post was my only one.
        assertTrue(StubServer.admin("mytopic", "email=13800000001&pwd=123456").contains("\"item\":[]"));
    }

    @Test
    public void eventsShowStatesSignUpNeedsLoginOnceAndFillsAndMineListsOnlyJoined() throws Exception {
        AppRun app = new AppRun().home("长沙").play("click:main_event;wait:1500");
        ListView list = app.top().findViewById(R.id.xlist_list);
        // An event not yet open shows a countdown in hh:mm:ss whose hours are 01 or 02.
        assertTrue(((TextView) row(list, "茶艺沙龙").findViewById(R.id.item_event_btn)).getText().toString().matches("开抢: 0[12]:\\d\\d:\\d\\d"));
        // An event without an end shows the no-deadline text in place of a time.
        assertEquals("不限到期时间", ((TextView) row(list, "婚纱摄影体验日").findViewById(R.id.item_event_time)).getText().toString());
        app.play("clickText:茶艺沙龙");
        // Tapping an event that has not started only shows a toast and does not open it.
        assertEquals("活动未开始,请刷新重试!", toast());
        app.play("clickText:周末美食节;wait:1000");
        assertTrue(app.top() instanceof EventActivity);
        app.play("click:event_more_detail_text");
        // The detail page is loaded as HTML data, with the event picture's src made an absolute
        // URL on the event site.
        assertTrue(shadowOf((WebView) app.top().findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data.contains("src=\"http://www.eventsite.example/public/event/1_d.jpg"));
        app.play("back;click:event_register_btn;wait:800");
        // Signing up while logged out is refused with a prompt to log in.
        assertEquals("请先登录后再报名", toast());
        app.play("back;back;click:Main_btn_four;click:actionbar_login;" + LOGIN + ";click:Main_btn_one;click:main_event;wait:1500;clickText:周末美食节;wait:1000;click:event_register_btn;wait:800");
        assertEquals("报名成功", toast());
        app.play("click:event_register_btn;wait:800");
        // A second sign-up is refused as already signed up.
        assertEquals("您已报名该活动", toast());
        // Taking the other event's place leaves it full, so the list then shows it as taken.
        app.play("back;clickText:婚纱摄影体验日;wait:1000;click:event_register_btn;wait:800;back;back;click:main_event;wait:1500");
        list = app.top().findViewById(R.id.xlist_list);
        assertEquals("名额已抢光", ((TextView) row(list, "婚纱摄影体验日").findViewById(R.id.item_event_btn)).getText().toString());
        app.play("back;click:Main_btn_four;click:Mine_Layout_events;wait:1500");
        assertEquals("我参与的活动", app.text("include_action_title"));
        list = app.top().findViewById(R.id.xlist_list);
        assertEquals("已报名", ((TextView) row(list, "周末美食节").findViewById(R.id.item_event_btn)).getText().toString());
        assertNotNull(row(list, "婚纱摄影体验日"));
        // My events hold only the joined ones: both signed-up events, and not the one that has not
        // started.
        assertNull(row(list, "茶艺沙龙"));
        // in 株洲 a sign-up opens in 50 hours: the countdown counts the hours past a day
        app.play("back;click:Main_btn_one;click:actionbar_city_text;clickText:株洲;wait:1000;click:main_event;wait:1500");
        list = app.top().findViewById(R.id.xlist_list);
        String countdown = ((TextView) row(list, "读书分享会").findViewById(R.id.item_event_btn)).getText().toString();
        // 50 hours minus the seconds since loading reads 49:5x:xx, in hours rather than days.
        assertTrue(countdown, countdown.matches("开抢: 49:5\\d:\\d\\d"));
    }

    @Test
    public void eventsThatFailToLoadAreToldAndMyEventsLoadAgain() throws Exception {
        AppRun app = loggedIn().play("click:Main_btn_one;click:main_event;wait:1500");
        StubServer.stop();
        try {
            app.play("clickText:周末美食节;wait:1000");
            // With the server down, opening an event shows a network toast and closes the loading
            // dialog.
            assertEquals("网络异常，请稍后重试", toast());
            assertFalse(spinning());
            app.play("back;back;click:main_event;wait:1000");
            assertFalse(spinning());
            // The empty-list text reloads my events, and each failure must stop the spinner.
            app.play("back;click:Main_btn_four;click:Mine_Layout_events;wait:1000;click:xlist_no_item_text;wait:1000");
            assertFalse(spinning());
        } finally {
            StubServer.start();
        }
        // the password changed on another phone: refused; then signed up there with the old one back: shown
        StubServer.admin("updateaccount", "email=13800000001&pwd=123456&upd_password=abc123");
        app.play("click:xlist_no_item_text;wait:1000");
        // The app's stored password is now wrong, so the reload is refused with the failure toast.
        assertTrue(toast().startsWith("数据获取失败!"));
        StubServer.admin("stub_reset", "");
        // After the reset restores the old password, the sign-up is made straight on the server
        // (act_2=bm), and the reload lists it.
        StubServer.admin("eventdetail", "event_id=1&act_2=bm&email=13800000001&pwd=123456");
        app.play("click:xlist_no_item_text;wait:1500");
        assertNotNull(row(app.top().findViewById(R.id.xlist_list), "周末美食节"));
    }

    @Test
    public void messagesBadgeReadOpenDeleteAndBadgeGoesWhenAllRead() throws Exception {
        AppRun app = loggedIn();
        // The mine tab's red dot shows while messages are unread.
        assertEquals(View.VISIBLE, app.top().findViewById(R.id.mine_msg_red_point).getVisibility());
        app.play("click:Mine_Layout_message_center;wait:1500;clickText:欢迎使用惠享");
        assertTrue(app.top() instanceof MessageActivity);
        assertEquals("消费返现、抢红包，尽在惠享。", app.text("message_msg"));
        app.play("back;clickText:湘味小厨新品上线");
        assertTrue(app.top() instanceof MessageStoreActivity);
        app.play("click:message_store_layout");
        // The store message's layout opens the store page for id 101.
        assertEquals(101, app.top().getIntent().getIntExtra("id", 0));
        app.play("back;back;click:include_action_btn;click:bottom_btn");
        // Entering edit mode and deleting with nothing chosen is refused.
        assertEquals("请选择要删除的消息", toast());
        // Choosing one message and deleting removes only that row.
        app.play("clickText:欢迎使用惠享;click:bottom_btn;wait:1500");
        ListView list = app.top().findViewById(R.id.xlist_list);
        assertNull(row(list, "欢迎使用惠享"));
        assertNotNull(row(list, "湘味小厨新品上线"));
        app.play("back;wait:1000");
        assertTrue(app.top() instanceof MainActivity);
        // Every message left has been read, so the dot is gone back on the main screen.
        assertEquals(View.GONE, app.top().findViewById(R.id.mine_msg_red_point).getVisibility());
    }

    @Test
    public void messagesPulledWhileRefusedOrOfflineAreToldAndPulledAgainLater() throws Exception {
        AppRun app = loggedIn().play("click:Mine_Layout_message_center;wait:1500");
        StubServer.admin("updateaccount", "email=13800000001&pwd=123456&upd_password=abc123");   // changed on another phone
        PacketJobsTest.pull(app, R.id.xlist_list);
        // The password changed on the server, so this pull is refused.
        assertTrue(toast().startsWith("数据获取失败!"));
        StubServer.stop();
        try {
            PacketJobsTest.pull(app, R.id.xlist_list);
            assertEquals("网络异常，请稍后重试", toast());
        } finally {
            StubServer.start();
        }
        StubServer.admin("drop_pm", "email=13800000001&pwd=123456&pm_key=1");   // deleted on another phone
        // The next pull lists only what the server still holds for the account.
        PacketJobsTest.pull(app, R.id.xlist_list);
        ListView list = app.top().findViewById(R.id.xlist_list);
        assertNull(row(list, "欢迎使用惠享"));
        assertNotNull(row(list, "湘味小厨新品上线"));
    }

    @Test
    public void helpPageFromFeedAndItsPageOpensScreensAndDialogsThroughTheBridge() throws Exception {
        // The help entry loads the help page in a WebView.
        AppRun app = new AppRun().home("长沙").play("click:Main_btn_four;click:Mine_Layout_help;wait:500");
        WebView web = app.top().findViewById(R.id.web_view);
        assertEquals("http://www.app-help.example/mapi/Help/index.html", shadowOf(web).getLastLoadedUrl());
        // The bridge the page's script sees as "android" is called directly, as the page would
        // call it.
        WebAppInterface page = (WebAppInterface) shadowOf(web).getJavascriptInterface("android");
        // A dialog call shows the given message, and its ok button closes the dialog.
        page.dialogShow("提示", "红包已到账", true, "");
        app.play("wait:300");
        assertEquals("红包已到账", app.text("dialog_msg"));
        app.play("click:dialog_ok");
        assertTrue(!ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A share call opens a dialog for sharing.
        page.showShare("惠享", "消费返现", "http://www.app.example/a", "http://www.app.example/wx", "");
        app.play("wait:300");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // With empty texts and a screen name as its last argument, the call opens that screen
        // instead of a dialog.
        page.dialogShow("", "", false, "添加好友");
        app.play("wait:300");
        assertTrue(app.top() instanceof AddFriendsActivity);
    }

    @Test
    public void updateCheckSaysUpToDateThenOffersNewerVersionLink() throws Exception {
        AppRun app = new AppRun().home("长沙").play("click:Main_btn_four;click:setting_update;wait:1500");
        // The default feed reports nothing newer.
        assertEquals("已经是最新版本!", toast());
        // Once the feed reports versionCode 2 and name 2.0, the check offers it in an update
        // dialog.
        StubServer.admin("stub_feed", "versionCode=2&versionName=2.0");
        app.play("click:setting_update;wait:1500");
        assertEquals("更新提示:", app.text("dialog_title"));
        assertTrue(app.text("dialog_msg").startsWith("惠享App2.0"));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.dialog_ok).performClick();
        // The dialog's ok starts a view intent on the download link.
        Intent view = shadowOf(app.top()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://appfiles.example/App/mitun.apk", view.getDataString());
    }

    @Test
    public void launchScreenActionButtonOpensWebListThenMain() throws Exception {
        new AppRun().home("长沙").play("back;back");   // the feed is loaded, the app is left
        // Robolectric ends view animations at once, so the 1.5 s splash is held here while a finger taps its button
        ActivityController<LaunchActivity> splash = Robolectric.buildActivity(LaunchActivity.class).create().start().resume();
        // Only the left button shows, labeled as events.
        assertEquals(View.GONE, splash.get().findViewById(R.id.launch_right).getVisibility());
        TextView left = splash.get().findViewById(R.id.launch_left);
        assertEquals("活动", left.getText().toString());
        left.performClick();
        // The list screen is built from the intent the splash started, as the system would launch
        // it.
        ActivityController<WebActionActivity> actions = Robolectric.buildActivity(WebActionActivity.class, shadowOf(splash.get()).getNextStartedActivity()).setup();
        assertEquals("活动", ((TextView) actions.get().findViewById(R.id.include_action_title)).getText().toString());
        // The second row opens a web screen with that row's title and URL.
        shadowOf((ListView) actions.get().findViewById(R.id.list)).performItemClick(1);
        Intent web = shadowOf(actions.get()).getNextStartedActivity();
        assertEquals("返现说明", web.getStringExtra("title"));
        assertEquals("http://www.app.example/point/index.html", web.getStringExtra("url"));
        splash.pause().stop().resume();   // back from the list: on to the main screen
        assertEquals(MainActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        // The splash finishes, so backing out of main does not return to it.
        assertTrue(splash.get().isFinishing());
    }
}
