/*
 * Methods marked @JavascriptInterface can be called by page scripts. Each one casts the stored
 * context to WebActivity and forwards the call there, so the context passed to the constructor
 * must be a WebActivity.
 */
package com.misatro.mitun.activity;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.misatro.mitun.R;

public class WebAppInterface {
	Context mContext;

	/** Instantiate the interface and set the context */
	WebAppInterface(Context c) {
		mContext = c;
	}

	/**
	 * This always uses the dialog_white layout and passes false for the cancel flag, so isCancel
	 * has no effect.
	 */
	@JavascriptInterface
	public void dialogShow(final String title, final String msg,
			final boolean isCancel, String action) {
		((WebActivity) mContext).dialogShow(R.layout.dialog_white, title, msg,
				false, action);
	}

	@JavascriptInterface
	public void showShare(String title, String msg, String url, String WXurl,
			String imgUrl) {
		((WebActivity) mContext).showShare(title, msg, url, WXurl, imgUrl, true);
	}

	/**
	 * Works like showShare but also forwards a separate short URL; both pass true as the last
	 * flag.
	 */
	@JavascriptInterface
	public void showShare2(String title, String msg, String longUrl,
			String WXurl, String shortUrl, String imgUrl) {
		((WebActivity) mContext).showShare(title, msg, longUrl, WXurl,
				shortUrl, imgUrl, true);
	}
}
