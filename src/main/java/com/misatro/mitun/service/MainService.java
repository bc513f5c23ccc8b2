/*
 * Runs as a long-lived background service that loads app-wide state into static fields and reports
 * each result by broadcast. On creation it registers its receiver and builds the shared Volley
 * queue, thread pool and preference stores. It then restores the saved user, city and last
 * position, requests the remote XML configuration and starts location updates. Each start command
 * silently logs in again and reloads the init data. Activities drive it by sending
 * action_service_* broadcasts and listen for the action_activity_* ones it sends back, so most
 * static fields hold values only after the matching reply has arrived.
 */
package com.misatro.mitun.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.volley.VolleyUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.misatro.mitun.bll.DaoBIZ;
import com.misatro.mitun.entity.City;
import com.misatro.mitun.entity.Point;
import com.misatro.mitun.entity.Store;
import com.misatro.mitun.entity.StoreType;
import com.misatro.mitun.entity.Twon;
import com.misatro.mitun.entity.User;
import com.misatro.mitun.entity.WebAction;
import com.misatro.mitun.util.Bimp;
import com.misatro.mitun.util.CharacterParser;
import com.misatro.mitun.util.CheckTextUtil;
import com.misatro.mitun.util.HttpConnUtil;
import com.misatro.mitun.util.LocationUtil;
import com.misatro.mitun.util.PinyinComparator;
import com.misatro.mitun.util.XMLRequest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Also registered as the AMap location listener; only the AMapLocation overload of
 * onLocationChanged does any work.
 */
public class MainService extends Service implements AMapLocationListener {
	/**
	 * One Gson instance reused for every parse in this class.
	 */
	public static Gson GSON = new Gson();
	/**
	 * Set in init from the application context, so getContext returns null until the service has
	 * been created.
	 */
	private static Context mContext;
    /**
     * Latest position, either from a successful AMap callback or restored from preferences in
     * initSettings; read by doUserXYpoint, socketMoney and doStoreArray.
     */
    public static AMapLocation LOCATION;
	private ServiceBroadcastReceiver receiver;
	public static final String BROADCAST_PERMISSION = "com.misatro.mitun.permission.BROADCAST";// 只收本应用(同签名)发出的广播
    private LocationManagerProxy mLocationManagerProxy;
    /**
     * Pinned to GMT+08:00 in init, whatever the device time zone is.
     */
    public static SimpleDateFormat LIST_TIME_FORMAT;
	public static int SDK_VERSION, VERSION_CODE;
	public static String VERSION_NAME;

    public static ArrayList<City> CITYS;
    public static ArrayList<Twon> TWONS;
    public static ArrayList<StoreType> STORE_TYPE;
    public static PinyinComparator pinyinComparator;
    public static CharacterParser characterParser;
    /**
     * Version of the launch image that was last saved, compared with launcheImg_version from the
     * XML to decide on a new download.
     */
    private int launchVersion;
    public static DaoBIZ DAO_BIZ;

    // 是否有新版本
	public static boolean HAS_UPDATE;

	// 判断Act是否初始化完成
	public static boolean IS_INIT_SUCCEED;

    /**
     * Set true by a socket reply whose result is 1, set false by any exception in socketMoney, and
     * left unchanged by any other reply.
     */
    public static boolean IS_SOCKET_SUCCEED;

	// 当前用户信息
	public static User USER;
    public static double CAN_TAKE_OUT_MONEY=0.00;//可提现金额
    public static double MAKE_MONEY_COST=0.00;//消费返佣金额
    public static double VIP1_RETURN_MONEY=0.00;//普通会员服务费金额
    public static double VIP2_RETURN_MONEY=0.00;//高级会员服务费金额
    public static double VIP3_RETURN_MONEY=0.00;//终身会员返佣金额
    public static double MAKE_MONEY_USER=0.00;//好友和自己购买成功的被返佣余额
    public static double MAKE_MONEY_ADV=0.00;//注册后返佣金额
    /**
     * Row count taken from the last socket reply whose result was 1.
     */
    public static int PACKET_COUNT;
    public static double availableBonusBalance=0.00;//可转让金额
    public static double unconfirmedBonusBalance=0.00;//未转让金额
    public static double transferBonusAmount=0.00;//已转让金额
    public static double SEND_PACKET_MONEY;//一次请求发送的红包金额
    public static int SEND_PACKET_COUNT;//一次请求发送的红包个数
    /**
     * Keeps "4" until a socket reply supplies a state.
     */
    public static String PACKET_STATE = "4";//请求返回的红包状态
    public static String PACKET_START_TIME;//请求返回的活动时间

