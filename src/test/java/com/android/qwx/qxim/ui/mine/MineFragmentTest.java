package com.android.qwx.qxim.ui.mine;

import static com.android.qwx.qxim.ui.mine.MineTestSupport.mine;
import static com.android.qwx.qxim.ui.mine.MineTestSupport.newAccount;
import static com.android.qwx.qxim.ui.mine.MineTestSupport.openMineTab;
import static com.android.qwx.qxim.ui.mine.MineTestSupport.post;
import static com.android.qwx.qxim.ui.mine.MineTestSupport.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.ui.MainActivity;
import com.google.gson.JsonObject;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MineFragmentTest extends AppTestBase {

  @Test
  public void headerShowsUserAndFollowsProfileEdit() throws Exception {
    String account = newAccount("周芷若");
    JsonObject earlier = new JsonObject();
    earlier.addProperty("sex", 2);
    earlier.addProperty("motto", "旧签名");
    post("enterprise/im/updateUserInfo", earlier, token(account));
    MainActivity main = openMineTab(account);
    View tab = mine(main).getView();
    assertEquals("周芷若", text(tab, R.id.tvUsername));
    assertEquals("已认证", text(tab, R.id.tvAuthStatus));

    tab.findViewById(R.id.tvUsername).performClick();
    Intent open = shadowOf(main).getNextStartedActivity();
    ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
    assertEquals(account, text(profile.getWindow().getDecorView(), R.id.tvAccount));
    assertTrue(((RadioButton) profile.findViewById(R.id.rbFemale)).isChecked());
    assertEquals("旧签名", text(profile.getWindow().getDecorView(), R.id.etMotto));

    // avatar from the gallery: uploaded, then saved with the profile
    profile.findViewById(R.id.ivAvatar).performClick();
    AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
    shadowOf(choose.getListView()).performItemClick(1);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    Uri picked = Uri.parse("content://gallery.test/images/7");
    shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
    shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK,
        new Intent().setData(picked));
    waitFor("upload", () -> "头像已上传，点击保存生效".equals(ShadowToast.getTextOfLatestToast()));

    ((EditText) profile.findViewById(R.id.etNickname)).setText("赵敏敏");
    profile.findViewById(R.id.btnSave).performClick();
    waitFor("saved", () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));

    // the header follows the broadcast
    assertEquals("赵敏敏", text(tab, R.id.tvUsername));
    String avatar = UserPreferences.getAvatar(app());
    assertTrue(avatar, avatar.startsWith(server().apiBase() + "uploads/"));
    JsonObject me = post("enterprise/im/getUserInfo", new JsonObject(), UserPreferences.getToken(app()))
        .getAsJsonObject("data");
    assertEquals("赵敏敏", me.get("realname").getAsString());
    assertEquals(2, me.get("sex").getAsInt());
    assertEquals("旧签名", me.get("motto").getAsString());
    assertEquals(avatar, me.get("avatar").getAsString());
  }

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }
}
