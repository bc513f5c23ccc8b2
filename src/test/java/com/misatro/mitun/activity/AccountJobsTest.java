/*
 * Drives the app under Robolectric with AppRun step scripts made of steps like "click:", "type:",
 * "wait:", "clickText:", "swipe:", "picture:" and "back". It then checks the top activity, view
 * texts, the latest toast, the static MainService fields and the stub server's records. Before
 * each test the stub server is started and reset to its seeded accounts, and MainService.USER is
 * cleared, so every test starts logged out. The helpers build step strings (login) or query the
 * server's admin channel for JSON (server, sms). Stopping and restarting the server inside
 * try/finally makes requests fail for a while, and the finally keeps the server up for the rest of
 * the run even if a step throws.
 */
package com.misatro.mitun.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.misatro.mitun.AppRun;
import com.misatro.mitun.R;
import com.misatro.mitun.entity.SortModel;
import com.misatro.mitun.service.MainService;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/** J2-J12: switching city, logging in, registering, resetting and changing the password, the profile, the avatar, logging out, the account summary. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Opens the fourth bottom tab, the screen with the Mine_* views; the trailing semicolon lets
     * more steps be appended.
     */
    static final String MINE = "click:Main_btn_four;";

    @Before
    public void freshServer() throws Exception {
        // The server must run before the admin reset can reach it.
        StubServer.start();
        StubServer.admin("stub_reset", "");
        // USER is static, so it would carry a login over from an earlier test in the same JVM.
        MainService.USER = null;
    }

    static String login(String account, String pwd) {
        // The 1500 ms wait lets the login answer arrive before the caller's next step or assertion
        // reads the screen.
        return "type:login_account=" + account + ";type:login_password=" + pwd + ";click:login_btn_dologin;wait:1500;";
    }

    /** The last text the stand-in's SMS gateway sent to the phone: its code or password. */
    static String sms(String phone) throws Exception {
        // Reads the "num" field of the admin reply; the tests type it in as the code or password.
        return server("stub_sms", "phone=" + phone).get("num").getAsString();
    }

    static JsonObject server(String act, String query) throws Exception {
        // Parses the admin reply as a JSON object; a reply that is not an object makes
        // getAsJsonObject throw and fails the test.
        return new JsonParser().parse(StubServer.admin(act, query)).getAsJsonObject();
    }

    static String toast() {
        // Only the latest toast is visible here, so each assertion must come right after the step
        // that raised its toast.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void cityIsFoundByPinyinOrHotButtonAndSwitched() throws Exception {
        AppRun app = new AppRun().home("长沙");
        assertEquals("长沙", app.text("actionbar_city_text"));
        // The pinyin filter "xiang" leaves exactly one city row, checked next.
        app.play("click:actionbar_city_text;type:filter_edit=xiang");
        ListView list = app.top().findViewById(R.id.country_lvcountry);
        assertEquals(1, list.getAdapter().getCount());
        app.play("clickText:湘潭;wait:1000");
        assertTrue(app.top() instanceof MainActivity);
        assertEquals("湘潭", app.text("actionbar_city_text"));
        assertEquals("切换成功!", toast());
        app.play("click:actionbar_city_text;clickText:热门城市");   // the hot-city header's blank space is no city
        assertTrue(app.top() instanceof CitySortListActivity);
        app.play("click:beijing;wait:1000");
        assertEquals("北京", app.text("actionbar_city_text"));
        // The static INDEX_CITY is checked as well as the bar label, so the switch must have
        // reached the shared state.
        assertEquals("北京", MainService.INDEX_CITY.getName());
    }

    @Test
    public void sideBarLetterSelectsItsFirstCityBelowTheHotCities() throws Exception {
        AppRun app = new AppRun().home("长沙").play("click:actionbar_city_text");
        View bar = app.top().findViewById(R.id.city_sidrbar);
        // The bar is split into 27 equal slots, A..Z then #; X is slot 23 counted from 0, so
        // 23.5/27 is the middle of its slot. For a height of 540 px, y = 470.
        float y = bar.getHeight() * (23.5f / 27);   // X of A..Z#
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at x = 5 is enough for the list selection checked below.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        ListView list = app.top().findViewById(R.id.country_lvcountry);
        // 湘潭 is expected as the first row under X, below the hot cities.
        assertEquals("湘潭", ((SortModel) list.getItemAtPosition(list.getSelectedItemPosition())).getName());
    }

    @Test
    public void failedSwitchIsToldAndTheCityStays() throws Exception {
        AppRun app = new AppRun().home("长沙").play("click:actionbar_city_text");
        // With the server down, the switch request fails, and the finally restarts the server.
        StubServer.stop();
        try {
            app.play("clickText:株洲;wait:1500");
        } finally {
            StubServer.start();
        }
        assertEquals("切换失败,请稍后重试...", toast());
        // The failed switch leaves the shared city unchanged.
        assertEquals("长沙", MainService.INDEX_CITY.getName());
    }

    @Test
    public void loginShowsTheUserOnMineAndRefusesBadInput() throws Exception {
        // 111111 is the wrong password for this seeded account, so the login screen stays up.
        AppRun app = new AppRun().home("长沙").play(MINE + "click:actionbar_login;" + login("13800000001", "111111"));
        assertEquals("密码错误", toast());
        assertTrue(app.top() instanceof LoginActivity);
        // "abc" is not a phone number and draws a different toast from a wrong password.
        app.play(login("abc", "123456"));
        assertEquals("账户有误,请重新输入!", toast());
        app.play(login("13800000001", "123456"));
        assertTrue(app.top() instanceof MainActivity);
        assertEquals("李明", app.text("Mine_name"));
        assertEquals("爱吃湘菜", app.text("Mine_login_msg"));
        assertEquals(View.GONE, app.top().findViewById(R.id.actionbar_login).getVisibility());
        assertEquals(View.GONE, app.top().findViewById(R.id.Mine_no_user).getVisibility());
    }

    @Test
    public void registerWithPhoneCodeAndReferrerLogsIn() throws Exception {
        // 13800000002 is a seeded account, so asking for a code marks the number as taken.
        AppRun app = new AppRun().home("长沙").play(MINE + "click:bar_register;type:et_number=13800000002;click:bt_getcode;wait:800");
        assertEquals(View.VISIBLE, app.top().findViewById(R.id.number_has_exist).getVisibility());
        // 000000 is not the texted code.
        app.play("type:et_number=13900000001;click:bt_getcode;wait:800;type:update_new_pwd2=000000;click:commit");
        assertEquals("您的验证码输入有误", toast());
        app.play("type:et_number=13900000003;type:update_new_pwd2=" + sms("13900000001") + ";click:commit");
        assertTrue(app.top() instanceof RegisterActivity);   // the code was sent to another number
        app.play("type:et_number=13900000001;type:update_new_pwd2=" + sms("13900000001") + ";click:commit");
        assertTrue(app.top() instanceof RegisterPwdActivity);
        // "qwe" has 3 characters, below the 6-character minimum.
        app.play("type:one_password=qwe;type:two_password=qwe;click:btn_register;wait:800");
        assertEquals("密码不能低于6位数", toast());
        app.play("type:one_password=qwe123;type:two_password=qwe124;click:btn_register");
        assertEquals("两次输入密码不一致，请重新输入", toast());
        // Naming 13800000001 as referrer makes the new account that user's direct member.
        app.play("type:one_password=qwe123;type:two_password=qwe123;type:recommender_number=13800000001;click:btn_register;wait:1500");
        assertTrue(app.top() instanceof MainActivity);
        assertEquals("13900000001", MainService.USER.getUser_email());
        assertTrue(MainService.USER.getUser_name().startsWith("zsb"));
        // The referrer's direct count goes from the seeded 1 member to 2.
        assertEquals(2, server("login", "email=13800000001&pwd=123456").get("member_total_direct").getAsInt());
    }

    @Test
    public void registerWithoutPasswordTextsOneToLogInWith() throws Exception {
        AppRun app = new AppRun().home("长沙").play(MINE + "click:bar_register;type:et_number=13900000002");
        StubServer.stop();
        try {
            // The 2500 ms wait spans the failed code request while the server is down.
            app.play("click:bt_getcode;wait:2500");
        } finally {
            StubServer.start();
        }
        assertEquals("获取验证码", app.text("bt_getcode"));   // a failed request stops the countdown
        app.play("click:bt_getcode;wait:800");
        // include_action_btn skips choosing a password, so the server texts one, which sms()
        // returns.
        app.play("type:update_new_pwd2=" + sms("13900000002") + ";click:commit;click:include_action_btn;wait:1500");
        assertEquals("密码发送成功!", toast());
        assertTrue(app.top() instanceof LoginActivity);
        app.play(login("13900000002", sms("13900000002")));
        assertTrue(app.top() instanceof MainActivity);
        assertEquals("13900000002", MainService.USER.getUser_email());
    }

    @Test
    public void forgottenPasswordIsResetByTextedCode() throws Exception {
        // 1380000 has only 7 digits and is refused before any code is asked for.
        AppRun app = new AppRun().home("长沙").play(MINE + "click:actionbar_login;click:login_forgetPassword;type:forgetpwd_phone=1380000;clickText:获取验证码");
        assertEquals("手机格式有误,请重新输入!", toast());
        app.play("type:forgetpwd_phone=13800000002;clickText:获取验证码;wait:800;type:code_et=000000;click:code_btn");
        assertEquals("验证码错误,请重新输入!", toast());
        // The right code passes, but the two new passwords differ.
        app.play("type:code_et=" + sms("13800000002") + ";click:code_btn;type:update_new_pwd=zxc789;type:update_new_pwd2=zxc788;click:update_name_btn");
        assertEquals("两次输入密码不一致!", toast());
        app.play("type:update_new_pwd2=zxc789;click:update_name_btn;wait:1500");
        assertEquals("密码修改成功", toast());
        assertTrue(app.top() instanceof LoginActivity);
        app.play(login("13800000002", "zxc789"));
        assertEquals("王芳", MainService.USER.getUser_name());
    }

    @Test
    public void nicknameSignatureAndPasswordAreChangedThenLoggedOut() throws Exception {
        // Submitting the name screen untouched sends an empty name.
        AppRun app = new AppRun().home("长沙").play(MINE + "click:actionbar_login;" + login("13800000001", "123456") + "click:Mine_Layout_setting;click:account_name;click:update_name_btn");
        assertEquals("用户名不能为空!", toast());
        ((EditText) app.top().findViewById(R.id.update_name_name)).setText("  ");   // only spaces: the server refuses it
        app.play("wait:1000;click:update_name_btn;wait:1000");
        // This toast has no "!" unlike the one above, which separates the server's refusal of
        // spaces from the empty-field check.
        assertEquals("用户名不能为空", toast());
        // The refused name leaves the local user unchanged.
        assertEquals("李明", MainService.USER.getUser_name());
        app.play("type:update_name_name=小明;click:update_name_btn;wait:1000;click:account_sign;type:update_sign=早起的鸟;click:update_sign_btn;wait:1000");
        assertTrue(app.top() instanceof AccountActivity);
        app.play("back");
        assertEquals("小明", app.text("Mine_name"));
        assertEquals("早起的鸟", app.text("Mine_login_msg"));
        // Logging in through the admin channel reads what the server stored, not what the app
        // shows.
        JsonObject seen = server("login", "email=13800000001&pwd=123456");
        assertEquals("小明", seen.get("user_name").getAsString());
        assertEquals("早起的鸟", seen.get("signature").getAsString());
        // J7: a new password logs the user out to the login screen
        app.play("click:Mine_Layout_setting;click:account_pwd;type:update_old_pwd=123456;type:update_new_pwd=123456;type:update_new_pwd2=123456;click:update_name_btn");
        // Old and new passwords are equal.
        assertEquals("新密码不能与原密码一致!", toast());
        app.play("type:update_old_pwd=654321;type:update_new_pwd=abc123;type:update_new_pwd2=abc123;click:update_name_btn;wait:1000");
        assertEquals("原密码错误", toast());
        // Only the old password is retyped; the new fields still hold abc123 from the previous
        // step.
        app.play("type:update_old_pwd=123456;click:update_name_btn;wait:1500");
        assertTrue(app.top() instanceof LoginActivity);
        assertNull(MainService.USER);
        app.play(login("13800000001", "abc123"));
        assertEquals("小明", app.text("Mine_name"));
        // J11: log out
        app.play("click:Mine_Layout_setting;click:setting_logout;click:dialog_ok;wait:1000");
        assertTrue(app.top() instanceof MainActivity);
        assertNull(MainService.USER);
        assertEquals("点击登录", app.text("Mine_name"));
        assertEquals(View.VISIBLE, app.top().findViewById(R.id.Mine_no_user).getVisibility());
        assertEquals(View.VISIBLE, app.top().findViewById(R.id.actionbar_login).getVisibility());
    }

    @Test
    public void avatarFromCameraOrGalleryIsCroppedAndUploaded() throws Exception {
        AppRun app = new AppRun().home("长沙").play(MINE + "click:actionbar_login;" + login("13800000001", "123456") + "click:Mine_Layout_setting;picture:;click:account_avatar;click:dialog_photo;wait:1500");
        String first = server("login", "email=13800000001&pwd=123456").get("user_avatar").getAsString();
        // The stored avatar path carries the user's id, 1001 for this account.
        assertTrue(first, first.contains("/u1001_"));
        assertNotNull(MainService.USER.getLogo());
        app.play("picture:hello;click:account_avatar;click:dialog_camera;wait:1500");
        String second = server("login", "email=13800000001&pwd=123456").get("user_avatar").getAsString();
        // A second upload must give a new stored path, not overwrite the first name.
        assertTrue(second, second.contains("/u1001_") && !second.equals(first));
        // the gallery hands over a picture its provider no longer has
        RoboCursor none = new RoboCursor();
        none.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        // A cursor with the DATA column and no rows: the provider knows the URI but has no file
        // for it.
        none.setResults(new Object[0][]);
        Uri gone = Uri.parse("content://gallery.example/images/7");
        shadowOf(app.top().getContentResolver()).setCursor(gone, none);
        // The result is handed straight to the top activity as if the gallery had returned the
        // vanished picture.
        shadowOf(app.top()).receiveResult(new Intent(Intent.ACTION_PICK).setType("image/*"), Activity.RESULT_OK, new Intent().setData(gone));
        assertEquals("图片没找到", toast());
    }

    @Test
    public void mineSummaryIsRefreshedByPulling() throws Exception {
        AppRun app = new AppRun().home("长沙").play(MINE + "click:actionbar_login;" + login("13800000001", "123456"));
        assertEquals("0.00", app.text("tv_userMoney"));
        server("stub_order", "user=13800000002&store=101&money=100");   // the referred member pays: 2% to the referrer
        // Pulling the refresh frame reloads the summary; the 2000 ms wait lets the answer land.
        app.play("swipe:material_style_ptr_frame;wait:2000");
        // 2% of 100 is 2.00, shown both as balance and as earnings.
        assertEquals("2.00", app.text("tv_userMoney"));
        assertEquals("2.00", app.text("tv_makeMoney"));
        // The one referred member, 13800000002, is counted.
        assertEquals("1", app.text("Mine_Layout_all_vip_count"));
    }
}
