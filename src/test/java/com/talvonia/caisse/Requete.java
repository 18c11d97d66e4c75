/*
 * A fixed WebResourceRequest that the tests pass to WebViewClient callbacks: only the URL and
 * whether it is for the main frame vary.
 */
package com.talvonia.caisse;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Map;

/** A GET request as a WebView hands it to its client. */
final class Requete implements WebResourceRequest {
  private final Uri adresse;
  private final boolean principale;

  Requete(String adresse, boolean principale) {
    this.adresse = Uri.parse(adresse);
    this.principale = principale;
  }

  @Override public Uri getUrl() { return adresse; }
  /**
   * The clients under test treat a main-frame load differently from a sub-resource, for errors and
   * links alike.
   */
  @Override public boolean isForMainFrame() { return principale; }
  @Override public boolean isRedirect() { return false; }
  @Override public boolean hasGesture() { return false; }
  @Override public String getMethod() { return "GET"; }
  @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
}
