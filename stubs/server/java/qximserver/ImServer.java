package qximserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * Stand-in for the app's IM backend (the server behind ApiService and WebSocketService): the
 * REST API under {apiBase} (JSON envelope {code,msg,data,count,page}, bearer-token auth), uploads
 * served back under {apiBase}uploads/, the AMap place calls of LocationHelper, and a WebSocket
 * push server on its own port. Data lives in memory (State), seeded from stubs/server/seed.json.
 *
 * <pre>
 * ImServer s = ImServer.start(0);   // 0 = free port; binds 127.0.0.1
 * s.apiBase(); s.wsBase(); s.lastCode("13800000001"); s.stop();
 * </pre>
 */
public final class ImServer {

    private interface Route {
        Object handle(Req r) throws IOException;
    }

    /** One parsed request: caller, JSON/form/multipart-text fields, and uploaded file parts. */
    private static final class Req {
        int uid;
        String token, clientId;
        JsonObject b = new JsonObject();
        final List<Part> files = new ArrayList<>();
    }

    private static final class Part {
        String name, filename;
        byte[] data;
    }

    private static final String HOST = "127.0.0.1";

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Map<String, Route> routes = new HashMap<>();
    private final Set<String> open = new HashSet<>();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(8);
    private final Path uploads;
    private final State state;
    private final Ws ws;
    private final String apiBase, wsBase;
    private int nextUpload = 1;

    public static ImServer start(int httpPort) throws IOException {
        return new ImServer(httpPort);
    }

