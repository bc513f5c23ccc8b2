/*
 * Builds the account tab: it binds the profile, balance and menu views, makes each tap open an
 * activity, and fills the labels from static state kept in MainService. Pull-to-refresh asks the
 * service to log in again by broadcast with the stored account and password. The host pushes later
 * changes by calling upDateName, upDateIcon, upDateSocketBtn, logout and the red-point methods. Of
 * these, only upDateName and upDateSocketBtn end a running refresh. Every method that touches
 * views needs onCreateView to have run. Only upDateName and logout check name for null to skip
 * work when the view does not exist yet.
 */
package com.misatro.mitun.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.activity.AccountActivity;
import com.misatro.mitun.activity.BankCardListActivity;
import com.misatro.mitun.activity.ConsumeListActivity;
import com.misatro.mitun.activity.EventListActivity;
import com.misatro.mitun.activity.JuniorDetailActivity;
import com.misatro.mitun.activity.KeyboardActivity;
import com.misatro.mitun.activity.LoginActivity;
import com.misatro.mitun.activity.MainActivity;
import com.misatro.mitun.activity.MessageListActivity;
import com.misatro.mitun.activity.MyCollectActivity;
import com.misatro.mitun.activity.NearByUserActivity;
import com.misatro.mitun.activity.PacketDetailActivity;
import com.misatro.mitun.activity.RebateActivity;
import com.misatro.mitun.activity.RechargeActivity;
import com.misatro.mitun.activity.TakeMoneyActivity;
import com.misatro.mitun.activity.WebActivity;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.LocalDisplay;
import com.misatro.mitun.util.TextFormatUtil;
import com.misatro.mitun.view.CircularImage;
import com.misatro.mitun.view.NumberView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

public class MineFragment extends Fragment implements View.OnClickListener {

