/*
 * Verifies an SMS code, either for a withdrawal or before resetting a password. sendMsm creates a
 * random six-digit code, keeps it in the code field and sends it by a Volley GET request along
 * with the phone number. A Runnable counts down once per second through handler, and handleMessage
 * shows each tick on the resend button, then re-enables the button when the count ends. Entering
 * the matching code either returns RESULT_OK at once (withdrawal) or opens ForgetUpdatePwd and
 * passes its RESULT_OK back to the caller.
 */
package com.misatro.mitun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.misatro.mitun.R;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.view.NoDoubleClickListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

public class CodeActivity extends BaseActivity {

    private EditText codeET;
    private Button resend;
    private String code;
    private Button code_btn;
    private Runnable runnable;
    private Handler handler;
    /**
     * Countdown value, from 60 down to 0; reset to 60 when the count finishes so a resend starts a
     * full count again.
     */
    private int i = 60;
    private boolean isTakeMoney;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);
        setBarColor(getResources().getColor(R.color.orange));
        setBarTitle("短信验证");
        init();
    }

    private void init() {
        isTakeMoney = getIntent().getBooleanExtra("isTakeMoney", false);
        TextView title = (TextView) findViewById(R.id.code_title);
        title.setBackgroundColor(getResources().getColor(R.color.orange));
        codeET = (EditText) findViewById(R.id.code_et);
        resend = (Button) findViewById(R.id.code_resend);
        code_btn = (Button) findViewById(R.id.code_btn);
        // This value from the intent is overwritten by sendMsm at the end of init, so the code
        // actually checked is the one sent by SMS.
        code = getIntent().getStringExtra("code");
        if (isTakeMoney) {
            title.setText(" 点击获取验证码 > 提现成功");
        }
        code_btn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                String inputCode = codeET.getText().toString();
                if (!inputCode.equals(code)) {
                    showToast(CodeActivity.this, "验证码错误,请重新输入!");
                } else {
                    if (isTakeMoney) {
                        showToast(CodeActivity.this, "验证成功！");
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        Intent intent = new Intent(CodeActivity.this,
                                ForgetUpdatePwd.class);
                        intent.putExtra("phone", getIntent().getStringExtra("phone"));
                        startActivityForResult(intent, 1);
                    }
                }
            }
        });
        resend.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                sendMsm();
                resend.setClickable(false);
                resend.setBackgroundResource(R.drawable.gray_line_btn_bg);
                // restart the countdown
                handler.post(runnable);
            }
        });
        resend.setClickable(false);
        runnable = new Runnable() {
            @Override
            public void run() {
                //重复执行的内容
                Message msg = new Message();
                msg.what = 1;
                // Sends the current value and then decrements it: the first tick shows 60, and
                // after the tick that shows 0, i is -1, so the loop stops and message 2 is sent.
                msg.arg1 = i--;
                handler.sendMessage(msg);

                if (i >= 0) {
                    handler.postDelayed(this, 1000);
                } else {
                    handler.removeCallbacks(this);
                    handler.sendEmptyMessage(2);
                }
            }
        };
        // Created before the first post, because the runnable and the resend listener both call
        // handler when they run.
        handler = new IncomingHandler(this);
        handler.post(runnable);
        sendMsm();
    }

    @Override
    protected void handleMessage(Message msg) {
        // Ignores ticks that arrive after the activity has started finishing, so no views are
        // updated once it is closing.
        if (isFinishing()) {
            return;
        }
        switch (msg.what) {
            case 1:
                resend.setText(String.format(getResources().getString(R.string.sended_code_msg), msg.arg1));
                break;
            case 2:
                // End of countdown: resets the counter and makes the resend button clickable again
                // with its normal background and text.
                i = 60;
                handler.removeCallbacks(runnable);
                resend.setClickable(true);
                resend.setBackgroundResource(R.drawable.code_btn_bg);
                resend.setText(getResources().getText(R.string.register_getCode));
                break;
            default:
                break;

        }
    }

    private void sendMsm() {
        // nextInt(900000) returns 0 to 899999, so the code ranges from 100000 to 999999 and always
        // has six digits.
        code = (100000 + new SecureRandom().nextInt(900000)) + "";
        StringBuilder url = new StringBuilder();
        url.append("http://www.shop.example/")
                .append("shop.php?ctl=ajax&act=check_appfield")
                .append("&phone=");
        String phone = getIntent().getStringExtra("phone");
        if (phone == null) {
            // Without a "phone" extra, the logged-in user's e-mail field is sent as the phone
            // parameter.
            url.append(MainService.USER.getUser_email());
        } else {
            url.append(phone);
        }
        url.append("&num=").append(code).append("&verify=1");
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                url.toString(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The server's "info" message is shown as a toast; a reply without
                            // that key only logs the exception.
                            showToast(CodeActivity.this, response.getString("info"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showToast(CodeActivity.this, "网络异常,请稍后重试!");
            }
        }
        );
        MainService.REQUEST_QUEUE.add(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ForgetUpdatePwd succeeded, so success is passed back to whoever started this screen and
        // the screen closes.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (runnable != null) {
            // Stops pending countdown ticks so they do not keep running after the activity is
            // destroyed.
            handler.removeCallbacks(runnable);
        }
    }
}
