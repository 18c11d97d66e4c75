// Stand-in for the device's launcher, run by Robolectric (it is not a test: surefire's default run
// leaves it out). It starts the app from the manifest's MAIN/LAUNCHER intent, prints each screen
// that shows and the address its WebView loaded, then posts each line of the file named by
// -Dmessages to the bridge's androidBridge interface and prints the plugin's answer.
//   mvn -q test -Dtest=Lanceur -Dmessages=exemple.messages
package com.talvonia.caisse.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Lanceur {

  private static final String REPONSE = "window.Capacitor.fromNative(";

  @Test
  public void lancer() throws Exception {
    Activity ecran = suivre(demarrer(intention()));
    String fichier = System.getProperty("messages", "");
    if (fichier.isEmpty()) return;
    for (String message : Files.readAllLines(Path.of(fichier))) {
      if (message.isBlank()) continue;
      System.out.println("> " + message);
      System.out.println("< " + envoyer((BridgeActivity) ecran, message));
      ecran = suivre(ecran);
    }
  }

  /** The intent with which the launcher starts the app. */
  public static Intent intention() {
    return new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
  }

  /** Starts the activity that the intent names or resolves to, as Android would. */
  public static Activity demarrer(Intent intention) throws Exception {
    String nom =
        intention.getComponent() != null
            ? intention.getComponent().getClassName()
            : RuntimeEnvironment.getApplication()
                .getPackageManager()
                .resolveActivity(intention, 0)
                .activityInfo
                .name;
    Class<? extends Activity> classe = Class.forName(nom).asSubclass(Activity.class);
    // Intent flags play no part here, and the activity that started this one is never finished by
    // this code, unlike Android, where FLAG_ACTIVITY_CLEAR_TASK removes the earlier activities
    // from the task.
    Activity ecran = Robolectric.buildActivity(classe, intention).setup().get();
    WebView vue = vue(ecran);
    System.out.println(
        "Écran : " + classe.getSimpleName() + " — " + (vue == null ? null : shadowOf(vue).getLastLoadedUrl()));
    return ecran;
  }

  /** Starts, one after the other, the activities that the screen started; returns the last. */
  public static Activity suivre(Activity ecran) throws Exception {
    for (Intent suivante; (suivante = shadowOf(ecran).getNextStartedActivity()) != null; ) {
      ecran = demarrer(suivante);
    }
    return ecran;
  }

  /** The screen's WebView, or null when it shows none. */
  public static WebView vue(Activity ecran) {
    return chercher(ecran.getWindow().getDecorView());
  }

  private static WebView chercher(View vue) {
    if (vue instanceof WebView) return (WebView) vue;
    if (vue instanceof ViewGroup) {
      ViewGroup groupe = (ViewGroup) vue;
      for (int i = 0; i < groupe.getChildCount(); i++) {
        WebView trouvee = chercher(groupe.getChildAt(i));
        if (trouvee != null) return trouvee;
      }
    }
    return null;
  }

  /**
   * Posts a page message to the bridge, as Capacitor's JS does, and returns the answer that the
   * bridge hands to window.Capacitor.fromNative once the plugin method has returned.
   */
  public static JSObject envoyer(BridgeActivity caisse, String message) throws Exception {
    ShadowWebView ombre = shadowOf(caisse.getBridge().getWebView());
    String avant = ombre.getLastEvaluatedJavascript();
    ((MessageHandler) ombre.getJavascriptInterface("androidBridge")).postMessage(message);
    for (long fin = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < fin; ) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = ombre.getLastEvaluatedJavascript();
      if (js != avant && js != null && js.startsWith(REPONSE)) {
        CountDownLatch methodeFinie = new CountDownLatch(1);
        caisse.getBridge().execute(methodeFinie::countDown);
        methodeFinie.await();
        return new JSObject(js.substring(REPONSE.length(), js.length() - 1));
      }
      Thread.sleep(10);
    }
    throw new AssertionError("Pas de réponse à " + message);
  }
}
