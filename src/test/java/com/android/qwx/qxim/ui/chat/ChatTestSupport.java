package com.android.qwx.qxim.ui.chat;

import static org.junit.Assert.assertEquals;

import com.android.qwx.qxim.AppTestBase;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/** The other side of a conversation: a user driven through the server's REST API and WebSocket. */
final class ChatTestSupport {
  private static final OkHttpClient HTTP = new OkHttpClient();

  private ChatTestSupport() {}

  /** A token for the account, from the login call. */
  static String token(String account) {
    return AppTestBase.serverToken(account);
  }

  /** Posts a JSON body as that user; returns data, failing on a non-zero code. */
  static JsonElement call(String token, String path, JsonObject body) {
    JsonObject env = raw(token, path, body);
    assertEquals(path + ": " + env, 0, env.get("code").getAsInt());
    return env.get("data");
  }

  static JsonObject raw(String token, String path, JsonObject body) {
    return AppTestBase.serverPost(token, path, body.toString());
  }

  static JsonObject json(Object... kv) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < kv.length; i += 2) {
      Object v = kv[i + 1];
      if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
      else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
      else o.addProperty((String) kv[i], String.valueOf(v));
    }
    return o;
  }

  static JsonArray array(Object... values) {
    JsonArray a = new JsonArray();
    for (Object v : values) a.add(String.valueOf(v));
    return a;
  }

  /** A new group owned by the token's user; returns its id. */
  static String newGroup(String token, String name, Object... memberIds) {
    return call(token, "enterprise/group/add", json("name", name, "user_ids", array(memberIds)))
        .getAsJsonObject().get("id").getAsString();
  }

  static JsonObject send(String token, String to, int isGroup, String type, String content) {
    return call(token, "enterprise/im/sendMessage",
        json("toContactId", to, "is_group", isGroup, "type", type, "content", content))
        .getAsJsonObject();
  }

  /** A WebSocket connection bound as the token's user; collects the frames pushed to it. */
  static final class Peer extends WebSocketClient {
    final List<JsonObject> frames = new CopyOnWriteArrayList<>();
    private final String token;
    private final String userId;
    private final CountDownLatch bound = new CountDownLatch(1);

    Peer(String token, String userId) throws Exception {
      super(new URI(AppTestBase.server().wsBase()));
      this.token = token;
      this.userId = userId;
      connectBlocking(5, TimeUnit.SECONDS);
      send("{\"type\":\"init\"}");
      bound.await(5, TimeUnit.SECONDS);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {}

    @Override
    public void onMessage(String message) {
      JsonObject f = JsonParser.parseString(message).getAsJsonObject();
      String type = f.get("type").getAsString();
      if ("init".equals(type)) {
        send(json("type", "bindUid", "user_id", userId, "token", token,
            "client_id", f.get("client_id").getAsString()).toString());
      } else if ("bindUid_success".equals(type)) {
        bound.countDown();
      } else {
        frames.add(f);
      }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {}

    @Override
    public void onError(Exception ex) {}
  }
}
