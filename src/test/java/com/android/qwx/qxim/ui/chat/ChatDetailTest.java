/*
 * Robolectric tests of ChatDetailActivity and ReportActivity, reached from a one-to-one
 * ChatActivity with 10002. The first test has 10002 send a message through the server and opens
 * the detail view from the chat's "+" panel. It then drives the message long-press menu through
 * helpers from ChatListTest and ConversationTest: copy, the report form with its empty-content
 * check, and delete with confirmation. The second test checks that the chat panel's own report
 * entry passes the chat id and name.
 */
package com.android.qwx.qxim.ui.chat;

import static com.android.qwx.qxim.ui.chat.ChatListTest.row;
import static com.android.qwx.qxim.ui.chat.ChatListTest.text;
import static com.android.qwx.qxim.ui.chat.ChatTestSupport.send;
import static com.android.qwx.qxim.ui.chat.ConversationTest.choose;
import static com.android.qwx.qxim.ui.chat.ConversationTest.last;
import static com.android.qwx.qxim.ui.chat.ConversationTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.ui.mine.ReportActivity;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatDetailTest extends AppTestBase {

  @Test
  public void readOnlyViewShowsLastMessagesWithItsMenuAndReports() {
    logIn("13800000001", "123456");
    // The message is sent through the server with 10002's token before any screen opens, so the
    // detail view has it to load.
    send(serverToken("13800000002"), "10001", 0, "text", "详情里的话");
    // the chat's "+" panel opens it
    ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, ConversationTest.chatWith("10002", "李四")).setup().get();
    chat.findViewById(R.id.btn_more).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.action_chat_details).performClick();
    Intent open = shadowOf(chat).getNextStartedActivity();
    assertEquals(ChatDetailActivity.class.getName(), open.getComponent().getClassName());
    assertEquals(0, open.getIntExtra("is_group", -1));
    ChatDetailActivity detail = Robolectric.buildActivity(ChatDetailActivity.class, open).setup().get();
    RecyclerView rv = detail.findViewById(R.id.recycler_view);
    // Waits until the adapter has rows and the last row shows the sent text.
    waitFor("messages", () -> rv.getAdapter().getItemCount() > 0 && "详情里的话".equals(shown(rv, last(rv))));

    row(rv, last(rv)).performLongClick();
    // Compares the five labels that choose returns. After copy is chosen, the clipboard's first
    // item holds the message text.
    assertEquals(List.of("复制", "转发", "引用", "删除", "举报"), choose("复制"));
    ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("详情里的话", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

    row(rv, last(rv)).performLongClick();
    choose("举报");
    Intent report = shadowOf(detail).getNextStartedActivity();
    assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
    // The message report carries the chat id, and the form's header and message lines show the
    // chat name and the message text.
    assertEquals("10002", report.getStringExtra("chat_id"));
    ReportActivity form = Robolectric.buildActivity(ReportActivity.class, report).setup().get();
    assertEquals("举报", ((androidx.appcompat.widget.Toolbar) form.findViewById(R.id.toolbar)).getTitle().toString());
    assertEquals("举报对象：李四", text(form.findViewById(android.R.id.content), R.id.tv_chat_name));
    assertEquals("举报消息：详情里的话", text(form.findViewById(android.R.id.content), R.id.tv_message_content));
    form.findViewById(R.id.btnSubmitReport).performClick();
    // Submitting with empty content leaves the form open. After text is entered and the confirm
    // dialog is accepted, the form finishes and shows the success toast.
    assertTrue(!form.isFinishing());
    ((EditText) form.findViewById(R.id.etReportContent)).setText("骚扰信息");
    form.findViewById(R.id.btnSubmitReport).performClick();
    ChatInfoTest.confirm();
    assertTrue(form.isFinishing());
    assertEquals(form.getString(R.string.report_submit_success), ShadowToast.getTextOfLatestToast());

    detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_report_chat));
    Intent chatReport = shadowOf(detail).getNextStartedActivity();
    assertEquals("李四", chatReport.getStringExtra("chat_name"));
    // Reporting the whole chat from the options menu passes the chat name but no message_id,
    // unlike a message report.
    assertEquals(null, chatReport.getStringExtra("message_id"));

    // The item count is taken before deleting. Scrolling, then measuring and laying out at 480 by
    // 800, binds a view holder for the last position so its row can be long-clicked. After
    // confirming, the adapter holds one fewer row.
    int count = rv.getAdapter().getItemCount();
    rv.scrollToPosition(last(rv));
    rv.measure(0, 0);
    rv.layout(0, 0, 480, 800);
    rv.findViewHolderForAdapterPosition(last(rv)).itemView.performLongClick();
    choose("删除");
    ChatInfoTest.confirm();
    assertEquals(count - 1, rv.getAdapter().getItemCount());
  }

  @Test
  public void chatScreenReportsTheChat() {
    logIn("13800000001", "123456");
    ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, ConversationTest.chatWith("10002", "李四")).setup().get();
    chat.findViewById(R.id.btn_more).performClick();
    // The chat screen's "+" panel has its own report entry, which opens ReportActivity with the
    // chat id and name but no message.
    ShadowDialog.getLatestDialog().findViewById(R.id.action_report).performClick();
    Intent report = shadowOf(chat).getNextStartedActivity();
    assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
    assertEquals("10002", report.getStringExtra("chat_id"));
    assertEquals("李四", report.getStringExtra("chat_name"));
  }
}
