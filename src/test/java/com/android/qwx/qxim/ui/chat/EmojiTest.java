/*
 * Drives the chat screen's emoji panel against the server. A default emoji is sent inside text as
 * an img tag. Two own emojis are uploaded through the picker, and one of them is moved to the
 * front, sent as an emoji message and deleted. Each step is checked both through myEmojis on the
 * server and through shownEmojis on the panel's own list, so the two must agree. The grid puts the
 * own emojis first, then the add tile, then the defaults, so every position is worked out from the
 * starting count n.
 */
package com.android.qwx.qxim.ui.chat;

import static com.android.qwx.qxim.ui.chat.ChatListTest.row;
import static com.android.qwx.qxim.ui.chat.ConversationTest.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;

public class EmojiTest extends AppTestBase {

  static List<String> myEmojis(String token) {
    List<String> urls = new ArrayList<>();
    // The server may return data as a bare array or as an object holding the array under "list";
    // both shapes yield the URLs in server order.
    JsonElement data = serverPost(token, "enterprise/emoji/index", new JsonObject()).get("data");
    JsonArray arr = data.isJsonArray() ? data.getAsJsonArray() : data.getAsJsonObject().getAsJsonArray("list");
    for (JsonElement e : arr) urls.add(e.getAsJsonObject().get("url").getAsString());
    return urls;
  }

  static JsonObject lastSent(String token) {
    // Called with the peer's token, so this one-message page is the conversation as seen from the
    // receiving side; an empty data array makes get(-1) throw.
    JsonArray h = serverPost(token, "enterprise/im/getMessageList",
        json("toContactId", "10001", "is_group", 0, "page", 1, "limit", 1)).getAsJsonArray("data");
    return h.get(h.size() - 1).getAsJsonObject();
  }

  /** The user's own emojis as the panel holds them. */
  @SuppressWarnings("unchecked")
  static List<String> shownEmojis(ChatActivity chat) {
    try {
      // The panel's list is read from the private customEmojis field; a renamed field surfaces as
      // IllegalStateException and a different element type as ClassCastException.
      java.lang.reflect.Field f = ChatActivity.class.getDeclaredField("customEmojis");
      f.setAccessible(true);
      List<String> urls = new ArrayList<>();
      for (com.android.qwx.qxim.network.ApiService.EmojiItem e : (List<com.android.qwx.qxim.network.ApiService.EmojiItem>) f.get(chat)) urls.add(e.url);
      return urls;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  static void addOwn(ChatActivity chat, RecyclerView grid, int plusTile, String name) {
    row(grid, plusTile).performClick();
    // getNextStartedActivity hands over the picker intent the tile started. The stream is
    // registered before the result is delivered so the activity can read the picked bytes.
    Intent picker = shadowOf(chat).getNextStartedActivity();
    Uri uri = Uri.parse("content://picked/" + name);
    shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[] {1, 2}));
    shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
  }

  @Test
  public void defaultAndOwnEmojisAddedMovedDeletedAndSent() {
    logIn("13800000001", "123456");
    String me = serverToken("13800000001");
    String li = serverToken("13800000002");
    // Counted before the chat opens, so emojis the account already has only shift the expected
    // grid positions.
    int n = myEmojis(me).size();
    ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, ConversationTest.chatWith("10002", "李四")).setup().get();
    chat.findViewById(R.id.btn_emoji).performClick();
    FrameLayout panel = chat.findViewById(R.id.emoji_panel_container);
    assertEquals(View.VISIBLE, panel.getVisibility());
    RecyclerView grid = (RecyclerView) panel.getChildAt(0);
    waitFor("grid", () -> grid.getAdapter().getItemCount() > 1);

    // a default emoji goes into the text as a picture
    waitFor("own emojis loaded", () -> shownEmojis(chat).size() == n);
    // With n own emojis, positions 0 to n-1 hold them, n is the add tile and n+1 is the first
    // default; for n = 3 this taps position 4.
    row(grid, n + 1).performClick();
    chat.findViewById(R.id.btn_send).performClick();
    waitFor("sent with picture", () -> lastSent(li).get("content").getAsString().matches("<img src=\".*/static/img/emoji/twitter/1\\.png\">"));

    addOwn(chat, grid, n, "one");
    waitFor("grid shows it", () -> myEmojis(me).size() == n + 1 && shownEmojis(chat).size() == n + 1);
    // After the first upload the add tile has moved one place, from n to n+1.
    addOwn(chat, grid, n + 1, "two");
    waitFor("second own emoji", () -> myEmojis(me).size() == n + 2);
    List<String> before = myEmojis(me);
    waitFor("grid shows both", () -> shownEmojis(chat).equals(before));
    // The newest upload is last in server order, at index n+1 of n+2 entries, and sits at grid
    // position n+1 just before the add tile.
    String added = before.get(n + 1);
    row(grid, n + 1).performLongClick();
    choose("移到最前");
    waitFor("moved", () -> myEmojis(me).get(0).equals(added) && shownEmojis(chat).get(0).equals(added));

    // After the move, position 0 holds the uploaded emoji, so this tap sends it as an emoji-type
    // message whose content is its URL.
    row(grid, 0).performClick();
    waitFor("sent as emoji", () -> "emoji".equals(lastSent(li).get("type").getAsString())
        && added.equals(lastSent(li).get("content").getAsString()));

    row(grid, 0).performLongClick();
    choose("删除");
    waitFor("deleted", () -> !myEmojis(me).contains(added) && myEmojis(me).size() == n + 1);
    // The moved and sent emoji must be an upload, with a URL under the server's uploads path.
    assertTrue(added.startsWith(server().apiBase() + "uploads/"));
  }
}
