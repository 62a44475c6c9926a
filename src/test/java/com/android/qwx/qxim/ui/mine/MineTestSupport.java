package com.android.qwx.qxim.ui.mine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.ui.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import qximserver.ImServer;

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
    serverPost(null, "common/pub/register", body);
    return account;
  }

  /** Logs in through the login screen, opens the main screen and its Mine tab. */
  static MainActivity openMineTab(String account) {
    Intent main = logIn(account, "123456");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
    ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_mine);
    waitFor("mine tab", () -> mine(activity) != null && mine(activity).getView() != null);
    // the main screen may ask for the notification permission; the user allows it
    answerPermissions(activity, true);
    return activity;
  }

  /**
   * A second server like the shared one whose checkupdate offers the given version (seed.json's
   * "version"), so the shared server's answers stay as they are for the other tests.
   */
  static ImServer serverOffering(JsonObject version) throws IOException {
    server();
    Path seedFile = Paths.get("stubs/server/seed.json").toAbsolutePath();
    JsonObject seed = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
    seed.add("version", version);
    Path copy = Files.createTempFile("seed", ".json");
    Files.writeString(copy, seed.toString());
    System.setProperty("qximserver.seed", copy.toString());
    try {
      return ImServer.start(0);
    } finally {
      System.clearProperty("qximserver.seed");
      Files.delete(copy);
    }
  }

  /** Answers the system's permission dialog the activity opened, as the user would; null if none is open. */
  static String[] answerPermissions(Activity activity, boolean grant) {
    ShadowActivity.IntentForResult request;
    do {
      request = shadowOf(activity).getNextStartedActivityForResult();
    } while (request != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction()));
    while (shadowOf(activity).getNextStartedActivity() != null) {
    }
    if (request == null) return null;
    String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    int[] results = new int[names.length];
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    if (grant) shadowOf((Application) app()).grantPermissions(names);
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    shadowOf(Looper.getMainLooper()).idle();
    return names;
  }

  static MineFragment mine(MainActivity activity) {
    for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
      if (f instanceof MineFragment) return (MineFragment) f;
    }
    return null;
  }
}
