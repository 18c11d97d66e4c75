package com.talvonia.caisse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImprimanteReseauTest {

  private MainActivity caisse;

  @Before
  public void demarrer() {
    caisse = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private JSObject appeler(String methode, String options) throws Exception {
    return Page.appeler(caisse, "ImprimanteReseau", methode, options);
  }

  /** A port on loopback where nothing listens. */
  private static int portFerme() throws Exception {
    try (ServerSocket libre = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return libre.getLocalPort();
    }
  }

  @Test
  public void leTicketArriveALImprimanteOctetPourOctet() throws Exception {
    byte[] ticket = "\u001b@Table 4\n\u001dV\u0000".getBytes(StandardCharsets.ISO_8859_1);
    try (ServerSocket imprimante = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      JSObject reponse =
          appeler(
              "imprimer",
              "{\"hote\":\" 127.0.0.1 \",\"port\":" + imprimante.getLocalPort()
                  + ",\"donnees\":\"" + Base64.getEncoder().encodeToString(ticket) + "\"}");

      assertTrue(reponse.getJSObject("data").getBoolean("ok"));
      try (Socket prise = imprimante.accept()) {
        assertArrayEquals(ticket, prise.getInputStream().readAllBytes());
      }
    }
  }

  @Test
  public void imprimerRefuseCeQuIlNePeutPasEnvoyer() throws Exception {
    assertEquals(
        "Adresse de l'imprimante manquante.",
        Page.refus(appeler("imprimer", "{\"hote\":\"  \",\"donnees\":\"G0A=\"}")));
    assertEquals(
        "Aucune donnée à imprimer.", Page.refus(appeler("imprimer", "{\"hote\":\"127.0.0.1\"}")));
    assertEquals(
        "Données d'impression illisibles.",
        Page.refus(appeler("imprimer", "{\"hote\":\"127.0.0.1\",\"donnees\":\"G\"}")));
    assertEquals(
        "Adresse hors du réseau local : 203.0.113.7",
        Page.refus(appeler("imprimer", "{\"hote\":\"203.0.113.7\",\"donnees\":\"G0A=\"}")));
    assertTrue(
        Page.refus(
                appeler(
                    "imprimer",
                    "{\"hote\":\"127.0.0.1\",\"port\":" + portFerme() + ",\"donnees\":\"G0A=\"}"))
            .startsWith("Imprimante réseau injoignable : "));
  }

  @Test
  public void testerDitSiLImprimanteRepondSansRienLuiEnvoyer() throws Exception {
    try (ServerSocket imprimante = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      JSObject reponse =
          appeler("tester", "{\"hote\":\"127.0.0.1\",\"port\":" + imprimante.getLocalPort() + "}");

      assertTrue(reponse.getJSObject("data").getBoolean("joignable"));
      try (Socket prise = imprimante.accept()) {
        assertEquals(-1, prise.getInputStream().read());
      }
    }
    assertFalse(
        appeler("tester", "{\"hote\":\"127.0.0.1\",\"port\":" + portFerme() + "}")
            .getJSObject("data")
            .getBoolean("joignable"));
    assertFalse(
        appeler("tester", "{\"hote\":\"203.0.113.7\"}").getJSObject("data").getBoolean("joignable"));
  }
}