    private ImServer(int httpPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        apiBase = "http://" + HOST + ":" + http.getAddress().getPort() + "/";
        String seed = Files.readString(findSeed(), StandardCharsets.UTF_8)
                .replace("{api}", apiBase).replace("{host}", HOST);
        state = new State(JsonParser.parseString(seed).getAsJsonObject(), apiBase);
        ws = new Ws(state, gson, new InetSocketAddress(HOST, httpPort == 0 ? 0 : httpPort + 1));
        ws.startAndWait();
        wsBase = "ws://" + HOST + ":" + ws.getPort();
        state.ws = ws;
        state.setWsBase(wsBase);
        uploads = Files.createTempDirectory("qximserver-uploads");
        routes();
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    public String apiBase() {
        return apiBase;
    }

    public String wsBase() {
        return wsBase;
    }

    /** The last verification code sendCode issued for the account, or null. */
    public String lastCode(String account) {
        synchronized (state) {
            return state.lastCode(account);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        try {
            ws.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try (Stream<Path> files = Files.walk(uploads)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    /** System property qximserver.seed, else stubs/server/seed.json under the working or class directory or a parent. */
    private static Path findSeed() throws IOException {
        String prop = System.getProperty("qximserver.seed");
        if (prop != null) return Paths.get(prop);
        List<Path> roots = new ArrayList<>();
        roots.add(Paths.get("").toAbsolutePath());
        try {
            roots.add(Paths.get(ImServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (URISyntaxException | RuntimeException ignored) {
        }
        for (Path root : roots) {
            for (Path p = root; p != null; p = p.getParent()) {
                Path seed = p.resolve("stubs/server/seed.json");
                if (Files.isRegularFile(seed)) return seed;
            }
        }
        throw new IOException("seed.json not found; set -Dqximserver.seed=<path>");
    }

    private void on(String path, Route r) {
        routes.put(path, r);
    }

    private void pub(String path, Route r) {
        routes.put(path, r);
        open.add(path);
    }

    private void routes() {
        pub("common/pub/checkCompany", r -> state.checkCompany(r.b));
        pub("common/Pub/login", r -> state.login(r.b));
        pub("common/pub/register", r -> state.register(r.b));
        pub("common/Pub/logout", r -> {
            state.logout(r.token);
            return null;
        });
        pub("common/pub/sendCode", r -> state.sendCode(r.b));
        pub("common/pub/getSystemInfo", r -> state.systemInfo());
        pub("common/pub/checkupdate", r -> state.checkUpdate());
        on("common/Pub/bindUid", r -> {
            synchronized (state) {
                ws.bindClient(State.str(r.b, "client_id"), r.uid);
            }
            return null;
        });
        Route bindGroup = r -> {
            synchronized (state) {
                ws.bindGroup(State.str(r.b, "client_id"), State.str(r.b, "group_id"), r.uid);
            }
            return null;
        };
        on("common/index/bindGroup", bindGroup);
        on("common/pub/bindGroup", bindGroup);
        on("common/upload/uploadAvatar", r -> {
            if (r.files.isEmpty()) return uploadResponse(storeBase64(r.b, State.str(r.b, "ext")));
            return store(r.files.get(0), State.str(r.b, "ext"))[0];
        });
        on("common/upload/uploadFile", r -> uploadResponse(r.files.isEmpty() ? storeBase64(r.b, "") : store(r.files.get(0), "")));
        on("common/upload/uploadEmoji", r -> uploadResponse(store(file(r), "")));
        on("enterprise/group/uploadAvatar", r -> {
            String url = store(file(r), "jpg")[0];
            state.setGroupAvatar(r.uid, State.str(r.b, "id"), url);
            return url;
        });
        on("auth/profile", r -> state.updateProfile(r.uid, r.b));

        on("enterprise/im/getUserInfo", r -> state.getUserInfo(r.uid, r.b));
        on("enterprise/im/getContactInfo", r -> state.getContactInfo(r.uid, r.b));
        on("enterprise/im/updateUserInfo", r -> state.updateUserInfo(r.uid, r.b));
        on("enterprise/im/editPassword", r -> state.editPassword(r.uid, r.b));
        on("enterprise/im/editAccount", r -> state.editAccount(r.uid, r.b));
        on("enterprise/im/searchUser", r -> state.searchUser(r.uid, r.b));
        on("enterprise/im/getContacts", r -> state.getContacts(r.uid));
        on("enterprise/im/delChat", r -> state.delChat(r.uid, r.b));
        on("enterprise/im/setChatTop", r -> state.setChatTop(r.uid, r.b));
        on("enterprise/im/isNotice", r -> state.setNotice(r.uid, r.b));
        on("enterprise/im/updateCard", r -> state.updateCard(r.uid, r.b));
        on("enterprise/im/getAdminNotice", r -> state.adminNotice());
        on("enterprise/im/getMessageList", r -> state.getMessageList(r.uid, r.b));
        on("enterprise/im/sendMessage", r -> state.sendMessage(r.uid, r.b, r.clientId));
        on("enterprise/im/forwardMessage", r -> state.forwardMessage(r.uid, r.b, r.clientId));
        on("enterprise/im/delMessage", r -> state.delMessage(r.uid, r.b));
        on("enterprise/im/undoMessage", r -> state.undoMessage(r.uid, r.b));
        on("enterprise/im/setMsgIsRead", r -> state.setMsgIsRead(r.uid, r.b));
        on("enterprise/im/readAtMsg", r -> state.readAtMsg(r.uid, r.b));
        on("enterprise/im/sendToMsg", r -> state.sendToMsg(r.uid, r.b));

        on("enterprise/friend/add", r -> state.friendAdd(r.uid, r.b));
        on("enterprise/friend/index", r -> state.friendIndex(r.uid, r.b));
        on("enterprise/friend/update", r -> state.friendUpdate(r.uid, r.b));
        on("enterprise/friend/setNickname", r -> state.friendSetNickname(r.uid, r.b));
        on("enterprise/friend/del", r -> state.friendDel(r.uid, r.b));

        on("enterprise/group/getGroupList", r -> state.getGroupList(r.uid, r.b));
        on("enterprise/group/add", r -> state.groupAdd(r.uid, r.b));
        on("enterprise/group/groupInfo", r -> state.groupInfo(r.uid, r.b));
        on("enterprise/group/groupUserList", r -> state.groupUserList(r.uid, r.b));
        on("enterprise/group/editGroupName", r -> state.editGroupName(r.uid, r.b));
        on("enterprise/group/setNotice", r -> state.setGroupNotice(r.uid, r.b));
        on("enterprise/group/groupSetting", r -> state.groupSetting(r.uid, r.b));
        on("enterprise/group/addGroupUser", r -> state.addGroupUser(r.uid, r.b));
        on("enterprise/group/removeUser", r -> state.removeUser(r.uid, r.b));
        on("enterprise/group/setManager", r -> state.setManager(r.uid, r.b));
        on("enterprise/group/setNoSpeak", r -> state.setNoSpeak(r.uid, r.b));
        on("enterprise/group/changeOwner", r -> state.changeOwner(r.uid, r.b));
        on("enterprise/group/clearMessage", r -> state.clearGroupMessage(r.uid, r.b));
        on("enterprise/group/removeGroup", r -> state.removeGroup(r.uid, r.b));
        on("enterprise/group/joinGroup", r -> state.joinGroup(r.uid, r.b));
        on("enterprise/group/getAllUser", r -> state.getAllUser(r.uid));

        on("enterprise/emoji/index", r -> state.emojiIndex(r.uid, r.b));
        on("enterprise/emoji/add", r -> state.emojiAdd(r.uid, r.b));
        on("enterprise/emoji/move", r -> state.emojiMove(r.uid, r.b));
        on("enterprise/emoji/del", r -> state.emojiDel(r.uid, r.b));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            if (path.startsWith("uploads/")) {
                serveUpload(ex, path.substring("uploads/".length()));
                return;
            }
            if (path.equals("v3/geocode/regeo") || path.equals("v3/place/text")) {
                Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                reply(ex, 200, path.endsWith("regeo") ? state.regeo(q) : state.placeText(q));
                return;
            }
            Route route = routes.get(path);
            if (route == null && path.startsWith("qr/")) {
                String qrToken = path.substring("qr/".length());
                route = r -> state.verifyQr(qrToken);
            }
            if (route == null) {
                reply(ex, 404, envelope(404, "接口不存在: " + path, null, null));
                return;
            }
            Req r = parse(ex);
            Integer uid = state.uidForToken(r.token);
            if (uid == null && !open.contains(path)) {
                reply(ex, 401, envelope(401, "登录已失效，请重新登录", null, null));
                return;
            }
            r.uid = uid == null ? 0 : uid;
            Object out = route.handle(r);
            if (out instanceof State.Result) {
                State.Result res = (State.Result) out;
                JsonObject env = envelope(0, "ok", res.data, res.count);
                if (r.b.has("page")) env.addProperty("page", State.i(r.b, "page", 1));
                reply(ex, 200, env);
            } else {
                JsonElement data = out == null ? JsonNull.INSTANCE : out instanceof JsonElement ? (JsonElement) out : gson.toJsonTree(out);
                reply(ex, 200, envelope(0, "ok", data, null));
            }
        } catch (State.ApiError e) {
            reply(ex, 200, envelope(e.code, e.getMessage(), null, null));
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, envelope(500, "服务器错误: " + e, null, null));
        } finally {
            ex.close();
        }
    }

    private static JsonObject envelope(int code, String msg, JsonElement data, Integer count) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        if (count != null) o.addProperty("count", count);
        return o;
    }

    private void reply(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "bearer ", 0, 7)) auth = auth.substring(7);
        r.token = auth == null ? null : auth.trim();
        r.clientId = ex.getRequestHeaders().getFirst("clientId");
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        if (type.startsWith("multipart/")) {
            String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceFirst("(?i).*boundary=", "").replace("\"", "").split(";")[0].trim();
            for (Part p : multipart(body, boundary)) {
                if (p.filename == null) r.b.addProperty(p.name, new String(p.data, StandardCharsets.UTF_8));
                else r.files.add(p);
            }
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            form(new String(body, StandardCharsets.UTF_8)).forEach(r.b::addProperty);
        } else if (body.length > 0) {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (e.isJsonObject()) r.b = e.getAsJsonObject();
        }
        return r;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : kv.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static List<Part> multipart(byte[] body, String boundary) {
        // ISO-8859-1 maps bytes to chars one to one, so binary parts survive the round trip.
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        List<Part> parts = new ArrayList<>();
        int pos = s.indexOf(delim);
        while (pos >= 0 && !s.startsWith("--", pos + delim.length())) {
            int start = s.indexOf("\r\n", pos) + 2;
            int end = s.indexOf("\r\n" + delim, start);
            int split = s.indexOf("\r\n\r\n", start);
            if (end < 0 || split < 0 || split > end) break;
            String headers = new String(s.substring(start, split).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            Part p = new Part();
            for (String h : headers.split("\r\n")) {
                if (!h.toLowerCase().startsWith("content-disposition")) continue;
                for (String attr : h.split(";")) {
                    String a = attr.trim();
                    if (a.startsWith("name=")) p.name = a.substring(5).replace("\"", "");
                    if (a.startsWith("filename=")) p.filename = a.substring(9).replace("\"", "");
                }
            }
            p.data = s.substring(split + 4, end).getBytes(StandardCharsets.ISO_8859_1);
            if (p.name != null) parts.add(p);
            pos = end + 2;
        }
        return parts;
    }

    private static Part file(Req r) {
        if (r.files.isEmpty()) throw State.err("请选择文件");
        return r.files.get(0);
    }

    /** Writes an upload to the temp dir; returns {url, fileName, size}. */
    private String[] store(Part p, String ext) throws IOException {
        String name = p.filename == null || p.filename.isEmpty() ? "file" : Paths.get(p.filename).getFileName().toString();
        if (!ext.isEmpty() && !name.contains(".")) name += "." + ext;
        String stored;
        synchronized (this) {
            stored = (nextUpload++) + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        }
        Files.write(uploads.resolve(stored), p.data);
        return new String[]{apiBase + "uploads/" + stored, name, String.valueOf(p.data.length)};
    }

    private String[] storeBase64(JsonObject b, String ext) throws IOException {
        String data = State.str(b, "base64Data");
        if (data.isEmpty()) throw State.err("请选择文件");
        Part p = new Part();
        p.filename = State.str(b, "fileName");
        try {
            p.data = Base64.getMimeDecoder().decode(data.substring(data.indexOf(',') + 1));
        } catch (IllegalArgumentException e) {
            throw State.err("文件数据无效");
        }
        return store(p, ext);
    }

    private static JsonObject uploadResponse(String[] stored) {
        JsonObject o = new JsonObject();
        o.addProperty("url", stored[0]);
        o.addProperty("fileName", stored[1]);
        o.addProperty("fileSize", Long.parseLong(stored[2]));
        return o;
    }

    private void serveUpload(HttpExchange ex, String name) throws IOException {
        Path f = uploads.resolve(name).normalize();
        if (!f.getParent().equals(uploads) || !Files.isRegularFile(f)) {
            reply(ex, 404, envelope(404, "文件不存在", null, null));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        ex.sendResponseHeaders(200, Files.size(f));
        try (OutputStream os = ex.getResponseBody()) {
            Files.copy(f, os);
        }
    }
}
