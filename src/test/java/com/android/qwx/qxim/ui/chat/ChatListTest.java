package com.android.qwx.qxim.ui.chat;

import static com.android.qwx.qxim.ui.chat.ChatTestSupport.array;
import static com.android.qwx.qxim.ui.chat.ChatTestSupport.call;
import static com.android.qwx.qxim.ui.chat.ChatTestSupport.json;
import static com.android.qwx.qxim.ui.chat.ChatTestSupport.newGroup;
import static com.android.qwx.qxim.ui.chat.ChatTestSupport.send;
import static com.android.qwx.qxim.ui.chat.ChatTestSupport.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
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
    RecyclerView.Adapter<RecyclerView.ViewHolder> a = rv.getAdapter();
    RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
    a.bindViewHolder(h, i);
    return h.itemView;
  }

  static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  static List<String> names(RecyclerView rv) {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < rv.getAdapter().getItemCount(); i++) names.add(text(row(rv, i), R.id.tv_display_name));
    return names;
  }

  static View rowNamed(RecyclerView rv, String name) {
    int i = names(rv).indexOf(name);
    assertTrue(name + " in " + names(rv), i >= 0);
    return row(rv, i);
  }

  @Test
  public void tabsCountsPinnedFirstPreviewsBadgesMarksAndPullToRefresh() throws Exception {
    Intent next = logIn("13800000001", "123456");
    String me = token("13800000001");
    String li = token("13800000002");
    String pinned = newGroup(li, "置顶的群", 10001);
    send(li, pinned, 1, "image", server().apiBase() + "uploads/1.png");
    call(me, "enterprise/im/setChatTop", json("id", pinned, "is_group", 1, "is_top", 1));
    call(me, "enterprise/im/isNotice", json("id", pinned, "is_group", 1, "is_notice", 0));
    send(token("13800000003"), "10001", 0, "text", "在吗");
    String busy = newGroup(li, "热闹的群", 10001);
    for (int i = 0; i < 100; i++) send(li, busy, 1, "text", "第" + i + "条");
    call(li, "enterprise/im/sendMessage", json("toContactId", busy, "is_group", 1, "type", "text",
        "content", "@张三 看一下", "at", array(10001)));
    ChatTestSupport.Peer liOnline = new ChatTestSupport.Peer(li, "10002");

    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    RecyclerView rv = list(main);
    waitFor("chat list", () -> rv.getAdapter().getItemCount() > 0);

    List<String> names = names(rv);
    assertEquals("置顶的群", names.get(0));
    assertEquals("热闹的群", names.get(1));
    View top = row(rv, 0);
    assertEquals("[图片]", text(top, R.id.tv_last_content));
    assertEquals(View.VISIBLE, top.findViewById(R.id.iv_mute).getVisibility());
    View hot = row(rv, 1);
    assertEquals("@张三 看一下", text(hot, R.id.tv_last_content));
    assertEquals("99+", text(hot, R.id.tv_unread_count));
    assertEquals(View.GONE, hot.findViewById(R.id.iv_mute).getVisibility());
    assertEquals(View.VISIBLE, rowNamed(rv, "李四").findViewById(R.id.iv_online_status).getVisibility());
    assertEquals(View.GONE, rowNamed(rv, "王芳").findViewById(R.id.iv_online_status).getVisibility());

    TabLayout tabs = main.findViewById(R.id.tab_layout);
    assertEquals("未读 99+", tabs.getTabAt(1).getText().toString());
    assertTrue(tabs.getTabAt(2).getText().toString().startsWith("@我 "));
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
    swipe.setRefreshing(true);
    shadowRefresh(swipe);
    waitFor("refreshed list", () -> names(rv).indexOf("新来的群") == 1);
    liOnline.closeBlocking();
  }

  /** SwipeRefreshLayout calls its listener when the user pulls; Robolectric has no drag. */
  static void shadowRefresh(SwipeRefreshLayout swipe) throws Exception {
    java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
    f.setAccessible(true);
    ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
  }

  @Test
  public void listFollowsTheSocketMessagesNewGroupsAndPresence() throws Exception {
    Intent next = logIn("13800000001", "123456");
    String li = token("13800000002");
    String wang = token("13800000003");
    ServiceController<WebSocketService> socket = ConversationTest.startSocket(li, "10001");
    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    RecyclerView rv = list(main);
    waitFor("chat list", () -> names(rv).contains("李四"));
    call(token("13800000001"), "enterprise/im/setMsgIsRead", json("toContactId", "10003", "is_group", 0));
    send(wang, "10001", 0, "text", "开会了");
    send(wang, "10001", 0, "text", "快来");
    waitFor("preview and count", () -> "快来".equals(text(rowNamed(rv, "王芳"), R.id.tv_last_content))
        && "2".equals(text(rowNamed(rv, "王芳"), R.id.tv_unread_count)));

    newGroup(li, "刚建的群", 10001);
    waitFor("new group", () -> names(rv).contains("刚建的群"));

    assertEquals(View.GONE, rowNamed(rv, "李四").findViewById(R.id.iv_online_status).getVisibility());
    ChatTestSupport.Peer liOnline = new ChatTestSupport.Peer(li, "10002");
    waitFor("online dot", () -> rowNamed(rv, "李四").findViewById(R.id.iv_online_status).getVisibility() == View.VISIBLE);
    liOnline.closeBlocking();
    waitFor("dot gone", () -> rowNamed(rv, "李四").findViewById(R.id.iv_online_status).getVisibility() == View.GONE);
    socket.destroy();
  }
}
