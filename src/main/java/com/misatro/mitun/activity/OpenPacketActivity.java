/*
 * Shows an opened red packet: the store name, avatar and amount come from the intent, then a
 * merchant-detail request fetches that store's advertising HTML. A zero amount shows a sold-out
 * message and switches store_id to a fixed store before the request is made. The button first
 * opens StoreActivity for store_id, and setAdv may redirect it to a diy_field target. When the
 * fetched store has no ad fields at all, setAdv requests the fixed store once more, and the reload
 * flag keeps this to one retry.
 */
package com.misatro.mitun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.misatro.mitun.R;
import com.misatro.mitun.entity.Store;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.HttpConnUtil;
import com.misatro.mitun.util.TextFormatUtil;
import com.misatro.mitun.view.NoDoubleClickListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenPacketActivity extends BaseActivity {

    private WebView topWeb, bottomWeb, advTitle;
    private Button btn;
    /**
     * -1 when the "id" extra is missing; setView overwrites it with the fixed store id when money
     * is zero.
     */
    private int store_id;
    private TextView packetMoney, moneyHint, storeName;
    private ImageView backView, storeImg;
    private double money;
    /**
     * Set after the first fallback request so setAdv refetches at most once.
     */
    private boolean reload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_picket);
        store_id = getIntent().getIntExtra("id", -1);
        String avatar = getIntent().getStringExtra("avatar");
        String name = getIntent().getStringExtra("name");
        // A missing extra gives 0, which setView treats as an empty packet.
        money = getIntent().getDoubleExtra("money", 0);
        setView(avatar, name);
        // Runs after setView, so a zero amount already requests the fixed store rather than the
        // intent's id.
        doStoreDetail(store_id);
    }

    private void setView(String avatar, String name) {
        storeName = (TextView) findViewById(R.id.open_picket_name);
        packetMoney = (TextView) findViewById(R.id.open_picket_money);
        moneyHint = (TextView) findViewById(R.id.open_picket_money_hint);
        backView = (ImageView) findViewById(R.id.open_picket_back);
        storeImg = (ImageView) findViewById(R.id.open_picket_avatar);
        btn = (Button) findViewById(R.id.open_picket_btn);
        topWeb = (WebView) findViewById(R.id.open_picket_adv_web_top);
        bottomWeb = (WebView) findViewById(R.id.open_picket_adv_web_bottom);
        advTitle = (WebView) findViewById(R.id.open_picket_adv_title);

        backView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onClick(View v) {
                OpenPacketActivity.this.finish();
            }
        });

        // An exact comparison: only an explicit 0 or a missing extra takes this branch.
        if (money == 0) {
            moneyHint.setVisibility(View.GONE);
            packetMoney.setText("手慢了，红包派完了！");
            // setTextSize without a unit means 15sp.
            packetMoney.setTextSize(15);
            store_id = 3692;
        } else {
            packetMoney.setText(TextFormatUtil.moneyFormat(money));
        }

        btn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(OpenPacketActivity.this, StoreActivity.class);
                // store_id is read at click time, so it reflects any rewrite made in setView.
                intent.putExtra("id", store_id);
                startActivity(intent);
            }
        });

        storeName.setText(name);
        // Glide is given the application context, so the load is tied to the application, not this
        // activity.
        Glide.with(getApplicationContext()).load(avatar).centerCrop().crossFade().into(storeImg);
    }

    private void setAdv(Store store) {
        // A null parse result leaves the default button and empty web views.
        if (store == null) return;

        String other = store.getAdv_other();
        String brief = store.getAdv_brief();

        // If all three ad fields are empty on the first pass, the fixed store is requested and
        // nothing is rendered; on the second pass reload is true, so rendering proceeds with
        // whatever came back.
        if (TextUtils.isEmpty(store.getAdv_name()) && TextUtils.isEmpty(other) && TextUtils.isEmpty(brief) && !reload) {
            doStoreDetail(3692);
            // The request is asynchronous, so the flag is set before its response reaches setAdv.
            reload = true;
            return;
        }

        final String diy_field = store.getDiy_field();
        // The StoreActivity target set in setView stays unless the store supplies a non-empty
        // diy_field.
        if (!TextUtils.isEmpty(diy_field)) {
            btn.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    try {
                        if (diy_field.startsWith("http")) {
                            Intent intent = new Intent(OpenPacketActivity.this, WebActivity.class);
                            intent.putExtra("url", diy_field);
                            intent.putExtra("title", "红包详情");
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(OpenPacketActivity.this, EventActivity.class);
                            intent.putExtra("event_id", Integer.valueOf(diy_field));
                            intent.putExtra("isMine", false);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        if (other != null) {
            // Relative sources starting with a dot become absolute on a fixed host and get inline
            // styles that centre images and cap them at the view width; src="./a.png" becomes that
            // host followed by "/a.png".
            other = other.replace("src=\".", "style=\"display: block;height: auto;max-width: 100%; display: block; margin-left: auto; margin-right: auto;\" src=\"http://www.packetshop.example");
            // The base URL is null, so only the rewritten absolute sources point at the host.
            topWeb.loadDataWithBaseURL(null, other, "text/html", "utf-8", null);
        }
        if (brief != null) {
            brief = brief.replace("src=\".", "style=\"display: block;height: auto;max-width: 100%; display: block; margin-left: auto; margin-right: auto;\" src=\"http://www.packetshop.example");
            bottomWeb.loadDataWithBaseURL(null, brief, "text/html", "utf-8", null);
        }
        if (store.getAdv_name() != null) {
            // The title HTML is loaded without the src rewrite.
            advTitle.loadDataWithBaseURL(null, store.getAdv_name(), "text/html", "utf-8", null);
        }
    }

    public void doStoreDetail(final int id) {
        Map<String, String> parmaters = new HashMap<>();
        parmaters.put("id", id + "");
        // Credentials are sent only when a user is logged in.
        if (MainService.USER != null) {
            parmaters.put("email", MainService.USER.getUser_email());
            parmaters.put("pwd", MainService.USER.getUser_pwd());
        }
        // The error listener is null, so a failed request runs nothing in this class.
        JsonObjectRequest storeDetailRequest = new JsonObjectRequest(Request.Method.GET, HttpConnUtil.getUrl("merchantdetail", parmaters), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Called for every response, before the payload is checked.
                        stopPro();
                        try {
                            if (checkResponse(response)) {
                                // "store_info" holds a JSON string, which GSON maps onto Store;
                                // getString throws JSONException if the key is missing.
                                Store store = MainService.GSON.fromJson(response.getString("store_info"), new TypeToken<Store>() {
                                }.getType());
                                setAdv(store);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Parse failures show the network parse error toast and leave the ads
                            // empty.
                            showToast(OpenPacketActivity.this, getResources().getString(R.string.network_error_parse));
                        }
                    }
                }, null);
        storeDetailRequest.setRetryPolicy(HttpConnUtil.getVolleyRetryPolicy());
        MainService.REQUEST_QUEUE.add(storeDetailRequest);
    }
}
