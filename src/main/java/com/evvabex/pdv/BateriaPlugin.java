package com.evvabex.pdv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * BATERIA — Plugin Capacitor para consultar/solicitar o
 * status de isenção de otimização de bateria.
 *
 * Métodos expostos ao JS:
 *   - isIgnorandoOtimizacao() → { isenta: boolean }
 *   - pedirIsencao()          → abre o dialog nativo do Android
 *   - abrirAutostart()        → abre Configurações para gerenciar inicialização (MIUI/ColorOS/etc.)
 */
@CapacitorPlugin(name = "Bateria")
public class BateriaPlugin extends Plugin {

    /**
     * Checa se o app está isento de otimização de bateria.
     * Retorno: { isenta: boolean }
     */
    @PluginMethod
    public void isIgnorandoOtimizacao(PluginCall call) {
        // Resolves with a flag that says whether the app is exempt now. It never rejects.
        Context ctx = getContext();
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is reported as not exempt.
        boolean isenta = pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());

        JSObject ret = new JSObject();
        ret.put("isenta", isenta);
        call.resolve(ret);
    }

    /**
     * Pede isenção de otimização de bateria ao usuário
     * via ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.
     * Fallback: abre a tela geral de otimização de bateria; só rejeita se
     * nenhuma das duas telas puder ser aberta.
     */
    @PluginMethod
    public void pedirIsencao(PluginCall call) {
        Context ctx = getContext();
        try {
            // This screen asks about this package directly. Some devices don't offer it, so
            // startActivity throws and the general settings list below is tried instead.
            Intent intent = new Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + ctx.getPackageName())
            );
            // NEW_TASK is needed because the plugin Context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            // Resolving only means a screen was opened. The JS side should call
            // isIgnorandoOtimizacao afterwards to learn what the user chose.
            call.resolve();
        } catch (Exception ex) {
            try {
                Intent fb = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                fb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(fb);
                call.resolve();
            } catch (Exception e2) {
                call.reject("Nao foi possivel abrir as configuracoes de bateria: " + e2.getMessage());
            }
        }
    }

    /**
     * Tenta abrir o gerenciador de inicialização automática do fabricante
     * (MIUI/Xiaomi, ColorOS/Oppo, FuntouchOS/Vivo, OneUI/Samsung).
     * Se nenhuma dessas telas existir no aparelho, vai
     * pro fallback de Info do App.
     */
    @PluginMethod
    public void abrirAutostart(PluginCall call) {
        Context ctx = getContext();
        String pkg = ctx.getPackageName();

        // Tried in this order, and the first screen present on the device wins.
        String[][] tentativas = {
            { "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity" },
            { "com.oplus.safecenter", "com.oplus.safecenter.startupapp.StartupAppListActivity" },
            { "com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity" },
            { "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity" },
            { "com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity" },
        };

        // An exception on one entry, such as a non-exported activity, is swallowed so the next
        // candidate is still tried.
        for (String[] t : tentativas) {
            try {
                Intent i = new Intent();
                i.setClassName(t[0], t[1]);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // On Android 11+ package visibility rules can make this return null even when the
                // screen exists. The loop then falls through to the app details screen.
                if (i.resolveActivity(ctx.getPackageManager()) != null) {
                    ctx.startActivity(i);
                    call.resolve();
                    return;
                }
            } catch (Exception ignore) {}
        }

        // Fallback: abre a tela de detalhes do app (Info do App)
        try {
            // The call is rejected only if even the app details screen fails to open.
            Intent detalhes = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg));
            detalhes.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(detalhes);
            call.resolve();
        } catch (Exception ex) {
            call.reject("Nao foi possivel abrir as configuracoes: " + ex.getMessage());
        }
    }
}
