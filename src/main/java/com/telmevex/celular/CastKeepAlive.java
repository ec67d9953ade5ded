/*
 * Exposes a Flutter method channel that starts or stops CastKeepAliveService. "start" builds the
 * service intent with a text extra and launches it, and "stop" stops it. Both use the application
 * context kept at engine attach, so onAttachedToEngine must run before any call.
 */
package com.telmevex.celular;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Prende/apaga el servicio de primer plano que mantiene el cast bombeando a la TV en segundo plano. */
public final class CastKeepAlive implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private MethodChannel channel;
    private Context ctx;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        this.ctx = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "com.telmevex.celular/cast_keepalive");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("start".equals(call.method)) {
            String texto = call.argument("text");
            // A missing "text" argument falls back to a fixed default string.
            Intent i = new Intent(ctx, CastKeepAliveService.class).putExtra("text", texto != null ? texto : "Transmitiendo a la TV");
            try {
                // From API 26 a service started from the background must go through
                // startForegroundService; any exception from the launch is returned to Dart as a
                // "start_failed" error instead of escaping the handler.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(ctx, i);
                } else {
                    ctx.startService(i);
                }
                result.success(true);
            } catch (Exception e) {
                result.error("start_failed", e.getMessage(), null);
            }
        } else if ("stop".equals(call.method)) {
            // Success is reported even if the service was not running.
            ctx.stopService(new Intent(ctx, CastKeepAliveService.class));
            result.success(true);
        } else {
            result.notImplemented();
        }
    }
}
