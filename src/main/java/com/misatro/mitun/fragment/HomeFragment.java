/*
 * Drives a home screen inside a pull-to-refresh layout. onCreateView looks up every view, then
 * init wires the refresh handler and click listeners and starts an automatic refresh after 100 ms.
 * A refresh sends code 101 to the host through onFragmentUpdate and broadcasts an intent, and
 * loadImg ends that refresh. The public update methods read static MainService state, such as
 * balances, packet state, badge counts and the current city, and write it into the views. Clicks
 * lead to other activities, and most of them first check the login state. A scanned QR result
 * returns through onActivityResult.
 */
package com.misatro.mitun.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.misatro.mitun.R;
import com.misatro.mitun.activity.AddFriendsActivity;
import com.misatro.mitun.activity.CanTakeActivity;
import com.misatro.mitun.activity.EventActivity;
import com.misatro.mitun.activity.EventListActivity;
import com.misatro.mitun.activity.KeyboardActivity;
import com.misatro.mitun.activity.LoginActivity;
import com.misatro.mitun.activity.MainActivity;
import com.misatro.mitun.activity.MapActivity;
import com.misatro.mitun.activity.MinePacketActivity;
import com.misatro.mitun.activity.MipcaActivityCapture;
import com.misatro.mitun.activity.RebateActivity;
import com.misatro.mitun.activity.StoreActivity;
import com.misatro.mitun.activity.TakeOrderActivity;
import com.misatro.mitun.activity.WebActivity;
import com.misatro.mitun.adapter.HomeImageAdapter;
import com.misatro.mitun.entity.Advs;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.CheckTextUtil;
import com.misatro.mitun.util.LocalDisplay;
import com.misatro.mitun.view.CircleFlowIndicator;
import com.misatro.mitun.view.NumberView;
import com.misatro.mitun.view.ViewFlow;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Implements View.OnClickListener so that one onClick handles the ten views registered in init,
 * while bigImg and the two middle layouts get their own listeners in setImg.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {

    private PtrClassicFrameLayout mPtrFrameLayout;
    /**
     * Clock icon for the left side of the countdown text in packet states "0" and "2". Its bounds
     * are set once in init because setCompoundDrawables draws nothing without bounds.
     */
    private Drawable drawable;
    private ImageView bigImg, midImg1, midImg2, homeOLeft, homeORight, homePacketIcon, homePacketIconWorld;
    private RelativeLayout midLayout1, midLayout2, packetLayout, makeMoneyBtn, redPacketBtn, worldPacketBtn;
    private TextView packetPoint, packetPointWorld, midTxs1, midTxs2, homePakcetTitle, homePakcetMsg, homePakcetTimeWorld, homePakcetTitleWorld, homePakcetMsgWorld;
    private LinearLayout headView;
    private NumberView tv_redPacket, tv_makeMoney;
    private Button mainEvent, mainCall, addFriends, nearBy;
    private ViewFlow viewFlow;
    /**
     * Last scanned QR text, kept in a field so that the dialog's click listener can still read it
     * after onActivityResult has returned.
     */
    private String urlStr;
    private ScrollView backgroundView;
    /**
     * Used without a null check in onRefreshBegin, onClick and onActivityResult, so
     * setOnFragmentUpdate has to be called before a refresh or a click reaches those paths.
     */
    private MainActivity.OnFragmentUpdate onFragmentUpdate;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates with attachToRoot false, because the fragment framework adds the returned view
        // to the container itself.
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_home, container, false);
        backgroundView = (ScrollView) contentView.findViewById(R.id.home_mainView);
        bigImg = (ImageView) contentView.findViewById(R.id.main_bigImage1);
        midLayout1 = (RelativeLayout) contentView.findViewById(R.id.main_midImage_layout1);
        midLayout2 = (RelativeLayout) contentView.findViewById(R.id.main_midImage_layout2);
        makeMoneyBtn = (RelativeLayout) contentView.findViewById(R.id.account_makeMoney);
        redPacketBtn = (RelativeLayout) contentView.findViewById(R.id.account_redPacket);
        worldPacketBtn = (RelativeLayout) contentView.findViewById(R.id.home_packet_layout_world);
        headView = (LinearLayout) contentView.findViewById(R.id.home_head_view);
        midTxs1 = (TextView) contentView.findViewById(R.id.main_midImage_text1);
        midTxs2 = (TextView) contentView.findViewById(R.id.main_midImage_text2);
        packetPoint = (TextView) contentView.findViewById(R.id.home_packet_point);
        packetPointWorld = (TextView) contentView.findViewById(R.id.home_packet_point_world);

        midImg1 = (ImageView) contentView.findViewById(R.id.main_midImage_img1);
        midImg2 = (ImageView) contentView.findViewById(R.id.main_midImage_img2);
        homeOLeft = (ImageView) contentView.findViewById(R.id.home_o_left);
        homeORight = (ImageView) contentView.findViewById(R.id.home_o_right);
        packetLayout = (RelativeLayout) contentView.findViewById(R.id.home_packet_layout);
        tv_makeMoney = (NumberView) contentView.findViewById(R.id.tv_makeMoney);
        tv_redPacket = (NumberView) contentView.findViewById(R.id.tv_redPacket);

        mainEvent = (Button) contentView.findViewById(R.id.main_event);
        mainCall = (Button) contentView.findViewById(R.id.main_call);
        addFriends = (Button) contentView.findViewById(R.id.main_add_friends);
        nearBy = (Button) contentView.findViewById(R.id.main_nearBy);

        CircleFlowIndicator indic = (CircleFlowIndicator) contentView.findViewById(R.id.viewflowindic);
        viewFlow = (ViewFlow) contentView.findViewById(R.id.view_viewflow);
        // Links the dot indicator to the flow view so that the dots follow the page shown by
        // whatever adapter loadImg later sets.
        viewFlow.setFlowIndicator(indic);

        homePakcetTitleWorld = (TextView) contentView.findViewById(R.id.home_packet_title_world);
        homePakcetMsgWorld = (TextView) contentView.findViewById(R.id.home_packet_msg_world);
        homePakcetTitle = (TextView) contentView.findViewById(R.id.home_packet_title);
        homePakcetMsg = (TextView) contentView.findViewById(R.id.home_packet_msg);
        homePakcetTimeWorld = (TextView) contentView.findViewById(R.id.home_packet_time_world);
        homePacketIconWorld = (ImageView) contentView.findViewById(R.id.home_packet_icon_world);
        homePacketIcon = (ImageView) contentView.findViewById(R.id.home_packet_icon);

        mPtrFrameLayout = (PtrClassicFrameLayout) contentView.findViewById(R.id.material_style_ptr_frame);

        // init must run after every findViewById above, because it dereferences these fields at
        // once.
        init();
        return contentView;
    }

    private void init() {

        drawable = ContextCompat.getDrawable(getActivity(), R.drawable.home_packet_time);
        // Uses the drawable's minimum size as its bounds, which setCompoundDrawables requires,
        // unlike the intrinsic-bounds variant.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header) {
                // Tests backgroundView, the inner ScrollView, rather than the content view passed
                // in, so a pull only starts a refresh when that scroll view is at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, backgroundView, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // Passes code 101 to the host, which is the refresh half that does not depend on
                // the activity being attached.
                onFragmentUpdate.handlerMessage(101);
                // getActivity can be null once the fragment is detached, so the broadcast is
                // skipped then, while the host call above has already run.
                if (getActivity() != null) {
                    getActivity().sendBroadcast(new Intent("action_service_socket_money"));
                }
            }
        });

        headView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.orange));
        MaterialHeader header = new MaterialHeader(getActivity());
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving the header full width and its own
        // height.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, LocalDisplay.dp2px(15), 0, LocalDisplay.dp2px(10));
        header.setPtrFrameLayout(mPtrFrameLayout);
        mPtrFrameLayout.setHeaderView(header);
        // The header must be registered as a UI handler as well as set as the header view, or it
        // would get no pull progress for its animation.
        mPtrFrameLayout.addPtrUIHandler(header);
        // Posting with a 100 ms delay lets the layout be attached and measured before the refresh
        // starts, and this refresh in turn runs onRefreshBegin.
        mPtrFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrameLayout.autoRefresh(false);
            }
        }, 100);

        // Pinned content stays still while the header slides over it.
        mPtrFrameLayout.setPinContent(true);

        // Auto-flow interval of 4000 ms; the timer itself is only started in loadImg when there
        // are at least two images.
        viewFlow.setTimeSpan(4000);
        viewFlow.setSelection(1000); // 设置初始位置
        makeMoneyBtn.setOnClickListener(this);
        redPacketBtn.setOnClickListener(this);
        mainEvent.setOnClickListener(this);
        mainCall.setOnClickListener(this);
        addFriends.setOnClickListener(this);
        nearBy.setOnClickListener(this);
        homeOLeft.setOnClickListener(this);
        homeORight.setOnClickListener(this);
        packetLayout.setOnClickListener(this);
        worldPacketBtn.setOnClickListener(this);

        homeOLeft.setImageResource(R.drawable.home_o_btn_left);
        homeORight.setImageResource(R.drawable.home_o_btn_right);
        // Shows 0.00 in both totals until socket data exists.
        logout();
        //获取缓存的socket数据
        if (MainService.IS_SOCKET_SUCCEED) {
            upDateSocketBtn();
        }
    }

    /**
     * 登出
     */
    public void logout() {
        // Only resets the two displayed totals; no login state is changed here.
        tv_makeMoney.setText("0.00");
        tv_redPacket.setText("0.00");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // setUserVisibleHint can be called before onCreateView has set the views, and the
        // backgroundView check covers headView too because both are set in the same pass.
        if (isVisibleToUser && backgroundView != null) {
            headView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.orange));
            backgroundView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.main_bg));
        }
    }

    /**
     * 更新Socket数据
     */
    public void upDateSocketBtn() {

        // Requires cached socket data, created views and an attached activity, since the badge
        // calls below use getActivity().
        if (MainService.IS_SOCKET_SUCCEED && tv_makeMoney != null && getActivity() != null) {

            // Sums six MainService values; for example 1.5 + 2 + 0.5 + 0 + 0 + 0 gives 4.0.
            // availableBonusBalance is counted in both this total and the red-packet total below.
            double totalMoney = MainService.MAKE_MONEY_COST + MainService.MAKE_MONEY_USER + MainService.MAKE_MONEY_ADV + MainService.unconfirmedBonusBalance + MainService.availableBonusBalance + MainService.transferBonusAmount;

            tv_makeMoney.showNumberWithAnimation((float) (totalMoney));

            tv_redPacket.showNumberWithAnimation((float) (MainService.CAN_TAKE_OUT_MONEY + MainService.availableBonusBalance));

            TextView point;

            // In packet state "3" the count goes on the world badge and the other badge is hidden;
            // in any other state it is the reverse, so only one badge can show.
            if ("3".equals(MainService.PACKET_STATE)) {
                this.packetPoint.setVisibility(View.GONE);
                point = packetPointWorld;
            } else {
                packetPointWorld.setVisibility(View.GONE);
                point = this.packetPoint;
            }
            // Shown first, then each branch below sets the final visibility.
            point.setVisibility(View.VISIBLE);
            // A positive count such as 5 shows "5" and sets the launcher badge to 5. Zero hides
            // the dot and clears the badge. A negative count clears the badge but keeps the dot
            // visible with empty text.
            if (MainService.PACKET_COUNT > 0) {
                point.setVisibility(View.VISIBLE);
                ShortcutBadger.with(getActivity().getApplicationContext()).count(MainService.PACKET_COUNT);
                point.setText(String.valueOf(MainService.PACKET_COUNT));
            } else if (MainService.PACKET_COUNT == 0) {
                point.setVisibility(View.GONE);
                ShortcutBadger.with(getActivity().getApplicationContext()).count(0);
            } else if (MainService.PACKET_COUNT < 0) {

                ShortcutBadger.with(getActivity().getApplicationContext()).count(0);
                point.setVisibility(View.VISIBLE);
                point.setText("");
            }
        }
    }

    public void loadImg(List<Advs> advs) {
        if (getActivity() != null) {
            // Ends the pull animation first, even when advs is null or empty.
            mPtrFrameLayout.refreshComplete();

            ArrayList<Advs> bottomImg = new ArrayList<>();
            ArrayList<Advs> bottomImg_index = new ArrayList<>();
            if (advs != null && !advs.isEmpty()) {
                for (final Advs a : advs) {
                    // Ads at position "4" whose city matches INDEX_CITY go to bottomImg_index,
                    // other position "4" ads go to bottomImg, and every other position is passed
                    // to setImg for the fixed image slots.
                    if ("4".equals(a.getPosition()) && MainService.INDEX_CITY != null && MainService.INDEX_CITY.getId() == a.getCity_id()) {
                        bottomImg_index.add(a);
                    } else if ("4".equals(a.getPosition())) {
                        bottomImg.add(a);
                    } else {
                        setImg(a);
                    }
                }
            }
            // City-matched ads take priority; the other list is used only when none match. For
            // example, three position "4" ads with one city match give a one-image flow with no
            // timer.
            if (!bottomImg_index.isEmpty()) {
                HomeImageAdapter adapter = new HomeImageAdapter(getActivity(), bottomImg_index, null, false);
                viewFlow.setAdapter(adapter);
                // The side buffer is set to the number of images in the new adapter.
                viewFlow.setmSideBuffer(bottomImg_index.size());
                // Auto flow starts only with two or more images. If both lists are empty, the
                // previous adapter stays in place.
                if (bottomImg_index.size() >= 2) viewFlow.startAutoFlowTimer();
            } else if (!bottomImg.isEmpty()) {
                HomeImageAdapter adapter = new HomeImageAdapter(getActivity(), bottomImg, null, false);
                viewFlow.setAdapter(adapter);
                viewFlow.setmSideBuffer(bottomImg.size());
                if (bottomImg.size() >= 2) viewFlow.startAutoFlowTimer();
            }
        }
    }

    public void setImg(final Advs a) {
        if (a.getPosition() != null) {
            switch (a.getPosition()) {
                case "1":
                    // Rebinds when getTag() is null, when INDEX_CITY is null, or when the city id
                    // stored under the keyed tag differs from INDEX_CITY's id.
                    if (bigImg.getTag() == null || MainService.INDEX_CITY == null || (int) bigImg.getTag(R.id.home_big_img) != MainService.INDEX_CITY.getId()) {
                        // The image loads only if checkUrlForJpg accepts the URL, showing the
                        // placeholder meanwhile. The application context ties the load to the app
                        // rather than to this fragment.
                        if (CheckTextUtil.checkUrlForJpg(a.getImg())) Glide.with(getActivity().getApplicationContext()).load(a.getImg()).placeholder(R.drawable.business_honver).into(bigImg);
                        // Stores the ad's city id under a keyed tag so that the check above can
                        // tell later calls for the same city apart.
                        bigImg.setTag(R.id.home_big_img, a.getCity_id());
                        bigImg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Type -1 marks the big image, while 1 and 2 mark the middle
                                // slots; only web ads pass it on, as the "type" extra.
                                onImgClick(a, -1);
                            }
                        });
                    }
                    break;
                case "2":
                    if (midTxs1.getTag() == null || MainService.INDEX_CITY == null || (int) midTxs1.getTag(R.id.home_left_img) != MainService.INDEX_CITY.getId()) {
                        if (CheckTextUtil.checkUrlForJpg(a.getImg())) {
                            // Swaps the sized JPG suffix for ".png"; for example "a_640x240.jpg"
                            // becomes "a.png", and a URL without that suffix is left unchanged.
                            String url = a.getImg().replace("_640x240.jpg", ".png");
                            Glide.with(getActivity().getApplicationContext()).load(url).centerCrop().crossFade().into(midImg1);
                        }
                        // The caption is set even when the image URL fails the check.
                        midTxs1.setText(a.getName());
                        midTxs1.setTag(R.id.home_left_img, a.getCity_id());
                        midLayout1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onImgClick(a, 1);
                            }
                        });
                    }
                    break;
                case "3":
                    // Same rebind rule as slot "2", using the right-slot tag key.
                    if (midTxs2.getTag() == null || MainService.INDEX_CITY == null || (int) midTxs2.getTag(R.id.home_right_img) != MainService.INDEX_CITY.getId()) {
                        if (CheckTextUtil.checkUrlForJpg(a.getImg())) {
                            String url = a.getImg().replace("_640x240.jpg", ".png");
                            Glide.with(getActivity().getApplicationContext()).load(url).centerCrop().crossFade().into(midImg2);
                        }
                        midTxs2.setText(a.getName());
                        midTxs2.setTag(R.id.home_right_img, a.getCity_id());
                        midLayout2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onImgClick(a, 2);
                            }
                        });
                    }
                    break;
            }
        }
    }

    public void onImgClick(Advs a, int type) {
        Intent intent;
        // Ad type 2 opens a web page, 8 a store by share_id, and 11 an event by cate_id. Each
        // needs data that is present and valid, and any other type does nothing.
        switch (a.getType()) {
            case 2:
                String url = a.getData() != null ? a.getData().getUrl() : null;
                // A blank or whitespace-only URL opens nothing.
                if (url != null && !url.trim().isEmpty()) {
                    intent = new Intent(getActivity(), WebActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("title", a.getName());
                    intent.putExtra("type", type);
                    getActivity().startActivity(intent);
                }
                break;
            case 8:
                if (a.getData() != null && a.getData().getShare_id() > 0) {
                    intent = new Intent(getActivity(), StoreActivity.class);
                    intent.putExtra("id", a.getData().getShare_id());
                    startActivity(intent);
                }
                break;
            case 11:
                if (a.getData() != null && a.getData().getCate_id() > 0) {
                    intent = new Intent(getActivity(), EventActivity.class);
                    intent.putExtra("event_id", a.getData().getCate_id());
                    intent.putExtra("isMine", false);
                    startActivity(intent);
                }
        }
    }

    /**
     * 更新红包列表数据
     */
    public void updatePakcet(String state, long time) {

        // Does nothing before the views exist. state must be non-null because switching on a
        // String dereferences it, and values other than "0" to "3" change nothing.
        if (homePakcetMsgWorld != null) {
            switch (state) {
                case "0":
                    //未开始
                    homePakcetMsgWorld.setText("资格快抢还剩");
                    homePakcetTitleWorld.setText("每日" + MainService.PACKET_START_TIME);
                    homePacketIconWorld.setImageResource(R.drawable.home_packet_un_use);
                    homePacketIcon.setImageResource(R.drawable.home_packet_icon);
                    homePakcetTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_54));
                    homePakcetMsg.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_54));

                    homePakcetMsgWorld.setVisibility(View.VISIBLE);
                    // Only state "0" sets packetLayout clickable; the other states leave it as it
                    // was.
                    packetLayout.setClickable(true);
                    homePakcetTimeWorld.setVisibility(View.VISIBLE);
                    homePakcetTimeWorld.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_54));
                    homePakcetTimeWorld.setBackgroundResource(R.drawable.gray_line_btn_bg);
                    // Padding is in raw pixels and is applied after setBackgroundResource, because
                    // setting a background can replace padding with the drawable's own.
                    homePakcetTimeWorld.setPadding(20, 10, 20, 10);
                    homePakcetTimeWorld.setCompoundDrawables(drawable, null, null, null);

                    break;
                case "1":
                    // In state "1", time holds a remaining count, not seconds: 0 shows the
                    // unavailable text and hides the button, while for example 7 is appended to
                    // the message as "7".
                    if (time == 0) {
                        homePakcetTitleWorld.setText("暂无资格");
                        homePakcetMsgWorld.setText("请稍后再试");
                        homePacketIconWorld.setImageResource(R.drawable.home_packet_un_use);
                        homePakcetMsgWorld.setVisibility(View.VISIBLE);
                        homePakcetTimeWorld.setVisibility(View.GONE);
                    } else {
                        homePakcetTitleWorld.setText("资格快抢");
                        homePakcetMsgWorld.setText("剩余资格：" + time);
                        homePacketIconWorld.setImageResource(R.drawable.home_packet_send);
                        homePakcetMsgWorld.setVisibility(View.VISIBLE);
                        homePakcetTimeWorld.setVisibility(View.VISIBLE);
                        homePakcetTimeWorld.setText("立即去抢");
                        homePakcetTimeWorld.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                        homePakcetTimeWorld.setBackgroundResource(R.drawable.o_btn);
                        homePakcetTimeWorld.setPadding(20, 10, 20, 10);
                        // Clears the clock icon, which states "0" and "2" put on the left.
                        homePakcetTimeWorld.setCompoundDrawables(null, null, null, null);

                    }
                    break;
                case "2":
                    homePakcetTitleWorld.setText("已抢资格");
                    homePakcetMsgWorld.setText("剩余发红包时间");
                    homePacketIconWorld.setImageResource(R.drawable.home_packet_send);
                    homePakcetMsgWorld.setVisibility(View.VISIBLE);
                    homePakcetTimeWorld.setVisibility(View.VISIBLE);
                    homePakcetTimeWorld.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_54));
                    homePakcetTimeWorld.setBackgroundResource(R.drawable.gray_line_btn_bg);
                    homePakcetTimeWorld.setPadding(20, 10, 20, 10);
                    homePakcetTimeWorld.setCompoundDrawables(drawable, null, null, null);
                    break;
                case "3":
                    //全国抢
                    homePakcetTitleWorld.setText("抢全国红包");
                    // State "3" hides the message line and turns the button into the nationwide
                    // entry.
                    homePakcetMsgWorld.setVisibility(View.GONE);
                    homePacketIconWorld.setImageResource(R.drawable.home_packet_grab);
                    homePakcetTimeWorld.setVisibility(View.VISIBLE);
                    homePakcetTimeWorld.setText("全国红包通道");
                    homePakcetTimeWorld.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                    homePakcetTimeWorld.setBackgroundResource(R.drawable.btn_green_normal_shape);
                    homePakcetTimeWorld.setPadding(20, 10, 20, 10);
                    homePakcetTimeWorld.setCompoundDrawables(null, null, null, null);

                    break;
            }
        }
    }


    /**
     * time is in seconds, and states other than "0" and "2" are ignored. There is no null check on
     * homePakcetTimeWorld, so this must be called after onCreateView.
     */
    public void updatePacketTime(String state, long time) {
        switch (state) {
            case "0":
                // Formats as hh:mm:ss; for example 3725 gives 01:02:05. The two leading spaces
                // keep the text clear of the clock icon.
                homePakcetTimeWorld.setText("  " + String.format("%02d", (time / 3600)) + ":" + String.format("%02d", (time % 3600) / 60) + ":" + String.format("%02d", (time % 60)));
                break;
            case "2":
                // Formats as mm:ss with the hours dropped; for example 3725 gives 02:05.
                homePakcetTimeWorld.setText("  " + String.format("%02d", (time % 3600) / 60) + ":" + String.format("%02d", (time % 60)));
                break;
        }
    }
    /**
     * 显示Toast信息
     *
     * @param context 上下文
     * @param msg     消息
     */
    public void showToast(Activity context, String msg) {
        // Skips the toast when the activity is gone or finishing.
        if (context != null && !context.isFinishing()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Placeholder intent; each case that breaks replaces it before the shared startActivity
        // below.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.home_o_left:

                //二维码扫描
                Intent intent1 = new Intent(getActivity(), MipcaActivityCapture.class);
                // Request code 1 is the one onActivityResult handles.
                startActivityForResult(intent1, 1);
                return;
            case R.id.home_o_right:

                // This button only checks that USER is null, while the other login checks also
                // treat uid 0 as logged out.
                if (MainService.USER == null) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    return;
                } else {
                    intent = new Intent(getActivity(), TakeOrderActivity.class);
                }
                break;
            case R.id.account_makeMoney:

                if (MainService.USER == null) {
                    intent = new Intent(getActivity(), LoginActivity.class);
                } else {
                    intent = new Intent(getActivity(), RebateActivity.class);
                }
                break;
            case R.id.account_redPacket:

                // A missing user or uid 0 sends the user to login instead.
                if (MainService.USER == null || MainService.USER.getUid() == 0) {
                    intent = new Intent(getActivity(), LoginActivity.class);
                } else {
                    intent = new Intent(getActivity(), CanTakeActivity.class);
                }
                break;
            case R.id.home_packet_layout_world:

                // Only passes code 102 to the host and starts no activity here.
                onFragmentUpdate.handlerMessage(102);
                return;
            case R.id.home_packet_layout:

                if (MainService.USER == null || MainService.USER.getUid() == 0) {
                    intent = new Intent(getActivity(), LoginActivity.class);
                } else {
                    intent = new Intent(getActivity(), MinePacketActivity.class);
                }
                break;

            case R.id.main_event:
                intent = new Intent(getActivity(), EventListActivity.class);
                break;

            case R.id.main_call:

                if (MainService.USER == null || MainService.USER.getUid() == 0) {
                    intent = new Intent(getActivity(), LoginActivity.class);
                } else {
                    intent = new Intent(getActivity(), KeyboardActivity.class);
                }
                break;

            case R.id.main_add_friends:
                //添加好友
                intent = new Intent(getActivity(), AddFriendsActivity.class);
                // Opens the friends screen with type 1.
                intent.putExtra("type", 1);
                break;

            case R.id.main_nearBy:
                //附近的商家
                intent = new Intent(getActivity(), MapActivity.class);
                break;
        }
        // Shared launch for every case that breaks instead of returning.
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the scan request, code 1, is handled.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // Reads the "result" extra, so data is expected to be non-null whenever the
                    // result is RESULT_OK.
                    urlStr = data.getExtras().getString("result");
                    if (urlStr == null) {
                        showToast(getActivity(), "该链接有误！");
                    } else {
                        try {
                            urlStr = URLDecoder.decode(urlStr, "UTF-8");
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            showToast(getActivity(), "该链接有误！");
                            e.printStackTrace();
                        }
                        if (urlStr != null && urlStr.contains("id=")) {
                            String id = Uri.parse(urlStr).getQueryParameter("id");
                            if (CheckTextUtil.checkNumber(id)) {
                                Intent intent = new Intent(getActivity(), TakeOrderActivity.class);
                                intent.putExtra("id", Integer.valueOf(id));
                                startActivity(intent);
                            } else showToast(getActivity(), "该链接有误！");

                        } else {
                            // Any other text goes to a host dialog that shows it, and its confirm
                            // listener tries to open it.
                            onFragmentUpdate.showDialog(R.layout.dialog_scan, getResources().getString(R.string.dialog_scan_text), urlStr, true, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The text opens with ACTION_VIEW only if checkUrl accepts it;
                                    // otherwise a toast is shown.
                                    if (CheckTextUtil.checkUrl(urlStr)) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                                        startActivity(intent);
                                    } else showToast(getActivity(), "无法打开此链接！");
                                    // Code -2 goes to the host whether or not the link opened.
                                    onFragmentUpdate.handlerMessage(-2);
                                }
                            }, null);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Must be called before the first refresh or click, because several paths above call
     * onFragmentUpdate without checking it.
     */
    public void setOnFragmentUpdate(MainActivity.OnFragmentUpdate onFragmentUpdate) {
        this.onFragmentUpdate = onFragmentUpdate;
    }
}
