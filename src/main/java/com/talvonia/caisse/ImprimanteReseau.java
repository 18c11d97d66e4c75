package com.talvonia.caisse;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Envoie un ticket d'impression à une imprimante thermique réseau (ESC/POS, port 9100 par
 * défaut).
 *
 * Le flux arrive en Base64, déjà encodé par la page ; une fois décodé, il est envoyé tel quel.
 * L'API socket Android suffit, sans dépendance.
 */
@CapacitorPlugin(name = "ImprimanteReseau")
public class ImprimanteReseau extends Plugin {

  /**
   * Connection timeout in milliseconds, 5 seconds.
   */
  private static final int DELAI_CONNEXION_MS = 5_000;
  private static final int DELAI_ECRITURE_MS = 5_000;
  private static final ScheduledExecutorService ECHEANCES =
      Executors.newSingleThreadScheduledExecutor();

  // On n'imprime que sur le réseau local : adresses privées, de bouclage ou de lien local.
  private static boolean estLocale(InetAddress adresse) {
    if (adresse.isSiteLocalAddress() || adresse.isLoopbackAddress() || adresse.isLinkLocalAddress()) {
      return true;
    }
    // ULA IPv6 (fc00::/7) : l'équivalent IPv6 des adresses privées.
    byte[] octets = adresse.getAddress();
    // fc00::/7 means a first byte of 0xfc or 0xfd. Masking with 0xfe maps both to 0xfc. A length
    // of 16 limits this to IPv6.
    return octets.length == 16 && (octets[0] & 0xfe) == 0xfc;
  }

  /**
   * Résout l'hôte et ne renvoie la première adresse que si TOUTES les adresses obtenues sont
   * locales ; sinon null.
   *
   * Un nom peut renvoyer plusieurs enregistrements (un local, un public) : un seul public suffit
   * à refuser. Le nom est re-résolu à chaque appel.
   */
  private static InetAddress resoudreLocale(String hote) throws Exception {
    InetAddress[] resultats = InetAddress.getAllByName(hote);
    // An empty result is refused, just like a public address.
    if (resultats.length == 0) return null;
    for (InetAddress adresse : resultats) {
      if (!estLocale(adresse)) return null;
    }
    // The checked address is the one connected to, with no second lookup between the check and the
    // connection.
    return resultats[0];
  }

  @PluginMethod
  public void imprimer(PluginCall call) {
    String hote = call.getString("hote");
    // The port defaults to 9100 when the page sends none.
    Integer port = call.getInt("port", 9100);
    String donnees = call.getString("donnees");

    // A host of only spaces is refused. The host is trimmed wherever it is used.
    if (hote == null || hote.trim().isEmpty()) {
      call.reject("Adresse de l'imprimante manquante.");
      return;
    }
    if (donnees == null) {
      call.reject("Aucune donnée à imprimer.");
      return;
    }

    byte[] trame;
    try {
      // Bad Base64 is rejected here, before any thread or connection is started.
      trame = Base64.decode(donnees, Base64.DEFAULT);
    } catch (IllegalArgumentException e) {
      call.reject("Données d'impression illisibles.");
      return;
    }

    // Pas d'appel réseau sur le fil principal, jamais.
    new Thread(
            () -> {
              Socket prise = null;
              try {
                // Name resolution is network access, so it runs on this worker thread.
                InetAddress adresse = resoudreLocale(hote.trim());
                if (adresse == null) {
                  call.reject("Adresse hors du réseau local : " + hote.trim());
                  return;
                }
                prise = new Socket();
                prise.connect(new InetSocketAddress(adresse, port), DELAI_CONNEXION_MS);
                prise.setSoTimeout(DELAI_ECRITURE_MS);
                // setSoTimeout only bounds reads: if the printer stops reading, the socket is closed
                // at the deadline, which ends the blocked write with an exception.
                Socket aFermer = prise;
                ScheduledFuture<?> echeance =
                    ECHEANCES.schedule(
                        () -> {
                          aFermer.close();
                          return null;
                        },
                        DELAI_ECRITURE_MS,
                        TimeUnit.MILLISECONDS);

                OutputStream sortie = prise.getOutputStream();
                // The bytes go out unchanged, and nothing is read back from the printer.
                sortie.write(trame);
                sortie.flush();
                echeance.cancel(false);

                JSObject reponse = new JSObject();
                reponse.put("ok", true);
                call.resolve(reponse);
              } catch (Exception e) {
                // When the exception carries no message, its class name is shown instead.
                call.reject(
                    "Imprimante réseau injoignable : "
                        + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
              } finally {
                // The socket is closed on every path, including refusal and failure.
                if (prise != null) {
                  try {
                    prise.close();
                  } catch (Exception ignore) {
                    // rien à faire à la fermeture d'une prise déjà morte
                  }
                }
              }
            })
        .start();
  }

  /**
   * Vérifie qu'une imprimante répond, sans lui envoyer de ticket : ouvre puis ferme une
   * connexion TCP.
   */
  @PluginMethod
  public void tester(PluginCall call) {
    String hote = call.getString("hote");
    Integer port = call.getInt("port", 9100);

    if (hote == null || hote.trim().isEmpty()) {
      call.reject("Adresse de l'imprimante manquante.");
      return;
    }

    new Thread(
            () -> {
              // try-with-resources closes the socket even when it never connected.
              try (Socket prise = new Socket()) {
                // Rien n'est envoyé : on vérifie seulement que la connexion s'établit.
                InetAddress adresse = resoudreLocale(hote.trim());
                // A host outside the local network is reported as unreachable, not as an error.
                if (adresse == null) {
                  JSObject refus = new JSObject();
                  refus.put("joignable", false);
                  call.resolve(refus);
                  return;
                }
                prise.connect(new InetSocketAddress(adresse, port), DELAI_CONNEXION_MS);
                JSObject reponse = new JSObject();
                reponse.put("joignable", true);
                call.resolve(reponse);
              } catch (Exception e) {
                JSObject reponse = new JSObject();
                reponse.put("joignable", false);
                call.resolve(reponse);
              }
            })
        .start();
  }
}
