/*
 * Runs the first step of phone registration. The user enters a number and requests a code, which
 * is generated on the device as a six-digit number and sent with the phone in a Volley GET
 * request. A Runnable and a main-thread Handler share the counter i to run a 60-second countdown
 * on the code button. Message 1 shows the seconds left, and message 2 stops the countdown and
 * restores the button after a failure. On commit, the typed code and number are checked against
 * the stored code and codePhone, and on a match the next registration screen is started for a
 * result.
 */
package com.misatro.mitun.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.misatro.mitun.R;
import com.misatro.mitun.activity.RegisterPwdActivity;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.CheckTextUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

public class OneFragment extends Fragment implements View.OnClickListener{

    private Button btn_getCode, commit;

    /**
     * Countdown tick that reposts itself on handler every second while i is still non-negative.
     */
    private Runnable runnable;

    private Handler handler;

    private TextView number_has_exist;

    /**
     * Last locally generated code. It stays null until a number has passed validation in the
     * code-button branch, and commit compares user input against it.
     */
    private String code;

    /**
     * Space-stripped number the current code was sent for, so a code only counts for that number.
     */
    private String codePhone;

    private EditText  et_number,input_code;

    /**
     * Text appended to the failure toast of message 2, set by the request callbacks.
     */
    private String errorMsg;
    /**
     * Seconds left, shared by runnable and handler. It is reset to 60 when the countdown runs out
     * or message 2 aborts it.
     */
    private int i=60;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        View layout= inflater.inflate(R.layout.one, container, false);
        number_has_exist  = (TextView) layout.findViewById(R.id.number_has_exist);

        btn_getCode =(Button)layout.findViewById(R.id.bt_getcode);
        commit = (Button)layout.findViewById(R.id.commit);
        btn_getCode.setOnClickListener(this);
        commit.setOnClickListener(this);
        et_number = (EditText) layout.findViewById(R.id.et_number);
        input_code = (EditText) layout.findViewById(R.id.update_new_pwd2);

