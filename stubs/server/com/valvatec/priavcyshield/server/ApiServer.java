// Stands in for the Privacy Shield API server (not available): an in-memory HTTP server for tests and local runs.
package com.valvatec.priavcyshield.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/** In-memory stand-in of the app's API: accounts, SMS codes, membership orders, face upload and search. */
public class ApiServer {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Set<String> GETS = new HashSet<>(Arrays.asList("sendPhoneCode", "user_info",
            "offline_img_get", "search_record_list", "search_record_detail", "order_query", "vip_price", "mch_id"));
    private static final Set<String> NEED_TOKEN = new HashSet<>(Arrays.asList("user_info", "update_phone",
            "uploads_url", "offline_uploads", "search", "search_record_list", "search_record_detail",
            "offline_img_set", "offline_img_get", "getPayOrder", "pay_qrcode", "order_query"));
    private static final long SMS_VALID_MS = 5 * 60 * 1000;
    private static final int MAX_RESULTS = 10;

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final ExecutorService executor;

    private final Map<String, Sms> sms = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();      // phone -> user
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, Face> faces = new LinkedHashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Integer> counts = new HashMap<>();
    private final Map<Integer, Integer> statisCounts = new HashMap<>();
    private final Map<String, Integer> broken = new HashMap<>();
    private int faceSeq;

    /** Settings tests may change through setVersion and setPayStatus. */
    private volatile String version = "1.1.9";
    private volatile int payStatus = 2;

    private static class Sms { String code; long expires; }

    private static class User {
        String phone, pwd;
        int level, freeTimes = 1, generalTimes, times;
        LocalDateTime timeLimit;
        String offlineBase64, offlineAt;
        final List<Rec> records = new ArrayList<>();
    }

    private static class Face { String id; User owner; byte[] jpg; float[] grey; }

    private static class Rec { int type; String createdAt; double best; List<Map<String, Object>> results; }

    private static class Order { String no; User user; int level; boolean paid; }

    private static class Req {
        String method, path, token, contentType;
        Map<String, String> query;
        byte[] body;
        JsonObject json;
        User user;
    }

