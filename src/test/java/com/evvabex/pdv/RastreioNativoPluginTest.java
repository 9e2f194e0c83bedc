/*
 * Tests the tracking plugin's contract through the bridge: what each method writes to the
 * preferences PDVRastreioService reads, and which service start or stop it asks Android for.
 * iniciar sends a fixed token, URL and cargaId. The service itself is never created here; only the
 * intents Android is asked to handle are checked. Rejections, empty strings and partial updates
 * are checked against the stored values.
 */
package com.evvabex.pdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RastreioNativoPluginTest {

    /**
     * The component every start and stop intent must name: the app's package and the service
     * class.
     */
    private static final ComponentName SERVICO = new ComponentName("com.evvabex.pdv", PDVRastreioService.class.getName());

    private MainActivity activity;
    /** The preferences as the service reads them. */
    private SharedPreferences prefs;

    @Before
    public void abrirApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Mode 0 is MODE_PRIVATE, the same file PDVRastreioServiceTest opens.
        prefs = activity.getSharedPreferences(PDVRastreioService.PREFS_NAME, 0);
    }

    private JSONObject chamar(String metodo, String options) throws Exception {
        return activity.getBridge().postMessage(
                "{pluginId: 'RastreioNativo', methodName: '" + metodo + "', options: " + options + "}");
    }

    private JSONObject iniciar() throws Exception {
        return chamar("iniciarRastreio", "{token: 'tk1', apiUrl: 'http://127.0.0.1:9', cargaId: 'c1'}");
    }

    @Test
    public void iniciarRastreioGuardaPrefsEIniciaServico() throws Exception {
        JSONObject resposta = iniciar();

        assertTrue(resposta.getJSONObject("data").getBoolean("ok"));
        assertEquals("tk1", prefs.getString(PDVRastreioService.PREF_TOKEN, null));
        assertEquals("http://127.0.0.1:9", prefs.getString(PDVRastreioService.PREF_API_URL, null));
        assertEquals("c1", prefs.getString(PDVRastreioService.PREF_CARGA_ID, null));
        assertTrue(prefs.getBoolean(PDVRastreioService.PREF_ATIVO, false));
        assertEquals(SERVICO, shadowOf(activity).getNextStartedService().getComponent());
    }

    @Test
    public void iniciarRastreioSemTokenRejeitaSemIniciar() throws Exception {
        // A missing token and an empty one reject with the same message.
        for (String options : new String[] {"{cargaId: 'c1'}", "{token: ''}"}) {
            JSONObject resposta = chamar("iniciarRastreio", options);
            assertEquals("Token de autenticacao e obrigatorio.",
                    resposta.getJSONObject("error").getString("message"));
        }
        // The rejection comes before anything is stored or started: no active flag and no service
        // intent.
        assertFalse(prefs.contains(PDVRastreioService.PREF_ATIVO));
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void pararRastreioLimpaTokenEParaServico() throws Exception {
        iniciar();
        JSONObject resposta = chamar("pararRastreio", "{}");

        assertTrue(resposta.getJSONObject("data").getBoolean("ok"));
        // Stopping removes the token but sets ativo to false rather than removing it, while URL
        // and cargaId stay stored.
        assertFalse(prefs.contains(PDVRastreioService.PREF_TOKEN));
        assertFalse(prefs.getBoolean(PDVRastreioService.PREF_ATIVO, true));
        assertEquals("http://127.0.0.1:9", prefs.getString(PDVRastreioService.PREF_API_URL, null));
        assertEquals("c1", prefs.getString(PDVRastreioService.PREF_CARGA_ID, null));
        // The stop names the same service component the start did.
        assertEquals(SERVICO, shadowOf(activity).getNextStoppedService().getComponent());
    }

    @Test
    public void atualizarContextoTrocaCargaEToken() throws Exception {
        iniciar();
        // Both values given in one call replace the stored ones.
        assertTrue(chamar("atualizarContexto", "{cargaId: 'c2', token: 'tk2'}").getJSONObject("data").getBoolean("ok"));
        assertEquals("c2", prefs.getString(PDVRastreioService.PREF_CARGA_ID, null));
        assertEquals("tk2", prefs.getString(PDVRastreioService.PREF_TOKEN, null));
    }

    @Test
    public void atualizarContextoMantemCargaNulaEIgnoraTokenVazio() throws Exception {
        iniciar();
        // An empty token is ignored, and a missing cargaId leaves the stored c1 as it was.
        chamar("atualizarContexto", "{token: ''}");
        assertEquals("c1", prefs.getString(PDVRastreioService.PREF_CARGA_ID, null));
        assertEquals("tk1", prefs.getString(PDVRastreioService.PREF_TOKEN, null));

        // An empty cargaId, unlike an empty token, is stored as given.
        chamar("atualizarContexto", "{cargaId: ''}");
        assertEquals("", prefs.getString(PDVRastreioService.PREF_CARGA_ID, null));
    }

    @Test
    public void obterStatusSegueOFlag() throws Exception {
        // ativo follows the stored flag: false before any start, true after iniciar, false again
        // after pararRastreio.
        assertFalse(chamar("obterStatus", "{}").getJSONObject("data").getBoolean("ativo"));
        iniciar();
        assertTrue(chamar("obterStatus", "{}").getJSONObject("data").getBoolean("ativo"));
        chamar("pararRastreio", "{}");
        assertFalse(chamar("obterStatus", "{}").getJSONObject("data").getBoolean("ativo"));
    }
}
