/*
 * Drives the chat info screen end to end against the test server. Each test logs in, prepares
 * groups and messages through REST calls, then opens ChatInfoActivity the way the chat's more
 * button does. The static helpers are shared with the other chat tests: openInfo and group build
 * the screen, and confirm presses the positive button of the latest dialog. chatEntry and inGroup
 * read a user's contact list back from the server to check what a switch or an exit really
 * changed. The first test follows an owner's group from its switches to its dissolution; the
 * second covers a private chat and a member leaving a group.
 */
package com.android.qwx.qxim.ui.chat;

import static com.android.qwx.qxim.ui.chat.ChatListTest.list;
import static com.android.qwx.qxim.ui.chat.ChatListTest.names;
import static com.android.qwx.qxim.ui.chat.ChatListTest.rowNamed;
import static com.android.qwx.qxim.ui.chat.ChatListTest.text;
import static com.android.qwx.qxim.ui.chat.ChatTestSupport.newGroup;
import static com.android.qwx.qxim.ui.chat.ChatTestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.ui.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatInfoTest extends AppTestBase {

  /** ChatInfoActivity as the chat's "more" button opens it. */
  static ChatInfoActivity openInfo(Intent chatIntent) {
    // The chat screen is built fully first, because the info screen is reached only through the
    // intent that the more button starts; that started intent is then turned into a real activity.
    ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent).setup().get();
    chat.findViewById(R.id.iv_more).performClick();
    Intent info = shadowOf(chat).getNextStartedActivity();
    return Robolectric.buildActivity(ChatInfoActivity.class, info).setup().get();
  }

  /**
   * Carries the extras the chat screen reads for a group; ConversationTest.chatWith builds the
   * same intent with is_group false for a private chat.
   */
  static Intent group(String id, String name) {
    return new Intent(app(), ChatActivity.class).putExtra("chat_id", id).putExtra("chat_name", name)
        .putExtra("is_group", true);
  }

  /**
   * Handles either dialog class, since the latest dialog may be an androidx or a framework
   * AlertDialog. Idling the main looper afterwards lets the work the click posts run before the
   * caller checks the result.
   */
  static void confirm() {
    android.app.Dialog d = ShadowDialog.getLatestDialog();
    if (d instanceof AlertDialog) ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    else ((android.app.AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  /**
   * Scans the token user's whole getContacts list for the entry with this id and returns null when
   * there is none, so a missing entry means the chat is gone from that user's list.
   */
  static JsonObject chatEntry(String token, String id) {
    for (JsonElement e : serverPost(token, "enterprise/im/getContacts", new JsonObject()).getAsJsonArray("data")) {
      if (id.equals(e.getAsJsonObject().get("id").getAsString())) return e.getAsJsonObject();
    }
    return null;
  }

  static boolean inGroup(String token, String gid) {
    return chatEntry(token, gid) != null;
  }

  @Test
  public void groupInfoMembersMutePinClearAndDissolve() throws Exception {
    // The logged-in user 10001 owns the group, with members 10002 and 10003, which is why the
    // member count reads 3 below. One message from a member gives the group a latest entry in the
    // list.
    Intent next = logIn("13800000001", "123456");
    String me = serverToken("13800000001");
    String gid = newGroup(me, "信息页的群", 10002, 10003);
    serverPost(me, "enterprise/group/setNotice", json("id", gid, "notice", "周五交周报"));
    send(serverToken("13800000002"), gid, 1, "text", "收到");

    ChatInfoActivity info = openInfo(group(gid, "信息页的群"));
    View root = info.getWindow().getDecorView();
    waitFor("members and notice", () -> "3 人".equals(text(root, R.id.tv_member_count))
        && "周五交周报".equals(text(root, R.id.tv_group_notice)));
    assertEquals("信息页的群", text(root, R.id.tv_chat_name));
    RecyclerView members = info.findViewById(R.id.rv_members);
    assertTrue(members.getAdapter().getItemCount() >= 3);
    Switch notify = info.findViewById(R.id.switch_mute);
    Switch top = info.findViewById(R.id.switch_top);
    // A fresh group starts with notifications on and pinning off.
    waitFor("switch states", () -> notify.isChecked());
    assertFalse(top.isChecked());

    // Flipping the switches is the only action taken here, so both flags read from the user's
    // contact entry show that the switches reached the server.
    top.setChecked(true);
    notify.setChecked(false);
    waitFor("kept by the server", () -> chatEntry(me, gid).get("is_top").getAsInt() == 1
        && chatEntry(me, gid).get("is_notice").getAsInt() == 0);
    // A fresh main screen shows the effect: the pinned group sorts before the private chat with
    // user 10002, and its mute icon is visible because notifications are off.
    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    RecyclerView rv = list(main);
    waitFor("list", () -> names(rv).contains("信息页的群"));
    assertTrue(names(rv).indexOf("信息页的群") < names(rv).indexOf("李四"));
    assertEquals(View.VISIBLE, rowNamed(rv, "信息页的群").findViewById(R.id.iv_mute).getVisibility());
    // A second info screen must load both saved switch states and the member list again.
    ChatInfoActivity again = openInfo(group(gid, "信息页的群"));
    Switch top2 = again.findViewById(R.id.switch_top);
    waitFor("states and group shown again", () -> top2.isChecked()
        && "3 人".equals(text(again.getWindow().getDecorView(), R.id.tv_member_count))
        && ((RecyclerView) again.findViewById(R.id.rv_members)).getAdapter().getItemCount() >= 3);
    assertFalse(((Switch) again.findViewById(R.id.switch_mute)).isChecked());

    // the owner may clear the history
    assertEquals(View.VISIBLE, again.findViewById(R.id.layout_clear_messages).getVisibility());
    again.findViewById(R.id.tv_clear_messages).performClick();
    confirm();
    waitFor("history cleared", () -> serverPost(me, "enterprise/im/getMessageList",
        json("toContactId", gid, "is_group", 1, "page", 1, "limit", 20)).getAsJsonArray("data").size() == 0);

    // For the owner, the exit action dissolves the group, so member 10002 loses it too and the
    // screen finishes.
    again.findViewById(R.id.tv_exit_group).performClick();
    confirm();
    waitFor("dissolved", () -> again.isFinishing() && !inGroup(serverToken("13800000002"), gid));

    // the server now refuses both switches: each goes back once and stays
    Switch mute2 = again.findViewById(R.id.switch_mute);
    // The count is taken before the flips, so that exactly two new toasts, one per refused switch,
    // can be checked.
    int toasts = ShadowToast.shownToastCount();
    top2.setChecked(false);
    mute2.setChecked(true);
    waitFor("refused", () -> ShadowToast.shownToastCount() >= toasts + 2);
    // The pause and the extra idle give a switch that was set back by code the time to fire its
    // listener again. The exact count then shows that no further request or toast followed, and
    // that both switches are back in their states from before the flips.
    Thread.sleep(300);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals(toasts + 2, ShadowToast.shownToastCount());
    assertTrue(top2.isChecked() && !mute2.isChecked());
  }

  @Test
  public void privateChatShowsContactAndMemberLeavesGroup() {
    // In a private chat, the exit action reads as removing the friend, and the group-only block is
    // hidden.
    logIn("13800000001", "123456");
    ChatInfoActivity info = openInfo(ConversationTest.chatWith("10002", "李四"));
    View root = info.getWindow().getDecorView();
    assertEquals("李四", text(root, R.id.tv_chat_name));
    assertEquals("删除好友", text(root, R.id.tv_exit_group));
    assertEquals(View.GONE, info.findViewById(R.id.layout_group_features).getVisibility());
    RecyclerView members = info.findViewById(R.id.rv_members);
    waitFor("contact", () -> members.getAdapter().getItemCount() >= 1);

    // Here user 10002 owns the group and the logged-in user is only a member, so the clear-history
    // entry stays hidden.
    String li = serverToken("13800000002");
    String gid = newGroup(li, "要退的群", 10001, 10003);
    ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, group(gid, "要退的群")).setup().get();
    chat.findViewById(R.id.iv_more).performClick();
    Intent infoIntent = shadowOf(chat).getNextStartedActivity();
    ChatInfoActivity member = Robolectric.buildActivity(ChatInfoActivity.class, infoIntent).setup().get();
    waitFor("members", () -> "3 人".equals(text(member.getWindow().getDecorView(), R.id.tv_member_count)));
    assertEquals(View.GONE, member.findViewById(R.id.layout_clear_messages).getVisibility());
    member.findViewById(R.id.tv_exit_group).performClick();
    confirm();
    waitFor("left", () -> member.isFinishing() && !inGroup(serverToken("13800000001"), gid));
    assertTrue(inGroup(li, gid));
    // back in the chat, which closes as the group is left
    shadowOf(chat).receiveResult(infoIntent, shadowOf(member).getResultCode(), null);
    assertTrue(chat.isFinishing());
  }
}
