// Stand-in for a piece of the device: Robolectric 4.18.1 has no ServiceWorkerController (its
// getInstance throws), which Capacitor's Bridge.loadWebView calls. No service worker runs under
// Robolectric, so the client that the bridge sets is never called.
package com.talvonia.caisse.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        // Android returns the service workers' settings object here; this version returns null.
        return null;
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };
  }
}
