/*
 * Drives the app's red-packet screens under Robolectric against StubServer, which each test resets
 * and seeds through its admin calls. Every test starts logged out, with the daily start time set
 * to midnight so the packet cards are open whenever the test runs. AppRun plays scripted taps,
 * typing and waits. The assertions read texts, toasts, the top screen and the badge count the app
 * broadcasts. PayService holds a static payment gateway: pay() installs one that moves money on
 * the server, and the teardown restores one that never pays. The other activity tests reuse pull.
 */
package com.misatro.mitun.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.misatro.mitun.AppRun;
import com.misatro.mitun.R;
import com.misatro.mitun.service.MainService;
import java.net.URLEncoder;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import paystub.PayService;
import stubserver.StubServer;

/** J18-J22: sending, grabbing and opening red packets, their records, moving them to the balance, the sent history. */
@RunWith(RobolectricTestRunner.class)
public class PacketJobsTest {
    /**
     * Taps the home screen's right button, types the test account and logs in. The 1.5 s wait lets
     * the login reply arrive before the next step.
     */
    static final String LOGIN = "click:home_o_right;type:login_account=13800000001;type:login_password=123456;click:login_btn_dologin;wait:1500";

    @Before
    public void freshServer() throws Exception {
        StubServer.start();
        StubServer.admin("stub_reset", "");
        // A midnight start opens the daily packet window from the first second of the day, so
        // sending and grabbing work at any hour.
        StubServer.admin("stub_config", "startTime=00:00:00");
        // USER is static and outlives a test, so it is cleared here; otherwise an earlier login
        // would leave this test already signed in.
        MainService.USER = null;
    }

    @After
    public void unpaid() {
        // The gateway is static too, so it is put back to one answering null, which the pay
        // screens treat as unpaid; the recharge toast in the first test shows this.
        PayService.setGateway((c, what, amount) -> null);
    }

    /** A gateway that pays: recharges credit the account, packets are made on the stand-in from the pay screen's order. */
    static void pay() {
        // The gateway gets the screen's context, what is paid ("recharge" or else a packet) and
        // the amount, and returns a trade number or null. For a packet it rebuilds the order from
        // the pay screen's intent extras. random is 0 when a single amount was given and 1
        // otherwise, and the message is URL-encoded so its text survives the query string.
        PayService.setGateway((c, what, amount) -> {
            try {
                Intent in = ((android.app.Activity) c).getIntent();
                String r = "recharge".equals(what) ? StubServer.admin("stub_recharge", "user=13800000001&money=" + amount)
                        : StubServer.admin("stub_packet", "user=13800000001&money=" + amount + "&count=" + in.getStringExtra("bonuscount")
                        + "&random=" + (in.hasExtra("singlemoney") ? 0 : 1) + "&message=" + URLEncoder.encode(in.getStringExtra("title"), "UTF-8"));
                // Only a reply holding "return":1 counts as paid. The nanoTime suffix gives each
                // payment its own trade number.
                return r.contains("\"return\":1") ? "T" + System.nanoTime() : null;
            } catch (java.io.IOException e) {
                // The admin call's IOException cannot leave the lambda checked, so it is rethrown
                // unchecked and fails the test.
                throw new IllegalStateException(e);
            }
        });
    }

    static AppRun sendScreen() throws Exception {
        // Logs in from home, taps the nationwide packet card, and takes its dialog's send button
        // to the send screen.
        return new AppRun().home("长沙").play(LOGIN + ";click:home_packet_layout_world;wait:800;click:dialog_home_packet_send;wait:800");
    }

