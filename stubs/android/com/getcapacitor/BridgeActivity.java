// Stand-in for Capacitor's Android runtime (not served by Maven Central): the Activity that holds the
// bridge. Plugins registered before onCreate are on the bridge it builds there.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds no WebView; Capacitor's BridgeActivity loads the web app here.
        bridge = new Bridge(this, pluginClasses);
    }

    public void registerPlugin(Class<? extends Plugin> plugin) {
        pluginClasses.add(plugin);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
