/*
 * Shows a summary header, with a total amount and a count, for either sent or received red
 * packets; the "isSend" intent extra picks which. onCreate builds the list and its header, then
 * calls onRefresh, which submits a socket query to MainService's shared thread pool. The worker
 * writes one JSON line, reads one JSON line back, and sends a Message carrying the amount and
 * count to the handler. handleMessage then stops the list's refresh state and fills the header.
 */
package com.misatro.mitun.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.TextFormatUtil;
import com.misatro.mitun.view.XListView;
import com.misatro.mitun.util.HttpConnUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import android.os.Handler;

import org.json.JSONObject;

public class ObtainPacketActivity extends BaseActivity implements XListView.IXListViewListener {

    private XListView xListView;
    private ImageView packetImg;
    private TextView packetMoney, packetCount, packetHint;
    /**
     * Created in onCreate; the pool thread hands its result to it instead of touching views
     * itself.
     */
    private Handler handler;
    private boolean isSend, rolling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_packet_obtain);
        setBarColor(ContextCompat.getColor(this, R.color.orange));
        // A missing extra defaults to false, which gives the received wording.
        isSend = getIntent().getBooleanExtra("isSend", false);
        setView();
        // Must exist before onRefresh runs, because the worker sends its result to it.
        handler = new IncomingHandler(this);
        onRefresh();
    }

    @Override
    protected void handleMessage(Message msg) {
        // The socket reply can arrive after the user leaves, so views are not updated once the
        // activity is finishing.
        if (isFinishing()) return;
        // Only reached when a reply arrived; an exception or an empty reply sends no message.
        xListView.stopRefresh();
        // Keys match those the worker puts: "value" as a double and "count" as an int.
        updateHeadView(msg.getData().getDouble("value"), msg.getData().getInt("count"));
    }

    private void setView() {
        TextView barBtn = (TextView) findViewById(R.id.include_action_btn);
        xListView = (XListView) findViewById(R.id.packet_list);
        xListView.setXListViewListener(this);
        barBtn.setText("查询");
        barBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated against the list for layout params but not attached; addHeaderView attaches it.
        View view = inflater.inflate(R.layout.packet_obtain_head_view, xListView, false);
        packetImg = (ImageView) view.findViewById(R.id.packet_obtain_head_img);
        packetMoney = (TextView) view.findViewById(R.id.packet_obtain_head_money);
        packetCount = (TextView) view.findViewById(R.id.packet_obtain_head_count);
        packetHint = (TextView) view.findViewById(R.id.packet_obtain_head_hint);

        xListView.setAutoLoadEnable(true);
        xListView.setPullLoadEnable(true);
        xListView.addHeaderView(view);
        xListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1));   // a list without an adapter shows no header
        // Requires MainService.USER to be set when the activity opens.
        packetImg.setImageBitmap(MainService.USER.getLogo());

        if (isSend) {
            setBarTitle("发出的红包");
            packetHint.setText("共发出红包余额(元)");
        } else {
            setBarTitle("收到的红包");
            packetHint.setText("共收到红包余额(元)");
        }
    }

    private void updateHeadView(double money, int count) {
        packetMoney.setText(TextFormatUtil.moneyFormat(money));
        if (isSend) {
            // Only the number sits inside the font tag, so Html.fromHtml colours just the count
            // with #ff9000; for count 3, the 3 alone is coloured.
            packetCount.setText(Html.fromHtml("发出红包<font color=#ff9000 >" + count + "</font>个"));
        } else {
            packetCount.setText(Html.fromHtml("收到红包<font color=#ff9000 >" + count + "</font>个"));
        }
    }

    @Override
    public void onRefresh() {
        // Always asks for page 1 with a null date.
        ObtainPacket(1, null);
    }

    @Override
    public void onLoadMore() {

    }

    public void ObtainPacket(final int page, final String date) {
        // Returns without sending any message when there is no user or the pool is shut down.
        if (MainService.USER == null || MainService.mThreadPool.isShutdown()) return;
        MainService.mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                Socket s = null;
                PrintWriter pw = null;
                BufferedReader br = null;
                try {
                    // Runs on the pool thread, because Android forbids network I/O on the main
                    // thread.
                    s = new Socket(HttpConnUtil.SOCKET_HOST, 5299);
                    // 第一个参数，需要连接的服务器的网址，第二个参数，服务器提供的端口号
                    pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "utf-8")), true);
                    // 此后，客户端就可以通过PrintWriter的对象向服务器发送数据
                    br = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // 通过BufferedReader对象从服务器端读取数据

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("user_type", "memberQuerySentBonus");// 设置参数，json格式
                    jsonObject.put("user_id", MainService.USER.getUid());// 设置参数，json格式
                    jsonObject.put("page", page);
                    // org.json's put with a null value removes the key, so a refresh sends no
                    // "date" field.
                    jsonObject.put("date", date);

                    // The PrintWriter was built with auto-flush, so println sends the request at
                    // once; the protocol is one JSON object per line each way.
                    pw.println(jsonObject.toString());
                    String string = br.readLine();
                    // A null line means the server closed without replying; the finally block
                    // still closes everything.
                    if (string == null) return;

                    stopPro();

                    jsonObject = new JSONObject(string);
                    // getDouble throws when "bonusValue" is absent, which lands in the catch,
                    // while optInt gives 0 for a missing "total"; a reply of {"bonusValue":12.5}
                    // yields value 12.5 and count 0.
                    double value = jsonObject.getDouble("bonusValue");

                    Message msg = Message.obtain();
                    // The handleMessage shown reads only the bundle, not this code.
                    msg.what = 2;
                    Bundle bundle = new Bundle();
                    bundle.putDouble("value", value);
                    bundle.putInt("count", jsonObject.optInt("total"));
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Writer, reader and socket are each closed in their own try, so one failing
                    // close does not skip the rest.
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
                    if (s != null) {
                        try {
                            s.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
}
