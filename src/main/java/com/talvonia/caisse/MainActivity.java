package com.talvonia.caisse;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, which starts the bridge.
    registerPlugin(ImprimanteReseau.class);
    registerPlugin(ImprimanteUsb.class);
    registerPlugin(EcranService.class);
    registerPlugin(Installation.class);
    super.onCreate(savedInstanceState);
    // Si un écran de service est actif, il s'affiche à la place de l'application.
    if (EcranService.actif(this)) {
      // finish() means Back from the screen does not return to the till.
      startActivity(new Intent(this, EcranActivity.class));
      finish();
    }
  }
}
