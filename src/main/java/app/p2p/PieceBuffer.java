package app.p2p;

import java.util.ArrayList;
import java.util.Iterator;

public final class PieceBuffer {
    public final byte[][] chunks;
    public final PageSource info;

    public PieceBuffer(PageSource torrentInfo) {
        this.info = torrentInfo;
        this.chunks = new byte[torrentInfo.pieces.size()][];
    }

    // Indices of the pieces that have not been stored yet.
    public final synchronized ArrayList missingPieces() {
        d2.a_2 indices = L1.j_2.h0(this.chunks);
        ArrayList arrayList = new ArrayList();
        Iterator iterator = indices.iterator();
        while (iterator.hasNext()) {
            Object index = iterator.next();
            if (this.chunks[((Number) index).intValue()] == null) {
                arrayList.add(index);
            }
        }
        return arrayList;
    }

    public final synchronized boolean storePiece(int pieceIndex, byte[] bArr) {
        if (pieceIndex >= 0) {
            byte[][] bArr2 = this.chunks;
            if (pieceIndex < bArr2.length && bArr2[pieceIndex] == null) {
                bArr2[pieceIndex] = bArr;
                return true;
            }
        }
        return false;
    }
}
