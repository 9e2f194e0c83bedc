/*
 * Starts the app's Capacitor activity with BateriaPlugin and RastreioNativoPlugin registered, so
 * web-layer calls reach both through its bridge.
 */
package com.evvabex.pdv;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the bridge.
        registerPlugin(BateriaPlugin.class);
        registerPlugin(RastreioNativoPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
