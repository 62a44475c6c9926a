package com.android.qwx.qxim.ui.mine;

import android.content.Intent;
import androidx.fragment.app.Fragment;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.ui.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.robolectric.Robolectric;

/** The Mine tab's tests: a user of their own (the server is shared by all tests) and the tab opened as a user does. */
final class MineTestSupport extends AppTestBase {

  private MineTestSupport() {
  }

  /** Registers a fresh account (password 123456) through the server's REST API. */
  static String newAccount(String realname) {
    String account = "mine" + System.nanoTime();
    JsonObject body = new JsonObject();
    body.addProperty("account", account);
    body.addProperty("password", "123456");
    body.addProperty("repass", "123456");
    body.addProperty("realname", realname);
    post("common/pub/register", body, null);
    return account;
  }

  /** A token of the account from a login call, as another device of the user would have. */
  static String token(String account) {
    JsonObject body = new JsonObject();
    body.addProperty("account", account);
    body.addProperty("password", "123456");
    return post("common/Pub/login", body, null).getAsJsonObject("data").get("authToken").getAsString();
  }

  /** POSTs JSON to the server as the given token's user; returns the envelope. */
  static JsonObject post(String path, JsonObject body, String token) {
    Request.Builder request = new Request.Builder().url(server().apiBase() + path)
        .post(RequestBody.create(MediaType.parse("application/json"), body.toString()));
    if (token != null) request.header("Authorization", "Bearer " + token);
    try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
      return JsonParser.parseString(response.body().string()).getAsJsonObject();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Logs in through the login screen, opens the main screen and its Mine tab. */
  static MainActivity openMineTab(String account) {
    Intent main = logIn(account, "123456");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
    ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_mine);
    waitFor("mine tab", () -> mine(activity) != null && mine(activity).getView() != null);
    return activity;
  }

  static MineFragment mine(MainActivity activity) {
    for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
      if (f instanceof MineFragment) return (MineFragment) f;
    }
    return null;
  }
}
