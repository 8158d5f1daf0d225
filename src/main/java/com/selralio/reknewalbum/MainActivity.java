package com.selralio.reknewalbum;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plug-ins are registered before the bridge is created in super.onCreate.
    registerPlugin(PhotoLibraryPlugin.class);
    registerPlugin(StripePaymentsPlugin.class);
    registerPlugin(SystemBarsPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
