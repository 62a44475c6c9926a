/*
 * Checks the contacts tab of the main screen. The first test sets up a pending invitation and
 * covers the order of its rows and headers, the invitation badge, pull to refresh, a jump with the
 * index bar, and the group-chat and system-notice rows. The second test replaces the stored token
 * after login and expects the server's message as a toast over a list that holds only the fixed
 * rows and a zero count. contactsTab is public and static so other tests can reuse it; it hands
 * the activity back through a one-element array.
 */
package com.android.qwx.qxim.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.ContactsTestSupport;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.data.model.GroupInfo;
import com.android.qwx.qxim.ui.MainActivity;
import com.android.qwx.qxim.ui.chat.ChatActivity;
import com.android.qwx.qxim.ui.group.GroupListActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ContactListFragmentTest extends AppTestBase {

  /** Logs in and opens the contacts tab; returns the tab's list once loaded. */
  public static RecyclerView contactsTab(String account, MainActivity[] main) {
    // The array slot is the only way this method returns the activity along with the list.
    main[0] = Robolectric.buildActivity(MainActivity.class, logIn(account, "123456")).setup().get();
    ((BottomNavigationView) main[0].findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_contact);
    // Idling runs the fragment transaction, so the "tab_contact" fragment exists before it is
    // looked up.
    shadowOf(Looper.getMainLooper()).idle();
    RecyclerView list = main[0].getSupportFragmentManager().findFragmentByTag("tab_contact").getView().findViewById(R.id.recycler_view);
    // The footer row ending in the count appears only once the list has loaded.
    waitFor("contacts", () -> ContactsTestSupport.rows(list).stream().anyMatch(r -> r.endsWith("位联系人")));
    return list;
  }

  @Test
  public void contactsTabListsFriendsWithHeadersBadgeAndSpecialRows() {
    String zhao = serverToken("13800000004");
    // 10004 asks to befriend 10001; this pending request is the 1 on the invitation badge.
    serverPost(zhao, "enterprise/friend/add", json("user_id", "10001", "remark", "hi"));

    MainActivity[] mains = new MainActivity[1];
    RecyclerView list = contactsTab("13800000001", mains);
    MainActivity main = mains[0];
    View root = main.getSupportFragmentManager().findFragmentByTag("tab_contact").getView();
    waitFor("badge", () -> ContactsTestSupport.rows(list).get(0).equals("新邀请 1"));
    // The order is three fixed rows, a letter header before each friend, and a footer with the
    // number of friends.
    assertEquals(List.of("新邀请 1", "群聊", "系统通知", "L", "李四 13800000002", "W", "王芳 13800000003", "2位联系人"), ContactsTestSupport.rows(list));

    // pull to refresh reloads and keeps the badge
    SwipeRefreshLayout swipe = root.findViewById(R.id.swipe_refresh);
    ContactsTestSupport.pull(swipe);
    waitFor("refresh", () -> !swipe.isRefreshing());
    assertEquals("新邀请 1", ContactsTestSupport.rows(list).get(0));

    // the index bar jumps to W in a short list
    ContactsTestSupport.rows(list, 120);
    View bar = root.findViewById(R.id.index_bar);
    bar.layout(0, 0, 24, 260);
    long t = SystemClock.uptimeMillis();
    // The bar is 260 px tall; the touch at y = 225 (10 * 22 + 5) must land on W, so W is shown and
    // the top rows scroll away.
    bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 10 * 22 + 5, 0));
    List<String> shown = ContactsTestSupport.rows(list, 120);
    assertTrue(shown.toString(), shown.contains("W") && !shown.contains("新邀请 1"));

    // the group-chat row hands the groups over; the system-notification row opens the notice chat
    list.scrollToPosition(0);
    // The list is laid out again after scrolling, so that child indexes match the rows from the
    // top.
    ContactsTestSupport.rows(list); // lays the rows out again
    list.getChildAt(1).performClick();
    Intent groups = shadowOf(main).getNextStartedActivity();
    assertEquals(GroupListActivity.class.getName(), groups.getComponent().getClassName());
    // The group row passes the already loaded groups in the intent as a serializable list; the
    // role must be carried over too.
    List<GroupInfo> given = (List<GroupInfo>) groups.getSerializableExtra("extra_group_list");
    assertTrue(given.stream().anyMatch(g -> "项目讨论组".equals(g.name) && g.role == 1));
    list.getChildAt(2).performClick();
    Intent notice = shadowOf(main).getNextStartedActivity();
    assertEquals(ChatActivity.class.getName(), notice.getComponent().getClassName());
    assertEquals("admin_notice", notice.getStringExtra("chat_id"));
    ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, notice).setup().get();
    // The notice chat hides the input row, so the chat can only be read.
    assertEquals(View.GONE, chat.findViewById(R.id.ll_input_row).getVisibility());
    RecyclerView messages = chat.findViewById(R.id.rv_messages);
    waitFor("notice", () -> ContactsTestSupport.rows(messages).stream().anyMatch(r -> r.contains("欢迎使用企业即时通讯")));

    // Answers 10004's request with status 2 so that no request is left pending.
    serverPost(serverToken("13800000001"), "enterprise/friend/update",
        json("friend_id", ContactsTestSupport.pendingApplyId("13800000001"), "status", "2"));
  }

  @Test
  public void failedLoadShowsServerMessageAndEmptyList() {
    Intent next = logIn("13800000001", "123456");
    // Login has already succeeded; replacing the stored token makes the tab's next requests fail.
    UserPreferences.saveToken(app(), "expired");
    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_contact);
    shadowOf(Looper.getMainLooper()).idle();
    RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("tab_contact").getView().findViewById(R.id.recycler_view);
    waitFor("failure", () -> ContactsTestSupport.rows(list).contains("0位联系人"));
    // On failure the badge has no number and only the fixed rows and "0" count are shown.
    assertEquals(List.of("新邀请", "群聊", "系统通知", "0位联系人"), ContactsTestSupport.rows(list));
    assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
  }
}
