/* Stand-in for the Flutter embedding (io.flutter), which no registry here serves: called members only. */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public final class ActivityPluginBinding {
    private final Activity activity;

    public ActivityPluginBinding(Activity activity) { this.activity = activity; }

    public Activity getActivity() { return activity; }
}
