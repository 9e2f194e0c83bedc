/*
 * Exposes four JavaScript-callable methods that start, stop, update and query a native tracking
 * service through a shared preferences file. They share state only through that file, using key
 * names defined on PDVRastreioService. Starting stores the token, API URL and load id and sets the
 * active flag before launching the service in the foreground, and stopping clears the flag and
 * token and stops it.
 */
package com.evvabex.pdv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "RastreioNativo")
public class RastreioNativoPlugin extends Plugin {

    @PluginMethod
    public void iniciarRastreio(PluginCall call) {
        String token = call.getString("token");
        // Falls back to the default URL when the caller omits apiUrl.
        String apiUrl = call.getString("apiUrl", "https://api.backend.example");
        // May be null; putString with null removes the key, so an earlier load id is dropped.
        String cargaId = call.getString("cargaId");

        if (token == null || token.isEmpty()) {
            call.reject("Token de autenticacao e obrigatorio.");
            return;
        }

        Context ctx = getContext();
        SharedPreferences prefs = ctx.getSharedPreferences(PDVRastreioService.PREFS_NAME, Context.MODE_PRIVATE);
        // Written before the service is started, so these values are already in the preferences
        // when it launches; apply updates the in-memory copy at once and writes to disk later.
        prefs.edit()
                .putString(PDVRastreioService.PREF_TOKEN, token)
                .putString(PDVRastreioService.PREF_API_URL, apiUrl)
                .putString(PDVRastreioService.PREF_CARGA_ID, cargaId)
                .putBoolean(PDVRastreioService.PREF_ATIVO, true)
                .apply();

        Intent serviceIntent = new Intent(ctx, PDVRastreioService.class);
        ContextCompat.startForegroundService(ctx, serviceIntent);

        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void pararRastreio(PluginCall call) {
        Context ctx = getContext();
        SharedPreferences prefs = ctx.getSharedPreferences(PDVRastreioService.PREFS_NAME, Context.MODE_PRIVATE);
        // Only the flag and token change; the API URL and load id stay stored.
        prefs.edit()
                .putBoolean(PDVRastreioService.PREF_ATIVO, false)
                .remove(PDVRastreioService.PREF_TOKEN)
                .apply();

        Intent serviceIntent = new Intent(ctx, PDVRastreioService.class);
        ctx.stopService(serviceIntent);

        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void atualizarContexto(PluginCall call) {
        String cargaId = call.getString("cargaId");
        String token = call.getString("token");

        Context ctx = getContext();
        SharedPreferences prefs = ctx.getSharedPreferences(PDVRastreioService.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // A null cargaId keeps the stored one, but an empty string overwrites it, while an empty
        // token is ignored.
        if (cargaId != null) {
            editor.putString(PDVRastreioService.PREF_CARGA_ID, cargaId);
        }
        if (token != null && !token.isEmpty()) {
            editor.putString(PDVRastreioService.PREF_TOKEN, token);
        }
        editor.apply();

        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void obterStatus(PluginCall call) {
        Context ctx = getContext();
        SharedPreferences prefs = ctx.getSharedPreferences(PDVRastreioService.PREFS_NAME, Context.MODE_PRIVATE);
        // Reports the stored flag, not whether the service is actually running; false if never
        // set.
        boolean ativo = prefs.getBoolean(PDVRastreioService.PREF_ATIVO, false);

        JSObject ret = new JSObject();
        ret.put("ativo", ativo);
        call.resolve(ret);
    }
}
