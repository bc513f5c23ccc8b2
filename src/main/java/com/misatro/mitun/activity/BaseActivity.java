/*
 * Base screen for the app's activities: it shows a reusable alert dialog, a progress dialog and
 * toasts shared across screens, builds social share sheets, styles the title bar and checks server
 * JSON replies. The alert dialog is built in onCreate, so dialogShow only works after
 * super.onCreate has run. The progress dialog and the toast are static, so every activity reuses
 * the same instance. onResume and onPause switch toasts on and off and report the screen to the
 * analytics library. Subclasses get Handler messages through handleMessage via IncomingHandler.
 */
package com.misatro.mitun.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.umeng.analytics.MobclickAgent;
import com.misatro.mitun.R;
import com.misatro.mitun.view.CustomProgressDialog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends FragmentActivity {
	/**
	 * Static, so one progress dialog is shared by all activities; it is created with the Activity
	 * passed to the first showPro call after it was last cleared.
	 */
	private static CustomProgressDialog progressDialog = null;
	/**
	 * Reusing one static Toast replaces the text of a toast already on screen instead of queueing
	 * a new one for every message.
	 */
	private static Toast mToast = null;
	public AlertDialog dialog;
	/**
	 * True only between onResume and onPause, so showToast does nothing while the activity is not
	 * in the foreground.
	 */
	private boolean needToast;
	private Class<?> targetActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per activity; dialogShow fills in its content each time it is shown.
		dialog = new AlertDialog.Builder(this).create();
	}

	public void dialogShow(int layout, String title, String msg, boolean hasCancel,
						   View.OnClickListener okListener, View.OnClickListener cancelListener) {
		// Skips the call when the dialog is already visible or the activity is finishing, so a
		// second request while one is open is dropped.
		if (!dialog.isShowing() && !this.isFinishing()) {
			// The content view is set after show(); the layout must contain dialog_title,
			// dialog_msg, dialog_ok and dialog_cancel, or the lookups below return null.
			dialog.show();
			dialog.getWindow().setContentView(layout);
			TextView t = dialog.getWindow().findViewById(R.id.dialog_title);
			TextView m = dialog.getWindow().findViewById(R.id.dialog_msg);
			TextView ok = dialog.getWindow().findViewById(R.id.dialog_ok);
			TextView cancel = dialog.getWindow().findViewById(R.id.dialog_cancel);
			t.setText(title);
			m.setText(msg);
			ok.setOnClickListener(okListener);
			// Without a cancel button the button is hidden; with one and no listener given, a tap
			// on it just dismisses the dialog.
			if (!hasCancel) {
				cancel.setVisibility(View.GONE);
			} else {
				if (cancelListener == null) {
					cancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				} else {
					cancel.setOnClickListener(cancelListener);
				}
			}
		}
	}

	public void dialogShow(int layout, String title, String msg, boolean hasCancel, String action) {
		if (!dialog.isShowing() && !this.isFinishing()) {
			// These two action strings never show the dialog; they open AddFriendsActivity or
			// RebateActivity directly.
			if ("添加好友".equals(action)) {
				targetActivity = AddFriendsActivity.class;
				Intent intent = new Intent(this, targetActivity);
				this.startActivity(intent);
			} else if ("账户金额".equals(action)) {
				targetActivity = RebateActivity.class;
				Intent intent = new Intent(this, targetActivity);
				this.startActivity(intent);
			} else {
				dialog.show();
				dialog.getWindow().setContentView(layout);
				TextView t = dialog.getWindow().findViewById(R.id.dialog_title);
				TextView m = dialog.getWindow().findViewById(R.id.dialog_msg);
				TextView ok = dialog.getWindow().findViewById(R.id.dialog_ok);
				TextView cancel = dialog.getWindow().findViewById(R.id.dialog_cancel);
				t.setText(title);
				m.setText(msg);
				if ("添加好友".equals(action)) {
					targetActivity = AddFriendsActivity.class;
				} else if ("账户金额".equals(action)) {
					targetActivity = RebateActivity.class;
				}
				// In this overload the OK button only dismisses the dialog.
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							try {
								dialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}

					}
				});
				if (!hasCancel) {
					cancel.setVisibility(View.GONE);
				} else {
					cancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			}
		}

	}

	/**
	 * The cancel flag only takes effect when a new dialog is created; a reused dialog keeps the
	 * setting it was built with.
	 */
	public void showPro(Activity context, boolean cancel) {
		if (!context.isFinishing()) {
			if (progressDialog == null)
				progressDialog = CustomProgressDialog.createDialog(context, cancel);
			else
				progressDialog.onWindowFocusChanged();
			progressDialog.show();
		}
	}

	public void stopPro() {
		// While finishing, the dialog is left for onDestroy to dismiss and clear.
		if (!isFinishing() && progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the static reference (here and at onDestroy) makes the next showPro build a
			// new dialog with the caller's context.
			progressDialog = null;
		}
	}

	public void showToast(Activity context, String str) {
		// Example: a call after onPause is dropped, because needToast is false until onResume sets
		// it again.
		if (!context.isFinishing() && needToast) {
			if (mToast == null) {
				mToast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
			} else {
				mToast.setText(str);
				mToast.setDuration(Toast.LENGTH_SHORT);
			}
			mToast.show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 隐藏输入法
		if (this.getCurrentFocus() != null) {
			InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			input.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		needToast = false;
		// Paired with MobclickAgent.onResume below so the analytics library can time each visit to
		// the screen.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		needToast = true;
		MobclickAgent.onResume(this);
	}

	/**
	 * @param url   链接
	 * @param WXurl 微信链接
	 * @param title 标题
	 * @param msg   消息
	 * @param imgUrl 图片地址
	 */
	public void showShare(String title, String msg, final String url, final String WXurl, final String imgUrl, boolean silent) {
		// With neither link there is nothing to share, so only a failure toast is shown.
		if (url == null && WXurl == null) {
			showToast(this, "无分享内容，分享失败");
		} else {
			OnekeyShare oks = new OnekeyShare();
			oks.disableSSOWhenAuthorize();
			if (title == null)
				oks.setTitle(getResources().getString(R.string.app_name));
			else
				oks.setTitle(title);

			oks.setUrl(url);
			oks.setTitleUrl(url);
			// The default text is msg followed by url; for example, msg "Look " and url "u" give
			// "Look u".
			oks.setText(msg + url);
			oks.setSilent(silent);
			oks.setDialogMode();

			// Adjusts the shared content per platform name: the three Wechat targets share as a
			// web page, with the bundled logo bitmap when imgUrl is null; QQ, QZone and SinaWeibo
			// fall back to a remote logo URL; ShortMessage puts the title in front of the text.
			oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
				@Override
				public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
					String p = platform.getName();
					if ("WechatMoments".equals(p)) {
						paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
						// Wechat and WechatMoments prefer WXurl and fall back to url;
						// WechatFavorite always uses url.
						if (WXurl != null)
							paramsToShare.setUrl(WXurl);
						else
							paramsToShare.setUrl(url);
						if (imgUrl == null)
							paramsToShare.setImageData(BitmapFactory.decodeResource(getResources(), R.drawable.logo));
						else
							paramsToShare.setImageUrl(imgUrl);
					} else if ("Wechat".equals(p)) {
						paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
						if (WXurl != null)
							paramsToShare.setUrl(WXurl);
						else
							paramsToShare.setUrl(url);
						if (imgUrl == null) {
							paramsToShare.setImageData(BitmapFactory.decodeResource(getResources(), R.drawable.logo));
						} else {
							paramsToShare.setImageUrl(imgUrl);
						}
					} else if ("QQ".equals(p)) {
						if (imgUrl == null)
							paramsToShare.setImageUrl("http://www.app.example/android/logo.png");
						else
							paramsToShare.setImageUrl(imgUrl);
					} else if ("QZone".equals(p)) {
						paramsToShare.setSiteUrl(url);
						paramsToShare.setSite(getResources().getString(R.string.app_name));
						if (imgUrl == null)
							paramsToShare.setImageUrl("http://www.app.example/android/logo.png");
						else
							paramsToShare.setImageUrl(imgUrl);
					} else if ("SinaWeibo".equals(p)) {
						if (imgUrl == null)
							paramsToShare.setImageUrl("http://www.app.example/android/logo.png");
						else
							paramsToShare.setImageUrl(imgUrl);
					} else if ("WechatFavorite".equals(p)) {
						paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
						paramsToShare.setUrl(url);
						if (imgUrl == null)
							paramsToShare.setImageData(BitmapFactory.decodeResource(getResources(), R.drawable.logo));
						else
							paramsToShare.setImageUrl(imgUrl);
					} else if ("ShortMessage".equals(p)) {
						paramsToShare.setText(title + msg + url);
					}
				}
			});

			// The callbacks are empty, so the outcome of a share is not acted on.
			oks.setCallback(new PlatformActionListener() {
				@Override
				public void onError(Platform plat, int action, Throwable t) {

				}

				@Override
				public void onComplete(Platform plat, int action,
									   HashMap<String, Object> res) {

				}

				@Override
				public void onCancel(Platform plat, int action) {

				}
			});
			oks.show(this);
		}
	}

	/**
	 * @param longUrl  长链接
	 * @param WXurl    微信链接
	 * @param shortUrl 短链接
	 * @param title    标题
	 * @param msg      消息
	 * @param imgUrl   图片地址
	 */
	public void showShare(String title, String msg, final String longUrl, final String WXurl, final String shortUrl, final String imgUrl, boolean silent) {
		// When no link is known yet, this broadcasts "action_service_update_version" and shows a
		// wait toast instead of opening the share sheet.
		if (longUrl == null && WXurl == null && shortUrl == null) {
			Intent intent = new Intent("action_service_update_version");
			sendBroadcast(intent);
			showToast(this, "正在获取分享内容，请稍等...");
		} else {
			OnekeyShare oks = new OnekeyShare();
			oks.disableSSOWhenAuthorize();
			if (title == null)
				oks.setTitle(getResources().getString(R.string.app_name));
			else
				oks.setTitle(title);
			// The title link always uses longUrl; the text below uses shortUrl when present,
			// otherwise longUrl.
			oks.setTitleUrl(longUrl);

			if (shortUrl != null)
				oks.setText(msg + shortUrl);
			else
				oks.setText(msg + longUrl);
			oks.setSilent(silent);
			oks.setDialogMode();

			oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
				@Override
				public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
					String p = platform.getName();
					// Same per-platform rules as the other overload, except that QQ also gets
					// longUrl as its title link, ShortMessage prefers shortUrl and WechatFavorite
					// is not handled.
					if ("WechatMoments".equals(p)) {
						paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
						if (WXurl != null)
							paramsToShare.setUrl(WXurl);
						else
							paramsToShare.setUrl(longUrl);
						if (imgUrl == null)
							paramsToShare.setImageData(BitmapFactory.decodeResource(getResources(), R.drawable.logo));
						else
							paramsToShare.setImageUrl(imgUrl);
					} else if ("Wechat".equals(p)) {
						paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
						if (WXurl != null)
							paramsToShare.setUrl(WXurl);
						else
							paramsToShare.setUrl(longUrl);
						if (imgUrl == null) {
							paramsToShare.setImageData(BitmapFactory.decodeResource(getResources(), R.drawable.logo));
						} else {
							paramsToShare.setImageUrl(imgUrl);
						}
					} else if ("QQ".equals(p)) {
						paramsToShare.setTitleUrl(longUrl);
						if (imgUrl == null)
							paramsToShare.setImageUrl("http://www.app.example/android/logo.png");
						else
							paramsToShare.setImageUrl(imgUrl);
					} else if ("QZone".equals(p)) {
						paramsToShare.setSiteUrl(longUrl);
						paramsToShare.setSite(getResources().getString(R.string.app_name));
						if (imgUrl == null)
							paramsToShare.setImageUrl("http://www.app.example/android/logo.png");
						else
							paramsToShare.setImageUrl(imgUrl);
					} else if ("SinaWeibo".equals(p)) {
						if (imgUrl == null)
							paramsToShare.setImageUrl("http://www.app.example/android/logo.png");
						else
							paramsToShare.setImageUrl(imgUrl);
					} else if ("ShortMessage".equals(p)) {
						if (shortUrl != null)
							paramsToShare.setText(title + msg + shortUrl);
						else
							paramsToShare.setText(title + msg + longUrl);
					}
				}
			});

			oks.setCallback(new PlatformActionListener() {
				@Override
				public void onError(Platform plat, int action, Throwable t) {

				}

				@Override
				public void onComplete(Platform plat, int action,
									   HashMap<String, Object> res) {

				}

				@Override
				public void onCancel(Platform plat, int action) {

				}
			});
			oks.show(this);
		}
	}

	public void setBarTitle(String title) {
		// Does nothing if the current layout has no include_action_title view.
		TextView bar_title = findViewById(R.id.include_action_title);
		if (bar_title != null) {
			bar_title.setText(title);
		}
	}

	public void setBarColor(int color) {
		// Looks for list_actionbar first and uses include_action only when that view is absent.
		RelativeLayout bar = findViewById(R.id.list_actionbar);
		TextView bar_title = findViewById(R.id.include_action_title);
		if (bar != null) {
			bar.setBackgroundColor(color);
		} else {
			RelativeLayout bar1 = findViewById(R.id.include_action);
			bar1.setBackgroundColor(color);
		}
		if (bar_title != null) {
			// The title turns white only when the resolved color int matches orange, orange_hover
			// or packet_red; any other color gives text_black.
			if (color == ContextCompat.getColor(this, R.color.orange) || color == ContextCompat.getColor(this, R.color.orange_hover)
					|| color == ContextCompat.getColor(this, R.color.packet_red)) {
				bar_title.setTextColor(ContextCompat.getColor(this, R.color.white));
			} else {
				bar_title.setTextColor(ContextCompat.getColor(this, R.color.text_black));
			}
		}
	}

	/**
	 * Returns true only when response is non-null and its "return" value is not 0, for example
	 * {"return":1}; {"return":0} shows a toast with the JSON appended and returns false. getInt
	 * throws JSONException when "return" is missing or not numeric.
	 */
	public boolean checkResponse(JSONObject response) throws JSONException {
		boolean check = false;
		if (response == null) {
			showToast(this, getResources().getString(R.string.network_error_null));
		} else if (response.getInt("return") == 0) {
			showToast(this, "数据获取失败!请稍后重试..." + response.toString());
		} else {
			check = true;
		}
		return check;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The progress dialog is static, so any activity being destroyed dismisses and clears it,
		// even one shown by another screen.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Empty hook; subclasses override it to receive messages forwarded by IncomingHandler.
	 */
	protected void handleMessage(Message msg) {

	}

	public void back(View v) {
		finish();
	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep a destroyed
	 * activity alive; once the activity is collected, messages are dropped.
	 */
	protected static class IncomingHandler extends Handler {
		private final WeakReference<BaseActivity> mActivity;

		IncomingHandler(BaseActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BaseActivity activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}
}
