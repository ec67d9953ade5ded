/*
 * Exercises the p2p classes directly, without Flutter: playlist rewriting and seg_N parsing in
 * HlsProxyServer, piece verification, reactions to the tracker's answers, chunk-map loading, the
 * proxy's answer when a segment never arrives, and piece requests over a real WebRTC data channel
 * between in-process engines. Much of the shared state lives in static fields of P2PManager, which
 * the tests set by hand and stop() resets after each one; fields changed beyond those are put back
 * in each test's finally block. Kotlin suspend functions are called from Java through runBlocking
 * with lambdas that receive the continuation, usually bounded by withTimeoutOrNull so a looping
 * coroutine cannot hang the test.
 */
package com.telmevex.celular;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import app.p2p.ChannelRoute;
import app.p2p.ChunkMapFetcher;
import app.p2p.ChunkVerifier;
import app.p2p.CrashTracker;
import app.p2p.DataChannelObserver;
import app.p2p.HlsProxyServer;
import app.p2p.PeerInfo;
import app.p2p.PeerJoinAck;
import app.p2p.PieceBuffer;
import app.p2p.RegistrationRetry;
import app.p2p.SegmentMeta;
import app.p2p.SegmentRef;
import app.p2p.SocketEventListener;
import app.p2p.StatusReporter;
import app.p2p.WebRtcEngine;
import com.sun.net.httpserver.HttpServer;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.TimeoutKt;
import okio.Buffer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import p2p.P2PManager;

/** P2P rules: playlist rewriting to the proxy, seg_N numbers, piece checks, tracker refusals. */
@RunWith(RobolectricTestRunner.class)
public class P2PTest {
    @After
    public void stop() {
        // Static state survives between tests in the same JVM, so it is cleared here or the next
        // test would start in direct mode or with old segments.
        P2PManager.detener();
        P2PManager.directMode = false;
        P2PManager.channelStates.clear();
        P2PManager.segmentInfos.clear();
    }

    @Test
    public void playlistKeepsOnlyTheLastClaimableRunAsProxyLinks() throws Exception {
        // Media sequence 100 with five entries seg_10 to seg_14.
        String list = "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:100\n#EXT-X-TARGETDURATION:3\n"
            + "#EXTINF:2,\nseg_10.ts\n#EXTINF:2,\nseg_11.ts\n#EXTINF:2,\nseg_12.ts\n#EXTINF:2,\nseg_13.ts\n#EXTINF:2,\nseg_14.ts\n";
        // Segments 10, 12 and 13 are claimable; 11 and 14 are not.
        Set<Integer> held = Set.of(10, 12, 13);
        String out = new HlsProxyServer(8767).rewritePlaylist(list, "http://o/live/u/k", "http://o", "7", false,
            (Function1<Integer, Boolean>) held::contains);
        // Only the last unbroken run of claimable segments, 12 and 13, survives: 10 is cut off by
        // the gap at 11 and 14 is not held. Two entries are dropped before the run, so the
        // sequence goes from 100 to 102, and each entry points at the local proxy with c=channel
        // and n=segment number.
        assertEquals("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:102\n#EXT-X-TARGETDURATION:3\n"
            + "#EXTINF:2,\nhttp://127.0.0.1:8767/seg?c=7&n=12\n#EXTINF:2,\nhttp://127.0.0.1:8767/seg?c=7&n=13\n", out);
        // In direct mode entries link to the origin base plus the segment name, so seg_14 appears
        // although nothing holds it.
        String direct = new HlsProxyServer(8767).rewritePlaylist(list, "http://o/live/u/k", "http://o", "7", true, held::contains);
        assertTrue(direct, direct.contains("http://o/live/u/k/seg_14.ts\n"));
    }

    @Test
    public void segmentNumbersComeFromSegNamesOnly() {
        // The number is taken from a "seg_N.ts" name at the end of the path; a query string after
        // it is ignored.
        assertEquals(42, HlsProxyServer.segmentNumber("http://o/live/u/k/seg_42.ts?t=1"));
        assertEquals(7, HlsProxyServer.segmentNumber("seg_7.ts"));
        assertEquals(-1, HlsProxyServer.segmentNumber("chunk_7.ts"));
        // Any other prefix, or a path that goes on after the name, gives -1.
        assertEquals(-1, HlsProxyServer.segmentNumber("seg_7.ts/x"));
    }

