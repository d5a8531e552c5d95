/*
 * Stand-in for the app's backend server, which can't be had. It answers the paths that the app
 * calls (see Api) from an in-memory store that starts from stubs/server/seed.json, over the JDK's
 * com.sun.net.httpserver on 127.0.0.1, with JSON made by Gson.
 *
 * Run alone:  java -cp <classes>:<gson.jar> server.FiccServer [port]   (port 8370 by default)
 * In-process: FiccServer s = FiccServer.start(0); ... s.port() ... s.stop();
 *
 * Requests: headers "token" (names the current user; see Api) and "deviceid"; GET and DELETE
 * params in the query string, POST/PUT/DELETE-with-body params as a JSON object body. Replies:
 * {"code":"0","msg":"ok","result":...}; a failure has another code ("401" = needs an account,
 * "1" otherwise) and a Chinese msg; an unknown path gets HTTP 404 with code "404".
 *
 * Card exchange endpoints (used by biz.SwitchCardDL; not visible in the app's own files):
 *   POST /friend  {"uid": target uid}                  ask the target to exchange cards;
 *        result {"code","num"}: "1" sent, "2" already asked within 7 days, "3" cards already
 *        exchanged (or the target had asked first, which this request accepts), "4" daily quota
 *        used; num = requests left today.
 *   PUT  /friend  {"quid": requester uid, "status": 1}  agree to that user's pending request;
 *                 {"quid": requester uid, "status": 2}  refuse it. result {"quid","uid","rstatus"}.
 *   GET  /friend  (start, length) lists the requests sent and received (CardStatusModel rows).
 *
 * Files: /oss/policy and /oss/batch/policy hand out keys; a multipart POST to /oss/upload/ with
 * the policy fields stores the file under its key, and GET /oss/upload/<key> serves it. Names
 * under "seed/" that were never uploaded are served as a plain one-colour placeholder picture.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class FiccServer {

    /** A failed request: its envelope code and message. */
    static final class ApiError extends RuntimeException {
        final String code;

        ApiError(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** One request: query params, JSON body, and the two headers. */
    static final class Req {
        final String method, path, token, deviceid;
        final Map<String, String> query;
        final JsonObject body;

        Req(String method, String path, Map<String, String> query, JsonObject body, String token, String deviceid) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.token = token;
            this.deviceid = deviceid;
        }

        /** A param from the body, else from the query; lists become comma lists. */
        String str(String k) {
            if (body != null && body.has(k) && !body.get(k).isJsonNull()) {
                JsonElement e = body.get(k);
                if (e.isJsonPrimitive()) {
                    return e.getAsString();
                }
                if (e.isJsonArray()) {
                    StringBuilder sb = new StringBuilder();
                    for (JsonElement i : e.getAsJsonArray()) {
                        sb.append(sb.length() > 0 ? "," : "").append(i.isJsonPrimitive() ? i.getAsString() : i.toString());
                    }
                    return sb.toString();
                }
                return e.toString();
            }
            return query.get(k);
        }

        boolean has(String k) {
            String v = str(k);
            return v != null && !v.trim().isEmpty();
        }

        String need(String k) {
            if (!has(k)) {
                throw new ApiError("1", "缺少参数" + k);
            }
            return str(k).trim();
        }

        int num(String k, int def) {
            if (!has(k)) {
                return def;
            }
            try {
                return Integer.parseInt(str(k).trim());
            } catch (NumberFormatException e) {
                throw new ApiError("1", "参数" + k + "不是数字");
            }
        }

        /** A JSON array param, or a comma list. */
        java.util.List<String> list(String k) {
            java.util.List<String> out = new java.util.ArrayList<>();
            if (body != null && body.has(k) && body.get(k).isJsonArray()) {
                for (JsonElement e : body.getAsJsonArray(k)) {
                    if (e.isJsonPrimitive() && !e.getAsString().trim().isEmpty()) {
                        out.add(e.getAsString().trim());
                    }
                }
            } else if (has(k)) {
                for (String s : str(k).split(",")) {
                    if (!s.trim().isEmpty()) {
                        out.add(s.trim());
                    }
                }
            }
            return out;
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final Api api;
    private boolean verbose;
    /** Routes ("POST /feed/event") that fail as a broken backend does: HTTP 500 with a plain-text page. */
    public final java.util.Set<String> failing = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private FiccServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        try {
            store = Store.load("http://127.0.0.1:" + http.getAddress().getPort());
        } catch (IOException | RuntimeException e) {
            http.stop(0);
            throw e;
        }
        api = new Api(store);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server from the seed on 127.0.0.1 (port 0 = any free port). */
    public static FiccServer start(int port) {
        try {
            return new FiccServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in could not start: " + e.getMessage(), e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last SMS code made for the phone by /sms/mt, or null. */
    public String lastSmsCode(String phone) {
        synchronized (store) {
            String[] sms = store.sms.get(phone);
            return sms == null ? null : sms[0];
        }
    }

    public static void main(String[] args) {
        System.setProperty("java.awt.headless", "true");
        FiccServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8370);
        s.verbose = true;
        System.out.println("FiccServer (backend stand-in) listening on http://127.0.0.1:" + s.port());
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            byte[] raw = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (failing.contains(method + " " + path)) {
                send(ex, 500, "text/plain; charset=utf-8", "服务器错误".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/oss/upload/")) {
                synchronized (store) {
                    if ("POST".equals(method)) {
                        upload(ex, type, raw);
                    } else {
                        serveFile(ex, URLDecoder.decode(path.substring("/oss/upload/".length()), "UTF-8"));
                    }
                }
                return;
            }
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/h5/")) {
                String html;
                synchronized (store) {
                    html = api.page(path, query);
                }
                send(ex, html == null ? 404 : 200, "text/html; charset=utf-8",
                        (html == null ? "<html><body>页面不存在</body></html>" : html).getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject body = null;
            if (raw.length > 0) {
                try {
                    JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                    body = e.isJsonObject() ? e.getAsJsonObject() : null;
                } catch (RuntimeException e) {
                    body = null;
                }
                if (body == null) {
                    json(ex, 400, envelope("1", "请求体不是JSON对象", null));
                    return;
                }
            }
            Req req = new Req(method, path, query, body, header(ex, "token"), header(ex, "deviceid"));
            Map<String, Object> reply;
            int status = 200;
            try {
                synchronized (store) {
                    Object result = api.call(req);
                    reply = envelope("0", "ok", result);
                }
            } catch (Api.NotFound e) {
                status = 404;
                reply = envelope("404", "接口不存在", null);
            } catch (ApiError e) {
                reply = envelope(e.code, e.getMessage(), null);
            }
            if (verbose) {
                System.out.println(method + " " + path + " -> " + reply.get("code"));
            }
            json(ex, status, reply);
        } catch (RuntimeException e) {
            e.printStackTrace();
            json(ex, 500, envelope("1", "服务器错误", null));
        } finally {
            ex.close();
        }
    }

    private static Map<String, Object> envelope(String code, String msg, Object result) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        m.put("result", result);
        return m;
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v.trim();
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            q.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    // ---- files ----

    /** Multipart form upload: text fields key, policy, Signature, ...; file part "file". */
    private void upload(HttpExchange ex, String type, byte[] raw) throws IOException {
        Map<String, String> fields = new HashMap<>();
        byte[][] file = new byte[1][];
        String[] fileType = new String[1];
        if (type == null || !type.startsWith("multipart/form-data") || !type.contains("boundary=")) {
            send(ex, 400, "text/plain; charset=utf-8", "需要multipart/form-data".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        parseMultipart(raw, boundary, fields, file, fileType);
        String key = fields.get("key");
        String[] policy = key == null ? null : store.policies.get(key);
        String problem = null;
        if (policy == null) {
            problem = "未知的key";
        } else if (!policy[0].equals(fields.get("policy")) || !policy[1].equals(fields.get("Signature"))) {
            problem = "签名不匹配";
        } else if (System.currentTimeMillis() > Long.parseLong(policy[2])) {
            problem = "上传策略已过期";
        } else if (file[0] == null || file[0].length == 0) {
            problem = "缺少文件";
        }
        if (problem != null) {
            send(ex, 403, "text/plain; charset=utf-8", problem.getBytes(StandardCharsets.UTF_8));
            return;
        }
        store.policies.remove(key);
        store.uploads.put(key, new Store.Upload(file[0], fileType[0] != null ? fileType[0] : guessType(key)));
        send(ex, "200".equals(fields.get("success_action_status")) ? 200 : 204, null, new byte[0]);
    }

    private static void parseMultipart(byte[] raw, String boundary, Map<String, String> fields, byte[][] file, String[] fileType) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(raw, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') {
                break;                                       // closing delimiter
            }
            start += 2;                                      // CRLF after the delimiter
            int next = indexOf(raw, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(raw, start, headEnd - start, StandardCharsets.UTF_8);
            int dataStart = headEnd + 4;
            int dataEnd = Math.max(dataStart, next - 2);     // CRLF before the next delimiter
            String name = attr(head, "name");
            String ctype = null;
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) {
                    ctype = line.substring(13).trim();
                }
            }
            byte[] data = java.util.Arrays.copyOfRange(raw, dataStart, dataEnd);
            if (attr(head, "filename") != null || "file".equals(name)) {
                if ("file".equals(name)) {
                    file[0] = data;
                    fileType[0] = ctype;
                }
            } else if (name != null) {
                fields.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private void serveFile(HttpExchange ex, String key) throws IOException {
        Store.Upload up = store.uploads.get(key);
        if (up == null && key.startsWith("seed/")) {
            up = new Store.Upload(placeholder(key), "image/png");
        }
        if (up == null) {
            send(ex, 404, "text/plain; charset=utf-8", "文件不存在".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, up.type, up.data);
        }
    }

    /**
     * A plain picture of one colour, picked from the name, standing in for seed pictures: a square,
     * or 3:1 for a banner (the home banner is 600:200).
     */
    private static byte[] placeholder(String name) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int w = name.startsWith("seed/banner") ? 288 : 96;
        BufferedImage img = new BufferedImage(w, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < 96; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String guessType(String key) {
        String k = key.toLowerCase();
        return k.endsWith(".png") ? "image/png" : k.endsWith(".jpg") || k.endsWith(".jpeg") ? "image/jpeg"
                : k.endsWith(".amr") ? "audio/amr" : "application/octet-stream";
    }
}
