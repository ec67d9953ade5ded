/*
 * Verifies piece data streamed from a response body against the expected hashes in chunkInfo and
 * hands good pieces to bitmap. The byte count and the mismatch flag are written into
 * caller-supplied holders, since invoke itself only returns Unit.INSTANCE.
 */
package app.p2p;

import java.util.List;

import okio.BufferedSource;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import p2p.P2PManager;
import runtime.Checks;
import runtime.CountHolder;
import runtime.FlagHolder;

/** Lee del cuerpo las piezas pedidas y compara su hash con el esperado; al primer hash que no
 * casa marca mismatch y para. Las piezas válidas se guardan y, si son nuevas, se anuncian. */
public final class ChunkVerifier implements Function1<Object, Object> {
    public final List chunkIndices;
    public final SegmentMeta chunkInfo;
    public final CountHolder nProgress;
    public final FlagHolder mismatch;
    public final PieceBuffer bitmap;

    public ChunkVerifier(List chunkIndices, SegmentMeta chunkInfo, CountHolder nProgress,
                         FlagHolder mismatch, PieceBuffer bitmap) {
        this.chunkIndices = chunkIndices;
        this.chunkInfo = chunkInfo;
        this.nProgress = nProgress;
        this.mismatch = mismatch;
        this.bitmap = bitmap;
    }

    @Override
    public final Object invoke(Object body) {
        try {
            List piezas = chunkIndices;
            SegmentMeta activos = chunkInfo;
            CountHolder progreso = nProgress;
            FlagHolder mezcla = mismatch;
            PieceBuffer manq = bitmap;
            BufferedSource cuerpo = (BufferedSource) body;

            // Pieces are read in list order, each exactly pieceLength(i) bytes, so the indices
            // must follow the order of the data in the body.
            for (Number number : (List<Number>) piezas) {
                int i2 = number.intValue();
                byte[] bytes = cuerpo.readByteArray(activos.pieceLength(i2));
                // Counted before the hash check, so a piece that fails still adds its bytes.
                progreso.value += bytes.length;
                if (!Checks.areEqual(P2PManager.hashOf(bytes), activos.hashes.get(i2))) {
                    mezcla.value = true;
                    // Stopping leaves the later pieces unread in the body.
                    break;
                }
                // Solo lo que se guarda cuenta en las estadísticas y se anuncia a los peers
                if (manq.store(i2, bytes)) {
                    P2PManager.stats.obtained++;
                    P2PManager.stats.p2pBytes += (long) bytes.length;
                    if (P2PManager.isWifiOrCable()) {
                        WebRtcEngine rtc = P2PManager.rtcEngine;
                        if (rtc != null) rtc.broadcastPiece(activos.segmentId, i2);
                    }
                }
            }
            return Unit.INSTANCE;
        } catch (Throwable undeclared) {
            // Checked exceptions, such as an IOException from the read, escape without wrapping.
            throw sneakyThrow(undeclared);
        }
    }

    // Relanza la excepción comprobada de la lectura sin declararla
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
