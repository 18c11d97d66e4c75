// Stand-in for a piece of the device: Robolectric 4.18.1 reports no installed WebView package
// (WebView.getCurrentWebViewPackage() is null, which Capacitor's Bridge.isMinimumWebViewInstalled
// reads). This shadow reports one; the rest is Robolectric's ShadowWebView.
package com.talvonia.caisse.stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewInstallee extends ShadowWebView {

  @Implementation
  protected static PackageInfo getCurrentWebViewPackage() {
    PackageInfo paquet = new PackageInfo();
    paquet.packageName = "com.google.android.webview";
    // These are fixed values: Android reports the WebView provider actually installed, with its
    // own version.
    paquet.versionName = "131.0.6778.200";
    return paquet;
  }
}
