/*
 * Exercises the app's WebSocket diagnostic helpers against a live WebSocketService set up by
 * WebSocketServiceTest. One test checks that service monitoring restarts a destroyed service for a
 * logged-in user but starts nothing once the user is logged out. The other runs each diagnostic
 * suite against the server, then checks that a test message sent through the live connection
 * reaches a second user. After every test, tearDown stops everything WebSocketServiceTest started.
 */
package com.android.qwx.qxim.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.service.ServerPeer;
import com.android.qwx.qxim.service.WebSocketService;
import com.android.qwx.qxim.service.WebSocketServiceTest;
import com.google.gson.JsonObject;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

public class WebSocketDiagnosticToolsTest extends AppTestBase {

  @After
  public void tearDown() throws Exception {
    WebSocketServiceTest.stopAll();
  }

  /** Runs a diagnostic that blocks its thread, off the main thread as it must, while the main looper runs. */
  private static void runOffMain(Runnable diagnostic) {
    // Runs on the common pool while waitFor keeps the main looper turning. join then rethrows any
    // failure the diagnostic raised.
    CompletableFuture<Void> run = CompletableFuture.runAsync(diagnostic);
    waitFor("diagnostic", run::isDone);
    run.join();
  }

  @Test
  public void monitoringRestartsAStoppedServiceForALoggedInUserOnly() throws Exception {
    ServiceController<WebSocketService> service = WebSocketServiceTest.logInConnected("13800000001");
    // Destroying the connected service leaves a logged-in user with no running service.
    service.destroy();
    Application app = (Application) app();
    WebSocketDiagnostic.startServiceMonitoring(app);
    // Ten seconds of looper time are enough for the monitor to start the service again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertEquals(WebSocketService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

    UserPreferences.clearAll(app);
    WebSocketServiceTest.newProcessFlags();
    WebSocketDiagnostic.startServiceMonitoring(app);
    // With preferences cleared, forty seconds pass and no service is started.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void diagnosticsRunAgainstTheServerAndReport() throws Exception {
    ServiceController<WebSocketService> service = WebSocketServiceTest.logInConnected("13800000001");
    // Binding to WebSocketService now returns the live service's binder, so diagnostics that bind
    // reach the real connection.
    shadowOf((Application) app()).setComponentNameAndServiceForBindService(
        new ComponentName(app(), WebSocketService.class), service.get().onBind(null));
    // A second user, with account 13800000002 and id 10002, who receives the test message.
    ServerPeer lisi = new ServerPeer("13800000002", "10002");
    // the network probe goes to qxim.netcheck.host/port, this machine's server (host set in pom.xml, port by newServer())
    WebSocketUrlTest.generateNetworkDiagnosticReport(app());
    WebSocketDiagnostic.deepDiagnoseWebSocketConnection(app());
    WebSocketDiagnosticTest.runFullTestSuite(app());
    WebSocketStatusSyncTest.runFullStatusSyncTestSuite(app());
    new WebSocketDiagnostics(app()).runFullDiagnostics();
    new WebSocketConnectionTest(app()).runAllTests();
    // These suites' results are not asserted. Idling five seconds lets the work they posted run
    // out before the next steps.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

    WebSocketTest test = new WebSocketTest(app());
    runOffMain(test::runAllTests);
    String summary = test.getTestSummary();
    // The summary is also the failure message, so a failed run prints what the tests reported.
    assertTrue(summary, summary.contains("Connection Status: true"));

    // the message test sends through the live connection: the other user receives its text
    runOffMain(() -> WebSocketMessageTest.testWebSocketMessageSending(app(), "10002", 0));
    JsonObject text = lisi.frame("simple").getAsJsonObject("data");
    assertTrue(text.get("content").getAsString().startsWith("这是一条测试消息 - "));
    // from_user must be 10001, not the receiver's 10002.
    assertEquals("10001", text.get("from_user").getAsString());
    // The connection stays up after every diagnostic has run.
    assertTrue(service.get().isConnected());
  }
}
