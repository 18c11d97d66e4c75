/*
 * Calls the Installation plugin's source method twice, before and after Robolectric's
 * PackageManager shadow is given an install source, to check that installateur appears only once
 * an installer is recorded.
 */
package com.talvonia.caisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallationTest {

  @Test
  public void sourceNommeLeMagasinQuiAInstalle() throws Exception {
    MainActivity caisse = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertFalse(
        Page.appeler(caisse, "Installation", "source", "{}").getJSObject("data").has("installateur"));

    // The third argument is the installing package's name; the initiating package is left null.
    shadowOf(caisse.getPackageManager())
        .setInstallSourceInfo(caisse.getPackageName(), null, "com.android.vending");

    assertEquals(
        "com.android.vending",
        Page.appeler(caisse, "Installation", "source", "{}")
            .getJSObject("data")
            .getString("installateur"));
  }
}
