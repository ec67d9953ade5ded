/*
 * Drives the exoplayer channel against a local HTTP server on port 8794. Each test builds a fresh
 * activity, listens on the "_events" channel and collects every state map in events; waitFor scans
 * that list while advancing time with Start.pass. playsMovingForward is shared by the HLS and
 * plain TS tests, and after each test the player is disposed and the server stopped. The last test
 * checks StallMonitor alone, with a fake PlaybackProbe and Robolectric's clock.
 */
package com.telmevex.celular;

import static com.telmevex.celular.AppPluginsTest.args;
import static com.telmevex.celular.AppPluginsTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telmevex.celular.host.Start;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.OriginServer;
import app.p2p.StallMonitor;
import java.time.Duration;
import org.robolectric.shadows.ShadowSystemClock;
import p2p.PlaybackProbe;

/** The player channel on the real media3, against the origin stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String CH = "com.telmevex.celular/exoplayer";
    private HttpServer origin;
    private DartExecutor dart;
    /**
     * Copy-on-write, so waitFor iterates a snapshot while the listener keeps appending.
     */
    private final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();

    @Before
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        origin = OriginServer.start(8794);
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        dart.setListener((channel, message) -> {
            if (message instanceof Map) events.add((Map<String, Object>) message);
        });
        // Without "listen" the player sends no state events.
        call(dart, CH + "_events", "listen", null);
    }

    @After
    public void stop() {
        // Runs even when a test already disposed the player, so a second dispose must still be
        // answered.
        call(dart, CH, "dispose", args());
        origin.stop(0);
    }

    /**
     * Looks through every event received so far, older ones included, for the state with a
     * position of at least minPosition (a missing position counts as 0). Gives up after 200 passes
     * of 100 ms with the events in the message.
     */
    private Map<String, Object> waitFor(String state, long minPosition) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Map<String, Object> e : events) {
                if (state.equals(e.get("state")) && ((Number) e.getOrDefault("position", 0L)).longValue() >= minPosition) return e;
            }
            Start.pass(100);
        }
        throw new AssertionError("no " + state + " past " + minPosition + " in " + events);
    }

    private void playsMovingForward(String url) throws Exception {
        assertEquals("success null", call(dart, CH, "open", args("url", url)));
        // "loading" must be reported within the first 100 ms after open.
        Start.pass(100);
        assertTrue(events.stream().anyMatch(e -> "loading".equals(e.get("state"))));
        long first = ((Number) waitFor("playing", 0).get("position")).longValue();
        // A second "playing" at least one second past the first proves the position advances.
        waitFor("playing", first + 1000);
        call(dart, CH, "pause", args());
        waitFor("paused", 0);
    }

    @Test
    public void liveHlsPlaysAndPauses() throws Exception {
        playsMovingForward("http://127.0.0.1:8794/live/u/k/canal1.m3u8");
    }

    @Test
    public void plainTsPlaysSeeksAndStopsOnDispose() throws Exception {
        playsMovingForward("http://127.0.0.1:8794/video.ts");
        // The player is still paused from playsMovingForward, so the seek must be reported as
        // "paused" at 20000 ms or later.
        call(dart, CH, "seek", args("position", 20000));
        waitFor("paused", 20000);
        call(dart, CH, "dispose", args());
        // The first 300 ms absorb events already on their way; after that, 1.5 s must bring no
        // more.
        Start.pass(300);
        int count = events.size();
        Start.pass(1500);
        assertEquals(count, events.size());
    }

    @Test
    public void openWithoutUrlAndUnknownMethodsAreRefused() {
        assertTrue(call(dart, CH, "open", args()).startsWith("error NO_URL"));
        assertEquals("notImplemented", call(dart, CH, "otro", args()));
        // A refused open must not start the player or emit any event.
        assertTrue(events.isEmpty());
    }

    @Test
    public void missingStreamGivesAnErrorEvent() throws Exception {
        assertEquals("success null", call(dart, CH, "open", args("url", "http://127.0.0.1:8794/nada.m3u8")));
        waitFor("error", 0);
    }

    @Test
    public void frozenPictureIsToldWithItsCountInTenMinutes() {
        // Arrays so the anonymous probe reads the values the loop changes.
        long[] frames = {40}, position = {0};
        List<StallMonitor.Info> told = new java.util.ArrayList<>();
        StallMonitor monitor = new StallMonitor(new PlaybackProbe() {
            public long buferMs() { return 0; }
            public long cuadrosVideo() { return frames[0]; }
            public long posicionMs() { return position[0]; }
            public boolean reproduciendo() { return true; }
        }, info -> told.add(info));
        // 28 ticks of 500 ms cover 14 s while the position keeps advancing; frames stay at 40
        // except one new frame at tick 15, making two separate freezes.
        for (int tick = 0; tick < 28; tick++) {
            if (tick == 15) frames[0]++; // a picture between the two freezes
            StallMonitor.checkStall(monitor);
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            position[0] += 500;
        }
        // Each freeze is reported once; the count carried in the report grows from 1 to 2 because
        // both fall within ten minutes.
        assertEquals(2, told.size());
        assertEquals(1, told.get(0).times);
        assertEquals(2, told.get(1).times);
        assertTrue(told.get(0).seconds >= 6);
    }
}
