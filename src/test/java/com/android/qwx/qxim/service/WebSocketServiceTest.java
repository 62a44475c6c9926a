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
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.ui.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import qximserver.ImServer;

public class WebSocketServiceTest extends AppTestBase {

  /** Records the app's broadcasts of the given actions, in order. */
  public static List<Intent> record(String... actions) {
    List<Intent> seen = new CopyOnWriteArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String a : actions) filter.addAction(a);
    app().registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        seen.add(intent);
      }
    }, filter, Context.RECEIVER_NOT_EXPORTED);
    return seen;
  }

  public static long count(List<Intent> seen, String action) {
    return seen.stream().filter(i -> action.equals(i.getAction())).count();
  }

  /** Logs in and runs the WebSocketService the login started, until the server has bound it. */
  public static ServiceController<WebSocketService> logInConnected(String account) {
    Intent main = logIn(account, "123456");
    Intent start = shadowOf((Application) app()).getNextStartedService();
    assertEquals(WebSocketService.class.getName(), start.getComponent().getClassName());
    List<Intent> seen = record("BIND_UID_SUCCESS");
    ServiceController<WebSocketService> service =
        Robolectric.buildService(WebSocketService.class, start).create().startCommand(0, 1);
    waitFor("bindUid_success", () -> count(seen, "BIND_UID_SUCCESS") == 1);
    return service;
  }

  /** The server side closes every connection, as a server restart would. */
  public static void dropConnections() throws Exception {
    Field ws = ImServer.class.getDeclaredField("ws");
    ws.setAccessible(true);
    ((WebSocketServer) ws.get(server())).getConnections().forEach(c -> c.close());
  }

  @Test
  public void connectsBindsKeepsAliveReconnectsAndStopsOnLogout() throws Exception {
    List<Intent> seen = record("CLIENT_ID_RECEIVED", "BIND_UID_SUCCESS", "SOCKET_STATUS");
    ServiceController<WebSocketService> controller = logInConnected("13800000001");
    WebSocketService service = controller.get();
    assertTrue(service.isConnected());
    assertFalse(UserPreferences.getClientId(app()).isEmpty());
    assertEquals(UserPreferences.getClientId(app()),
        seen.stream().filter(i -> "CLIENT_ID_RECEIVED".equals(i.getAction())).findFirst().get()
            .getStringExtra("client_id"));
    assertTrue(service.getHeartbeatStatus(), service.getHeartbeatStatus().startsWith("心跳状态 - 激活: true"));
    Notification foreground = shadowOf(service).getLastForegroundNotification();
    assertEquals(MainActivity.class.getName(),
        shadowOf(foreground.contentIntent).getSavedIntent().getComponent().getClassName());

    // the server drops the connection: the service reconnects (after its 30 s back-off) and binds again
    dropConnections();
    waitFor("drop", () -> !service.isConnected());
    assertEquals("心跳未激活", service.getHeartbeatStatus());
    long end = System.currentTimeMillis() + 40000;
    while (count(seen, "BIND_UID_SUCCESS") < 2 && System.currentTimeMillis() < end) {
      waitFor("reconnect", () -> true);
      Thread.sleep(200);
    }
    waitFor("rebind", () -> count(seen, "BIND_UID_SUCCESS") == 2 && service.isConnected());
    File log = new File(app().getFilesDir(), "ws_logs").listFiles()[0];
    assertEquals(2, new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
        .split("\\[BIND_UID_SUCCESS\\]", -1).length - 1);

    // logout from the Mine tab stops the service
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_mine);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    main.findViewById(R.id.btnLogout).performClick();
    assertEquals(WebSocketService.class.getName(),
        shadowOf((Application) app()).getNextStoppedService().getComponent().getClassName());
    controller.destroy();
    waitFor("close", () -> !service.isConnected());
  }
}