    /**
     * Overwritten when the XML carries a payDistance tag.
     */
    public static int PAY_DISTANCE = 1000;//第三方支付地址距离常量
    //可提现额度限制默认
    public static int TAKE_MONEY_LIMIT = 10;
    //提现提示信息
    public static String TAKE_MONEY_HINT;
	// <公用参数
    public static City INDEX_CITY;
    /**
     * Filled from supplier_search in the init reply.
     */
    public static String SEARCH_TAG;
    public static SharedPreferences USER_SETTING, CONFIG_SETTING;
	/**
	 * Fixed pool with one thread per available processor, used for the local config load and the
	 * blocking socket query.
	 */
	public static ExecutorService mThreadPool;
	// 公用参数/>

	// <参数
	// 分享的相关URL
	public static String SHORT_URL_FRIEND, SHORT_URL_PHONE, SHARE_URL_FRIEND, SHARE_URL_PHONE, SHARE_WX_URL_FRIEND, SHARE_WX_URL_PHONE, SHARE_URL_STORE;
	public static String SHARE_TITLE_STORE,SHARE_TITLE_FRIEND, SHARE_TITLE_PHONE, SHARE_MSG_FRIEND, SHARE_MSG_PHONE, SHARE_MSG_STORE;
	public static String HELP_URL_MINE;
	// <启动图显示Action按钮
	public static boolean SHOW_LEFT, SHOW_RIGHT;
	public static String TITLE_LEFT, TITLE_RIGHT;
	public static ArrayList<WebAction> ACTION_LEFT, ACTION_RIGHT;
	// 启动图显示Action按钮/>
	
    public static String PAY_WEB_SUCCESS="success";//第三方支付成功到停留地址

	// 参数/>

	public static RequestQueue REQUEST_QUEUE;

