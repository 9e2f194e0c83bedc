// Stand-in for Capacitor's Android runtime (not served by Maven Central): one call from the web layer.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {

    private final JSONObject options;
    JSObject data;
    String erro;

    PluginCall(JSONObject options) {
        this.options = options;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    /** The option's value when it is a string; otherwise the default. */
    public String getString(String key, String defaultValue) {
        Object valor = options.opt(key);
        return valor instanceof String ? (String) valor : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        // Only stores the result; Capacitor sends it to the web view at once.
        this.data = data;
    }

    public void reject(String msg) {
        erro = msg;
    }
}
