/*
 * Starts the app as the device's launcher would and checks which screen takes over. Normally
 * MainActivity stays: its Capacitor bridge registers the four plugins and serves the page from the
 * app's assets. When EcranService's preferences already hold a display address, MainActivity
 * starts EcranActivity at once and finishes. Both tests start from Lanceur.intention(), the
 * MAIN/LAUNCHER intent, so they follow the manifest's launcher entry.
 */
package com.talvonia.caisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.getcapacitor.Bridge;
import com.talvonia.caisse.stubs.Lanceur;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DemarrageTest {

  @Test
  public void leLanceurDemarreLaCaisseQuiChargeSaPage() throws Exception {
    Activity ecran = Lanceur.demarrer(Lanceur.intention());

    // The cast holds only while the launcher intent resolves to MainActivity; a different launcher
    // activity makes this line throw ClassCastException.
    Bridge pont = ((MainActivity) ecran).getBridge();
    for (String plugin : new String[] {"ImprimanteReseau", "ImprimanteUsb", "EcranService", "Installation"}) {
      assertNotNull(plugin, pont.getPlugin(plugin));
    }
    // The bridge points the WebView at its local server's origin; no network is used, since the
    // local server answers requests for that host itself.
    assertEquals("https://localhost", shadowOf(pont.getWebView()).getLastLoadedUrl());
    // The page comes from the assets' public/ folder.
    InputStream page =
        pont.getLocalServer().shouldInterceptRequest(new Requete("https://localhost/", true)).getData();
    assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Talvonia Caisse"));
  }

  @Test
  public void unEcranDeServiceMemoriseRemplaceLaCaisse() {
    // commit writes synchronously, so the address is in place before setup runs MainActivity's
    // onCreate, which reads it.
    EcranService.preferences(RuntimeEnvironment.getApplication())
        .edit()
        .putString(EcranService.CLE_ADRESSE, "https://ecran.test/kds/1")
        .commit();

    MainActivity caisse = Robolectric.buildActivity(MainActivity.class, Lanceur.intention()).setup().get();

    assertEquals(
        EcranActivity.class.getName(),
        shadowOf(caisse).getNextStartedActivity().getComponent().getClassName());
    assertTrue(caisse.isFinishing());
  }
}
