/*
 * Shows the user's bound bank cards in a list, lets them add a card or long-press one to delete
 * it, and, when started with cards in its intent, returns a tapped card to the caller. Network
 * work runs on MainService.mThreadPool. Each request opens its own socket to
 * HttpConnUtil.SOCKET_HOST port 5288, writes one JSON line and reads the reply until the server
 * closes the stream. It then posts a Message to handler, whose what codes are 1 for loaded, -1 for
 * load failed, 2 for deleted and -2 for delete failed; handleMessage acts on those same codes. The
 * fields cards, adapter and indexCard link the long-press delete to its reply.
 */
package com.misatro.mitun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.misatro.mitun.R;
import com.misatro.mitun.adapter.BankCardAdapter;
import com.misatro.mitun.entity.BankCard;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.MD5Utils;
import com.misatro.mitun.util.HttpConnUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 银行卡列表及管理
 */
public class BankCardListActivity extends BaseActivity {
    private BankCardAdapter adapter;
    private ImageButton add;
    private ListView list;
    /**
     * Cards currently shown. A successful load replaces this list, and a successful delete shrinks
     * it in place, so its indexes must match adapter positions.
     */
    ArrayList<BankCard> cards;
    private View emptyView;
    private RelativeLayout add_bankclick, bar;
    private Handler handler;
    /**
     * Position of the card whose delete request is in flight; the what 2 branch removes this
     * index.
     */
    private int indexCard;
    /**
     * Set once the first load failure has triggered a retry, so a failed load is retried at most
     * once per activity instance; it is never cleared.
     */
    private boolean isRead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setBarTitle("我的银行卡");
        setBarColor(getResources().getColor(R.color.orange));
        // setView must run before init, because init uses the add button and list that setView
        // looks up.
        setView();
        init();
        // Runs even when cards arrive in the intent, so a successful reply replaces that intent
        // list with a fresh adapter.
        socketQueryBankCode();
    }

    private void setView() {
        list = (ListView) findViewById(R.id.list);
        bar = (RelativeLayout) findViewById(R.id.list_actionbar);
        add = (ImageButton) findViewById(R.id.include_action_btn);
        bar.setVisibility(View.VISIBLE);
        // 空数据视图
        emptyView = LayoutInflater.from(this).inflate(R.layout.addbankcard,
                (ViewGroup) list.getParent(), false);
        // The view is inflated with the list's parent only for layout params and is attached to
        // that parent by hand below. setEmptyView only toggles its visibility, so it must already
        // be in the hierarchy to appear whenever the adapter is absent or empty.
        emptyView.setVisibility(View.GONE);
        add_bankclick = (RelativeLayout) emptyView
                .findViewById(R.id.add_bankclick);
        ((ViewGroup) list.getParent()).addView(emptyView);
        list.setEmptyView(emptyView);
        add.setVisibility(View.VISIBLE);
        add_bankclick.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BankCardListActivity.this,
                        RegisterBankCodeActivity.class);
                // Request code 1 is what onActivityResult checks to reload the list after a card
                // is added; the action-bar button in init uses the same code.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void handleMessage(Message msg) {
        // Replies that arrive while the screen is finishing are dropped, and stopPro is skipped
        // along with them.
        if (isFinishing()) {
            return;
        }
        // Every reply type ends the spinner that showPro started before the request.
        stopPro();
        switch (msg.what) {
            case 1:// 加载列表
                // The worker thread hands over the whole list it built, so cards is replaced
                // rather than merged.
                cards = (ArrayList<BankCard>) msg.obj;
                adapter = new BankCardAdapter(cards, this);
                // A long press only asks for confirmation. Confirming sends the delete request,
                // and the list itself changes only when the success reply arrives.
                list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                                   final int position, long arg3) {
                        dialogShow(R.layout.dialog_white, "提示:", "是否删除此银行卡?", true,
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        BankCard card = cards.get(position);
                                        if (card != null) {
                                            // Saved so the success branch knows which row to drop,
                                            // because the request carries only the card code.
                                            indexCard = position;
                                            SocketremoveBankCard(card.getBankCardCode());
                                            dialog.dismiss();
                                        }
                                    }
                                }, null);
                        // Returning true consumes the long press, so the row's click listener does
                        // not also fire.
                        return true;
                    }
                });
                list.setAdapter(adapter);
                break;
            case 2: // 删除银行卡成功
                // The guard avoids removing from a missing or empty list. Otherwise the row at
                // indexCard is dropped and the shortened list is passed back to the adapter.
                if (cards != null && !cards.isEmpty()) {
                    cards.remove(indexCard);
                    adapter.setCard(cards);
                    showToast(this, "删除成功!");
                }
                break;
            case -2: // 删除银行卡失败
                showToast(this, "删除失败!");
                break;
            case -1:
                // The first failure shows a toast and retries at once; later failures are ignored
                // silently because isRead stays true.
                if (!isRead) {
                    showToast(this, "获取已绑定银卡信息失败,正在重试");
                    socketQueryBankCode();
                    isRead = true;
                }
                break;

            default:
                break;
        }

    }

    /**
     * 初始化数据
     */
    private void init() {
        // handler must exist before any request is submitted, which is why onCreate calls init
        // before socketQueryBankCode.
        handler = new IncomingHandler(this);
        add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BankCardListActivity.this,
                        RegisterBankCodeActivity.class);
                startActivityForResult(intent, 1);
            }
        });
        // 加载数据
        boolean isData = getIntent().getBooleanExtra("isData", false);
        // When true, the caller supplied the cards and wants one picked, so the list is shown at
        // once. When false, the spinner runs until the query replies.
        if (isData) {
            cards = (ArrayList<BankCard>) getIntent().getSerializableExtra(
                    "cards");
            adapter = new BankCardAdapter(cards, this);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                        long arg3) {
                    Intent intent = new Intent();
                    // 取得当前的银行卡
                    if (cards != null && cards.get(arg2) != null) {
                        // The chosen card goes back under the key card with RESULT_OK. A null
                        // entry does nothing and keeps the screen open.
                        intent.putExtra("card", cards.get(arg2));
                        BankCardListActivity.this
                                .setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            });
            list.setAdapter(adapter);
        } else {
            showPro(this, true);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads only after the add screen reports success, so a cancelled add leaves the list as
        // it is.
        if (resultCode == RESULT_OK && requestCode == 1) {
            socketQueryBankCode();
        }
    }

    /**
     * 查询已绑定银行卡
     */
    private void socketQueryBankCode() {
        // Both guards return before showPro, so no spinner is left running and no request is sent.
        if (MainService.USER == null) {
            return;
        }
        if (MainService.mThreadPool.isShutdown()) {
            return;
        }
        showPro(this, true);
        Runnable run = new Runnable() {

            @Override
            public void run() {
                Socket so = null;
                PrintWriter pw = null;
                BufferedReader br = null;
                try {
                    so = new Socket(HttpConnUtil.SOCKET_HOST, 5288);
                    // Autoflush is on, so println sends the request line immediately.
                    pw = new PrintWriter(new BufferedWriter(
                            new OutputStreamWriter(so.getOutputStream(), "utf-8")),
                            true);
                    br = new BufferedReader(new InputStreamReader(
                            so.getInputStream()));
                    JSONObject obj = new JSONObject();
                    obj.put("id", MainService.USER.getUid());
                    obj.put("user_type", "queryBankCardCode");
                    pw.println(obj.toString());
                    String rev = "";
                    String str;
                    // Reads until the server closes the connection. Lines are joined without
                    // separators, so the reply must form one JSON object; for example, the lines
                    // {"result": and "0"} join to {"result":"0"}.
                    while ((str = br.readLine()) != null) {
                        rev += str;
                    }
                    JSONObject resu = new JSONObject(rev);
                    // A result of "0" is treated like a failure (what -1). Any other value is
                    // parsed as a JSON array string, so an array of two objects yields two
                    // BankCard items in the same order.
                    if (!"0".equals(resu.getString("result"))) {
                        JsonParser parser = new JsonParser();
                        JsonArray jsonArray = parser.parse(resu.getString("result")).getAsJsonArray();
                        ArrayList<BankCard> cards = new ArrayList<BankCard>();
                        for (JsonElement e : jsonArray) {
                            BankCard bankCard = MainService.GSON.fromJson(e, BankCard.class);
                            cards.add(bankCard);
                        }
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = cards;
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(-1);
                    }
                } catch (Exception e) {
                    // Connection, read and parse errors all end as what -1, just like a result of
                    // "0".
                    handler.sendEmptyMessage(-1);
                    e.printStackTrace();
                } finally {
                    // Each close has its own try, so if one close fails the others still run.
                    if (pw != null) {
                        try {
                            pw.close();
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
                    if (so != null) {
                        try {
                            so.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        MainService.mThreadPool.submit(run);
    }

    /**
     * 删除银行卡
     */
    public void SocketremoveBankCard(final String bankCode) {
        if (MainService.USER == null) {
            return;
        }
        if (MainService.mThreadPool.isShutdown()) {
            return;
        }
        // 申请线程池处理
        showPro(this, true);
        Runnable run = new Runnable() {

            @Override
            public void run() {
                Socket so = null;
                PrintWriter pw = null;
                BufferedReader br = null;
                try {
                    so = new Socket(HttpConnUtil.SOCKET_HOST, 5288);
                    pw = new PrintWriter(new BufferedWriter(
                            new OutputStreamWriter(so.getOutputStream(), "utf-8")),
                            true);
                    br = new BufferedReader(new InputStreamReader(
                            so.getInputStream()));
                    JSONObject obj = new JSONObject();
                    obj.put("user_type", "deleteBankCardCode");
                    // Unlike the query, which sends only the uid, the delete identifies the user
                    // by the getUser_email value and the MD5Utils.strToMD5 hash of the stored
                    // password.
                    obj.put("phone", MainService.USER.getUser_email());
                    obj.put("password",
                            MD5Utils.strToMD5(MainService.USER.getUser_pwd()));
                    obj.put("bankCardCode", bankCode);
                    pw.println(obj.toString());
                    String rev = "";
                    String str;
                    while ((str = br.readLine()) != null) {
                        rev += str;
                    }
                    JSONObject resu = new JSONObject(rev);
                    // getInt throws if result is missing or not numeric, and the catch turns that
                    // into -2. Only the value 1 counts as success.
                    int result = resu.getInt("result");
                    if (result == 1) {// 删除成功
                        handler.sendEmptyMessage(2);
                    } else {
                        handler.sendEmptyMessage(-2);
                    }
                } catch (Exception e) {
                    // 删除失败
                    handler.sendEmptyMessage(-2);
                    e.printStackTrace();
                } finally {
                    if (pw != null) {
                        try {
                            pw.close();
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
                    if (so != null) {
                        try {
                            so.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        MainService.mThreadPool.submit(run);
    }

}
