/*
 * Asks the rate server over a socket for a merchant's cash-back range and free flag. The JSON
 * request is encrypted with AESUtil under a key built from the store id, and the reply is read to
 * end of stream, decrypted and parsed. On a result of 1 it writes minBackCash, maxBackCash and
 * isFree into the activity and sends message 1 to its handler, and any failure is only logged.
 */
package com.misatro.mitun.activity;

import com.misatro.mitun.util.AESUtil;
import com.misatro.mitun.util.HttpConnUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import org.json.JSONObject;

class RandomRateRunnable implements Runnable {

	final StoreActivity activity;
	final int id;

	RandomRateRunnable(StoreActivity a, int i) {
		activity = a;
		id = i;
	}

	@Override
	public void run() {

		Socket socket = null;
		PrintWriter out = null;
		BufferedReader br = null;
		// The key is the store id zero-padded to sixteen digits, so id 42 gives 0000000000000042.
		// activity.store must be set before run, since this line sits outside the try.
		String key = String.format("%016d",
				activity.store.getId());

		try {
			socket = new Socket(HttpConnUtil.SOCKET_HOST, 5566);
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
					socket.getOutputStream(), "utf-8")), true);
			br = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			JSONObject obj = new JSONObject();
			obj.put("user_type", "queryUserRandomRate");
			obj.put("merchantId", id);

			String data = AESUtil.encrypt(obj.toString(), key);
			out.println(key + data);
			String str;
			String rev = "";

			while ((str = br.readLine()) != null) {
				rev += str;
			}

			data = AESUtil.decrypt(rev, key);

			JSONObject obj1 = new JSONObject(data);
			if (1 == obj1.getInt("result")) {
				activity.minBackCash =  obj1.getDouble("minRate");
				activity.maxBackCash = obj1.getDouble("maxRate");
				activity.isFree = obj1.getInt("free");

				activity.handler.sendEmptyMessage(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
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
}