        et_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Any edit that leaves text in the field hides the already-registered notice shown
                // for status 0.
                if (charSequence.length() >= 1) {
                    number_has_exist.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
            // Must run before any click, since onClick posts runnable and sends messages to
            // handler, both created here.
            init();
        return layout;
    }
    public void init() {

        runnable = new Runnable() {

            public void run() {
                Message msg = new Message();
                msg.what = 1;
                // Post-decrement sends the value before decrementing. Starting at 60, ticks send
                // 60, 59 … 1. The tick that would send 0 leaves i at -1 and takes the else branch,
                // so 0 is never shown.
                msg.arg1 = i--;
                if (i >= 0) { //倒计时未结束
                    handler.postDelayed(this, 1000);//间隔为1S
                    handler.sendMessage(msg);//发送一个消息
                } else {
                    handler.removeCallbacks(runnable);//倒计时结束，停止计时
                    i = 60;//重置
                    btn_getCode.setClickable(true);
                    btn_getCode.setBackgroundResource(R.drawable.register_shape);//可设置背景
                    btn_getCode.setTextColor(Color.parseColor("#ff9000"));
                    btn_getCode.setText("获取验证码");
                }
            }
        };

        // Created on the main thread in onCreateView, so handleMessage and the posted runnable
        // both run on the UI thread and may update views.
        handler = new Handler() {
            public void handleMessage(Message msg) {

                // Messages can still arrive after the fragment is detached or its activity is
                // closing, when getResources and toasts cannot be used, so they are dropped.
                if (getActivity() == null || getActivity().isFinishing()){
                    return;
                }

                switch (msg.what) {
                    case 1:
                        // sended_code_msg is used as a format string taking one integer, the
                        // seconds left.
                        btn_getCode.setText(String.format(getResources().getString(R.string.sended_code_msg), msg.arg1));//显示剩余秒数
                        btn_getCode.setBackgroundResource(R.drawable.registertwo_shape);
                        btn_getCode.setTextColor(Color.parseColor("#d4d4d4"));
                        break;
                    case 2:
                        handler.removeCallbacks(runnable);//停止计时
                        i = 60;//重置
                        btn_getCode.setText("获取验证码");//发送失败时显示的字符
                        btn_getCode.setBackgroundResource(R.drawable.register_shape);//可设置背景
                        btn_getCode.setTextColor(Color.parseColor("#ff9000"));
                        btn_getCode.setClickable(true);
                        showToast("发送失败!" + errorMsg);
                        break;
                }
            }
        };
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /***
     * 我的Toast
     *
     * @param msg 提示内容
     */

    public void showToast(String msg) {
        // Same detached or finishing guard as the handler, so late callbacks cannot show a toast.
        if (getActivity() != null && !getActivity().isFinishing()) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view){
        Intent intent1 =null;
        switch (view.getId()){
            case R.id.bt_getcode:
                String phone = et_number.getText().toString().replace(" ", "");
                if (!CheckTextUtil.checkPhone(phone)) {
                    showToast("手机输入有误!");
                    break;
                }
                // The countdown starts and the button is disabled before the request goes out, so
                // repeated taps cannot send parallel requests.
                handler.post(runnable);
                btn_getCode.setClickable(false);
                // nextInt(900000) yields 0 to 899999, and adding 100000 gives 100000 to 999999, so
                // the code always has six digits.
                code = (new SecureRandom().nextInt(900000) + 100000) + "";//生成验证码
                codePhone = phone;
                // The space-stripped number and the generated code are sent as the phone and num
                // query parameters.
                String url1 = "http://www.shop-service.example//shop.php?ctl=ajax&act=check_appfield&phone="+phone+"&num="+code;
                JsonObjectRequest addrequest = new JsonObjectRequest(Request.Method.GET,url1,null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // An empty response is treated as a failure and goes through
                                // message 2.
                                if (response == null) {//结果集为空，提醒
                                    handler.sendEmptyMessage(2);
                                    errorMsg = getResources().getString(R.string.network_error_null);
                                    return;
                                }

                                try {
                                    int status = response.getInt("status");
                                    switch (status) {
                                        // Cancels the pending tick, re-enables the button and
                                        // shows the notice, which the text watcher hides on the
                                        // next edit.
                                        case 0://返回0，号码已被注册
                                            handler.removeCallbacks(runnable);//停止计时
                                            btn_getCode.setClickable(true);
                                            number_has_exist.setVisibility(View.VISIBLE);
                                            break;
                                        // The server's info text is shown and the countdown keeps
                                        // running. Status values other than 0 and 1 change
                                        // nothing.
                                        case 1:
                                            showToast(response.getString("info"));
                                            break;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    handler.sendEmptyMessage(2);
                                    errorMsg = getResources().getString(R.string.network_error_parse);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error){
                                handler.sendEmptyMessage(2);
                                errorMsg = getResources().getString(R.string.network_error);
                            }
                        });
                // Request goes on the shared queue held by MainService, and its callbacks arrive
                // later on the main thread.
                MainService.REQUEST_QUEUE.add(addrequest);
                break;
            case  R.id.commit:
                String inputcode = input_code.getText().toString().trim();
                // The number is used as typed. The check below compares it with codePhone, the
                // space-stripped number the code was sent to.
                String number=et_number.getText().toString();
                if ("".equals(number)){
                    showToast("请输入手机号");
                    break;
                }
                if ("".equals(inputcode)) {
                    showToast("请输入验证码");
                    break;
                }

                if (!CheckTextUtil.checkNumber(number)){
                    showToast("请输入正确的手机号");
                    break;
                }

                // Passes only when a code exists, the input matches it and the number matches
                // codePhone. Otherwise the code field is cleared for another try.
                if (code == null || !code.equals(inputcode) || !number.equals(codePhone)) {
                    showToast("您的验证码输入有误");
                    input_code.setText("");
                    break;
                }


                intent1 = new Intent(getActivity(),RegisterPwdActivity.class);
                intent1.putExtra("phone", number);
                // Request code 1, handled in onActivityResult.
                startActivityForResult(intent1, 1);

            // The commit case has no break and falls through to default, whose break ends the
            // switch.
            default:
                break;
        }
    }

    /**
     * Request code is not checked. A result code of 0, which equals Activity.RESULT_CANCELED,
     * closes the host activity, and any other result leaves this screen open.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 0) {
            getActivity().finish();
        }
    }
}
