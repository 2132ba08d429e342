// Replacement server for the app's own servers (all named under .example hosts, none reachable here).
package replacement;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * One HTTP server on this machine for every server the app talks to. The app's setting
 * (system property xbase.server, see com.leo.network.ServerSetting) sends a request for
 * http(s)://HOST/PATH here as /HOST/PATH; this class picks the service by HOST.
 * Start it alone with: java -cp target/classes:$(cat cp.txt) replacement.ReplacementServer [port]
 */
public class ReplacementServer {
    static final Gson GSON = new Gson();
    static final String FILES = "https://share-files.example/files/";

    final XBaseApi xbase = new XBaseApi(this);
    final MegaApi mega = new MegaApi(this);
    /** Stored file bytes by name (uploads, avatars, login images). */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Uploads in progress by base id (or avatar user) and file hash: [original bytes, thumb bytes] as they arrive. */
    final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    /** The push click events posted to the feedback endpoint. */
    public final JsonArray pushFeedback = new JsonArray();
    /** Each GET of a stored file as "name range" (range "-" when the whole file is asked for). */
    public final java.util.List<String> fileRequests = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final File configFile;
    private HttpServer server;

    public ReplacementServer(File configFile) {
        this.configFile = configFile;
    }

    public static void main(String[] args) throws IOException {
        ReplacementServer s = new ReplacementServer(new File("stubs/replacement/config.json"));
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Replacement server at " + s.url() + " (set -Dxbase.server=" + s.url() + ")");
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The reports of files and bases received so far (fid or bid, issue, by). */
    public java.util.List<Map<String, Object>> reports() {
        synchronized (xbase) {
            return new java.util.ArrayList<>(xbase.reports);
        }
    }

    /** The push token the account last registered ("" once unregistered), or null for no such account. */
    public String pushToken(String uid) {
        return xbase.pushToken(uid);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            int slash = path.indexOf('/', 1);
            String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
            Request req = new Request(ex, slash < 0 ? "/" : path.substring(slash));
            switch (host) {
                case "api.service.example":
                    if (req.path.startsWith("/secretspace/")) {
                        send(ex, 200, config().get(req.path.contains("adconfig") ? "adconfig" : "commonconfig").toString());
                    } else {
                        send(ex, 200, GSON.toJson(xbase.handle(req)));
                    }
                    break;
                case "account.service.example":
                    send(ex, 200, GSON.toJson(xbase.account(req)));
                    break;
                case "api.share-service.example":
                    send(ex, 200, GSON.toJson(initialize()));
                    break;
                case "share-files.example":
                    if (req.path.startsWith("/upload")) {
                        send(ex, 200, GSON.toJson(upload(req)));
                    } else {
                        sendFile(ex, req.path.substring(req.path.lastIndexOf('/') + 1));
                    }
                    break;
                case "api.vendor.example":
                    send(ex, 200, update(req.path).toString());
                    break;
                case "feedback.push.example":
                    synchronized (pushFeedback) {
                        pushFeedback.addAll(JsonParser.parseString(new String(req.body, StandardCharsets.UTF_8)).getAsJsonArray());
                    }
                    send(ex, 200, "{\"a\":1}");
                    break;
                default:
                    if (host.startsWith("mega.")) {
                        mega.handle(req, ex);
                    } else {
                        send(ex, 404, "{}");
                    }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "{}");
        } finally {
            ex.close();
        }
    }

    JsonObject config() throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The update check: /app/upgrade/<versionCode>/<lang>/<market>.html answers the configured release. */
    private JsonObject update(String path) throws IOException {
        JsonObject config = config();
        JsonObject release = config.getAsJsonObject("update");
        // The release's description and package are files this server serves; the size is the package's.
        files.put("update.txt", config.get("update_notes").getAsString().getBytes(StandardCharsets.UTF_8));
        File apk = new File(config.get("update_apk").getAsString());
        if (apk.isFile()) {
            files.put("update.apk", Files.readAllBytes(apk.toPath()));
            release.addProperty("size", apk.length());
        }
        // /app/upgrade/<versionCode>/<lang>/<market>.html: a caller that has the release already gets no content_url.
        int callerVersion = Integer.parseInt(path.split("/")[3]);
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        if (release.get("v_code").getAsInt() > callerVersion) {
            reply.add("data", release);
        } else {
            JsonObject none = new JsonObject();
            none.addProperty("content_url", "");
            reply.add("data", none);
        }
        return reply;
    }

    /**
     * Default avatars and login images, drawn and stored here, then listed by URL. The avatars
     * carry the ids the app falls back on when it has none of them stored (UserInfoActivity).
     */
    private Map<String, Object> initialize() throws IOException {
        Color[] colors = {Color.RED, Color.BLUE, Color.GREEN, Color.ORANGE};
        String[] ids = {"32", "58", "95", "100"};
        java.util.List<Map<String, String>> avatars = new java.util.ArrayList<>();
        for (int i = 0; i < colors.length; i++) {
            String name = ids[i];
            files.computeIfAbsent(name + ".png", n -> image(colors[avatars.size()], "png"));
            Map<String, String> a = new LinkedHashMap<>();
            a.put("url", FILES + name + ".png?id=" + name);
            avatars.add(a);
        }
        java.util.List<Map<String, String>> logins = new java.util.ArrayList<>();
        files.computeIfAbsent("login0.jpg", n -> image(Color.DARK_GRAY, "jpg"));
        Map<String, String> login = new LinkedHashMap<>();
        login.put("name", "demo@xbase.example");
        login.put("code", "");
        login.put("img", FILES + "login0.jpg");
        logins.add(login);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("avatars", avatars);
        data.put("loginImages", logins);
        return XBaseApi.ok(data);
    }

