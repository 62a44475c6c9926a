package com.android.qwx.qxim.service;

import static com.android.qwx.qxim.AppTestBase.server;
import static com.android.qwx.qxim.AppTestBase.serverPost;
import static com.android.qwx.qxim.AppTestBase.serverToken;
import static com.android.qwx.qxim.AppTestBase.waitFor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/** Another user on the server: logged in over REST, with a bound WebSocket and the frames it receives. */
public final class ServerPeer extends WebSocketClient {
  public final String id;
  private final String token;
  private static final List<ServerPeer> PEERS = new CopyOnWriteArrayList<>();
  private final List<JsonObject> frames = new CopyOnWriteArrayList<>();

  public ServerPeer(String account, String id) throws Exception {
    super(new URI(server().wsBase()));
    this.id = id;
    token = serverToken(account);
    connectBlocking();
    PEERS.add(this);
    send("{\"type\":\"init\"}");
    String clientId = frame("init").get("client_id").getAsString();
    send("{\"type\":\"bindUid\",\"user_id\":\"" + id + "\",\"token\":\"" + token + "\",\"client_id\":\"" + clientId + "\"}");
    frame("bindUid_success");
  }

  /** A call signal through the API, as the peer's own call screen sends it. */
  public void signal(String to, String callId, String event, int code) throws Exception {
    post("enterprise/im/sendToMsg", "{\"id\":\"" + callId + "\",\"msg_id\":\"" + callId + "\",\"toContactId\":\"" + to
        + "\",\"type\":\"1\",\"event\":\"" + event + "\",\"status\":\"1\",\"code\":" + code + "}");
  }

  /** The first frame of the type received (waits for it). */
  public JsonObject frame(String type) {
    JsonObject[] found = new JsonObject[1];
    waitFor(type, () -> (found[0] = frames.stream().filter(f -> type.equals(f.get("type").getAsString()))
        .findFirst().orElse(null)) != null);
    return found[0];
  }

  /** The data of the first webrtc frame whose extends.event is the event (waits for it). */
  public JsonObject webrtc(String event) {
    JsonObject[] found = new JsonObject[1];
    waitFor(event, () -> (found[0] = frames.stream().filter(f -> isWebrtc(f, event)).map(f -> f.getAsJsonObject("data")).findFirst().orElse(null)) != null);
    return found[0];
  }

  /** Closes every peer a test opened. */
  public static void closeAll() throws InterruptedException {
    for (ServerPeer p : PEERS) p.closeBlocking();
    PEERS.clear();
  }

  public int webrtcCount(String event) {
    return (int) frames.stream().filter(f -> isWebrtc(f, event)).count();
  }

  /** The data of the n-th webrtc frame of the event. */
  public JsonObject webrtcData(String event, int n) {
    return frames.stream().filter(f -> isWebrtc(f, event)).skip(n).findFirst().get().getAsJsonObject("data");
  }

  private static boolean isWebrtc(JsonObject f, String event) {
    return "webrtc".equals(f.get("type").getAsString())
        && event.equals(f.getAsJsonObject("data").getAsJsonObject("extends").get("event").getAsString());
  }

  public JsonObject post(String path, String json) {
    return serverPost(token, path, JsonParser.parseString(json).getAsJsonObject());
  }

  @Override
  public void onOpen(ServerHandshake handshake) {
  }

  @Override
  public void onMessage(String message) {
    frames.add(JsonParser.parseString(message).getAsJsonObject());
  }

  @Override
  public void onClose(int code, String reason, boolean remote) {
  }

  @Override
  public void onError(Exception ex) {
  }
}
