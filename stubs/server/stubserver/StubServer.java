// Stands in for the app's server (the real one is not available), as ../shared/api.md specifies it:
// HTTP on ${mitun.socket.host:-127.0.0.1}:${stub.http.port:-18080} (also the HTTP proxy target for the app's fixed *.example hosts) and
// the socket services on the same address, ports 5288, 5299 (plain JSON line), 5566 (key + AES line) and 18888 (length-prefixed AES).
// State is in memory, seeded from ${stub.seed:-stubs/server/seed.json}.
//
// Admin entries (for what the billing screens would create), GET /mapi/index.php?act=<name>&...; `user` = account or uid;
// values form-encoded; the reply is JSON with return/status/info. From Java: StubServer.admin("stub_order", "user=...&...").
//   stub_order    user= store=<store id>|mid=<merchant id> money= [status=00]  -> order_id. A new order is "10" (unpaid) and then
//                 gets `status` (default "00" confirmed: the referrers' 3-level commissions are credited). Shake cash-back needs 00 or 11.
//   stub_order    order_id= status=                                         -> change an order's status
//   stub_recharge user= money=                                              -> credit the account balance
//   stub_packet   [user=] [store=] money=<total> count= [random=1|0] [message=] [lat= lng= radius=|nationwide=1]
//                 -> transactionNo. Debits the sender's balance; a sender holding today's qualification moves to state "3".
//                 Without a position the store's position is used, without either the packet is nationwide.
//   stub_arrive   user=                                                     -> the user's grabbed packet money arrives now
//   stub_call     user= minutes=                                            -> record call-back minutes used this month
//   stub_sms      phone=                                                    -> the last text sent to the phone: info = text, num = its code or password
//   stub_config   <key>=<value>...                                          -> set seed config values, e.g. startTime=00:00:00 (the
//                 daily packet-qualification start, GMT+8), quota, sendWindow, bonusArriveSeconds, callQuota, takeMoneyLimit
//   stub_feed     <tag>=<value>...                                          -> set entries of the update XML feed, e.g. versionCode=2
//   stub_reset                                                              -> reload the seed
// Seeded accounts: 13800000001 / 123456 (uid 1001), 13800000002 / 654321 (uid 1002, referred by 1001).
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StubServer {
	static final int[] SOCKET_PORTS = {5288, 5299, 5566, 18888};
	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stub-server");
		t.setDaemon(true);
		return t;
	});
	private static final List<ServerSocket> SOCKETS = new ArrayList<>();
	private static volatile State state;
	private static HttpServer http;

	/** Starts the server once per JVM (a second class loader sees the stub.started flag and does nothing). */
	public static synchronized void start() {
		if (Boolean.getBoolean("stub.started")) return;
		try {
			state = new State(System.getProperty("stub.seed", "stubs/server/seed.json"));
			http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host()), port()), 50);
			http.createContext("/", StubServer::handle);
			http.setExecutor(POOL);
			Thread t = new Thread(http::start); // daemon parent, so the dispatcher thread is a daemon too
			t.setDaemon(true);
			t.start();
			t.join();
			for (int port : SOCKET_PORTS) listen(port);
			System.setProperty("stub.started", "true");
		} catch (IOException | InterruptedException e) {
			stop();
			throw new IllegalStateException("stub server: " + e, e);
		}
	}

	public static synchronized void stop() {
		if (http != null) http.stop(0);
		http = null;
		for (ServerSocket s : SOCKETS) try { s.close(); } catch (IOException ignored) { }
		SOCKETS.clear();
		System.clearProperty("stub.started");
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stub server: http " + host() + ":" + port() + ", sockets " + Arrays.toString(SOCKET_PORTS));
		Thread.currentThread().join();
	}

	/** Sends an admin entry (see the top of this file) to the running server, whichever class loader started it. */
	public static String admin(String act, String query) throws IOException {
		URL u = new URL("http://" + host() + ":" + port() + "/mapi/index.php?act=" + act + (query.isEmpty() ? "" : "&" + query));
		try (InputStream in = u.openConnection(Proxy.NO_PROXY).getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static int port() {
		return Integer.getInteger("stub.http.port", 18080);
	}

	/** The loopback address it listens on: the app's socket-host setting (another 127.x.y.z lets runs go side by side). */
	static String host() {
		return System.getProperty("mitun.socket.host", "127.0.0.1");
	}

	// ---------------------------------------------------------------- HTTP

	private static void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI().normalize();
			String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath().replaceAll("/{2,}", "/");
			Map<String, String> p = form(uri.getRawQuery());
			byte[] file = null;
			if ("POST".equals(ex.getRequestMethod())) {
				byte[] body = ex.getRequestBody().readAllBytes();
				String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
				if (type.startsWith("multipart/")) file = firstFile(body, type);
				else p.putAll(form(new String(body, StandardCharsets.UTF_8)));
			}
			String act = path.endsWith("/mapi/index.php") ? p.get("act") : path.matches("/mapi/\\w+") ? path.substring(6) : null;
			if ("stub_reset".equals(act)) {
				state = new State(System.getProperty("stub.seed", "stubs/server/seed.json"));
				json(ex, State.res(true, "reset"));
			} else if (act != null) json(ex, state.http(act, p, file));
			else if (path.endsWith("/shop.php")) json(ex, state.shop(p));
			else if (path.endsWith("/update_android_2.0.xml")) send(ex, 200, "text/xml; charset=utf-8", state.feed().getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/short_url/shorten.json")) {
				String q = String.valueOf(uri.getRawQuery());
				json(ex, state.shorten(q.contains("url_long=") ? q.substring(q.indexOf("url_long=") + 9) : ""));
			} else if (path.startsWith("/s/") && state.shortTarget(path.substring(3)) != null) {
				ex.getResponseHeaders().set("Location", state.shortTarget(path.substring(3)));
				send(ex, 302, "text/plain", new byte[0]);
			} else if (state.file(path) != null) send(ex, 200, "image/jpeg", state.file(path));
			else if (path.matches("(?i).*\\.(jpe?g|png|gif)")) send(ex, 200, "image/png", png(path));
			else {
				String html = state.html(path, p);
				if (html != null) send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
				else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void json(HttpExchange ex, JsonElement e) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", State.GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) ex.getResponseBody().write(body);
	}

	/** Form decoding, once (api.md §0.2: the app pre-encodes free text). */
	private static Map<String, String> form(String q) {
		Map<String, String> m = new HashMap<>();
		if (q == null) return m;
		for (String kv : q.split("&")) {
			int e = kv.indexOf('=');
			if (kv.isEmpty()) continue;
			try {
				m.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), "UTF-8"), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
			} catch (IllegalArgumentException | UnsupportedEncodingException x) {
				m.put(kv.substring(0, Math.max(e, 0)), kv.substring(e + 1));
			}
		}
		return m;
	}

	/** The bytes of the first file part of a multipart body. */
	private static byte[] firstFile(byte[] body, String type) {
		String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
		String s = new String(body, StandardCharsets.ISO_8859_1);
		int f = s.indexOf("filename=");
		int start = f < 0 ? -1 : s.indexOf("\r\n\r\n", f);
		int end = start < 0 ? -1 : s.indexOf("\r\n" + boundary, start + 4);
		return end < 0 ? null : Arrays.copyOfRange(body, start + 4, end);
	}

	/** A plain placeholder PNG, its colour from the path, its size from a "_WxH" in the path (else 160x120). */
	static byte[] png(String path) throws IOException {
		Matcher m = Pattern.compile("(\\d{2,4})x(\\d{2,4})").matcher(path);
		boolean sized = m.find();
		int w = sized ? Math.min(1280, Integer.parseInt(m.group(1))) : 160, h = sized ? Math.min(1280, Integer.parseInt(m.group(2))) : 120;
		int rgb = path.hashCode() & 0x7f7f7f | 0x404040;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				int c = y < h / 4 ? 0xffffff - rgb : rgb;
				raw.write(c >> 16); raw.write(c >> 8); raw.write(c);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { raw.writeTo(d); }
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(o, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
		chunk(o, "IDAT", z.toByteArray());
		chunk(o, "IEND", new byte[0]);
		return o.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		crc.update(t);
		crc.update(data);
		o.write(ByteBuffer.allocate(4).putInt(data.length).array());
		o.write(t);
		o.write(data);
		o.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	// ---------------------------------------------------------------- sockets (api.md §2)

	private static void listen(int port) throws IOException {
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getByName(host()), port), 50);
		SOCKETS.add(ss);
		POOL.execute(() -> {
			while (!ss.isClosed()) {
				try {
					Socket s = ss.accept();
					POOL.execute(() -> serve(port, s));
				} catch (IOException e) {
					if (!ss.isClosed()) e.printStackTrace();
				}
			}
		});
	}

	/** One request, one reply, then close: a line for 5288/5299 (plain) and 5566 (key + AES), a 2-byte length frame for 18888. */
	private static void serve(int port, Socket s) {
		try (Socket c = s) {
			c.setSoTimeout(20000);
			OutputStream out = c.getOutputStream();
			if (port == 18888) {
				DataInputStream in = new DataInputStream(c.getInputStream());
				byte[] b = new byte[in.readUnsignedShort()];
				in.readFully(b);
				String line = new String(b, StandardCharsets.UTF_8), key = line.substring(0, 16);
				byte[] r = encrypt(reply(decrypt(line.substring(16), key), key), key).getBytes(StandardCharsets.UTF_8);
				out.write(ByteBuffer.allocate(2 + r.length).putShort((short) r.length).put(r).array());
			} else {
				String line = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).readLine();
				if (line == null) return;
				String key = port == 5566 ? line.substring(0, 16) : null;
				String r = reply(key == null ? line : decrypt(line.substring(16), key), key);
				out.write(((key == null ? r : encrypt(r, key)) + "\n").getBytes(StandardCharsets.UTF_8));
			}
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String reply(String json, String key) {
		JsonObject q = json == null ? new JsonObject() : new JsonParser().parse(json).getAsJsonObject();
		return State.GSON.toJson(state.socket(q, key));
	}

	/** AES/ECB/PKCS5Padding, the 16-char key's bytes as the key, Base64 (standard, no line breaks); null on failure (api.md §2.2). */
	static String encrypt(String plain, String key) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
			return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return null;
		}
	}

	static String decrypt(String cipher, String key) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
			return new String(c.doFinal(Base64.getDecoder().decode(cipher.replaceAll("\\s", ""))), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
