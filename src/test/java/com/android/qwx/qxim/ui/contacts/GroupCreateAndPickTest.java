/*
 * Creates groups and picks members through both selector screens. ContactSelectionActivity mode 1
 * and UserSelectionActivity type 1 each create a group and open its chat, and the server's group
 * list for a chosen member must then contain it. Mode 2 and type 2 only return the chosen ids, and
 * already existing members are shown checked and locked. The click helper relies on the visible
 * children being in the same order as the rows.
 */
package com.android.qwx.qxim.ui.contacts;

import static com.android.qwx.qxim.ContactsTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.ui.chat.ChatActivity;
import com.google.gson.JsonElement;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class GroupCreateAndPickTest extends AppTestBase {

  private static void click(RecyclerView list, String row) {
    List<String> shown = rows(list);
    // Fails with the shown rows when the row is missing, before any click is tried.
    assertTrue(shown.toString(), shown.contains(row));
    list.getChildAt(shown.indexOf(row)).performClick();
  }

  /**
   * Scans up to 200 groups of the account for the id; a group beyond the first page would read as
   * absent.
   */
  private static boolean groupOf(String account, String gid) {
    for (JsonElement g : serverPost(serverToken(account), "enterprise/group/getGroupList",
        json("page", "1", "limit", "200", "type", "0")).getAsJsonArray("data")) {
      if (g.getAsJsonObject().get("id").getAsString().equals(gid)) return true;
    }
    return false;
  }

  @Test
  public void createGroupFromBothSelectors() {
    logIn("13800000001", "123456");
    // ContactSelectionActivity mode 1, as the chat info screen opens it
    Activity pick = Robolectric.buildActivity(ContactSelectionActivity.class,
        new Intent(app(), ContactSelectionActivity.class).putExtra("selection_type", 1)).setup().get();
    RecyclerView contacts = pick.findViewById(R.id.rv_contacts);
    waitFor("contacts", () -> rows(contacts).size() == 2);
    pick.findViewById(R.id.tv_complete).performClick();
    // Completing with nothing selected only shows a toast and keeps the screen open.
    assertEquals("请选择至少一个联系人", ShadowToast.getTextOfLatestToast());
    ((EditText) pick.findViewById(R.id.et_search)).setText("王");
    // The search box filters the list at once, leaving only the match.
    assertEquals(List.of("王芳"), rows(contacts));
    click(contacts, "王芳");
    assertEquals("已选 1 人", ((TextView) pick.findViewById(R.id.tv_selected_count)).getText().toString());
    pick.findViewById(R.id.tv_complete).performClick();
    waitFor("created", pick::isFinishing);
    Intent chat = shadowOf(pick).getNextStartedActivity();
    assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    // This path creates the group under a fixed default name.
    assertEquals("新群聊", chat.getStringExtra("chat_name"));
    // 10003 was the only pick, and it must now be a member of the new group.
    assertTrue(groupOf("13800000003", chat.getStringExtra("chat_id")));

    // UserSelectionActivity type 1, as the chat list's menu opens it: 2 or more members, built name
    Activity users = Robolectric.buildActivity(UserSelectionActivity.class,
        new Intent(app(), UserSelectionActivity.class).putExtra("type", 1)).setup().get();
    RecyclerView list = users.findViewById(R.id.recycler_view);
    waitFor("users", () -> rows(list).size() == 2);
    click(list, "李四 13800000002");
    users.findViewById(R.id.btn_complete).performClick();
    // One pick is refused, because type 1 needs at least two users.
    assertEquals("创建群聊至少需要选择2个用户", ShadowToast.getTextOfLatestToast());
    click(list, "王芳 13800000003");
    users.findViewById(R.id.btn_complete).performClick();
    waitFor("created", users::isFinishing);
    Intent chat2 = shadowOf(users).getNextStartedActivity();
    // The name is the picked names joined by "、" with the default name added.
    assertEquals("李四、王芳新群聊", chat2.getStringExtra("chat_name"));
    assertEquals(Activity.RESULT_OK, shadowOf(users).getResultCode());
    assertEquals("create_group", shadowOf(users).getResultIntent().getStringExtra("action"));
    String gid = shadowOf(users).getResultIntent().getStringExtra("group_id");
    // The result intent carries the same group id as the chat that was opened.
    assertEquals(chat2.getStringExtra("chat_id"), gid);
    assertTrue(groupOf("13800000002", gid));
  }

  @Test
  public void pickMembersReturnsTheirIds() {
    logIn("13800000001", "123456");
    ArrayList<String> members = new ArrayList<>(List.of("10001", "10002"));
    Activity pick = Robolectric.buildActivity(ContactSelectionActivity.class,
        new Intent(app(), ContactSelectionActivity.class).putExtra("selection_type", 2)
            .putExtra("group_id", "g1").putStringArrayListExtra("existing_member_ids", members)).setup().get();
    RecyclerView contacts = pick.findViewById(R.id.rv_contacts);
    waitFor("contacts", () -> rows(contacts).size() == 2);
    // 10001 and 10002 are passed in as existing members, so 10002's box starts checked and
    // disabled.
    CheckBox li = contacts.getChildAt(rows(contacts).indexOf("李四")).findViewById(R.id.cb_select);
    assertTrue(li.isChecked());
    assertFalse(li.isEnabled());
    // Clicking the locked row changes nothing, so only 10003 is returned.
    click(contacts, "李四");
    click(contacts, "王芳");
    pick.findViewById(R.id.tv_complete).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
    assertEquals(List.of("10003"), shadowOf(pick).getResultIntent().getStringArrayListExtra("selected_user_ids"));

    Activity users = Robolectric.buildActivity(UserSelectionActivity.class,
        new Intent(app(), UserSelectionActivity.class).putExtra("type", 2)).setup().get();
    RecyclerView list = users.findViewById(R.id.recycler_view);
    waitFor("users", () -> rows(list).size() == 2);
    click(list, "王芳 13800000003");
    users.findViewById(R.id.btn_complete).performClick();
    Intent result = shadowOf(users).getResultIntent();
    assertEquals("invite_members", result.getStringExtra("action"));
    // Type 2 returns the ids as a string array under the invite action instead of creating a
    // group.
    assertEquals("10003", result.getStringArrayExtra("user_ids")[0]);
  }
}
