/*
 * Checks the battery plugin through the bridge of a launched MainActivity. Whether the app is
 * exempt from battery optimization follows Android's PowerManager, and each settings request opens
 * the most specific screen the device resolves, falls back to a general one, and rejects when none
 * resolves. With checkActivities on, a screen counts as present only after instalarTela or
 * addActivityIfNotPresent registers it, so each test chooses which screens exist. proximaTela then
 * reads the intents the plugin started, in order.
 */
package com.evvabex.pdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class BateriaPluginTest {

    /**
     * The package URI the per-app screens are expected to carry; its package name must match the
     * one the first test passes to PowerManager.
     */
    private static final Uri PACOTE = Uri.parse("package:com.evvabex.pdv");

    private MainActivity activity;
    private ShadowPackageManager packageManager;

    @Before
    public void abrirApp() {
        // setup drives the activity through onCreate, which is where the bridge the tests post to
        // gets built.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        packageManager = shadowOf(activity.getPackageManager());
        // As on a device, starting a screen that no app has throws.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    private void instalarTela(Intent tela) {
        // An empty ResolveInfo is enough for the intent to resolve, so starting it no longer
        // throws under checkActivities.
        packageManager.addResolveInfoForIntent(tela, new ResolveInfo());
    }

    private JSONObject chamar(String metodo) throws Exception {
        // Sends the call as the web layer would and returns the bridge's reply, {success, data} on
        // resolve or {success: false, error: {message}} on reject.
        return activity.getBridge().postMessage(
                "{pluginId: 'Bateria', methodName: '" + metodo + "', options: {}}");
    }

    private Intent proximaTela() {
        // Takes the next intent the activity started, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void isIgnorandoOtimizacaoSegueOPowerManager() throws Exception {
        // No exemption is set on a fresh device, so the first call reports isenta false.
        assertFalse(chamar("isIgnorandoOtimizacao").getJSONObject("data").getBoolean("isenta"));

        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIgnoringBatteryOptimizations("com.evvabex.pdv", true);
        assertTrue(chamar("isIgnorandoOtimizacao").getJSONObject("data").getBoolean("isenta"));
    }

    @Test
    public void pedirIsencaoAbreATelaDoApp() throws Exception {
        instalarTela(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, PACOTE));
        assertTrue(chamar("pedirIsencao").getBoolean("success"));
        Intent tela = proximaTela();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, tela.getAction());
        assertEquals(PACOTE, tela.getData());
    }

    @Test
    public void pedirIsencaoCaiNaListaGeralERejeitaSemNenhuma() throws Exception {
        // With no screen installed, both the per-app and the general intent fail, so the call
        // rejects with this prefix followed by the failure's text.
        JSONObject resposta = chamar("pedirIsencao");
        assertFalse(resposta.getBoolean("success"));
        assertTrue(resposta.getJSONObject("error").getString("message")
                .startsWith("Nao foi possivel abrir as configuracoes de bateria: "));

        // Only the general list is installed now, so the plugin must fall back to it after the
        // per-app request fails.
        instalarTela(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        assertTrue(chamar("pedirIsencao").getBoolean("success"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, proximaTela().getAction());
    }

    /** The first maker screen present, in the list's order. */
    @Test
    public void abrirAutostartAbreAPrimeiraTelaPresente() throws Exception {
        ComponentName vivo = new ComponentName("com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
        ComponentName oppo = new ComponentName("com.oplus.safecenter",
                "com.oplus.safecenter.startupapp.StartupAppListActivity");
        // Both components are present yet the one in oppo is expected, so the plugin's list must
        // rank it ahead of the one in vivo.
        packageManager.addActivityIfNotPresent(vivo);
        packageManager.addActivityIfNotPresent(oppo);

        assertTrue(chamar("abrirAutostart").getBoolean("success"));
        assertEquals(oppo, proximaTela().getComponent());
    }

    @Test
    public void abrirAutostartCaiNosDetalhesERejeitaSemEles() throws Exception {
        // No maker screen and no app details screen resolve, so the call rejects; note the prefix
        // differs from pedirIsencao's.
        JSONObject resposta = chamar("abrirAutostart");
        assertTrue(resposta.getJSONObject("error").getString("message")
                .startsWith("Nao foi possivel abrir as configuracoes: "));

        // App details is the last fallback when no maker screen resolves.
        instalarTela(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, PACOTE));
        assertTrue(chamar("abrirAutostart").getBoolean("success"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, proximaTela().getAction());
    }
}
