/*
 * Runs a group mention end to end with the sockets of both members open. Account 10002 creates a
 * group with 10001 and posts a text whose "at" names 10001. 10001 then opens the chat from the
 * list, and the test checks three things: the unread count holds until the first page is taken in,
 * the banner counts mentions of me, and its dialog clears them. Typing "@" in the same chat must
 * list only the other member, and the pick must be sent to that member's socket in "at".
 */
package com.android.qwx.qxim.ui.chat;

import static com.android.qwx.qxim.ui.chat.ChatListTest.list;
import static com.android.qwx.qxim.ui.chat.ChatListTest.names;
import static com.android.qwx.qxim.ui.chat.ChatListTest.rowNamed;
import static com.android.qwx.qxim.ui.chat.ChatListTest.text;
import static com.android.qwx.qxim.ui.chat.ChatTestSupport.array;
import static com.android.qwx.qxim.ui.chat.ChatTestSupport.newGroup;
import static com.android.qwx.qxim.ui.chat.ConversationTest.startSocket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.service.WebSocketService;
import com.android.qwx.qxim.ui.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

public class MentionTest extends AppTestBase {

  @Test
  public void mentionMembersAndReadMentionsOfMe() throws Exception {
    Intent next = logIn("13800000001", "123456");
    String li = serverToken("13800000002");
    // The group is made by account 10002 with 10001 as its second member, so each of the two
    // accounts has exactly one other member.
    String gid = newGroup(li, "提醒的群", 10001);
    ServiceController<WebSocketService> socket = startSocket(li, "10001");
    ChatTestSupport.Peer liSocket = new ChatTestSupport.Peer(li, "10002");
    // 10001 is the logged-in user, so this message is the one mention of me that the banner later
    // counts.
    serverPost(li, "enterprise/im/sendMessage", json("toContactId", gid, "is_group", 1, "type", "text",
        "content", "@张三 请回复", "at", array(10001)));

    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    waitFor("list", () -> names(list(main)).contains("提醒的群"));
    ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
    assertTrue(names(list(main)).contains("提醒的群"));

    // opened from the list, the chat is marked read only once its first page (with the mention) is
    // taken in: the server holds its answers while the screen starts, and the page then waits on the
    // main looper, so no read may reach the server meanwhile
    rowNamed(list(main), "提醒的群").performClick();
    Intent open = shadowOf(main).getNextStartedActivity();
    ChatActivity chat;
    synchronized (serverLock()) {
      chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
      // While the lock is held, the screen's startup requests go out but the server cannot answer
      // them.
      Thread.sleep(300);
    }
    // After the lock is released the answers arrive, but the page still waits on the main looper,
    // so unread must still read 1 on the server.
    Thread.sleep(300);
    assertEquals(1, ChatInfoTest.chatEntry(serverToken("13800000001"), gid).get("unread").getAsInt());
    View atFloat = chat.findViewById(R.id.layout_at_float);
    waitFor("mentions of me", () -> atFloat.getVisibility() == View.VISIBLE);
    assertEquals("有1条消息@了你", text(atFloat, R.id.tv_at_float));
    // Unread drops to 0 only once the page with the mention has been taken in.
    waitFor("marked read", () -> ChatInfoTest.chatEntry(serverToken("13800000001"), gid).get("unread").getAsInt() == 0);
    atFloat.performClick();
    Dialog mentions = ShadowDialog.getLatestDialog();
    mentions.findViewById(R.id.tv_mark_read).performClick();
    // Marking read clears the server's is_at flag and hides the banner; both must hold before the
    // wait ends.
    waitFor("read", () -> ChatInfoTest.chatEntry(serverToken("13800000001"), gid).get("is_at").getAsInt() == 0
        && atFloat.getVisibility() == View.GONE);

    // typing "@" lists the other members of the group; the picked one is sent in "at"
    EditText input = chat.findViewById(R.id.et_message);
    input.append("@");
    // The member picker is recognised as any dialog newer than the mentions dialog.
    waitFor("member picker", () -> ShadowDialog.getLatestDialog() != mentions);
    RecyclerView members = ShadowDialog.getLatestDialog().findViewById(R.id.rv_mentions);
    waitFor("members", () -> members.getChildCount() > 0);
    // Of the two members, only 10002 is offered, because the user typing is left out.
    assertEquals(1, members.getAdapter().getItemCount());
    members.getChildAt(0).performClick();
    assertEquals("@李四 ", input.getText().toString());
    input.append("看一下");
    chat.findViewById(R.id.btn_send).performClick();
    waitFor("李四 is mentioned", () -> liSocket.frames.stream().anyMatch(f -> {
      JsonObject d = f.getAsJsonObject("data");
      return "group".equals(f.get("type").getAsString()) && "@李四 看一下".equals(d.get("content").getAsString())
          && d.getAsJsonArray("at").toString().equals("[\"10002\"]");
    }));
    // Both sockets are closed so that no connection outlives the test.
    liSocket.closeBlocking();
    socket.destroy();
  }
}
