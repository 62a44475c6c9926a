package qximserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * WebSocket push side of the stand-in IM backend: hands out a client_id on init, binds
 * connections to users on bindUid, answers ping, and pushes chat, group, friend, presence and
 * webrtc frames to every bound connection of a user or group. All state is guarded by the
 * State lock.
 */
final class Ws extends WebSocketServer {

    private static final class Session {
        final String clientId = UUID.randomUUID().toString().replace("-", "");
        int uid;
    }

    private final State state;
    private final Gson gson;
    private final Map<String, WebSocket> byClient = new HashMap<>();
    private final Map<Integer, Set<WebSocket>> byUser = new HashMap<>();
    private final Map<String, Set<WebSocket>> byGroup = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    Ws(State state, Gson gson, InetSocketAddress address) {
        super(address);
        this.state = state;
        this.gson = gson;
        setReuseAddr(true);
    }

    void startAndWait() throws IOException {
        start();
        try {
            if (!started.await(10, TimeUnit.SECONDS) || startError != null) {
                throw new IOException("WebSocket server did not start", startError);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        synchronized (state) {
            Session s = new Session();
            conn.setAttachment(s);
            byClient.put(s.clientId, conn);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (state) {
            Session s = conn.getAttachment();
            if (s == null) return;
            unbind(conn);
            byClient.remove(s.clientId);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        }
        System.out.println("[qximserver] ws error: " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject msg;
        try {
            msg = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String type = State.str(msg, "type");
        synchronized (state) {
            Session s = conn.getAttachment();
            switch (type) {
                case "init":
                    JsonObject init = new JsonObject();
                    init.addProperty("type", "init");
                    init.addProperty("client_id", s.clientId);
                    send(conn, init);
                    break;
                case "bindUid":
                    String token = State.str(msg, "token");
                    if (token.regionMatches(true, 0, "bearer ", 0, 7)) token = token.substring(7).trim();
                    Integer uid = state.uidForToken(token);
                    JsonObject reply = new JsonObject();
                    if (uid == null || !String.valueOf(uid).equals(State.str(msg, "user_id"))) {
                        reply.addProperty("type", "bindUid_failed");
                        reply.addProperty("reason", uid == null ? "token无效或已过期" : "用户与token不匹配");
                    } else {
                        bind(conn, uid);
                        reply.addProperty("type", "bindUid_success");
                        reply.addProperty("client_id", s.clientId);
                    }
                    send(conn, reply);
                    break;
                case "ping":
                    JsonObject pong = new JsonObject();
                    pong.addProperty("type", "pong");
                    send(conn, pong);
                    break;
                case "close":
                    unbind(conn);
                    break;
                case "message":
                    if (s.uid != 0 && msg.has("data") && msg.get("data").isJsonObject()) {
                        try {
                            state.sendMessage(s.uid, msg.getAsJsonObject("data"), s.clientId);
                        } catch (State.ApiError e) {
                            System.out.println("[qximserver] ws message refused: " + e.getMessage());
                        }
                    }
                    break;
                case "webrtc":
                    if (s.uid == 0) break;
                    JsonObject data = msg.has("data") && msg.get("data").isJsonObject() ? msg.getAsJsonObject("data") : null;
                    if (data == null && msg.has("action")) {
                        data = new JsonObject();
                        JsonObject ext = new JsonObject();
                        ext.addProperty("event", State.str(msg, "action"));
                        ext.addProperty("type", msg.has("is_video") && msg.get("is_video").getAsBoolean() ? "1" : "0");
                        data.addProperty("id", "call" + System.currentTimeMillis());
                        data.add("extends", ext);
                        data.addProperty("toContactId", State.str(msg, "to_user"));
                    }
                    if (data != null) {
                        state.relayWebrtc(s.uid, State.str(data, "toContactId"), data);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void send(WebSocket conn, JsonObject frame) {
        if (conn.isOpen()) conn.send(gson.toJson(frame));
    }

    private void bind(WebSocket conn, int uid) {
        Session s = conn.getAttachment();
        if (s.uid == uid) return;
        unbind(conn);
        s.uid = uid;
        Set<WebSocket> set = byUser.computeIfAbsent(uid, k -> new LinkedHashSet<>());
        set.add(conn);
        for (String gid : state.groupIdsOf(uid)) byGroup.computeIfAbsent(gid, k -> new LinkedHashSet<>()).add(conn);
        if (set.size() == 1) state.presence(uid, true);
    }

    private void unbind(WebSocket conn) {
        Session s = conn.getAttachment();
        if (s == null || s.uid == 0) return;
        int uid = s.uid;
        s.uid = 0;
        Set<WebSocket> set = byUser.get(uid);
        if (set != null) set.remove(conn);
        for (Set<WebSocket> g : byGroup.values()) g.remove(conn);
        if (set == null || set.isEmpty()) {
            byUser.remove(uid);
            state.presence(uid, false);
        }
    }

    boolean isOnline(int uid) {
        return byUser.containsKey(uid);
    }

    /** common/Pub/bindUid over HTTP: binds the connection that owns clientId to the caller. */
    void bindClient(String clientId, int uid) {
        WebSocket conn = byClient.get(clientId);
        if (conn == null) throw State.err("连接不存在");
        bind(conn, uid);
    }

    /** common/pub/bindGroup: joins the caller's connection that owns clientId to a group's pushes. */
    void bindGroup(String clientId, String gid, int uid) {
        WebSocket conn = byClient.get(clientId);
        if (conn == null) throw State.err("连接不存在");
        Session s = conn.getAttachment();
        if (s.uid != uid) throw State.err("连接未绑定当前用户");
        if (!state.isMember(gid, uid)) throw State.err("你不在该群聊中");
        byGroup.computeIfAbsent(gid, k -> new LinkedHashSet<>()).add(conn);
    }

    void joinGroup(int uid, String gid) {
        Set<WebSocket> set = byUser.get(uid);
        if (set != null) byGroup.computeIfAbsent(gid, k -> new LinkedHashSet<>()).addAll(set);
    }

    void leaveGroup(int uid, String gid) {
        Set<WebSocket> set = byGroup.get(gid);
        if (set != null) set.removeIf(c -> ((Session) c.getAttachment()).uid == uid);
    }

    void dropGroup(String gid) {
        byGroup.remove(gid);
    }

    void pushUser(int uid, JsonObject frame, String skipClientId) {
        for (WebSocket c : new ArrayList<>(byUser.getOrDefault(uid, Set.of()))) {
            if (skipClientId == null || !skipClientId.equals(((Session) c.getAttachment()).clientId)) send(c, frame);
        }
    }

    void pushGroup(String gid, JsonObject frame, String skipClientId, int skipUid) {
        for (WebSocket c : new ArrayList<>(byGroup.getOrDefault(gid, Set.of()))) {
            Session s = c.getAttachment();
            if (s.uid != skipUid && (skipClientId == null || !skipClientId.equals(s.clientId))) send(c, frame);
        }
    }
}
