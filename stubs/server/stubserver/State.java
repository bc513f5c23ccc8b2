// Stands in for the app's server (the real one is not available): its state, seeded from seed.json,
// and every HTTP and socket action of ../shared/api.md. All times are kept in epoch seconds.
package stubserver;

import com.google.gson.*;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.stream.*;

class State {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	static final String HOST = "http://www.app-server.example/";
	static final TimeZone CN = TimeZone.getTimeZone("GMT+8");

	static class User {
		int uid, fid, vip, callUsed;
		String email, pwd, user_name, signature = "", avatar = "./public/avatar/default.png", callMonth = "";
		double lat, lng, balance, cost_money, user_money, adv_money, tmem, fsmem, tsmem, transferred;
		long loc, qualAt, qualDeadline, sentAt;
		LinkedHashSet<Integer> favs = new LinkedHashSet<>();
	}

	final JsonObject cfg;
	final JsonArray feed;
	final List<JsonObject> cities, towns, types, stores, comments, events, advs, phoneAdvs, msgs, topics;
	final List<JsonObject> orders = new ArrayList<>(), packets = new ArrayList<>(), shares = new ArrayList<>(), cards = new ArrayList<>(),
			withdrawals = new ArrayList<>(), costs = new ArrayList<>(), outbox = new ArrayList<>();
	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<Integer, Set<Integer>> likes = new HashMap<>(), signups = new HashMap<>();
	final Map<Long, Integer> winners = new HashMap<>();
	final Map<String, String> shortUrls = new LinkedHashMap<>();
	/**
	 * Uploaded images live only in this map, keyed by the URL path they are served under, and are
	 * gone when the process ends.
	 */
	final Map<String, byte[]> files = new HashMap<>();
	int seq = 1;

