/*
 * Hosts the app's four-tab main screen: a swipeable pager of home, merchant, discover and mine
 * fragments, driven by a bottom radio group, with a top bar that changes per tab. Background work
 * runs through broadcasts to and from MainService, whose static fields (USER, INDEX_CITY,
 * PACKET_STATE, REQUEST_QUEUE, the thread pool) are shared state read throughout. Volley requests
 * load banners and share messages, and plain sockets carry AES-wrapped JSON for red-packet and
 * cash-back queries. Worker threads never touch views; they post codes to mHandler, which
 * handleMessage turns into UI updates. The fragments call back through the OnFragmentUpdate
 * interface built in init().
 */
package com.misatro.mitun.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.reflect.TypeToken;
import com.misatro.mitun.R;
import com.misatro.mitun.adapter.MainFragmentAdapter;
import com.misatro.mitun.entity.Advs;
import com.misatro.mitun.entity.City;
import com.misatro.mitun.entity.ShareAdv;
import com.misatro.mitun.fragment.HomeFragment;
import com.misatro.mitun.fragment.MineFragment;
import com.misatro.mitun.fragment.SaveMoneyFragment;
import com.misatro.mitun.fragment.SayFragment;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.AESUtil;
import com.misatro.mitun.util.HttpConnUtil;
import com.misatro.mitun.view.MyViewPager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 程序主界面
 */
