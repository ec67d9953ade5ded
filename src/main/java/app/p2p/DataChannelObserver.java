/*
 * Handles everything that arrives on one peer's data channel. Binary messages are data chunks
 * whose header of three or four 32-bit words is parsed and passed to WebRtcEngine.onChunk under a
 * key built from the peer id, segment seq and, for pieces, the piece index. Text messages are JSON
 * control messages. Segment and piece requests are served from the local caches through throttled
 * chunked sends, with a fallback reply when data is missing or sending is refused. Failure reports
 * are recorded, acks settle the matching entry in pendingRequests, and version messages store the
 * peer's protocol version. State changes mark the peer open in the engine or drop it from
 * P2PManager's active peers.
 */
package app.p2p;

import p2p.P2PManager;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.webrtc.DataChannel;

public final class DataChannelObserver implements DataChannel.Observer {
    public final DataChannel channel;
    public final WebRtcEngine manager;
    public final String peerId;

    @Override
    public final void onBufferedAmountChange(long amount) {
    }

    @Override
    public final void onMessage(DataChannel.Buffer buffer) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(buffer, "buffer");
        WebRtcEngine webRtcEngine = this.manager;
        String str = this.peerId;
        if (buffer.binary) {
            // remaining is read before get consumes the buffer, and it sizes the copy so the whole
            // payload is taken.
            int remaining = buffer.data.remaining();
            byte[] bArr = new byte[remaining];
            buffer.data.get(bArr);
            // Frames shorter than 12 bytes, and piece frames shorter than 16, are dropped without
            // any reply.
            if (remaining >= 12) {
                int readInt = WebRtcEngine.readInt(0, bArr);
                // High bit clear: whole-segment chunk; set: piece chunk with an extra header word
                if ((readInt & Integer.MIN_VALUE) == 0) {
                    // Segment frame: word 0 is the seq, words 1 and 2 become onChunk's first two
                    // arguments, and the payload starts at byte 12. For example, word 0 = 5 from
                    // peer "peerA" gives the key "peerA:5".
                    webRtcEngine.onChunk(WebRtcEngine.readInt(4, bArr), WebRtcEngine.readInt(8, bArr), str + ":" + readInt, kotlin.collections.ArraysKt.copyOfRange(bArr, 12, remaining));
                    return;
                }
                if (remaining >= 16) {
                    // Piece frame: clearing the high bit of word 0 gives the seq, word 1 is the
                    // piece index, words 2 and 3 go to onChunk, and the payload starts at byte 16.
                    // For example, word 0 = 0x80000007 and word 1 = 2 give the key "peerA:7:2".
                    webRtcEngine.onChunk(WebRtcEngine.readInt(8, bArr), WebRtcEngine.readInt(12, bArr), str + ":" + (readInt & Integer.MAX_VALUE) + ":" + WebRtcEngine.readInt(4, bArr), kotlin.collections.ArraysKt.copyOfRange(bArr, 16, remaining));
                    return;
                }
            }
            // Binary frames never fall through to the JSON handling below.
            return;
        }
        ConcurrentHashMap concurrentHashMap = webRtcEngine.pendingRequests;
        CrashTracker crashTracker = webRtcEngine.signaling;
        ByteBuffer byteBuffer = buffer.data;
        String obj = kotlin.text.Charsets.UTF_8.decode(byteBuffer).toString();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(obj, "toString(...)");
        try {
            JSONObject jSONObject = new JSONObject(obj);
            String optString = jSONObject.optString("type");
            if (kotlin.jvm.internal.Intrinsics.areEqual(optString, SocketEvents.SEGMENT_REQUEST)) {
                int optInt = jSONObject.optInt("seq");
                crashTracker.getClass();
                // The cache lookup needs the segment's URL, so a seq with no SegmentRef is treated
                // like a cache miss.
                SegmentRef segmentRef = (SegmentRef) P2PManager.segmentInfos.get(optInt);
                byte[] bArr2 = null;
                if (segmentRef != null) {
                    String str2 = segmentRef.key;
                    bArr2 = P2PManager.segmentCache.read(optInt, str2);
                }
                // A miss is answered with sendSeqAck instead of being left unanswered.
                if (bArr2 == null) {
                    webRtcEngine.sendSeqAck(optInt, str);
                    return;
                }
                ChunkSender segmentSender = new ChunkSender(webRtcEngine, bArr2, optInt, -1);
                // If sendThrottled returns false, the peer gets the same sendSeqAck as on a miss
                // and the stats stay unchanged.
                boolean didSendThrottled = webRtcEngine.sendThrottled(str, bArr2, segmentSender);
                if (didSendThrottled) {
                    int length = bArr2.length;
                    P2PStats counters = P2PManager.stats;
                    // The served count and byte totals are updated only after a successful send.
                    counters.served++;
                    counters.servedBytes += length;
                    P2PManager.requestCounter.addAndGet(length);
                    kotlinx.coroutines.flow.MutableStateFlow stateFlow = P2PManager.stateFlow;
                    Object current;
                    ConnectionState state;
                    // Loops until the stored ConnectionState is replaced by a copy whose
                    // generation is one higher than the value just read, retrying if the value
                    // changed in between.
                    do {
                        current = stateFlow.getValue();
                        state = (ConnectionState) current;
                    } while (!stateFlow.compareAndSet(current, ConnectionState.copy(state, false, null, null, 0, 0, 0, state.generation + 1, false, null, 0, 0.0d, null, null, 8127)));
                    Log.d("WebRtcEngine", "Seg " + optInt + " enviado a " + kotlin.text.StringsKt.take(str, 8) + " (" + bArr2.length + "B en trozos)");
                    return;
                }
                webRtcEngine.sendSeqAck(optInt, str);
                return;
            }
            if (kotlin.jvm.internal.Intrinsics.areEqual(optString, SocketEvents.PIECE_REQUEST)) {
                // The -1 defaults make a missing or non-numeric seq or p fail the check below, so
                // such requests are ignored without a reply. In the segment request above, a
                // missing seq reads as 0 instead.
                int optInt2 = jSONObject.optInt("seq", -1);
                int optInt3 = jSONObject.optInt("p", -1);
                if (optInt2 >= 0 && optInt3 >= 0) {
                    crashTracker.getClass();
                    byte[] pieceBytes = CrashTracker.getPieceBytes(optInt2, optInt3);
                    if (pieceBytes == null) {
                        webRtcEngine.sendPieceMessage(str, optInt2, optInt3);
                        return;
                    }
                    // The seq and piece index go into ChunkSender's offset and length fields.
                    ChunkSender chunkSender = new ChunkSender(webRtcEngine, pieceBytes, optInt2, optInt3);
                    boolean didSendThrottled2 = webRtcEngine.sendThrottled(str, pieceBytes, chunkSender);
                    if (didSendThrottled2) {
                        int length2 = pieceBytes.length;
                        P2PStats counters2 = P2PManager.stats;
                        counters2.served++;
                        counters2.servedBytes += length2;
                        P2PManager.requestCounter.addAndGet(length2);
                        kotlinx.coroutines.flow.MutableStateFlow stateFlow2 = P2PManager.stateFlow;
                        Object current2;
                        ConnectionState state2;
                        do {
                            current2 = stateFlow2.getValue();
                            state2 = (ConnectionState) current2;
                        } while (!stateFlow2.compareAndSet(current2, ConnectionState.copy(state2, false, null, null, 0, 0, 0, state2.generation + 1, false, null, 0, 0.0d, null, null, 8127)));
                        // Unlike the segment path, a served piece writes no log line.
                        return;
                    }
                    webRtcEngine.sendPieceMessage(str, optInt2, optInt3);
                    return;
                }
                return;
            }
            if (kotlin.jvm.internal.Intrinsics.areEqual(optString, SocketEvents.SEGMENT_FAILED)) {
                int optInt4 = jSONObject.optInt("seq", -1);
                if (optInt4 >= 0) {
                    crashTracker.getClass();
                    // Records the reported seq against the peer that sent the report.
                    CrashTracker.recordExit(optInt4, str);
                    return;
                }
                return;
            }
            if (kotlin.jvm.internal.Intrinsics.areEqual(optString, SocketEvents.PIECE_FAILED)) {
                int optInt5 = jSONObject.optInt("seq", -1);
                int optInt6 = jSONObject.optInt("p", -1);
                if (optInt5 >= 0 && optInt6 >= 0) {
                    crashTracker.getClass();
                    CrashTracker.recordFailure(str, optInt5, optInt6);
                    return;
                }
                return;
            }
            if (kotlin.jvm.internal.Intrinsics.areEqual(optString, SocketEvents.SEGMENT_ACK)) {
                // The pending entry stored under peer:seq is removed and given an empty byte
                // array, so a repeated ack for the same key finds nothing and is ignored.
                kotlinx.coroutines.CompletableDeferred pending = (kotlinx.coroutines.CompletableDeferred) concurrentHashMap.remove(str + ":" + jSONObject.optInt("seq"));
                if (pending != null) {
                    pending.complete(new byte[0]);
                    return;
                }
                return;
            }
            // Message types that match none of the checks fall through and are ignored.
            if (!kotlin.jvm.internal.Intrinsics.areEqual(optString, SocketEvents.PIECE_ACK)) {
                if (kotlin.jvm.internal.Intrinsics.areEqual(optString, SocketEvents.VERSION)) {
                    // The version defaults to 1 when "v" is absent, and it is stored per peer.
                    webRtcEngine.pendingAcks.put(str, jSONObject.optInt("v", 1));
                    return;
                }
                return;
            }
            // Piece acks use the peer:seq:p key, the same form as binary piece frames.
            kotlinx.coroutines.CompletableDeferred pending2 = (kotlinx.coroutines.CompletableDeferred) concurrentHashMap.remove(str + ":" + jSONObject.optInt("seq") + ":" + jSONObject.optInt("p"));
            if (pending2 != null) {
                pending2.complete(new byte[0]);
            }
        } catch (Exception e) {
            // Malformed JSON or any failure while handling is logged here and does not propagate
            // out of onMessage.
            Log.e("WebRtcEngine", "Error en mensaje DC: " + e.getMessage());
        }
    }

    @Override
    public final void onStateChange() {
        DataChannel dataChannel = this.channel;
        DataChannel.State state = dataChannel.state();
        String str = WebRtcEngine.CHANNEL_LABEL;
        String str2 = this.peerId;
        Log.d("WebRtcEngine", "DC[" + kotlin.text.StringsKt.take(str2, 8) + "] → " + state);
        WebRtcEngine webRtcEngine = this.manager;
        // Only OPEN notifies the engine; CONNECTING is just logged.
        if (state == DataChannel.State.OPEN) {
            webRtcEngine.onChannelOpen(str2);
            return;
        }
        if (state == DataChannel.State.CLOSING || state == DataChannel.State.CLOSED) {
            webRtcEngine.signaling.getClass();
            // refreshReadyPeers runs only if the peer was actually removed, so a CLOSING followed
            // by a CLOSED refreshes once.
            if (P2PManager.activePeers.remove(str2)) {
                Log.d("P2PManager", "DataChannel CERRADO con " + kotlin.text.StringsKt.take(str2, 8));
                P2PManager p2PManager = P2PManager.instance;
                P2PManager.refreshReadyPeers();
            }
        }
    }

    public DataChannelObserver(WebRtcEngine webRtcEngine, String str, DataChannel dataChannel) {
        this.manager = webRtcEngine;
        this.peerId = str;
        this.channel = dataChannel;
    }
}
