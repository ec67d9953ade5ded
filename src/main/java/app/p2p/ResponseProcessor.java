package app.p2p;

import android.util.Log;

import java.io.Serializable;
import java.util.List;

import okio.BufferedSource;

public final class ResponseProcessor implements X1.l_2 {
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
                    return !g2.h_2.l0(line) && !g2.p_2.c0(line, "#", false)
                            ? server.proxyUrl(HlsProxyServer.resolveUrl(line, baseUrl, extraPart), channel)
                            : line;
                }

                default: {
                    List list = (List) this.owner;
                    PageSource pageSource = (PageSource) this.base;
                    Y1.n bytesRead = (Y1.n) this.extra;
                    PageCallback pageCallback = (PageCallback) this.target;
                    BufferedSource body = (BufferedSource) obj;
                    for (Number number : (List<Number>) list) {
                        int intValue = number.intValue();
                        byte[] readByteArray = body.readByteArray(pageSource.pieceSize(intValue));
                        bytesRead.j += readByteArray.length;
                        P2PManager instance = P2PManager.instance;
                        if (!Y1.h_2.a(P2PManager.hashOf(readByteArray), pageSource.pieceHashes.get(intValue))) {
                            Log.w("P2PManager",
                                    "Seg " + pageSource.segmentId + ": el LB dio un pedazo " + intValue + " que no cuadra");
                            break;
                        }
                        if (pageCallback.addPiece(intValue, readByteArray)) {
                            P2PManager.stats.fromLb++;
                            P2PManager.stats.lbBytes += (long) readByteArray.length;
                            if (P2PManager.isWifiOrCable()) {
                                WebRtcEngine webRtcEngine = P2PManager.rtcEngine;
                                if (webRtcEngine != null) {
                                    webRtcEngine.broadcastPiece(pageSource.segmentId, intValue);
                                }
                            }
                        }
                    }
                    return K1.j_2.a;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
