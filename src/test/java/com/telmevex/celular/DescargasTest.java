/*
 * Runs the downloads channel end to end against a local HTTP server on port 8793. State changes
 * come back on the "_eventos" channel as maps with "id" and "estado", and the listener keeps only
 * the latest state per id. Three downloads are queued at once, each through a different server
 * path: a whole file, one that the test name says is cut and must resume, and one that is expected
 * to end in error; the test then checks files on disk, cancellation and the list and space
 * queries.
 */
package com.telmevex.celular;

import static com.telmevex.celular.AppPluginsTest.args;
import static com.telmevex.celular.AppPluginsTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telmevex.celular.host.Start;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.OriginServer;

/** Downloads through the channel and the service, against the origin stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DescargasTest {
    /**
     * Started in the field initializer, so each test instance gets its own server and port 8793
     * must be free; stop() releases it.
     */
    private final HttpServer origin = OriginServer.start(8793);

    /**
     * The empty constructor exists to declare the checked exception the field initializer can
     * throw.
     */
    public DescargasTest() throws Exception {
    }

    @After
    public void stop() {
        origin.stop(0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void queuedFilesEndOnDiskACutOneResumesAndA404IsAnError() throws Exception {
        Start.onlineWifi();
        Start.hostStorage();
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        Map<Object, Object> estados = new ConcurrentHashMap<>();
        dart.setListener((channel, message) -> {
            // Only map messages carry states; a later state for the same id overwrites the earlier
            // one.
            if (message instanceof Map) estados.put(((Map<String, Object>) message).get("id"), ((Map<String, Object>) message).get("estado"));
        });
        String ch = "com.telmevex.celular/descargas";
        // Without "listen" on the events channel no states reach the listener and the wait below
        // would time out.
        call(dart, ch + "_eventos", "listen", null);
        // The reply reads "success <path>", so the prefix is cut to get the folder.
        File dir = new File(call(dart, ch, "carpeta", args()).substring("success ".length()));
        String base = "http://127.0.0.1:8793";
        call(dart, ch, "encolar", args("id", "a", "url", base + "/files/a?size=200000", "archivo", new File(dir, "a.ts").getPath()));
        call(dart, ch, "encolar", args("id", "b", "url", base + "/cut/b?size=300000", "archivo", new File(dir, "b.ts").getPath()));
        call(dart, ch, "encolar", args("id", "c", "url", base + "/nada/c", "archivo", new File(dir, "c.ts").getPath()));
        // A job without "url" is refused immediately, before anything is queued.
        assertTrue(call(dart, ch, "encolar", args("id", "d", "archivo", new File(dir, "d.ts").getPath())).startsWith("error"));
        // Up to 300 passes of 100 ms until b is "lista" and c is "error"; a is not in the
        // condition and is checked afterward.
        for (int i = 0; i < 300 && !("lista".equals(estados.get("b")) && "error".equals(estados.get("c"))); i++) Start.pass(100);
        assertEquals("lista", estados.get("a"));
        assertEquals(200000, new File(dir, "a.ts").length());
        assertEquals(300000, new File(dir, "b.ts").length());
        // No b.ts.part file is left once b is complete.
        assertFalse(new File(dir, "b.ts.part").exists());
        assertEquals("error", estados.get("c"));
        call(dart, ch, "cancelar", args("id", "a"));
        assertFalse(new File(dir, "a.ts").exists());
        // Matches the text of the list reply, so "id=a," depends on how the reply's entries print.
        assertFalse(call(dart, ch, "lista", args()).contains("id=a,"));
        assertTrue(call(dart, ch, "espacio", args()).startsWith("success {"));
    }
}
