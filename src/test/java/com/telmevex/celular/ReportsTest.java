/*
 * Runs the app under Robolectric against an in-process HTTP server and checks which request lines
 * that server records after calls on the app's method channel. Before each test the panel port is
 * fixed, the server is started and a fresh MainActivity supplies the Flutter engine whose
 * DartExecutor carries the calls made through AppPluginsTest.call. After each test p2pSalir is
 * sent and the server is stopped. Assertions read the static ApiServer.RECEIVED after a fixed
 * wait. newProcess resets static crash state, so one JVM can act as two app launches.
 */
package com.telmevex.celular;

import static com.telmevex.celular.AppPluginsTest.args;
import static com.telmevex.celular.AppPluginsTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.p2p.CrashTracker;
import app.p2p.SocketEvents;
import com.sun.net.httpserver.HttpServer;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import p2p.CrashRecord;
import standin.ApiServer;

/** Reports to the API panel (the stand-in at telmevex.panel): p2pFallo, its rate limit, and a crash reported at the next login. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private static final String CH = "com.telmevex.celular/exoplayer";
    private HttpServer server;
    private DartExecutor dart;

    @Before
    public void start() throws Exception {
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) { // a port of its own, unless the setting is read already
            // putIfAbsent keeps a value set earlier, so every test in the JVM uses the first port
            // chosen; the probe socket is closed before the server binds, so that port is only
            // likely to be free.
            System.getProperties().putIfAbsent("telmevex.panel", "http://127.0.0.1:" + free.getLocalPort());
        }
        // The port is taken from SocketEvents.panelBaseUrl rather than from the property, so the
        // server listens wherever the app will actually send.
        server = ApiServer.start(URI.create(SocketEvents.panelBaseUrl).getPort());
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    @After
    public void stop() {
        call(dart, CH, "p2pSalir", null);
        server.stop(0);
    }

    private static List<String> received(String part, long waitMs) throws Exception {
        // The whole wait is slept before filtering, with no polling, so a report arriving later
        // than waitMs is not counted.
        Thread.sleep(waitMs);
        return ApiServer.RECEIVED.stream().filter(f -> f.contains(part)).collect(Collectors.toList());
    }

    /** What a fresh app process starts with: no crash prefs yet, the previous crash not read. */
    private static void newProcess() throws Exception {
        CrashTracker.prefs = null;
        // setAccessible lets the test write the field whatever its access modifier; null is the
        // target because the field is static.
        Field leido = CrashRecord.class.getDeclaredField("leido");
        leido.setAccessible(true);
        leido.set(null, false);
    }

    @Test
    public void failureReachesPanelMaskedOnceInItsWindow() throws Exception {
        String url = "http://o.example/live/ana/secreto/4711.m3u8";
        call(dart, CH, "p2pFallo", args("tipo", "prueba_fallo", "url", url, "detalle", "cae " + url));
        // The same tipo is sent again at once, inside the rate-limit window, so only one request
        // may reach the server.
        call(dart, CH, "p2pFallo", args("tipo", "prueba_fallo", "url", url, "detalle", "otra vez"));
        List<String> got = received("\"tipo\":\"prueba_fallo\"", 1500);
        assertEquals(got.toString(), 1, got.size());
        assertTrue(got.get(0), got.get(0).startsWith("/api/app/fallo ") && got.get(0).contains("\"canal\":\"4711\""));
        assertFalse(got.get(0), got.get(0).contains("secreto"));
    }

    @Test
    public void crashIsReportedOnceAtNextLogin() throws Exception {
        newProcess();
        call(dart, CH, "p2pEntrar", args("usuario", "ana", "clave", "k1"));
        Thread crash = new Thread(() -> { throw new IllegalStateException("boom"); }, "hilo-prueba");
        crash.start();
        crash.join();
        call(dart, CH, "p2pSalir", null);
        // The crash must not be sent in the process where it happened.
        assertTrue(received("hilo-prueba", 300).isEmpty());
        // Second simulated launch: the two logins that follow must together produce exactly one
        // report of the earlier crash.
        newProcess();
        call(dart, CH, "p2pEntrar", args("usuario", "ana", "clave", "k1"));
        call(dart, CH, "p2pSalir", null);
        call(dart, CH, "p2pEntrar", args("usuario", "luis", "clave", "k2"));
        List<String> got = received("hilo-prueba: java.lang.IllegalStateException: boom", 1500);
        assertEquals(got.toString(), 1, got.size());
        assertTrue(got.get(0), got.get(0).startsWith("/api/app/fallo ") && got.get(0).contains("\"tipo\":\"app_caida\""));
    }
}