    @Test
    public void memberPacketIsRechargedPaidSentGrabbedNationwideAndListedAsSent() throws Exception {
        AppRun app = sendScreen();
        // The account starts at 50.00. A paid recharge of 20 must give 50 + 20 = 70.00 below.
        assertEquals("50.00", app.text("send_packet_balance"));
        app.play("click:send_packet_recharge;type:recharge_money=20;click:recharge_btn");
        // With the default gateway answering null, the recharge stays incomplete and the balance
        // is unchanged.
        assertEquals("充值未完成", ShadowToast.getTextOfLatestToast());
        pay();
        app.play("click:recharge_btn;wait:800");
        assertEquals("70.00", app.text("send_packet_balance"));
        app.play("type:send_packet_edit_number=3;type:send_packet_edit_money=2;click:send_packet_money_hint");   // 普通红包: 2 each
        // Three packets at a fixed 2 each give a total of 3 × 2 = ￥6.00, and the order screen
        // repeats the count and the single amount.
        assertEquals("￥6.00", app.text("packet_money"));
        app.play("type:send_packet_edit_msg=新年快乐;click:send_btn");
        assertEquals("红包个数：3，单个金额：￥2", app.text("packet_pay_count"));
        app.play("click:packet_pay_btn;wait:1000");
        // After payment the app is back on the main screen. The nationwide card names the channel,
        // and its label must start right of the title's right edge.
        assertTrue(app.top() instanceof MainActivity);
        assertEquals("全国红包通道", app.text("home_packet_time_world"));
        assertTrue(app.top().findViewById(com.misatro.mitun.R.id.home_packet_time_world).getLeft() > app.top().findViewById(com.misatro.mitun.R.id.home_packet_title_world).getRight());   // at the right, clear of the title
        // the sender may now grab nationwide packets, his own too
        app.play("click:home_packet_layout_world;wait:800;clickText:新年快乐;click:grab_packet;wait:800");
        // The grab takes one share of the 3 × 2 packet: 2.00.
        assertEquals("2.00", app.text("open_picket_money"));
        // history of the packets sent, and their total
        app.play("back;click:include_packet_img;click:packet_send;wait:800");
        // The sent history sums its one packet: 6.00 over a count of 1.
        assertEquals("6.00", app.text("packet_history_head_money"));
        assertEquals("发出红包1个", app.text("packet_history_head_count"));
        app.play("click:include_action_btn;wait:800");
        assertEquals("发出的红包", app.text("include_action_title"));
        // On the full list the head must be laid out and visible, and it must repeat the same
        // total and count.
        assertTrue(app.top().findViewById(com.misatro.mitun.R.id.packet_obtain_head_money).isShown());   // the head is on screen
        assertEquals("6.00", app.text("packet_obtain_head_money"));
        assertEquals("发出红包1个", app.text("packet_obtain_head_count"));
    }

    @Test
    public void sendingChecksAmountAndCount() throws Exception {
        AppRun app = sendScreen();
        app.play("type:send_packet_edit_number=3;type:send_packet_edit_money=0.02");
        // With 3 packets and 0.02 typed, the total reads ￥0.00 and the too-low hint becomes
        // visible.
        assertEquals("￥0.00", app.text("packet_money"));
        assertTrue(app.top().findViewById(com.misatro.mitun.R.id.send_packet_money_too_low_hint).isShown());
        app.play("type:send_packet_edit_money=10000;click:send_btn");
        // An amount of 10000 is refused with a toast.
        assertEquals("请填写正确的红包金额", ShadowToast.getTextOfLatestToast());
        app.play("type:send_packet_edit_money=10;type:send_packet_edit_number=999;click:send_btn");
        // With a valid amount of 10, a count of 999 is refused.
        assertEquals("请填写正确的红包数量", ShadowToast.getTextOfLatestToast());
        app.play("type:send_packet_edit_number=12345678901;click:send_btn");
        // 12345678901 is past Integer.MAX_VALUE (2147483647). The count rule must hold even for
        // text that cannot fit an int.
        assertEquals("请填写正确的红包数量", ShadowToast.getTextOfLatestToast());
        // None of the refusals leaves the send screen.
        assertTrue(app.top() instanceof SendPacketActivity);
    }

