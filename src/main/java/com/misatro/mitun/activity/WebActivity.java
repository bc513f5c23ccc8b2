/*
 * Hosts a WebView that loads either a URL or an HTML string from the intent, with JavaScript
 * enabled and a WebAppInterface exposed to page script as "android". When isShare is set and a
 * Store is passed, the bar button shares that store's page with the base64 id appended. The three
 * overrides send the dialog and share calls that arrive from script through runOnUiThread before
 * the base methods run.
 */
package com.misatro.mitun.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.entity.Store;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.HttpConnUtil;

/**
 * 网页: shows the page of "url", or the HTML of "data" when "isData" is set. Pages reach the app
 * through WebAppInterface ("android" in JS); "isShare" with "store" adds a share button.
 */
public class WebActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		setBarColor(getResources().getColor(R.color.orange));
		String title = getIntent().getStringExtra("title");
		// Without a title extra, the bar keeps whatever title it already has.
		if (title != null) {
			setBarTitle(title);
		}
		WebView web = (WebView) findViewById(R.id.web_view);
		web.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this view instead of handing it to a
		// browser.
		web.setWebViewClient(new WebViewClient());
		web.addJavascriptInterface(new WebAppInterface(this), "android");
		if (getIntent().getBooleanExtra("isData", false)) {
			// With a null base URL, relative links in the HTML have nothing to resolve against.
			web.loadDataWithBaseURL(null, getIntent().getStringExtra("data"), "text/html", "utf-8", null);
		} else {
			web.loadUrl(getIntent().getStringExtra("url"));
		}
		final Store store = (Store) getIntent().getSerializableExtra("store");
		if (getIntent().getBooleanExtra("isShare", false) && store != null) {
			TextView share = (TextView) findViewById(R.id.include_action_btn);
			share.setText("分享");
			share.setVisibility(View.VISIBLE);
			share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The store id and the base64 id are appended, and the same URL fills the
					// long, WX and short slots.
					String url = "http://www.store-site.example/mapi/new/store_view.php?id=" + store.getId()
							+ "&" + HttpConnUtil.getBase64ID();
					showShare(store.getName(), MainService.SHARE_MSG_STORE, url, url, url, null, true);
				}
			});
		}
	}

	// WebAppInterface calls these on the JavaBridge thread, so they run on the main thread.

	@Override
	public void dialogShow(final int layout, final String title, final String msg, final boolean hasCancel, final String action) {
		// Posts the work to the UI thread and returns at once, so the dialog appears after the
		// script call has already returned.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebActivity.super.dialogShow(layout, title, msg, hasCancel, action);
			}
		});
	}

	@Override
	public void showShare(final String title, final String msg, final String url, final String WXurl, final String imgUrl, final boolean silent) {
		// Both showShare overloads are wrapped, the one without a short URL and the one with it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebActivity.super.showShare(title, msg, url, WXurl, imgUrl, silent);
			}
		});
	}

	@Override
	public void showShare(final String title, final String msg, final String longUrl, final String WXurl, final String shortUrl, final String imgUrl, final boolean silent) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebActivity.super.showShare(title, msg, longUrl, WXurl, shortUrl, imgUrl, silent);
			}
		});
	}
}
