package com.talvonia.caisse;

import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Indique quel paquet a installé Talvonia, ou null si on ne peut pas le savoir.
 *
 * C'est de la signalétique pour informer une personne, pas une protection.
 */
@CapacitorPlugin(name = "Installation")
public class Installation extends Plugin {

  @PluginMethod
  public void source(PluginCall call) {
    // This stays null when the lookup throws or the system names no installer.
    String installateur = null;
    try {
      PackageManager pm = getContext().getPackageManager();
      String paquet = getContext().getPackageName();
      // getInstallSourceInfo exists from Android 11 (API 30). Older versions use the deprecated
      // call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Le paquet qui a effectué l'installation.
        installateur = pm.getInstallSourceInfo(paquet).getInstallingPackageName();
      } else {
        installateur = installateurAncien(pm, paquet);
      }
    } catch (Exception ignore) {
      // Origine indéterminable : on répond null, ce n'est pas une erreur.
    }
    JSObject reponse = new JSObject();
    // A null value is sent as it is, and the page must expect it.
    reponse.put("installateur", installateur);
    call.resolve(reponse);
  }

  @SuppressWarnings("deprecation") // uniquement avant Android 11, où le remplaçant n'existe pas
  private static String installateurAncien(PackageManager pm, String paquet) {
    return pm.getInstallerPackageName(paquet);
  }
}
