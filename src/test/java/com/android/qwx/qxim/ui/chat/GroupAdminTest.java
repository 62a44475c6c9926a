/*
 * Exercises group administration as the owner, first from the group info screen and then from the
 * member list. It covers renaming, setting the notice, uploading an avatar through the album
 * picker, changing the invite and no-speak settings, adding a member, promoting, muting, removing
 * and handing over ownership. Every UI action is followed by a server check through info or
 * members with the owner's token, so a change that shows on screen but never reaches the server
 * fails. The steps run in a fixed order: the group starts with the owner and 10002, and 10003 is
 * added before the member list opens. The transfer comes last because afterwards the list screen
 * finishes.
 */
package com.android.qwx.qxim.ui.chat;

import static com.android.qwx.qxim.ui.chat.ChatInfoTest.confirm;
import static com.android.qwx.qxim.ui.chat.ChatInfoTest.group;
import static com.android.qwx.qxim.ui.chat.ChatInfoTest.openInfo;
import static com.android.qwx.qxim.ui.chat.ChatListTest.row;
import static com.android.qwx.qxim.ui.chat.ChatListTest.text;
import static com.android.qwx.qxim.ui.chat.ChatTestSupport.newGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.ui.MainActivity;
import com.android.qwx.qxim.ui.contacts.ContactSelectionActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class GroupAdminTest extends AppTestBase {

  /**
   * Searches depth-first in child order and returns the first EditText it meets, or null when the
   * tree has none.
   */
  static EditText editTextIn(View v) {
    if (v instanceof EditText) return (EditText) v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        EditText e = editTextIn(((ViewGroup) v).getChildAt(i));
        if (e != null) return e;
      }
    }
    return null;
  }

  /** Types into the latest input dialog and presses its OK button. */
  static void enter(String value) {
    // If the dialog holds no EditText, editTextIn returns null and setText throws
    // NullPointerException.
    editTextIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(value);
    confirm();
  }

  static JsonObject info(String token, String gid) {
    return serverPost(token, "enterprise/group/groupInfo", json("group_id", gid)).getAsJsonObject("data");
  }

  /** user id -> member entry, as the server keeps them. */
  static Map<String, JsonObject> members(String token, String gid) {
    Map<String, JsonObject> m = new HashMap<>();
    // Only the first page of up to 100 members is read, and a duplicate user_id keeps the later
    // entry.
    for (JsonElement e : serverPost(token, "enterprise/group/groupUserList", json("group_id", gid, "page", 1, "limit", 100)).getAsJsonArray("data")) {
      m.put(e.getAsJsonObject().get("user_id").getAsString(), e.getAsJsonObject());
    }
    return m;
  }

  /** Taps the "more" button of the member row that shows the name. */
  static void more(GroupMemberListActivity screen, String name) {
    RecyclerView rv = screen.findViewById(R.id.rv_members);
    // Idling the main looper first lets pending adapter updates bind their rows before the search.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    // Walks the attached child views rather than the adapter, so only rows currently laid out can
    // match; if none does, the name is thrown as an AssertionError.
    for (int i = 0; i < rv.getChildCount(); i++) {
      View row = rv.getChildAt(i);
      if (name.equals(text(row, R.id.tv_name))) {
        row.findViewById(R.id.iv_more).performClick();
        return;
      }
    }
    throw new AssertionError(name);
  }

  static void sheet(int id) {
    Dialog d = ShadowDialog.getLatestDialog();
    // Throws NullPointerException when the latest dialog has no view with that id.
    d.findViewById(id).performClick();
  }

  @Test
  public void ownerRenamesEditsNoticeSettingsAddsAndManagesMembers() {
    logIn("13800000001", "123456");
    String me = serverToken("13800000001");
    String gid = newGroup(me, "管理的群", 10002);
    ChatInfoActivity chatInfo = openInfo(group(gid, "管理的群"));
    // Two members means the owner plus 10002 from newGroup; the notice placeholder shows that no
    // notice is set yet.
    waitFor("members and info", () -> "2 人".equals(text(chatInfo.getWindow().getDecorView(), R.id.tv_member_count))
        && "暂无公告".equals(text(chatInfo.getWindow().getDecorView(), R.id.tv_group_notice)));

    chatInfo.findViewById(R.id.layout_group_name).performClick();
    enter("改名的群");
    waitFor("renamed", () -> "改名的群".equals(info(me, gid).get("name").getAsString()));
    chatInfo.findViewById(R.id.layout_group_notice).performClick();
    enter("明早九点开会");
    waitFor("notice", () -> "明早九点开会".equals(info(me, gid).get("notice").getAsString())
        && "明早九点开会".equals(text(chatInfo.getWindow().getDecorView(), R.id.tv_group_notice)));

    android.content.pm.ResolveInfo gallery = new android.content.pm.ResolveInfo();
    gallery.activityInfo = new android.content.pm.ActivityInfo();
    gallery.activityInfo.packageName = "gallery";
    gallery.activityInfo.name = "gallery.Pick";
    // Registers a gallery activity for an image ACTION_PICK intent, so Robolectric's package
    // manager can resolve the album pick.
    shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), gallery);
    chatInfo.findViewById(R.id.layout_group_avatar).performClick();
    sheet(R.id.tv_pick_from_album);
    Intent album = shadowOf(chatInfo).getNextStartedActivity();
    assertEquals(Intent.ACTION_PICK, album.getAction());
    android.net.Uri photo = android.net.Uri.parse("content://picked/avatar");
    // The stream is registered under the same URI the result carries, before the result is
    // delivered.
    shadowOf(app().getContentResolver()).registerInputStream(photo, new java.io.ByteArrayInputStream(new byte[] {1, 2, 3}));
    shadowOf(chatInfo).receiveResult(album, Activity.RESULT_OK, new Intent().setData(photo));
    waitFor("avatar", () -> info(me, gid).get("avatar").getAsString().startsWith(server().apiBase() + "uploads/"));

    chatInfo.findViewById(R.id.layout_group_manage).performClick();
    Dialog settings = ShadowDialog.getLatestDialog();
    ((Switch) settings.findViewById(R.id.switch_invite)).setChecked(false);
    ((RadioGroup) settings.findViewById(R.id.radio_group_nospeak)).check(R.id.radio_nospeak_manage);
    // Saving with the invite switch off and the manager-only radio option must appear as invite 0
    // and nospeak 1 in the group's setting object.
    settings.findViewById(R.id.tv_save).performClick();
    waitFor("settings", () -> info(me, gid).getAsJsonObject("setting").get("invite").getAsInt() == 0
        && info(me, gid).getAsJsonObject("setting").get("nospeak").getAsInt() == 1);

    RecyclerView grid = chatInfo.findViewById(R.id.rv_members);
    int add = -1;
    // Scans every adapter position and keeps the last one whose view type is 1, the add tile; if
    // none matches, add stays -1.
    for (int i = 0; i < grid.getAdapter().getItemCount(); i++) if (grid.getAdapter().getItemViewType(i) == 1) add = i;
    row(grid, add).performClick();
    Intent pick = shadowOf(chatInfo).getNextStartedActivity();
    assertEquals(ContactSelectionActivity.class.getName(), pick.getComponent().getClassName());
    // The add tile must request selection_type 2. The result hands back user ids under
    // selected_user_ids, here only 10003.
    assertEquals(2, pick.getIntExtra("selection_type", 0));
    ArrayList<String> chosen = new ArrayList<>();
    chosen.add("10003");
    shadowOf(chatInfo).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selected_user_ids", chosen));
    waitFor("added", () -> members(me, gid).containsKey("10003"));

    chatInfo.findViewById(R.id.layout_member_count).performClick();
    GroupMemberListActivity list = Robolectric.buildActivity(GroupMemberListActivity.class,
        shadowOf(chatInfo).getNextStartedActivity()).setup().get();
    RecyclerView rv = list.findViewById(R.id.rv_members);
    waitFor("member list", () -> rv.getAdapter().getItemCount() == 3);
    ((EditText) list.findViewById(R.id.et_search)).setText("wangf");
    // The count is asserted without waiting, so the search filter must apply as soon as the text
    // changes; a partial latin query narrows the three members to one.
    assertEquals(1, rv.getAdapter().getItemCount());
    ((EditText) list.findViewById(R.id.et_search)).setText("");

    more(list, "王芳");
    sheet(R.id.tv_set_manager);
    // Here role 2 marks a manager, and role 1 later marks the owner.
    waitFor("manager", () -> members(me, gid).get("10003").get("role").getAsInt() == 2);
    // The condition opens the same row's sheet again and returns true; more throws AssertionError
    // while no bound row shows the name.
    waitFor("list reloaded", () -> { more(list, "王芳"); return true; });
    sheet(R.id.tv_set_mute);
    ConversationTest.choose("10分钟");
    // no_speak_time is compared in seconds against the current time, so this holds while the
    // ten-minute mute end lies in the future.
    waitFor("muted", () -> members(me, gid).get("10003").get("no_speak_time").getAsLong() > System.currentTimeMillis() / 1000);

    more(list, "李四");
    sheet(R.id.tv_remove_member);
    // Removal goes through a confirmation dialog, which confirm presses.
    confirm();
    waitFor("removed", () -> !members(me, gid).containsKey("10002"));

    more(list, "王芳");
    sheet(R.id.tv_transfer_owner);
    confirm();
    waitFor("new owner", () -> members(me, gid).get("10003").get("role").getAsInt() == 1);
    // A one-element array lets the lambda keep the intent it took. getNextStartedActivity removes
    // the intent from the queue, and a lambda cannot assign to a local.
    Intent[] home = new Intent[1];
    waitFor("back to main", () -> (home[0] = shadowOf(list).getNextStartedActivity()) != null);
    assertEquals(MainActivity.class.getName(), home[0].getComponent().getClassName());
    // After the transfer, the list screen starts MainActivity and is finishing.
    assertTrue(list.isFinishing());
  }
}
