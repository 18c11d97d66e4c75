package com.talvonia.caisse;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.Locale;

/**
 * Écran de service : un WebView plein écran sur une page web d'Talvonia (KDS, écran client).
 *
 * L'application reprend la place quand on quitte l'écran (voir EcranService). Ce n'est pas un
 * navigateur : on reste sur l'origine de la page d'accueil, le reste s'ouvre dehors.
 */
public class EcranActivity extends AppCompatActivity {

  /**
   * After the offline page is shown, the start address is loaded again after this delay of 10
   * seconds.
   */
  private static final long DELAI_NOUVEL_ESSAI_MS = 10_000;

  private final Handler minuterie = new Handler(Looper.getMainLooper());
  /**
   * Each retry works out the start address again, so a remembered service page is still tried
   * before the home address.
   */
  private final Runnable nouvelEssai = () -> charger(adresseDeDepart());

  private WebView vue;
  private Uri origine;

  @Override
  protected void onCreate(Bundle etat) {
    super.onCreate(etat);

    // EcranService.ouvrir stores the home address. Without it there is nothing to show, so the
    // till takes back the screen.
    String adresse = EcranService.preferences(this).getString(EcranService.CLE_ADRESSE, null);
    if (adresse == null) {
      revenirALaCaisse();
      return;
    }
    origine = Uri.parse(adresse);

    // L'écran reste allumé tant qu'il est affiché.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    vue = new WebView(this);
    // This is the same dark colour as the offline page, so switching between the two does not
    // flash.
    vue.setBackgroundColor(Color.parseColor("#09090b"));
    setContentView(vue);

    WebSettings reglages = vue.getSettings();
    reglages.setJavaScriptEnabled(true);
    reglages.setDomStorageEnabled(true);
    reglages.setMediaPlaybackRequiresUserGesture(false);
    reglages.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    reglages.setAllowFileAccess(false);
    reglages.setAllowContentAccess(false);
    // Une seule fenêtre : les liens « ouvrir dans une nouvelle fenêtre » restent dans la page.
    reglages.setSupportMultipleWindows(false);
    // Marqueur dans l'agent utilisateur : la page sait qu'elle s'affiche dans l'écran de
    // service, et avec quelle version installée.
    reglages
        .setUserAgentString(
            reglages.getUserAgentString() + " TalvoniaEcran/" + versionInstallee());

    CookieManager.getInstance().setAcceptCookie(true);
    vue.setWebViewClient(new Client());

    // Back never leaves the screen directly. It asks whether to stay, reload from home, or return
    // to the till.
    getOnBackPressedDispatcher()
        .addCallback(
            this,
            new OnBackPressedCallback(true) {
              @Override
              public void handleOnBackPressed() {
                proposerSortie();
              }
            });

    charger(adresseDeDepart());
  }

  @Override
  public void onWindowFocusChanged(boolean focus) {
    super.onWindowFocusChanged(focus);
    // The bars are hidden again each time the window regains focus, because a swipe or a dialog
    // can bring them back.
    if (!focus) return;
    WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    insets.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    insets.hide(WindowInsetsCompat.Type.systemBars());
  }

  @Override
  protected void onResume() {
    super.onResume();
    // vue is null when onCreate stopped early for lack of an address, or after the render process
    // died.
    if (vue != null) {
      vue.onResume();
    }
  }

  @Override
  protected void onPause() {
    if (vue != null) {
      vue.onPause();
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Pending retries are dropped first, so none fires into a destroyed view.
    minuterie.removeCallbacksAndMessages(null);
    if (vue != null) {
      ((ViewGroup) vue.getParent()).removeView(vue);
      vue.destroy();
      vue = null;
    }
    super.onDestroy();
  }

  @SuppressWarnings("deprecation")
  private long versionInstallee() {
    try {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      return PackageInfoCompat.getLongVersionCode(info);
    } catch (PackageManager.NameNotFoundException e) {
      return 0;
    }
  }

  // ────────────────────────────────────────────────────────────────────────────────
  // Navigation — une seule origine.
  // ────────────────────────────────────────────────────────────────────────────────

  /** La dernière page de service utilisée, si elle est encore sur la même origine ; sinon l'adresse d'accueil. */
  private String adresseDeDepart() {
    SharedPreferences prefs = EcranService.preferences(this);
    String derniere = prefs.getString(EcranService.CLE_DERNIERE, null);
    // A remembered page is used only on the current origin. Otherwise the stored home address is
    // used, then origine as a last fallback.
    if (derniere != null && memeOrigine(Uri.parse(derniere))) {
      return derniere;
    }
    return prefs.getString(EcranService.CLE_ADRESSE, origine.toString());
  }

  private void charger(String adresse) {
    // Every explicit load cancels a pending retry, so a retry never overrides a newer navigation.
    minuterie.removeCallbacks(nouvelEssai);
    if (vue != null) {
      vue.loadUrl(adresse);
    }
  }

  private boolean memeOrigine(Uri adresse) {
    return ("https".equals(adresse.getScheme())
        && adresse.getHost() != null
        && adresse.getHost().equalsIgnoreCase(origine.getHost())
        // Le port compte aussi : le même hôte sur un autre port n'est pas la même origine.
        && adresse.getPort() == origine.getPort());
  }

  /** Pages de service que l'on mémorise : KDS et écran client. */
  static boolean estPageDeService(String chemin) {
    // This is a prefix match on the path: "/kds/1" matches, but "/kds" with no trailing slash does
    // not.
    return chemin != null && (chemin.startsWith("/kds/") || chemin.startsWith("/display/"));
  }

  private void afficherHorsLigne() {
    if (vue == null) return;
    // The offline message follows the text direction of the device locale.
    boolean rtl =
        TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())
            == View.LAYOUT_DIRECTION_RTL;
    // The message text is HTML-escaped before it goes into the page.
    String html =
        "<!doctype html><html dir=\""
            + (rtl ? "rtl" : "ltr")
            + "\"><head><meta name=\"viewport\" "
            + "content=\"width=device-width,initial-scale=1\"></head>"
            + "<body style=\"margin:0;min-height:100vh;display:flex;align-items:center;"
            + "justify-content:center;background:#09090b;color:#e4e4e7;"
            + "font:600 20px system-ui,sans-serif;text-align:center;padding:24px\">"
            + "<p style=\"max-width:32em;line-height:1.5\">"
            + TextUtils.htmlEncode(getString(R.string.ecran_hors_ligne))
            + "</p></body></html>";
    // With no base URL this page is not https, so onPageFinished never records it as the last
    // page.
    vue.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    minuterie.removeCallbacks(nouvelEssai);
    // At most one retry is pending, because the previous one is removed first.
    minuterie.postDelayed(nouvelEssai, DELAI_NOUVEL_ESSAI_MS);
  }

