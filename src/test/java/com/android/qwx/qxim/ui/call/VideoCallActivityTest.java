/*
 * Robolectric tests of VideoCallActivity with its call page in a WebView. The page side is
 * simulated by posting JSON events to the activity's WebAppInterface, registered under the name
 * Android. What the activity sends back to the page is read from the last evaluated JavaScript or
 * the last loaded URL. The other party is a ServerPeer, whose received webrtc frames show what the
 * app signalled and whose signal posts reach the app through the server. Services and peers are
 * torn down after each test through WebSocketServiceTest.stopAll.
 */
package com.android.qwx.qxim.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import androidx.appcompat.app.AlertDialog;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.service.ServerPeer;
import com.android.qwx.qxim.service.WebSocketServiceTest;
import com.android.qwx.qxim.ui.chat.ChatActivity;
import com.android.qwx.qxim.ui.contacts.UserDetailActivity;
import com.google.gson.JsonObject;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class VideoCallActivityTest extends AppTestBase {

  @After
  public void tearDown() throws Exception {
    WebSocketServiceTest.stopAll();
  }

  private static VideoCallActivity open(Intent intent) {
    // Both permissions are granted before setup, so the activity takes the path that has
    // permission. The last test shows the explanation dialog that appears when they are denied.
    // setup() drives the activity through create, start and resume.
    shadowOf((Application) app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    return Robolectric.buildActivity(VideoCallActivity.class, intent).setup().get();
  }

  private static WebView web(VideoCallActivity call) {
    return call.findViewById(R.id.webview);
  }

  /** The call page posts an event through its Android bridge. */
  private static void page(VideoCallActivity call, String json) {
    ((VideoCallActivity.WebAppInterface) shadowOf(web(call)).getJavascriptInterface("Android")).postMessage(json);
  }

  /**
   * String.valueOf turns a null result, before anything has been evaluated, into "null", so the
   * contains checks do not throw.
   */
  private static String pageGot(VideoCallActivity call) {
    return String.valueOf(shadowOf(web(call)).getLastEvaluatedJavascript());
  }

  @Test
  public void outgoingCallFromUserScreenSignalsThroughServerAndPage() throws Exception {
    WebSocketServiceTest.logInConnected("13800000001");
    ServerPeer lisi = new ServerPeer("13800000002", "10002");
    UserDetailActivity user = Robolectric.buildActivity(UserDetailActivity.class,
        new Intent(app(), UserDetailActivity.class).putExtra("user_id", "10002").putExtra("user_name", "李四"))
        .setup().get();
    // The call button appears only after the user screen finishes loading, so the test waits for
    // it before clicking. The dialog's list item at position 1 is the option this test takes.
    waitFor("call button", () -> user.findViewById(R.id.btn_rtc_call).getVisibility() == View.VISIBLE);
    user.findViewById(R.id.btn_rtc_call).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
    VideoCallActivity call = open(shadowOf(user).getNextStartedActivity());
    String url = shadowOf(web(call)).getLastLoadedUrl();
    // The URL must start with the target id, the URL-encoded name, type=1, calling=1 and an
    // empty-or-longer stun parameter. Anything after stun= is not checked.
    assertTrue(url, url.startsWith("file:///android_asset/hybrid/html/index.html?target_id=10002"
        + "&name=%E6%9D%8E%E5%9B%9B&avatar=&type=1&status=1&platform=app&calling=1&stun="));
    // Opening the asset and closing it at once proves the page the URL names is packaged in the
    // app's assets.
    app().getAssets().open("hybrid/html/index.html").close();

    page(call, "{\"event\":\"calling\",\"status\":\"1\"}");
    // The page's calling event must reach the peer as a webrtc frame from 10001. Its id is then
    // reused as the call id for the peer's reply.
    JsonObject calling = lisi.webrtc("calling");
    assertEquals("10001", calling.get("from_user").getAsString());
    // the callee accepts: the signal reaches the page
    lisi.signal("10001", calling.get("id").getAsString(), "acceptRtc", 0);
    // The peer's acceptRtc is delivered to the page through a getUniAppMessage call containing the
    // event JSON.
    waitFor("acceptRtc on the page", () -> pageGot(call).contains("getUniAppMessage(JSON.stringify({\"event\":\"acceptRtc\""));
    page(call, "{\"event\":\"offer\",\"sdp\":\"v=0\"}");
    // The page's offer SDP is relayed unchanged inside extends.sdp.
    assertEquals("v=0", lisi.webrtc("offer").getAsJsonObject("extends").get("sdp").getAsString());
    page(call, "{\"event\":\"iceCandidate\",\"iceCandidate\":{\"candidate\":\"candidate:1\",\"sdpMid\":\"0\"}}");
    assertEquals("candidate:1", lisi.webrtc("iceCandidate").getAsJsonObject("extends")
        .getAsJsonObject("iceCandidate").get("candidate").getAsString());
    // the hang-up button: signalled, the page told to close, the screen finishes
    page(call, "{\"event\":\"hangup\",\"isbtn\":true,\"callTime\":3}");
    // The callTime of 3 sent by the page reaches the peer as the string "3". Idling the main
    // looper 600 ms runs the delayed work that loads closeCall and finishes the screen.
    assertEquals("3", lisi.webrtc("hangup").getAsJsonObject("extends").get("callTime").getAsString());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    assertEquals("javascript:closeCall()", shadowOf(web(call)).getLastLoadedUrl());
    assertTrue(call.isFinishing());
  }

  @Test
  public void callFromChatOneAtATime() {
    // Only a login is done here, with no WebSocket service. The test checks what the chat screen
    // starts, not any signalling.
    logIn("13800000001", "123456");
    ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app(), ChatActivity.class)
        .putExtra("chat_id", "10002").putExtra("chat_name", "李四").putExtra("is_group", false)).setup().get();
    shadowOf((Application) app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    // Opens the chat's "+" panel and taps its video call entry. The runnable is reused for each
    // attempt.
    Runnable videoCall = () -> {
      chat.findViewById(R.id.btn_more).performClick();
      ShadowDialog.getLatestDialog().findViewById(R.id.action_video_call).performClick();
    };
    videoCall.run();
    Intent started = shadowOf(chat).getNextStartedActivity();
    assertEquals("10002", started.getStringExtra("target_id"));
    assertTrue(started.getBooleanExtra("is_video", false));
    VideoCallActivity call = open(started);
    // no second call while one is on
    videoCall.run();
    // While the first call screen is open, the second tap starts no activity.
    assertNull(shadowOf(chat).getNextStartedActivity());
    // the peer hung up: the page closes the call without signalling, and a new call can start
    page(call, "{\"event\":\"hangup\",\"isbtn\":false}");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    assertTrue(call.isFinishing());
    videoCall.run();
    Intent again = shadowOf(chat).getNextStartedActivity();
    assertEquals(VideoCallActivity.class.getName(), again.getComponent().getClassName());
    // camera and microphone taken away meanwhile: 暂不 on the explanation ends this attempt as well
    shadowOf((Application) app()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    // Building the screen again without permissions shows the explanation dialog. Its negative
    // button finishes the activity once the main looper idles.
    VideoCallActivity declined = Robolectric.buildActivity(VideoCallActivity.class, again).setup().get();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(declined.isFinishing());
    shadowOf((Application) app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    videoCall.run();
    // After permissions are granted again, a new attempt starts a call screen, so a declined
    // attempt does not block later calls.
    assertEquals(VideoCallActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void incomingCallNotifiesIgnoresAnswersAndAnswersBusy() throws Exception {
    // The service runs as 10002, and the peer is 10001 placing the calls. The incoming-call
    // notification uses id 2001.
    WebSocketServiceTest.logInConnected("13800000002");
    ServerPeer zhang = new ServerPeer("13800000001", "10001");
    NotificationManager notifications = app().getSystemService(NotificationManager.class);
    // two calls ignored from the notification: each rejected with its own id
    for (String id : new String[] {"c1", "c2"}) {
      zhang.signal("10002", id, "calling", 0);
      waitFor("notification " + id, () -> shadowOf(notifications).getNotification(2001) != null);
      Notification incoming = shadowOf(notifications).getNotification(2001);
      assertEquals("来电 - 张三", incoming.extras.getString(Notification.EXTRA_TITLE));
      assertEquals("忽略", incoming.actions[1].title.toString());
      // Sends the second action's PendingIntent, the ignore action, and the loop waits for
      // notification 2001 to be cancelled before the next call.
      incoming.actions[1].actionIntent.send();
      waitFor("reject " + id, () -> shadowOf(notifications).getNotification(2001) == null);
    }
    assertEquals("c1", zhang.webrtc("reject").get("id").getAsString());
    // The second reject can arrive after the first is found, so the test waits for a count of 2.
    // webrtcData then skips one frame to read the second reject.
    waitFor("second reject", () -> zhang.webrtcCount("reject") == 2);
    assertEquals("c2", zhang.webrtcData("reject", 1).get("id").getAsString());

    // a third call answered from the full-screen notification
    zhang.signal("10002", "c3", "calling", 0);
    waitFor("notification c3", () -> shadowOf(notifications).getNotification(2001) != null);
    // The full-screen intent carries action answer_call and the call id in original_id. Opening it
    // cancels the notification and loads the page with the caller 10001 as its target.
    Intent answer = shadowOf(shadowOf(notifications).getNotification(2001).fullScreenIntent).getSavedIntent();
    assertEquals("answer_call", answer.getStringExtra("action"));
    assertEquals("c3", answer.getStringExtra("original_id"));
    VideoCallActivity call = open(answer);
    assertNull(shadowOf(notifications).getNotification(2001));
    assertTrue(shadowOf(web(call)).getLastLoadedUrl().contains("target_id=10001&name=%E5%BC%A0%E4%B8%89&avatar="));
    // The page's acceptRtc must reach the caller before the caller sends its offer. waitFor then
    // checks that the offer arrives in the page's evaluated JavaScript.
    page(call, "{\"event\":\"acceptRtc\"}");
    zhang.webrtc("acceptRtc");
    zhang.signal("10002", "c3", "offer", 0);
    waitFor("offer on the page", () -> pageGot(call).contains("\"event\":\"offer\""));

    // someone else calls meanwhile: answered busy (907), not shown on the page
    ServerPeer wang = new ServerPeer("13800000003", "10003");
    wang.signal("10002", "c4", "calling", 0);
    // A third user calling during the active call receives a webrtc busy frame whose extends.code
    // is 907. The page's last evaluated JavaScript still holds the earlier offer.
    assertEquals(907, wang.webrtc("busy").getAsJsonObject("extends").get("code").getAsInt());
    assertTrue(pageGot(call).contains("\"event\":\"offer\""));
  }
}
