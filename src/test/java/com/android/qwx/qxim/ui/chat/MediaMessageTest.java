/*
 * Sends a photo, a video and a file through the chat's "+" panel and the system content picker,
 * then checks what the peer receives on its own socket. The peer sends the three back, and each
 * received row is opened. The picker is simulated by registering bytes under a content URI and
 * returning that URI as the activity result. Outgoing messages are collected from the peer's
 * socket frames, keyed by message type. Incoming ones are found by position from the end of the
 * list, which relies on them arriving in the order sent. The image viewer saves into Gallery,
 * registered under the media authority, and its written bytes land in a buffer.
 */
package com.android.qwx.qxim.ui.chat;

import static com.android.qwx.qxim.ui.chat.ChatListTest.row;
import static com.android.qwx.qxim.ui.chat.ChatListTest.text;
import static com.android.qwx.qxim.ui.chat.ConversationTest.chatWith;
import static com.android.qwx.qxim.ui.chat.ConversationTest.last;
import static com.android.qwx.qxim.ui.chat.ConversationTest.messages;
import static com.android.qwx.qxim.ui.chat.ConversationTest.startSocket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.service.WebSocketService;
import com.google.gson.JsonObject;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MediaMessageTest extends AppTestBase {

  /** "+" panel entry, then the picked document handed back as the system picker would. */
  static void pickAndSend(ChatActivity chat, int action, String name, byte[] bytes) {
    chat.findViewById(R.id.btn_more).performClick();
    ShadowDialog.getLatestDialog().findViewById(action).performClick();
    Intent picker = shadowOf(chat).getNextStartedActivity();
    // The photo, video and file entries all must open ACTION_GET_CONTENT.
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    Uri uri = Uri.parse("content://picked/" + name);
    shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
    shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
  }

  @Test
  public void photoVideoAndFileAreUploadedSentShownAndOpened() throws Exception {
    logIn("13800000001", "123456");
    String li = serverToken("13800000002");
    ServiceController<WebSocketService> socket = startSocket(li, "10001");
    ChatTestSupport.Peer liSocket = new ChatTestSupport.Peer(li, "10002");
    ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatWith("10002", "李四")).setup().get();
    RecyclerView msgs = messages(chat);
    waitFor("history", () -> msgs.getAdapter().getItemCount() > 0);

    Map<String, JsonObject> got = new HashMap<>();
    java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
    // The photo is a real 4x4 PNG so it can be decoded later; the video and file get a few
    // arbitrary bytes.
    android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
        .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
    pickAndSend(chat, R.id.action_photo, "photo", png.toByteArray());
    pickAndSend(chat, R.id.action_video, "clip", new byte[] {4, 5});
    pickAndSend(chat, R.id.action_file, "doc", new byte[] {6});
    waitFor("李四 gets all three", () -> {
      // Each check rescans every frame and keeps only "simple" ones; a later frame of the same
      // message type replaces the earlier one in got.
      for (JsonObject f : liSocket.frames) {
        JsonObject d = f.getAsJsonObject("data");
        if ("simple".equals(f.get("type").getAsString())) got.put(d.get("type").getAsString(), d);
      }
      return got.keySet().containsAll(java.util.List.of("image", "video", "file"));
    });
    for (JsonObject d : got.values()) assertTrue(d.get("content").getAsString().startsWith(server().apiBase() + "uploads/"));
    // fileSize is the byte length of the picked file: one byte for {6}.
    assertEquals(1, got.get("file").get("fileSize").getAsLong());

    // 李四 sends them back: they arrive as picture, video cover and file row
    for (String type : new String[] {"image", "video", "file"}) {
      JsonObject d = got.get(type);
      // fileName and fileSize are sent with every type, but only the file row is checked for the
      // name.
      serverPost(li, "enterprise/im/sendMessage", json("toContactId", "10001", "is_group", 0, "type", type,
          "content", d.get("content").getAsString(), "fileName", "报告.pdf", "fileSize", 2048));
    }
    // The file was sent last, so once its row shows, the video and image rows sit one and two
    // places before it.
    waitFor("received", () -> row(msgs, last(msgs)).findViewById(R.id.ll_file).getVisibility() == View.VISIBLE);
    View file = row(msgs, last(msgs));
    assertEquals("报告.pdf", text(file, R.id.tv_file_name));
    file.findViewById(R.id.ll_file).performClick();
    // The started intent wraps the view intent under EXTRA_INTENT, as a chooser does, and its data
    // is the uploaded file URL.
    Intent view = shadowOf(chat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(got.get("file").get("content").getAsString(), view.getDataString());
    View video = row(msgs, last(msgs) - 1);
    assertEquals(View.VISIBLE, video.findViewById(R.id.rl_video).getVisibility());
    View image = row(msgs, last(msgs) - 2);
    assertEquals(View.VISIBLE, image.findViewById(R.id.iv_image).getVisibility());

    video.findViewById(R.id.rl_video).performClick();
    Intent play = shadowOf(chat).getNextStartedActivity();
    assertEquals(VideoPreviewActivity.class.getName(), play.getComponent().getClassName());
    assertEquals(got.get("video").get("content").getAsString(), play.getStringExtra("video_url"));
    // Building the preview checks only that it starts from this intent without throwing.
    Robolectric.buildActivity(VideoPreviewActivity.class, play).setup();

    image.findViewById(R.id.iv_image).performClick();
    Intent preview = shadowOf(chat).getNextStartedActivity();
    assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
    // Registering Gallery under the media authority lets the viewer's insert into the media store
    // resolve, and the buffer registered for SAVED collects what is written.
    Robolectric.setupContentProvider(Gallery.class, "media");
    java.io.ByteArrayOutputStream saved = new java.io.ByteArrayOutputStream();
    shadowOf(app().getContentResolver()).registerOutputStream(Gallery.SAVED, saved);
    ImagePreviewActivity viewer = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup().get();
    // the whole picture is shown, centred, as the layout's fitCenter asks
    android.widget.ImageView page = viewer.findViewById(R.id.iv_image);
    waitFor("picture shown", () -> page.getDrawable() != null);
    // The drawable's bounds are mapped through the image matrix into view space; a centred picture
    // has its mapped centre within one pixel of the view's centre.
    android.graphics.RectF drawn = new android.graphics.RectF(page.getDrawable().getBounds());
    page.getImageMatrix().mapRect(drawn);
    assertEquals(page.getWidth() / 2f, drawn.centerX(), 1f);
    assertEquals(page.getHeight() / 2f, drawn.centerY(), 1f);
    viewer.findViewById(R.id.btn_save).performClick();
    // The toast must report a save location under Pictures, and the buffer must then hold written
    // bytes.
    waitFor("saved", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已保存到: Pictures/QixinIM/"));
    assertTrue(saved.size() > 0);
    // Both sockets are closed at the end: the peer's client and the app's service.
    liSocket.closeBlocking();
    socket.destroy();
  }

  /** The device's media store, which Robolectric lacks: every insert gets one entry. */
  public static class Gallery extends android.content.ContentProvider {
    /**
     * Every insert returns this one URI whatever its values, and its authority matches the one the
     * test registers.
     */
    static final Uri SAVED = Uri.parse("content://media/external/images/media/1");

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Uri insert(Uri uri, android.content.ContentValues values) {
      return SAVED;
    }

    @Override
    public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) {
      // No query is answered; callers get a null cursor.
      return null;
    }

    @Override
    public String getType(Uri uri) {
      // Every URI reports image/jpeg.
      return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String s, String[] a) {
      return 0;
    }

    @Override
    public int update(Uri uri, android.content.ContentValues v, String s, String[] a) {
      return 0;
    }
  }
}
