package app.p2p;

import java.util.ArrayList;
import java.util.Iterator;

public final class PieceBuffer {
    public final byte[][] chunks;
    public final SegmentMeta info;

    public PieceBuffer(SegmentMeta torrentInfo) {
        this.info = torrentInfo;
        this.chunks = new byte[torrentInfo.pieces.size()][];
    }

    // Indices of the pieces that have not been stored yet.
    public final synchronized ArrayList<Integer> missingPieces() {
        Iterable<Integer> indices = kotlin.collections.ArraysKt.getIndices(this.chunks);
        ArrayList<Integer> arrayList = new ArrayList<>();
        Iterator<Integer> iterator = indices.iterator();
        while (iterator.hasNext()) {
            Integer index = iterator.next();
            if (this.chunks[index] == null) {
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

    public final boolean store(int pieceIndex, byte[] bArr) {
        return storePiece(pieceIndex, bArr);
    }
}
