/*
 * Checks the start path: the launcher is LoginActivity and a login leads to MainActivity. A later
 * launch skips the form, and the main screen has three bottom tabs with the chat list shown first.
 */
package com.android.qwx.qxim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import com.android.qwx.qxim.ui.MainActivity;
import com.android.qwx.qxim.ui.chat.ChatListFragment;
import com.android.qwx.qxim.ui.login.LoginActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

  @Test
  public void launcherStartsAndLoggedInShowsMainWithThreeTabs() {
    Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

    Intent next = logIn("13800000001", "123456");
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    // a later start of the launcher goes straight to the main screen
    LoginActivity again = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    assertEquals(MainActivity.class.getName(),
        shadowOf(again).getNextStartedActivity().getComponent().getClassName());

    // Built from the intent the login started, so it gets the same extras.
    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    Menu tabs = ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu();
    assertEquals(3, tabs.size());
    // The chat list is the fragment first placed in the container.
    assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
        instanceof ChatListFragment);
  }
}
