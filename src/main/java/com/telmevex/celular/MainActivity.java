/*
 * Hosts the Flutter UI, registers several plugins on the engine and lets Dart control
 * picture-in-picture over one method channel. Dart calls "configurar" to store whether entry is
 * allowed and the wanted width and height, "entrar" to try to enter the mode, and "soportado" to
 * ask about device support. The activity sends every mode change back as "cambio". The fields
 * pipPuede, pipAncho and pipAlto are shared by the channel handler and pipParams. Because pipPuede
 * starts false, "entrar" can only succeed after "configurar" has enabled it.
 */
package com.telmevex.celular;

import ui.WindowInsetsHelper;

import pip.PipBuilderFactory;

import androidx.core.math.MathUtils;

import kotlin.jvm.internal.Intrinsics;

import callbacks.PipCallHandler;

import android.app.PictureInPictureParams;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.view.View;
import android.view.Window;

import compat.PipExtensions;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class MainActivity extends FlutterActivity {
    /**
     * Set in configureFlutterEngine. While it is still null, onPictureInPictureModeChanged sends
     * nothing.
     */
    private MethodChannel pipCanal;
    /**
     * Starts false, so "entrar" answers false until "configurar" passes "puede" as true.
     */
    private boolean pipPuede;
    /**
     * Width and height of the requested aspect ratio. "configurar" falls back to 16 by 9 when
     * either argument is missing.
     */
    private int pipAncho = 16;
    private int pipAlto = 9;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        super.configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().add(new ExoPlayerPlugin());
        flutterEngine.getPlugins().add(new UpdateInstaller());
        flutterEngine.getPlugins().add(new CastKeepAlive());
        flutterEngine.getPlugins().add(new Descargas());
        flutterEngine.getPlugins().add(new Avisos());
        // The channel name has to match the one the Dart side opens.
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.telmevex.celular/pip");
        // Index 15 routes the calls to onPipCall.
        channel.setMethodCallHandler(new PipCallHandler(15, this));
        this.pipCanal = channel;
    }

    @Override
    public void onCreate(Bundle createState) {
        Window window = this.getWindow();
        // From API 30 the helper stops the decor from fitting system windows. Below that, the
        // flags are ORed into the current visibility so flags already set are kept.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsHelper.setDecorFits(window, false);
        } else {
            // Lay the content out behind the system bars on older versions.
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 1792);
        }

        super.onCreate(createState);
        this.setVolumeControlStream(3);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        Intrinsics.checkNotNullParameter(newConfig, "newConfig");
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // The field is read once, so the null check and the call use the same reference.
        MethodChannel channel = this.pipCanal;
        if (channel != null) {
            channel.invokeMethod("cambio", isInPictureInPictureMode);
        }

    }

    /**
     * Builds params from the stored size, raising a height below 1 to 1 so the division is safe.
     * Example: 16 by 9 gives 1.777…, which lies inside the range. Width 1 with height 0 becomes
     * 1/1 = 1.0.
     */
    private final PictureInPictureParams pipParams() {
        double width = (double)this.pipAncho;
        int height = this.pipAlto;
        if (height < 1) {
            height = 1;
        }

        // Keep the aspect ratio between 0.42 and 2.38.
        double ratio = MathUtils.clamp(width / (double)height, 0.42D, 2.38D);
        PictureInPictureParams.Builder builder = PipBuilderFactory.newBuilder();
        // The ratio is truncated to three decimals over a denominator of 1000, so 16:9 becomes
        // Rational(1777, 1000).
        builder = builder.setAspectRatio(new Rational((int)(ratio * (double)1000), 1000));
        // These builder options are set only from API 31; older versions get the aspect ratio
        // alone. Auto-enter only while Dart allows entry.
        if (Build.VERSION.SDK_INT >= 31) {
            if (this.pipPuede) {
                PipExtensions.enableAutoEnter(builder);
            }
            PipExtensions.enableSeamlessResize(builder);
        }

        PictureInPictureParams params = builder.build();
        Intrinsics.checkNotNullExpressionValue(params, "build(...)");
        return params;
    }

    /**
     * True only on API 26 or later when the package manager reports the picture-in-picture
     * feature. It gates "soportado", "entrar" and the params update in "configurar".
     */
    private final boolean pipSoportado() {
        boolean supported;
        if (Build.VERSION.SDK_INT >= 26 && this.getPackageManager().hasSystemFeature("android.software.picture_in_picture")) {
            supported = true;
        } else {
            supported = false;
        }

        return supported;
    }

    /**
     * Static entry point reached through the channel handler; it only forwards to handlePipCall.
     */
    public static final void onPipCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        handlePipCall(activity, call, result);
    }

    // Handles the calls of the picture-in-picture channel.
    private static final void handlePipCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String method = call.method;
        if (method != null) {
            // Switches on the hash, then confirms with equals, so a different name with the same
            // hash still reaches notImplemented.
            switch(method.hashCode()) {
            case -1912547665:
                if (method.equals("soportado")) {
                    result.success(activity.pipSoportado());
                    return;
                }
                break;
            case -1298267304:
                if (method.equals("entrar")) {
                    boolean entered;
                    // Entry is tried only when Dart has allowed it and the device supports it.
                    if (activity.pipPuede && activity.pipSoportado()) {
                        entered = true;
                    } else {
                        entered = false;
                    }

                    // The labelled block ends with entered false when entry was not allowed, or
                    // when building params or entering throws. Only a call that returns keeps its
                    // own result.
                    enter: {
                        if (entered) {
                            try {
                                entered = activity.enterPictureInPictureMode(activity.pipParams());
                                break enter;
                            } catch (Exception e) {
                            }
                        }

                        entered = false;
                    }

                    result.success(entered);
                    return;
                }
                break;
            case 832502224:
                if (method.equals("configurar")) {
                    boolean puede;
                    // Only a Boolean true enables entry; a missing or non-boolean argument
                    // disables it.
                    if (Intrinsics.areEqual(call.argument("puede"), true)) {
                        puede = true;
                    } else {
                        puede = false;
                    }

                    activity.pipPuede = puede;
                    // Zero or negative sizes are stored as given; pipParams handles them.
                    Integer ancho = call.argument("ancho");
                    activity.pipAncho = ancho != null ? ancho : 16;
                    Integer alto = call.argument("alto");
                    activity.pipAlto = alto != null ? alto : 9;
                    // When supported, the new params go to the system at once. Any failure is
                    // ignored and the call still succeeds with null.
                    if (activity.pipSoportado()) {
                        try {
                            activity.setPictureInPictureParams(activity.pipParams());
                        } catch (Exception e) {
                        }
                    }

                    result.success((Object)null);
                    return;
                }
            }
        }

        // Reached for a null or unknown method name, and for a matching hash whose name differs.
        result.notImplemented();
    }
}
