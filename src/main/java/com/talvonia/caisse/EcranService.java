package com.talvonia.caisse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Permet à la page d'appairage d'ouvrir un écran de service (KDS, écran client).
 *
 * L'écran se charge dans une activité séparée, et Talvonia reprend la place quand on le quitte.
 */
@CapacitorPlugin(name = "EcranService")
public class EcranService extends Plugin {

  /**
   * These keys in the "talvonia_ecran" preferences hold the screen's home address and the last
   * service page visited.
   */
  static final String CLE_ADRESSE = "adresse";
  static final String CLE_DERNIERE = "derniere";

  private static final String PREFERENCES = "talvonia_ecran";

  @PluginMethod
  public void ouvrir(PluginCall call) {
    String valeur = call.getString("url");
    Uri adresse = valeur == null ? null : Uri.parse(valeur);
    // Only https with a host is accepted. Anything else is rejected before anything is stored.
    if (adresse == null || !"https".equals(adresse.getScheme()) || adresse.getHost() == null) {
      call.reject("adresse_invalide");
      return;
    }

    preferences(getContext())
        .edit()
        // On repart toujours de cette adresse-là, pas de l'éventuelle page déjà ouverte.
        .putString(CLE_ADRESSE, valeur)
        .remove(CLE_DERNIERE)
        .apply();

    call.resolve();
    getActivity().startActivity(new Intent(getContext(), EcranActivity.class));
    // L'application s'efface derrière l'écran : revenir passe par EcranService.quitter().
    getActivity().finish();
  }

  static SharedPreferences preferences(Context contexte) {
    return contexte.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  static boolean actif(Context contexte) {
    // The screen counts as active exactly while a home address is stored.
    return preferences(contexte).getString(CLE_ADRESSE, null) != null;
  }

  static void quitter(Context contexte) {
    // This clears both keys, so MainActivity no longer forwards to EcranActivity.
    preferences(contexte).edit().clear().apply();
  }
}
