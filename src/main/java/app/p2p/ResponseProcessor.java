/*
 * Runs one of two network callbacks chosen by kind, and the four constructor objects mean
 * different things in each. Kind 0 rewrites one line of an HLS playlist so that media URIs point
 * back at the local proxy for a channel. Any other kind reads a run of pieces of one segment from
 * a response body, checks each piece against its expected hash, stores it and updates P2PManager's
 * shared statistics. The order of the piece list is the order in which bytes are read from the
 * stream.
 */
package app.p2p;

import android.util.Log;

import java.io.Serializable;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import okio.BufferedSource;

import p2p.P2PManager;

public final class ResponseProcessor implements Function1 {
    /**
     * 0 selects playlist line rewriting; every other value selects piece reading.
     */
    public final int kind;
    public final Object owner;
    public final Object base;
    public final Serializable extra;
    public final Object target;

    public ResponseProcessor(Object owner, Object base, Serializable extra, Object target, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.base = base;
        this.extra = extra;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (this.kind) {
                case 0: {
                    HlsProxyServer server = (HlsProxyServer) this.owner;
                    String baseUrl = (String) this.base;
                    String extraPart = (String) this.extra;
                    String channel = (String) this.target;
                    String line = (String) obj;
                    // Blank lines and playlist tags pass through unchanged
                    return !StringsKt.isBlank(line) && !StringsKt.startsWith(line, "#", false)
                            ? server.proxyUrl(HlsProxyServer.resolveUrl(line, baseUrl, extraPart), channel)
                            : line;
                }

                default: {
                    List list = (List) this.owner;
                    SegmentMeta pageSource = (SegmentMeta) this.base;
                    Ref.IntRef bytesRead = (Ref.IntRef) this.extra;
                    PieceBuffer pageCallback = (PieceBuffer) this.target;
                    BufferedSource body = (BufferedSource) obj;
                    for (Number number : (List<Number>) list) {
                        int intValue = number.intValue();
                        // Reads exactly pieceSize bytes for this piece, so the pieces must arrive
                        // back to back in list order. A short stream makes readByteArray throw,
                        // and that throwable leaves invoke through sneakyThrow.
                        byte[] readByteArray = body.readByteArray(pageSource.pieceSize(intValue));
                        // The bytes are counted before the hash check, so bytesRead also includes
                        // a piece that is then rejected.
                        bytesRead.element += readByteArray.length;
                        P2PManager instance = P2PManager.instance;
                        if (!Intrinsics.areEqual(P2PManager.hashOf(readByteArray), pageSource.hashes.get(intValue))) {
                            Log.w("P2PManager",
                                    "Seg " + pageSource.segmentId + ": el LB dio un pedazo " + intValue + " que no cuadra");
                            // A mismatch stops the loop: later pieces in the list are left unread
                            // and not stored, and the function still returns Unit.
                            break;
                        }
                        // The statistics and the broadcast happen only when store reports true. A
                        // false result skips both, but reading continues with the next piece.
                        if (pageCallback.store(intValue, readByteArray)) {
                            P2PManager.stats.fromLb++;
                            P2PManager.stats.lbBytes += (long) readByteArray.length;
                            // Other peers are told about the piece only on Wi-Fi or cable, and
                            // only when an rtcEngine exists.
                            if (P2PManager.isWifiOrCable()) {
                                WebRtcEngine webRtcEngine = P2PManager.rtcEngine;
                                if (webRtcEngine != null) {
                                    webRtcEngine.broadcastPiece(pageSource.segmentId, intValue);
                                }
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // Function1.invoke declares no checked exceptions, so IO failures from the body are
            // rethrown as they are rather than wrapped in a RuntimeException.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
