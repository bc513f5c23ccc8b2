/*
 * Exercises the home tab: promotion tiles, the scanner, ordering and paying at a merchant, shaking
 * for cash back, and the daily card for the right to send a packet. StubServer is reset and
 * MainService.USER cleared before each test. Payments pass through PayService's static gateway.
 * payOrders sets it to create server orders with a chosen status, and the teardown sets one that
 * never pays.
 */
package com.misatro.mitun.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.misatro.mitun.AppRun;
import com.misatro.mitun.activity.EventActivity;
import com.misatro.mitun.activity.MainActivity;
import com.misatro.mitun.activity.MipcaActivityCapture;
import com.misatro.mitun.activity.PayActivity;
import com.misatro.mitun.activity.SendPacketActivity;
import com.misatro.mitun.activity.ShakeActivity;
import com.misatro.mitun.activity.StoreActivity;
import com.misatro.mitun.activity.TakeOrderActivity;
import com.misatro.mitun.activity.WebActivity;
import com.misatro.mitun.service.MainService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import paystub.PayService;
import stubserver.StubServer;

/** J13-J17: home promotions, scanning, paying a merchant, shaking for cash-back, the daily packet qualification. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Same login as PacketJobsTest.LOGIN, starting from the home screen's right button.
     */
    static final String LOGIN = "click:home_o_right;type:login_account=13800000001;type:login_password=123456;click:login_btn_dologin;wait:1500";

    @Before
    public void freshServer() throws Exception {
        StubServer.start();
        StubServer.admin("stub_reset", "");
        MainService.USER = null;
    }

    @After
    public void unpaid() {
        // Answering null leaves any later pay screen unpaid, which is what the first pay attempt
        // in the shake test expects.
        PayService.setGateway((c, what, amount) -> null);
    }

    /** A gateway that pays orders: the order is made on the stand-in with the given status. */
    static void payOrders(int store, String status) {
        // Ignores the context and what is paid, and makes an order for the given store and amount.
        PayService.setGateway((c, what, amount) -> {
            try {
                String r = StubServer.admin("stub_order", "user=13800000001&store=" + store + "&money=" + amount + "&status=" + status);
                // replaceAll keeps only the order_id value of the reply. A reply with no match is
                // returned whole.
                return r.replaceAll(".*\"order_id\":\"(\\w+)\".*", "$1");
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void homePromotionsOpenTheirStoreEventAndPage() throws Exception {
        // The wait lets the home promotions load.
        AppRun app = new AppRun().home("长沙").play("wait:1000");
        assertEquals("周末美食节", app.text("main_midImage_text1"));
        app.play("click:main_bigImage1");
        // The big image opens store 101's page.
        assertEquals(101, app.top().getIntent().getIntExtra("id", 0));
        app.play("back;click:main_midImage_layout1");
        assertTrue(app.top() instanceof EventActivity);
        app.play("back;click:main_midImage_layout2");
        assertTrue(app.top() instanceof WebActivity);
        app.play("back;click:item_flow_img");
        assertTrue(app.top() instanceof StoreActivity);
        // A flow item opens store 106's page.
        assertEquals(106, app.top().getIntent().getIntExtra("id", 0));
    }

    @Test
    public void scannedMerchantCodeOpensItsOrderOtherTextAsksToOpenALink() throws Exception {
        AppRun app = new AppRun().home("长沙");
        // A code holding a store URL with id 101 opens that merchant's order screen.
        app.play("picture:http://www.app-server.example/store.php?id=101;click:home_o_left;wait:800");
        assertTrue(app.top() instanceof TakeOrderActivity);
        assertEquals("湘味小厨", app.text("take_order_name"));
        StubServer.stop();   // the merchant's details do not come: told
        try {
            app.play("back;picture:http://www.app-server.example/store.php?id=101;click:home_o_left;wait:800");
        } finally {
            StubServer.start();
        }
        assertEquals("网络异常，请稍后重试", ShadowToast.getTextOfLatestToast());
        // A store link whose id is not a number is refused with a toast, and the app returns to
        // the main screen.
        app.play("back;picture:http://www.app-server.example/store.php?id=abc;click:home_o_left");
        assertTrue(app.top() instanceof MainActivity);
        assertEquals("该链接有误！", ShadowToast.getTextOfLatestToast());
        app.play("picture:hello world;click:home_o_left");
        // Plain text is shown in a dialog, and its ok button cannot open it as a link.
        assertEquals("hello world", app.text("dialog_msg"));
        app.play("click:dialog_ok");
        assertEquals("无法打开此链接！", ShadowToast.getTextOfLatestToast());
        app.play("picture:100% sure;click:home_o_left");
        // Text holding % is shown exactly as scanned.
        assertEquals("100% sure", app.text("dialog_msg"));
        // An empty picture yields no code, so the capture screen stays open with a retry toast.
        app.play("click:dialog_ok;picture:;click:home_o_left");
        assertTrue(app.top() instanceof MipcaActivityCapture);
        assertEquals("未识别到二维码，请重新拍摄", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payingAPickedMerchantThenShakingGivesCashBack() throws Exception {
        AppRun app = new AppRun().home("长沙").play(LOGIN);
        // The order screen's name opens the merchant picker, sorted here by highest rating.
        app.play("click:home_o_right;click:take_order_name;wait:1000;click:businessSearch_spinner;clickText:最高评分;wait:1000");
        android.widget.ListView picker = app.top().findViewById(com.misatro.mitun.R.id.business_list);
        assertEquals("惠享推广中心", ((com.misatro.mitun.entity.Store) picker.getItemAtPosition(1)).getName());   // rated 5
        app.play("clickText:湘味小厨;wait:800;type:take_order_money=100");
        // An order of 100 shows cash back from ￥2.00 to ￥8.00.
        assertEquals("￥ 8.00", app.text("take_order_maxBackCash"));
        assertEquals("￥ 2.00", app.text("take_order_minBackCash"));
        app.play("click:take_order_Btn");
        assertEquals("最高返现：￥8.00", app.text("pay_back"));
        app.play("click:pay_btn");   // the billing service answers unpaid
        assertTrue(app.top() instanceof PayActivity);
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
        // From here on, orders for store 101 are made with status "00", which the shake then finds
        // as paid.
        payOrders(101, "00");
        app.play("click:pay_btn");
        assertTrue(app.top() instanceof ShakeActivity);
        app.play("shake;wait:1500");
        String won = app.text("shake_msg");
        assertTrue(won, won.startsWith("恭喜您获得返现 "));
        // Keeps only the digits and dots of the message to read the amount, which must lie between
        // the shown bounds: 2 ≤ back ≤ 8.
        double back = Double.parseDouble(won.replaceAll("[^0-9.]", ""));
        assertTrue(won, back >= 2 && back <= 8);
    }

    @Test
    public void orderChecksAmountOnlinePayAndPaidStatus() throws Exception {
        AppRun app = new AppRun().home("长沙").play(LOGIN);
        app.play("picture:http://www.app-server.example/store.php?id=103;click:home_o_left;wait:800");
        // Store 103 refuses online pay, and its pay button is not visible.
        assertEquals("本店不支持线上支付！", ShadowToast.getTextOfLatestToast());
        assertTrue(app.top().findViewById(com.misatro.mitun.R.id.take_order_Btn).getVisibility() != android.view.View.VISIBLE);
        app.play("back;picture:http://www.app-server.example/store.php?id=102;click:home_o_left;wait:800;type:take_order_money=0");
        // With an amount of 0 the cash back is 0.00, and the pay button does not leave the order
        // screen.
        assertEquals("￥ 0.00", app.text("take_order_maxBackCash"));
        app.play("click:take_order_Btn");
        assertTrue(app.top() instanceof TakeOrderActivity);
        // an order the payment left unconfirmed: the shake finds no paid order
        payOrders(102, "10");
        app.play("type:take_order_money=30;click:take_order_Btn;click:pay_btn;shake;wait:1500");
        // The shake's query fails with a toast, and the message keeps its default text.
        assertEquals("未知错误，查询失败..", ShadowToast.getTextOfLatestToast());
        assertEquals("手机摇一摇，得返现！", app.text("shake_msg"));
    }

    @Test
    public void winningTheDailyQualificationLeadsToSendingAPacket() throws Exception {
        StubServer.admin("stub_config", "startTime=00:00:00");
        AppRun app = new AppRun().home("长沙").play(LOGIN);
        // With the start at midnight the window is open, and five qualifications are left.
        assertEquals("剩余资格：5", app.text("home_packet_msg_world"));
        app.play("click:home_packet_layout_world;wait:800");
        assertTrue(app.text("dialog_home_packet_title").startsWith("恭喜您抢到发红包资格"));
        // After winning, the card reads as grabbed, and the dialog's send button leads to the send
        // screen.
        assertEquals("已抢资格", app.text("home_packet_title_world"));
        app.play("click:dialog_home_packet_send");
        assertTrue(app.top() instanceof SendPacketActivity);
    }

    @Test
    public void qualificationCardCountsDownBeforeTheStartAndTellsWhenNoneIsLeft() throws Exception {
        // A start of 23:59:59 lies ahead unless the test runs in that last second, so the card
        // shows the daily time and the dialog counts down.
        StubServer.admin("stub_config", "startTime=23:59:59");
        AppRun app = new AppRun().home("长沙").play(LOGIN);
        assertEquals("每日23:59", app.text("home_packet_title_world"));
        app.play("click:home_packet_layout_world");
        assertTrue(app.text("dialog_home_packet_title").startsWith("每日23:59 资格快抢还剩"));
        // An open window with a quota of 0 leaves nothing to grab. After the refresh the card
        // shows none left, and the dialog says all are taken.
        StubServer.admin("stub_config", "startTime=00:00:00&quota=0");
        app.play("click:dialog_home_packet_send;swipe:material_style_ptr_frame;wait:1000");   // pulling the home tab fetches the state again
        assertEquals("暂无资格", app.text("home_packet_title_world"));
        app.play("click:home_packet_layout_world;wait:800");
        assertEquals("很遗憾，会员红包资格已被抢完！", app.text("dialog_home_packet_title"));
    }
}
