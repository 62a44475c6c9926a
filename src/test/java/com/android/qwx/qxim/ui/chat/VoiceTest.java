/*
 * Records a voice message in a one-to-one chat with 10002, checks what the server stores, and then
 * plays it back in the sent row. Robolectric has no microphone, so the test writes bytes into the
 * screen's private record file by reflection while the hold area is pressed. Playback is driven by
 * registering a length for the stored URL with ShadowMediaPlayer and advancing the main looper
 * past that length.
 */
package com.android.qwx.qxim.ui.chat;

import static com.android.qwx.qxim.ui.chat.ChatListTest.row;
import static com.android.qwx.qxim.ui.chat.ConversationTest.last;
import static com.android.qwx.qxim.ui.chat.ConversationTest.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class VoiceTest extends AppTestBase {

  /**
   * Sends a single touch at (10, 10) with equal down and event times, straight to the view, so the
   * view's own touch handler sees it.
   */
  static void touch(View v, int action) {
    v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0));
  }

  @Test
  public void recordSendAndPlayAVoiceMessage() throws Exception {
    logIn("13800000001", "123456");
    String li = serverToken("13800000002");
    shadowOf((Application) app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, ConversationTest.chatWith("10002", "李四")).setup().get();
    RecyclerView msgs = messages(chat);
    waitFor("history", () -> msgs.getAdapter().getItemCount() > 0);

    chat.findViewById(R.id.btn_voice).performClick();
    View hold = chat.findViewById(R.id.voice_hold_area);
    assertEquals(View.VISIBLE, chat.findViewById(R.id.voice_hold_container).getVisibility());
    touch(hold, MotionEvent.ACTION_DOWN);
    // A press released at once is too short, so nothing is sent and a toast appears instead.
    touch(hold, MotionEvent.ACTION_UP);
    assertEquals("说话时间太短", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    touch(hold, MotionEvent.ACTION_DOWN);
    // the microphone: the recorder writes into the file the screen chose
    java.lang.reflect.Field f = ChatActivity.class.getDeclaredField("recordFile");
    f.setAccessible(true);
    // Four bytes are enough to give the upload some content.
    Files.write(((File) f.get(chat)).toPath(), new byte[] {0, 0, 0, 24});
    // A press held for about 1.1 s yields the duration of 1 asserted below.
    Thread.sleep(1100); // speaking
    touch(hold, MotionEvent.ACTION_UP);

    JsonObject[] voice = new JsonObject[1];
    waitFor("李四 has it", () -> {
      // Page 1 with limit 1, read from 10002's side; the last element must be the voice message.
      JsonArray h = serverPost(li, "enterprise/im/getMessageList", json("toContactId", "10001", "is_group", 0, "page", 1, "limit", 1)).getAsJsonArray("data");
      voice[0] = h.get(h.size() - 1).getAsJsonObject();
      return "voice".equals(voice[0].get("type").getAsString());
    });
    assertEquals(1, voice[0].getAsJsonObject("extends").get("duration").getAsInt());

    String url = voice[0].get("content").getAsString();
    // Registers a 3000 ms length for the stored URL so the shadow player can prepare and complete
    // it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
    waitFor("sent row", () -> "succeed".equals(ConversationTest.messageAt(chat, last(msgs)).getStatus()));
    row(msgs, last(msgs)).findViewById(R.id.ll_voice_container).performClick();
    // A tag on the play icon marks the row as playing.
    assertNotNull("playing row spins", row(msgs, last(msgs)).findViewById(R.id.iv_voice_play).getTag());
    // Four seconds passes the 3 s length, so the completion handler runs and clears the tag.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertNull("stopped when done", row(msgs, last(msgs)).findViewById(R.id.iv_voice_play).getTag());
  }
}
