/*
 * Stands in for the app's backend server (https://api.shop-server.example/), which cannot be had.
 * It answers every action of threads.ThreadUtil (as common.PropertiesUtils names their paths), the
 * multipart photo upload, the stored images, the banners and the version XML with its download,
 * keeping all state in memory. Its own data (banners, version.xml, the download) is in
 * stubs/server/data. Payment is not rebuilt: RECHARGE answers 502 (unpaid) unless markPaid was
 * called for that user and amount. No SMS is sent either: smsTo gives the code a phone would get.
 */
package com.example.timemarket.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeMarketServer {
    /** Platform fee on the seller's income, as PublishMytimeActivity announces. */
    static final double FEE = 0.15;
    static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]+)\"");

    static class User {
        int id; String phone, pwd, nickname, sex = "male", signature = "", job = "", company = "", school = "",
                homeCity = "", hobby = "", alipay = "", deviceType, deviceToken, channels;
        long birthday;
        double available, withdrawing;
        int recharges, avatarSlot = -1;
        TreeMap<Integer, String> photos = new TreeMap<>(); // slot -> image name
    }

    static class Product {
        int id, seller, price, province, city, area, status; // status 0 open, 1 winner chosen, 2 closed, 6 settled
        String comment, skill, parea;
        long start, end;
        boolean hidden;
    }

    static class Bid {
        int id, product, buyer, price, status; // status 0 pending, 1 won, 2 lost/refunded, 5 paid
        long created, executed;
        boolean hidden;
    }

    static class Entry { // one movement of a user's money (detail type 3)
        int user, product, other; double money; String type; long time;
    }

    /** UploadFilesUtil reads the base once, so a restarted server takes its predecessor's port when it can. */
    private static int lastPort;
    private HttpServer http;
    private String base;
    private long clockOffset;
    private final File data = new File("stubs/server/data");
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Set<String> staleTokens = new HashSet<>();
    private final Map<String, String> smsCodes = new HashMap<>(), usedCodes = new HashMap<>();
    private final List<Product> products = new ArrayList<>();
    private final List<Bid> bids = new ArrayList<>();
    private final List<Entry> ledger = new ArrayList<>();
    private final List<long[]> withdrawals = new ArrayList<>(); // {user, money, createTime}
    private final List<Integer> paid = new ArrayList<>(); // pairs user, money marked paid by a test
    private final List<String[]> feedback = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private int nextId = 1;

    /** Thrown to answer with an error code. */
    static class Err extends RuntimeException {
        final int code;
        Err(int code) { super(null, null, false, false); this.code = code; }
    }

    /** Starts on a free 127.0.0.1 port (the last server's, if free) and sets the system property timemarket.server; returns the base URL. */
    public synchronized String start() throws IOException {
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", lastPort), 0);
        } catch (IOException busy) {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        }
        lastPort = http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + lastPort + "/";
        System.setProperty("timemarket.server", base);
        return base;
    }

    public synchronized void stop() {
        http.stop(0);
        if (base.equals(System.getProperty("timemarket.server"))) System.clearProperty("timemarket.server");
    }

    public String getBase() { return base; }

    /** The billing service's word that this user paid this amount; the next matching RECHARGE credits it. */
    public synchronized void markPaid(int userId, int money) { paid.add(userId); paid.add(money); }

    /** Moves the server's clock forward (meetings that end, slots that start). */
    public synchronized void advanceClock(long millis) { clockOffset += millis; }

    public synchronized List<String[]> getFeedback() { return new ArrayList<>(feedback); }

    /** The code of the last SMS sent to this phone and not used yet, as the phone shows it; null if none. */
    public synchronized String smsTo(String phone) { return smsCodes.get(phone); }

    /** The push channels the user's device registered, as PUSH sent them. */
    public synchronized String channelsOf(int userId) { return users.get(userId).channels; }

    long now() { return System.currentTimeMillis() + clockOffset; }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath().substring(1);
        String token = ex.getRequestHeaders().getFirst("token");
        byte[] out;
        String type = "application/json;charset=UTF-8";
        int status = 200;
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                out = file(path.substring(path.lastIndexOf('/') + 1));
                type = path.endsWith(".xml") ? "text/xml;charset=UTF-8" : path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/jpeg";
                if (out == null) { status = 404; out = new byte[0]; }
            } else {
                JSONObject reply;
                synchronized (this) {
                    try {
                        reply = path.equals("album!upload.do")
                                ? upload(me(token, false), ex.getRequestHeaders().getFirst("Content-Type"), body)
                                : action(path, form(new String(body, StandardCharsets.UTF_8)), token);
                        if (!reply.has("error")) reply.put("error", 0);
                    } catch (Err e) {
                        reply = new JSONObject().put("error", e.code);
                    }
                }
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private synchronized byte[] file(String name) throws IOException {
        if (images.containsKey(name)) return images.get(name);
        File f = new File(data, name);
        if (!f.isFile() || !Arrays.asList(data.list()).contains(name)) return null;
        byte[] b = Files.readAllBytes(f.toPath());
        return name.endsWith(".xml") ? new String(b, StandardCharsets.UTF_8).replace("${base}", base).getBytes(StandardCharsets.UTF_8) : b;
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> p = new HashMap<>();
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return p;
    }

    private JSONObject action(String path, Map<String, String> p, String token) throws Exception {
        switch (path) {
            case "user!getsms.do": return getsms(p);
            case "user!register.do": return register(p);
            case "user!login.do": return login(p);
            case "user!pwdreset.do": {
                User u = byPhone(need(p, "telephone"));
                if (u == null) throw new Err(201);
                useCode(u.phone, p.get("checkcode"));
                u.pwd = need(p, "password");
                return new JSONObject();
            }
            case "user!welcome.do": {
                User u = me(token, false);
                return new JSONObject().put("userid", u.id).put("nickname", u.nickname);
            }
            case "product!home.do": return home(me(token, true), p);
        }
        User me = me(token, false);
        // The server's own settlement job: a meeting with a winner is paid a day after it ended (the
        // app shows "资金处理中" until then; its rows confirm only slots left without a winner).
        for (Product pr : products) if (pr.status == 1 && pr.end + 86400000L <= now()) settle(pr);
        switch (path) {
            case "user!logout.do": tokens.remove(token); return new JSONObject();
            case "product!publish.do": return publish(me, p);
            case "product!seller.do": {
                User s = users.get(num(p, "sellerId"));
                if (s == null) throw new Err(201);
                JSONArray list = new JSONArray();
                for (Product pr : products) {
                    if (pr.seller == s.id && !pr.hidden && pr.end > now()) {
                        boolean bidded = false;
                        for (Bid b : bids) bidded |= b.product == pr.id && b.buyer == me.id;
                        list.put(product(pr).put("isBidded", bidded));
                    }
                }
                return new JSONObject().put("user", profile(s).put("count", list.length()).put("products", list));
            }
            case "bidding!bid.do": return bid(me, p);
            case "bidding!winner.do": return winner(me, p);
            case "product!selling.do": {
                JSONArray list = new JSONArray();
                for (int i = products.size() - 1; i >= 0; i--) {
                    Product pr = products.get(i);
                    if (pr.seller != me.id || pr.hidden) continue;
                    JSONArray buyers = new JSONArray();
                    for (Bid b : bids) if (b.product == pr.id) buyers.put(buyer(b));
                    list.put(product(pr).put("buyers", buyers));
                }
                return new JSONObject().put("count", list.length()).put("sellingList", list);
            }
            case "bidding!auction.do": {
                JSONArray list = new JSONArray();
                for (int i = bids.size() - 1; i >= 0; i--) {
                    Bid b = bids.get(i);
                    if (b.buyer != me.id || b.hidden) continue;
                    Product pr = productOf(b.product);
                    JSONObject o = new JSONObject().put("biddingid", b.id).put("product", product(pr)).put("status", b.status).put("myprice", b.price);
                    if (pr.status == 1 || pr.status == 6) o.put("chosen", buyer(winnerOf(pr)));
                    list.put(o);
                }
                return new JSONObject().put("count", list.length()).put("shoppingList", list);
            }
            case "product!delete.do": {
                Product pr = productOf(num(p, "productid"));
                if (pr.seller != me.id) throw new Err(607);
                if (pr.status == 0 || pr.status == 1) throw new Err(620);
                pr.hidden = true;
                return new JSONObject();
            }
            case "bidding!delete.do": {
                Bid b = null;
                for (Bid x : bids) if (x.id == num(p, "biddingid")) b = x;
                if (b == null) throw new Err(606);
                if (b.buyer != me.id) throw new Err(607);
                if (b.status == 0 || b.status == 1) throw new Err(620);
                b.hidden = true;
                return new JSONObject();
            }
            case "product!submit.do": {
                Product pr = productOf(num(p, "productid"));
                if (pr.seller != me.id) throw new Err(607);
                return settle(pr);
            }
            case "bidding!submit.do": { // the app sends the product id under biddingid
                Product pr = productOf(num(p, "biddingid"));
                if (bidOf(pr, me) == null) throw new Err(607);
                return settle(pr);
            }
            case "user!buyer.do": {
                User u = users.get(num(p, "buyerId"));
                if (u == null) throw new Err(201);
                return new JSONObject().put("buyer", profile(u));
            }
            case "user!info.do": return profile(me).put("alipay", me.alipay).put("userid", me.id);
            case "album!photos.do": return new JSONObject().put("count", me.photos.size()).put("photoes", photos(me));
            case "user!update.do": return update(me, p);
            case "wallet!balance.do": {
                double bidding = 0, blocked = 0;
                for (Bid b : bids) {
                    if (b.buyer != me.id) continue;
                    if (b.status == 0) bidding += b.price;
                    if (b.status == 1) blocked += b.price;
                }
                return new JSONObject().put("availableMoney", me.available).put("biddingMoney", bidding).put("blockedMoney", blocked)
                        .put("withdrawMoney", me.withdrawing).put("balance", me.available + bidding + blocked + me.withdrawing);
            }
            case "wallet!recharge.do": {
                int money = num(p, "money");
                if (money <= 0) throw new Err(505);
                int i = 0;
                while (i < paid.size() && !(paid.get(i) == me.id && paid.get(i + 1) == money)) i += 2;
                if (i >= paid.size()) throw new Err(502);
                paid.subList(i, i + 2).clear();
                if (p.get("alipay") != null && !p.get("alipay").isEmpty()) me.alipay = p.get("alipay");
                me.available += money;
                me.recharges++;
                record(me.id, money, "Recharge", 0, 0);
                return new JSONObject().put("availableMoney", me.available);
            }
            case "wallet!rechargeCount.do": return new JSONObject().put("count", me.recharges);
            case "wallet!withdraw.do": {
                int money = num(p, "money");
                String account = p.get("alipay");
                if (money <= 0) throw new Err(603);
                if (account == null || account.isEmpty() || (!me.alipay.isEmpty() && !me.alipay.equals(account))) throw new Err(602);
                if (money > me.available) throw new Err(601);
                me.alipay = account;
                me.available -= money;
                me.withdrawing += money;
                withdrawals.add(new long[]{me.id, money, now()});
                record(me.id, -money, "WithdrawBlock", 0, 0);
                return new JSONObject();
            }
            case "wallet!bidding.do": return new JSONObject().put("bidding", bidDetails(me, 0));
            case "wallet!block.do": return new JSONObject().put("block", bidDetails(me, 1));
            case "wallet!withdrawList.do": {
                JSONArray list = new JSONArray();
                for (long[] w : withdrawals) if (w[0] == me.id) list.put(new JSONObject().put("createTime", w[2]).put("money", (int) w[1]));
                return new JSONObject().put("withdrawList", list);
            }
            case "wallet!detail.do": {
                JSONArray list = new JSONArray();
                for (int i = ledger.size() - 1; i >= 0; i--) {
                    Entry e = ledger.get(i);
                    if (e.user != me.id) continue;
                    JSONObject o = new JSONObject().put("executeTime", e.time).put("money", e.money).put("type", e.type);
                    if (e.product != 0) {
                        Product pr = productOf(e.product);
                        o.put("nickname", users.get(e.other).nickname).put("startTime", pr.start).put("endTime", pr.end);
                    }
                    list.put(o);
                }
                return new JSONObject().put("detail", list);
            }
            case "device!push.do":
                me.deviceType = p.get("deviceType");
                me.deviceToken = need(p, "deviceToken");
                me.channels = p.get("channels");
                return new JSONObject();
            case "banner!list.do": {
                JSONArray list = new JSONArray();
                String[] names = data.list();
                Arrays.sort(names);
                for (String n : names) {
                    if (!n.startsWith("banner")) continue;
                    String url = base + "timemart-album/" + n + "?v=1";
                    list.put(new JSONObject().put("image", url).put("action", "image$" + url));
                }
                return new JSONObject().put("count", list.length()).put("banners", list);
            }
            case "feedback!submit.do":
                feedback.add(new String[]{String.valueOf(me.id), need(p, "message")});
                return new JSONObject();
        }
        throw new Err(507);
    }

    // ---- accounts ----

    private User me(String token, boolean home) {
        Integer id = token == null ? null : tokens.get(token);
        if (id == null) throw new Err(home && staleTokens.contains(token) ? 203 : 1001);
        return users.get(id);
    }

    private User byPhone(String phone) {
        for (User u : users.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    /** A new session replaces the user's old one, whose token becomes stale. */
    private String session(User u) {
        for (Map.Entry<String, Integer> t : new ArrayList<>(tokens.entrySet())) {
            if (t.getValue() == u.id) { tokens.remove(t.getKey()); staleTokens.add(t.getKey()); }
        }
        byte[] seed = new byte[16];
        random.nextBytes(seed);
        String token = hex(seed);
        tokens.put(token, u.id);
        return token;
    }

    private JSONObject getsms(Map<String, String> p) throws Exception {
        String phone = need(p, "telephone");
        boolean forget = "1".equals(p.get("forget"));
        if (forget && byPhone(phone) == null) throw new Err(201);
        if (!forget && byPhone(phone) != null) throw new Err(205);
        String code = String.valueOf(100000 + random.nextInt(900000));
        smsCodes.put(phone, code);
        // The code goes to the phone only; REGISTER and PWDRESET check it.
        return new JSONObject();
    }

    private void useCode(String phone, String code) {
        if (code != null && code.equals(usedCodes.get(phone))) throw new Err(101);
        if (code == null || !code.equals(smsCodes.get(phone))) throw new Err(204);
        usedCodes.put(phone, smsCodes.remove(phone));
    }

    private JSONObject register(Map<String, String> p) throws Exception {
        String phone = need(p, "telephone"), nickname = need(p, "nickname");
        if (byPhone(phone) != null) throw new Err(205);
        for (User o : users.values()) if (o.nickname.equals(nickname)) throw new Err(206);
        useCode(phone, p.get("checkcode"));
        User u = new User();
        u.id = nextId++;
        u.phone = phone;
        u.nickname = nickname;
        u.pwd = need(p, "password");
        if (p.get("sex") != null) u.sex = p.get("sex");
        users.put(u.id, u);
        return new JSONObject().put("token", session(u)).put("userid", u.id);
    }

    private JSONObject login(Map<String, String> p) throws Exception {
        User u = byPhone(need(p, "telephone"));
        if (u == null) throw new Err(201);
        if (!u.pwd.equals(p.get("password"))) throw new Err(202);
        return new JSONObject().put("token", session(u)).put("userid", u.id).put("nickname", u.nickname);
    }

    private JSONObject update(User me, Map<String, String> p) throws Exception {
        String nickname = p.get("nickname");
        if (nickname != null) {
            for (User o : users.values()) if (o != me && o.nickname.equals(nickname)) throw new Err(206);
            me.nickname = nickname;
        }
        if (p.get("birthday") != null) me.birthday = Long.parseLong(p.get("birthday"));
        if (p.get("hobby") != null) me.hobby = p.get("hobby");
        if (p.get("signature") != null) me.signature = p.get("signature");
        if (p.get("job") != null) me.job = p.get("job");
        if (p.get("company") != null) me.company = p.get("company");
        if (p.get("school") != null) me.school = p.get("school");
        if (p.get("homeCity") != null) me.homeCity = p.get("homeCity");
        return new JSONObject();
    }

    // ---- photos ----

    private String imageUrl(String folder, String name) { return base + folder + "/" + name + "?v=1"; }

    private String avatar(User u, String size) {
        String name = u.photos.get(u.avatarSlot);
        return name == null ? "" : imageUrl("timemart-avatar", size + name);
    }

    private JSONArray photos(User u) throws Exception {
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, String> ph : u.photos.entrySet()) {
            list.put(new JSONObject().put("id", ph.getKey()).put("state", ph.getKey() == u.avatarSlot ? 2 : 1)
                    .put("imageUrl", imageUrl("timemart-album", ph.getValue())).put("urlMedium", imageUrl("timemart-album", "m" + ph.getValue())));
        }
        return list;
    }

    /** indexs[i] puts images[i] into that slot, dels[j] empties a slot, avatari marks the avatar's slot. */
    private JSONObject upload(User me, String contentType, byte[] body) throws Exception {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher m = PART_NAME.matcher(h < 0 ? "" : part.substring(0, h));
            if (!m.find()) continue;
            String content = part.substring(h + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.put(m.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        for (Map.Entry<String, byte[]> e : parts.entrySet()) {
            if (e.getKey().startsWith("dels[")) me.photos.remove(Integer.parseInt(text(e.getValue())));
        }
        for (Map.Entry<String, byte[]> e : parts.entrySet()) {
            if (!e.getKey().startsWith("indexs[")) continue;
            byte[] img = parts.get("images" + e.getKey().substring(6));
            if (img == null) throw new Err(702);
            String name = me.id + "_" + nextId++ + ".jpg";
            for (String prefix : new String[]{"", "m", "s"}) images.put(prefix + name, img);
            me.photos.put(Integer.parseInt(text(e.getValue())), name);
        }
        if (parts.containsKey("avatari")) me.avatarSlot = Integer.parseInt(text(parts.get("avatari")));
        return new JSONObject();
    }

    private JSONObject profile(User u) throws Exception {
        return new JSONObject().put("id", u.id).put("nickname", u.nickname).put("sex", u.sex).put("birthday", u.birthday)
                .put("signature", u.signature).put("job", u.job).put("company", u.company).put("school", u.school)
                .put("homeCity", u.homeCity).put("hobby", u.hobby).put("avatarMedium", avatar(u, "")).put("avatarSmall", avatar(u, "s"))
                .put("photoes", photos(u));
    }

    // ---- time slots ----

    private Product productOf(int id) {
        for (Product pr : products) if (pr.id == id) return pr;
        throw new Err(603);
    }

    private Bid bidOf(Product pr, User u) {
        for (Bid b : bids) if (b.product == pr.id && b.buyer == u.id) return b;
        return null;
    }

    private Bid winnerOf(Product pr) {
        for (Bid b : bids) if (b.product == pr.id && (b.status == 1 || b.status == 5)) return b;
        return null;
    }

    private JSONObject product(Product pr) throws Exception {
        User s = users.get(pr.seller);
        int top = pr.price, hot = 0;
        for (Bid b : bids) if (b.product == pr.id) { hot++; top = Math.max(top, b.price); }
        return new JSONObject().put("id", pr.id).put("comment", pr.comment).put("price", pr.price).put("skill", pr.skill)
                .put("startTime", pr.start).put("endTime", pr.end).put("province", pr.province).put("city", pr.city)
                .put("area", pr.area).put("parea", pr.parea).put("status", pr.status).put("hot", hot).put("topprice", top)
                .put("user", new JSONObject().put("id", s.id).put("nickname", s.nickname).put("sex", s.sex).put("birthday", s.birthday)
                        .put("avatarMedium", avatar(s, "")).put("avatarSmall", avatar(s, "s")));
    }

    private JSONObject buyer(Bid b) throws Exception {
        User u = users.get(b.buyer);
        return new JSONObject().put("userid", u.id).put("nickname", u.nickname).put("avatarSmall", avatar(u, "s"))
                .put("biddingPrice", b.price).put("creationTime", b.created).put("status", b.status);
    }

    /** "yyyyMMdd" + two-digit index into the app's half-hour table, which starts at 06:00; an end index k ends 30 minutes after start k. */
    private static long slotTime(String s, int extra) {
        LocalDate day = LocalDate.parse(s.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE);
        return day.atTime(6, 0).plusMinutes(30L * (Integer.parseInt(s.substring(8)) + extra)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private JSONObject publish(User me, Map<String, String> p) throws Exception {
        Product pr = new Product();
        pr.start = slotTime(need(p, "startTime"), 0);
        pr.end = slotTime(need(p, "endTime"), 1);
        pr.comment = need(p, "comment");
        pr.province = num(p, "province");
        pr.city = num(p, "city");
        pr.area = num(p, "area");
        pr.parea = need(p, "parea");
        pr.price = num(p, "price");
        pr.skill = need(p, "skill");
        if (pr.skill.isEmpty() || pr.end <= pr.start) throw new Err(1003);
        pr.id = nextId++;
        pr.seller = me.id;
        products.add(pr);
        return new JSONObject().put("productid", pr.id);
    }

    /** Price bands of the filter (Constant.price): 0 below 100, 1 from 100 to 500, 2 above 500 (yuan). */
    private static boolean matches(Product pr, User seller, Map<String, String> p) {
        String sex = p.get("sex"), band = p.get("price");
        if (sex != null && !seller.sex.equals("1".equals(sex) ? "male" : "female")) return false;
        if (band != null && (pr.price < 100 ? 0 : pr.price <= 500 ? 1 : 2) != Integer.parseInt(band)) return false;
        String[] kinds = {"play", "sport", "talent", "job"};
        for (int c = 0; c < 4; c++) {
            if (!"1".equals(p.get(kinds[c]))) continue;
            boolean has = false;
            for (String code : pr.skill.split(",")) has |= Integer.parseInt(code.trim()) / 100 == c;
            if (!has) return false;
        }
        return true;
    }

    /**
     * Open slots of the city, newest first, then (once the city runs out, or with nocity) the rest
     * of the province; "province" tells how many of this page came from the province list.
     */
    private JSONObject home(User me, Map<String, String> p) throws Exception {
        int from = p.containsKey("from") ? num(p, "from") : 0, limit = p.containsKey("limit") ? num(p, "limit") : 10;
        int prov = p.containsKey("province") ? num(p, "province") : 10, city = p.containsKey("city") ? num(p, "city") : 0;
        List<Product> inCity = new ArrayList<>(), inProvince = new ArrayList<>();
        for (int i = products.size() - 1; i >= 0; i--) {
            Product pr = products.get(i);
            if (pr.status != 0 || pr.hidden || pr.start <= now() || pr.province != prov || !matches(pr, users.get(pr.seller), p)) continue;
            (pr.city == city ? inCity : inProvince).add(pr);
        }
        List<Product> page = new ArrayList<>();
        int fromProvince;
        if ("1".equals(p.get("nocity"))) {
            page.addAll(inProvince.subList(Math.min(from, inProvince.size()), Math.min(from + limit, inProvince.size())));
            fromProvince = page.size();
        } else {
            page.addAll(inCity.subList(Math.min(from, inCity.size()), Math.min(from + limit, inCity.size())));
            fromProvince = Math.min(limit - page.size(), inProvince.size());
            page.addAll(inProvince.subList(0, fromProvince));
        }
        JSONArray list = new JSONArray();
        for (Product pr : page) list.put(product(pr));
        return new JSONObject().put("count", list.length()).put("searchlist", list).put("province", fromProvince);
    }

    // ---- bidding and money ----

    private void record(int user, double money, String type, int product, int other) {
        Entry e = new Entry();
        e.user = user; e.money = money; e.type = type; e.product = product; e.other = other; e.time = now();
        ledger.add(e);
    }

    private JSONObject bid(User me, Map<String, String> p) throws Exception {
        if (!p.containsKey("productid") || !p.containsKey("price")) throw new Err(601);
        Product pr = productOf(num(p, "productid"));
        int price = num(p, "price");
        if (pr.seller == me.id) throw new Err(607);
        if (pr.status != 0 || bidOf(pr, me) != null) throw new Err(609);
        if (pr.start <= now()) throw new Err(611);
        if (price < pr.price) throw new Err(613);
        if (price > me.available) throw new Err(605);
        me.available -= price;
        Bid b = new Bid();
        b.id = nextId++; b.product = pr.id; b.buyer = me.id; b.price = price; b.created = b.executed = now();
        bids.add(b);
        record(me.id, -price, "BiddingOn", pr.id, pr.seller);
        return new JSONObject().put("biddingid", b.id);
    }

    /** The seller picks a bidder before the slot starts: the winner's money stays frozen, the others get theirs back. */
    private JSONObject winner(User me, Map<String, String> p) throws Exception {
        Product pr = productOf(num(p, "productid"));
        if (pr.seller != me.id) throw new Err(607);
        if (pr.status != 0) throw new Err(609);
        if (pr.start <= now()) throw new Err(611);
        User buyer = users.get(num(p, "buyerid"));
        Bid win = buyer == null ? null : bidOf(pr, buyer);
        if (win == null) throw new Err(606);
        for (Bid b : bids) {
            if (b.product != pr.id) continue;
            b.executed = now();
            if (b == win) { b.status = 1; record(b.buyer, -b.price, "BiddingBlock", pr.id, pr.seller); }
            else { b.status = 2; users.get(b.buyer).available += b.price; }
        }
        pr.status = 1;
        return new JSONObject();
    }

    /**
     * Settles a slot (SUBMITSELF/SUBMITOTHER, idempotent): once an open slot has started it closes and
     * every bidder is refunded; once a slot with a winner has ended the meeting is confirmed, the
     * winner's money is paid and the seller gets the price less the platform fee.
     */
    private JSONObject settle(Product pr) throws Exception {
        if (pr.status == 0 && pr.start <= now()) {
            pr.status = 2;
            for (Bid b : bids) if (b.product == pr.id && b.status == 0) { b.status = 2; b.executed = now(); users.get(b.buyer).available += b.price; }
        } else if (pr.status == 1 && pr.end <= now()) {
            Bid w = winnerOf(pr);
            w.status = 5;
            w.executed = now();
            pr.status = 6;
            double income = w.price * (1 - FEE);
            users.get(pr.seller).available += income;
            record(w.buyer, -w.price, "BiddingPay", pr.id, pr.seller);
            record(pr.seller, income, "BiddingGet", pr.id, w.buyer);
        }
        return new JSONObject().put("status", pr.status);
    }

    private JSONArray bidDetails(User me, int status) throws Exception {
        JSONArray list = new JSONArray();
        for (Bid b : bids) {
            if (b.buyer != me.id || b.status != status) continue;
            Product pr = productOf(b.product);
            list.put(new JSONObject().put("executeTime", b.executed).put("myprice", b.price).put("product", new JSONObject()
                    .put("id", pr.id).put("startTime", pr.start).put("endTime", pr.end).put("user", new JSONObject().put("nickname", users.get(pr.seller).nickname))));
        }
        return list;
    }

    // ---- small helpers ----

    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null) throw new Err(1003);
        return v;
    }

    private static int num(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(need(p, key).trim());
        } catch (NumberFormatException e) {
            throw new Err(1003);
        }
    }

    private static String text(byte[] b) { return new String(b, StandardCharsets.UTF_8).trim(); }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
