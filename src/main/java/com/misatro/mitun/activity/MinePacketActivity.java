/*
 * Shows the red packets a logged-in user can grab: packets near the user's location, or nationwide
 * ones when the "isWorld" intent extra is true. Each load runs on MainService's thread pool. It
 * writes one JSON request line over a socket, reads the reply, parses its "rows" into PacketGrab
 * objects and posts them to the handler as message 1. handleMessage runs on the UI thread and
 * updates the launcher badge, the list, or an empty view filled from a store's ad. Tapping a row
 * opens a dialog whose grab button sends a grab request; a reply opens OpenPacketActivity, and
 * every dismissal of that dialog reloads the list. The rolling flag stops reloads started through
 * sendLoadPacket from overlapping.
 */
package com.misatro.mitun.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.misatro.mitun.R;
import com.misatro.mitun.adapter.MinePacketAdapter;
import com.misatro.mitun.entity.PacketGrab;
import com.misatro.mitun.entity.Point;
import com.misatro.mitun.entity.Store;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.HttpConnUtil;
import com.misatro.mitun.util.LocationUtil;
import com.misatro.mitun.util.NetworkUtil;
import com.misatro.mitun.view.CircularImage;
import com.misatro.mitun.view.NoDoubleClickListener;
import com.misatro.mitun.view.XListView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

