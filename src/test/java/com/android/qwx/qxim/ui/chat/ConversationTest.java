package com.android.qwx.qxim.ui.chat;

import static com.android.qwx.qxim.ui.chat.ChatListTest.list;
import static com.android.qwx.qxim.ui.chat.ChatListTest.names;
import static com.android.qwx.qxim.ui.chat.ChatListTest.row;
import static com.android.qwx.qxim.ui.chat.ChatListTest.rowNamed;
import static com.android.qwx.qxim.ui.chat.ChatListTest.text;
import static com.android.qwx.qxim.ui.chat.ChatTestSupport.call;
import static com.android.qwx.qxim.ui.chat.ChatTestSupport.newGroup;
import static com.android.qwx.qxim.ui.chat.ChatTestSupport.send;
import static com.android.qwx.qxim.ui.chat.ChatTestSupport.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.ui.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import android.widget.EditText;
import com.android.qwx.qxim.service.WebSocketService;
import org.robolectric.android.controller.ServiceController;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ConversationTest extends AppTestBase {

  static RecyclerView messages(ChatActivity chat) {
    return chat.findViewById(R.id.rv_messages);
  }

  /** What message row i shows: the text of a bubble or of an event line. */
  static String shown(RecyclerView rv, int i) {
    View row = row(rv, i);
    return row.findViewById(R.id.tv_event) != null ? text(row, R.id.tv_event) : text(row, R.id.tv_message);
  }

  static int unread(String token, String chatId) {
    for (JsonElement e : call(token, "enterprise/im/getContacts", new com.google.gson.JsonObject()).getAsJsonArray()) {
      if (chatId.equals(e.getAsJsonObject().get("id").getAsString())) return e.getAsJsonObject().get("unread").getAsInt();
    }
    throw new AssertionError(chatId);
  }

  @Test
  public void openFromListLoadsNewestPagePagesBackMarksReadAndListRefreshes() throws Exception {
    Intent next = logIn("13800000001", "123456");
    String me = token("13800000001");
    String li = token("13800000002");
    String group = newGroup(li, "翻页的群", 10001);
    for (int i = 1; i <= 25; i++) send(li, group, 1, "text", "第" + i + "条");

    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    RecyclerView rv = list(main);
    waitFor("chat list", () -> names(rv).contains("翻页的群"));
    assertEquals("25", text(rowNamed(rv, "翻页的群"), R.id.tv_unread_count));
    rowNamed(rv, "翻页的群").performClick();
    Intent open = shadowOf(main).getNextStartedActivity();
    assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());

    ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
    RecyclerView msgs = messages(chat);
    waitFor("newest page", () -> msgs.getAdapter().getItemCount() == 20 && "第6条".equals(shown(msgs, 0)));
    assertEquals("第25条", shown(msgs, 19));
    assertEquals("翻页的群", ((android.widget.TextView) chat.findViewById(R.id.tv_title)).getText().toString());

    // pulling down loads the older page in front
    SwipeRefreshLayout swipe = chat.findViewById(R.id.swipe_refresh_layout);
    ChatListTest.shadowRefresh(swipe);
    waitFor("older page", () -> msgs.getAdapter().getItemCount() == 26);
    assertEquals("李四 创建了群聊", shown(msgs, 0));
    assertEquals("第1条", shown(msgs, 1));

    // opening marked the chat read on the server, and the list refreshes itself a moment later
    waitFor("read", () -> unread(me, group) == 0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    waitFor("badge gone", () -> rowNamed(rv, "翻页的群").findViewById(R.id.tv_unread_count).getVisibility() == View.GONE);
    assertTrue(names(rv).contains("翻页的群"));
  }

  /** The app's own socket: WebSocketService started as MainActivity starts it, bound as the logged-in user. */
  static ServiceController<WebSocketService> startSocket(String otherToken, String myId) {
    ServiceController<WebSocketService> socket =
        Robolectric.buildService(WebSocketService.class, new Intent()).create().startCommand(0, 1);
    waitFor("socket bound", () -> {
      for (JsonElement e : call(otherToken, "enterprise/im/getContacts", new JsonObject()).getAsJsonArray()) {
        JsonObject o = e.getAsJsonObject();
        if (myId.equals(o.get("id").getAsString())) return o.get("is_online").getAsInt() == 1;
      }
      return false;
    });
    return socket;
  }

  @Test
  public void sentTextReachesTheOtherUserAndTheirTextArrivesLiveInChatAndList() throws Exception {
    Intent next = logIn("13800000001", "123456");
    String li = token("13800000002");
    ServiceController<WebSocketService> socket = startSocket(li, "10001");
    ChatTestSupport.Peer liSocket = new ChatTestSupport.Peer(li, "10002");
    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    RecyclerView rv = list(main);
    waitFor("chat list", () -> names(rv).contains("李四"));
    rowNamed(rv, "李四").performClick();
    ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    RecyclerView msgs = messages(chat);
    waitFor("history", () -> msgs.getAdapter().getItemCount() > 0);

    ((EditText) chat.findViewById(R.id.et_message)).setText("明天见");
    chat.findViewById(R.id.btn_send).performClick();
    waitFor("李四 receives it", () -> liSocket.frames.stream().anyMatch(f -> "simple".equals(f.get("type").getAsString())
        && "明天见".equals(f.getAsJsonObject("data").get("content").getAsString())));
    assertEquals("明天见", shown(msgs, msgs.getAdapter().getItemCount() - 1));
    assertEquals("", ((EditText) chat.findViewById(R.id.et_message)).getText().toString());

    send(li, "10001", 0, "text", "好的，明天见");
    waitFor("live in the chat", () -> "好的，明天见".equals(shown(msgs, msgs.getAdapter().getItemCount() - 1)));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    waitFor("live in the list", () -> "好的，明天见".equals(text(rowNamed(rv, "李四"), R.id.tv_last_content)));
    liSocket.closeBlocking();
    socket.destroy();
  }
}
