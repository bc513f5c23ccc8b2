/*
 * Composes a post from text and pictures picked from the gallery, then submits it. Each picked
 * picture is copied into the cache directory and a thumbnail is inserted before the add button.
 * publish() sends a text-only post as one Volley GET, or, when there are pictures, uploads them
 * one by one on MainService's thread pool. Both paths post message 1 to the handler carrying the
 * response, or null on failure. handleMessage then hides the progress and either finishes on
 * success or shows the server's info.
 */
package com.misatro.mitun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.misatro.mitun.R;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.Bimp;
import com.misatro.mitun.util.HttpConnUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 发布说说: text plus up to MAX_PICTURES pictures from the gallery. The first request
 * (publish_topic with content) creates the post and carries the first picture; each further
 * picture goes in its own request with the new post's id.
 */
public class PublishedActivity extends BaseActivity {
	/**
	 * Checked in addPicture before the picker opens.
	 */
	private static final int MAX_PICTURES = 3;
	private EditText content;
	private LinearLayout images;
	/**
	 * Absolute paths of the cached copies, in pick order; the upload loop sends them in this
	 * order.
	 */
	private ArrayList<String> paths = new ArrayList<>();
	/**
	 * Both publish paths deliver their result through this handler, which ends in handleMessage.
	 */
	private IncomingHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_published);
		setBarTitle("发布说说");
		setBarColor(getResources().getColor(R.color.orange));
		handler = new IncomingHandler(this);
		content = (EditText) findViewById(R.id.published_content);
		images = (LinearLayout) findViewById(R.id.published_images);
		TextView send = (TextView) findViewById(R.id.include_action_btn);
		send.setText("发布");
		send.setVisibility(View.VISIBLE);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				publish();
			}
		});
	}

	public void addPicture(View v) {
		// A further pick is refused once three paths are held, so there are never more than
		// MAX_PICTURES thumbnails.
		if (paths.size() >= MAX_PICTURES) {
			showToast(this, "最多" + MAX_PICTURES + "张图片");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != 1 || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		// The picture is copied, so any content or file Uri works.
		File file = new File(getCacheDir(), "publish" + System.currentTimeMillis() + ".jpg");
		// Copies in 8 KB chunks. Any failure opening or reading the Uri shows a toast and adds
		// nothing.
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			out.close();
		} catch (Exception e) {
			Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
			return;
		}
		// The path is recorded only after a complete copy.
		paths.add(file.getAbsolutePath());
		ImageView img = new ImageView(this);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		img.setImageBitmap(Bimp.getSmallBitmap(file.getAbsolutePath()));
		// Each thumbnail uses the add button's width for both sides, so it matches the button's
		// square.
		int size = findViewById(R.id.published_add).getLayoutParams().width;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		params.rightMargin = 10;
		// Inserting at childCount - 1 keeps the add button last. For example, with the button and
		// one thumbnail present, the new view goes to index 1.
		images.addView(img, images.getChildCount() - 1, params);
	}

	private void publish() {
		String text = content.getText().toString().trim();
		// A post needs text or at least one picture. Whitespace-only text counts as empty because
		// of trim.
		if (text.isEmpty() && paths.isEmpty()) {
			showToast(this, "请输入内容");
			return;
		}
		final Map<String, String> par = new HashMap<>();
		par.put("email", MainService.USER.getUser_email());
		par.put("pwd", MainService.USER.getUser_pwd());
		// city_id is sent only when an index city is set.
		if (MainService.INDEX_CITY != null) {
			par.put("city_id", MainService.INDEX_CITY.getId() + "");
		}
		try {
			// The content is URL-encoded before it goes into the query; if encoding throws, the
			// raw text is sent instead.
			par.put("content", URLEncoder.encode(text, "UTF-8"));
		} catch (Exception e) {
			par.put("content", text);
		}
		showPro(this, false);
		// Without pictures, one GET creates the post, and a network error is reported as a null
		// response.
		if (paths.isEmpty()) {
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
					HttpConnUtil.getUrl("publish_topic", par), null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							handler.obtainMessage(1, response).sendToTarget();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							handler.obtainMessage(1, null).sendToTarget();
						}
					});
			request.setRetryPolicy(HttpConnUtil.getVolleyRetryPolicy());
			MainService.REQUEST_QUEUE.add(request);
			return;
		}
		// Picture uploads run on the shared pool and report back only through the handler.
		MainService.mThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				JSONObject response = null;
				try {
					for (String path : paths) {
						// From the second picture on, content is removed and the previous
						// response's id is added, so the later pictures attach to the post the
						// first request created. The map is changed in place.
						if (response != null) {
							par.remove("content");
							par.put("id", response.getString("id"));
						}
						response = new JSONObject(HttpConnUtil.uploadFile(HttpConnUtil.getUrl("publish_topic", par), path));
						// A return of 0 stops the loop, and that failed response is the one
						// reported.
						if (response.getInt("return") == 0) {
							break;
						}
					}
				} catch (Exception e) {
					// Any exception, whether from the upload, from parsing the JSON or from a
					// missing id, is reported as null, which shows the generic failure text.
					e.printStackTrace();
					response = null;
				}
				handler.obtainMessage(1, response).sendToTarget();
			}
		});
	}

	@Override
	protected void handleMessage(Message msg) {
		// A result arriving after the user has left shows nothing.
		if (isFinishing()) {
			return;
		}
		stopPro();
		JSONObject response = (JSONObject) msg.obj;
		// Any nonzero return is success. A null response, or a return of 0, shows the server's
		// info, or the default text when info is missing.
		if (response != null && response.optInt("return") != 0) {
			showToast(this, "发布成功");
			finish();
		} else {
			showToast(this, response == null ? "发布失败!" : response.optString("info", "发布失败!"));
		}
	}
}
