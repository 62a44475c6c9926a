/*
 * Checks the main screen's chat list against the test server: ordering, previews, badges, tabs,
 * pull to refresh, live socket updates, search, the announcement bar and the plus menu. The static
 * helpers read the list as the adapter renders it, binding a fresh view holder for each position,
 * so rows can be checked whether or not they are laid out on screen. names is built on row, and
 * rowNamed on names. Other chat tests import these helpers, along with shadowRefresh, which fires
 * a SwipeRefreshLayout's listener directly.
 */
package com.android.qwx.qxim.ui.chat;

import static com.android.qwx.qxim.ui.chat.ChatTestSupport.array;
import static com.android.qwx.qxim.ui.chat.ChatTestSupport.newGroup;
import static com.android.qwx.qxim.ui.chat.ChatTestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import com.android.qwx.qxim.ui.contacts.SearchUserActivity;
import com.android.qwx.qxim.ui.contacts.UserSelectionActivity;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.service.WebSocketService;
import com.android.qwx.qxim.ui.MainActivity;
import org.robolectric.android.controller.ServiceController;
import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ChatListTest extends AppTestBase {

  /** The list of the main screen's chat tab. */
  static RecyclerView list(MainActivity main) {
    return main.findViewById(R.id.recycler_view);
  }

  /** Row i as the adapter renders it. */
  @SuppressWarnings("unchecked")
  static View row(RecyclerView rv, int i) {
    // A new holder is created and bound on every call, so the returned view is a snapshot of
    // position i at that moment and not the view attached to the RecyclerView. Clicks on it still
    // reach the listeners set during binding, which the tests use to open chats.
    RecyclerView.Adapter<RecyclerView.ViewHolder> a = rv.getAdapter();
    RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
    a.bindViewHolder(h, i);
    return h.itemView;
  }

  static String text(View row, int id) {
    // Throws ClassCastException if the view is not a TextView, and NullPointerException if the row
    // has no view with that id.
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  static List<String> names(RecyclerView rv) {
    List<String> names = new ArrayList<>();
    // Binds every row once, so each call makes a full pass over the adapter.
    for (int i = 0; i < rv.getAdapter().getItemCount(); i++) names.add(text(row(rv, i), R.id.tv_display_name));
    return names;
  }

  static View rowNamed(RecyclerView rv, String name) {
    int i = names(rv).indexOf(name);
    // On a miss, the assertion message lists every name currently shown.
    assertTrue(name + " in " + names(rv), i >= 0);
    return row(rv, i);
  }

  @Test
  public void tabsCountsPinnedFirstPreviewsBadgesMarksAndPullToRefresh() throws Exception {
    Intent next = logIn("13800000001", "123456");
    String me = serverToken("13800000001");
    String li = serverToken("13800000002");
    // User 10002 creates two groups with the logged-in user 10001. The first is pinned and muted
    // by 10001, and its last message is an image. The second gets 101 messages, the last of which
    // mentions 10001.
    String pinned = newGroup(li, "置顶的群", 10001);
    send(li, pinned, 1, "image", server().apiBase() + "uploads/1.png");
    serverPost(me, "enterprise/im/setChatTop", json("id", pinned, "is_group", 1, "is_top", 1));
    serverPost(me, "enterprise/im/isNotice", json("id", pinned, "is_group", 1, "is_notice", 0));
    // User 10003 writes to 10001 privately, which gives the list a private chat row for that user.
    send(serverToken("13800000003"), "10001", 0, "text", "在吗");
    String busy = newGroup(li, "热闹的群", 10001);
    for (int i = 0; i < 100; i++) send(li, busy, 1, "text", "第" + i + "条");
    serverPost(li, "enterprise/im/sendMessage", json("toContactId", busy, "is_group", 1, "type", "text",
        "content", "@张三 看一下", "at", array(10001)));
    // Keeps user 10002 connected so the private chat with them shows the online dot; user 10003
    // has no socket and stays offline.
    ChatTestSupport.Peer liOnline = new ChatTestSupport.Peer(li, "10002");

    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    RecyclerView rv = list(main);
    waitFor("chat list", () -> rv.getAdapter().getItemCount() > 0);

    List<String> names = names(rv);
    // The pinned group comes first, although the busy group received later messages.
    assertEquals("置顶的群", names.get(0));
    assertEquals("热闹的群", names.get(1));
    View top = row(rv, 0);
    // An image message is previewed as a placeholder label, not as its URL.
    assertEquals("[图片]", text(top, R.id.tv_last_content));
    assertEquals(View.VISIBLE, top.findViewById(R.id.iv_mute).getVisibility());
    View hot = row(rv, 1);
    assertEquals("@张三 看一下", text(hot, R.id.tv_last_content));
    // 101 unread messages display as 99+, so the badge is capped above 99.
    assertEquals("99+", text(hot, R.id.tv_unread_count));
    assertEquals(View.GONE, hot.findViewById(R.id.iv_mute).getVisibility());
    assertEquals(View.VISIBLE, rowNamed(rv, "李四").findViewById(R.id.iv_online_status).getVisibility());
    assertEquals(View.GONE, rowNamed(rv, "王芳").findViewById(R.id.iv_online_status).getVisibility());

    TabLayout tabs = main.findViewById(R.id.tab_layout);
    // Tab 1 is the unread filter and tab 2 the mentions filter; the unread tab's title carries the
    // same capped count.
    assertEquals("未读 99+", tabs.getTabAt(1).getText().toString());
    assertTrue(tabs.getTabAt(2).getText().toString().startsWith("@我 "));
    // Selecting a tab filters the same RecyclerView, so names(rv) is read again after each select.
    tabs.getTabAt(1).select();
    assertTrue(names(rv).contains("热闹的群"));
    assertTrue("muted chats are not under unread", !names(rv).contains("置顶的群"));
    tabs.getTabAt(2).select();
    assertTrue(names(rv).contains("热闹的群"));
    tabs.getTabAt(0).select();

    // pull to refresh shows what arrived meanwhile
    String late = newGroup(li, "新来的群", 10001);
    send(li, late, 1, "text", "刚刚发的");
    SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh);
    // setRefreshing only shows the spinner and does not call the listener, hence the shadowRefresh
    // call that follows.
    swipe.setRefreshing(true);
    shadowRefresh(swipe);
    waitFor("refreshed list", () -> names(rv).indexOf("新来的群") == 1);
    // Closes the peer so its socket does not outlive the test.
    liOnline.closeBlocking();
  }

  /** SwipeRefreshLayout calls its listener when the user pulls; Robolectric has no drag. */
  static void shadowRefresh(SwipeRefreshLayout swipe) throws Exception {
    // Depends on the library's private field name mListener: if it is absent, getDeclaredField
    // throws NoSuchFieldException, and if no listener was set, the call below throws
    // NullPointerException.
    java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
    f.setAccessible(true);
    ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
  }

  @Test
  public void listFollowsTheSocketMessagesNewGroupsAndPresence() throws Exception {
    Intent next = logIn("13800000001", "123456");
    String li = serverToken("13800000002");
    String wang = serverToken("13800000003");
    // The app's own socket is bound before the list opens, so that pushed messages and presence
    // changes reach the list.
    ServiceController<WebSocketService> socket = ConversationTest.startSocket(li, "10001");
    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    RecyclerView rv = list(main);
    waitFor("chat list", () -> names(rv).contains("李四"));
    // Marking the private chat with user 10003 as read resets its count, so the two messages below
    // give exactly 2.
    serverPost(serverToken("13800000001"), "enterprise/im/setMsgIsRead", json("toContactId", "10003", "is_group", 0));
    send(wang, "10001", 0, "text", "开会了");
    send(wang, "10001", 0, "text", "快来");
    waitFor("preview and count", () -> "快来".equals(text(rowNamed(rv, "王芳"), R.id.tv_last_content))
        && "2".equals(text(rowNamed(rv, "王芳"), R.id.tv_unread_count)));

    // A group created by another user shows up without any refresh, through the socket alone.
    newGroup(li, "刚建的群", 10001);
    waitFor("new group", () -> names(rv).contains("刚建的群"));

    // The dot follows user 10002's socket: off at first, on once the Peer binds, and off again
    // after it closes.
    assertEquals(View.GONE, rowNamed(rv, "李四").findViewById(R.id.iv_online_status).getVisibility());
    ChatTestSupport.Peer liOnline = new ChatTestSupport.Peer(li, "10002");
    waitFor("online dot", () -> rowNamed(rv, "李四").findViewById(R.id.iv_online_status).getVisibility() == View.VISIBLE);
    liOnline.closeBlocking();
    waitFor("dot gone", () -> rowNamed(rv, "李四").findViewById(R.id.iv_online_status).getVisibility() == View.GONE);
    socket.destroy();
  }

  @Test
  public void searchSplitsContactsAndGroupsAndOpensTheChat() {
    Intent next = logIn("13800000001", "123456");
    newGroup(serverToken("13800000001"), "搜索用的群", 10002);
    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    // The search icon starts SearchActivity with search_type 1.
    main.findViewById(R.id.iv_search).performClick();
    Intent open = shadowOf(main).getNextStartedActivity();
    assertEquals(1, open.getIntExtra("search_type", 0));
    SearchActivity search = Robolectric.buildActivity(SearchActivity.class, open).setup().get();
    RecyclerView friends = search.findViewById(R.id.recycler_friends);
    RecyclerView groups = search.findViewById(R.id.recycler_groups);
    // Re-applies the keyword on every check until the group list fills.
    waitFor("loaded", () -> {
      ((EditText) search.findViewById(R.id.et_search)).setText("搜索");
      return groups.getAdapter().getItemCount() > 0;
    });
    // This keyword matches only the group name, so the contacts list stays empty.
    assertEquals(0, friends.getAdapter().getItemCount());
    ((EditText) search.findViewById(R.id.et_search)).setText("李");
    // This keyword matches one contact and no group, and the empty group section is hidden.
    waitFor("contacts", () -> friends.getAdapter().getItemCount() == 1);
    assertEquals(0, groups.getAdapter().getItemCount());
    assertEquals(View.GONE, search.findViewById(R.id.layout_groups).getVisibility());

    // Tapping the contact opens their private chat and finishes the search screen.
    row(friends, 0).performClick();
    Intent chat = shadowOf(search).getNextStartedActivity();
    assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    assertEquals("10002", chat.getStringExtra("chat_id"));
    assertTrue(search.isFinishing());
    ChatActivity opened = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
    RecyclerView msgs = ConversationTest.messages(opened);
    waitFor("history", () -> msgs.getAdapter().getItemCount() > 0);
  }

  @Test
  public void announcementShowsClosesForGoodAndOpensTheNotice() {
    Intent next = logIn("13800000001", "123456");
    // Clearing this cache lets the announcement show even if an earlier run closed it.
    app().getSharedPreferences("announcement_cache", 0).edit().clear().commit();
    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    View bar = main.findViewById(R.id.announcement_bar);
    waitFor("announcement", () -> bar.getVisibility() == View.VISIBLE);
    assertEquals("欢迎使用企业即时通讯，请妥善保管账号密码。", text(bar, R.id.announcement_content));

    // Tapping the bar opens the system notice chat, which has no input row and shows the
    // announcement as its only message.
    bar.performClick();
    Intent notice = shadowOf(main).getNextStartedActivity();
    assertEquals("admin_notice", notice.getStringExtra("chat_id"));
    ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, notice).setup().get();
    assertEquals("系统通知", text(chat.findViewById(android.R.id.content), R.id.tv_title));
    assertEquals(View.GONE, chat.findViewById(R.id.ll_input_row).getVisibility());
    RecyclerView msgs = ConversationTest.messages(chat);
    waitFor("notice shown", () -> msgs.getAdapter().getItemCount() == 1);
    assertEquals("欢迎使用企业即时通讯，请妥善保管账号密码。", ConversationTest.shown(msgs, 0));

    // Closing hides the bar, and a new main screen keeps it hidden, so the closing is stored.
    bar.findViewById(R.id.announcement_close).performClick();
    assertEquals(View.GONE, bar.getVisibility());
    MainActivity later = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    waitFor("list", () -> list(later).getAdapter().getItemCount() > 0);
    assertEquals(View.GONE, later.findViewById(R.id.announcement_bar).getVisibility());
  }

  @Test
  public void plusMenuAddsFriendCreatesGroupAndScans() {
    Intent next = logIn("13800000001", "123456");
    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    // Granted before the scan item is tapped; that item starts a capture activity after its choice
    // dialog.
    shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
    int[] items = {R.id.item_add_friend, R.id.item_create_group, R.id.item_scan};
    List<Intent> started = new ArrayList<>();
    // Each pass opens the popup anew, taps one item and records the activity it started, in the
    // order of items.
    for (int item : items) {
      main.findViewById(R.id.iv_plus).performClick();
      shadowOf(main.getApplication()).getLatestPopupWindow()
          .getContentView().findViewById(item).performClick();
      // The scan item first asks for a source through a list dialog, and the camera entry is
      // picked.
      if (item == R.id.item_scan) ConversationTest.choose("相机扫码");
      started.add(shadowOf(main).getNextStartedActivity());
    }
    assertEquals(SearchUserActivity.class.getName(), started.get(0).getComponent().getClassName());
    assertEquals(UserSelectionActivity.class.getName(), started.get(1).getComponent().getClassName());
    // The create-group item opens user selection with type 1.
    assertEquals(1, started.get(1).getIntExtra("type", 0));
    assertTrue(started.get(2).getComponent().getClassName().contains("Capture"));
  }
}
