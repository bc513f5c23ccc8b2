// Stand-in for ShareSDK's Platform: a named share target, and ShareParams, the values to share (kept in a map).
package cn.sharesdk.framework;

import android.graphics.Bitmap;

import java.util.HashMap;

public class Platform {
	public static final int SHARE_WEBPAGE = 4;
	private final String name;

	/**
	 * Here a Platform is built directly from a name. ShareSDK's own Platform is abstract and is
	 * obtained from ShareSDK.getPlatform.
	 */
	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static class ShareParams {
		private final HashMap<String, Object> values;

		public ShareParams(HashMap<String, Object> values) {
			this.values = new HashMap<String, Object>(values);
		}

		public HashMap<String, Object> toMap() {
			return values;
		}

		public void setShareType(int type) {
			values.put("shareType", type);
		}

		public void setUrl(String url) {
			values.put("url", url);
		}

		public void setTitleUrl(String url) {
			values.put("titleUrl", url);
		}

		public void setText(String text) {
			values.put("text", text);
		}

		public void setImageUrl(String url) {
			values.put("imageUrl", url);
		}

		public void setImageData(Bitmap image) {
			values.put("imageData", image);
		}

		public void setSiteUrl(String url) {
			values.put("siteUrl", url);
		}

		public void setSite(String site) {
			values.put("site", site);
		}
	}
}
