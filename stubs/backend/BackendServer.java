package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's backend, which can't be had here: a small HTTPS server on loopback that
 * serves, from its own in-memory state, the endpoints and fields the SDK's code reads (domain
 * pool and health check, failure reports, login, refresh, assertion exchange, IM token, wallet,
 * module enter, feed lists and room access). One entry listener serves the domain pool; each
 * "domain" is another listener on its own port over the same state, so a domain can be stopped
 * while the others answer. On start it makes a self-signed certificate for localhost and points
 * this JVM's default trust store at it, so the SDK's own HTTP clients accept it.
 */
public final class BackendServer {
    public static final String PRODUCT = "live";
    public static final String API_KEY = "standin-api-key";

    private final HandshakeCertificates serverCertificates;
    private final HttpsServer entry;
    private final List<HttpsServer> domains = new ArrayList<>();
    private final List<String> domainUrls = new ArrayList<>();
    private final Map<String, String> appSecrets = new ConcurrentHashMap<>();
    private final Map<String, Session> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Session> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> assertions = new ConcurrentHashMap<>();
    private final Map<String, long[]> wallets = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> rooms = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile int tokenTtlSeconds = 3600;
    private volatile int walletErrorCode;
    private volatile boolean feedsDropped;
    private int userSeq = 1000;

    private static final class Session {
        final String appId;
        final String hostUid;
        final String userId;
        final long expiresAtMs;

        Session(String appId, String hostUid, String userId, long expiresAtMs) {
            this.appId = appId;
            this.hostUid = hostUid;
            this.userId = userId;
            this.expiresAtMs = expiresAtMs;
        }
    }

