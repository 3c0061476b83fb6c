// Stand-in for the publisher's server (the REST backend behind the app's server_url) and for the
// image-recognition server behind server_tracking_url. Everything it answers is computed from its
// data folder (server.json, channels/*.json, files/**, targets/*.png) and the request; users,
// sessions, bookmarks and push targets live in memory only.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Plain HTTP (the REST paths and the static files) on one port, HTTPS (POST /track, plus the same
 * static files, so the https preview URLs the app makes of asset previews load) on another.
 * <p>
 * Data folder layout:
 * <ul>
 * <li>server.json: {"startAssetId", "trackingToken", "namePrefix" (6 characters), "matchThreshold"
 * (optional, mean grey difference 0..255 below which an image matches, default 48)}</li>
 * <li>channels/*.json: channels in the JSON the app's ChannelParser reads; each asset may carry a
 * "referenceId" (found by channels?referenceId=)</li>
 * <li>files/**: served as-is at /&lt;path&gt;</li>
 * <li>targets/&lt;assetId&gt;.png: reference images for the tracking endpoint</li>
 * </ul>
 * The data may name http://localhost:8080/ and https://localhost:8443/; when the server runs on
 * other ports, those prefixes are rewritten to the real ones in every text answer.
 */
public class StubServer {

    private static final String COOKIE_NAME = "p4dpauth";
    private static final String DATA_HTTP_BASE = "http://localhost:8080/";
    private static final String DATA_HTTPS_BASE = "https://localhost:8443/";
    private static final String DEFAULT_PASSWORD = "stubpass";

    private final File dataDir;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, AtomicInteger> requestCounts = new ConcurrentHashMap<>();
    private final Map<String, String> lastRequests = new ConcurrentHashMap<>();

    // In-memory state, guarded by "this".
    private final Map<String, User> usersByName = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();              // session -> user id
    private final Map<String, Map<String, JSONObject>> bookmarks = new HashMap<>(); // user id -> asset id -> bookmark
    private final Map<String, List<JSONObject>> pushTargets = new HashMap<>();      // user id -> targets
    private int userCounter = 0;

    private HttpServer httpServer;
    private HttpsServer httpsServer;
    private ExecutorService executor;
    private int[] ports;
    private File keyStoreFile;
    private String keyStorePassword;

    private static final class User {
        final String id;
        final String username;
        final String password;

        User(String id, String username, String password) {
            this.id = id;
            this.username = username;
            this.password = password;
        }
    }

    /** An answer that ends the handling of a request early (status + JSON error body). */
    private static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private StubServer(File dataDir) {
        this.dataDir = dataDir;
    }

    // ------------------------------------------------------------------ public API

    /**
     * Starts the HTTP server on httpPort and the HTTPS server (key store PKCS12) on httpsPort, both
     * on the loopback address; returns once both are listening. A port of 0 picks a free one.
     */
    public static StubServer start(int httpPort, int httpsPort, File dataDir, File keyStore, String keyStorePassword) throws Exception {
        if (!new File(dataDir, "server.json").isFile()) {
            throw new IOException("no server.json in data folder " + dataDir.getAbsolutePath());
        }
        StubServer server = new StubServer(dataDir.getAbsoluteFile());
        server.listen(httpPort, httpsPort, keyStore, keyStorePassword);
        return server;
    }

