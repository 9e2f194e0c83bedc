// Stand-in for Capacitor's Android runtime (not served by Maven Central): the bridge between the web
// layer and the plugins. It takes a call {pluginId, methodName, options} and hands back the reply.
package com.getcapacitor;

import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Bridge {

    private final Map<String, Plugin> plugins = new HashMap<>();

    Bridge(Context context, List<Class<? extends Plugin>> classes) {
        for (Class<? extends Plugin> cls : classes) {
            try {
                Plugin plugin = cls.getDeclaredConstructor().newInstance();
                plugin.context = context;
                plugins.put(cls.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Plugin " + cls.getName() + " nao pode ser criado", e);
            }
        }
    }

    /**
     * Runs the @PluginMethod that the web layer's message names. The reply is
     * {success: true, data} when the call resolved, or {success: false, error: {message}}.
     */
    public JSONObject postMessage(String message) throws JSONException {
        JSONObject msg = new JSONObject(message);
        JSONObject options = msg.optJSONObject("options");
        PluginCall call = new PluginCall(options != null ? options : new JSONObject());
        Plugin plugin = plugins.get(msg.getString("pluginId"));
        String methodName = msg.getString("methodName");
        Method method = null;
        if (plugin != null) {
            try {
                method = plugin.getClass().getMethod(methodName, PluginCall.class);
            } catch (NoSuchMethodException e) {
                // answered below as an unknown method
            }
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("Metodo " + msg.getString("pluginId") + "." + methodName + " nao implementado");
        } else {
            try {
                // Invokes synchronously on the calling thread; Capacitor queues plugin calls on
                // its own handler thread and answers the web view later.
                method.invoke(plugin, call);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(methodName + " falhou", e.getCause());
            }
        }
        // A call that never resolves or rejects still gets {success: false} here; in Capacitor it
        // stays pending.
        JSONObject reply = new JSONObject().put("success", call.data != null);
        if (call.erro != null) reply.put("error", new JSONObject().put("message", call.erro));
        return call.data != null ? reply.put("data", call.data) : reply;
    }
}
