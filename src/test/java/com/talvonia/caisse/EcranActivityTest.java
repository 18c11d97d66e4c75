/*
 * Exercises EcranActivity, the full-screen service display, through the WebViewClient it installs
 * and through its back-press dialog. Each test first stores a home address (ACCUEIL) and,
 * optionally, a last page in EcranService's preferences, then builds the activity, which reads
 * them on creation. The tests then call the client's callbacks by hand with Requete objects and
 * advance the main Looper to fire delayed retries. Results are read back from Robolectric's
 * shadows: the last URL handed to loadUrl, the next activity started, and what the preferences
 * hold.
 */
package com.talvonia.caisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talvonia.caisse.stubs.Lanceur;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class EcranActivityTest {

  private static final String ACCUEIL = "https://ecran.test/accueil";

  private static SharedPreferences preferences() {
    return EcranService.preferences(RuntimeEnvironment.getApplication());
  }

  /** EcranActivity as the app opens it, once EcranService.ouvrir has stored its address. */
  private static ActivityController<EcranActivity> ouvrir(String derniere) {
    // commit is synchronous, so both values exist when setup runs onCreate; putString with a null
    // derniere removes the key, so no last page is stored.
    preferences()
        .edit()
        .putString(EcranService.CLE_ADRESSE, ACCUEIL)
        .putString(EcranService.CLE_DERNIERE, derniere)
        .commit();
    return Robolectric.buildActivity(EcranActivity.class).setup();
  }

  private static String chargee(EcranActivity ecran) {
    return shadowOf(Lanceur.vue(ecran)).getLastLoadedUrl();
  }

  private static WebViewClient client(EcranActivity ecran) {
    return shadowOf(Lanceur.vue(ecran)).getWebViewClient();
  }

  private static void verifierRetourALaCaisse(EcranActivity ecran) {
    Intent caisse = shadowOf(ecran).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), caisse.getComponent().getClassName());
    // The caisse comes back in a fresh task: CLEAR_TASK together with NEW_TASK drops the display
    // from the back stack.
    assertEquals(
        Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, caisse.getFlags());
    assertTrue(ecran.isFinishing());
  }

  @Test
  public void lEcranReprendSurSaDernierePageDeLaMemeOrigine() {
    // The saved page is resumed only when it shares ACCUEIL's origin: another host (autre.test) or
    // another port (8443 instead of 443) falls back to ACCUEIL, as does no saved page at all.
    assertEquals("https://ecran.test/kds/2", chargee(ouvrir("https://ecran.test/kds/2").get()));
    assertEquals(ACCUEIL, chargee(ouvrir("https://autre.test/kds/2").get()));
    assertEquals(ACCUEIL, chargee(ouvrir("https://ecran.test:8443/kds/2").get()));
    assertEquals(ACCUEIL, chargee(ouvrir(null).get()));
  }

  @Test
  public void sansAdresseLaCaisseReprendLaPlace() {
    // With no stored CLE_ADRESSE the display has nothing to show, so it hands the screen straight
    // back to the caisse.
    verifierRetourALaCaisse(Robolectric.buildActivity(EcranActivity.class).setup().get());
  }

  @Test
  public void uneAutreOrigineSOuvreDehors() {
    EcranActivity ecran = ouvrir(null).get();
    WebView vue = Lanceur.vue(ecran);

    // false lets the WebView follow a same-origin link itself, and no other activity starts.
    assertFalse(client(ecran).shouldOverrideUrlLoading(vue, new Requete("https://ecran.test/kds/1", true)));
    assertNull(shadowOf(ecran).getNextStartedActivity());
    for (String dehors : new String[] {"https://autre.test/kds/1", "https://ecran.test:8443/kds/1"}) {
      // true stops the WebView's own load; the address goes to another app through ACTION_VIEW,
      // and the display stays on ACCUEIL.
      assertTrue(client(ecran).shouldOverrideUrlLoading(vue, new Requete(dehors, true)));
      Intent ouverte = shadowOf(ecran).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, ouverte.getAction());
      assertEquals(Uri.parse(dehors), ouverte.getData());
    }
    assertEquals(ACCUEIL, chargee(ecran));
  }

  @Test
  public void seulesLesPagesDeServiceSontRetenues() {
    EcranActivity ecran = ouvrir(null).get();
    WebView vue = Lanceur.vue(ecran);

    // A finished service page is stored as CLE_DERNIERE, the page a later opening resumes.
    client(ecran).onPageFinished(vue, "https://ecran.test/kds/3");
    assertEquals("https://ecran.test/kds/3", preferences().getString(EcranService.CLE_DERNIERE, null));
    // Only same-origin pages under /kds/ or /display/ are kept: a bare /kds, /menu/1 and another
    // host all leave display/1 as the stored page.
    client(ecran).onPageFinished(vue, "https://ecran.test/display/1");
    for (String autre :
        new String[] {"https://ecran.test/kds", "https://ecran.test/menu/1", "https://autre.test/kds/1"}) {
      client(ecran).onPageFinished(vue, autre);
    }
    assertEquals(
        "https://ecran.test/display/1", preferences().getString(EcranService.CLE_DERNIERE, null));
  }

  @Test
  public void horsLigneLEcranReessaieDixSecondesPlusTard() {
    EcranActivity ecran = ouvrir(null).get();
    WebView vue = Lanceur.vue(ecran);
    WebViewClient client = client(ecran);

    // None of these three calls brings up the offline page: two are sub-resource requests, and the
    // main-frame one is a 404 on ACCUEIL before any page has finished.
    client.onReceivedError(vue, new Requete(ACCUEIL + "/logo.png", false), null);
    client.onReceivedHttpError(vue, new Requete(ACCUEIL, true), reponse(404));
    client.onReceivedHttpError(vue, new Requete(ACCUEIL + "/menu.json", false), reponse(503));
    assertNull(shadowOf(vue).getLastLoadDataWithBaseURL());

    client.onPageFinished(vue, "https://ecran.test/kds/4");
    client.onReceivedHttpError(vue, new Requete("https://ecran.test/kds/4", true), reponse(503));
    // A main-frame 503 on the finished page swaps in the offline text through loadDataWithBaseURL.
    assertTrue(
        shadowOf(vue).getLastLoadDataWithBaseURL().data.contains(ecran.getString(R.string.ecran_hors_ligne)));
    // The retry is delayed by exactly ten seconds: at 9 999 ms the last loadUrl is still ACCUEIL,
    // and one more millisecond reloads kds/4, the page last finished.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9_999));
    assertEquals(ACCUEIL, chargee(ecran));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals("https://ecran.test/kds/4", chargee(ecran));

    ShadowWebView.LoadDataWithBaseURL horsLigne = shadowOf(vue).getLastLoadDataWithBaseURL();
    client.onPageFinished(vue, "https://ecran.test/display/2");
    // A network error on the main frame takes the same path as a server error: a new offline page,
    // then a retry of display/2 ten seconds later.
    client.onReceivedError(vue, new Requete("https://ecran.test/display/2", true), null);
    assertNotSame(horsLigne, shadowOf(vue).getLastLoadDataWithBaseURL());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertEquals("https://ecran.test/display/2", chargee(ecran));
  }

  private static WebResourceResponse reponse(int statut) {
    return new WebResourceResponse("text/html", "utf-8", statut, "Statut", null, null);
  }

  /** Back, then the choice at that position in the dialog. */
  private static void retour(EcranActivity ecran, int position) {
    // Back is handled by the activity's dispatcher callback: instead of finishing, the activity
    // opens an AlertDialog that lists three choices in a fixed order.
    ecran.getOnBackPressedDispatcher().onBackPressed();
    AlertDialog dialogue = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView choix = dialogue.getListView();
    assertEquals(
        ecran.getString(R.string.ecran_sortie_titre),
        ((TextView) dialogue.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    int[] textes = {R.string.ecran_rester, R.string.ecran_relier, R.string.ecran_caisse};
    for (int i = 0; i < textes.length; i++) {
      assertEquals(ecran.getString(textes[i]), choix.getAdapter().getItem(i).toString());
    }
    // idle then runs whatever the chosen item posted to the main Looper, so its effects are
    // visible to the assertions that follow.
    choix.performItemClick(null, position, position);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void retourProposeResterRelierOuCaisse() {
    EcranActivity ecran = ouvrir("https://ecran.test/kds/5").get();

    // Choice 0 only closes the dialog: kds/5 stays loaded and the activity keeps running.
    retour(ecran, 0);
    assertEquals("https://ecran.test/kds/5", chargee(ecran));
    assertFalse(ecran.isFinishing());

    // Choice 1 forgets CLE_DERNIERE and reloads ACCUEIL, so the next opening starts from home.
    retour(ecran, 1);
    assertEquals(ACCUEIL, chargee(ecran));
    assertNull(preferences().getString(EcranService.CLE_DERNIERE, null));

    // Choice 2 gives the screen back: the display is no longer actif, and the caisse restarts in a
    // new task.
    retour(ecran, 2);
    assertFalse(EcranService.actif(ecran));
    verifierRetourALaCaisse(ecran);
  }

  @Test
  public void unMoteurDeRenduMortRecreeLActivite() {
    ActivityController<EcranActivity> controleur = ouvrir(null);
    EcranActivity ecran = controleur.get();
    WebView vue = Lanceur.vue(ecran);

    // Returning true tells the WebView the lost renderer is handled, so the app's process is not
    // killed. The activity then detaches the dead WebView and is recreated, and the new instance
    // loads ACCUEIL again.
    assertTrue(client(ecran).onRenderProcessGone(vue, null));
    shadowOf(Looper.getMainLooper()).idle();

    assertNull(vue.getParent());
    assertNotSame(ecran, controleur.get());
    assertEquals(ACCUEIL, chargee(controleur.get()));
  }
}
