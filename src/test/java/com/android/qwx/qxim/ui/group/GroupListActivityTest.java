/*
 * Opens the group list from the contacts tab of account 13800000002. It checks tab membership for
 * a group that user manages, search within the current tab, a reload triggered by a group-message
 * broadcast, and opening a group chat from a row. tabList selects a tab and idles the main looper
 * so the tab's fragment exists before its list is read. rows turns a hidden list, which is what an
 * empty result shows, into an empty list. The later steps all read the same managed-tab list, so
 * they depend on that tab staying selected after it is fetched.
 */
package com.android.qwx.qxim.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.ContactsTestSupport;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.ui.MainActivity;
import com.android.qwx.qxim.ui.chat.ChatActivity;
import com.android.qwx.qxim.ui.contacts.ContactListFragmentTest;
import com.google.android.material.tabs.TabLayout;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;

public class GroupListActivityTest extends AppTestBase {

  /**
   * Looks up the page fragment by the tag "f" plus the position, the tag ViewPager2's
   * FragmentStateAdapter gives it. It returns that fragment's RecyclerView.
   */
  private static RecyclerView tabList(GroupListActivity a, int tab) {
    ((TabLayout) a.findViewById(R.id.tabLayout)).getTabAt(tab).select();
    // Without idling, the tab switch and the fragment creation it causes have not run, and
    // findFragmentByTag could return nothing.
    shadowOf(Looper.getMainLooper()).idle();
    GroupListFragment f = (GroupListFragment) a.getSupportFragmentManager().findFragmentByTag("f" + tab);
    return f.getView().findViewById(R.id.recyclerView);
  }

  private static List<String> rows(RecyclerView list) {
    // A list that is not VISIBLE counts as no rows, so a search with no match reads as an empty
    // list, not the stale rows.
    return list.getVisibility() == View.VISIBLE ? ContactsTestSupport.rows(list) : List.of();
  }

  @Test
  public void fourTabsSearchRefreshAndOpen() {
    MainActivity[] main = new MainActivity[1];
    // contactsTab stores the built MainActivity in main[0]. The row at index 1 of the contacts
    // list is what starts the group list, and its intent is captured next.
    RecyclerView contacts = ContactListFragmentTest.contactsTab("13800000002", main);
    contacts.getChildAt(1).performClick();
    Intent open = shadowOf(main[0]).getNextStartedActivity();
    GroupListActivity groups = Robolectric.buildActivity(GroupListActivity.class, open).setup().get();

    // 李四 manages 项目讨论组: it shows on "all" and "managed", not on "created"
    assertTrue(rows(tabList(groups, 0)).contains("项目讨论组"));
    assertFalse(rows(tabList(groups, 1)).contains("项目讨论组"));
    // This list is kept and reused by the search and reload checks below, because both act on the
    // currently selected tab.
    RecyclerView managed = tabList(groups, 2);
    assertEquals(List.of("项目讨论组"), rows(managed));

    // search filters the current tab; no match shows the empty view
    groups.findViewById(R.id.btn_toggle_search).performClick();
    EditText key = groups.findViewById(R.id.et_search);
    key.setText("不存在的群");
    groups.findViewById(R.id.btn_search).performClick();
    // With no match the list is hidden, so rows gives an empty list.
    assertEquals(List.of(), rows(managed));
    key.setText("讨论");
    groups.findViewById(R.id.btn_search).performClick();
    assertEquals(List.of("项目讨论组"), rows(managed));
    // Search is closed before the broadcast, so the reload below is checked with the search field
    // cancelled.
    groups.findViewById(R.id.tv_cancel_search).performClick();

    // a new group message reloads the tab from the server, which also gives the member count
    groups.sendBroadcast(new Intent("NEW_MESSAGE").putExtra("is_group", 1).putExtra("messageType", "text"));
    // Before the reload the row reads just "项目讨论组". After the server answers it becomes "项目讨论组
    // (3人)", which is why this waits for the longer text.
    waitFor("reload", () -> rows(managed).contains("项目讨论组 (3人)"));

    managed.getChildAt(0).performClick();
    Intent chat = shadowOf(groups).getNextStartedActivity();
    assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    // Opening a row starts ChatActivity with the group id "g1" as chat_id and the is_group flag
    // set.
    assertEquals("g1", chat.getStringExtra("chat_id"));
    assertTrue(chat.getBooleanExtra("is_group", false));
  }
}
