// Stand-in for Capacitor's Android runtime (not served by Maven Central): base class of a plugin.
package com.getcapacitor;

import android.content.Context;

public class Plugin {

    Context context;

    /** The Activity that holds the bridge this plugin is registered with. */
    public Context getContext() {
        return context;
    }
}
