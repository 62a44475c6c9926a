/*
 * Drives the contact and location picker dialogs over a logged-in main screen and records what
 * each reports through a single callback object. The contact picker is tested in single mode
 * (groups are listed too), in multi mode where a search hides an earlier pick, and by closing it.
 * The location picker starts without permission, then gets a simulated GPS fix and a search
 * result, and a second dialog is cancelled while it is waiting. Every report becomes one string in
 * Picked.events, so each test checks the order and content of the events list.
 */
package com.android.qwx.qxim.ui.dialog;

import static com.android.qwx.qxim.ContactsTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.ui.MainActivity;
import com.android.qwx.qxim.utils.ContactManager;
import com.android.qwx.qxim.utils.LocationHelper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PickerDialogsTest extends AppTestBase {

  /** Records what a picker reports. */
  static class Picked implements ContactManager.ContactSelectCallback, LocationHelper.LocationCallback {
    /**
     * Events are kept in arrival order, so the tests can read them by index.
     */
    final List<String> events = new ArrayList<>();

    @Override public void onContactSelected(ContactManager.ContactInfo contact) { events.add("one " + contact.id); }
    @Override public void onContactSelectCancelled() { events.add("cancelled"); }
    @Override public void onContactsSelected(List<ContactManager.ContactInfo> contacts) {
      List<String> ids = new ArrayList<>();
      for (ContactManager.ContactInfo c : contacts) ids.add(c.id);
      // The ids are sorted, so the event does not depend on the order of the picks.
      ids.sort(null);
      events.add("many " + ids);
    }
    @Override public void onLocationSuccess(LocationHelper.LocationInfo info) { events.add("place " + info.name + " " + info.address); }
    @Override public void onLocationError(String error) { events.add("error " + error); }
  }

  private static MainActivity host() {
    // Builds a fresh main screen only to host the dialogs; it logs in again each time.
    return Robolectric.buildActivity(MainActivity.class, logIn("13800000001", "123456")).setup().get();
  }

  /**
   * Taps the first row that starts with the prefix and fails, listing the rows, when none matches.
   */
  private static void tap(RecyclerView list, String prefix) {
    List<String> shown = rows(list);
    for (int i = 0; i < shown.size(); i++) {
      if (shown.get(i).startsWith(prefix)) {
        list.getChildAt(i).performClick();
        return;
      }
    }
    throw new AssertionError(prefix + " not in " + shown);
  }

  @Test
  public void contactSelectorSingleSearchMultiAndCancel() {
    MainActivity host = host();
    Picked picked = new Picked();
    ContactSelectorDialog single = new ContactSelectorDialog(host, picked);
    single.show();
    RecyclerView list = single.findViewById(R.id.rv_contacts);
    // The single picker also lists groups, so the wait is for the group row.
    waitFor("contacts", () -> rows(list).stream().anyMatch(r -> r.startsWith("项目讨论组")));
    ((EditText) single.findViewById(R.id.et_search)).setText("wang");
    waitFor("search", () -> rows(list).size() == 1);
    tap(list, "王芳 13800000003");
    single.findViewById(R.id.btn_confirm).performClick();
    assertEquals(List.of("one 10003"), picked.events);
    // Confirming a single pick reports once and dismisses the dialog.
    assertFalse(single.isShowing());

    // Two-member list only: the group row is absent here, so the extra flags change what is
    // listed.
    ContactSelectorDialog multi = new ContactSelectorDialog(host, true, true, picked);
    multi.show();
    RecyclerView people = multi.findViewById(R.id.rv_contacts);
    waitFor("contacts", () -> rows(people).size() == 2);
    tap(people, "李四");
    // a pick hidden by a later search is still returned
    ((EditText) multi.findViewById(R.id.et_search)).setText("wang");
    waitFor("search", () -> rows(people).size() == 1);
    tap(people, "王芳");
    multi.findViewById(R.id.btn_confirm).performClick();
    // 10002 was picked before the search hid it and is still reported along with 10003.
    assertEquals("many [10002, 10003]", picked.events.get(1));

    ContactSelectorDialog closed = new ContactSelectorDialog(host, picked);
    closed.show();
    closed.findViewById(R.id.btn_close).performClick();
    // The close button reports a cancel as the third event.
    assertEquals("cancelled", picked.events.get(2));
  }

  @Test
  public void locationSelectorCurrentPlaceSearchAndCancel() {
    MainActivity host = host();
    Picked picked = new Picked();
    LocationSelectorDialog dialog = new LocationSelectorDialog(host, picked);
    dialog.show();
    TextView current = dialog.findViewById(R.id.tv_current_address);
    // Without the permission, the row shows the error text at once.
    assertEquals("获取位置失败: 位置权限未授权", current.getText().toString());

    // with the permission granted, a tap on the row asks again
    shadowOf((android.app.Application) app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    // An enabled GPS provider lets the shadow location manager deliver the fix simulated below.
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    dialog.findViewById(R.id.ll_current_location).performClick();
    // The tap asks again and shows the loading text until a fix arrives.
    assertEquals("正在获取位置...", current.getText().toString());
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(39.9032);
    fix.setLongitude(116.3978);
    fix.setTime(System.currentTimeMillis());
    shadowOf(lm).simulateLocation(fix);
    waitFor("address", () -> current.getText().toString().equals("北京市东城区东长安街1号"));

    ((EditText) dialog.findViewById(R.id.et_search)).setText("北京站");
    RecyclerView results = dialog.findViewById(R.id.rv_search_results);
    waitFor("search", () -> rows(results).size() == 1);
    tap(results, "北京站 毛家湾胡同甲13号");
    dialog.findViewById(R.id.btn_confirm).performClick();
    // Confirming reports the searched place's name and address; the current place is not reported.
    assertEquals(List.of("place 北京站 毛家湾胡同甲13号"), picked.events);

    LocationSelectorDialog cancelled = new LocationSelectorDialog(host, picked);
    cancelled.show();
    cancelled.findViewById(R.id.ll_current_location).performClick();
    cancelled.findViewById(R.id.btn_cancel).performClick();
    // Cancelling while a location request is pending reports the cancel through onLocationError.
    assertTrue(picked.events.contains("error 用户取消选择"));
  }
}
