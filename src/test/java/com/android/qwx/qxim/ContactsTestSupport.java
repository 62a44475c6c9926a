package com.android.qwx.qxim;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.gson.JsonObject;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** A second user, driven through the server's REST API as another device would. */
public final class ContactsTestSupport {
  private ContactsTestSupport() {}

  /** The id of the newest pending application the account received. */
  public static String pendingApplyId(String account) {
    JsonObject b = AppTestBase.json("page", "1", "limit", "10", "is_mine", "0");
    for (com.google.gson.JsonElement e : AppTestBase.serverPost(AppTestBase.serverToken(account), "enterprise/friend/index", b).getAsJsonArray("data")) {
      JsonObject a = e.getAsJsonObject();
      if (a.get("status").getAsInt() == 0) return a.get("friend_id").getAsString();
    }
    return null;
  }

  /** The status of each application in a friend/index answer, newest first. */
  public static java.util.List<String> rowsOf(JsonObject envelope) {
    java.util.List<String> out = new java.util.ArrayList<>();
    for (com.google.gson.JsonElement e : envelope.getAsJsonArray("data")) out.add(e.getAsJsonObject().get("status").getAsString());
    return out;
  }

  /** The visible texts of a row, space separated. */
  public static String rowText(View v) {
    StringBuilder sb = new StringBuilder();
    if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append(' ');
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(rowText(((ViewGroup) v).getChildAt(i)));
    return sb.toString();
  }

  public static List<String> rows(RecyclerView list) {
    return rows(list, 4000);
  }

  public static List<String> rows(RecyclerView list, int height) {
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, height);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) rows.add(rowText(list.getChildAt(i)).trim());
    return rows;
  }

  /** A pull-to-refresh gesture as the layout reports it: refreshing shown, then its listener. */
  public static void pull(SwipeRefreshLayout swipe) {
    swipe.setRefreshing(true);
    try {
      Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
      f.setAccessible(true);
      ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
