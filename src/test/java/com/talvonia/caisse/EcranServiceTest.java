/*
 * Calls the EcranService plugin's ouvrir from a started MainActivity through Page, as the page's
 * JavaScript would. A valid https address is saved under CLE_ADRESSE, and MainActivity then yields
 * to EcranActivity and finishes. Anything else is refused with the code adresse_invalide, and then
 * no display is set up and no activity starts.
 */
package com.talvonia.caisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EcranServiceTest {

  private MainActivity caisse;

  @Before
  public void demarrer() {
    caisse = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void ouvrirMemoriseLAdresseEtCedeLaPlaceALEcran() throws Exception {
    assertTrue(
        Page.appeler(caisse, "EcranService", "ouvrir", "{\"url\":\"https://ecran.test/kds/1\"}")
            .getBoolean("success"));

    assertEquals(
        "https://ecran.test/kds/1",
        EcranService.preferences(caisse).getString(EcranService.CLE_ADRESSE, null));
    assertEquals(
        EcranActivity.class.getName(),
        shadowOf(caisse).getNextStartedActivity().getComponent().getClassName());
    assertTrue(caisse.isFinishing());
  }

  @Test
  public void ouvrirRefuseCeQuiNEstPasHttps() throws Exception {
    // An http address and a missing url get the same refusal code.
    for (String options : new String[] {"{\"url\":\"http://ecran.test/kds/1\"}", "{}"}) {
      assertEquals(
          "adresse_invalide", Page.refus(Page.appeler(caisse, "EcranService", "ouvrir", options)));
    }
    assertFalse(EcranService.actif(caisse));
    // Nothing was started, so the caisse stays on screen.
    assertNull(shadowOf(caisse).getNextStartedActivity());
  }
}
