/*
 * Method channel "com.telmevex.celular/avisos": Dart sets a match alert with "programar"
 * {id, cuando (epoch ms), titulo, texto} and clears it with "cancelar" {id}. AvisosStore saves and
 * schedules them.
 */
package com.telmevex.celular;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Calls are answered with success(true) once AvisosStore has acted, with error "ARGS" when a
 * required number is missing, or with notImplemented for any other method name.
 */
public final class Avisos implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private MethodChannel channel;
    private Context ctx;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // AvisosStore reaches the prefs and the alarm service through this context on every call.
        ctx = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "com.telmevex.celular/avisos");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Read as Number because the codec delivers a Dart int as Integer or Long depending on its
        // size. Both methods need id, so it is read before the method check.
        Number id = call.argument("id");
        if ("programar".equals(call.method)) {
            Number cuando = call.argument("cuando");
            if (id == null || cuando == null) {
                result.error("ARGS", "Faltan id o cuando", null);
                return;
            }
            String titulo = call.argument("titulo");
            String texto = call.argument("texto");
            // A missing titulo or texto becomes an empty string, so only id and cuando are
            // required to schedule an alert.
            AvisosStore.INSTANCE.programar(ctx, id.longValue(), cuando.longValue(), titulo != null ? titulo : "", texto != null ? texto : "");
            result.success(true);
        } else if ("cancelar".equals(call.method)) {
            if (id == null) {
                result.error("ARGS", "Falta id", null);
                return;
            }
            AvisosStore.INSTANCE.cancelar(ctx, id.longValue());
            result.success(true);
        } else {
            result.notImplemented();
        }
    }
}
