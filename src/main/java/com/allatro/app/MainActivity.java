/*
 * Capacitor host activity that registers the connection plugin before the bridge is created.
 */
package com.allatro.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registrar plugin ANTES de super.onCreate
    registerPlugin(AllatroConnectionPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
