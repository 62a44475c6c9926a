/*
 * Drives the Mine tab's screens end to end under Robolectric against the test server. Most tests
 * register a new account and log it in through MineTestSupport, tap a row of the tab, and build
 * the activity named in the intent that the tap started. They then click views and dialog buttons
 * and assert on stored preferences, toasts and the next started intents. Steps that go to the
 * server (password and account changes, update checks) finish later, so those tests poll with
 * waitFor until the expected toast or dialog shows. Purely local steps idle the main looper
 * instead. The helpers at the end (tap, from, text, type) keep taps and lookups short.
 */
package com.android.qwx.qxim.ui.mine;

import static com.android.qwx.qxim.ui.mine.MineTestSupport.mine;
import static com.android.qwx.qxim.ui.mine.MineTestSupport.newAccount;
import static com.android.qwx.qxim.ui.mine.MineTestSupport.openMineTab;
import static com.android.qwx.qxim.ui.mine.MineTestSupport.serverOffering;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.preferences.AppConfigPreferences;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.ui.MainActivity;
import com.android.qwx.qxim.ui.common.AgreementWebViewActivity;
import com.android.qwx.qxim.ui.common.TestHeaderActivity;
import com.android.qwx.qxim.ui.login.LoginActivity;
import com.android.qwx.qxim.ui.settings.CompanyConfigActivity;
import com.android.qwx.qxim.utils.AgreementUtils;
import com.android.qwx.qxim.utils.WsLocalEventLogger;
import com.google.gson.JsonObject;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import qximserver.ImServer;

public class MineScreensTest extends AppTestBase {

  @Test
  public void settingsKeepSwitchesLanguageAndRevokeAgreement() {
    // The sound switch starts checked for a new account.
    MainActivity main = openMineTab(newAccount("小昭"));
    Intent open = from(main, R.id.layoutGeneral);
    ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, open).setup();
    SwitchCompat sound = c.get().findViewById(R.id.switchSound);
    assertTrue(sound.isChecked());
    sound.performClick();
    // A second SettingsActivity built from the same intent reads the switch back from storage, so
    // an unchecked switch there proves the click was saved and not only drawn.
    SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
    assertFalse(((SwitchCompat) again.findViewById(R.id.switchSound)).isChecked());

    c.get().findViewById(R.id.tv_change_language).performClick();
    // Picks item 1 of the language list, which the asserts below expect to be en-US. The looper
    // idle lets the change apply before the labels are read, and they then come out in English.
    shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("en-US", UserPreferences.getLanguage(app()));
    assertEquals("English", ((TextView) c.get().findViewById(R.id.tv_change_language)).getText().toString());
    assertEquals("Revoke agreement", ((TextView) c.get().findViewById(R.id.btn_revoke_agreement)).getText().toString());

    c.get().findViewById(R.id.btn_company_config).performClick();
    assertEquals(CompanyConfigActivity.class.getName(),
        shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());

