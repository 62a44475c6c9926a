package com.android.qwx.qxim.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.service.WebSocketService;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The stand-in server as the app's own ApiService and WebSocketService talk to it. */
public class ServerProtocolTest extends AppTestBase {

  private static IntentFilter filter(String... actions) {
    IntentFilter f = new IntentFilter();
    for (String a : actions) f.addAction(a);
    return f;
  }

  private static ApiService api() {
    configureCompany(app());
    return ApiClient.createService(ApiService.class);
  }

  @Test
  public void loginChecksThePassword() throws Exception {
    ApiService.ApiResponse<ApiService.LoginResponse> ok =
        api().login(new ApiService.LoginRequest("13800000001", "123456")).execute().body();
    assertEquals(0, ok.code);
    assertNotNull(ok.data.authToken);
    assertEquals("13800000001", ok.data.userInfo.account);

    ApiService.ApiResponse<ApiService.LoginResponse> wrong =
        api().login(new ApiService.LoginRequest("13800000001", "654321")).execute().body();
    assertNotEquals(0, wrong.code);
    assertNull(wrong.data);
  }

  @Test
  public void messageReachesTheOtherUserOverTheWebSocketAndInTheList() throws Exception {
    logIn("13800000002", "123456");
    List<Intent> received = new ArrayList<>();
    app().registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter("NEW_MESSAGE", "BIND_UID_SUCCESS"), Context.RECEIVER_NOT_EXPORTED);
    ServiceController<WebSocketService> service =
        Robolectric.buildService(WebSocketService.class).create().startCommand(0, 1);
    waitFor("socket bound", () -> received.stream().anyMatch(i -> "BIND_UID_SUCCESS".equals(i.getAction())));

    String text = "server test " + System.nanoTime();
    JsonObject sent = serverPost(serverToken("13800000001"), "enterprise/im/sendMessage",
        "{\"toContactId\":\"10002\",\"is_group\":0,\"type\":\"text\",\"content\":\"" + text + "\"}");
    assertEquals(0, sent.get("code").getAsInt());
    waitFor("pushed message", () -> received.stream()
        .anyMatch(i -> String.valueOf(i.getStringExtra("message")).contains(text)));

    ApiService.GetMessageListRequest list = new ApiService.GetMessageListRequest();
    list.toContactId = "10001";
    list.limit = 20;
    list.page = 1;
    List<ApiService.MessageItem> items =
        ApiClient.createService(ApiService.class).getMessages(list).execute().body().data;
    assertEquals(text, items.get(items.size() - 1).content);
    service.destroy();
    waitFor("socket closed", () -> !service.get().isConnected());
  }

  @Test
  public void acceptedFriendApplicationMakesBothFriends() throws Exception {
    String account = "139" + (System.nanoTime() % 100000000L);
    assertEquals(0, serverPost(null, "common/pub/register",
        "{\"account\":\"" + account + "\",\"password\":\"123456\",\"realname\":\"新同事\"}").get("code").getAsInt());
    String newcomer = serverToken(account);
    assertEquals(0, serverPost(newcomer, "enterprise/friend/add", "{\"user_id\":\"10001\",\"remark\":\"你好\"}")
        .get("code").getAsInt());

    logIn("13800000001", "123456");
    ApiService api = ApiClient.createService(ApiService.class);
    ApiService.FriendApplyItem apply = api.getFriendApplies(new ApiService.FriendApplyRequest(1, 10, 0))
        .execute().body().data.stream().filter(a -> account.equals(a.create_user_info.account))
        .findFirst().get();
    assertEquals(0, apply.status);
    assertEquals(0, api.acceptFriendApply(new ApiService.AcceptApplyRequest(apply.friend_id, 1))
        .execute().body().code);

    assertTrue(api.getContacts().execute().body().data.stream()
        .anyMatch(u -> account.equals(u.account) && u.friend != null));
    assertTrue(serverPost(newcomer, "enterprise/im/getContacts", "{}").getAsJsonArray("data").toString()
        .contains("\"13800000001\""));
  }
}
