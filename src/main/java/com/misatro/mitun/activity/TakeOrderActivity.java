/*
 * Collects a store and a payment amount, previews the cash-back range, and hands the order to
 * PayActivity. The store comes either as a serialized extra or as an id, which doDetail-style
 * loading resolves: doStoreDetail fetches the store over HTTP, then cashBackStore asks a socket
 * server on a pool thread for the rates and event settings. cashBackStore reports back by sending
 * code 1 or -1 through handler, the same codes handleMessage acts on. Every edit of the amount
 * runs through updateCashMsg, which recomputes the preview and enables the pay button. onClick
 * checks the store, the amount, login and distance before starting PayActivity, and a successful
 * payment result finishes this screen.
 */
package com.misatro.mitun.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.reflect.TypeToken;
import com.misatro.mitun.R;
import com.misatro.mitun.entity.Store;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.AESUtil;
import com.misatro.mitun.util.CheckTextUtil;
import com.misatro.mitun.util.HttpConnUtil;
import com.misatro.mitun.util.TextFormatUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 填写订单信息
 */
public class TakeOrderActivity extends BaseActivity implements View.OnClickListener {

    private TextView backCashHint; // 返现说明
    /**
     * Page opened in WebActivity when the cash-back hint is tapped.
     */
    private String backCashUrl = "http://www.shop.example/android/red-Explain/What.html";

    private EditText orderStore; // 商家
    private EditText orderMoney; // 金额
    private TextView maxBackCashTV; // 最大返金额
    private TextView minBackCashTV; // 最小返现金额
    private Button takeOrderBtn; // 去支付

    private Handler handler;
    /**
     * Null until it arrives as an intent extra or is parsed from the merchantdetail reply; onClick
     * refuses to continue while it is null.
     */
    private Store store;
    /**
     * Rates rather than amounts: updateCashMsg multiplies them by the typed money. They come from
     * intent extras or from the socket reply.
     */
    private double maxBackCash;
    private double minBackCash;
    /**
     * Distance to the store in meters, taken from the launching intent or the search result. It
     * defaults to 0, which passes every distance check in onClick.
     */
    private int distance;
    private static final String TAG = "TakeOrderActivity";

    /**
     * These event fields are filled from the "data" bundle in init or by the socket worker in
     * cashBackStore. When the event is on, onClick forwards them to PayActivity.
     */
    private boolean isEvnt;// 优惠购物
    private boolean isWait;// 等待好友
    private String isToast; // 提示框
    private boolean isShare; //分享
    private String share_Title;// 分享的标题
    private String share_Conent;// 分享的内容
    private String share_URL;//分享的链接

    private String order_Title;
    private String order_Conent;
    private String order_other;
    private int eventDistance;//本次活动的距离