    c.get().findViewById(R.id.btn_revoke_agreement).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(AgreementUtils.isAgreementAccepted(app()));
    Intent login = shadowOf(c.get()).getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    // the next start asks for the agreement again, logged in or not
    LoginActivity next = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
    assertNotNull(next.getSupportFragmentManager().findFragmentByTag("AgreementDialog"));
    // Revoking clears only the agreement and not the session. The user is still logged in, yet
    // LoginActivity starts no further screen while the agreement dialog is up.
    assertTrue(UserPreferences.isLoggedIn(app()));
    assertEquals(null, shadowOf(next).getNextStartedActivity());
  }

  @Test
  public void changePasswordThenChangeAccountWithCodes() {
    String account = newAccount("杨逍");
    MainActivity main = openMineTab(account);
    // The security screen shows the logged-in account, which the next line checks.
    SecureActivity secure = Robolectric.buildActivity(SecureActivity.class, from(main, R.id.layoutSecurity))
        .setup().get();
    assertEquals(account, ((TextView) secure.findViewById(R.id.tv_account)).getText().toString());

    secure.findViewById(R.id.layout_change_password).performClick();
    Dialog d = ShadowDialog.getLatestDialog();
    type(d, R.id.et_original_password, "000000");
    type(d, R.id.et_new_password, "654321");
    // The confirmation differs from the new password in its last digit.
    type(d, R.id.et_confirm_password, "654322");
    d.findViewById(R.id.tv_save).performClick();
    // The mismatch is caught on the device. The toast is asserted at once, with no waitFor, so it
    // must show before any server call.
    assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
    type(d, R.id.et_confirm_password, "654321");
    d.findViewById(R.id.tv_save).performClick();
    // Now the passwords match, but 000000 is not the 123456 that newAccount registered, so the
    // server refuses with the wrong-original-password toast.
    waitFor("refused", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
    type(d, R.id.et_original_password, "123456");
    d.findViewById(R.id.tv_save).performClick();
    waitFor("changed", () -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));
    // With the right original password the change succeeds and the dialog closes itself.
    assertFalse(d.isShowing());

    // The new account is the old one with an x appended, so it cannot clash with any other test's
    // account.
    String newAccount = account + "x";
    secure.findViewById(R.id.layout_change_account).performClick();
    Dialog a = ShadowDialog.getLatestDialog();
    a.findViewById(R.id.btn_send_code).performClick();
    // The server's lastCode returns the code it issued to an account, so the test can read both
    // codes without an inbox.
    waitFor("old code", () -> server().lastCode(account) != null);
    type(a, R.id.et_new_account, newAccount);
    a.findViewById(R.id.btn_send_new_code).performClick();
    waitFor("new code", () -> server().lastCode(newAccount) != null);
    type(a, R.id.et_code, server().lastCode(account));
    type(a, R.id.et_new_code, "000000");
    a.findViewById(R.id.tv_save).performClick();
    // The old account's code is right but the new account's code is not, and the server names the
    // new code as the wrong one.
    waitFor("wrong code", () -> "新账号验证码错误".equals(ShadowToast.getTextOfLatestToast()));
    type(a, R.id.et_new_code, server().lastCode(newAccount));
    a.findViewById(R.id.tv_save).performClick();
    waitFor("account changed", () -> "账号修改成功".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(newAccount, ((TextView) secure.findViewById(R.id.tv_account)).getText().toString());
    // Both the screen and the stored username follow the change.
    assertEquals(newAccount, UserPreferences.getUsername(app()));

    UserPreferences.clearAll(app());
    // With local state cleared, a fresh login with the new account and the new password 654321
    // reaches MainActivity. This proves both changes were kept by the server.
    assertEquals(MainActivity.class.getName(), logIn(newAccount, "654321").getComponent().getClassName());
  }

  @Test
  public void helpEntriesExpand() {
    MainActivity main = openMineTab(newAccount("韦一笑"));
    DocActivity doc = Robolectric.buildActivity(DocActivity.class, from(main, R.id.layoutHelp)).setup().get();
    RecyclerView list = doc.findViewById(R.id.recyclerView);
    // The list gets no real layout pass here, so it is measured and laid out by hand to create its
    // rows. The 1000 by 2000 size is large enough for at least two rows.
    list.measure(0, 0);
    list.layout(0, 0, 1000, 2000);
    View second = list.getChildAt(1);
    assertEquals("为什么账号显示为未认证", ((TextView) second.findViewById(R.id.tvTitle)).getText().toString());
    // The first help entry starts expanded and the second starts collapsed.
    assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.tvContent).getVisibility());
    assertEquals(View.GONE, second.findViewById(R.id.tvContent).getVisibility());
    second.findViewById(R.id.tvTitle).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // After the click and idle, a new layout pass rebinds the rows. The row is then looked up
    // again by adapter position, not through second, since the adapter may rebind its view.
    list.layout(0, 0, 1000, 2000);
    TextView content = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvContent);
    assertEquals(View.VISIBLE, content.getVisibility());
    assertTrue(content.getText().toString().startsWith("认证状态为真实的手机号"));
  }

  @Test
  public void reportRefusesEmptyTextAndConfirms() {
    // The report screen is reached from AboutActivity without any login or Mine tab.
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    about.findViewById(R.id.tvReport).performClick();
    ReportActivity report = Robolectric.buildActivity(ReportActivity.class, shadowOf(about).getNextStartedActivity())
        .setup().get();
    report.findViewById(R.id.btnSubmitReport).performClick();
    // Submitting empty content is refused with a toast and no confirm dialog.
    assertEquals(report.getString(R.string.report_error_empty_content), ShadowToast.getTextOfLatestToast());
    ((EditText) report.findViewById(R.id.etReportContent)).setText("有人发送垃圾广告");
    report.findViewById(R.id.btnSubmitReport).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(report.getString(R.string.report_submit_success), ShadowToast.getTextOfLatestToast());
    assertTrue(report.isFinishing());
  }

  @Test
  public void updateCheckWithNoNewerVersionSaysLatest() {
    MainActivity main = openMineTab(newAccount("范遥"));
    mine(main).getView().findViewById(R.id.layoutUpdate).performClick();
    // The shared server offers no newer version, so the check ends in the already-latest toast.
    waitFor("latest", () -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    // No dialog of any kind was shown during this test.
    assertEquals(null, ShadowDialog.getLatestDialog());
  }

  @Test
  public void offeredUpdateIsHandedToDownloadManager() throws Exception {
    MainActivity main = openMineTab(newAccount("黛绮丝"));
    JsonObject offer = new JsonObject();
    offer.addProperty("versionName", "1.22");
    offer.addProperty("versionCode", 22);
    offer.addProperty("versiondesc", "修复已知问题");
    offer.addProperty("forceUpdate", false);
    // The asserts below expect the app to replace the {api} prefix of downurl with the API base of
    // the server that answered.
    offer.addProperty("downurl", "{api}uploads/qxim_v1.22.apk");
    // serverOffering starts a second server with this version entry, so the shared server's
    // answers stay unchanged for other tests.
    ImServer newer = serverOffering(offer);
    try {
      // the company's server offers 1.22
      AppConfigPreferences.saveCompanyConfig(app(), "123", "", newer.apiBase(), newer.wsBase());
      // Re-initialising ApiClient after the config is saved is what this test relies on for the
      // update check to reach newer.
      ApiClient.init(app());
      mine(main).getView().findViewById(R.id.layoutUpdate).performClick();
      waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null);
      // The update dialog is the framework AlertDialog, not the androidx one used by the other
      // screens, hence the different cast.
      android.app.AlertDialog offered = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
      assertTrue(((TextView) offered.findViewById(android.R.id.message)).getText().toString()
          .startsWith("新版本: 1.22\n当前版本: 1.21\n\n更新内容:\n修复已知问题"));
      offered.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
      assertEquals(1, shadowOf(downloads).getRequestCount());
      DownloadManager.Request enqueued = null;
      // The id the app got for its download is not known here. Ids are tried upward from 0 until
      // the shadow returns the one request that the count above shows exists.
      for (long id = 0; enqueued == null; id++) {
        enqueued = shadowOf(downloads).getRequest(id);
      }
      ShadowDownloadManager.ShadowRequest request = shadowOf(enqueued);
      assertEquals(Uri.parse(newer.apiBase() + "uploads/qxim_v1.22.apk"), request.getUri());
    } finally {
      // Stops the second server even when an assertion fails, so it does not outlive the test.
      newer.stop();
    }
  }

  @Test
  public void aboutShowsVersionPushAndLinks() throws Exception {
    MainActivity main = openMineTab(newAccount("谢逊"));
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class, from(main, R.id.layoutAbout)).setup().get();
    // 1.21 is the same installed version the update dialog reports.
    assertEquals("Version 1.21", text(about, R.id.tvVersion));
    // The push alias is the company id 123 followed directly by the user id, with no separator.
    assertEquals("推送别名：123" + UserPreferences.getUserId(app()), text(about, R.id.tvPushAlias));
    // The registration id is random for each device, so only the registered prefix up to the ID is
    // checked.
    assertTrue(text(about, R.id.tvJPushStatus).startsWith("极光推送（默认）：已注册 (ID: "));
    assertEquals("华为推送：非华为设备", text(about, R.id.tvHuaweiPushStatus));

    about.findViewById(R.id.tvUserAgreement).performClick();
    Intent page = shadowOf(about).getNextStartedActivity();
    assertEquals(AgreementWebViewActivity.class.getName(), page.getComponent().getClassName());
    // The extra named extra_asset_path carries a full URL here, not an asset path.
    assertEquals("https://app.example/user_agreement.html", page.getStringExtra("extra_asset_path"));
    about.findViewById(R.id.tvWsEventLog).performClick();
    assertEquals(WsEventLogActivity.class.getName(),
        shadowOf(about).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void wsEventLogShowsNewestDayFirst() throws Exception {
    File dir = new File(app().getFilesDir(), "ws_logs");
    dir.mkdirs();
    File older = new File(dir, "ws_2026-01-01.log");
    // Writes a log for an older day in the same ws_logs directory and file naming that the screen
    // reads.
    Files.writeString(older.toPath(), "2026-01-01 08:00:00.000 [CLOSE] old day\n");
    // 86,400,000 ms is 24 hours, so the older file's modification time lies one day behind today's
    // log.
    older.setLastModified(System.currentTimeMillis() - 86_400_000L);
    // Appending an event creates or extends today's log file, which gives the screen two days to
    // list.
    WsLocalEventLogger.append(app(), "SOCKET_STATUS", "connected=true");

    WsEventLogActivity log = Robolectric.buildActivity(WsEventLogActivity.class).setup().get();
    Spinner days = log.findViewById(R.id.spinnerDate);
    // Two days are listed, and the older day sits at index 1, so the newest day comes first at
    // index 0.
    assertEquals(2, days.getCount());
    assertEquals("2026-01-01", days.getItemAtPosition(1));
    TextView content = log.findViewById(R.id.tvLogContent);
    // The file contents load after setup, so the test polls until today's event text appears.
    waitFor("newest day", () -> content.getText().toString().contains("[SOCKET_STATUS] connected=true"));
    assertEquals(View.GONE, log.findViewById(R.id.tvEmpty).getVisibility());
  }

  @Test
  public void headerTestScreenShowsTitleAndActions() {
    TestHeaderActivity screen = Robolectric.buildActivity(TestHeaderActivity.class).setup().get();
    assertEquals("测试头部布局", text(screen, R.id.tv_title));
    // The right-hand action buttons are shown for this screen.
    assertEquals(View.VISIBLE, screen.findViewById(R.id.right_actions).getVisibility());
    // the content lies below the header, so taps on the screen reach the header's buttons
    tap(screen, R.id.btn_action1);
    assertEquals("编辑按钮被点击", ShadowToast.getTextOfLatestToast());
    tap(screen, R.id.btn_action2);
    assertEquals("更多按钮被点击", ShadowToast.getTextOfLatestToast());
    assertTrue(text(screen, R.id.tv_content).startsWith("这是一个测试头部布局的页面"));
    tap(screen, R.id.btn_back);
    // The back button finishes the screen.
    assertTrue(screen.isFinishing());
  }

  /** A finger's tap at the centre of the view, dispatched through the window. */
  private static void tap(Activity activity, int id) {
    // Unlike performClick, this sends real touch events through the decor view, so the tap reaches
    // whichever view lies on top at that point.
    View v = activity.findViewById(id);
    int[] at = new int[2];
    v.getLocationInWindow(at);
    // The centre is the window position plus half the size. A view at (100, 200) that is 80 by 40
    // is tapped at (140, 220).
    float x = at[0] + v.getWidth() / 2f;
    float y = at[1] + v.getHeight() / 2f;
    long t = android.os.SystemClock.uptimeMillis();
    for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
      // The down and up events share one timestamp and use meta state 0, so they form a single
      // short tap rather than a long press.
      activity.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, x, y, 0));
    }
    // Idling runs the click handlers that the touch events posted before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Taps a row of the Mine tab; returns the screen it opens. */
  private static Intent from(MainActivity main, int row) {
    mine(main).getView().findViewById(row).performClick();
    // Returns null if the row's click started no activity.
    return shadowOf(main).getNextStartedActivity();
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * Sets the field's text directly without key events, replacing whatever the field held before.
   */
  private static void type(Dialog dialog, int id, String text) {
    ((EditText) dialog.findViewById(id)).setText(text);
  }
}
