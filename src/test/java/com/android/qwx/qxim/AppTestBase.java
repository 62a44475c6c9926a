package com.android.qwx.qxim;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.EditText;
import com.android.qwx.qxim.ui.login.LoginActivity;
import com.android.qwx.qxim.utils.AgreementUtils;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import android.os.Looper;
import com.android.qwx.qxim.data.preferences.AppConfigPreferences;
import com.android.qwx.qxim.network.ApiClient;
import androidx.core.content.FileProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import qximserver.ImServer;

/** Shared by the tests: the in-process stand-in server and the app's process-wide state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  private static final OkHttpClient HTTP = new OkHttpClient();
  private static ImServer server;

  /** The stand-in server of the running test. */
  public static synchronized ImServer server() {
    return server;
  }

  /** Each test starts with the seed's state: a new server, the previous one stopped. */
  static synchronized void newServer() {
    if (server != null) server.stop();
    try {
      server = ImServer.start(0);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    int port = Integer.parseInt(server.apiBase().replaceAll(".*:(\\d+)/$", "$1"));
    System.setProperty("qxim.amap.host", server.apiBase().replaceAll("/$", ""));
    System.setProperty("qxim.netcheck.port", String.valueOf(port));
  }

  /** The stand-in server's state: while a test holds its lock, the server answers nothing. */
  protected static Object serverLock() throws ReflectiveOperationException {
    Field state = ImServer.class.getDeclaredField("state");
    state.setAccessible(true);
    return state.get(server());
  }

  /** Stores the server's API base as the company setting does; the WS base comes from company 123. */
  static void pointAtServer(Context context) {
    context.getSharedPreferences("app_config_preferences", Context.MODE_PRIVATE).edit()
        .putString("vue_app_base_api", server().apiBase()).commit();
  }

  /** Another user's request, sent past the app (which holds one user's token): the envelope. */
  public static JsonObject serverPost(String token, String path, JsonObject body) {
    Request.Builder req = new Request.Builder().url(server().apiBase() + path)
        .post(RequestBody.create(body.toString(), MediaType.get("application/json")));
    if (token != null) req.header("Authorization", "Bearer " + token);
    try (Response res = HTTP.newCall(req.build()).execute()) {
      return JsonParser.parseString(res.body().string()).getAsJsonObject();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A seed account's token from the login call, as another device of that user holds it. */
  public static String serverToken(String account) {
    return serverPost(null, "common/Pub/login", json("account", account, "password", "123456"))
        .getAsJsonObject("data").get("authToken").getAsString();
  }

  /** A JSON object of key, value pairs: a JsonElement as it is, a number as a number, else its text. */
  public static JsonObject json(Object... kv) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < kv.length; i += 2) {
      Object v = kv[i + 1];
      if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
      else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
      else o.addProperty((String) kv[i], String.valueOf(v));
    }
    return o;
  }

  /** The text of the QR code in the bitmap. */
  public static String decodeQr(Bitmap bitmap) throws Exception {
    int w = bitmap.getWidth(), h = bitmap.getHeight();
    int[] pixels = new int[w * h];
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
    return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))))
        .getText();
  }

  /** Company 123 fetched and stored as CompanyConfigActivity does. */
  protected static void configureCompany(Context context) {
    AppConfigPreferences.saveCompanyConfig(context, "123", "", server().apiBase(), server().wsBase());
    ApiClient.init(context);
  }

  /**
   * Logs in as a user would: agreement accepted, company configured, the login form filled and sent.
   * Returns the intent LoginActivity starts on success.
   */
  protected static Intent logIn(String account, String password) {
    AgreementUtils.markAgreementAccepted(app());
    configureCompany(app());
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    ((EditText) login.findViewById(R.id.et_username)).setText(account);
    ((EditText) login.findViewById(R.id.et_password)).setText(password);
    ((CheckBox) login.findViewById(R.id.cb_agree)).setChecked(true);
    login.findViewById(R.id.btn_login).performClick();
    ShadowActivity shadow = shadowOf(login);
    Intent[] next = new Intent[1];
    waitFor("login", () -> (next[0] = shadow.getNextStartedActivity()) != null);
    return next[0];
  }

  /** Runs the main looper until the condition holds (network answers arrive on other threads). */
  public static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    RuntimeException last = null;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        if (condition.getAsBoolean()) return;
      } catch (RuntimeException notYet) { // e.g. a list not filled yet
        last = notYet;
      }
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what, last);
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  protected static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  /** A device process starts with these empty; Robolectric keeps one JVM for all tests. */
  static void resetProcessState() throws Exception {
    for (String[] f : new String[][] {
        {"com.android.qwx.qxim.network.ApiClient", "retrofit", "okHttpClient", "currentBaseUrl"},
        {"com.android.qwx.qxim.data.local.AppDatabase", "instance"},
        {"com.android.qwx.qxim.data.local.MessageCacheManager", "instance"},
        {"com.android.qwx.qxim.utils.WebSocketManager", "instance"},
        {"com.android.qwx.qxim.utils.CallManager", "instance"},
        {"com.android.qwx.qxim.utils.ContactManager", "instance"},
        {"com.android.qwx.qxim.utils.UpdateManager", "instance"},
        {"com.android.qwx.qxim.utils.LocationHelper", "instance"},
        {"com.android.qwx.qxim.service.WebSocketService", "sServiceRunning", "sServiceStarting"},
        {"com.android.qwx.qxim.QXIMApplication", "jPushInitialized"}}) {
      Class<?> c = Class.forName(f[0]);
      for (int i = 1; i < f.length; i++) {
        Field field = c.getDeclaredField(f[i]);
        field.setAccessible(true);
        field.set(null, field.getType() == boolean.class ? (Object) false : null);
      }
    }
    // FileProvider keeps each authority's roots, which name this test's own folders
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
  }
}