    /**
     * Fixed order amount for an event; 0 means no amount is fixed and the user types one.
     */
    double isLimit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_order);
        setBarTitle("提交订单");
        // An id of -1 means no id was passed, so no store detail request is made here.
        int id = getIntent().getIntExtra("id", -1);
        setView();
        init();
        if (id != -1) {
            orderStore.setEnabled(false);
            orderMoney.requestFocus();
            doStoreDetail(id);
        }
        // Read after doStoreDetail starts, but the request is asynchronous, so distance is set
        // before onClick can use it.
        distance = getIntent().getIntExtra("distance", 0);
    }

    private void setView() {
        orderStore = (EditText) findViewById(R.id.take_order_name);
        maxBackCashTV = (TextView) findViewById(R.id.take_order_maxBackCash);
        minBackCashTV = (TextView) findViewById(R.id.take_order_minBackCash);
        orderMoney = (EditText) findViewById(R.id.take_order_money);


        takeOrderBtn = (Button) findViewById(R.id.take_order_Btn);
        backCashHint = (TextView) findViewById(R.id.take_order_backCash_hint);

        backCashHint.setOnClickListener(this);
        takeOrderBtn.setOnClickListener(this);


        // A store passed directly skips the network lookup, and its rates must come with it as
        // extras. Without a store, tapping the name field opens the search screen with request
        // code 2.
        store = (Store) getIntent().getSerializableExtra("store");
        if (null != store) {
            minBackCash = getIntent().getDoubleExtra("minBackCash", 0);
            maxBackCash = getIntent().getDoubleExtra("maxBackCash", 0);
            orderStore.setText(store.getName());
            orderStore.setEnabled(false);
            orderMoney.requestFocus();
        } else {
            orderStore.requestFocus();
            orderStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TakeOrderActivity.this, Search_Activity.class);
                    intent.putExtra("isPay", true);
                    startActivityForResult(intent, 2);
                }
            });
        }
        orderMoney.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });

        orderMoney.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including the programmatic setText calls in init and
                // handleMessage, so the preview and button state always match the field.
                updateCashMsg(s.toString());
            }
        });

    }

    @Override
    protected void handleMessage(Message msg) {
        // Skips view updates once the activity is finishing, since the socket worker can send its
        // message late.
        if (!isFinishing()) {
            stopPro();
            orderStore.setText(store.getName());
            switch (msg.what) {
                case -1:
                    showToast(this, "网络繁忙，请稍后重试！");
                    break;
                case 1:
                    // An event with a fixed amount writes that amount and removes the key
                    // listener, so the user cannot edit it.
                    if (isEvnt && 0 != isLimit) {
                        orderMoney.setText(String.valueOf(isLimit));
                        orderMoney.setKeyListener(null);
                    }
                    // The rates have just changed, so the preview is recomputed even when the
                    // amount was not touched.
                    updateCashMsg(orderMoney.getText().toString());
                    break;
                default:
                    break;
            }
        }
    }

    private void init() {
        handler = new IncomingHandler(this);
        // Callers that pass isEvnt true must also pass the "data" bundle, because it is read
        // without a null check.
        if (getIntent().getBooleanExtra("isEvnt", false)) {
            isEvnt = true;
            Bundle bundle = getIntent().getBundleExtra("data");
            isLimit = bundle.getDouble("isLimit");
            isWait = bundle.getBoolean("isWait");
            isToast = bundle.getString("isToast");

            order_Title = bundle.getString("order_Title");
            order_Conent = bundle.getString("order_Conent");
            order_other = bundle.getString("order_other");
            eventDistance = bundle.getInt("eventDistance");
            if (bundle.getBoolean("isShare")) {
                isShare = true;
                share_Title = bundle.getString("share_Title");
                share_Conent = bundle.getString("share_Conent");
                share_URL = bundle.getString("share_URL");
            }

            if (0 != isLimit) {
                orderMoney.setText(String.valueOf(isLimit));
                orderMoney.setKeyListener(null);
            }
            // Refreshes the preview for the fixed amount. If no rates came as extras, maxBackCash
            // is still 0 and the button stays disabled.
            updateCashMsg(orderMoney.getText().toString());
        }

        // Toggles the soft keyboard only when the amount still has to be typed.
        boolean isOpen = isEvnt && 0 != isLimit; // 优惠如果已经确定金额就不显示键盘
        if (!isOpen) {
            InputMethodManager inputMethodManager = (InputMethodManager) orderMoney.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }


    /**
     * The button is enabled only for a valid amount and a positive maximum rate. For example, an
     * amount of 50 with rates 0.02 and 0.1 shows 1.0 and 5.0, each formatted by
     * TextFormatUtil.moneyFormat.
     */
    private void updateCashMsg(String cuttedStr) {
        if (checkMoney(cuttedStr) && 0 < maxBackCash) {
            takeOrderBtn.setBackgroundResource(R.drawable.circle_sharp_selector);
            takeOrderBtn.setClickable(true);
            double money = Double.valueOf(cuttedStr);
            maxBackCashTV.setText("￥ " + TextFormatUtil.moneyFormat(maxBackCash * money));
            minBackCashTV.setText("￥ " + TextFormatUtil.moneyFormat(minBackCash * money));
        } else {
            takeOrderBtn.setBackgroundResource(R.drawable.circle_sharp_selector_un_use);
            takeOrderBtn.setClickable(false);
            maxBackCashTV.setText("￥ 0.00");
            minBackCashTV.setText("￥ 0.00");
        }
    }

    /**
     * 获取商家详情，已登录时附带用户信息
     *
     * @param id 商家id
     */

    public void doStoreDetail(int id) {
        // The email and pwd are added only when a user is logged in.
        Map<String, String> parmaters = new HashMap<String, String>();
        parmaters.put("id", "" + id);
        if (null != MainService.USER) {
            parmaters.put("email", MainService.USER.getUser_email());
            parmaters.put("pwd", MainService.USER.getUser_pwd());
        }
        showPro(this, true);
        JsonObjectRequest storeDetailRequest = new JsonObjectRequest(Request.Method.GET, HttpConnUtil.getUrl("merchantdetail", parmaters), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        stopPro();
                        try {
                            if (checkResponse(response)) {
                                // store_info holds the store as a JSON string, which Gson parses
                                // into Store.
                                store = MainService.GSON.fromJson(response.getString("store_info"), new TypeToken<Store>() {
                                }.getType());
                                // A mid of 0 marks a store without online payment, so the pay
                                // button is hidden and no rates are requested. Otherwise mid, not
                                // the id passed in, is the key for the rate query.
                                if (0 == store.getMid()) {
                                    showToast(TakeOrderActivity.this, "本店不支持线上支付！");
                                    takeOrderBtn.setVisibility(View.GONE);
                                } else {
                                    takeOrderBtn.setVisibility(View.VISIBLE);
                                    cashBackStore(store.getMid());
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast(TakeOrderActivity.this, getResources().getString(R.string.network_error_parse));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        stopPro();
                        showToast(TakeOrderActivity.this, getResources().getString(R.string.network_error));
                    }
                });
        storeDetailRequest.setRetryPolicy(HttpConnUtil.getVolleyRetryPolicy());
        MainService.REQUEST_QUEUE.add(storeDetailRequest);
    }


    /**
     * Accepts only amounts strictly between 0 and 1000000, and only after CheckTextUtil.checkMoney
     * passes the text. For example, 0 and 1000000 are rejected, while 999999.99 is accepted.
     */
    private boolean checkMoney(String s) {
        if (CheckTextUtil.checkMoney(s)) {
            double money = Double.valueOf(s);
            return (0 < money && 1000000 > money);
        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (RESULT_OK == resultCode) {
            // Request 1 is PayActivity, and a successful payment closes this screen. Request 2 is
            // the store search, which returns the chosen id and its distance.
            if (requestCode == 1) {
                finish();
            } else if (requestCode == 2) {
                distance = data.getIntExtra("distance", 0);
                doStoreDetail(data.getIntExtra("id", 0));
                orderStore.setEnabled(false);
                orderMoney.requestFocus();
            }
        }
    }

    /**
     * 返利
     *
     * @param id 用户选择的商家
     */
    public void cashBackStore(final int id) {
        // The query is dropped silently if the shared pool is shut down, which leaves the rates at
        // their current values.
        if (!MainService.mThreadPool.isShutdown()) {
            MainService.mThreadPool.submit(new Runnable() {
                @Override
                public void run() {
                    Socket socket = null;
                    BufferedReader br = null;
                    PrintWriter out = null;
                    // The AES key is the merchant id zero-padded to 16 digits, for example 42
                    // becomes 0000000000000042. It is sent in front of the ciphertext on the same
                    // line.
                    String key = String.format("%016d", id);
                    try {
                        socket = new Socket(HttpConnUtil.SOCKET_HOST, 5566);
                        out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "utf-8")), true);
                        br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        JSONObject obj = new JSONObject();
                        obj.put("user_type", "queryUserRandomRate");
                        obj.put("merchantId", id);
                        String data = AESUtil.encrypt(obj.toString(), key);
                        out.println(key + data);
                        String str;
                        String rev = "";
                        // Reads until the server closes the stream and joins the lines without
                        // separators before decrypting.
                        while ((str = br.readLine()) != null) {
                            rev += str;
                        }
                        data = AESUtil.decrypt(rev, key);
                        JSONObject obj1 = new JSONObject(data);
                        if (1 == obj1.getInt("result")) {

                            // These fields are written on the pool thread. The UI reads them in
                            // handleMessage after message 1.
                            minBackCash = obj1.getDouble("minRate");
                            maxBackCash = obj1.getDouble("maxRate");

                            isEvnt = (1 == obj1.getInt("isEvnt"));// 优惠购物
                            isLimit = obj1.getDouble("isLimit");// 0.00标识未设置
                            isWait = (1 == obj1.getInt("isWait"));// 等待好友
                            isToast = obj1.getString("isToast"); // 提示框
                            isShare = (1 == obj1.getInt("isShare")); //分享
                            share_Title = obj1.getString("share_Title");// 分享的标题
                            share_Conent = obj1.getString("share_Conent");// 分享的内容
                            share_URL = obj1.getString("share_URL");//分享的链接

                            order_Title = obj1.getString("order_Title");// 订单预览的标题
                            order_Conent = obj1.getString("order_Conent");// 订单预览的内容
                            order_other = obj1.getString("order_other");// 订单预览的备注

                            // The server's "meter" value becomes the event radius that onClick
                            // compares with distance.
                            eventDistance = obj1.getInt("meter");//本次活动的半径
                            handler.sendEmptyMessage(1);

                        } else {
                            handler.sendEmptyMessage(-1);
                        }
                    } catch (Exception e) {
                        // A network, decryption or JSON failure of any kind is reported the same
                        // way as a non-1 result.
                        handler.sendEmptyMessage(-1);
                        e.printStackTrace();
                    } finally {
                        // Each resource is closed in its own try, so a failure closing one does
                        // not stop the others from closing.
                        if (null != out)
                            try {
                                out.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        if (null != br)
                            try {
                                br.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        if (null != socket)
                            try {
                                socket.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    }
                }
            });

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.take_order_backCash_hint:
                Intent intent = new Intent(TakeOrderActivity.this, WebActivity.class);
                intent.putExtra("title", "返现介绍");
                intent.putExtra("url", backCashUrl);
                startActivity(intent);
                break;
            case R.id.take_order_Btn:
                if (store == null) {
                    showToast(this, "请选择商家");
                    break;
                }
                String moneyStr = orderMoney.getText().toString();
                // Only the text format is checked here. The range from checkMoney is enforced by
                // keeping the button unclickable in updateCashMsg.
                if (!CheckTextUtil.checkMoney(moneyStr)) {
                    showToast(TakeOrderActivity.this, "输入金额有误，请重新输入..");
                    break;
                }
                if (MainService.USER == null) {
                    Intent login = new Intent(TakeOrderActivity.this, LoginActivity.class);
                    startActivity(login);
                    break;
                }
                // An event with a nonzero radius uses its own limit, and any other case uses
                // MainService.PAY_DISTANCE. For example, with an event radius of 500 and a
                // distance of 620 the order is refused.
                if (isEvnt && 0 != eventDistance) {
                    if (distance > eventDistance) {
                        showToast(TakeOrderActivity.this, "与商家距离超过" + eventDistance + "米!");
                        break;
                    }
                } else {
                    if (distance > MainService.PAY_DISTANCE) {
                        showToast(TakeOrderActivity.this, "与商家距离超过" + MainService.PAY_DISTANCE + "米!");
                        break;
                    }
                }
                if (MainService.USER == null) {
                    Intent login = new Intent(this, LoginActivity.class);
                    startActivity(login);
                    break;
                }
                double money = Double.valueOf(moneyStr);
                Intent intent2 = new Intent(this, PayActivity.class);
                // Event settings are forwarded in the same "data" bundle shape that init reads, so
                // PayActivity receives what this screen was given or what the server returned.
                if (isEvnt) {
                    intent2.putExtra("isEvnt", true);
                    Bundle bundle = new Bundle();
                    bundle.putDouble("isLimit", isLimit);
                    bundle.putBoolean("isWait", isWait);
                    bundle.putString("isToast", isToast);

                    bundle.putString("order_Title", order_Title);
                    bundle.putString("order_Conent", order_Conent);
                    bundle.putString("order_other", order_other);

                    if (isShare) {
                        bundle.putBoolean("isShare", true);
                        bundle.putString("share_Title", share_Title);
                        bundle.putString("share_Conent", share_Conent);
                        bundle.putString("share_URL", share_URL);
                    }
                    intent2.putExtra("data", bundle);
                }
                intent2.putExtra("store", store);
                intent2.putExtra("money", money);
                intent2.putExtra("maxBackCash", maxBackCash);
                // Started with request code 1 so that onActivityResult can finish this screen
                // after a successful payment.
                startActivityForResult(intent2, 1);
                break;
            default:
                break;
        }
    }

}
