/*
 * Runs a shake-to-win cashback screen. An accelerometer listener detects a strong shake, which
 * vibrates the phone, plays a sound and sends one encrypted JSON query over a raw socket on the
 * shared thread pool. The worker reports back through the handler: message 1 means success and
 * sets money and text, and -1 means failure. The result is shown only after both the shake sound
 * has finished and the reply has arrived. shakeing blocks further requests while one is in flight
 * and after a success.
 */
package com.misatro.mitun.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.misatro.mitun.R;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.AESUtil;
import com.misatro.mitun.util.HttpConnUtil;
import com.misatro.mitun.util.TextFormatUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

public class ShakeActivity extends BaseActivity implements SensorEventListener {
	private TextView finishMsg, msg, barBtn;
	private ImageView img;
	private ProgressBar shakePro;
	private double money, maxBackCash, payMoney;

	private Handler handler;
	private String orderId, text;
	private SensorManager sensorManager;
	private Vibrator vibrator;
	private MediaPlayer mp = new MediaPlayer();
	/**
	 * shakeing gates new requests, while isFinishSound and hasSocket are the two conditions
	 * updateMsg waits on; all three are cleared together on failure.
	 */
	private boolean shakeing, isFinishSound, hasSocket;
	private int store_id;
	private Dialog image_dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shake);
		setBarTitle("摇一摇");
		setBarColor(getResources().getColor(R.color.orange));
		// If the extras are missing, order_id stays null and the numeric values fall back to 0.
		orderId = getIntent().getStringExtra("order_id");
		maxBackCash = getIntent().getDoubleExtra("maxBackCash", 0);
		payMoney = getIntent().getDoubleExtra("payMoney", 0);
		store_id = getIntent().getIntExtra("store_id", 0);
		// setView must run before init, because init sets a background on img, which setView looks
		// up.
		setView();
		init();
	}

	private void showImgDialog() {
		image_dialog.show();
		image_dialog.setContentView(R.layout.dialog_img);
		PhotoView imageView = (PhotoView) image_dialog.findViewById(R.id.img);
		ImageView cancel = (ImageView) dialog.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				image_dialog.dismiss();
			}
		});
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		Glide.with(getApplicationContext()).load(R.drawable.shake_finish_img)
				.into(imageView);
		image_dialog.getWindow().setGravity(Gravity.CENTER);
		image_dialog.setCanceledOnTouchOutside(false);
	}

	private void setView() {
		// image_dialog and dialog hold the same AlertDialog instance, so a lookup through either
		// reaches the same window.
		image_dialog = dialog = new AlertDialog.Builder(this).create();
		msg = (TextView) findViewById(R.id.shake_msg);
		barBtn = (TextView) findViewById(R.id.include_action_btn);
		finishMsg = (TextView) findViewById(R.id.shake_finish_msg);
		img = (ImageView) findViewById(R.id.shake_img);
		shakePro = (ProgressBar) findViewById(R.id.shake_pro);
		barBtn.setText("分享");
		barBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showShare(
						MainService.SHARE_TITLE_FRIEND,
						MainService.SHARE_MSG_FRIEND,
						MainService.SHARE_URL_FRIEND == null ? null
								: MainService.SHARE_URL_FRIEND
										+ HttpConnUtil.getBase64ID(),
						MainService.SHARE_WX_URL_FRIEND == null ? null
								: MainService.SHARE_WX_URL_FRIEND
										+ HttpConnUtil.getBase64ID(),
						MainService.SHORT_URL_FRIEND, null, true);

			}
		});
		msg.setText(Html.fromHtml("手机摇一摇，得返现！<br>最高可以获<font color=#ff9000>"
				+ TextFormatUtil.moneyFormat(maxBackCash)
				+ "元</font>返现哦！"));
	}

	@Override
	protected void handleMessage(Message msg) {
		// Messages that arrive after the activity has started finishing are ignored.
		if (!isFinishing()) {
			switch (msg.what) {
			// Failure clears all three flags, so a later shake can start a new request, and a
			// sound completion still pending will not show a result.
			case -1:
				shakeing = false;
				isFinishSound = false;
				hasSocket = false;
				updateFailMsg();
				showToast(ShakeActivity.this, (String) msg.obj);
				break;
			case 1:
				// On success shakeing stays true, so no further shakes are accepted; updateMsg
				// shows the result only if the sound has also finished.
				hasSocket = true;
				updateMsg();
				break;
			}
		}
	}

	private void init() {
		handler = new IncomingHandler(ShakeActivity.this);
		// Replaces the MediaPlayer created at field initialisation with one loaded with the shake
		// sound; its completion is the second condition for showing the result.
		mp = MediaPlayer.create(ShakeActivity.this, R.raw.shake_sound);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer arg0) {
				isFinishSound = true;
				updateMsg();
			}
		});
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		img.setBackgroundResource(R.drawable.shake_shake);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here and registering again in onResume keeps shake detection active only
		// while the screen is in the foreground.
		sensorManager.unregisterListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (!shakeing) {
			int sensorType = event.sensor.getType();
			float[] values = event.values;

			// Accelerometer values are in m/s², so a reading above 17 on any axis (about 1.7 times
			// gravity) counts as a shake; x = -18.2 triggers it, while 16.9 on every axis does
			// not.
			if (sensorType == Sensor.TYPE_ACCELEROMETER)
				if ((Math.abs(values[0]) > 17 || Math.abs(values[1]) > 17 || Math
						.abs(values[2]) > 17)) {
					getShakeMoney();
				}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	private void setShake() {
		shakePro.setVisibility(View.VISIBLE);
		msg.setText("正在摇取返现...");
		vibrator.vibrate(500);
		mp.start();
	}

	private void updateMsg() {
		// Called from both the sound completion and the success message, so whichever arrives
		// second sees both flags set, shows the server text and plays the success sound on a new
		// MediaPlayer.
		if (isFinishSound && hasSocket) {
			shakePro.setVisibility(View.GONE);
			barBtn.setVisibility(View.VISIBLE);
			finishMsg.setVisibility(View.VISIBLE);
			msg.setText(text);
			mp = MediaPlayer.create(ShakeActivity.this, R.raw.shake_succeed);
			mp.start();
		}
	}

	private void updateFailMsg() {
		shakePro.setVisibility(View.GONE);
		msg.setText("手机摇一摇，得返现！");
	}

	public void getShakeMoney() {
		// With no logged-in user or a shut-down pool nothing happens and shakeing stays false, so
		// the next strong reading tries again.
		if (MainService.USER != null && !MainService.mThreadPool.isShutdown()) {
			shakeing = true;
			setShake();
			MainService.mThreadPool.submit(new Runnable() {
				@Override
				public void run() {
					Socket socket = null;
					PrintWriter writer = null;
					BufferedReader br = null;
					JSONObject obj = new JSONObject();
					// The key is the user id zero-padded to 16 digits (uid 42 gives
					// 0000000000000042), and it both encrypts the request and decrypts the reply.
					String key = String.format("%016d", MainService.USER.getUid());
					String rev = "", str;

					try {
						socket = new Socket(HttpConnUtil.SOCKET_HOST, 5566);
						// autoFlush is true, so println sends the request without an explicit
						// flush.
						writer = new PrintWriter(new BufferedWriter(
								new OutputStreamWriter(socket.getOutputStream(),
										"utf-8")), true);
						br = new BufferedReader(new InputStreamReader(
								socket.getInputStream()));

						obj.put("memberId", MainService.USER.getUid());
						obj.put("transactionNo", orderId);
						obj.put("user_type", "queryUserRandomBalance");

						// The request is the plain key followed by the encrypted payload
						String data = AESUtil.encrypt(obj.toString(), key);
						writer.println(key + data);

						// Reads until the server closes the stream, joining lines without
						// separators, so the encrypted reply is decrypted as one block.
						while ((str = br.readLine()) != null) {
							rev += str;
						}

						data = AESUtil.decrypt(rev, key);
						System.out.println(data);
						JSONObject obj1 = new JSONObject(data);

						Message msg = Message.obtain();
						// money and text are stored before sendMessage, so updateMsg on the main
						// thread reads the new text; any result other than 1 is reported as a
						// failure.
						if (1 == obj1.getInt("result")) {
							msg.what = 1;
							money = obj1.getDouble("msg");
							text = obj1.getString("text");
						} else {
							msg.what = -1;
							msg.obj = "未知错误，查询失败..";
						}

						handler.sendMessage(msg);
					} catch (Exception e) {
						Message msg = Message.obtain();
						msg.what = -1;
						msg.obj = "未知错误，查询失败..";
						handler.sendMessage(msg);
						e.printStackTrace();
					} finally {
						// Each resource is closed in its own try, so an error closing one does not
						// skip the others.
						if (writer != null) {
							try {
								writer.close();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}

						if (br != null) {
							try {
								br.close();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}

						if (socket != null) {
							try {
								socket.close();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
					}
				}
			});

		}
	}
}
