/*
 * Runs the whole path once as a demo rather than a check: each bridge reply is printed,
 * PDVRastreioService is started from the intent the plugin sent, one GPS fix is fed in, and
 * whatever the backend received is printed. System properties override the token, cargaId and the
 * fix's coordinates and accuracy. Nothing is asserted, so a problem shows only in the printed
 * output or as an exception.
 */
package com.evvabex.pdv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import api.BackendPosicoes;

/**
 * The start: Android (Robolectric) launches MainActivity, and the web layer's calls go through its
 * bridge to both plugins. Tracking then runs against the backend stand-in with one GPS fix.
 * Run with: mvn -q test -Dtest=Exemplo [-Dtoken= -DcargaId= -Dlat= -Dlng= -Dprecisao=]
 */
@RunWith(RobolectricTestRunner.class)
public class Exemplo {

    @Test
    public void executar() throws Exception {
        // The apiUrl below comes from this backend's url(), so the service's posts reach it.
        BackendPosicoes backend = new BackendPosicoes(0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        JSONObject rastreio = new JSONObject()
                .put("token", System.getProperty("token", "token-exemplo"))
                .put("apiUrl", backend.url())
                .put("cargaId", System.getProperty("cargaId", "carga-1"));

        chamar(bridge, "Bateria", "isIgnorandoOtimizacao", new JSONObject());
        chamar(bridge, "Bateria", "pedirIsencao", new JSONObject());
        chamar(bridge, "Bateria", "abrirAutostart", new JSONObject());
        // iniciarRastreio stores token, URL and cargaId where the service reads them and asks
        // Android to start it; that start intent is picked up below and run with startCommand.
        chamar(bridge, "RastreioNativo", "iniciarRastreio", rastreio);
        chamar(bridge, "RastreioNativo", "obterStatus", new JSONObject());

        // Android starts the service the plugin asked for, and the GPS gives one fix.
        ServiceController<PDVRastreioService> servico = Robolectric.buildService(
                PDVRastreioService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(System.getProperty("lat", "-23.5505")));
        fix.setLongitude(Double.parseDouble(System.getProperty("lng", "-46.6333")));
        fix.setAccuracy(Float.parseFloat(System.getProperty("precisao", "12.6")));
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling the main looper delivers the simulated fix to the listener the service registered
        // on it.
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 10 s; a null result means nothing arrived, and it is printed rather than
        // failing the run.
        BackendPosicoes.Recebido r = backend.proximo(10_000);
        System.out.println("backend: " + (r == null ? "nada recebido" : r.ponto() + " com token " + r.token()));

        chamar(bridge, "RastreioNativo", "pararRastreio", new JSONObject());
        chamar(bridge, "RastreioNativo", "obterStatus", new JSONObject());
        // Destroying the service removes its location listener before the backend shuts down.
        servico.destroy();
        backend.parar();
    }

    private static void chamar(Bridge bridge, String plugin, String metodo, JSONObject options) throws Exception {
        // Builds the same message shape the web layer sends and prints the reply next to plugin
        // and method.
        JSONObject msg = new JSONObject().put("pluginId", plugin).put("methodName", metodo).put("options", options);
        System.out.println(plugin + "." + metodo + " -> " + bridge.postMessage(msg.toString()));
    }
}