    @Test
    public void verifierStoresMatchingPiecesAndStopsAtTheFirstBadOne() {
        // Three pieces of 4, 4 and 1 bytes make a 9-byte segment with one hash per piece.
        byte[] a = {1, 2, 3, 4}, b = {5, 6, 7, 8}, c = {9};
        List<String> hashes = Arrays.asList(P2PManager.hashOf(a), P2PManager.hashOf(b), P2PManager.hashOf(c));
        SegmentMeta meta = new SegmentMeta(5, "seg_5.ts", 9, P2PManager.hashOf(new byte[9]), 4, hashes, 2000L);
        PieceBuffer pieces = new PieceBuffer(meta);
        // Holders the verifier writes into: the bytes it consumed and whether a piece failed.
        runtime.CountHolder read = new runtime.CountHolder();
        runtime.FlagHolder bad = new runtime.FlagHolder();
        // The second piece's last byte is changed from 8 to 0, so its hash cannot match.
        Buffer body = new Buffer().write(a).write(new byte[] {5, 6, 7, 0}).write(c);
        // Verifying pieces 0, 1 and 2 in order: piece 0 matches and is stored; piece 1 fails, so
        // bad is set and reading stops after 8 bytes, leaving c unread and pieces 1 and 2 missing.
        new ChunkVerifier(Arrays.asList(0, 1, 2), meta, read, bad, pieces).invoke(body);
        assertTrue(bad.value);
        assertEquals(8, read.value);
        assertEquals(Arrays.asList(1, 2), pieces.missingPieces());
    }

    @Test
    public void unauthorizedLoginTurnsTheChannelDirect() throws Exception {
        P2PManager.user = "ana";
        P2PManager.channelId = "7";
        // An answer whose message is "no_autorizado" sets direct mode, marks channel 7 DIRECTO and
        // shows the notice to the user.
        new SocketEventListener(8).call(new JSONObject().put("message", "no_autorizado"));
        assertTrue(P2PManager.directMode);
        assertEquals(ChannelRoute.DIRECTO, P2PManager.channelStates.get("7"));
        assertEquals("l\u00ednea sin P2P", P2PManager.stateFlow.getValue().notice);
    }

    @Test
    public void refusedJoinIsRetriedForTheSameChannel() throws Exception {
        P2PManager.user = "ana";
        P2PManager.channelId = "7";
        // A leftover segment entry that the retry must drop when it enters the channel again.
        P2PManager.segmentInfos.put(3, new SegmentRef("x", 1));
        // Runs the retry for channel 7 to completion on the test thread.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> new RegistrationRetry("7").run(cont));
        // The retry re-enters the channel from scratch, dropping what the refused join left.
        assertEquals("7", P2PManager.channelId);
        assertFalse(P2PManager.segmentInfos.containsKey(3));
    }

    @Test
    public void stateModeFollowsTheTrackersAnswerForTheCurrentChannel() throws Exception {
        P2PManager.channelId = "7";
        // One fingerprint entry: segment 4, its hash and size.
        JSONArray prints = new JSONArray().put(new JSONObject().put("seq", 4).put("sha256", "ab").put("bytes", 10));
        // An acknowledgement with a peerId puts the current channel in P2P mode; the same handler
        // given an error "canal_sin_p2p" switches it back to DIRECTO.
        new PeerJoinAck(0, "7").call(new Object[] {new JSONObject().put("peerId", "p1").put("huellas", prints)});
        assertEquals(ChannelRoute.P2P, P2PManager.stateFlow.getValue().mode);
        new PeerJoinAck(0, "7").call(new Object[] {new JSONObject().put("error", "canal_sin_p2p")});
        assertEquals(ChannelRoute.DIRECTO, P2PManager.stateFlow.getValue().mode);
    }

