/*
 * Checks that the committed R class matches the resources Robolectric loads. Each int field of
 * each R inner class must name a resource of that type and name, more than 900 such fields must
 * exist, and the package must be the app's.
 */
package com.android.qwx.qxim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommittedRTest {

  /** Every id of the committed R.java names that very resource in the resource apk built by aapt. */
  @Test
  public void committedRMatchesTheResourceApk() throws Exception {
    Resources res = RuntimeEnvironment.getApplication().getResources();
    int found = 0;
    for (Class<?> type : R.class.getDeclaredClasses()) {
      // Styleable fields are attribute arrays and indexes, not resource ids.
      if (type.getSimpleName().equals("styleable")) continue;
      for (Field f : type.getDeclaredFields()) {
        if (f.getType() != int.class) continue;
        int id = f.getInt(null);
        String name = res.getResourceEntryName(id);
        assertEquals(type.getSimpleName() + "." + f.getName(), type.getSimpleName(), res.getResourceTypeName(id));
        // Resource names may hold dots, which R fields spell as underscores.
        assertEquals(type.getSimpleName() + "." + f.getName(), f.getName(), name.replace('.', '_'));
        found++;
      }
    }
    assertTrue("found " + found, found > 900);
    assertEquals("com.android.qwx.qxim", res.getResourcePackageName(R.layout.activity_main));
  }
}