public class MainActivity extends BaseActivity implements OnClickListener,
        ViewPager.OnPageChangeListener {
    /**
     * Single dialog instance reused for every red-packet prompt; created in setView(), so it must
     * exist before dialogShow(String, boolean) runs.
     */
    public AlertDialog pakcetDialog;
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Set by the first back press and cleared 2000 ms later; a second press while it is true
     * exits.
     */
    private boolean doubleBackToExitPressedOnce;
    private MyViewPager mViewPager;
    private RadioGroup mRadioGroup;
    private RadioButton mine_btn;
    private TextView bar_home;// 可以消费
    private ImageView bar_search;// 搜索
    private EditText bar_edText;
    private TextView bar_myFind, bar_mySay, bar_say;// 收藏和我的发布
    private TextView bar_hint;// 提示你在哪个城市
    private Button bar_login;
    private Button bar_register;
    private HomeFragment mHomeFragment;
    private SaveMoneyFragment mSaveMoneyFragment;
    private MineFragment mMineFragment;
    private Button cityText;// 城市
    private RelativeLayout bar;// 整个Bar
    /**
     * Pager position 0 to 3, in the same order as the fragments added in init(); onResume and
     * changeFragment read it to pick bar contents.
     */
    private int currentIndex;// 当前Fragment的index
    private LinearLayout findAndMySay;// 发现和我的说说
    private TextView bar_title;
    private LinearLayout prentLayout;
    private SayFragment mSayFragment;
    /**
     * Mirrors which bottom-bar icon is drawn, so setUnRead only swaps the drawable when the state
     * actually changes.
     */
    private boolean isShowRedPoint;// 默认是不显示
    private BroadcastReceiver receiver;
    /**
     * Created in init(); every worker thread and the countdown post to it, so init() must run
     * before any of them start.
     */
    private Handler mHandler;
    private static final int MSG_SET_TAG = 1001;
    private static final int MSG_SET_ALIAS = 1002;
    /**
     * Limits the update-version request to once per activity instance, even though onResume runs
     * many times.
     */
    private boolean needToShowUpdate = true;// 是否显示更新
    /**
     * Cleared once the relocation dialog has been shown, so it appears at most once per activity
     * instance.
     */
    private boolean needToShowLocation = true;// 是否显示定位城市
    /**
     * Seconds left on the red-packet countdown, set from the socket-money broadcast and
     * decremented by runnable; dialogShow formats it as hours, minutes and seconds.
     */
    private long time;// 时间
    /**
     * One-second countdown tick: decrements time first, then either reports the new value or, on
     * reaching zero, asks for the packet state again. Example with time 3: ticks give 2 and 1
     * (message 12 or 13, reposted) and then 0 (message 11, not reposted). Any state other than "0"
     * or "2" stops the loop.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            time = time - 1;
            if ("0".equals(MainService.PACKET_STATE)) {// 会员红包资格抢
                if (time == 0) {
                    mHandler.sendEmptyMessage(11);// 重新拉取会员
                } else {
                    mHandler.sendEmptyMessage(12);
                    mHandler.postDelayed(this, 1000);
                }
            } else if ("2".equals(MainService.PACKET_STATE)) {// 全国红包资格抢
                if (time == 0) {
                    mHandler.sendEmptyMessage(11);// 重新拉取会员
                } else {
                    mHandler.sendEmptyMessage(13);// 替换全国时间
                    mHandler.postDelayed(this, 1000);
                }
            } else {
                mHandler.removeCallbacks(this);
            }
        }
    };
    /**
     * True while the discover list is shown in the say fragment, false while the user's own posts
     * are shown; toggled by the two bar tabs in onClick.
     */
    private boolean isFind = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Dropping the saved fragment state keeps the support fragment manager from restoring old
        // fragment instances, so the new fragments created in init() are the ones held in the
        // fields.
        if (savedInstanceState != null) {
            savedInstanceState.putParcelable("android:support:fragments", null);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Order matters: views are bound first, listeners need them, init() creates mHandler and
        // the fragments that the receiver and the index request both use.
        setView();
        setListener();
        init();
        setReceiver();
        doLoadIndex();
        changeFragment();// 改变Bar
        // Asks the service for the device location, which the delayed check in onResume compares
        // against the chosen city.
        sendBroadcast(new Intent("action_service_location"));
    }

    /**
     * 获取轮播图片
     */
    public void doLoadIndex() {
        // Skipped entirely while the service has no request queue yet; the receiver calls this
        // again after a successful init.
        if (MainService.REQUEST_QUEUE != null) {
            Map<String, String> parmaters = new HashMap<String, String>();
            // city_id is optional; without a chosen city the server is queried with no city
            // parameter.
            if (MainService.INDEX_CITY != null) {
                parmaters.put("city_id", MainService.INDEX_CITY.getId() + "");
            }
            // No error listener is passed, so network failures produce no toast here; only a null
            // body or a parse failure is reported.
            JsonObjectRequest indexRequest = new JsonObjectRequest(Request.Method.GET,
                    HttpConnUtil.getUrl("index", parmaters),
                    null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response == null) {
                            showToast(MainActivity.this, "网络异常");
                        } else {
                            // Gson turns the "advs" JSON string into a list of banners; a missing
                            // key throws JSONException and falls into the parse-error toast.
                            List<Advs> advs = MainService.GSON.fromJson(response.getString("advs"),
                                    new TypeToken<List<Advs>>() {
                                    }.getType());
                            mHomeFragment.loadImg(advs);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast(MainActivity.this, getResources().getString(R.string.network_error_parse));
                    }
                }
            }, null);
            indexRequest.setRetryPolicy(HttpConnUtil.getVolleyRetryPolicy());
            MainService.REQUEST_QUEUE.add(indexRequest);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (MainService.INDEX_CITY != null) {
            cityText.setText(MainService.INDEX_CITY.getName());// 设置城市
        }
        // A logged-in user hides login and register, refreshes the mine tab and rechecks unread
        // share messages each time the screen returns.
        if (MainService.USER != null) {
            // 我的界面
            bar_register.setVisibility(View.GONE);
            bar_login.setVisibility(View.GONE);
            mMineFragment.upDateName();// 更新名称
            mMineFragment.upDateIcon();// 更新图标
            // 更新分享广告
            doShareAdv();
        } else {// 没登录
            // Login and register buttons are shown only on the mine tab; on other tabs
            // changeFragment keeps them hidden.
            if (currentIndex == 3) {
                bar_login.setVisibility(View.VISIBLE);
                bar_register.setVisibility(View.VISIBLE);
            }
        }
        if (currentIndex == 3) {// 我的
            // The mine tab uses a fully transparent bar; restored here because returning from
            // another screen can leave it opaque.
            bar.getBackground().setAlpha(0);
        }
        if (needToShowUpdate && MainService.HAS_UPDATE) {
            needToShowUpdate = false;
            sendBroadcast(new Intent("action_service_update_version"));
        }
        // Every resume re-requests the red-packet state; the reply arrives as
        // action_activity_socket_money_succeed in the receiver.
        sendBroadcast(new Intent("action_service_socket_money"));
        // Delayed by one second, giving the location request time to fill MainService.LOCATION
        // before it is compared.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Prompts only when a located city exists, the city list is loaded, and either no
                // city is chosen or the located city text does not contain the chosen city's name.
                if (MainService.LOCATION != null && MainService.LOCATION.getCity() != null
                        && MainService.CITYS != null && (MainService.INDEX_CITY == null
                        || (MainService.INDEX_CITY != null &&
                        !MainService.LOCATION.getCity().contains(MainService.INDEX_CITY.getName())))) {// 提醒用户定位
                    // The loop keeps going after a match, but needToShowLocation is cleared
                    // inside, so only the first matching city gets a dialog.
                    for (final City city : MainService.CITYS) {
                        if (needToShowLocation && MainService.LOCATION.getCity().contains(city.getName())) {
                            dialogShow(R.layout.dialog_white, "提示:", "检测到你目前位置:" + MainService.LOCATION.getCity(), true, new OnClickListener() {

                                @Override
                                public void onClick(View arg0) {
                                    showPro(MainActivity.this, true);
                                    // Confirming re-initialises the service with the located city;
                                    // the result comes back as action_activity_init_succeed or
                                    // action_activity_init_error.
                                    Intent intent = new Intent("action_service_init");
                                    intent.putExtra("cityId", city.getId());
                                    sendBroadcast(intent);
                                    dialog.dismiss();
                                }
                            }, null);
                            needToShowLocation = false;
                        }
                    }
                }
            }
        }, 1000);
    }

    /**
     * Asks the socket server, on a pool thread, whether this user won this month's member
     * red-packet slot. Requires MainService.USER to be set; the result reaches handleMessage as
     * message 1 with a Boolean, and any failure as message -1.
     */
    public void grabMemberShip() {
        if (!MainService.mThreadPool.isShutdown()) {
            MainService.mThreadPool.submit(new Runnable() {
                @Override
                public void run() {
                    Socket socket = null;
                    PrintWriter out = null;
                    BufferedReader br = null;
                    JSONObject obj = new JSONObject();
                    // The uid padded to 16 digits serves as the AES key; for example uid 42 gives
                    // "0000000000000042".
                    String key = String.format("%016d", MainService.USER.getUid());
                    try {
                        socket = new Socket(HttpConnUtil.SOCKET_HOST, 5566);
                        out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                                socket.getOutputStream(), "utf-8")), true);
                        br = new BufferedReader(new InputStreamReader(
                                socket.getInputStream()));
                        obj.put("user_type", "getBonusEnvelope");// 获取当月普通会员的红包资格
                        obj.put("uid", MainService.USER.getUid());
                        String data = AESUtil.encrypt(obj.toString(), key);
                        // The request is one line: the key followed directly by the ciphertext;
                        // the PrintWriter auto-flushes on println.
                        out.println(key + data);
                        String rev = "";
                        String str = "";
                        // Reads until the server closes the stream and joins the lines with no
                        // separator before decrypting.
                        while ((str = br.readLine()) != null) {
                            rev += str;
                        }
                        data = AESUtil.decrypt(rev, key);
                        JSONObject resp = new JSONObject(data);
                        Message msg = Message.obtain();
                        msg.what = 1;
                        // Only result 1 counts as a win; any other value becomes false and shows
                        // the sold-out dialog.
                        msg.obj = (1 == resp.getInt("result"));
                        mHandler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(-1);
                    } finally {
                        // Each resource is closed separately so a failure closing one does not
                        // stop the others from closing.
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (br != null) {
                            try {
                                br.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the red-packet dialog for a state: "0" is the countdown, "1" is win or lose according
     * to isGrab. Nothing happens if the dialog is already up or the activity is finishing; other
     * states show the layout without setting any text.
     */
    private void dialogShow(String state, boolean isGrab) {
        if (!pakcetDialog.isShowing() && !isFinishing()) {
            // show() comes first, then the window's content is replaced with the packet layout,
            // and every view is looked up from that window.
            pakcetDialog.show();
            Window window = pakcetDialog.getWindow();
            window.setContentView(R.layout.dialog_home_packet);
            TextView titleTV = (TextView) pakcetDialog.getWindow().findViewById(R.id.dialog_home_packet_title);
            TextView msgTV = (TextView) pakcetDialog.getWindow().findViewById(R.id.dialog_home_packet_msg);
            TextView ok = (TextView) pakcetDialog.getWindow().findViewById(R.id.dialog_home_packet_send);
            TextView cancel = (TextView) pakcetDialog.getWindow().findViewById(R.id.dialog_home_packet_cancel);
            ImageView question = (ImageView) pakcetDialog.getWindow().findViewById(R.id.dialog_home_packet_q);
            switch (state) {
                case "0":
                    // Formats time in seconds as HH:MM:SS; for example 3725 gives 3725/3600 = 1,
                    // 125/60 = 2 and 3725%60 = 5, so "01:02:05".
                    titleTV.setText("每日" + MainService.PACKET_START_TIME + " 资格快抢还剩\n\n" +
                            String.format("%02d", (time / 3600)) + ":" +
                            String.format("%02d", (time % 3600 / 60)) + ":" + String.format("%02d", time % 60));
                    ok.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            pakcetDialog.dismiss();
                        }
                    });
                    ok.setText("确认");
                    cancel.setVisibility(View.GONE);
                    msgTV.setVisibility(View.GONE);
                    break;
                case "1":
                    if (isGrab) {
                        titleTV.setText(Html.fromHtml("<big>恭喜您抢到发红包资格</big><br>赶快去发一个红包吧！"));
                        msgTV.setText("截止明日" + MainService.PACKET_START_TIME + "前，您可以在全国范围内，\n抢所有增收宝红包，加油哦！");
                        ok.setText("立即发放");
                        cancel.setText("稍后发放");
                        ok.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MainActivity.this, SendPacketActivity.class);
                                startActivity(intent);
                                pakcetDialog.dismiss();
                            }
                        });
                        cancel.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pakcetDialog.dismiss();
                            }
                        });
                    } else {
                        titleTV.setText("很遗憾，会员红包资格已被抢完！");
                        msgTV.setText("明天加油哦！");
                        ok.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pakcetDialog.dismiss();
                            }
                        });
                        ok.setText("确认");
                        cancel.setVisibility(View.GONE);
                    }
                    break;
            }
            // The question icon opens an in-app web page explaining national red packets, whatever
            // the state.
            question.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, WebActivity.class);
                    intent.putExtra("url", "http://www.packet-app.example/android/red-Confirm/index.html");
                    intent.putExtra("title", "全国红包说明");
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * 分享说说回复消息
     */
    public void doShareAdv() {
        // Relies on MainService.USER being set; onResume calls this only inside its logged-in
        // branch.
        Map<String, String> parmaters = new HashMap<String, String>();
        parmaters.put("email", MainService.USER.getUser_email());
        parmaters.put("pwd", MainService.USER.getUser_pwd());
        parmaters.put("state", "2");
        JsonObjectRequest shareAdvRequest = new JsonObjectRequest(Request.Method.GET,
                HttpConnUtil.getUrl("adverlist", parmaters),
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // checkResponse decides whether the reply is usable; when it is not, nothing
                    // changes and the red point keeps its state.
                    if (checkResponse(response)) {
                        List<ShareAdv> shareAdvs = MainService.GSON.fromJson(response.getString("item"),
                                new TypeToken<List<ShareAdv>>() {
                                }.getType());
                        setUnRead(shareAdvs);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(MainActivity.this, getResources().getString(R.string.network_error_parse));
                }
            }
        }, null);
        MainService.REQUEST_QUEUE.add(shareAdvRequest);
    }

    /**
     * Turns on the red point when at least one share message has read == 0, otherwise turns it
     * off; an empty list counts as all read. The mine fragment's own marker always follows, but
     * the bottom icon is only redrawn when isShowRedPoint differs.
     */
    private void setUnRead(List<ShareAdv> shareAdvs) {
        boolean hasNoRead = false;
        for (ShareAdv adv : shareAdvs) {
            if (adv.getRead() == 0) {
                hasNoRead = true;
                break;
            }
        }
        if (hasNoRead) {
            mMineFragment.setRedPointMsg();
            if (!isShowRedPoint) {
                showOrHideMinePoint(true);
            }
        } else {
            mMineFragment.hideRedPointMsg();
            if (isShowRedPoint) {
                showOrHideMinePoint(false);
            }
        }
    }

    private void setView() {
        prentLayout = (LinearLayout) findViewById(R.id.main_layout);
        mViewPager = (MyViewPager) findViewById(R.id.Main_ViewPager);
        mViewPager.setOnPageChangeListener(this);// 监听
        mRadioGroup = (RadioGroup) findViewById(R.id.Main_btn_group);
        mine_btn = (RadioButton) findViewById(R.id.Main_btn_four);
        findAndMySay = (LinearLayout) findViewById(R.id.findAndMySay);
        bar_myFind = (TextView) findViewById(R.id.tv_myfind);
        bar_mySay = (TextView) findViewById(R.id.tv_mySay);
        bar_say = (TextView) findViewById(R.id.tv_say);
        cityText = (Button) findViewById(R.id.actionbar_city_text);
        bar_home = (TextView) findViewById(R.id.bar_home);
        bar_search = (ImageView) findViewById(R.id.bar_search);
        bar_register = (Button) findViewById(R.id.bar_register);
        bar_login = (Button) findViewById(R.id.actionbar_login);
        bar_edText = (EditText) findViewById(R.id.bar_search_edit);
        bar_hint = (TextView) findViewById(R.id.bar_hint);
        bar_title = (TextView) findViewById(R.id.bar_title);
        bar = (RelativeLayout) findViewById(R.id.Main_bar);
        // One dialog built up front and reused; dialogShow(String, boolean) depends on it being
        // non-null.
        pakcetDialog = new AlertDialog.Builder(this).create();
    }

    /**
     * 显示升级
     */
    private void showUpDateVerson(String msg, final String url) {
        dialogShow(R.layout.dialog_white, "更新提示:", (msg == null ? "" : msg), true, new OnClickListener() {
            public void onClick(View arg0) {
                if (url != null) {
                    Uri uri = Uri.parse(url);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                }
            }
        }, null);
    }

    private void setListener() {
        // Radio ids map to pager positions 0 to 3 without animation; the page change then reaches
        // onPageSelected, which updates the bar.
        mRadioGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int id) {
                        int index = 0;
                        switch (id) {
                            case R.id.Main_btn_one:
                                index = 0;
                                break;
                            case R.id.Main_btn_two:
                                index = 1;
                                break;
                            case R.id.Main_btn_three:
                                index = 2;
                                break;
                            case R.id.Main_btn_four:
                                index = 3;
                                break;
                        }
                        mViewPager.setCurrentItem(index, false);
                    }
                });
        bar_home.setOnClickListener(this);
        bar_search.setOnClickListener(this);
        bar_register.setOnClickListener(this);
        bar_edText.setOnClickListener(this);
        cityText.setOnClickListener(this);
        bar_login.setOnClickListener(this);
        bar_myFind.setOnClickListener(this);
        bar_mySay.setOnClickListener(this);
        bar_say.setOnClickListener(this);
    }

    @Override
    protected void handleMessage(Message msg) {
        if (!isFinishing()) {
            switch (msg.what) {
                case 11:// 重新拉取红包状态
                    // The countdown ended: show progress and ask again for the packet state, which
                    // restarts or stops the countdown.
                    showPro(this, true);
                    sendBroadcast(new Intent("action_service_socket_money"));
                    break;
                case -1:// 请求出错
                    stopPro();
                    showToast(this, "网络连接失败，请重试...");
                    break;
                case 12:// 更新会员时间
                    mHomeFragment.updatePacketTime("0", time);
                    break;
                case 13:// 更新全国时间
                    mHomeFragment.updatePacketTime("2", time);
                    break;
                case 1:// 抢红包
                    stopPro();
                    // msg.obj is the Boolean set in grabMemberShip; after the dialog the packet
                    // state is fetched again so the icons match the new state.
                    dialogShow("1", (boolean) msg.obj);
                    sendBroadcast(new Intent("action_service_socket_money"));// 重新拉取红包资格
                    break;
                case 202:// 查询返现
                    // arg1 2 marks a preload request and arg1 1 a normal one, as set in
                    // cashBackList.
                    mSaveMoneyFragment.setBackCash((String) msg.obj, msg.arg1 == 2);
                    break;
                case MSG_SET_TAG:
                    if (MainService.INDEX_CITY != null) {
                        // The chosen city's name becomes the push tag; with no city chosen nothing
                        // is sent.
                        Set<String> jPush = new HashSet<String>();
                        jPush.add(MainService.INDEX_CITY.getName());
                        JPushInterface.setTags(getApplicationContext(), jPush, new TagAliasCallback() {
                            @Override
                            public void gotResult(int code, String s, Set<String> set) {
                                switch (code) {
                                    case 6002:// 失败
                                        // On code 6002 the same message is posted again after 60 *
                                        // 1000 ms, so the tag call retries each minute until
                                        // another code comes back.
                                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_TAG), 60 * 1000);
                                        break;
                                }
                            }
                        });
                    }
                    break;
                case MSG_SET_ALIAS:
                    if (MainService.USER != null) {
                        // The user's email is used as the push alias; retried the same way as the
                        // tag.
                        JPushInterface.setAlias(getApplicationContext(), MainService.USER.getUser_email(), new TagAliasCallback() {
                            @Override
                            public void gotResult(int code, String s, Set<String> set) {
                                switch (code) {
                                    case 6002:// 失败
                                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS), 60 * 1000);
                                        break;
                                }
                            }
                        });
                    }
                    break;
            }
        }
    }

    /**
     * Turns service broadcasts into screen updates. The receiver is registered with
     * MainService.BROADCAST_PERMISSION, so only senders holding that permission reach it, and it
     * is unregistered in onDestroy.
     */
    private void setReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!isFinishing()) {
                    // Every handled action first hides the progress indicator;
                    // action_activity_network_error has no branch below, so this is all it does.
                    stopPro();
                    String action = intent.getAction();
                    if ("action_activity_init_succeed".equals(action)) {
                        if (MainService.INDEX_CITY != null) {
                            cityText.setText(MainService.INDEX_CITY.getName());
                            mHandler.sendEmptyMessage(MSG_SET_TAG);
                        }
                        if (MainService.IS_INIT_SUCCEED) {
                            mSaveMoneyFragment.setSpinner();// 设置城市选择
                        }
                        // After a successful init the banners and the merchant list are reloaded
                        // for the new city.
                        doLoadIndex();
                        mSaveMoneyFragment.sendLoadBusiness(false);
                    } else if ("action_activity_init_error"
                            .equals(action)) {
                        // If the service was initialised earlier only the city picker is
                        // refreshed; otherwise init is requested again, so the service keeps
                        // retrying on each error.
                        if (MainService.IS_INIT_SUCCEED) {
                            mSaveMoneyFragment.setSpinner();// 设置城市选择
                        } else {
                            Intent init = new Intent(
                                    "action_service_init");
                            sendBroadcast(init);
                        }
                    } else if ("action_activity_socket_money_succeed"
                            .equals(action)) {
                        // Defaults to 0 when the extra is absent.
                        time = intent.getLongExtra("time", 0);
                        // 更新红包图标和资格拉取
                        mHomeFragment.updatePakcet(MainService.PACKET_STATE,
                                time);
                        // Any running countdown is removed before a new one is posted, so at most
                        // one tick chain runs at a time.
                        mHandler.removeCallbacks(runnable);
                        // 有红包资格时
                        if ("0".equals(MainService.PACKET_STATE)
                                || "2".equals(MainService.PACKET_STATE)) {
                            mHandler.post(runnable);
                        }
                        if (MainService.USER != null) {
                            // 更新红包图标
                            mHomeFragment.upDateSocketBtn();
                            mMineFragment.upDateSocketBtn();
                        }
                    } else if ("action_activity_avatar_succeed"
                            .equals(action)) {
                        mMineFragment.upDateIcon();
                    } else if ("action_activity_login_succeed"
                            .equals(action)) {
                        mMineFragment.upDateName();// 更新名称
                        bar_register.setVisibility(View.GONE);
                        bar_login.setVisibility(View.GONE);
                        mHandler.sendEmptyMessage(MSG_SET_ALIAS);
                    } else if ("action_activity_update_version"
                            .equals(action)) {// 更新版本
                        String msg = intent.getStringExtra("update_msg");
                        String url = intent.getStringExtra("update_url");
                        showUpDateVerson(msg, url);
                    } else if ("action_activity_logout"
                            .equals(action)) {// 注销
                        mHomeFragment.logout();
                        mMineFragment.logout();
                        bar_register.setVisibility(View.VISIBLE);
                        bar_login.setVisibility(View.VISIBLE);
                        // 更新图标
                        Drawable drawable = ContextCompat.getDrawable(MainActivity.this,
                                R.drawable.bottombar_mine);
                        // After logout the bottom mine icon is reset to the plain one;
                        // isShowRedPoint is not touched here.
                        if (drawable != null) {
                            drawable.setBounds(0, 0,
                                    drawable.getMinimumWidth(),
                                    drawable.getMinimumHeight());
                            mine_btn.setCompoundDrawables(null, drawable, null,
                                    null);
                        }
                    } else if ("action_delete_mysay_succeed"
                            .equals(action)) {// 删除我的说说
                        int status = intent.getIntExtra("status", 0);
                        // Only status 1 reloads the share list.
                        if (status == 1) {
                            mSayFragment.sendLoadShares(false);
                        }
                    } else if ("action_activity_load_error"
                            .equals(action)) {// 店铺、说说拉取数据出错
                        mSayFragment.stop();
                        mSaveMoneyFragment.stop();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_activity_init_succeed");// 初始化
        filter.addAction("action_activity_init_error");// 初始化失败
        filter.addAction("action_activity_socket_money_succeed");// 打开红包首页成功
        filter.addAction("action_activity_avatar_succeed");// 用户上传图片
        filter.addAction("action_activity_login_succeed");// 登录成功
        filter.addAction("action_activity_update_version");// 更新版本
        filter.addAction("action_activity_logout");// 注销
        filter.addAction("action_activity_network_error");// 网络异常
        filter.addAction("action_activity_load_error");// 店铺、说说拉取数据出错
        filter.addAction("action_delete_mysay_succeed");// 删除我的说说成功
        // Actions not in this filter never reach the receiver, so adding a branch above also needs
        // an addAction here.
        registerReceiver(receiver, filter, MainService.BROADCAST_PERMISSION, null);
    }

    private void init() {
        prentLayout.setBackgroundResource(R.drawable.mine_background2);
        // The handler must exist before any fragment callback, socket thread or countdown posts to
        // it.
        mHandler = new IncomingHandler(this);
        // 缓存数
        mViewPager.setOffscreenPageLimit(3);// 缓存最大数
        List<Fragment> fragmentList = new ArrayList<Fragment>();
        mHomeFragment = new HomeFragment();
        mSaveMoneyFragment = new SaveMoneyFragment();
        mSayFragment = new SayFragment();
        mMineFragment = new MineFragment();
        // Insertion order sets the pager positions that match currentIndex, the radio ids and the
        // changeFragment cases.
        fragmentList.add(mHomeFragment);
        fragmentList.add(mSaveMoneyFragment);
        fragmentList.add(mSayFragment);
        fragmentList.add(mMineFragment);
        MainFragmentAdapter mFragmentAdapter = new MainFragmentAdapter(
                getSupportFragmentManager(), fragmentList);
        mViewPager.setAdapter(mFragmentAdapter);
        // One callback object shared by the home, merchant and mine fragments; the say fragment is
        // not given it. Codes from the fragments are mapped to activity actions, dialogs and
        // socket queries.
        OnFragmentUpdate onFragmentUpdate = new OnFragmentUpdate() {
            @Override
            public void handlerMessage(int what) {
                if (!isFinishing()) {
                    switch (what) {
                        case 1:
                            showPro(MainActivity.this, true);
                            break;
                        case -1:
                            stopPro();
                            break;
                        case -2:// 关闭弹框
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            break;
                        case 101:// 获取首页数据
                            doLoadIndex();
                            break;
                        case 102:// 跳到我的红包
                            if (MainService.USER == null) {
                                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                startActivity(intent);
                            } else {
                                // Packet state picks the action: "0" shows the countdown, "1"
                                // tries to grab a slot, "2" shows the win dialog, "3" opens the
                                // user's packet list for the whole country. Not logged in always
                                // goes to login first.
                                switch (MainService.PACKET_STATE) {
                                    case "0":
                                        dialogShow(MainService.PACKET_STATE, false);
                                        break;
                                    case "1":
                                        grabMemberShip();
                                        break;
                                    case "2":
                                        dialogShow("1", true);
                                        break;
                                    case "3": {
                                        Intent intent = new Intent(MainActivity.this, MinePacketActivity.class);
                                        intent.putExtra("isWorld", true);
                                        startActivity(intent);
                                    }
                                    break;
                                }
                            }
                            break;
                        case 201:
                            // While the merchant list is scrolled down the title becomes a tap
                            // target that scrolls it back to the first item; code -201 restores
                            // the plain title with a no-op listener.
                            bar_title.setText("点击回到顶部");
                            bar_title.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mSaveMoneyFragment.moveToFrist(0);
                                }
                            });
                            break;
                        case -201:
                            bar_title.setText("商家");
                            bar_title.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            });
                            break;
                        case 401:// 我的消息跳转的红点
                            showOrHideMinePoint(false);
                            break;
                    }
                }
            }

            @Override
            public void showDialog(int layout, String title, String msg,
                                   boolean hasCancel, OnClickListener okListener,
                                   OnClickListener cancelListener) {
                dialogShow(layout, title, msg, hasCancel, okListener,
                        cancelListener);
            }

            @Override
            public void cashBackList(final String ids, final boolean isLoad) {
                if (!MainService.mThreadPool.isShutdown()) {
                    // ids is inserted as raw JSON, so it must already be valid JSON text, for
                    // example "[3,7]".
                    final String par = "{\"user_type\":\"queryUserRandomRateList\",\"merchantId\":" + ids + "}";
                    MainService.mThreadPool.submit(new Runnable() {

                        @Override
                        public void run() {
                            Socket socket = null;
                            PrintWriter out = null;
                            BufferedReader br = null;
                            // 100000 到 999999 之间的随机数作为密钥
                            int num = (int) (Math.random() * 900000.0) + 100000;
                            String key = String.format("%016d", num);
                            try {
                                socket = new Socket(HttpConnUtil.SOCKET_HOST, 5566);
                                out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                                        socket.getOutputStream(), "utf-8")), true);
                                br = new BufferedReader(new InputStreamReader(
                                        socket.getInputStream()));
                                String data = AESUtil.encrypt(par, key);
                                out.println(key + data);
                                String rev = "";
                                String str = "";
                                while ((str = br.readLine()) != null) {
                                    rev += str;
                                }
                                data = AESUtil.decrypt(rev, key);
                                JSONObject obj = new JSONObject(data);
                                // Only result 1 is passed on; other results and every exception
                                // end the request without notifying the UI.
                                if (1 == obj.getInt("result")) {
                                    Message msg = Message.obtain();
                                    msg.what = 202;
                                    if (isLoad) {// 预加载
                                        msg.arg1 = 2;
                                    } else {
                                        msg.arg1 = 1;
                                    }
                                    msg.obj = obj.toString();
                                    mHandler.sendMessage(msg);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (br != null) {
                                    try {
                                        br.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (socket != null) {
                                    try {
                                        socket.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                }
            }
        };
        // Each fragment needs this callback set here before it calls back into the activity.
        mMineFragment.setOnFragmentUpdate(onFragmentUpdate);
        mSaveMoneyFragment.setOnFragmentUpdate(onFragmentUpdate);
        mHomeFragment.setOnFragmentUpdate(onFragmentUpdate);
    }

    @Override
    public void onPageSelected(int position) {
        // Called both on swipe and after setCurrentItem from the radio listener, keeping
        // currentIndex and the bar in step with the page.
        currentIndex = position;
        changeFragment();
    }

    /**
     * Bar动态改变
     */
    public void changeFragment() {
        switch (currentIndex) {
            case 0:// 首页
                bar_home.setVisibility(View.VISIBLE);
                bar_search.setVisibility(View.GONE);
                bar_say.setVisibility(View.GONE);
                bar_register.setVisibility(View.GONE);
                bar_login.setVisibility(View.GONE);
                cityText.setVisibility(View.VISIBLE);
                bar_edText.setVisibility(View.VISIBLE);
                bar_hint.setVisibility(View.VISIBLE);
                bar_title.setVisibility(View.GONE);
                // Home, merchant and discover use an opaque bar background; only the mine tab sets
                // alpha 0.
                bar.getBackground().setAlpha(255);
                findAndMySay.setVisibility(View.GONE);
                RadioButton first = (RadioButton) findViewById(R.id.Main_btn_one);
                first.setChecked(true);
                break;
            case 1:// 商家
                bar_home.setVisibility(View.GONE);
                bar_search.setVisibility(View.VISIBLE);
                bar_say.setVisibility(View.GONE);
                bar_register.setVisibility(View.GONE);
                bar_login.setVisibility(View.GONE);
                cityText.setVisibility(View.GONE);
                bar_edText.setVisibility(View.GONE);
                bar_hint.setVisibility(View.GONE);
                bar_title.setVisibility(View.VISIBLE);
                bar_title.setText("商家");
                bar.getBackground().setAlpha(255);
                findAndMySay.setVisibility(View.GONE);
                RadioButton second = (RadioButton) findViewById(R.id.Main_btn_two);
                second.setChecked(true);
                break;
            case 2:// 发现
                bar_home.setVisibility(View.GONE);
                bar_search.setVisibility(View.GONE);
                bar_say.setVisibility(View.VISIBLE);
                bar_register.setVisibility(View.GONE);
                bar_login.setVisibility(View.GONE);
                cityText.setVisibility(View.GONE);
                bar_edText.setVisibility(View.GONE);
                bar_hint.setVisibility(View.GONE);
                bar_title.setVisibility(View.GONE);
                bar.getBackground().setAlpha(255);
                findAndMySay.setVisibility(View.VISIBLE);
                RadioButton three = (RadioButton) findViewById(R.id.Main_btn_three);
                three.setChecked(true);
                break;
            case 3:// 我的
                bar_home.setVisibility(View.GONE);
                bar_search.setVisibility(View.GONE);
                bar_say.setVisibility(View.GONE);
                // On the mine tab the login and register buttons depend on whether a user is
                // logged in.
                if (MainService.USER == null) {
                    bar_register.setVisibility(View.VISIBLE);
                    bar_login.setVisibility(View.VISIBLE);
                } else {
                    bar_register.setVisibility(View.GONE);
                    bar_login.setVisibility(View.GONE);
                }
                cityText.setVisibility(View.GONE);
                bar_edText.setVisibility(View.GONE);
                bar_hint.setVisibility(View.GONE);
                bar_title.setVisibility(View.GONE);
                bar.getBackground().setAlpha(0);
                findAndMySay.setVisibility(View.GONE);
                RadioButton four = (RadioButton) findViewById(R.id.Main_btn_four);
                four.setChecked(true);
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Reapplies the bar for the current tab whenever the options menu is prepared.
        changeFragment();
        return true;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver and the countdown both reach fields of this activity, so both are detached
        // here.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        mHandler.removeCallbacks(runnable);
    }

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms of the first tells the service to end and closes the
        // screen; the first press only shows a hint and arms the flag.
        if (doubleBackToExitPressedOnce) {
            Intent intent = new Intent("action_service_end");
            sendBroadcast(intent);
            finish();
        } else {
            this.doubleBackToExitPressedOnce = true;
            showToast(MainActivity.this, getResources().getString(R.string.exit));
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Callback the fragments use to reach the activity: handlerMessage takes the numeric codes
     * handled in init(), showDialog shows a dialog, cashBackList starts a socket cash-back query.
     */
    public interface OnFragmentUpdate {
        void handlerMessage(int what);

        void showDialog(int layout, String title, String msg,
                        boolean hasCancel, OnClickListener okListener,
                        OnClickListener cancelListener);

        void cashBackList(String str, boolean isLoad);
    }

    /**
     * 更新底部Bar红点
     *
     * @param isShow 是否显示红点
     */
    public void showOrHideMinePoint(boolean isShow) {
        Drawable drawable = null;
        if (isShow) {
            drawable = ContextCompat.getDrawable(MainActivity.this,
                    R.drawable.bottombar_mine_red);
            isShowRedPoint = true;
        } else {
            drawable = ContextCompat.getDrawable(MainActivity.this,
                    R.drawable.bottombar_mine);
            isShowRedPoint = false;
        }
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        mine_btn.setCompoundDrawables(null, drawable, null, null);
    }

    @Override
    public void onClick(View v) {
        // Starts as an empty intent; each case replaces it with a screen to open, or returns early
        // when nothing should be started.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.actionbar_city_text:
                // The city list needs the service's init data, so until then only a toast is
                // shown.
                if (MainService.IS_INIT_SUCCEED) {
                    intent = new Intent(this, CitySortListActivity.class);
                } else {
                    showToast(this, "数据正在加载,请稍后...");
                    return;
                }
                break;
            case R.id.bar_register:
                intent = new Intent(this, RegisterActivity.class);
                break;
            case R.id.bar_search_edit:
                intent = new Intent(this, SearchActivity.class);
                break;
            case R.id.bar_home:
                if (MainService.USER == null) {
                    intent = new Intent(this, LoginActivity.class);
                } else {
                    intent = new Intent(this, ConsumeListActivity.class);
                }
                break;
            case R.id.bar_search:
                intent = new Intent(this, SearchActivity.class);
                break;
            case R.id.bar_find:
                if (MainService.USER == null) {
                    intent = new Intent(this, LoginActivity.class);
                } else {
                    intent = new Intent(this, PublishedActivity.class);
                }
                break;
            case R.id.actionbar_login:// 跳到登录
                intent = new Intent(this, LoginActivity.class);
                break;
            case R.id.tv_say:// 发布
                if (MainService.USER == null) {
                    intent = new Intent(this, LoginActivity.class);
                } else {
                    intent = new Intent(this, PublishedActivity.class);
                }
                break;
            case R.id.tv_myfind:
                // Switching back to the discover list happens only when the user's own posts are
                // shown, so repeat taps do nothing.
                if (!isFind) {
                    isFind = true;
                    findAndMySay.setBackgroundResource(R.drawable.myfind_back);
                    mSayFragment.changeSay(true);
                }
                return;
            case R.id.tv_mySay:
                if (isFind) {
                    // Showing the user's own posts needs a login; without one the login screen
                    // opens and isFind stays true.
                    if (MainService.USER == null) {
                        Intent intent1 = new Intent(MainActivity.this,
                                LoginActivity.class);
                        MainActivity.this.startActivity(intent1);
                        return;
                    }
                    isFind = false;
                    mSayFragment.changeSay(false);
                    findAndMySay.setBackgroundResource(R.drawable.mysay_back);
                }
                return;
        }
        startActivity(intent);
    }

    int i = 0;

    /**
     * Cycles MainService.PACKET_STATE through "0", "1", "2" and "3" on successive calls, then
     * sends the socket-money broadcast so the receiver applies the new state.
     */
    public void changeState(View v) {
        MainService.PACKET_STATE = "" + i++ % 4;
        sendBroadcast(new Intent("action_activity_socket_money_succeed"));
    }

}
