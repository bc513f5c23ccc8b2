/*
 * Shows a user's bonus records as a paged pull-to-refresh list under a header with balances and a
 * start/end date filter. onCreate builds the views, the date dialog and the handler, then asks for
 * page 1. doMyPacket runs one socket request on MainService's thread pool and posts the reply
 * through the handler to handleMessage, which fills the balances and passes the rows to
 * loadMyPacket to replace or extend the list. Pull gestures go through sendLoadPacket, where the
 * rolling flag and the current page number decide whether and which page to request.
 */
package com.misatro.mitun.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.aigestudio.datepicker.cons.DPMode;
import cn.aigestudio.datepicker.views.DatePicker;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.misatro.mitun.R;
import com.misatro.mitun.adapter.PacketDetailAdapter;
import com.misatro.mitun.entity.Packet;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.NetworkUtil;
import com.misatro.mitun.util.TextFormatUtil;
import com.misatro.mitun.view.CircularImage;
import com.misatro.mitun.view.XListView;
import com.misatro.mitun.util.HttpConnUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.Socket;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 
 *红包详情
 */
public class PacketDetailActivity extends BaseActivity implements View.OnClickListener,XListView.IXListViewListener{

	/**
	 * Carries results from the worker thread to handleMessage: what 1 carries a page of rows and
	 * balances in its data Bundle, and what -1 carries an error string in obj.
	 */
	private Handler handler;
	
	
	private TextView start_time,end_time,include_action_title,include_action_btn;
	//可提现金额，未提现金额
	private TextView toAccount,noAccount;
	//红包总金额
	private TextView packet_total_money;
	
	private CircularImage user_image;
	private ImageView packetProblem;
	private Button query_packet_list;
	//时间选择对话框
	private Dialog dialog; 
    //列表信息
	private List<Packet> packets;
	 //当前页数
    private int indexPage;
    /**
     * True while a pull-triggered request is running; sendLoadPacket ignores new pulls until
     * loadMyPacket or stop clears it. The query button and onCreate requests do not set it.
     */
    private boolean rolling;
    //红包明细适配器
    private PacketDetailAdapter adapter;
    //上下拉式列表
    private XListView list;
    /**
     * Parses the picker's day strings in year-month-day form; such texts contain '-', which
     * sendLoadPacket uses to tell a chosen date from the placeholder labels.
     */
    private DateFormat fmt =new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
    
    private String url ="http://www.bonus-portal.example/android/red/hb-tx.html";//红包提现规则

   
    
    /**
	 *初始化
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_packetdetail);
		setBarColor(getResources().getColor(R.color.orange));
		setView();
		init();
		// Must be assigned before doMyPacket, since the submitted task sends its result through
		// this handler.
		handler = new IncomingHandler(this);
		// First page with empty strings for both date bounds, the same request the refresh gesture
		// sends.
		doMyPacket(1,"","");
		showPro(this,true);
	}
	
	@Override
	protected void handleMessage(Message msg) {
		// Results that arrive after the screen has started finishing are dropped so no views are
		// touched.
		if(!isFinishing()){
		switch (msg.what) {
		case -1:
			stop();
			showToast(this,(String)msg.obj);
			break;
		case 1:
			Bundle bundle = msg.getData();
			int page = bundle.getInt("page");
			int page_total = bundle.getInt("page_total");
			List<Packet> list = (List<Packet>)bundle.getSerializable("list");
			toAccount.setText(TextFormatUtil.moneyFormat(bundle.getDouble("availableBonusBalance")));
			noAccount.setText(TextFormatUtil.moneyFormat(bundle.getDouble("unconfirmedBonusBalance")));
			// The total is the sum of the two balances, e.g. 12.5 available plus 7.5 unconfirmed
			// shows 20.
			packet_total_money.setText(TextFormatUtil.moneyFormat(bundle.getDouble("availableBonusBalance")+bundle.getDouble("unconfirmedBonusBalance")));
			loadMyPacket(page, page_total, list);
			break;
		}
		}
	}
	
	 /**
		 *	初始化控件
		 */
	private void setView() {
		View hearView = LayoutInflater.from(this).inflate(R.layout.packet_head_view, list, false);
		//标题栏
		packetProblem = (ImageView) findViewById(R.id.include_action_problem);
		include_action_title = (TextView) findViewById(R.id.include_action_title);
		include_action_btn =  (TextView) findViewById(R.id.include_action_btn);
		//时间
		start_time = (TextView) hearView.findViewById(R.id.start_time);
		end_time = (TextView) hearView.findViewById(R.id.end_time);
		
		toAccount = (TextView) hearView.findViewById(R.id.packet_to_account);
		noAccount = (TextView) hearView.findViewById(R.id.packet_no_account);
		start_time.setOnClickListener(this);
		
		include_action_btn.setOnClickListener(this);
		packetProblem.setOnClickListener(this);
		include_action_title.setText("红包记录");
		end_time.setOnClickListener(this);
		user_image = (CircularImage) hearView.findViewById(R.id.item_store_img);
		// Without a logged-in user or a logo the header keeps the layout's default image.
		if(MainService.USER!=null&&MainService.USER.getLogo()!=null){
			user_image.setImageBitmap(MainService.USER.getLogo());
		}
		list = (XListView) findViewById(R.id.myPacket_detail_list);
		list.setXListViewListener(this);
		list.setAutoLoadEnable(true);
		list.setPullLoadEnable(true);
		list.addHeaderView(hearView);
		query_packet_list = (Button) hearView.findViewById(R.id.qurry_packket_list);
		query_packet_list.setOnClickListener(this);
		packet_total_money = (TextView) hearView.findViewById(R.id.packet_total_money);
	}
		
		
		
