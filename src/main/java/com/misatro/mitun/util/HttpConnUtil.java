/*
 * Builds server request URLs and Volley retry policies, and uploads one file as a multipart POST
 * with HttpURLConnection. Both base addresses can be overridden through system properties.
 * getBase64ID reads the logged-in user that MainService holds statically.
 */
package com.misatro.mitun.util;

import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;
import com.misatro.mitun.service.MainService;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** 服务器地址与HTTP工具 */
public class HttpConnUtil {
	/**
	 * These are read once when the class loads, so setting the property afterwards has no effect.
	 */
	public static final String BASE_URL = System.getProperty("mitun.http.base", "http://www.app-server.example/mapi/index.php");
	public static final String SOCKET_HOST = System.getProperty("mitun.socket.host", "203.0.113.10");

	/** 接口地址：BASE_URL?act=action&k=v...，参数值由调用者编码 */
	public static String getUrl(String action, Map<String, String> params) {
		StringBuilder sb = new StringBuilder(BASE_URL).append("?act=").append(action);
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				// Keys and values are appended exactly as given, so callers must URL-encode them.
				// With a null or empty map, the URL ends at the act parameter.
				sb.append('&').append(e.getKey()).append('=').append(e.getValue());
			}
		}
		return sb.toString();
	}

	/** 分享链接后缀 uid=Base64(uid)，未登录为"" */
	public static String getBase64ID() {
		if (MainService.USER == null) {
			return "";
		}
		// NO_WRAP keeps the Base64 text on one line with no trailing newline, so it can be
		// appended to a URL directly.
		return "uid=" + Base64.encodeToString(String.valueOf(MainService.USER.getUid()).getBytes(), Base64.NO_WRAP);
	}

	public static RetryPolicy getVolleyRetryPolicy() {
		return getVolleyRetryPolicy(10000);
	}

	/** 超时timeoutMs，不重试(请求不全是幂等的) */
	public static RetryPolicy getVolleyRetryPolicy(int timeoutMs) {
		// The arguments are timeout, max retries and backoff multiplier, so zero retries means a
		// single attempt limited to timeoutMs.
		return new DefaultRetryPolicy(timeoutMs, 0, 1f);
	}

	/** multipart/form-data上传一个文件(字段file)，返回响应体 */
	public static String uploadFile(String url, String filePath) throws IOException {
		String boundary = "----mitun" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			// The body has one part named file, always declared as avatar.jpg of type image/jpeg.
			// The raw file bytes follow, then the closing boundary with its trailing dashes.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"avatar.jpg\"\r\n"
					+ "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(filePath);
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			// Closing the output stream completes the request body before the response is read.
			// getInputStream throws an IOException for error status codes.
			out.close();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in = conn.getInputStream();
			try {
				copy(in, body);
			} finally {
				in.close();
			}
			return body.toString("UTF-8");
		} finally {
			// The connection is disconnected even when writing or reading throws, and the
			// exception still reaches the caller.
			conn.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