    /** A value of the config as the operator set it, such as the star bases' names and their owners' greeting. */
    JsonElement configValue(String key) {
        try {
            return config().get(key);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The square's categories from the config, each with a cover drawn and stored here. */
    JsonArray categories() {
        JsonArray list = configValue("categories").getAsJsonArray();
        for (int i = 0; i < list.size(); i++) {
            JsonObject c = list.get(i).getAsJsonObject();
            String name = "category" + c.get("category").getAsString() + ".png";
            final int hue = i;
            files.computeIfAbsent(name, n -> image(Color.getHSBColor(hue / (float) list.size(), 0.6f, 0.9f), "png"));
            c.addProperty("img", FILES + name);
        }
        return list;
    }

    static byte[] image(Color color, String format) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static final class Upload {
        final JsonObject meta;
        final String userId;
        final String baseId;
        final boolean avatar;
        final ByteArrayOutputStream[] parts = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
        final int[] nextChunk = new int[2];

        Upload(JsonObject meta, String userId, String baseId, boolean avatar) {
            this.meta = meta;
            this.userId = userId;
            this.baseId = baseId;
            this.avatar = avatar;
        }
    }

    /**
     * The chunked upload. The opening request (JSON body) answers [code, fileIndex, nextChunk]:
     * fileIndex 0 asks for the original, 1 for the thumb only, -1 says all is stored. Each chunk
     * answers the same array; a changed fileIndex means that file is complete. A base that no
     * longer exists answers code 410, a request not signed with the user's session code -1, a chunk
     * out of turn code -2. An avatar upload answers a fourth element {"avatar": url}.
     */
    private Object upload(Request req) {
        String hash = req.header("X-Leo-filehash");
        String userId = req.header("X-Leo-userid");
        String baseId = req.header("X-Leo-baseid");
        boolean avatar = "1".equals(req.header("X-Leo-usage"));
        if (!avatar && baseId != null && xbase.base(baseId) == null) {
            return new Object[]{410, 0, 0};
        }
        if (!xbase.signed(req) || hash == null || (!avatar && xbase.muted(baseId, userId))) {
            return new Object[]{-1, 0, 0};
        }
        String fileIndex = req.header("X-Leo-fileindex");
        String key = (avatar ? "avatar:" + userId : baseId) + ":" + hash;
        if (fileIndex == null) {
            JsonObject meta = JsonParser.parseString(new String(req.body, StandardCharsets.UTF_8)).getAsJsonObject();
            // An avatar is always sent whole: only the reply to its last chunk names the account's avatar.
            if (!avatar && files.containsKey(hash) && files.containsKey(hash + ".thumb")) {
                return finish(new Upload(meta, userId, baseId, avatar), hash, -1);
            }
            Upload up = uploads.computeIfAbsent(key, h -> new Upload(meta, userId, baseId, avatar));
            int index = !avatar && files.containsKey(hash) ? 1 : 0;
            return new Object[]{0, index, up.nextChunk[index]};
        }
        Upload up = uploads.get(key);
        int index = Integer.parseInt(fileIndex);
        int chunk = Integer.parseInt(req.header("X-Leo-chunkindex"));
        if (up == null || chunk != up.nextChunk[index]) {
            return new Object[]{-2, index, up == null ? 0 : up.nextChunk[index]};
        }
        up.parts[index].write(req.body, 0, req.body.length);
        up.nextChunk[index]++;
        String sizeKey = index == 0 ? "file_size" : "thumb_size";
        long expected = up.meta.has(sizeKey) ? up.meta.get(sizeKey).getAsLong() : 0;
        if (up.parts[index].size() < expected) {
            return new Object[]{0, index, up.nextChunk[index]};
        }
        files.put(index == 0 ? hash : hash + ".thumb", up.parts[index].toByteArray());
        if (index == 0 && !up.avatar && up.meta.has("thumb_size") && up.meta.get("thumb_size").getAsLong() > 0) {
            return new Object[]{0, 1, up.nextChunk[1]};
        }
        uploads.remove(key);
        return finish(up, hash, -1);
    }

    private Object finish(Upload up, String hash, int fileIndex) {
        if (up.avatar) {
            String url = FILES + hash;
            xbase.setAvatar(up.userId, url);
            Map<String, String> a = new LinkedHashMap<>();
            a.put("avatar", url);
            return new Object[]{0, fileIndex, 0, a};
        }
        xbase.addFile(up.baseId, up.userId, hash, up.meta);
        return new Object[]{0, fileIndex, 0};
    }

    /** GET of a stored file, honouring "Range: bytes=N-". */
    private void sendFile(HttpExchange ex, String name) throws IOException {
        byte[] data = files.get(URLDecoder.decode(name, "UTF-8"));
        if (data == null) {
            send(ex, 404, "");
            return;
        }
        int from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        fileRequests.add(name + " " + (range == null ? "-" : range));
        if (range != null && range.startsWith("bytes=")) {
            String start = range.substring(6, range.indexOf('-'));
            from = start.isEmpty() ? 0 : (int) Math.min(Long.parseLong(start), data.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        ex.sendResponseHeaders(range != null ? 206 : 200, data.length - from == 0 ? -1 : data.length - from);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data, from, data.length - from);
        }
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One request: the path on its host, the query, the headers and the body. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;
        final HttpExchange exchange;

        Request(HttpExchange ex, String path) throws IOException {
            this.exchange = ex;
            this.method = ex.getRequestMethod();
            this.path = path;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                body = out.toByteArray();
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        JsonObject json() {
            if (body.length == 0) {
                return new JsonObject();
            }
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }
    }
}
