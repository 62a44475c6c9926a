/*
 * Tests a single chat screen against the test server: paging and read marks, live sending and
 * receiving over the app's WebSocketService, the long-press actions, and a send that races the
 * first page load. The helpers read the screen the way ChatListTest does and read the server's
 * side through getContacts and getMessageList. They also drive list dialogs and reach
 * ChatActivity's private state by reflection. startSocket and chatWith are used by the other chat
 * tests as well, and sendBeforeFirstPage swaps ApiClient's HTTP client to force one order of
 * answers.
 */
package com.android.qwx.qxim.ui.chat;

import static com.android.qwx.qxim.ui.chat.ChatListTest.list;
import static com.android.qwx.qxim.ui.chat.ChatListTest.names;
import static com.android.qwx.qxim.ui.chat.ChatListTest.row;
import static com.android.qwx.qxim.ui.chat.ChatListTest.rowNamed;
import static com.android.qwx.qxim.ui.chat.ChatListTest.text;
import static com.android.qwx.qxim.ui.chat.ChatTestSupport.newGroup;
import static com.android.qwx.qxim.ui.chat.ChatTestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowDialog;
import android.os.Looper;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.network.ApiClient;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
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
    // Event rows, such as recalls and group creation, carry tv_event; message bubbles carry
    // tv_message instead.
    return row.findViewById(R.id.tv_event) != null ? text(row, R.id.tv_event) : text(row, R.id.tv_message);
  }

  static int unread(String token, String chatId) {
    // Throws an AssertionError naming the id when the chat is missing from the list, whereas
    // ChatInfoTest.chatEntry returns null in that case.
    for (JsonElement e : serverPost(token, "enterprise/im/getContacts", new com.google.gson.JsonObject()).getAsJsonArray("data")) {
      if (chatId.equals(e.getAsJsonObject().get("id").getAsString())) return e.getAsJsonObject().get("unread").getAsInt();
    }
    throw new AssertionError(chatId);
  }

  @Test
  public void openFromListLoadsNewestPagePagesBackMarksReadAndListRefreshes() throws Exception {
    Intent next = logIn("13800000001", "123456");
    String me = serverToken("13800000001");
    String li = serverToken("13800000002");
    // Creates 25 messages from user 10002 in a new group; with pages of 20, the newest page holds
    // messages 6 to 25.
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
    // The older page brings messages 1 to 5 and the group creation event, giving 26 rows with the
    // event first.
    ChatListTest.shadowRefresh(swipe);
    waitFor("older page", () -> msgs.getAdapter().getItemCount() == 26);
    assertEquals("李四 创建了群聊", shown(msgs, 0));
    assertEquals("第1条", shown(msgs, 1));

    // opening marked the chat read on the server, and the list refreshes itself a moment later
    waitFor("read", () -> unread(me, group) == 0);
    // Advances the main looper's clock by three seconds so the list's delayed refresh can run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    waitFor("badge gone", () -> rowNamed(rv, "翻页的群").findViewById(R.id.tv_unread_count).getVisibility() == View.GONE);
    assertTrue(names(rv).contains("翻页的群"));
  }

  /** The app's own socket: WebSocketService started as MainActivity starts it, bound as the logged-in user. */
  static ServiceController<WebSocketService> startSocket(String otherToken, String myId) {
    // A one-element array lets the anonymous receiver set the flag.
    boolean[] bound = new boolean[1];
    android.content.BroadcastReceiver r = new android.content.BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        bound[0] = true;
      }
    };
    // Registered before the service starts, so the bind broadcast cannot be missed; it is
    // unregistered once the socket is bound.
    app().registerReceiver(r, new android.content.IntentFilter("BIND_UID_SUCCESS"), Context.RECEIVER_NOT_EXPORTED);
    ServiceController<WebSocketService> socket =
        Robolectric.buildService(WebSocketService.class, new Intent()).create().startCommand(0, 1);
    waitFor("socket bound", () -> bound[0]);
    app().unregisterReceiver(r);
    return socket;
  }

  @Test
  public void sentTextReachesTheOtherUserAndTheirTextArrivesLiveInChatAndList() throws Exception {
    Intent next = logIn("13800000001", "123456");
    String li = serverToken("13800000002");
    // The app's socket receives live messages for user 10001, and user 10002's Peer sees what the
    // app sends.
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
    // The frame pushed to the recipient has type simple and carries the content under data.
    waitFor("李四 receives it", () -> liSocket.frames.stream().anyMatch(f -> "simple".equals(f.get("type").getAsString())
        && "明天见".equals(f.getAsJsonObject("data").get("content").getAsString())));
    assertEquals("明天见", shown(msgs, msgs.getAdapter().getItemCount() - 1));
    // The input is emptied after a send.
    assertEquals("", ((EditText) chat.findViewById(R.id.et_message)).getText().toString());

    send(li, "10001", 0, "text", "好的，明天见");
    waitFor("live in the chat", () -> "好的，明天见".equals(shown(msgs, msgs.getAdapter().getItemCount() - 1)));
    // The list picks up live messages only after a delay, so the clock is advanced before the
    // preview is checked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    waitFor("live in the list", () -> "好的，明天见".equals(text(rowNamed(rv, "李四"), R.id.tv_last_content)));
    liSocket.closeBlocking();
    socket.destroy();
  }

  /** Picks an entry of the latest list dialog (the long-press menu) and returns what it offered. */
  static List<String> choose(String item) {
    android.app.Dialog d = ShadowDialog.getLatestDialog();
    // Handles both dialog classes, as ChatInfoTest.confirm does.
    ListView lv = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView();
    List<String> items = new ArrayList<>();
    for (int i = 0; i < lv.getAdapter().getCount(); i++) items.add(String.valueOf(lv.getAdapter().getItem(i)));
    int pos = items.indexOf(item);
    assertTrue(item + " in " + items, pos >= 0);
    // Clicks through the ListView with a view built from its adapter, which calls the dialog's
    // item listener; idling the looper then runs what that listener posts.
    lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
    shadowOf(Looper.getMainLooper()).idle();
    return items;
  }

  static int last(RecyclerView rv) {
    return rv.getAdapter().getItemCount() - 1;
  }

  /**
   * Reads only the first page, of up to 100 private messages, and keeps each message's content.
   */
  static List<String> history(String token, String with) {
    List<String> out = new ArrayList<>();
    for (JsonElement e : serverPost(token, "enterprise/im/getMessageList",
        json("toContactId", with, "is_group", 0, "page", 1, "limit", 100)).getAsJsonArray("data")) {
      out.add(e.getAsJsonObject().get("content").getAsString());
    }
    return out;
  }

  static Intent chatWith(String id, String name) {
    return new Intent(app(), ChatActivity.class).putExtra("chat_id", id).putExtra("chat_name", name)
        .putExtra("is_group", false);
  }

  @Test
  public void longPressCopyQuoteForwardRecallReEditAndDelete() throws Exception {
    logIn("13800000001", "123456");
    String me = serverToken("13800000001");
    String li = serverToken("13800000002");
    ServiceController<WebSocketService> socket = startSocket(li, "10001");
    ChatTestSupport.Peer liSocket = new ChatTestSupport.Peer(li, "10002");
    // The message acted on below comes from user 10002, so it is someone else's message.
    send(li, "10001", 0, "text", "原话");
    ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatWith("10002", "李四")).setup().get();
    RecyclerView msgs = messages(chat);
    waitFor("history", () -> msgs.getAdapter().getItemCount() > 0 && "原话".equals(shown(msgs, last(msgs))));
    int original = last(msgs);

    row(msgs, original).performLongClick();
    // A received message offers a report entry and no recall entry.
    assertEquals(List.of("复制", "引用", "转发", "删除", "举报"), choose("复制"));
    ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("原话", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

    row(msgs, original).performLongClick();
    choose("引用");
    // Quoting shows the sender's name and the quoted text above the input.
    assertEquals("李四：原话", text(chat.findViewById(android.R.id.content), R.id.tv_input_quote));
    ((EditText) chat.findViewById(R.id.et_message)).setText("我同意");
    chat.findViewById(R.id.btn_send).performClick();
    // The status is read from the activity's own message list; succeed marks a send the server
    // accepted.
    waitFor("quoted message sent", () -> "succeed".equals(messageAt(chat, last(msgs)).getStatus()));
    View quoted = row(msgs, last(msgs));
    assertEquals(View.VISIBLE, quoted.findViewById(R.id.tv_quote).getVisibility());
    assertTrue(text(quoted, R.id.tv_quote).contains("原话"));
    // The quote bar closes after the quoted message is sent.
    assertEquals(View.GONE, chat.findViewById(R.id.ll_input_quote_container).getVisibility());

    row(msgs, original).performLongClick();
    choose("转发");
    Intent pick = shadowOf(chat).getNextStartedActivity();
    // Forwarding opens a user picker with type 3, and its result, a user_ids array, is delivered
    // by hand.
    assertEquals(3, pick.getIntExtra("type", 0));
    shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("user_ids", new String[] {"10003"}));
    String wang = serverToken("13800000003");
    waitFor("forwarded", () -> history(wang, "10001").contains("原话"));
    // The forwarded text must reach user 10003 exactly once.
    assertEquals(1, history(wang, "10001").stream().filter("原话"::equals).count());

    // recall my quoted reply: both sides see the event, and I can put the text back
    row(msgs, last(msgs)).performLongClick();
    choose("撤回");
    // the screen's own event, or the server's pushed one when it comes first: both offer re-editing
    waitFor("recalled", () -> shown(msgs, last(msgs)).matches("(你|张三 )撤回了一条消息 重新编辑"));
    // User 10002's Peer receives an undoMessage frame.
    waitFor("李四 sees it", () -> liSocket.frames.stream().anyMatch(f -> "undoMessage".equals(f.get("type").getAsString())));
    TextView event = row(msgs, last(msgs)).findViewById(R.id.tv_event);
    ((Spanned) event.getText()).getSpans(0, event.length(), ClickableSpan.class)[0].onClick(event);
    assertEquals("我同意", ((EditText) chat.findViewById(R.id.et_message)).getText().toString());

    // 李四 recalls a message while I look at it
    String said = send(li, "10001", 0, "text", "说错了").get("msg_id").getAsString();
    waitFor("arrived", () -> "说错了".equals(shown(msgs, last(msgs))));
    serverPost(li, "enterprise/im/undoMessage", json("id", said));
    // The other side's recall shows their name and no re-edit link.
    waitFor("their recall", () -> "李四 撤回了一条消息".equals(shown(msgs, last(msgs))));

    row(msgs, original).performLongClick();
    choose("删除");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Deletion is checked on the server first, then against every row of the screen.
    waitFor("deleted", () -> !history(me, "10002").contains("原话"));
    shadowOf(Looper.getMainLooper()).idle();
    for (int i = 0; i <= last(msgs); i++) assertTrue(!"原话".equals(shown(msgs, i)));
    liSocket.closeBlocking();
    socket.destroy();
  }

  /**
   * Opens the chat and sends the text at once. The server reads the first page before it takes the
   * text, and the page's answer reaches the screen only after the send's answer.
   */
  static ChatActivity sendBeforeFirstPage(Intent open, String text) throws Exception {
    // pageRead tells the test that the server has answered the page request; release holds that
    // answer on the HTTP thread until the send has been answered.
    CountDownLatch pageRead = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    OkHttpClient held = ApiClient.getOkHttpClient().newBuilder().addInterceptor(chain -> {
      // The request is sent first, so the server has read the page before it sees the send; only
      // the handing back of the answer is delayed.
      okhttp3.Response answer = chain.proceed(chain.request());
      if (chain.request().url().encodedPath().endsWith("getMessageList")) {
        pageRead.countDown();
        try {
          // Once release has counted down, later page requests pass straight through, so the
          // holding client can stay installed.
          release.await();
        } catch (InterruptedException e) {
          throw new java.io.IOException(e);
        }
      }
      return answer;
    }).build();
    // okHttpClient is replaced with the holding client, and retrofit is set to null, before
    // ApiClient.init runs again.
    for (String name : new String[] {"okHttpClient", "retrofit"}) {
      java.lang.reflect.Field f = ApiClient.class.getDeclaredField(name);
      f.setAccessible(true);
      f.set(null, "retrofit".equals(name) ? null : held);
    }
    ApiClient.init(app());
    ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
    // Fails the test if the page request was not answered within ten seconds.
    assertTrue(pageRead.await(10, TimeUnit.SECONDS));
    ((EditText) chat.findViewById(R.id.et_message)).setText(text);
    chat.findViewById(R.id.btn_send).performClick();
    // The row added by the send leaves the sending status once the send is answered.
    waitFor("the send's answer", () -> !"sending".equals(messageAt(chat, last(messages(chat))).getStatus()));
    release.countDown();
    // loading is the activity's private flag; false means the held first page has been applied.
    waitFor("first page", () -> !(boolean) field(chat, "loading"));
    return chat;
  }

  @Test
  public void sentOnOpeningStaysWhicheverAnswerComesFirstAndRefusedIsDeletedLocally() throws Exception {
    logIn("13800000001", "123456");
    // accepted: once, after the two earlier messages
    ChatActivity accepted = sendBeforeFirstPage(chatWith("10002", "李四"), "我先到会议室占座");
    RecyclerView sent = messages(accepted);
    // The two messages already in this chat plus the sent one: the sent message is neither lost
    // nor shown twice when the page arrives after it.
    assertEquals(3, sent.getAdapter().getItemCount());
    assertEquals("我先到会议室占座", shown(sent, 2));
    assertEquals("succeed", messageAt(accepted, 2).getStatus());

    // refused: 赵敏 is no friend; once, with the red mark
    ChatActivity chat = sendBeforeFirstPage(chatWith("10004", "赵敏"), "你好");
    // User 10004 is not a friend, so the server refuses the send with this toast.
    assertEquals("对方还不是你的好友", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    RecyclerView msgs = messages(chat);
    // The page brings nothing, so the one row is the failed message.
    assertEquals(1, msgs.getAdapter().getItemCount());
    assertEquals("你好", shown(msgs, 0));
    assertEquals("failed", messageAt(chat, last(msgs)).getStatus());
    assertEquals(View.VISIBLE, row(msgs, last(msgs)).findViewById(R.id.iv_send_failed).getVisibility());

    int count = msgs.getAdapter().getItemCount();
    row(msgs, last(msgs)).performLongClick();
    // A failed own message offers neither recall nor report.
    assertEquals(List.of("复制", "引用", "转发", "删除"), choose("删除"));
    ChatInfoTest.confirm();
    // The row is gone as soon as confirm has idled the looper.
    assertEquals(count - 1, msgs.getAdapter().getItemCount());
  }

  static com.android.qwx.qxim.data.model.Message messageAt(ChatActivity chat, int i) {
    // Reads the private messageList; the unchecked cast expects it to hold Message objects.
    return ((List<com.android.qwx.qxim.data.model.Message>) field(chat, "messageList")).get(i);
  }

  static Object field(ChatActivity chat, String name) {
    try {
      java.lang.reflect.Field f = ChatActivity.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(chat);
    } catch (ReflectiveOperationException e) {
      // Reflection failures are rethrown unchecked, so callers, including condition lambdas, need
      // no throws clause.
      throw new IllegalStateException(e);
    }
  }
}
