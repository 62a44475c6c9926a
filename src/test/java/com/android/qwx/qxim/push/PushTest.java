/*
 * Tests push end to end under Robolectric. Registration and alias follow password login, logout
 * and SMS-code login. Tapped notifications are routed by their payload to the chat, call, main or
 * login screen. On a device reported as vivo, the vivo channel's token reaches JPush. Helpers log
 * out through the Mine tab, fake a notification tap as a broadcast, and clear the static flags a
 * fresh process would not have, since Robolectric keeps one JVM for all tests.
 */
package com.android.qwx.qxim.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.service.JPushMessageReceiver;
import cn.jpush.android.thirdpush.vivo.helper.VivoPushHelper;
import com.vivo.push.PushClient;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.ui.MainActivity;
import com.android.qwx.qxim.ui.call.VideoCallActivity;
import com.android.qwx.qxim.ui.chat.ChatActivity;
import com.android.qwx.qxim.ui.login.LoginActivity;
import com.android.qwx.qxim.ui.mine.AboutActivity;
import com.android.qwx.qxim.utils.AgreementUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowBuild;

public class PushTest extends AppTestBase {

  /**
   * JPush's own preferences, where the tests read the alias and the third-party channel tokens.
   */
  private static SharedPreferences jpush() {
    return app().getSharedPreferences(JPushInterface.PREFS_NAME, 0);
  }

