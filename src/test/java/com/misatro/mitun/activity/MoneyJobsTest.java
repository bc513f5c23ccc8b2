/*
 * Robolectric tests of the money screens, meaning earnings, withdrawals, bank cards, order records
 * and recharging, each driven by AppRun scripts after logging in the test account. Data is seeded
 * through StubServer admin calls, and before each test the server is reset and MainService.USER
 * cleared. Helpers build the card-binding script, read the latest toast and count list rows inside
 * the header and footer wrapper. Recharging swaps in a PayService gateway that records the payment
 * on the stub server, then restores a gateway that always fails.
 */
package com.misatro.mitun.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import com.misatro.mitun.AppRun;
import com.misatro.mitun.R;
import com.misatro.mitun.service.MainService;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import paystub.PayService;
import stubserver.StubServer;

/** J23-J30: earnings and their records, withdrawing and its history, bank cards, order records, recharging. */
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {
    /**
     * Unlike a bare login script, this one first opens the "mine" tab and its login entry, so it
     * can start from the home screen.
     */
    static final String LOGIN = "click:Main_btn_four;click:Mine_no_user;type:login_account=13800000001;type:login_password=123456;click:login_btn_dologin;wait:2000;";
    /**
     * The card number and ID pass the bind screen's checks; the binding test makes failing
     * variants that differ from them only in length or in the last digit.
     */
    static final String CARD = "6222021234567890128", ID = "430104199001011230";

    @Before
    public void freshServer() throws Exception {
        StubServer.start();
        StubServer.admin("stub_reset", "");
        MainService.USER = null;
    }

    /** On the bind screen: bank, holder, ID, card number and the address picked from the lists. */
    static String bind(String bank, String id, String card) {
        // The address is picked in three steps, province, city and district, each by its text; the
        // script then submits and waits.
        return "click:bank_bank_name;clickText:" + bank + ";type:bank_card_name=张三;type:bank_card_user_code=" + id + ";type:bank_card_code=" + card
                + ";click:bank_card_address;clickText:北京市;clickText:北京市;clickText:东城区;click:bank_card_register;wait:1000;";
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static int rows(AppRun app, int list) {
        // Counts rows of the wrapped adapter, so header and footer views such as the "more" footer
        // are not counted; the cast fails if the list has no header or footer wrapper.
        return ((HeaderViewListAdapter) ((ListView) app.top().findViewById(list)).getAdapter()).getWrappedAdapter().getCount();
    }

    @Test
    public void earningsOverviewShowsTheFiguresAndItsRecordsPageByTen() throws Exception {
        // Eleven orders of 100 at 2% give 22, and the referral below adds 2, so the earnings shown
        // are 24.00.
        for (int i = 0; i < 11; i++) StubServer.admin("stub_order", "user=13800000002&store=101&money=100");   // 2% to the referrer each
        StubServer.admin("register", "email=13900000009&password=123456&user_fid=13800000001");   // a referred member: 2 to the referrer as ad earnings
        AppRun app = new AppRun().home("长沙").play(LOGIN + "click:account_makeMoney;wait:1500");
        assertTrue(app.top() instanceof RebateActivity);
        assertEquals("24.00", app.text("rebate_backCashUser_money"));
        assertEquals("0.00", app.text("rebate_backCashPay_money"));
        assertEquals("24.00", app.text("rebate_backCashAll_money"));
        app.play("click:rebate_user_layout;wait:1000");
        assertEquals("收益记录", app.text("include_action_title"));
        // Only the first page of ten of the eleven records is shown; the footer loads the rest.
        assertEquals(10, rows(app, R.id.xlist_list));
        ListView list = app.top().findViewById(R.id.xlist_list);
        // The last adapter position is the footer, so getView returns the view with the "more"
        // hint.
        View more = list.getAdapter().getView(list.getCount() - 1, null, list);   // the footer at the end
        assertEquals("查看更多", ((android.widget.TextView) more.findViewById(R.id.xlistview_footer_hint)).getText().toString());
        more.performClick();
        app.play("wait:1000");
        assertEquals(11, rows(app, R.id.xlist_list));
        // The eleventh record is the member-purchase commission at the Hunan restaurant; clicking
        // its text is how the script checks it is shown.
        app.play("clickText:1级会员在湘味小厨消费提成");
        // the cash-back records (none yet): the toast and the empty text
        app.play("back;click:rebate_cost_layout;wait:1000");
        assertEquals("暂无收益记录!", toast());
        app.play("clickText:您还木有收益哦!");
    }

    @Test
    public void withdrawingAsksForACardThenChecksAmountAndCodeAndIsListed() throws Exception {
        AppRun app = new AppRun().home("长沙").play(LOGIN + "click:mine_takeMoney;wait:1000");
        // With no bank card bound, withdrawing first sends the user to the bind screen.
        assertEquals("请先绑定银行卡!", toast());
        assertTrue(app.top() instanceof RegisterBankCodeActivity);
        app.play(bind("工商银行", ID, CARD));
        assertTrue(app.top() instanceof TakeMoneyActivity);
        // The card is shown by its last four digits, 0128 from CARD.
        assertEquals("尾号: 0128", app.text("takeMoney_bankDetail"));
        assertEquals("你有50.00元返利，可提现50.00元", app.text("takeMoney_money"));
        // Each amount check happens on requesting the code: 5 is below the minimum of 10, and 60
        // is more than the 50.00 available.
        app.play("type:takeMoney_editText=5;click:code_resend");
        assertEquals("低于10无法提现", toast());
        app.play("type:takeMoney_editText=60;click:code_resend");
        assertEquals("可提现金额不足", toast());
        app.play("type:takeMoney_editText=45;click:code_resend;wait:1000");
        // Reads the code the server sent, from the num field of the admin reply's JSON.
        String code = new com.google.gson.JsonParser().parse(StubServer.admin("stub_sms", "phone=13800000001")).getAsJsonObject().get("num").getAsString();
        // Types a code that always differs from the real one, so the wrong-code toast is checked
        // no matter which code was sent.
        app.play("type:takeMoney_code=" + (code.equals("123456") ? "654321" : "123456") + ";click:takeMoney_btn");
        assertEquals("验证码错误,请重新输入!", toast());
        app.play("type:takeMoney_code=" + code + ";click:takeMoney_btn;wait:1000;clickText:恭喜您提现成功;clickText:确定");
        assertTrue(app.top() instanceof MainActivity);
        // 5 left: below the limit, the buttons are off
        app.play("click:mine_takeMoney;wait:1000");
        // 50 minus the 45 withdrawn leaves 5, below the 10 minimum, so the screen says so and the
        // submit button does not take clicks.
        assertEquals("余额未满10元,暂不能提现", app.text("takeMoney_not_enough"));
        assertTrue(!app.top().findViewById(R.id.takeMoney_btn).isClickable());
        // J26: the history, from the bar's 查询 and from the home tab's withdrawable earnings
        app.play("click:include_action_btn;wait:1000");
        // The single withdrawal of 45 is the only history row, and the same history opens from the
        // home tab's withdrawable-earnings entry.
        assertEquals(1, rows(app, R.id.xlist_list));
        app.play("clickText:工商银行;clickText:45.00;clickText:申请提现;back;back;click:Main_btn_one;click:account_redPacket;click:include_action_record;wait:1000");
        assertTrue(app.top() instanceof TakeMoneyHistory);
        assertEquals(1, rows(app, R.id.xlist_list));
    }

    @Test
    public void emptyWithdrawHistorySaysSo() throws Exception {
        // The whole check is this script, which ends by clicking the empty-history text.
        new AppRun().home("长沙").play(LOGIN + "click:Main_btn_one;click:account_redPacket;click:include_action_record;wait:1000;clickText:暂无提现记录!");
    }

    @Test
    public void bindingChecksEveryFieldThenCardsAreListedAndOneIsDeleted() throws Exception {
        AppRun app = new AppRun().home("长沙").play(LOGIN + "click:mine_bankCard;wait:1000;click:add_bankclick;click:bank_card_register");
        // Submitting with the fields empty asks for all the information.
        assertEquals("请将信息补充完整!", toast());
        app.play(bind("工商银行", ID, "62220212345678"));
        // A 14-digit card number is below the 15 to 19 digit range.
        assertEquals("银行卡卡号长度应该为15位到19位!", toast());
        app.play("type:bank_card_code=6222021234567890127;click:bank_card_register");
        assertEquals("请确认银行卡号是否正确!", toast());
        // The card field regroups the 19 typed digits in fours, leaving three at the end.
        assertEquals("6222 0212 3456 7890 127", app.text("bank_card_code"));   // spaced every four
        app.play("type:bank_card_code=" + CARD + ";type:bank_card_user_code=12345678901234;click:bank_card_register");
        // A 14-digit ID fails the 15-or-18 length rule; the next one has 18 digits but differs
        // from ID in its last digit and is refused as wrong.
        assertEquals("身份证号码长度应该为15位或18位!", toast());
        app.play("type:bank_card_user_code=430104199001011231;click:bank_card_register");
        assertEquals("请输入正确的身份证号码!", toast());
        app.play("type:bank_card_user_code=" + ID + ";click:bank_card_register;wait:1000");
        assertEquals("绑定成功!", toast());
        assertTrue(app.top() instanceof BankCardListActivity);
        // the same card again is refused by the server; then a card opened in Hong Kong (no district)
        app.play("click:include_action_btn;" + bind("工商银行", ID, CARD));
        // The server refuses a card that is already bound, and the bind screen stays open for the
        // next try.
        assertEquals("绑定失败!", toast());
        app.play("click:bank_card_address");
        ListView places = app.top().findViewById(R.id.list);
        // Scrolls the place list to its end so the Hong Kong rows exist as views the script can
        // click.
        places.setSelection(places.getCount() - 1);
        app.play("wait:300;clickText:香港特别行政区;clickText:香港特别行政区");
        // Hong Kong has no district level, so the address holds just two parts.
        assertEquals("香港特别行政区-香港特别行政区", app.text("bank_card_address"));
        app.play("click:bank_bank_name;clickText:建设银行;type:bank_card_code=6217000000000000012;click:bank_card_register;wait:1000");
        assertEquals(2, ((ListView) app.top().findViewById(R.id.list)).getAdapter().getCount());
        ListView cards = app.top().findViewById(R.id.list);
        // Long-pressing the first visible card asks whether to delete it; confirming leaves one
        // card.
        cards.getChildAt(0).performLongClick();
        app.play("clickText:是否删除此银行卡?;clickText:确定;wait:1000");
        assertEquals("删除成功!", toast());
        assertEquals(1, cards.getAdapter().getCount());
        app.play("back;click:mine_bankCard;wait:1000;clickText:建设银行");
    }

    @Test
    public void ordersAreFilteredByStateAndDatesOpenedAndDeleted() throws Exception {
        StubServer.admin("stub_order", "user=13800000001&store=101&money=88");
        StubServer.admin("stub_order", "user=13800000001&store=102&money=66&status=11");
        StubServer.admin("stub_order", "user=13800000001&store=104&money=50&status=10");
        StubServer.admin("stub_order", "user=13800000001&store=105&money=20");
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));   // a phone in China, as the server
        AppRun app = new AppRun().home("长沙").play(LOGIN + "click:Mine_consume;wait:1000");
        // Two of the four seeded orders are shown at first; the others were seeded with a status
        // value.
        assertEquals(2, rows(app, R.id.consume_list));   // confirmed ones first
        app.play("clickText:账户：13800000001");   // the search head is no record
        assertTrue(app.top() instanceof ConsumeListActivity);
        app.play("click:consume_menu_img;click:consume_state_00;wait:1000");
        assertEquals(1, rows(app, R.id.consume_list));
        app.play("clickText:待确认");
        assertEquals("状态：待确认", app.text("consume_state"));
        app.play("back;wait:1000;click:consume_menu_img;click:consume_state_03;wait:1000");
        // One state option lists all four orders, while another has none and shows the no-result
        // toast with an empty list.
        assertEquals(4, rows(app, R.id.consume_list));
        app.play("click:consume_menu_img;click:consume_state_02;wait:1000");
        assertEquals("没有查询到信息..", toast());
        assertEquals(0, rows(app, R.id.consume_list));
        // open one, then delete the newest
        app.play("click:consume_menu_img;click:consume_state_03;wait:1000;clickText:湘味小厨");
        assertTrue(app.top() instanceof ConsumeActivity);
        assertEquals("金额：88 元", app.text("consume_money"));
        assertEquals("状态：已确认", app.text("consume_state"));
        // Deleting from the list's first row, the newest record, leaves three.
        app.play("back;wait:1000;click:item_consume_delete;wait:1000");
        assertEquals(3, rows(app, R.id.consume_list));
        // dates: a future day, a span over a month, then this month up to today
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        app.play("click:consume_start_date;clickText:1;clickText:确定");
        assertEquals("请选择起止两个日期！", toast());
        app.play("clickText:1;clickText:>;clickText:1;clickText:2;clickText:确定");
        assertEquals("查询时间不能超过今日！", toast());
        app.play("clickText:<;clickText:<;clickText:<;clickText:1;clickText:>;clickText:>;clickText:1;clickText:确定");
        assertEquals("只能查询一个月区间消费记录", toast());
        app.play("clickText:1;clickText:" + today + ";clickText:确定");
        // %tF formats the date as year-month-day, which is how the end-date field shows today.
        assertEquals(String.format("%tF", Calendar.getInstance()), app.text("consume_end_date"));
        app.play("click:consume_search;wait:1000");
        // This month up to today still holds the three remaining orders.
        assertEquals(3, rows(app, R.id.consume_list));
    }

    @Test
    public void rechargeChecksTheAmountAndCreditsOnlyWhenPaid() throws Exception {
        AppRun app = new AppRun().home("长沙").play(LOGIN + "click:Mine_recharge;type:recharge_money=0;click:recharge_btn");
        // An amount of 0 is refused before any payment starts.
        assertEquals("输入金额有误，请重新输入..", toast());
        app.play("type:recharge_money=30;click:recharge_btn");
        // The gateway in place returns null, so the payment does not complete and the recharge
        // screen stays.
        assertEquals("充值未完成", toast());
        assertTrue(app.top() instanceof RechargeActivity);
        // The gateway records the recharge on the stub server and returns a reference starting
        // with T only when the reply contains a return of 1, otherwise null; an IOException also
        // returns null.
        PayService.setGateway((c, what, amount) -> {
            try {
                return StubServer.admin("stub_recharge", "user=13800000001&money=" + amount).contains("\"return\":1") ? "T" + amount : null;
            } catch (java.io.IOException e) {
                return null;
            }
        });
        try {
            app.play("click:recharge_btn;wait:1500");
        } finally {
            // Restoring a gateway that always returns null in finally keeps a passing payment from
            // reaching later tests.
            PayService.setGateway((c, w, a) -> null);
        }
        assertEquals("充值成功", toast());
        assertTrue(app.top() instanceof MainActivity);
        app.play("click:Main_btn_one;click:account_redPacket;wait:1000");
        // The 30 recharged is added to the 50.00 the reset account starts with, so 80.00 can be
        // withdrawn.
        assertEquals("80.00", app.text("can_take_money_account"));
    }
}
