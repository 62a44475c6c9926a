/*
 * Sends a location and a contact card from the chat screen's "+" panel, then has the peer send
 * both back and taps the received rows. Outgoing messages are checked on the server through
 * lastSent with the peer's token. Incoming ones arrive through the started WebSocketService and
 * are checked as the last row of the message list. The reply reuses the sent location's extends
 * object, so the coordinates asserted in the geo URI come from the place picked in the search. A
 * final location without an address field checks how the row title is taken from "name|address"
 * content.
 */
package com.android.qwx.qxim.ui.chat;

import static com.android.qwx.qxim.ui.chat.ChatListTest.row;
import static com.android.qwx.qxim.ui.chat.ConversationTest.last;
import static com.android.qwx.qxim.ui.chat.ConversationTest.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.ui.contacts.UserDetailActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.android.qwx.qxim.service.WebSocketService;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LocationCardTest extends AppTestBase {

  static JsonObject lastSent(String token) {
    // The peer's token makes this the receiving side of the conversation with 10001; an empty data
    // array makes get(-1) throw.
    JsonArray h = serverPost(token, "enterprise/im/getMessageList",
        json("toContactId", "10001", "is_group", 0, "page", 1, "limit", 1)).getAsJsonArray("data");
    return h.get(h.size() - 1).getAsJsonObject();
  }

  @Test
  public void locationAndCardAreSentAndOpenTheMapAndTheUser() {
    logIn("13800000001", "123456");
    String li = serverToken("13800000002");
    shadowOf((android.app.Application) app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    ServiceController<WebSocketService> socket = ConversationTest.startSocket(li, "10001");
    ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, ConversationTest.chatWith("10002", "李四")).setup().get();
    RecyclerView msgs = messages(chat);
    waitFor("history", () -> msgs.getAdapter().getItemCount() > 0);

    chat.findViewById(R.id.btn_more).performClick();
    // The "+" panel is itself a dialog, so its entries are found in the latest dialog, and the
    // place picker opened from it becomes the next latest dialog.
    ShadowDialog.getLatestDialog().findViewById(R.id.action_location).performClick();
    Dialog picker = ShadowDialog.getLatestDialog();
    ((EditText) picker.findViewById(R.id.et_search)).setText("外滩");
    RecyclerView places = picker.findViewById(R.id.rv_search_results);
    // Results come from a search that completes later, hence the wait before taking row 0.
    waitFor("places", () -> places.getAdapter().getItemCount() > 0);
    row(places, 0).performClick();
    picker.findViewById(R.id.btn_confirm).performClick();
    waitFor("location sent", () -> "location".equals(lastSent(li).get("type").getAsString()));
    JsonObject place = lastSent(li);
    assertEquals("外滩", place.get("content").getAsString());
    // The latitude of the first search result must match to within 1e-6.
    assertEquals(31.236305, place.getAsJsonObject("extends").get("latitude").getAsDouble(), 1e-6);

    chat.findViewById(R.id.btn_more).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.action_card).performClick();
    Dialog cards = ShadowDialog.getLatestDialog();
    RecyclerView contacts = cards.findViewById(R.id.rv_contacts);
    waitFor("contacts", () -> contacts.getAdapter().getItemCount() > 0);
    // Keeps the last contact row showing the wanted name; if none matches, wang stays -1 and row
    // fails.
    int wang = -1;
    for (int i = 0; i < contacts.getAdapter().getItemCount(); i++) {
      if (ChatListTest.text(row(contacts, i), R.id.tv_name).equals("王芳")) wang = i;
    }
    row(contacts, wang).performClick();
    cards.findViewById(R.id.btn_confirm).performClick();
    waitFor("card sent", () -> "contact".equals(lastSent(li).get("type").getAsString()));
    // The card carries the chosen user's id, 10003, in extends.
    assertEquals("10003", lastSent(li).getAsJsonObject("extends").get("user_id").getAsString());

    // 李四 sends both back; tapping them opens the map and the user
    serverPost(li, "enterprise/im/sendMessage", json("toContactId", "10001", "is_group", 0, "type", "location",
        "content", "外滩", "extends", place.getAsJsonObject("extends")));
    // The peer's reply reaches the chat through the socket started above and appears as the last
    // row of the list.
    waitFor("location row", () -> "location".equals(ConversationTest.messageAt(chat, last(msgs)).getMessageType()));
    row(msgs, last(msgs)).findViewById(R.id.ll_location_container).performClick();
    Intent map = shadowOf(chat).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, map.getAction());
    // The tap opens an ACTION_VIEW intent whose geo URI starts with latitude then longitude, the
    // values of the picked place's extends; the data string serves as the failure message.
    assertTrue(map.getDataString(), map.getDataString().startsWith("geo:31.236305,121.490317"));

    serverPost(li, "enterprise/im/sendMessage", json("toContactId", "10001", "is_group", 0, "type", "contact",
        "content", "王芳", "extends", json("user_id", "10003", "realname", "王芳", "poster", "")));
    waitFor("card row", () -> "contact".equals(ConversationTest.messageAt(chat, last(msgs)).getMessageType()));
    row(msgs, last(msgs)).findViewById(R.id.ll_contact).performClick();
    Intent user = shadowOf(chat).getNextStartedActivity();
    assertEquals(UserDetailActivity.class.getName(), user.getComponent().getClassName());
    // The detail screen is opened for the id in extends, not for the displayed name.
    assertEquals("10003", user.getStringExtra("user_id"));

    // a location whose content is "name|address" and has no address field is titled by the name
    serverPost(li, "enterprise/im/sendMessage", json("toContactId", "10001", "is_group", 0, "type", "location",
        "content", "人民广场|黄浦区", "extends", json("latitude", 31.23, "longitude", 121.47)));
    waitFor("name|address row", () -> "location".equals(ConversationTest.messageAt(chat, last(msgs)).getMessageType()));
    // Only the part before the bar becomes the title.
    assertEquals("人民广场", ChatListTest.text(row(msgs, last(msgs)), R.id.tv_location_title));
    // Destroying the service controller ends the socket this test started.
    socket.destroy();
  }
}
