/*
 * Runs the join-by-QR flow end to end against the test server. The owner creates a group with one
 * extra member and closes joining through setInvite. The group QR screen is then checked: its
 * bitmap is decoded to the server URL, and saving it writes a MediaStore picture. After signing
 * out, a second account scans that decoded URL and reaches the group info screen. There a join is
 * refused, and after setInvite reopens joining, the join succeeds and leads to the group chat. A
 * second test shows the info screen closing itself when started with no group id.
 */
package com.android.qwx.qxim.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.ui.MainActivity;
import com.android.qwx.qxim.ui.chat.ChatActivity;
import com.android.qwx.qxim.ui.group.info.GroupInfoActivity;
import com.android.qwx.qxim.utils.QrHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

public class GroupJoinByQrTest extends AppTestBase {

  /**
   * Posts the group's settings to the server as {id, setting: {invite}}. The test passes 0 before
   * the first join attempt and 1 before the second, and asserts refusal and success for those
   * values. Callers here ignore the returned response.
   */
  private static JsonObject setInvite(String owner, String gid, int invite) {
    JsonObject b = new JsonObject();
    b.addProperty("id", gid);
    JsonObject s = new JsonObject();
    s.addProperty("invite", invite);
    b.add("setting", s);
    return serverPost(owner, "enterprise/group/groupSetting", b);
  }

  @Test
  public void groupQrShownSavedAndScannedToJoin() throws Exception {
    String zhang = serverToken("13800000001");
    JsonObject add = new JsonObject();
    add.addProperty("name", "开放群");
    JsonArray ids = new JsonArray();
    ids.add("10002");
    add.add("user_ids", ids);
    // The group is created by the owner with user 10002 as its one other member, which is why its
    // name later shows a count of 2. The new group's id is read from data.id of the response.
    String gid = serverPost(zhang, "enterprise/group/add", add).getAsJsonObject("data").get("id").getAsString();
    // Joining is closed before anyone scans, so the first join click below must be refused.
    setInvite(zhang, gid, 0);

    logIn("13800000001", "123456");
    Intent show = new Intent(app(), GroupQrCodeActivity.class).putExtra("group_id", gid).putExtra("group_name", "开放群");
    GroupQrCodeActivity qr = Robolectric.buildActivity(GroupQrCodeActivity.class, show).setup().get();
    ImageView code = qr.findViewById(R.id.iv_qr_code);
    // The QR image is filled in later, not during setup. The cast and getBitmap below only work
    // once the drawable is a BitmapDrawable.
    waitFor("qr code", () -> code.getDrawable() instanceof BitmapDrawable);
    assertEquals("群 开放群", ((TextView) qr.findViewById(R.id.tv_group_name)).getText().toString());
    // Decoding the shown bitmap proves the picture itself carries the server's qr/ URL. This same
    // string is what the second user scans later.
    String scanned = decodeQr(((BitmapDrawable) code.getDrawable()).getBitmap());
    assertTrue(scanned, scanned.startsWith(server().apiBase() + "qr/"));
    qr.findViewById(R.id.btn_save).performClick();
    assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
    // Robolectric's shadow resolver records each insert. The first one must be the saved picture
    // in external MediaStore images, named group_qrcode_ followed by digits and .jpg.
    ShadowContentResolver.InsertStatement saved = shadowOf(qr.getContentResolver()).getInsertStatements().get(0);
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getUri());
    assertTrue(saved.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("group_qrcode_\\d+\\.jpg"));

    // another user scans it on this phone after signing out: group info, joining closed, then open
    UserPreferences.clearAll(app());
    // The second account, 13800000004, is neither the creator nor user 10002. The MainActivity
    // built from the intent logIn returns is the scanning phone.
    MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn("13800000004", "123456")).setup().get();
    // The scan result is handed over with the chat tab fragment, looked up by its "tab_chat" tag,
    // as the context.
    QrHelper.handleScanResult(main.getSupportFragmentManager().findFragmentByTag("tab_chat"), scanned);
    // A one-element array lets the polling lambda keep the intent it found for the asserts that
    // follow.
    Intent[] next = new Intent[1];
    // the main screen's own start asks for the notification permission first
    waitFor("group info", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null && next[0].getComponent() != null);
    assertEquals(GroupInfoActivity.class.getName(), next[0].getComponent().getClassName());
    GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, next[0]).setup().get();
    TextView action = info.findViewById(R.id.btn_action);
    TextView name = info.findViewById(R.id.tv_name);
    // The count stays at 2, the creator plus 10002, because the scanning user has not joined yet.
    waitFor("info", () -> name.getText().toString().equals("开放群 (2)"));
    assertEquals("申请加入", action.getText().toString());
    action.performClick();
    assertEquals("已关闭加群", ShadowToast.getTextOfLatestToast());

    setInvite(zhang, gid, 1);
    // A new info screen is built from the same intent, so it loads the group again after the
    // invite setting changed to 1.
    GroupInfoActivity again = Robolectric.buildActivity(GroupInfoActivity.class, next[0]).setup().get();
    TextView join = again.findViewById(R.id.btn_action);
    TextView name2 = again.findViewById(R.id.tv_name);
    waitFor("info", () -> name2.getText().toString().equals("开放群 (2)"));
    join.performClick();
    // The button label turning to "进入群聊" is the sign that the join finished. The next started
    // activity must then be the chat whose chat_id is the group id.
    waitFor("joined", () -> join.getText().toString().equals("进入群聊"));
    Intent chat = shadowOf(again).getNextStartedActivity();
    assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    assertEquals(gid, chat.getStringExtra("chat_id"));
  }

  @Test
  public void groupInfoWithoutIdCloses() {
    logIn("13800000004", "123456");
    // Built with no extras at all, so there is no group_id for the screen to load.
    GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class).setup().get();
    assertTrue(info.isFinishing());
    assertEquals("群组ID无效", ShadowToast.getTextOfLatestToast());
  }
}