    /**
     * The refresh spinner is stopped in onRefreshBegin only on its early exit; otherwise it keeps
     * running until upDateName or upDateSocketBtn calls refreshComplete.
     */
    private PtrClassicFrameLayout mPtrFrameLayout;
    /**
     * Set through setOnFragmentUpdate, and used only when the message center is opened, so it must
     * be set before that click.
     */
    private MainActivity.OnFragmentUpdate onFragmentUpdate;
    private ImageView msg_point;
    private CircularImage avatar;
    private ImageView no_user;
    private TextView name, login_msg, all_vip, version, Mine_collect;
    private RelativeLayout makeMoneyLayout, costMoneyLayout, redPacketLayout, userMoneyLayout, messageCenter;
    /**
     * These show amounts formatted by TextFormatUtil.moneyFormat, and logout resets each one to
     * "0.00".
     */
    private NumberView userMoneyNV, redpacketNV;
    private NumberView makeMoneyNV;
    private NumberView costMoneyNV;
    private TextView phoneLayout, consumeLayout, rechargeLayout, eventsLayout, nearByVip, helpLayout, settingLayout;
    private Button takeMoney, bankCard, packetBtn;
    private LinearLayout updateSetting, allVipLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_mine, container, false);
        avatar = (CircularImage) content.findViewById(R.id.Mine_pic);
        no_user = (ImageView) content.findViewById(R.id.Mine_no_user);
        name = (TextView) content.findViewById(R.id.Mine_name);
        login_msg = (TextView) content.findViewById(R.id.Mine_login_msg);
        all_vip = (TextView) content.findViewById(R.id.Mine_Layout_all_vip_count);
        msg_point = (ImageView) content.findViewById(R.id.mine_msg_red_point);
        version = (TextView) content.findViewById(R.id.setting_versionCode);
        Mine_collect = (TextView) content.findViewById(R.id.Mine_collect);
        Mine_collect.setText("我的收藏");
        makeMoneyLayout = (RelativeLayout) content.findViewById(R.id.account_makeMoney);
        costMoneyLayout = (RelativeLayout) content.findViewById(R.id.account_costMoney);
        redPacketLayout = (RelativeLayout) content.findViewById(R.id.account_redPacket);
        userMoneyLayout = (RelativeLayout) content.findViewById(R.id.account_userMoney);
        takeMoney = (Button) content.findViewById(R.id.mine_takeMoney);
        bankCard = (Button) content.findViewById(R.id.mine_bankCard);
        messageCenter = (RelativeLayout) content.findViewById(R.id.Mine_Layout_message_center);
        phoneLayout = (TextView) content.findViewById(R.id.Mine_Layout_phone);
        consumeLayout = (TextView) content.findViewById(R.id.Mine_consume);
        rechargeLayout = (TextView) content.findViewById(R.id.Mine_recharge);
        eventsLayout = (TextView) content.findViewById(R.id.Mine_Layout_events);
        nearByVip = (TextView) content.findViewById(R.id.Mine_Layout_nearBy_vip);
        helpLayout = (TextView) content.findViewById(R.id.Mine_Layout_help);
        settingLayout = (TextView) content.findViewById(R.id.Mine_Layout_setting);
        packetBtn = (Button) content.findViewById(R.id.Mine_Red_packet);
        updateSetting = (LinearLayout) content.findViewById(R.id.setting_update);
        allVipLayout = (LinearLayout) content.findViewById(R.id.Mine_Layout_all_vip);
        makeMoneyNV = (NumberView) content.findViewById(R.id.tv_makeMoney);
        costMoneyNV = (NumberView) content.findViewById(R.id.tv_costMoney);
        redpacketNV = (NumberView) content.findViewById(R.id.tv_redPacket);
        userMoneyNV = (NumberView) content.findViewById(R.id.tv_userMoney);

        mPtrFrameLayout = (PtrClassicFrameLayout) content.findViewById(R.id.material_style_ptr_frame);
        // Final so the anonymous PtrHandler below can capture it.
        final ScrollView mScrollView = (ScrollView) content.findViewById(R.id.Mine_scrollview);

        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows a pull only when the scroll view is at its top, and tests mScrollView
                // rather than the content view the library passes in.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mScrollView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {

                // With no logged-in user or a detached fragment there is nothing to reload, so the
                // spinner is closed at once instead of waiting for an update that will not come.
                if (MainService.USER == null || getActivity() == null) {
                    frame.refreshComplete();
                    return;
                }
                // setPackage keeps the broadcast inside this app, and isToast is sent as false;
                // the credentials come from the cached MainService.USER.
                getActivity().sendBroadcast(new Intent("action_service_login")
                        .setPackage(getActivity().getPackageName())
                        .putExtra("isToast", false)
                        .putExtra("account", MainService.USER.getUser_email())
                        .putExtra("pwd", MainService.USER.getUser_pwd()));
            }
        });
        // Runs after every view field and mPtrFrameLayout are bound, because it registers
        // listeners on them and may fill them at once.
        init();
        return content;
    }

    private void init() {
        //下拉刷新
        mPtrFrameLayout.setLastUpdateTimeRelateObject(this);
        final MaterialHeader header = new MaterialHeader(getActivity());
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the header spans the width at its own
        // height; the padding is 15dp above and 10dp below.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, LocalDisplay.dp2px(15), 0, LocalDisplay.dp2px(10));
        header.setPtrFrameLayout(mPtrFrameLayout);

        mPtrFrameLayout.setHeaderView(header);
        // The header needs both the frame reference and registration as a UI handler to receive
        // pull progress, so that it can animate.
        mPtrFrameLayout.addPtrUIHandler(header);
        // Pinning keeps the scroll content still while the header is pulled down over it.
        mPtrFrameLayout.setPinContent(true);


        // Every clickable view shares this fragment's onClick, which dispatches on the view id.
        no_user.setOnClickListener(this);
        avatar.setOnClickListener(this);
        makeMoneyLayout.setOnClickListener(this);
        costMoneyLayout.setOnClickListener(this);
        redPacketLayout.setOnClickListener(this);
        userMoneyLayout.setOnClickListener(this);
        takeMoney.setOnClickListener(this);
        bankCard.setOnClickListener(this);
        messageCenter.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        consumeLayout.setOnClickListener(this);
        rechargeLayout.setOnClickListener(this);
        eventsLayout.setOnClickListener(this);
        nearByVip.setOnClickListener(this);
        allVipLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        updateSetting.setOnClickListener(this);
        Mine_collect.setOnClickListener(this);
        packetBtn.setOnClickListener(this);
        // Fills the views from state MainService already holds, since upDateName drops updates
        // that arrived before the views existed.
        if (MainService.IS_SOCKET_SUCCEED) {
            upDateSocketBtn();
        }
        if (MainService.USER != null) {
            upDateName();
            upDateIcon();
        }
        // A VERSION_CODE of 0 is treated as unknown, and the layout's text is then left as is.
        if (MainService.VERSION_CODE != 0) {
            version.setText("当前版本: " + MainService.VERSION_NAME + "     ");
        }
    }

    /**
     * Does nothing until the view exists or while no user is cached; otherwise it switches to the
     * logged-in look and ends any running refresh.
     */
    public void upDateName() {
        if (name != null) {
            if (MainService.USER != null) {
                mPtrFrameLayout.refreshComplete();
                name.setTextSize(16);
                // A null signature shows as an empty label instead of the text "null".
                login_msg.setText(MainService.USER.getSignature() == null ? "" : MainService.USER.getSignature());
                login_msg.setBackgroundResource(R.drawable.search_bg_b);
                // An alpha of 177 out of 255 leaves the background about 69% opaque.
                login_msg.getBackground().setAlpha(177);
                login_msg.setVisibility(View.VISIBLE);
                avatar.setVisibility(View.VISIBLE);
                name.setText(MainService.USER.getUser_name());
                all_vip.setText(String.valueOf(MainService.USER.getMember_total()));
                no_user.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Reverses upDateName and zeroes the balances; hideRedPointMsg sits outside the null guard, so
     * msg_point must already be bound.
     */
    public void logout() {
        if (name != null) {
            login_msg.setVisibility(View.GONE);
            avatar.setVisibility(View.GONE);
            no_user.setVisibility(View.VISIBLE);
            name.setTextSize(14);
            name.setText(R.string.no_login_msg);
            makeMoneyNV.setText("0.00");
            costMoneyNV.setText("0.00");
            redpacketNV.setText("0.00");
            userMoneyNV.setText("0.00");
            all_vip.setText("");
        }
        hideRedPointMsg();
    }

    /**
     * Leaves the current image when there is no user, no logo bitmap or no view yet.
     */
    public void upDateIcon() {
        if (MainService.USER != null && MainService.USER.getLogo() != null && avatar != null) {
            avatar.setImageBitmap(MainService.USER.getLogo());
        }
    }


    public void setRedPointMsg() {
        msg_point.setVisibility(View.VISIBLE);
    }

    public void hideRedPointMsg() {
        msg_point.setVisibility(View.GONE);
    }

    /**
     * The total adds six balances. For example, cost 1.00, user 2.00, adv 0.50, unconfirmed 0.25,
     * available 0.25 and transfer 1.00 give 5.00. The red-packet figure is only unconfirmed plus
     * available, which gives 0.50 here. Adv and transfer count only toward the total.
     */
    public void upDateSocketBtn() {
        if (MainService.IS_SOCKET_SUCCEED) {
            mPtrFrameLayout.refreshComplete();
            double makeMoney = MainService.MAKE_MONEY_COST + MainService.MAKE_MONEY_USER + MainService.MAKE_MONEY_ADV
                    + MainService.unconfirmedBonusBalance + MainService.availableBonusBalance
                    + MainService.transferBonusAmount;
            makeMoneyNV.setText(TextFormatUtil.moneyFormat(makeMoney));
            costMoneyNV.setText(TextFormatUtil.moneyFormat(MainService.MAKE_MONEY_COST));
            userMoneyNV.setText(TextFormatUtil.moneyFormat(MainService.MAKE_MONEY_USER));
            redpacketNV.setText(TextFormatUtil.moneyFormat(MainService.unconfirmedBonusBalance
                    + MainService.availableBonusBalance));
        }
    }

    @Override
    public void onClick(View v) {
        // Each listed case replaces this intent, and most of them send a user with no cached login
        // to LoginActivity instead of the target.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.account_makeMoney:
                if (MainService.USER == null) {
                    intent = new Intent(getActivity(), LoginActivity.class);
                } else {
                    intent = new Intent(getActivity(), RebateActivity.class);
                }
                break;
            // Opens the same page with the same extra as the Mine_Red_packet button.
            case R.id.account_redPacket:
                if (MainService.USER == null) {
                    intent = new Intent(getActivity(), LoginActivity.class);
                } else {
                    intent = new Intent(getActivity(), PacketDetailActivity.class);
                    intent.putExtra("page", 1);
                }
                break;
            // No login check is needed here: this image is visible only while logged out, and the
            // avatar only while logged in.
            case R.id.Mine_no_user:
                intent = new Intent(getActivity(), LoginActivity.class);
                break;
            case R.id.Mine_pic:
                intent = new Intent(getActivity(), AccountActivity.class);
                break;
            // The make, cost and user money panels all open RebateActivity.
            case R.id.account_costMoney:
                if (MainService.USER == null) {
                    intent = new Intent(getActivity(), LoginActivity.class);
                } else {
                    intent = new Intent(getActivity(), RebateActivity.class);
                }
                break;
            case R.id.account_userMoney:
                if (MainService.USER == null) {
                    intent = new Intent(getActivity(), LoginActivity.class);
                } else {
                    intent = new Intent(getActivity(), RebateActivity.class);
                }
                break;
            case R.id.mine_takeMoney:
                if (MainService.USER == null) {
                    intent = new Intent(getActivity(), LoginActivity.class);
                } else {
                    intent = new Intent(getActivity(), TakeMoneyActivity.class);
                }
                break;
            case R.id.mine_bankCard:
                if (MainService.USER == null) {
                    intent = new Intent(getActivity(), LoginActivity.class);
                } else {
                    intent = new Intent(getActivity(), BankCardListActivity.class);
                }
                break;
            case R.id.Mine_Layout_message_center:
                if (MainService.USER == null) {
                    intent = new Intent(getActivity(), LoginActivity.class);
                } else {
                    // Clears the badge here and tells the host with code 401 before the message
                    // list opens.
                    hideRedPointMsg();
                    onFragmentUpdate.handlerMessage(401);
                    intent = new Intent(getActivity(), MessageListActivity.class);
                }
                break;
            case R.id.Mine_Layout_phone:
                // Also sends the user to login when the cached user has a uid of 0.
                if (MainService.USER == null || MainService.USER.getUid() == 0) {
                    intent = new Intent(getActivity(), LoginActivity.class);
                } else {
                    intent = new Intent(getActivity(), KeyboardActivity.class);
                }
                break;
            case R.id.Mine_consume:
                if (MainService.USER == null) {
                    intent = new Intent(getActivity(), LoginActivity.class);
                } else {
                    intent = new Intent(getActivity(), ConsumeListActivity.class);
                }
                break;
            case R.id.Mine_recharge:
                if (MainService.USER == null) {
                    intent = new Intent(getActivity(), LoginActivity.class);
                } else {
                    intent = new Intent(getActivity(), RechargeActivity.class);
                }
                break;
            case R.id.Mine_collect:
                if (MainService.USER == null) {
                    intent = new Intent(getActivity(), LoginActivity.class);
                } else {
                    intent = new Intent(getActivity(), MyCollectActivity.class);
                    intent.putExtra("page", 1);
                }
                break;
            case R.id.Mine_Layout_all_vip:
                if (MainService.USER == null) {
                    intent = new Intent(getActivity(), LoginActivity.class);
                } else {
                    intent = new Intent(getActivity(), JuniorDetailActivity.class);
                }
                break;
            case R.id.Mine_Layout_events:
                if (MainService.USER == null) {
                    intent = new Intent(getActivity(), LoginActivity.class);
                } else {
                    intent = new Intent(getActivity(), EventListActivity.class);
                    intent.putExtra("isMine", true);
                }
                break;
            // Nearby users open without any login check.
            case R.id.Mine_Layout_nearBy_vip:
                intent = new Intent(getActivity(), NearByUserActivity.class);
                break;
            case R.id.Mine_Red_packet:
                if (MainService.USER == null) {
                    intent = new Intent(getActivity(), LoginActivity.class);
                } else {
                    intent = new Intent(getActivity(), PacketDetailActivity.class);
                    intent.putExtra("page", 1);
                }
                break;
            case R.id.Mine_Layout_help:
                intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("title", "帮助中心");
                // Uses the help URL from MainService when it has one, and the built-in address
                // otherwise.
                if (MainService.HELP_URL_MINE != null) {
                    intent.putExtra("url", MainService.HELP_URL_MINE);
                } else {
                    intent.putExtra("url", "http://www.helpcenter.example/mapi/Help/index.html");
                }
                break;
            case R.id.Mine_Layout_setting:
                if (MainService.USER == null) {
                    intent = new Intent(getActivity(), LoginActivity.class);
                } else {
                    intent = new Intent(getActivity(), AccountActivity.class);
                }
                break;
            case R.id.setting_update:
                Intent updateVersion = new Intent("action_service_update_version");
                getActivity().sendBroadcast(updateVersion);
                // Returns early so that startActivity is not reached for this item, which only
                // broadcasts.
                return;
        }
        startActivity(intent);
    }


    public void setOnFragmentUpdate(MainActivity.OnFragmentUpdate onFragmentUpdate) {
        this.onFragmentUpdate = onFragmentUpdate;
    }
}
