package com.misatro.mitun.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.CallLog.Calls;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.misatro.mitun.AppRun;
import com.misatro.mitun.Devices;
import com.misatro.mitun.R;
import com.misatro.mitun.service.MainService;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/** J31–J37: call-back calls, contacts, invitations and members. */
@RunWith(RobolectricTestRunner.class)
public class CallAndFriendsJobsTest {
    private static final String LINK = "http://www.app.example/invite.php?uid=MTAwMQ==";   // uid 1001 in Base64
    private AppRun app;

    @Before
    public void start() throws Exception {
        MainService.USER = null;   // each test logs in itself
        app = new AppRun().home("长沙");
        StubServer.admin("stub_reset", "");   // the seeded accounts, no minutes used
    }

    @After
    public void settle() throws Exception {
        app.play("wait:2000");   // answers still under way land in this app, not in the next test's
    }

    private void login(String account, String pwd) throws Exception {
        app.play("click:Main_btn_four;click:Mine_Layout_phone;type:login_account=" + account + ";type:login_password=" + pwd + ";click:login_btn_dologin;wait:1000");
    }

    /** The texts of the shown views with this id on the top screen (list rows in order). */
    private List<String> texts(String id) {
        Activity a = app.top();
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), a.getResources().getIdentifier(id, "id", a.getPackageName()), out);
        return out;
    }

    /** Waits for the call-back screen to come and show the server's answer. */
    private void answered() throws Exception {
        app.until(() -> app.top() instanceof CallPhoneActivity && !"正在回拨…".equals(app.text("call_state")));
    }

    private static void collect(View v, int id, List<String> out) {
        if (v.getId() == id && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    @Test
    public void j31CallBackFromDialPadContactsAndRecentsUsesFreeMinutes() throws Exception {
        login("13800000001", "123456");
        app.play("click:Mine_Layout_phone;wait:1000;click:Phone_btn_one");
        assertEquals("本月剩余\n150分钟", app.text("phone_mine_center_title"));
        assertEquals("13800000001", app.text("Phone_mine_phone"));
        // a contact saved in the phone's contacts app is found by the digits typed on the dial pad
        app.play("click:Phone_btn_three;click:keybord_btnDel;contact:张三=139 1234 5678;wait:1000;click:Phone_btn_four;click:keybord_btn1;click:keybord_btn3;click:keybord_btn9");
        assertEquals(Arrays.asList("张三"), texts("item_phone_contacts_name"));
        app.play("clickText:张三");
        answered();
        assertTrue(app.top() instanceof CallPhoneActivity);
        assertEquals("13912345678", app.text("call_phone"));
        assertEquals("回拨成功，请注意接听来电", app.text("call_state"));
        // back on the dial pad a typed number is called; a second tap at once is refused
        app.play("back;type:Phone_bar_input=13700001111");
        View call = app.top().findViewById(com.misatro.mitun.R.id.Phone_btn_call);
        call.performClick();
        call.performClick();
        assertEquals("您的操作过于频繁!", ShadowToast.getTextOfLatestToast());
        answered();   // a call-back is logged only once the server has placed it
        assertEquals("13700001111", app.text("call_name"));
        // the calls are in the recents, newest first; a recent call calls again
        app.play("back;back;click:Mine_Layout_phone;wait:1000;click:Phone_btn_two");
        assertEquals(Arrays.asList("13700001111", "张三"), texts("item_phone_history_name"));
        assertEquals(Arrays.asList("刚刚", "刚刚"), texts("item_phone_history_time"));
        app.play("clickText:张三");
        answered();
        app.play("back;click:Phone_btn_one;wait:1000");
        assertEquals("本月剩余\n147分钟", app.text("phone_mine_center_title"));
    }

    @Test
    public void j31RecentsKeepTheNewestCallOfANumberDropShortNumbersAndUsedUpMinutesStopCalls() throws Exception {
        login("13800000001", "123456");
        long now = System.currentTimeMillis();
        logCall("13800000002", Calls.MISSED_TYPE, now - 330000);   // 5.5 and 30.5 minutes ago
        logCall("13800000002", Calls.INCOMING_TYPE, now - 3 * 86400000L);
        logCall("110", Calls.OUTGOING_TYPE, now);
        logCall("10086", Calls.REJECTED_TYPE, now - 1830000);
        logCall(null, Calls.INCOMING_TYPE, now - 60000);   // a withheld number is left out
        StubServer.admin("stub_call", "user=13800000001&minutes=150");
        app.play("click:Mine_Layout_phone;wait:1000;click:Phone_btn_two");
        assertEquals(Arrays.asList("13800000002", "10086"), texts("item_phone_history_name"));
        assertEquals(Arrays.asList("5分钟前", "30分钟前"), texts("item_phone_history_time"));
        TextView missed = (TextView) ((ViewGroup) app.top().findViewById(com.misatro.mitun.R.id.Phone_list)).getChildAt(0).findViewById(com.misatro.mitun.R.id.item_phone_history_name);
        assertEquals(0xffff0000, missed.getCurrentTextColor());
        app.play("clickText:10086;wait:1000");
        assertEquals("本月免费通话时长已用完", app.text("call_state"));
        app.play("back;click:Phone_btn_one");
        assertEquals("本月剩余\n0分钟", app.text("phone_mine_center_title"));
    }

    private void logCall(String number, int type, long date) {
        ContentValues v = new ContentValues();
        v.put(Calls.NUMBER, number);
        v.put(Calls.TYPE, type);
        v.put(Calls.DATE, date);
        app.top().getContentResolver().insert(Calls.CONTENT_URI, v);
    }

    @Test
    public void j32ContactsAreAddedEditedAndDeletedFromTheDialer() throws Exception {
        login("13800000001", "123456");
        app.play("click:Mine_Layout_phone;wait:1000;click:Phone_btn_three;click:keybord_btnDel;contact:王芳=13800000002;click:keybord_btnDel;contact:张三=+86 139 1234 5678;wait:1000");
        assertEquals(Arrays.asList("王芳", "张三"), texts("item_phone_contacts_name"));
        assertEquals("搜索2位联系人", ((TextView) app.top().findViewById(com.misatro.mitun.R.id.Phone_contact_edit)).getHint().toString());
        app.play("type:Phone_contact_edit=+86");   // the search takes its text as it is
        assertEquals(Arrays.asList("张三"), texts("item_phone_contacts_name"));
        app.play("type:Phone_contact_edit=");
        // edited in the contacts app: the detail and, on the broadcasts, the dialer's list follow
        app.play("tap:100,290;click:contact_detail_edit;contact:王小芳=13800000009");   // a finger on 王芳's row
        assertEquals("王小芳", app.text("contact_detail_name"));
        assertEquals("13800000009", app.text("contact_detail_phone"));
        app.play("back;wait:1000");
        assertEquals(Arrays.asList("王小芳", "张三"), texts("item_phone_contacts_name"));
        app.play("type:Phone_contact_edit=张;clickText:张三;click:contact_detail_delete;click:dialog_ok;wait:1000");
        assertTrue(app.top() instanceof KeyboardActivity);
        assertEquals(Arrays.asList("王小芳"), texts("item_phone_contacts_name"));
        app.play("clickText:王小芳");   // the row shown opens its own contact
        assertEquals("王小芳", app.text("contact_detail_name"));
        app.play("back");
        // a number with no contact: create one with it, then the dial pad finds it
        app.play("click:Phone_btn_four;type:Phone_bar_input=18800001234");
        assertEquals(Arrays.asList("创建新联系人", "添加到现有联系人"), texts("item_phone_contacts_name"));
        app.play("clickText:创建新联系人");
        assertEquals(Intent.ACTION_INSERT, Devices.asked.getAction());
        assertEquals("18800001234", Devices.asked.getStringExtra("phone"));
        app.play("contact:李四=18800001234;wait:1000;type:Phone_bar_input=1880000");
        assertEquals(Arrays.asList("李四"), texts("item_phone_contacts_name"));
        app.play("click:Phone_btn_three");   // and the contacts tab has it too
        assertEquals(Arrays.asList("李四", "王小芳"), texts("item_phone_contacts_name"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the gallery decodes the saved file as a device does
    public void j33j34ReferralLinkIsSharedAndItsQrCodeShownAndSaved() throws Exception {
        login("13800000001", "123456");
        app.play("click:Main_btn_one;click:main_add_friends");
        assertEquals("添加好友", app.text("include_action_title"));
        Bitmap qr = ((BitmapDrawable) ((ImageView) app.top().findViewById(com.misatro.mitun.R.id.add_friends_core)).getDrawable()).getBitmap();
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(LINK, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText());
        // the share sheet: the message with the short link, the long link with my id
        app.play("click:add_friends_share");
        String shared = ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
        assertTrue(shared, shared.startsWith("注册惠享，消费返现抢红包！http://www.app.example/s/") && shared.endsWith("\n" + LINK));
        app.play("back;longClick:add_friends_core;clickText:保存到手机");
        File saved = new File(MainService.codeTempFile, "13800000001code.jpg");
        assertTrue(saved.length() > 0);
        assertEquals("保存成功 路径为:" + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j33j34WithoutLoginThereIsNoCodeAndTheBareLinkIsShared() throws Exception {
        app.play("click:main_add_friends");
        assertNull(((BitmapDrawable) ((ImageView) app.top().findViewById(com.misatro.mitun.R.id.add_friends_core)).getDrawable()).getBitmap());
        assertFalse(app.top().findViewById(com.misatro.mitun.R.id.add_friends_code_msg).isShown());
        app.play("click:add_friends_share");
        assertEquals("检测到您未登录，是否登录?", app.text("dialog_msg"));
        app.play("click:dialog_cancel");
        String shared = ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
        assertTrue(shared, shared.endsWith("\nhttp://www.app.example/invite.php?"));
        app.play("back;longClick:add_friends_core;clickText:保存到手机");   // no code to save
        assertEquals("暂无二维码,保存失败！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j35ContactsAreInvitedBySmsFromTheInviteScreenAndTheContactList() throws Exception {
        login("13800000001", "123456");
        app.play("click:Main_btn_one;click:main_add_friends;contact:王芳=13800000002;contact:张三=13912345678;click:add_friends_sendMsg");
        assertTrue(app.top() instanceof SendPhoneActivity);
        app.play("type:add_friends_phone_edittext=1391234;click:add_friends_phone_btn");
        assertEquals("手机格式有误!", ShadowToast.getTextOfLatestToast());
        // "通讯录" picks the number from the contacts
        app.play("click:add_friends_contact");
        assertEquals("确定", app.text("contact_btn"));
        app.play("clickText:张三;click:contact_btn");
        assertEquals("13912345678", app.text("add_friends_phone_edittext"));
        app.play("click:add_friends_phone_btn");
        assertEquals("smsto:13912345678", Devices.asked.getDataString());
        assertTrue(Devices.asked.getStringExtra("sms_body").startsWith("注册惠享，消费返现抢红包！http://www.app.example/s/"));
        assertTrue(app.top() instanceof AddFriendsActivity);
        // the dialer's "invite friends": several contacts in one message, none is refused
        app.play("back;click:Main_btn_four;click:Mine_Layout_phone;wait:1000;click:Phone_btn_one;click:phone_mine_friends;click:contact_btn");
        assertEquals("请选择联系人", ShadowToast.getTextOfLatestToast());
        app.play("clickText:王芳;clickText:张三;click:contact_btn");
        assertEquals("smsto:13800000002,13912345678", Devices.asked.getDataString());
        assertTrue(app.top() instanceof KeyboardActivity);
    }

    @Test
    public void j36ReferredMembersAreListedByLevel() throws Exception {
        login("13800000001", "123456");
        app.play("click:Mine_Layout_all_vip");
        assertEquals(Arrays.asList("1", "0", "0"), Arrays.asList(app.text("Mine_Layout_vip1_count"), app.text("Mine_Layout_vip2_count"), app.text("Mine_Layout_vip3_count")));
        app.play("click:Mine_Layout_vip1;wait:1000");
        assertEquals("直接会员收益(元)", app.text("junior_head_title"));
        assertEquals(Arrays.asList("王芳"), texts("item_junior_name"));
        assertEquals(Arrays.asList("13800000002"), texts("item_junior_phone"));
        // a reload that is refused (the password changed on another phone) or finds no server stops its spinner
        StubServer.admin("updateaccount", "email=13800000001&pwd=123456&upd_password=abc123");
        PacketJobsTest.pull(app, R.id.xlist_list);
        assertEquals("下拉刷新", app.text("xlistview_header_hint"));
        StubServer.stop();
        try {
            PacketJobsTest.pull(app, R.id.xlist_list);
        } finally {
            StubServer.start();   // seeded again: the password is back
        }
        assertEquals("网络异常，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertEquals("下拉刷新", app.text("xlistview_header_hint"));
        // no second-level members: the hint leads to inviting friends
        app.play("back;click:Mine_Layout_vip2;wait:1000;clickText:您还木有会员朋友哦,快去邀请好友一起嗨吧!!");
        assertTrue(app.top() instanceof AddFriendsActivity);
    }

    @Test
    public void j37NearbyMembersLeaveMeOutAndOpenAProfile() throws Exception {
        login("13800000002", "654321");
        app.play("click:Mine_Layout_nearBy_vip;wait:1000");
        assertEquals(Arrays.asList("李明"), texts("item_user_name"));
        assertEquals(Arrays.asList("个性签名: 爱吃湘菜"), texts("item_user_signature"));
        // a pull while the server is down is told; a pull after it is back loads the list again
        StubServer.stop();
        try {
            PacketJobsTest.pull(app, R.id.xlist_list);
            assertEquals("网络异常，请稍后重试", ShadowToast.getTextOfLatestToast());
        } finally {
            StubServer.start();
        }
        StubServer.admin("updateaccount", "email=13800000001&pwd=123456&upd_signature=" + java.net.URLEncoder.encode("爱喝茶", "UTF-8"));
        PacketJobsTest.pull(app, R.id.xlist_list);
        assertEquals(Arrays.asList("个性签名: 爱喝茶"), texts("item_user_signature"));
        app.play("clickText:李明");
        assertTrue(app.top() instanceof UserDetailActivity);
        assertEquals("李明", app.text("userDetail_name"));
        assertEquals("爱喝茶", app.text("userDetail_signature"));
    }
}