    private BackendServer(int domainCount) throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("127.0.0.1")
                .build();
        serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        trustCertificate(certificate);
        entry = listen();
        for (int i = 0; i < domainCount; i++) {
            HttpsServer server = listen();
            domains.add(server);
            domainUrls.add("https://localhost:" + server.getAddress().getPort());
        }
    }

    /** Starts the entry listener and {@code domainCount} domain listeners on loopback. */
    public static BackendServer start(int domainCount) throws IOException {
        return new BackendServer(domainCount);
    }

    /** The pool's entry point, for the SDK's domain pool settings. */
    public String entryUrl() {
        return "https://localhost:" + entry.getAddress().getPort();
    }

    public List<String> domainUrls() {
        return Collections.unmodifiableList(domainUrls);
    }

    /** Stops one domain listener, as a domain that went down. */
    public void stopDomain(int index) {
        domains.get(index).stop(0);
    }

    public void close() {
        entry.stop(0);
        for (HttpsServer server : domains) {
            server.stop(0);
        }
    }

    public void registerApp(String appId, String appSecret) {
        appSecrets.put(appId, appSecret);
    }

    /** A one-time login assertion for this app and host user, as a host's login service issues. */
    public String issueAssertion(String appId, String hostUid) {
        String assertion = UUID.randomUUID().toString();
        assertions.put(assertion, appId + "\n" + hostUid);
        return assertion;
    }

    public void setWallet(String appId, String hostUid, long diamond, long diamondDebt) {
        wallets.put(appId + "\n" + hostUid, new long[] {diamond, diamondDebt});
    }

    /** A non-zero code makes the wallet endpoint fail with it. */
    public void setWalletError(int code) {
        walletErrorCode = code;
    }

    /** While set, feed list requests get no answer: the connection is closed, as by a failing backend. */
    public void dropFeeds(boolean dropped) {
        feedsDropped = dropped;
    }

    public void setTokenTtlSeconds(int seconds) {
        tokenTtlSeconds = seconds;
    }

    /** Adds a room to every feed list; {@code room} holds the fields of one list item. */
    public void addRoom(JSONObject room) {
        rooms.put(room.optString("room_id"), room);
    }

    public List<JSONObject> reports() {
        return reports;
    }

    /** Every request seen, as "METHOD path". */
    public List<String> requests() {
        return requests;
    }

    private HttpsServer listen() throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverCertificates.sslContext()));
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    private static void trustCertificate(HeldCertificate certificate) throws IOException {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("backend-standin", certificate.certificate());
            File file = File.createTempFile("backend-standin", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, "standin".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "standin");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            SSLContext.setDefault(new HandshakeCertificates.Builder()
                    .addTrustedCertificate(certificate.certificate()).build().sslContext());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path);
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] raw = readAll(exchange.getRequestBody());
            rawBody.set(raw);
            JSONObject body = raw.length == 0 || raw[0] != '{' ? new JSONObject()
                    : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            route(exchange, path, query, body);
        } catch (JSONException e) {
            send(exchange, 400, error(400, "bad request: " + e.getMessage()));
        } catch (RuntimeException e) {
            send(exchange, 500, error(500, String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> query, JSONObject body)
            throws IOException, JSONException {
        if (path.equals("/v1/domains/available")) {
            pool(ex, query);
        } else if (path.equals("/v1/domains/report")) {
            if (!API_KEY.equals(ex.getRequestHeaders().getFirst("X-Api-Key"))) {
                send(ex, 401, error(401, "bad api key"));
                return;
            }
            reports.add(body);
            send(ex, 200, ok(new JSONObject()));
        } else if (path.equals("/user/healthz")) {
            send(ex, 200, ok(new JSONObject().put("status", "ok")));
        } else if (path.startsWith("/h5/")) {
            h5Package(ex, path);
        } else if (path.startsWith("/admin-assets/")) {
            sendText(ex, 200, "ok");
        } else if (path.equals("/auth/login")) {
            login(ex, body);
        } else if (path.equals("/auth/assertion")) {
            String subject = assertions.remove(body.optString("assertion"));
            if (subject == null || !subject.startsWith(body.optString("app_id") + "\n")) {
                send(ex, 401, error(3001, "invalid assertion"));
                return;
            }
            String[] parts = subject.split("\n", 2);
            send(ex, 200, ok(newSession(parts[0], parts[1])));
        } else if (path.equals("/auth/refresh")) {
            Session old = refreshTokens.remove(body.optString("refresh_token"));
            if (old == null) {
                send(ex, 401, error(2002, "invalid refresh token"));
                return;
            }
            String access = token();
            accessTokens.put(access, new Session(old.appId, old.hostUid, old.userId, expiry()));
            refreshTokens.put(body.optString("refresh_token"), old);
            send(ex, 200, ok(new JSONObject().put("access_token", access).put("expires_in", tokenTtlSeconds)));
        } else {
            Session session = accessTokens.get(bearer(ex));
            if (session == null || session.expiresAtMs < System.currentTimeMillis()) {
                send(ex, 401, error(401, "token expired"));
                return;
            }
            authorized(ex, path, session, query, body);
        }
    }

    private void authorized(HttpExchange ex, String path, Session session, Map<String, String> query,
            JSONObject body) throws IOException, JSONException {
        if (path.equals("/message/api/v1/im/token")) {
            send(ex, 200, ok(new JSONObject().put("exists", true).put("appkey", "standin#chat")
                    .put("userId", session.userId).put("token", "im-" + token())
                    .put("expire", System.currentTimeMillis() / 1000 + tokenTtlSeconds)));
        } else if (path.equals("/wallet/api/v1/wallet/balance")) {
            if (walletErrorCode != 0) {
                send(ex, 500, error(walletErrorCode, "wallet unavailable"));
                return;
            }
            long[] wallet = wallets.getOrDefault(session.appId + "\n" + session.hostUid, new long[2]);
            send(ex, 200, ok(new JSONObject().put("diamond", wallet[0]).put("diamond_debt", wallet[1])));
        } else if (path.equals("/live-module/enter") || path.equals("/room/api/v1/presence/heartbeat")) {
            send(ex, 200, ok(new JSONObject()));
        } else if (path.equals("/user/api/v1/auth/code/login")) {
            if (body.optString("code").isEmpty()) {
                send(ex, 400, error(4001, "code required"));
                return;
            }
            // The code's account becomes the session: a recovered login with its own tokens.
            JSONObject recovered = newSession(session.appId, "code:" + body.optString("code"));
            send(ex, 200, ok(recovered.put("user", new JSONObject()
                    .put("user_id", recovered.optString("user_id")).put("nickname", recovered.optString("nickname")))));
        } else if (path.matches("/room/api/v1/(recommend|discover/feed|following|follow/recommend)")) {
            if (feedsDropped) {
                return;
            }
            JSONArray list = new JSONArray();
            synchronized (rooms) {
                for (JSONObject room : rooms.values()) {
                    list.put(room);
                }
            }
            send(ex, 200, ok(new JSONObject().put("list", list).put("has_more", false)
                    .put("pool_token", query.getOrDefault("pool_token", ""))));
        } else if (path.startsWith("/room/api/v1/rooms/") && path.endsWith("/enter")) {
            String roomId = path.substring("/room/api/v1/rooms/".length(), path.length() - "/enter".length());
            JSONObject room = rooms.get(roomId);
            if (room == null) {
                send(ex, 404, error(404, "room not found"));
                return;
            }
            // A paid room is entered with its access closed, as the enter answer of a viewer
            // without an entitlement. A room's resolved_room_id is the room id the enter answers.
            boolean paid = room.optBoolean("paid");
            send(ex, 200, ok(new JSONObject().put("room_id", room.optLong("resolved_room_id", Long.parseLong(roomId)))
                    .put("session_id", System.nanoTime() & 0xffffff)
                    .put("rtc_channel", room.optString("rtc_channel"))
                    .put("rtc_token", "rtc-" + token()).put("rtc_token_uid", 1 + userSeq)
                    .put("rtc_host_uid", room.optInt("host_rtc_uid", room.optInt("host_uid")))
                    .put("im_group_id", "chat-" + roomId).put("im_app_key", "standin#chat")
                    .put("im_user_id", session.userId).put("im_token", "im-" + token())
                    .put("token_expire_at", System.currentTimeMillis() / 1000 + tokenTtlSeconds)
                    .put("online_count", 1)
                    .put("live_access", new JSONObject().put("access_mode", paid ? "paid" : "free")
                            .put("allowed", !paid).put("entitled", false)
                            .put("next_action", paid ? "purchase" : "none")
                            .put("offer", new JSONObject().put("price_minor", paid ? 600 : 0)
                                    .put("currency", "CNY").put("duration_days", 1)))));
        } else if (path.startsWith("/room/api/v1/rooms/") && path.endsWith("/access-status")) {
            String roomId = path.substring("/room/api/v1/rooms/".length(), path.length() - "/access-status".length());
            JSONObject room = rooms.get(roomId);
            if (room == null) {
                send(ex, 404, error(404, "room not found"));
            } else if (room.optBoolean("locked")) {
                send(ex, 200, error(6002, "no access"));
            } else {
                send(ex, 200, ok(new JSONObject().put("is_live", room.optBoolean("is_live", true))));
            }
        } else if (path.equals("/user/api/v1/upload")) {
            upload(ex, session);
        } else if (path.equals("/message/api/v1/chat/stream")) {
            chatStream(ex, session, body);
        } else if (path.startsWith("/room/api/v1/calls")) {
            call(ex, path.substring("/room/api/v1/calls".length()), session, query);
        } else {
            send(ex, 404, error(404, "not found: " + path));
        }
    }

    private void pool(HttpExchange ex, Map<String, String> query) throws IOException, JSONException {
        if (!API_KEY.equals(ex.getRequestHeaders().getFirst("X-Api-Key"))) {
            send(ex, 401, error(401, "bad api key"));
            return;
        }
        String type = query.getOrDefault("type", "api");
        int limit = Math.min(3, Integer.parseInt(query.getOrDefault("limit", "3")));
        // An api query lists the domains as api origins and the last one as the resource (CDN)
        // origin too; a resource query lists them all as resource origins.
        JSONArray list = new JSONArray();
        int apiCount = type.equals("api") ? Math.min(domainUrls.size(), limit - 1) : 0;
        for (int i = 0; i < apiCount; i++) {
            list.put(domain(domainUrls.get(i), "api"));
        }
        for (int i = type.equals("api") ? domainUrls.size() - 1 : 0; i < domainUrls.size() && list.length() < limit; i++) {
            list.put(domain(domainUrls.get(i), "resource"));
        }
        send(ex, 200, new JSONObject().put("product_code", query.getOrDefault("product", ""))
                .put("province_code", query.getOrDefault("province", "")).put("revision", 1)
                .put("server_time", System.currentTimeMillis() / 1000).put("domains", list));
    }

    private static JSONObject domain(String url, String type) throws JSONException {
        return new JSONObject().put("base_url", url + "/").put("type", type).put("health_check_path", "/user/healthz");
    }

    private void login(HttpExchange ex, JSONObject body) throws IOException, JSONException {
        String appId = body.optString("app_id");
        String secret = appSecrets.get(appId);
        String expected = secret == null ? null : hmac(secret,
                appId + "\n" + body.optString("host_uid") + "\n" + body.optLong("timestamp"));
        if (expected == null || !expected.equals(body.optString("sign"))) {
            send(ex, 401, error(2001, "invalid signature"));
            return;
        }
        send(ex, 200, ok(newSession(appId, body.optString("host_uid"))));
    }

    private synchronized JSONObject newSession(String appId, String hostUid) throws JSONException {
        String userId = "u" + (++userSeq);
        String access = token();
        String refresh = token();
        Session session = new Session(appId, hostUid, userId, expiry());
        accessTokens.put(access, session);
        refreshTokens.put(refresh, session);
        return new JSONObject().put("access_token", access).put("refresh_token", refresh)
                .put("expires_in", tokenTtlSeconds).put("app_id", "standin-rtc-app")
                .put("app_key", "standin#chat").put("user_id", userId).put("token", "im-" + token())
                .put("expire_at", System.currentTimeMillis() / 1000 + tokenTtlSeconds)
                .put("nickname", "User " + hostUid);
    }

    private long expiry() {
        return System.currentTimeMillis() + tokenTtlSeconds * 1000L;
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String bearer(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    static String hmac(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("code", 0).put("message", "ok").put("data", data);
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        write(ex, status, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        write(ex, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void write(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** The request body of the exchange being handled on this thread (multipart bodies are not JSON). */
    private final ThreadLocal<byte[]> rawBody = new ThreadLocal<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private volatile long uploadLimit = 10L * 1024 * 1024;

    /** The bytes stored under a path that an upload answered, or null. */
    public byte[] uploaded(String path) {
        return uploads.get(path);
    }

    /** Uploads larger than this many bytes are refused (413). */
    public void setUploadLimit(long bytes) {
        uploadLimit = bytes;
    }

    /** POST /user/api/v1/upload, multipart (file, type, category): keeps the file and answers its path. */
    private void upload(HttpExchange ex, Session session) throws IOException, JSONException {
        okhttp3.MediaType contentType = okhttp3.MediaType.parse(
                String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        String boundary = contentType == null ? null : contentType.parameter("boundary");
        if (boundary == null) {
            send(ex, 400, error(4002, "multipart body required"));
            return;
        }
        String fileName = null;
        String type = "";
        byte[] bytes = null;
        try (okhttp3.MultipartReader reader = new okhttp3.MultipartReader(
                new okio.Buffer().write(rawBody.get()), boundary)) {
            for (okhttp3.MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                String disposition = String.valueOf(part.headers().get("Content-Disposition"));
                byte[] content = part.body().readByteArray();
                if (disposition.contains("name=\"file\"")) {
                    java.util.regex.Matcher name = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(disposition);
                    fileName = name.find() ? name.group(1) : "file";
                    bytes = content;
                } else if (disposition.contains("name=\"type\"")) {
                    type = new String(content, StandardCharsets.UTF_8);
                }
            }
        }
        if (bytes == null || bytes.length == 0) {
            send(ex, 400, error(4002, "file required"));
            return;
        }
        if (bytes.length > uploadLimit) {
            send(ex, 413, error(4131, "file too large"));
            return;
        }
        String path = "/uploads/" + session.userId + "/" + (type.isEmpty() ? "common" : type) + "/"
                + token().substring(0, 12) + "-" + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        uploads.put(path, bytes);
        send(ex, 200, ok(new JSONObject().put("path", path).put("size", bytes.length)));
    }

    /**
     * The H5 package the SDK's PackageLoader downloads (without a token): /h5/manifest.json names
     * the version and files, each file comes from /h5/{version}/{name}. The one file is a plain
     * container page: an #app element (the container's readiness probe looks for its children)
     * that asks the bridge for its version and shows the replies and events it gets.
     */
    private void h5Package(HttpExchange ex, String path) throws IOException, JSONException {
        String page = h5Page();
        String version = "standin-" + Integer.toHexString(page.hashCode());
        if (path.equals("/h5/manifest.json")) {
            send(ex, 200, new JSONObject().put("version", version).put("build_time", BUILD_TIME)
                    .put("files", new JSONArray().put("index.html")));
        } else if (path.equals("/h5/" + version + "/index.html")) {
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            write(ex, 200, page.getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, error(404, "not found: " + path));
        }
    }

    private static final long BUILD_TIME = System.currentTimeMillis();

    private static String h5Page() {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Live</title></head><body>\n"
                + "<div id=\"app\"><pre id=\"log\">loading</pre></div>\n<script>\n"
                + "  window.LiveBridge = window.LiveBridge || {};\n"
                + "  function show(kind, m) { document.getElementById('log').textContent += '\\n' + kind + ' ' + JSON.stringify(m); }\n"
                + "  window.LiveBridge.onNativeResponse = function (m) { show('reply', m); };\n"
                + "  window.LiveBridge.onNativeEvent = function (m) { show('event', m); };\n"
                + "  window.LiveBridge.onBack = function () { return false; };\n"
                + "  NativeBridge.postMessage(JSON.stringify({callbackId: 'v1', action: 'runtime_getVersion', params: {}}));\n"
                + "</script></body></html>\n";
    }

    /** Private messages per host user id, in the order they were sent. */
    private final Map<String, List<JSONObject>> privateMessages = new ConcurrentHashMap<>();

    /** Sends a private message to the host user [toHostUid]; it is served on that user's chat stream. */
    public void sendPrivate(String toHostUid, String fromUserId, String content) throws JSONException {
        List<JSONObject> inbox = privateMessages.computeIfAbsent(toHostUid, k -> new CopyOnWriteArrayList<>());
        inbox.add(new JSONObject().put("id", inbox.size() + 1).put("from_user_id", fromUserId)
                .put("to_host_uid", toHostUid).put("content", content));
    }

    /**
     * The chat stream as server-sent events: one "message" event per private message of the session's
     * user after the id the body names (when it is a JSON object with after_message), then the end.
     */
    private void chatStream(HttpExchange ex, Session session, JSONObject body) throws IOException {
        long after = body.optLong("after_message", 0L);
        StringBuilder events = new StringBuilder();
        for (JSONObject message : privateMessages.getOrDefault(session.hostUid, new ArrayList<>())) {
            if (message.optLong("id") > after) {
                events.append("event: message\ndata: ").append(message).append("\n\n");
            }
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        write(ex, 200, events.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- 1:1 calls (/room/api/v1/calls…): calls made by the users, with their state. ----

    private final Map<String, JSONObject> calls = new ConcurrentHashMap<>();
    private final Map<String, String> callOwners = new ConcurrentHashMap<>();
    private final java.util.Set<String> busyAnchors = ConcurrentHashMap.newKeySet();
    private volatile int hangupFailures;
    private int callSeq;

    /** The calls made so far, by call id (each: call_id, anchor_id, kind, state, connected, rtc…). */
    public Map<String, JSONObject> calls() {
        return calls;
    }

    /** A busy anchor fails the precheck. */
    public void setAnchorBusy(String anchorId, boolean busy) {
        if (busy) {
            busyAnchors.add(anchorId);
        } else {
            busyAnchors.remove(anchorId);
        }
    }

    /** The anchor picks up: a ringing call becomes active. */
    public void answerCall(String callId) throws JSONException {
        JSONObject call = calls.get(callId);
        synchronized (call) {
            if (call.getString("state").equals("ringing")) {
                call.put("state", "active");
            }
        }
    }

    /** The next {@code count} hang-up requests fail with a server error. */
    public void failHangups(int count) {
        hangupFailures = count;
    }

    private void call(HttpExchange ex, String rest, Session session, Map<String, String> query)
            throws IOException, JSONException {
        String method = ex.getRequestMethod();
        String user = session.appId + "\n" + session.userId;
        if (rest.equals("/precheck") && method.equals("GET")) {
            String anchor = query.getOrDefault("anchor_id", "");
            boolean live = false;
            for (Map.Entry<String, JSONObject> e : calls.entrySet()) {
                live |= user.equals(callOwners.get(e.getKey())) && !ended(e.getValue());
            }
            boolean allowed = !anchor.isEmpty() && !busyAnchors.contains(anchor) && !live;
            send(ex, 200, ok(new JSONObject().put("allowed", allowed).put("code", allowed ? 0 : 7001)
                    .put("message", allowed ? "" : "主播忙，请稍后再拨")));
            return;
        }
        if (rest.isEmpty() && method.equals("POST")) {
            String kind = query.getOrDefault("kind", "");
            if (query.getOrDefault("anchor_id", "").isEmpty() || !(kind.equals("voice") || kind.equals("video"))) {
                send(ex, 400, error(400, "anchor_id and kind required"));
                return;
            }
            String id;
            synchronized (this) {
                id = "c" + (++callSeq);
            }
            JSONObject call = new JSONObject().put("call_id", id).put("anchor_id", query.get("anchor_id"))
                    .put("kind", kind).put("state", "ringing").put("connected", false)
                    .put("rtc", new JSONObject().put("app_id", "standin-rtc-app").put("channel", "call-" + id)
                            .put("token", "rtc-" + token()).put("uid", 2000 + callSeq)
                            .put("peer_uid", 9000 + callSeq)
                            .put("expire_at", System.currentTimeMillis() / 1000 + tokenTtlSeconds));
            calls.put(id, call);
            callOwners.put(id, user);
            send(ex, 200, ok(call));
            return;
        }
        String[] parts = rest.split("/");
        JSONObject call = parts.length >= 2 && user.equals(callOwners.get(parts[1])) ? calls.get(parts[1]) : null;
        if (call == null) {
            send(ex, 404, error(404, "call not found"));
            return;
        }
        synchronized (call) {
            String action = parts.length > 2 ? parts[2] : "";
            if (action.isEmpty() && method.equals("GET")) {
                send(ex, 200, ok(call));
            } else if (action.equals("connection") && method.equals("POST")) {
                call.put("connected", Boolean.parseBoolean(query.get("connected")));
                send(ex, 200, ok(call));
            } else if (action.equals("hangup") && method.equals("POST")) {
                if (hangupFailures > 0) {
                    hangupFailures--;
                    send(ex, 500, error(5000, "hangup failed"));
                    return;
                }
                if (!ended(call)) {
                    call.put("state", call.getString("state").equals("ringing") ? "cancelled" : "ended")
                            .put("reason", query.getOrDefault("reason", ""));
                }
                send(ex, 200, ok(call));
            } else {
                send(ex, 404, error(404, "not found: " + rest));
            }
        }
    }

    private static boolean ended(JSONObject call) {
        String state = call.optString("state");
        return !(state.equals("ringing") || state.equals("connecting") || state.equals("active"));
    }
}
