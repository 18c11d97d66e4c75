/*
 * Sends an ESC/POS byte stream to a USB printer after decoding it from Base64, and lists the
 * attached devices that could print. Both plugin methods filter devices through trouverInterface,
 * which uses trouverSortie to find a bulk OUT endpoint. imprimer picks a device and checks for
 * permission. It then writes the data in chunks on a worker thread. The permission receiver is
 * registered on the first request and removed in handleOnDestroy.
 */
package com.talvonia.caisse;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Envoie un ticket d'impression à une imprimante thermique USB (ESC/POS).
 *
 * Comme pour le réseau : le flux arrive en Base64, déjà encodé par la page. On préfère
 * l'interface de classe imprimante (7) ; à défaut, on prend la première interface qui expose une
 * voie d'écriture en bloc.
 */
@CapacitorPlugin(name = "ImprimanteUsb")
public class ImprimanteUsb extends Plugin {

  /**
   * The PendingIntent and the receiver's filter both use this action, so they must keep the same
   * value.
   */
  private static final String ACTION_PERMISSION = "com.talvonia.caisse.USB_PERMISSION";
  private static final int DELAI_ECRITURE_MS = 5_000;
  /**
   * Chunk size for each bulkTransfer call, in bytes.
   */
  private static final int TRANCHE = 16384;

  /**
   * Created on the first permission request and kept until handleOnDestroy, so at most one
   * receiver is registered at a time.
   */
  private BroadcastReceiver recepteur;

  @PluginMethod
  public void lister(PluginCall call) {
    UsbManager gestionnaire = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
    JSArray imprimantes = new JSArray();
    for (UsbDevice appareil : gestionnaire.getDeviceList().values()) {
      // Devices with neither a printer-class interface nor a bulk OUT endpoint are left out of the
      // list.
      if (trouverInterface(appareil) == null) continue;
      JSObject ligne = new JSObject();
      // If the product name is missing, the label falls back to the system device name, which is
      // also used as the id.
      ligne.put("nom", appareil.getProductName() == null ? appareil.getDeviceName() : appareil.getProductName());
      ligne.put("id", appareil.getDeviceName());
      ligne.put("vendeur", appareil.getVendorId());
      ligne.put("produit", appareil.getProductId());
      ligne.put("autorisee", gestionnaire.hasPermission(appareil));
      imprimantes.put(ligne);
    }
    JSObject reponse = new JSObject();
    reponse.put("imprimantes", imprimantes);
    call.resolve(reponse);
  }