    /** Thrown by handlers to answer {code, error}. */
    private static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String error) { super(error); this.code = code; }
    }

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    public static ApiServer start(int port) {
        try {
            ApiServer s = new ApiServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- test hooks ----

    public void setVersion(String v) { version = v; }

    public void setPayStatus(int status) { payStatus = status; }

    /** The last SMS code sent to that phone (still unused), or null. */
    public synchronized String smsCode(String phone) {
        Sms s = sms.get(phone);
        return s == null ? null : s.code;
    }

    /** Requests seen on an endpoint, e.g. count("app_alive"). */
    public synchronized int count(String endpoint) { return counts.getOrDefault(endpoint, 0); }

    public synchronized int statisCount(int type) { return statisCounts.getOrDefault(type, 0); }

    /** Marks an order paid and gives its user the level bought, with one search of that level (3: unlimited). The only way to pay. */
    public synchronized boolean markPaid(String orderNo) {
        Order o = orders.get(orderNo);
        if (o == null || o.paid) return false;
        o.paid = true;
        o.user.level = o.level;
        if (o.level == 1) o.user.generalTimes++;
        else if (o.level == 2) o.user.times++;
        o.user.timeLimit = LocalDateTime.now().withNano(0).plusMonths(o.level == 1 ? 1 : o.level == 2 ? 3 : 12);
        return true;
    }

    /** Test hook: the endpoint answers with this HTTP error status, or drops the connection (0, a network failure); -1 mends it. */
    public synchronized void breakEndpoint(String endpoint, int httpStatus) {
        if (httpStatus < 0) broken.remove(endpoint); else broken.put(endpoint, httpStatus);
    }

    /** Test hook: the phone's membership ended a day ago. */
    public synchronized void expire(String phone) {
        users.get(phone).timeLimit = LocalDateTime.now().withNano(0).minusDays(1);
    }

    // ---- dispatcher ----

    private void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        r.query = parseForm(ex.getRequestURI().getRawQuery());
        r.token = ex.getRequestHeaders().getFirst("token");
        r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        r.body = ex.getRequestBody().readAllBytes();
        if (r.path.startsWith("img/")) {
            serveImage(ex, r.path.substring(4).replace(".jpg", ""));
            return;
        }
        Integer broke;
        synchronized (this) {
            broke = broken.get(r.path);
        }
        if (broke != null) {
            if (broke == 0) ex.close();
            else send(ex, broke, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Object reply;
        synchronized (this) {
            counts.merge(r.path, 1, Integer::sum);
            try {
                if (!r.method.equals(GETS.contains(r.path) ? "GET" : "POST") && known(r.path)) {
                    throw new Fail(405, "请求方式错误");
                }
                reply = ok(dispatch(r));
            } catch (Fail f) {
                reply = err(f.code, f.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = err(500, "服务器错误");
            }
        }
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static boolean known(String path) {
        return GETS.contains(path) || NEED_TOKEN.contains(path) || Arrays.asList("appversion", "app_alive",
                "activation", "statis", "one_click_login", "app_regist", "app_login", "update_pwd", "pay_info").contains(path);
    }

    private Object dispatch(Req r) {
        switch (r.path) {
            case "appversion": return map("version", version, "up_status", 2, "content", "1. 修复已知问题\n2. 优化使用体验");
            case "app_alive": case "activation": return null;
            case "statis": statisCounts.merge(intOf(json(r), "type", 0), 1, Integer::sum); return null;
            case "one_click_login": throw new Fail(501, "一键登录不可用，请使用验证码登录");
            case "sendPhoneCode": return sendCode(r.query.get("phone"));
            case "app_regist": return register(json(r));
            case "app_login": return login(json(r));
            case "update_pwd": return updatePwd(json(r));
            case "vip_price": return Arrays.asList(30.0, 68.0, 198.0);
            case "mch_id": return map("mch_id", "1600000001");
            case "pay_info": return map("status", payStatus);
            default: break;
        }
        r.user = r.token == null ? null : tokens.get(r.token);
        if (!NEED_TOKEN.contains(r.path)) throw new Fail(404, "接口不存在");
        if (r.user == null) throw new Fail(401, "请先登录");
        switch (r.path) {
            case "user_info": return map("user_info", userInfo(r.user));
            case "update_phone": return updatePhone(r.user, json(r));
            case "uploads_url": case "offline_uploads": return upload(r);
            case "search": return search(r);
            case "search_record_list": return recordList(r.user, r.query.get("type"));
            case "search_record_detail": return recordDetail(r.user, r.query.get("created_at"));
            case "offline_img_set": return offlineSet(r.user, json(r));
            case "offline_img_get":
                return r.user.offlineBase64 == null ? null
                        : map("face_base64", r.user.offlineBase64, "created_at", r.user.offlineAt);
            case "getPayOrder": return payOrder(r.user, json(r), true);
            case "pay_qrcode": return payOrder(r.user, json(r), false);
            case "order_query": return orderQuery(r.user, r.query.get("order_no"));
            default: throw new IllegalStateException(r.path);
        }
    }

    // ---- accounts ----

    private Object sendCode(String phone) {
        if (empty(phone)) throw new Fail(400, "手机号不能为空");
        Sms s = new Sms();
        s.code = String.format("%06d", random.nextInt(1000000));
        s.expires = System.currentTimeMillis() + SMS_VALID_MS;
        sms.put(phone, s);
        System.out.println("[sms] " + phone + " -> " + s.code);
        return null;
    }

    /** Checks the code of a phone; the caller removes it once the request succeeds. */
    private void checkCode(String phone, String code) {
        if (empty(phone)) throw new Fail(400, "手机号不能为空");
        if (empty(code)) throw new Fail(400, "请输入验证码");
        Sms s = sms.get(phone);
        if (s == null || !s.code.equals(code)) throw new Fail(400, "验证码错误");
        if (System.currentTimeMillis() > s.expires) throw new Fail(400, "验证码已过期");
    }

    private static void checkPwd(String pwd, String confirm) {
        if (empty(pwd)) throw new Fail(400, "密码不能为空");
        if (!pwd.equals(confirm)) throw new Fail(400, "两次密码不一致");
    }

    private Object register(JsonObject j) {
        String phone = str(j, "phone");
        checkCode(phone, str(j, "verify_code"));
        if (users.containsKey(phone)) throw new Fail(400, "该手机号已注册");
        checkPwd(str(j, "pwd"), str(j, "confirm_pwd"));
        sms.remove(phone);
        User u = new User();
        u.phone = phone;
        u.pwd = str(j, "pwd");
        users.put(phone, u);
        return signIn(u);
    }

    private Object login(JsonObject j) {
        String phone = str(j, "phone");
        int type = intOf(j, "type", 0);
        User u;
        if (type == 1) {
            checkCode(phone, str(j, "verify_code"));
            sms.remove(phone);
            u = users.get(phone);
            if (u == null) {
                u = new User();
                u.phone = phone;
                users.put(phone, u);
            }
        } else if (type == 2) {
            if (empty(phone)) throw new Fail(400, "手机号不能为空");
            u = users.get(phone);
            if (u == null) throw new Fail(404, "账号不存在");
            if (u.pwd == null || !u.pwd.equals(str(j, "password"))) throw new Fail(400, "密码错误");
        } else {
            throw new Fail(400, "登录方式错误");
        }
        return signIn(u);
    }

    private Object signIn(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return map("token", token, "user_info", map("phone", u.phone));
    }

    private Object updatePwd(JsonObject j) {
        String phone = str(j, "phone");
        checkCode(phone, str(j, "verify_code"));
        checkPwd(str(j, "pwd"), str(j, "confirm_pwd"));
        User u = users.get(phone);
        if (u == null) throw new Fail(404, "账号不存在");
        sms.remove(phone);
        u.pwd = str(j, "pwd");
        return null;
    }

    private Object updatePhone(User u, JsonObject j) {
        String phone = str(j, "phone");
        checkCode(phone, str(j, "verify_code"));
        if (users.containsKey(phone)) throw new Fail(400, "该手机号已被使用");
        sms.remove(phone);
        users.remove(u.phone);
        u.phone = phone;
        users.put(phone, u);
        return null;
    }

    /** The level that counts for searches: an expired membership counts as guest. */
    private static int level(User u) {
        return u.timeLimit != null && LocalDateTime.now().isAfter(u.timeLimit) ? 0 : u.level;
    }

    /** Level and time_limit as bought: the app tells an expired membership by its time_limit. */
    private static Object userInfo(User u) {
        return map("phone", u.phone, "level", u.level, "free_times", u.freeTimes, "general_times", u.generalTimes,
                "times", u.times, "time_limit", u.timeLimit == null ? null : TIME.format(u.timeLimit));
    }

    // ---- membership ----

    private Object payOrder(User u, JsonObject j, boolean wechat) {
        int level = intOf(j, "level", 0);
        if (level < 1 || level > 3) throw new Fail(400, "会员等级错误");
        Order o = new Order();
        o.no = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + hex(4);
        o.user = u;
        o.level = level;
        orders.put(o.no, o);
        Object orderInfo = map("order_no", o.no);
        if (!wechat) return map("order_info", orderInfo, "pay_info", "https://qr.alipay.example/" + o.no);
        String appid = "wx" + hex(8), partner = "1600000001", prepay = "wx" + o.no + hex(4), nonce = hex(16),
                ts = String.valueOf(System.currentTimeMillis() / 1000);
        String sign = md5("appid=" + appid + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + partner
                + "&prepayid=" + prepay + "&timestamp=" + ts).toUpperCase();
        return map("order_info", orderInfo, "pay_info", map("jsapi_appid", appid, "jsapi_partnerid", partner,
                "jsapi_prepayid", prepay, "jsapi_noncestr", nonce, "jsapi_timestamp", ts, "jsapi_sign", sign));
    }

    private Object orderQuery(User u, String no) {
        Order o = no == null ? null : orders.get(no);
        if (o == null || o.user != u) throw new Fail(404, "订单不存在");
        if (!o.paid) throw new Fail(402, "未支付");
        return null;
    }

    // ---- faces ----

    private Object upload(Req r) {
        byte[] img = multipartPart(r.body, r.contentType, "image");
        if (img == null || img.length == 0) throw new Fail(400, "未上传图片");
        User u = r.user;
        boolean offline = r.path.equals("offline_uploads");
        if (offline && level(u) == 0) throw new Fail(403, "离线搜索功能只对会员开放");
        if (!offline && level(u) != 3 && u.freeTimes + u.generalTimes + u.times <= 0) throw new Fail(403, "搜索次数已用完");
        Face f = new Face();
        f.id = "face" + (++faceSeq);
        f.owner = r.user;
        f.jpg = img;
        f.grey = grey(img);
        faces.put(f.id, f);
        return map("face_info", List.of(map("id", f.id, "face_base64", b64(img))));
    }

    private Object search(Req r) {
        String id = parseForm(new String(r.body, StandardCharsets.UTF_8)).get("face_ids");
        Face q = id == null ? null : faces.get(id);
        if (q == null) throw new Fail(404, "人脸不存在，请重新上传");
        User u = r.user;
        if (level(u) != 3) {
            if (u.freeTimes > 0) u.freeTimes--;
            else if (u.generalTimes > 0) u.generalTimes--;
            else if (u.times > 0) u.times--;
            else throw new Fail(403, "搜索次数已用完");
        }
        Rec rec = match(u, q, 0);
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> m : rec.results) {
            Map<String, Object> c = new LinkedHashMap<>(m);
            c.put("similarity", Double.parseDouble((String) m.get("similarity")));
            results.add(c);
        }
        return map("search_results", results);
    }

    /** Compares the query with every other uploaded face, keeps the best ones and records the search. */
    private Rec match(User u, Face q, int type) {
        List<Object[]> hits = new ArrayList<>();
        if (q.grey != null) {
            for (Face f : faces.values()) {
                if (f != q && f.grey != null) hits.add(new Object[]{f, similarity(q.grey, f.grey)});
            }
        }
        hits.sort((a, b) -> Double.compare((Double) b[1], (Double) a[1]));
        Rec rec = new Rec();
        rec.type = type;
        rec.results = new ArrayList<>();
        for (Object[] h : hits.subList(0, Math.min(MAX_RESULTS, hits.size()))) {
            Face f = (Face) h[0];
            double sim = Math.round((Double) h[1] * 100) / 100.0;
            rec.best = Math.max(rec.best, sim);
            rec.results.add(map("similarity", String.valueOf(sim), "url_to_image", baseUrl() + "img/" + f.id + ".jpg",
                    "small_base64", b64(f.jpg), "url_to_source", "https://source.example/face/" + f.id));
        }
        LocalDateTime t = LocalDateTime.now();
        String at = TIME.format(t);
        while (findRecord(u, at) != null) {   // keep created_at unique per user: it is the record's key
            t = t.plusSeconds(1);
            at = TIME.format(t);
        }
        rec.createdAt = at;
        u.records.add(rec);
        return rec;
    }

    private static Rec findRecord(User u, String at) {
        for (Rec r : u.records) if (r.createdAt.equals(at)) return r;
        return null;
    }

    private Object recordList(User u, String type) {
        int t;
        try {
            t = Integer.parseInt(type);
        } catch (NumberFormatException e) {
            throw new Fail(400, "参数错误");
        }
        List<Object> list = new ArrayList<>();
        for (int i = u.records.size() - 1; i >= 0; i--) {
            Rec r = u.records.get(i);
            if (r.type == t) list.add(map("similarity", String.valueOf(r.best), "c", r.results.size(), "created_at", r.createdAt));
        }
        return list;
    }

    private Object recordDetail(User u, String at) {
        Rec r = at == null ? null : findRecord(u, at);
        if (r == null) throw new Fail(404, "记录不存在");
        return r.results;
    }

    /** Keeps the user's offline face and runs an offline search with it at once. */
    private Object offlineSet(User u, JsonObject j) {
        Face f = faces.get(str(j, "face_id"));
        if (f == null) throw new Fail(404, "人脸不存在，请重新上传");
        String b64 = str(j, "face_base64");
        u.offlineBase64 = empty(b64) ? b64(f.jpg) : b64;
        u.offlineAt = match(u, f, 1).createdAt;
        return map("created_at", u.offlineAt);
    }

    /** 16x16 grey thumbnail, or null when ImageIO cannot decode the bytes. */
    private static float[] grey(byte[] img) {
        BufferedImage src;
        try {
            src = ImageIO.read(new ByteArrayInputStream(img));
        } catch (IOException | RuntimeException e) {
            return null;
        }
        if (src == null) return null;
        BufferedImage small = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, 16, 16, null);
        g.dispose();
        float[] v = new float[256];
        for (int i = 0; i < 256; i++) v[i] = small.getRaster().getSample(i % 16, i / 16, 0);
        return v;
    }

    private static double similarity(float[] a, float[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) sum += Math.abs(a[i] - b[i]);
        return 100 * (1 - sum / a.length / 255);
    }

    private void serveImage(HttpExchange ex, String id) throws IOException {
        Face f;
        synchronized (this) {
            f = faces.get(id);
        }
        if (f == null) send(ex, 404, "text/plain", new byte[0]);
        else send(ex, 200, "image/jpeg", f.jpg);
    }

    // ---- helpers ----

    /** Body of the multipart part with that name, or null. */
    private static byte[] multipartPart(byte[] body, String contentType, String name) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int pos = s.indexOf(delim);
        while (pos >= 0) {
            int headStart = pos + delim.length() + 2;
            int headEnd = s.indexOf("\r\n\r\n", headStart);
            if (headEnd < 0) return null;
            int next = s.indexOf("\r\n" + delim, headEnd);
            if (next < 0) return null;
            if (s.substring(headStart, headEnd).contains("name=\"" + name + "\"")) {
                return Arrays.copyOfRange(body, headEnd + 4, next);
            }
            pos = next + 2;
        }
        return null;
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            m.putIfAbsent(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static JsonObject json(Req r) {
        if (r.json == null) {
            try {
                JsonElement e = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8));
                r.json = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                r.json = new JsonObject();
            }
        }
        return r.json;
    }

    private static String str(JsonObject j, String key) {
        JsonElement e = j.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int intOf(JsonObject j, String key, int def) {
        try {
            return Integer.parseInt(str(j, key).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static boolean empty(String s) { return s == null || s.trim().isEmpty(); }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Object ok(Object data) { return map("code", 200, "error", "", "data", data); }

    private static Object err(int code, String error) { return map("code", code, "error", error, "data", null); }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