    public void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
        }
        if (httpsServer != null) {
            httpsServer.stop(0);
        }
        if (executor != null) {
            executor.shutdownNow();
            try {
                executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Listens again on the ports it had before stop(), keeping users, sessions and bookmarks: the server back after an outage. */
    public void restart() throws Exception {
        listen(ports[0], ports[1], keyStoreFile, keyStorePassword);
    }

    /** Number of requests whose path (without leading slash, e.g. "user/register") was this. */
    public int getRequestCount(String path) {
        if (path == null) {
            return 0;
        }
        AtomicInteger count = requestCounts.get(stripSlash(path));
        return count == null ? 0 : count.get();
    }

    /** The query string and, after a line break, the body of the last request on this path; null before the first. */
    public String getLastRequest(String path) {
        return lastRequests.get(stripSlash(path));
    }

    /** Ends every session, as a server does when its sessions time out; users stay. */
    public void expireSessions() {
        synchronized (this) {
            sessions.clear();
        }
    }

    public int getHttpPort() {
        return httpServer.getAddress().getPort();
    }

    public int getHttpsPort() {
        return httpsServer.getAddress().getPort();
    }

    /** Args: httpPort httpsPort dataDir keyStore password. Runs until killed. */
    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        File dataDir = new File(args.length > 2 ? args[2] : "stubs/server/data");
        File keyStore = new File(args.length > 3 ? args[3] : "stubs/server/keystore.p12");
        String password = args.length > 4 ? args[4] : DEFAULT_PASSWORD;
        StubServer server = start(httpPort, httpsPort, dataDir, keyStore, password);
        System.out.println("stub server: http://localhost:" + server.getHttpPort() + "/ and https://localhost:"
                + server.getHttpsPort() + "/track, data " + dataDir.getAbsolutePath());
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ set-up

    private void listen(int httpPort, int httpsPort, File keyStoreFile, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getLoopbackAddress();
        httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        httpServer.createContext("/", exchange -> handle(exchange, false));
        httpServer.setExecutor(executor);

        httpsServer = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        httpsServer.createContext("/", exchange -> handle(exchange, true));
        httpsServer.setExecutor(executor);

        httpServer.start();
        ports = new int[]{httpServer.getAddress().getPort(), httpsServer.getAddress().getPort()};
        this.keyStoreFile = keyStoreFile;
        this.keyStorePassword = password;
        try {
            httpsServer.start();
        } catch (RuntimeException e) {
            httpServer.stop(0);
            throw e;
        }
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange exchange, boolean secure) {
        try {
            String path = stripSlash(exchange.getRequestURI().getPath());
            byte[] body = readBody(exchange);
            exchange.setStreams(new ByteArrayInputStream(body), null);
            String rawQuery = exchange.getRequestURI().getRawQuery();
            lastRequests.put(path, (rawQuery == null ? "" : rawQuery) + "\n" + new String(body, StandardCharsets.UTF_8));
            requestCounts.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            try {
                if (secure && path.equals("track")) {
                    requireMethod(method, "POST");
                    handleTrack(exchange);
                } else if (path.equals("user/register")) {
                    requireMethod(method, "POST");
                    handleRegister(exchange);
                } else if (path.equals("user/login")) {
                    requireMethod(method, "POST");
                    handleLogin(exchange);
                } else if (path.equals("channels")) {
                    requireMethod(method, "GET");
                    handleChannels(exchange, query);
                } else if (path.equals("search")) {
                    requireMethod(method, "GET");
                    handleSearch(exchange, query);
                } else if (path.equals("me/bookmarks")) {
                    handleBookmarks(exchange, method);
                } else if (path.equals("me/targets")) {
                    handleTargets(exchange, method);
                } else if (path.startsWith("assets/")) {
                    requireMethod(method, "GET");
                    handleAssetPage(exchange, path.substring("assets/".length()), query);
                } else {
                    if (!method.equals("HEAD")) {
                        requireMethod(method, "GET");
                    }
                    handleStatic(exchange, path);
                }
            } catch (HttpError e) {
                sendJson(exchange, e.status, new JSONObject().put("error", e.getMessage()));
            }
        } catch (Exception e) {
            try {
                sendText(exchange, 500, "text/plain; charset=utf-8", "server error: " + e);
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            exchange.close();
        }
    }

    private static void requireMethod(String method, String expected) throws HttpError {
        if (!expected.equals(method)) {
            throw new HttpError(405, "method " + method + " not allowed, use " + expected);
        }
    }

    // ------------------------------------------------------------------ users and sessions

    private void handleRegister(HttpExchange exchange) throws Exception {
        readJsonBody(exchange); // location only; must at least be JSON when present
        JSONObject settings = settings();
        User user;
        String session;
        synchronized (this) {
            userCounter++;
            String id = String.valueOf(100000 + userCounter);
            String username = "reader" + id + "-" + randomHex(3);
            user = new User(id, username, randomHex(12));
            usersByName.put(username, user);
            session = newSession(user);
        }
        setSessionCookie(exchange, session);
        JSONObject answer = new JSONObject();
        answer.put("id", user.id);
        answer.put("username", user.username);
        answer.put("password", user.password);
        answer.put("assetId", settings.getString("startAssetId"));
        sendJson(exchange, 200, answer);
    }

    private void handleLogin(HttpExchange exchange) throws Exception {
        JSONObject body = readJsonBody(exchange);
        String username = body.optString("username", null);
        String password = body.optString("password", null);
        String session;
        synchronized (this) {
            User user = username == null ? null : usersByName.get(username);
            if (user == null || password == null || !user.password.equals(password)) {
                throw new HttpError(401, "unknown user or wrong password");
            }
            session = newSession(user);
        }
        setSessionCookie(exchange, session);
        sendJson(exchange, 200, new JSONObject().put("assetId", settings().getString("startAssetId")));
    }

    private String newSession(User user) {
        String session = randomHex(16);
        sessions.put(session, user.id);
        return session;
    }

    private static void setSessionCookie(HttpExchange exchange, String session) {
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + session + "; Path=/");
    }

    /** The user id of the request's p4dpauth session, or null. */
    private synchronized String sessionUser(HttpExchange exchange) {
        List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
        if (cookieHeaders == null) {
            return null;
        }
        for (String header : cookieHeaders) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase(COOKIE_NAME)) {
                    String value = pair[1].trim();
                    if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    String userId = sessions.get(value);
                    if (userId != null) {
                        return userId;
                    }
                }
            }
        }
        return null;
    }

    private String requireUser(HttpExchange exchange) throws HttpError {
        String userId = sessionUser(exchange);
        if (userId == null) {
            throw new HttpError(401, "no valid session");
        }
        return userId;
    }

    // ------------------------------------------------------------------ channels and search

    private void handleChannels(HttpExchange exchange, Map<String, String> query) throws Exception {
        String assetId = query.get("assetId");
        String referenceId = query.get("referenceId");
        if (assetId == null && referenceId == null) {
            throw new HttpError(400, "assetId or referenceId required");
        }
        for (JSONObject channel : channels()) {
            JSONArray assets = channel.optJSONArray("assets");
            if (assets == null) {
                continue;
            }
            for (int i = 0; i < assets.length(); i++) {
                JSONObject asset = assets.getJSONObject(i);
                boolean match = assetId != null
                        ? assetId.equalsIgnoreCase(asset.optString("id"))
                        : referenceId.equalsIgnoreCase(asset.optString("referenceId"));
                if (match) {
                    sendJson(exchange, 200, channelFor(channel, asset.getString("id"), sessionUser(exchange)));
                    return;
                }
            }
        }
        // Not JSON, so the app's ChannelParser yields no channel.
        sendText(exchange, 404, "text/plain; charset=utf-8", "no channel with "
                + (assetId != null ? "assetId " + assetId : "referenceId " + referenceId));
    }

    /** A copy of the channel with selectedAssetId set and the user's bookmark flags on each asset. */
    private JSONObject channelFor(JSONObject channel, String selectedAssetId, String userId) throws JSONException {
        JSONObject answer = new JSONObject(channel.toString());
        answer.put("selectedAssetId", selectedAssetId);
        JSONArray assets = answer.getJSONArray("assets");
        synchronized (this) {
            Map<String, JSONObject> userBookmarks = userId == null ? null : bookmarks.get(userId);
            for (int i = 0; i < assets.length(); i++) {
                JSONObject asset = assets.getJSONObject(i);
                JSONObject bookmark = userBookmarks == null ? null : userBookmarks.get(asset.optString("id"));
                asset.put("bookmarked", bookmark != null);
                asset.put("notify", bookmark != null && bookmark.optBoolean("notify"));
            }
        }
        return answer;
    }

    /** Assets whose title contains the word (case-insensitive): {"assets": [{"id", "title", "previewUrl"}]}. */
    private void handleSearch(HttpExchange exchange, Map<String, String> query) throws Exception {
        String word = query.get("referenceId");
        if (word == null) {
            throw new HttpError(400, "referenceId required");
        }
        String needle = word.trim().toLowerCase(Locale.ROOT);
        JSONArray hits = new JSONArray();
        if (!needle.isEmpty()) {
            for (JSONObject channel : channels()) {
                JSONArray assets = channel.optJSONArray("assets");
                for (int i = 0; assets != null && i < assets.length(); i++) {
                    JSONObject asset = assets.getJSONObject(i);
                    if (asset.optString("title").toLowerCase(Locale.ROOT).contains(needle)) {
                        JSONObject hit = new JSONObject();
                        hit.put("id", asset.getString("id"));
                        hit.put("title", asset.optString("title"));
                        if (asset.has("previewUrl")) {
                            hit.put("previewUrl", asset.getString("previewUrl"));
                        }
                        hits.put(hit);
                    }
                }
            }
        }
        sendJson(exchange, 200, new JSONObject().put("assets", hits));
    }

    /** The asset with this id in any channel, together with its channel: {channel, asset}. */
    private JSONObject[] findAsset(String assetId) throws IOException, JSONException {
        for (JSONObject channel : channels()) {
            JSONArray assets = channel.optJSONArray("assets");
            for (int i = 0; assets != null && i < assets.length(); i++) {
                JSONObject asset = assets.getJSONObject(i);
                if (asset.optString("id").equalsIgnoreCase(assetId)) {
                    return new JSONObject[]{channel, asset};
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ bookmarks and push targets

    private void handleBookmarks(HttpExchange exchange, String method) throws Exception {
        String userId = requireUser(exchange);
        if (method.equals("GET")) {
            sendJson(exchange, 200, bookmarkList(userId));
            return;
        }
        if (!method.equals("POST") && !method.equals("DELETE")) {
            throw new HttpError(405, "method " + method + " not allowed, use POST or DELETE");
        }
        JSONObject body = readJsonBody(exchange);
        String assetId = body.optString("assetId", null);
        if (assetId == null || assetId.isEmpty()) {
            throw new HttpError(400, "assetId required");
        }
        if (method.equals("POST")) {
            JSONObject[] found = findAsset(assetId);
            if (found == null) {
                throw new HttpError(404, "no asset " + assetId);
            }
            JSONObject channel = found[0];
            JSONObject asset = found[1];
            JSONObject bookmark = new JSONObject();
            bookmark.put("assetId", asset.getString("id"));
            bookmark.put("notify", body.optBoolean("notify", false));
            bookmark.put("title", asset.optString("title"));
            bookmark.put("brandName", channel.optString("brandName"));
            if (asset.has("previewUrl")) {
                bookmark.put("previewUrl", asset.getString("previewUrl"));
            }
            synchronized (this) {
                Map<String, JSONObject> userBookmarks = bookmarks.computeIfAbsent(userId, k -> new LinkedHashMap<>());
                JSONObject old = userBookmarks.get(asset.getString("id"));
                bookmark.put("creationDate", old != null ? old.getLong("creationDate") : System.currentTimeMillis());
                userBookmarks.put(asset.getString("id"), bookmark);
            }
        } else {
            synchronized (this) {
                Map<String, JSONObject> userBookmarks = bookmarks.get(userId);
                if (userBookmarks != null) {
                    userBookmarks.keySet().removeIf(id -> id.equalsIgnoreCase(assetId));
                }
            }
        }
        sendJson(exchange, 200, bookmarkList(userId));
    }

    /** {"bookmarks": [{"assetId", "notify", "title", "brandName", "previewUrl", "creationDate"}]} */
    private synchronized JSONObject bookmarkList(String userId) throws JSONException {
        JSONArray list = new JSONArray();
        Map<String, JSONObject> userBookmarks = bookmarks.get(userId);
        if (userBookmarks != null) {
            for (JSONObject bookmark : userBookmarks.values()) {
                list.put(bookmark);
            }
        }
        return new JSONObject().put("bookmarks", list);
    }

    private void handleTargets(HttpExchange exchange, String method) throws Exception {
        String userId = requireUser(exchange);
        if (method.equals("GET")) {
            sendJson(exchange, 200, targetList(userId));
            return;
        }
        requireMethod(method, "POST");
        JSONObject body = readJsonBody(exchange);
        String connection = body.optString("connection", null);
        if (connection == null || connection.isEmpty()) {
            throw new HttpError(400, "connection (push token) required");
        }
        JSONObject target = new JSONObject();
        target.put("type", body.optString("type"));
        target.put("connection", connection);
        target.put("bundle", body.optString("bundle"));
        synchronized (this) {
            List<JSONObject> list = pushTargets.computeIfAbsent(userId, k -> new ArrayList<>());
            list.removeIf(t -> t.optString("connection").equals(connection));
            list.add(target);
        }
        sendJson(exchange, 200, targetList(userId));
    }

    /** {"targets": [{"type", "connection", "bundle"}]} */
    private synchronized JSONObject targetList(String userId) throws JSONException {
        JSONArray list = new JSONArray();
        List<JSONObject> targets = pushTargets.get(userId);
        if (targets != null) {
            for (JSONObject target : targets) {
                list.put(target);
            }
        }
        return new JSONObject().put("targets", list);
    }

    // ------------------------------------------------------------------ pages

    /** assets/&lt;assetId&gt;?layerid=&lt;layerId&gt;: an HTML page with that layer of that asset. */
    private void handleAssetPage(HttpExchange exchange, String assetPath, Map<String, String> query) throws Exception {
        String layerId = query.get("layerid");
        if (layerId == null) {
            throw new HttpError(400, "layerid required");
        }
        JSONObject[] found = findAsset(stripSlash(assetPath));
        if (found == null) {
            throw new HttpError(404, "no asset " + assetPath);
        }
        JSONObject channel = found[0];
        JSONObject asset = found[1];
        JSONArray ids = asset.optJSONArray("layerIds");
        boolean inAsset = false;
        for (int i = 0; ids != null && i < ids.length(); i++) {
            inAsset |= ids.getString(i).equalsIgnoreCase(layerId);
        }
        JSONObject layer = null;
        JSONArray layers = channel.optJSONArray("layers");
        for (int i = 0; inAsset && layers != null && i < layers.length(); i++) {
            if (layers.getJSONObject(i).optString("id").equalsIgnoreCase(layerId)) {
                layer = layers.getJSONObject(i);
            }
        }
        if (layer == null) {
            throw new HttpError(404, "asset " + asset.getString("id") + " has no layer " + layerId);
        }
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
                .append("<title>").append(escape(layer.optString("title", asset.optString("title")))).append("</title></head>\n<body>\n")
                .append("<p class=\"asset\">").append(escape(asset.optString("title"))).append("</p>\n")
                .append("<h1>").append(escape(layer.optString("title"))).append("</h1>\n");
        for (String imageKey : Arrays.asList("imageUrl", "teaserUrl", "bannerUrl", "previewUrl")) {
            if (layer.has(imageKey)) {
                html.append("<img src=\"").append(escape(layer.getString(imageKey))).append("\" alt=\"\" style=\"max-width:100%\">\n");
                break;
            }
        }
        if (layer.has("start") || layer.has("end")) {
            html.append("<p class=\"dates\">").append(escape(layer.optString("start"))).append(" &ndash; ")
                    .append(escape(layer.optString("end"))).append("</p>\n");
        }
        if (layer.has("description")) {
            html.append("<div class=\"content\">").append(layer.getString("description")).append("</div>\n");
        }
        if (layer.has("url")) {
            html.append("<p><a href=\"").append(escape(layer.getString("url"))).append("\">")
                    .append(escape(layer.getString("url"))).append("</a></p>\n");
        }
        html.append("</body></html>\n");
        sendText(exchange, 200, "text/html; charset=utf-8", localize(html.toString()));
    }

    /** files/&lt;path&gt; as-is; .html pages get their data URLs localized. */
    private void handleStatic(HttpExchange exchange, String path) throws Exception {
        File filesDir = new File(dataDir, "files").getCanonicalFile();
        File file = new File(filesDir, path).getCanonicalFile();
        if (path.isEmpty() || !file.toPath().startsWith(filesDir.toPath()) || !file.isFile()) {
            throw new HttpError(404, "not found: /" + path);
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        String type = contentType(name);
        if (path.startsWith("downloads/")) {
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (name.endsWith(".html") || name.endsWith(".htm")) {
            bytes = localize(new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, 200, type, bytes);
    }

    private static String contentType(String name) {
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1);
        switch (ext) {
            case "html":
            case "htm":
                return "text/html; charset=utf-8";
            case "txt":
                return "text/plain; charset=utf-8";
            case "css":
                return "text/css; charset=utf-8";
            case "js":
                return "application/javascript; charset=utf-8";
            case "json":
                return "application/json; charset=utf-8";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "svg":
                return "image/svg+xml";
            case "mp4":
                return "video/mp4";
            case "pdf":
                return "application/pdf";
            default:
                return "application/octet-stream";
        }
    }

    // ------------------------------------------------------------------ tracking

    private void handleTrack(HttpExchange exchange) throws Exception {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = Tracker.parseMultipart(contentType, readBody(exchange));
        if (parts == null) {
            throw new HttpError(400, "multipart/form-data expected");
        }
        JSONObject settings = settings();
        byte[] token = parts.get("token");
        if (token == null || !new String(token, StandardCharsets.UTF_8).trim().equals(settings.getString("trackingToken"))) {
            throw new HttpError(403, "invalid tracking token");
        }
        byte[] image = parts.get("image");
        if (image == null || image.length == 0) {
            throw new HttpError(400, "image part required");
        }
        String prefix = settings.getString("namePrefix");
        if (prefix.length() != 6) {
            throw new IOException("server.json namePrefix must have 6 characters: " + prefix);
        }
        double threshold = settings.optDouble("matchThreshold", 48);
        String assetId;
        try {
            assetId = Tracker.recognise(image, new File(dataDir, "targets"), threshold);
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, e.getMessage());
        }
        JSONArray answer = new JSONArray();
        if (assetId != null) {
            answer.put(new JSONObject().put("metadata", new JSONObject().put("name", prefix + assetId)));
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ data

    private JSONObject settings() throws IOException, JSONException {
        return new JSONObject(readFile(new File(dataDir, "server.json")));
    }

    /** Every channels/*.json (URLs localized), in file name order, read afresh on each request. */
    private List<JSONObject> channels() throws IOException, JSONException {
        List<JSONObject> channels = new ArrayList<>();
        File[] files = new File(dataDir, "channels").listFiles((dir, name) -> name.endsWith(".json"));
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                channels.add(new JSONObject(localize(readFile(file))));
            }
        }
        return channels;
    }

    private static String readFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Rewrites the data's http://localhost:8080/ and https://localhost:8443/ to the real ports. */
    private String localize(String text) {
        String http = "http://localhost:" + getHttpPort() + "/";
        String https = "https://localhost:" + getHttpsPort() + "/";
        return text.replace(DATA_HTTP_BASE, http).replace(DATA_HTTPS_BASE, https);
    }

    // ------------------------------------------------------------------ HTTP helpers

    private static String stripSlash(String path) {
        String p = path == null ? "" : path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return p;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return query;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static JSONObject readJsonBody(HttpExchange exchange) throws IOException, HttpError {
        String body = new String(readBody(exchange), StandardCharsets.UTF_8).trim();
        if (body.isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new HttpError(400, "JSON body expected");
        }
    }

    private void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        sendText(exchange, status, "application/json; charset=utf-8", json.toString());
    }

    private static void sendText(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", type);
        headers.set("Cache-Control", "no-cache");
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
