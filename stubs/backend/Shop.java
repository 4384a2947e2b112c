// Stand-in for the shop backend, article server and parcel tracking: in-memory state seeded from shop-data.json, one method per act/op.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Shop {
	static final String HOST = "http://www.shop-backend.example";
	static final String IMG = HOST + "/img/";
	static final String LOGIN_TEXT = "请登录";
	static final String[] STATE_DESC = {"已取消", "待付款", "待发货", "待收货", "待评价", "已评价"};
	static final int CANCELLED = 0, UNPAID = 1, PAID = 2, SHIPPED = 3, RECEIVED = 4, REVIEWED = 5;

	/** An error answered with the status-0 envelope; login=true means "not logged in". */
	static class Fail extends RuntimeException {
		final boolean login;
		Fail(String msg) { this(msg, false); }
		Fail(String msg, boolean login) { super(msg); this.login = login; }
	}

	private final SecureRandom random = new SecureRandom();
	private JSONObject data;
	private long loaded;
	private int seq;
	private final Map<String, JSONObject> goods = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> stores = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String> parentOf = new HashMap<String, String>();
	private final Map<String, JSONObject> members = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String> keys = new HashMap<String, String>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private final Map<String, String> smsPurpose = new HashMap<String, String>();
	private final Map<String, String> verified = new HashMap<String, String>();
	private final List<JSONObject> cart = new ArrayList<JSONObject>();
	private final List<JSONObject> addresses = new ArrayList<JSONObject>();
	private final List<JSONObject> favorites = new ArrayList<JSONObject>();
	private final List<JSONObject> orders = new ArrayList<JSONObject>();

	synchronized void load(String text) throws JSONException {
		data = new JSONObject(text);
		loaded = now();
		seq = 100;
		goods.clear(); stores.clear(); parentOf.clear(); members.clear(); keys.clear();
		smsCodes.clear(); smsPurpose.clear(); verified.clear();
		cart.clear(); addresses.clear(); favorites.clear(); orders.clear();
		for (JSONObject s : objects(data.getJSONArray("stores"))) stores.put(s.getString("id"), s);
		for (JSONObject c : objects(data.getJSONArray("categories"))) {
			JSONArray ch = c.getJSONArray("child");
			for (int i = 0; i < ch.length(); i++) parentOf.put(ch.getJSONArray(i).getString(0), c.getString("id"));
		}
		for (JSONObject g : objects(data.getJSONArray("goods"))) {
			JSONArray cs = g.optJSONArray("comments");
			if (cs == null) g.put("comments", cs = new JSONArray());
			for (JSONObject c : objects(cs)) c.put("time", loaded + c.getLong("time"));
			goods.put(g.getString("id"), g);
		}
		for (JSONObject m : objects(data.getJSONArray("members"))) members.put(m.getString("username"), m);
		for (JSONObject o : objects(data.getJSONArray("orders"))) {
			o.put("id", String.valueOf(++seq));
			o.put("sn", sn(o.getString("id")));
			o.put("add", loaded + o.getLong("add"));
			if (o.has("ship")) o.put("ship", loaded + o.getLong("ship"));
			long amount = 0;
			JSONArray lines = new JSONArray();
			for (int i = 0; i < o.getJSONArray("goods").length(); i++) {
				JSONArray l = o.getJSONArray("goods").getJSONArray(i);
				JSONObject g = goods(l.getString(0));
				lines.put(line(g, l.getInt(1)));
				amount += cents(g.getString("price")) * l.getInt(1);
			}
			o.put("lines", lines).put("goods_amount", amount).put("shipping", cents(store(o.getString("store")).getString("freight")));
			o.put("inv_type", "0").put("inv_title", "");
			orders.add(o);
		}
	}

	// ---------------------------------------------------------------- helpers

	static JSONArray prepend(JSONArray a, Object first) throws JSONException {
		JSONArray out = new JSONArray().put(first);
		for (int i = 0; i < a.length(); i++) out.put(a.get(i));
		return out;
	}

	static long now() { return System.currentTimeMillis() / 1000; }

	static List<JSONObject> objects(JSONArray a) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
		return l;
	}

	static long cents(String s) {
		try { return new BigDecimal(s.trim()).movePointRight(2).longValue(); }
		catch (RuntimeException e) { throw new Fail("金额格式错误"); }
	}

	static String money(long c) { return (c < 0 ? "-" : "") + Math.abs(c) / 100 + "." + String.format("%02d", Math.abs(c) % 100); }

	static int toInt(String s, int def) {
		try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return def; }
	}

	static String str(Map<String, String> p, String name) {
		String v = p.get(name);
		return v == null || v.equals("null") ? "" : v.trim();
	}

	static JSONObject ok(Object datas) throws JSONException { return new JSONObject().put("status", 1).put("login", "1").put("datas", datas); }

	static JSONObject error(String msg, boolean notLogged) {
		String login = notLogged ? "0" : "1";
		try {
			return new JSONObject().put("status", 0).put("login", login).put("error", msg)
					.put("datas", new JSONObject().put("error", msg).put("login", login));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private String sn(String id) { return new SimpleDateFormat("yyyyMMddHHmm").format(new Date()) + id; }

	private String img(String name) { return IMG + name + ".png"; }

	private JSONObject goods(String id) throws JSONException {
		JSONObject g = goods.get(id);
		if (g == null) throw new Fail("商品不存在");
		return g;
	}

	private JSONObject store(String id) throws JSONException {
		JSONObject s = stores.get(id);
		if (s == null) throw new Fail("店铺不存在");
		return s;
	}

	private JSONObject me(Map<String, String> p) throws JSONException {
		String name = keys.get(str(p, "key"));
		if (name == null) throw new Fail(LOGIN_TEXT, true);
		return members.get(name);
	}

	private static boolean mine(JSONObject row, JSONObject m) { return row.optString("member").equals(m.optString("username")); }

	private JSONObject page(Map<String, String> p, String sizeName, List<JSONObject> all, String listName) throws JSONException {
		int size = Math.max(1, toInt(str(p, sizeName), 10)), cur = Math.max(1, toInt(str(p, "curpage"), 1));
		JSONArray a = new JSONArray();
		for (int i = (cur - 1) * size; i < Math.min(all.size(), cur * size); i++) a.put(all.get(i));
		return ok(new JSONObject().put(listName, a)).put("page_total", Math.max(1, (all.size() + size - 1) / size));
	}

	private JSONObject goodsRow(JSONObject g) throws JSONException {
		return new JSONObject().put("goods_id", g.getString("id")).put("goods_name", g.getString("name"))
				.put("goods_price", g.getString("price")).put("goods_marketprice", g.getString("market"))
				.put("goods_salenum", g.getString("sale")).put("goods_image", img(g.getJSONArray("img").getString(0)))
				.put("evaluation_good_star", g.getString("star"));
	}

	private JSONObject line(JSONObject g, int num) throws JSONException {
		return new JSONObject().put("goods_id", g.getString("id")).put("goods_name", g.getString("name"))
				.put("goods_pay_price", g.getString("price")).put("goods_image", img(g.getJSONArray("img").getString(0)))
				.put("goods_num", String.valueOf(num));
	}

	// ---------------------------------------------------------------- routing

	synchronized Object api(String act, String op, Map<String, String> p) throws JSONException {
		String route = act + "/" + op;
		if (route.equals("index/")) return index();
		if (route.equals("index/getVersion")) return version();
		if (route.equals("index/hot_search")) return ok(data.getJSONArray("hot_search"));
		if (route.equals("index/area_list")) return areaList(p);
		if (route.equals("goods_class/")) return goodsClass();
		if (route.equals("goods/goods_list")) return goodsList(p);
		if (route.equals("goods/goods_detail")) return goodsDetail(p);
		if (route.equals("goods/goods_body_detail")) return ok(new JSONObject().put("goods_body", goods(str(p, "goods_id")).getString("body")));
		if (route.equals("groupbuy/goods_list")) return groupbuy(p);
		if (route.equals("store/store_detail")) return storeDetail(p);
		if (act.equals("login")) return login(op, p);
		if (route.equals("member_index/")) return memberIndex(p);
		if (route.equals("member_index/passwd")) return passwd(p);
		if (act.equals("member_cart")) return cart(op, p);
		if (act.equals("member_favorites")) return favorites(op, p);
		if (act.equals("member_address")) return address(op, p);
		if (route.equals("member_buy/buy_step1")) return buyStep1(p);
		if (route.equals("member_buy/change_address")) return changeAddress(p);
		if (route.equals("member_buy/buy_step2")) return buyStep2(p);
		if (act.equals("member_order")) return order(op, p);
		if (route.equals("member_evaluate/evaluate_add")) return evaluate(p);
		throw new Fail("未知的请求：act=" + act + "&op=" + op);
	}

	// ---------------------------------------------------------------- home, catalogue

	private JSONArray version() throws JSONException {
		JSONObject v = data.getJSONObject("version");
		return new JSONArray().put(new JSONObject().put("result", 0).put("info", new JSONObject()
				.put("app_android_download_url", v.getString("url"))
				.put("app_android_version_code", v.getString("code"))
				.put("app_android_version_name", v.getString("name"))
				.put("info", "发现新版本 " + v.getString("name"))));
	}

	private JSONObject index() throws JSONException {
		JSONArray adv = new JSONArray();
		for (JSONObject b : objects(data.getJSONArray("banners")))
			adv.put(new JSONObject().put("title", b.getString("title")).put("image", img(b.getString("img")))
					.put("tag", b.getString("tag")).put("keyword", b.getString("keyword")));
		List<JSONObject> all = new ArrayList<JSONObject>(goods.values());
		Collections.sort(all, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) { return b.optInt("sale") - a.optInt("sale"); }
		});
		JSONArray list = new JSONArray();
		for (int i = 0; i < Math.min(9, all.size()); i++) list.put(goodsRow(all.get(i)));
		return ok(new JSONObject().put("adv_list", adv).put("goods_list", list));
	}

	private JSONObject goodsClass() throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject c : objects(data.getJSONArray("categories"))) {
			JSONArray child = new JSONArray();
			JSONArray ch = c.getJSONArray("child");
			for (int i = 0; i < ch.length(); i++)
				child.put(new JSONObject().put("gc_id", ch.getJSONArray(i).getString(0)).put("gc_name", ch.getJSONArray(i).getString(1)));
			list.put(new JSONObject().put("gc_id", c.getString("id")).put("gc_name", c.getString("name"))
					.put("image", img(c.getString("img"))).put("child", child));
		}
		return ok(new JSONObject().put("class_list", list));
	}

	private JSONObject areaList(Map<String, String> p) throws JSONException {
		String id = str(p, "area_id");
		JSONArray level = data.getJSONArray("areas");
		if (id.length() > 0) level = findArea(level, id);
		if (level == null) throw new Fail("地区不存在");
		JSONArray out = new JSONArray();
		for (int i = 0; i < level.length(); i++) {
			Object a = level.get(i);
			if (a instanceof JSONArray) out.put(new JSONObject().put("area_id", ((JSONArray) a).getString(0)).put("area_name", ((JSONArray) a).getString(1)));
			else out.put(new JSONObject().put("area_id", ((JSONObject) a).getString("id")).put("area_name", ((JSONObject) a).getString("name")));
		}
		return ok(new JSONObject().put("area_list", out));
	}

	/** The children of area id (empty for a county), or null when the id is unknown. */
	private static JSONArray findArea(JSONArray level, String id) throws JSONException {
		for (int i = 0; i < level.length(); i++) {
			Object a = level.get(i);
			if (a instanceof JSONArray) {
				if (((JSONArray) a).getString(0).equals(id)) return new JSONArray();
				continue;
			}
			JSONObject o = (JSONObject) a;
			if (o.getString("id").equals(id)) return o.getJSONArray("child");
			JSONArray found = findArea(o.getJSONArray("child"), id);
			if (found != null) return found;
		}
		return null;
	}

	private JSONObject goodsList(Map<String, String> p) throws JSONException {
		String gc = str(p, "gc_id").length() > 0 ? str(p, "gc_id") : str(p, "cateId");
		String kw = (str(p, "keyword").length() > 0 ? str(p, "keyword") : str(p, "kw")).toLowerCase();
		String store = str(p, "store_id");
		final String sort = str(p, "key");
		final int dir = str(p, "order").equals("1") ? 1 : -1;
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject g : goods.values()) {
			String c = g.getString("gc");
			if (gc.length() > 0 && !gc.equals(c) && !gc.equals(parentOf.get(c))) continue;
			if (store.length() > 0 && !store.equals(g.getString("store"))) continue;
			if (kw.length() > 0 && !g.getString("name").toLowerCase().contains(kw)) continue;
			found.add(g);
		}
		if (sort.equals("1") || sort.equals("2") || sort.equals("3")) {
			Collections.sort(found, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					int c;
					if (sort.equals("1")) c = Integer.compare(a.optInt("sale"), b.optInt("sale"));
					else if (sort.equals("2")) c = Double.compare(a.optDouble("star"), b.optDouble("star"));
					else c = Long.compare(cents(a.optString("price")), cents(b.optString("price")));
					return c * dir;
				}
			});
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject g : found) rows.add(goodsRow(g));
		return page(p, "page", rows, "goods_list");
	}

	private JSONObject goodsDetail(Map<String, String> p) throws JSONException {
		JSONObject g = goods(str(p, "goods_id"));
		JSONArray evaluate = new JSONArray();
		for (JSONObject c : objects(g.getJSONArray("comments")))
			evaluate.put(new JSONObject().put("geval_isanonymous", c.getString("anon")).put("geval_frommembername", c.getString("member"))
					.put("geval_scores", c.getString("scores")).put("geval_content", c.getString("content"))
					.put("geval_addtime", c.getString("time")).put("member_avatar", img("avatar_" + c.getString("member"))));
		StringBuilder images = new StringBuilder();
		for (int i = 0; i < g.getJSONArray("img").length(); i++) images.append(i > 0 ? "," : "").append(img(g.getJSONArray("img").getString(i)));
		JSONObject s = store(g.getString("store"));
		JSONArray goodsSpec = new JSONArray(), spec = new JSONArray();
		JSONObject specList = new JSONObject();
		String family = g.optString("spec", "");
		if (family.length() == 0) {
			specList.put("", variant(g));
		} else {
			for (int i = 0; i < g.getJSONArray("sv").length(); i++) goodsSpec.put(g.getJSONArray("sv").getString(i));
			for (JSONObject grp : objects(data.getJSONObject("specs").getJSONArray(family))) {
				JSONArray values = new JSONArray();
				for (int i = 0; i < grp.getJSONArray("values").length(); i++) {
					JSONArray v = grp.getJSONArray("values").getJSONArray(i);
					values.put(new JSONObject().put("spec_id", v.getString(0)).put("spec_value", v.getString(1)));
				}
				spec.put(new JSONObject().put("spec_name", grp.getString("name")).put("spec_value", values));
			}
			for (JSONObject o : goods.values()) {
				if (!family.equals(o.optString("spec", ""))) continue;
				StringBuilder k = new StringBuilder();
				for (int i = 0; i < o.getJSONArray("sv").length(); i++) k.append(i > 0 ? "|" : "").append(o.getJSONArray("sv").getString(i));
				specList.put(k.toString(), variant(o));
			}
		}
		JSONArray commend = new JSONArray();
		String parent = parentOf.get(g.getString("gc"));
		for (JSONObject o : goods.values()) {
			if (commend.length() >= 4) break;
			if (o == g || (family.length() > 0 && family.equals(o.optString("spec", "")))) continue;
			if (!parent.equals(parentOf.get(o.getString("gc"))) && !o.getString("store").equals(g.getString("store"))) continue;
			commend.put(new JSONObject().put("goods_id", o.getString("id")).put("goods_name", o.getString("name"))
					.put("goods_image_url", img(o.getJSONArray("img").getString(0))).put("goods_price", o.getString("price")));
		}
		return ok(new JSONObject().put("evaluate", evaluate).put("goods_image", images.toString())
				.put("store_id", s.getString("id")).put("store_name", s.getString("name"))
				.put("goods_id", g.getString("id")).put("goods_name", g.getString("name"))
				.put("goods_salenum", g.getString("sale")).put("goods_price", g.getString("price"))
				.put("goods_marketprice", g.getString("market")).put("goods_storage", g.getString("storage"))
				.put("evaluation_good_star", g.getString("star")).put("goods_spec", goodsSpec)
				.put("spec_list", specList).put("spec", spec).put("goods_commend_list", commend));
	}

	private static JSONObject variant(JSONObject g) throws JSONException {
		return new JSONObject().put("goods_id", g.getString("id")).put("goods_name", g.getString("name")).put("goods_price", g.getString("price"));
	}

	private JSONObject groupbuy(Map<String, String> p) throws JSONException {
		long t = now();
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject b : objects(data.getJSONArray("groupbuy"))) {
			long start = loaded + b.getLong("start"), end = loaded + b.getLong("end");
			if (start > t || end <= t) continue;
			JSONObject g = goods(b.getString("goods"));
			JSONObject row = new JSONObject().put("goods_id", g.getString("id")).put("store_id", g.getString("store"))
					.put("goods_image_url", img(g.getJSONArray("img").getString(0))).put("goods_name", g.getString("name"))
					.put("groupbuy_price", b.getString("price")).put("goods_price", g.getString("price"))
					.put("start_time", start).put("end_time", end).put("current_time", t);
			if (b.has("buyers")) row.put("buyer_count", b.getString("buyers"));
			rows.add(row);
		}
		return page(p, "page", rows, "goods_list");
	}

	private JSONObject storeDetail(Map<String, String> p) throws JSONException {
		JSONObject s = store(str(p, "store_id"));
		return ok(new JSONObject().put("store_id", s.getString("id")).put("store_tel", s.getString("tel"))
				.put("store_name", s.getString("name")).put("store_credit_average", s.getString("credit"))
				.put("area_jt", s.getString("address")).put("s_lat", s.getString("lat")).put("s_lng", s.getString("lng")));
	}

	// ---------------------------------------------------------------- account

	private JSONObject logIn(JSONObject m) throws JSONException {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder key = new StringBuilder();
		for (byte x : b) key.append(String.format("%02x", x));
		keys.put(key.toString(), m.getString("username"));
		return ok(new JSONObject().put("username", m.getString("username")).put("key", key.toString()));
	}

	private JSONObject member(String name) throws JSONException {
		for (JSONObject m : members.values())
			if (m.getString("username").equals(name) || m.optString("phone").equals(name)) return m;
		return null;
	}

	private JSONObject login(String op, Map<String, String> p) throws JSONException {
		String user = str(p, "username");
		if (op.length() == 0) {
			JSONObject m = member(user);
			if (user.length() == 0 || m == null || !m.getString("password").equals(str(p, "password")))
				throw new Fail("用户名或密码错误");
			return logIn(m);
		}
		boolean reg = op.startsWith("register");
		String purpose = reg ? "register" : "find";
		if (op.equals("register1") || op.equals("findpassword1")) {
			if (!user.matches("1\\d{10}")) throw new Fail("请输入正确的手机号");
			if (reg && member(user) != null) throw new Fail("该手机号已注册");
			if (!reg && member(user) == null) throw new Fail("该手机号未注册");
			smsCodes.put(user, String.format("%06d", random.nextInt(1000000)));
			smsPurpose.put(user, purpose);
			verified.remove(user);
			return ok(1);
		}
		if (op.equals("register2") || op.equals("findpassword2")) {
			String code = smsCodes.get(user);
			if (code == null || !purpose.equals(smsPurpose.get(user)) || !code.equals(str(p, "captcha")))
				throw new Fail("验证码错误");
			verified.put(user, purpose);
			return ok(1);
		}
		if (op.equals("register3") || op.equals("findpassword3")) {
			if (!purpose.equals(verified.get(user))) throw new Fail("请先验证手机号");
			String pw = str(p, "password");
			if (!pw.matches("[a-zA-Z0-9_]{6,16}")) throw new Fail("密码为6-16位字母、数字或下划线");
			JSONObject m = member(user);
			if (reg) {
				if (m != null) throw new Fail("该手机号已注册");
				m = new JSONObject().put("username", user).put("phone", user).put("point", 0).put("predepoit", "0.00");
				members.put(user, m);
			}
			m.put("password", pw);
			verified.remove(user);
			smsCodes.remove(user);
			return logIn(m);
		}
		throw new Fail("未知的请求：act=login&op=" + op);
	}

	String lastSmsCode(String phone) { synchronized (this) { return smsCodes.get(phone); } }

	private JSONObject memberIndex(Map<String, String> p) throws JSONException {
		JSONObject m = me(p);
		int favs = 0;
		for (JSONObject f : favorites) if (mine(f, m)) favs++;
		return ok(new JSONObject().put("member_info", new JSONObject().put("user_name", m.getString("username"))
				.put("point", m.getString("point")).put("predepoit", m.getString("predepoit")).put("favorites", String.valueOf(favs))));
	}

	private JSONObject passwd(Map<String, String> p) throws JSONException {
		JSONObject m = me(p);
		if (!m.getString("password").equals(p.get("orig_password"))) throw new Fail("原密码错误");
		String pw = p.get("new_password") == null ? "" : p.get("new_password");
		if (!pw.equals(p.get("confirm_password"))) throw new Fail("两次输入的密码不一致");
		if (!pw.matches("[a-zA-Z0-9_]{6,16}")) throw new Fail("密码为6-16位字母、数字或下划线");
		m.put("password", pw);
		return ok(1);
	}

	// ---------------------------------------------------------------- cart

	private JSONObject cart(String op, Map<String, String> p) throws JSONException {
		JSONObject m = me(p);
		if (op.equals("cart_list")) {
			Map<String, JSONArray> byStore = new LinkedHashMap<String, JSONArray>();
			for (String sid : stores.keySet()) byStore.put(sid, new JSONArray());
			long sum = 0;
			for (JSONObject c : cart) {
				if (!mine(c, m)) continue;
				JSONObject g = goods(c.getString("goods_id"));
				sum += cents(g.getString("price")) * c.getInt("num");
				byStore.get(g.getString("store")).put(new JSONObject().put("cart_id", c.getString("cart_id"))
						.put("goods_id", g.getString("id")).put("goods_name", g.getString("name"))
						.put("goods_image_url", img(g.getJSONArray("img").getString(0)))
						.put("goods_price", g.getString("price")).put("goods_num", c.getString("num")));
			}
			JSONArray list = new JSONArray();
			for (Map.Entry<String, JSONArray> e : byStore.entrySet()) {
				if (e.getValue().length() == 0) continue;
				list.put(new JSONObject().put("store_id", e.getKey()).put("store_name", stores.get(e.getKey()).getString("name"))
						.put("goods_list", e.getValue()));
			}
			return ok(new JSONObject().put("cart_list", list).put("sum", money(sum)));
		}
		if (op.equals("cart_add")) {
			JSONObject g = goods(str(p, "goods_id"));
			int q = quantity(str(p, "quantity"));
			for (JSONObject c : cart) {
				if (mine(c, m) && c.getString("goods_id").equals(g.getString("id"))) {
					int n = Math.min(99, c.getInt("num") + q);
					if (n > g.getInt("storage")) throw new Fail("库存不足");
					c.put("num", n);
					return ok(1);
				}
			}
			if (q > g.getInt("storage")) throw new Fail("库存不足");
			cart.add(new JSONObject().put("cart_id", String.valueOf(++seq)).put("member", m.getString("username"))
					.put("goods_id", g.getString("id")).put("num", q));
			return ok(1);
		}
		if (op.equals("cart_edit_quantity")) {
			JSONObject c = cartLine(m, str(p, "cart_id"));
			int q = quantity(str(p, "quantity"));
			JSONObject g = goods(c.getString("goods_id"));
			if (q > g.getInt("storage")) throw new Fail("库存不足");
			c.put("num", q);
			return ok(new JSONObject().put("quantity", String.valueOf(q)).put("goods_price", g.getString("price"))
					.put("total_price", money(cents(g.getString("price")) * q)));
		}
		if (op.equals("cart_del")) {
			String gid = str(p, "goods_id"), cid = str(p, "cart_id");
			boolean removed = false;
			for (Iterator<JSONObject> it = cart.iterator(); it.hasNext(); ) {
				JSONObject c = it.next();
				if (mine(c, m) && (c.getString("goods_id").equals(gid) || c.getString("cart_id").equals(cid))) { it.remove(); removed = true; }
			}
			if (!removed) throw new Fail("购物车中没有该商品");
			return ok(1);
		}
		throw new Fail("未知的请求：act=member_cart&op=" + op);
	}

	private static int quantity(String s) {
		int q = toInt(s, 0);
		if (q < 1 || q > 99) throw new Fail("购买数量不正确");
		return q;
	}

	private JSONObject cartLine(JSONObject m, String id) throws JSONException {
		for (JSONObject c : cart) if (mine(c, m) && c.getString("cart_id").equals(id)) return c;
		throw new Fail("购物车信息错误");
	}

	// ---------------------------------------------------------------- favourites

	private JSONObject favorites(String op, Map<String, String> p) throws JSONException {
		JSONObject m = me(p);
		if (op.equals("favorites_add") || op.equals("favorites_store_add")) {
			String type = op.equals("favorites_add") ? "goods" : "store";
			String id = type.equals("goods") ? goods(str(p, "goods_id")).getString("id") : store(str(p, "store_id")).getString("id");
			for (JSONObject f : favorites)
				if (mine(f, m) && f.getString("type").equals(type) && f.getString("id").equals(id)) throw new Fail("您已经收藏了该商品");
			favorites.add(new JSONObject().put("member", m.getString("username")).put("type", type).put("id", id));
			return ok(1);
		}
		if (op.equals("favorites_list") || op.equals("favorites_store_list")) {
			boolean isGoods = op.equals("favorites_list");
			JSONArray list = new JSONArray();
			for (JSONObject f : favorites) {
				if (!mine(f, m) || !f.getString("type").equals(isGoods ? "goods" : "store")) continue;
				if (isGoods) {
					JSONObject g = goods(f.getString("id"));
					list.put(new JSONObject().put("fav_id", g.getString("id")).put("goods_id", g.getString("id")).put("goods_name", g.getString("name"))
							.put("goods_image_url", img(g.getJSONArray("img").getString(0))).put("goods_price", g.getString("price"))
							.put("goods_marketprice", g.getString("market")).put("goods_salenum", g.getString("sale")));
				} else {
					JSONObject s = store(f.getString("id"));
					list.put(new JSONObject().put("fav_id", s.getString("id")).put("store_id", s.getString("id")).put("store_image", img(s.getString("img")))
							.put("store_name", s.getString("name")).put("store_tel", s.getString("tel"))
							.put("evaluate", new JSONObject().put("store_credit_average", s.getString("credit"))));
				}
			}
			return ok(new JSONObject().put("favorites_list", list));
		}
		if (op.equals("favorites_del")) {
			String id = str(p, "fav_id");
			for (Iterator<JSONObject> it = favorites.iterator(); it.hasNext(); ) {
				JSONObject f = it.next();
				if (mine(f, m) && f.getString("id").equals(id)) { it.remove(); return ok(1); }
			}
			throw new Fail("收藏不存在");
		}
		throw new Fail("未知的请求：act=member_favorites&op=" + op);
	}

	// ---------------------------------------------------------------- addresses

	private JSONObject address(String op, Map<String, String> p) throws JSONException {
		JSONObject m = me(p);
		List<JSONObject> mineList = new ArrayList<JSONObject>();
		for (JSONObject a : addresses) if (mine(a, m)) mineList.add(a);
		if (op.equals("address_list")) {
			JSONArray list = new JSONArray();
			for (JSONObject a : mineList) list.put(addressJson(a).put("tel_phone", a.getString("tel_phone")).put("is_default", a.getString("is_default")));
			return ok(new JSONObject().put("address_list", list));
		}
		if (op.equals("address_defaultinfo")) {
			for (JSONObject a : mineList) if (a.getString("is_default").equals("1")) return ok(new JSONObject().put("address_info", addressJson(a)));
			throw new Fail("没有默认收货地址");
		}
		if (op.equals("address_add") || op.equals("address_edit")) {
			JSONObject a = op.equals("address_add") ? new JSONObject() : addressOf(mineList, str(p, "address_id"));
			for (String f : new String[]{"true_name", "area_info", "address"}) {
				if (str(p, f).length() == 0) throw new Fail("请填写完整的收货信息");
				a.put(f, str(p, f));
			}
			String phone = str(p, "mob_phone").length() > 0 ? str(p, "mob_phone") : str(p, "tel_phone");
			if (phone.length() == 0) throw new Fail("请填写联系电话");
			a.put("mob_phone", phone).put("tel_phone", str(p, "tel_phone").length() > 0 ? str(p, "tel_phone") : phone);
			for (String f : new String[]{"city_id", "area_id"}) {
				if (str(p, f).length() > 0) a.put(f, str(p, f));
				else if (!a.has(f)) throw new Fail("请选择所在地区");
			}
			if (op.equals("address_add")) {
				a.put("address_id", String.valueOf(++seq)).put("member", m.getString("username")).put("is_default", mineList.isEmpty() ? "1" : "0");
				addresses.add(a);
			}
			return ok(new JSONObject().put("address_id", a.getString("address_id")));
		}
		if (op.equals("address_del")) {
			JSONObject a = addressOf(mineList, str(p, "address_id"));
			addresses.remove(a);
			mineList.remove(a);
			if (a.getString("is_default").equals("1") && !mineList.isEmpty()) mineList.get(0).put("is_default", "1");
			return ok(1);
		}
		if (op.equals("address_editdefault")) {
			JSONObject a = addressOf(mineList, str(p, "address_id"));
			for (JSONObject o : mineList) o.put("is_default", o == a ? "1" : "0");
			return ok(1);
		}
		throw new Fail("未知的请求：act=member_address&op=" + op);
	}

	private static JSONObject addressOf(List<JSONObject> list, String id) throws JSONException {
		for (JSONObject a : list) if (a.getString("address_id").equals(id)) return a;
		throw new Fail("地址不存在");
	}

	private static JSONObject addressJson(JSONObject a) throws JSONException {
		JSONObject o = new JSONObject();
		for (String f : new String[]{"address_id", "true_name", "city_id", "area_id", "area_info", "address", "mob_phone"}) o.put(f, a.getString(f));
		return o;
	}

	// ---------------------------------------------------------------- checkout

	/** The goods bought, grouped by store in first-seen order: store id -> [ {goods, num, cart_id} ]. */
	private Map<String, List<JSONObject>> items(JSONObject m, Map<String, String> p) throws JSONException {
		boolean ifcart = str(p, "ifcart").equals("1");
		Map<String, List<JSONObject>> byStore = new LinkedHashMap<String, List<JSONObject>>();
		for (String pair : str(p, "cart_id").split(",")) {
			if (pair.trim().length() == 0) continue;
			String[] f = pair.trim().split("\\|");
			if (f.length != 2) throw new Fail("购物车信息错误");
			JSONObject g, item = new JSONObject();
			if (ifcart) {
				JSONObject c = cartLine(m, f[0]);
				g = goods(c.getString("goods_id"));
				item.put("cart_id", c.getString("cart_id"));
			} else g = goods(f[0]);
			int num = quantity(f[1]);
			if (num > g.getInt("storage")) throw new Fail(g.getString("name") + " 库存不足");
			item.put("goods", g).put("num", num);
			if (!byStore.containsKey(g.getString("store"))) byStore.put(g.getString("store"), new ArrayList<JSONObject>());
			byStore.get(g.getString("store")).add(item);
		}
		if (byStore.isEmpty()) throw new Fail("请选择要购买的商品");
		return byStore;
	}

	private static long storeTotal(List<JSONObject> items) throws JSONException {
		long t = 0;
		for (JSONObject i : items) t += cents(i.getJSONObject("goods").getString("price")) * i.getInt("num");
		return t;
	}

	private long freight(String storeId, String provinceId) throws JSONException {
		JSONObject s = store(storeId);
		// an address's area_id may name its district or city: freight goes by the province it lies in
		JSONArray ps = data.getJSONArray("areas");
		for (int i = 0; i < ps.length(); i++) if (findArea(new JSONArray().put(ps.get(i)), provinceId) != null) provinceId = ps.getJSONObject(i).getString("id");
		return s.getString("province").equals(provinceId) ? 0 : cents(s.getString("freight"));
	}

	private JSONObject buyStep1(Map<String, String> p) throws JSONException {
		JSONObject m = me(p);
		Map<String, List<JSONObject>> byStore = items(m, p);
		JSONArray list = new JSONArray();
		long total = 0;
		StringBuilder hash = new StringBuilder();
		for (Map.Entry<String, List<JSONObject>> e : byStore.entrySet()) {
			JSONArray gl = new JSONArray();
			for (JSONObject i : e.getValue()) {
				JSONObject g = i.getJSONObject("goods");
				gl.put(new JSONObject().put("goods_id", g.getString("id")).put("goods_name", g.getString("name"))
						.put("goods_image_url", img(g.getJSONArray("img").getString(0))).put("goods_price", g.getString("price"))
						.put("goods_num", i.getString("num")).put("cart_id", i.optString("cart_id", "")));
			}
			long st = storeTotal(e.getValue());
			total += st;
			hash.append(hash.length() > 0 ? "," : "").append(e.getKey());
			list.put(new JSONObject().put("store_id", Integer.parseInt(e.getKey())).put("store_name", store(e.getKey()).getString("name"))
					.put("store_goods_total", money(st)).put("goods_list", gl));
		}
		return ok(new JSONObject().put("store_cart_list", list).put("cart_id", str(p, "cart_id"))
				.put("ifcart", str(p, "ifcart").equals("1") ? "1" : "0").put("total", money(total)).put("freight_hash", hash.toString()));
	}

	private JSONObject changeAddress(Map<String, String> p) throws JSONException {
		me(p);
		String province = str(p, "area_id");
		if (province.length() == 0 || str(p, "freight_hash").length() == 0) throw new Fail("参数错误");
		JSONArray content = new JSONArray();
		for (String sid : str(p, "freight_hash").split(","))
			content.put(new JSONObject().put("store_id", sid).put("total", money(freight(sid, province))));
		return ok(new JSONObject().put("state", "success").put("content", content));
	}

	private JSONObject buyStep2(Map<String, String> p) throws JSONException {
		JSONObject m = me(p);
		Map<String, List<JSONObject>> byStore = items(m, p);
		JSONObject addr = null;
		for (JSONObject a : addresses) if (mine(a, m) && a.getString("address_id").equals(str(p, "address_id"))) addr = a;
		if (addr == null) throw new Fail("请选择收货地址");
		JSONArray messages;
		try { messages = new JSONArray(str(p, "pay_message")); } catch (JSONException e) { messages = new JSONArray(); }
		String invType = str(p, "inv_type").matches("[12]") ? str(p, "inv_type") : "0";
		StringBuilder ids = new StringBuilder();
		int n = 0;
		for (Map.Entry<String, List<JSONObject>> e : byStore.entrySet()) {
			JSONArray lines = new JSONArray();
			for (JSONObject i : e.getValue()) {
				JSONObject g = i.getJSONObject("goods");
				int num = i.getInt("num");
				g.put("storage", g.getInt("storage") - num).put("sale", g.getInt("sale") + num);
				lines.put(line(g, num));
				if (i.has("cart_id")) cart.remove(cartLine(m, i.getString("cart_id")));
			}
			String id = String.valueOf(++seq);
			orders.add(new JSONObject().put("id", id).put("sn", sn(id)).put("member", m.getString("username"))
					.put("store", e.getKey()).put("state", UNPAID).put("add", now()).put("lines", lines)
					.put("goods_amount", storeTotal(e.getValue())).put("shipping", freight(e.getKey(), addr.getString("area_id")))
					.put("reciver", addr.getString("true_name")).put("area_info", addr.getString("area_info"))
					.put("address", addr.getString("address")).put("phone", addr.getString("mob_phone"))
					.put("message", messages.optString(n++, "")).put("inv_type", invType)
					.put("inv_title", invType.equals("2") ? str(p, "inv_title") : ""));
			ids.append(ids.length() > 0 ? "," : "").append(id);
		}
		return ok(new JSONObject().put("order_list", ids.toString()));
	}

	// ---------------------------------------------------------------- orders

	private JSONObject orderOf(JSONObject m, String id) throws JSONException {
		for (JSONObject o : orders) if (mine(o, m) && o.getString("id").equals(id)) return o;
		throw new Fail("订单不存在");
	}

	private JSONObject orderJson(JSONObject o, boolean detail) throws JSONException {
		JSONObject s = store(o.getString("store"));
		long amount = o.getLong("goods_amount"), ship = o.getLong("shipping");
		JSONObject j = new JSONObject().put("order_id", o.getString("id")).put("order_sn", o.getString("sn"))
				.put("add_time", o.getString("add")).put("goods_amount", money(amount)).put("shipping_fee", money(ship))
				// order_amount is the total paid, shipping included
				.put("order_amount", money(amount + ship))
				.put("state_desc", STATE_DESC[o.getInt("state")]).put("order_state", String.valueOf(o.getInt("state") * 10))
				.put("store_id", s.getString("id")).put("store_name", s.getString("name"))
				.put("payment_name", "在线付款").put("extend_order_goods", o.getJSONArray("lines"))
				.put("shipping_code", o.optString("shipping_code", ""));
		if (detail) j.put("extend_order_common", new JSONObject().put("reciver_name", o.getString("reciver"))
				.put("reciver_info", new JSONObject().put("address", o.getString("area_info") + " " + o.getString("address")).put("phone", o.getString("phone")))
				.put("order_message", o.getString("message"))
				.put("invoice_info", new JSONObject().put("type", o.getString("inv_type")).put("title", o.getString("inv_title")))
				.put("shipping_express_code", o.optString("express", "")));
		return j;
	}

	private JSONObject order(String op, Map<String, String> p) throws JSONException {
		JSONObject m = me(p);
		if (op.equals("order_list")) {
			int filter = toInt(str(p, "status"), 0);
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (int i = orders.size() - 1; i >= 0; i--) {
				JSONObject o = orders.get(i);
				if (mine(o, m) && (filter < 1 || filter > 4 || o.getInt("state") == filter)) rows.add(orderJson(o, false));
			}
			return page(p, "page", rows, "order_group_list");
		}
		if (op.equals("getOneOrder")) return ok(orderJson(orderOf(m, str(p, "order_id")), true));
		JSONObject o = orderOf(m, str(p, "order_id"));
		int state = o.getInt("state");
		if (op.equals("order_cancel") || op.equals("order_delete")) {
			if (state == UNPAID && op.equals("order_cancel")) {
				o.put("state", CANCELLED);
				for (JSONObject l : objects(o.getJSONArray("lines"))) {
					JSONObject g = goods(l.getString("goods_id"));
					g.put("storage", g.getInt("storage") + l.getInt("goods_num")).put("sale", Math.max(0, g.getInt("sale") - l.getInt("goods_num")));
				}
			} else if (state == CANCELLED || state == RECEIVED || state == REVIEWED) {
				orders.remove(o);
			} else throw new Fail("该订单当前不能取消或删除");
			return ok(1);
		}
		if (op.equals("order_receive")) {
			if (state != SHIPPED) throw new Fail("该订单当前不能确认收货");
			o.put("state", RECEIVED);
			m.put("point", m.getInt("point") + (int) (o.getLong("goods_amount") / 100));
			return ok(1);
		}
		throw new Fail("未知的请求：act=member_order&op=" + op);
	}

	/** Moves an order on as payment and the seller would: unpaid -> paid -> shipped (with a tracking number). */
	synchronized boolean advanceOrder(String id) throws JSONException {
		for (JSONObject o : orders) {
			if (!o.getString("id").equals(id)) continue;
			if (o.getInt("state") == UNPAID) { o.put("state", PAID); return true; }
			if (o.getInt("state") != PAID) return false;
			o.put("state", SHIPPED).put("ship", now()).put("express", "shunfeng").put("shipping_code", "SF" + (1000000000L + Long.parseLong(id)));
			return true;
		}
		return false;
	}

	private JSONObject evaluate(Map<String, String> p) throws JSONException {
		JSONObject m = me(p);
		JSONObject o = orderOf(m, str(p, "order_id"));
		if (o.getInt("state") != RECEIVED) throw new Fail("该订单当前不能评价");
		JSONArray comments;
		try { comments = new JSONArray(str(p, "comments")); } catch (JSONException e) { throw new Fail("评价内容格式错误"); }
		String anon = str(p, "anony").equals("1") ? "1" : "0";
		for (JSONObject c : objects(comments)) {
			String gid = c.optString("goodsId");
			boolean inOrder = false;
			for (JSONObject l : objects(o.getJSONArray("lines"))) inOrder |= l.getString("goods_id").equals(gid);
			if (!inOrder) continue;
			int score;
			try { score = Math.max(1, Math.min(5, Math.round(Float.parseFloat(c.optString("scores", "5"))))); }
			catch (NumberFormatException e) { score = 5; }
			JSONObject g = goods(gid);
			JSONArray cs = prepend(g.getJSONArray("comments"), new JSONObject().put("member", m.getString("username")).put("anon", anon)
					.put("scores", String.valueOf(score)).put("content", c.optString("content", "")).put("time", now()));
			g.put("comments", cs);
			double sum = 0;
			for (JSONObject x : objects(cs)) sum += x.getDouble("scores");
			double star = Math.round(sum / cs.length() * 10) / 10.0;
			g.put("star", star == Math.floor(star) ? String.valueOf((long) star) : String.valueOf(star));
		}
		o.put("store_eval", new JSONObject().put("desc", str(p, "store_desccredit")).put("service", str(p, "store_servicecredit"))
				.put("delivery", str(p, "store_deliverycredit")));
		o.put("state", REVIEWED);
		return ok(1);
	}

	/** The shop ratings sent with an order's review as "description/service/delivery", or null. */
	synchronized String storeRatings(String id) throws JSONException {
		for (JSONObject o : orders) {
			if (!o.getString("id").equals(id) || !o.has("store_eval")) continue;
			JSONObject e = o.getJSONObject("store_eval");
			return e.getString("desc") + "/" + e.getString("service") + "/" + e.getString("delivery");
		}
		return null;
	}

	// ---------------------------------------------------------------- article server and parcel tracking

	synchronized JSONObject article(Map<String, String> p) throws JSONException {
		String type = str(p, "type");
		if (type.equals("class_list")) {
			JSONArray list = new JSONArray();
			JSONArray cs = data.getJSONArray("article_classes");
			for (int i = 0; i < cs.length(); i++)
				list.put(new JSONObject().put("ac_id", cs.getJSONArray(i).getString(0)).put("ac_name", cs.getJSONArray(i).getString(1)));
			return ok(new JSONObject().put("article_class_list", list));
		}
		if (type.equals("detail")) {
			for (JSONObject a : objects(data.getJSONArray("articles")))
				if (a.getString("id").equals(str(p, "id")))
					return ok(new JSONObject().put("article_id", a.getString("id")).put("article_title", a.getString("title"))
							.put("article_content", data.getString("article_body").replace("{title}", a.getString("title"))
									.replace("{intro}", a.getString("intro")).replace("{img}", a.getString("img"))));
			throw new Fail("文章不存在");
		}
		if (type.length() == 0 && p.containsKey("ac_id")) {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject a : objects(data.getJSONArray("articles"))) {
				if (!a.getString("ac").equals(str(p, "ac_id"))) continue;
				rows.add(new JSONObject().put("article_id", a.getString("id")).put("ac_id", a.getString("ac"))
						.put("article_title", a.getString("title")).put("introduce", a.getString("intro"))
						.put("image", img(a.getString("img"))).put("article_time", String.valueOf(loaded + a.getLong("time"))));
			}
			Collections.sort(rows, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) { return Long.compare(b.optLong("article_time"), a.optLong("article_time")); }
			});
			return page(p, "limit", rows, "article_list");
		}
		throw new Fail("未知的请求");
	}

	synchronized JSONObject tracking(Map<String, String> p) throws JSONException {
		for (JSONObject o : orders) {
			if (!o.has("ship") || !o.optString("shipping_code").equals(str(p, "postid"))) continue;
			if (str(p, "type").length() > 0 && !str(p, "type").equals(o.optString("express"))) break;
			String from = store(o.getString("store")).getString("address").split(" ")[1];
			String[] to = o.getString("area_info").split(" ");
			JSONArray steps = new JSONArray();
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			JSONArray t = data.getJSONArray("tracking");
			for (int i = t.length() - 1; i >= 0; i--) {
				long at = o.getLong("ship") + t.getJSONArray(i).getLong(0);
				if (at > now()) continue;
				String text = t.getJSONArray(i).getString(1).replace("{from}", from).replace("{to}", to[Math.min(1, to.length - 1)]);
				steps.put(new JSONObject().put("time", f.format(new Date(at * 1000))).put("context", text));
			}
			if (o.getInt("state") >= RECEIVED)
				steps = prepend(steps, new JSONObject().put("time", steps.getJSONObject(0).getString("time")).put("context", "已签收，签收人：" + o.getString("reciver")));
			return new JSONObject().put("status", "200").put("message", "ok").put("nu", str(p, "postid")).put("com", o.getString("express")).put("data", steps);
		}
		return new JSONObject().put("status", "201").put("message", "快递公司参数异常：单号不存在或者已经过期").put("data", new JSONArray());
	}
}