    @Test
    public void mapChunksKeepTheirDeclaredDuration() throws Exception {
        byte[] seg = new byte[10];
        // One 10-byte chunk declared with 2.5 s; its single piece hash equals the whole hash
        // because the piece size is larger than the chunk.
        String map = "{\"pieza\":16384,\"trozos\":[{\"seq\":3,\"uri\":\"seg_3.ts\",\"duracion\":2.5,\"bytes\":10,\"sha256\":\""
            + P2PManager.hashOf(seg) + "\",\"piezas\":[\"" + P2PManager.hashOf(seg) + "\"]}]}";
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 8796), 0);
        origin.createContext("/", exchange -> {
            // Only paths ending in /7/mapa.json get the map; anything else is a 404.
            byte[] body = exchange.getRequestURI().getPath().endsWith("/7/mapa.json") ? map.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        try {
            P2PManager.base = "http://127.0.0.1:8796/live/u/k";
            P2PManager.channelId = "7";
            // Bounded at 1.5 s; if the fetcher keeps running it is cancelled and the result is
            // checked anyway.
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) ->
                TimeoutKt.withTimeoutOrNull(1500L, (inner, c) -> new ChunkMapFetcher("7").invoke(inner, c), cont));
            // 2.5 seconds from the map become 2500 ms on the stored source.
            assertEquals(2500L, P2PManager.segmentSources.get(3).durationMs);
        } finally {
            origin.stop(0);
            P2PManager.base = "";
            P2PManager.segmentSources.clear();
        }
    }

    @Test
    public void aSegmentThatDoesNotArriveInTimeIsAnswered503AndCounted() throws Exception {
        P2PManager.channelId = "7";
        // A deferred that nobody completes, so the proxy waits for segment 9 until it gives up.
        P2PManager.segmentJobs.put(9, CompletableDeferredKt.CompletableDeferred((Job) null));
        // Read before the call because the counter is static and may carry failures from earlier
        // tests.
        long failures = P2PManager.stats.failures;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HlsProxyServer.serveSegment("7", 9, out);
        assertTrue(out.toString(), out.toString().startsWith("HTTP/1.1 503"));
        assertEquals(failures + 1, P2PManager.stats.failures);
    }

    @Test
    public void aNewerRequestForTheSamePieceReceivesItsData() throws Exception {
        WebRtcEngine engine = new WebRtcEngine(RuntimeEnvironment.getApplication(), CrashTracker.INSTANCE, 4);
        // Both ends of the channel belong to the same engine, registered as "p" near and "q" far.
        engine.dataChannels.put("p", openChannel(engine, engine));
        // Two requests for the same key "p:5", 300 ms apart, so the second one is pending when the
        // chunk arrives.
        Deferred<byte[]> first = request(engine);
        Thread.sleep(300);
        Deferred<byte[]> second = request(engine);
        Thread.sleep(300);
        // The chunk must go to the newer request; the older one only has to be finished.
        engine.onChunk(0, 1, "p:5", new byte[] {7});
        byte[] got = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> second.await(cont));
        assertArrayEquals(new byte[] {7}, got);
        assertTrue(first.isCompleted());
    }

    @Test
    public void aPeerWithoutThePieceSaysSoAndTheRaceEndsAtOnce() throws Exception {
        WebRtcEngine engine = new WebRtcEngine(RuntimeEnvironment.getApplication(), CrashTracker.INSTANCE, 4);
        // The far end is a fresh engine that holds no pieces, although the peer info claims
        // segment 5.
        engine.dataChannels.put("p", openChannel(engine, new WebRtcEngine(RuntimeEnvironment.getApplication(), CrashTracker.INSTANCE, 4)));
        byte[] piece = {1, 2, 3};
        SegmentMeta meta = new SegmentMeta(5, "seg_5.ts", 3, P2PManager.hashOf(piece), 4, Arrays.asList(P2PManager.hashOf(piece)), 2000L);
        long t0 = System.currentTimeMillis();
        Object stored = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> P2PManager.fetchFromPeer(engine,
            new PeerInfo("p", Set.of(5), "", t0, 0), meta, new PieceBuffer(meta), 0, cont));
        assertEquals(false, stored);
        // The peer's refusal must end the fetch with false in well under 2 s instead of waiting
        // for a timeout.
        assertTrue(System.currentTimeMillis() - t0 < 2000);
    }

    private static Deferred<byte[]> request(WebRtcEngine engine) {
        // Starts on the IO dispatcher and returns at once, so the test can issue a second request
        // while the first is still waiting.
        return BuildersKt.async(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT,
            (scope, cont) -> engine.requestPiece("p", "p:5", "{}", cont));
    }

    /** A data channel whose two ends are connected by offer and answer, as two peers do; each end's engine reads its messages. */
    private static DataChannel openChannel(WebRtcEngine near, WebRtcEngine far) throws Exception {
        // Each create call overwrites sdp[0], so the offer is consumed before createAnswer
        // replaces it with the answer.
        SessionDescription[] sdp = new SessionDescription[1];
        SdpObserver keep = (SdpObserver) Proxy.newProxyInstance(P2PTest.class.getClassLoader(), new Class<?>[] {SdpObserver.class},
            (proxy, method, args) -> method.getName().equals("onCreateSuccess") ? sdp[0] = (SessionDescription) args[0] : null);
        PeerConnection.Observer quiet = (PeerConnection.Observer) Proxy.newProxyInstance(P2PTest.class.getClassLoader(),
            new Class<?>[] {PeerConnection.Observer.class}, (proxy, method, args) -> null);
        PeerConnection.Observer farSide = (PeerConnection.Observer) Proxy.newProxyInstance(P2PTest.class.getClassLoader(),
            new Class<?>[] {PeerConnection.Observer.class}, (proxy, method, args) -> {
                if (method.getName().equals("onDataChannel")) {
                    DataChannel remote = (DataChannel) args[0];
                    remote.registerObserver(new DataChannelObserver(far, "q", remote));
                    far.dataChannels.put("q", remote);
                }
                return null;
            });
        PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        PeerConnection a = factory.createPeerConnection(null, quiet), b = factory.createPeerConnection(null, farSide);
        DataChannel channel = a.createDataChannel("d", new DataChannel.Init());
        channel.registerObserver(new DataChannelObserver(near, "p", channel));
        // Offer, local on a, remote on b, answer, local on b, remote on a: each step uses the
        // description the previous one produced.
        a.createOffer(keep, null);
        a.setLocalDescription(null, sdp[0]);
        b.setRemoteDescription(null, sdp[0]);
        b.createAnswer(keep, null);
        b.setLocalDescription(null, sdp[0]);
        a.setRemoteDescription(null, sdp[0]);
        // Waits up to 100 × 20 ms for the channel to open and returns it even if it never does.
        for (int i = 0; i < 100 && channel.state() != DataChannel.State.OPEN; i++) Thread.sleep(20);
        return channel;
    }

    @Test
    public void statusTickStampsTheOpenEntryOfTheCurrentP2PChannel() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("p2p_test", Context.MODE_PRIVATE);
        // The third "|"-separated field is 100 here and must have changed after one status tick.
        prefs.edit().putString("abierto", "1|100|100|7").commit();
        CrashTracker.prefs = prefs;
        P2PManager.user = "ana";
        P2PManager.channelId = "7";
        P2PManager.channelStates.put("7", ChannelRoute.P2P);
        P2PManager.sessionClosed = false;
        // Lowered for the test and set back to 10_000 in the finally block.
        P2PManager.pollJob = 50L;
        // A tick runs only with the tracker connected: a socket that says so and sends nothing.
        P2PManager.socket = new Socket(new Manager(), "/", null) {
            @Override
            public boolean connected() {
                return true;
            }

            @Override
            public Emitter emit(String event, Object... args) {
                return this;
            }
        };
        try {
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) ->
                TimeoutKt.withTimeoutOrNull(2000L, (inner, c) -> new StatusReporter().run(inner, c), cont));
            assertNotEquals("100", prefs.getString("abierto", "").split("\\|")[2]);
        } finally {
            P2PManager.pollJob = 10_000L;
            P2PManager.socket = null;
            CrashTracker.prefs = null;
        }
    }
}
