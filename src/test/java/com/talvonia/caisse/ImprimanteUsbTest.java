/*
 * Checks the ImprimanteUsb plugin against devices added to Robolectric's UsbManager shadow, each
 * built by appareil with one interface of a chosen class and the given endpoints. The
 * ConnexionEnregistree shadow replaces bulkTransfer on every UsbDeviceConnection and keeps each
 * block the plugin sends, in order. demarrer clears that static list before each test, because it
 * outlives the test instances. Calls go through Page, so the results are the JSON the page would
 * get: the printers found, whether a ticket went out whole, and the refusal messages.
 */
package com.talvonia.caisse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImprimanteUsbTest.ConnexionEnregistree.class)
public class ImprimanteUsbTest {

  /** Robolectric's connection, keeping each bulk transfer apart. */
  @Implements(UsbDeviceConnection.class)
  public static class ConnexionEnregistree extends ShadowUsbDeviceConnection {
    /**
     * The list is static, so the test can read what the plugin's connection recorded; every test
     * shares it, hence the clearing in demarrer.
     */
    static final List<byte[]> transferts = new ArrayList<>();

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint sortie, byte[] bloc, int taille, int delai) {
      // Copies only the first taille bytes, so a later change to bloc cannot alter the record;
      // reporting taille tells the plugin every byte went out.
      transferts.add(Arrays.copyOf(bloc, taille));
      return taille;
    }
  }

  /**
   * Endpoint address 0x01 with the OUT direction bit set, bulk type, 64-byte maximum packet and
   * interval 0.
   */
  private static final UsbEndpoint SORTIE_EN_BLOC =
      new UsbEndpoint(0x01 | UsbConstants.USB_DIR_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);

  private MainActivity caisse;
  private ShadowUsbManager usb;

  @Before
  public void demarrer() {
    ConnexionEnregistree.transferts.clear();
    caisse = Robolectric.buildActivity(MainActivity.class).setup().get();
    usb = shadowOf((UsbManager) caisse.getSystemService(Context.USB_SERVICE));
  }

  private static UsbDevice appareil(String nom, int classe, UsbEndpoint... points) {
    // Interface number 0 of the given USB class, with subclass and protocol 0.
    UsbInterface interfaceUsb = new UsbInterface(0, 0, null, classe, 0, 0);
    interfaceUsb.setEndpoints(points);
    UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
    configuration.setInterfaces(new UsbInterface[] {interfaceUsb});
    // Every device gets the same vendor and product ids, 0x0416 and 0x5011; only the name, which
    // also serves as the id, tells them apart.
    return new UsbDevice.Builder(
            nom, 0x0416, 0x5011, 0, 0, 0, "Fabricant", null, "1.0",
            new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
        .build(new IUsbSerialReader.Default());
  }

  private JSObject appeler(String methode, String options) throws Exception {
    return Page.appeler(caisse, "ImprimanteUsb", methode, options);
  }

  @Test
  public void listerNeDonneQueLesImprimantes() throws Exception {
    // The boolean grants permission: 002 is permitted, 003 and 004 are not.
    usb.addOrUpdateUsbDevice(appareil("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER), true);
    usb.addOrUpdateUsbDevice(
        appareil("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_VENDOR_SPEC, SORTIE_EN_BLOC), false);
    usb.addOrUpdateUsbDevice(
        appareil(
            "/dev/bus/usb/001/004",
            UsbConstants.USB_CLASS_HID,
            new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)),
        true);

    // Only two of the three devices are listed, 002 among them.
    JSONArray imprimantes = appeler("lister", "{}").getJSObject("data").getJSONArray("imprimantes");

    assertEquals(2, imprimantes.length());
    for (int i = 0; i < 2; i++) {
      JSObject imprimante = JSObject.fromJSONObject(imprimantes.getJSONObject(i));
      boolean classeImprimante = imprimante.getString("id").endsWith("002");
      // id and nom both carry the device name, for example /dev/bus/usb/001/002.
      assertEquals(imprimante.getString("id"), imprimante.getString("nom"));
      assertEquals(0x0416, imprimante.getInt("vendeur"));
      assertEquals(0x5011, imprimante.getInt("produit"));
      // autorisee follows the permission given to addOrUpdateUsbDevice, so it is true for 002
      // only.
      assertEquals(classeImprimante, imprimante.getBoolean("autorisee"));
    }
  }

  @Test
  public void unTicketPartEnTranchesDe16384() throws Exception {
    usb.addOrUpdateUsbDevice(
        appareil("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER, SORTIE_EN_BLOC), true);
    // 40 000 bytes go out in slices of at most 16 384: 16 384 + 16 384 + 7 232 = 40 000, so three
    // transfers, the last one short.
    byte[] ticket = new byte[40000];
    // The fixed seed gives the same random ticket on every run, so a lost or reordered byte shows
    // in the comparison.
    new Random(4).nextBytes(ticket);

    JSObject reponse =
        appeler(
            "imprimer",
            "{\"donnees\":\"" + java.util.Base64.getEncoder().encodeToString(ticket) + "\"}");

    assertTrue(reponse.getJSObject("data").getBoolean("ok"));
    ByteArrayOutputStream recu = new ByteArrayOutputStream();
    int[] tailles = new int[ConnexionEnregistree.transferts.size()];
    for (int i = 0; i < tailles.length; i++) {
      tailles[i] = ConnexionEnregistree.transferts.get(i).length;
      recu.write(ConnexionEnregistree.transferts.get(i));
    }
    assertArrayEquals(new int[] {16384, 16384, 7232}, tailles);
    // Joined in order, the slices must rebuild the ticket byte for byte.
    assertArrayEquals(ticket, recu.toByteArray());
  }

  @Test
  public void imprimerPrendLAppareilNommeEtDemandeSonAutorisation() throws Exception {
    // With no device connected yet, the print is refused before anything is sent.
    assertEquals(
        "Aucune imprimante USB détectée.", Page.refus(appeler("imprimer", "{\"donnees\":\"G0A=\"}")));

    usb.addOrUpdateUsbDevice(
        appareil("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER, SORTIE_EN_BLOC), true);
    usb.addOrUpdateUsbDevice(
        appareil("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_PRINTER, SORTIE_EN_BLOC), false);
    // The plugin registers a receiver for this action when it asks for permission; none exists
    // before the first refused print.
    Intent autorisation = new Intent("com.talvonia.caisse.USB_PERMISSION");
    assertFalse(shadowOf(caisse.getApplication()).hasReceiverForIntent(autorisation));

    // 002 is permitted, so printing to it succeeds.
    assertTrue(
        appeler("imprimer", "{\"donnees\":\"G0A=\",\"id\":\"/dev/bus/usb/001/002\"}")
            .getBoolean("success"));
    // 003 lacks permission: the plugin asks for it and refuses this print, and the page has to
    // print again once the user accepts.
    assertEquals(
        "Autorisation USB demandée. Acceptez-la, puis réimprimez.",
        Page.refus(appeler("imprimer", "{\"donnees\":\"G0A=\",\"id\":\"/dev/bus/usb/001/003\"}")));
    assertTrue(shadowOf(caisse.getApplication()).hasReceiverForIntent(autorisation));
    // An id that matches no connected device gets the same refusal as no device at all; the plugin
    // does not fall back to the permitted 002.
    assertEquals(
        "Aucune imprimante USB détectée.",
        Page.refus(appeler("imprimer", "{\"donnees\":\"G0A=\",\"id\":\"/dev/bus/usb/009/009\"}")));
  }
}
