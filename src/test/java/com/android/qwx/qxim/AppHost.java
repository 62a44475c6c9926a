/*
 * Runs the app under Robolectric like a launch from the home screen. It looks up the launcher
 * intent and starts that activity through its full setup, then drains the main looper. It prints
 * the visible texts of the screen and of any showing dialog, then the class of the next started
 * activity.
 */
package com.android.qwx.qxim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's host for a run from the command line (Robolectric stands in for the device): starts the
 * manifest's launcher activity as the system would and prints what its screen shows.
 * Run: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

  @Test
  public void start() throws Exception {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    // setup drives the activity through create, start and resume, as the system would.
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
    // Runs the tasks posted during startup, so the printed screen is settled.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("== " + activity.getClass().getSimpleName());
    print(activity.getWindow().getDecorView());
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("== dialog");
      print(dialog.getWindow().getDecorView());
    }
    Intent next = shadowOf(activity).getNextStartedActivity();
    if (next != null) System.out.println("== starts " + next.getComponent().getClassName());
  }

  static void print(View v) {
    // An invisible view hides its whole subtree, so nothing below it prints.
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView) {
      TextView t = (TextView) v;
      // Empty text falls back to the hint, so empty input fields still show what they ask for;
      // newlines become spaces to keep one view per line.
      CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
      if (s != null && s.length() > 0) System.out.println("  " + s.toString().replace('\n', ' '));
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
    }
  }
}