  private void proposerSortie() {
    // The order matters: positions 0, 1 and 2 in the handler mean stay, reload, and till. Position
    // 0 does nothing.
    CharSequence[] choix = {
      getString(R.string.ecran_rester),
      getString(R.string.ecran_relier),
      getString(R.string.ecran_caisse)
    };
    new AlertDialog.Builder(this)
        .setTitle(R.string.ecran_sortie_titre)
        .setItems(
            choix,
            (dialogue, position) -> {
              if (position == 1) {
                // Repartir de l'adresse d'accueil en oubliant la dernière page.
                EcranService.preferences(this).edit().remove(EcranService.CLE_DERNIERE).apply();
                // This falls back to origine if the home address is no longer stored.
                charger(
                    EcranService.preferences(this)
                        .getString(EcranService.CLE_ADRESSE, origine.toString()));
              } else if (position == 2) {
                // Clearing the preferences first stops MainActivity from sending the user back to
                // this screen.
                EcranService.quitter(this);
                revenirALaCaisse();
              }
            })
        .show();
  }

  private void revenirALaCaisse() {
    // CLEAR_TASK with NEW_TASK drops the current task, so Back cannot return to the screen.
    startActivity(
        new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
    finish();
  }

  private class Client extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView vueConcernee, WebResourceRequest requete) {
      Uri adresse = requete.getUrl();
      // Returning false lets the WebView load same-origin links itself.
      if (memeOrigine(adresse)) return false;
      // Tout ce qui sort de l'origine est ouvert dehors, jamais chargé ici : un écran de
      // service n'est pas un navigateur.
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, adresse));
      } catch (ActivityNotFoundException e) {
        // Aucun navigateur : tant pis, le lien reste lettre morte.
      }
      // Returning true means the WebView never loads the outside address, even when no app opened
      // it.
      return true;
    }

    @Override
    public void onPageFinished(WebView vueConcernee, String adresse) {
      Uri page = Uri.parse(adresse);
      // Both checks must pass: only same-origin service pages become the next start address.
      if (!memeOrigine(page) || !EcranActivity.estPageDeService(page.getPath())) {
        return;
      }
      // On ne mémorise que nos pages de service.
      EcranService.preferences(EcranActivity.this).edit().putString(EcranService.CLE_DERNIERE, adresse).apply();
    }

    @Override
    public void onReceivedError(WebView vueConcernee, WebResourceRequest requete, WebResourceError erreur) {
      // Subresource failures are ignored. Only a failed page load shows the offline message.
      if (requete.isForMainFrame()) {
        afficherHorsLigne();
      }
    }

    @Override
    public void onReceivedHttpError(
        WebView vueConcernee, WebResourceRequest requete, WebResourceResponse reponse) {
      // Only 5xx responses on the main page trigger this. 4xx pages are shown as the server sent
      // them.
      if (requete.isForMainFrame() && reponse.getStatusCode() >= 500) {
        afficherHorsLigne();
      }
    }

    @Override
    public boolean onRenderProcessGone(WebView vueConcernee, RenderProcessGoneDetail detail) {
      // Si le moteur de rendu meurt, on recrée l'activité au lieu de mourir avec lui.
      if (vue == vueConcernee) {
        ((ViewGroup) vueConcernee.getParent()).removeView(vueConcernee);
        vueConcernee.destroy();
        vue = null;
      }
      recreate();
      // Returning true tells the WebView the crash was handled, so the app process is not killed.
      return true;
    }
  }
}
