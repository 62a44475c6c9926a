/*
 * Integration tests for WebSocketService against the in-process ImServer under Robolectric, plus
 * static helpers that other test classes reuse. record registers a receiver that collects matching
 * broadcasts into a list, and tests poll that list through waitFor. logInConnected logs in, builds
 * the service from the start intent the login queued, and waits for one BIND_UID_SUCCESS. Every
 * service it starts goes into RUNNING, so stopAll, run after each test, can destroy it and also
 * close the ServerPeer connections.
 */
package com.android.qwx.qxim.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.push.PushTest;
import com.android.qwx.qxim.ui.MainActivity;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import org.java_websocket.server.WebSocketServer;
import com.android.qwx.qxim.data.local.MessageCacheManager;
import com.google.gson.JsonParser;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import qximserver.ImServer;

public class WebSocketServiceTest extends AppTestBase {

  /** Records the app's broadcasts of the given actions, in order. */
  public static List<Intent> record(String... actions) {
    // A copy-on-write list, so test conditions can stream over it while the receiver appends,
    // without a ConcurrentModificationException.
    List<Intent> seen = new CopyOnWriteArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String a : actions) filter.addAction(a);
    // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from inside the app. The
    // receiver stays registered for the rest of the test.
    app().registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        seen.add(intent);
      }
    }, filter, Context.RECEIVER_NOT_EXPORTED);
    return seen;
  }

  /**
   * Counts recorded intents whose action equals the argument. Calling equals on the argument means
   * an intent with no action never matches.
   */
  public static long count(List<Intent> seen, String action) {
    return seen.stream().filter(i -> action.equals(i.getAction())).count();
  }

  /**
   * Service controllers a test started. stopAll destroys them and empties the list; a test that
   * destroys one itself removes it here first.
   */
  private static final List<ServiceController<WebSocketService>> RUNNING = new CopyOnWriteArrayList<>();

  /**
   * Logs in and runs the WebSocketService the login started, until the server has bound it. The
   * service's process-wide flags start cleared, as in a new process.
   */
  public static ServiceController<WebSocketService> logInConnected(String account) throws Exception {
    logIn(account, "123456");
    // The login is expected to have queued a start of WebSocketService. Popping that intent and
    // building the service from it gives the service the same extras the app passed.
    Intent start = shadowOf((Application) app()).getNextStartedService();
    assertEquals(WebSocketService.class.getName(), start.getComponent().getClassName());
    // Registered before the service is created, so the first bind broadcast cannot arrive
    // unrecorded.
    List<Intent> seen = record("BIND_UID_SUCCESS");
    ServiceController<WebSocketService> service =
        Robolectric.buildService(WebSocketService.class, start).create().startCommand(0, 1);
    // Waits for exactly one bind. A count that went past 1 would never equal 1, and the wait would
    // time out.
    waitFor("bindUid_success", () -> count(seen, "BIND_UID_SUCCESS") == 1);
    RUNNING.add(service);
    return service;
  }

  /** The service's process-wide flags as a new process starts them (Robolectric keeps one JVM). */
  public static void newProcessFlags() throws Exception {
    // Resets the static fields sServiceRunning and sServiceStarting through PushTest.newProcess.
    PushTest.newProcess(WebSocketService.class, "sServiceRunning", "sServiceStarting");
  }

  /** Ends what a test started: its services and the other users' connections. */
  public static void stopAll() throws Exception {
    // Services are destroyed before the peers close.
    for (ServiceController<WebSocketService> s : RUNNING) s.destroy();
    RUNNING.clear();
    ServerPeer.closeAll();
  }

  @After
  public void tearDown() throws Exception {
    stopAll();
  }

  /** The server side closes every connection, as a server restart would. */
  public static void dropConnections() throws Exception {
    // ImServer keeps its WebSocketServer in a private field named ws, so reflection is the only
    // way to reach its open connections and close each one from the server side.
    Field ws = ImServer.class.getDeclaredField("ws");
    ws.setAccessible(true);
    ((WebSocketServer) ws.get(server())).getConnections().forEach(c -> c.close());
  }

  @Test
  public void connectsBindsKeepsAliveReconnectsAndStopsOnLogout() throws Exception {
    // Recording starts before login, so the CLIENT_ID_RECEIVED broadcast from the first connection
    // is captured.
    List<Intent> seen = record("CLIENT_ID_RECEIVED", "BIND_UID_SUCCESS", "SOCKET_STATUS");
    ServiceController<WebSocketService> controller = logInConnected("13800000001");
    WebSocketService service = controller.get();
    assertTrue(service.isConnected());
    assertFalse(UserPreferences.getClientId(app()).isEmpty());
    // The client id saved to preferences must be the same value carried in the first
    // CLIENT_ID_RECEIVED broadcast's client_id extra.
    assertEquals(UserPreferences.getClientId(app()),
        seen.stream().filter(i -> "CLIENT_ID_RECEIVED".equals(i.getAction())).findFirst().get()
            .getStringExtra("client_id"));
    // The status string is also the failure message, so a mismatch prints the whole status.
    assertTrue(service.getHeartbeatStatus(), service.getHeartbeatStatus().startsWith("心跳状态 - 激活: true"));
    Notification foreground = shadowOf(service).getLastForegroundNotification();
    assertEquals(MainActivity.class.getName(),
        shadowOf(foreground.contentIntent).getSavedIntent().getComponent().getClassName());

    // the server drops the connection: the service reconnects (after its 30 s back-off) and binds again
    dropConnections();
    // Once the service sees the close, it reports the inactive heartbeat text.
    waitFor("drop", () -> !service.isConnected());
    assertEquals("心跳未激活", service.getHeartbeatStatus());
    // Each round calls waitFor with a condition that is already true, then sleeps 200 ms. The loop
    // stops when a second BIND_UID_SUCCESS is recorded or 40 s have passed, and the next waitFor
    // asserts the rebind.
    long end = System.currentTimeMillis() + 40000;
    while (count(seen, "BIND_UID_SUCCESS") < 2 && System.currentTimeMillis() < end) {
      waitFor("reconnect", () -> true);
      Thread.sleep(200);
    }
    waitFor("rebind", () -> count(seen, "BIND_UID_SUCCESS") == 2 && service.isConnected());
    // Takes the first file in the ws_logs directory. A limit of -1 keeps trailing empty pieces, so
    // the number of pieces minus one is the number of occurrences. For example,
    // "a[BIND_UID_SUCCESS]b[BIND_UID_SUCCESS]" splits into 3 pieces, which gives 2.
    File log = new File(app().getFilesDir(), "ws_logs").listFiles()[0];
    assertEquals(2, new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
        .split("\\[BIND_UID_SUCCESS\\]", -1).length - 1);

    // logout from the Mine tab stops the service
    PushTest.logOut();
    // Robolectric records the stop request but does not destroy the service. The test destroys the
    // controller itself, then drops it from RUNNING so stopAll does not destroy it a second time.
    assertEquals(WebSocketService.class.getName(),
        shadowOf((Application) app()).getNextStoppedService().getComponent().getClassName());
    controller.destroy();
    waitFor("close", () -> !service.isConnected());
    RUNNING.remove(controller);
  }

  @Test
  public void framesBecomeBroadcastsCachedMessagesAndNewGroupsAreBound() throws Exception {
    List<Intent> seen = record("NEW_MESSAGE", "REFRESH_CHAT_LIST", "USER_ONLINE_STATUS");
    logInConnected("13800000001");
    // A second user connecting should produce a presence broadcast for 10002 with is_online 1. The
    // default of 0 means an intent without that extra does not match.
    ServerPeer lisi = new ServerPeer("13800000002", "10002");
    waitFor("presence", () -> seen.stream().anyMatch(i -> "USER_ONLINE_STATUS".equals(i.getAction())
        && "10002".equals(i.getStringExtra("user_id")) && i.getIntExtra("is_online", 0) == 1));

    // User 10002 sends a text to 10001 through the REST API, and the server pushes it to the
    // service's socket.
    lisi.post("enterprise/im/sendMessage",
        "{\"id\":\"local1\",\"toContactId\":\"10001\",\"type\":\"text\",\"content\":\"你好\",\"is_group\":0}");
    waitFor("message", () -> count(seen, "NEW_MESSAGE") == 1 && count(seen, "REFRESH_CHAT_LIST") == 1);
    Intent message = seen.stream().filter(i -> "NEW_MESSAGE".equals(i.getAction())).findFirst().get();
    assertEquals("10002", message.getStringExtra("from_user"));
    assertEquals(0, message.getIntExtra("is_group", -1));
    String chat = "10002"; // the conversation with the sender, where the chat screen reads its cache
    // Reads the server-side message id from data.id of the broadcast JSON; this id locates the
    // cached row.
    String id = JsonParser.parseString(message.getStringExtra("message")).getAsJsonObject()
        .getAsJsonObject("data").get("id").getAsString();
    MessageCacheManager cache = MessageCacheManager.getInstance(app());
    // Room is read off the main thread, as the app does
    waitFor("cached", () -> CompletableFuture.supplyAsync(() -> cache.messageExists(chat, id)).join());
    assertEquals("你好", CompletableFuture.supplyAsync(() -> cache.getCachedMessagesSync(chat)).join().stream()
        .filter(m -> id.equals(m.getId())).findFirst().get().getContent());

    // a new group with this user: the addGroup frame is broadcast and the group bound to this client
    lisi.post("enterprise/group/add", "{\"name\":\"新群\",\"user_ids\":[10001]}");
    waitFor("addGroup", () -> seen.stream().anyMatch(i -> "addGroup".equals(i.getStringExtra("messageType"))));
    String group = JsonParser.parseString(seen.stream().filter(i -> "addGroup".equals(i.getStringExtra("messageType")))
        .findFirst().get().getStringExtra("message")).getAsJsonObject().getAsJsonObject("data").get("id").getAsString();
    // The expected log line is built from the new group's id and the stored client id. It is
    // compared exactly against the log lines ShadowLog captured under the WebSocketService tag.
    String bind = "发送bindGroup请求：fullGroupId=" + group + ", clientId=" + UserPreferences.getClientId(app());
    waitFor("bindGroup", () -> ShadowLog.getLogsForTag("WebSocketService").stream().anyMatch(l -> bind.equals(l.msg)));
  }

  @Test
  public void aTokenTheServerRefusesIsReportedAsBindFailure() throws Exception {
    logIn("13800000001", "123456");
    Intent start = shadowOf((Application) app()).getNextStartedService();
    // The token is replaced after login but before the service is created, so the bind request
    // carries a value the server rejects.
    UserPreferences.saveToken(app(), "expired");
    List<Intent> seen = record("BIND_UID_FAILED");
    RUNNING.add(Robolectric.buildService(WebSocketService.class, start).create().startCommand(0, 1));
    waitFor("bindUid_failed", () -> count(seen, "BIND_UID_FAILED") == 1);
    // Only BIND_UID_FAILED is recorded, so the first entry is the failure broadcast, which carries
    // the user id and the server's reason text.
    assertEquals("10001", seen.get(0).getStringExtra("user_id"));
    assertEquals("token无效或已过期", seen.get(0).getStringExtra("reason"));
  }
}
