/*
 * Stand-in for the lock service (HTTP), for the tests and the README example. It is not part of
 * the SDK: a small server on 127.0.0.1 (JDK com.sun.net.httpserver) with real in-memory state.
 */
package com.cynerix.stubs;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The lock service as NwModel talks to it: every POST path of
 * NwModel.doRealRequest, {@code /updateLockPwdStatus} (16005) and {@code GET /files/...} (the
 * firmware files 11001's filePath names).
 * <p>
 * Wire: the form (UTF-8, urlencoded) has {@code time}, {@code version}, {@code token} in clear and
 * every other non-empty field {@link #encode}d with {@link #sessionKey}(time, token). The answer is
 * {@code {"status":"1","message":..,"data":ENC(key, inner)}}, inner = the whole entity JSON
 * {@code {"status":"1","message":..,"data":payload}}; 8003 ({@code /authIdcard}) answers inner
 * unencoded. Refusals {@code {"status":code,"message":reason}}: 2001 unknown user, 2002 wrong
 * password, 2003 face does not match (or none registered), 2004 not logged in, 3001 unknown lock,
 * 3002 no right on the lock, 3003 bad scan data, 3004 lock already bound, 4001 missing/bad
 * parameter, 4002 unknown share/card/password/region, 5001 "token参数错误" (token or field does not
 * fit the key). Unknown paths: HTTP 404.
 * <p>
 * The acting user is the posted userName (else userId, operateUserName), else the one whose uid or
 * name is the token id, else the user of the last login (1001/1005); he must be logged in. Owner
 * types: "1" owner (bindLock), "3" manager or "2" (authAssignment), "5" app share. Rights: shares,
 * cards, extend 1/3; authAssignment 1; giveBack 2/3; 17001/17003 1/3/5; the rest any holder.
 * <p>
 * Lock lists: 8011 = per ID/key card 32 bytes uid(8) dnCode(16) start(4, BE seconds) end(4);
 * 16004 = per keypad password 32 bytes: ASCII(16, zero padded) start(4) end(4) 0(8); listLen =
 * entries, listCrc = byte sum & 0xFFFF, listDetail "00" when empty (the commands' empty form);
 * listNo grows on each card change, lockPwdListNo on each keypad password. 17004 lockPwdInfo =
 * deleted long-term passwords not yet marked by 17005, 16 bytes each: ASCII(8) start(4) end(4).
 * <p>
 * Test API (synchronized): {@link #start()} (returns the base URL "http://127.0.0.1:PORT"),
 * {@link #stop()}, {@link #baseUrl()}; {@link #addUser}(userName, faceBytes), {@link #user};
 * {@link #addLock}(mac) (unbound), {@link #lock}(mac), {@link #lockById}; {@link #grant}(mac,
 * userName, ownerType); the User/Lock/Holder/Share/Card/Pwd/Firmware objects have public fields to
 * arrange and read state (lock.expiresState, holder.start/end, user.verified, ...);
 * {@link #lastForm}(path) = decoded form of the last request there; {@link #openRecords},
 * {@link #authRecords}, {@link #authList}(lockId); {@link #setOfflineDays}, {@link #setYsUrl};
 * {@link #addFirmware} (after start); {@link #addCard} (for 15001); {@link #addKeypadPwd}.
 * Regions come from regions.json beside this class (classpath, else the source tree).
 */
public class LockServiceStub {
    /** Same value as ApiConstants.DEFAULT_KEY (kept here so the stand-in uses no SDK class). */
    public static final String DEFAULT_KEY = "cynerix-lock-sdk-default";

    public static final class User {
        public final String userName, uid;
        public String pwd = "", mac = "", mid = "", name = "", idCardNo = "";
        public byte[] face;
        public boolean verified, loggedIn;

        User(String userName, String uid) {
            this.userName = userName;
            this.uid = uid;
        }
    }

    public static final class Holder {
        public String ownerType, start = "", end = "", operator = "";
    }

    /** kind "app" (app share) or "wx" (WeChat share) */
    public static final class Share {
        public String id, kind, target, alias, start, end, operator;
    }

    /** cardType "1" ID card, "2" key card */
    public static final class Card {
        public String uid, dnCode, cardType, alias, name, cardNo, start, end, operator;
    }

    /** long-term (visitor) password; deleted ones form the black list until synced */
    public static final class Pwd {
        public String id, pwd, target, start, end, remark, pwdType, operator;
        public boolean deleted, synced;
    }

    public static final class Lock {
        public String lockId, mac, lockName, lockType = "5", battery = "80", softVersion = "2.10", mcu = "1.01",
                hdVer = "01", state = "1", address = "", address2 = "", addrCode = "", locationCode = "", pwdTable,
                settingsData = "00000000000000000000000000000000", authIdcardNeedRealName = "0", rssi = "-60",
                expires = "", lockAttribute = "1";
        public int expiresState, depositState, listNo, lockPwdListNo, lockPwdSyncedNo;
        public final Map<String, Holder> holders = new LinkedHashMap<>();
        public final List<Share> shares = new ArrayList<>();
        public final List<Card> cards = new ArrayList<>();
        public final List<Pwd> longPwds = new ArrayList<>();
        /** keypad password entries, 64 hex each */
        public final List<String> keypadPwds = new ArrayList<>();
        public final List<JsonObject> openRecords = new ArrayList<>(), authRecords = new ArrayList<>();
    }

    public static final class Firmware {
        public String fileType, type, lockHdVer, softVer, config = "00", hdVer, packageLen, hash, fileMd5, filePath,
                tipText = "", tipFlag = "0";
        public byte[] bytes;
    }

    @SuppressWarnings("serial")
    static final class Refused extends RuntimeException {
        final String code;

        Refused(String code, String message) {
            super(message, null, false, false);
            this.code = code;
        }
    }

    private static Refused no(String code, String message) { return new Refused(code, message); }

    private static final JsonElement UNKNOWN = new JsonPrimitive("unknown path");
    private static final Map<String, String> LEVELS = Map.of("/getCity", "city", "/getDistrict", "district",
            "/getStreet", "street", "/getCommunity", "community", "/getSubdistrictByDivision", "subdistrict");

    private HttpServer server;
    private String baseUrl;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Lock> locks = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> lastForms = new HashMap<>();
    private final Map<String, String[]> knownCards = new HashMap<>();
    private final List<JsonObject> regions = new ArrayList<>();
    private final List<Firmware> firmware = new ArrayList<>();
    private String offlineDays = "3", ysUrl = "127.0.0.1";
    private User lastLogin;
    private int seq = 1;

    public LockServiceStub() {
        try (InputStream in = LockServiceStub.class.getResourceAsStream("regions.json") != null
                ? LockServiceStub.class.getResourceAsStream("regions.json")
                : Files.newInputStream(Paths.get("stubs/host/com/cynerix/stubs/regions.json"))) {
            for (JsonElement e : JsonParser.parseReader(new InputStreamReader(in, UTF_8)).getAsJsonArray()) {
                regions.add(e.getAsJsonObject());
            }
        } catch (IOException e) {
            throw new IllegalStateException("regions.json", e);
        }
    }

    // ------------------------------------------------------------------ test API

    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String baseUrl() { return baseUrl; }

    public synchronized User addUser(String userName, byte[] face) {
        User u = new User(userName, "u" + (10001 + users.size()));
        u.face = face;
        users.put(userName, u);
        return u;
    }

    public synchronized User user(String userName) { return users.get(userName); }

    public synchronized Lock addLock(String mac) {
        Lock l = new Lock();
        l.mac = mac.replace(":", "").toUpperCase();
        l.lockId = String.valueOf(20001 + locks.size());
        l.lockName = "门锁" + l.mac.substring(8);
        byte[] table = new byte[16];
        new SecureRandom().nextBytes(table);
        l.pwdTable = hex(table);
        locks.put(l.mac, l);
        return l;
    }

    public synchronized Lock lock(String mac) { return locks.get(mac.replace(":", "").toUpperCase()); }

    public synchronized Lock lockById(String lockId) {
        for (Lock l : locks.values()) if (l.lockId.equals(lockId)) return l;
        return null;
    }

    /** Gives userName the lock (created when unknown) with this owner type. */
    public synchronized Holder grant(String mac, String userName, String ownerType) {
        Lock l = lock(mac) != null ? lock(mac) : addLock(mac);
        return hold(l, userName, ownerType, userName);
    }

    public synchronized Map<String, String> lastForm(String path) { return lastForms.get(path); }

    public synchronized List<JsonObject> openRecords(String lockId) {
        return new ArrayList<>(lockById(lockId).openRecords);
    }

    public synchronized List<JsonObject> authRecords(String lockId) {
        return new ArrayList<>(lockById(lockId).authRecords);
    }

    /** The 8011 data of the lock: listNo, listLen, listCrc, listDetail. */
    public synchronized JsonObject authList(String lockId) {
        Lock l = lockById(lockId);
        StringBuilder d = new StringBuilder();
        for (Card c : l.cards) {
            d.append(pad(c.uid, 16)).append(pad(c.dnCode, 32)).append(hex8(secs(c.start))).append(hex8(secs(c.end)));
        }
        return listJson(l.listNo, l.cards.size(), d.toString());
    }

    public synchronized void setOfflineDays(String days) { offlineDays = days; }
    public synchronized void setYsUrl(String url) { ysUrl = url; }

    /** A card 15001 answers for (besides the cards authorised through 8003). */
    public synchronized void addCard(String uid, String dnCode, String name) {
        knownCards.put(uid.toUpperCase(), new String[]{dnCode, name});
    }

    public synchronized void addKeypadPwd(String mac, String pwd, String start, String end) {
        Lock l = lock(mac);
        l.keypadPwds.add(ascii(pwd, 16) + hex8(secs(start)) + hex8(secs(end)) + "0000000000000000");
        l.lockPwdListNo++;
    }

    /** Registers a firmware file for 11001 and GET; call after start(). Fields may be changed. */
    public synchronized Firmware addFirmware(String fileType, String type, String lockHdVer, String softVer,
                                             String fileName, byte[] bytes) {
        Firmware w = new Firmware();
        w.fileType = fileType;
        w.type = type;
        w.lockHdVer = lockHdVer;
        w.hdVer = lockHdVer;
        w.softVer = softVer;
        w.bytes = bytes;
        w.packageLen = String.valueOf(bytes.length);
        CRC32 crc = new CRC32();
        crc.update(bytes);
        w.hash = String.format("%08X", crc.getValue());
        w.fileMd5 = hex(digest(bytes)).toLowerCase();
        w.filePath = baseUrl + "/files/" + fileType + "/" + type + "/" + lockHdVer + "/" + fileName;
        firmware.add(w);
        return w;
    }

    // ------------------------------------------------------------------ wire rules

    /** The SDK's session key: token "" -> md5(DEFAULT_KEY+time)[0:16], else md5(md5(id)+time)[0:16]. */
    public static String sessionKey(String time, String token) {
        if (token == null || token.isEmpty()) {
            return md5(DEFAULT_KEY + time).substring(0, 16);
        }
        String id = token.substring(0, token.length() - 32 - time.length());
        return md5(md5(id) + time).substring(0, 16);
    }

    /** AES-128/ECB/PKCS5 with key bytes = MD5(key), upper-case hex out. */
    public static String encode(String key, String plain) {
        try {
            return hex(cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Inverse of {@link #encode}; null when the text does not decode under the key. */
    public static String decode(String key, String hexText) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(unhex(hexText)), UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(digest(key.getBytes(UTF_8)), "AES"));
        return c;
    }

    /** Lower-case hex MD5 of the UTF-8 bytes. */
    public static String md5(String s) { return hex(digest(s.getBytes(UTF_8))).toLowerCase(); }

    private static byte[] digest(byte[] b) {
        try {
            return MessageDigest.getInstance("MD5").digest(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        if (s.length() % 2 != 0) throw new IllegalArgumentException("odd hex");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String type = "application/json; charset=UTF-8";
        int code = 200;
        byte[] out;
        try {
            synchronized (this) {
                if ("GET".equals(ex.getRequestMethod())) {
                    Firmware f = null;
                    for (Firmware w : firmware) if (w.filePath.equals(baseUrl + path)) f = w;
                    out = f == null ? new byte[0] : f.bytes;
                    code = f == null ? 404 : 200;
                    type = "application/octet-stream";
                } else {
                    String text = answer(path, new String(ex.getRequestBody().readAllBytes(), UTF_8));
                    out = (text == null ? "unknown path" : text).getBytes(UTF_8);
                    code = text == null ? 404 : 200;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            out = String.valueOf(e).getBytes(UTF_8);
            code = 500;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private String answer(String path, String body) {
        Map<String, String> raw = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            raw.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
        String time = raw.get("time"), token = raw.getOrDefault("token", "");
        String key = null, tokenId = null;
        try {
            if (time != null) {
                if (!token.isEmpty()) {
                    if (!token.endsWith(time) || token.length() < 32 + time.length()) throw no("5001", "token参数错误");
                    tokenId = token.substring(0, token.length() - 32 - time.length());
                }
                key = sessionKey(time, token);
            }
            Map<String, String> f = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : raw.entrySet()) {
                String k = e.getKey(), v = e.getValue();
                if (key == null || v.isEmpty() || k.equals("time") || k.equals("version") || k.equals("token")) {
                    f.put(k, v);
                } else {
                    String d = decode(key, v);
                    if (d == null) throw no("5001", "token参数错误");
                    f.put(k, d);
                }
            }
            lastForms.put(path, f);
            JsonElement data = serve(path, f, tokenId);
            if (data == UNKNOWN) return null;
            JsonObject inner = o("status", "1", "message", "操作成功", "data", data);
            if (key == null || path.equals("/authIdcard")) return inner.toString();
            return o("status", "1", "message", "操作成功", "data", encode(key, inner.toString())).toString();
        } catch (Refused r) {
            return o("status", r.code, "message", r.getMessage()).toString();
        }
    }

    // ------------------------------------------------------------------ the service

    private JsonElement serve(String path, Map<String, String> f, String tokenId) {
        if (path.equals("/register")) {
            String n = need(f, "userName");
            User u = users.get(n);
            if (u == null) u = addUser(n, null);
            else if (!u.pwd.isEmpty() && !u.pwd.equals(p(f, "pwd"))) throw no("2002", "密码错误");
            if (u.pwd.isEmpty()) u.pwd = p(f, "pwd");
            return login(u, p(f, "mac"));
        }
        if (path.equals("/loginFaceCheck")) {
            User u = users.get(need(f, "userName"));
            if (u == null) throw no("2001", "用户不存在");
            checkFace(u, need(f, "faceImg"));
            return login(u, p(f, "mac"));
        }
        User u = who(f, tokenId);
        Lock l;
        Holder h;
        JsonArray a = new JsonArray();
        switch (path) {
            case "/getSysConfig":
                if (!p(f, "mid").isEmpty()) u.mid = p(f, "mid");
                else if (u.mid.isEmpty()) u.mid = md5(u.userName + p(f, "mac")).substring(0, 16);
                return o("serverTime", System.currentTimeMillis(), "ysUrl", ysUrl, "mid", u.mid, "offlineDays", offlineDays);
            case "/getLockList":
                for (Lock x : locks.values()) {
                    if ((h = x.holders.get(u.userName)) != null) a.add(lockJson(x, h));
                }
                return a;
            case "/bindLock": {
                String s = p(f, "scanData");
                if (!scanOk(s)) throw no("3003", "扫码数据有误");
                String mac = s.substring(8, 20).toUpperCase();
                l = locks.containsKey(mac) ? locks.get(mac) : addLock(mac);
                for (Holder x : l.holders.values()) if ("1".equals(x.ownerType)) throw no("3004", "门锁已被绑定");
                hold(l, u.userName, "1", u.userName);
                if (!p(f, "lockAlias").isEmpty()) l.lockName = p(f, "lockAlias");
                l.address = p(f, "locatinAddr");
                l.addrCode = p(f, "addrCode");
                l.locationCode = p(f, "locationCode");
                authRecord(l, u, u.userName, "", "", "0", "绑定门锁");
                return new JsonPrimitive(l.lockId);
            }
            case "/unbindLock":
                h = right(l = lockOf(f), u);
                if ("1".equals(h.ownerType)) {
                    l.holders.clear();
                    l.shares.clear();
                    l.longPwds.clear();
                    if (!l.cards.isEmpty()) l.listNo++;
                    l.cards.clear();
                } else {
                    l.holders.remove(u.userName);
                    l.shares.removeIf(s -> s.target.equals(u.userName));
                }
                authRecord(l, u, u.userName, "", "", "0", "解绑门锁");
                return null;
            case "/shareLock":
            case "/authRoutine": {
                right(l = lockOf(f), u, "1", "3");
                boolean app = path.equals("/shareLock");
                String t = need(f, "targetUserName");
                String start = p(f, app ? "startDate" : "startTime"), end = p(f, app ? "endDate" : "endTime");
                if (t.equals(u.userName)) throw no("4001", "不能分享给自己");
                if (app) {
                    if (!users.containsKey(t)) throw no("2001", "用户不存在");
                    if ((h = l.holders.get(t)) != null && !"5".equals(h.ownerType)) throw no("4001", "对方已持有该锁");
                }
                l.shares.removeIf(s -> s.kind.equals(app ? "app" : "wx") && s.target.equals(t));
                Share s = new Share();
                s.id = "S" + seq++;
                s.kind = app ? "app" : "wx";
                s.target = t;
                s.alias = p(f, "userNameAlias");
                s.start = start;
                s.end = end;
                s.operator = u.userName;
                l.shares.add(s);
                if (app) {
                    h = hold(l, t, "5", u.userName);
                    h.start = start;
                    h.end = end;
                }
                authRecord(l, u, t, start, end, app ? "1" : "2", app ? "APP分享" : "微信分享");
                return null;
            }
            case "/deleteLockShare": {
                right(l = lockOf(f), u, "1", "3");
                int n = 0;
                for (String id : need(f, "targetUserName").split(",")) {
                    for (Share s : new ArrayList<>(l.shares)) {
                        User t = users.get(s.target);
                        if (s.id.equals(id) || s.target.equals(id) || t != null && t.uid.equals(id)) {
                            l.shares.remove(s);
                            n++;
                            if (s.kind.equals("app") && l.holders.get(s.target) != null
                                    && "5".equals(l.holders.get(s.target).ownerType)) l.holders.remove(s.target);
                            authRecord(l, u, s.target, s.start, s.end, s.kind.equals("app") ? "1" : "2", "删除分享");
                        }
                    }
                }
                if (n == 0) throw no("4002", "分享不存在");
                return null;
            }
            case "/getLockShareList":
            case "/getLockShareWxList":
                right(l = lockOf(f), u, "1", "3");
                for (Share s : l.shares) {
                    if (s.kind.equals(path.equals("/getLockShareList") ? "app" : "wx")) {
                        a.add(item(l, s.id, null, s.alias, s.operator, s.target, s.start, s.end));
                    }
                }
                return a;
            case "/authIdcard": {
                l = lockOf(f);
                h = l.holders.get(u.userName);
                if (h == null || !(h.ownerType.equals("1") || h.ownerType.equals("3")
                        || "1".equals(l.authIdcardNeedRealName) && !h.ownerType.equals("2"))) throw no("3002", "无权限");
                String uid = need(f, "uid");
                Card c = new Card();
                c.uid = uid;
                c.dnCode = need(f, "dnCode");
                c.cardType = p(f, "cardType").isEmpty() ? "1" : p(f, "cardType");
                c.alias = p(f, "cardAlias");
                c.name = p(f, "name");
                c.cardNo = p(f, "cardNo");
                c.start = p(f, "startDate");
                c.end = p(f, "endDate");
                c.operator = u.userName;
                l.cards.removeIf(x -> x.uid.equalsIgnoreCase(uid));
                l.cards.add(c);
                l.listNo++;
                if (!c.name.isEmpty()) knownCards.put(uid.toUpperCase(), new String[]{c.dnCode, c.name});
                boolean id = c.cardType.equals("1");
                authRecord(l, u, c.alias.isEmpty() ? uid : c.alias, c.start, c.end, id ? "3" : "4", id ? "身份证授权" : "钥匙卡授权");
                return new JsonPrimitive(String.valueOf(l.listNo));
            }
            case "/getAuthIdcardList": {
                right(l = lockOf(f), u, "1", "3");
                String ct = p(f, "cardType");
                for (Card c : l.cards) {
                    if (!ct.isEmpty() && !ct.equals(c.cardType)) continue;
                    a.add(item(l, c.uid, c.dnCode, c.alias, c.operator, c.name, c.start, c.end));
                }
                return a;
            }
            case "/deleteAuthIdcard": {
                right(l = lockOf(f), u, "1", "3");
                String uid = need(f, "uid"), dn = p(f, "dnCode");
                Card c = card(l, uid);
                if (c == null || !dn.isEmpty() && !dn.equalsIgnoreCase(c.dnCode)) throw no("4002", "授权不存在");
                l.cards.remove(c);
                l.listNo++;
                authRecord(l, u, c.alias.isEmpty() ? c.uid : c.alias, c.start, c.end, c.cardType.equals("1") ? "3" : "4", "删除卡授权");
                return null;
            }
            case "/getAuthIdcardInfo":
                right(l = lockOf(f), u);
                return authList(l.lockId);
            case "/uploadLockOpenRecord": {
                l = lockOf(f);
                if (!p(f, "battery").isEmpty()) l.battery = p(f, "battery").replace("%", "");
                if (!p(f, "lockVer").isEmpty()) l.softVersion = p(f, "lockVer");
                if (!p(f, "mcuVer").isEmpty()) l.mcu = p(f, "mcuVer");
                JsonElement rl;
                try {
                    rl = JsonParser.parseString(p(f, "recordList").isEmpty() ? "null" : p(f, "recordList"));
                } catch (RuntimeException e) {
                    throw no("4001", "recordList有误");
                }
                if (rl.isJsonObject()) rl = rl.getAsJsonObject().get("data");
                if (rl != null && rl.isJsonArray()) {
                    for (JsonElement e : rl.getAsJsonArray()) {
                        JsonObject r = e.getAsJsonObject();
                        String uid = s(r, "uid"), who = uid;
                        Card c = card(l, uid);
                        if (!users.containsKey(uid) && c != null) who = c.alias.isEmpty() ? c.name : c.alias;
                        l.openRecords.add(o("lockId", l.lockId, "lockName", l.lockName, "mac", l.mac, "uid", uid,
                                "userName", who, "openType", s(r, "openType"), "openTime", s(r, "openTime"),
                                "openDate", fmt(secs(s(r, "openTime")) * 1000, "yyyy-MM-dd HH:mm:ss")));
                    }
                }
                return null;
            }
            case "/getOpenRecordList":
                right(l = lockOf(f), u);
                for (JsonObject r : l.openRecords) {
                    if ((p(f, "openType").isEmpty() || p(f, "openType").equals(s(r, "openType")))
                            && inRange(s(r, "openDate"), p(f, "startDate"), p(f, "endDate"))) a.add(r.deepCopy());
                }
                return a;
            case "/getAuthRecordList": {
                right(l = lockOf(f), u);
                String at = p(f, "authType"), st = p(f, "searchType");
                for (JsonObject r : l.authRecords) {
                    if (at.matches("[0-6]") && !at.equals(s(r, "authType"))) continue;
                    if (st.equals("1") && !u.userName.equals(s(r, "operatorName"))) continue;
                    if (st.equals("2") && !u.userName.equals(s(r, "targetUserId"))) continue;
                    if (inRange(s(r, "operateTime"), p(f, "startDate"), p(f, "endDate"))) a.add(r.deepCopy());
                }
                return a;
            }
            case "/authAssignment": {
                right(l = lockOf(f), u, "1");
                String t = need(f, "targetUserName"), ot = p(f, "lockOwnerType");
                if (!users.containsKey(t)) throw no("2001", "用户不存在");
                if (t.equals(u.userName)) throw no("4001", "不能授权给自己");
                h = hold(l, t, ot.equals("2") || ot.equals("3") ? ot : "3", u.userName);
                h.start = p(f, "startDate");
                h.end = p(f, "endDate");
                authRecord(l, u, t, h.start, h.end, "5", "管理授权");
                return null;
            }
            case "/giveBackAuthority":
                right(l = lockOf(f), u, "2", "3");
                l.holders.remove(u.userName);
                if ("1".equals(p(f, "removeAllSubAuthority"))) {
                    for (Share s : new ArrayList<>(l.shares)) {
                        if (!s.operator.equals(u.userName)) continue;
                        l.shares.remove(s);
                        if (s.kind.equals("app")) l.holders.remove(s.target);
                    }
                    if (l.cards.removeIf(c -> c.operator.equals(u.userName))) l.listNo++;
                    l.holders.values().removeIf(x -> x.operator.equals(u.userName));
                }
                authRecord(l, u, u.userName, "", "", "5", "归还授权");
                return null;
            case "/renameCardAlias": {
                right(l = lockOf(f), u, "1", "3");
                Card c = card(l, need(f, "nfcId"));
                if (c == null) throw no("4002", "卡不存在");
                c.alias = need(f, "cardAlias");
                return null;
            }
            case "/extendAuthDate": {
                right(l = lockOf(f), u, "1", "3");
                String type = need(f, "type"), t = need(f, "targetUserName"), end = need(f, "endDate");
                boolean found = false;
                if (type.equals("1") || type.equals("2")) {
                    for (Share s : l.shares) {
                        if (s.kind.equals(type.equals("1") ? "app" : "wx") && (s.id.equals(t) || s.target.equals(t))) {
                            s.end = end;
                            found = true;
                            if (type.equals("1") && l.holders.get(s.target) != null) l.holders.get(s.target).end = end;
                        }
                    }
                } else if (type.equals("3") || type.equals("4")) {
                    Card c = card(l, t);
                    if (found = c != null) {
                        c.end = end;
                        l.listNo++;
                    }
                } else if (found = l.holders.get(t) != null) {
                    l.holders.get(t).end = end;
                }
                if (!found) throw no("4002", "授权不存在");
                authRecord(l, u, t, "", end, type, "授权延期");
                return null;
            }
            case "/changeLockSettings":
                right(l = lockOf(f), u);
                if (!need(f, "configData").matches("[0-9a-fA-F]{32}")) throw no("4001", "configData有误");
                l.settingsData = p(f, "configData").toUpperCase();
                return null;
            case "/updateLockName":
                right(l = lockOf(f), u);
                l.lockName = need(f, "lockName");
                return null;
            case "/getAuthDetail": {
                h = right(l = lockOf(f), u);
                int app = 0, idc = 0, ca = 0, act = 0, black = 0;
                String managers = "", owner = "";
                for (Share s : l.shares) if (s.kind.equals("app")) app++;
                for (Card c : l.cards) if (c.cardType.equals("1")) idc++; else ca++;
                for (Pwd w : l.longPwds) if (!w.deleted) act++; else if (!w.synced) black++;
                for (Map.Entry<String, Holder> e : l.holders.entrySet()) {
                    if (e.getValue().ownerType.equals("3")) managers += (managers.isEmpty() ? "" : ",") + e.getKey();
                    if (e.getValue().ownerType.equals("1")) owner = e.getKey();
                }
                return o("authAppCount", app, "authIdcardCount", idc, "authCardACount", ca, "managerName", managers,
                        "dateStr", period(h.start, h.end), "startDate", h.start, "endDate", h.end, "ownerType", h.ownerType,
                        "lockName", l.lockName, "lockId", l.lockId, "authIdcardNeedRealName", l.authIdcardNeedRealName,
                        "officeMode", officeMode(l), "configData", l.settingsData, "authPwdCount", l.keypadPwds.size(),
                        "authPwdListNo", l.lockPwdListNo, "authVistorPwdCount", act, "authVistorBlackListCount", black,
                        "ownerName", owner);
            }
            case "/getProvince":
                return regions("", "province");
            case "/getCity":
            case "/getDistrict":
            case "/getStreet":
            case "/getCommunity":
            case "/getSubdistrictByDivision":
                return regions(need(f, "code"), LEVELS.get(path));
            case "/addSubdistrictByName": {
                String div = need(f, "divisionCode"), name = need(f, "locationName");
                JsonArray subs = regions(div, "subdistrict");
                for (JsonElement e : subs) if (name.equals(s(e.getAsJsonObject(), "name"))) return e;
                JsonObject r = o("code", div + "8" + String.format("%02d", subs.size() + 1), "name", name, "parent", div,
                        "level", "subdistrict");
                regions.add(r);
                return o("code", s(r, "code"), "name", name);
            }
            case "/getLockUpdateInfo2":
                for (Firmware w : firmware) {
                    a.add(o("fileType", w.fileType, "type", w.type, "lockHdVer", w.lockHdVer, "softVer", w.softVer,
                            "config", w.config, "hdVer", w.hdVer, "packageLen", w.packageLen, "hash", w.hash,
                            "fileMd5", w.fileMd5, "filePath", w.filePath, "tipText", w.tipText, "tipFlag", w.tipFlag));
                }
                return a;
            case "/getDnCodeByNfcId": {
                String[] k = knownCards.get(need(f, "uid").toUpperCase());
                return k == null ? new JsonObject() : o("dnCode", k[0], "name", k[1]);
            }
            case "/getLockPwdSyncInfo":
                right(l = lockOf(f), u);
                return listJson(l.lockPwdListNo, l.keypadPwds.size(), String.join("", l.keypadPwds));
            case "/updateLockPwdStatus":
                right(l = lockOf(f), u);
                if (!need(f, "pwdListNo").matches("\\d{1,9}")) throw no("4001", "pwdListNo有误");
                l.lockPwdSyncedNo = Integer.parseInt(p(f, "pwdListNo"));
                return null;
            case "/shareLongLockPwd": {
                right(l = lockOf(f), u, "1", "3", "5");
                Pwd w = new Pwd();
                w.id = "P" + seq++;
                w.target = p(f, "targetUserId");
                w.start = p(f, "startDate");
                w.end = p(f, "endDate");
                w.remark = p(f, "remark");
                w.pwdType = p(f, "pwdType");
                w.operator = u.userName;
                w.pwd = String.format("%08d", Long.parseLong(md5(l.pwdTable + w.id + w.start + w.end).substring(0, 12), 16) % 100000000L);
                l.longPwds.add(w);
                authRecord(l, u, w.target, w.start, w.end, "6", "访客密码");
                return pwdJson(l, w);
            }
            case "/getLongLockPwdShareList":
                right(l = lockOf(f), u);
                for (Pwd w : l.longPwds) if (!w.deleted) a.add(pwdJson(l, w));
                return a;
            case "/deleteLongLockPwdShare": {
                right(l = lockOf(f), u, "1", "3", "5");
                int n = 0;
                for (String id : need(f, "lockPwdId").split(",")) {
                    for (Pwd w : l.longPwds) {
                        if (w.id.equals(id) && !w.deleted) {
                            w.deleted = true;
                            n++;
                            authRecord(l, u, w.target, w.start, w.end, "6", "删除访客密码");
                        }
                    }
                }
                if (n == 0) throw no("4002", "密码不存在");
                return null;
            }
            case "/getLongLockPwdSyncInfo": {
                right(l = lockOf(f), u);
                StringBuilder d = new StringBuilder();
                for (Pwd w : l.longPwds) {
                    if (w.deleted && !w.synced) d.append(ascii(w.pwd, 8)).append(hex8(secs(w.start))).append(hex8(secs(w.end)));
                }
                return o("lockPwdInfo", d.toString());
            }
            case "/updateLongLockPwdStatus":
                right(l = lockOf(f), u);
                for (Pwd w : l.longPwds) if (w.deleted) w.synced = true;
                return null;
            case "/faceCompare":
                return new JsonPrimitive(hex(digest(checkFace(u, need(f, "faceImg")))).toLowerCase());
            case "/identityVerify": {
                String name = need(f, "name"), idNo = need(f, "idCardNo");
                checkFace(u, need(f, "userImg"));
                u.name = name;
                u.idCardNo = idNo;
                u.verified = true;
                return new JsonPrimitive(md5(idNo));
            }
            default:
                return UNKNOWN;
        }
    }

    private JsonElement login(User u, String mac) {
        String changed = !mac.isEmpty() && !u.mac.isEmpty() && !u.mac.equals(mac) ? "1" : "0";
        if (!mac.isEmpty()) u.mac = mac;
        u.loggedIn = true;
        lastLogin = u;
        return o("pack", "", "pgname", "", "uid", u.uid, "macChange", changed, "accountVerified", u.verified ? "1" : "0");
    }

    private User who(Map<String, String> f, String tokenId) {
        String n = p(f, "userName");
        if (n.isEmpty()) n = p(f, "userId");
        if (n.isEmpty()) n = p(f, "operateUserName");
        User u = null;
        if (!n.isEmpty() && (u = users.get(n)) == null) throw no("2001", "用户不存在");
        if (u == null && tokenId != null) {
            for (User x : users.values()) if (x.uid.equals(tokenId) || x.userName.equals(tokenId)) u = x;
        }
        if (u == null) u = lastLogin;
        if (u == null || !u.loggedIn) throw no("2004", "未登录");
        return u;
    }

    private byte[] checkFace(User u, String base64) {
        byte[] b;
        try {
            b = Base64.getDecoder().decode(base64.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw no("4001", "图片数据有误");
        }
        if (u.face == null) throw no("2003", "未登记人脸");
        if (!Arrays.equals(u.face, b)) throw no("2003", "人脸比对失败");
        return b;
    }

    private Lock lockOf(Map<String, String> f) {
        Lock l = lockById(p(f, "lockId"));
        if (l == null) throw no("3001", "门锁不存在");
        return l;
    }

    /** The user's holder on the lock, refused (3002) when absent or not one of types (none = any). */
    private static Holder right(Lock l, User u, String... types) {
        Holder h = l.holders.get(u.userName);
        if (h == null || types.length > 0 && !Arrays.asList(types).contains(h.ownerType)) throw no("3002", "无权限");
        return h;
    }

    private static Holder hold(Lock l, String userName, String ownerType, String operator) {
        Holder h = new Holder();
        h.ownerType = ownerType;
        h.operator = operator;
        l.holders.put(userName, h);
        return h;
    }

    private static Card card(Lock l, String uid) {
        for (Card c : l.cards) if (c.uid.equalsIgnoreCase(uid)) return c;
        return null;
    }

    private static void authRecord(Lock l, User u, String target, String start, String end, String type, String txt) {
        l.authRecords.add(o("operateTime", fmt(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"), "operatorUserId", u.uid,
                "operatorName", u.userName, "targetUserId", target, "targetName", target, "authStartTime", start,
                "authEndTime", end, "authType", type, "authTypeTxt", txt, "expiredFlg", "0", "lockName", l.lockName,
                "LockMac", l.mac));
    }

    private static JsonObject lockJson(Lock l, Holder h) {
        return o("lockId", l.lockId, "lockName", l.lockName, "lockType", l.lockType, "battery", l.battery,
                "softVersion", l.softVersion, "state", l.state, "address", l.address, "address2", l.address2, "mac", l.mac,
                "ownerType", h.ownerType, "validPeriodStr", period(h.start, h.end), "lockPwdListNo", String.valueOf(l.lockPwdListNo),
                "expiresState", l.expiresState, "depositState", l.depositState, "mcu", l.mcu, "hdVer", l.hdVer,
                "pwdTable", l.pwdTable, "listNo", l.listNo, "authIdcardNeedRealName", l.authIdcardNeedRealName,
                "officeMode", officeMode(l), "settingsData", l.settingsData, "isParent", h.ownerType.equals("1") ? "1" : "0",
                "rssi", l.rssi, "expires", h.end.isEmpty() ? l.expires : h.end, "lockAttribute", l.lockAttribute);
    }

    /** an 8004/8005/8021 list item (LockAuthListEntity.LockAuthItem) */
    private static JsonObject item(Lock l, String uid, String dnCode, String alias, String operator, String target,
                                   String start, String end) {
        String pd = period(start, end);
        return o("uid", uid, "dnCode", dnCode, "cardAlias", alias, "operaterId", operator, "operaterName", operator,
                "targetUserId", target, "validPeriod", pd, "validPeriodStr", pd, "startDate", start, "endDate", end,
                "mac", l.mac);
    }

    private static JsonObject pwdJson(Lock l, Pwd w) {
        String pd = period(w.start, w.end);
        return o("lockPwdId", w.id, "lockPwd", w.pwd, "targetId", w.target, "targetName", w.target, "pwdType", w.pwdType,
                "remark", w.remark, "validPeriod", pd, "type", w.deleted ? "0" : "1",
                "pwdShareStr", "门锁[" + l.lockName + "]访客密码：" + w.pwd + "，有效期：" + pd);
    }

    private static JsonObject listJson(int listNo, int listLen, String detail) {
        int crc = 0;
        for (byte b : unhex(detail)) crc += b & 0xFF;
        return o("listNo", listNo, "listLen", listLen, "listCrc", crc & 0xFFFF, "listDetail", detail.isEmpty() ? "00" : detail);
    }

    private JsonArray regions(String parent, String level) {
        boolean known = parent.isEmpty();
        JsonArray a = new JsonArray();
        for (JsonObject r : regions) {
            if (s(r, "code").equals(parent)) known = true;
            if (s(r, "parent").equals(parent) && s(r, "level").equals(level)) a.add(o("code", s(r, "code"), "name", s(r, "name")));
        }
        if (!known) throw no("4002", "区划代码不存在");
        return a;
    }

    private static String officeMode(Lock l) {
        return l.settingsData.length() == 32 && (Integer.parseInt(l.settingsData.substring(2, 4), 16) & 0x02) != 0 ? "1" : "0";
    }

    private static boolean scanOk(String s) {
        if (s.length() < 21 || s.length() > 28 || !s.matches("[0-9a-fA-F]+") || !s.substring(0, 8).equalsIgnoreCase("485a4254")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 20; i += 2) sum += Integer.parseInt(s.substring(i, i + 2), 16);
        return Long.parseLong(s.substring(20), 16) == (sum & 0xFFFF);
    }

    // ------------------------------------------------------------------ small helpers

    private static String p(Map<String, String> f, String k) { return f.getOrDefault(k, ""); }

    private static String need(Map<String, String> f, String k) {
        if (p(f, k).isEmpty()) throw no("4001", "缺少参数" + k);
        return p(f, k);
    }

    private static String s(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /** A JSON object from key/value pairs; null values are left out. */
    private static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) j.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) j.addProperty((String) kv[i], (Number) v);
            else if (v != null) j.addProperty((String) kv[i], v.toString());
        }
        return j;
    }

    private static String fmt(long ms, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(ms));
    }

    /** "yyyy-MM-dd HH:mm" from epoch seconds/ms, a day (start 00:00, end 23:59) or a longer date. */
    private static String date(String v, boolean end) {
        if (v.matches("\\d{9,13}")) return fmt(v.length() > 11 ? Long.parseLong(v) : Long.parseLong(v) * 1000, "yyyy-MM-dd HH:mm");
        if (v.matches("\\d{4}-\\d{2}-\\d{2}")) return v + (end ? " 23:59" : " 00:00");
        return v.matches("\\d{4}-\\d{2}-\\d{2} .{5,}") ? v.substring(0, 16) : v;
    }

    static String period(String start, String end) {
        return start.isEmpty() && end.isEmpty() ? "长期有效" : date(start, false) + "至" + date(end, true);
    }

    private static long secs(String v) {
        if (v.matches("\\d{1,13}")) return v.length() > 11 ? Long.parseLong(v) / 1000 : Long.parseLong(v);
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).parse(date(v, true)).getTime() / 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Date filter used by 3003/3004; a bound that is not a date (e.g. a page number) is ignored. */
    private static boolean inRange(String d, String start, String end) {
        return (!start.matches("\\d{4}-.*") || d.compareTo(start) >= 0)
                && (!end.matches("\\d{4}-.*") || d.substring(0, Math.min(d.length(), end.length())).compareTo(end) <= 0);
    }

    private static String hex8(long v) { return String.format("%08X", v & 0xFFFFFFFFL); }

    private static String pad(String hex, int n) {
        String s = "0".repeat(n) + hex.toUpperCase();
        return s.substring(s.length() - n);
    }

    private static String ascii(String s, int n) { return hex(Arrays.copyOf(s.getBytes(UTF_8), n)); }
}
