/*
 * Lets Dart check and request the permission to install packages, read the version code of an APK
 * file, and open the system installer for it, all over one method channel. The engine binding
 * supplies the application context and the channel. Activity callbacks set the activity field and
 * clear it as the activity comes and goes. launch uses the attached activity when there is one,
 * else the application context. Calls that need the context before onAttachedToEngine has run go
 * to the uninitialised-value check and throw.
 */
package com.telmevex.celular;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

public final class UpdateInstaller implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    /**
     * Created in onAttachedToEngine. If it is still null, onDetachedFromEngine throws through the
     * uninitialised-value check.
     */
    private MethodChannel channel;
    private Context context;
    /**
     * Null while no activity is attached, including during configuration changes. launch then
     * falls back to the application context.
     */
    private Activity activity;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        Context applicationContext = binding.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        this.context = applicationContext;
        MethodChannel channel = new MethodChannel(binding.getBinaryMessenger(), "com.telmevex.celular/installer");
        channel.setMethodCallHandler(this);
        this.channel = channel;
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        MethodChannel channel = this.channel;
        if (channel != null) {
            // Only the handler is removed; the field still refers to the channel.
            channel.setMethodCallHandler(null);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("channel");
            throw null;
        }
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        this.activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        this.activity = null;
    }

    // Starts from the activity when attached, otherwise as a new task from the application context.
    private final void launch(Intent intent) {
        Activity activity = this.activity;
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            // The flag is added to the caller's own intent object, so it stays on that intent
            // afterwards.
            intent.addFlags(268435456);
            Context context = this.context;
            if (context != null) {
                context.startActivity(intent);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("context");
                throw null;
            }
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String method = call.method;
        if (method != null) {
            switch(method.hashCode()) {
            case 553440171:
                if (method.equals("canInstall")) {
                    // Below API 26 the answer is always true, since no per-app check is made.
                    boolean canInstall = true;
                    if (Build.VERSION.SDK_INT >= 26) {
                        Context context = this.context;
                        if (context != null) {
                            canInstall = context.getPackageManager().canRequestPackageInstalls();
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("context");
                            throw null;
                        }
                    }

                    result.success(canInstall);
                    return;
                }
                break;
            case 746581438:
                if (method.equals("requestPermission")) {
                    // Below API 26 nothing is launched, yet the call still succeeds with null.
                    if (Build.VERSION.SDK_INT >= 26) {
                        Context context = this.context;
                        if (context != null) {
                            // The "package:" URI names this app, so the settings screen targets
                            // its own entry.
                            StringBuilder uriText = new StringBuilder();
                            uriText.append("package:");
                            uriText.append(context.getPackageName());
                            Uri uri = Uri.parse(uriText.toString());
                            Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", uri);
                            this.launch(intent);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("context");
                            throw null;
                        }
                    }

                    // Replies right after launching; the result says nothing about whether the
                    // user granted the permission.
                    result.success((Object)null);
                    return;
                }
                break;
            case 997936562:
                if (method.equals("apkBuild")) {
                    String path = (String)call.argument("path");
                    // Version code of the archive, or 0 when it is unreadable or from another package.
                    long versionCode = 0L;
                    try {
                        Context context = this.context;
                        if (context == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("context");
                            throw null;
                        }

                        PackageManager packageManager = context.getPackageManager();
                        PackageInfo info;
                        // A null path skips the lookup and leaves the answer at 0.
                        if (path != null) {
                            info = packageManager.getPackageArchiveInfo(path, 0);
                        } else {
                            info = null;
                        }

                        if (info != null) {
                            String packageName = info.packageName;
                            Context appContext = this.context;
                            if (appContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }

                            // An archive from another package also yields 0, so callers cannot
                            // tell it apart from an unreadable file.
                            if (Intrinsics.areEqual(packageName, appContext.getPackageName())) {
                                // API 28 and later read the long version code; older versions
                                // widen the int field.
                                versionCode = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
                            }
                        }
                    } catch (Exception e) {
                    }

                    result.success(versionCode);
                    return;
                }
                break;
            case 1957569947:
                if (method.equals("install")) {
                    String path = (String)call.argument("path");
                    // A null path fails with "no_path" before the context is touched.
                    if (path == null) {
                        result.error("no_path", "Falta la ruta del APK", (Object)null);
                        return;
                    }

                    try {
                        File file = new File(path);
                        Context context = this.context;
                        if (context == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("context");
                            throw null;
                        }

                        // The authority is the package name plus ".fileprovider" and has to match
                        // the provider the app declares. A file outside that provider's configured
                        // paths makes getUriForFile throw, which is reported as install_failed.
                        Uri data = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                        Intrinsics.checkNotNull(data);
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setDataAndType(data, "application/vnd.android.package-archive");
                        intent.addFlags(268435457);
                        this.launch(intent);
                        // Success means the installer screen was started, not that the
                        // installation finished.
                        result.success(true);
                        return;
                    } catch (Exception e) {
                        // The exception message can be null and is passed on as it is.
                        result.error("install_failed", e.getMessage(), (Object)null);
                        return;
                    }
                }
            }
        }

        result.notImplemented();
    }
}
