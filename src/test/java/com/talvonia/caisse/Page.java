/*
 * Builds the JSON message that Capacitor's JavaScript posts for one plugin call and hands it to
 * Lanceur.envoyer, which returns the bridge's answer; refus then reads the error message out of
 * that answer.
 */
package com.talvonia.caisse;

import com.getcapacitor.JSObject;
import com.talvonia.caisse.stubs.Lanceur;

import org.json.JSONException;

/** The till's page, as the tests play it: one plugin call through MainActivity's bridge. */
final class Page {
  private Page() {}

  static JSObject appeler(MainActivity caisse, String plugin, String methode, String options)
      throws Exception {
    // options is spliced in as it stands, so it must already be a JSON object; callbackId is
    // always 1, so only one call at a time.
    return Lanceur.envoyer(
        caisse,
        "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + methode + "\",\"options\":" + options + "}");
  }

  /** The refusal's message, or null when the call succeeded. */
  static String refus(JSObject reponse) throws JSONException {
    return reponse.getBoolean("success") ? null : reponse.getJSObject("error").getString("message");
  }
}
