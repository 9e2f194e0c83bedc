// Stand-in for Capacitor's Android runtime (not served by Maven Central): a JSON object whose put does not throw.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    /**
     * Only this put returns JSObject here; Capacitor's JSObject also overrides the other put
     * types.
     */
    @Override
    public JSObject put(String key, boolean value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
