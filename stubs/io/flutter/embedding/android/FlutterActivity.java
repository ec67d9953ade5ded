/* Stand-in for the Flutter embedding (io.flutter), which no registry here serves: called members only. */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

/** Creates the engine in onCreate and calls configureFlutterEngine, as the real embedding does. */
public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() { return flutterEngine; }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) flutterEngine.getPlugins().removeAll();
        super.onDestroy();
    }
}