  /** The user logs out from the Mine tab. */
  public static void logOut() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_mine);
    // Lets the tab switch attach the Mine fragment, whose logout button is looked up next.
    shadowOf(Looper.getMainLooper()).idle();
    main.findViewById(R.id.btnLogout).performClick();
  }

  /** A push notification tapped: the broadcast the JPush replacement turns into onNotifyMessageOpened. */
  private static Intent tap(String payload) {
    // The payload sits as a quoted string inside the extra JSON, so quote escapes its inner
    // quotes.
    Intent opened = new Intent(JPushMessageReceiver.ACTION_NOTIFICATION_OPENED).setPackage(app().getPackageName())
        .putExtra(JPushMessageReceiver.EXTRA_MSG_ID, "m1")
        .putExtra(JPushMessageReceiver.EXTRA_NOTIFICATION_TITLE, "言栈")
        .putExtra(JPushMessageReceiver.EXTRA_ALERT, "你有一条新消息")
        .putExtra(JPushMessageReceiver.EXTRA_EXTRA, "{\"payload\":" + org.json.JSONObject.quote(payload) + "}");
    app().sendBroadcast(opened);
    shadowOf(Looper.getMainLooper()).idle();
    // The screen the tap opens is read from the application's shadow.
    return shadowOf((Application) app()).getNextStartedActivity();
  }

  /** Process-wide flags a new process starts without (Robolectric keeps one JVM for all tests). */
  public static void newProcess(Class<?> c, String... flags) throws Exception {
    for (String flag : flags) {
      java.lang.reflect.Field f = c.getDeclaredField(flag);
      f.setAccessible(true);
      // Boolean fields go back to false, all others to null.
      f.set(null, f.getType() == boolean.class ? (Object) false : null);
    }
  }

  @Test
  public void pushStartsAfterAgreementAliasFollowsEitherLoginAndLogout() throws Exception {
    // Before any login or agreement there is no registration id yet.
    assertEquals("", JPushInterface.getRegistrationID(app()));
    logIn("13800000001", "123456");
    String id = JPushInterface.getRegistrationID(app());
    assertFalse(id.isEmpty());
    assertEquals("12310001", jpush().getString("alias", null));
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    // The About screen shows the first 20 characters of the id followed by three dots.
    assertEquals("极光推送（默认）：已注册 (ID: " + id.substring(0, 20) + "...)",
        ((TextView) about.findViewById(R.id.tvJPushStatus)).getText().toString());

    logOut();
    // Logout clears the alias and stops push.
    assertNull(jpush().getString("alias", null));
    assertTrue(JPushInterface.isPushStopped(app()));

    // the login with a code sent by SMS (logout also cleared the agreement: accepted again)
    AgreementUtils.markAgreementAccepted(app());
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    ((EditText) login.findViewById(R.id.et_username)).setText("13800000002");
    ((CheckBox) login.findViewById(R.id.cb_agree)).setChecked(true);
    login.findViewById(R.id.btn_forgot_password).performClick();
    login.findViewById(R.id.btn_send_code).performClick();
    // The toast is the sign that the server answered the code request.
    waitFor("code sent", () -> login.getString(R.string.toast_code_sent).equals(ShadowToast.getTextOfLatestToast()));
    ((EditText) login.findViewById(R.id.et_captcha)).setText(server().lastCode("13800000002"));
    login.findViewById(R.id.btn_login).performClick();
    waitFor("code login", () -> {
      Intent next = shadowOf(login).getNextStartedActivity(); // logout's start of the login screen comes first
      return next != null && next.getComponent() != null
          && MainActivity.class.getName().equals(next.getComponent().getClassName());
    });
    // The alias now follows the second account, and push runs again.
    assertEquals("12310002", jpush().getString("alias", null));
    assertFalse(JPushInterface.isPushStopped(app()));
  }

  @Test
  public void tappedPushOpensChatCallOrMainAndLoginWhenLoggedOut() {
    // While logged out, a tapped chat push opens the login screen instead.
    assertEquals(LoginActivity.class.getName(), tap("{\"type\":\"chat\",\"chatId\":\"10002\"}").getComponent().getClassName());
    logIn("13800000001", "123456");

    // This payload uses pushType and a nested chat object; its is_group of 1 arrives as a true
    // boolean extra.
    Intent chat = tap("{\"pushType\":\"chat\",\"chat\":{\"chat_id\":\"g1\",\"chat_name\":\"项目讨论组\",\"is_group\":1}}");
    assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    assertEquals("g1", chat.getStringExtra("chat_id"));
    assertTrue(chat.getBooleanExtra("is_group", false));

    // A webrtc payload opens the call screen in answer mode and passes on the caller id, the call
    // id and the video flag, here false.
    Intent call = tap("{\"type\":\"webrtc\",\"fromUserId\":\"10002\",\"fromUserName\":\"李四\",\"callType\":0,"
        + "\"is_video_call\":false,\"originalId\":\"c9\"}");
    assertEquals(VideoCallActivity.class.getName(), call.getComponent().getClassName());
    assertEquals("answer_call", call.getStringExtra("action"));
    assertEquals("10002", call.getStringExtra("from_user_id"));
    assertEquals("c9", call.getStringExtra("original_id"));
    assertFalse(call.getBooleanExtra("is_video_call", true));

    // Any other type opens the main screen, carrying the notification text under JPush's alert
    // key.
    Intent other = tap("{\"type\":\"notice\"}");
    assertEquals(MainActivity.class.getName(), other.getComponent().getClassName());
    assertEquals("你有一条新消息", other.getStringExtra("cn.jpush.android.ALERT"));
  }

  @Test
  public void vivoChannelReportsItsTokenToJPush() throws Exception {
    // Clears the vivo helper and client statics, so the channel starts as in a new process.
    newProcess(VivoPushHelper.class, "initialized", "supported", "appId", "appKey", "configBundle");
    newProcess(PushClient.class, "instance");
    ShadowBuild.setManufacturer("vivo");
    PackageInfo vivoService = new PackageInfo();
    vivoService.packageName = "com.vivo.pushservice";
    // A vivo manufacturer plus an installed vivo push service package make the device look able to
    // use the vivo channel.
    shadowOf(app().getPackageManager()).installPackage(vivoService);
    // the app's own start: login starts push, and JPush the vivo channel with the manifest's vivo keys
    logIn("13800000001", "123456");
    String regId = app().getSharedPreferences("com.vivo.push_preferences.client", 0).getString("reg_id", null);
    assertFalse(regId.isEmpty());
    // The vivo registration id must be the token JPush stored for that channel, with result code
    // 0.
    assertEquals(regId, jpush().getString("third_token_5", null));
    assertEquals("0", jpush().getString("third_code_5", null));
  }
}
