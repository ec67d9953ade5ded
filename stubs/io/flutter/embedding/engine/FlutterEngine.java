/* Stand-in for the Flutter embedding (io.flutter), which no registry here serves: called members only. */
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.view.TextureRegistry;
import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    /** The plugin registry: add() attaches the plugin to the engine and, when ActivityAware, to the activity. */
    public final class Plugins {
        private final List<FlutterPlugin> plugins = new ArrayList<>();

        public void add(FlutterPlugin plugin) {
            // Unlike Flutter, which ignores a plugin whose class is already registered, this adds
            // and attaches duplicates.
            plugins.add(plugin);
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor, textures));
            if (activity != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(new ActivityPluginBinding(activity));
            }
        }

        public void removeAll() {
            for (FlutterPlugin plugin : plugins) {
                if (activity != null && plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
                plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor, textures));
            }
            plugins.clear();
        }
    }

    private final Context context;
    private final Activity activity;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final Plugins plugins = new Plugins();
    private long nextTextureId;
    private final TextureRegistry textures = () -> {
        long id = nextTextureId++;
        SurfaceTexture texture = new SurfaceTexture((int) id);
        return new TextureRegistry.SurfaceTextureEntry() {
            @Override public SurfaceTexture surfaceTexture() { return texture; }
            @Override public long id() { return id; }
            @Override public void release() { texture.release(); }
        };
    };

    public FlutterEngine(Context context) {
        this.context = context;
        // Activity attachment comes only from a constructor context that is an Activity; the real
        // engine attaches one later through its activity control surface.
        this.activity = context instanceof Activity ? (Activity) context : null;
    }

    public Plugins getPlugins() { return plugins; }

    public DartExecutor getDartExecutor() { return dartExecutor; }

    public TextureRegistry getRenderer() { return textures; }
}