     /**
	  * 按钮事件：
	  */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.include_action_problem:
			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra("title", "红包提现规则");
			intent.putExtra("url", url); 
			startActivity(intent);
			break;
		case R.id.include_action_btn:
			Intent intent_toPack = new Intent(this,OutPacketActivity.class);
			startActivity(intent_toPack);
			break;
		case R.id.start_time:
			dialog.show();
			break;
		case R.id.end_time:
			dialog.show();
			break;
		case R.id.qurry_packket_list:
			showPro(this, true);
			String startTime = start_time.getText().toString();
			String endTime = end_time.getText().toString();
			// The placeholder labels mean no date was picked, so they become empty strings; a
			// query always restarts at page 1.
			if(startTime.equals("开始时间")){
				if(endTime.equals("截止时间")){
					doMyPacket(1, "", "");
				}else{
					doMyPacket(1, "", endTime);
				}
			}else{
				if(endTime.equals("截止时间")){
					doMyPacket(1, startTime, "");
				}else{
					doMyPacket(1, startTime, endTime);
				}
			}
			
			break;
		}
	}
	
	
	/**
	 * 
	 * 初始化dialog
	 */
	 public void init() {
	        final cn.aigestudio.datepicker.views.DatePicker picker = new cn.aigestudio.datepicker.views.DatePicker(this);
	        Calendar c =Calendar.getInstance();
	        // Calendar months count from 0, so one is added to get the month number the picker is
	        // given.
	        picker.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1);
	        // Multiple mode lets several days be tapped; only the first two in the returned list
	        // are used as the range.
	        picker.setMode(DPMode.MULTIPLE);
	        picker.setOnDateSelectedListener(new DatePicker.OnDateSelectedListener() {
	            @Override
	            public void onDateSelected(List<String> list) {
	            	Date d1,d2; 
	            	// With fewer than two days picked the dialog stays open and the selection is
	            	// kept.
	            	if(list.size()<2){
	            		showToast(PacketDetailActivity.this, "请选择起止两个日期！");
	            		return;
	            	}
	            	try {
						d1=fmt.parse(list.get(0));
						d2=fmt.parse(list.get(1));
					} catch (ParseException e) {
						e.printStackTrace();
						showToast(PacketDetailActivity.this, "日期格式有误！");
						return;
					}
	            	Date now = new Date();
	            	// Parsed days fall at midnight, so today is accepted while any later day
	            	// clears the picks.
	            	if(now.before(d1)||now.before(d2)){
	            		//清空当前选择的日期
	            		picker.clearDays();
	            		showToast(PacketDetailActivity.this, "查询时间不能超过今日！");
	            		
	            	}else{
	            		Log.d("now.before(d1)",""+now.before(d1));
	            		Log.d("now.before(d2)",""+now.before(d2));
	            		
	            		boolean isC;boolean isB;
	            		// The earlier day becomes the start label; if both days are equal the else
	            		// branch runs and both labels show the same day.
	            		if(d1.before(d2)){//d1小
	            			isC = checkDate(d1, d2);
	            			isB=true;
	            		}else{
	            			isC = checkDate(d2,d1);
	            			isB=false;
	            		}
	            	if(isC){
	            		if(isB){//起始，截至
	            			start_time.setText(list.get(0));
		            		end_time.setText(list.get(1));
	            		}else{
	            			start_time.setText(list.get(1));
		            		end_time.setText(list.get(0));
	            		}
	            		
	            		dialog.dismiss();
	            	}else{
	            		//清空当前选择的日期
	            		picker.clearDays();
	            		showToast(PacketDetailActivity.this, "只能查询一个月区间消费记录");
	            	}
	            	}
	            	
	            	
	            }
	        });
	        dialog = new Dialog(this);
	        dialog.setTitle("请选择时间");
	        dialog.setContentView(picker);
	        
	    }
	    /**
	     * Millisecond difference divided by one day, truncated, then made positive; from the 1st
	     * of January to the 1st of February is 31 days and accepted, one day more gives 32 and is
	     * rejected.
	     */
	    private boolean checkDate(Date d1, Date d2) {
	    	long secound = d1.getTime()-d2.getTime()	;
	    	long day = Math.abs(secound/(24*60*60*1000));
	    	return day<=31;
	    	
		} 
    
	    /**
		 * 向服务器发送请求
		 * 需要参数：页数，起始时间，截至时间
		 */
		public void doMyPacket(final int page,final String bigintime,final String endtime) {
			// Without a logged-in user nothing is sent and no message reaches handleMessage.
			if(MainService.USER!=null){
				if (MainService.mThreadPool.isShutdown()) {
					return;
				}
				MainService.mThreadPool.submit(new Runnable() {
					@Override
					public void run() {
						Socket socket = null;
						BufferedReader br = null;
						PrintWriter out = null;
						try {
							socket = new Socket(HttpConnUtil.SOCKET_HOST, 5299);
							out = new PrintWriter(new BufferedWriter(
									new OutputStreamWriter(socket.getOutputStream(),
											"utf-8")), true);
							br = new BufferedReader(new InputStreamReader(
									socket.getInputStream()));
							JSONObject obj = new JSONObject();
							obj.put("user_type", "queryBonus");
							obj.put("user_id", MainService.USER.getUid());
							obj.put("page", page);
							obj.put("start_date", bigintime);
							obj.put("end_date", endtime);
							// One JSON line per request; only the first reply line is read and
							// parsed.
							out.println(obj.toString());
							
							String str = null;
							if ((str = br.readLine()) != null) {
								JSONObject obj_back = new JSONObject(str);
								JsonParser parser = new JsonParser();
								// The rows field is read as a string and parsed into a JSON array,
								// and each element is mapped to a Packet with the shared Gson
								// instance.
								JsonArray Jarray = parser.parse(
										obj_back.getString("rows")).getAsJsonArray();
								List<Packet> list = new ArrayList<Packet>();
								for (JsonElement stroeObj : Jarray) {
									Packet cse = MainService.GSON.fromJson(stroeObj,
											Packet.class);
									list.add(cse);
								}
								// The row count is divided by ten and rounded up, so 23 rows give
								// 3 pages and 20 give 2.
								float total = obj_back.getInt("total") / 10.0f;
								int page_total = (int) Math.ceil(total);
								Message msg = Message.obtain();
								msg.what = 1;
								Bundle bundle = new Bundle();
								bundle.putInt("page", obj_back.getInt("page"));//当前页
								bundle.putInt("page_total", page_total);//总页数
								bundle.putDouble("unconfirmedBonusBalance", obj_back.getDouble("unconfirmedBonusBalance"));//未提现
								bundle.putDouble("availableBonusBalance", obj_back.getDouble("availableBonusBalance"));//可提现
								bundle.putSerializable("list", (Serializable) list);
								msg.setData(bundle);
								handler.sendMessage(msg);
							} else {
								// A connection closed before any reply line reports a plain error.
								handler.sendMessage(handler.obtainMessage(-1, "访问错误"));
							}
						} catch (Exception e) {
							Message msg = Message.obtain();
							msg.what = -1;
							msg.obj = "访问错误" + e.getMessage();
							handler.sendMessage(msg);
							e.printStackTrace();
						} finally {
							// Writer, reader and socket are closed separately so a failure closing
							// one still lets the others close.
							if (out != null) {
								try {
									out.close();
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
							if (socket != null) {
								try {
									socket.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				});
			}
		}
     
		
		/**
		 *结果加载
		 */
		public void loadMyPacket(int page, int page_total, List<Packet> stores) {
			stopPro();
			rolling = false;
			list.stopRefresh();
			list.stopLoadMore();
			if (stores != null && !stores.isEmpty()) {
				list.setRefreshTime(MainService.LIST_TIME_FORMAT
						.format(System.currentTimeMillis()));
				// A page above the last one loaded is appended to the current rows; page 1 or any
				// page not above it replaces them, which is how a new query or refresh resets the
				// list.
				if (page > indexPage && packets != null) {
					packets.addAll(stores);
				} else {
					packets = stores;
				}
				indexPage = page;
				if (adapter == null) {
					// On first load packets and stores are the same list, so the adapter shows the
					// full set.
					adapter = new PacketDetailAdapter(this, stores);
					list.setAdapter(adapter);
				} else {
					adapter.setStores(packets);
				}
				// Loading more stays on until the returned page equals the computed page count.
				if (page != page_total && !stores.isEmpty()) {
					list.setPullLoadEnable(true);
				} else {
					list.setPullLoadEnable(false);
				}
			} else {
				// An empty or null page clears the visible list and turns off loading more, while
				// packets and indexPage keep their previous values.
				if (adapter == null) {
					adapter = new PacketDetailAdapter(this, null);
					list.setAdapter(adapter);
				} else {
					adapter.setStores(null);
				}
				list.setPullLoadEnable(false);
			}
		}

		/**
		 * Used on the error path to end the progress display and list animations and to release
		 * rolling so the next pull is accepted.
		 */
		public void stop() {
			stopPro();
			rolling = false;
			list.stopRefresh();
			list.stopLoadMore();
		}

		
		
		public void sendLoadPacket(boolean isLoad) {
			
			if (!rolling) {
				rolling = true;
				// Offline, no request is made: the list is emptied and loading more is turned off.
				if (!NetworkUtil.CheckNet(this)) {
					rolling = false;
					list.stopRefresh();
					list.stopLoadMore();
					packets = null;
					// 如果当前列表无数据 加载适配器
					if (adapter == null) {
						adapter = new PacketDetailAdapter(this, null);
						list.setAdapter(adapter);
					} else {
						adapter.setStores(null);
					}
					list.setPullLoadEnable(false);
				}else{
					if(isLoad){
						// A label holding '-' is a picked date; the end date is only sent when a
						// start date is also set, otherwise both bounds go empty.
						if(start_time.getText().toString().contains("-")){
							if(end_time.getText().toString().contains("-")){
								doMyPacket(indexPage+1, start_time.getText().toString(), end_time.getText().toString());
							}else{
								doMyPacket(indexPage+1, start_time.getText().toString(),"");
							}
						}else{
							doMyPacket(indexPage+1, "","");
						}
						
					}else{
						// Refresh drops any date filter, restarts at page 1 and restores the
						// placeholder labels that the query button maps back to empty strings.
						doMyPacket(1, "", "");
						start_time.setText("开始时间");
						end_time.setText("截止时间");
					}
				}
			}
		}
		//下拉刷新
		@Override
		public void onRefresh() {
			// Pull-down: a fresh unfiltered first page.
			sendLoadPacket(false);
		}

		//上拉加载更多
		@Override
		public void onLoadMore() {
			// Pull-up: the page after indexPage with the current date labels.
			sendLoadPacket(true);

		}


}
