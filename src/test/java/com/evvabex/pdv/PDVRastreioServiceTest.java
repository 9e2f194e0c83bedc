/*
 * Exercises PDVRastreioService end to end against a local BackendPosicoes. Each test first has the
 * plugin store token tk1, cargaId c1 and the backend's URL and captures the service intent, then
 * starts the service from it and feeds fixes through Robolectric's LocationManager. The service
 * posts on its own HTTP thread, so results are read by waiting on the backend or by polling the
 * offline queue in the preferences plugin and service share. The tests cover the payload, the 15 s
 * send limit, the ongoing notification, queue replay order, the 300-entry cap and dropping fixes
 * without a token.
 */
package com.evvabex.pdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import api.BackendPosicoes;

@RunWith(RobolectricTestRunner.class)
public class PDVRastreioServiceTest {

    private MainActivity activity;
    private SharedPreferences prefs;
    private BackendPosicoes backend;
    private Intent intentServico;
    private ServiceController<PDVRastreioService> servico;

    @Before
    public void iniciarRastreio() throws Exception {
        backend = new BackendPosicoes(0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = activity.getSharedPreferences(PDVRastreioService.PREFS_NAME, Context.MODE_PRIVATE);
        activity.getBridge().postMessage(new JSONObject().put("pluginId", "RastreioNativo")
                .put("methodName", "iniciarRastreio")
                .put("options", new JSONObject().put("token", "tk1").put("apiUrl", backend.url()).put("cargaId", "c1"))
                .toString());
        // Only the intent is kept here; the service is created later in iniciarServico, so a test
        // can edit prefs or stop the backend first.
        intentServico = shadowOf(activity).getNextStartedService();
    }

    @After
    public void encerrar() {
        // Tests that already destroyed the service set servico to null so it is not destroyed
        // twice.
        if (servico != null) servico.destroy();
        backend.parar();
    }

    /** Android starts the service from the intent the plugin sent; each call is a fresh instance. */
    private void iniciarServico() {
        if (servico != null) servico.destroy();
        // create then startCommand(0, 1) mirrors a first start with start id 1; this instance
        // reads whatever prefs hold at that moment.
        servico = Robolectric.buildService(PDVRastreioService.class, intentServico).create().startCommand(0, 1);
    }

    private void gps(double lat, double lng, float precisao) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setAccuracy(precisao);
        loc.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        // simulateLocation hands the fix to listeners through the main looper; idling it runs the
        // service's callback before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONArray fila() throws Exception {
        // A missing key reads as an empty queue.
        return new JSONArray(prefs.getString(PDVRastreioService.PREF_FILA_OFFLINE, "[]"));
    }

    /** Waits up to 5 s for the offline queue, written by the service's HTTP thread, to be ready. */
    private JSONArray aguardarFila(Predicate<JSONArray> pronta) throws Exception {
        // 100 tries of 50 ms give the 5 s limit; the last read goes into the failure message.
        for (int i = 0; i < 100; i++) {
            JSONArray fila = fila();
            if (pronta.test(fila)) return fila;
            Thread.sleep(50);
        }
        throw new AssertionError("fila offline: " + fila());
    }

    /** A fix reaches the backend as the code builds it, with the Bearer token. */
    @Test
    public void posicaoChegaAoBackend() throws Exception {
        iniciarServico();
        gps(-23.55, -46.63, 12.6f);

        BackendPosicoes.Recebido r = backend.proximo(5000);
        assertEquals("tk1", r.token());
        assertEquals(-23.55, r.ponto().getDouble("lat"), 1e-9);
        assertEquals(-46.63, r.ponto().getDouble("lng"), 1e-9);
        // Accuracy 12.6 arrives as the integer 13 in the payload.
        assertEquals(13, r.ponto().getInt("precisao"));
        assertEquals("c1", r.ponto().getString("cargaId"));
        // A live fix carries no em field; only replayed queue entries do, as
        // filaOfflineChegaAntesDoPontoNovo shows.
        assertFalse(r.ponto().has("em"));

        // At most one send per 15 s.
        gps(-23.56, -46.64, 8f);
        // The second fix comes right after the first, inside the 15 s window, so nothing reaches
        // the backend within 500 ms.
        assertNull(backend.proximo(500));
    }