	State(String seedFile) throws IOException {
		JsonObject s = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8)).getAsJsonObject();
		cfg = s.getAsJsonObject("config");
		feed = s.getAsJsonArray("feed");
		cities = list(s, "cities"); towns = list(s, "towns"); types = list(s, "types"); stores = list(s, "stores");
		comments = list(s, "comments"); events = list(s, "events"); advs = list(s, "advs"); phoneAdvs = list(s, "phoneAdvs");
		msgs = list(s, "msgs"); topics = list(s, "topics");
		long now = now();
		for (List<JsonObject> l : List.of(comments, msgs, topics))
			for (JsonObject o : l) o.addProperty("time", now - l(o, "ago"));
		for (JsonObject e : events)
			for (String k : new String[]{"submit_begin_time", "submit_end_time", "event_end_time"})
				if (e.has(k)) e.addProperty(k, now + l(e, k));
		for (JsonObject t : topics) {
			Set<Integer> set = new HashSet<>();
			if (t.has("likes")) t.getAsJsonArray("likes").forEach(e -> set.add(e.getAsInt()));
			likes.put(i(t, "id"), set);
		}
		for (JsonElement e : s.getAsJsonArray("users")) {
			User u = GSON.fromJson(e, User.class);
			if (u.loc > 0) u.loc = now - u.loc; // seed: seconds ago
			users.put(u.uid, u);
		}
	}

	// ---------------------------------------------------------------- HTTP actions (api.md §1)

	synchronized JsonElement http(String act, Map<String, String> p, byte[] file) {
		User u = auth(p);
		switch (act) {
		case "init": {
			JsonObject c = byId(cities, num(p.get("cur_city_id"), 0));
			if (c == null) c = cities.get(0);
			JsonObject r = res(true, "");
			r.addProperty("city_id", i(c, "id"));
			r.addProperty("city_name", s(c, "name"));
			JsonArray cl = new JsonArray();
			cl.add(obj("id", 0, "name", "全国", "py", "quanguo"));
			cities.forEach(x -> cl.add(pick(x, "id", "name", "py")));
			r.add("citylist", cl);
			int cid = i(c, "id");
			r.add("quanlist", arr(towns.stream().filter(t -> i(t, "city_id") == cid).map(t -> pick(t, "id", "name"))));
			r.add("deal_cate_list", arr(types.stream().map(t -> pick(t, "id", "name"))));
			r.addProperty("supplier_search", s(cfg, "searchTags"));
			return r;
		}
		case "login": {
			User x = account(p.get("email"));
			if (x == null) return res(false, "账号不存在");
			if (!x.pwd.equals(p.get("pwd"))) return res(false, "密码错误");
			JsonObject r = res(true, "登录成功");
			int a = level(x, 1).size(), b = level(x, 2).size(), c = level(x, 3).size();
			put(r, "uid", x.uid, "user_name", x.user_name, "user_avatar", abs(x.avatar), "signature", x.signature,
					"member_total", a + b + c, "member_total_direct", a, "member_total_indirect", b, "member_total_third", c);
			return r;
		}
		case "userxypoint": {
			if (u == null) return res(false, "请先登录");
			double[] pt = point(p, "latitude", "longitude");
			if (pt == null) return res(false, "坐标有误");
			u.lat = pt[0]; u.lng = pt[1]; u.loc = now();
			return res(true, "");
		}
		case "merchantlist_array": {
			double[] pt = point(p, "m_latitude", "m_longitude");
			JsonArray a = new JsonArray();
			for (String id : p.getOrDefault("id", "").split(",")) {
				JsonObject st = byId(stores, num(id, -1));
				if (st != null) a.add(store(st, pt, null));
			}
			JsonObject r = res(true, "");
			r.add("item", a);
			return r;
		}
		case "index": {
			int city = num(p.get("city_id"), 0);
			JsonObject r = res(true, "");
			r.add("advs", arr(advs.stream().filter(a -> city <= 0 || i(a, "city_id") == 0 || i(a, "city_id") == city)));
			return r;
		}
		case "adverlist": {
			if (u == null) return res(false, "请先登录");
			if ("1".equals(p.get("read"))) msgs.stream().filter(m -> i(m, "uid") == u.uid && i(m, "id") == num(p.get("id"), -1)).forEach(m -> m.addProperty("read", 1));
			boolean unread = "2".equals(p.get("state"));
			return page(msgs.stream().filter(m -> i(m, "uid") == u.uid && (!unread || i(m, "read") == 0))
					.sorted(Comparator.comparingLong((JsonObject m) -> l(m, "time")).reversed()).map(m -> {
						JsonObject o = pick(m, "id", "read", "type", "supplier_id", "title", "content", "adver_img");
						o.addProperty("create_time", l(m, "time") - ("app_store".equals(s(m, "type")) ? 0 : 28800));
						return o;
					}), p, 10);
		}
		case "drop_pm": {
			if (u == null) return res(false, "请先登录");
			Set<Integer> ids = ids(p.get("pm_key"));
			boolean ok = msgs.removeIf(m -> i(m, "uid") == u.uid && ids.contains(i(m, "id")));
			return res(ok, ok ? "删除成功" : "没有可删除的消息");
		}
		case "merchantlist": {
			double[] pt = point(p, "m_latitude", "m_longitude");
			int city = num(p.get("city_id"), 0), cate = num(p.get("cate_id"), 0), quan = num(p.get("quan_id"), 0);
			String kw = p.getOrDefault("keyword", "").trim(), order = p.getOrDefault("order", "");
			boolean pos = "1".equals(p.get("posid"));
			Stream<JsonObject> st = stores.stream().filter(x -> (city <= 0 || i(x, "city_id") == city) && (cate <= 0 || i(x, "cate_id") == cate)
					&& (quan <= 0 || i(x, "quan_id") == quan) && (!pos || payable(x))
					&& (kw.isEmpty() || (s(x, "name") + s(x, "address") + s(x, "tags") + s(byId(types, i(x, "cate_id")), "name")).contains(kw)));
			Comparator<JsonObject> c;
			if ("avg_point".equals(order)) c = Comparator.comparingDouble((JsonObject x) -> -d(x, "avg_point"));
			else if ("good_discount".equals(order)) c = Comparator.comparingDouble((JsonObject x) -> -d(x, "maxRate"));
			else if (pt != null) c = Comparator.comparingInt((JsonObject x) -> { Integer m = dist(x, pt); return m == null ? Integer.MAX_VALUE : m; });
			else c = Comparator.comparingInt((JsonObject x) -> i(x, "id"));
			return page(st.sorted(c).map(x -> store(x, pt, null)), p, 10);
		}
		case "merchantdetail": {
			JsonObject st = byId(stores, num(p.get("id"), -1));
			if (st == null) return res(false, "商家不存在");
			JsonObject r = res(true, "");
			r.add("store_info", store(st, null, u == null ? new User() : u));
			r.add("comment", arr(comments.stream().filter(c -> i(c, "store") == i(st, "id"))
					.sorted(Comparator.comparingLong((JsonObject c) -> l(c, "time")).reversed())
					.map(c -> obj("user_name", s(c, "user_name"), "create_time_format", fmt(l(c, "time"), "yyyy-MM-dd HH:mm"), "content", s(c, "content")))));
			return r;
		}
		case "supplier_fav": {
			if (u == null) return res(false, "请先登录");
			int tid = num(p.get("tid"), -1);
			if (byId(stores, tid) == null) return res(false, "商家不存在");
			if ("1".equals(p.get("type"))) return u.favs.add(tid) ? res(true, "收藏成功") : res(false, "您已收藏过该商家");
			return u.favs.remove(tid) ? res(true, "已取消收藏") : res(false, "您还没有收藏该商家");
		}
		case "my_fav": {
			if (u == null) return res(false, "请先登录");
			List<Integer> f = new ArrayList<>(u.favs);
			Collections.reverse(f);
			return page(f.stream().map(id -> byId(stores, id)).filter(Objects::nonNull).map(st -> {
				JsonObject o = store(st, null, null);
				put(o, "address", s(st, "address"), "tel", s(st, "tel"), "preview", abs(s(st, "preview")));
				return o;
			}), p, 10);
		}
		case "drop_fav": {
			if (u == null) return res(false, "请先登录");
			boolean ok = u.favs.removeAll(ids(p.get("id")));
			return res(ok, ok ? "删除成功" : "没有可删除的收藏");
		}
		case "nearbyuser": {
			double[] pt = point(p, "m_latitude", "m_longitude");
			return page(users.values().stream().filter(x -> x.loc > 0).sorted(Comparator.comparingDouble((User x) -> pt == null ? -x.loc : meters(pt[0], pt[1], x.lat, x.lng)))
					.map(x -> {
						JsonObject o = obj("id", x.uid, "uid", x.uid, "user_name", x.user_name, "user_avatar", abs(x.avatar), "signature", x.signature,
								"locate_time_format", fmt(x.loc, "yyyy-MM-dd HH:mm"));
						if (pt != null) o.addProperty("distance", meters(pt[0], pt[1], x.lat, x.lng));
						return o;
					}), p, 10);
		}
		case "eventlist": {
			boolean mine = "1".equals(p.get("mine"));
			if (mine && u == null) return res(false, "请先登录");
			int city = num(p.get("city_id"), 0);
			return page(events.stream().filter(e -> mine ? signups.getOrDefault(i(e, "id"), Set.of()).contains(u.uid) : city <= 0 || i(e, "city_id") == city)
					.sorted(Comparator.comparingInt((JsonObject e) -> -i(e, "id"))).map(e -> event(e, true)), p, 10);
		}
		case "eventdetail": {
			JsonObject e = byId(events, num(p.get("event_id"), -1));
			if (e == null) return res(false, "活动不存在");
			if (!"bm".equals(p.get("act_2"))) {
				JsonObject r = res(true, "");
				r.add("item", event(e, false));
				return r;
			}
			if (u == null) return res(false, "请先登录后再报名");
			long now = now(), b = l(e, "submit_begin_time"), end = l(e, "submit_end_time");
			Set<Integer> set = signups.computeIfAbsent(i(e, "id"), k -> new LinkedHashSet<>());
			if (b != 0 && now < b) return res(false, "报名尚未开始");
			if (end != 0 && now > end) return res(false, "报名已结束");
			if (set.contains(u.uid)) return res(false, "您已报名该活动");
			if (i(e, "event_count") > 0 && i(e, "submit_count") + set.size() >= i(e, "event_count")) return res(false, "名额已抢光");
			set.add(u.uid);
			return res(true, "报名成功");
		}
		case "mymemberlist": {
			if (u == null) return res(false, "请先登录");
			int lv = List.of("tid", "sid", "fid").indexOf(p.getOrDefault("where", "")) + 1;
			List<User> l = new ArrayList<>();
			for (int k = 1; k <= 3; k++) if (lv == 0 || lv == k) l.addAll(level(u, k));
			return page(l.stream().map(x -> obj("id", x.uid, "user_name", x.user_name, "mobile", x.email)), p, 10);
		}
		case "nearbysharelist": {
			int city = num(p.get("city_id"), 0);
			return page(topics.stream().filter(t -> city <= 0 || i(t, "city_id") == city).sorted(Comparator.comparingLong((JsonObject t) -> -l(t, "time")))
					.map(t -> topic(t, u)), p, 10);
		}
		case "mytopic": {
			if (u == null) return res(false, "请先登录");
			return page(topics.stream().filter(t -> i(t, "user_id") == u.uid).sorted(Comparator.comparingLong((JsonObject t) -> -l(t, "time")))
					.map(t -> topic(t, u)), p, 10);
		}
		case "delete_topic": {
			if (u == null) return res(false, "请先登录");
			int id = num(p.get("id"), -1);
			boolean ok = topics.removeIf(t -> i(t, "id") == id && i(t, "user_id") == u.uid);
			return res(ok, ok ? "删除成功" : "只能删除自己的说说");
		}
		case "publish_topic": {
			if (u == null) return res(false, "请先登录");
			JsonObject t = p.containsKey("id") ? byId(topics, num(p.get("id"), -1)) : null;
			if (p.containsKey("id") && (t == null || i(t, "user_id") != u.uid)) return res(false, "说说不存在");
			if (t == null) {
				if (p.getOrDefault("content", "").trim().isEmpty() && file == null) return res(false, "请输入内容");
				t = obj("id", nextId(topics), "user_id", u.uid, "city_id", num(p.get("city_id"), 0), "content", p.getOrDefault("content", "").trim(), "images", new JsonArray(), "time", now());
				topics.add(t);
			}
			if (file != null) {
				String path = "public/topic/t" + i(t, "id") + "_" + seq++ + ".jpg";
				files.put("/" + path, file);
				t.getAsJsonArray("images").add(obj("path", "./" + path, "o_path", "./" + path));
			}
			return put(res(true, "发布成功"), "id", i(t, "id"));
		}
		case "point_like": {
			if (u == null) return res(false, "请先登录");
			Set<Integer> set = byId(topics, num(p.get("tid"), -1)) == null ? null : likes.computeIfAbsent(num(p.get("tid"), -1), k -> new HashSet<>());
			if (set == null) return res(false, "说说不存在");
			if ("1".equals(p.get("type"))) return set.add(u.uid) ? res(true, "点赞成功") : res(false, "您已赞过");
			return set.remove(u.uid) ? res(true, "已取消赞") : res(false, "您还没有赞过");
		}
		case "updateaccount": {
			if (u == null) return res(false, account(p.get("email")) == null ? "账号不存在" : "原密码错误");
			String np = p.get("upd_password"), name = p.get("upd_user_name"), sign = p.get("upd_signature");
			if (np != null && !np.matches("[A-Za-z0-9]{6}")) return res(false, "密码只限于6位,无特殊符号!");
			if (name != null && name.trim().isEmpty()) return res(false, "用户名不能为空");
			if (np == null && name == null && sign == null) return res(false, "没有要修改的内容");
			if (np != null) u.pwd = np;
			if (name != null) u.user_name = name.trim();
			if (sign != null) u.signature = sign.trim();
			return res(true, "修改成功");
		}
		case "avatar": {
			if (u == null) return res(false, "请先登录");
			if (file == null || file.length == 0) return res(false, "没有收到图片");
			String path = "public/avatar/u" + u.uid + "_" + seq++ + ".jpg";
			files.put("/" + path, file);
			u.avatar = "./" + path;
			JsonObject r = res(true, "上传成功");
			r.addProperty("user_avatar", abs(u.avatar));
			return r;
		}
		case "register": {
			String email = p.getOrDefault("email", "").trim(), pwd = p.getOrDefault("password", ""), ref = p.getOrDefault("user_fid", "").trim();
			if (!email.matches("\\w{4,20}")) return res(false, "账号有误");
			if (account(email) != null) return res(false, "该账号已注册");
			if (!pwd.matches("[A-Za-z0-9]{6}")) return res(false, "密码只限于6位,无特殊符号!");
			User f = ref.isEmpty() ? null : any(ref);
			if (!ref.isEmpty() && f == null) return res(false, "推荐人不存在");
			User x = new User();
			x.uid = users.keySet().stream().max(Integer::compare).orElse(1000) + 1;
			x.email = email; x.pwd = pwd;
			x.user_name = p.getOrDefault("user_name", "").trim().isEmpty() ? "zsb" + x.uid : p.get("user_name").trim();
			x.fid = f == null ? 0 : f.uid;
			users.put(x.uid, x);
			if (f != null && d(cfg, "referralReward") > 0) {
				f.adv_money = r2(f.adv_money + d(cfg, "referralReward"));
				credit(f, "adv_money", "推荐会员 " + x.user_name + " 注册奖励", d(cfg, "referralReward"));
			}
			msgs.add(obj("id", nextId(msgs), "uid", x.uid, "type", "通知", "title", "注册成功", "content", "欢迎加入惠享，您的账号是 " + email, "supplier_id", 0, "read", 0, "time", now()));
			return res(true, "注册成功");
		}
		case "send_password": {
			String email = p.getOrDefault("email", ""), pwd = p.getOrDefault("password", "");
			if (account(email) != null) return res(false, "该手机号已注册");
			if (!email.matches("1\\d{10}") || !pwd.matches("[A-Za-z0-9]{6}")) return res(false, "手机号或密码有误");
			sms(email, "您的惠享登录密码是 " + pwd, pwd, false);
			return res(true, "密码已发送");
		}
		case "call_time": {
			if (u == null) return obj("return", 0, "status", 0, "info", 0, "free", 0, "time", i(cfg, "callQuota"));
			return obj("return", 1, "status", 1, "info", Math.max(0, i(cfg, "callQuota") - used(u)), "free", u.vip, "time", i(cfg, "callQuota"));
		}
		case "callback": {   // the server rings the user, then the callee; each call uses a minute at least (stub_call adds the rest)
			if (u == null) return res(false, "请先登录");
			if (!p.getOrDefault("phone", "").matches("\\d{3,20}")) return res(false, "号码有误，回拨失败！");
			if (u.vip != 1 && used(u) >= i(cfg, "callQuota")) return res(false, "本月免费通话时长已用完");
			// This stub places no call: a successful callback only counts one minute in callUsed.
			u.callUsed++;
			return res(true, "回拨成功，请注意接听来电");
		}
		case "webtel_ini": {
			JsonObject r = res(true, "");
			r.add("item", arr(phoneAdvs.stream().map(a -> pick(a, "img", "type"))));
			return r;
		}
		default:
			return act.startsWith("stub_") ? admin(act, p) : res(false, "未知操作 " + act);
		}
	}

	/** Admin entries for what the billing screens would create; documented at the top of StubServer. */
	private JsonObject admin(String act, Map<String, String> p) {
		User u = any(p.getOrDefault("user", ""));
		double money = dbl(p.get("money"));
		switch (act) {
		case "stub_config":
			p.forEach((k, v) -> { if (cfg.has(k) && cfg.get(k).isJsonPrimitive()) cfg.addProperty(k, v); });
			return put(res(true, ""), "config", cfg);
		case "stub_feed":
			p.forEach((k, v) -> feed.forEach(e -> { if (e.getAsJsonArray().get(0).getAsString().equals(k)) e.getAsJsonArray().set(1, new JsonPrimitive(v)); }));
			return res(true, "");
		case "stub_recharge":
			if (u == null || !(money > 0)) return res(false, "用户或金额有误");
			u.balance = r2(u.balance + money);
			return put(res(true, "充值成功"), "balance", u.balance);
		case "stub_call":
			if (u == null) return res(false, "用户有误");
			used(u);
			u.callUsed += num(p.get("minutes"), 0);
			return put(res(true, ""), "left", Math.max(0, i(cfg, "callQuota") - u.callUsed));
		case "stub_sms": {
			JsonObject m = null;
			for (JsonObject x : outbox) if (s(x, "phone").equals(p.get("phone"))) m = x;
			return m == null ? res(false, "没有短信") : put(res(true, s(m, "text")), "num", s(m, "num"));
		}
		case "stub_arrive":
			if (u == null) return res(false, "用户有误");
			shares.stream().filter(x -> i(x, "uid") == u.uid).forEach(x -> x.addProperty("arrive", now()));
			return res(true, "");
		case "stub_order": {
			JsonObject o = orders.stream().filter(x -> s(x, "order_id").equals(p.get("order_id"))).findFirst().orElse(null);
			String status = p.getOrDefault("status", "00");
			if (o == null) {
				JsonObject st = p.containsKey("mid") ? stores.stream().filter(x -> i(x, "mid") == num(p.get("mid"), -1)).findFirst().orElse(null)
						: byId(stores, num(p.get("store"), -1));
				if (u == null || st == null || i(st, "mid") == 0 || !(money > 0)) return res(false, "用户、商家或金额有误");
				o = obj("order_id", fmt(now(), "yyyyMMddHHmmss") + String.format("%04d", seq++), "uid", u.uid, "store", i(st, "id"), "merchant_id", i(st, "mid"),
						"merchant_name", s(st, "name"), "order_time", fmt(now(), "yyyy-MM-dd HH:mm:ss"), "order_money", r2(money), "transaction_status", "10");
				orders.add(o);
			}
			boolean confirm = "00".equals(status) && !"00".equals(s(o, "transaction_status"));
			o.addProperty("transaction_status", status);
			if (confirm) {
				User x = users.get(i(o, "uid"));
				JsonArray rates = cfg.getAsJsonArray("commission");
				for (int k = 0; k < 3 && (x = users.get(x.fid)) != null; k++) {
					double c = r2(d(o, "order_money") * rates.get(k).getAsDouble());
					if (c <= 0) continue;
					x.user_money = r2(x.user_money + c);
					if (k == 0) x.tmem = r2(x.tmem + c); else if (k == 1) x.fsmem = r2(x.fsmem + c); else x.tsmem = r2(x.tsmem + c);
					credit(x, "user_money", (k + 1) + "级会员在" + s(o, "merchant_name") + "消费提成", c);
				}
			}
			return put(res(true, ""), "order_id", s(o, "order_id"));
		}
		case "stub_packet": {
			JsonObject st = byId(stores, num(p.get("store"), -1));
			int count = num(p.get("count"), 0);
			boolean random = !"0".equals(p.get("random"));
			if (u == null && st == null) return res(false, "需要发送人或商家");
			if (count < 1 || count > 998 || !(money >= 0.01 * count)) return res(false, "红包金额或数量有误");
			if (u != null) {
				if (u.balance < money) return res(false, "余额不足");
				u.balance = r2(u.balance - money);
				long start = lastStart(now());
				if (u.qualAt >= start && now() < u.qualDeadline) u.sentAt = now();
			}
			double[] pt = point(p, "lat", "lng");
			if (pt == null && st != null && !s(st, "ypoint").isEmpty()) pt = new double[]{Double.parseDouble(s(st, "ypoint")), Double.parseDouble(s(st, "xpoint"))};
			boolean nation = "1".equals(p.get("nationwide")) || pt == null;
			JsonObject k = obj("transactionNo", "HB" + fmt(now(), "yyyyMMddHHmmss") + String.format("%04d", seq++), "uid", u == null ? 0 : u.uid,
					"store", st == null ? 0 : i(st, "id"), "total", r2(money), "count", count, "left", count, "leftMoney", r2(money), "random", random ? 1 : 0,
					"message", p.getOrDefault("message", ""), "nationwide", nation ? 1 : 0, "radius", num(p.get("radius"), i(cfg, "packetRadius")),
					"lat", pt == null ? 0 : pt[0], "lng", pt == null ? 0 : pt[1], "time", now());
			packets.add(k);
			return put(res(true, "红包已发出"), "transactionNo", s(k, "transactionNo"));
		}
		default:
			return res(false, "未知操作 " + act);
		}
	}

	// ---------------------------------------------------------------- shop.php, feed, short urls, pages (api.md §3)

	synchronized JsonObject shop(Map<String, String> p) {
		String phone = p.getOrDefault("phone", p.getOrDefault("email", ""));
		if ("check_appfield".equals(p.get("act"))) {
			boolean verify = "1".equals(p.get("verify"));
			if (!phone.matches("1\\d{10}") || !p.getOrDefault("num", "").matches("\\d{4,8}")) return res(false, "手机号或验证码有误");
			if (!verify && account(phone) != null) return res(false, "该手机号已注册");
			sms(phone, "您的惠享验证码是 " + p.get("num"), p.get("num"), verify);
			return res(true, "验证码已发送");
		}
		if ("send_password_phone".equals(p.get("act"))) {
			User u = account(phone);
			String pwd = p.getOrDefault("code", "");
			if (u == null) return res(false, "该手机号未注册");
			if (outbox.stream().noneMatch(m -> s(m, "phone").equals(phone) && i(m, "verify") == 1 && now() - l(m, "time") < 1800)) return res(false, "请先获取验证码");
			if (!pwd.matches("[A-Za-z0-9]{6}")) return res(false, "密码只限于6位,无特殊符号!");
			u.pwd = pwd;
			return res(true, "密码修改成功");
		}
		return res(false, "未知操作");
	}

	synchronized String feed() {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n");
		for (JsonElement e : feed) {
			String k = e.getAsJsonArray().get(0).getAsString();
			b.append('<').append(k).append('>').append(esc(e.getAsJsonArray().get(1).getAsString())).append("</").append(k).append(">\n");
		}
		return b.append("</update>\n").toString();
	}

	synchronized JsonArray shorten(String longUrl) {
		String code = shortUrls.entrySet().stream().filter(x -> x.getValue().equals(longUrl)).map(Map.Entry::getKey).findFirst().orElse(null);
		if (code == null) shortUrls.put(code = Integer.toString(shortUrls.size() + 1, 36), longUrl);
		JsonArray a = new JsonArray();
		a.add(obj("url_short", "http://www.app.example/s/" + code, "url_long", longUrl, "type", 0));
		return a;
	}

	/** The long URL of a short code; tolerates the Base64 id that some callers append to a short URL (api.md §6.9). */
	synchronized String shortTarget(String code) {
		return shortUrls.get(code.replaceFirst("uid=.*", ""));
	}

	synchronized byte[] file(String path) {
		byte[] f = files.get(path);
		return f != null || !path.startsWith("/mapi/") ? f : files.get(path.substring(5));
	}

	/** Small HTML pages: the store share page, the invite pages (referrer from the Base64 uid) and the help/rule pages. */
	synchronized String html(String path, Map<String, String> p) {
		User ref = null;
		try {
			ref = users.get(Integer.parseInt(new String(Base64.getDecoder().decode(p.getOrDefault("uid", "").replace("=", "")), StandardCharsets.UTF_8)));
		} catch (RuntimeException e) { /* no referrer */ }
		String body;
		if (path.endsWith("store_view.php")) {
			JsonObject st = byId(stores, num(p.get("id"), -1));
			if (st == null) return null;
			body = "<h1>" + esc(s(st, "name")) + "</h1><p>" + esc(s(st, "address")) + "</p><p>" + esc(s(st, "tel")) + "</p>" + s(st, "brief");
		} else if (path.contains("invite")) {
			body = "<h1>注册惠享</h1><p>" + (ref == null ? "" : "您的好友 " + esc(ref.user_name) + " 邀请您加入，注册时填写推荐人 " + esc(ref.email)) + "</p>";
		} else if (path.endsWith(".html")) {
			body = "<h1>" + esc(path.substring(path.lastIndexOf('/') + 1)) + "</h1><p>" + esc(path) + "</p>";
		} else return null;
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>惠享</title></head><body>" + body + "</body></html>";
	}

	// ---------------------------------------------------------------- sockets (api.md §2)

	/** key: the AES key of a 5566/18888 request (the uid for deleteOrder, whose JSON names no user), else null. */
	synchronized JsonObject socket(JsonObject q, String key) {
		String t = s(q, "user_type");
		long now = now();
		String who = key == null ? "" : key.replaceFirst("^[0C]+", "");
		for (String k : new String[]{"id", "uid", "memberId", "user_id"}) if (q.has(k)) { who = s(q, k); break; }
		User u = users.get(num(who.replace("C", ""), -1));
		switch (t) {
		case "appQuery": {
			JsonObject r = obj("result", u == null ? 0 : 1);
			if (u != null) {
				double[] pt = new double[]{d(q, "yPoint"), d(q, "xPoint")};
				long near = packets.stream().filter(k -> i(k, "nationwide") == 0 && meters(pt[0], pt[1], d(k, "lat"), d(k, "lng")) <= i(k, "radius")).count();
				long open = grabbable(u, pt).size();
				put(r, "canTakeMoney", u.balance, "cost_money", u.cost_money, "user_money", u.user_money, "adv_money", u.adv_money, "tmem_money", u.tmem,
						"fsmem_money", u.fsmem, "tsmem_money", u.tsmem, "availableBonusBalance", bonus(u, 2), "unconfirmedBonusBalance", bonus(u, 1),
						"transferBonusAmount", u.transferred, "rows", open == 0 && near > 0 ? -1 : open);
			}
			long start = todayStart(now), next = now < start ? start : start + 86400, last = lastStart(now);
			String state;
			long time;
			if (u != null && u.sentAt >= last) { state = "3"; time = next - now; }
			else if (u != null && u.qualAt >= last && now < u.qualDeadline) { state = "2"; time = u.qualDeadline - now; }
			else if (now < start) { state = "0"; time = start - now; }
			else { state = "1"; time = Math.max(0, i(cfg, "quota") - winners.getOrDefault(start, 0)); }
			return put(r, "state", state, "startTime", s(cfg, "startTime"), "time", time);
		}
		case "getBonusEnvelope": {
			long start = todayStart(now);
			if (u == null || now < start || u.qualAt >= start || u.sentAt >= start || winners.getOrDefault(start, 0) >= i(cfg, "quota"))
				return obj("result", 0, "msg", "暂无资格");
			winners.merge(start, 1, Integer::sum);
			u.qualAt = now;
			u.qualDeadline = now + i(cfg, "sendWindow");
			return obj("result", 1, "msg", "抢到发红包资格");
		}
		case "queryUserRandomRateList": {
			JsonArray max = new JsonArray(), free = new JsonArray();
			for (JsonElement m : q.getAsJsonArray("merchantId")) {
				JsonObject st = byMid(m.getAsInt());
				max.add(st == null ? 0 : d(st, "maxRate"));
				free.add(st == null ? 0 : i(st, "free"));
			}
			return obj("result", 1, "maxRate", max, "free", free);
		}
		case "queryUserRandomRate": {
			JsonObject st = byMid(i(q, "merchantId"));
			if (st == null) return obj("result", 0, "msg", "商家不支持线上支付");
			JsonObject r = obj("result", 1, "minRate", d(st, "minRate"), "maxRate", d(st, "maxRate"), "free", i(st, "free"), "isEvnt", i(st, "isEvnt"),
					"isLimit", d(st, "isLimit"), "isWait", i(st, "isWait"), "isToast", s(st, "isToast"), "isShare", i(st, "isShare"), "meter", i(st, "meter"));
			for (String k : new String[]{"share_Title", "share_Conent", "share_URL", "order_Title", "order_Conent", "order_other"}) r.addProperty(k, s(st, k));
			return r;
		}
		case "queryTransactionOrder": {
			if (u == null) return obj("result", 0, "total", 0, "page", 1, "rows", new JsonArray());
			String status = s(q, "transactionStatus"), from = s(q, "start_date"), to = s(q, "end_date");
			return rows(orders.stream().filter(o -> i(o, "uid") == u.uid && !o.has("deleted") && (status.isEmpty() || status.equals(s(o, "transaction_status")))
					&& inRange(s(o, "order_time"), from, to)).sorted(Comparator.comparing((JsonObject o) -> s(o, "order_id")).reversed())
					.map(o -> pick(o, "order_id", "merchant_id", "merchant_name", "order_time", "order_money", "transaction_status")), q);
		}
		case "deleteOrder": {
			JsonObject o = order(u, s(q, "order_id"));
			if (o == null) return obj("result", 0);
			o.addProperty("transaction_status", s(q, "orderState").isEmpty() ? "01" : s(q, "orderState"));
			o.addProperty("deleted", 1);
			return obj("result", 1);
		}
		case "queryUserRandomBalance": {
			JsonObject o = order(u, s(q, "transactionNo"));
			if (o == null || !List.of("00", "11").contains(s(o, "transaction_status"))) return obj("result", 0, "msg", 0, "text", "订单不存在或未支付");
			if (!o.has("back")) {
				JsonObject st = byId(stores, i(o, "store"));
				double min = d(st, "minRate"), max = d(st, "maxRate"), v = r2(d(o, "order_money") * (min + Math.random() * (max - min)));
				o.addProperty("back", v);
				u.cost_money = r2(u.cost_money + v);
				credit(u, "cost_money", "在" + s(o, "merchant_name") + "消费返现", v);
			}
			return obj("result", 1, "msg", d(o, "back"), "text", "恭喜您获得返现 " + String.format("%.2f", d(o, "back")) + " 元");
		}
		case "queryBankCardCode": {
			if (u == null) return obj("result", "0", "cardbalance", 0);
			return obj("result", arr(cards.stream().filter(c -> i(c, "uid") == u.uid).map(c -> pick(c, "bankName", "bankCardCode", "bankCardName"))), "cardbalance", u.balance);
		}
		case "addBankCardCode": {
			String code = s(q, "bankCardCode"), idNo = s(q, "userCardNo");
			if (u == null || !code.matches("\\d{15,19}") || !(idNo.length() == 15 || idNo.length() == 18) || s(q, "bankName").isEmpty() || s(q, "bankCardName").isEmpty()
					|| cards.stream().anyMatch(c -> i(c, "uid") == u.uid && s(c, "bankCardCode").equals(code))) return obj("result", 0);
			JsonObject c = pick(q, "bankName", "bankCardCode", "bankCardName", "userCardNo", "s_province", "s_city", "s_county");
			c.addProperty("uid", u.uid);
			cards.add(c);
			return obj("result", 1);
		}
		case "deleteBankCardCode": {
			User x = account(s(q, "phone"));
			boolean ok = x != null && md5(x.pwd).equalsIgnoreCase(s(q, "password"))
					&& cards.removeIf(c -> i(c, "uid") == x.uid && s(c, "bankCardCode").equals(s(q, "bankCardCode")));
			return obj("result", ok ? 1 : 0);
		}
		case "withdraw": {
			double m = dbl(s(q, "balance"));
			JsonObject c = u == null ? null : cards.stream().filter(x -> i(x, "uid") == u.uid && s(x, "bankCardCode").equals(s(q, "bankCardCode"))).findFirst().orElse(null);
			if (c == null) return obj("result", 0, "remark", "银行卡不存在");
			if (!(m >= i(cfg, "takeMoneyLimit"))) return obj("result", 0, "remark", "提现金额不能低于" + i(cfg, "takeMoneyLimit") + "元");
			if (m > u.balance) return obj("result", 0, "remark", "可提现金额不足");
			// No bank transfer happens here: the stub deducts the balance and records a withdrawal
			// in state 00, which no method of this class changes afterwards.
			u.balance = r2(u.balance - m);
			String time = s(q, "createTime").isEmpty() ? fmt(now, "yyyy-MM-dd HH:mm:ss") : s(q, "createTime");
			withdrawals.add(obj("uid", u.uid, "bankName", s(c, "bankName"), "bankCardCode", s(c, "bankCardCode"), "createTime", time, "money", r2(m), "state", "00"));
			return obj("result", 1);
		}
		case "findWithdraw": {
			String st = s(q, "state");
			Comparator<JsonObject> c = Comparator.comparing((JsonObject w) -> s(w, "createTime"));
			return rows(withdrawals.stream().filter(w -> u != null && i(w, "uid") == u.uid && (st.isEmpty() || st.equals(s(w, "state"))))
					.sorted("asc".equals(s(q, "sortDir")) ? c : c.reversed()).map(w -> pick(w, "bankName", "createTime", "money", "state")), q);
		}
		case "userFRAllCost": {
			String kind = s(q, "type");
			List<JsonObject> l = new ArrayList<>(costs);
			Collections.reverse(l);
			return rows(l.stream().filter(c -> u != null && i(c, "uid") == u.uid && (kind.isEmpty() || kind.equals(s(c, "kind"))))
					.map(c -> pick(c, "type", "money", "createTime", "transState")), q);
		}
		case "grabBonus":
			return obj("result", 1, "rows", u == null ? new JsonArray() : arr(grabbable(u, new double[]{d(q, "yPoint"), d(q, "xPoint")}).stream().map(this::grab)));
		case "queryNationwideBonus":
			return obj("result", 1, "rows", u == null || u.sentAt < lastStart(now) ? new JsonArray()
					: arr(packets.stream().filter(k -> i(k, "nationwide") == 1 && i(k, "left") > 0 && !grabbed(u, k)).map(this::grab)));
		case "grabBonusResult": {
			JsonObject k = packets.stream().filter(x -> s(x, "transactionNo").equals(s(q, "transactionNo"))).findFirst().orElse(null);
			if (u == null || k == null || i(k, "left") <= 0 || grabbed(u, k)) return obj("result", 0, "bonusValue", 0);
			int left = i(k, "left");
			double lm = d(k, "leftMoney"), v;
			if (left == 1) v = lm;
			else if (i(k, "random") == 0) v = r2(d(k, "total") / i(k, "count"));
			else v = Math.max(0.01, Math.min(r2(lm - 0.01 * (left - 1)), r2(Math.random() * 2 * lm / left)));
			k.addProperty("left", left - 1);
			k.addProperty("leftMoney", r2(lm - v));
			shares.add(obj("transactionNo", s(k, "transactionNo"), "uid", u.uid, "value", v, "time", now, "arrive", now + i(cfg, "bonusArriveSeconds"), "status", 1));
			return obj("result", 1, "bonusValue", v);
		}
		case "queryBonus": {
			String from = s(q, "start_date"), to = s(q, "end_date");
			List<JsonObject> l = new ArrayList<>(shares);
			Collections.reverse(l);
			JsonObject r = rows(l.stream().filter(x -> u != null && i(x, "uid") == u.uid && inRange(fmt(l(x, "time"), "yyyy-MM-dd"), from, to)).map(x -> {
				JsonObject k = packets.stream().filter(y -> s(y, "transactionNo").equals(s(x, "transactionNo"))).findFirst().get();
				return obj("receiveTime", fmt(l(x, "time"), "yyyy-MM-dd HH:mm:ss"), "name", sender(k), "revocationStatus", status(x), "bonusValue", d(x, "value"));
			}), q);
			return put(r, "unconfirmedBonusBalance", u == null ? 0 : bonus(u, 1), "availableBonusBalance", u == null ? 0 : bonus(u, 2));
		}
		case "bonusTransfer": {
			if (u == null) return obj("bonusValue", 0, "result", "用户不存在");
			double v = bonus(u, 2);
			if (v <= 0) return obj("bonusValue", 0, "result", "您当前没有可转出的红包余额");
			shares.stream().filter(x -> i(x, "uid") == u.uid && status(x) == 2).forEach(x -> x.addProperty("status", 3));
			u.balance = r2(u.balance + v);
			u.transferred = r2(u.transferred + v);
			return obj("bonusValue", v, "result", "转出成功");
		}
		case "merchantQuerySentBonus":
		case "memberQuerySentBonus": {
			String date = s(q, "date");
			List<JsonObject> l = packets.stream().filter(k -> u != null && i(k, "uid") == u.uid && fmt(l(k, "time"), "yyyy-MM-dd").startsWith(date)).collect(Collectors.toList());
			double sum = r2(l.stream().mapToDouble(k -> d(k, "total")).sum());
			if (t.startsWith("member")) return obj("result", 1, "bonusValue", sum, "total", l.size());
			Collections.reverse(l);
			return put(rows(l.stream().map(k -> obj("transactionNo", s(k, "transactionNo"), "bonusValue", d(k, "total"), "bonusCount", i(k, "count"),
					"surplusCount", i(k, "left"), "adver_content", s(k, "message"), "createTime", fmt(l(k, "time"), "yyyy-MM-dd HH:mm:ss"))), q), "totalAmount", sum);
		}
		case "query":
			return u == null ? obj("result", 0, "msg", "用户不存在") : obj("result", 1, "amt", String.format("%.2f", u.balance));
		default:
			return obj("result", 0, "msg", "unknown user_type " + t);
		}
	}

	// ---------------------------------------------------------------- helpers

	private JsonObject store(JsonObject st, double[] pt, User detail) {
		JsonObject o = pick(st, "id", "mid", "name", "logo", "api_address", "avg_point", "posId", "xpoint", "ypoint");
		o.addProperty("comment_count", comments.stream().filter(c -> i(c, "store") == i(st, "id")).count());
		Integer m = dist(st, pt);
		if (m != null) o.addProperty("distance", m);
		if (detail != null) {
			o = put(o, "dp_count", i(o, "comment_count"), "fav_status", detail.favs.contains(i(st, "id")) ? 1 : 0);
			for (String k : new String[]{"address", "tel", "index_img", "preview", "store_introduce", "brief", "seo_keyword", "adv_name", "adv_other", "adv_brief", "diy_field"})
				if (st.has(k)) o.add(k, st.get(k));
		}
		return o;
	}

	private JsonObject event(JsonObject e, boolean absIcon) {
		JsonObject o = pick(e, "id", "name", "brief", "address", "content", "event_count");
		o.addProperty("icon", absIcon ? "http://www.eventsite.example/" + rel(s(e, "icon")) : s(e, "icon"));
		for (String k : new String[]{"submit_begin_time", "submit_end_time", "event_end_time"}) o.addProperty(k, l(e, k) == 0 ? 0 : l(e, k) - 28800);
		o.addProperty("submit_count", i(e, "submit_count") + signups.getOrDefault(i(e, "id"), Set.of()).size());
		return o;
	}

	private JsonObject topic(JsonObject t, User me) {
		User a = users.getOrDefault(i(t, "user_id"), new User());
		Set<Integer> set = likes.getOrDefault(i(t, "id"), Set.of());
		JsonArray img = t.getAsJsonArray("images");
		return obj("id", i(t, "id"), "user_id", i(t, "user_id"), "user_name", a.user_name, "user_avatar", abs(a.avatar), "signature", a.signature,
				"content", s(t, "content"), "create_time", l(t, "time") - 28800, "has_image", img.size() > 0 ? 1 : 0, "images", img,
				"point_like_status", me != null && set.contains(me.uid) ? 1 : 0, "point_like_count", set.size());
	}

	private JsonObject grab(JsonObject k) {
		JsonObject st = byId(stores, i(k, "store"));
		User from = users.get(i(k, "uid"));
		return obj("transactionNo", s(k, "transactionNo"), "businessId", i(k, "store"), "businessName", sender(k),
				"preview", st != null ? s(st, "preview") : from.avatar, "adver_content", s(k, "message"));
	}

	private String sender(JsonObject k) {
		JsonObject st = byId(stores, i(k, "store"));
		return st != null ? s(st, "name") : users.get(i(k, "uid")).user_name;
	}

	private List<JsonObject> grabbable(User u, double[] pt) {
		return packets.stream().filter(k -> i(k, "nationwide") == 0 && i(k, "left") > 0 && !grabbed(u, k)
				&& meters(pt[0], pt[1], d(k, "lat"), d(k, "lng")) <= i(k, "radius")).collect(Collectors.toList());
	}

	private boolean grabbed(User u, JsonObject k) {
		return shares.stream().anyMatch(x -> i(x, "uid") == u.uid && s(x, "transactionNo").equals(s(k, "transactionNo")));
	}

	/** Share state: 1 not arrived, 2 arrived (after bonusArriveSeconds), 3 transferred out. */
	private int status(JsonObject x) {
		if (i(x, "status") == 1 && now() >= l(x, "arrive")) x.addProperty("status", 2);
		return i(x, "status");
	}

	private double bonus(User u, int status) {
		return r2(shares.stream().filter(x -> i(x, "uid") == u.uid && status(x) == status).mapToDouble(x -> d(x, "value")).sum());
	}

	private void credit(User u, String kind, String label, double money) {
		u.balance = r2(u.balance + money);
		costs.add(obj("uid", u.uid, "kind", kind, "type", label, "money", r2(money), "createTime", fmt(now(), "yyyy-MM-dd HH:mm:ss"), "transState", "已到账"));
	}

	private void sms(String phone, String text, String num, boolean verify) {
		// No text message leaves the process: the stub only appends it to outbox, where stub_sms
		// and send_password_phone read it back, and prints it to standard output.
		outbox.add(obj("phone", phone, "text", text, "num", num, "verify", verify ? 1 : 0, "time", now()));
		System.out.println("[stub sms] " + phone + ": " + text);
	}

	private int used(User u) {
		String month = fmt(now(), "yyyy-MM");
		if (!month.equals(u.callMonth)) { u.callMonth = month; u.callUsed = 0; }
		return u.callUsed;
	}

	private JsonObject order(User u, String id) {
		return u == null ? null : orders.stream().filter(o -> i(o, "uid") == u.uid && s(o, "order_id").equals(id)).findFirst().orElse(null);
	}

	private List<User> level(User u, int n) {
		List<User> l = List.of(u);
		for (int k = 0; k < n; k++) {
			Set<Integer> ids = l.stream().map(x -> x.uid).collect(Collectors.toSet());
			l = users.values().stream().filter(x -> ids.contains(x.fid)).collect(Collectors.toList());
		}
		return l;
	}

	private User auth(Map<String, String> p) {
		User u = account(p.get("email"));
		return u != null && u.pwd.equals(p.get("pwd")) ? u : null;
	}

	private User account(String email) {
		return email == null ? null : users.values().stream().filter(u -> u.email.equals(email.trim())).findFirst().orElse(null);
	}

	private User any(String key) {
		User u = account(key);
		return u != null ? u : users.get(num(key, -1));
	}

	private JsonObject byMid(int mid) {
		return mid == 0 ? null : stores.stream().filter(s -> i(s, "mid") == mid).findFirst().orElse(null);
	}

	private static boolean payable(JsonObject st) {
		return i(st, "mid") != 0 && !s(st, "posId").isEmpty() && !"0".equals(s(st, "posId"));
	}

	private static Integer dist(JsonObject st, double[] pt) {
		if (pt == null || s(st, "ypoint").isEmpty() || s(st, "xpoint").isEmpty()) return null;
		return meters(pt[0], pt[1], Double.parseDouble(s(st, "ypoint")), Double.parseDouble(s(st, "xpoint")));
	}

	static int meters(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return (int) Math.round(12742000 * Math.asin(Math.sqrt(a)));
	}

	private static double[] point(Map<String, String> p, String lat, String lng) {
		double a = dbl(p.get(lat)), b = dbl(p.get(lng));
		return Double.isNaN(a) || Double.isNaN(b) || (a == 0 && b == 0) ? null : new double[]{a, b};
	}

	/** Today's packet-qualification start (startTime, GMT+8) and the latest start that has passed. */
	private long todayStart(long now) {
		Calendar c = Calendar.getInstance(CN);
		c.setTimeInMillis(now * 1000);
		String[] hms = s(cfg, "startTime").split(":");
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
		c.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
		c.set(Calendar.SECOND, Integer.parseInt(hms[2]));
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() / 1000;
	}

	private long lastStart(long now) {
		long s = todayStart(now);
		return now >= s ? s : s - 86400;
	}

	private static boolean inRange(String time, String from, String to) {
		String day = time.length() >= 10 ? time.substring(0, 10) : time;
		return (from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0);
	}

	/** Socket page: total, page, rows (page size from `rows`, default 10). */
	private static JsonObject rows(Stream<JsonObject> all, JsonObject q) {
		List<JsonObject> l = all.collect(Collectors.toList());
		int size = Math.max(1, num(s(q, "rows"), 10)), page = Math.max(1, num(s(q, "page"), 1));
		return obj("result", 1, "total", l.size(), "page", page, "rows", arr(l.stream().skip((long) (page - 1) * size).limit(size)));
	}

	/** HTTP page: item + page{page,page_total}. */
	private static JsonObject page(Stream<JsonObject> all, Map<String, String> p, int size) {
		List<JsonObject> l = all.collect(Collectors.toList());
		int page = Math.max(1, num(p.get("page"), 1));
		JsonObject r = res(true, "");
		r.add("item", arr(l.stream().skip((long) (page - 1) * size).limit(size)));
		r.add("page", obj("page", page, "page_total", Math.max(1, (l.size() + size - 1) / size)));
		return r;
	}

	static JsonObject res(boolean ok, String info) {
		return obj("return", ok ? 1 : 0, "status", ok ? 1 : 0, "info", info);
	}

	static JsonObject obj(Object... kv) {
		return put(new JsonObject(), kv);
	}

	static JsonObject put(JsonObject o, Object... kv) {
		for (int k = 0; k < kv.length; k += 2) {
			Object v = kv[k + 1];
			if (v instanceof JsonElement) o.add((String) kv[k], (JsonElement) v);
			else if (v instanceof Number) o.addProperty((String) kv[k], (Number) v);
			else if (v != null) o.addProperty((String) kv[k], v.toString());
		}
		return o;
	}

	static JsonObject pick(JsonObject src, String... keys) {
		JsonObject o = new JsonObject();
		for (String k : keys) if (src.has(k)) o.add(k, src.get(k));
		return o;
	}

	static JsonArray arr(Stream<JsonObject> s) {
		JsonArray a = new JsonArray();
		s.forEach(a::add);
		return a;
	}

	private static List<JsonObject> list(JsonObject s, String key) {
		List<JsonObject> l = new ArrayList<>();
		if (s.has(key)) s.getAsJsonArray(key).forEach(e -> l.add(e.getAsJsonObject()));
		return l;
	}

	private static JsonObject byId(List<JsonObject> l, int id) {
		return l.stream().filter(o -> i(o, "id") == id).findFirst().orElse(null);
	}

	private static int nextId(List<JsonObject> l) {
		return l.stream().mapToInt(o -> i(o, "id")).max().orElse(0) + 1;
	}

	private static Set<Integer> ids(String list) {
		Set<Integer> set = new HashSet<>();
		for (String x : (list == null ? "" : list).split(",")) if (num(x, -1) > 0) set.add(num(x, -1));
		return set;
	}

	static String s(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static int i(JsonObject o, String k) {
		return (int) d(o, k);
	}

	static long l(JsonObject o, String k) {
		return (long) d(o, k);
	}

	static double d(JsonObject o, String k) {
		double v = dbl(s(o, k));
		return Double.isNaN(v) ? 0 : v;
	}

	static int num(String v, int def) {
		try { return Integer.parseInt(v.trim()); } catch (RuntimeException e) { return def; }
	}

	static double dbl(String v) {
		try { return Double.parseDouble(v.trim()); } catch (RuntimeException e) { return Double.NaN; }
	}

	static double r2(double v) {
		return Math.round(v * 100) / 100.0;
	}

	static long now() {
		return java.time.Instant.now().getEpochSecond(); // not System.currentTimeMillis(): Robolectric fakes that in sandboxed classes
	}

	static String fmt(long sec, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(CN);
		return f.format(new Date(sec * 1000));
	}

	private static String rel(String path) {
		return path.startsWith("./") ? path.substring(2) : path.startsWith("/") ? path.substring(1) : path;
	}

	private static String abs(String path) {
		return path.startsWith("http") ? path : HOST + rel(path);
	}

	static String esc(String v) {
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String md5(String v) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(v.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
