/*
 * Exercises the Mine tab and the screens it opens, each for a new account from newAccount. The
 * tests cover the header and profile edit with a gallery avatar upload, logging out from the
 * profile and from the tab, the user's own QR code, and scanning after the camera grant.
 * assertLoggedOut gathers every check of the signed-out state. captureStarted, scanAgain and
 * scanned fake the scanner round trip: they find the intent MainActivity started for a result and
 * deliver a result for it, then idle the looper so the outcome can be read.
 */
package com.android.qwx.qxim.ui.mine;

import static com.android.qwx.qxim.ui.mine.MineTestSupport.answerPermissions;
import static com.android.qwx.qxim.ui.mine.MineTestSupport.mine;
import static com.android.qwx.qxim.ui.mine.MineTestSupport.newAccount;
import static com.android.qwx.qxim.ui.mine.MineTestSupport.openMineTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import cn.jpush.android.api.JPushInterface;
import com.android.qwx.qxim.service.WebSocketService;
import com.android.qwx.qxim.ui.MainActivity;
import com.android.qwx.qxim.ui.login.LoginActivity;
import com.android.qwx.qxim.ui.common.AgreementWebViewActivity;
import com.android.qwx.qxim.ui.contacts.UserDetailActivity;
import com.android.qwx.qxim.ui.group.info.GroupInfoActivity;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.google.gson.JsonObject;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MineFragmentTest extends AppTestBase {

  @Test
  public void headerShowsUserAndFollowsProfileEdit() throws Exception {
    String account = newAccount("周芷若");
    JsonObject earlier = new JsonObject();
    earlier.addProperty("sex", 2);
    earlier.addProperty("motto", "旧签名");
    // Sex 2 and a motto are set on the server before the tab opens, so the profile screen must
    // load them.
    serverPost(serverToken(account), "enterprise/im/updateUserInfo", earlier);
    MainActivity main = openMineTab(account);
    View tab = mine(main).getView();
    assertEquals("周芷若", text(tab, R.id.tvUsername));
    assertEquals("已认证", text(tab, R.id.tvAuthStatus));
    tab.findViewById(R.id.layoutPrivacyPolicy).performClick();
    Intent policy = shadowOf(main).getNextStartedActivity();
    assertEquals(AgreementWebViewActivity.class.getName(), policy.getComponent().getClassName());
    // The extra named extra_asset_path carries a web URL here, not an asset path.
    assertEquals("https://agreements.example/privacy_policy.html", policy.getStringExtra("extra_asset_path"));

    tab.findViewById(R.id.tvUsername).performClick();
    Intent open = shadowOf(main).getNextStartedActivity();
    ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
    assertEquals(account, text(profile.getWindow().getDecorView(), R.id.tvAccount));
    // Sex 2 from the server shows as the female radio button being checked.
    assertTrue(((RadioButton) profile.findViewById(R.id.rbFemale)).isChecked());
    assertEquals("旧签名", text(profile.getWindow().getDecorView(), R.id.etMotto));

    // avatar from the gallery: uploaded, then saved with the profile
    profile.findViewById(R.id.ivAvatar).performClick();
    AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
    // Choosing item 1 starts a picker activity, and its result is delivered a few lines below with
    // the picked URI.
    shadowOf(choose.getListView()).performItemClick(1);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A 400 by 300 PNG is registered as the content of the fake gallery URI, so the profile screen
    // has real image bytes to read and upload.
    Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    Uri picked = Uri.parse("content://gallery.test/images/7");
    shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
    shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK,
        new Intent().setData(picked));
    // The upload finishes before the profile is saved, and the toast says the avatar takes effect
    // once saved.
    waitFor("upload", () -> "头像已上传，点击保存生效".equals(ShadowToast.getTextOfLatestToast()));

    ((EditText) profile.findViewById(R.id.etNickname)).setText("赵敏敏");
    profile.findViewById(R.id.btnSave).performClick();
    waitFor("saved", () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));

    // the header follows the broadcast
    assertEquals("赵敏敏", text(tab, R.id.tvUsername));
    // The avatar stored locally must be a server uploads/ URL. The server's own user record must
    // then show the new nickname as realname, sex and motto unchanged, and that same avatar.
    String avatar = UserPreferences.getAvatar(app());
    assertTrue(avatar, avatar.startsWith(server().apiBase() + "uploads/"));
    JsonObject me = serverPost(UserPreferences.getToken(app()), "enterprise/im/getUserInfo", new JsonObject())
        .getAsJsonObject("data");
    assertEquals("赵敏敏", me.get("realname").getAsString());
    assertEquals(2, me.get("sex").getAsInt());
    assertEquals("旧签名", me.get("motto").getAsString());
    assertEquals(avatar, me.get("avatar").getAsString());
  }

  @Test
  public void logOutFromProfileThenFromMineTab() {
    String account = newAccount("宋青书");
    MainActivity main = openMineTab(account);
    // The token is read before logging out so it can be tried against the server afterwards.
    String token = UserPreferences.getToken(app());
    main.findViewById(R.id.tvUsername).performClick();
    ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity())
        .setup().get();
    profile.findViewById(R.id.tvLogout).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Intent[] login = new Intent[1];
    // Logging out from the profile goes through the server, so the login intent is waited for.
    waitFor("login screen", () -> (login[0] = shadowOf(profile).getNextStartedActivity()) != null);
    assertLoggedOut(login[0]);
    // the server's logout ended the session
    assertEquals(401, serverPost(token, "enterprise/im/getUserInfo", new JsonObject()).get("code").getAsInt());

    main = openMineTab(account);
    com.google.android.material.button.MaterialButton logout = main.findViewById(R.id.btnLogout);
    // its text stands out from the button (WCAG contrast of at least 3)
    assertTrue(androidx.core.graphics.ColorUtils.calculateContrast(logout.getCurrentTextColor(),
        logout.getBackgroundTintList().getColorForState(logout.getDrawableState(), 0)) >= 3);
    // The tab's button is checked right after the click, without waiting, and the main screen must
    // also be finishing.
    logout.performClick();
    assertLoggedOut(shadowOf(main).getNextStartedActivity());
    assertTrue(main.isFinishing());
  }

  /**
   * The login screen must start in a new, cleared task. The WebSocket service must be stopped, the
   * JPush alias removed and push stopped. The preferences must report logged out, with an empty
   * token.
   */
  private static void assertLoggedOut(Intent login) {
    assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    assertEquals(WebSocketService.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    assertEquals(null, app().getSharedPreferences(JPushInterface.PREFS_NAME, 0).getString("alias", null));
    assertTrue(JPushInterface.isPushStopped(app()));
    assertFalse(UserPreferences.isLoggedIn(app()));
    assertEquals("", UserPreferences.getToken(app()));
  }

  @Test
  public void myQrCodeShownAndSaved() throws Exception {
    MainActivity main = openMineTab(newAccount("张无忌"));
    mine(main).getView().findViewById(R.id.ivQr).performClick();
    QrcodeActivity qr = Robolectric.buildActivity(QrcodeActivity.class, shadowOf(main).getNextStartedActivity())
        .setup().get();
    // Idling lets the QR bitmap be set before it is decoded.
    shadowOf(Looper.getMainLooper()).idle();
    Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_qr_code)).getDrawable()).getBitmap();
    assertEquals(UserPreferences.getQrUrl(app()), decodeQr(code));
    assertTrue(UserPreferences.getQrUrl(app()).startsWith(server().apiBase() + "qr/"));
    qr.findViewById(R.id.btn_save).performClick();
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已保存到相册"));
    // Saving writes exactly one file, named qrcode_ followed by digits and .jpg, into the app's
    // external Pictures folder, and also records one MediaStore insert.
    String[] saved = app().getExternalFilesDir(Environment.DIRECTORY_PICTURES).list();
    assertEquals(1, saved.length);
    assertTrue(saved[0].matches("qrcode_\\d+\\.jpg"));
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(qr.getContentResolver()).getInsertStatements().get(0).getUri());
  }

  @Test
  public void scanAfterCameraGrantOpensUserGroupOrOffersCopy() {
    String account = newAccount("殷素素");
    MainActivity main = openMineTab(account);
    View tab = mine(main).getView();
    tab.findViewById(R.id.layoutScan).performClick();
    // Item 0 of the chooser, then the positive button of the next dialog, lead to the permission
    // request. answerPermissions grants it and returns the requested permissions, the first being
    // CAMERA.
    shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Manifest.permission.CAMERA, answerPermissions(main, true)[0]);
    // the scan starts after the grant
    Intent capture = captureStarted(main);
    assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());

    String token = serverToken(account);
    JsonObject who = new JsonObject();
    who.addProperty("user_id", "10002");
    // Scanning the qrUrl the server reports for user 10002 must open that user's detail screen
    // with user_id "10002".
    scanned(main, capture, serverPost(token, "enterprise/im/getUserInfo", who).getAsJsonObject("data").get("qrUrl").getAsString());
    Intent[] next = new Intent[1];
    waitFor("user", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
    assertEquals(UserDetailActivity.class.getName(), next[0].getComponent().getClassName());
    assertEquals("10002", next[0].getStringExtra("user_id"));

    JsonObject group = new JsonObject();
    group.addProperty("group_id", "g1");
    // Scanning group g1's qrUrl opens the group info screen with group_id "g1".
    scanned(main, scanAgain(main), serverPost(token, "enterprise/group/groupInfo", group).getAsJsonObject("data").get("qrUrl").getAsString());
    waitFor("group", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
    assertEquals(GroupInfoActivity.class.getName(), next[0].getComponent().getClassName());
    assertEquals("g1", next[0].getStringExtra("group_id"));

    // Text that is neither a user nor a group code is shown in a dialog. Its positive button
    // copies the text to the clipboard.
    scanned(main, scanAgain(main), "WiFi: office-5G");
    android.app.AlertDialog copy = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("WiFi: office-5G", ((TextView) copy.findViewById(android.R.id.message)).getText().toString());
    copy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("WiFi: office-5G", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }

  /**
   * Later scans choose item 0 and go straight to the scanner, with no permission step, since the
   * camera was granted in the first scan.
   */
  private static Intent scanAgain(MainActivity main) {
    mine(main).getView().findViewById(R.id.layoutScan).performClick();
    shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
    shadowOf(Looper.getMainLooper()).idle();
    return captureStarted(main);
  }

  private static Intent captureStarted(MainActivity main) {
    // Drains the intents already queued as started activities, then returns the next one started
    // for a result, which is the scanner launch.
    while (shadowOf(main).getNextStartedActivity() != null) {
    }
    return shadowOf(main).getNextStartedActivityForResult().intent;
  }

  /** What zxing's capture screen returns for a QR code it read. */
  private static void scanned(MainActivity main, Intent capture, String contents) {
    // The result is delivered against the intent MainActivity used, so the shadow can match it to
    // that request. Idling then runs MainActivity's handling of the scanned text.
    shadowOf(main).receiveResult(capture, Activity.RESULT_OK,
        new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Reads a TextView's text under the given root as a String.
   */
  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }
}
