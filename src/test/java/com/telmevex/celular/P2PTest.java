package com.telmevex.celular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.p2p.ChannelRoute;
import app.p2p.ChunkVerifier;
import app.p2p.HlsProxyServer;
import app.p2p.PeerJoinAck;
import app.p2p.PieceBuffer;
import app.p2p.RegistrationRetry;
import app.p2p.SegmentMeta;
import app.p2p.SegmentRef;
import app.p2p.SocketEventListener;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import okio.Buffer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import p2p.P2PManager;

/** P2P rules: playlist rewriting to the proxy, seg_N numbers, piece checks, tracker refusals. */
@RunWith(RobolectricTestRunner.class)
public class P2PTest {
    @After
    public void stop() {
        P2PManager.detener();
        P2PManager.directMode = false;
        P2PManager.channelStates.clear();
        P2PManager.segmentInfos.clear();
    }

    @Test
    public void playlistKeepsOnlyTheLastClaimableRunAsProxyLinks() throws Exception {
        String list = "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:100\n#EXT-X-TARGETDURATION:3\n"
            + "#EXTINF:2,\nseg_10.ts\n#EXTINF:2,\nseg_11.ts\n#EXTINF:2,\nseg_12.ts\n#EXTINF:2,\nseg_13.ts\n#EXTINF:2,\nseg_14.ts\n";
        Set<Integer> held = Set.of(10, 12, 13);
        String out = new HlsProxyServer(8767).rewritePlaylist(list, "http://o/live/u/k", "http://o", "7", false,
            (Function1<Integer, Boolean>) held::contains);
        assertEquals("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:102\n#EXT-X-TARGETDURATION:3\n"
            + "#EXTINF:2,\nhttp://127.0.0.1:8767/seg?c=7&n=12\n#EXTINF:2,\nhttp://127.0.0.1:8767/seg?c=7&n=13\n", out);
        String direct = new HlsProxyServer(8767).rewritePlaylist(list, "http://o/live/u/k", "http://o", "7", true, held::contains);
        assertTrue(direct, direct.contains("http://o/live/u/k/seg_14.ts\n"));
    }

    @Test
    public void segmentNumbersComeFromSegNamesOnly() {
        assertEquals(42, HlsProxyServer.segmentNumber("http://o/live/u/k/seg_42.ts?t=1"));
        assertEquals(7, HlsProxyServer.segmentNumber("seg_7.ts"));
        assertEquals(-1, HlsProxyServer.segmentNumber("chunk_7.ts"));
        assertEquals(-1, HlsProxyServer.segmentNumber("seg_7.ts/x"));
    }

    @Test
    public void verifierStoresMatchingPiecesAndStopsAtTheFirstBadOne() {
        byte[] a = {1, 2, 3, 4}, b = {5, 6, 7, 8}, c = {9};
        List<String> hashes = Arrays.asList(P2PManager.hashOf(a), P2PManager.hashOf(b), P2PManager.hashOf(c));
        SegmentMeta meta = new SegmentMeta(5, "seg_5.ts", 9, P2PManager.hashOf(new byte[9]), 4, hashes, 2000L);
        PieceBuffer pieces = new PieceBuffer(meta);
        runtime.CountHolder read = new runtime.CountHolder();
        runtime.FlagHolder bad = new runtime.FlagHolder();
        Buffer body = new Buffer().write(a).write(new byte[] {5, 6, 7, 0}).write(c);
        new ChunkVerifier(Arrays.asList(0, 1, 2), meta, read, bad, pieces).invoke(body);
        assertTrue(bad.value);
        assertEquals(8, read.value);
        assertEquals(Arrays.asList(1, 2), pieces.missingPieces());
    }

    @Test
    public void unauthorizedLoginTurnsTheChannelDirect() throws Exception {
        P2PManager.user = "ana";
        P2PManager.channelId = "7";
        new SocketEventListener(8).call(new JSONObject().put("message", "no_autorizado"));
        assertTrue(P2PManager.directMode);
        assertEquals(ChannelRoute.DIRECTO, P2PManager.channelStates.get("7"));
        assertEquals("l\u00ednea sin P2P", P2PManager.stateFlow.getValue().notice);
    }

    @Test
    public void refusedJoinIsRetriedForTheSameChannel() throws Exception {
        P2PManager.user = "ana";
        P2PManager.channelId = "7";
        P2PManager.segmentInfos.put(3, new SegmentRef("x", 1));
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> new RegistrationRetry("7").run(cont));
        // The retry re-enters the channel from scratch, dropping what the refused join left.
        assertEquals("7", P2PManager.channelId);
        assertFalse(P2PManager.segmentInfos.containsKey(3));
    }

    @Test
    public void stateModeFollowsTheTrackersAnswerForTheCurrentChannel() throws Exception {
        P2PManager.channelId = "7";
        JSONArray prints = new JSONArray().put(new JSONObject().put("seq", 4).put("sha256", "ab").put("bytes", 10));
        new PeerJoinAck(0, "7").call(new Object[] {new JSONObject().put("peerId", "p1").put("huellas", prints)});
        assertEquals(ChannelRoute.P2P, P2PManager.stateFlow.getValue().mode);
        new PeerJoinAck(0, "7").call(new Object[] {new JSONObject().put("error", "canal_sin_p2p")});
        assertEquals(ChannelRoute.DIRECTO, P2PManager.stateFlow.getValue().mode);
    }
}