    @Test
    public void nearbyPacketIsGrabbedOpenedRecordedAndMovedToTheBalance() throws Exception {
        // Seeds one packet at store 101: 10 split into 2 equal shares (random=0), so each grab
        // gets 10 / 2 = 5.00.
        StubServer.admin("stub_packet", "store=101&money=10&count=2&random=0&message=" + URLEncoder.encode("开业大吉", "UTF-8"));
        // Pulling the home tab's refresh frame fetches the packet state. The card shows one
        // packet, and the launcher badge is set to 1.
        AppRun app = new AppRun().home("长沙").play(LOGIN + ";swipe:material_style_ptr_frame;wait:1000");
        assertEquals("1", app.text("home_packet_point"));
        assertEquals(1, badge());
        app.play("click:home_packet_layout;wait:800");
        // no server: the pull ends with a toast; with the server back (seeded again) the next pull lists the packet again
        StubServer.stop();
        // The finally restarts the server even if the pull throws, so later steps have it. The
        // config and the packet are sent again below.
        try {
            pull(app, R.id.myPacket_list);
        } finally {
            StubServer.start();
        }
        // The offline pull ends with the timeout toast and the header back at its pull hint, so
        // the refresh does not hang.
        assertEquals("请求超时，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertEquals("下拉刷新", app.text("xlistview_header_hint"));
        StubServer.admin("stub_config", "startTime=00:00:00");
        StubServer.admin("stub_packet", "store=101&money=10&count=2&random=0&message=" + URLEncoder.encode("开业大吉", "UTF-8"));
        pull(app, R.id.myPacket_list);
        app.play("clickText:湘味小厨");
        // The store's packet screen shows the message it was seeded with.
        assertEquals("开业大吉", app.text("packet_status_text"));
        app.play("click:grab_packet;wait:800");
        // The grab gets one of the two shares: 5.00.
        assertEquals("5.00", app.text("open_picket_money"));
        // the list again: nothing left to grab for this user
        app.play("back;wait:800");
        // The user's only packet is taken, so the badge drops to 0.
        assertEquals(0, badge());
        // the records: not arrived yet, so nothing can be moved out
        app.play("click:include_packet_img;click:packet_receive;wait:800");
        assertEquals("5.00", app.text("packet_no_account"));
        assertEquals("未到帐", app.text("packet_state"));
        app.play("click:include_action_btn;wait:800;click:affirm_out_money");
        // The 5.00 has not arrived yet, so the move-out screen has nothing to move.
        assertEquals("您当前没有可转出的红包余额", ShadowToast.getTextOfLatestToast());
        // Marks the user's packets as arrived on the server. The refresh after it lists the 5.00
        // as on account.
        StubServer.admin("stub_arrive", "user=13800000001");
        app.play("back;click:qurry_packket_list;wait:800");
        assertEquals("5.00", app.text("packet_to_account"));
        app.play("click:include_action_btn;wait:800;click:affirm_out_money;wait:800");
        assertEquals("转出成功，金额已转入您的账户余额", app.text("dialog_msg"));
        app.play("click:affirm;wait:800");
        // Confirming the success dialog returns to the records screen.
        assertTrue(app.top() instanceof PacketDetailActivity);
        // A 0.01 recharge reads the balance back: 50.00 start + 5.00 moved + 0.01 = 55.01.
        assertTrue(StubServer.admin("stub_recharge", "user=13800000001&money=0.01").contains("\"balance\":55.01"));
        // no server: the records' pull ends with a toast and the spinner stops
        StubServer.stop();
        try {
            pull(app, R.id.myPacket_detail_list);
        } finally {
            StubServer.start();
        }
        // The records' failure toast starts with the access-error text, unlike the list's timeout
        // text.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("访问错误"));
        assertEquals("下拉刷新", app.text("xlistview_header_hint"));
    }

    @Test
    public void recordDatesMustBePastAndWithinAMonth() throws Exception {
        // Opens the received-packet records, whose start and end fields open a date picker.
        AppRun app = new AppRun().home("长沙").play(LOGIN + ";click:home_packet_layout;wait:800;click:include_packet_img;click:packet_receive;wait:800");
        java.util.Calendar c = java.util.Calendar.getInstance();
        app.play("click:start_time;clickText:1;clickText:确定");
        // Confirming with only one day chosen is refused: both dates are needed.
        assertEquals("请选择起止两个日期！", ShadowToast.getTextOfLatestToast());
        app.play("clickText:1;click:start_time;clickText:" + c.get(java.util.Calendar.DAY_OF_MONTH) + ";clickText:>;clickText:1;clickText:确定");
        // A start of today and an end on the 1st of next month is refused, because the end lies
        // after today.
        assertEquals("查询时间不能超过今日！", ShadowToast.getTextOfLatestToast());
        app.play("clickText:<;clickText:<;clickText:<;clickText:1;clickText:>;clickText:>;clickText:1;clickText:确定");
        // Paging back three months for one date and forward two for the other spans about two
        // months, which is refused as over a month.
        assertEquals("只能查询一个月区间消费记录", ShadowToast.getTextOfLatestToast());
        app.play("clickText:<;clickText:1;clickText:>;clickText:1;clickText:确定");
        // The 1st of last month to the 1st of this month is accepted. The start field shows
        // prevMonth's year and month with day 01.
        assertEquals(String.format("%tY-%<tm-01", prevMonth()), app.text("start_time"));
    }

    /** A finger pulls the list down from its top and lets go. */
    static void pull(AppRun app, int list) throws Exception {
        android.view.View v = app.top().findViewById(list);
        long t = android.os.SystemClock.uptimeMillis();
        // Presses near the list's top (y 10), drags 590 px down within 50 ms and releases at 100
        // ms. All three events share down time t, so they form one gesture.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 10, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 100, 600, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 100, 600, 0));
        // The wait lets the refresh request finish or fail before the caller asserts.
        app.play("wait:1000");
    }

    /**
     * Calendar.add moves back one month and clamps the day if it does not exist. The caller uses
     * only the year and month.
     */
    private static java.util.Calendar prevMonth() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.MONTH, -1);
        return c;
    }

    /** The launcher's badge count: the last count ShortcutBadger broadcast. */
    private static int badge() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Walks the recorded broadcasts newest first, so the latest badge update wins. -1 means no
        // update was sent or it carried no count.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction())) return sent.get(i).getIntExtra("badge_count", -1);
        }
        return -1;
    }
}
