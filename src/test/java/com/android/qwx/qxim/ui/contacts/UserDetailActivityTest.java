/*
 * Covers user search and the user detail screen against the live test server. A search finds
 * 10004, whose detail offers "add"; the request is accepted on the server directly, and the
 * reopened detail then deletes the friendship. A friend's detail must start a dial, a mail
 * chooser, a video call and a one-to-one chat. The user's own detail still offers "add" and shows
 * the server's refusal as a toast.
 */
package com.android.qwx.qxim.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.ContactsTestSupport;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.ui.call.VideoCallActivity;
import com.android.qwx.qxim.ui.chat.ChatActivity;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UserDetailActivityTest extends AppTestBase {

  private static String text(android.app.Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  @Test
  public void searchFindsUserAndDetailAddsFriendThenDeletes() {
    logIn("13800000001", "123456");
    SearchUserActivity search = Robolectric.buildActivity(SearchUserActivity.class).setup().get();
    EditText key = search.findViewById(R.id.et_search);
    // An empty keyword is refused with a toast before any request is made.
    search.findViewById(R.id.btn_search).performClick();
    assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());
    key.setText("nobody-like-this");
    search.findViewById(R.id.btn_search).performClick();
    TextView empty = search.findViewById(R.id.tv_empty);
    // A keyword with no match fills the empty view's text instead of the list.
    waitFor("empty result", () -> "未找到相关用户".equals(empty.getText().toString()));
    assertEquals(View.VISIBLE, search.findViewById(R.id.empty_view).getVisibility());

    key.setText("zhaomin");
    search.findViewById(R.id.btn_search).performClick();
    RecyclerView list = search.findViewById(R.id.recycler_view);
    waitFor("result", () -> list.getVisibility() == View.VISIBLE);
    java.util.List<String> rows = ContactsTestSupport.rows(list);
    // One match, 10004, and its row carries the "add" action because they are not yet friends.
    assertEquals(java.util.List.of("赵敏 13800000004 添加"), rows);
    list.getChildAt(0).performClick();
    Intent open = shadowOf(search).getNextStartedActivity();
    assertEquals("10004", open.getStringExtra("user_id"));

    UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class, open).setup().get();
    waitFor("detail", () -> detail.findViewById(R.id.btn_add_friend).getVisibility() == View.VISIBLE);
    assertEquals("赵敏", text(detail, R.id.tv_user_name));
    assertEquals("13800000004", text(detail, R.id.tv_phone));
    assertEquals("女", text(detail, R.id.tv_gender));
    // "Send message" is hidden for someone who is not a friend.
    assertEquals(View.GONE, detail.findViewById(R.id.btn_send_message).getVisibility());

    detail.findViewById(R.id.btn_add_friend).performClick();
    AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The toast is read through String.valueOf, so the wait does not fail while no toast exists
    // yet.
    waitFor("sent", () -> "好友申请已发送".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    // the other user sees the application and accepts it
    String zhao = serverToken("13800000004");
    String applyId = ContactsTestSupport.pendingApplyId("13800000004");
    // Status 1 accepts, and the server reports success with code 0.
    JsonObject accepted = serverPost(zhao, "enterprise/friend/update", json("friend_id", applyId, "status", "1"));
    assertEquals(0, accepted.get("code").getAsInt());

    // A fresh screen loads the new friendship; the first screen is not refreshed.
    ActivityController<UserDetailActivity> again = Robolectric.buildActivity(UserDetailActivity.class, open).setup();
    UserDetailActivity friend = again.get();
    waitFor("friend", () -> friend.findViewById(R.id.btn_delete_friend).getVisibility() == View.VISIBLE);
    assertEquals(View.GONE, friend.findViewById(R.id.btn_add_friend).getVisibility());
    friend.findViewById(R.id.btn_delete_friend).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Deleting finishes the screen once the server has confirmed.
    waitFor("deleted", friend::isFinishing);
    JsonObject info = serverPost(zhao, "enterprise/im/getUserInfo", json("user_id", "10001"));
    // On the other side, the friend field of 10001 is JSON null after the delete.
    assertTrue(info.getAsJsonObject("data").get("friend").isJsonNull());
  }

  @Test
  public void friendDetailDialsMailsChatsAndCalls() {
    logIn("13800000001", "123456");
    Intent open = new Intent(app(), UserDetailActivity.class).putExtra("user_id", "10002");
    UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class, open).setup().get();
    waitFor("detail", () -> detail.findViewById(R.id.btn_send_message).getVisibility() == View.VISIBLE);
    assertEquals("男", text(detail, R.id.tv_gender));

    detail.findViewById(R.id.ll_phone).performClick();
    Intent dial = shadowOf(detail).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:13800000002", dial.getDataString());
    detail.findViewById(R.id.ll_email).performClick();
    // The mail row starts a chooser, and the mail intent is inside it under EXTRA_INTENT.
    Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("lisi@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

    detail.findViewById(R.id.btn_rtc_call).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
    Intent call = shadowOf(detail).getNextStartedActivity();
    assertEquals(VideoCallActivity.class.getName(), call.getComponent().getClassName());
    assertTrue(call.getBooleanExtra("is_video", false));

    detail.findViewById(R.id.btn_send_message).performClick();
    Intent chat = shadowOf(detail).getNextStartedActivity();
    assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    assertEquals("李四", chat.getStringExtra("chat_name"));
    // The default of true makes the check fail unless the chat was opened as one-to-one.
    assertFalse(chat.getBooleanExtra("is_group", true));

    // my own profile offers "add", and the server's refusal is shown
    UserDetailActivity me = Robolectric.buildActivity(UserDetailActivity.class,
        new Intent(app(), UserDetailActivity.class).putExtra("user_id", "10001")).setup().get();
    // The screen offers "add" on the user's own profile; only the server refuses it.
    waitFor("own detail", () -> me.findViewById(R.id.btn_add_friend).getVisibility() == View.VISIBLE);
    me.findViewById(R.id.btn_add_friend).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor("refused", () -> "不能添加自己为好友".equals(ShadowToast.getTextOfLatestToast()));
  }
}
