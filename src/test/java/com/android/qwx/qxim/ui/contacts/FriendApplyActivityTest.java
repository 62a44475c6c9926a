/*
 * Covers friend requests on both sides. Account 10002 accepts a request from the contacts badge,
 * and the test then checks the sender's sent list, the refreshed contacts tab and the "send
 * message" button. Account 10004 rejects a request, pages past the first ten received rows, and
 * then sees its own pending request on the sent tab. Each test finishes by undoing what it set up
 * on the server.
 */
package com.android.qwx.qxim.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.ContactsTestSupport;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.ui.MainActivity;
import com.android.qwx.qxim.ui.chat.ChatActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class FriendApplyActivityTest extends AppTestBase {

  /**
   * Presses one button of the latest AlertDialog, which here is the confirm dialog for a request.
   */
  private static void answer(int button) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
  }

  @Test
  public void acceptingMakesFriendsAndUpdatesContactsAndBadge() {
    String zhao = serverToken("13800000004");
    // 10004 asks 10002; the remark must appear as a message on the row.
    serverPost(zhao, "enterprise/friend/add", json("user_id", "10002", "remark", "我是赵敏"));

    ActivityController<MainActivity> mainCtl = Robolectric.buildActivity(MainActivity.class, logIn("13800000002", "123456")).setup();
    MainActivity main = mainCtl.get();
    ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_contact);
    shadowOf(Looper.getMainLooper()).idle();
    RecyclerView contacts = main.getSupportFragmentManager().findFragmentByTag("tab_contact").getView().findViewById(R.id.recycler_view);
    waitFor("badge", () -> ContactsTestSupport.rows(contacts).contains("新邀请 1"));
    contacts.getChildAt(0).performClick();
    Intent open = shadowOf(main).getNextStartedActivity();

    ActivityController<FriendApplyActivity> ctl = Robolectric.buildActivity(FriendApplyActivity.class, open).setup();
    FriendApplyActivity apply = ctl.get();
    RecyclerView list = apply.findViewById(R.id.recycler_view);
    waitFor("applies", () -> list.getVisibility() == View.VISIBLE);
    assertTrue(ContactsTestSupport.rows(list).get(0).startsWith("赵敏 13800000004 申请添加你为好友"));
    assertTrue(ContactsTestSupport.rows(list).get(0).contains("留言：我是赵敏"));
    list.getChildAt(0).findViewById(R.id.btnHandleApply).performClick();
    answer(DialogInterface.BUTTON_POSITIVE);
    waitFor("accepted", () -> ((TextView) list.getChildAt(0).findViewById(R.id.tvStatus)).getText().toString().equals("已同意"));
    // Accepting sets a result code that tells the contacts tab to reload.
    assertEquals(FriendApplyActivity.RESULT_REFRESH_CONTACTS, shadowOf(apply).getResultCode());

    // the sent tab of the other side shows it accepted
    List<String> sent = ContactsTestSupport.rowsOf(serverPost(zhao, "enterprise/friend/index", json("page", "1", "limit", "10", "is_mine", "1")));
    // The first value in 10004's first sent row is "1", the status that accept writes.
    assertEquals("1", sent.get(0));

    // back on the contacts tab: the new friend is listed and the badge is gone
    mainCtl.pause().resume();
    waitFor("contacts", () -> ContactsTestSupport.rows(contacts).contains("赵敏 13800000004"));
    assertEquals("新邀请", ContactsTestSupport.rows(contacts).get(0));

    list.getChildAt(0).findViewById(R.id.btnSendMessage).performClick();
    Intent chat = shadowOf(apply).getNextStartedActivity();
    assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    // The chat opens with the new friend's id, 10004.
    assertEquals("10004", chat.getStringExtra("chat_id"));

    // Deletes the friendship so that later tests start without it.
    serverPost(zhao, "enterprise/friend/del", json("id", "10002"));
  }

  @Test
  public void sentTabRejectAndPagingPastTen() {
    String wang = serverToken("13800000003");
    String zhao = serverToken("13800000004");
    // 10004 asks 10003, which gives 10004's sent tab the pending row checked at the end.
    serverPost(zhao, "enterprise/friend/add", json("user_id", "10003", "remark", "回访"));
    for (int k = 0; k < 11; k++) {
      // Eleven requests from 10003; the first ten are answered with status 2, and the one from k =
      // 10 stays pending.
      serverPost(wang, "enterprise/friend/add", json("user_id", "10004", "remark", "第" + k + "次"));
      if (k < 10) serverPost(zhao, "enterprise/friend/update", json("friend_id", ContactsTestSupport.pendingApplyId("13800000004"), "status", "2"));
    }
    logIn("13800000004", "123456");
    // Built with no extras, so it opens on the received tab.
    FriendApplyActivity apply = Robolectric.buildActivity(FriendApplyActivity.class).setup().get();
    RecyclerView list = apply.findViewById(R.id.recycler_view);
    waitFor("applies", () -> list.getVisibility() == View.VISIBLE);
    assertEquals(10, list.getAdapter().getItemCount());
    // The newest request comes first, so row 0 is the one from k = 10.
    assertTrue(ContactsTestSupport.rows(list).get(0).contains("第10次"));
    list.getChildAt(0).findViewById(R.id.btnHandleApply).performClick();
    answer(DialogInterface.BUTTON_NEGATIVE);
    waitFor("rejected", () -> ((TextView) list.getChildAt(0).findViewById(R.id.tvStatus)).getText().toString().equals("已拒绝"));

    // Laid out 300 px tall, so the ten rows overflow and scrolling to the end asks for page 2.
    ContactsTestSupport.rows(list, 300); // a screen that the ten rows overflow
    list.scrollBy(0, 100000);
    waitFor("next page", () -> list.getAdapter().getItemCount() >= 11);

    ((TabLayout) apply.findViewById(R.id.tab_layout)).getTabAt(1).select();
    waitFor("sent tab", () -> list.getVisibility() == View.VISIBLE
        && ContactsTestSupport.rows(list).get(0).startsWith("王芳 13800000003 请求添加对方为好友"));
    assertTrue(ContactsTestSupport.rows(list).get(0).endsWith("等待验证"));
    // 10003 answers 10004's pending request with status 2.
    serverPost(wang, "enterprise/friend/update", json("friend_id", ContactsTestSupport.pendingApplyId("13800000003"), "status", "2"));
  }
}