    /** The ongoing notification opens MainActivity; destroy stops updates and removes it. */
    @Test
    public void notificacaoAbreOAppESaiNoFim() {
        iniciarServico();
        Notification n = shadowOf(servico.get()).getLastForegroundNotification();
        assertEquals("pdv_expediente_v2", n.getChannelId());
        // FLAG_ONGOING_EVENT marks the notification as ongoing, so the user cannot dismiss it
        // while tracking runs.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // getSavedIntent unwraps the PendingIntent into the Intent a tap would start.
        Intent toque = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(new ComponentName(activity, MainActivity.class), toque.getComponent());

        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Exactly one listener while running; a duplicate registration would show up here as 2.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        shadowOf(Looper.getMainLooper()).idle();
        servico.destroy();
        // After destroy no listener is left and foreground has been stopped, which is what removes
        // the notification.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(servico.get()).isForegroundStopped());
        // Cleared so encerrar does not destroy this controller a second time.
        servico = null;
    }

    @Test
    public void filaOfflineChegaAntesDoPontoNovo() throws Exception {
        // The port is kept before stopping so a new backend can listen at the same URL the prefs
        // already hold.
        int porta = backend.porta();
        backend.parar();
        iniciarServico();
        // With the backend down the post fails and the fix goes into the queue instead.
        gps(-23.1, -46.1, 5f);
        // aguardarFila is needed because the HTTP thread writes the queue after gps returns.
        assertEquals(-23.1, aguardarFila(f -> f.length() == 1).getJSONObject(0).getDouble("lat"), 1e-9);

        // Back online, a fresh instance sends the last known fix at once, after the queue.
        backend = new BackendPosicoes(porta);
        iniciarServico();
        // The queued entry is sent first and is the one carrying em.
        assertTrue(backend.proximo(5000).ponto().has("em"));
        // Then the same -23.1 position, taken from the last known fix, arrives as a live point
        // without em.
        BackendPosicoes.Recebido novo = backend.proximo(5000);
        assertEquals(-23.1, novo.ponto().getDouble("lat"), 1e-9);
        assertFalse(novo.ponto().has("em"));
        // Both posts succeeded, so nothing is left queued.
        assertEquals(0, fila().length());
    }

    @Test
    public void filaOfflineGuardaNoMaximo300() throws Exception {
        // Preloads a full queue of 300 entries with lat 0 to 299.
        JSONArray cheia = new JSONArray();
        for (int i = 0; i < 300; i++) cheia.put(new JSONObject().put("lat", i).put("lng", 0).put("precisao", 1));
        // commit writes synchronously, so the queue is in place before the service starts.
        prefs.edit().putString(PDVRastreioService.PREF_FILA_OFFLINE, cheia.toString()).commit();
        backend.parar();
        iniciarServico();
        gps(-23.3, -46.3, 5f);

        // Ready once the last entry has a negative lat, meaning the new fix was appended, since
        // every preloaded entry has lat 0 or more.
        JSONArray fila = aguardarFila(f -> f.optJSONObject(f.length() - 1).optDouble("lat") < 0);
        // Worked: 300 old entries plus the new one make 301, the oldest (lat 0) is dropped, so
        // entry 0 now has lat 1 and entry 299 is the new fix.
        assertEquals(300, fila.length());
        assertEquals(1, fila.getJSONObject(0).getInt("lat"));
        assertEquals(-23.3, fila.getJSONObject(299).getDouble("lat"), 1e-9);
    }

    @Test
    public void semTokenOPontoEDescartado() throws Exception {
        // Only the token is removed; the active flag, URL and cargaId stay, so the service still
        // runs but has no credential to send with.
        prefs.edit().remove(PDVRastreioService.PREF_TOKEN).commit();
        iniciarServico();
        gps(-23.4, -46.4, 5f);

        // Without a token the fix is neither posted nor queued.
        assertNull(backend.proximo(1000));
        assertEquals(0, fila().length());
    }
}
