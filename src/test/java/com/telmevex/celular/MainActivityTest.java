/*
 * Builds MainActivity and dispatches one call on each of six channels, requiring each to have a
 * handler and to reply exactly once. For three channels an unknown method name is enough, since a
 * notImplemented answer is still one reply.
 */
package com.telmevex.celular;

import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The start registers the five plugins and the PiP channel: each channel answers. */
    @Test
    public void startRegistersPluginsAndPipChannel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        // Known methods where the channel's answer does not depend on arguments, "desconocido"
        // where any reply proves registration.
        String[][] calls = {
            {"com.telmevex.celular/pip", "soportado"},
            {"com.telmevex.celular/descargas", "carpeta"},
            {"com.telmevex.celular/installer", "canInstall"},
            {"com.telmevex.celular/cast_keepalive", "desconocido"},
            {"com.telmevex.celular/exoplayer", "desconocido"},
            {"com.telmevex.celular/avisos", "desconocido"},
        };
        for (String[] call : calls) {
            List<Object> replies = new ArrayList<>();
            // dispatch returns false when no handler is registered on the channel.
            assertTrue(call[0], dart.dispatch(call[0], new MethodCall(call[1], new HashMap<>()), replies::add));
            assertTrue(call[0], replies.size() == 1);
        }
    }
}