/**抢红包页面*/
public class MinePacketActivity extends BaseActivity implements View.OnClickListener,XListView.IXListViewListener{
	/**
	 * Pull-to-refresh on this list calls onRefresh. Item click positions are one higher than
	 * indexes into packets.
	 */
	private XListView list;
	private MinePacketAdapter adapter;
	/**
	 * Entry whose dialog was opened last. The grab button reads it, and so does message 2 when it
	 * fills the OpenPacketActivity extras, so it must stay set until the grab reply arrives.
	 */
	private PacketGrab packet;
	/**
	 * Data behind the list adapter. loadMyPacket replaces it, and the offline branch of
	 * sendLoadPacket sets it to null; the item click handler ignores clicks while it is null or
	 * empty.
	 */
	private List<PacketGrab> packets;
	/**
	 * True while a reload started by sendLoadPacket is in flight. stop(), loadMyPacket and the
	 * offline branch clear it.
	 */
	private boolean rolling;
	/**
	 * Both dialogs are built once in onCreate and reused. Their content view is set again after
	 * each show(), so the views looked up inside them are fresh every time.
	 */
	private Dialog packetDialog;
	private Dialog advDialog;
	private Button btn;
	private ScrollView noData;
	/**
	 * Receives results from pool threads: 1 list loaded, 2 grab succeeded, 3 request failed, 4
	 * thread pool shut down, 5 show the ad dialog.
	 */
	private Handler handler;
	private WebView topWeb,bottomWeb,advTitle;
	/**
	 * True while my_layout is hidden. Each menu action sets it back to true when it hides the
	 * layout.
	 */
	private boolean isSelected = true;
	private LinearLayout my_layout;
	/**
	 * Chooses the nationwide query or the location-based query for every load in this activity.
	 */
	private boolean isWorld;
	private String url = "http://www.app-server.example/android/red/hb-gz.html";
	/**
	 * Cleared at the end of the first loadMyPacket call, so its prompt dialogs can appear at most
	 * once per activity instance.
	 */
	private boolean needToShowDialog=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_packet);
		isWorld = getIntent().getBooleanExtra("isWorld", false);
		initView();
		
		packetDialog = new Dialog(this, R.style.AlertDialogStyle);
		advDialog = new Dialog(this, R.style.AlertDialogStyle);
		// Any dismissal reloads the list with a spinner: cancel, opening the detail page, or the
		// grab result. Packets the user has taken are then refreshed from the server.
		packetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				showPro(MinePacketActivity.this,true);
				sendLoadPacket(false);
			}
		});
		// Must be assigned before the first load below, because both the worker thread and the
		// shut-down path post to it.
		handler = new IncomingHandler(this);
		showPro(this,true);
		if (isWorld) {
			doWorldPacket();
		}else{
			doMyPacket();
		}
	}
	@Override
	protected void handleMessage(Message msg) {
		// Drops results that arrive after the activity starts finishing, so no views or dialogs
		// are touched while it is torn down.
		if(isFinishing()){
			return;
		}
		// Runs for every message code, so the spinner and the list's refresh or load-more state
		// end whatever the outcome.
		stop();
		switch (msg.what) {
		case 1:
			@SuppressWarnings("unchecked")
			ArrayList<PacketGrab> list_packet = (ArrayList<PacketGrab>) msg.getData().getSerializable("list");
			//设置角标
			if(null!=list_packet&&list_packet.size()>0){
				// The badge shows the number of packets received; for example, 3 rows set it to 3.
				// A null or empty result clears it to 0.
				ShortcutBadger.with(getApplicationContext()).count(list_packet.size());
			}else{
				ShortcutBadger.with(getApplicationContext()).count(0);
			}
			if (list_packet==null||list_packet.isEmpty()) {
				// With nothing to grab, the list is swapped for the noData view, and a store's
				// details are fetched to fill that view with its ad.
				doStoreDetail();
				noData.setVisibility(View.VISIBLE);
				list.setVisibility(View.GONE);
			}else{				
				list.setVisibility(View.VISIBLE);
				noData.setVisibility(View.GONE);
				loadMyPacket(list_packet);
			}
			break;
			case 2:
				double value = msg.getData().getDouble("value");
				// Dismissing first fires the dismiss listener, which starts a reload before
				// OpenPacketActivity opens.
				packetDialog.dismiss();
				Intent intent = new Intent(this, OpenPacketActivity.class);
				intent.putExtra("money", value);
				intent.putExtra("id", packet.getBusinessId());
				intent.putExtra("avatar", "http://www.app-server.example/mapi/."+packet.getPreview());
				intent.putExtra("name", packet.getBusinessName());
				startActivity(intent);
				break;
			case 3:
				showToast(this, "请求超时，请稍后重试");
				// On failure the list gets an adapter built with a null list, replacing any
				// earlier adapter.
				adapter = new MinePacketAdapter(this,null);
				list.setAdapter(adapter);
				break;
			case 4:
				showToast(this, "未知错误，查询失败...");
				stopPro();
				break;
			case 5://延时0.5秒打开广告
				// The dialog opens 500 ms later. Its content view is set after show() so that
				// findViewById finds the cancel button.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						advDialog.setCanceledOnTouchOutside(false);
						advDialog.show();
						advDialog.setContentView(R.layout.packet_adv_dialog);
						ImageView cancel = (ImageView) advDialog.findViewById(R.id.cancel);
						cancel.setOnClickListener(new View.OnClickListener() {		
							@Override
							public void onClick(View arg0) {
								advDialog.dismiss();
							}
						});
					}
				}, 500);
				break;		
		default:
			break;
		}
	}
	private void initView() {
		// Starts empty so that taps before the first load finishes do nothing.
		packets = new ArrayList<PacketGrab>();
		RelativeLayout bar = (RelativeLayout) findViewById(R.id.bar_layout);
		list = (XListView) findViewById(R.id.myPacket_list);
		TextView include_action_title = (TextView) findViewById(R.id.include_action_title);
		TextView packet_history = (TextView) findViewById(R.id.packet_receive);
		TextView packet_regular = (TextView) findViewById(R.id.packet_regular);
		noData=(ScrollView) findViewById(R.id.packet_no_data);
		packet_history.setOnClickListener(this);
		packet_regular.setOnClickListener(this);
		ImageView include_packet_img = (ImageView) findViewById(R.id.include_packet_img);
		include_packet_img.setOnClickListener(this);
		my_layout = (LinearLayout) findViewById(R.id.my_Relayout);
		include_action_title.setText("抢红包");
		
		list.setXListViewListener(this);
	    // Pull-up loading stays disabled and onLoadMore is empty, so only pull-to-refresh or a
	    // dialog dismissal reloads.
	    list.setAutoLoadEnable(true);
	    list.setPullLoadEnable(false);
		bar.setBackgroundColor(ContextCompat.getColor(this, R.color.orange));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long arg3) {
				if (packets==null||packets.isEmpty()) {
				}else{
					// show() comes before setContentView so each lookup below reads the newly
					// inflated dialog layout.
					packetDialog.show();
					packetDialog.setContentView(R.layout.packet_dialog);
					ImageView cancel = (ImageView) packetDialog.findViewById(R.id.cancel);
					TextView packet_status_text = (TextView) packetDialog.findViewById(R.id.packet_status_text);
					CircularImage store_image =  (CircularImage) packetDialog.findViewById(R.id.img);
					final TextView packettextview =(TextView) packetDialog.findViewById(R.id.grab_packet);
					// Tapping hides this text and shows the animated image. The hidden text cannot
					// be tapped again, so each dialog opening sends at most one grab request.
					packettextview.setClickable(true);
					TextView store_name =  (TextView) packetDialog.findViewById(R.id.store_name);
					TextView query_packet_list = (TextView) packetDialog.findViewById(R.id.query_packet_list);
					// The click position is offset by one, so position 1 maps to packets.get(0).
					packet = packets.get(position-1);	
					// Ad text, store name and avatar are shown only when the packet has non-empty
					// ad content. Otherwise the fixed slogan replaces the status text, and the
					// name and image keep their layout values.
					if (packet.getAdver_content()!=null&&!packet.getAdver_content().equals("")) {
						packet_status_text.setText(packet.getAdver_content());
						store_name.setText(packet.getBusinessName());
						Glide.with(getApplicationContext()).load("http://www.app-server.example/mapi/."+packet.getPreview()).placeholder(R.drawable.no_user).into(store_image);
					}else{
						packet_status_text.setText("乐享家与您共享生活！");
					}
					cancel.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							packetDialog.dismiss();
							// Closing the dialog also closes the top-right menu and resets its
							// toggle state.
							my_layout.setVisibility(View.GONE);
							isSelected = true;
						}
					});
					final ImageView packetimage = (ImageView) packetDialog.findViewById(R.id.packet_imageview);
					Glide.with(getApplicationContext()).load(R.drawable.packet_gif).into(packetimage);
					packettextview.setOnClickListener(new View.OnClickListener() {				
						@Override
						public void onClick(View v) {
							packettextview.setVisibility(View.GONE);
							packetimage.setVisibility(View.VISIBLE);
							grabPacket(packet.getTransactionNo());
						}
					});
					query_packet_list.setOnClickListener(new View.OnClickListener() {				
						@Override
						public void onClick(View v) {
							Intent intent =new Intent(MinePacketActivity.this,PacketDetailActivity.class);
							startActivity(intent);
							packetDialog.dismiss();	
						}
					});
				}
			}
		});
	}
	/**
	 * 请求我的红包*/
	public void doMyPacket(){
		// Without a logged-in user only a toast appears and nothing is posted to the handler, so
		// the spinner shown by the caller is not stopped here.
		if (MainService.USER==null) {
			showToast(this, "您还没有登陆");
		}else if (MainService.mThreadPool.isShutdown()) {
			// A shut-down pool cannot run the request, so message 4 reports the failure on the UI
			// thread.
			handler.sendEmptyMessage(4);
		}else{
			MainService.mThreadPool.submit(new Runnable() {		
				@Override
				public void run() {		
					Socket socket = null;
					PrintWriter out = null;
					BufferedReader br = null;
					try {
						socket = new Socket(HttpConnUtil.SOCKET_HOST, 5299);
						// Autoflush is on, so println sends the request line at once.
						out = new PrintWriter(new BufferedWriter(
								new OutputStreamWriter(socket.getOutputStream(), "utf-8")), true);
						br = new BufferedReader(new InputStreamReader(
								socket.getInputStream()));
						JSONObject obj = new JSONObject();
						obj.put("user_type", "grabBonus");
						obj.put("user_id", MainService.USER.getUid());
						// The device location is converted with LocationUtil.bd_encrypt before it
						// is sent as yPoint and xPoint. A null MainService.LOCATION throws here
						// and ends as message 3.
						Point point = LocationUtil.bd_encrypt(MainService.LOCATION.getLatitude(), MainService.LOCATION.getLongitude());
						obj.put("yPoint", point.getLatitude());
						obj.put("xPoint", point.getLongitude());					
						out.println(obj.toString());
						String tempRE = "";
						// Reads until the server closes the stream and joins the lines without
						// separators, so the whole reply must form one JSON object.
						while (true) {
							String str = br.readLine();
							if (str == null) {
								break;
							} else {
								tempRE += str;
							}
						}
						JSONObject obj1 = new JSONObject(tempRE);
						JsonParser parser = new JsonParser();  //创建JSON解析器
						// The "rows" value is read back as a string and re-parsed with Gson's
						// JsonParser into an array; a value that is not an array throws and ends
						// as message 3.
						JsonArray array = parser.parse(obj1.getString("rows")).getAsJsonArray();
						ArrayList<PacketGrab> packets = new ArrayList<PacketGrab>();
						for(JsonElement element:array){
							PacketGrab cse = MainService.GSON.fromJson(element, PacketGrab.class);
							packets.add(cse);										
				        }					
						Message msg = Message.obtain();
						msg.what = 1;
						Bundle bundle = new Bundle();
						bundle.putSerializable("list", packets);
						msg.setData(bundle);
						handler.sendMessage(msg);			
					}catch (Exception e) {						
						handler.sendEmptyMessage(3);						
						e.printStackTrace();
					}finally{
						// The writer, reader and socket are each closed in their own try, so one
						// failing close still lets the others run.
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
	 * 请求全国红包*/
	public void doWorldPacket(){
		// Uses the same socket protocol and reply handling as doMyPacket. The request type is
		// queryNationwideBonus, and no coordinates are sent.
		if (MainService.USER==null) {
			showToast(this, "您还没有登陆");
		}else if (MainService.mThreadPool.isShutdown()) {
			handler.sendEmptyMessage(4);
		}else{
			MainService.mThreadPool.submit(new Runnable() {
				
				@Override
				public void run() {		
					Socket socket = null;
					PrintWriter out = null;
					BufferedReader br = null;
					try {
						socket = new Socket(HttpConnUtil.SOCKET_HOST, 5299);
						out = new PrintWriter(new BufferedWriter(
								new OutputStreamWriter(socket.getOutputStream(), "utf-8")), true);
						br = new BufferedReader(new InputStreamReader(
								socket.getInputStream()));						
						JSONObject obj = new JSONObject();
						obj.put("user_type", "queryNationwideBonus");
						obj.put("user_id", MainService.USER.getUid());
						out.println(obj.toString());
						String tempRE = "";
						while (true) {
							String str = br.readLine();
							if (str == null) {
								break;
							} else {
								tempRE += str;
							}
						}
						JSONObject obj1 = new JSONObject(tempRE);
						JsonParser parser = new JsonParser();  //创建JSON解析器
						JsonArray array = parser.parse(obj1.getString("rows")).getAsJsonArray();
						ArrayList<PacketGrab> packets = new ArrayList<PacketGrab>();
						for(JsonElement element:array){
							PacketGrab cse = MainService.GSON.fromJson(element, PacketGrab.class);
							packets.add(cse);										
				        }					
						Message msg = Message.obtain();
						msg.what = 1;
						Bundle bundle = new Bundle();
						bundle.putSerializable("list", packets);
						msg.setData(bundle);
						handler.sendMessage(msg);			
					}catch (Exception e) {						
						handler.sendEmptyMessage(3);						
						e.printStackTrace();
					}finally{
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
	 * 领取红包*/
	public void grabPacket(final String transactionNo){
		// With no user, or with the pool shut down, nothing is sent and no message reaches the
		// handler.
		if (MainService.USER!=null&&!MainService.mThreadPool.isShutdown()) {
			MainService.mThreadPool.submit(new Runnable() {				
				@Override
				public void run() {		
					Socket socket = null;
					PrintWriter out = null;
					BufferedReader br = null;
					try {
						socket = new Socket(HttpConnUtil.SOCKET_HOST, 5299);
						out = new PrintWriter(new BufferedWriter(
								new OutputStreamWriter(socket.getOutputStream(), "utf-8")), true);
						br = new BufferedReader(new InputStreamReader(
								socket.getInputStream()));
						JSONObject obj = new JSONObject();
						obj.put("user_type", "grabBonusResult");
						obj.put("user_id", MainService.USER.getUid());
						obj.put("transactionNo", transactionNo);
						out.println(obj.toString());						
						// Reads one reply line only, where the list loaders read until the stream
						// ends. A null line means the server closed the connection without
						// answering.
						String tempRE = br.readLine();
						if (tempRE==null) {
							handler.sendEmptyMessage(3);
						}else{
							stopPro();
							JSONObject obj1 = new JSONObject(tempRE);
							// A reply without "bonusValue" throws JSONException, which the catch
							// turns into message 3.
							double value = obj1.getDouble("bonusValue");	
							Message msg = Message.obtain();
							msg.what = 2;
							Bundle bundle = new Bundle();
							bundle.putDouble("value", value);
							msg.setData(bundle);
							handler.sendMessage(msg);	
						}			
					}catch (Exception e) {						
						handler.sendEmptyMessage(3);						
						e.printStackTrace();
					}finally{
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
	 * 加载我的红包*/
	public void loadMyPacket(ArrayList<PacketGrab> stores) {
		stopPro();
		rolling = false;
		list.stopRefresh();
		list.stopLoadMore();
		//服务器还有红包，但返回列表为空
		if (needToShowDialog&&MainService.PACKET_COUNT>0&&(stores==null||stores.isEmpty())) {//手慢了，红包被抢完了
			dialogShow(R.layout.dialog_white, "提示：", "您来晚了，红包已被抢完！", false, new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			}, null);
		}else if (needToShowDialog&&MainService.PACKET_COUNT==0&&(stores==null||stores.isEmpty())) {//服务器中已没有红包
			dialogShow(R.layout.dialog_white, "提示：", "暂无可抢红包！", false, new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			}, null);
		}else if (needToShowDialog&&MainService.PACKET_COUNT<0&&(stores==null||stores.isEmpty())) {//手慢了，红包被抢完了
			dialogShow(R.layout.dialog_white, "提示：", "红包已被抢完！", false, new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			}, null);
		}
		// packets is assigned before the adapter update so click indexes match the rows on screen.
		packets = stores;
		list.setRefreshTime(MainService.LIST_TIME_FORMAT.format(System
				.currentTimeMillis()));
		needToShowDialog = false;
		// The first load creates and attaches the adapter; later loads only pass the new list to
		// setStores.
		if (adapter==null) {
			adapter = new MinePacketAdapter(this,stores);
			list.setAdapter(adapter);
		}else{
			adapter.setStores(packets);
		}
	}
	/**
	 * Resets the same loading state as the start of loadMyPacket. handleMessage calls it for every
	 * message.
	 */
	public void stop(){
		stopPro();
		rolling = false;
		list.stopRefresh();
		list.stopLoadMore();
	}
	public void sendLoadPacket(boolean isLoad) {
		// A reload that arrives during a load in flight is ignored. Pull-to-refresh and dialog
		// dismissals both go through this check.
		if (rolling) {
			return;
		}else {
			rolling = true;
			// Offline: the load is skipped, refresh indicators stop and packets is cleared so row
			// taps are ignored. An existing adapter keeps its rows.
			if (!NetworkUtil.CheckNet(this)) {
				rolling = false;
				list.stopRefresh();
				list.stopLoadMore();
				packets = null;
				if (adapter==null) {
					adapter = new MinePacketAdapter(this,null);
					list.setAdapter(adapter);
				}
				list.setPullLoadEnable(false);
			} else if (isLoad) {
				if (isWorld) {
					doWorldPacket();
				}else{
					doMyPacket();
				}
			} else {
				if (isWorld) {
					doWorldPacket();
				}else{
					doMyPacket();
				}
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.packet_send:
			Intent packet_history_activity_intent = new Intent(this,PakcetHistoryActivity.class).putExtra("isReceive", false);
			startActivity(packet_history_activity_intent);
			my_layout.setVisibility(View.GONE);
			isSelected = true;
			break;
		case R.id.packet_receive:
			Intent packet_grab_history_activity_intent = new Intent(this,PacketDetailActivity.class);
			startActivity(packet_grab_history_activity_intent);
			my_layout.setVisibility(View.GONE);
			isSelected = true;
			break;
		case R.id.include_packet_img:
			// Toggles the menu: the first tap shows my_layout, the next tap hides it.
			if (isSelected) {
				my_layout.setVisibility(View.VISIBLE);
				isSelected =false;
			}else {
				my_layout.setVisibility(View.GONE);
				isSelected = true;
			}
			break;
		case R.id.packet_takeout:
			Intent packet_outPacket_activity_intent =new Intent(this,OutPacketActivity.class);
			startActivity(packet_outPacket_activity_intent);
			my_layout.setVisibility(View.GONE);
			isSelected = true;
			break;
		case R.id.packet_regular:
			my_layout.setVisibility(View.GONE);
			isSelected = true;
			Intent intent = new Intent(this,WebActivity.class);
			intent.putExtra("title", "抢红包规则");
			intent.putExtra("url", url);
			startActivity(intent);
			break;
		default:
			break;
			}
		}
	@Override
	public void onRefresh() {
		// Pull-to-refresh reloads through the rolling guard.
		sendLoadPacket(false);
	}
	@Override
	public void onLoadMore() {
	}
	/**
	 * A null store leaves the empty view as it is. setEmptyView must run first because it binds
	 * btn and the three WebViews used below.
	 */
	private void setAdv(Store store) {
		if (store!=null) {
			String name_temp = store.getAdv_name();
			setEmptyView("http://www.app-server.example/"+store.getPreview(), store.getName());
			final String diy_field = store.getDiy_field();
			String other = store.getAdv_other();
			String brief = store.getAdv_brief();
			// The button and the web content are set only when at least one of the ad name, the
			// top HTML or the bottom HTML is non-empty.
			if (!TextUtils.isEmpty(name_temp)||!TextUtils.isEmpty(other)||!TextUtils.isEmpty(brief)) {
				if (!TextUtils.isEmpty(diy_field)) {
					btn.setOnClickListener(new NoDoubleClickListener(){	
						@Override
						public void onNoDoubleClick(View v) {
							try {
								// diy_field starting with "http" opens as a web page. Any other
								// value is read as an event id: "12" opens EventActivity with
								// event_id 12. A non-numeric value throws NumberFormatException,
								// which is caught, and nothing opens.
								if (diy_field.startsWith("http")) {
									Intent intent = new Intent(
											MinePacketActivity.this, WebActivity.class);
									intent.putExtra("url", diy_field);
									intent.putExtra("title", "红包详情");
									startActivity(intent);
								}else {
									Intent intent = new Intent(MinePacketActivity.this, EventActivity.class);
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
				if (other!=null) {
					// Relative image sources become absolute on the app server and get styling
					// that centres them and caps their width at 100%. For example,
					// src="./img/a.png" becomes the server host followed by /img/a.png.
					other = other.replace("src=\".", "style=\"display: block;height: auto;max-width: 100%; display: block; margin-left: auto; margin-right: auto;\" src=\"http://www.app-server.example");
					topWeb.loadDataWithBaseURL(null, other, "text/html", "utf-8", null);
				}
				if (brief!=null) {
					brief = brief.replace("src=\".", "style=\"display: block;height: auto;max-width: 100%; display: block; margin-left: auto; margin-right: auto;\" src=\"http://www.app-server.example");
					bottomWeb.loadDataWithBaseURL(null, brief, "text/html", "utf-8", null);
				}
				if (store.getAdv_name()!=null) {
					// The ad name is loaded as HTML, so markup in it is rendered.
					advTitle.loadDataWithBaseURL(null, store.getAdv_name(), "text/html", "utf-8", null);
				}
			}
		}
	}
	/**
	 * 空页面时的填充*/
	private void setEmptyView(String avatar,String name){
		TextView storeName = (TextView) findViewById(R.id.open_picket_name);
		TextView packetMoney = (TextView) findViewById(R.id.open_picket_money);
		TextView moneyHint = (TextView) findViewById(R.id.open_picket_money_hint);
		ImageView storeImg = (ImageView) findViewById(R.id.open_picket_avatar);
		btn = (Button) findViewById(R.id.open_picket_btn);
		topWeb = (WebView) findViewById(R.id.open_picket_adv_web_top);
		bottomWeb = (WebView) findViewById(R.id.open_picket_adv_web_bottom);
		advTitle = (WebView) findViewById(R.id.open_picket_adv_title);
		moneyHint.setVisibility(View.GONE);
		// The amount line shows a fixed "packets are all handed out" text at size 15 in place of
		// an amount, and the hint below it is hidden.
		packetMoney.setText("手慢了，红包派完了！");
		packetMoney.setTextSize(15);
		storeName.setText(name);
		Glide.with(this.getApplicationContext()).load(avatar).centerCrop().crossFade().into(storeImg);
	}
	/**
	 * Fetches the details of one fixed store to fill the empty view. Credentials are added only
	 * when a user is logged in.
	 */
	public void doStoreDetail(){
		Map<String, String> parmaters = new HashMap<String, String>();
		parmaters.put("id", "3692");
		if (MainService.USER!=null) {
			parmaters.put("email", MainService.USER.getUser_email());
			parmaters.put("pwd", MainService.USER.getUser_pwd());
		}
		JsonObjectRequest storeDetailRequest = new JsonObjectRequest(Request.Method.GET,
				HttpConnUtil.getUrl("merchantdetail", parmaters), null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Volley delivers this on the main thread, so the views can be updated
						// directly. Only responses that pass checkResponse are parsed.
						stopPro();
						try {
							if (checkResponse(response)) {
								Store store = MainService.GSON
										.fromJson(response.getString("store_info"),new TypeToken<Store>() {}.getType());
								setAdv(store);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showToast(MinePacketActivity.this, getResources().getString(R.string.network_error_parse));
						}
					}

				}, null);
		// Retries follow the shared Volley policy, and the request runs on the app-wide queue.
		storeDetailRequest.setRetryPolicy(HttpConnUtil.getVolleyRetryPolicy());
		MainService.REQUEST_QUEUE.add(storeDetailRequest);
	}
}
