/*
 * Acts as the other side of a conversation in tests. array, newGroup and send call the server's
 * REST API with a given user's token. Peer opens a WebSocket as a given user and waits for the
 * server's bind handshake inside its constructor. After that it keeps every pushed frame for the
 * test to inspect.
 */
package com.android.qwx.qxim.ui.chat;

import static com.android.qwx.qxim.AppTestBase.json;
import static com.android.qwx.qxim.AppTestBase.serverPost;

import com.android.qwx.qxim.AppTestBase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/** The other side of a conversation: a user driven through the server's REST API and WebSocket. */
final class ChatTestSupport {
  private ChatTestSupport() {}

  static JsonArray array(Object... values) {
    JsonArray a = new JsonArray();
    // Each value is stored as its string form, so ids passed as ints arrive as strings.
    for (Object v : values) a.add(String.valueOf(v));
    return a;
  }

  /** A new group owned by the token's user; returns its id. */
  static String newGroup(String token, String name, Object... memberIds) {
    // Only the id is taken from the answer's data object.
    return serverPost(token, "enterprise/group/add", json("name", name, "user_ids", array(memberIds)))
        .getAsJsonObject("data").get("id").getAsString();
  }

  /**
   * Returns the answer's data object, from which callers take msg_id to recall the message later.
   */
  static JsonObject send(String token, String to, int isGroup, String type, String content) {
    return serverPost(token, "enterprise/im/sendMessage",
        json("toContactId", to, "is_group", isGroup, "type", type, "content", content))
        .getAsJsonObject("data");
  }

  /** A WebSocket connection bound as the token's user; collects the frames pushed to it. */
  static final class Peer extends WebSocketClient {
    /**
     * Written on the socket's thread and read on the test thread, hence a copy-on-write list.
     */
    final List<JsonObject> frames = new CopyOnWriteArrayList<>();
    private final String token;
    private final String userId;
    private final CountDownLatch bound = new CountDownLatch(1);

    Peer(String token, String userId) throws Exception {
      super(new URI(AppTestBase.server().wsBase()));
      this.token = token;
      this.userId = userId;
      // Each of the two waits in this constructor is capped at five seconds.
      connectBlocking(5, TimeUnit.SECONDS);
      // The init message asks the server for a client id, and the server's answer arrives in
      // onMessage.
      send("{\"type\":\"init\"}");
      bound.await(5, TimeUnit.SECONDS);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {}

    @Override
    public void onMessage(String message) {
      JsonObject f = JsonParser.parseString(message).getAsJsonObject();
      String type = f.get("type").getAsString();
      // The handshake runs in two steps. The server's init answer carries client_id, which goes
      // back in bindUid together with the user id and token. The bindUid_success answer then
      // releases the constructor. Every other frame is kept in arrival order.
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
