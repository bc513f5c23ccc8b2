/*
 * Shows a QR code that encodes the friend-share URL with the user's Base64 id appended, and lays
 * the user's logo over it at reduced opacity. Two buttons share the registration link or invite
 * phone contacts; with no logged-in user, each first asks whether to log in. Create2DCode fills
 * the bm field once in onCreate, and both the image view and saveCodeBitmap read that field.
 * Long-pressing the code opens a popup to share again or to save the image to the gallery; the pop
 * field is rebuilt on demand after onTouchEvent clears it.
 */
package com.misatro.mitun.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.misatro.mitun.R;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.Bimp;
import com.misatro.mitun.util.HttpConnUtil;
import com.misatro.mitun.view.CircularImage;

import java.io.File;
import java.io.IOException;

public class AddFriendsActivity extends BaseActivity implements OnClickListener {
	private ImageView core;
	private CircularImage icon;
	private TextView add_friends_share, add_friends_sendMsg;
	/**
	 * Created in onCreate, then set to null by onTouchEvent after a dismiss, so each use must
	 * check for null and rebuild it.
	 */
	private PopupWindows pop;
	private TextView tv_addfriends, add_friends_code_msg;
	/**
	 * Stays null when there is no share URL or no user with a nonzero uid, or when encoding
	 * throws; saveCodeBitmap relies on that null to refuse saving.
	 */
	private Bitmap bm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friends);
		setBarColor(getResources().getColor(R.color.orange));
		core = (ImageView) findViewById(R.id.add_friends_core);
		icon = (CircularImage) findViewById(R.id.add_friends_user_icon);
		add_friends_share = (TextView) findViewById(R.id.add_friends_share);
		add_friends_sendMsg = (TextView) findViewById(R.id.add_friends_sendMsg);
		tv_addfriends = (TextView) findViewById(R.id.include_action_title);
		add_friends_code_msg = (TextView) findViewById(R.id.add_friends_code_msg);
		add_friends_share.setOnClickListener(this);
		add_friends_sendMsg.setOnClickListener(this);
		add_friends_share.setText(Html.fromHtml("<big>分享注册链接</big><br><font color=#ff9000 >(分享注册链接，邀请好友成为增收宝会员)</font>"));
		add_friends_sendMsg.setText(Html.fromHtml("<big>邀请手机联系人</big><br><font color=#ff9000 >(发送注册链接，邀请好友成为增收宝会员)</font>"));
		// A "type" extra of 1 picks the string-resource title; any other value, including a
		// missing extra (default 0), picks the literal title.
		if (getIntent().getIntExtra("type", 0) == 1) {
			tv_addfriends.setText(getResources().getString(R.string.tv_addfriend));
		} else {
			tv_addfriends.setText("赚会员收益");
		}
		pop = new PopupWindows(this);
		// The code is generated only when a share URL and a user with a nonzero uid both exist;
		// otherwise the hint text below it is hidden and no bitmap is made.
		if (MainService.SHARE_URL_FRIEND == null || MainService.USER == null
				|| MainService.USER.getUid() == 0) {
			add_friends_code_msg.setVisibility(View.GONE);
		} else {
			String url = MainService.SHARE_URL_FRIEND + HttpConnUtil.getBase64ID();
			try {
				Create2DCode(url);
			} catch (WriterException e) {
				e.printStackTrace();
			}
		}
		core.setImageBitmap(bm);
		if (MainService.USER != null && MainService.USER.getLogo() != null) {
			icon.setImageBitmap(MainService.USER.getLogo());
			if(MainService.SDK_VERSION > 16 ){
				// 160 out of 255 leaves the logo about 63% opaque, so the code beneath it shows
				// through; the SDK_VERSION check chooses between setImageAlpha and the older
				// setAlpha.
				icon.setImageAlpha(160);
			}else{
				icon.setAlpha(160);
			}
		}
		core.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (pop == null)
					pop = new PopupWindows(AddFriendsActivity.this);
				pop.showAtLocation(core, Gravity.BOTTOM, 0, 0);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that no child view consumes closes the popup and also clears the field; the next
		// long press builds it again.
		if (pop != null && pop.isShowing()) {
			pop.dismiss();
			pop = null;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any child returning result code 40 also closes this screen, whatever the request code;
		// SendPhoneActivity is started below with request code 30.
		if (resultCode == 40) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void Create2DCode(String str) throws WriterException {
		// 生成二维矩阵,编码时要指定大小,不要生成了图片以后再进行缩放,会出现模糊,导致识别失败
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The size is fixed at encode time, as the comment above says: for example, widthPixels
		// 1080 gives (int)(1080 / 1.3) = 830 pixels square. Width and height are then read back
		// from the matrix rather than reusing the requested value.
		BitMatrix matrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE,
				(int) (dm.widthPixels / 1.3), (int) (dm.widthPixels / 1.3));
		// 二维矩阵转为一维像素数组,也就是一直横着排了
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (matrix.get(x, y)) {
					// Row-major index: with width 830, module (3, 2) goes to 2 * 830 + 3 = 1663.
					// 0xff000000 is opaque black and -1 (0xffffffff) is opaque white.
					pixels[y * width + x] = 0xff000000;
				} else {
					pixels[y * width + x] = -1;
				}
			}
		}
		bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A stride equal to width matches the row-major layout of the array filled above.
		bm.setPixels(pixels, 0, width, 0, 0, width, height);
	}

	/**
	 * Reuses a generic three-button popup layout and relabels it: the first button shares, the
	 * second saves the code, and the third only closes the popup.
	 */
	private class PopupWindows extends PopupWindow {
		public PopupWindows(Context mContext) {
			super(mContext);
			View view = View.inflate(mContext, R.layout.item_popupwindows, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in_2));
			setWidth(LayoutParams.MATCH_PARENT);
			setHeight(LayoutParams.WRAP_CONTENT);
			// A non-null background, here fully transparent, together with outside-touchable and
			// focusable settings, lets a tap outside the popup dismiss it.
			setBackgroundDrawable(new ColorDrawable(0));
			setContentView(view);
			setOutsideTouchable(true);
			setFocusable(true);
			update();
			TextView bt1 = (TextView) view.findViewById(R.id.item_popupwindows_camera);
			TextView bt2 = (TextView) view.findViewById(R.id.item_popupwindows_Photo);
			TextView bt3 = (TextView) view.findViewById(R.id.item_popupwindows_cancel);
			bt1.setText("分享");
			bt2.setText("保存到手机");
			bt1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The Base64 id is appended only when the base URL is non-null; otherwise null
					// is passed. The short URL is passed unchanged.
					showShare(MainService.SHARE_TITLE_FRIEND, MainService.SHARE_MSG_FRIEND, MainService.SHARE_URL_FRIEND==null ? null : (MainService.SHARE_URL_FRIEND + HttpConnUtil.getBase64ID()),
							MainService.SHARE_WX_URL_FRIEND == null ? null : MainService.SHARE_WX_URL_FRIEND + HttpConnUtil.getBase64ID(), MainService.SHORT_URL_FRIEND,
							null, true);
					dismiss();
				}
			});
			bt2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					saveCodeBitmap();
					dismiss();
				}
			});
			bt3.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}

	/**
	 * The file name is built from MainService.USER, so a user must be set; without one there is no
	 * code, and only a toast says so. It is the email plus "code.jpg", so a later save for the same
	 * user overwrites the earlier file.
	 */
	private void saveCodeBitmap(){
		if (bm == null) {
			showToast(AddFriendsActivity.this, "暂无二维码,保存失败！");
			return;
		}
		if (!MainService.codeTempFile.exists()) {
			// mkdir creates only the last directory level; if a parent is missing, it returns
			// false and the save below fails.
			MainService.codeTempFile.mkdir();
		}
		String fileName = MainService.USER.getUser_email() + "code.jpg";
		File file = new File(MainService.codeTempFile,fileName);
		try {
			Bimp.saveBitmapToJPG(bm, file);
			// The JPG is written first and then copied into the system image store under the same
			// name. A failure in either step is an IOException and is handled below.
			MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), fileName,null);			
		} catch (IOException e) {
			showToast(AddFriendsActivity.this, "未知错误,保存失败！");
			e.printStackTrace();
			// Returning here skips the media-scan broadcast and the success toast.
			return;
		}
		// 通过Intent将其保存的文件广播更新到系统最近的文件夹里面去
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		showToast(AddFriendsActivity.this, "保存成功 路径为:" + MainService.codeTempFile.getAbsolutePath() + "/" + fileName);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_friends_share:
			if (MainService.USER == null) {
				dialogShow(R.layout.dialog_white, "提示:", "检测到您未登录，是否登录?", true, new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(AddFriendsActivity.this, LoginActivity.class);
						startActivity(intent);
						dialog.dismiss();
					}
				}, new OnClickListener() {
					public void onClick(View v) {
						// This "not logged in" share path passes the base URLs without an id
						// appended and without the null checks used in the logged-in path.
						showShare(MainService.SHARE_TITLE_FRIEND, MainService.SHARE_MSG_FRIEND, MainService.SHARE_URL_FRIEND, MainService.SHARE_WX_URL_FRIEND,
								MainService.SHORT_URL_FRIEND, null, true);
						dialog.dismiss();
					}
				});
			} else {
				showShare(MainService.SHARE_TITLE_FRIEND, MainService.SHARE_MSG_FRIEND, MainService.SHARE_URL_FRIEND==null ? null : (MainService.SHARE_URL_FRIEND + HttpConnUtil.getBase64ID()), 
						MainService.SHARE_WX_URL_FRIEND == null ? null :(MainService.SHARE_WX_URL_FRIEND + HttpConnUtil.getBase64ID()), MainService.SHORT_URL_FRIEND,null, true);
			}
			break;
		case R.id.add_friends_sendMsg:
			if (MainService.USER == null) {
				dialogShow(R.layout.dialog_white, "提示:", "检测到您未登录，是否登录?", true, new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(AddFriendsActivity.this, LoginActivity.class);
						startActivity(intent);
						dialog.dismiss();
					}
				}, new OnClickListener() {
					public void onClick(View v) {
						// Without a login, this option opens ContactActivity directly. With a
						// login, SendPhoneActivity is opened for a result, and its code 40 closes
						// this screen.
						Intent intent = new Intent(AddFriendsActivity.this, ContactActivity.class);
						startActivity(intent);
						dialog.dismiss();
					}
				});
			} else {
				Intent intent = new Intent(this, SendPhoneActivity.class);
				startActivityForResult(intent, 30);
			}
			break;

		default:
			break;
		}
	}

}