  @PluginMethod
  public void imprimer(PluginCall call) {
    String donnees = call.getString("donnees");
    String choix = call.getString("id");
    if (donnees == null) {
      call.reject("Aucune donnée à imprimer.");
      return;
    }
    byte[] trame;
    try {
      trame = Base64.decode(donnees, Base64.DEFAULT);
    } catch (IllegalArgumentException e) {
      call.reject("Données d'impression illisibles.");
      return;
    }

    UsbManager gestionnaire = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
    UsbDevice imprimante = null;
    for (UsbDevice appareil : gestionnaire.getDeviceList().values()) {
      if (trouverInterface(appareil) == null) continue;
      // Si un identifiant est donné, on ne retient que cet appareil.
      if (choix == null || choix.equals(appareil.getDeviceName())) {
        imprimante = appareil;
        break;
      }
    }
    if (imprimante == null) {
      call.reject("Aucune imprimante USB détectée.");
      return;
    }

    // The call is rejected at once and does not wait for the user's answer. The page has to print
    // again once permission is granted.
    if (!gestionnaire.hasPermission(imprimante)) {
      demanderAutorisation(gestionnaire, imprimante);
      call.reject("Autorisation USB demandée. Acceptez-la, puis réimprimez.");
      return;
    }

    final UsbDevice cible = imprimante;
    // USB transfers block, so they run off the plugin call's thread.
    new Thread(
            () -> {
              UsbDeviceConnection connexion = null;
              try {
                UsbInterface interfaceUsb = trouverInterface(cible);
                UsbEndpoint sortie = trouverSortie(interfaceUsb);
                if (sortie == null) {
                  call.reject("Cette imprimante n'expose aucune voie d'écriture.");
                  return;
                }
                connexion = gestionnaire.openDevice(cible);
                if (connexion == null) {
                  call.reject("Impossible d'ouvrir l'imprimante USB.");
                  return;
                }
                // The claim uses force set to true. A false result means the interface could not
                // be taken, and the connection is then closed in finally.
                if (!connexion.claimInterface(interfaceUsb, true)) {
                  call.reject("L'imprimante USB est déjà utilisée par une autre application.");
                  return;
                }

                // Envoi par tranches de TRANCHE octets.
                int debut = 0;
                // Example: 40000 bytes go out as 16384, 16384 and 7232 bytes. In the third pass
                // debut is 32768, so Math.min gives 40000 - 32768.
                while (debut < trame.length) {
                  int taille = Math.min(TRANCHE, trame.length - debut);
                  byte[] bloc = new byte[taille];
                  System.arraycopy(trame, debut, bloc, 0, taille);
                  int envoyes = connexion.bulkTransfer(sortie, bloc, bloc.length, DELAI_ECRITURE_MS);
                  // A negative count means the transfer failed, and the call is rejected after the
                  // current chunk.
                  if (envoyes < 0) {
                    call.reject("L'imprimante USB n'a pas accepté les données.");
                    return;
                  }
                  debut += TRANCHE;
                }
                // The interface is released only on success. The finally block closes the
                // connection on every path.
                connexion.releaseInterface(interfaceUsb);

                JSObject reponse = new JSObject();
                reponse.put("ok", true);
                call.resolve(reponse);
              } catch (Exception e) {
                call.reject(
                    "Impression USB en échec : "
                        + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
              } finally {
                if (connexion != null) {
                  try {
                    connexion.close();
                  } catch (Exception ignore) {
                    // connexion déjà close
                  }
                }
              }
            })
        .start();
  }

  private UsbInterface trouverInterface(UsbDevice appareil) {
    UsbInterface repli = null;
    for (int i = 0; i < appareil.getInterfaceCount(); i++) {
      UsbInterface candidate = appareil.getInterface(i);
      // A printer-class interface (class 7) wins at once, even if an earlier interface was kept as
      // the fallback.
      if (candidate.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
        return candidate;
      }
      // Otherwise the first interface with a bulk OUT endpoint is kept, or null if there is none.
      if (repli == null && trouverSortie(candidate) != null) {
        repli = candidate;
      }
    }
    return repli;
  }

  private UsbEndpoint trouverSortie(UsbInterface interfaceUsb) {
    for (int i = 0; i < interfaceUsb.getEndpointCount(); i++) {
      UsbEndpoint point = interfaceUsb.getEndpoint(i);
      // Only a bulk endpoint pointing from host to device can carry the print data.
      if (point.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
          && point.getDirection() == UsbConstants.USB_DIR_OUT) {
        return point;
      }
    }
    return null;
  }

  private void demanderAutorisation(UsbManager gestionnaire, UsbDevice appareil) {
    if (recepteur == null) {
      recepteur =
          new BroadcastReceiver() {
            @Override
            public void onReceive(Context contexte, Intent intention) {
              // Rien à faire ici : l'utilisateur relance l'impression après avoir accepté.
            }
          };
      IntentFilter filtre = new IntentFilter(ACTION_PERMISSION);
      ContextCompat.registerReceiver(
          getContext(), recepteur, filtre, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    // From Android 12 on, a PendingIntent must state its mutability, so it is created with
    // FLAG_MUTABLE. On older versions no flag is set.
    int drapeaux = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
    PendingIntent retour =
        PendingIntent.getBroadcast(
            getContext(),
            0,
            new Intent(ACTION_PERMISSION).setPackage(getContext().getPackageName()),
            drapeaux);
    gestionnaire.requestPermission(appareil, retour);
  }

  @Override
  protected void handleOnDestroy() {
    if (recepteur != null) {
      try {
        getContext().unregisterReceiver(recepteur);
      } catch (Exception ignore) {
        // déjà retiré
      }
      // Resetting the field lets a later permission request register a receiver again.
      recepteur = null;
    }
  }
}
