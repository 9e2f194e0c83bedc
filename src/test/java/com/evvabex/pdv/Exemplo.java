package com.evvabex.pdv;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Android (Robolectric) launches MainActivity, and the web layer's calls go through its
 * bridge to both plugins. Run with: mvn -q test -Dtest=Exemplo [-Dtoken=... -DcargaId=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Exemplo {

    @Test
    public void executar() throws Exception {
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        JSONObject rastreio = new JSONObject()
                .put("token", System.getProperty("token", "token-exemplo"))
                .put("cargaId", System.getProperty("cargaId", "carga-1"));

        chamar(bridge, "Bateria", "isIgnorandoOtimizacao", new JSONObject());
        chamar(bridge, "Bateria", "pedirIsencao", new JSONObject());
        chamar(bridge, "Bateria", "abrirAutostart", new JSONObject());
        chamar(bridge, "RastreioNativo", "iniciarRastreio", rastreio);
        chamar(bridge, "RastreioNativo", "obterStatus", new JSONObject());
        chamar(bridge, "RastreioNativo", "pararRastreio", new JSONObject());
        chamar(bridge, "RastreioNativo", "obterStatus", new JSONObject());
    }

    private static void chamar(Bridge bridge, String plugin, String metodo, JSONObject options) throws Exception {
        JSONObject msg = new JSONObject().put("pluginId", plugin).put("methodName", metodo).put("options", options);
        System.out.println(plugin + "." + metodo + " -> " + bridge.postMessage(msg.toString()));
    }
}
