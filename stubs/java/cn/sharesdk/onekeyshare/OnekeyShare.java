// Stand-in for ShareSDK's OnekeyShare: show() lists the content and the platforms in an AlertDialog; picking
// one builds the ShareParams, runs the customize callback and reports onComplete(platform, 9, params).
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

public class OnekeyShare {
	private static final String[] PLATFORMS = {"Wechat", "WechatMoments", "WechatFavorite", "QQ", "QZone", "SinaWeibo", "ShortMessage"};
	/** 分享动作码 */
	private static final int ACTION_SHARE = 9;
	private final HashMap<String, Object> values = new HashMap<String, Object>();
	private ShareContentCustomizeCallback customizeCallback;
	private PlatformActionListener callback;

	/** 无授权步骤，不需处理 */
	public void disableSSOWhenAuthorize() {
	}

	/** 无编辑页，静默与否都一样 */
	public void setSilent(boolean silent) {
	}

	/** 总以对话框显示 */
	public void setDialogMode() {
	}

	public void setTitle(String title) {
		values.put("title", title);
	}

	public void setTitleUrl(String url) {
		values.put("titleUrl", url);
	}

	public void setUrl(String url) {
		values.put("url", url);
	}

	public void setText(String text) {
		values.put("text", text);
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		customizeCallback = callback;
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void show(Context context) {
		TextView content = new TextView(context);
		content.setPadding(40, 20, 40, 20);
		Object url = values.get("url") != null ? values.get("url") : values.get("titleUrl");
		content.setText(values.get("text") + "\n" + url);
		new AlertDialog.Builder(context).setTitle((String) values.get("title")).setView(content)
				.setItems(PLATFORMS, (dialog, which) -> share(new Platform(PLATFORMS[which]))).show();
	}

	/**
	 * Reports success at once without contacting any platform, whereas the library's OnekeyShare
	 * sends the content to the chosen platform and reports onComplete, onError or onCancel from
	 * the outcome.
	 */
	private void share(Platform platform) {
		Platform.ShareParams params = new Platform.ShareParams(values);
		if (customizeCallback != null) customizeCallback.onShare(platform, params);
		if (callback != null) callback.onComplete(platform, ACTION_SHARE, params.toMap());
	}
}