	/**
	 * Directory on external storage that holds launch.jpg; created in init and again before each
	 * save.
	 */
	public static File codeTempFile = new File(Environment.getExternalStorageDirectory(), "datongbao");

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service is only started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Order matters: the receiver is registered first, and init opens the preference stores
		// that initSettings reads. doLoadVersion comes after initSettings so that launchVersion
		// and USER are known when its reply is parsed.
		setReceiver();
		init();
		initSettings();
		doLoadVersion(false);
		setLocation();
	}

	private void setReceiver() {
		receiver = new ServiceBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_service_init");
		filter.addAction("action_service_login");
		filter.addAction("action_service_socket_money");
		filter.addAction("action_service_update_version");
		filter.addAction("action_service_location");
		filter.addAction("action_service_end");
		registerReceiver(receiver, filter, BROADCAST_PERMISSION, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (USER != null) {
			// Silent re-login with the stored credentials, so no toast is shown.
			doLogin(USER.getUser_email(), USER.getUser_pwd(), false);
		}
		if (INDEX_CITY != null) {
			doLoadInit(INDEX_CITY.getId());
		} else {
			// -1 means no saved city, so the init request carries no cur_city_id.
			doLoadInit(-1);
		}
		// Re-enables toasts after an earlier action_service_end.
		isFinish = false;
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	public static Context getContext() {
		return mContext;
	}

	public void init() {
		mContext = getApplicationContext();
		LIST_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		if (!codeTempFile.exists()) {
			codeTempFile.mkdir();
		}
		LIST_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		SDK_VERSION = Build.VERSION.SDK_INT;
		mThreadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		
		ShareSDK.initSDK(mContext, "YOUR_SHARESDK_APP_KEY");
        REQUEST_QUEUE = Volley.newRequestQueue(mContext);
        // Routes Glide's GlideUrl loads through the same Volley queue as every other request here.
        Glide.get(mContext).register(GlideUrl.class, InputStream.class,
                new VolleyUrlLoader.Factory(REQUEST_QUEUE));
		USER_SETTING = getSharedPreferences("USER", MODE_PRIVATE);
		CONFIG_SETTING = getSharedPreferences("CONFIG", MODE_PRIVATE);
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(getPackageName(), 0);
			VERSION_CODE = packageInfo.versionCode;
			VERSION_NAME = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        DAO_BIZ = DaoBIZ.getInstance(mContext);
        // Config is read from the local DAO off the calling thread.
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                DAO_BIZ.getConfig();
            }
        });
		// IS_INIT_SUCCEED is static and can still be true when the service is recreated in the
		// same process, so activities are told straight away.
		if (IS_INIT_SUCCEED) {
			Intent intent = new Intent("action_activity_init_succeed");
			sendBroadcast(intent);
		}
	}

	private void initSettings() {
		String account = USER_SETTING.getString("account", null);
		String pwd = USER_SETTING.getString("pwd", null);
		String signature = USER_SETTING.getString("signature", "");
		String name = USER_SETTING.getString("name", "");
		String avatar = USER_SETTING.getString("avatar", "");
		int id = USER_SETTING.getInt("id", -1);
		// Defaults to 0, so any positive image version from the XML triggers a download.
		launchVersion = USER_SETTING.getInt("launchVersion", 0);
		// Share strings are restored only if this process has not set them yet.
		if (SHORT_URL_FRIEND == null) {
			SHORT_URL_FRIEND = USER_SETTING.getString("short_url_friend", null);
			SHORT_URL_PHONE = USER_SETTING.getString("short_url_phone", null);
			SHARE_URL_FRIEND = USER_SETTING.getString("share_url_friend", null);
			SHARE_URL_PHONE = USER_SETTING.getString("share_url_phone", null);
			SHARE_TITLE_FRIEND = USER_SETTING.getString("share_title_friend", null);
			SHARE_TITLE_PHONE = USER_SETTING.getString("share_title_phone", null);
			SHARE_TITLE_STORE = USER_SETTING.getString("share_title_store", null);
		}
		// A user is rebuilt only when account, password and id are all stored; id -1 means
		// saveUser never ran. The avatar is fetched as soon as the user exists.
		if (account != null && pwd != null && id != -1) {
			USER = new User();
			USER.setUser_email(account);
			USER.setUser_pwd(pwd);
			USER.setSignature(signature);
			USER.setUser_avatar(avatar);
			USER.setUser_name(name);
			USER.setUid(id);
			doUserLogo(avatar);
		}
		int cityID = CONFIG_SETTING.getInt("indexCityId", -1);
		if (cityID != -1) {
			City city = new City();
			city.setId(cityID);
			// Fallback name for when only the id was stored.
			city.setName(CONFIG_SETTING.getString("indexCityName", "城市ˇ"));
			INDEX_CITY = city;
		}
		double lat = getDouble(CONFIG_SETTING, "lat", 0.0D);
		double lon = getDouble(CONFIG_SETTING, "lon", 0.0D);
		// Restores the saved position only when both coordinates are nonzero and there is no live
		// fix with a nonzero latitude; a missing "lat" key reads as 0.0 and skips this step.
		if (lat != 0.0D && lon != 0.0D && (LOCATION == null || LOCATION.getLatitude() == 0.0D)) {
			LOCATION = new AMapLocation("lbs");
			LOCATION.setLatitude(lat);
			LOCATION.setLongitude(lon);
		}
	}

	public void doLoadVersion(final boolean isToast) {
		// No error listener is given, so if the request fails every field keeps its old value.
		XMLRequest initRequest = new XMLRequest("http://appfiles.example/App%2Fupdate_android_2.0.xml", new Response.Listener<XmlPullParser>() {
			@Override
			public void onResponse(XmlPullParser response) {
				int newVerCode = 0;
				int leftIndex = 0, rightIndex = 0;
				int newLauncheImgVer = 0;
				String newVerName = null, version_url = null, versionMessage = null, launcheImgUrl = null;
				try {
					int eventType = response.getEventType();
					int depth = response.getDepth();
					// Walks pull-parser events until the end tag at the starting depth closes the
					// root element, or until the document ends.
					while ((eventType != XmlPullParser.END_TAG || response.getDepth() > depth) && eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_TAG:
							String tagName = response.getName();
							if ("versionCode".equals(tagName)) {
								newVerCode = Integer.valueOf(response.nextText());
							} else if ("versionName".equals(tagName)) {
								newVerName = response.nextText();
							} else if ("versionUrl".equals(tagName)) {
								version_url = response.nextText();
							} else if ("versionMessage".equals(tagName)) {
								// Uses whatever versionName was read so far, so versionName must
								// come before versionMessage in the XML.
								versionMessage = "惠享App" + newVerName + "\r" + response.nextText();
							} else if ("shareMessage_android".equals(tagName)) {
								SHARE_MSG_FRIEND = response.nextText();
							} else if ("shareUrl_android".equals(tagName)) {
								SHARE_URL_FRIEND = response.nextText();
							} else if ("shareUrlWX_android".equals(tagName)) {
								SHARE_WX_URL_FRIEND = response.nextText();
							} else if ("shareTitle_android".equals(tagName)) {
								SHARE_TITLE_FRIEND = response.nextText();
							} else if ("shareMessage_phone".equals(tagName)) {
								SHARE_MSG_PHONE = response.nextText();
							} else if ("shareUrl_phone".equals(tagName)) {
								SHARE_URL_PHONE = response.nextText();
							} else if ("shareUrlWX_phone".equals(tagName)) {
								SHARE_WX_URL_PHONE = response.nextText();
							} else if ("shareTitle_phone".equals(tagName)) {
								SHARE_TITLE_PHONE = response.nextText();
							} else if ("shareMessage_store".equals(tagName)) {
								SHARE_MSG_STORE = response.nextText();
							} else if ("shareUrl_store".equals(tagName)) {
								SHARE_URL_STORE = response.nextText();
							} else if ("shareTitle_store".equals(tagName)) {
								SHARE_TITLE_STORE = response.nextText();
							} else if ("help_url_mine".equals(tagName)) {
								HELP_URL_MINE = response.nextText();
							} else if ("showLeft".equals(tagName)) {
								SHOW_LEFT = Boolean.valueOf(response.nextText());
							} else if ("showRight".equals(tagName)) {
								SHOW_RIGHT = Boolean.valueOf(response.nextText());
							} else if ("leftTitle".equals(tagName)) {
								TITLE_LEFT = response.nextText();
							} else if ("rightTitle".equals(tagName)) {
								TITLE_RIGHT = response.nextText();
							} else if ("actionLeft".equals(tagName)) {
								// A new actionLeft element replaces the list, which drops the
								// actions from an earlier reply.
								ACTION_LEFT = new ArrayList<WebAction>();
							} else if ("actionRight".equals(tagName)) {
								ACTION_RIGHT = new ArrayList<WebAction>();
							} else if ("titleLeft".equals(tagName)) {
								WebAction webAction = new WebAction();
								webAction.setTitle(response.nextText());
								ACTION_LEFT.add(webAction);
							} else if ("urlLeft".equals(tagName)) {
								// Each titleLeft appends an entry, and the nth urlLeft fills the
								// nth entry: titleLeft A, titleLeft B, urlLeft x, urlLeft y give
								// A→x and B→y. The right-hand list is paired the same way.
								ACTION_LEFT.get(leftIndex).setUrl(response.nextText());
								leftIndex++;
							} else if ("titleRight".equals(tagName)) {
								WebAction webAction = new WebAction();
								webAction.setTitle(response.nextText());
								ACTION_RIGHT.add(webAction);
							} else if ("urlRight".equals(tagName)) {
								ACTION_RIGHT.get(rightIndex).setUrl(response.nextText());
								rightIndex++;
							} else if ("launcheImg".equals(tagName)) {
								launcheImgUrl = response.nextText();
							} else if ("launcheImg_version".equals(tagName)) {
								newLauncheImgVer = Integer.valueOf(response.nextText());
							} else if ("payDistance".equals(tagName)) {//支付地址差距
								PAY_DISTANCE = Integer.valueOf(response.nextText());
							} else if ("payWebSuccess".equals(tagName)) {//成功停留地址
								PAY_WEB_SUCCESS = response.nextText();
							}else if("takeMoneyLimit".equals(tagName)){
                            	TAKE_MONEY_LIMIT=Integer.valueOf(response.nextText());
                            }else if("takeMoneyHint".equals(tagName)){
                            	TAKE_MONEY_HINT = response.nextText();
                            }else if("send_packet_count".equals(tagName)){
                            	SEND_PACKET_COUNT=Integer.valueOf(response.nextText());
                            }else if("send_packet_money".equals(tagName)){
                            	SEND_PACKET_MONEY=Double.valueOf(response.nextText());
                            }
							break;
						}
						// Branches that called nextText already stand on their end tag, so next
						// moves past it.
						eventType = response.next();
					}
					// Short links are requested only for a logged-in user; doLogin requests them
					// again after login.
					if (USER != null && USER.getUid() != -1) {
						getShortUrl(1, SHARE_URL_FRIEND);
						getShortUrl(2, SHARE_URL_PHONE);
					}
					File launchFile = new File(codeTempFile, "launch.jpg");
					// Downloads when the server version is newer and CheckTextUtil accepts the URL
					// as a jpg, or when launch.jpg is missing. Saved 3 and server 4 downloads;
					// saved 4 and server 4 with the file present skips.
					if ((launchVersion < newLauncheImgVer && CheckTextUtil.checkUrlForJpg(launcheImgUrl)) || !launchFile.exists()) {
						loadLaunchImg(launcheImgUrl, newLauncheImgVer);
					}
					// VERSION_CODE > 0 means the package info was read. An update is announced
					// only when the server code is larger, e.g. installed 20 and server 21.
					if (VERSION_CODE > 0 && VERSION_CODE < newVerCode && !version_url.equals("")) {
						Intent intent = new Intent("action_activity_update_version");
						intent.putExtra("update_url", version_url);
						intent.putExtra("update_msg", versionMessage);
						sendBroadcast(intent);
						HAS_UPDATE = true;
					} else if (isToast) {
						showToast("已经是最新版本!");
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
			}
		}, null);
		REQUEST_QUEUE.add(initRequest);
	}

	private void loadLaunchImg(String launcheImgUrl, final int launcheImgVer) {
		// Volley scales the decoded bitmap to fit within 720 by 1230.
		ImageRequest launchImgRequest = new ImageRequest(launcheImgUrl, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				try {
					if (!codeTempFile.exists()) {
						codeTempFile.mkdir();
					}
					Bimp.saveBitmapToJPG(response, new File(codeTempFile, "launch.jpg"));
					// The version is recorded only after the file is written, so a failed save is
					// retried on the next run.
					USER_SETTING.edit().putInt("launchVersion", launcheImgVer).apply();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, 720, 1230, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
		REQUEST_QUEUE.add(launchImgRequest);
	}

	public void getShortUrl(final int type, String url) {
		if (url != null) {
			// Appends HttpConnUtil.getBase64ID to the share URL before it is shortened.
			String longUrl = url + HttpConnUtil.getBase64ID();
			JsonArrayRequest shortUrlRequest = new JsonArrayRequest("http://api.t.sina.com.cn/short_url/shorten.json?source=YOUR_WEIBO_APP_KEY&url_long=" + longUrl, new Response.Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray response) {
					try {
						if (response != null) {
							// Only the first element's url_short is used.
							JSONObject obj = response.getJSONObject(0);
							if (type == 1) {
								SHORT_URL_FRIEND = obj.getString("url_short");
							} else {
								SHORT_URL_PHONE = obj.getString("url_short");
							}
							saveUrl(type);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, null);
			REQUEST_QUEUE.add(shortUrlRequest);
		}
	}

	public void doLoadInit(final int cityId) {
		Map<String, String> parmaters = new HashMap<String, String>();
		// With cityId -1 the parameter is left out and the reply decides the city.
		if (cityId != -1) {
			parmaters.put("cur_city_id", cityId + "");
		}
		JsonObjectRequest initRequest = new JsonObjectRequest(Request.Method.GET, HttpConnUtil.getUrl("init", parmaters), null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (checkResponse(response)) {
						// When a city was requested, the one echoed in the reply is persisted and
						// becomes INDEX_CITY.
						if (cityId != -1) {
							City city = new City();
							city.setId(response.getInt("city_id"));
							city.setName(response.getString("city_name"));
							SharedPreferences.Editor editor = CONFIG_SETTING.edit();
							editor.putInt("indexCityId", city.getId());
							editor.putString("indexCityName", city.getName());
							editor.apply();
							INDEX_CITY = city;
						}
						ArrayList<City> tempCities = GSON.fromJson(response.getString("citylist"), new TypeToken<List<City>>() {}.getType());
						// The first entry of the city list is dropped before caching.
						tempCities.remove(0);
						// Each cached list is replaced and saved through DAO_BIZ only when it is
						// missing, empty or a different size; a new list of the same size keeps
						// the old contents.
						if (CITYS == null || CITYS.isEmpty() || CITYS.size()!=tempCities.size()) {
							CITYS = tempCities;
							DAO_BIZ.saveCitys(tempCities);
						}
						ArrayList<Twon> tempTwons = GSON.fromJson(response.getString("quanlist"), new TypeToken<List<Twon>>() {}.getType());
						if (TWONS == null || TWONS.isEmpty() || TWONS.size()!=tempTwons.size()) {
							TWONS = tempTwons;
							DAO_BIZ.saveTwons(tempTwons);
						}
						ArrayList<StoreType> type = GSON.fromJson(response.getString("deal_cate_list"), new TypeToken<List<StoreType>>() {}.getType());
						if (STORE_TYPE == null || STORE_TYPE.isEmpty() || STORE_TYPE.size()!=type.size()) {
							STORE_TYPE = type;
							DAO_BIZ.saveType(type);
						}
						SEARCH_TAG = response.getString("supplier_search");
						IS_INIT_SUCCEED = true;
						Intent intent = new Intent("action_activity_init_succeed");
						sendBroadcast(intent);
						// Writes INDEX_CITY again, which also covers the cityId -1 case.
						saveCity();
					}
				} catch (JSONException e) {
					// A JSON error broadcasts init_error; checkResponse returning false broadcasts
					// nothing.
					e.printStackTrace();
					Intent intent = new Intent("action_activity_init_error");
					sendBroadcast(intent);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				sendBroadcast(new Intent("action_activity_init_error"));
			}
		});
        initRequest.setRetryPolicy(HttpConnUtil.getVolleyRetryPolicy(15000));
		REQUEST_QUEUE.add(initRequest);
	}

	public void doLogin(final String name, final String pwd, final boolean isToast) {
		StringRequest loginRequest = new StringRequest(Request.Method.POST, HttpConnUtil.getUrl("login", null), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					// The same action is sent for success and for failure; receivers tell them
					// apart by the "state" extra, which is set only when return is 1.
					Intent intent = new Intent("action_activity_login_succeed");
					JSONObject obj = new JSONObject(response);
					if (obj.getInt("return") == 1) {
                        intent.putExtra("state",true);
						User user = GSON.fromJson(response, User.class);
						if (user != null) {
							// The credentials the user entered are kept, not any from the reply.
							user.setUser_email(name);
							user.setUser_pwd(pwd);
							USER = user;
							SharedPreferences.Editor editor = USER_SETTING.edit();
							editor.putString("account", user.getUser_email());
							editor.putString("pwd", user.getUser_pwd());
							editor.apply();
							// If the share text has not loaded yet, the XML is reloaded, and it
							// requests the short links once parsed because USER is now set;
							// otherwise they are requested directly.
							if (SHARE_MSG_FRIEND == null || SHARE_MSG_PHONE == null) {
								doLoadVersion(false);
							} else {
								getShortUrl(1, SHARE_URL_FRIEND);
								getShortUrl(2, SHARE_URL_PHONE);
							}
							saveUser();
							doUserLogo(user.getUser_avatar());
							doUserXYpoint();
						}
					}
                    // The balance query runs after every parsable reply, whether or not the login
                    // succeeded.
                    socketMoney();
					if (isToast) {
						showToast(obj.getString("info"));
					}
					sendBroadcast(intent);
				} catch (JSONException e) {
					// A body that cannot be parsed is reported like a network failure.
					sendBroadcast(new Intent("action_activity_network_error"));
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				sendBroadcast(new Intent("action_activity_network_error"));
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> parmaters = new HashMap<String, String>();
				parmaters.put("email", name);
				parmaters.put("pwd", pwd);
				parmaters.put("app", "1");
				return parmaters;
			}
		};
        loginRequest.setRetryPolicy(HttpConnUtil.getVolleyRetryPolicy());
		REQUEST_QUEUE.add(loginRequest);
	}
	
	public void doUserLogo(String url) {
		// Volley scales the avatar to fit within 100 by 100.
		ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap bitmap) {
                // USER is checked again because it may have changed while the request was pending.
                if (bitmap != null&&USER!=null) {
					USER.setLogo(bitmap);
					sendBroadcast(new Intent("action_activity_avatar_succeed"));
				}
			}
		}, 100, 100, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
		REQUEST_QUEUE.add(imageRequest);
	}

	public void doUserXYpoint() {
		if (USER != null && LOCATION != null) {
		    Map<String, String> parmaters = new HashMap<String, String>();
			parmaters.put("email", USER.getUser_email());
			parmaters.put("pwd", USER.getUser_pwd());
            // Coordinates pass through LocationUtil.bd_encrypt before sending, and the reply is
            // ignored.
            Point point = LocationUtil.bd_encrypt(LOCATION.getLatitude(), LOCATION.getLongitude());
			parmaters.put("latitude", point.getLatitude() + "");
			parmaters.put("longitude", point.getLongitude() + "");
	        JsonObjectRequest xyRequest = new JsonObjectRequest(Request.Method.GET, HttpConnUtil.getUrl("userxypoint", parmaters), null, new Response.Listener<JSONObject>() {
	            @Override
	            public void onResponse(JSONObject response) {}
	        }, null);
	        REQUEST_QUEUE.add(xyRequest);
		}
	}

    public void socketMoney() {
		// Nothing is queued once the pool has been shut down.
		if (!mThreadPool.isShutdown()) {
			mThreadPool.submit(new Runnable() {
				@Override
				public void run() {
					Socket socket = null;
					PrintWriter out = null;
					BufferedReader br = null;
					Intent intent = new Intent("action_activity_socket_money_succeed");
                    // Id 0 is sent when no user is logged in.
                    int id = 0;
                    if (USER != null) {
                        id = USER.getUid();
                    }
					try {
						// Blocking socket I/O, which is why this runs on the pool.
						socket = new Socket(HttpConnUtil.SOCKET_HOST, 5288);
						out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "utf-8")), true);
						br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						JSONObject obj = new JSONObject();
                        obj.put("id", id);
						obj.put("user_type", "appQuery");
                        Point point = LocationUtil.bd_encrypt(LOCATION.getLatitude(), LOCATION.getLongitude());
                        obj.put("yPoint",point.getLatitude());
						obj.put("xPoint", point.getLongitude());
						obj.put("createdateStart","");
						obj.put("createdateEnd", "");
						// One JSON line is sent and one line is read back; the writer was built
						// with autoflush, so println sends it at once.
						out.println(obj.toString());
						String result = br.readLine();
						if (result != null) {
							JSONObject resultObj = new JSONObject(result);
							Log.e("error", resultObj.toString());
							if(1 == resultObj.getInt("result")){
                                CAN_TAKE_OUT_MONEY=resultObj.getDouble("canTakeMoney");
                                MAKE_MONEY_COST=resultObj.getDouble("cost_money");
                                MAKE_MONEY_USER=resultObj.getDouble("user_money");
                                MAKE_MONEY_ADV=resultObj.getDouble("adv_money");
                                VIP1_RETURN_MONEY = resultObj.getDouble("tmem_money");
                                VIP2_RETURN_MONEY = resultObj.getDouble("fsmem_money");
                                VIP3_RETURN_MONEY = resultObj.getDouble("tsmem_money");
                                availableBonusBalance=resultObj.getDouble("availableBonusBalance");
                                unconfirmedBonusBalance=resultObj.getDouble("unconfirmedBonusBalance");
                                PACKET_COUNT=resultObj.getInt("rows");
                                IS_SOCKET_SUCCEED=true;
                                transferBonusAmount=resultObj.getDouble("transferBonusAmount");
                                PACKET_STATE=resultObj.getString("state");
                                // Drops the last three characters of startTime, e.g. "10:30:00"
                                // becomes "10:30".
                                PACKET_START_TIME=resultObj.getString("startTime").substring(0,resultObj.getString("startTime").length()-3);
                            }else{
                                PACKET_STATE=resultObj.getString("state");
                                PACKET_START_TIME=resultObj.getString("startTime").substring(0,resultObj.getString("startTime").length()-3);
                            }
                            // Added in both result branches; it is the only extra the broadcast
                            // carries.
                            intent.putExtra("time",resultObj.getLong("time"));
						} else {
							// 服务端无返回时不发送广播
							return;
						}
					} catch (Exception e) {
                        // Any failure, such as a connect error or a missing key, still reaches the
                        // broadcast below without the "time" extra.
                        IS_SOCKET_SUCCEED=false;
						e.printStackTrace();
					} finally {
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
					// Runs after finally for a normal reply and for any caught exception alike.
					sendBroadcast(intent);
				}
			});
		}
	}
	
	/**
	 * The ids string is passed through unchanged as "id", and the current position is added when
	 * known.
	 */
	public void doStoreArray(String ids) {
		Map<String, String> parameter = new HashMap<String, String>();
		parameter.put("id", ids);
		if(LOCATION != null) {
			parameter.put("m_latitude", LOCATION.getLatitude() + "");
			parameter.put("m_longitude", LOCATION.getLongitude() + "");
		}
		JsonObjectRequest storesRequest = new JsonObjectRequest(Request.Method.GET, HttpConnUtil.getUrl("merchantlist_array", parameter), null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (checkResponse(response)) {
						@SuppressWarnings("unchecked")
                        List<Store> dataList = GSON.fromJson(response.getString("item"), new TypeToken<List<Store>>(){}.getType());
						Intent intent = new Intent("action_activity_store_list_array_succeed");
						// Cast so the list can travel as a Serializable intent extra.
						intent.putExtra("stores", (Serializable) dataList);
						sendBroadcast(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, null);
		REQUEST_QUEUE.add(storesRequest);
	}
	
	private void saveCity() {
		if (INDEX_CITY != null) {
			SharedPreferences.Editor editor = CONFIG_SETTING.edit();
			editor.putInt("indexCityId", INDEX_CITY.getId());
			editor.putString("indexCityName", INDEX_CITY.getName());
			editor.apply();
		}
	}

	private void saveUser() {
		if (USER != null) {
			SharedPreferences.Editor editor = USER_SETTING.edit();
			editor.putString("account", USER.getUser_email());
			editor.putString("pwd", USER.getUser_pwd());
			editor.putString("signature", USER.getSignature());
			editor.putString("name", USER.getUser_name());
			editor.putString("avatar", USER.getUser_avatar());
			editor.putInt("id", USER.getUid());
			editor.apply();
		}
	}

	/**
	 * Writes only the short link for this type (1 for friend, anything else for phone), but
	 * rewrites every share URL and title each time.
	 */
	private void saveUrl(int type) {
		SharedPreferences.Editor editor = USER_SETTING.edit();
		if (type == 1) {
			editor.putString("short_url_friend", SHORT_URL_FRIEND);
		} else {
			editor.putString("short_url_phone", SHORT_URL_PHONE);
		}
		editor.putString("share_url_friend", SHARE_URL_FRIEND);
		editor.putString("share_url_phone", SHARE_URL_PHONE);
		editor.putString("share_title_friend", SHARE_TITLE_FRIEND);
		editor.putString("share_title_phone", SHARE_TITLE_PHONE);
		editor.putString("share_title_store", SHARE_TITLE_STORE);
		editor.apply();
	}

	SharedPreferences.Editor putDouble(final SharedPreferences.Editor edit, final String key, final double value) {
		// SharedPreferences has no double type, so the raw 64-bit pattern is stored as a long;
		// getDouble reverses it.
		return edit.putLong(key, Double.doubleToRawLongBits(value));
	}

	double getDouble(final SharedPreferences prefs, final String key, final double defaultValue) {
		// The contains check makes a missing key return defaultValue instead of decoding the 0
		// fallback.
		return prefs.contains(key) ? Double.longBitsToDouble(prefs.getLong(key, 0)) : defaultValue;
	}
	
	private void saveLocation() {
		SharedPreferences.Editor editor = CONFIG_SETTING.edit();
		// Called only after a successful fix, when LOCATION is set.
		putDouble(editor, "lat", LOCATION.getLatitude());
		putDouble(editor, "lon", LOCATION.getLongitude());
		editor.apply();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		stopLocation();
	}

	private class ServiceBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("action_service_init".equals(action)) {
				int cityId = intent.getIntExtra("cityId", -1);
				doLoadInit(cityId);
			} else if ("action_service_login".equals(action)) {
				String account = intent.getStringExtra("account");
				String pwd = intent.getStringExtra("pwd");
				// Extras default to a visible toast for login and version checks, and to cityId -1
				// for init.
				boolean isToast = intent.getBooleanExtra("isToast", true);
				doLogin(account, pwd, isToast);
			} else if ("action_service_socket_money".equals(action)) {
				socketMoney();
			} else if ("action_service_end".equals(action)) {
				// Silences toasts and stops location updates, but the service keeps running.
				isFinish = true;
				stopLocation();
			} else if ("action_service_update_version".equals(action)) {
				doLoadVersion(intent.getBooleanExtra("isToast", true));
				
			} else if ("action_service_location".equals(action)) {
				setLocation();
			}
		}
	}

	@Override
	public void onLocationChanged(Location amapLocation) {
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Error code 0 means a valid fix; otherwise a toast shows the code, and an empty suffix
		// when the callback had no location.
		if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
			LOCATION = amapLocation;
			Intent intent = new Intent("action_activity_location_succeed");
            sendBroadcast(intent);
            saveLocation();
		} else {
			showToast("定位失败" + (amapLocation != null ? String.valueOf(amapLocation.getAMapException().getErrorCode()) : ""));
		}
	}

	public void setLocation() {
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		// This service is passed as the listener, so results arrive in
		// onLocationChanged(AMapLocation).
		mLocationManagerProxy.requestLocationData("lbs", -1L, 15.0F, this);
	}

	private void stopLocation() {
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destroy();
		}
		// Nulled so that a later call, such as onDestroy after action_service_end, does nothing.
		mLocationManagerProxy = null;
	}

	// 判断是否请求到数据
	private boolean checkResponse(JSONObject response) throws JSONException {
		// True unless the response is null or return is 0; a missing "return" key throws
		// JSONException into the caller's catch.
		return !(response == null || response.getInt("return") == 0);
	}

	/**
	 * Set by action_service_end and cleared by onStartCommand; while true, showToast does nothing.
	 */
	private boolean isFinish;

	public void showToast(String message) {
		if (!isFinish) {
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
		}
	}

}
