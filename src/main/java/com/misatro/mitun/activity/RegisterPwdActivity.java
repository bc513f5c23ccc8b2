/*
 * Completes registration for the phone number passed in the "phone" intent extra, using GET
 * requests queued on MainService.REQUEST_QUEUE. The register button checks two typed passwords,
 * sends them with a generated user name to the "register" action, and on a return of 1 broadcasts
 * the credentials for login and closes. The header button skips choosing a password: it asks the
 * "send_password" action for a random six-digit password and, on status 1, registers with that
 * same password through register_Request. Failed requests post message 3, which handleMessage
 * turns into a toast carrying the last stored errorMsg.
 */
package com.misatro.mitun.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.misatro.mitun.R;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.HttpConnUtil;
import com.misatro.mitun.view.NoDoubleClickListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPwdActivity extends BaseActivity {
    private EditText one_password, two_password, recommend_number;
    private Button btn_register;
    private Handler handler;
    private String errorMsg;
    private TextView include_action_title, include_action_btn;
    private String phone;
    private ProgressDialog proDialog;
    private String checkpassword;//第二次输入密码
    private Intent intent;
    /**
     * Parameters for the register button's request; sendPwdMap and registerMap serve the header
     * button's send-then-register path and both receive the same generated password.
     */
    private Map<String, String> parmaters;
    private Map<String, String> sendPwdMap;
    private Map<String, String> registerMap;
    private String name;
    /**
     * Kept as a field because the register response listener reads it later to put the password
     * into the login broadcast.
     */
    String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_pwd_activity);
        // The maps must exist before initview installs listeners that write into them.
        parmaters = new HashMap<>();
        sendPwdMap = new HashMap<>();
        registerMap = new HashMap<>();
        intent = getIntent();
        // The phone number is sent to the server under the "email" key on both paths.
        phone = intent.getStringExtra("phone");
        initview();
        handler = new IncomingHandler(this);
    }

    /**
     * Error callback holding the activity: it stops the progress indicator, stores a resource
     * string as errorMsg and posts message 3 through the activity's handler.
     */
    static class RegisterErrorListener implements Response.ErrorListener {
        final RegisterPwdActivity activity;

        RegisterErrorListener(RegisterPwdActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            this.activity.stopPro();
            this.activity.errorMsg = this.activity.getResources().getString(R.string.mine_takeMoney);
            this.activity.handler.sendEmptyMessage(3);
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        // Success paths call finish(), so a message arriving while the screen closes is dropped
        // instead of toasting.
        if (!isFinishing()) {
            switch (msg.what) {
                case 3:
                    // The dialog is only created by the header button, so it can be null when the
                    // failure comes from the register button.
                    if (proDialog != null) {
                        proDialog.cancel();
                    }
                    showToast(RegisterPwdActivity.this, "注册失败!" + errorMsg);
                    break;
            }
        }
    }


    private void initview() {
        include_action_title = (TextView) findViewById(R.id.include_action_title);
        include_action_btn = (TextView) findViewById(R.id.include_action_btn);
        include_action_btn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The header button disables itself until the server answers, and re-enables only
                // on status 0.
                proDialog = ProgressDialog.show(RegisterPwdActivity.this, "", "正在注册....");
                include_action_btn.setClickable(false);//防止重复点击
                sendPwdMap.put("email", phone);
                registerMap.put("email", phone);
                // Math.random() times 89999999, truncated, plus 10000000 gives 10000000 to
                // 99999998, always eight digits; for example 0.5 yields 44999999 + 10000000, so
                // "zsb54999999".
                name = "zsb" + ((int) (Math.random() * (99999999 - 10000000)) + 10000000);
                // nextInt(900000) returns 0 to 899999, so adding 100000 gives a six-digit password
                // from 100000 to 999999.
                String pwd = "" + (new SecureRandom().nextInt(900000) + 100000);
                try {
                    // The name holds only letters and digits, so UTF-8 URL encoding leaves it as
                    // it is.
                    name = URLEncoder.encode(name, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    showToast(RegisterPwdActivity.this, "名字含非法字符!");
                    e1.printStackTrace();
                }
                sendPwdMap.put("password", pwd);
                registerMap.put("password", pwd);
                registerMap.put("user_name",name);
                // The password is first sent to the phone number; registration happens only after
                // the server confirms delivery.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, HttpConnUtil.getUrl("send_password", sendPwdMap), null,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    if (response == null) {
                                        handler.sendEmptyMessage(3);
                                        errorMsg = getResources().getString(R.string.network_error_null);
                                    } else {
                                        // Status 0 re-enables the button so the user can retry.
                                        if (response.getInt("status") == 0) {
                                            include_action_btn.setClickable(true);
                                            handler.sendEmptyMessage(3);
                                        }else if(response.getInt("status") == 1){
                                            // register_Request is queued before finish(), so its
                                            // listener runs after this screen closes and, on
                                            // return 1, opens LoginActivity.
                                            proDialog.cancel();
                                            register_Request("register", registerMap);
                                            showToast(RegisterPwdActivity.this, "密码发送成功!");
                                            RegisterPwdActivity.this.finish();
                                        }
                                    }
                                } catch (JSONException e) {
                                    errorMsg = getResources().getString(R.string.network_error_parse);
                                    handler.sendEmptyMessage(3);
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        stopPro();
                        errorMsg = getResources().getString(R.string.network_error);
                        handler.sendEmptyMessage(3);
                    }
                });
                MainService.REQUEST_QUEUE.add(request);
            }
        });
        include_action_btn.setVisibility(View.VISIBLE);
        include_action_btn.setText("忽略");
        include_action_title.setText("注册");
        one_password = (EditText) findViewById(R.id.one_password);
        recommend_number = (EditText) findViewById(R.id.recommender_number);
        recommend_number.requestFocus();
        two_password = (EditText) findViewById(R.id.two_password);
        btn_register = (Button) findViewById(R.id.btn_register);
        btn_register.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                password = one_password.getText().toString();
                checkpassword = two_password.getText().toString();
                String recommender_number = RegisterPwdActivity.this.recommend_number.getText().toString();
                // Both entries need at least six characters: "12345" fails here with the length
                // toast, while "123456" and "123457" pass but then fail the equality check.
                if (password.length() >= 6 && checkpassword.length() >= 6) {
                    if (!password.equals(checkpassword)) {
                        Toast.makeText(RegisterPwdActivity.this, "两次输入密码不一致，请重新输入", Toast.LENGTH_SHORT).show();
                        // On a mismatch both fields are cleared so the user retypes both.
                        one_password.setText("");
                        two_password.setText("");
                    } else {
                        // Each accepted attempt gets a fresh eight-digit name, built the same way
                        // as on the header button.
                        name = "zsb" + ((int) (Math.random() * (99999999 - 10000000)) + 10000000);
                        showPro(RegisterPwdActivity.this, false);
                        parmaters.put("email", phone);
                        parmaters.put("password", password);
                        try {
                            name = URLEncoder.encode(name, "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                            showToast(RegisterPwdActivity.this, "名字含非法字符!");
                            e1.printStackTrace();
                        }
                        parmaters.put("user_name", name);
                        // The recommender number is optional; an empty field sends no user_fid.
                        if (!"".equals(recommender_number)) {
                            parmaters.put("user_fid", recommender_number);
                        }
                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, HttpConnUtil.getUrl("register", parmaters), null,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {

                                        try {
                                            stopPro();
                                            if (response == null) {
                                                handler.sendEmptyMessage(3);
                                                errorMsg = getResources().getString(R.string.network_error_null);
                                            } else {
                                                // The server's "info" text is shown whatever the
                                                // return value is; if the key is missing, getString
                                                // throws and the parse-error path runs.
                                                showToast(RegisterPwdActivity.this, response.getString("info"));
                                                if (response.getInt("return") == 1) {
                                                    // setPackage restricts the login broadcast to
                                                    // receivers in this app, which get the phone as
                                                    // "account" and the typed password as "pwd".
                                                    Intent intent = new Intent("action_service_login");
                                                    intent.setPackage(getPackageName());
                                                    intent.putExtra("account", phone);
                                                    intent.putExtra("pwd", password);
                                                    sendBroadcast(intent);
                                                    // Result code 0 tells the caller that registration
                                                    // succeeded and login was requested.
                                                    setResult(0);
                                                    finish();
                                                    //注册成功,直接登录
                                                }
                                            }
                                        } catch (JSONException e) {
                                            errorMsg = getResources().getString(R.string.network_error_parse);
                                            handler.sendEmptyMessage(3);
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                stopPro();
                                errorMsg = getResources().getString(R.string.network_error);
                                handler.sendEmptyMessage(3);
                            }
                        });
                        MainService.REQUEST_QUEUE.add(jsonObjectRequest);
                    }
                } else {
                    showToast(RegisterPwdActivity.this, "密码不能低于6位数");
                }
            }
        });
    }

    /**
     * Sends the given parameters to the named action and opens LoginActivity when the response has
     * return equal to 1; null, parse and network failures store errorMsg and post message 3.
     */
    public void register_Request(String action, Map<String, String> map) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, HttpConnUtil.getUrl(action, map), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    stopPro();
                    if (response == null) {
                        handler.sendEmptyMessage(3);
                        errorMsg = getResources().getString(R.string.network_error_null);
                    } else {
                        // A return other than 1 leads to no screen change and no message.
                        if (response.getInt("return") == 1) {
                            Intent intent = new Intent(RegisterPwdActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    errorMsg = getResources().getString(R.string.network_error_parse);
                    handler.sendEmptyMessage(3);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                stopPro();
                errorMsg = getResources().getString(R.string.network_error);
                handler.sendEmptyMessage(3);
            }
        });
        MainService.REQUEST_QUEUE.add(jsonObjectRequest);
    }
}
