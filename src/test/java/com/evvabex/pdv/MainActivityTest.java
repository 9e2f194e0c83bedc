/*
 * Launches MainActivity and posts one call to each plugin, proving both are registered under the
 * names the web layer uses; an unregistered name would come back as a rejection with success
 * false.
 */
package com.evvabex.pdv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The launched app's bridge holds both plugins and carries a web call to each. */
    @Test
    public void aberturaRegistraOsDoisPlugins() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        JSONObject bateria = activity.getBridge().postMessage(
                "{pluginId: 'Bateria', methodName: 'isIgnorandoOtimizacao', options: {}}");
        assertTrue(bateria.getBoolean("success"));
        assertFalse(bateria.getJSONObject("data").getBoolean("isenta"));

        JSONObject rastreio = activity.getBridge().postMessage(
                "{pluginId: 'RastreioNativo', methodName: 'obterStatus', options: {}}");
        assertTrue(rastreio.getBoolean("success"));
        // A fresh install has no active flag stored, so obterStatus reports ativo false.
        assertFalse(rastreio.getJSONObject("data").getBoolean("ativo"));
    }
}
