/*
 * Bridges Flutter and the download store and service. Dart commands on the "descargas" method
 * channel are applied to DescargasStore, and queueing or resuming work also starts
 * DescargasService. Store notifications flow back through the "descargas_eventos" event channel,
 * re-posted to the main thread. The application context set at engine attach serves the store and
 * the service. The current activity, tracked across configuration changes, is used only to ask for
 * the notification permission.
 */
package com.telmevex.celular;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;

/**
 * Puente Flutter ↔ [DescargasService].
 *
 *   - [channel] para los comandos que responden al instante (encolar, espacio…).
 *   - [events] para reenviar a Flutter lo que avisa el almacén de descargas.
 */
public final class Descargas implements FlutterPlugin, MethodChannel.MethodCallHandler,
        EventChannel.StreamHandler, ActivityAware {

    private static final int PEDIR_NOTIFICACIONES = 7301;

    private MethodChannel channel;
    private EventChannel events;
    private Context context;
    private Activity activity;

    // ── Comandos ─────────────────────────────────────────────────────────
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // The store is looked up again on every call. A null method name is answered as not
        // implemented before the switch, because switching on null would throw.
        DescargasStore tienda = DescargasStore.Companion.de(context);
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        switch (call.method) {

            case "encolar":
                // id, url and archivo are required: a missing one makes requireNonNull throw
                // NullPointerException out of the handler. meta defaults to "{}" and soloWifi to
                // false when absent.
                tienda.encolar(
                        Objects.requireNonNull(call.<String>argument("id")),
                        Objects.requireNonNull(call.<String>argument("url")),
                        Objects.requireNonNull(call.<String>argument("archivo")),
                        call.<String>argument("meta") != null ? call.<String>argument("meta") : "{}",
                        call.argument("soloWifi") != null && (boolean) call.argument("soloWifi"));
                // After queueing, the permission is requested if needed and the service is
                // started. true is returned regardless, since arrancar swallows start failures.
                pedirPermisoNotificaciones();
                arrancar();
                result.success(true);
                break;

            case "soloWifi":
                tienda.soloWifi(call.argument("valor") != null && (boolean) call.argument("valor"));
                result.success(true);
                break;

            case "cancelar":
                tienda.quitar(Objects.requireNonNull(call.<String>argument("id")));
                result.success(true);
                break;

            case "reanudar":
                // The service is started only when the store reports pending items, so resuming an
                // empty queue launches nothing.
                if (tienda.hayPendientes()) arrancar();
                result.success(true);
                break;

            case "lista":
                result.success(tienda.lista());
                break;

            case "carpeta":
                result.success(DescargasStore.Companion.carpeta(context).getAbsolutePath());
                break;

            case "espacio":
                // Free and total bytes come from StatFs on the filesystem holding the download
                // folder and are returned as a map with keys "libre" and "total".
                File carpeta = DescargasStore.Companion.carpeta(context);
                StatFs s = new StatFs(carpeta.getAbsolutePath());
                result.success(MapsKt.mapOf(
                        new Pair<>("libre", s.getAvailableBytes()),
                        new Pair<>("total", s.getTotalBytes())));
                break;

            default:
                result.notImplemented();
        }
    }

    // ── Eventos hacia Flutter ────────────────────────────────────────────
    //
    // Lo que avisa el almacén sale hacia Flutter por el hilo principal.
    @Override public void onListen(Object args, EventChannel.EventSink sink) {
        // Each store message is re-posted to the main looper, because Flutter event sinks must be
        // called on the platform thread whatever thread the store notifies from.
        Handler hilo = new Handler(Looper.getMainLooper());
        DescargasStore.Companion.setOyente(m -> {
            hilo.post(() -> emitir(sink, m));
            return Unit.INSTANCE;
        });
    }

    @Override public void onCancel(Object args) {
        // Clearing the listener keeps the store from writing into a sink Flutter has cancelled.
        DescargasStore.Companion.setOyente(null);
    }

    private static void emitir(EventChannel.EventSink sink, Map<?, ?> m) {
        sink.success(m);
    }

    public static Unit postToSink(Handler hilo, EventChannel.EventSink sink, Map<?, ?> m) {
        hilo.post(() -> emitir(sink, m));
        return Unit.INSTANCE;
    }

    // ── Servicio ─────────────────────────────────────────────────────────
    private void arrancar() {
        Intent i = new Intent(context, DescargasService.class);
        try {
            // From API 26 the service must be started as foreground; an exception from either
            // start path is caught and the caller carries on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ContextCompat.startForegroundService(context, i);
            else context.startService(i);
        } catch (Exception e) {
            // si el servicio no arranca, el fallo se ignora
        }
    }

    private void pedirPermisoNotificaciones() {
        Activity a = activity;
        // The request needs an attached activity and applies only from Android 13, where
        // POST_NOTIFICATIONS is a runtime permission; otherwise the method returns without asking.
        if (a == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (ActivityCompat.checkSelfPermission(a, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(a,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, PEDIR_NOTIFICACIONES);
        }
    }

    // ── Ciclo de vida ────────────────────────────────────────────────────
    @Override public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding b) {
        context = b.getApplicationContext();
        channel = new MethodChannel(b.getBinaryMessenger(), "com.telmevex.celular/descargas");
        channel.setMethodCallHandler(this);
        events = new EventChannel(b.getBinaryMessenger(), "com.telmevex.celular/descargas_eventos");
        events.setStreamHandler(this);
    }
    @Override public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding b) {
        channel.setMethodCallHandler(null);
        events.setStreamHandler(null);
        // The store listener is cleared too, so the store keeps no reference to the sink once the
        // engine detaches.
        DescargasStore.Companion.setOyente(null);
    }

    @Override public void onAttachedToActivity(ActivityPluginBinding b) { activity = b.getActivity(); }
    /**
     * activity stays null between a configuration-change detach and the reattach, so a queue
     * command in that window skips the permission request.
     */
    @Override public void onDetachedFromActivityForConfigChanges() { activity = null; }
    @Override public void onReattachedToActivityForConfigChanges(ActivityPluginBinding b) { activity = b.getActivity(); }
    @Override public void onDetachedFromActivity() { activity = null; }
}
