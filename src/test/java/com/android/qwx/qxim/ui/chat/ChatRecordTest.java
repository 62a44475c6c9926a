/*
 * Checks the chat record screen, reached from group info, for paging, type tabs and keyword search
 * over a group's history. The test builds fifteen messages, fourteen texts and one image, so that
 * page sizes and orders can be asserted. contents reads each record row's message text through
 * ChatListTest.row.
 */
package com.android.qwx.qxim.ui.chat;

import static com.android.qwx.qxim.ui.chat.ChatListTest.row;
import static com.android.qwx.qxim.ui.chat.ChatListTest.text;
import static com.android.qwx.qxim.ui.chat.ChatTestSupport.newGroup;
import static com.android.qwx.qxim.ui.chat.ChatTestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.R;
import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class ChatRecordTest extends AppTestBase {

  static List<String> contents(RecyclerView rv) {
    List<String> out = new ArrayList<>();
    // Rows are read through fresh bindings, so the result reflects the adapter's data and not what
    // is laid out.
    for (int i = 0; i < rv.getAdapter().getItemCount(); i++) out.add(text(row(rv, i), R.id.tv_message_content));
    return out;
  }

  @Test
  public void historyByTypeTabKeywordAndPages() {
    logIn("13800000001", "123456");
    String me = serverToken("13800000001");
    String gid = newGroup(me, "记录的群", 10002);
    for (int i = 1; i <= 14; i++) send(me, gid, 1, "text", "记录" + i);
    send(me, gid, 1, "image", server().apiBase() + "uploads/x.png");

    ChatInfoActivity info = ChatInfoTest.openInfo(ChatInfoTest.group(gid, "记录的群"));
    info.findViewById(R.id.search_messages_layout).performClick();
    ChatRecordActivity record = Robolectric.buildActivity(ChatRecordActivity.class,
        shadowOf(info).getNextStartedActivity()).setup().get();
    RecyclerView rv = record.findViewById(R.id.rv_messages);
    // The first page holds ten items, the newest ones in oldest-first order: texts 6 to 14 and the
    // image, so text 6 comes first.
    waitFor("page 1", () -> rv.getAdapter().getItemCount() == 10);
    assertEquals("记录6", contents(rv).get(0));

    // The next page holds the older rest: texts 1 to 5 and one more item, six in all.
    record.findViewById(R.id.btn_next).performClick();
    waitFor("page 2", () -> contents(rv).contains("记录1"));
    assertEquals(6, rv.getAdapter().getItemCount());
    record.findViewById(R.id.btn_previous).performClick();
    waitFor("back to page 1", () -> !contents(rv).contains("记录1"));
    assertEquals(10, rv.getAdapter().getItemCount());

    TabLayout tabs = record.findViewById(R.id.tab_layout);
    // Tab 2 filters to images, and there is exactly one.
    tabs.getTabAt(2).select();
    waitFor("images", () -> rv.getAdapter().getItemCount() == 1);
    tabs.getTabAt(0).select();
    waitFor("all", () -> rv.getAdapter().getItemCount() == 10);

    // The search bar is shown through the menu item, and the keyword is applied only when the
    // search button is pressed.
    record.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
    ((EditText) record.findViewById(R.id.et_search)).setText("记录1");
    record.findViewById(R.id.btn_search).performClick();
    waitFor("keyword", () -> contents(rv).equals(List.of("记录10", "记录11", "记录12", "记录13", "记录14")));
  }
}
