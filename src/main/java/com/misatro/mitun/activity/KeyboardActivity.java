/*
 * Runs a dialer screen with four tabs: account summary, call history, contact book and keypad. All
 * four share one ListView, and doClick swaps its adapter, listeners and the surrounding views,
 * then stores the chosen tab in index. About 500 ms after init, contacts and call logs are read
 * from MainService.DAO_BIZ on the handler. filledData turns the contacts into sorted SortModel
 * rows whose name holds "name||phone", and handleMessage builds the adapters from them. Digits
 * typed on the in-app keypad go into phoneET, whose watchers filter contacts through filterData2
 * and swap the call button in; the contact search box filters through filterData. Network requests
 * load banner ads and the remaining call minutes, a broadcast receiver refreshes the avatar or
 * contacts, and doCall throttles launches of CallPhoneActivity through can_call.
 */
package com.misatro.mitun.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.reflect.TypeToken;
import com.misatro.mitun.R;
import com.misatro.mitun.adapter.HomeImageAdapter;
import com.misatro.mitun.adapter.PhoneContactsAdapter;
import com.misatro.mitun.adapter.PhoneHistoryAdapter;
import com.misatro.mitun.entity.CallsLog;
import com.misatro.mitun.entity.ContactMember;
import com.misatro.mitun.entity.PhoneAdvs;
import com.misatro.mitun.entity.SortModel;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.HttpConnUtil;
import com.misatro.mitun.view.CircleFlowIndicator;
import com.misatro.mitun.view.CircularImage;
import com.misatro.mitun.view.ClearEditText;
import com.misatro.mitun.view.SideBar;
import com.misatro.mitun.view.ViewFlow;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyboardActivity extends BaseActivity {
    private RelativeLayout topLayout;
    private ListView list;
    /**
     * Dial pad panel; showOrHiddenKeyboard uses its current visibility to decide whether to
     * animate in or out.
     */
    private LinearLayout keyboard;
    private CircularImage mine_img;
    private RadioButton mRBtnTwo;
    private RadioButton mRBtnThree;
    private RadioButton mRBtnFour;
    private RadioButton mCallBtn;
    /**
     * Dial input. The system soft keyboard is suppressed in init, so text arrives only through
     * keyPressed, and every change runs both the filterData2 watcher and mTextWatcher.
     */
    private EditText phoneET;
    private ClearEditText mContactEditText;
    private SideBar mContactSideBar;
    private ScrollView centerDetail;
    /**
     * Banner container, shown only on the keypad tab while the dial input is empty.
     */
    private RelativeLayout viewflow_layout;
    private TextView bar_dialog;
    private TextView phone;
    private TextView center_title;
    private TextView bottomMsg;
    private Button mineShare;
    private Button mineFriends;
    private ImageView bar_rightImg;
    /**
     * Watcher that toggles the history/contacts buttons against the call button depending on
     * whether the dial input is empty.
     */
    private TextWatcher mTextWatcher;
    //ViewFlow
    private ViewFlow viewFlow;
    /**
     * Adapter for the banner, built in loadImg from the server's ad list.
     */
    private HomeImageAdapter advsAdapter;

    //动画
    private Animation mShowAction;
    /**
     * Slide-out animation, loaded in init together with mShowAction and used only by
     * showOrHiddenKeyboard.
     */
    private Animation mHiddenAction;
    // 当前选择按钮索引值
    private int index = 4;
    // 当前图标
    private Drawable mDrawable;
    /**
     * Call history from the database, still null until the delayed load in init has run.
     */
    private ArrayList<CallsLog> callsLogs;
    /**
     * Starts empty in init and is then replaced by the database result. Its size picks the search
     * strategy: below 100 entries the filters scan SourceDateList in memory, otherwise they query
     * the database.
     */
    ArrayList<ContactMember> contacts;
    private PhoneHistoryAdapter mPhoneHistoryAdapter;
    /**
     * Contacts-tab adapter, also read by the side bar's letter lookup and updated by filterData
     * and message 2.
     */
    private PhoneContactsAdapter mPhoneContactsAdapter;
    /**
     * Keypad-tab adapter, kept apart from mPhoneContactsAdapter so each tab keeps its own rows.
     */
    private PhoneContactsAdapter mPhoneContactsAdapter2;
    /**
     * Created and registered in init only when a user is logged in, so it is null on the
     * login-redirect path.
     */
    private BroadcastReceiver receiver;
    // 联系人界面过滤
    private List<SortModel> filterDateList;
    /**
     * Rows matched by the keypad filter. filterData2 replaces it on each change, and the keypad
     * item click indexes into it, so it must match what mPhoneContactsAdapter2 shows.
     */
    private List<SortModel> filterDateList2;
    // 原始数据
    private List<SortModel> SourceDateList;
    /**
     * IncomingHandler built in init; the what codes 1 and 2 sent to it are the ones handled in
     * handleMessage, and it also runs the delayed loads and the call throttle reset.
     */
    private Handler handler;
    /**
     * Minutes left this month, from the "info" field of the call_time response; shown unless free
     * is 1, in which case the title reads VIP.
     */
    private int freeTime;
    private int free;
    /**
     * Set when the screen starts a contact-insert activity; onStart consumes it and sends message
     * 2 to reload contacts.
     */
    private boolean isAdd;
    /**
     * Tells the contacts item click whether list positions refer to filterDateList or to
     * SourceDateList.
     */
    private boolean isSearchContact;
    /**
     * True when the keypad filter found no contact and the list holds the two placeholder rows for
     * creating or adding a contact.
     */
    private boolean isNoContact;
    /**
     * Call throttle: doCall clears it for five seconds after each launch, and onStart sets it
     * again.
     */
    private boolean can_call = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyboard);
        // setView must run before init, because init reads the views it looks up.
        setView();
        init();
        doPhoneADVS();
        // Selects the keypad tab as the starting tab, which shows the pad and the banner.
        doClick(findViewById(R.id.Phone_btn_four));//默认选中
    }

    /**
     * GETs webtel_ini with no parameters, parses the "item" array into PhoneAdvs through Gson and
     * passes it to loadImg. The error listener is null, so a network failure produces no message
     * here, while a missing "item" key raises a JSONException that is shown as a toast.
     */
    public void doPhoneADVS() {
        JsonObjectRequest nearByShareRequest = new JsonObjectRequest(Request.Method.GET,
                HttpConnUtil.getUrl("webtel_ini", null),
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response == null) {
                        showToast(KeyboardActivity.this, "网络异常");
                    } else {
                        ArrayList<PhoneAdvs> advs = MainService.GSON.fromJson(response.getString("item"), new TypeToken<ArrayList<PhoneAdvs>>() {
                        }.getType());
                        loadImg(advs);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(KeyboardActivity.this, KeyboardActivity.this.getResources().getString(R.string.network_error_parse) + e.getMessage());
                }
            }
        }, null);
        MainService.REQUEST_QUEUE.add(nearByShareRequest);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-enables calling each time the screen becomes visible, so coming back from
        // CallPhoneActivity lifts the five-second block early.
        can_call = true;
        // Refreshes the remaining-minutes display on every start.
        httpGet300Time();
        // Returning from the system contact editor reloads contacts through message 2, and the
        // flag is cleared so later starts do not reload again.
        if (isAdd) {
            handler.sendEmptyMessage(2);//添加联系人返回后更新联系人列表
            isAdd = false;
        }
    }

    /**
     * Looks up every view and applies fixed styling and banner settings. It is called from
     * onCreate, and again from init if the banner container is still unset.
     */
    private void setView() {
        topLayout = (RelativeLayout) findViewById(R.id.phone_mine_top_layout);
        list = (ListView) findViewById(R.id.Phone_list);
        phoneET = (EditText) findViewById(R.id.Phone_bar_input);
        keyboard = (LinearLayout) findViewById(R.id.Phone_keyboard);
        mRBtnTwo = (RadioButton) findViewById(R.id.Phone_btn_two);
        mRBtnThree = (RadioButton) findViewById(R.id.Phone_btn_three);
        mRBtnFour = (RadioButton) findViewById(R.id.Phone_btn_four);
        mCallBtn = (RadioButton) findViewById(R.id.Phone_btn_call);
        mine_img = (CircularImage) findViewById(R.id.phone_mine_img);
        bar_rightImg = (ImageView) findViewById(R.id.keybord_btnDel);
        mContactEditText = (ClearEditText) findViewById(R.id.Phone_contact_edit);
        mContactSideBar = (SideBar) findViewById(R.id.Phone_sidrbar);
        centerDetail = (ScrollView) findViewById(R.id.Phone_center_deatil_layout);
        viewflow_layout = (RelativeLayout) findViewById(R.id.viewflow_layout);
        phone = (TextView) findViewById(R.id.Phone_mine_phone);
        center_title = (TextView) findViewById(R.id.phone_mine_center_title);
        bottomMsg = (TextView) findViewById(R.id.Phone_keyboard_bottomMsg);
        mineShare = (Button) findViewById(R.id.phone_mine_share);
        mineFriends = (Button) findViewById(R.id.phone_mine_friends);
        //设置颜色
        topLayout.setBackgroundColor(getResources().getColor(R.color.orange));
        mineShare.setText(Html.fromHtml(getResources().getString(R.string.phone_mine_title_share))
        );
        mineFriends.setText(Html.fromHtml(getResources().getString(R.string.phone_mine_title_friends)));
        phoneET.setCursorVisible(false);
        CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
        viewFlow = (ViewFlow) findViewById(R.id.view_viewflow);
        viewFlow.setFlowIndicator(indic);
        viewFlow.setTimeSpan(4000);
        viewFlow.setSelection(1000);
    }

    /**
     * A null or empty list leaves the banner unchanged. Automatic flipping starts only with at
     * least two ads, and the side buffer is set to the ad count, so three ads give a buffer of 3.
     */
    public void loadImg(ArrayList<PhoneAdvs> advs) {
        if (advs != null && !advs.isEmpty()) {
            if (advs.size() >= 2) {
                viewFlow.startAutoFlowTimer();
            }
            advsAdapter = new HomeImageAdapter(this, null, advs, true);
            viewFlow.setmSideBuffer(advs.size());
            viewFlow.setAdapter(advsAdapter);
        }
    }

    /**
     * 显示或隐藏拨号键盘
     *
     * @param isShow true为显示，false为隐藏
     */
    private void showOrHiddenKeyboard(boolean isShow) {
        // Three cases. Passing true while the pad is gone animates it in with the highlighted
        // icon. Any call while it is visible, including true, animates it out. Otherwise it is
        // just kept gone and the icon is reset without animation.
        if (isShow && keyboard.getVisibility() == View.GONE) {
            // 显示
            keyboard.startAnimation(mShowAction);
            keyboard.setVisibility(View.VISIBLE);
            mDrawable = KeyboardActivity.this.getResources().getDrawable(R.drawable.phone_call_pre);
            mRBtnFour.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable, null, null);
        } else if (keyboard.getVisibility() == View.VISIBLE) {
            // 隐藏
            keyboard.startAnimation(mHiddenAction);
            keyboard.setVisibility(View.GONE);
            // On the keypad tab the icon stays in its selected variant even when the pad is
            // hidden; other tabs get the plain icon.
            if (index == 4) {
                mDrawable = KeyboardActivity.this
                        .getResources().getDrawable(R.drawable.phone_call_pre2);
            } else {
                mDrawable = KeyboardActivity.this.getResources().getDrawable(R.drawable.phone_call);
            }
            mRBtnFour.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable, null, null);
        } else {
            keyboard.setVisibility(View.GONE);
            // 初始状态
            if (index == 4) {
                mDrawable = KeyboardActivity.this.getResources().getDrawable(R.drawable.phone_call_pre2);
            } else {
                mDrawable = KeyboardActivity.this.getResources().getDrawable(R.drawable.phone_call);
            }
            mRBtnFour.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable, null, null);
        }
    }

    /**
     * Without a logged-in user it opens LoginActivity and finishes, leaving the handler,
     * animations, watchers and receiver unset. Otherwise it wires the listeners, schedules the
     * first data load and registers the broadcast receiver.
     */
    private void init() {
        contacts = new ArrayList<ContactMember>();
        if (MainService.USER == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        } else {
            // Guards against the views not being looked up yet, since everything below reads them.
            if (viewflow_layout == null) {
                setView();
            }
            viewflow_layout.setVisibility(View.VISIBLE);
            if (MainService.USER.getLogo() != null) {
                mine_img.setImageBitmap(MainService.USER.getLogo());
            }
            // 屏蔽系统键盘
            if (Build.VERSION.SDK_INT <= 10) {
                // On API 10 and lower, a null input type stops the system keyboard from opening
                // for the dial field.
                phoneET.setInputType(InputType.TYPE_NULL);
            } else {
                // On newer releases the window keeps the soft keyboard hidden, and reflection
                // turns off keyboard-on-focus for the dial field. setSoftInputShownOnFocus is
                // tried first, and setShowSoftInputOnFocus is tried only if that lookup or call
                // throws.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                try {
                    Class<EditText> cls = EditText.class;
                    Method setSoftInputShownOnFocus;
                    setSoftInputShownOnFocus = cls.getMethod("setSoftInputShownOnFocus", boolean.class);
                    setSoftInputShownOnFocus.setAccessible(true);
                    setSoftInputShownOnFocus.invoke(phoneET, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        Class<EditText> cls = EditText.class;
                        Method setShowSoftInputOnFocus;
                        setShowSoftInputOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
                        setShowSoftInputOnFocus.setAccessible(true);
                        setShowSoftInputOnFocus.invoke(phoneET, false);
                    } catch (Exception e1) {
                        e.printStackTrace();
                    }
                }
            }
            phone.setText(MainService.USER.getUser_email());
            //设置右侧[A-Z]快速导航栏触摸监听
            bar_dialog = (TextView) findViewById(R.id.Phone_bar_dialog);
            // The side bar shows the touched letter in bar_dialog and scrolls the list to the
            // first contact with that letter.
            mContactSideBar.setTextView(bar_dialog);
            mContactSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

                @Override
                public void onTouchingLetterChanged(String s) {
                    // 该字母首次出现的位置
                    int position = mPhoneContactsAdapter
                            .getPositionForSection(s.charAt(0));
                    // A result of -1 means no contact is filed under that letter, so the list does
                    // not move.
                    if (position != -1) {
                        list.setSelection(position);
                    }
                }
            });
            // Every edit of the dial field, including the setText("") done on tab switches,
            // re-runs the keypad filter.
            phoneET.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    filterData2(s.toString());
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                }
            });
            // 根据输入框输入值的改变来过滤搜索
            mContactEditText.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
                    filterData(s.toString());
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                }
            });
            // Returns false so the list still scrolls and handles clicks after the search box
            // loses focus; the contacts and keypad tabs later replace this listener with their
            // own.
            list.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mContactEditText.clearFocus();
                    return false;
                }
            });
            // Loads the pad's slide-in and slide-out animations used by showOrHiddenKeyboard.
            mShowAction = AnimationUtils.loadAnimation(this,
                    R.anim.phone_keyboard_up);
            mHiddenAction = AnimationUtils.loadAnimation(this,
                    R.anim.phone_keyboard_down);
            // Starts empty so the keypad adapter shows no rows before anything is typed.
            filterDateList2 = new ArrayList<SortModel>();
            handler = new IncomingHandler(this);
            // The contact and call-log reads are posted with a 500 ms delay. Message 1 then sets
            // the search hint and, if the history or contacts tab is showing, builds its adapter.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    contacts = MainService.DAO_BIZ.getContact();
                    callsLogs = MainService.DAO_BIZ.getPhoneHistory();
                    SourceDateList = filledData(contacts);
                    handler.sendEmptyMessage(1);
                }
            }, 500);
            // One-pixel dividers between list rows.
            list.setDividerHeight(1);//设置列表分割线高度
            mTextWatcher = new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // For example, typing "1" hides the history and contacts buttons and shows the
                    // call button; deleting back to an empty field restores them.
                    int len = s.length();
                    if (len == 0) {
                        mRBtnTwo.setVisibility(View.VISIBLE);
                        mRBtnThree.setVisibility(View.VISIBLE);
                        mCallBtn.setVisibility(View.GONE);
                    } else {
                        mRBtnTwo.setVisibility(View.GONE);
                        mRBtnThree.setVisibility(View.GONE);
                        mCallBtn.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable arg0) {

                }

            };
            phoneET.addTextChangedListener(mTextWatcher);
            // Marks the keypad tab as checked, matching the tab onCreate selects.
            mRBtnFour.setChecked(true);
            // 广播接收器
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent data) {
                    String action = data.getAction();
                    if ("action_activity_avatar_succeed".equals(action)) {
                        mine_img.setImageBitmap(MainService.USER.getLogo());
                    } else if ("action_activity_phone_contact".equals(action)) {
                        handler.sendEmptyMessage(2);//添加，删除联系人成功收到广播
                    } else if ("action_activity_phone_contact_succeed".equals(action)) {
                        handler.sendEmptyMessage(1);//重新读取联系人后刷新列表
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("action_activity_avatar_succeed");
            filter.addAction("action_activity_phone_contact");
            filter.addAction("action_activity_phone_contact_succeed");
            // Registered with MainService.BROADCAST_PERMISSION, so only senders holding that
            // permission reach the receiver; it is unregistered in onDestroy.
            registerReceiver(receiver, filter, MainService.BROADCAST_PERMISSION, null);
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        // Messages arriving after the activity has started finishing are dropped.
        if (!this.isFinishing()) {
            switch (msg.what) {
                case 1:
                    // The hint shows the contact count through the phone_search_hint format
                    // string.
                    mContactEditText.setHint(String.format(getResources().getString(R.string.phone_search_hint), contacts.size()));
                    // Only the history and contacts tabs get a new adapter here; the account and
                    // keypad tabs keep theirs.
                    switch (index) {
                        case 2:
                            mPhoneHistoryAdapter = new PhoneHistoryAdapter(this, callsLogs);
                            list.setAdapter(mPhoneHistoryAdapter);
                            break;
                        case 3:
                            mPhoneContactsAdapter = new PhoneContactsAdapter(this, SourceDateList, true);
                            list.setAdapter(mPhoneContactsAdapter);
                            break;
                    }
                    break;
                case 2:
                    // Reloads only contacts, not call logs, after a 500 ms delay. It updates the
                    // contacts adapter if one exists and then broadcasts the succeed action, which
                    // comes back through the receiver as message 1.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            contacts = MainService.DAO_BIZ.getContact();
                            SourceDateList = filledData(contacts);
                            // After a reload, the filtered list is no longer valid, so clicks
                            // index into the fresh SourceDateList.
                            isSearchContact = false;//列表与点击都改用新的联系人列表
                            if (mPhoneContactsAdapter != null) {
                                mPhoneContactsAdapter.updateListView(SourceDateList, null, false);
                            }
                            KeyboardActivity.this.sendBroadcast(new Intent("action_activity_phone_contact_succeed"));
                        }
                    }, 500);
                    break;
            }
        }
    }

    /**
     * Dispatches on the clicked view's id: back, help, friends, share, the twelve keypad keys and
     * the four tab buttons plus the call button.
     */
    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.Phone_back:
                finish();
                break;
            case R.id.phone_mine_help:
                // Opens the in-app web page for usage help, flagged as coming from the phone
                // screen.
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("title", "使用帮助");
                intent.putExtra("isPhone", true);
                intent.putExtra("url", "http://www.app-help.example/android/red/about-tel.html");
                startActivity(intent);
                break;
            case R.id.phone_mine_friends:
                Intent intent1 = new Intent(this, ContactActivity.class);
                startActivity(intent1);
                break;
            case R.id.phone_mine_share:
                // Without a logged-in user a dialog offers login or sharing. The share option
                // there passes the share URLs without the user id suffix.
                if (MainService.USER == null) {
                    dialogShow(R.layout.dialog_white, "提示:", "检测到您未登录，是否登录?", true,
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View arg0) {
                                    Intent intent = new Intent(KeyboardActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    showShare(MainService.SHARE_TITLE_PHONE, MainService.SHARE_MSG_PHONE, MainService.SHARE_URL_PHONE, MainService.SHARE_WX_URL_PHONE, MainService.SHORT_URL_PHONE, null, true);
                                    dialog.dismiss();
                                }
                            });
                } else {
                    // For a logged-in user, HttpConnUtil.getBase64ID() is appended to each share
                    // URL that is non-null; null URLs stay null.
                    showShare(MainService.SHARE_TITLE_PHONE, MainService.SHARE_MSG_PHONE, (MainService.SHARE_URL_PHONE == null ? null : MainService.SHARE_URL_PHONE + HttpConnUtil.getBase64ID()), (MainService.SHARE_WX_URL_PHONE == null ? null : MainService.SHARE_WX_URL_PHONE + HttpConnUtil.getBase64ID()), (MainService.SHORT_URL_PHONE == null ? null : MainService.SHORT_URL_PHONE + HttpConnUtil.getBase64ID()), null, true);
                }
                break;
            // Keypad buttons feed key codes into the dial field; the X and H buttons map to star
            // and pound.
            case R.id.keybord_btn1:
                keyPressed(KeyEvent.KEYCODE_1);
                break;
            case R.id.keybord_btn2:
                keyPressed(KeyEvent.KEYCODE_2);
                break;
            case R.id.keybord_btn3:
                keyPressed(KeyEvent.KEYCODE_3);
                break;
            case R.id.keybord_btn4:
                keyPressed(KeyEvent.KEYCODE_4);
                break;
            case R.id.keybord_btn5:
                keyPressed(KeyEvent.KEYCODE_5);
                break;
            case R.id.keybord_btn6:
                keyPressed(KeyEvent.KEYCODE_6);
                break;
            case R.id.keybord_btn7:
                keyPressed(KeyEvent.KEYCODE_7);
                break;
            case R.id.keybord_btn8:
                keyPressed(KeyEvent.KEYCODE_8);
                break;
            case R.id.keybord_btn9:
                keyPressed(KeyEvent.KEYCODE_9);
                break;
            case R.id.keybord_btnX:
                keyPressed(KeyEvent.KEYCODE_STAR);
                break;
            case R.id.keybord_btn0:
                keyPressed(KeyEvent.KEYCODE_0);
                break;
            case R.id.keybord_btnH:
                keyPressed(KeyEvent.KEYCODE_POUND);
                break;
            // Account tab: shows the detail panel, hides the pad and banner, and shows an adapter
            // with no rows.
            case R.id.Phone_btn_one:
                index = 1;
                centerDetail.setVisibility(View.VISIBLE);
                mContactEditText.setVisibility(View.GONE);
                mContactSideBar.setVisibility(View.GONE);
                showOrHiddenKeyboard(false);
                phoneET.setHint("我的账户");
                phoneET.setText("");
                list.setVisibility(View.VISIBLE);
                // Resource 0 clears the icon on the right of the input bar.
                bar_rightImg.setImageResource(0);
                PhoneContactsAdapter zsbAdapter = new PhoneContactsAdapter(this, null, false);
                list.setAdapter(zsbAdapter);
                mCallBtn.setVisibility(View.GONE);
                mRBtnTwo.setVisibility(View.VISIBLE);
                mRBtnThree.setVisibility(View.VISIBLE);
                viewflow_layout.setVisibility(View.GONE);
                // Hides any soft keyboard that a focused view may have opened.
                if (this.getCurrentFocus() != null) {
                    InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    input.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                break;
            // History tab: reuses the history adapter once built; clicking a row dials that log
            // entry's number under its name.
            case R.id.Phone_btn_two:
                index = 2;
                centerDetail.setVisibility(View.GONE);
                mContactEditText.setVisibility(View.GONE);
                mContactSideBar.setVisibility(View.GONE);
                showOrHiddenKeyboard(false);
                if (mPhoneHistoryAdapter == null) {
                    mPhoneHistoryAdapter = new PhoneHistoryAdapter(this, callsLogs);
                    list.setAdapter(mPhoneHistoryAdapter);
                } else {
                    list.setAdapter(mPhoneHistoryAdapter);
                }
                phoneET.setHint("最近通话");
                phoneET.setText("");
                list.setVisibility(View.VISIBLE);
                bar_rightImg.setImageResource(0);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Positions map straight onto callsLogs because the history adapter is
                        // built from that same list.
                        String phoneStr = callsLogs.get(position).getNumber();
                        doCall(callsLogs.get(position).getName(), phoneStr);
                    }
                });
                viewflow_layout.setVisibility(View.GONE);
                if (this.getCurrentFocus() != null) {
                    InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    input.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                break;
            case R.id.Phone_btn_call:
                // Spaces are stripped before dialing, and the name is left empty because the
                // number was typed rather than picked.
                String phoneStr = phoneET.getText().toString().replace(" ", "");
                doCall("", phoneStr);
                break;
            // Contacts tab: shows the search box and side bar, turns the right-hand icon into an
            // add-contact button, and opens contact details on row click.
            case R.id.Phone_btn_three:
                index = 3;
                centerDetail.setVisibility(View.GONE);
                mContactEditText.setVisibility(View.VISIBLE);
                mContactSideBar.setVisibility(View.VISIBLE);
                showOrHiddenKeyboard(false);
                bar_rightImg.setImageResource(R.drawable.phone_contact_add);
                phoneET.setHint("通信录");
                phoneET.setText("");
                bar_rightImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Opens the system contact editor; isAdd makes onStart reload contacts on
                        // return.
                        Intent intent = new Intent(Intent.ACTION_INSERT,
                                ContactsContract.Contacts.CONTENT_URI);
                        KeyboardActivity.this.startActivity(intent);
                        isAdd = true;
                    }
                });
                list.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        mContactEditText.clearFocus();
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        return false;
                    }
                });
                // On the first visit the rows are rebuilt from the current contacts; later visits
                // reuse the adapter that the filters and reloads keep updated.
                if (mPhoneContactsAdapter == null) {
                    SourceDateList = filledData(contacts);
                    mPhoneContactsAdapter = new PhoneContactsAdapter(this, SourceDateList, true);
                    list.setAdapter(mPhoneContactsAdapter);
                } else {
                    list.setAdapter(mPhoneContactsAdapter);
                }
                list.setVisibility(View.VISIBLE);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        //加入通讯录详情页面
                        Intent intent = new Intent(KeyboardActivity.this, ContactDetailActivity.class);
                        // While a search is active the list shows filterDateList, so the position
                        // must be looked up there rather than in SourceDateList.
                        if (isSearchContact) {
                            intent.putExtra("name", filterDateList.get(position).getName());
                            intent.putExtra("id", filterDateList.get(position).getId());
                        } else {
                            intent.putExtra("name", SourceDateList.get(position).getName());
                            intent.putExtra("id", SourceDateList.get(position).getId());
                        }
                        startActivity(intent);
                    }
                });
                viewflow_layout.setVisibility(View.GONE);
                if (this.getCurrentFocus() != null) {
                    InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    input.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                break;
            // Keypad tab: the right-hand icon deletes one digit on tap; a long press clears the
            // input and calls showOrHiddenKeyboard(true), which shows a hidden pad or hides a
            // visible one.
            case R.id.Phone_btn_four:
                index = 4;
                centerDetail.setVisibility(View.GONE);
                mContactEditText.setVisibility(View.GONE);
                mContactSideBar.setVisibility(View.GONE);
                phoneET.setHint("拨号");
                bar_rightImg.setImageResource(R.drawable.phone_del);
                bar_rightImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        keyPressed(KeyEvent.KEYCODE_DEL);
                    }
                });
                bar_rightImg.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        phoneET.setText("");
                        showOrHiddenKeyboard(true);
                        return true;
                    }
                });
                // On the first visit SourceDateList is rebuilt so filterData2 has rows to scan;
                // the adapter starts with the empty keypad match list.
                if (mPhoneContactsAdapter2 == null) {
                    SourceDateList = filledData(contacts);
                    mPhoneContactsAdapter2 = new PhoneContactsAdapter(this, filterDateList2, false);
                    list.setAdapter(mPhoneContactsAdapter2);
                } else {
                    list.setAdapter(mPhoneContactsAdapter2);
                }
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // With no match, row 0 is the create-new placeholder and row 1 is the
                        // add-to-existing placeholder. Both pass the typed number as the "phone"
                        // extra and set isAdd so contacts reload on return.
                        if (isNoContact) {
                            switch (position) {
                                case 1:
                                    Intent inser = new Intent("android.intent.action.INSERT_OR_EDIT");
                                    inser.setType("vnd.android.cursor.item/person");
                                    inser.setType("vnd.android.cursor.item/contact");
                                    inser.setType("vnd.android.cursor.item/raw_contact");
                                    inser.putExtra("phone", phoneET.getText().toString());
                                    inser.putExtra("phone_type", 3);
                                    startActivity(inser);
                                    break;
                                default:
                                    Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                                    intent.putExtra("phone", phoneET.getText().toString());
                                    startActivity(intent);
                                    break;
                            }
                            isAdd = true;
                        } else {
                            // 名称格式为 "姓名||号码"
                            String[] phoneStr = filterDateList2.get(position).getName().split("\\|\\|", -1);
                            doCall(phoneStr[0], phoneStr[1]);
                        }
                    }
                });
                // Touching the list calls showOrHiddenKeyboard(false), which hides a visible pad;
                // it returns false so scrolling and clicks still work.
                list.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View arg0, MotionEvent arg1) {
                        showOrHiddenKeyboard(false);
                        return false;
                    }
                });
                // Tapping the keypad tab again while the pad is showing hides it; otherwise the
                // pad slides in.
                if (keyboard.getVisibility() == View.GONE) {
                    showOrHiddenKeyboard(true);
                } else {
                    showOrHiddenKeyboard(false);
                }
                // The banner comes back only while nothing has been dialed.
                if ("".equals(phoneET.getText().toString())) {
                    viewflow_layout.setVisibility(View.VISIBLE); //输入框为空时，显示幻灯片
                }
                if (this.getCurrentFocus() != null) {
                    InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    input.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                break;
        }
    }

    /**
     * 虚拟键盘输入
     *
     * @param keyCode
     */
    private void keyPressed(int keyCode) {
        // The synthesized key-down goes straight to the EditText, which inserts the digit or
        // deletes for KEYCODE_DEL as a hardware key would, so both text watchers fire.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        phoneET.onKeyDown(keyCode, event);
    }

    /**
     * Builds the contact search result and pushes it to the contacts adapter, creating that
     * adapter on first use.
     */
    private void filterData(String filterStr) {
        filterDateList = new ArrayList<SortModel>();
        if (TextUtils.isEmpty(filterStr)) {
            filterDateList = SourceDateList;
            isSearchContact = false;
        } else if (contacts.size() < 100) {//通讯录小于100人直接列表中搜索
            filterDateList.clear();
            for (SortModel sortModel : SourceDateList) {
                String name = sortModel.getName();
                if (name.contains(filterStr)
                        || MainService.characterParser.getSelling(name).startsWith(filterStr)) {
                    filterDateList.add(sortModel);
                }
            }
        } else {
            // At 100 or more contacts the database does a fuzzy match by name instead of the
            // in-memory scan.
            filterDateList = filledData(MainService.DAO_BIZ.getFuzzyQueryByName(filterStr));
        }
        isSearchContact = true;
        // The search box can be typed into before the contacts tab has built its adapter, so one
        // is created here against SourceDateList.
        if (mPhoneContactsAdapter == null) {
            mPhoneContactsAdapter = new PhoneContactsAdapter(this, SourceDateList, true);
            list.setAdapter(mPhoneContactsAdapter);
        }
        mPhoneContactsAdapter.updateListView(filterDateList, filterStr, true);
    }

    /**
     * Keypad counterpart of filterData. Empty input clears the list and shows the banner;
     * otherwise it hides the banner, collects matches and adds placeholders when nothing matches.
     */
    private void filterData2(String filterStr) {
        filterDateList2 = new ArrayList<SortModel>();
        if (TextUtils.isEmpty(filterStr)) {
            if (mPhoneContactsAdapter2 == null) {
                mPhoneContactsAdapter2 = new PhoneContactsAdapter(this, filterDateList2, false);
                list.setAdapter(mPhoneContactsAdapter2);
            } else {
                mPhoneContactsAdapter2.updateListView(filterDateList2, null, false);
            }
            viewflow_layout.setVisibility(View.VISIBLE); //输入框为空时，显示幻灯片
        } else {
            // Matching runs on the combined "name||phone" text, so typed digits hit phone numbers
            // by substring; for example, "800" matches "Ann||13800".
            if (contacts.size() < 100) {///通讯录小于100人直接列表中搜索
                viewflow_layout.setVisibility(View.GONE);
                filterDateList2.clear();
                for (SortModel sortModel : SourceDateList) {
                    String name = sortModel.getName();
                    if (name.contains(filterStr)
                            || MainService.characterParser.getSelling(name).startsWith(filterStr)) {
                        filterDateList2.add(sortModel);
                    }
                }
            } else {
                viewflow_layout.setVisibility(View.GONE);
                // At 100 or more contacts the database does a fuzzy match by phone number.
                filterDateList2 = filledData(MainService.DAO_BIZ.getFuzzyQueryByNumber(filterStr));
            }
            // When nothing matches, for example for "999", two placeholder rows replace the
            // results and isNoContact tells the click listener to treat rows as add actions.
            if (filterDateList2.isEmpty()) {
                SortModel sortModel = new SortModel();
                sortModel.setName("创建新联系人");
                filterDateList2.add(sortModel);
                sortModel = new SortModel();
                sortModel.setName("添加到现有联系人");
                filterDateList2.add(sortModel);
                isNoContact = true;
            } else {
                isNoContact = false;
            }
            if (mPhoneContactsAdapter2 == null) {
                mPhoneContactsAdapter2 = new PhoneContactsAdapter(this, filterDateList2, false);
                list.setAdapter(mPhoneContactsAdapter2);
            }
            mPhoneContactsAdapter2.updateListView(filterDateList2, filterStr, true);
        }
    }

    /**
     * 为SourceDateList填充数据
     *
     * @param contacts
     * @return date
     */
    private List<SortModel> filledData(ArrayList<ContactMember> contacts) {

        // Turns contacts into list rows sorted by pinyinComparator; a null input gives an empty
        // list.
        List<SortModel> mSortList = new ArrayList<SortModel>();
        if (contacts != null) {
            for (ContactMember item : contacts) {
                SortModel sortModel = new SortModel();
                sortModel.setId(item.getId());
                // The name and phone are joined with "||" so rows can be searched by either and
                // split back apart when dialing.
                sortModel.setName(item.getName() + "||" + item.getPhone());
                // 排序键不是大写字母时归入#
                if (item.getSortKey().matches("[A-Z]")) {
                    sortModel.setSortLetters(item.getSortKey());
                } else {
                    sortModel.setSortLetters("#");
                }
                mSortList.add(sortModel);
            }
            // 根据a-z进行排序源数据
            Collections.sort(mSortList, MainService.pinyinComparator);
        }
        return mSortList;
    }

    /**
     * 获取服务器通话时长
     */
    private void httpGet300Time() {
        if (MainService.USER != null) {
            Map<String, String> parameter = new HashMap<String, String>();
            parameter.put("email", MainService.USER.getUser_email());
            parameter.put("pwd", MainService.USER.getUser_pwd());
            JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.GET,
                    HttpConnUtil.getUrl("call_time", parameter),
                    null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Only a "return" of 1 updates the display. Missing fields throw a
                        // JSONException, which is only printed, and the error listener is null.
                        if (1 == response.getInt("return")) {
                            freeTime = response.getInt("info");
                            free = response.getInt("free");
                            // The literal "150" inside the bottom-text resource is replaced by the
                            // server's "time" value, so a time of 200 turns "150" into "200".
                            bottomMsg.setText(getResources().getString(R.string.phone_mine_bottom_text).replace("150", response.getInt("time") + ""));
                            if (free == 1) {
                                center_title.setText("VIP");
                            } else {
                                center_title.setText("本月剩余\n" + freeTime + "分钟");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, null);
            // Uses the shared retry policy from HttpConnUtil for this request.
            loginRequest.setRetryPolicy(HttpConnUtil.getVolleyRetryPolicy());
            MainService.REQUEST_QUEUE.add(loginRequest);
        }
    }

    /**
     * For example, a call at 0 s starts CallPhoneActivity; a second tap at 3 s only shows a toast;
     * after 5 s, or after onStart runs, calling works again.
     */
    private void doCall(String name, String phone) {
        if (can_call) {
            Intent intent = new Intent(this, CallPhoneActivity.class);
            intent.putExtra("phone", phone);
            intent.putExtra("name", name);
            startActivity(intent);
            can_call = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    can_call = true;
                }
            }, 5000);
        } else {
            showToast(this, "您的操作过于频繁!");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is null when init sent the user to login, so it is unregistered only when
        // it was created.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }
}
